import static org.junit.Assert.*;

import org.junit.Test;

public class StartSoundOffTest
{
  @Test
  public void rightSoftKeyAtThePromptTurnsSoundOffAndOpensTheMenu() throws Exception
  {
    GameState game = Emulator.toMenu(-7);
    assertEquals(1, game.soundOption);
    assertFalse(game.sound.enabled);
  }
}
