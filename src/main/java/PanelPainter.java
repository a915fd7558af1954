/*
 * Paints the battle each frame from BattleData and GameState. It draws the units at their layout
 * places with names, HP and MP, then the due effect animations, the fade overlay, the party status
 * box and the first message. Last it draws the phase's menu, list, offer, result or shop. paint is
 * not read-only: it counts down each unit's floating text and the message timer, so each call
 * advances those by one frame. The shop and result pages take the font height from paint.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Paints the battle (mode 500) that BattleController runs, in plain text and rectangles: the units
 * of both sides at their layout places with HP and MP, the effect animations, the messages, and
 * what each phase holds (command menu, skill and item lists, target marker, revive offer, result
 * pages, the shop and its notices).
 */
public final class PanelPainter extends ListPainter
{
  /**
   * The command index is menuIndex in phase 2. Index 5 is the escape command.
   */
  static final String[] COMMANDS = {"攻击", "技能", "物品", "防御", "商店", "逃跑"};

  static final String[] PANELS = {"付费", "兑换", "金币"};

  public PanelPainter(GameState game)
  {
    // Battle lists show at most 6 lines.
    super(game, 6);
  }

  public final void paint()
  {
    g = game.graphics;
    int w = game.screenWidth;
    int h = game.screenHeight;
    int fh = game.fontHeight;
    BattleData bd = game.battleData;

    g.setColor(0);
    g.fillRect(0, 0, w, h);
    // Without battle data or unit types, only the black screen is drawn.
    if (bd == null || bd.unitType == null)
      return;

    // units at their layout places
    for (int i = 0; i < bd.unitType.length; i++)
    {
      if (bd.unitType[i] < 0)
        continue;
      int x = bd.layoutX[i];
      // The top is kept at least 2 * fh down so the name and HP lines above the unit stay on
      // screen. For example, with fh 12, a layoutY of 10 becomes 24.
      int y = Math.max(2 * fh, bd.layoutY[i]);
      // The unit's box is at least 32 by 32 and grows to the sprite's size. The sprite size is
      // only read when the image index is within the width table.
      int uw = 32;
      int uh = 32;
      if (bd.unitImage[i] >= 0 && bd.unitImage[i] < game.entities.spriteWidths.length)
      {
        uw = Math.max(uw, game.entities.spriteWidths[bd.unitImage[i]]);
        uh = Math.max(uh, game.entities.spriteHeights[bd.unitImage[i]]);
      }
      boolean party = i < bd.enemyStart;
      boolean down = bd.curStats[i][0] <= 0;
      // Units that are down, or have no loaded image, are drawn as a rectangle: grey when down,
      // blue for the party, red for enemies.
      if (!down && bd.unitImage[i] >= 0 && game.entities.slots[bd.unitImage[i]] != null)
        game.drawAnimFrame(g, bd.unitImage[i], bd.imageStep[i], x, y, 0, 0);
      else
      {
        g.setColor(down ? 0x606060 : (party ? 0x3060C0 : 0xC03030));
        g.fillRect(x, y, uw, uh);
      }
      // The active unit gets a white frame only in phases 2 to 7.
      if (i == game.activeUnit && game.phase >= 2 && game.phase <= 7)
      {
        g.setColor(0xFFFFFF);
        g.drawRect(x - 2, y - 2, uw + 3, uh + 3);
      }
      if (game.phase == 5 && i == game.targetIndex)
      {
        g.setColor(0xFFFF00);
        g.drawRect(x - 4, y - 4, uw + 7, uh + 7);
        // The target arrow sits three lines above the unit, clamped to the top of the screen.
        g.drawString("▼", x + (uw >> 1), Math.max(0, y - 3 * fh), Graphics.TOP | Graphics.HCENTER);
      }
      g.setColor(down ? 0x808080 : 0xFFFFFF);
      g.drawString(game.npcs.names[bd.unitType[i]], x + (uw >> 1), y - 2 * fh, Graphics.TOP | Graphics.HCENTER);
      // HP in green, MP in blue
      String hp = "" + bd.curStats[i][0];
      String mp = " " + bd.curStats[i][1];
      // hx centres the combined HP and MP text over the unit. MP is then drawn in its own colour,
      // right after the HP text's width.
      int hx = x + (uw >> 1) - (game.font.stringWidth(hp + mp) >> 1);
      g.setColor(down ? 0x808080 : 0x80FF80);
      g.drawString(hp, hx, y - fh, Graphics.TOP | Graphics.LEFT);
      g.setColor(0x80C0FF);
      g.drawString(mp, hx + game.font.stringWidth(hp), y - fh, Graphics.TOP | Graphics.LEFT);
      if (game.unitTextTicks[i] > 0)
      {
        // The countdown also moves the text, since y includes the ticks. It rises one pixel per
        // frame and stops being drawn at 0.
        game.unitTextTicks[i]--;
        g.setColor(game.unitTextColors[i] & 0xFFFFFF);
        g.drawString(game.unitTexts[i], x + (uw >> 1), y + (uh >> 1) - 15 + game.unitTextTicks[i], Graphics.TOP | Graphics.HCENTER);
      }
    }

    // effect animations of the effect pool, once their delay has run out
    for (int i = 0; i < bd.effectImage.length; i++)
    {
      int anim = bd.effectImage[i];
      // Effects whose delay has not run out, and unused pool entries, are skipped.
      if (anim < 0 || bd.effectRestTicks[i] > 0)
        continue;
      if (game.entities.slots[anim] != null)
        game.drawAnimFrame(g, anim, bd.effectImageStep[i], bd.effectX[i], bd.effectY[i], 0, 0);
      else
      {
        g.setColor(0xFF00FF);
        // An effect without a loaded image is outlined at its sprite size, but at least 8 px.
        g.drawRect(bd.effectX[i], bd.effectY[i], Math.max(8, game.entities.spriteWidths[anim]), Math.max(8, game.entities.spriteHeights[anim]));
      }
    }

    // The fade buffer is drawn with alpha, and only when it covers the whole screen.
    if (game.fadeBuffer != null && game.fadeBuffer.length >= w * h)
      g.drawRGB(game.fadeBuffer, 0, w, 0, 0, w, h, true);

    // party status along the bottom
    int top = h - (bd.enemyStart + 1) * fh - 4;
    // The status box holds enemyStart + 1 lines plus 4 px. For example, h 320, enemyStart 3 and fh
    // 12 give top 268.
    box(0, top, w, h - top);
    for (int i = 0; i < bd.enemyStart; i++)
    {
      if (bd.unitType[i] < 0)
        continue;
      g.setColor(i == game.activeUnit ? 0xFFFF00 : 0xFFFFFF);
      // Each row sits at the member's slot index, so an empty slot leaves a blank line.
      g.drawString(game.npcs.names[bd.unitType[i]] + " Lv" + bd.curStats[i][13]
          + " " + game.attributeNames[0] + bd.curStats[i][0] + "/" + bd.baseStats[i][0]
          + " " + game.attributeNames[1] + bd.curStats[i][1] + "/" + bd.baseStats[i][1], 4, top + 2 + i * fh, Graphics.TOP | Graphics.LEFT);
    }

    // the first message, shown 15 ticks
    if (game.messages.size() > 0)
    {
      String m = (String) game.messages.elementAt(0);
      box(0, 0, w, fh + 4);
      g.setColor(0xFFFFFF);
      g.drawString(m, w >> 1, 2, Graphics.TOP | Graphics.HCENTER);
      // The counter rises once per paint. After 15 paints the first message is dropped, the next
      // one is shown and the count restarts.
      if (++game.messageTicks >= 15)
      {
        game.messages.removeElementAt(0);
        game.messageTicks = 0;
      }
    }

    // The lists end 8 px above the status box and have room for 7 lines. With top 268 and fh 12,
    // listY is 176.
    int listY = top - 7 * fh - 8;
    switch (game.phase)
    {
      case 2:
        list(COMMANDS, game.menuIndex, w - 70, listY, 66);
        break;
      case 3:
      {
        int[] ids = bd.skillList;
        String[] lines = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
        {
          GameText t = game.getSkill(ids[i]);
          // Each skill line shows the change to attribute 1 that the skill makes to its caster.
          lines[i] = t.name + "  " + game.attributeNames[1] + t.casterDeltas[1];
        }
        list(lines, game.skillCursor, 4, listY, w - 8);
        break;
      }
      case 4:
      {
        // In battle, the bag is always tab 1.
        int[] ids = game.getItemsFor(1);
        String[] lines = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
          lines[i] = itemName(ids[i]) + " x" + game.countItem(ids[i]);
        list(lines, game.listIndex, 4, listY, w - 8);
        break;
      }
      case 6:
        // The revive offer is only drawn while reviveOffer is 1.
        if (game.reviveOffer == 1)
        {
          notice("全体复活并继续战斗？(付费)");
          softKeys("确定", "返回");
        }
        break;
      case 8:
        paintResult(w, fh);
        break;
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
        paintShop(w, h, fh);
        break;
      case 14:
        notice("读取中");
        break;
      default:
        break;
    }
  }

  /** Result pages: won or lost, gold, a page of loot, then the party's levels and new skills. */
  void paintResult(int w, int fh)
  {
    BattleData bd = game.battleData;
    int y = fh + 8;
    // The result box is 10 lines tall, which caps what one page can show.
    box(4, y, w - 8, 10 * fh);
    g.setColor(0xFFFF00);
    g.drawString(game.battleWon ? "战斗胜利" : "战斗失败", w >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
    g.setColor(0xFFFFFF);
    int line = y + 2 + fh;
    // The gold line only appears when gold was gained.
    if (game.goldGained > 0)
    {
      g.drawString(game.items.emptyText + " x " + game.goldGained, 8, line, Graphics.TOP | Graphics.LEFT);
      line += fh;
    }
    if (game.lootIndex < game.lootLines.size())
    {
      for (int i = game.lootIndex; i < game.lootLines.size() && i < game.lootIndex + game.lootStep; i++)
      {
        g.drawString((String) game.lootLines.elementAt(i), 8, line, Graphics.TOP | Graphics.LEFT);
        line += fh;
      }
    }
    else
    {
      for (int i = 0; i < bd.enemyStart; i++)
      {
        if (bd.unitType[i] < 0)
          continue;
        // experience won (the current column) at the old level (the base column) until the
        // level-ups are revealed, then the new level and the skills learned
        String s = game.npcs.names[bd.unitType[i]] + " Lv" + bd.baseStats[i][13] + " " + game.attributeNames[14] + "+" + bd.curStats[i][14];
        // The level-up line replaces the experience line only once every loot entry has been shown
        // and the level rose above the base column.
        if (game.lootShown >= game.lootCount && bd.curStats[i][13] > bd.baseStats[i][13])
          s = game.npcs.names[bd.unitType[i]] + " 升级 Lv" + bd.curStats[i][13];
        // Learned skills are appended under the same condition as the level-up.
        for (int k = 0; game.lootShown >= game.lootCount && k < bd.learnedSkills[i].size(); k++)
          s += " " + game.getSkill(((Integer) bd.learnedSkills[i].elementAt(k)).intValue()).name;
        g.drawString(s, 8, line, Graphics.TOP | Graphics.LEFT);
        line += fh;
      }
    }
    // The result page only offers the left key.
    softKeys("确定", null);
  }

  /** The shop: pages, the list of the page with prices, money and gems, and the phase's notice. */
  void paintShop(int w, int h, int fh)
  {
    int[] ids;
    // Unlike the mall page of the game menu, panel 0 here lists the battle's paid items.
    if (game.panelMax == 0 || game.panel == 2)
      ids = game.getGoldShopIds();
    else if (game.panel == 0)
      ids = game.getBattlePaidIds();
    else
      ids = game.getGemExchangeIds();
    // The shop box leaves a line and some margin at the top and bottom.
    box(0, fh + 6, w, h - 2 * fh - 12);
    for (int p = 0; p <= game.panelMax; p++)
    {
      g.setColor(p == game.panel ? 0xFFFF00 : 0x808080);
      g.drawString(game.panelMax == 0 ? PANELS[2] : PANELS[p], 8 + p * 60, fh + 8, Graphics.TOP | Graphics.LEFT);
    }
    String[] lines = new String[ids.length];
    for (int i = 0; i < ids.length; i++)
      lines[i] = itemName(ids[i]) + "  " + game.items.costs[ids[i]];
    list(lines, game.shopIndex, 4, 2 * fh + 12, w - 8);
    g.setColor(0xFFFFFF);
    g.drawString(game.items.emptyText + ":" + game.getGold() + "  " + itemName(game.items.sourceId) + ":" + game.countItem(game.items.sourceId), 4, h - 2 * fh - 8, Graphics.TOP | Graphics.LEFT);
    switch (game.phase)
    {
      case 10:
        // This uses the same panel test as the mall notice, but with multiplier and pendingCost as
        // the quantity and total.
        if (game.panel < game.panelMax && game.panel == 0)
        {
          notice("短信购买 " + game.paymentsMade + "/" + game.paymentsNeeded + " 按左软键付费");
          softKeys("付费", "返回");
        }
        else if (game.panel < game.panelMax && game.panel == 1)
        {
          notice("兑换？");
          softKeys("确定", "返回");
        }
        else
        {
          notice("购买 x" + game.multiplier + " 共" + game.pendingCost);
          softKeys("确定", "返回");
        }
        break;
      case 11:
        notice("不足或未付费");
        break;
      case 12:
        notice("数量 < " + game.multiplier + " >  共" + game.pendingCost);
        softKeys("确定", "返回");
        break;
      case 13:
        notice("已拥有");
        break;
      default:
        // The list phase with no notice shows both keys. Phases 11 and 13 show the notice without
        // keys.
        softKeys("确定", "返回");
        break;
    }
  }
}
