/**
 * Parallel arrays indexed by entry; every array has the length given to allocate.
 */
public class EntityTable
{
  // attributes
  short[] nextIndex;
  String[] names;
  short[] state;
  byte[] kind;
  byte[] level;
  int[] timer;
  byte[] flags;
  short[] groupId;
  short[] owner;
  short[][] cells;
  int[][] pathsA;
  int[][] pathsB;
  short[] hitPoints;
  short[] attackPower;
  short[] defense;
  short[] speed;
  short[] range;
  short[] cooldown;
  short[] priority;
  short[] frameIndex;
  short[] animStart;
  short[] animEnd;
  short[] posX;
  short[] posY;
  short[] targetX;
  short[] targetY;
  short[] velocityX;
  short[] velocityY;
  short[] width;
  short[] height;
  short[] spriteId;
  short[] layer;
  short[] parentIndex;
  short[] buffA;
  short[] buffB;
  short[] cost;
  short[] reward;
  short[] delay;
  short[] lifetime;
  short[] tint;
  boolean[] alive;

  short[][] slotTable = null;
  short[][] subCells = null;
  int[][] statsTable = null;
  int[][] routes;
  int[][] childLists;

  /**
   * Allocates every per-index array for the given capacity and resets all entries to their defaults
   * (-1 for most attributes, empty names, level 1, not alive, slot tables filled with -1).
   */
  public void allocate(int size)
  {
    nextIndex = new short[size];
    names = new String[size];
    state = new short[size];
    kind = new byte[size];
    level = new byte[size];
    timer = new int[size];
    flags = new byte[size];
    groupId = new short[size];
    owner = new short[size];
    cells = new short[size][];
    pathsA = new int[size][];
    pathsB = new int[size][];
    hitPoints = new short[size];
    attackPower = new short[size];
    defense = new short[size];
    speed = new short[size];
    range = new short[size];
    cooldown = new short[size];
    priority = new short[size];
    frameIndex = new short[size];
    animStart = new short[size];
    animEnd = new short[size];
    posX = new short[size];
    posY = new short[size];
    targetX = new short[size];
    targetY = new short[size];
    velocityX = new short[size];
    velocityY = new short[size];
    width = new short[size];
    height = new short[size];
    spriteId = new short[size];
    layer = new short[size];
    parentIndex = new short[size];
    buffA = new short[size];
    buffB = new short[size];
    cost = new short[size];
    reward = new short[size];
    delay = new short[size];
    lifetime = new short[size];
    tint = new short[size];
    alive = new boolean[size];
    slotTable = new short[size][7];
    subCells = new short[size][];
    statsTable = new int[size][15];
    routes = new int[size][];
    childLists = new int[size][];

    int i = 0;
    int j = 0;
    for (i = 0; i < nextIndex.length; i++)  {
      // Each slot table has a fixed 7 entries, all set to -1 meaning empty.
      for (j = 0; j < slotTable[i].length; j++) slotTable[i][j] = (short)-1;

      nextIndex[i] = -1;
      names[i] = "";
      state[i] = -1;
      kind[i] = 0;
      // Level starts at 1, while kind, timer, flags and owner start at 0 and most others at -1.
      level[i] = 1;
      timer[i] = 0;
      flags[i] = (byte)0;
      groupId[i] = -1;
      owner[i] = 0;
      hitPoints[i] = -1;
      attackPower[i] = -1;
      defense[i] = -1;
      speed[i] = -1;
      range[i] = -1;
      cooldown[i] = -1;
      priority[i] = -1;
      frameIndex[i] = -1;
      animStart[i] = -1;
      animEnd[i] = -1;
      posX[i] = -1;
      posY[i] = -1;
      targetX[i] = -1;
      targetY[i] = -1;
      velocityX[i] = -1;
      velocityY[i] = -1;
      width[i] = -1;
      height[i] = -1;
      spriteId[i] = -1;
      layer[i] = -1;
      parentIndex[i] = -1;
      buffA[i] = -1;
      buffB[i] = -1;
      cost[i] = -1;
      reward[i] = -1;
      delay[i] = -1;
      lifetime[i] = -1;
      tint[i] = -1;
      alive[i] = false;
    }
  }

  /**
   * Packs 13 attribute values of the given entry into a new array.
   */
  public short[] snapshot(int idx)
  {
    short[] result = new short[13];
    result[0] = attackPower[idx];
    result[1] = defense[idx];
    result[2] = speed[idx];
    result[3] = range[idx];
    result[4] = cooldown[idx];
    result[5] = height[idx];
    result[6] = spriteId[idx];
    result[7] = layer[idx];
    result[8] = parentIndex[idx];
    result[9] = buffA[idx];
    result[10] = buffB[idx];
    result[11] = cost[idx];
    result[12] = reward[idx];
    return result;
  }
}
