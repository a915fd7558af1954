import javax.microedition.lcdui.Graphics;

/**
 * The drawing helpers that OptionsPainter and PanelPainter share: boxes, the scrolled list with its
 * cursor (rows lines at most), the notice, the soft key labels and item names.
 */
abstract class ListPainter
{
  GameState game = null;

  Graphics g = null;

  final int rows;

  ListPainter(GameState game, int rows)
  {
    this.game = game;
    this.rows = rows;
  }

  /**
   * An id below zero or one with no slot buffer gives an empty name, so callers may pass -1 for
   * "none".
   */
  String itemName(int id)
  {
    if (id < 0 || game.items.slotBuffers[id] == null)
      return "";
    return game.items.slotBuffers[id].toString();
  }

  void box(int x, int y, int bw, int bh)
  {
    g.setColor(0x202040);
    g.fillRect(x, y, bw, bh);
    g.setColor(0xC0C0C0);
    // drawRect covers width + 1 pixels, so the -1 keeps the border inside the filled area.
    g.drawRect(x, y, bw - 1, bh - 1);
  }

  /** A list with the cursor line highlighted, scrolled so that the cursor shows. */
  void list(String[] lines, int cursor, int x, int y, int lw)
  {
    int fh = game.fontHeight;
    int shown = Math.min(rows, lines.length);
    int first = Math.max(0, Math.min(cursor - shown + 1, lines.length - shown));
    if (cursor < first)
      first = Math.max(0, cursor);
    // An empty list still gets a box one line high.
    box(x, y, lw, Math.max(1, shown) * fh + 4);
    for (int i = first; i < first + shown; i++)
    {
      int ly = y + 2 + (i - first) * fh;
      if (i == cursor)
      {
        g.setColor(0x806000);
        g.fillRect(x + 2, ly, lw - 4, fh);
      }
      g.setColor(0xFFFFFF);
      g.drawString(lines[i], x + 4, ly, Graphics.TOP | Graphics.LEFT);
    }
  }

  void notice(String text)
  {
    int fh = game.fontHeight;
    int nw = Math.min(game.screenWidth, game.font.stringWidth(text) + 16);
    // The shift binds after the subtraction, so this is (width - nw) / 2: for width 240 and nw
    // 100, x is 70.
    int x = game.screenWidth - nw >> 1;
    int y = game.screenHeight - fh >> 1;
    box(x, y - 4, nw, fh + 8);
    g.setColor(0xFFFFFF);
    g.drawString(text, game.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
  }

  void softKeys(String left, String right)
  {
    int y = game.screenHeight - game.fontHeight;
    g.setColor(0xFFFFFF);
    if (left != null)
      g.drawString(left, 2, y, Graphics.TOP | Graphics.LEFT);
    if (right != null)
      g.drawString(right, game.screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
  }
}
