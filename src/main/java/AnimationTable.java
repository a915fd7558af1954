/**
 * Keeps animations as arrays indexed by animation number, each Slot listing parts tagged with a
 * frame number, picture id, source rectangle, offset and mirror flag. allocateSlots must run
 * before allocateSlot fills an index. GameState.drawAnimFrame draws the parts whose frame matches
 * and skips null slots. clearSlot drops a slot and zeroes its box, which snapshot returns as
 * corners.
 */
public final class AnimationTable
{		
 public Slot[] slots = null;

 short[] ids, spriteWidths, spriteHeights;

 byte[]          frameCounts;
 short[]         frameDelays;
 byte[]          loopLimits;

 public short[]  xs, ys, widths, heights, depths;
	
 class Slot
 {
     /**
      * The eight part arrays share one index and the length partCount.
      */
     byte[]  frames; 
     short[] imageIds, offsetXs, offsetYs, srcXs, srcYs, srcWidths, srcHeights;
     boolean[] mirrored;	
     
     short minX = 0, minY = 0;
 }
	
 public final void allocateSlots( int length ) 
 {
   slots = new Slot[length]; 
  }
	
 public final void allocateSlot( int index, int partCount )
 {
	 slots[index] = new Slot();
	 
	 slots[index].frames  = new byte[partCount];	 
	 slots[index].imageIds  = new short[partCount];
	 slots[index].offsetXs  = new short[partCount];
	 slots[index].offsetYs  = new short[partCount];
	 slots[index].srcXs  = new short[partCount];
	 slots[index].srcYs  = new short[partCount];
	 slots[index].srcWidths  = new short[partCount];
	 slots[index].srcHeights  = new short[partCount];
	 slots[index].mirrored  = new boolean[partCount];
 }	

 public final void clearSlot(int sN)
 {
	 // drawAnimFrame treats a null slot as not loaded and draws nothing.
	 slots[sN] = null;

	 xs[sN] = 0;
	 ys[sN] = 0;
	 widths[sN] = 0;
	 heights[sN] = 0;
	 depths[sN] = 0;
 }
 
 public final short getSpriteWidth( int tN ) 
 {
  return spriteWidths[tN]; 
 }

  public final short getSpriteHeight( int tN ) 
 {
  return spriteHeights[tN]; 
 }
 
   public final short getMinX( int tN ) 
 {
  return slots[tN].minX; 
 }
    public final short getMinY( int tN ) 
 {
  return slots[tN].minY; 
 }
    
 public final short getKind( int tN ) 
 {
  return spriteWidths[tN]; 
 }

 public final short getX( int tN ) 
 {
  return spriteHeights[tN]; 
 }

 public final short[] snapshot( int index )
 {
   short[] ss = new short[6];
   ss[0] = xs[index];
   ss[1] = ys[index];
   // Far corner is origin plus size, e.g. x 10 and width 30 give 40; the sum is cut to short.
   ss[2] = (short)( ss[0] + widths[index] );
   ss[3] = (short)( ss[1] + heights[index] );
   ss[4] = 0;
   ss[5] = depths[index];

   return ss;
 }
}
