public class UnitStats
{
	public short attack,
	    defense,
	    speed,
	    range,
	
	    cost,
	    level,
	    hp,
	    mp,
	    exp,
	    gold,
	    armor;
}
