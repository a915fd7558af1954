/**
 * Plain data holder for an item's map, object, kind, ref, position and state values; most start at
 * -1.
 */
class ItemFlags {
    short mapId = -1;
    short objectIndex = -1;
    byte kind = -1;
    short ref = -1;
    boolean hasPosition = false;
    boolean hasState = false;
    short targetMap = -1;
    short x = -1;
    short y = -1;
    short z = -1;
    short state;
}
