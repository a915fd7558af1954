import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Ambient movers (the map header's movers flag, FrameRunner.spawnEntities, drawn by
 * Renderer.drawMovers): the shipped data enables them on map 2 only.
 */
public class MoversTest
{
  @Test
  public void theSecondMapSpawnsMoversThatCrossItAndAreDroppedOnceAcross() throws Exception
  {
    GameState game = Emulator.newGameWelcomed();
    assertFalse(game.hasMovers);
    Emulator.leaveTheVillage();
    assertTrue(game.hasMovers);
    assertTrue(game.moverDirection >= 0 && game.moverDirection <= 15);
    assertTrue(game.moverSpeed >= 1 && game.moverSpeed <= 3);
    // the load's direction is random; up (8) is taken so that the mover leaves by the top
    Mover m = spawn(game, 8);
    assertEquals(693, m.anim);
    // it starts just below the 240x320 area and moves up
    assertEquals(320, m.baseY);
    assertTrue(m.baseX >= 0 && m.baseX <= 240);
    Emulator.waitFor("the mover moving up", () -> m.accumY < 0);
    assertEquals(0, m.accumX);
    Emulator.waitFor("the leaf (picture 23) on the screen", () -> {
      java.awt.image.BufferedImage shot = Emulator.screen();
      for (int y = 0; y < shot.getHeight(); y++)
        for (int x = 0; x < shot.getWidth(); x++)
          if ((shot.getRGB(x, y) & 0xffffff) == 0xe6a028) return true;
      return false;
    });
    // once it has moved the area's height plus its own (8) it is dropped
    Emulator.onLoop(() -> m.accumY = -327);
    Emulator.waitFor("the mover dropped", () -> !game.movers.contains(m));

    // right and up (10)
    Mover r = spawn(game, 10);
    Emulator.waitFor("the mover moving", () -> r.accumY < 0);
    assertTrue("it moves right as it rises", r.accumX > 0);
  }

  /** The movers' direction set, and the first mover spawned in it. */
  static Mover spawn(GameState game, int direction) throws Exception
  {
    Emulator.onLoop(() -> { game.moverDirection = direction; game.movers.removeAllElements(); });
    // a mover may spawn (400 in 1000) on a frame that is a multiple of 100: go to the frame before
    for (int i = 0; i < 40 && game.movers.size() == 0; i++)
    {
      // For example, tick 150 becomes (1 + 1) * 100 - 1 = 199.
      Emulator.onLoop(() -> game.tick = (game.tick / 100 + 1) * 100 - 1);
      Thread.sleep(100);
    }
    // Vector.elementAt throws if no mover spawned in the 40 tries.
    return (Mover) game.movers.elementAt(0);
  }
}
