import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Continue from the main menu with a save in slot 2 (record store "save1"): the menu lists the slots, fire on the slot
 * sets currentSave and loadPending, and the load (mode 200) reads that save through
 * GameDataLoader.update into the map it names (mode 300).
 */
public class MenuContinueTest
{
  /** A save in the layout GameDataLoader.update reads: the hero at (x, y) on map. */
  static byte[] save(int map, int x, int y) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(0);
    out.writeLong(0);
    out.writeInt(0);           // title
    out.writeShort(0);         // bag counts
    out.writeShort(0);         // object changes
    out.writeShort(map);
    out.writeByte(0);          // save flag
    out.writeShort(0);         // script tasks
    out.writeShort(1);         // party members
    out.writeShort(x);
    out.writeShort(y);
    out.writeShort(0);
    for (int a : new int[] {0, 1, 2, 3, 1, 4, 5, 6}) out.writeShort(a);   // the hero's animations
    out.writeInt(0);           // task states
    out.writeBoolean(true);
    out.writeByte(0);          // menu state
    out.writeByte(-1);         // the quest
    out.close();
    return bytes.toByteArray();
  }

  @Test
  public void continueWithASaveInSlotTwoLoadsItsMapAndPosition() throws Exception
  {
    GameState game = Emulator.toMenu(Emulator.RIGHT_SOFT);
    byte[] data = save(2, 60, 150);
    RecordStore store = RecordStore.openRecordStore("save1", true);
    store.addRecord(data, 0, data.length);
    store.closeRecordStore();
    try
    {
      continueFromSlotTwo(game);
    }
    finally
    {
      RecordStore.deleteRecordStore("save1");
    }
  }

  void continueFromSlotTwo(GameState game) throws Exception
  {
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    assertTrue("the slot list", game.menuFlow.choosingSlot);
    assertEquals("the first slot with a save", 1, game.menuFlow.cursor);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor("the map", () -> game.mode == 300 && game.gameMode == 401);

    assertEquals(1, game.currentSave);
    assertFalse(game.loadPending);
    assertEquals(2, game.currentMap);
    short hero = game.objects.heroObject();
    assertEquals(60, game.objects.xs[hero]);
    assertEquals(150, game.objects.ys[hero]);
    assertEquals("field.mid", game.mapMusic);
    assertNull("the read saves are dropped", game.saveData[1]);
  }
}
