public final class EntityTable2
{		
 public Slot[] slots = null;

 short[] lives, types, xPositions;

 byte[]          states;
 short[]         ticks;
 byte[]          flags;

 public short[]  xs, ys, widths, heights, depths;
	
 class Slot
 {
     byte[]  kinds; 
     short[] refIds, valuesA, valuesB, valuesC, valuesD, valuesE, valuesF;
     boolean[] flags;	
     
     short minX = 0, minY = 0;
 }
	
 public final void allocateSlots( int length ) 
 {
   slots = new Slot[length]; 
  }
	
 public final void allocateSlot( int fN, int tN )
 {
	 slots[fN] = new Slot();
	 
	 slots[fN].kinds  = new byte[tN];	 
	 slots[fN].refIds  = new short[tN];
	 slots[fN].valuesA  = new short[tN];
	 slots[fN].valuesB  = new short[tN];
	 slots[fN].valuesC  = new short[tN];
	 slots[fN].valuesD  = new short[tN];
	 slots[fN].valuesE  = new short[tN];
	 slots[fN].valuesF  = new short[tN];
	 slots[fN].flags  = new boolean[tN];
 }	

 public final void clearSlot(int sN)
 {
	 slots[sN] = null;

	 xs[sN] = 0;
	 ys[sN] = 0;
	 widths[sN] = 0;
	 heights[sN] = 0;
	 depths[sN] = 0;
 }
 
 public final short getType( int tN ) 
 {
  return types[tN]; 
 }

  public final short getXPosition( int tN ) 
 {
  return xPositions[tN]; 
 }
 
   public final short getLevel( int tN ) 
 {
  return slots[tN].minX; 
 }
    public final short getSize( int tN ) 
 {
  return slots[tN].minY; 
 }
    
 public final short getKind( int tN ) 
 {
  return types[tN]; 
 }

 public final short getX( int tN ) 
 {
  return xPositions[tN]; 
 }

 public final short[] snapshot( int sN )
 {
   short[] ss = new short[6];
   int      iC = sN;
   ss[0] = xs[iC];
   ss[1] = ys[iC];
   ss[2] = (short)( ss[0] + widths[iC] );
   ss[3] = (short)( ss[1] + heights[iC] );
   ss[4] = 0;
   ss[5] = depths[iC];

   return ss;
 }
}
