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
     byte[]  alive; 
     short[] hpValues, maxHpValues, attackValues, defenseValues, speedValues, rangeValues, costValues;
     boolean[] visible;	
     
     short level = 0, size = 0;
 }
	
 public final void allocateSlots( int length ) 
 {
   slots = new Slot[length]; 
  }
	
 public final void allocateSlot( int fN, int tN )
 {
	 slots[fN] = new Slot();
	 
	 slots[fN].alive  = new byte[tN];	 
	 slots[fN].hpValues  = new short[tN];
	 slots[fN].maxHpValues  = new short[tN];
	 slots[fN].attackValues  = new short[tN];
	 slots[fN].defenseValues  = new short[tN];
	 slots[fN].speedValues  = new short[tN];
	 slots[fN].rangeValues  = new short[tN];
	 slots[fN].costValues  = new short[tN];
	 slots[fN].visible  = new boolean[tN];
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
  return slots[tN].level; 
 }
    public final short getSize( int tN ) 
 {
  return slots[tN].size; 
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
