/*
 * Caches up to capacity item records read from the /Item resource and exposes the one last asked
 * for through the current* fields. loadItem searches ids for the requested id. On a miss it seeks
 * to the record, reads nine length-prefixed strings into the cursor slot, and splits the two
 * key/value list pairs into arrays indexed like state.attributeNames. The cursor then advances and
 * wraps, so slots are reused in the order they were filled. allocateTables and allocateSlots size
 * the other parallel arrays, and allocateTables must run before hasFlag.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class ItemTable {
    short[] slotKeys;

    StringBuffer[] slotBuffers;
    byte[] tagBytes;
    byte[] levelBytes;
    byte[][] cellBytes;
    byte[] rowBytes;
    byte[] stateBytes;
    int[] hashes;
    int[] costs;
    byte[] flagBytes;
    /**
     * Read by the constructor to size every cache array; field initializers run before the
     * constructor body, so the arrays always match this value.
     */
    int capacity = 10;
    int cursor = 0;
    short[] ids;
    String[] names;
    String[] keyList;
    String[] descriptions;
    String[] labels;
    String[] valueList;
    String[] altKeyList;
    String[] hints;
    String[] texts;
    String[] altValueList;
    String[][] values;
    String[][] altValues;
    String currentName;
    String currentKeys;
    String currentTag;
    String currentLabel;
    String currentValueList;
    String currentAltKeys;
    String currentHint;
    String currentText;
    String currentAltValue;
    String[] currentValues;
    String[] currentAltValues;
    byte[] bitFlags;
    /**
     * These bytes serve as bit numbers for hasFlag, where number n tests bit value 64 >> n: 0
     * tests 64, 2 tests 16, 6 tests 1.
     */
    byte TYPE_NONE = 0;
    byte FLAG_COMBINABLE = 1;
    byte FLAG_UPGRADABLE = 2;
    byte TYPE_THIRD = 3;
    byte FLAG_REVIVE = 4;
    byte FLAG_PERMANENT = 5;
    byte TYPE_SIXTH = 6;
    int[] ordinals;
    int pendingId = -1;
    int lastId = -1;
    String emptyText = "";
    int sourceId = -1;
    int targetId = -1;
    int lastIndex = -1;
    int lastKey = -1;
    int lastValue = -1;
    int lastSlot = -1;
    int lastLevel = -1;
    int lastCount = -1;

    /**
     * Makes the record for id current, loading it into the cache first when no slot holds it. A
     * cached record is never re-read, so repeated calls for the same id only copy references into
     * the current* fields.
     */
    public void loadItem(GameState state, int id){
        int slot = -1;
        for (int k = 0; k < capacity; k++) {
            if (ids[k] == id) {
                slot = k;
                break;
            }
        }

        // Not cached: read the record from the /Item resource into the next cache slot
        if (slot == -1) {
            // Any exception while seeking or parsing is caught here, and the copy into the
            // current* fields below still runs.
            try {
                DataInputStream stream = null;
                InputStream resourceAsStream = getClass().getResourceAsStream("/Item");
                if (resourceAsStream != null) {
                    stream = new DataInputStream(resourceAsStream);
                }
                if (stream != null) {
                    slot = cursor;
                    // The resource begins with a table of 4-byte entries, so skipping id * 4 bytes
                    // reaches entry id; id 5 skips 20 bytes.
                    stream.skipBytes(id << 2);
                    // Each stored offset counts from where that field itself starts, so the bytes
                    // just consumed are subtracted: entry 5 holding 100 moves the stream to byte
                    // 120, and the short read there is treated the same way.
                    stream.skipBytes(stream.readInt() - 4);
                    stream.skipBytes(stream.readShort() - 2);
                    ids[cursor] = (short) id;
                    StringBuffer buffer = new StringBuffer();
                    // Each string is a signed length byte followed by that many readChar UTF-16
                    // units; a length of 0, or one that reads as negative, gives an empty string.
                    // The same pattern repeats for all nine strings in this fixed order.
                    byte readByte = stream.readByte();
                    for (int k = 0; k < readByte; k++) {
                        buffer.append(stream.readChar());
                    }
                    names[cursor] = buffer.toString();
                    StringBuffer buffer1 = new StringBuffer();
                    byte readByte1 = stream.readByte();
                    for (int k = 0; k < readByte1; k++) {
                        buffer1.append(stream.readChar());
                    }
                    keyList[cursor] = buffer1.toString();
                    StringBuffer buffer2 = new StringBuffer();
                    byte readByte2 = stream.readByte();
                    for (int k = 0; k < readByte2; k++) {
                        buffer2.append(stream.readChar());
                    }
                    descriptions[cursor] = buffer2.toString();
                    StringBuffer buffer3 = new StringBuffer();
                    byte readByte3 = stream.readByte();
                    for (int k = 0; k < readByte3; k++) {
                        buffer3.append(stream.readChar());
                    }
                    this.labels[cursor] = buffer3.toString();
                    StringBuffer buffer4 = new StringBuffer();
                    byte readByte4 = stream.readByte();
                    for (int k = 0; k < readByte4; k++) {
                        buffer4.append(stream.readChar());
                    }
                    valueList[cursor] = buffer4.toString();
                    StringBuffer buffer5 = new StringBuffer();
                    byte readByte5 = stream.readByte();
                    for (int k = 0; k < readByte5; k++) {
                        buffer5.append(stream.readChar());
                    }
                    altKeyList[cursor] = buffer5.toString();
                    StringBuffer buffer6 = new StringBuffer();
                    byte readByte6 = stream.readByte();
                    for (int k = 0; k < readByte6; k++) {
                        buffer6.append(stream.readChar());
                    }
                    hints[cursor] = buffer6.toString();
                    StringBuffer buffer7 = new StringBuffer();
                    byte readByte7 = stream.readByte();
                    for (int k = 0; k < readByte7; k++) {
                        buffer7.append(stream.readChar());
                    }
                    texts[cursor] = buffer7.toString();
                    StringBuffer buffer8 = new StringBuffer();
                    byte readByte8 = stream.readByte();
                    for (int k = 0; k < readByte8; k++) {
                        buffer8.append(stream.readChar());
                    }
                    altValueList[cursor] = buffer8.toString();
                    // Both arrays have one entry per attribute, so index k lines up with
                    // state.attributeNames[k]; they are passed to state.fillArray with an empty
                    // string before any value is placed.
                    values[cursor] = new String[state.attributeNames.length];
                    altValues[cursor] = new String[state.attributeNames.length];

                    state.fillArray(values[cursor], "");
                    state.fillArray(altValues[cursor], "");
                    // Key and value lists are comma-terminated; each value is stored at its key's attribute index
                    String keys = keyList[cursor];
                    String vals = valueList[cursor];
                    // Each pass cuts the text before the next comma from both lists, so every key
                    // and value must end in a comma and the lists must hold equal counts, or
                    // indexOf returns -1 and substring throws. Keys not found among the attribute
                    // names are dropped, and a repeated key keeps its last value. Example: keys
                    // "atk,def," and values "5,3," put "5" at atk's index and "3" at def's.
                    while (keys.length() > 0) {
                        int indexOf = keys.indexOf(",");
                        String key = keys.substring(0, indexOf);
                        int indexOf1 = vals.indexOf(",");
                        String val = vals.substring(0, indexOf1);
                        for (int k = 0; k < state.attributeNames.length; k++) {
                            if (state.attributeNames[k].equals(key)) {
                                values[cursor][k] = val;
                                break;
                            }
                        }
                        keys = keys.substring(indexOf + 1);
                        vals = vals.substring(indexOf1 + 1);
                    }
                    String altKeys = altKeyList[cursor];
                    String altVals = altValueList[cursor];
                    // The second key list fills altValues by the same rules, independent of the
                    // first pair.
                    while (altKeys.length() > 0) {
                        int indexOf = altKeys.indexOf(",");
                        String altKey = altKeys.substring(0, indexOf);
                        int indexOf1 = altVals.indexOf(",");
                        String altVal = altVals.substring(0, indexOf1);
                        for (int k = 0; k < state.attributeNames.length; k++) {
                            if (state.attributeNames[k].equals(altKey)) {
                                altValues[cursor][k] = altVal;
                                break;
                            }
                        }
                        altKeys = altKeys.substring(indexOf + 1);
                        altVals = altVals.substring(indexOf1 + 1);
                    }
                    // With capacity 10, after slot 9 is written the cursor returns to 0, so the
                    // eleventh distinct id loaded overwrites the first one stored, however
                    // recently it was used.
                    if (cursor < capacity - 1) {
                        cursor++;
                    } else {
                        cursor = 0;
                    }
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
            }
        }
        // currentValues and currentAltValues refer to the same arrays as the slot, so writing
        // through them changes the cached record.
        currentName = names[slot];
        currentKeys = keyList[slot];
        currentTag = descriptions[slot];
        currentLabel = this.labels[slot];
        this.currentValueList = valueList[slot];
        currentAltKeys = altKeyList[slot];
        currentHint = hints[slot];
        this.currentText = texts[slot];
        currentAltValue = altValueList[slot];
        currentValues = values[slot];
        currentAltValues = altValues[slot];
    }

    /**
     * Marks every slot empty with id -1; values and altValues rows stay null until a record is
     * loaded into them.
     */
    public ItemTable() {
        this.cursor = 0;
        this.ids = new short[this.capacity];
        for (int i = 0; i < this.capacity; i++) {
            this.ids[i] = -1;
        }
        this.names = new String[this.capacity];
        this.keyList = new String[this.capacity];
        this.descriptions = new String[this.capacity];
        this.labels = new String[this.capacity];
        this.valueList = new String[this.capacity];
        this.altKeyList = new String[this.capacity];
        this.hints = new String[this.capacity];
        this.texts = new String[this.capacity];
        this.altValueList = new String[this.capacity];
        this.values = new String[this.capacity][];
        this.altValues = new String[this.capacity][];
    }

    public void allocateSlots(int size){
        slotKeys =new short[size];
        slotBuffers =new StringBuffer[size];
        ordinals=new int[size];
    }

    /**
     * Sizes the per-index byte and int tables together; bitFlags is among them, so this must
     * precede hasFlag. The current* strings start empty so they are non-null before the first
     * loadItem.
     */
    public void allocateTables(int size){
        this.tagBytes=new byte[size];
        this.levelBytes =new byte[size];
        this.rowBytes =new byte[size];
        this.stateBytes =new byte[size];
        this.hashes=new int[size];
        this.costs=new int[size];
        this.flagBytes =new byte[size];
        this.bitFlags =new byte[size];
        this.cellBytes =new byte[size][];
        this.currentName=new String();
        this.currentKeys=new String();
        this.currentTag=new String();
        this.currentLabel=new String();
        this.currentValueList=new String();
        this.currentAltKeys =new String();
        this.currentHint=new String();
        this.currentText =new String();
        this.currentAltValue=new String();

    }

    /**
     * Masks bitFlags[index] with 64 >> flag; the mask is at most 64, so a positive result means
     * the bit is set. Example: bitFlags 18 with flag 2 masks 16 and returns true, with flag 4
     * masks 4 and returns false. Flags from 7 to 31 shift the mask to 0 and return false.
     */
    public boolean hasFlag(int index, byte flag){
        if(((64 >> flag) & bitFlags[index])>0){
            return true;
        }
        return false;
    }
}
