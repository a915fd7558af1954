import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;

/**
 * A resource cut short, fed through the program's own load: a copy of /1.map without its last
 * record (the guard), as map 99 beside the shipped resources, with no /Event99. The loader
 * swallows the EOF: the game still starts on the map, with the objects read before the cut, no
 * map events, and the sprite count, which is set only after the whole list, left at 0.
 */
public class GameDataCutShortTest
{
  @Test
  public void aMapCutShortKeepsWhatWasReadBeforeTheCut() throws Exception
  {
    File dir = new File(GameState.class.getResource("/1.map").toURI()).getParentFile();
    File full = new File(dir, "1.map");
    byte[] map = new byte[(int) full.length()];
    DataInputStream in = new DataInputStream(GameState.class.getResourceAsStream("/1.map"));
    in.readFully(map);
    in.close();
    File cut = new File(dir, "99.map");
    FileOutputStream out = new FileOutputStream(cut);
    // the guard's record: slot, kind, x, y, z, depth 2, code, ref
    out.write(map, 0, map.length - 16);
    out.close();
    try
    {
      GameState game = Emulator.toMenu(Emulator.RIGHT_SOFT);
      game.initialMapId = 99; // a new game starts on the map /Var names first
      Emulator.press(Emulator.FIRE);
      Emulator.waitFor("the map", () -> game.mode == 300 && game.gameMode == 401);
      Thread.sleep(200);
      assertTrue(Emulator.canvas.thread.isAlive());

      assertEquals("the header is read", "青石村", game.title);
      assertEquals("village.mid", game.mapMusic);
      short hero = game.objects.heroObject();
      assertEquals(108, game.objects.xs[hero]);
      assertEquals(200, game.objects.ys[hero]);
      assertTrue("the elder is there", npcOnMap(game, 1));
      assertFalse("the guard is cut off", npcOnMap(game, 2));
      assertEquals(0, game.objects.count);
      assertEquals("no map events without /Event99", game.eventCount, game.events.length);
    }
    finally
    {
      cut.delete();
    }
  }

  static boolean npcOnMap(GameState game, int npc)
  {
    for (int i = 0; i < game.objects.links.length; i++)
      if (game.objects.links[i] >= 0 && game.objects.kinds[i] == 3 && game.objects.refs[i] == npc) return true;
    return false;
  }
}
