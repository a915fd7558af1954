import javax.microedition.lcdui.Image;

public final class SpriteData
{
  /**
   * Animation frame index
   */
  public short[] ids;

  public short[] order;

  /**
   * Bound x
   */
  public short[] boundX;

  /**
   * Bound y
   */
  public short[] boundY;

  /**
   * Bound w
   */
  public short[] boundW;

  /**
   * Bound h
   */
  public short[] boundH;

  public short[] depths;

  public short[] widths;

  public short[] heights;

  public int[] offsets;
  public int[] sizes;

  public Image[] images;

  public boolean[] needed;

  /**
   * Returns the frame stored for the given index.
   */
  public final short getFrame(int nIndex)
  {
    return ids[nIndex];
  }

  /**
   * Returns the flags stored for the given index.
   */
  public final short getFlags(int idx)
  {
    return order[idx];
  }

  /**
   * Returns the width of the picture at the given index.
   */
  public final short getWidth(int idx)
  {
    return widths[idx];
  }

  /**
   * Returns the height of the picture at the given index.
   */
  public final short getHeight(int idx)
  {
    return heights[idx];
  }

  /**
   * Returns a new array: x, y, x + w, y + h, 0 and the anchor value of the given index.
   */
  public final short[] getBounds(int index)
  {
    short[] result = new short[6];
    result[0] = boundX[index];
    result[1] = boundY[index];
    result[2] = (short)(result[0] + boundW[index]);
    result[3] = (short)(result[1] + boundH[index]);
    // Index 4 stays 0 and index 5 holds the anchor, matching the depth fields used when sorting.
    result[4] = 0;
    result[5] = depths[index];

    return result;
  }
}
