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
	int[] ownerId;
	int[] summonTicks;
	int[] phase;
	int[] positions;
	int[] durations;
	int[] summonStep;
	int[] groupIds;
	int[] slotFlags;
	int[] usedLimit;
	int[] usedCount;
	int[] savedCursor;
	int[] actionLimit;
	int[] actionsUsed;
	Vector[] channels;
	int fadeMode = -1;
	boolean autoMode = true;
	boolean[] guarding;
	int[] curve = null;
	Player player;
	SpawnRequest pendingSpawn;
	int[] pendingIds;
	/**
	 * Must run before addEffect. Per-slot arrays hold enemyCount + enemyStart entries (7 by default),
	 * while channels and guarding hold enemyStart.
	 */
	public void init() {
		this.unitType = new int[this.enemyCount + this.enemyStart];
		this.unitImage = new int[this.enemyCount + this.enemyStart];
		this.imageStep = new int[this.enemyCount + this.enemyStart];
		this.restTicks = new int[this.enemyCount + this.enemyStart];
		this.maxStep = new int[this.enemyCount + this.enemyStart];
		this.step = new int[this.enemyCount + this.enemyStart];
		this.layoutX = new int[this.enemyCount + this.enemyStart];
		this.layoutY = new int[this.enemyCount + this.enemyStart];
		this.ownerId = new int[this.enemyCount + this.enemyStart];
		this.summonTicks = new int[this.enemyCount + this.enemyStart];
		this.phase = new int[this.enemyCount + this.enemyStart];
		this.positions = new int[this.enemyCount + this.enemyStart];
		this.durations = new int[this.enemyCount + this.enemyStart];
		this.summonStep = new int[this.enemyCount + this.enemyStart];
		this.groupIds = new int[this.enemyCount + this.enemyStart];
		this.slotFlags = new int[this.enemyCount + this.enemyStart];
		this.usedLimit = new int[this.enemyCount + this.enemyStart];
		this.usedCount = new int[this.enemyCount + this.enemyStart];
		this.savedCursor = new int[this.enemyCount + this.enemyStart];
		this.actionLimit = new int[this.enemyCount + this.enemyStart];
		this.actionsUsed = new int[this.enemyCount + this.enemyStart];
		this.channels = new Vector[this.enemyStart];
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
			// Staggered delays: slot 0 gets 20, slot 1 gets 40, and slot 6 gets 140.
			this.layoutX[idx] = 20 + idx * 20;
			this.layoutY[idx] = 50;
			this.ownerId[idx] = -1;
			this.usedLimit[idx] = 0;
			this.usedCount[idx] = 0;
			this.savedCursor[idx] = -1;
			this.actionLimit[idx] = 0;
			this.actionsUsed[idx] = 0;
			if (idx < this.channels.length) {
				this.channels[idx] = new Vector();
			}
		}
		this.limit = 99;
		this.maxValue = 99;
		this.curve = new int[100];
		// Flat up to index 48, then grows quadratically
		for (int idx = 0; idx < this.curve.length; idx++) {
			if (idx >= 49) {
				// Index 49 gives 100, index 50 gives 200 and index 99 gives 100 + 50*51*50 =
				// 127600.
				this.curve[idx] = 100 + 50 * (idx + 1 - 49) * (idx + 1 - 50);
			} else {
				this.curve[idx] = 1;
			}
		}
	}

	/**
	 * A negative owner is ignored, because -1 would read as a free slot. A duration of 0 or less
	 * is stored as 1.
	 */
	public void addEffect(int owner, int position, int duration, int group, int flags) {
		if (owner < 0) {
			return;
		}
		int slot = findFreeSlot();
		this.ownerId[slot] = owner;
		this.summonTicks[slot] = 1;
		this.phase[slot] = 0;
		this.positions[slot] = position;
		if (duration > 0) {
			this.durations[slot] = duration;
		} else {
			this.durations[slot] = 1;
		}

		this.summonStep[slot] = 0;
		this.groupIds[slot] = group;
		this.slotFlags[slot] = flags;
	}

	/**
	 * When every slot is taken, grows by one and recurses, so the new slot is the old length.
	 */
	public int findFreeSlot() {
		for (int idx = 0; idx < this.ownerId.length; idx++) {
			if (this.ownerId[idx] == -1) {
				return idx;
			}
		}
		this.growSlots(this.ownerId.length + 1);
		return this.findFreeSlot();
	}

	/**
	 * Extends only these eight arrays, and only when size is larger. New entries read -1, which
	 * marks them free.
	 */
	public void growSlots(int size) {
		if (size > this.ownerId.length) {
			this.ownerId = this.copyArray(this.ownerId, this.newFilledArray(size));
			this.summonTicks = this.copyArray(this.summonTicks, this.newFilledArray(size));
			this.phase = this.copyArray(this.phase, this.newFilledArray(size));
			this.positions = this.copyArray(this.positions, this.newFilledArray(size));
			this.durations = this.copyArray(this.durations, this.newFilledArray(size));
			this.summonStep = this.copyArray(this.summonStep, this.newFilledArray(size));
			this.groupIds = this.copyArray(this.groupIds, this.newFilledArray(size));
			this.slotFlags = this.copyArray(this.slotFlags, this.newFilledArray(size));
		}
	}

	private int[] newFilledArray(int size) {
		int[] filler = new int[size];
		this.fillArray(filler, -1);
		return filler;
	}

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
	 * dst must be at least as long as src. Entries past src keep their values.
	 */
	public int[] copyArray(int[] src, int[] dst) {
		for (int idx = 0; idx < src.length; idx++) {
			dst[idx] = src[idx];
		}
		return dst;
	}
}
