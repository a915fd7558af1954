/**
 * Parallel per-slot arrays; one slot index addresses the same entry in every array, so allocate
 * sizes them all alike and copyEntry moves every one of them.
 */
public class SpriteTable {
    public short nullIndex = -1;
    public short jumpIndex = -1;
    public short count = 0;
    public short[] itemIds;
    public byte[] kinds;
    public short[] originX;
    public short[] originY;
    public short[] sizes;
    public byte[] depths;
    public short[] refs;
    public byte[] groups;
    boolean[] active;
    boolean[] dirty;
    byte[] frames;
    short[][] cells;
    short[][] pieces;
    short[] anchors;
    int[] scores;
    short[] codes;

    public void allocate(int size){
        itemIds=new short[size];
        kinds=new byte[size];
        originX=new short[size];
        originY=new short[size];
        sizes =new short[size];
        depths =new byte[size];
        refs =new short[size];
        groups =new byte[size];
        frames =new byte[size];
        active =new boolean[size];
        cells =new short[size][];
        pieces =new short[size][];
        dirty =new boolean[size];
        anchors =new short[size];
        scores =new int[size];
        codes =new short[size];
    }

    /**
     * Copies cells and pieces by reference, so after this src and dst share the same cached box
     * arrays until one of them is reloaded.
     */
    public void copyEntry(int src, int dst){
        itemIds[dst] = itemIds[src];
        kinds[dst] = kinds[src];
        originX[dst] = originX[src];
        originY[dst] = originY[src];
        sizes[dst] = sizes[src];
        depths[dst] = depths[src];
        refs[dst] = refs[src];
        groups[dst] = groups[src];
        frames[dst] = frames[src];
        active[dst] = active[src];
        cells[dst] = cells[src];
        pieces[dst] = pieces[src];
        dirty[dst] = dirty[src];
        anchors[dst] = anchors[src];
        scores[dst] = scores[src];
        codes[dst] = codes[src];
    }

    // Kind 1 refers to an image, kind 2 to an animation, kind 3 to an object mapped to an animation.
    public int lookupPrimary(GameScreen state, int index){
        short result = 0;
        int slot = index;
        short ref = refs[slot];
        switch (kinds[slot]) {
            case 1:
                result = state.images.getWidth(ref);
                break;
            case 2:
                result = state.animations.getType(ref);
                break;
            case 3:
                short id = state.objects.animationIds[ref];
                result = state.animations.getType(id);
                break;
        }
        return result;
    }

    /**
     * Same kind dispatch as lookupPrimary; unknown kinds give 0.
     */
    public int lookupSecondary(GameScreen state, int index){
        short result = 0;
        int slot = index;
        short ref = refs[slot];
        switch (kinds[slot]) {
            case 1:
                result = state.images.getHeight(ref);
                break;
            case 2:
                result = state.animations.getXPosition(ref);
                break;
            case 3:
                short id = state.objects.animationIds[ref];
                result = state.animations.getXPosition(id);
                break;
        }
        return result;
    }

    /**
     * Kind 1 returns the image width here, the same value lookupPrimary gives for kind 1.
     */
    public int lookupTertiary(GameScreen state, int index){
        short result = 0;
        int slot = index;
        short ref = refs[slot];
        switch (kinds[slot]) {
            case 1:
                result = state.images.getWidth(ref);
                break;
            case 2:
                result = state.animations.getLevel(ref);
                break;
            case 3:
                short id = state.objects.animationIds[ref];
                result = state.animations.getLevel(id);
                break;
        }
        return result;
    }

    /**
     * Kind 1 returns the image height, matching lookupSecondary for kind 1.
     */
    public int lookupQuaternary(GameScreen state, int index){
        short result = 0;
        int slot = index;
        short ref = refs[slot];
        switch (kinds[slot]) {
            case 1:
                result = state.images.getHeight(ref);
                break;
            case 2:
                result = state.animations.getSize(ref);
                break;
            case 3:
                short id = state.objects.animationIds[ref];
                result = state.animations.getSize(id);
                break;
        }
        return result;
    }


    /**
     * Fills only entries 2, 3 and 5; entries 0, 1 and 4 stay 0. An unknown kind still caches an
     * all-zero array, so the slot is never loaded again.
     */
    public void loadBounds(GameScreen state, int index){
        short[] bounds = new short[6];
        short ref = refs[index];
        switch (kinds[index]) {
            case 1: {
                short id = ref;
                bounds[2] = state.images.widths[id];
                bounds[3] = state.images.heights[id];
                bounds[5] = state.images.modes[id];
                break;
            }
            case 2: {
                short id = ref;
                bounds[2] = state.animations.widths[id];
                bounds[3] = state.animations.heights[id];
                bounds[5] = state.animations.modes[id];
                break;
            }
            case 3: {
                short id = state.objects.animationIds[ref];
                bounds[2] = state.animations.widths[id];
                bounds[3] = state.animations.heights[id];
                bounds[5] = state.animations.modes[id];
                break;
            }
        }
        cells[index] = bounds;
    }

    /**
     * Returns null for a negative index; otherwise loads the box on first use and shifts it by the
     * slot origin.
     */
    public int[] computeBounds(GameScreen state, int index){
        if(index < 0){
            return null;
        }
        int slot = index;
        if (slot < 0) {
            return null;
        }
        if (cells[slot] == null) {
            loadBounds(state, slot);
        }
        int[] bounds = new int[6];
        bounds[0] = cells[slot][0] + originX[slot];
        // Y values are lifted by sizes[slot], e.g. cell y 10, originY 100, size 20 gives 90.
        bounds[1] = cells[slot][1] + originY[slot] - sizes[slot];
        bounds[2] = cells[slot][2] + originX[slot];
        bounds[3] = cells[slot][3] + originY[slot] - sizes[slot];
        // Entry 4 is offset by the size rather than an origin; entry 5 is passed through
        // unchanged.
        bounds[4] = cells[slot][4] + sizes[slot];
        bounds[5] = cells[slot][5];
        return bounds;
    }

    /**
     * For an unknown kind the fresh all-zero array of six is cached.
     */
    public void loadCells(GameScreen state, int index){
        short[] cellsArr = new short[6];
        short ref = refs[index];
        switch (kinds[index]) {
            case 1:
                cellsArr = state.images.getBox(ref);
                break;
            case 2:
                cellsArr = state.animations.snapshot(ref);
                break;
            case 3:
                short id = state.objects.animationIds[ref];
                cellsArr = state.animations.snapshot(id);
                break;
        }
        pieces[index] = cellsArr;
    }

    /**
     * Unlike computeBounds, Y values here are not reduced by sizes[slot].
     */
    public int[] computeCells(GameScreen state, int index){
        if(index < 0){
            return null;
        }
        int slot = index;
        if (slot < 0) {
            return null;
        }
        if (pieces[slot] == null) {
            loadCells(state, slot);
        }
        int[] bounds = new int[6];
        bounds[0] = pieces[slot][0] + originX[slot];
        bounds[1] = pieces[slot][1] + originY[slot];
        bounds[2] = pieces[slot][2] + originX[slot];
        bounds[3] = pieces[slot][3] + originY[slot];
        bounds[4] = pieces[slot][4] + sizes[slot];
        bounds[5] = pieces[slot][5];
        return bounds;
    }

    public int getNullIndex() {
        return nullIndex;
    }

    public short getJumpIndex() {
        return jumpIndex;
    }

    /**
     * Returns -1 unless the slot is kind 1.
     */
    public int lookupKindOne(GameScreen state, int index){
        short result = -1;
        int slot = index;
        short ref = refs[slot];
        if (kinds[slot] == 1) {
            result = ref;
        }
        return result;
    }

    /**
     * Returns -1 for kinds other than 2 and 3.
     */
    public int lookupKindTwoOrThree(GameScreen state, int index){
        short result = -1;
        int slot = index;
        short ref = refs[slot];
        if (kinds[slot] == 2) {
            result = ref;
        } else if (kinds[slot] == 3) {
            result = state.objects.animationIds[ref];
        }
        return result;
    }

    /**
     * Scans from the last slot down, so the highest matching slot wins; slots with a negative item
     * id are skipped.
     */
    public int indexOf(int ref, int kind){
        for (int slot = itemIds.length - 1; slot >= 0; slot--) {
            if (itemIds[slot] >= 0 && kinds[slot] == kind && refs[slot] == ref) {
                return slot;
            }
        }
        return -1;
    }

    public void setBounds(short index, short x, short y, short size){
        originX[index] = x;
        originY[index] = y;
        sizes[index] = size;
    }
}
