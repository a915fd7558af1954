/*
 * Types one of the map's cheat key sequences (eight direction keys, then two digits) while the
 * hero walks freely. The full sequence must add 500 to item 0 and reset cheatStep; a sequence
 * broken at its fourth key and then finished must add nothing.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The cheat key sequences of GameState.cheatCodes, keyed on the map as a player does. */
public class CheatTest
{
  static GameState game;

  static final int[] START = {Emulator.UP, Emulator.UP, Emulator.DOWN, Emulator.DOWN,
      Emulator.LEFT, Emulator.RIGHT, Emulator.LEFT, Emulator.RIGHT};

  @BeforeClass
  public static void startAndCloseTheWelcome() throws Exception
  {
    game = Emulator.newGameWelcomed();
    // Waits until the hero is walking, so the keys are read on the map.
    Emulator.waitFor("walking", () -> game.idleFrames >= 2);
  }

  @Test
  public void rowFiveGivesFiveHundredGoldAndABrokenSequenceGivesNothing() throws Exception
  {
    int gold = game.countItem(0);
    keys(START);
    keys('0', '5');
    Emulator.waitFor("the gold", () -> game.countItem(0) == gold + 500);
    assertEquals(0, game.cheatStep);

    keys(Emulator.UP, Emulator.UP, Emulator.DOWN, Emulator.LEFT); // a wrong fourth key
    keys(Emulator.DOWN, Emulator.LEFT, Emulator.RIGHT, Emulator.LEFT, Emulator.RIGHT, '0', '5');
    // Gives the game loop time to act on the keys before the unchanged count is checked.
    Thread.sleep(300);
    assertEquals(gold + 500, game.countItem(0));
  }

  static void keys(int... codes) throws Exception
  {
    for (int k : codes)
    {
      Emulator.press(k);
      // Each key must leave the game on the map (mode 401), not in a menu or a dialog.
      assertEquals(401, game.gameMode);
    }
  }
}
