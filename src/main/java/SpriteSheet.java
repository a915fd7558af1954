/*
 * Holds data for one sheet: frame ids, offsets and sizes for 26 letter slots, display strings,
 * parallel xs, ys and sizes arrays sized by the constructor, and byte constants used as indexes.
 * Only the length constructor allocates the parallel arrays; with the no-argument constructor they
 * stay null.
 */
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	public int             index;
	public String          label   = "";
	
	/**
	 * Each of the 26 entries is queued as an id to load during the splash stage.
	 */
	public int[]           letterFrames = new int[26];
	public int[]           letterOffsets = new int[26]; 
	public int[]           letterSizes = new int[26];
	
	int                    lineSpacing = 7;			

	/**
	 * Values 18 to 22 have no constant in this set.
	 */
	static final byte      ITEM_KIND_0 = 0,
	                       ITEM_KIND_1 = 1,
	                       ITEM_KIND_2 = 2,
						   ITEM_KIND_3 = 3,
					       ITEM_KIND_4 = 4,
	                       ITEM_KIND_5 = 5,
						   ITEM_KIND_6 = 6,
                           ITEM_KIND_7 = 7,
	                       ITEM_KIND_8 = 8,
	                       ITEM_KIND_9 = 9,
	                       ITEM_KIND_10 = 10,
	                       ITEM_KIND_11 = 11,
						   ITEM_KIND_12 = 12,
						   ITEM_KIND_13 = 13,
						   ITEM_KIND_14 = 14,
	                       ITEM_KIND_15 = 15,
	                       ITEM_KIND_16 = 16,
	                       ITEM_KIND_17 = 17,
	                       ITEM_KIND_23 = 23,
						   ITEM_KIND_24 = 24,
	                       ITEM_KIND_25 = 25;
	
	public String          title         = "";
	public String          heading       = "";
	public String          body          = "";
	public String          note          = "";
										  
	/**
	 * options has four entries, so these four values are all in range as its indexes.
	 */
	static final byte      PANEL_0   = 0,
	                       PANEL_1  = 1,
	                       PANEL_2  = 2,
	                       PANEL_3  = 3;
	
	public String[]        options         = new String[4];
	
	/**
	 * Two values, both in range as indexes of pair.
	 */
	static final byte      SLOT_0   = 0,
	                       SLOT_1  = 1;
	
	public String[]        pair                   = new String[2];
	
	public String          caption                 = "";
	
	/**
	 * Tip text read from /Tips for the loading screen
	 */
	public String          tipText                  = "";
	
	/**
	 * Allocated together with the same length; null until the length constructor runs.
	 */
	public int[]           xs            = null,
	                       ys            = null; 
	
	public int[]           sizes         = null;
	
	/**
	 * OP_0 to OP_73 give 74 indexes, so xs, ys and sizes need a length of at least 74 for every
	 * one of them to be in range; SplashUpdater reads xs at OP_68.
	 */
	static final byte      OP_0   = 0,
	                       OP_1   = 1,
	                       OP_2   = 2,
	                       OP_3   = 3,
	                       OP_4   = 4,
	                       OP_5   = 5,
	                       OP_6   = 6,
	                       OP_7   = 7,
	                       OP_8   = 8,
	                       OP_9   = 9,
	                       OP_10  = 10,
	                       OP_11  = 11,
	                       OP_12  = 12,
	                       OP_13  = 13,
	                       OP_14  = 14,
	                       OP_15  = 15,
	                       OP_16  = 16,
	                       OP_17  = 17,
	                       OP_18  = 18,
	                       OP_19  = 19,
	                       OP_20  = 20,
	                       OP_21  = 21,
	                       OP_22  = 22,
	                       OP_23  = 23,
	                       OP_24  = 24,
	                       OP_25  = 25,
						   OP_26  = 26,
	                       OP_27  = 27,
	                       OP_28  = 28,
	                       OP_29  = 29,
	                       OP_30  = 30,
	                       OP_31  = 31,
	                       OP_32  = 32,
	                       OP_33  = 33,
	                       OP_34  = 34,
	                       OP_35  = 35,
	                       OP_36  = 36,
	                       OP_37  = 37,
	                       OP_38  = 38,
	                       OP_39  = 39,
	                       OP_40  = 40,
	                       OP_41  = 41,
	                       OP_42  = 42,
	                       OP_43  = 43,
	                       OP_44  = 44,
	                       OP_45  = 45,
	                       OP_46  = 46,
	                       OP_47  = 47,
	                       OP_48  = 48,
	                       OP_49  = 49,
	                       OP_50  = 50,
	                       OP_51  = 51,
	                       OP_52  = 52,
	                       OP_53  = 53,
	                       OP_54  = 54,
	                       OP_55  = 55,
	                       OP_56  = 56,
	                       OP_57  = 57,
	                       OP_58  = 58,
	                       OP_59  = 59,
	                       OP_60  = 60,
	                       OP_61  = 61,
	                       OP_62  = 62,
	                       OP_63  = 63,
	                       OP_64  = 64,
	                       OP_65  = 65,
	                       OP_66  = 66,
					       OP_67  = 67,
	                       OP_68  = 68,
	                       OP_69  = 69,
	                       OP_70  = 70,
	                       OP_71  = 71,
						   OP_72  = 72,
                           OP_73  = 73;
	
	Image image;
	
	/**
	 * Leaves xs, ys and sizes null, so any use of them needs the length constructor.
	 */
	public SpriteSheet(){};
	/**
	 * Allocates the three parallel arrays with length entries each, all zero.
	 */
	public SpriteSheet(int length) 
	{
		xs         = new int[length];
		ys         = new int[length];
		sizes      = new int[length];
	}
}
