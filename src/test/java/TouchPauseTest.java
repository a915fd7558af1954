import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The pause panel on a touch phone (platform 12 from the .jad, as StartTouchTest sets it): it asks
 * for a tap on its bottom-right icon, and that tap resumes the game; another tap does not.
 */
public class TouchPauseTest
{
  @Test
  public void aTapOnTheBottomRightIconResumesFromThePausePanel() throws Exception
  {
    Emulator.startWithJad("Platform: 12\n");
    GameState game = Emulator.answerPrompt(Emulator.LEFT_SOFT);

    // Hiding the canvas is what opens the pause panel.
    Emulator.canvas.hideNotify();
    assertTrue(game.paused);
    int w = game.screenWidth, h = game.screenHeight;
    // A tap at the bottom-left corner must leave the game paused.
    Emulator.canvas.pointerPressed(5, h - 5);
    Emulator.canvas.pointerReleased(5, h - 5);
    assertTrue(game.paused);
    Emulator.canvas.pointerPressed(w - 5, h - 5);
    Emulator.canvas.pointerReleased(w - 5, h - 5);
    assertFalse(game.paused);
    // Gives the game loop time to run after resuming before its mode and menu state are checked.
    Thread.sleep(300);
    assertEquals(100, game.mode);
    assertFalse(game.menuFlow.choosingSlot);
    assertEquals(0, game.menuFlow.cursor);
    Emulator.waitFor("the menu track again", () -> "menu.mid".equals(game.musicName) && game.sound.currentIndex >= 0);
  }
}
