import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The map (mode 300): the start task's fade-in and the white fade, walking with the arrow keys, the
 * stop at a prop and the slide past its corner, the camera, and the depth order of the drawn
 * objects.
 */
public class MapTest
{
  /**
   * One game serves every case, so each case starts from the state the one before it left.
   */
  static GameState game;
  static short hero;

  /** What the start of a new game showed: the fade-in of the start task and what followed it. */
  static boolean fadeSeen, dialogWhileFading;
  static int paintsAtFade, paintsAtEnd;

  /**
   * The fade-in runs only once, at the start of a new game, so it is watched here before any case
   * runs.
   */
  @BeforeClass
  public static void newGameAndWatchTheFade() throws Exception
  {
    game = Emulator.newGame();
    hero = game.objects.heroObject();
    // GameFlow's constructor starts a new game covered (effect flag 1); the start task fades in
    Emulator.waitFor("the fade-in", () -> game.effectFlags[0] || game.gameMode == 403);
    // Sampled at the moment flag 0 is first seen, while the fade is still running.
    fadeSeen = game.effectFlags[0] && game.transition.fading;
    paintsAtFade = game.paintCount;
    // Polls until the fade ends and notes whether the dialog mode appeared before then.
    while (game.effectFlags[0])
    {
      dialogWhileFading |= game.gameMode == 403;
      Thread.sleep(5);
    }
    paintsAtEnd = game.paintCount;
    Emulator.waitFor("the welcome dialog", () -> game.gameMode == 403);
  }

  /** Closes the dialog with fire, as a player does, until the hero can walk. */
  static void toWalking() throws Exception
  {
    // At most five presses; pressing stops as soon as mode 401 is reached.
    for (int i = 0; i < 5 && game.gameMode != 401; i++)
      Emulator.press(Emulator.FIRE);
    // Also waits for idleFrames to reach 2, not just for mode 401.
    Emulator.waitFor("walking", () -> game.gameMode == 401 && game.idleFrames >= 2);
  }

  /** Puts the hero at x, y with the camera on it, as a map load does. */
  static void place(int x, int y) throws Exception
  {
    game.objects.xs[hero] = (short) x;
    game.objects.ys[hero] = (short) y;
    game.centerCamera(true, 0, 0);
    // Lets the loop run frames with the new position before the case goes on.
    Thread.sleep(100);
  }

  /** Holds a key until the condition holds (or 10 s: the loop aims at 15 frames a second, the hero walks 4 pixels a frame), then releases it. */
  static void hold(int keyCode, Emulator.Condition until) throws Exception
  {
    hold(keyCode, until, 10000);
  }

  static void hold(int keyCode, Emulator.Condition until, int ms) throws Exception
  {
    // Pressed without a release, so the key stays down across frames until the condition holds or
    // the time runs out.
    Emulator.canvas.keyPressed(keyCode);
    long end = System.currentTimeMillis() + ms;
    while (!until.holds() && System.currentTimeMillis() < end) Thread.sleep(5);
    Emulator.canvas.keyReleased(keyCode);
    // Gives the loop time to see the release before the next step.
    Thread.sleep(150);
  }

  @Test
  public void theStartFadeInEndsAfterItsFramesAndThenTheTaskGoesOn() throws Exception
  {
    assertTrue("the start task starts a blocking fade-in", fadeSeen);
    assertFalse("the task waits for the fade before its dialog", dialogWhileFading);
    // At least 7 rather than 8 paints, because the first fade frame may be painted before
    // paintsAtFade is read.
    assertTrue("the fade takes its 8 frames", paintsAtEnd - paintsAtFade >= 7);
    assertEquals(8, game.effectFrame);
    assertFalse(game.effectFlags[1]);
    assertFalse(game.transition.fading);
  }

  @Test
  public void walkingIntoAFreeCellMovesTheHeroAndTheCamera() throws Exception
  {
    toWalking();
    place(108, 200);
    int viewY = game.viewY;
    boolean[] walkShown = {false};
    hold(Emulator.DOWN, () ->
    {
      walkShown[0] |= game.npcs.currentAnim[0] == game.npcs.walkDown[0];
      return game.objects.ys[hero] >= 280;
    });
    assertTrue("the walk-down animation while the key is held", walkShown[0]);
    assertEquals(108, game.objects.xs[hero]);
    assertTrue(game.objects.ys[hero] >= 280);
    assertEquals(8, game.objects.facings[hero]);
    assertEquals("standing again facing down", game.npcs.standDown[0], game.npcs.currentAnim[0]);
    // the camera centres on the 24x32 hero, inside the 480x480 map
    assertTrue(game.viewY > viewY);
    // The hero is 32 pixels high, so its centre is y + 16; with a 320-pixel view, y 280 gives 280
    // + 16 - 160 = 136.
    assertEquals(game.objects.ys[hero] + 16 - game.viewHeight / 2, game.viewY);

    hold(Emulator.RIGHT, () -> game.objects.xs[hero] >= 200);
    assertEquals(6, game.objects.facings[hero]);
    assertEquals(game.objects.xs[hero] + 12 - game.viewWidth / 2, game.viewX);

    // the map edge stops the hero's whole 24-pixel frame inside the 480-pixel map
    hold(Emulator.RIGHT, () -> game.objects.xs[hero] >= 456);
    // The condition never holds, so the key is held 500 ms against the edge to show the hero goes
    // no further.
    hold(Emulator.RIGHT, () -> false, 500);
    assertEquals(456, game.objects.xs[hero]);
    // The camera is clamped at the map's right edge instead of staying centred.
    assertEquals(480 - game.viewWidth, game.viewX);
  }

  @Test
  public void walkingIntoAPropStopsTheHeroOrSlidesItPastTheCorner() throws Exception
  {
    toWalking();
    // the tree at (40, 60) has its box at x 48..64, y 96..108; the hero's is x+4..x+20, y+20..y+32
    place(44, 140);
    hold(Emulator.UP, () -> game.objects.ys[hero] <= 88);
    hold(Emulator.UP, () -> false, 500);
    assertEquals(44, game.objects.xs[hero]);
    // The hero's box top y + 20 meets the tree's bottom at 108, so y = 88.
    assertEquals("stopped with its box against the tree's", 88, game.objects.ys[hero]);
    assertEquals(2, game.objects.facings[hero]);

    // half of the hero over the tree's left side: it slides left one pixel a frame, then goes on
    place(36, 140);
    hold(Emulator.UP, () -> game.objects.ys[hero] < 60);
    // The box x 40..56 overlaps the tree's 48..64; it slides left until its right edge x + 20
    // reaches 48, so x = 28.
    assertEquals(28, game.objects.xs[hero]);
    assertTrue(game.objects.ys[hero] < 60);
  }

  @Test
  public void aSideStepPastTheTreesCornerIsTakenOnlyWhereTheSteppedBoxIsClear() throws Exception
  {
    toWalking();
    // the hero's box (y 90..102 at y 70) overhangs the top of the tree's: walking right it slides
    // up past the corner, then goes on
    place(20, 70);
    hold(Emulator.RIGHT, () -> game.objects.xs[hero] >= 60, 3000);
    // The box bottom y + 32 meets the tree's top at 96, so y = 64.
    assertEquals(64, game.objects.ys[hero]);
    // the elder's box (x 50..66, y 78..90) where the side step, with its step right, would end
    short elder = (short) game.objects.indexOf(1, 3);
    short ex = game.objects.xs[elder], ey = game.objects.ys[elder];
    // Set on every loop frame, so the elder holds this spot while the hero walks; its box is then
    // x 50..66, y 78..90.
    Emulator.onLoop(() -> { game.objects.xs[elder] = 46; game.objects.ys[elder] = 58; });
    try
    {
      place(20, 70);
      hold(Emulator.RIGHT, () -> false, 800);
      // The box's right edge x + 20 = 48 stops against the tree's left side.
      assertEquals("stopped against the tree", 28, game.objects.xs[hero]);
      assertEquals("no side step", 70, game.objects.ys[hero]);
    }
    finally
    {
      // Puts the elder back, since later cases share this game.
      Emulator.onLoop(() -> { game.objects.xs[elder] = ex; game.objects.ys[elder] = ey; });
    }
  }

  @Test
  public void theWhiteFadeStepsThroughItsEightFrames() throws Exception
  {
    toWalking();
    // Both are set in one loop call, so the fade starts from frame 0.
    Emulator.onLoop(() -> { game.effectFrame = 0; game.effectFlags[12] = true; });
    Emulator.waitFor("the white fade's end", () -> !game.effectFlags[12]);
    assertEquals(8, game.effectFrame);
  }

  @Test
  public void theObjectWhoseFootIsLowerIsDrawnInFront() throws Exception
  {
    toWalking();
    short elder = (short) game.objects.indexOf(1, 3);
    place(108, 150);
    for (short slot : game.drawOrder)
      assertTrue("only objects, no ground slot: " + slot, slot >= game.objects.count);
    // At y 150 the hero's foot is below the elder's, so it comes later in the list and is drawn
    // over the elder.
    assertTrue(position(hero) > position(elder));
    place(108, 60);
    assertTrue(position(hero) < position(elder));
  }

  /** Place of a slot in the depth-sorted list that FrameRunner.update rebuilds. */
  static int position(short slot)
  {
    short[] order = game.drawOrder;
    for (int i = 0; i < order.length; i++)
      if (order[i] == slot) return i;
    // fail throws; the return is there only so the method compiles.
    fail("slot " + slot + " not in drawOrder");
    return -1;
  }
}
