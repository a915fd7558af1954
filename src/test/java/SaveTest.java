import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saving from the game menu's save list and continuing from the main menu after the game is
 * started again (issue 11): the save is written into the slot's record store and
 * GameDataLoader.update() reads it back. One game saves the quest accepted on map 1 in slot 3,
 * then goes to map 2 and saves in slot 2; the cases continue from them in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
  static GameState game;
  /**
   * The potion's item id and its count as saved on map 2.
   */
  static int potion, potions;

  @BeforeClass
  public static void saveInTwoSlots() throws Exception
  {
    game = Emulator.newGameWelcomed();
    Emulator.onLoop(() -> {
      // Set on the loop thread, between frames.
      game.setTaskProgress(41, 2);
      game.tasks[0].mode = 1;
    });
    // Slot 2 from 0 is the third slot, where the map 1 game is saved.
    saveInSlot(2);
    Emulator.leaveTheVillage();
    potion = game.findItem("金创药");
    Emulator.onLoop(() -> {
      short hero = game.objects.heroObject();
      game.objects.xs[hero] = 60;
      game.objects.ys[hero] = 150;
      game.addItem(potion, 3);
    });
    potions = game.countItem(potion);
    saveInSlot(1);
    // The first slot was never saved to, so it stays empty for the empty-slot case.
    assertEquals(0, game.saveSizes[0]);
    // Five more after the save, so a continued count equal to potions shows the save was read, not
    // the running game.
    game.addItem(potion, 5);
  }

  @Test
  public void a_aGameSavedInASlotContinuesWhereItWasSavedAndAnEmptySlotDoesNot() throws Exception
  {
    // The slot list opens with the cursor at 1, the map 2 save; UP then selects the empty slot 0.
    game = Emulator.restartToMenu();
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
    assertEquals(2, game.taskProgress[41]);
    assertEquals(1, game.tasks[0].mode);
    assertEquals(potions, game.countItem(potion));
  }

  @Test
  public void b_aContinuedMapShowsTheMarkerOfTheSavedQuestState() throws Exception
  {
    game = Emulator.restartToMenu();
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    // From the cursor's start at 1, DOWN reaches slot 2, the map 1 save.
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor("the saved game", () -> game.mode == 300 && game.gameMode == 401);
    assertEquals(1, game.currentMap);
    assertEquals("the accepted quest's marker on the elder", 14, game.objects.codes[game.objects.indexOf(1, 3)]);
  }

  /** Game menu: the fourth entry is the save list; the slot (from 0), confirm, back to the map. */
  static void saveInSlot(int slot) throws Exception
  {
    Emulator.openMenu(3);
    Emulator.press(Emulator.FIRE);
    assertEquals(6, game.phase);
    for (int i = 0; i < slot; i++)
      Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    assertEquals(12, game.phase);
    Emulator.press(Emulator.FIRE);
    assertEquals(27, game.phase);
    assertTrue(game.saveSizes[slot] > 4);
    Emulator.press(Emulator.FIRE);
    // Two right soft presses leave the save list and then the game menu.
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.waitFor("the map", () -> game.mode == 300);
  }
}
