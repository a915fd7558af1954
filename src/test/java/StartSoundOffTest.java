import static org.junit.Assert.*;

import org.junit.Test;

public class StartSoundOffTest
{
  @Test
  public void rightSoftKeyAtThePromptTurnsSoundOffAndOpensTheMenuAndNoTrackPlays() throws Exception
  {
    // Key code -7 at the prompt; soundOption 1 goes with sound off.
    GameState game = Emulator.toMenu(-7);
    assertEquals(1, game.soundOption);
    assertFalse(game.sound.enabled);

    // a new game: the map's track does not start either (no player was ever made)
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor("the map", () -> game.mode == 300 && game.gameMode == 401);
    Thread.sleep(300);
    // No track ever started, so the players array is never made.
    assertNull(game.sound.players);
  }
}
