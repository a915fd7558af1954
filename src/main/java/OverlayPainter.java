/*
 * Draws the intro screens on the shared GameState: two centred full-screen images on white, a
 * sound prompt panel that becomes a loading message, and an intro animation with a skip label.
 * Every drawing call goes through context. paint itself sets no fields and reads only introStep,
 * loading, introFrame and sheet.xs, so what appears changes only as those values change.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Paints the splash sequence chosen by context.introStep; any other step draws nothing.
 */
public final class OverlayPainter {
    GameState context = null;
    public OverlayPainter(GameState context) {
        this.context = context;
    }

    public final void paint() {
        switch (this.context.introStep) {
            case 1: {
                this.context.setClipEnabled(false);
                // 16777215 is white (0xFFFFFF); clearing the whole screen first leaves a white
                // margin around an image smaller than the screen.
                this.context.setColor(16777215);
                this.context.fillRect(0, 0, this.context.screenWidth, this.context.screenHeight);
                short width = this.context.pictures.getWidth(this.context.logoImage);
                short height = this.context.pictures.getHeight(this.context.logoImage);
                // Shift binds more loosely than minus, so x is (screenWidth - width) / 2: a
                // 100-pixel image on a 240-pixel screen lands at 70.
                this.context.drawImageRegion(null, this.context.logoImage, this.context.screenWidth - width >> 1, this.context.screenHeight - height >> 1, 0, 0, width, height, false);
                break;
            }
            case 2: {
                // Same layout as step 1, with splashImage in place of logoImage.
                this.context.setClipEnabled(false);
                this.context.setColor(16777215);
                this.context.fillRect(0, 0, this.context.screenWidth, this.context.screenHeight);
                short width = this.context.pictures.getWidth(this.context.splashImage);
                short height = this.context.pictures.getHeight(this.context.splashImage);
                this.context.drawImageRegion(null, this.context.splashImage, this.context.screenWidth - width >> 1, this.context.screenHeight - height >> 1, 0, 0, width, height, false);
                break;
            }
            case 3: {
                int[] values = this.context.sheet.xs;
                // Only a nonnegative sheet.xs[15] draws the prompt; otherwise this step leaves the
                // screen untouched.
                if (values[15] >= 0) {
                    this.context.setColor(0);
                    this.context.fillRect(0, 0, this.context.screenWidth, this.context.screenHeight);
                    this.context.setClipEnabled(false);
                    // The title asks whether to turn sound on, and the hint says turning it off
                    // improves speed.
                    String title = "开启声音？";
                    String hint = "关闭声音提高速度";
                    // While loading, the title becomes a loading message and the hint and answer
                    // labels are skipped, but the hint's width still sizes the panel, so the panel
                    // keeps its size.
                    if (this.context.loading) {
                        title = "载入中";
                    }
                    int titleWidth = this.context.font.stringWidth(title);
                    int hintWidth = this.context.font.stringWidth(hint);
                    // The panel is 80 pixels narrower than the screen unless the hint needs more:
                    // screen 240 with hint 150 gives max(160, 156) = 160.
                    int panelWidth = Math.max(this.context.screenWidth - 80, hintWidth + 6);
                    // Four text lines tall: the title sits half a line down and the hint two and a
                    // half lines down.
                    int panelHeight = this.context.fontHeight << 2;
                    int panelX = this.context.screenWidth - panelWidth >> 1;
                    int panelY = this.context.screenHeight - panelHeight >> 1;
                    this.context.drawPanel(panelX, panelY, panelWidth, panelHeight);
                    this.context.setColor(16777215);
                    this.context.drawString(title, panelX + (panelWidth - titleWidth >> 1), panelY + (this.context.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
                    if (!this.context.loading) {
                        this.context.setColor(16711680);
                        this.context.drawString(hint, panelX + (panelWidth - hintWidth >> 1), panelY + (this.context.fontHeight << 1) + (this.context.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
                        this.context.setColor(0);
                        // The yes label sits 2 pixels in from the bottom-left corner and the no
                        // label from the bottom-right, placed using charWidth as its width.
                        this.context.drawBorderedString("是", 2, this.context.screenHeight - this.context.fontHeight - 2, 0, 16777215);
                        this.context.drawBorderedString("否", this.context.screenWidth - this.context.charWidth - 2, this.context.screenHeight - this.context.fontHeight - 2, 0, 16777215);
                    }
                }
                break;
            }
            case 4: {
                int[] values = this.context.sheet.xs;
                // A negative animation id skips the black clear and the frame, but the skip label
                // is still drawn.
                int animId = values[0];
                if (animId >= 0) {
                    this.context.setColor(0);
                    this.context.fillRect(0, 0, this.context.screenWidth, this.context.screenHeight);
                    this.context.drawAnimFrame(null, animId, this.context.introFrame, this.context.screenWidth - this.context.entities.spriteWidths[animId] >> 1, this.context.screenHeight - this.context.entities.spriteHeights[animId] >> 1, 0, 0);
                }
                this.context.setClipEnabled(false);
                this.context.setColor(16777215);
                String skipText = "跳过";
                int stringWidth = this.context.font.stringWidth(skipText);
                // The skip label is right-aligned 2 pixels in from the bottom-right corner.
                this.context.drawString(skipText, this.context.screenWidth - stringWidth - 2, this.context.screenHeight - this.context.fontHeight - 2, Graphics.TOP | Graphics.LEFT);
                break;
            }
        }
    }
}
