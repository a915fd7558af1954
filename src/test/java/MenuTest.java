import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * New game from the main menu: the load of mode 200 (FrameRunner.loadWorld) with its progress bar
 * and tip, then the start map (mode 300), with the tables filled from the shipped data.
 */
public class MenuTest
{
  static GameState game;

  /** A screen painted in mode 200 with the bar part filled and the tip, and its fill width. */
  static BufferedImage loadScreen;
  static int loadFill;

  /** Width of the white fill of the bar: 8 px at the bottom, filled from x 1. */
  static int barFill(BufferedImage s)
  {
    int fill = 0;
    // Row 316 lies inside the 8-pixel bar at the bottom of the 320-pixel screen.
    for (int x = 0; x < 240; x++) if ((s.getRGB(x, 316) & 0xFFFFFF) == 0xFFFFFF) fill++;
    return fill;
  }

  /** Lit pixels on the first line of the tip, drawn in white from a third of the screen down. */
  static int tipPixels(BufferedImage s)
  {
    int n = 0;
    // 106 is about a third of the 320-pixel screen height.
    for (int y = 106; y < 106 + game.fontHeight; y++)
      for (int x = 0; x < 240; x++) if ((s.getRGB(x, y) & 0xFFFFFF) != 0) n++;
    return n;
  }

  @BeforeClass
  public static void newGameFromTheMenu() throws Exception
  {
    game = Emulator.toMenu(Emulator.RIGHT_SOFT);
    Emulator.canvas.keyPressed(Emulator.FIRE);
    Emulator.waitFor("the load", () -> game.mode != 100);
    // the load keeps the loop thread busy; each of its steps paints the bar and the tip
    while (game.mode == 200)
    {
      BufferedImage s = Emulator.screen();
      // A copy of the pixels, so the kept screen stays as this paint left it even if the returned
      // image is drawn on again.
      s = new BufferedImage(s.getColorModel(), s.copyData(null), false, null);
      int fill = barFill(s);
      // Keeps only a screen with the bar partly filled and the tip drawn; a fill of 238 or more is
      // not kept.
      if (fill > 0 && fill < 238 && tipPixels(s) > 0)
      {
        loadScreen = s;
        loadFill = fill;
      }
      Thread.sleep(1);
    }
    Emulator.canvas.keyReleased(Emulator.FIRE);
    Emulator.waitFor("the map", () -> game.mode == 300 && game.gameMode == 401);
  }

  @Test
  public void newGameLoadsTheStartMapWithTheHeroWhereTheDataPutsHim() throws Exception
  {
    assertEquals(1, game.currentMap);
    short hero = game.objects.heroObject();
    assertEquals(108, game.objects.xs[hero]);
    assertEquals(200, game.objects.ys[hero]);
    assertEquals("village.mid", game.mapMusic);
  }

  @Test
  public void theLoadShowsTheProgressBarAndATipFromTips() throws Exception
  {
    assertTrue("one of the three tips", java.util.Arrays.asList("按5键或确认键与人交谈。",
        "在菜单中可以使用、装备、合成、强化和出售物品。", "村外的野狼很凶猛，出村前先准备好金创药。").contains(game.sheet.tipText));
    assertNotNull("a paint in mode 200 with the bar part filled and the tip", loadScreen);
    assertEquals("the grey bar beyond the fill", 0x333333, loadScreen.getRGB(239, 316) & 0xFFFFFF);
    assertTrue("the tip is drawn", tipPixels(loadScreen) > 50);
    // the percentage above the end of the fill
    int label = 0;
    for (int y = 300; y < 312; y++)
      for (int x = Math.max(0, loadFill - 30); x <= loadFill; x++) if ((loadScreen.getRGB(x, y) & 0xFFFFFF) != 0) label++;
    assertTrue("the percentage is drawn", label > 10);

    // When the load ends, both the progress and the shown value have reached the total.
    assertEquals(game.progressTotal, game.progress);
    assertEquals(game.progressTotal, game.shownProgress);
  }

  @Test
  public void theLoadFillsTheTablesFromTheData() throws Exception
  {
    assertEquals(15, game.attributeNames.length);
    assertEquals(28, game.items.slotKeys.length);
    assertEquals("金钱", game.items.emptyText);
    assertEquals(4, game.professions.length);
    assertEquals(5, game.npcs.names.length);
    assertEquals("长老", game.npcs.names[1]);
    assertEquals(1, game.encounterZones.length);
    assertEquals(1, game.tasks.length);
    assertEquals(4, game.eventCount);
    // the elder's talk script is event 20: it asks for the faced map object of kind 3 (an NPC) to be NPC 1
    assertEquals(1, game.events[game.taskSlots[20]].propType);
    assertEquals("menu.mid", game.menuMusic);
  }
}
