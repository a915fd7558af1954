/**
 * 游戏文本
 */
public class GameText {

    short id = -1;

    String name = "";

    short screenEffectId = -1;

    boolean clearsStatus;

    boolean hasCritBonus;

    int lineHeight;

    int amount;

    /**
     * Unlike the -1 defaults on the other ids, both effect ids start at 1.
     */
    short casterEffectId = 1;

    byte mode = 0;

    short targetEffectId = 1;

    byte useLimit;

    byte targetRange = 0;

    boolean open;

    boolean hasNull;

    byte targetSide = 0;

    short kindCode = -1;

    boolean stuns;

    byte stunChance = 0;

    byte count = 0;

    short level = -1;

    boolean poisons;

    byte cursor = 0;

    short wordCode = -1;

    byte stunTurns;

    byte extra = 0;

    byte poisonChance = 0;

    byte critBonus;

    byte fadeMode = -1;

    /**
     * The text fields default to "" rather than null, so they can be concatenated or measured
     * without a null check.
     */
    String charText = "";

    String casterStatNames = "";

    boolean multiUse = false;

    boolean targetsFallen = false;

    String subtitle = "";

    String quote = "";

    String casterStatValues = "";

    String targetStatNames = "";

    String intText = "";

    String yText = "";

    String targetStatValues = "";

    /**
     * Both delta arrays start null, unlike the empty-string text fields.
     */
    String[] casterDeltas = null;

    String[] targetDeltas = null;

    /**
     * 构造器
     */
    public GameText() {
    }

    /**
     * 构造器
     */
    public GameText(String name) {
        // Only name is set here; every other field keeps its default.
        this.name = name;
    }
}
