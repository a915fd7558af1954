/**
 * The running game's screen, created by FrameRunner.loadWorld for each full load and kept in
 * GameState.playScreen.
 */
public final class PlayScreen
{
  GameState game = null;

  /**
   * Keeps only the game state; this class has no drawing or update code.
   */
  public PlayScreen(GameState g)
  {
    game = g;
  }
}
