/*
 * Walks the main menu by keys alone: continuing with no save keeps mode 100 and shows the notice,
 * and fire two entries further down ends the loop thread and the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuNoSaveExitTest
{
  @Test
  public void continueWithNoSaveStaysInTheMenuAndExitDestroysTheMidlet() throws Exception
  {
    GameState game = Emulator.toMenu(Emulator.RIGHT_SOFT);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    Thread.sleep(300);
    assertEquals(100, game.mode);
    assertEquals("没有存档", game.menuFlow.notice);

    // Taken before the exit so that its end can still be awaited.
    GameLoop loop = Emulator.canvas.thread;
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.DOWN);
    Emulator.canvas.keyPressed(Emulator.FIRE);
    Emulator.waitFor("the loop to end", () -> !loop.isAlive());
    Emulator.waitFor("the MIDlet to be destroyed", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Emulator.midlet);
  }
}
