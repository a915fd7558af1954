import javax.microedition.lcdui.Canvas;

/**
 * Maps the canvas key codes to the logical keys of GameState.keyHeld/keyHit: 0-9 digits,
 * 10 '*', 11 '#', 12 left soft key, 13 right soft key, 14-17 up, down, left, right, 18 fire.
 * keyHeld is true while a key is down; keyHit is true from the press until the next refresh().
 */
public final class KeyInput
{
  GameState game = null;

  public KeyInput(GameState g)
  {
    game = g;
  }

  /** Returns the logical key for a key code, or -1 for a key the game does not use. */
  private int logicalKey(int keyCode, Canvas canvas)
  {
    // Digits are checked before getGameAction, so a digit key that also maps to a game action
    // still counts as a digit.
    if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) return keyCode - Canvas.KEY_NUM0;
    if (keyCode == Canvas.KEY_STAR) return 10;
    if (keyCode == Canvas.KEY_POUND) return 11;
    if (keyCode == -6) return 12;
    if (keyCode == -7) return 13;

    int action = 0;
    // An exception here leaves action at 0, which matches no case, so the key is ignored.
    try {action = canvas.getGameAction(keyCode);}
    catch (Exception e) {}

    switch (action)
    {
      case Canvas.UP: return 14;
      case Canvas.DOWN: return 15;
      case Canvas.LEFT: return 16;
      case Canvas.RIGHT: return 17;
      case Canvas.FIRE: return 18;
    }
    return -1;
  }

  public void keyPressed(int keyCode, GameCanvas canvas)
  {
    int k = logicalKey(keyCode, canvas);
    // Unused keys never touch the arrays, which must hold at least 19 entries.
    if (k < 0) return;

    // the pause panel asks for the right soft key to go on
    if (game.paused)
    {
      if (k == 13)
      {
        game.paused = false;
        // Drops presses and held flags from before the pause, so nothing acts right after it.
        clearKeys();
        canvas.repaint();
      }
      // While paused, every other key is swallowed and not recorded.
      return;
    }

    // the answer of the last SMS stays shown until the next key
    game.smsResult = false;
    game.keyHeld[k] = true;
    game.keyHit[k] = true;
  }

  public void keyReleased(int keyCode, GameCanvas canvas)
  {
    int k = logicalKey(keyCode, canvas);
    // keyHit stays set until refresh(), so a press released within the same frame is still seen.
    if (k >= 0) game.keyHeld[k] = false;
  }

  /** True when the key was pressed since the last refresh(). */
  public boolean isPressed(byte key)
  {
    return game.keyHit[key];
  }

  /** True while the key is held down now (GameFlow: walking and held-key script conditions). */
  public boolean isHeld(byte key)
  {
    return game.keyHeld[key];
  }

  /** True while the key is held down, or when it was pressed since the last refresh(). */
  public boolean isDown(byte key)
  {
    return game.keyHeld[key] || game.keyHit[key];
  }

  /** True when any key was pressed since the last refresh(). */
  public boolean anyKeyPressed()
  {
    for (int i = 0; i < game.keyHit.length; i++)
      if (game.keyHit[i]) return true;
    return false;
  }

  /** Ends the frame: the presses seen in it are dropped, held keys stay. */
  public void refresh()
  {
    for (int i = 0; i < game.keyHit.length; i++) game.keyHit[i] = false;
  }

  public void clearKeys()
  {
    for (int i = 0; i < game.keyHit.length; i++)
    {
      game.keyHit[i] = false;
      game.keyHeld[i] = false;
    }
  }

  /** Leaves the info screen: the game canvas is shown again, without the key that closed it. */
  public void switchScreen()
  {
    clearKeys();
    game.canvas.display.setCurrent(game.canvas);
  }
}
