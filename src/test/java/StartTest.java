import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.Test;

/**
 * The start: the logo (introStep 1), after introDelay the splash (2), after introLength more the
 * sound prompt (3); the left soft key there turns sound on, plays the menu music from /Var and
 * opens the main menu.
 */
public class StartTest
{
  static int centre() throws Exception
  {
    // (120, 160) is the centre of the 240x320 screen.
    return Emulator.screen().getRGB(120, 160) & 0xFFFFFF;
  }

  @Test
  public void logoThenSplashThenThePromptWhoseLeftSoftKeyTurnsSoundOnAndOpensTheMenu() throws Exception
  {
    GameState game = Emulator.start();
    Emulator.waitFor("the logo", () -> game.mode == 700 && game.introStep == 1);
    // the logo (picture 21, black 120x40) in the middle of a white screen
    Emulator.waitFor("the logo drawn", () -> game.introStep != 1 || centre() == 0x000000 && (Emulator.screen().getRGB(2, 2) & 0xFFFFFF) == 0xFFFFFF);
    assertEquals(1, game.introStep);

    Emulator.waitFor("the splash", () -> game.introStep == 2);
    long splashAt = System.currentTimeMillis() - game.startTime;
    // the splash (picture 20, blue 240x320) fills the screen
    Emulator.waitFor("the splash drawn", () -> game.introStep != 2 || centre() == 0x3C5AAA);
    assertEquals(2, game.introStep);

    Emulator.waitFor("the prompt", () -> game.introStep == 3);
    long promptAt = System.currentTimeMillis() - game.startTime;
    // Each step may run up to 1 s past its nominal time.
    assertTrue("logo for introDelay: " + splashAt, splashAt >= game.introDelay && splashAt < game.introDelay + 1000);
    assertTrue("splash for introLength: " + promptAt, promptAt >= game.introDelay + game.introLength && promptAt < game.introDelay + game.introLength + 1000);

    // the prompt: a panel on black with the red hint 关闭声音提高速度 once the load is done
    Emulator.waitFor("the prompt drawn", () -> !game.loading && hasRed(Emulator.screen()));
    assertEquals(0x000000, Emulator.screen().getRGB(2, 2) & 0xFFFFFF);

    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.waitFor("the main menu", () -> game.mode == 100);
    assertEquals(0, game.soundOption);
    assertTrue(game.sound.enabled);
    assertEquals("menu.mid", game.menuMusic);
    assertEquals("menu.mid", game.musicName);
  }

  static boolean hasRed(BufferedImage s)
  {
    for (int y = 0; y < s.getHeight(); y++)
      for (int x = 0; x < s.getWidth(); x++)
      {
        int c = s.getRGB(x, y);
        // Red here means a red value above 200, with green and blue below 80.
        if ((c >> 16 & 0xFF) > 200 && (c >> 8 & 0xFF) < 80 && (c & 0xFF) < 80) return true;
      }
    return false;
  }
}
