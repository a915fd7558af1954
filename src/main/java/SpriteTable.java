/**
 * Keeps display objects as parallel arrays indexed by slot, each slot holding a position (xs, ys,
 * zs), a kind and a ref. Kind decides where sizes come from: kind 1 reads state.pictures by ref,
 * kind 2 reads state.entities by ref, and kind 3 first maps ref through state.npcs.currentAnim to
 * an animation id. The two box methods cache a relative box per slot on first use and add the
 * slot's position on each call. allocate must run before any other array access.
 */
public class SpriteTable {
    public short playerIndex = -1;
    public short heroObjectIndex = -1;
    public short count = 0;
    public short[] links;
    public byte[] kinds;
    public short[] xs;
    public short[] ys;
    public short[] zs;
    public byte[] depths;
    public short[] refs;
    public byte[] frames;
    boolean[] hidden;
    boolean[] enabled;
    byte[] facings;
    short[][] spriteBounds;
    short[][] collisionBoxes;
    short[] loopCounts;
    int[] frameTicks;
    short[] codes;

    /**
     * Every array gets the same size; spriteBounds and collisionBoxes entries start null, which
     * computeBounds and computeCollisionBox take as not loaded yet.
     */
    public void allocate(int size){
        links=new short[size];
        kinds=new byte[size];
        xs=new short[size];
        ys=new short[size];
        zs =new short[size];
        depths =new byte[size];
        refs =new short[size];
        frames =new byte[size];
        facings =new byte[size];
        hidden =new boolean[size];
        spriteBounds =new short[size][];
        collisionBoxes =new short[size][];
        enabled =new boolean[size];
        loopCounts =new short[size];
        frameTicks =new int[size];
        codes =new short[size];
    }

    /**
     * Copies spriteBounds and collisionBoxes by reference, so after this src and dst share the same cached box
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
        frames[dst] = frames[src];
        facings[dst] = facings[src];
        hidden[dst] = hidden[src];
        spriteBounds[dst] = spriteBounds[src];
        collisionBoxes[dst] = collisionBoxes[src];
        enabled[dst] = enabled[src];
        loopCounts[dst] = loopCounts[src];
        frameTicks[dst] = frameTicks[src];
        codes[dst] = codes[src];
    }

    // Kind 1 refers to an image, kind 2 to an animation, kind 3 to an object mapped to an animation.
    public int widthOf(GameState state, int slot){
        short result = 0;
        short ref = refs[slot];
        switch (kinds[slot]) {
            case 1:
                result = state.pictures.getWidth(ref);
                break;
            case 2:
                result = state.entities.getSpriteWidth(ref);
                break;
            case 3:
                short id = state.npcs.currentAnim[ref];
                result = state.entities.getSpriteWidth(id);
                break;
        }
        return result;
    }

    /**
     * Same kind dispatch as widthOf; unknown kinds give 0.
     */
    public int heightOf(GameState state, int slot){
        short result = 0;
        short ref = refs[slot];
        switch (kinds[slot]) {
            case 1:
                result = state.pictures.getHeight(ref);
                break;
            case 2:
                result = state.entities.getSpriteHeight(ref);
                break;
            case 3:
                short id = state.npcs.currentAnim[ref];
                result = state.entities.getSpriteHeight(id);
                break;
        }
        return result;
    }

    /**
     * Kind 1 returns the image width here, the same value widthOf gives for kind 1.
     */
    public int lookupTertiary(GameState state, int slot){
        // Kinds 2 and 3 give the animation's getMinX instead of a width; other kinds give 0.
        short result = 0;
        short ref = refs[slot];
        switch (kinds[slot]) {
            case 1:
                result = state.pictures.getWidth(ref);
                break;
            case 2:
                result = state.entities.getMinX(ref);
                break;
            case 3:
                short id = state.npcs.currentAnim[ref];
                result = state.entities.getMinX(id);
                break;
        }
        return result;
    }

    /**
     * Kind 1 returns the image height, matching heightOf for kind 1.
     */
    public int lookupQuaternary(GameState state, int slot){
        // Kinds 2 and 3 give the animation's getMinY; other kinds give 0.
        short result = 0;
        short ref = refs[slot];
        switch (kinds[slot]) {
            case 1:
                result = state.pictures.getHeight(ref);
                break;
            case 2:
                result = state.entities.getMinY(ref);
                break;
            case 3:
                short id = state.npcs.currentAnim[ref];
                result = state.entities.getMinY(id);
                break;
        }
        return result;
    }


    /**
     * Only entries 2, 3 and 5 are filled, from the width, height and depth tables; entries 0, 1
     * and 4 stay 0, so the relative box spans from the origin to the width and height. An unknown
     * kind caches an all-zero box.
     */
    public void loadBounds(GameState state, int index){
        short[] bounds = new short[6];
        short ref = refs[index];
        switch (kinds[index]) {
            case 1: {
                short id = ref;
                bounds[2] = state.pictures.widths[id];
                bounds[3] = state.pictures.heights[id];
                bounds[5] = state.pictures.depths[id];
                break;
            }
            case 2: {
                short id = ref;
                bounds[2] = state.entities.spriteWidths[id];
                bounds[3] = state.entities.spriteHeights[id];
                bounds[5] = state.entities.depths[id];
                break;
            }
            case 3: {
                short id = state.npcs.currentAnim[ref];
                bounds[2] = state.entities.spriteWidths[id];
                bounds[3] = state.entities.spriteHeights[id];
                bounds[5] = state.entities.depths[id];
                break;
            }
        }
        spriteBounds[index] = bounds;
    }

    /**
     * Returns a new array on each call, so callers can change it freely. The cached relative box
     * is loaded only while its entry is null, so changing a slot's kind or ref does not refresh
     * it. Example: xs 30 and a cached width entry 16 give left 30 and right 46.
     */
    public int[] computeBounds(GameState state, int slot){
        if(slot < 0){
            return null;
        }
        if (spriteBounds[slot] == null) {
            loadBounds(state, slot);
        }
        int[] bounds = new int[6];
        bounds[0] = spriteBounds[slot][0] + xs[slot];
        // Y values are lifted by zs[slot], e.g. cell y 10, ys 100, z 20 gives 90.
        bounds[1] = spriteBounds[slot][1] + ys[slot] - zs[slot];
        bounds[2] = spriteBounds[slot][2] + xs[slot];
        bounds[3] = spriteBounds[slot][3] + ys[slot] - zs[slot];
        // Entry 4 is raised by zs[slot] while entry 5 is passed through unchanged.
        bounds[4] = spriteBounds[slot][4] + zs[slot];
        bounds[5] = spriteBounds[slot][5];
        return bounds;
    }

    /**
     * The box is whatever pictures.getBounds or entities.snapshot returns for the slot's image or
     * animation; an unknown kind keeps the fresh six-zero array.
     */
    public void loadCollisionBox(GameState state, int index){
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
                short id = state.npcs.currentAnim[ref];
                cellsArr = state.entities.snapshot(id);
                break;
        }
        collisionBoxes[index] = cellsArr;
    }

    /**
     * Unlike computeBounds, Y values here are not reduced by zs[slot].
     */
    public int[] computeCollisionBox(GameState state, int slot){
        if(slot < 0){
            return null;
        }
        // Loaded lazily like spriteBounds, and likewise kept until the entry is set back to null.
        if (collisionBoxes[slot] == null) {
            loadCollisionBox(state, slot);
        }
        int[] bounds = new int[6];
        bounds[0] = collisionBoxes[slot][0] + xs[slot];
        bounds[1] = collisionBoxes[slot][1] + ys[slot];
        bounds[2] = collisionBoxes[slot][2] + xs[slot];
        bounds[3] = collisionBoxes[slot][3] + ys[slot];
        bounds[4] = collisionBoxes[slot][4] + zs[slot];
        bounds[5] = collisionBoxes[slot][5];
        return bounds;
    }

    public int getPlayerIndex() {
        return playerIndex;
    }

    public short heroObject() {
        return heroObjectIndex;
    }

    /**
     * Gives ref as an image id only for kind 1, and -1 for any other kind.
     */
    public int lookupKindOne(GameState state, int slot){
        short result = -1;
        short ref = refs[slot];
        if (kinds[slot] == 1) {
            result = ref;
        }
        return result;
    }

    /**
     * Gives the animation id for kind 2 directly and for kind 3 through npcs.currentAnim; -1 for
     * any other kind.
     */
    public int lookupKindTwoOrThree(GameState state, int slot){
        short result = -1;
        short ref = refs[slot];
        if (kinds[slot] == 2) {
            result = ref;
        } else if (kinds[slot] == 3) {
            result = state.npcs.currentAnim[ref];
        }
        return result;
    }

    /**
     * Scans from the last slot down, so when several slots match the highest index wins; slots
     * with a negative link are skipped, and -1 means no match.
     */
    public int indexOf(int ref, int kind){
        for (int slot = links.length - 1; slot >= 0; slot--) {
            if (links[slot] >= 0 && kinds[slot] == kind && refs[slot] == ref) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Writes only the position; cached boxes are relative, so the next computeBounds or
     * computeCollisionBox reflects the move without reloading.
     */
    public void setBounds(short index, short x, short y, short z){
        xs[index] = x;
        ys[index] = y;
        zs[index] = z;
    }
}
