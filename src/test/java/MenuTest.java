import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu: new game loads the start map; continue with no save stays; exit ends the game. */
public class MenuTest
{
  @Test
  public void newGameLoadsTheStartMapWithTheHeroWhereTheDataPutsHim() throws Exception
  {
    GameState game = Emulator.newGame();
    assertEquals(1, game.currentMap);
    short hero = game.objects.heroObject();
    assertEquals(108, game.objects.xs[hero]);
    assertEquals(200, game.objects.ys[hero]);
  }
}
