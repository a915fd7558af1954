/*
 * Holds font metrics for text drawing: the constructor fetches a small plain and a large bold
 * system font, then replaces the default widths and height with measurements from the small font.
 * The measured widths also become the two spacing values, and setSpacing stores a separate spacing
 * value.
 */
import javax.microedition.lcdui.Font;

public class FontSettings {
    public static final byte CODE_MINUS_ONE = -1;
    public static final byte CODE_0 = 0;
    public static final byte CODE_1 = 1;
    public static final byte CODE_2 = 2;
    public static final byte CODE_3 = 3;
    public static final byte CODE_4 = 4;
    public static final byte CODE_5 = 5;
    public static final byte CODE_6 = 6;
    public static final byte CODE_7 = 7;
    public static final byte CODE_8 = 8;
    public static final byte CODE_9 = 9;
    public static final byte CODE_10 = 10;
    public static final byte CODE_11 = 11;
    public static final byte CODE_12 = 12;
    byte style = 0;
    int viewHeight = 0;
    int viewWidth = 0;
    int fontMaxWidth = 24;
    int fontMaxHeight = 24;
    int latinWidth = 7;
    int cjkWidth = 14;
    int fontHeight = 14;
    Font smallFont = null;
    Font largeFont = null;
    int spacing = 0;
    int padding = 4;
    /**
     * Field initializers run before the constructor, so cjkSpacing holds the latin default until
     * the constructor sets it.
     */
    int latinSpacing = this.latinWidth;
    int cjkSpacing = this.latinWidth;
    int offset = 0;

    public FontSettings() {
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // The 7, 14 and 14 defaults last only until these measurements replace them, so the values
        // in use depend on the device's system font.
        this.latinWidth = this.smallFont.stringWidth("A");
        this.cjkWidth = this.smallFont.stringWidth("\u56fd");
        this.fontHeight = this.smallFont.getHeight();
        if (this.style == 6 || this.style == 7) {
            this.fontHeight -= 3;
        }
        this.latinSpacing = this.latinWidth;
        this.cjkSpacing = this.cjkWidth;
    }

    public final void setSpacing(int val) {
        this.spacing = val;
    }
}
