/**
 * Ids default to -1, marking them unset.
 */
class ItemFlags {
    short index = -1;
    short colId = -1;
    byte kind = -1;
    short groupId = -1;
    boolean flagged = false;
    boolean locked = false;
    short parentId = -1;
    short leftId = -1;
    short rightId = -1;
    short nextId = -1;
    short lastRef;
}
