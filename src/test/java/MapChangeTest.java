import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The way out of the village and back (scripts 30/31, 40, 50/51 and 23 of the shipped data): the
 * map change through the loader, the wolf hidden by a script and still hidden after the map is
 * loaded again, the quest finished at the elder, the slime that stops the hero and that script op 1
 * of its event 53 hides when the hero faces it, and a map animation with a loop count, freed once
 * it has played. The cases follow one another in one game, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapChangeTest
{
  static GameState game;

  static int wolf;

  /** A new game; the welcome page is closed and the elder's quest accepted (first choice). */
  @BeforeClass
  public static void startAndAcceptTheQuest() throws Exception
  {
    game = Emulator.newGame();
    // TalkTest's helpers read their own static game, so it is pointed at this one.
    TalkTest.game = game;
    TalkTest.waitForPage("欢迎");
    Emulator.closePage();
    TalkTest.faceTheElder();
    Emulator.press(Emulator.FIRE);
    TalkTest.waitForPage("长老：年轻人");
    Emulator.turnPage("the choice", () -> game.gameMode == 411);
    Emulator.press(Emulator.FIRE);
    TalkTest.waitForPage("长老：太好了！");
    Emulator.closePage();
    // Mode 1 is the accepted quest that c_ finishes with mode 2.
    Emulator.waitFor("the quest accepted", () -> game.tasks[0].mode == 1);
  }

  @Test
  public void a_theGuardsFirstChoiceLoadsTheSecondMapWithTheHeroWhereTheScriptPutsHim() throws Exception
  {
    Emulator.leaveTheVillage();
    assertTrue(game.objects.indexOf(4, 3) >= 0); // the wolf of map 2
    int hero = game.objects.playerIndex;
    assertEquals(0, game.objects.refs[hero]);
    int[] box = game.objects.computeBounds(game, hero);
    // The centre of the bounds box: (x0 + x2) / 2 and (y0 + y2) / 2.
    assertEquals(120, (box[0] + box[2]) / 2); // script 31 puts the hero's centre at (120, 266)
    assertEquals(266, (box[1] + box[3]) / 2);
  }

  @Test
  public void b_theWolfsScriptStartsTheBattleAndHidesTheWolf() throws Exception
  {
    wolf = game.objects.indexOf(4, 3);
    // 4 pixels below the wolf, facing 2, so Fire talks to it.
    TalkTest.put(game.objects.xs[wolf], game.objects.ys[wolf] + 4, 2);
    Emulator.press(Emulator.FIRE);
    TalkTest.waitForPage("野狼：嗷呜");
    Emulator.turnPage("the battle", () -> game.mode == 500);
    // A link of -1 is a hidden object; indexOf no longer finds the wolf.
    assertEquals(-1, game.objects.links[wolf]);
    assertEquals(-1, game.objects.indexOf(4, 3));
    // the battle is not this test's: it is left at once
    Emulator.onLoop(() -> game.battleController.exitBattle(true));
    Emulator.waitFor("the map", () -> game.mode == 300 && game.gameMode == 401);
  }

  @Test
  public void c_theSignpostLeadsBackAndTheElderFinishesTheQuest() throws Exception
  {
    int sign = game.objects.indexOf(17, 2);
    // 16 pixels above the signpost, facing 8.
    TalkTest.put(game.objects.xs[sign], game.objects.ys[sign] - 16, 8);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor("the choice", () -> game.gameMode == 411);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor("map 1", () -> game.currentMap == 1 && game.gameMode == 401);
    assertEquals(14, TalkTest.elderMarker()); // the accepted quest's marker is back on the elder
    int gold = game.countItem(0);
    TalkTest.faceTheElder();
    Emulator.press(Emulator.FIRE);
    TalkTest.waitForPage("长老：你赶走了野狼！");
    Emulator.closePage();
    // Script 23 must have run to its end before the rewards are counted.
    Emulator.waitFor("the end of script 23", () -> game.queueCount == 0);
    assertEquals(2, game.tasks[0].mode);
    assertEquals(-1, TalkTest.elderMarker());
    // The quest pays 100 gold and the hero ends with 3 of item 1.
    assertEquals(gold + 100, game.countItem(0));
    assertEquals(3, game.countItem(1));
  }

  @Test
  public void d_theHiddenWolfStaysHiddenWhenTheSecondMapIsLoadedAgain() throws Exception
  {
    Emulator.leaveTheVillage();
    assertEquals(-1, game.objects.indexOf(4, 3));
    // The wolf keeps the same index on the reloaded map and its hidden flag is still set.
    assertTrue(game.objects.hidden[wolf]);
  }

  @Test
  public void e_walkingUpIntoTheSlimeStopsAtItAndFireHidesItThroughItsEventsOp1() throws Exception
  {
    int slime = game.objects.indexOf(10, 2);
    assertTrue(slime >= 0);
    // Encounters are held off for a minute so no battle stops the walk.
    Emulator.onLoop(() -> game.lastEncounterTime = System.currentTimeMillis() + 60000);
    // with the wolf gone the slime is the hero's last neighbour in the draw order
    TalkTest.put(game.objects.xs[slime], game.objects.ys[slime] + 40, 2);
    // The condition never holds, so Up is held for the whole 1.5 seconds.
    MapTest.hold(Emulator.UP, () -> false, 1500);
    assertEquals("stopped with its box against the slime's", game.objects.ys[slime] + 4,
        game.objects.ys[game.objects.playerIndex]);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor("the slime hidden", () -> game.objects.links[slime] == -1);
    assertEquals(-1, game.objects.indexOf(10, 2));
    assertEquals(401, game.gameMode);
  }

  @Test
  public void f_anAnimationWithALoopCountIsFreedOnceItHasPlayed() throws Exception
  {
    int sign = game.objects.indexOf(17, 2);
    // the signpost's animation played once instead of endlessly, started afresh on a slot that
    // may be freed
    Emulator.onLoop(() -> {
      // A loop limit of 1 for entity 17; restarting from frame 1 with the count at 0 lets it play
      // once and then free the slot.
      game.entities.loopLimits[17] = 1;
      game.objects.enabled[sign] = true;
      game.objects.loopCounts[sign] = 0;
      game.objects.frames[sign] = 1;
    });
    Emulator.waitFor("the slot freed", () -> game.objects.links[sign] == -1);
  }
}
