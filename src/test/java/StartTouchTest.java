import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A touch phone: the platform code comes from the MIDlet's application property "Platform" (here
 * from a .jad given to MicroEmulator with --propertiesjad), and a tap on the bottom-left corner
 * answers the sound prompt like the left soft key.
 */
public class StartTouchTest
{
  @Test
  public void aTouchPlatformFromTheJadTakesATapAtThePrompt() throws Exception
  {
    // The jad text gives the MIDlet the property Platform 12.
    GameState game = Emulator.startWithJad("Platform: 12\n");
    assertEquals(12, game.platform);
    Emulator.waitFor("the sound prompt", () -> game.introStep == 3 && game.mode == 700 && !game.loading);

    // A press and release 5 pixels in from the bottom-left corner.
    Emulator.canvas.pointerPressed(5, game.screenHeight - 5);
    Emulator.canvas.pointerReleased(5, game.screenHeight - 5);
    Emulator.waitFor("the main menu", () -> game.mode == 100);
    assertEquals(0, game.soundOption);
    assertTrue(game.sound.enabled);
  }
}
