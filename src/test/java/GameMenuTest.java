/*
 * Works through the game menu by key presses on one shared game: equipping and its refusals, using
 * and selling potions, upgrading, combining, both shops and the unpaid refusals. The test cases
 * run in no fixed order, so each one sets up the bag counts it needs by writing game.items
 * directly. Each also restores the flags, tables and counts it changed, then goes back to the map,
 * where @Before waits for mode 300 before the next case.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game menu (mode 600) opened on the map with the left soft key: status, equipment, bag,
 * crafting and upgrade, and the mall. Items are put in the bag directly;
 * everything else is done with the keys.
 */
public class GameMenuTest
{
  /**
   * Item ids in the item table, named as the tests use them.
   */
  static final int MONEY = 0, GEM = 1, POTION = 2, SWORD = 3, SWORD1 = 4, ARMOUR = 5, HERB = 6, PELT = 7, STONE = 8;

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

  /** Opens the menu and takes one of its entries (0 mall .. 6 guide). */
  static void menu(int entry) throws Exception
  {
    Emulator.openMenu(entry);
    Emulator.press(Emulator.FIRE);
  }

  /** Right soft key until the map is back. */
  static void backToTheMap() throws Exception
  {
    // Each right soft key press backs out one level; after five, the assertion fails if the menu
    // is still open.
    for (int i = 0; i < 5 && game.mode == 600; i++)
      Emulator.press(Emulator.RIGHT_SOFT);
    assertEquals(300, game.mode);
  }

  static void keys(int... codes) throws Exception
  {
    for (int i = 0; i < codes.length; i++)
      Emulator.press(codes[i]);
  }

  static int[] hero()
  {
    // The hero's current stat row, written directly: index 0 is HP and 6 is attack.
    return game.battleData.curStats[0];
  }

  @Test
  public void theMenuOpensOnTheMapShowsTheStatusAndGoesBack() throws Exception
  {
    menu(4);
    assertEquals(3, game.phase);
    assertEquals(0, game.selected);
    Emulator.press(Emulator.RIGHT_SOFT);
    assertEquals(2, game.phase);
    Emulator.press(Emulator.RIGHT_SOFT);
    assertEquals(300, game.mode);
    assertEquals(401, game.gameMode);
  }

  @Test
  public void equippingAddsTheItemsAttackAndTheLevelAndProfessionChecksRefuse() throws Exception
  {
    // Puts a sword straight into the bag, with no purchase.
    game.items.ordinals[SWORD] = 1;
    int attack = hero()[6];
    menu(1);
    keys(Emulator.FIRE, Emulator.FIRE);
    assertEquals(4, game.phase);
    assertEquals(SWORD, game.npcs.slotTable[0][0]);
    // The sword adds 8 attack; equipping moves it out of the bag into slot 0.
    assertEquals(attack + 8, hero()[6]);
    assertEquals(0, game.countItem(SWORD));

    keys(Emulator.FIRE, Emulator.FIRE);
    assertEquals(15, game.phase);
    // The unequip path: slot 0 becomes -1 and the sword goes back into the bag.
    keys(Emulator.FIRE, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
    assertEquals(-1, game.npcs.slotTable[0][0]);
    assertEquals(attack, hero()[6]);
    assertEquals(1, game.countItem(SWORD));

    // A level requirement of 9 is above the hero's level, so equipping ends on refusal page 22.
    game.items.levelBytes[SWORD] = 9;
    keys(Emulator.FIRE, Emulator.FIRE);
    assertEquals(22, game.phase);
    game.items.levelBytes[SWORD] = 1;
    // A profession list holding only 2 fails the profession check, which leads to page 24; it is
    // emptied again at once so later cases equip freely.
    game.items.cellBytes[SWORD] = new byte[] {2};
    keys(Emulator.FIRE, Emulator.FIRE);
    assertEquals(24, game.phase);
    game.items.cellBytes[SWORD] = new byte[0];
    assertEquals(-1, game.npcs.slotTable[0][0]);
    assertEquals(attack, hero()[6]);
    backToTheMap();
  }

  @Test
  public void aPotionHealsTheMemberAndIsUsedUpAndARevivingItemWaitsForAFallenOne() throws Exception
  {
    game.items.ordinals[POTION] = 1;
    // 10 HP plus the potion's 50 gives 60.
    hero()[0] = 10;
    menu(2);
    keys(Emulator.RIGHT, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
    assertEquals(5, game.phase);
    assertEquals(60, hero()[0]);
    assertEquals(0, game.countItem(POTION));

    game.items.ordinals[POTION] = 1;
    // Flag 4 marks a reviving item: on a living member it is refused and kept, and once HP is 0 it
    // is used.
    game.items.bitFlags[POTION] |= 4;
    keys(Emulator.LEFT, Emulator.RIGHT, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
    assertEquals(60, hero()[0]);
    assertEquals(1, game.countItem(POTION));
    hero()[0] = 0;
    keys(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
    // Cleared before the asserts, so the flag is gone even if one of them fails.
    game.items.bitFlags[POTION] &= ~4;
    assertEquals(51, hero()[0]);
    assertEquals(0, game.countItem(POTION));
    backToTheMap();
  }

  @Test
  public void sellingTakesTheQuantityAndPaysItsSellPrice() throws Exception
  {
    game.items.ordinals[POTION] = 3;
    int gold = game.getGold();
    menu(2);
    // DOWN moves to the sell option; page 31 is the quantity picker.
    keys(Emulator.RIGHT, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
    assertEquals(31, game.phase);
    keys(Emulator.RIGHT, Emulator.FIRE);
    assertEquals(5, game.phase);
    assertEquals(1, game.countItem(POTION));
    // The quantity is raised to 2 and each sells for 10: 3 potions become 1, plus 20 gold.
    assertEquals(gold + 2 * 10, game.getGold());
    backToTheMap();
  }

  /** Crafting: slot 0 takes the first candidate page's first item, slot 1 the next page's. */
  static void upgrade() throws Exception
  {
    // Ends on result page 18; the FIRE below dismisses it.
    keys(Emulator.FIRE, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE, Emulator.LEFT_SOFT, Emulator.FIRE);
    assertEquals(18, game.phase);
    Emulator.press(Emulator.FIRE);
  }

  @Test
  public void anUpgradeGivesThePlusOneItemAFailedOneThePlainItemAndThePlusOneEndsTheChain() throws Exception
  {
    game.items.ordinals[SWORD] = 1;
    game.items.ordinals[STONE] = 2;
    menu(5);
    upgrade();
    assertTrue(game.picked);
    assertEquals(1, game.countItem(SWORD1));
    assertEquals(0, game.countItem(SWORD));

    game.items.ordinals[SWORD] = 1;
    int[] chances = game.gradeChances;
    // All chances are set to zero to force a failure; the real table is put back before the
    // asserts. The stone is still used up.
    game.gradeChances = new int[] {0, 0, 0};
    upgrade();
    game.gradeChances = chances;
    assertFalse(game.picked);
    assertEquals(1, game.countItem(SWORD));
    assertEquals(0, game.countItem(STONE));
    backToTheMap();

    // the bag offers +1铁剑 to equip (1) and to sell (4), not to upgrade (3)
    game.items.ordinals[SWORD] = 0;
    menu(2);
    Emulator.press(Emulator.FIRE);
    assertEquals(SWORD1, game.getItemsFor(0)[game.listIndex]);
    assertArrayEquals(new int[] {1, 4}, game.optionIds);
    backToTheMap();

    // made upgradable (flag 16) with no +2铁剑 in the table: a success keeps the sword
    game.items.bitFlags[SWORD1] |= 16;
    game.items.ordinals[STONE] = 1;
    menu(5);
    upgrade();
    game.items.bitFlags[SWORD1] &= ~16;
    assertFalse(game.picked);
    assertEquals(1, game.countItem(SWORD1));
    assertEquals(0, game.countItem(STONE));
    game.items.ordinals[SWORD1] = 0;
    backToTheMap();
  }

  @Test
  public void theBagsCombineMakesTheRecipe() throws Exception
  {
    game.items.ordinals[HERB] = 1;
    game.items.ordinals[PELT] = 1;
    game.items.ordinals[ARMOUR] = 0;
    menu(2);
    // Two RIGHT presses reach the bag's combine tab; page 11 is the recipe view.
    keys(Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE, Emulator.FIRE);
    assertEquals(11, game.phase);
    keys(Emulator.FIRE, Emulator.FIRE, Emulator.LEFT_SOFT, Emulator.FIRE);
    assertTrue(game.picked);
    assertEquals(1, game.countItem(ARMOUR));
    assertEquals(0, game.countItem(HERB));
    assertEquals(0, game.countItem(PELT));
    game.items.ordinals[ARMOUR] = 0;
    backToTheMap();
  }

  @Test
  public void theGoldShopSpendsGoldForTheQuantityAndTheGemExchangeSpendsGems() throws Exception
  {
    game.items.ordinals[MONEY] = 100;
    game.items.ordinals[POTION] = 0;
    game.items.ordinals[GEM] = 3;
    game.items.ordinals[SWORD1] = 0;
    menu(0);
    // The gold shop is page 28. Two potions cost 40, leaving 60 of the 100.
    keys(Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE);
    assertEquals(28, game.phase);
    keys(Emulator.RIGHT, Emulator.FIRE, Emulator.FIRE);
    assertEquals(7, game.phase);
    assertEquals(2, game.countItem(POTION));
    assertEquals(60, game.getGold());

    keys(Emulator.LEFT, Emulator.FIRE, Emulator.FIRE);
    assertEquals(1, game.countItem(SWORD1));
    assertEquals(0, game.countItem(GEM));
    // With no gems left, this FIRE ends on page 20, the same page the unpaid refusal below
    // reaches.
    keys(Emulator.FIRE);
    assertEquals(20, game.phase);
    game.items.ordinals[SWORD1] = 0;
    backToTheMap();
  }

  @Test
  public void thePaidPanelAndTheGuideAreRefusedUnpaid() throws Exception
  {
    int gold = game.getGold();
    menu(0);
    keys(Emulator.FIRE);
    assertEquals(19, game.phase);
    // Refused unpaid: no item is added and no gold is spent.
    keys(Emulator.LEFT_SOFT);
    assertEquals(20, game.phase);
    assertEquals(0, game.countItem(game.findItem("快乐大礼包")));
    assertEquals(gold, game.getGold());
    keys(Emulator.FIRE, Emulator.RIGHT_SOFT);
    assertEquals(2, game.phase);

    while (game.menuIndex != 6)
      Emulator.press(Emulator.DOWN);
    keys(Emulator.FIRE);
    assertTrue(game.helpPending);
    // The guide also stays pending after the left soft key and grants nothing; only the right soft
    // key clears it.
    keys(Emulator.LEFT_SOFT);
    assertTrue(game.helpPending);
    assertEquals(0, game.countItem(game.findItem("攻略")));
    keys(Emulator.RIGHT_SOFT);
    assertFalse(game.helpPending);
    backToTheMap();
  }
}
