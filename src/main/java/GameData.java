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
    
    short cursor = -1;

    short index = -1;
    
    short speed = -1;

    short charCode = -1;

    short rowCount = -1;

    short newValue = -1;
    
    byte energy = -1;

    byte[] bytesBuf = null;

    byte[] gotoBytes = null;

    short[] quality = null;

    int[] offsets = null;

    StringBuffer[] groupBuffers = null;

    boolean normal = false;

    int ifValue = 0;

    int frameCount = 0;

    int colorCode = 0;
    
    int nullValue = 0;
    
    int forValue = 0;
}
