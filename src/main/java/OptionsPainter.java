/*
 * Paints the game menu as text and rectangles from GameState's phase and cursors. The first switch
 * draws the page for the phase, such as the main list, status, equipment, bag, save slots, mall,
 * profession or crafting. The second switch draws the phase's pop-up list or notice over that
 * page. Both switches share the ListPainter helpers and the Graphics, font height and screen size
 * that paint takes at its start. paint only reads state and never changes it, except for the item
 * values it loads in phase 15.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Paints the game menu (mode 600) that GameController runs, in plain text and rectangles: the main
 * list, and per phase the status, equipment, bag, item actions, crafting, profession change, save
 * slots, the mall with its quantity and payment screens, and the notices.
 */
public final class OptionsPainter extends ListPainter
{
  /**
   * The phase 10 pop-up shows one line per entry of game.optionIds, and each entry indexes this
   * array.
   */
  static final String[] OPTIONS = {"使用", "装备", "合成", "升级", "出售"};

  /**
   * These are the actions shown for the chosen part in phase 14, selected by game.partAction.
   */
  static final String[] PART_ACTIONS = {"查看", "更换", "卸下"};

  /**
   * These are the mall tab labels, indexed by panel. With panelMax 0, only the last one is drawn.
   */
  static final String[] PANELS = {"付费", "兑换", "金币"};

  /**
   * The font height is cached at the start of each paint so the helpers below can use it.
   */
  int fh;

  public OptionsPainter(GameState game)
  {
    // Lists here show at most 10 lines and scroll past that.
    super(game, 10);
  }

  public final void paint()
  {
    g = game.graphics;
    fh = game.fontHeight;
    int w = game.screenWidth;
    int h = game.screenHeight;

    g.setColor(0);
    g.fillRect(0, 0, w, h);
    // Until battle data and the item tables exist, only the black screen is drawn.
    if (game.battleData == null || game.items == null)
      return;

    switch (game.phase)
    {
      case 2:
        paintMain(w);
        break;
      case 3:
        paintStatus(w);
        break;
      case 4:
      case 14:
      case 15:
        paintEquipment(w);
        break;
      case 9:
      case 22:
      case 24:
        paintEquipment(w);
        // The candidates for the chosen part sit in the right half, beside the equipment list, and
        // start one line lower than it.
        itemList(game.getSubItems(game.partIndex), game.candidateIndex, w >> 1, 2 * fh + 8, (w >> 1) - 4, false);
        break;
      case 5:
      case 10:
      case 13:
      case 23:
      case 25:
      case 31:
        paintBag(w);
        break;
      case 6:
      case 12:
      case 27:
      {
        // There are pageMax + 1 slots, numbered from 1, so pageMax 2 gives three lines.
        String[] lines = new String[game.pageMax + 1];
        for (int i = 0; i < lines.length; i++)
          lines[i] = "存档" + (i + 1);
        title("存档");
        list(lines, game.pageIndex, 4, fh + 8, w - 8);
        break;
      }
      case 7:
      case 19:
      case 20:
      case 28:
      case 29:
        paintMall(w, h);
        break;
      case 8:
      case 21:
      case 26:
        paintProfession(w);
        break;
      case 11:
      case 16:
      case 17:
      case 18:
        paintCrafting(w);
        break;
      default:
        break;
    }

    switch (game.phase)
    {
      case 10:
      {
        String[] lines = new String[game.optionIds.length];
        for (int i = 0; i < lines.length; i++)
          lines[i] = OPTIONS[game.optionIds[i]];
        // The options pop-up is 66 wide, set 4 px from the right edge and starting at mid-height.
        list(lines, game.optionIndex, w - 70, h >> 1, 66);
        break;
      }
      case 12:
        notice("保存到存档" + (game.pageIndex + 1) + "？");
        break;
      case 13:
        // The target member list for using an item goes over the bag.
        list(memberLines(), game.targetMember, w - 120, h >> 1, 116);
        break;
      case 14:
        list(PART_ACTIONS, game.partAction, w - 70, h >> 1, 66);
        break;
      case 15:
      {
        // The member's type and the selected part give the worn item's id. A negative id means
        // nothing is worn, and then no notice is drawn.
        int t = game.battleData.unitType[game.selected];
        int id = game.npcs.slotTable[t][game.partIndex];
        if (id >= 0)
        {
          // loadItem fills currentValues for this item. Attributes whose value text is empty are
          // left out of the notice.
          game.items.loadItem(game, id);
          String text = itemName(id);
          for (int k = 0; k < game.attributeNames.length; k++)
            if (game.items.currentValues[k].length() > 0)
              text += " " + game.attributeNames[k] + game.items.currentValues[k];
          notice(text);
        }
        break;
      }
      case 17:
        notice("确定合成？");
        break;
      case 18:
        // On success the notice names the item gained. On failure it names the item got only when
        // pickedId is 0 or more.
        notice(game.picked ? "获得" + itemName(game.pickedId) : "失败" + (game.pickedId >= 0 ? "，得到" + itemName(game.pickedId) : ""));
        break;
      case 19:
        // Panel 0 is the paid page and panel 1 the exchange page. Both require panel < panelMax,
        // so with panelMax 0 the purchase total is always shown.
        if (game.panel < game.panelMax && game.panel == 0)
          notice("短信购买 " + game.paymentsMade + "/" + game.paymentsNeeded + " 按左软键付费");
        else if (game.panel < game.panelMax && game.panel == 1)
          notice("兑换？");
        else
          notice("购买 x" + game.costCount + " 共" + game.costTotal);
        break;
      case 20:
        notice("不足或未付费");
        break;
      case 21:
        notice("确定转职？");
        break;
      case 22:
      case 23:
        notice("等级不足");
        break;
      case 24:
      case 25:
        notice("无法装备");
        break;
      case 26:
        notice("转职成功");
        break;
      case 27:
        notice("已保存");
        break;
      case 28:
        notice("数量 < " + game.costCount + " >  共" + game.costTotal);
        break;
      case 29:
        notice("已拥有");
        break;
      case 31:
        notice("出售 < " + game.costCount + " >  得" + game.costTotal);
        break;
      default:
        break;
    }
    // the guide's offer draws its own keys (Painter)
    if (!game.helpPending)
      softKeys("确定", "返回");
  }

  void paintMain(int w)
  {
    // The sixth entry reads as profession change or crafting, depending on altRewards.
    String[] lines = {"商城", "装备", "物品", "存档", "状态", game.altRewards ? "转职" : "合成", "攻略"};
    title("菜单");
    list(lines, game.menuIndex, 4, fh + 8, 80);
    int y = fh + 8;
    // Party members are the battle slots below enemyStart. A negative unit type marks an empty
    // slot, which is skipped, and each member takes two lines plus 4 px.
    for (int i = 0; i < game.battleData.enemyStart; i++)
    {
      int t = game.battleData.unitType[i];
      if (t < 0)
        continue;
      int[] cur = game.battleData.curStats[i];
      int[] max = game.battleData.baseStats[i];
      g.setColor(0xFFFFFF);
      // Column 13 of the stats is shown as the level.
      g.drawString(game.npcs.names[t] + " Lv" + cur[13], 90, y, Graphics.TOP | Graphics.LEFT);
      g.drawString(game.attributeNames[0] + cur[0] + "/" + max[0] + " " + game.attributeNames[1] + cur[1] + "/" + max[1], 90, y + fh, Graphics.TOP | Graphics.LEFT);
      y += 2 * fh + 4;
    }
    // The gold line goes right under the last member drawn.
    g.drawString(game.items.emptyText + ":" + game.getGold(), 90, y, Graphics.TOP | Graphics.LEFT);
  }

  /** All attributes of the member shown, current and base. */
  void paintStatus(int w)
  {
    int i = game.selected;
    int t = game.battleData.unitType[i];
    title(t >= 0 ? game.npcs.names[t] : "");
    int y = fh + 8;
    // Because t >= 0 is part of the loop test, nothing is drawn for an empty slot.
    for (int k = 0; t >= 0 && k < game.attributeNames.length; k++)
    {
      g.setColor(0xFFFFFF);
      g.drawString(game.attributeNames[k] + " " + game.battleData.curStats[i][k] + " / " + game.battleData.baseStats[i][k], 8, y, Graphics.TOP | Graphics.LEFT);
      y += fh;
    }
  }

  /** Equipment parts of the member shown with the items worn. */
  void paintEquipment(int w)
  {
    int t = game.battleData.unitType[game.selected];
    title(t >= 0 ? game.npcs.names[t] + " 装备" : "");
    if (t < 0)
      return;
    // There is one line per part, 0 to partMax. slotTable maps the member type and part to an item
    // id, and a negative id is shown as a dash.
    String[] lines = new String[game.partMax + 1];
    for (int p = 0; p < lines.length; p++)
    {
      int id = game.npcs.slotTable[t][p];
      lines[p] = "部位" + (p + 1) + " " + (id >= 0 ? itemName(id) : "-");
    }
    list(lines, game.partIndex, 4, fh + 8, (w >> 1) - 4);
  }

  void paintBag(int w)
  {
    // Tabs are 0-based in state and shown from 1, so tabIndex 0 of tabMax 2 reads 1/3.
    title("物品 " + (game.tabIndex + 1) + "/" + (game.tabMax + 1));
    itemList(game.getItemsFor(game.tabIndex), game.listIndex, 4, fh + 8, w - 8, true);
  }

  void paintMall(int w, int h)
  {
    int[] ids;
    // With no extra panels, or on panel 2, the gold shop is listed. Otherwise panel 0 lists paid
    // items and panel 1 the gem exchange.
    if (game.panelMax != 0 && game.panel != 2)
      ids = (game.panel == 0) ? game.getMallPaidIds() : game.getGemExchangeIds();
    else
      ids = game.getGoldShopIds();
    title("商城");
    for (int p = 0; p <= game.panelMax; p++)
    {
      g.setColor(p == game.panel ? 0xFFFF00 : 0x808080);
      // With panelMax 0, only p = 0 is drawn, and it is labelled with the gold entry.
      g.drawString(game.panelMax == 0 ? PANELS[2] : PANELS[p], 8 + p * 60, fh + 6, Graphics.TOP | Graphics.LEFT);
    }
    String[] lines = new String[ids.length];
    for (int i = 0; i < ids.length; i++)
      lines[i] = itemName(ids[i]) + "  " + game.items.costs[ids[i]];
    list(lines, game.itemPos, 4, 2 * fh + 10, w - 8);
    g.setColor(0xFFFFFF);
    // The bottom line shows the gold and the count held of the sourceId item.
    g.drawString(game.items.emptyText + ":" + game.getGold() + "  " + itemName(game.items.sourceId) + ":" + game.countItem(game.items.sourceId), 4, h - 2 * fh - 4, Graphics.TOP | Graphics.LEFT);
  }

  /** Profession change: the member and the professions it may change to. */
  void paintProfession(int w)
  {
    int t = game.battleData.unitType[game.selected];
    title(t >= 0 ? game.npcs.names[t] + " 转职" : "");
    if (t < 0)
      return;
    SpawnRequest now = game.professions[game.npcs.profession[t]];
    // A profession with no next professions gives an empty list.
    int[] values = (now.nextProfessions == null) ? new int[0] : now.nextProfessions;
    String[] lines = new String[values.length];
    for (int i = 0; i < values.length; i++)
    {
      SpawnRequest p = game.professions[values[i]];
      // A nameless profession is shown by its number.
      lines[i] = (p.name.length() > 0) ? p.name : "职业" + values[i];
    }
    g.setColor(0xFFFFFF);
    g.drawString(now.name, 8, fh + 8, Graphics.TOP | Graphics.LEFT);
    list(lines, game.professionChoice, 4, 2 * fh + 12, w - 8);
  }

  /** Crafting slots, and in phase 16 the candidate page. */
  void paintCrafting(int w)
  {
    title(game.altRewards ? "转职" : "合成");
    String[] lines = new String[game.slotMax + 1];
    for (int i = 0; i < lines.length; i++)
      lines[i] = (game.craftSlots[i] >= 0) ? itemName(game.craftSlots[i]) : "（空）";
    list(lines, game.slotIndex, 4, fh + 8, (w >> 1) - 4);
    if (game.phase == 16)
      itemList(game.craftLists[game.craftPage], game.craftCursor, w >> 1, fh + 8, (w >> 1) - 4, true);
  }

  void itemList(int[] ids, int cursor, int x, int y, int lw, boolean counts)
  {
    String[] lines = new String[ids.length];
    for (int i = 0; i < ids.length; i++)
      lines[i] = itemName(ids[i]) + (counts ? " x" + game.countItem(ids[i]) : "");
    list(lines, cursor, x, y, lw);
  }

  String[] memberLines()
  {
    // There is one line per party slot. An empty slot keeps its line as a dash so that the line
    // index stays equal to the member index.
    String[] lines = new String[game.battleData.enemyStart];
    for (int i = 0; i < lines.length; i++)
    {
      int t = game.battleData.unitType[i];
      lines[i] = (t < 0) ? "-" : game.npcs.names[t] + " " + game.battleData.curStats[i][0] + "/" + game.battleData.baseStats[i][0];
    }
    return lines;
  }

  /**
   * The title bar is fh + 4 tall across the full width, with the text centred 2 px down.
   */
  void title(String text)
  {
    g.setColor(0x202040);
    g.fillRect(0, 0, game.screenWidth, fh + 4);
    g.setColor(0xFFFF00);
    g.drawString(text, game.screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
  }
}
