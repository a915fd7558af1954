/**
 * Plain holder of eleven short fields, with no behavior of its own.
 */
public class UnitStats
{
	public short mapId,
	    rate,
	    x,
	    y,
	
	    z,
	    level,
	    width,
	    height,
	    unitId,
	    minCount,
	    maxCount;
}
