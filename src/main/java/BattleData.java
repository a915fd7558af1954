import java.util.Vector;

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
	public int slotCount = 5;
	public int chanCount = 2;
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
	int[] startTick;
	int[] endTick;
	int[] rate;
	int[] kind;
	int[] loops;
	int[] waitTime;
	int[] baseDelay;
	int[] gap;
	int[][] matrixA;
	int[][] matrixB;
	int[][] matrixC;
	int[][] matrixD;
	int[][] matrixE;
	int[] ownerId;
	int[] stepSize;
	int[] phase;
	int[] positions;
	int[] durations;
	int[] fades;
	int[] groupIds;
	int[] slotFlags;
	int[] counter;
	int[] hold;
	int[] links;
	int[] accum;
	int[] offsets;
	Vector[] channels;
	int activeIndex = -1;
	boolean enabled = true;
	boolean[] playing;
	int[] curve = null;
	Player player;
	int[] buffer;
	/**
	 * Must run before addEntry. Per-slot arrays hold slotCount + chanCount entries (7 by default),
	 * while channels and playing hold chanCount.
	 */
	public void init() {
		this.startTick = new int[this.slotCount + this.chanCount];
		this.endTick = new int[this.slotCount + this.chanCount];
		this.rate = new int[this.slotCount + this.chanCount];
		this.kind = new int[this.slotCount + this.chanCount];
		this.loops = new int[this.slotCount + this.chanCount];
		this.waitTime = new int[this.slotCount + this.chanCount];
		this.baseDelay = new int[this.slotCount + this.chanCount];
		this.gap = new int[this.slotCount + this.chanCount];
		this.ownerId = new int[this.slotCount + this.chanCount];
		this.stepSize = new int[this.slotCount + this.chanCount];
		this.phase = new int[this.slotCount + this.chanCount];
		this.positions = new int[this.slotCount + this.chanCount];
		this.durations = new int[this.slotCount + this.chanCount];
		this.fades = new int[this.slotCount + this.chanCount];
		this.groupIds = new int[this.slotCount + this.chanCount];
		this.slotFlags = new int[this.slotCount + this.chanCount];
		this.counter = new int[this.slotCount + this.chanCount];
		this.hold = new int[this.slotCount + this.chanCount];
		this.links = new int[this.slotCount + this.chanCount];
		this.accum = new int[this.slotCount + this.chanCount];
		this.offsets = new int[this.slotCount + this.chanCount];
		this.channels = new Vector[this.chanCount];
		this.playing = new boolean[this.chanCount];
		// ownerId -1 marks a free slot. stepSize, phase, positions, durations, fades, groupIds and
		// slotFlags start at 0.
		for (int idx = 0; idx < this.startTick.length; idx++) {
			this.startTick[idx] = -1;
			this.endTick[idx] = 99;
			this.rate[idx] = 1;
			this.kind[idx] = 0;
			this.loops[idx] = 3;
			this.waitTime[idx] = 0;
			// Staggered delays: slot 0 gets 20, slot 1 gets 40, and slot 6 gets 140.
			this.baseDelay[idx] = 20 + idx * 20;
			this.gap[idx] = 50;
			this.ownerId[idx] = -1;
			this.counter[idx] = 0;
			this.hold[idx] = 0;
			this.links[idx] = -1;
			this.accum[idx] = 0;
			this.offsets[idx] = 0;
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
	public void addEntry(int owner, int position, int duration, int group, int flags) {
		if (owner < 0) {
			return;
		}
		int slot = findFreeSlot();
		this.ownerId[slot] = owner;
		this.stepSize[slot] = 1;
		this.phase[slot] = 0;
		this.positions[slot] = position;
		if (duration > 0) {
			this.durations[slot] = duration;
		} else {
			this.durations[slot] = 1;
		}

		this.fades[slot] = 0;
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
			this.stepSize = this.copyArray(this.stepSize, this.newFilledArray(size));
			this.phase = this.copyArray(this.phase, this.newFilledArray(size));
			this.positions = this.copyArray(this.positions, this.newFilledArray(size));
			this.durations = this.copyArray(this.durations, this.newFilledArray(size));
			this.fades = this.copyArray(this.fades, this.newFilledArray(size));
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
