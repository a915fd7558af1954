/**
 * Created by GameFlow with the game state; GameDataLoader.update calls update() at the start of
 * every game load that is not paused, before a save is read or the map is loaded.
 */
class StateUpdater
{
  GameState state = null;

  /**
   * The state is stored here, but update never reads it.
   */
  StateUpdater(GameState state)
  {
    this.state = state;
  }

  /**
   * No code says what this step updates: the loader only calls it. It is kept as the loader's hook
   * and changes nothing.
   */
  void update()
  {
  }
}
