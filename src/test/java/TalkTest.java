import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Talking to the elder on the start map (scripts 10 and 20-24 of the shipped data): the dialog
 * pages, the choice and both of its branches, the quest, the items, the variable and the switch;
 * the chosen task's place in the queue, and the guard's choice page. The cases follow one another
 * in one game, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkTest
{
  /**
   * One game runs through every case in name order; each case continues from the one before it.
   */
  static GameState game;

  /** A new game shows the welcome page of script 10; fire closes it and the quest opens on the elder. */
  @BeforeClass
  public static void startAndCloseTheWelcome() throws Exception
  {
    game = Emulator.newGame();
    waitForPage("欢迎来到青石村");
    // no switch 6 yet: the left soft key does not open the menu while a dialog is up
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals(300, game.mode);
    Emulator.closePage();
  }

  @Test
  public void a_theQuestOpensAtTheStartWithItsMarkerOnTheElder()
  {
    assertEquals(0, game.tasks[0].mode);
    assertEquals(13, elderMarker());
  }

  @Test
  public void b_talkingToTheElderShowsTheFirstPageAndPagingReachesTheChoice() throws Exception
  {
    faceTheElder();
    Emulator.press(Emulator.FIRE);
    waitForPage("长老：年轻人，村外来了一群野狼");
    assertEquals(403, game.gameMode);
    assertEquals(2, game.dialog.portraitKinds[game.dialog.pageIndex]); // the speaker's animation...
    assertEquals(8, game.dialog.portraits[game.dialog.pageIndex]); // ...is the elder's
    Emulator.turnPage("the choice", () -> game.gameMode == 411);
    assertEquals("长老：你愿意替村子除掉它们吗？", game.dialog.lineBuffers[0].toString());
    assertEquals("愿意", game.dialog.lineBuffers[1].toString());
    assertEquals("再想想", game.dialog.lineBuffers[2].toString());
    assertEquals(1, game.dialog.selection);
    Emulator.press(Emulator.DOWN);
    assertEquals(2, game.dialog.selection);
    Emulator.press(Emulator.DOWN); // no choice below the last one
    assertEquals(2, game.dialog.selection);
    Emulator.press(Emulator.UP);
    assertEquals(1, game.dialog.selection);
  }

  @Test
  public void c_declineRunsItsBranchAndGivesNothing() throws Exception
  {
    // From selection 1, DOWN reaches 2, the decline answer.
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    waitForPage("长老：那你再考虑考虑吧。");
    Emulator.closePage();
    assertEquals(0, game.countItem(2));
    assertEquals(0, game.tasks[0].mode);
    assertEquals(13, elderMarker());
    assertFalse(game.effectFlags[6]);
  }

  @Test
  public void d_acceptRunsItsBranch_itemsQuestVariableAndSwitch() throws Exception
  {
    Emulator.press(Emulator.FIRE); // the elder asks again: script 20 still waits for 21
    waitForPage("长老：年轻人");
    Emulator.turnPage("the choice", () -> game.gameMode == 411);
    Emulator.press(Emulator.FIRE);
    waitForPage("长老：太好了！");
    Emulator.closePage();
    // The branch's script has ended only once the queue is empty.
    Emulator.waitFor("the end of script 21", () -> game.queueCount == 0);
    assertEquals(2, game.countItem(2)); // 金创药 x2
    assertEquals(1, game.countItem(3)); // 铁剑
    assertEquals(1, game.tasks[0].mode);
    assertEquals(14, elderMarker());
    assertEquals(2, game.taskProgress[41]);
    assertTrue(game.effectFlags[6]);
  }

  @Test
  public void e_theVariablePicksTheReminderAndTheSwitchOpensTheMenuFromTheDialog() throws Exception
  {
    Emulator.press(Canvas.KEY_NUM5); // the digit 5 talks as fire does
    waitForPage("长老：野狼就在村外北边。");
    // Switch 6 is now set, so unlike at the welcome page the left soft key opens the menu.
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.waitFor("the game menu", () -> game.mode == 600);
  }

  @Test
  public void f_aChoiceAppendsItsTaskBehindTheRunningOneWhereverTheQueueStarts() throws Exception
  {
    // script op 8 appends the chosen task while the task that holds the choice runs at the head,
    // which the tasks finished before have moved on from slot 0
    short[] queue = new short[3];
    // All in one loop call, and the count is cleared at the end, so the loop never runs this
    // made-up queue.
    Emulator.onLoop(() -> {
      game.queueHead = 3;
      game.taskQueue[3] = 4;
      game.queueCount = 1;
      // With head 3 and count 1, the new task goes to slot 3 + 1 = 4.
      game.flow.enqueueTask(21, true);
      queue[0] = (short) game.queueHead;
      queue[1] = game.taskQueue[game.queueHead];
      queue[2] = game.taskQueue[game.queueHead + 1];
      game.queueCount = 0;
    });
    assertArrayEquals(new short[] {3, 4, 21}, queue);
  }

  @Test
  public void g_theGuardsChoicePageIsShownInFullAtOnce() throws Exception
  {
    // out of the menu and the reminder that e_ left open
    for (int i = 0; i < 5 && game.mode == 600; i++)
      Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.closePage();
    int guard = game.objects.indexOf(2, 3);
    // Placed 16 pixels left of the guard, facing right (6).
    put(game.objects.xs[guard] - 16, game.objects.ys[guard], 6);
    // the page's reveal runs a character a frame; a choice page skips it
    Emulator.canvas.keyPressed(Emulator.FIRE);
    long end = System.currentTimeMillis() + 5000;
    // Yields instead of sleeping, so the check lands soon after the mode change, before the reveal
    // could have run on.
    while (game.gameMode != 411 && System.currentTimeMillis() < end)
      Thread.yield();
    Thread.sleep(5);
    boolean whole = game.dialog.charsShown >= game.dialog.totalChars;
    Emulator.canvas.keyReleased(Emulator.FIRE);
    assertEquals(411, game.gameMode);
    assertTrue("the choice page shown in full", whole);
  }

  /** The marker (code) shown over the elder, the NPC 1 of the map. */
  static int elderMarker()
  {
    return game.objects.codes[game.objects.indexOf(1, 3)];
  }

  /** Puts the hero just below the elder, facing up. */
  static void faceTheElder() throws Exception
  {
    int elder = game.objects.indexOf(1, 3);
    // Placed 12 pixels below the elder, facing up (2).
    put(game.objects.xs[elder], game.objects.ys[elder] + 12, 2);
  }

  /** Puts the hero at (x, y) of the map with a facing (2 up, 4 left, 6 right, 8 down). */
  static void put(int x, int y, int facing) throws Exception
  {
    // Set on the loop thread, so position and facing change together between frames.
    Emulator.onLoop(() -> {
      short hero = game.objects.heroObject();
      game.objects.xs[hero] = (short)x;
      game.objects.ys[hero] = (short)y;
      game.objects.facings[hero] = (byte)facing;
    });
  }

  static void waitForPage(String start) throws Exception
  {
    // lineBuffers are read only once pageTexts exists.
    Emulator.waitFor("the page " + start, () -> game.dialog.pageTexts != null
        && game.dialog.lineBuffers[0].toString().startsWith(start));
  }
}
