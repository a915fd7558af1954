import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Saving from the game menu's save list and continuing from the main menu (issue 11): the save is
 * written into the slot's record store and GameDataLoader.update() reads it back.
 */
public class SaveTest
{
  @Test
  public void aGameSavedInASlotContinuesWhereItWasSavedAndAnEmptySlotDoesNot() throws Exception
  {
    GameState game = Emulator.newGame();
    toTheSecondMap();

    int potion = game.findItem("金创药");
    onLoop(() -> {
      short hero = game.objects.heroObject();
      game.objects.xs[hero] = 60;
      game.objects.ys[hero] = 150;
      game.setVariable(41, 2);
      game.tasks[0].mode = 1;
      game.addItem(potion, 3);
    });
    int potions = game.countItem(potion);

    // game menu: the fourth entry is the save list; second slot, confirm
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.waitFor("the game menu", () -> game.mode == 600 && game.phase == 2);
    for (int i = 0; i < 3; i++)
      Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    assertEquals(6, game.phase);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    assertEquals(12, game.phase);
    Emulator.press(Emulator.FIRE);
    assertEquals(27, game.phase);
    assertTrue(game.saveSizes[1] > 4);
    assertEquals(0, game.saveSizes[0]);
    Emulator.press(Emulator.FIRE);
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.waitFor("the map", () -> game.mode == 300);
    game.addItem(potion, 5);

    // back to the main menu as a lost battle goes there
    game.clearLayout();
    Emulator.waitFor("the main menu", () -> game.mode == 100);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    assertTrue(game.menuFlow.choosingSlot);
    assertEquals(1, game.menuFlow.cursor);

    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.FIRE);
    Thread.sleep(300);
    assertEquals(100, game.mode);
    assertEquals("没有存档", game.menuFlow.notice);

    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor("the saved game", () -> game.mode == 300 && game.gameMode == 401);
    assertEquals(2, game.currentMap);
    short hero = game.objects.heroObject();
    assertEquals(60, game.objects.xs[hero]);
    assertEquals(150, game.objects.ys[hero]);
    assertEquals(2, game.variables[41]);
    assertEquals(1, game.tasks[0].mode);
    assertEquals(potions, game.countItem(potion));
  }

  /** From a new game: the welcome page is closed, and the guard's first choice ("出村") loads map 2. */
  static void toTheSecondMap() throws Exception
  {
    GameState game = Emulator.game;
    closePage();
    onLoop(() -> {
      int guard = game.objects.indexOf(2, 3);
      short hero = game.objects.heroObject();
      game.objects.xs[hero] = (short)(game.objects.xs[guard] - 16);
      game.objects.ys[hero] = game.objects.ys[guard];
      game.objects.facings[hero] = 6;
    });
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor("the choice", () -> game.gameMode == 411);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor("map 2", () -> game.currentMap == 2 && game.mode == 300 && game.gameMode == 401);
  }

  /** Waits for a dialog page to be shown in full, then fire closes it. */
  static void closePage() throws Exception
  {
    GameState game = Emulator.game;
    Emulator.waitFor("a page", () -> game.dialog.lines != null && game.dialog.charsShown >= game.dialog.totalChars);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor("the map", () -> game.gameMode == 401 && game.dialog.lines == null);
  }

  /** Runs a change of the test's while the game loop waits. */
  static void onLoop(Runnable r) throws Exception
  {
    Emulator.game.paused = true;
    Thread.sleep(200);
    try { r.run(); } finally { Emulator.game.paused = false; }
  }
}
