/*
 * Plays each offer on one game that stays on the map between cases. openOffer turns the hero to
 * the tree, pages the notice to its choice (mode 411), steps down to the offer's line and waits
 * for its flag with walking (401) back. Each case zeroes the offer's record count first, and the
 * paid switch and the changed cost are put back in finally for later cases.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The paid offers on the map (script ops 22, 23 and 28, opened from the notice on the village
 * tree): the left soft key pays one SMS through the billing stand-in, the right soft key closes.
 */
public class PaidOfferTest
{
  /**
   * Index i of ITEMS, MARKERS, SLOTS and open(i) all name the same offer: 0 meal, 1 armour, 2
   * feather.
   */
  static final String[] ITEMS = {"雕花茯苓鸡", "蚕丝蛋白甲", "白凤羽毛"};

  static final String[] MARKERS = {"短代鸡", "短代甲", "短代毛"};

  /** Record store slot of each offer's payment count. */
  static final int[] SLOTS = {2, 3, 1};

  static GameState game;

  @BeforeClass
  public static void startOnTheMap() throws Exception
  {
    game = Emulator.newGameWelcomed();
  }

  @Before
  public void onTheMap() throws Exception
  {
    Emulator.waitFor("the map", () -> game.mode == 300 && game.gameMode == 401);
  }

  static boolean open(int offer)
  {
    return offer == 0 ? game.mealOfferActive : offer == 1 ? game.armorOfferActive : game.featherOfferActive;
  }

  /** Faces the tree from below, reads its notice and picks the offer. */
  static void openOffer(int offer) throws Exception
  {
    short hero = game.objects.heroObject();
    // Below the tree, one UP press turns the hero to face its notice.
    game.objects.xs[hero] = 44;
    game.objects.ys[hero] = 90;
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor("the notice", () -> game.gameMode == 403);
    while (game.gameMode != 411)
      Emulator.press(Emulator.FIRE);
    for (int i = 0; i < offer; i++)
    {
      // Waits for each step down to register before the next press.
      int line = game.dialog.selection;
      Emulator.press(Emulator.DOWN);
      Emulator.waitFor("the next line", () -> game.dialog.selection != line);
    }
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor("the offer", () -> open(offer) && game.gameMode == 401);
  }

  @Test
  public void anOfferAnsweredUnpaidGivesNothingTakesTheKeysAndClosesBackToTheMap() throws Exception
  {
    for (int offer = 0; offer < 3; offer++)
    {
      // A count left from an earlier case could otherwise complete the offer.
      game.savePaymentCount(0, SLOTS[offer]);
      int gems = game.countItem(game.items.sourceId);
      openOffer(offer);
      Emulator.press(Emulator.LEFT_SOFT);
      // Without the paid switch, the left soft key leaves the offer open and changes no item, gem
      // count or record.
      assertTrue(open(offer));
      assertEquals(0, game.countItem(game.findItem(ITEMS[offer])));
      assertEquals(0, game.countItem(game.findItem(MARKERS[offer])));
      assertEquals(gems, game.countItem(game.items.sourceId));
      assertEquals(0, game.loadPaymentCount(SLOTS[offer]));

      short hero = game.objects.heroObject();
      int y = game.objects.ys[hero];
      // DOWN does not walk the hero while the offer is up.
      Emulator.press(Emulator.DOWN);
      assertEquals(y, game.objects.ys[hero]);
      Emulator.press(Emulator.RIGHT_SOFT);
      assertFalse(open(offer));
      assertEquals(300, game.mode);
      assertEquals(401, game.gameMode);
    }
  }

  @Test
  public void paidTheOfferGivesTheItemAndTheMarkerAndKeepsThePartPaymentInItsRecord() throws Exception
  {
    int chicken = game.findItem(ITEMS[0]);
    int price = game.items.costs[chicken];
    int gems = game.countItem(game.items.sourceId);
    game.savePaymentCount(0, 2);
    // At two payment units the offer needs two paid messages: the first only raises slot 2 to 1,
    // and the second gives the item, its marker and one gem and clears the slot to 0.
    game.items.costs[chicken] = 2 * game.paymentUnit;
    SmsSender.setPaid(true);
    try
    {
      openOffer(0);
      Emulator.press(Emulator.LEFT_SOFT);
      assertEquals(1, game.loadPaymentCount(2));
      assertTrue(game.smsResult);
      assertTrue(game.mealOfferActive);
      assertEquals(0, game.countItem(chicken));
      Emulator.press(Emulator.RIGHT_SOFT);
      assertFalse(game.mealOfferActive);

      openOffer(0);
      Emulator.press(Emulator.LEFT_SOFT);
      assertFalse(game.mealOfferActive);
      assertEquals(1, game.countItem(chicken));
      assertEquals(1, game.countItem(game.findItem(MARKERS[0])));
      assertEquals(gems + 1, game.countItem(game.items.sourceId));
      assertEquals(0, game.loadPaymentCount(2));
    }
    finally
    {
      SmsSender.setPaid(false);
      game.items.costs[chicken] = price;
    }
    // The purchase leaves a message page; fire closes it so the next case starts with walking.
    Emulator.waitFor("the message", () -> game.gameMode == 403);
    while (game.gameMode != 401)
      Emulator.press(Emulator.FIRE);
  }
}
