/**
 * Parallel per-slot arrays; one slot index addresses the same entry in every array, so allocate
 * sizes them all alike and copyEntry moves every one of them.
 */
public class SpriteTable {
    public short playerIndex = -1;
    public short jumpIndex = -1;
    public short count = 0;
    public short[] links;
    public byte[] kinds;
    public short[] xs;
    public short[] ys;
    public short[] zs;
    public byte[] depths;
    public short[] refs;
    public byte[] groups;
    boolean[] hidden;
    boolean[] enabled;
    byte[] facings;
    short[][] cells;
    short[][] pieces;
    short[] anchors;
    int[] scores;
    short[] codes;

    public void allocate(int size){
        links=new short[size];
        kinds=new byte[size];
        xs=new short[size];
        ys=new short[size];
        zs =new short[size];
        depths =new byte[size];
        refs =new short[size];
        groups =new byte[size];
        facings =new byte[size];
        hidden =new boolean[size];
        cells =new short[size][];
        pieces =new short[size][];
        enabled =new boolean[size];
        anchors =new short[size];
        scores =new int[size];
        codes =new short[size];
    }

    /**
     * Copies cells and pieces by reference, so after this src and dst share the same cached box
     * arrays until one of them is reloaded.
     */
    public void copyEntry(int src, int dst){
        links[dst] = links[src];
        kinds[dst] = kinds[src];
        xs[dst] = xs[src];
        ys[dst] = ys[src];
        zs[dst] = zs[src];
        depths[dst] = depths[src];
        refs[dst] = refs[src];
        groups[dst] = groups[src];
        facings[dst] = facings[src];
        hidden[dst] = hidden[src];
        cells[dst] = cells[src];
        pieces[dst] = pieces[src];
        enabled[dst] = enabled[src];
        anchors[dst] = anchors[src];
        scores[dst] = scores[src];
        codes[dst] = codes[src];
    }

    // Kind 1 refers to an image, kind 2 to an animation, kind 3 to an object mapped to an animation.
    public int widthOf(GameState state, int index){
        short result = 0;
        int slot = index;
        short ref = refs[slot];
        switch (kinds[slot]) {
            case 1:
                result = state.pictures.getWidth(ref);
                break;
            case 2:
                result = state.entities.getType(ref);
                break;
            case 3:
                short id = state.npcs.attackPower[ref];
                result = state.entities.getType(id);
                break;
        }
        return result;
    }

    /**
     * Same kind dispatch as widthOf; unknown kinds give 0.
     */
    public int heightOf(GameState state, int index){
        short result = 0;
        int slot = index;
        short ref = refs[slot];
        switch (kinds[slot]) {
            case 1:
                result = state.pictures.getHeight(ref);
                break;
            case 2:
                result = state.entities.getXPosition(ref);
                break;
            case 3:
                short id = state.npcs.attackPower[ref];
                result = state.entities.getXPosition(id);
                break;
        }
        return result;
    }

    /**
     * Kind 1 returns the image width here, the same value widthOf gives for kind 1.
     */
    public int lookupTertiary(GameState state, int index){
        short result = 0;
        int slot = index;
        short ref = refs[slot];
        switch (kinds[slot]) {
            case 1:
                result = state.pictures.getWidth(ref);
                break;
            case 2:
                result = state.entities.getLevel(ref);
                break;
            case 3:
                short id = state.npcs.attackPower[ref];
                result = state.entities.getLevel(id);
                break;
        }
        return result;
    }

    /**
     * Kind 1 returns the image height, matching heightOf for kind 1.
     */
    public int lookupQuaternary(GameState state, int index){
        short result = 0;
        int slot = index;
        short ref = refs[slot];
        switch (kinds[slot]) {
            case 1:
                result = state.pictures.getHeight(ref);
                break;
            case 2:
                result = state.entities.getSize(ref);
                break;
            case 3:
                short id = state.npcs.attackPower[ref];
                result = state.entities.getSize(id);
                break;
        }
        return result;
    }


    /**
     * Fills only entries 2, 3 and 5; entries 0, 1 and 4 stay 0. An unknown kind still caches an
     * all-zero array, so the slot is never loaded again.
     */
    public void loadBounds(GameState state, int index){
        short[] bounds = new short[6];
        short ref = refs[index];
        switch (kinds[index]) {
            case 1: {
                short id = ref;
                bounds[2] = state.pictures.widths[id];
                bounds[3] = state.pictures.heights[id];
                bounds[5] = state.pictures.anchors[id];
                break;
            }
            case 2: {
                short id = ref;
                bounds[2] = state.entities.types[id];
                bounds[3] = state.entities.xPositions[id];
                bounds[5] = state.entities.depths[id];
                break;
            }
            case 3: {
                short id = state.npcs.attackPower[ref];
                bounds[2] = state.entities.types[id];
                bounds[3] = state.entities.xPositions[id];
                bounds[5] = state.entities.depths[id];
                break;
            }
        }
        cells[index] = bounds;
    }

    /**
     * Returns null for a negative index; otherwise loads the box on first use and shifts it by the
     * slot origin.
     */
    public int[] computeBounds(GameState state, int index){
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
        bounds[0] = cells[slot][0] + xs[slot];
        // Y values are lifted by zs[slot], e.g. cell y 10, ys 100, z 20 gives 90.
        bounds[1] = cells[slot][1] + ys[slot] - zs[slot];
        bounds[2] = cells[slot][2] + xs[slot];
        bounds[3] = cells[slot][3] + ys[slot] - zs[slot];
        // Entry 4 is offset by the size rather than an origin; entry 5 is passed through
        // unchanged.
        bounds[4] = cells[slot][4] + zs[slot];
        bounds[5] = cells[slot][5];
        return bounds;
    }

    /**
     * For an unknown kind the fresh all-zero array of six is cached.
     */
    public void loadCells(GameState state, int index){
        short[] cellsArr = new short[6];
        short ref = refs[index];
        switch (kinds[index]) {
            case 1:
                cellsArr = state.pictures.getBounds(ref);
                break;
            case 2:
                cellsArr = state.entities.snapshot(ref);
                break;
            case 3:
                short id = state.npcs.attackPower[ref];
                cellsArr = state.entities.snapshot(id);
                break;
        }
        pieces[index] = cellsArr;
    }

    /**
     * Unlike computeBounds, Y values here are not reduced by zs[slot].
     */
    public int[] computeCells(GameState state, int index){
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
        bounds[0] = pieces[slot][0] + xs[slot];
        bounds[1] = pieces[slot][1] + ys[slot];
        bounds[2] = pieces[slot][2] + xs[slot];
        bounds[3] = pieces[slot][3] + ys[slot];
        bounds[4] = pieces[slot][4] + zs[slot];
        bounds[5] = pieces[slot][5];
        return bounds;
    }

    public int getNullIndex() {
        return playerIndex;
    }

    public short heroObject() {
        return jumpIndex;
    }

    /**
     * Returns -1 unless the slot is kind 1.
     */
    public int lookupKindOne(GameState state, int index){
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
    public int lookupKindTwoOrThree(GameState state, int index){
        short result = -1;
        int slot = index;
        short ref = refs[slot];
        if (kinds[slot] == 2) {
            result = ref;
        } else if (kinds[slot] == 3) {
            result = state.npcs.attackPower[ref];
        }
        return result;
    }

    /**
     * Scans from the last slot down, so the highest matching slot wins; slots with a negative item
     * id are skipped.
     */
    public int indexOf(int ref, int kind){
        for (int slot = links.length - 1; slot >= 0; slot--) {
            if (links[slot] >= 0 && kinds[slot] == kind && refs[slot] == ref) {
                return slot;
            }
        }
        return -1;
    }

    public void setBounds(short index, short x, short y, short size){
        xs[index] = x;
        ys[index] = y;
        zs[index] = size;
    }
}
