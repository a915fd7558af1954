/**
 * One quest record from the /Task resource (GameDataLoader.loadTasks). A quest is given by an
 * object on one map and reported at an object on another; the marker codes below are written into
 * those objects' codes as the quest opens, is accepted and is completed (GameDataLoader.loadMap,
 * GameFlow.finishTask).
 */
public class TaskEntry
{
    /**
     * Filled by GameDataLoader.loadTasks. The four mode values, -1 to 2, fit the signed byte kept
     * per task in a save.
     */
    boolean enabled;

    /** -1 not started, 0 open, 1 accepted, 2 completed; one byte per task in a save. */
    byte mode;

    /** Map and object slot of the giver, and the marker shown there while the quest is open. */
    short giverMap;
    short giverSlot;
    short openMarker;

    /** Map and object slot of the reporter, and its markers once accepted and once completed. */
    short reporterMap;
    short reporterSlot;
    short acceptedMarker;
    short completedMarker;

    /** Script task ids whose finishing opens, accepts and completes the quest. */
    short openTaskId;
    short acceptTaskId;
    short completeTaskId;
}
