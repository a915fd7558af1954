/*
 * Holds the mutable state of one battle: per-slot animation, layout and counter arrays, a pool of
 * effect slots, and a 100-entry experience curve. init must run first, because it allocates every
 * per-slot array from enemyCount and enemyStart and fills in their defaults. addEffect then claims
 * an effect slot through findFreeSlot, which scans effectImage for -1 and, when no slot is free,
 * calls growSlots to lengthen the eight effect arrays by one. The remaining public fields carry no
 * logic in this class.
 */
import java.util.Vector;

import javax.microedition.media.Player;

public final class BattleData {
	String[] names = null;
	int[][] table = null;
	static final int SLOT_0 = 0;
	static final int SLOT_1 = 1;
	static final int SLOT_2 = 2;
	static final int SLOT_3 = 3;
	static final int SLOT_4 = 4;
	static final int SLOT_5 = 5;
	static final int SLOT_6 = 6;
	static final int SLOT_7 = 7;
	static final int SLOT_8 = 8;
	static final int SLOT_9 = 9;
	static final int SLOT_10 = 10;
	static final int SLOT_11 = 11;
	static final int SLOT_12 = 12;
	static final int SLOT_13 = 13;
	static final int SLOT_14 = 14;
	static final byte KIND_0 = 0;
	static final byte KIND_1 = 1;
	static final byte KIND_2 = 2;
	static final byte KIND_3 = 3;
	static final byte KIND_4 = 4;
	static final byte KIND_5 = 5;
	static final byte KIND_6 = 6;
	static final byte KIND_7 = 7;
	static final byte KIND_8 = 8;
	static final byte KIND_9 = 9;
	static final byte KIND_10 = 10;
	static final byte KIND_11 = 11;
	static final byte KIND_12 = 12;
	static final byte KIND_13 = 13;
	public int forcedLevel;
	public String label;
	public int targetSlot = -1;
	public int lastSlot = -1;
	public int sourceSlot = -1;
	public int prevSlot = -1;
	public int nextSlot = -1;
	public int rootSlot = -1;
	public int count = 0;
	public int cursor = -1;
	public Vector pendingEvents = new Vector();
	public Vector queue = new Vector();
	/**
	 * init reads these two when sizing its arrays, so changing either after init leaves the
	 * existing arrays at their old length.
	 */
	public int enemyCount = 5;
	public int enemyStart = 2;
	public int timeLeft;
	public int duration;
	public int volume;
	public int pitch;
	public int priority;
	public int loopCount;
	public int delay;
	public int limit;
	public int maxValue;
	public int fadeTime;
	public int elapsed;
	public int stateCode;
	public int flags;
	public int tempo;
	int[] unitType;
	int[] unitImage;
	int[] imageStep;
	int[] restTicks;
	int[] maxStep;
	int[] step;
	int[] layoutX;
	int[] layoutY;
	int[][] buffRows;
	int[][] statusTimers;
	int[][] statusValues;
	int[][] curStats;
	int[][] baseStats;
	int[] effectImage;
	int[] effectImageStep;
	int[] effectPlays;
	int[] effectRestTicks;
	int[] effectMaxStep;
	int[] effectStep;
	int[] effectX;
	int[] effectY;
	int[] skillUseLimit;
	int[] skillUses;
	int[] savedCursor;
	int[] attackLimit;
	int[] attacksUsed;
	Vector[] learnedSkills;
	int fadeMode = -1;
	boolean escapeAllowed = true;
	boolean[] guarding;
	/**
	 * Stays null until init builds it with 100 entries, indexed 0 to 99.
	 */
	int[] expCurve = null;
	Player player;
	SpawnRequest pendingSpawn;
	int[] skillList;
	/**
	 * Must run before addEffect. Per-slot arrays hold enemyCount + enemyStart entries (7 by default),
	 * while channels and guarding hold enemyStart.
	 */
	public void init() {
		// Every array is allocated fresh, so calling init again discards all unit and effect
		// state, including any slots added by growSlots.
		this.unitType = new int[this.enemyCount + this.enemyStart];
		this.unitImage = new int[this.enemyCount + this.enemyStart];
		this.imageStep = new int[this.enemyCount + this.enemyStart];
		this.restTicks = new int[this.enemyCount + this.enemyStart];
		this.maxStep = new int[this.enemyCount + this.enemyStart];
		this.step = new int[this.enemyCount + this.enemyStart];
		this.layoutX = new int[this.enemyCount + this.enemyStart];
		this.layoutY = new int[this.enemyCount + this.enemyStart];
		this.effectImage = new int[this.enemyCount + this.enemyStart];
		this.effectImageStep = new int[this.enemyCount + this.enemyStart];
		this.effectPlays = new int[this.enemyCount + this.enemyStart];
		this.effectRestTicks = new int[this.enemyCount + this.enemyStart];
		this.effectMaxStep = new int[this.enemyCount + this.enemyStart];
		this.effectStep = new int[this.enemyCount + this.enemyStart];
		this.effectX = new int[this.enemyCount + this.enemyStart];
		this.effectY = new int[this.enemyCount + this.enemyStart];
		this.skillUseLimit = new int[this.enemyCount + this.enemyStart];
		this.skillUses = new int[this.enemyCount + this.enemyStart];
		this.savedCursor = new int[this.enemyCount + this.enemyStart];
		this.attackLimit = new int[this.enemyCount + this.enemyStart];
		this.attacksUsed = new int[this.enemyCount + this.enemyStart];
		this.learnedSkills = new Vector[this.enemyStart];
		this.guarding = new boolean[this.enemyStart];
		// ownerId -1 marks a free slot. summonTicks, phase, positions, durations, summonStep, groupIds and
		// slotFlags start at 0.
		for (int idx = 0; idx < this.unitType.length; idx++) {
			this.unitType[idx] = -1;
			this.unitImage[idx] = 99;
			this.imageStep[idx] = 1;
			this.restTicks[idx] = 0;
			this.maxStep[idx] = 3;
			this.step[idx] = 0;
			// Staggered x positions: slot 0 gets 20, slot 1 gets 40, and slot 6 gets 140.
			this.layoutX[idx] = 20 + idx * 20;
			this.layoutY[idx] = 50;
			// -1 is the free marker findFreeSlot looks for, so every effect slot starts free; the
			// other effect arrays keep their 0 defaults until addEffect writes them.
			this.effectImage[idx] = -1;
			this.skillUseLimit[idx] = 0;
			this.skillUses[idx] = 0;
			this.savedCursor[idx] = -1;
			this.attackLimit[idx] = 0;
			this.attacksUsed[idx] = 0;
			if (idx < this.learnedSkills.length) {
				this.learnedSkills[idx] = new Vector();
			}
		}
		this.limit = 99;
		this.maxValue = 99;
		this.expCurve = new int[100];
		// Flat up to index 48, then grows quadratically
		for (int idx = 0; idx < this.expCurve.length; idx++) {
			if (idx >= 49) {
				// Index 49 gives 100 + 50*1*0 = 100, index 50 gives 100 + 50*2*1 = 200, and index
				// 99 gives 100 + 50*51*50 = 127600, well inside int range.
				this.expCurve[idx] = 100 + 50 * (idx + 1 - 49) * (idx + 1 - 50);
			} else {
				this.expCurve[idx] = 1;
			}
		}
	}

	/**
	 * A negative image is ignored, because -1 would read as a free slot. A hold of 0 or less
	 * is stored as 1.
	 */
	public void addEffect(int image, int startDelay, int hold, int x, int y) {
		if (image < 0) {
			return;
		}
		// This call may replace the effect arrays with longer ones, so the writes below must go
		// through the fields; a local copy of an array taken before this call could be the old
		// one.
		int slot = findFreeSlot();
		this.effectImage[slot] = image;
		this.effectImageStep[slot] = 1;
		this.effectPlays[slot] = 0;
		// startDelay is stored as given, with no check on its sign.
		this.effectRestTicks[slot] = startDelay;
		if (hold > 0) {
			this.effectMaxStep[slot] = hold;
		} else {
			this.effectMaxStep[slot] = 1;
		}

		this.effectStep[slot] = 0;
		this.effectX[slot] = x;
		this.effectY[slot] = y;
	}

	/**
	 * Returns the lowest index whose effectImage is -1. With all seven default slots taken,
	 * growSlots(8) adds one -1 entry and the recursive call returns 7, so the recursion ends after
	 * one step. Requires init to have run, or effectImage is null.
	 */
	public int findFreeSlot() {
		for (int idx = 0; idx < this.effectImage.length; idx++) {
			if (this.effectImage[idx] == -1) {
				return idx;
			}
		}
		this.growSlots(this.effectImage.length + 1);
		return this.findFreeSlot();
	}

	/**
	 * Only ever lengthens: a size not above the current length is ignored. Each of the eight
	 * effect arrays is copied into a new array of that size pre-filled with -1, so existing slots
	 * keep their values and the added ones read as free; the per-unit arrays from init keep their
	 * length.
	 */
	public void growSlots(int size) {
		if (size > this.effectImage.length) {
			// copyArray writes the old values into the front of the new array, which fits because
			// size exceeds the old length.
			this.effectImage = this.copyArray(this.effectImage, this.newFilledArray(size));
			this.effectImageStep = this.copyArray(this.effectImageStep, this.newFilledArray(size));
			this.effectPlays = this.copyArray(this.effectPlays, this.newFilledArray(size));
			this.effectRestTicks = this.copyArray(this.effectRestTicks, this.newFilledArray(size));
			this.effectMaxStep = this.copyArray(this.effectMaxStep, this.newFilledArray(size));
			this.effectStep = this.copyArray(this.effectStep, this.newFilledArray(size));
			this.effectX = this.copyArray(this.effectX, this.newFilledArray(size));
			this.effectY = this.copyArray(this.effectY, this.newFilledArray(size));
		}
	}

	private int[] newFilledArray(int size) {
		int[] filler = new int[size];
		this.fillArray(filler, -1);
		return filler;
	}

	/**
	 * Returns -1 when parsing fails, including for null or non-numeric text, so a failure cannot
	 * be told apart from the text "-1".
	 */
	public int safeParseInt(String text) {
		int value = -1;
		try {
			value = Integer.parseInt(text);
		} catch (Exception e) {
		}
		return value;
	}

	public void fillArray(int[] values, int value) {
		for (int idx = 0; idx < values.length; idx++) {
			values[idx] = value;
		}
	}

	/**
	 * Copies src into the first src.length positions of dst and returns dst so the call can be
	 * assigned directly; a dst shorter than src throws ArrayIndexOutOfBoundsException.
	 */
	public int[] copyArray(int[] src, int[] dst) {
		for (int idx = 0; idx < src.length; idx++) {
			dst[idx] = src[idx];
		}
		return dst;
	}
}
