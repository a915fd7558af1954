import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The game's one state object: the screen and sub-state machine, the data tables, the painters'
 * drawing helpers and the flags that the loop, the flows and the painters share.
 */
public class GameState
{
  GameCanvas canvas = null;

  public GameState(GameCanvas canvas)
  {
    this.canvas = canvas;
  }

  /**
   * Screen mode: 0 boot load, 100 main menu, 200 game load, 300 map, 500 battle, 600 game menu,
   * 700 logo, splash and sound prompt. volatile, like paused: GameCanvas.run waits on both in a
   * loop that reads nothing else.
   */
  volatile int mode = 0;

  int prevMode = 0;

  /**
   * Device code 0-12 (4, 9, 10 and 12 take touch; GameDataLoader.loadGameVariables gives the
   * screen sizes), from the MIDlet's application property "Platform"; 0, a plain 240x320 keypad
   * phone, when it is not set.
   */
  int platform = readPlatform();

  static int readPlatform()
  {
    try
    {
      // This runs as a field initializer, so MainMIDlet.instance must be set before a GameState is
      // made. An unset property (null, so trim throws) or a non-number both fall through to 0.
      return Integer.parseInt(MainMIDlet.instance.getAppProperty("Platform").trim());
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  volatile boolean paused = false;

  /** 1 logo, 2 splash, 3 sound prompt; GameCanvas.run steps it from 1 to 3. */
  int introStep = 1;

  long startTime = 0;

  /** How long the logo shows, in ms. */
  int introDelay = 2000;

  /** How long the splash shows after the logo, in ms. */
  int introLength = 2000;

  int introFrame = 1;

  int screenWidth = 240;

  int screenHeight = 320;

  /** While true the canvas thread repaints: during the loads that keep the loop thread busy. */
  boolean needsRepaint = true;

  /** Logical keys (see KeyInput): true while down. */
  boolean[] keyHeld = new boolean[19];

  /** Logical keys: true from the press until KeyInput.refresh(). */
  boolean[] keyHit = new boolean[19];

  long lastKeyTime = 0;

  /** Game loop frame counter. */
  int tick = 0;

  int fps = 0;

  int fpsCounter = 0;

  long fpsTime = 0;

  GameFlow flow = null;

  SplashUpdater splashUpdater = null;

  MenuFlow menuFlow = null;

  FrameRunner frameRunner = null;

  SoundPlayer sound = null;

  boolean soundActive = true;

  /** Choice at the sound prompt: 0 sound on, 1 off. */
  int soundOption = 0;

  /** Resource name of the music playing (or to play again after a pause). */
  String musicName = null;

  int currentTrackLoops = -1;

  /** Music of the main menu and the game menu: the first text of /Var. */
  String menuMusic = null;

  boolean infoShown = false;

  int drawMode = 0;

  boolean loading = false;

  /** Picture ids of the splash and of the logo (GameLoop mode 0 loads them right after /Var). */
  int splashImage = 20;

  int logoImage = 21;

  boolean partialReload = false;

  PlayScreen playScreen = null;

  int currentPlayer = 0;

  int lastPlayer = 0;

  boolean monitorMemory = false;

  Thread memoryMonitor = null;

  /** The visible list is sorted every frameStep frames. */
  int frameStep = 4;

  /** Loading progress; ProgressBarRenderer lets the shown value follow it. */
  int progress = 0;

  int maxProgressLag = 10;

  /**
   * One step of FrameRunner.loadWorld's full load is done. The load keeps the loop thread busy,
   * so the step is painted now (the bar and the tip, ProgressBarRenderer).
   */
  void stepProgress()
  {
    // Example with total 100 and step 25: four calls reach 100, and a fifth stays at 100 because
    // of the clamp below.
    progress += progressStep;
    if (progress > progressTotal) progress = progressTotal;
    canvas.repaint();
    // serviceRepaints paints before returning. Without it the repaint would wait for the loop
    // thread, which is busy with the load.
    canvas.serviceRepaints();
  }

  OverlayPainter overlayPainter = null;

  ProgressBarRenderer progressBarRenderer = null;

  LoadingPainter loadingPainter = null;

  OptionsPainter optionsPainter = null;

  Renderer mapRenderer = null;

  RolePainter rolePainter = null;

  boolean isPainting = false;

  /** The Graphics of the paint in progress. */
  Graphics graphics = null;

  boolean clipEnabled = false;

  int paintCount = 0;

  boolean showMemory = false;

  long freeMemory = 0;

  boolean showDebug = false;

  String[] debugLines = new String[8];

  /** Puts a text on debug line `line` (drawn while showDebug). */
  void showMessage(String text, int line)
  {
    debugLines[line] = text;
  }

  Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  int fontHeight = font.getHeight();

  /** Width of one CJK glyph. */
  int charWidth = font.stringWidth("\u56fd");

  /**
   * Ambient movers (FrameRunner.spawnEntities) of a map whose header flag hasMovers is set; the map
   * load picks their direction (0..15) and speed (1..3) at random.
   */
  Vector movers = new Vector();

  int moverDirection = 0;

  int moverSpeed = 1;

  /** Area in which the movers spawn and walk. */
  int areaWidth = 240;

  int areaHeight = 320;

  /** True with a chance of perMille in 1000. */
  boolean chance(int perMille)
  {
    // nextInt(1000) gives 0..999, so 0 is never true and 1000 or more is always true.
    return random.nextInt(1000) < perMille;
  }

  int shownProgress = 0;

  int progressTotal = 100;

  int progressStep = 25;

  /** Starts the progress of a full load: total and step, 100 and 25 for its four steps. */
  void startProgress(int total, int step)
  {
    progressTotal = total;
    progressStep = step;
    progress = 0;
    shownProgress = 0;
  }

  /** The load is done: the bar is full. */
  void finishLoading()
  {
    progress = progressTotal;
    shownProgress = progressTotal;
  }

  /**
   * Drops the cached boxes of every map object, so that they are computed again from the pictures
   * and animations now loaded.
   */
  void resetRects()
  {
    if (objects == null) return;
    for (int i = 0; i < objects.spriteBounds.length; i++)
    {
      objects.spriteBounds[i] = null;
      objects.collisionBoxes[i] = null;
    }
  }

  /** A loaded game starts the cheat key sequences from their first key. */
  void resetCheatSequence()
  {
    cheatStep = 0;
    cheatRow = 0;
  }

  /** The game starts from the beginning: no map, no changes, the start map from /Var. */
  void prepareGame()
  {
    resetAll();
  }

  /**
   * The splash load keeps the logo and the splash that mode 0 loaded: the intro shows them while
   * the load runs (its image pass drops every picture not marked needed).
   */
  void prepareResources()
  {
    // This must run before the image pass of the load, or the logo and splash shown during the
    // load are dropped.
    pictures.needed[logoImage] = true;
    pictures.needed[splashImage] = true;
  }

  /** Background of the loading screen: the tip from /Tips, wrapped to the screen width. */
  void drawBackground()
  {
    if (sheet.tipText == null) return;
    // The tip sits 8 px in from each side and starts a third of the way down; its lines are
    // fontHeight + 2 apart.
    Vector lines = wrapText(sheet.tipText, screenWidth - 16);
    graphics.setColor(0xFFFFFF);
    for (int i = 0; i < lines.size(); i++)
      graphics.drawString((String) lines.elementAt(i), 8, screenHeight / 3 + i * (fontHeight + 2), Graphics.TOP | Graphics.LEFT);
  }

  /** An SMS of the billing is being sent. */
  boolean smsSending = false;

  /** The billing has an answer to show: sent or paid so far. */
  boolean smsResult = false;

  /** The answer is for a charge: 付费 instead of 发送. */
  boolean chargeMode = false;

  /** Splits text into lines no wider than width. */
  Vector wrapText(String text, int width)
  {
    Vector lines = new Vector();
    int start = 0;
    while (start < text.length())
    {
      // A line holds at least one character even when that character is wider than width, so the
      // loop always advances. Empty text gives no lines.
      int end = start + 1;
      while (end < text.length() && font.substringWidth(text, start, end + 1 - start) <= width) end++;
      lines.addElement(text.substring(start, end));
      start = end;
    }
    return lines;
  }

  /**
   * Draws text wrapped in a panel in the middle of the screen, and label over the left soft key
   * unless null.
   */
  void drawMessageBox(String text, String label)
  {
    int width = screenWidth - 40;
    Vector lines = wrapText(text, width - 12);
    int height = lines.size() * fontHeight + 12;
    // Subtraction binds tighter than >>, so this is (screenWidth - width) / 2: on a 240 screen the
    // panel is 200 wide at x 20.
    int x = screenWidth - width >> 1;
    int y = screenHeight - height >> 1;
    drawPanel(x, y, width, height);
    graphics.setColor(0xFFFFFF);
    for (int i = 0; i < lines.size(); i++)
      graphics.drawString((String) lines.elementAt(i), x + 6, y + 6 + i * fontHeight, Graphics.TOP | Graphics.LEFT);
    if (label != null) drawBorderedString(label, 2, screenHeight - fontHeight - 2, 0, 0xFFFFFF);
  }

  /** A message box; withKey adds the 确定 label of the left soft key. */
  void showMessage(String text, boolean withKey)
  {
    drawMessageBox(text, withKey ? "确定" : null);
  }

  /** A box whose text asks for the left soft key to go on. */
  void showPrompt(String text)
  {
    drawMessageBox(text, "继续");
  }

  /** The offer of a paid item: the left soft key buys it, the right soft key closes the offer. */
  void showPurchase(String name)
  {
    drawMessageBox("购买" + name + "？", "购买");
    drawBorderedString("返回", screenWidth - font.stringWidth("返回") - 2, screenHeight - fontHeight - 2, 0, 0xFFFFFF);
  }

  /**
   * Screen effect flags: 0/10 fade in, 1/9 fade to black, 3 shake, 4 rain, 5 flicker, 6 back label,
   * 7 rain off, 8 heavy rain, 12/13 white fades.
   */
  boolean[] effectFlags = new boolean[20];

  /** Frame of the running fade, 0 to 8. */
  int effectFrame = 0;

  int viewX = 0;

  int viewY = 0;

  /**
   * Field initializers read the 240x320 defaults, so the buffer starts at 256x336 with scroll
   * steps 240 and 320. onScreenSizeChanged must run after the real screen size is known.
   */
  int viewWidth = screenWidth;

  int viewHeight = screenHeight;

  /** Size of one map tile: Renderer redraws its back buffer a tile row or column at a time. */
  int tileWidth = 16;

  int tileHeight = 16;

  /** Size of Renderer's wrapping back buffer: the view plus one tile, see onScreenSizeChanged. */
  int bufferWidth = viewWidth + tileWidth;

  int bufferHeight = viewHeight + tileHeight;

  /** From the view's corner to the tile column or row that scrolls into the back buffer. */
  int scrollStepX = bufferWidth - tileWidth;

  int scrollStepY = bufferHeight - tileHeight;

  /** Map position, tile-aligned, of what the back buffer holds. */
  int lastTileX = 0;

  int lastTileY = 0;

  Image backBuffer = null;

  boolean showHitboxes = false;

  /** FloatingText elements that Renderer moves and draws over the map. */
  Vector floatingTexts = new Vector();

  /**
   * A floating text that starts with this is a line of the hero and gets the speech icon
   * sheet.xs[49]; the same name tag as in DialogTextBox.layoutText.
   */
  String speakerPrefix = "周星星：";

  /** Height of a floating text line: the speech icon is centred on it. */
  int bubbleHeight = fontHeight;

  int lineHeight = fontHeight;

  int lineSpacing = 2;

  /** Text lines in the dialog box. */
  int visibleLines = 3;

  /** Space above and below the dialog text. */
  int margin = 6;

  /** Space left of the dialog text. */
  int paddingX = 8;

  /** Space kept free on each side when the dialog text is wrapped. */
  int borderSize = 8;

  /** While set the dialog does not move the portrait by the speaker's name tag. */
  boolean keepPortraitSide = false;

  /** The dialog of the scripts: GameFlow.showDialog fills it, RolePainter draws it. */
  DialogTextBox dialog = new DialogTextBox(this);

  /** A text that drifts up over the map and goes; see Renderer.updateFloatingText. */
  static class FloatingText
  {
    String text;
    /** Map position. */
    int x;
    int y;
    /** Frames left: shown while below duration, removed at -2. */
    int life;
    int duration;
    int color;
  }

  /** Shows text at map position x, y for 24 frames. */
  void showFloatingText(String text, int color, int x, int y)
  {
    FloatingText floatText = new FloatingText();
    floatText.text = text;
    floatText.color = color;
    floatText.x = x;
    floatText.y = y;
    floatText.duration = 24;
    floatText.life = floatText.duration;
    floatingTexts.addElement(floatText);
  }

  /**
   * Fits the view, the back buffer and its scroll steps to the screen size; a back buffer already
   * made is made again at the new size.
   */
  void onScreenSizeChanged()
  {
    // The sizes are set before the repaint below, which builds from them.
    viewWidth = screenWidth;
    viewHeight = screenHeight;
    bufferWidth = viewWidth + tileWidth;
    bufferHeight = viewHeight + tileHeight;
    scrollStepX = bufferWidth - tileWidth;
    scrollStepY = bufferHeight - tileHeight;
    if (backBuffer != null)
    {
      backBuffer = null;
      // mapRenderer is used unchecked here, so it must exist whenever a back buffer does.
      mapRenderer.paint();
    }
  }

  /** The info panel at the bottom right of the map: hidden while it has no text. */
  static class InfoPanel
  {
    boolean hidden = true;
    String text = "";
    /** Space between the panel's edge and its text. */
    int offsetX = 2;
    int offsetY = 2;
  }

  InfoPanel infoPanel = new InfoPanel();

  /** Draws the info panel with its right edge at right and its top at top. */
  void drawInfoPanel(int right, int top)
  {
    // The text gets offsetX on both sides: text 50 wide with offset 2 gives a panel 54 wide.
    int w = font.stringWidth(infoPanel.text) + (infoPanel.offsetX << 1);
    drawPanel(right - w, top, w, getInfoPanelHeight());
    setColor(0xFFFFFF);
    drawString(infoPanel.text, right - w + infoPanel.offsetX, top + infoPanel.offsetY, Graphics.TOP | Graphics.LEFT);
  }

  int getInfoPanelHeight()
  {
    return fontHeight + (infoPanel.offsetY << 1);
  }

  void setInfoPanelOffset(int x, int y)
  {
    infoPanel.offsetX = x;
    infoPanel.offsetY = y;
  }

  /** Clip on or off; off gives the whole screen back. */
  void setClipEnabled(boolean enabled)
  {
    // The Graphics clip is reset only when a clip was set, so turning it off twice does nothing
    // more.
    if (!enabled && clipEnabled)
      graphics.setClip(0, 0, screenWidth, screenHeight);
    clipEnabled = enabled;
  }

  void setClipRect(int x, int y, int w, int h)
  {
    // Records the clip, so the next setClipEnabled(false) gives the whole screen back.
    clipEnabled = true;
    graphics.setClip(x, y, w, h);
  }

  void setColor(int color)
  {
    graphics.setColor(color);
  }

  void fillRect(int x, int y, int w, int h)
  {
    graphics.fillRect(x, y, w, h);
  }

  void drawLine(int x1, int y1, int x2, int y2)
  {
    graphics.drawLine(x1, y1, x2, y2);
  }

  void drawString(String s, int x, int y, int anchor)
  {
    graphics.drawString(s, x, y, anchor);
  }

  /** Text in color with a one-pixel outline in outline, top-left at x, y. */
  void drawBorderedString(String s, int x, int y, int color, int outline)
  {
    graphics.setColor(outline);
    graphics.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(color);
    graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /** A dark framed panel, for white or coloured text. */
  void drawPanel(int x, int y, int w, int h)
  {
    // The clip is dropped first, so a clip left from the map does not cut the panel.
    setClipEnabled(false);
    graphics.setColor(0x203050);
    graphics.fillRect(x, y, w, h);
    graphics.setColor(0xC0C8D8);
    // drawRect covers w + 1 pixels, so w - 1 frames exactly w. The light inner frame sits one
    // pixel inside the dark outer one.
    graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
    graphics.setColor(0);
    graphics.drawRect(x, y, w - 1, h - 1);
  }

  /** The light framed dialog box, for its black text. */
  void drawBox(int x, int y, int w, int h)
  {
    setClipEnabled(false);
    graphics.setColor(0xF4ECD8);
    graphics.fillRect(x, y, w, h);
    graphics.setColor(0x806040);
    graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
    graphics.setColor(0x302010);
    graphics.drawRect(x, y, w - 1, h - 1);
  }

  /** Colour of the selected choice bar in the dialog; it blinks slowly. */
  int choiceBarColor()
  {
    // Bit 3 of tick flips every 8 frames, giving a 16-frame cycle.
    return (tick & 8) == 0 ? 0xF0C040 : 0xF8DC90;
  }

  /**
   * Called by TransitionEffect while the screen is covered black: a covered screen is a load in
   * progress, a map change or the menu, so it says so.
   */
  void afterBlackout()
  {
    String s = "载入中";
    graphics.setColor(0xFFFFFF);
    // As in drawMessageBox, each subtraction happens before the shift, centring the text.
    graphics.drawString(s, screenWidth - font.stringWidth(s) >> 1, screenHeight - fontHeight >> 1, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws the region sx, sy, w, h of picture pic with its top-left at x, y, mirrored if asked; w or
   * h of 0 or less takes the whole picture. g null draws on the screen. A picture not loaded is
   * skipped.
   */
  void drawImageRegion(Graphics g, int pic, int x, int y, int sx, int sy, int w, int h, boolean mirrored)
  {
    Image img = pictures.images[pic];
    if (img == null)
      return;
    if (g == null)
      g = graphics;
    // Any size of 0 or less means the whole picture, from its corner.
    if (w <= 0 || h <= 0)
    {
      sx = 0;
      sy = 0;
      w = img.getWidth();
      h = img.getHeight();
    }
    // drawRegion takes only a region inside the image
    w = Math.min(w, img.getWidth() - sx);
    // Example: a picture 64 wide with sx 48 and w 32 draws only 16 columns.
    h = Math.min(h, img.getHeight() - sy);
    // drawRegion throws IllegalArgumentException for a region outside the image, so a negative
    // source or nothing left to draw is skipped.
    if (sx < 0 || sy < 0 || w <= 0 || h <= 0)
      return;
    g.drawRegion(img, sx, sy, w, h, mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /** Draws the whole picture pic at x, y by anchor. */
  void drawIcon(int pic, int x, int y, int anchor)
  {
    if (pictures.images[pic] != null)
      graphics.drawImage(pictures.images[pic], x, y, anchor);
  }

  /**
   * Draws frame, counted from 1, of animation anim with its origin at x + dx, y + dy: each part of
   * the animation whose frame number is frame, cut from its picture and placed at its offset. g
   * null draws on the screen, with the whole screen as clip. An animation whose parts are not
   * loaded is skipped.
   */
  void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int dx, int dy)
  {
    // A negative id is how callers mean "no animation". entities.slots must be allocated.
    if (anim < 0 || entities.slots[anim] == null)
      return;
    if (g == null)
    {
      setClipEnabled(false);
      g = graphics;
    }
    AnimationTable.Slot part = entities.slots[anim];
    // Every part is checked, so the parts of one frame need not be stored together.
    for (int j = 0; j < part.frames.length; j++)
    {
      if (part.frames[j] != frame)
        continue;
      drawImageRegion(g, part.imageIds[j], x + dx + part.offsetXs[j], y + dy + part.offsetYs[j], part.srcXs[j], part.srcYs[j], part.srcWidths[j], part.srcHeights[j], part.mirrored[j]);
    }
  }

  /**
   * Draws map object slot with its origin at x, y: a kind 1 picture whole, a kind 2 or 3 animation
   * at its current frame objects.frames[slot]. w and h, the size of the area being drawn, are not
   * needed.
   */
  void drawMapObject(Graphics g, int slot, int x, int y, int w, int h)
  {
    // A negative result means the object is not a kind 1 picture.
    int pic = objects.lookupKindOne(this, slot);
    if (pic >= 0)
    {
      if (g == null)
        setClipEnabled(false);
      drawImageRegion(g, pic, x, y, 0, 0, 0, 0, false);
    }
    else
      drawAnimFrame(g, objects.lookupKindTwoOrThree(this, slot), objects.frames[slot], x, y, 0, 0);
  }

  /** Draws the back buffer image at x, y by anchor, inside the clip set by setClipRect. */
  void drawBackBuffer(Image img, int x, int y, int anchor)
  {
    graphics.drawImage(img, x, y, anchor);
  }

  /** Id of the map being played. */
  int currentMap;

  /**
   * Sub-state of the map (mode 300): 401 walk, 403 dialog, 411 choice, 412/414 scripted move, 413
   * map change.
   */
  int gameMode = 401;

  TransitionEffect transition = null;

  StateUpdater stateUpdater = null;

  int layerCount;

  /** Script task queue: a ring of task ids, grown by queueGrowth slots when full. */
  short[] taskQueue = null;

  int queueHead;

  int queueCount;

  int queueGrowth = 10;

  /** A script wait (op 21): its length in ms and the time it ends. */
  long waitDuration;

  long waitUntil;

  /** Quiet frames in 401; the hero walks from the second one. */
  int idleFrames;

  /** Progress in the cheat key sequences: the key reached and the row followed. */
  int cheatStep;

  int cheatRow;

  /**
   * Cheat key sequences (KeyInput key indices): every row starts with the same eight keys (up, up,
   * down, down, left, right, left, right) and ends with its own row number in two digit keys. Row 0
   * shows a smiley, row 16 gives a mystery gift, any other row r gives 100 x r gold.
   */
  static byte[][] cheatCodes = new byte[17][];

  static
  {
    // Row r ends with r / 10 and r % 10: row 16 ends 1, 6, and row 0 ends 0, 0.
    for (int r = 0; r < cheatCodes.length; r++)
      cheatCodes[r] = new byte[] {14, 14, 15, 15, 16, 17, 16, 17, (byte)(r / 10), (byte)(r % 10)};
  }

  /** 0 free, 1 a key condition of a script matched this frame, 2 key conditions blocked. */
  int keyState;

  /**
   * Script move (412/414): the object moved (below 0 the camera), its target, speed and camera
   * follow type.
   */
  int cameraTarget = -1;

  int targetX;

  int targetY;

  int targetZ;

  int moveSpeed;

  /** Moves on several axes at once (script move mode 2). */
  boolean freeMove;

  byte cameraFollow;

  /** Animations of a scripted walk: 1 walk, 2 run. */
  int animSet = 1;

  /**
   * Hero move mode set by script op 27 (0 and 1 collide with objects; 0 and 2 can meet monsters).
   */
  int moveMode;

  /** Pixels the hero walks per frame. */
  int walkStep = 4;

  /** Walking also looks for the object ahead to interact with, not only a new key press. */
  boolean autoInteract;

  /** The hero walks through objects. */
  boolean noClip;

  /** Kind-2 object refs the hero can interact with by fire; the slot found is index + 1. */
  int[] interactTypes = new int[0];

  byte interactSlot = -1;

  short interactTarget = -1;

  /** The paid offers opened by script ops 22, 23 and 28. */
  boolean mealOfferActive;

  boolean armorOfferActive;

  boolean featherOfferActive;

  /** The paid offers give the other item of each pair. */
  boolean altRewards;

  /** NPC ids of script op 13. */
  int[] mapActors;

  boolean actorsReloaded;

  /** Colour of the cheat messages over the hero. */
  int highlightColor = 0xFFFF00;

  /**
   * dropItem type of the cheat's mystery item; 0 adds it silently (the cheat shows its own text).
   */
  int specialDropType = 0;

  void fill(short[] array, short value)
  {
    for (int i = 0; i < array.length; i++)
      array[i] = value;
  }

  void fill(byte[] array, byte value)
  {
    for (int i = 0; i < array.length; i++)
      array[i] = value;
  }

  void scrollCamera(int dx, int dy)
  {
    viewX += dx;
    viewY += dy;
  }

  /** The camera stays inside the map. */
  void setCameraX(int x)
  {
    // min is taken before max, so a map narrower than the view pins the camera at 0. Example:
    // world 200, view 240 gives 0 and not -40.
    viewX = Math.max(0, Math.min(worldWidth - viewWidth, x));
  }

  void setCameraY(int y)
  {
    viewY = Math.max(0, Math.min(worldHeight - viewHeight, y));
  }

  /** Centres the camera on the hero, or on the point (x, y) of the map. */
  void centerCamera(boolean onHero, int x, int y)
  {
    if (onHero)
    {
      int hero = objects.playerIndex;
      if (hero < 0)
        return;
      // This is the centre of the hero's box.
      x = objects.xs[hero] + (objects.widthOf(this, hero) >> 1);
      y = objects.ys[hero] + (objects.heightOf(this, hero) >> 1);
    }
    // Example: a hero centred at 500 with a 240 view gives camera x 380, before the clamp.
    setCameraX(x - (viewWidth >> 1));
    setCameraY(y - (viewHeight >> 1));
  }

  /** A scripted walk of a map object starts (false) or ends (true); nothing else is kept for it. */
  void focusObject(boolean done, int index)
  {
  }

  /**
   * SMS units already paid for a paid offer, kept in its own record store slot (1 feather, 2 meal,
   * 3 armor).
   */
  int loadPaymentCount(int slot)
  {
    try
    {
      // The store is created if missing, so a first read finds no record and gives 0. Any failure
      // also reads as 0 units paid.
      RecordStore store = RecordStore.openRecordStore("pay" + slot, true);
      int count = 0;
      if (store.getNumRecords() > 0)
      {
        byte[] data = store.getRecord(1);
        // Record 1 holds one int, in the form savePaymentCount writes it.
        count = new DataInputStream(new ByteArrayInputStream(data)).readInt();
      }
      store.closeRecordStore();
      return count;
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  void savePaymentCount(int count, int slot)
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      new DataOutputStream(bytes).writeInt(count);
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore("pay" + slot, true);
      // Record ids start at 1, so the record that addRecord makes in a new store is the one
      // setRecord(1) and getRecord(1) use. A failed write is dropped, and the count is not kept.
      if (store.getNumRecords() > 0)
        store.setRecord(1, data, 0, data.length);
      else
        store.addRecord(data, 0, data.length);
      store.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Charges one SMS unit of a paid offer or the guide; true only when paid (the billing stand-in
   * answers unpaid).
   */
  boolean requestPayment(String info, String code, int unit)
  {
    return sendSms(info, code, unit);
  }

  /** Sets the progress of a script task (0 not run, 1 running, 2 done); script op 16. */
  void setTaskProgress(int id, int value)
  {
    if (id < 0)
      return;
    // Negative ids were turned away above. The table grows to id + 1 entries and keeps the old
    // values: length 5 and id 8 give length 9.
    if (taskProgress == null || id >= taskProgress.length)
    {
      byte[] grown = new byte[id + 1];
      for (int i = 0; taskProgress != null && i < taskProgress.length; i++)
        grown[i] = taskProgress[i];
      taskProgress = grown;
    }
    taskProgress[id] = (byte)value;
  }

  /** Turns a screen effect switch on (value not 0) or off; script op 24. */
  void setEffectFlag(int id, int value)
  {
    if (id >= 0 && id < effectFlags.length)
      effectFlags[id] = value != 0;
  }

  /** Script op 18: an NPC's profession, and with parts its seven equipment slots. */
  void setActorAppearance(int actor, int profession, boolean hasParts, int[] parts)
  {
    npcs.profession[actor] = (short)profession;
    if (hasParts)
      for (int k = 0; k < parts.length && k < npcs.slotTable[actor].length; k++)
        npcs.slotTable[actor][k] = (short)parts[k];
  }

  /** Script op 19 with its flag: the map object starts its animation again from frame 1. */
  void restartObjectAnimation(int index)
  {
    objects.frames[index] = 1;
    objects.loopCounts[index] = 0;
  }

  /**
   * Script op 19: the map object's boxes are computed again from its current picture or animation.
   */
  void reloadObjectBounds(int index)
  {
    objects.spriteBounds[index] = null;
    objects.collisionBoxes[index] = null;
    objects.loadBounds(this, index);
    objects.loadCollisionBox(this, index);
  }

  /** Script op 19: the map is drawn again, so a changed background object shows. */
  void redrawMap(int index)
  {
    if (mapRenderer != null)
      mapRenderer.updateViewport();
  }

  /**
   * Gives an item dropped at (x, y) of the map: type 0 adds it silently, any other type also shows
   * its name and amount rising there.
   */
  void dropItem(int x, int y, int itemId, int amount, int type)
  {
    addItem(itemId, amount);
    if (type != 0)
      showFloatingText(items.slotBuffers[itemId] + " x " + amount, highlightColor, x, y);
  }

  /** A change to a map object needs no log entry only for the hero, which is never logged. */
  boolean isPlayerObject(int index)
  {
    return index == objects.playerIndex;
  }

  /** Script op 13: these NPCs become the party; a newcomer starts at level 1 with full stats. */
  void setParty(int[] ids)
  {
    for (int i = 0; i < battleData.enemyStart; i++)
    {
      // Party slots are 0..enemyStart - 1. Slots past the end of ids are emptied (-1).
      int id = i < ids.length ? ids[i] : -1;
      // A member already in its slot keeps its stats; only a changed slot is rebuilt.
      if (battleData.unitType[i] == id)
        continue;
      battleData.unitType[i] = id;
      if (id < 0)
        continue;
      SpawnRequest spawn = getProfession(npcs.profession[id], 1);
      for (int m = 0; m < attributeNames.length; m++)
      {
        battleData.curStats[i][m] = spawn.stats[m];
        battleData.baseStats[i][m] = spawn.stats[m];
      }
      // Attribute 13 is the level, as refreshPartyStats reads it.
      battleData.curStats[i][13] = 1;
      battleData.baseStats[i][13] = 1;
    }
  }

  /** Visible map objects in drawing order (FrameRunner.sortVisible builds it). */
  short[] drawOrder = null;

  /** Picture table from /Pic; created by initLoad, before GameDataLoader.loadPicIndex. */
  SpriteData pictures;

  /** Animation table from /Orz and /OrzDet; created by initLoad, before GameDataLoader.loadOrz. */
  AnimationTable entities;

  /** Objects of the current map (GameDataLoader.loadMap); null until the first map is loaded. */
  SpriteTable objects;

  EntityTable npcs;

  SpriteSheet sheet;

  ItemTable items;

  BattleData battleData;

  TaskEntry[] tasks;

  /** Script events: the global ones from /Event-1 first (eventCount of them), then the map's. */
  GameData[] events;

  int eventCount;

  /** Event id -> position in events. */
  int[] taskSlots;

  GameText[] skills;

  SpawnRequest[] professions;

  UnitStats[] encounterZones;

  String[] attributeNames;

  /** Saved changes to map objects (ItemFlags), applied by GameDataLoader.loadMap. */
  Vector itemFlags = new Vector();

  /** Task progress per task id: 0 not run, 1 running, 2 done. */
  byte[] taskProgress;

  short[] savedItemIds;

  int[] savedItemCounts;

  Vector eventLog = new Vector();

  Vector levelList;

  short[] tileIds;

  String mapName = "";

  String title = "";

  String scriptName = "";

  /** Size of the map in pixels. */
  int worldWidth;

  int worldHeight;

  int scrollMode;

  /** The map has ambient movers (the .map header flag; FrameRunner.spawnEntities). */
  boolean hasMovers;

  int startId = -1;

  long lastLoadTime;

  int eventStep;

  int saveFlag;

  int menuState;

  int bonusA;

  int bonusB;

  /** Index of the last save slot: slots 0..saveCount. */
  int saveCount = 2;

  byte[][] saveData = new byte[saveCount + 1][];

  int[] saveSizes = new int[saveCount + 1];

  int currentSave;

  boolean loadPending;

  int initialMapId;

  /** NPC index of the hero; heroSlot starts equal to it. */
  int heroIndex;

  int heroSlot;

  int listX;

  int listY;

  int listWidth;

  int listHeight;

  int cellWidth;

  int cellGap;

  int cellCount;

  int battleCount;

  boolean wideMode;

  int hudRows;

  int goldItemId = -1;

  int gemItemId = -1;

  int stealthItemId = -1;

  int lastValueId = -1;

  int regenItemId = -1;

  int caseCount;

  int startGold;

  int dataA;

  int dataB;

  int dataC;

  String textB;

  String textC;

  String textD;

  String textE;

  String textF;

  String textG;

  String textH;

  String textI;

  int valueA;

  int valueB;

  int valueC;

  int valueD;

  String nameA;

  String nameB;

  String nameC;

  String nameD;

  boolean flagA;

  boolean flagB;

  boolean flagC;

  boolean flagD;

  boolean flagE;

  boolean flagF;

  boolean flagG;

  boolean flagH;

  boolean flagI;

  boolean flagJ;

  boolean flagK;

  int countA;

  int countB;

  int countC;

  int countD;

  int countE;

  String extraText;

  String extraName;

  int[] goldShopItems;

  int[] mallPaidItems;

  int[] battlePaidItems;

  int[] gemExchangeItems;

  short[][] recipes = new short[3][];

  int rateA;

  int rateB;

  int rateC;

  int rateD;

  int rateE;

  int statA;

  int statB;

  int statC;

  int statD;

  int statE;

  int statF;

  int statG;

  int statH;

  int bonusC;

  int bonusD;

  int bonusE;

  int bonusF;

  int leftOffset;

  int rightOffset;

  int currentOffset;

  Random random = new Random();

  /**
   * Creates the picture and animation tables that GameDataLoader reads into, and reads the save
   * slots (GameLoop mode 0).
   */
  void initLoad()
  {
    pictures = new SpriteData();
    entities = new AnimationTable();
    readSaves();
  }

  /** A random value from lo to hi, both included. */
  int random(int lo, int hi)
  {
    if (hi <= lo)
      return lo;
    // With a range of hi - lo + 1, the remainder lies from -(range - 1) to range - 1, and abs
    // brings it to 0..range - 1. Example: lo 3 and hi 5 give 3, 4 or 5.
    return lo + Math.abs(random.nextInt() % (hi - lo + 1));
  }

  /** Index of the tip to show, 0..count-1 (GameDataLoader.loadTips). */
  int randomTipIndex(int count)
  {
    // A count of 0 or 1 gives 0, because random returns lo when hi <= lo.
    return random(0, count - 1);
  }

  void fillArray(String[] values, String value)
  {
    for (int i = 0; i < values.length; i++)
      values[i] = value;
  }

  /**
   * Puts the game back to its start before a save is read (GameDataLoader.update): no map objects,
   * so no hero is carried into the saved map; no object changes, task progress or quest states; and
   * the start map from /Var, which an empty save then starts.
   */
  void resetAll()
  {
    objects = null;
    itemFlags.removeAllElements();
    eventLog.removeAllElements();
    movers.removeAllElements();
    if (taskProgress != null)
      for (int i = 0; i < taskProgress.length; i++)
        taskProgress[i] = 0;
    if (tasks != null)
      for (int i = 0; i < tasks.length; i++)
        tasks[i].mode = -1;
    currentMap = initialMapId;
    moveMode = 0;
  }

  /**
   * A save is being read, before its map loads: the script task queue is emptied (the save's tasks
   * are queued again), and the bag takes the saved counts just read into savedItemIds/savedItemCounts.
   */
  void clearMapState()
  {
    // The queue is dropped, so requeueTask rebuilds it from the save in the saved order.
    taskQueue = null;
    queueHead = 0;
    queueCount = 0;
    // savedItemIds must already be read. Items missing from the save keep the count they had.
    for (int i = 0; i < savedItemIds.length; i++)
      items.ordinals[savedItemIds[i]] = savedItemCounts[i];
  }

  /** Queues a script task saved with the game again, in the saved order (GameDataLoader.update). */
  void requeueTask(short id, GameDataLoader loader)
  {
    flow.enqueueTask(id, true);
  }

  String mapKey;

  /**
   * How far the game has got: the number of party members, 0 for a new game before the hero joins
   * (GameDataLoader.update then calls selectHero).
   */
  int getPartySize()
  {
    int count = 0;
    // An empty party slot holds a type below 0.
    for (int i = 0; i < battleData.enemyStart; i++)
      if (battleData.unitType[i] >= 0)
        count++;
    return count;
  }

  /** A new game's party is the hero NPC of the start map alone, at level 1 (setParty). */
  void selectHero(short npcIndex)
  {
    setParty(new int[] { npcIndex });
    // the hero sets out with the starting gold of /Var
    addItem(getGoldItem(), startGold);
  }

  /** The map (or the battle) is loaded and ready to run. */
  boolean ready;

  /**
   * Reads the save slots from their record stores ("save0".."save<saveCount>", one record each)
   * into saveData/saveSizes; a slot with no store is empty.
   */
  void readSaves()
  {
    for (int i = 0; i <= saveCount; i++)
    {
      saveData[i] = null;
      try
      {
        // With create false, a missing store throws and is caught, so that slot stays null with
        // size 0.
        RecordStore store = RecordStore.openRecordStore("save" + i, false);
        if (store.getNumRecords() > 0)
          saveData[i] = store.getRecord(1);
        store.closeRecordStore();
      }
      catch (Exception e)
      {
      }
      saveSizes[i] = saveData[i] == null ? 0 : saveData[i].length;
    }
  }

  /** The game as a save, field by field in the order GameDataLoader.update reads it back. */
  byte[] writeSave() throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // A leading int, then the save time in ms. GameDataLoader.update must read the same fields, in
    // the same order.
    out.writeInt(1);
    out.writeLong(System.currentTimeMillis());
    // writeChars writes two bytes per char, after the title's length in chars.
    out.writeInt(title.length());
    out.writeChars(title);
    // the bag: id and count of each item held (savedItemIds/savedItemCounts when read back)
    int held = 0;
    for (int i = 0; i < items.ordinals.length; i++)
      if (items.ordinals[i] != 0)
        held++;
    // The number of items held, then an id and count pair for each. Items with count 0 are left
    // out.
    out.writeShort(held);
    for (int i = 0; i < items.ordinals.length; i++)
      if (items.ordinals[i] != 0)
      {
        out.writeShort(i);
        out.writeInt(items.ordinals[i]);
      }
    out.writeShort(itemFlags.size());
    for (int i = 0; i < itemFlags.size(); i++)
    {
      ItemFlags f = (ItemFlags) itemFlags.elementAt(i);
      out.writeShort(f.mapId);
      out.writeShort(f.objectIndex);
      out.writeByte(f.kind);
      out.writeShort(f.ref);
      out.writeBoolean(f.hasPosition);
      out.writeBoolean(f.hasState);
      out.writeShort(f.targetMap);
      out.writeShort(f.x);
      out.writeShort(f.y);
      out.writeShort(f.z);
      out.writeShort(f.state);
    }
    out.writeShort(currentMap);
    out.writeByte(saveFlag);
    // the script tasks still queued, in their order: the load queues them again
    out.writeShort(queueCount);
    for (int i = 0; i < queueCount; i++)
      out.writeShort(taskQueue[(queueHead + i) % taskQueue.length]);
    out.writeShort(moveMode);
    // A map must be loaded, since the hero's position comes from objects.
    short hero = objects.heroObject();
    out.writeShort(objects.xs[hero]);
    out.writeShort(objects.ys[hero]);
    out.writeShort(objects.zs[hero]);
    out.writeShort(npcs.standUp[heroIndex]);
    out.writeShort(npcs.standDown[heroIndex]);
    out.writeShort(npcs.standLeft[heroIndex]);
    out.writeShort(npcs.standRight[heroIndex]);
    out.writeShort(npcs.tint[heroIndex]);
    out.writeShort(npcs.walkUp[heroIndex]);
    out.writeShort(npcs.walkDown[heroIndex]);
    out.writeShort(npcs.walkLeft[heroIndex]);
    // taskProgress must be allocated here.
    out.writeInt(taskProgress.length);
    out.write(taskProgress);
    // With no battleData nothing is written for the party, and the reader must expect that.
    for (int i = 0; battleData != null && i < battleData.unitType.length; i++)
    {
      out.writeShort(battleData.unitType[i]);
      for (int j = 0; j < battleData.curStats[i].length; j++)
      {
        out.writeInt(battleData.curStats[i][j]);
        out.writeInt(battleData.baseStats[i][j]);
      }
    }
    // Each NPC record starts with its own index again.
    int count = npcs.nextIndex.length;
    out.writeInt(count);
    for (int i = 0; i < count; i++)
    {
      out.writeShort(i);
      out.writeShort(npcs.profession[i]);
      out.writeShort(npcs.priority[i]);
      out.writeShort(npcs.currentAnim[i]);
      out.writeBoolean(npcs.alive[i]);
      writeShorts(out, npcs.slotTable[i]);
      writeShorts(out, npcs.subCells[i]);
      // only a flag: the two lists are read back at the attribute count
      out.writeShort(npcs.childLists[i] == null ? 0 : 1);
      for (int j = 0; npcs.childLists[i] != null && j < attributeNames.length; j++)
      {
        out.writeInt(npcs.childLists[i][j]);
        out.writeInt(npcs.routes[i][j]);
      }
    }
    out.writeShort(bonusA);
    out.writeShort(bonusB);
    // Permanent gains are written only for NPCs of kind 0, so the reader must test kind in the
    // same way.
    for (int i = 0; i < count; i++)
      for (int j = 0; npcs.kind[i] == 0 && j < attributeNames.length; j++)
        out.writeInt(npcs.statsTable[i][j]);
    for (int i = 0; i < effectFlags.length; i++)
      out.writeBoolean(effectFlags[i]);
    out.writeByte(menuState);
    // Each task mode is written as one byte.
    for (int i = 0; i < tasks.length; i++)
      out.writeByte(tasks[i].mode);
    return bytes.toByteArray();
  }

  /** A short list as a save writes it: its length, then its values (length 0 for none). */
  static void writeShorts(DataOutputStream out, short[] list) throws IOException
  {
    // A null list and an empty list are written the same way.
    out.writeShort(list == null ? 0 : list.length);
    for (int i = 0; list != null && i < list.length; i++)
      out.writeShort(list[i]);
  }

  /** Controllers of modes 500 and 600 (GameFlow creates them). */
  BattleController battleController = null;

  GameController gameController = null;

  /** Sub-phase of the battle or the game menu; their tick counter in it. */
  int phase;

  int phaseTicks;

  /** Cleared when a battle starts and ends; nothing reads it. */
  Object pendingAction = null;

  int layoutTicks;

  /** True while a battle is set up and running; failed once it is over or could not start. */
  boolean battleActive;

  boolean failed;

  /** When the last battle ended; GameFlow waits 7 s after it before the next encounter. */
  long lastEncounterTime;

  /**
   * Music of the map (the music field of its .map header), played after a map change and a battle.
   */
  String mapMusic = "";

  /** Battle messages shown one after another; the battle's end waits until they are gone. */
  Vector messages = new Vector();

  /** Ticks the first message has been shown (the battle painter removes it after 15). */
  int messageTicks;

  /** Text floating over each battle slot, its colour and the ticks it has left. */
  String[] unitTexts = new String[16];

  int[] unitTextColors = new int[16];

  int[] unitTextTicks = new int[16];

  int idleTicks;

  int idleLimit;

  int slideOffset;

  int slideStart;

  /** True when the battle was won (the result screen then returns to the map). */
  boolean battleWon;

  /** 1 while the paid revive is offered after a lost battle. */
  int reviveOffer;

  /** Enemy's choice: -1 none, 0 attack, 1 skill. */
  int enemyAction = -1;

  int activeAttacks;

  int pendingHits;

  /** Screen fade of a skill, one ARGB colour per pixel. */
  int[] fadeBuffer;

  int targetIndex;

  int activeUnit;

  int menuIndex;

  /** Last entry of the battle menu: attack, skill, item, guard, shop, escape. */
  int menuMax = 5;

  int skillCursor;

  int skillMax;

  /** Cursor and last index of an item list (battle items, bag). */
  int listIndex;

  int listMax;

  int selectedSlot;

  int selectedItem;

  /** Result screen: first loot line shown, lines per page, level-ups shown and counted. */
  int lootIndex;

  int lootStep = 4;

  int lootShown;

  int lootCount;

  Vector lootLines = new Vector();

  int goldGained;

  /** Multipliers of experience and gold won in battle. */
  int expRate = 1;

  int goldRate = 1;

  /** Prefix of a critical hit's damage. */
  String criticalPrefix = "暴击";

  /** Milliseconds per tick, to turn an animation's frame time into ticks. */
  int msPerTick = 100;

  int speedBase;

  /** Battle interface animation to load with a battle; -1 is none. */
  int battleUiAnim = -1;

  /** Shop of the battle (phases 9-13): list cursor and its last index, held-key ticks. */
  int shopIndex;

  int shopMax;

  int holdTicks;

  /** Quantity to buy, its largest value and the price of that quantity. */
  int multiplier = 1;

  int multiplierMax;

  int pendingCost;

  int adjustedFlag;

  int increasedFlag;

  int rewardIndex;

  /** Shop page: 0 paid items, 1 gem exchange, 2 gold shop; panelMax 0 is a gold shop only. */
  int panel;

  int panelMax = 2;

  /** Items a shop sells for gold, or null for the gold shop list from /Var. */
  int[] shopList = null;

  /**
   * SMS payments: needed for the item, made so far, a partial payment pending, and the unit price.
   */
  int paymentsNeeded;

  int paymentsMade;

  boolean paymentPending;

  int paymentUnit = 2;

  String paymentInfo = "";

  /** Units already paid per item id (payBattleItem, payMallItem). */
  int[] paidUnits = new int[0];

  boolean[] hadImage;

  boolean[] savedNewFlags;

  /** Game menu (mode 600): slide-in distance of its panels, and the panels' positions. */
  int offset;

  int scrollX;

  int scrollY;

  int scrollW;

  int scrollH;

  int shakeX;

  int shakeY;

  int fadeA;

  int fadeB;

  int slideX;

  int slideY;

  /** Last entry of the game menu: mall, equipment, bag, save, status, crafting, guide. */
  int menuCount = 6;

  /** Last occupied party slot (refreshPartyStats). */
  int maxIndex;

  /** Party member shown, and the one kept while a screen is open. */
  int selected;

  int savedSelected;

  /** Equipment part (0..partMax), action on an equipped part (0..partActionMax), candidates. */
  int partIndex;

  int partMax = 6;

  int partActionMax = 2;

  int partAction;

  int candidateMax;

  int candidateIndex;

  int craftCursor;

  /** Bag tab (an item category 0..tabMax). */
  int tabIndex;

  int tabMax = 3;

  /** Save slot list: cursor and last index. */
  int pageIndex;

  int pageMax;

  int craftPage;

  int[][] craftLists;

  int[] iconIds;

  int[] iconSlots;

  /** Profession change: choice and its last index, party member. */
  int professionChoice;

  int professionChoiceMax;

  int slotCursor;

  /** Crafting slots: cursor, last slot, items placed. */
  int slotIndex;

  int slotMax = 1;

  int[] craftSlots = new int[] {-1, -1};

  int optionIndex;

  int optionMax;

  int[] optionIds;

  /** Mall: list cursor and its last index, held-key ticks. */
  int itemPos;

  int itemMax;

  int repeatTimer;

  int targetMember;

  int targetMemberMax;

  int saveSlot;

  /** Quantity to buy or sell, its largest value and the total price. */
  int maxCount;

  int costCount = 1;

  int costTotal;

  int dirDown;

  int dirUp;

  /** Crafting result. */
  int pickedId = -1;

  boolean picked;

  /** Upgrade chance in percent per catalyst grade (/Var). */
  int[] gradeKeys = new int[0];

  int[] gradeChances = new int[0];

  /** Back in the mall leaves the menu for the map. */
  boolean pendingExit;

  /** The guide (攻略) payment prompt is open. */
  boolean helpPending;

  /** The platform code (GameController pins the member cursor on platform 1). */
  int getPlatform()
  {
    return platform;
  }

  void fillArray(int[] values, int value)
  {
    for (int i = 0; i < values.length; i++)
      values[i] = value;
  }

  /** A random value from 0 to n - 1. */
  int random(int n)
  {
    // An n of 1 or less gives 0.
    return random(0, n - 1);
  }

  /** Bound of the random pick of an enemy's target. */
  int getRandomBound()
  {
    return 100;
  }

  /** True with a chance of n in total. */
  boolean rollChance(int n, int total)
  {
    // With total 0 the draw gives 0, so any positive n succeeds.
    return random(total) < n;
  }

  /** Index of value in row from position from on, -1 if none. */
  int findIndex(short[] row, short value, int from)
  {
    // A negative from counts as 0.
    for (int i = Math.max(0, from); i < row.length; i++)
      if (row[i] == value)
        return i;
    return -1;
  }

  int parseDigit(String s)
  {
    try
    {
      return Integer.parseInt(s);
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  /** The profession with its attribute values at a level. */
  SpawnRequest getProfession(int professionId, int level)
  {
    // A level below 1 loads as level 1.
    new GameDataLoader(this).loadProfession(professionId, Math.max(1, level));
    return professions[professionId];
  }

  /** The loaded skill record. */
  GameText getSkill(int skillId)
  {
    return skills[skillId];
  }

  /** Skills of a unit's profession learned up to a level. */
  int[] getSkillList(int templateId, int level)
  {
    SpawnRequest spawn = getProfession(npcs.profession[templateId], level);
    int n = 0;
    int[] ids = new int[spawn.skillIds.length];
    // Skills with no loaded record, or above the level, are left out, and the list is trimmed to
    // the ones kept.
    for (int i = 0; i < spawn.skillIds.length; i++)
      if (skills[spawn.skillIds[i]] != null && skills[spawn.skillIds[i]].level <= level)
        ids[n++] = spawn.skillIds[i];
    int[] list = new int[n];
    System.arraycopy(ids, 0, list, 0, n);
    return list;
  }

  void addMessage(String text)
  {
    messages.addElement(text);
  }

  /** Floats text over a battle slot. */
  void showTextAt(int unit, String text, int color)
  {
    // a text still floating stays in front of the new one (status, then damage)
    unitTexts[unit] = (unitTextTicks[unit] > 0) ? unitTexts[unit] + " " + text : text;
    unitTextColors[unit] = color;
    unitTextTicks[unit] = 15;
  }

  void showTextAt(int unit, String text)
  {
    showTextAt(unit, text, 0xFFFFFF);
  }

  /** Count held of an item (0 for no item). */
  int countItem(int id)
  {
    if (id < 0 || items.ordinals == null || id >= items.ordinals.length)
      return 0;
    return items.ordinals[id];
  }

  /** Item id of a name, -1 if none. */
  int findItem(String name)
  {
    // Names are compared by the string form of each entry.
    for (int i = 0; i < items.slotBuffers.length; i++)
      if (items.slotBuffers[i] != null && items.slotBuffers[i].toString().equals(name))
        return i;
    return -1;
  }

  /** Item index of an item key, -1 if none. */
  int findItemByKey(int key)
  {
    for (int i = 0; i < items.slotKeys.length; i++)
      if (items.slotKeys[i] == key && items.slotBuffers[i] != null)
        return i;
    return -1;
  }

  /** Adds to the bag; an empty slot (-1) adds nothing. */
  void addItem(int id, int n)
  {
    if (id < 0)
      return;
    items.ordinals[id] += n;
  }

  /** Takes n of an item out of the bag. */
  void takeItem(int id, int n)
  {
    if (id < 0)
      return;
    // Taking 5 when 3 are held leaves 0.
    items.ordinals[id] = Math.max(0, items.ordinals[id] - n);
  }

  /** Adds to the bag, with a message when show is set. */
  void addAmount(int id, int n, boolean show)
  {
    addItem(id, n);
    if (show && id >= 0)
      addMessage(items.slotBuffers[id] + " x " + n);
  }

  /** The money item (the /Var goldItemId item). */
  int getGoldItem()
  {
    return items.lastId;
  }

  int getGold()
  {
    return countItem(getGoldItem());
  }

  /**
   * Items held of a category (bag tab; 1 = usable, the battle's item list); money is not listed.
   */
  int[] getItemsFor(int tab)
  {
    Vector list = new Vector();
    for (int i = 0; i < items.slotKeys.length; i++)
      if (countItem(i) > 0 && i != getGoldItem() && items.tagBytes[i] == tab)
        list.addElement(new Integer(i));
    return toIds(list);
  }

  /** Equipment held that fits an equipment part. */
  int[] getSubItems(int part)
  {
    Vector list = new Vector();
    for (int i = 0; i < items.slotKeys.length; i++)
      if (countItem(i) > 0 && items.tagBytes[i] == 0 && items.flagBytes[i] == part)
        list.addElement(new Integer(i));
    return toIds(list);
  }

  /**
   * Crafting candidates: kind 1 the catalysts (category 3, upgradable), kind 0 the combinable
   * items.
   */
  int[] getCraftItems(int kind)
  {
    Vector list = new Vector();
    for (int i = 0; i < items.slotKeys.length; i++)
      if (countItem(i) > 0 && (kind == 1 ? items.tagBytes[i] == 3 && items.hasFlag(i, items.FLAG_UPGRADABLE) : items.hasFlag(i, items.FLAG_COMBINABLE)))
        list.addElement(new Integer(i));
    return toIds(list);
  }

  /** Crafting candidates: upgradable equipment. */
  int[] getUpgradableEquipment()
  {
    Vector list = new Vector();
    for (int i = 0; i < items.slotKeys.length; i++)
      if (countItem(i) > 0 && items.tagBytes[i] == 0 && items.hasFlag(i, items.FLAG_UPGRADABLE))
        list.addElement(new Integer(i));
    return toIds(list);
  }

  int[] toIds(Vector list)
  {
    int[] ids = new int[list.size()];
    for (int i = 0; i < ids.length; i++)
      ids[i] = ((Integer) list.elementAt(i)).intValue();
    return ids;
  }

  /** A unit may wear an item when the item lists no professions or lists the unit's. */
  boolean canEquip(int template, int item)
  {
    byte[] allowed = items.cellBytes[item];
    if (allowed == null || allowed.length == 0)
      return true;
    for (int i = 0; i < allowed.length; i++)
      if (allowed[i] == npcs.profession[template])
        return true;
    return false;
  }

  /** Equips an item from the bag on a part. */
  void equipItem(int template, int item, int part)
  {
    // The worn item goes back before the new one leaves the bag. An empty part (-1) adds nothing,
    // because addItem ignores ids below 0.
    addItem(npcs.slotTable[template][part], 1);
    npcs.slotTable[template][part] = (short) item;
    takeItem(item, 1);
    refreshPartyStats();
  }

  /** Equips an item from the bag on its own part, the item worn there going back to the bag. */
  void swapItem(int template, int item)
  {
    equipItem(template, item, items.flagBytes[item]);
  }

  /** Takes the item of a part back into the bag. */
  void unequipItem(int template, int part)
  {
    addItem(npcs.slotTable[template][part], 1);
    npcs.slotTable[template][part] = -1;
    refreshPartyStats();
  }

  /**
   * Base attributes of every party member from the profession at its level, the permanent gains
   * (npcs.statsTable) and the equipment worn; the current values follow them, HP and MP only down
   * to the new maximum.
   */
  void refreshPartyStats()
  {
    // This stays -1 when no party slot is occupied.
    maxIndex = -1;
    for (int i = 0; i < battleData.enemyStart; i++)
    {
      int t = battleData.unitType[i];
      if (t < 0)
        continue;
      maxIndex = i;
      SpawnRequest spawn = getProfession(npcs.profession[t], battleData.curStats[i][13]);
      for (int k = 0; k < attributeNames.length; k++)
      {
        // Attributes 13 (the level) and 14 are not rebuilt; they keep their values.
        if (k == 13 || k == 14)
          continue;
        int value = spawn.stats[k];
        if (k < npcs.statsTable[t].length)
          value += npcs.statsTable[t][k];
        for (int part = 0; part < npcs.slotTable[t].length; part++)
        {
          if (npcs.slotTable[t][part] < 0)
            continue;
          // loadItem sets currentValues for this one item, so each equipped item is read in turn.
          items.loadItem(this, npcs.slotTable[t][part]);
          if (items.currentValues != null)
            value += getModifier(items.currentValues[k]);
        }
        battleData.baseStats[i][k] = value;
        // HP and MP (0 and 1) are only lowered: current 50 with a new maximum of 40 becomes 40,
        // while with a maximum of 90 it stays 50. Every other attribute takes the base value.
        if (k > 1 || battleData.curStats[i][k] > value)
          battleData.curStats[i][k] = value;
      }
    }
  }

  /** Puts a unit's current attribute values in place of the attribute names in a text. */
  String formatText(String text, int unit)
  {
    if (text == null)
      return "";
    for (int k = 0; k < attributeNames.length; k++)
    {
      String name = attributeNames[k];
      int at;
      // Every occurrence is replaced. An empty name is skipped, since indexOf("") always matches
      // and the loop would never end.
      while (name.length() > 0 && (at = text.indexOf(name)) >= 0)
        text = text.substring(0, at) + battleData.curStats[unit][k] + text.substring(at + name.length());
    }
    return text;
  }

  /**
   * Value of a signed sum or product such as "-10" or "30*2+5", worked left to right; 0 if empty.
   */
  int getModifier(String text)
  {
    if (text == null)
      return 0;
    int value = 0;
    int number = 0;
    char op = '+';
    boolean digits = false;
    // The added "+" applies the last number. Example "30*2+5": 30, then 60, then 65. Example
    // "-10": the leading '-' only sets the operator, so the result is -10.
    text = text.trim() + "+";
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c >= '0' && c <= '9')
      {
        number = number * 10 + (c - '0');
        digits = true;
      }
      else if (c == '+' || c == '-' || c == '*' || c == '/')
      {
        // An operator with no digits before it only replaces the pending operator. Any other
        // characters are ignored.
        if (digits || i == text.length() - 1)
        {
          // Division by 0 is skipped and leaves the value as it was.
          if (op == '+') value += number;
          else if (op == '-') value -= number;
          else if (op == '*') value *= number;
          else if (number != 0) value /= number;
        }
        op = c;
        number = 0;
        digits = false;
      }
    }
    return value;
  }

  /**
   * Applies a text block {attribute names, -, -, values} to a unit: each value is added to the
   * current attribute (HP and MP stay from 0 to their maximum), and also to the base and the unit's
   * permanent gains when permanent. Returns the HP change; show floats each change over the unit.
   */
  int applyBlock(String[] block, int unit, boolean permanent, boolean show)
  {
    int hpChange = 0;
    String keys = block[0] == null ? "" : block[0];
    String values = block[3] == null ? "" : block[3];
    // Each key, the last one too, must be followed by a comma; text after the last comma is not
    // applied.
    while (keys.indexOf(',') >= 0)
    {
      String key = keys.substring(0, keys.indexOf(','));
      keys = keys.substring(keys.indexOf(',') + 1);
      // When no comma is left among the values, the rest is used for every remaining key. Example:
      // keys "A,B," and values "10,-5" give A 10 and B -5.
      String value = values;
      if (values.indexOf(',') >= 0)
      {
        value = values.substring(0, values.indexOf(','));
        values = values.substring(values.indexOf(',') + 1);
      }
      for (int k = 0; k < attributeNames.length; k++)
      {
        if (!attributeNames[k].equals(key))
          continue;
        int delta = getModifier(value);
        if (permanent)
        {
          battleData.baseStats[unit][k] += delta;
          int t = battleData.unitType[unit];
          if (t >= 0 && k < npcs.statsTable[t].length)
            npcs.statsTable[t][k] += delta;
        }
        int before = battleData.curStats[unit][k];
        battleData.curStats[unit][k] += delta;
        // HP and MP stay from 0 to their base maximum; other attributes are not bounded.
        if (k <= 1)
          battleData.curStats[unit][k] = Math.max(0, Math.min(battleData.baseStats[unit][k], battleData.curStats[unit][k]));
        if (k == 0)
          hpChange = battleData.curStats[unit][k] - before;
        if (show && delta != 0)
          showTextAt(unit, key + (delta > 0 ? "+" : "") + delta);
        // Only the first attribute with this name is changed.
        break;
      }
    }
    return hpChange;
  }

  void showResult(String[] block, int unit, boolean permanent)
  {
    applyBlock(block, unit, permanent, true);
  }

  void showResult(String[] block, int unit)
  {
    applyBlock(block, unit, false, true);
  }

  /**
   * One skill hit: the hit block, then the damage (negative) or healing on HP, floored at 0 and
   * capped at the maximum; the HP change floats over the target, a critical one after criticalPrefix.
   * Returns the HP change.
   */
  int applyEffects(String[] block, int target, boolean permanent, int damage, int delay, int indicatorX, boolean critical, GameText text)
  {
    int change = applyBlock(block, target, permanent, false);
    int before = battleData.curStats[target][0];
    // damage is negative for a hit. HP stays from 0 to its maximum.
    battleData.curStats[target][0] = Math.max(0, Math.min(battleData.baseStats[target][0], before + damage));
    change += battleData.curStats[target][0] - before;
    // A hit shows the bare amount and a heal shows it with "+": a change of -12 shows "12", a
    // change of 7 shows "+7".
    String shown = "" + Math.abs(change);
    if (change > 0)
      shown = "+" + change;
    if (critical)
      shown = criticalPrefix + shown;
    showTextAt(target, shown);
    return change;
  }

  /** Lost battle: the battle's messages are dropped and the game goes back to the map. */
  void leaveLostBattle()
  {
    messages.removeAllElements();
    mode = 300;
  }

  void clearUnusedImages()
  {
    new GameDataLoader(this).clearUnusedImages();
  }

  /**
   * Opens the battle's shop on its first (paid) page; a list makes it a gold shop of those items
   * only.
   */
  void openBattleShop(int[] list)
  {
    shopList = list;
    // A given list shows only the gold page (panelMax 0).
    panelMax = (list == null) ? 2 : 0;
    panel = 0;
    shopIndex = 0;
    // An empty list gives shopMax -1.
    shopMax = ((panelMax == 0) ? getGoldShopIds() : getBattlePaidIds()).length - 1;
    phase = 9;
    phaseTicks = 0;
  }

  /**
   * Opens the game menu's mall on its first (paid) page; a list makes it a gold shop of those items
   * only.
   */
  void openMall(int[] list)
  {
    shopList = list;
    panelMax = (list == null) ? 2 : 0;
    panel = 0;
    itemPos = 0;
    itemMax = ((panelMax == 0) ? getGoldShopIds() : getMallPaidIds()).length - 1;
    phase = 7;
    phaseTicks = 0;
  }

  int[] orEmpty(int[] list)
  {
    return (list == null) ? new int[0] : list;
  }

  /** Paid items of the battle's shop (/Var). */
  int[] getBattlePaidIds()
  {
    return orEmpty(battlePaidItems);
  }

  /** Paid items of the mall (/Var). */
  int[] getMallPaidIds()
  {
    return orEmpty(mallPaidItems);
  }

  /** Items exchanged for the bonus gem (/Var). */
  int[] getGemExchangeIds()
  {
    return orEmpty(gemExchangeItems);
  }

  /** Items sold for gold. */
  int[] getGoldShopIds()
  {
    return (shopList != null) ? shopList : orEmpty(goldShopItems);
  }

  /** Gem exchange: pays the item's price in bonus gems and gives the item. */
  void buyWithGems(int pos)
  {
    int id = getGemExchangeIds()[pos];
    if (countItem(items.sourceId) < items.costs[id])
      return;
    takeItem(items.sourceId, items.costs[id]);
    addItem(id, 1);
  }

  int paidUnitsOf(int id)
  {
    // The table grows to the item count the first time and keeps the units already paid.
    if (paidUnits.length < items.slotKeys.length)
    {
      int[] grown = new int[items.slotKeys.length];
      System.arraycopy(paidUnits, 0, grown, 0, paidUnits.length);
      paidUnits = grown;
    }
    return paidUnits[id];
  }

  /** SMS units already paid for the paid item at a position of the battle's shop. */
  int getBattlePaidUnits(int pos)
  {
    return paidUnitsOf(getBattlePaidIds()[pos]);
  }

  /** SMS units already paid for the paid item at a position of the mall. */
  int getMallPaidUnits(int pos)
  {
    return paidUnitsOf(getMallPaidIds()[pos]);
  }

  /**
   * Pays one SMS unit for a paid item; the item is given once paymentsNeeded units are paid.
   * Returns 1 when the payment failed, 0 when the item was given, 2 while more units are needed.
   */
  int payForItem(int id)
  {
    // This is called for its growth, so that paidUnits[id] exists.
    paidUnitsOf(id);
    // sendSms reads paymentsMade before the increment below.
    if (!sendSms(paymentInfo, "" + id, paymentUnit))
      return 1;
    // paymentsMade counts toward the current item only. Example with paymentsNeeded 3: calls
    // return 2, 2, then 0.
    paymentsMade++;
    paidUnits[id] = paymentsMade;
    if (paymentsMade < paymentsNeeded)
    {
      paymentPending = true;
      return 2;
    }
    addItem(id, 1);
    // Once the item is given, its paid units go back to 0.
    paidUnits[id] = 0;
    // This is set after the last unit, where sendSms left it false.
    smsResult = true;
    paymentPending = false;
    return 0;
  }

  /** Battle shop, paid panel. */
  int payBattleItem(int pos)
  {
    return payForItem(getBattlePaidIds()[pos]);
  }

  /** Mall, paid panel. */
  int payMallItem(int pos)
  {
    return payForItem(getMallPaidIds()[pos]);
  }

  /** Paid revive (point code "09"): true only when the SMS was paid. */
  boolean payRevive(String info, String pointCode, int unit)
  {
    // With one unit needed, the smsResult of a paid revive stays false (0 + 1 < 1).
    paymentsMade = 0;
    paymentsNeeded = 1;
    return sendSms(info, pointCode, unit);
  }

  /**
   * Writes the game into a save slot (game menu phase 12): its record store holds the save as one
   * record.
   */
  void saveToSlot(int slot)
  {
    currentSave = slot;
    try
    {
      byte[] data = writeSave();
      RecordStore store = RecordStore.openRecordStore("save" + slot, true);
      if (store.getNumRecords() > 0)
        store.setRecord(1, data, 0, data.length);
      else
        store.addRecord(data, 0, data.length);
      store.closeRecordStore();
      // The copy in memory changes only after the store was written and closed.
      saveData[slot] = data;
      saveSizes[slot] = data.length;
    }
    catch (Exception e)
    {
      System.out.println("writeRMS:" + e.toString());
    }
  }

  /** Opens the game menu at its setup phase. */
  void openMenu()
  {
    mode = 600;
    phase = 1;
    phaseTicks = 0;
    menuIndex = 0;
  }

  PanelPainter panelPainter = null;

  /**
   * Sends one SMS of the billing through the stand-in (stubs/SmsSender): the screen shows that it
   * is being sent, and after a paid one that more are needed (smsResult, until the next key). True
   * only when it was paid.
   */
  boolean sendSms(String info, String pointCode, int unit)
  {
    // The "sending" screen is painted now, before the send blocks this thread.
    smsSending = true;
    canvas.repaint();
    canvas.serviceRepaints();
    boolean paid = SmsSender.send(info, pointCode, unit);
    smsSending = false;
    // This is true only while more units remain after this one: made 0 and needed 3 give 1 < 3, so
    // true.
    smsResult = paid && paymentsMade + 1 < paymentsNeeded;
    return paid;
  }

}
