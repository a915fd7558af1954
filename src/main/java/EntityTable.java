/**
 * Holds per-entity attributes as parallel arrays, where one entity is the same index in every
 * array. allocate must run before any other use: it creates every array with the given capacity
 * and resets each index to its defaults. snapshot then copies thirteen of those arrays at one
 * index into a fresh array. No method checks an index against the capacity.
 */
public class EntityTable
{
  // attributes
  short[] nextIndex;
  String[] names;
  short[] profession;
  byte[] kind;
  byte[] level;
  int[] timer;
  byte[] flags;
  short[] groupId;
  short[] dropCount;
  /**
   * dropItems, dropAmounts and dropChances get one inner array per entity, but allocate leaves
   * every inner array null until something assigns it, whatever dropCount says.
   */
  short[][] dropItems;
  int[][] dropAmounts;
  int[][] dropChances;
  short[] hitPoints;
  short[] currentAnim;
  short[] standUp;
  short[] standDown;
  short[] standLeft;
  short[] standRight;
  short[] priority;
  short[] frameIndex;
  short[] animStart;
  short[] idleImage;
  short[] attackImage;
  short[] castImage;
  short[] hurtImage;
  short[] deathImage;
  short[] velocityX;
  short[] velocityY;
  short[] width;
  short[] walkUp;
  short[] walkDown;
  short[] walkLeft;
  short[] walkRight;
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
    profession = new short[size];
    kind = new byte[size];
    level = new byte[size];
    timer = new int[size];
    flags = new byte[size];
    groupId = new short[size];
    dropCount = new short[size];
    dropItems = new short[size][];
    dropAmounts = new int[size][];
    dropChances = new int[size][];
    hitPoints = new short[size];
    currentAnim = new short[size];
    standUp = new short[size];
    standDown = new short[size];
    standLeft = new short[size];
    standRight = new short[size];
    priority = new short[size];
    frameIndex = new short[size];
    animStart = new short[size];
    idleImage = new short[size];
    attackImage = new short[size];
    castImage = new short[size];
    hurtImage = new short[size];
    deathImage = new short[size];
    velocityX = new short[size];
    velocityY = new short[size];
    width = new short[size];
    walkUp = new short[size];
    walkDown = new short[size];
    walkLeft = new short[size];
    walkRight = new short[size];
    buffA = new short[size];
    buffB = new short[size];
    cost = new short[size];
    reward = new short[size];
    delay = new short[size];
    lifetime = new short[size];
    tint = new short[size];
    alive = new boolean[size];
    // Each slotTable row is seven shorts that the loop below sets to -1. subCells, routes and
    // childLists, like the drop arrays, keep null rows after allocate.
    slotTable = new short[size][7];
    subCells = new short[size][];
    // The fifteen ints per statsTable row are never touched by the reset loop, so they stay at
    // Java's default of 0.
    statsTable = new int[size][15];
    routes = new int[size][];
    childLists = new int[size][];

    int i = 0;
    int j = 0;
    // The bound comes from nextIndex, whose length is size like every other array, so each index
    // from 0 to size - 1 is reset. A size of 0 gives empty arrays and the loop never runs. A
    // negative size throws NegativeArraySizeException at the first allocation.
    for (i = 0; i < nextIndex.length; i++)  {
      for (j = 0; j < slotTable[i].length; j++) slotTable[i][j] = -1;

      nextIndex[i] = -1;
      names[i] = "";
      profession[i] = -1;
      kind[i] = 0;
      // Level starts at 1, while kind, timer, flags and dropCount start at 0 and most others at -1.
      level[i] = 1;
      timer[i] = 0;
      flags[i] = 0;
      groupId[i] = -1;
      dropCount[i] = 0;
      hitPoints[i] = -1;
      currentAnim[i] = -1;
      standUp[i] = -1;
      standDown[i] = -1;
      standLeft[i] = -1;
      standRight[i] = -1;
      priority[i] = -1;
      frameIndex[i] = -1;
      animStart[i] = -1;
      idleImage[i] = -1;
      attackImage[i] = -1;
      castImage[i] = -1;
      hurtImage[i] = -1;
      deathImage[i] = -1;
      velocityX[i] = -1;
      velocityY[i] = -1;
      width[i] = -1;
      walkUp[i] = -1;
      walkDown[i] = -1;
      walkLeft[i] = -1;
      walkRight[i] = -1;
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
    // Positions are fixed: 0 current animation, 1 to 4 stand up, down, left, right, 5 to 8 walk
    // up, down, left, right, 9 and 10 buffA and buffB, 11 cost, 12 reward. For an entry fresh from
    // allocate every element is -1.
    short[] result = new short[13];
    result[0] = currentAnim[idx];
    result[1] = standUp[idx];
    result[2] = standDown[idx];
    result[3] = standLeft[idx];
    result[4] = standRight[idx];
    result[5] = walkUp[idx];
    result[6] = walkDown[idx];
    result[7] = walkLeft[idx];
    result[8] = walkRight[idx];
    result[9] = buffA[idx];
    result[10] = buffB[idx];
    result[11] = cost[idx];
    result[12] = reward[idx];
    return result;
  }
}
