/**
 * 游戏数据
 */
public class GameData {

    public int taskId;
    
    public int viewHeight = -1;

    short nearMap;

    short nearObject;

    byte requiredMode = -1;

    short requiredMap;

    byte excludedMapCount = 0;

    short[] excludedMaps;

    byte heldItemCount = 0;

    /**
     * No initializer, so this stays null until assigned elsewhere; it is paired with
     * heldItemAmounts and heldItemCount.
     */
    short[] heldItemIds;

    int[] heldItemAmounts;

    byte lackItemCount = 0;

    /**
     * Also null until assigned elsewhere, and paired with lackItemAmounts and lackItemCount.
     */
    short[] lackItemIds;

    int[] lackItemAmounts;
    
    byte heldKey;
    
    byte pressedKey;
    
    byte doneTaskCount = 0;
    
    short[] doneTasks;
    
    byte pendingTaskCount = 0;

    short[] pendingTasks;

    short areaMap;

    short areaX;
    
    short areaY;
    
    short areaWidth;
    
    short areaHeight;
    
    short areaZ;
    
    short actorType = -1;

    short index = -1;
    
    short npcType = -1;

    short charCode = -1;

    short propType = -1;

    short facedObject = -1;
    
    byte interactSlot = -1;

    /**
     * The op and argument arrays start null, and pc and the four position fields start at 0.
     */
    byte[] ops = null;

    byte[] byteArgs = null;

    short[] shortArgs = null;

    int[] intArgs = null;

    StringBuffer[] textArgs = null;

    boolean waiting = false;

    int pc = 0;

    int bytePos = 0;

    int shortPos = 0;
    
    int intPos = 0;
    
    int textPos = 0;
}
