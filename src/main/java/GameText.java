/**
 * 游戏文本
 */
public class GameText {

    /**
     * A plain holder for text state. Codes default to -1 and strings to "".
     */
    short id = -1;

    String tryText = "";

    short screenEffectId = -1;

    boolean clearsStatus;

    boolean timed;

    int lineHeight;

    int amount;

    short casterEffectId = 1;

    byte mode = 0;

    short targetEffectId = 1;

    byte gear;

    byte pending = 0;

    boolean open;

    boolean hasNull;

    byte state = 0;

    short kindCode = -1;

    boolean caseFlag;

    byte version = 0;

    byte count = 0;

    short levelCode = -1;

    boolean longFlag;

    byte cursor = 0;

    short wordCode = -1;

    byte voidCode;

    byte extra = 0;

    byte gotoLevel = 0;

    byte ifCount;

    byte frame = -1;

    String charText = "";

    String message = "";

    boolean forced = false;

    boolean active = false;

    String subtitle = "";

    String quote = "";

    String result = "";

    String detail = "";

    String intText = "";

    String yText = "";

    String zText = "";

    String[] values = null;

    String[] options = null;

    /**
     * 构造器
     */
    public GameText() {
    }

    /**
     * 构造器
     */
    public GameText(String tryText) {
        // Only tryText is set here; every other field keeps its default.
        this.tryText = tryText;
    }
}
