/*
 * Paints the main menu each frame from MenuFlow's state. It clears the screen, centres the sheet's
 * label near the top, sizes a box to fit the widest line, centres the box, and highlights the
 * cursor line. It then draws the notice under the box and the soft key labels. It only reads
 * MenuFlow's cursor, notice, choosingSlot and lines, which MenuFlow.update changes.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Paints the main menu (mode 100) that MenuFlow runs: the title from /MenuUI, the list with its
 * cursor, the notice and the soft key labels.
 */
public final class LoadingPainter
{
  GameState game = null;

  public LoadingPainter(GameState g)
  {
    game = g;
  }

  public final void paint()
  {
    Graphics g = game.graphics;
    MenuFlow menu = game.menuFlow;
    int w = game.screenWidth;
    int h = game.screenHeight;
    int fh = game.fontHeight;

    g.setColor(0);
    g.fillRect(0, 0, w, h);

    // The title is skipped when no sheet is loaded or its label is empty.
    if (game.sheet != null && game.sheet.label.length() > 0)
    {
      g.setColor(0xFFFFFF);
      g.drawString(game.sheet.label, w - game.font.stringWidth(game.sheet.label) >> 1, h / 6, Graphics.TOP | Graphics.LEFT);
    }

    int n = menu.lineCount();
    int lineHeight = fh + 6;
    int boxWidth = 0;
    // The box is as wide as the widest line plus 40, so a widest line of 60 gives a box of 100.
    for (int i = 0; i < n; i++) boxWidth = Math.max(boxWidth, game.font.stringWidth(menu.line(i)));
    boxWidth += 40;
    int boxHeight = n * lineHeight + 8;
    // The shift binds looser than the minus, so this is (w - boxWidth) / 2. For example, w 240 and
    // a box of 100 give x 70.
    int x = w - boxWidth >> 1;
    int y = h - boxHeight >> 1;

    g.setColor(0x333333);
    g.fillRect(x, y, boxWidth, boxHeight);
    g.setColor(0xFFFFFF);
    g.drawRect(x, y, boxWidth - 1, boxHeight - 1);

    for (int i = 0; i < n; i++)
    {
      String text = menu.line(i);
      int ty = y + 4 + i * lineHeight;
      if (i == menu.cursor)
      {
        g.setColor(0x996600);
        g.fillRect(x + 4, ty, boxWidth - 8, lineHeight);
        g.setColor(0xFFFF00);
      }
      else g.setColor(0xFFFFFF);
      g.drawString(text, w - game.font.stringWidth(text) >> 1, ty + 3, Graphics.TOP | Graphics.LEFT);
    }

    if (menu.notice != null)
    {
      g.setColor(0xFF0000);
      g.drawString(menu.notice, w - game.font.stringWidth(menu.notice) >> 1, y + boxHeight + fh, Graphics.TOP | Graphics.LEFT);
    }

    g.setColor(0xFFFFFF);
    g.drawString("确定", 2, h - fh - 2, Graphics.TOP | Graphics.LEFT);
    // The right label only shows in the slot list, the one place where the right soft key goes
    // back.
    if (menu.choosingSlot) g.drawString("返回", w - game.font.stringWidth("返回") - 2, h - fh - 2, Graphics.TOP | Graphics.LEFT);
  }
}
