import javax.microedition.lcdui.Font;

/**
 * Text metrics taken from the device's small font.
 */
public class FontSettings {
    public static final byte CODE_MINUS_ONE = (byte)-1;
    public static final byte CODE_0 = (byte)0;
    public static final byte CODE_1 = (byte)1;
    public static final byte CODE_2 = (byte)2;
    public static final byte CODE_3 = (byte)3;
    public static final byte CODE_4 = (byte)4;
    public static final byte CODE_5 = (byte)5;
    public static final byte CODE_6 = (byte)6;
    public static final byte CODE_7 = (byte)7;
    public static final byte CODE_8 = (byte)8;
    public static final byte CODE_9 = (byte)9;
    public static final byte CODE_10 = (byte)10;
    public static final byte CODE_11 = (byte)11;
    public static final byte CODE_12 = (byte)12;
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
        // Face system, plain style, small size. The large font is bold and large.
        this.smallFont = Font.getFont(0, 0, 8);
        this.largeFont = Font.getFont(0, 1, 16);
        this.latinWidth = this.smallFont.stringWidth("A");
        // Measured with one wide glyph to size double-width characters.
        this.cjkWidth = this.smallFont.stringWidth("\u56fd");
        this.fontHeight = this.smallFont.getHeight();
        if (this.style == (byte)6 || this.style == (byte)7) {
            this.fontHeight -= 3;
        }
        this.latinSpacing = this.latinWidth;
        this.cjkSpacing = this.cjkWidth;
    }

    public final void setSpacing(int val) {
        this.spacing = val;
    }
}
