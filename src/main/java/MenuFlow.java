/**
 * The main menu (mode 100): new game, continue from a save slot, sound on or off, and exit.
 * Up and down move the cursor, fire or the left soft key choose, and in the slot list the right
 * soft key goes back. LoadingPainter draws it.
 */
public final class MenuFlow
{
  GameLoop loop = null;
  GameState game = null;
  KeyInput input = null;

  static final String[] ENTRIES = {"新游戏", "继续游戏", "声音", "退出游戏"};

  /** Line of the list under the cursor. */
  int cursor = 0;

  /** True while the list shows the save slots instead of the entries. */
  boolean choosingSlot = false;

  /** Notice shown under the list, or null. */
  String notice = null;

  public MenuFlow(GameLoop l, GameState g, KeyInput k)
  {
    loop = l;
    game = g;
    input = k;
  }

  /** Lines in the list shown. */
  public int lineCount()
  {
    // In the slot list there are saveCount + 1 lines, slots 0 to saveCount.
    return choosingSlot ? game.saveCount + 1 : ENTRIES.length;
  }

  /** Text of line i of the list shown. */
  public String line(int i)
  {
    if (choosingSlot) return "存档" + (i + 1) + (hasSave(i) ? "" : "（空）");
    // soundOption 0 means sound on, so the line shows the current setting.
    if (i == 2) return game.soundOption == 0 ? "声音：开" : "声音：关";
    return ENTRIES[i];
  }

  /** A slot of 4 bytes or less is empty, as GameDataLoader.update reads it. */
  boolean hasSave(int slot)
  {
    return game.saveSizes[slot] > 4;
  }

  public void update()
  {
    int n = lineCount();

    if (input.isPressed((byte) 14))
    {
      // Moving up from the first line wraps to the last line.
      cursor = (cursor == 0) ? n - 1 : cursor - 1;
      notice = null;
    }
    else if (input.isPressed((byte) 15))
    {
      cursor = (cursor == n - 1) ? 0 : cursor + 1;
      notice = null;
    }
    else if (input.isPressed((byte) 13) && choosingSlot)
    {
      choosingSlot = false;
      // Going back puts the cursor on the continue entry, the one that opened the slot list.
      cursor = 1;
      notice = null;
    }
    else if (input.isPressed((byte) 18) || input.isPressed((byte) 12))
    {
      if (choosingSlot)
      {
        // An empty slot keeps the list open and shows a notice.
        if (hasSave(cursor)) startLoad(cursor, true);
        else notice = "没有存档";
        // The return keeps the entry switch below from acting on a slot index.
        return;
      }

      switch (cursor)
      {
        // new game: the load of mode 200 starts the start map from /Var
        case 0:
          startLoad(0, false);
          break;

        // continue: pick one of the slots that hold a save (read again: a load drops the buffers)
        case 1:
          game.readSaves();
          // The cursor starts on the first slot that holds a save; with none, the list never
          // opens.
          for (int i = 0; i <= game.saveCount; i++)
          {
            if (hasSave(i))
            {
              choosingSlot = true;
              cursor = i;
              notice = null;
              return;
            }
          }
          notice = "没有存档";
          break;

        case 2:
          if (game.soundOption == 0)
          {
            game.soundOption = 1;
            game.sound.enabled = false;
            game.sound.stopAll();
          }
          else
          {
            game.soundOption = 0;
            game.sound.enabled = true;
            game.musicName = game.menuMusic;
            game.sound.play(game.menuMusic);
          }
          break;

        case 3:
          loop.engine.shutdown();
          break;
      }
    }
  }

  /** Leaves the menu for the load (mode 200), of the save in slot when fromSave. */
  void startLoad(int slot, boolean fromSave)
  {
    // A new game passes slot 0 with fromSave false, so no save is read.
    game.currentSave = slot;
    game.loadPending = fromSave;
    game.partialReload = false;
    // Both counters go back to zero so the load screen starts from empty.
    game.progress = 0;
    game.shownProgress = 0;
    choosingSlot = false;
    notice = null;
    game.mode = 200;
  }
}
