/*
 * Draws one frame onto a MIDP Graphics. paint stores the Graphics in game.graphics and sets
 * game.isPainting for the length of the frame. It then switches on game.mode to a sub-painter that
 * the constructor created and stored on game. After that it layers purchase prompts, SMS payment
 * status, a pause box and optional memory and debug readouts on top, and counts frames per second.
 * setClipEnabled and setClipRect keep game.clipEnabled in step with the real clip, and small
 * helpers parse integers and fill arrays.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 游戏绘制
 */
public final class Painter {

    /**
     * Only its getWidth and getHeight are used here, to centre the loading text in mode 0.
     */
    GameCanvas host = null;

    /**
     * Holds all shared state that paint reads and writes; paint returns at once while this is
     * null.
     */
    GameState game = null;

    boolean painting = false;

    public Painter(GameCanvas host, GameState game) {

        this.host = host;
        this.game = game;
        // Each sub-painter is created here and stored on game, so paint depends on this
        // constructor having run.
        this.game.overlayPainter = new OverlayPainter(this.game);
        this.game.progressBarRenderer = new ProgressBarRenderer(this.game);
        this.game.loadingPainter = new LoadingPainter(this.game);
        this.game.optionsPainter = new OptionsPainter(this.game);
        this.game.mapRenderer = new Renderer(this.game);
        this.game.rolePainter = new RolePainter(this.game);
        this.game.panelPainter = new PanelPainter(this.game);
    }

    /**
     * 绘制
     */
    public final void paint(Graphics g) {
        
        if(game == null){
            return;
        }
        
        //是否绘制中
        game.isPainting = true;
        
        //设置图对象
        game.graphics = g;

        //设置裁剪
        setClipEnabled(g, false);
        // The font is set before any drawing so that every stringWidth and fontHeight measurement
        // below matches the text actually drawn.
        g.setFont(game.font);

        // Shake: the origin moves by 0 on even ticks and by -5 on odd ones, e.g. tick 7 gives 7 %
        // 2 = 1, so y shifts by -5.
        if (game.effectFlags[3]) {
            //抖动
            game.graphics.translate(0, (game.tick % 2) * -1 * 5);
        }
        switch (game.mode) {
            case 0:
                // Centring relies on >> binding looser than -, so (width - textWidth) >> 1 is
                // computed; e.g. a 240-wide screen and 60-wide text give x = 90.
                g.setColor(0);
                //字符串
                String str = "载入中";
                //绘制文字
                g.drawString(str, host.getWidth() - game.font.stringWidth(str) >> 1, host.getHeight() - game.fontHeight >> 1, Graphics.TOP | Graphics.LEFT);
                break;
            case 100:
                game.loadingPainter.paint();
                break;
            case 200:
                game.progressBarRenderer.paint();
                break;
            case 300:
                // The map is drawn first, then the transition overlay on top, so fades and covers
                // hide the map.
                game.mapRenderer.drawFrame();
                //绘制
                game.transition.update();

                // Only game modes 403 and 411 draw roles, and only while the transition is not
                // covering the screen.
                switch (game.gameMode) {
                    case 403:
                    case 411:
                        if (!game.transition.covered) {
                            game.rolePainter.paint();
                        }
                        break;
                }
                break;
            case 500:
                // Panel and options painters are null-checked here, while the other modes call
                // their painter directly.
                if (game.panelPainter != null) {
                    game.panelPainter.paint();
                }
                break;
            case 600:
                if (game.optionsPainter != null) {
                    game.optionsPainter.paint();
                }
                break;
            case 700:
                //绘制
                game.overlayPainter.paint();
                break;
            default:
                break;
        }

        // Each active offer or help request draws its purchase prompt after the mode content, so
        // it sits on top of it.
        if (game.mealOfferActive) {
            game.showPurchase("雕花茯苓鸡");
        }
        if (game.armorOfferActive) {
            game.showPurchase("蚕丝蛋白甲");
        }
        if (game.featherOfferActive) {
            game.showPurchase("白凤羽毛");
        }
        if (game.helpPending) {
            game.showPurchase("攻略");
        }

        //发送短信
        if (game.smsResult) {

            // The same word is used in both the success and the total text, so chargeMode switches
            // the whole message between the send and pay wording.
            String str = "发送";
            if (game.chargeMode) {
                //付费
                str = "付费";
            }
            // The success text shows only once every message is sent. The total price is paymentsNeeded
            // * paymentUnit.
            if (game.paymentsMade == game.paymentsNeeded) {
                //成功
                game.showMessage(str + "成功，已" + str + game.paymentsNeeded * game.paymentUnit + "元。", false);
            } else {
                //短信发送成功 条，还需发送 条。
                game.showPrompt("短信发送成功" + game.paymentsMade + "条，还需发送" + (game.paymentsNeeded - game.paymentsMade) + "条。资费" + game.paymentUnit + "元/条(不含通讯费)。请按左软键继续。");
            }
        }

        // The progress count is 1-based: with paymentsMade at 0 it reports sending message 1 of
        // paymentsNeeded.
        if (game.smsSending) {
            //请稍候，正在发送第 条短信，共需发送 条。
            game.showMessage("请稍候，正在发送第" + (game.paymentsMade + 1) + "条短信，共需发送" + game.paymentsNeeded + "条。", false);
        }
        if (game.paused) {
            String str = "暂停";
            String tips = "按右功能键继续";

            // Platform values 9, 10 and 12 get the tap hint and a bottom-right icon instead of the
            // key hint.
            if (game.platform == 9 || game.platform == 10 || game.platform == 12) {
                tips = "点击右下图标继续";
            }
            // The box is as wide as the hint and two lines high, centred; e.g. screen width 240
            // and hint width 120 give x = 60, and drawPanel pads it by 10 on each side.
            int width = game.font.stringWidth(tips);
            int height = game.fontHeight << 1;
            int x = game.screenWidth - width >> 1;
            int y = game.screenHeight - height >> 1;

            //绘制矩形
            game.drawPanel(x - 10, y - 10, width + 20, height + 20);

            //绘制文字
            game.drawBorderedString(str, game.screenWidth - game.font.stringWidth(str) >> 1, y, 0, 0x00CCCCCC);
            game.drawBorderedString(tips, x, y + game.fontHeight, 0, 0x00CCCCCC);

            //右下角继续图标
            if (game.platform == 9 || game.platform == 10 || game.platform == 12) {
                // The icon frame is tick modulo the sprite's frame count plus 1, so it cycles
                // 1..frameCounts. The sprite's size is subtracted so that it sits flush in the
                // bottom-right corner.
                int iconId = game.sheet.xs[24];
                game.drawAnimFrame(null, iconId, (game.tick % game.entities.frameCounts[iconId]) + 1, game.screenWidth - game.entities.spriteWidths[iconId], game.screenHeight - game.entities.spriteHeights[iconId], 0, 0);
            }
        }

        //统计帧率
        long t = System.currentTimeMillis();
        // Paints are counted until a full second has passed; then the count becomes fps and the
        // counter restarts at 1, which counts this frame.
        if (t - game.fpsTime >= 1000) {
            game.fps = game.fpsCounter;
            game.fpsCounter = 1;
            game.fpsTime = t;
        } else {
            game.fpsCounter++;
        }

        //绘制内存 
        if (game.showMemory) {

            //绘制内存 
            if (game.tick % 30 == 0) {
                // Free memory is read only on ticks that are multiples of 30, so the shown value
                // can lag by up to 29 ticks.
                game.freeMemory = Runtime.getRuntime().freeMemory();
            }

            //关闭剪切
            setClipEnabled(g, false);
            g.setColor(0x0000FFFF);
            // A cyan strip 100 pixels wide at x 100 on the top row sits behind the memory number.
            g.fillRect(100, 0, 100, game.fontHeight);
            g.setColor(0x00000000);
            g.drawString(String.valueOf(game.freeMemory), 100, 0, Graphics.TOP | Graphics.LEFT);
        }

        //绘制调试信息
        if (game.showDebug) {

            //关闭剪切
            setClipEnabled(g, false);

            // Null entries are skipped but keep their row, so line i always draws at y = i *
            // fontHeight with a cyan background as wide as its text.
            int count = game.debugLines.length;
            for (int i = 0; i < count; i++) {

                if (game.debugLines[i] == null) {
                    continue;
                }

                g.setColor(0x0000FFFF);
                g.fillRect(0, i * game.fontHeight, game.font.stringWidth(game.debugLines[i]), game.fontHeight);
                g.setColor(0x00000000);
                g.drawString(game.debugLines[i], 0, i * game.fontHeight, Graphics.TOP | Graphics.LEFT);
            }
        }

        //增加计数
        game.paintCount++;
        // The paint counter wraps to 0 after 999999.
        if (game.paintCount > 999999) {
            game.paintCount = 0;
        }

        //是否绘制中
        game.isPainting = false;
    }

    /**
     * 设置是否启用剪切
     */
    public void setClipEnabled(Graphics g, boolean enabled) {

        // A full-screen clip is restored only when turning clipping off while it was on. Turning
        // it on just sets the flag, because the rectangle comes from setClipRect.
        if (!enabled && game.clipEnabled) {
            g.setClip(0, 0, game.screenWidth, game.screenHeight);
        }
        game.clipEnabled = enabled;
    }

    /**
     * 设置裁剪
     */
    public void setClipRect(Graphics g, int x, int y, int width, int height) {
        //是否启用剪切
        game.clipEnabled = true;
        //裁剪
        g.setClip(x, y, width, height);
    }

    /**
     * 解析整数，失败返回-1
     */
    public int parseIntSafe(String string) {

        // Any exception, whether from null or non-numeric text, leaves -1, so an input of "-1"
        // cannot be told apart from a failure.
        int value = -1;

        try {
            value = Integer.parseInt(string);
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * 填充整数数组
     */
    public void fillInts(int[] array, int value) {

        // A null array throws NullPointerException, and an empty array is left unchanged.
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    /**
     * 填充字符串数组
     */
    public void fillStrings(String[] array, String value) {

        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    /**
     * 填充短整数数组
     */
    public void fillShorts(short[] array, int value) {

        // The cast truncates, e.g. 70000 stored as a short becomes 4464.
        for (int i = 0; i < array.length; i++) {
            array[i] = (short) value;
        }
    }

    /**
     * 填充字节数组
     */
    public void fillBytes(byte[] array, int value) {

        // The cast keeps the low 8 bits, e.g. 300 becomes 44.
        for (int i = 0; i < array.length; i++) {
            array[i] = (byte) value;
        }
    }
}
