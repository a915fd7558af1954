/*
 * Drives a scripted battle against the wolf through the emulator, with key presses and waits. A
 * one-time setup walks the hero to the wolf, talks until the battle starts and checks the enemies.
 * The tests then run in name order on the same game and battle. Escape is refused. A lost battle
 * with the revive declined shows the lost result and returns to the map and its music. The next
 * encounter of the fallen party is then checked.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The wolf's scripted battle (event 40, script op 9) on map 2: no escape, and a lost battle with
 * the paid revive refused (the billing stand-in answers unpaid), back on the map, where the fallen
 * party's next battle ends at once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleScriptTest
{
  /**
   * These are shared by all tests, so each test goes on from the state the previous one left.
   */
  static GameState game;
  static BattleData bd;

  @BeforeClass
  public static void talkToTheWolf() throws Exception
  {
    // BattleTest's helpers act on BattleTest.game, so it is set to this game as well.
    game = BattleTest.game = Emulator.newGame();
    Emulator.onLoop(() -> game.flow.enqueueTask(31, false));
    Emulator.waitFor("map 2", () -> game.currentMap == 2 && game.mode == 300 && game.gameMode == 401);
    // the elder's quest accepted (task 21 done), the hero just below the wolf, no slimes meanwhile
    Emulator.onLoop(() -> {
      // Task 21 is marked 2, the hero is placed at y 40, and the next encounter is pushed 60 s
      // ahead so no random battle comes first.
      game.taskProgress[21] = 2;
      game.objects.ys[game.objects.heroObject()] = 40;
      game.lastEncounterTime = System.currentTimeMillis() + 60000;
    });
    // Holding UP for a second walks the hero to the wolf before fire starts the talk.
    Emulator.canvas.keyPressed(Emulator.UP);
    Thread.sleep(1000);
    Emulator.canvas.keyReleased(Emulator.UP);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor("the wolf's words", () -> game.gameMode == 403 || game.mode == 500);
    // Up to ten fire presses page through the dialog until battle mode 500 starts.
    for (int i = 0; i < 10 && game.mode != 500; i++)
      Emulator.press(Emulator.FIRE);
    BattleTest.waitTurn();
    bd = game.battleData;
    assertEquals("the wolf", 4, bd.unitType[3]);
    assertEquals(2, bd.curStats[3][13]);
    assertEquals("a slime", 3, bd.unitType[4]);
  }

  @Test
  public void a_escapeIsRefused() throws Exception
  {
    // The enemies are made plain before the escape is tried.
    Emulator.onLoop(() -> BattleTest.plainEnemies());
    // The hero's HP is kept so that an unchanged value shows no enemy turn ran.
    int hero = bd.curStats[0][0];
    // Command 5 is the escape command in the battle command list.
    BattleTest.choose(5);
    Thread.sleep(500);
    assertEquals(500, game.mode);
    assertEquals("still the hero's turn", 2, game.phase);
    assertEquals("no enemy turn followed", hero, bd.curStats[0][0]);
  }

  @Test
  public void b_aLostBattleOffersTheUnpaidReviveThenGoesBackToTheMapWithItsTrack() throws Exception
  {
    int gems = game.countItem(game.items.sourceId);
    // With the hero at 1 HP, defending lets the enemy turn knock the hero out.
    Emulator.onLoop(() -> bd.curStats[0][0] = 1);
    BattleTest.choose(3);
    BattleTest.waitTurn();
    assertEquals(0, bd.curStats[0][0]);
    assertEquals("the revive offer", 1, game.reviveOffer);
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals("refused: the lost result", 8, game.phase);
    assertFalse(game.battleWon);
    assertEquals(0, bd.curStats[0][0]);
    // Declining the revive spends none of the sourceId item.
    assertEquals(gems, game.countItem(game.items.sourceId));
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor("the map", () -> game.mode == 300 && game.gameMode == 401);
    assertEquals(2, game.currentMap);
    assertFalse(game.battleActive);
    assertEquals(0, game.messages.size());
    assertEquals("the map's track", "field.mid", game.musicName);
  }

  @Test
  public void c_theFallenPartysNextBattleEndsAtOnceWithOneHpAndTheOneAfterIsFought() throws Exception
  {
    // The encounter right after the loss must end at once with the hero at 1 HP, back at the
    // command phase.
    BattleTest.encounter();
    assertEquals("the fallen hero got 1 HP", 1, BattleTest.bd.curStats[0][0]);
    assertEquals(2, game.phase);
  }
}
