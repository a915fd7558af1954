import static org.junit.Assert.*;

import org.junit.Test;

/** The start: logo, splash and the sound prompt, then the main menu. */
public class StartTest
{
  @Test
  public void leftSoftKeyAtThePromptTurnsSoundOnAndOpensTheMenu() throws Exception
  {
    GameState game = Emulator.toMenu(-6);
    assertEquals(0, game.soundOption);
    assertTrue(game.sound.enabled);
    assertEquals(game.menuMusic, game.musicName);
  }
}
