/**
 * 游戏数据
 */
public class GameData {

    /**
     * A plain holder for game data. Most codes default to -1 or 0, and arrays to null until they
     * are assigned.
     */
    public int viewWidth;
    
    public int viewHeight = -1;

    short sprite;

    short pageIndex;

    byte alpha = -1;

    short tryCount;

    byte caseCode = 0;

    short[] longTable;

    byte hue = 0;

    short[] byteTable;

    int[] dataInts;

    byte zoneCode = 0;

    short[] layerTable;

    int[] xOffsets;
    
    byte jumpCode;
    
    byte unitCode;
    
    byte voidFlag = 0;
    
    short[] keyTable;
    
    byte mapCode = 0;

    short[] doTable;

    short bonus;

    short weight;
    
    short value;
    
    short timer;
    
    short yOffset;
    
    short depth;
    
    short actorType = -1;

    short index = -1;
    
    short npcType = -1;

    short charCode = -1;

    short propType = -1;

    short facedProp = -1;
    
    byte interactSlot = -1;

    byte[] bytesBuf = null;

    byte[] byteArgs = null;

    short[] shortArgs = null;

    int[] intArgs = null;

    StringBuffer[] groupBuffers = null;

    boolean waiting = false;

    int pc = 0;

    int bytePos = 0;

    int shortPos = 0;
    
    int intPos = 0;
    
    int textPos = 0;
}
