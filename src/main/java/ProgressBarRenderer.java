/*
 * Draws the loading screen: black fill, the background, and a full-width 8-pixel bar along the
 * bottom whose white fill tracks context.shownProgress. Each paint moves shownProgress one step
 * toward progress, or jumps it to within maxProgressLag, so repeated paints animate the bar.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBarRenderer {
    GameState context = null;
    public ProgressBarRenderer(GameState context){
        this.context = context;
    }

    public final void paint(){
        context.setClipEnabled(false);
        context.setColor(0);
        context.fillRect(0, 0, context.screenWidth, context.screenHeight);
        context.drawBackground();
        int width = context.screenWidth;
        int barHeight = 8;
        // width equals screenWidth, so x is 0.
        int x = context.screenWidth - width >> 1;
        int y = context.screenHeight - barHeight;
        context.setColor(3355443);
        context.fillRect(x, y, width, barHeight);
        context.setColor(16777215);
        // The shown progress never lags the real progress by more than the allowed amount
        if (context.shownProgress < context.progress - context.maxProgressLag) {
            context.shownProgress = context.progress - context.maxProgressLag;
        } else if (context.shownProgress < context.progress) {
            context.shownProgress++;
        }
        // progressTotal must be nonzero; shown equal to total fills the bar inside its border.
        int fillWidth = context.shownProgress * (width - 2) / context.progressTotal;
        int fillHeight = 6;
        int fillX = x + 1;
        int fillY = y + 1;
        context.fillRect(fillX, fillY, fillWidth, fillHeight);

        String label=context.shownProgress + "%";
        // The label ends where the fill ends and sits one text line above the fill's height from
        // the bottom; e.g. shown 50 of total 100 on a 240-pixel screen fills 119 pixels and the
        // label ends at x 120.
        context.drawString(label, (fillX + fillWidth) - context.font.stringWidth(label), context.screenHeight - fillHeight - context.fontHeight, Graphics.TOP | Graphics.LEFT);
    }
}
