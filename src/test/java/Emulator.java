import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator with no window, as the README's start command does, and drives
 * it the way a player does: key presses on the canvas, then waiting for the loop to act.
 */
final class Emulator
{
  /** MicroEmulator's key codes: soft keys, fire and the navigation keys. */
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  static MainMIDlet midlet;
  static GameCanvas canvas;
  static GameState game;

  /** Starts MainMIDlet on the large (240x320) device and waits for the game state. */
  static GameState start(String... midletOptions) throws Exception
  {
    // With the system class loader, the MIDlet's classes are the test's own, so instanceof
    // MainMIDlet and the casts in attach() hold.
    String[] args = {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "MainMIDlet"};
    // MIDlet options go after the MIDlet's class name.
    String[] all = new String[args.length + midletOptions.length];
    System.arraycopy(args, 0, all, 0, args.length);
    System.arraycopy(midletOptions, 0, all, args.length, midletOptions.length);
    Headless.main(all);
    return attach();
  }

  /** Starts MainMIDlet with the properties of a .jad that holds text (--propertiesjad). */
  static GameState startWithJad(String text) throws Exception
  {
    java.io.File jad = java.io.File.createTempFile("game", ".jad");
    // Deleted when the JVM exits; it must still exist while the emulator reads it.
    jad.deleteOnExit();
    java.io.FileOutputStream out = new java.io.FileOutputStream(jad);
    // UTF-8 keeps any Chinese text of the properties intact.
    out.write(text.getBytes("UTF-8"));
    out.close();
    return start("--propertiesjad", jad.getPath());
  }

  /**
   * Ends the game as its exit does and starts it again in the same emulator, as a player who
   * leaves the game and starts it anew (the record stores are kept), up to the main menu.
   */
  static GameState restartToMenu() throws Exception
  {
    MainMIDlet old = midlet;
    canvas.shutdown();
    // Waits for the old MIDlet to be gone first; the check at the new-MIDlet wait would otherwise
    // pass at once on the old instance.
    waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != old);
    ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    waitFor("the new MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet);
    attach();
    // A restarted game asks about sound again, and Right soft answers it.
    return answerPrompt(RIGHT_SOFT);
  }

  /** Waits for the started MIDlet and its game state. */
  private static GameState attach() throws Exception
  {
    waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet);
    midlet = (MainMIDlet) MIDletBridge.getCurrentMIDlet();
    // The canvas is kept in MainMIDlet's private static field engine, read by reflection with a
    // null instance.
    java.lang.reflect.Field engine = MainMIDlet.class.getDeclaredField("engine");
    engine.setAccessible(true);
    canvas = (GameCanvas) engine.get(null);
    // Both the state and the loop's thread must exist before keys are sent.
    waitFor("the game state", () -> canvas.game != null && canvas.thread != null);
    game = canvas.game;
    return game;
  }

  /** Presses and releases a key on the canvas, then lets the game loop see it. */
  static void press(int keyCode) throws Exception
  {
    canvas.keyPressed(keyCode);
    // 120 ms held and 120 ms released so a frame of the loop sees each state.
    Thread.sleep(120);
    canvas.keyReleased(keyCode);
    Thread.sleep(120);
  }

  /** Starts the game and answers the sound prompt with the given key, reaching the main menu. */
  static GameState toMenu(int keyCode) throws Exception
  {
    start();
    return answerPrompt(keyCode);
  }

  /** Answers the sound prompt with the given key, reaching the main menu. */
  static GameState answerPrompt(int keyCode) throws Exception
  {
    waitFor("the sound prompt", () -> game.introStep == 3 && game.mode == 700 && !game.loading);
    press(keyCode);
    waitFor("the main menu", () -> game.mode == 100);
    return game;
  }

  /** From the main menu, chooses the first entry (new game) and waits for the map (mode 300). */
  static GameState newGame() throws Exception
  {
    toMenu(RIGHT_SOFT);
    press(FIRE);
    waitFor("the map", () -> game.mode == 300 && game.gameMode == 401);
    return game;
  }

  /** A new game with the welcome page closed: the hero free on the start map. */
  static GameState newGameWelcomed() throws Exception
  {
    newGame();
    waitFor("the welcome", () -> game.gameMode == 403);
    // No limit here: Fire is pressed until the map mode returns.
    while (game.gameMode != 401)
      press(FIRE);
    return game;
  }

  /** Runs a change of the test's while the game loop waits (paused): it sees no half-made change. */
  static void onLoop(Runnable r) throws Exception
  {
    // The 300 ms after pausing lets a frame already under way finish before r changes anything.
    game.paused = true;
    Thread.sleep(300);
    try
    {
      r.run();
    }
    finally
    {
      // Unpaused in finally, so a failing change never leaves the game stopped.
      game.paused = false;
    }
  }

  /**
   * Fire turns the page once it is shown in full (a press during the reveal only completes it);
   * pressed until what the turn leads to holds.
   */
  static void turnPage(String what, Condition turned) throws Exception
  {
    // At most three turns; waitFor below still fails if the condition never holds.
    for (int i = 0; i < 3 && !turned.holds(); i++)
    {
      // A null pageTexts counts as a fully shown page.
      waitFor("the whole page", () -> game.dialog.pageTexts == null || game.dialog.charsShown >= game.dialog.totalChars);
      press(FIRE);
    }
    waitFor(what, turned);
  }

  /** Closes the dialog's last page: back to walking on the map. */
  static void closePage() throws Exception
  {
    turnPage("the map", () -> game.gameMode == 401 && game.dialog.pageTexts == null);
  }

  /**
   * On the map: the left soft key opens the game menu, and its cursor is moved to entry (0 mall ..
   * 6 guide). A press read by a frame that is already under way is cleared with that frame's keys,
   * so the key is pressed again until the menu opens.
   */
  static void openMenu(int entry) throws Exception
  {
    for (int i = 0; i < 3 && game.mode != 600; i++)
      press(LEFT_SOFT);
    waitFor("the game menu", () -> game.mode == 600 && game.phase == 2);
    while (game.menuIndex != entry)
      press(DOWN);
  }

  /** On the village (map 1): the hero faces the guard, whose first choice, 出村, loads map 2. */
  static void leaveTheVillage() throws Exception
  {
    onLoop(() -> {
      int guard = game.objects.indexOf(2, 3);
      short hero = game.objects.heroObject();
      // 16 pixels left of the guard at his height, with facing 6, so Fire talks to him.
      game.objects.xs[hero] = (short)(game.objects.xs[guard] - 16);
      game.objects.ys[hero] = game.objects.ys[guard];
      game.objects.facings[hero] = 6;
    });
    press(FIRE);
    waitFor("the choice 出村", () -> game.gameMode == 411
        && "出村".equals(game.dialog.lineBuffers[game.dialog.selection].toString()));
    press(FIRE);
    waitFor("map 2", () -> game.currentMap == 2 && game.mode == 300 && game.gameMode == 401);
  }

  interface Condition { boolean holds() throws Exception; }

  static void waitFor(String what, Condition c) throws Exception
  {
    long end = System.currentTimeMillis() + 20000;
    while (true)
    {
      try
      {
        if (c.holds()) return;
      }
      catch (NullPointerException e)
      {
        // the screen has not been painted yet
        if (System.currentTimeMillis() > end) throw e;
      }
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      // Polls every 20 ms.
      Thread.sleep(20);
    }
  }

  /** The screen as the emulator's last paint left it (240x320). */
  static java.awt.image.BufferedImage screen() throws Exception
  {
    // emulatorContext is a private field of Common, read by reflection.
    java.lang.reflect.Field f = org.microemu.app.Common.class.getDeclaredField("emulatorContext");
    f.setAccessible(true);
    org.microemu.EmulatorContext context = (org.microemu.EmulatorContext) f.get(MIDletBridge.getMicroEmulator());
    return (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
  }
}
