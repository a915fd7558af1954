import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * GameDataLoader - Loads game data from JAR resources.
 *
 * Reads binary data from the JAR file including:
 * - Game configuration and variables
 * - Map data and tile arrays
 * - Sprite and entity definitions
 * - NPC and monster data
 * - Battle configurations
 * - Event data
 * - Image resources and management
 */
public class GameDataLoader
{
    /**
     * Shared state that every loader reads and writes; each method dereferences it directly, so
     * the constructor must receive a non-null GameState before any loader runs.
     */
    GameState game = null;

    /** Entity IDs whose detail data should be loaded (duplicates are skipped) */
    Vector uniqueIds = new Vector();

    /**
     * Creates a data loader connected to the game state.
     *
     * @param game The game state to load data into
     */
    public GameDataLoader(GameState game)
    {
        // The loader keeps this reference, so the tables it builds are assigned into the caller's
        // GameState object and are seen by everything else holding it.
        this.game = game;
    }

    /**
     * Clears all image "needed" flags before loading a new map.
     */
    public void clearNeededFlags()
    {
        // Bounds the loop by ids.length; loadPicIndex allocates ids and needed with the same
        // picture count, so the indices line up, and before that both are null and this throws
        // NullPointerException.
        int intSize = game.pictures.ids.length;
        for(int i=0;i<intSize;i++)
        {
            // After the reset, map, event and entity loading mark again only what the next map
            // uses; clearUnusedImages or loadImagesSequential then drop every image left unmarked.
            game.pictures.needed[i] = false;
        }
    }

    /**
     * Clears images that are no longer marked as needed to free memory.
     */
    public void clearUnusedImages()
    {
        // Same bound as clearNeededFlags, so it also needs loadPicIndex to have run first.
        int intSize = game.pictures.ids.length;
        for(int i=0;i<intSize;i++)
        {
            // Only the reference is dropped; a later loadImage or loadImagesSequential call reads
            // the bytes from Pic again if the picture is marked needed.
            if (game.pictures.needed[i] == false)
                game.pictures.images[i] = null;
        }
    }

    /**
     * Loads task data from the Task file.
     */
    public void loadTasks()
    {
        try
        {
            InputStream inputStream = null;
            DataInputStream dataInputStream = null;
            // Task begins with a short record count, followed by that many records of ten shorts
            // each, twenty bytes per task.
            inputStream = getClass().getResourceAsStream("/Task");
            // When the resource is missing both streams stay null and game.tasks keeps its
            // previous value without any exception.
            if(inputStream != null)
                dataInputStream = new DataInputStream(inputStream);
            if(dataInputStream != null)
            {
                int i=0;
                // A count of zero gives an empty array; a negative count throws
                // NegativeArraySizeException, which the empty catch below absorbs, leaving
                // game.tasks unchanged.
                short tempTaskCount = dataInputStream.readShort();
                game.tasks = new TaskEntry[tempTaskCount];
                for(i=0;i<tempTaskCount;i++)
                {
                    TaskEntry task = new TaskEntry();

                    // Mode starts at -1, which matches none of the branches in placeTaskMarkers,
                    // so no marker is placed for a task until update() reads its mode from a save.
                    task.enabled = true;
                    task.mode = -1;
                    // Giver and reporter each name a map id and a sprite slot; placeTaskMarkers
                    // writes into game.objects.codes at the slot when the map id equals
                    // game.currentMap, so each slot must be a valid index in that map's sprite
                    // table.
                    task.giverMap = dataInputStream.readShort();
                    task.giverSlot = dataInputStream.readShort();
                    task.reporterMap = dataInputStream.readShort();
                    task.reporterSlot = dataInputStream.readShort();

                    // These three values are what placeTaskMarkers stores into the sprite codes
                    // for the open, accepted and completed states.
                    task.openMarker = dataInputStream.readShort();
                    task.acceptedMarker = dataInputStream.readShort();
                    task.completedMarker = dataInputStream.readShort();

                    // Read last, so each record is ordered as the two map and slot pairs, the
                    // three markers, then these three ids.
                    task.openTaskId = dataInputStream.readShort();
                    task.acceptTaskId = dataInputStream.readShort();
                    task.completeTaskId = dataInputStream.readShort();

                    game.tasks[i] = task;
                }
                // If a read fails partway, the empty catch swallows the exception and game.tasks
                // holds the entries read so far, with the rest null.
                dataInputStream.close();
                inputStream.close();
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Loads just the title from a map file without loading the full map data.
     *
     * @param mapKey Key identifying the map file
     */
    public void loadMapTitle(String mapKey)
    {
        try
        {
            InputStream inputStream = null;
            DataInputStream dataInputStream = null;
            // Map resources are named after the key, so key "12" opens "/12.map"; a missing
            // resource leaves game.title unchanged.
            inputStream = getClass().getResourceAsStream("/" + mapKey + ".map");
            if(inputStream != null)
                dataInputStream = new DataInputStream(inputStream);
            if(dataInputStream != null)
            {
                // The header is skipped field by field in the same order loadMap reads it: the
                // unsigned map id here, then the name, world width and height, and two boolean
                // flags, so a change to the header layout has to be made in both methods.
                dataInputStream.readUnsignedShort();
                
                // Lengths are single signed bytes counting chars, and each char takes two bytes; a
                // length above 127 reads as negative and the loop reads nothing.
                byte tempStrLen = dataInputStream.readByte();
                for(int i=0;i<tempStrLen;i++)
                    dataInputStream.readChar();
                
                dataInputStream.readUnsignedShort();
                dataInputStream.readUnsignedShort();
                dataInputStream.readBoolean();
                dataInputStream.readBoolean();
                
                // The title follows the two flags and uses the same byte length and two-byte chars
                // as the name.
                byte titleLen = dataInputStream.readByte();
                // Reset just before reading, so a failure inside the loop leaves a partial title
                // rather than the previous map's.
                game.title = "";
                for(int i=0;i<titleLen;i++)
                    game.title = game.title + dataInputStream.readChar();
                dataInputStream.close();
                inputStream.close();
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Loads complete map data including tiles, sprites, and event list.
     * Also initializes random battle settings if needed.
     *
     * @param mapKey Key identifying the map file
     */
    public void loadMap(String mapKey)
    {
        // i, j, k, m and n are reused for several roles in this method: loop counters, the largest
        // slot index, and the position of the first sprite with a nonzero depth.
        int i=0;
        int j=0;
        int k=0;
        int m=0;
        int n=0;
        int intDataSize=0;
        // Each save variable below holds one field of the hero sprite from the previous table, so
        // the hero can be carried into the new map with its position, frame and state.
        short savePlayerIndex = -1;
        short saveJump = -1;
        byte saveKind=-1;
        short saveX=-1;
        short saveY=-1;
        short saveZ=-1;
        byte saveDepth=-1;
        short saveCode=-1;
        short saveRef=-1;
        byte saveGroup=-1;
        byte saveFacing=-1;
        boolean saveHidden=false;
        short[] saveCells=null;
        short[] savePieces=null;
        boolean saveEnabled=false;
        short saveAnchor=-1;
        int saveScore = 0;
        // The carried hero sprite has to be copied out before the table is replaced on the next
        // step. The new SpriteTable does not keep any of the old arrays. savePlayerIndex stays -1 when
        // there was no previous table or no hero, and that value selects the "no carried hero"
        // paths below.
        if(game.objects!=null)
        {
            // saveJump is the slot heroObject() reports in the old table, and every old array
            // below is read at that slot.
            saveJump = game.objects.heroObject();
            // Saved separately from saveJump: the sign of this value decides below whether a
            // carried hero replaces the map's own hero sprite.
            savePlayerIndex = game.objects.playerIndex;
            saveKind = game.objects.kinds[saveJump];
            saveX = game.objects.xs[saveJump];
            saveY = game.objects.ys[saveJump];
            saveZ = game.objects.zs[saveJump];
            saveDepth = game.objects.depths[saveJump];
            saveCode = game.objects.codes[saveJump];
            saveRef = game.objects.refs[saveJump];
            saveGroup = game.objects.frames[saveJump];
            saveFacing = game.objects.facings[saveJump];
            saveHidden = game.objects.hidden[saveJump];
            // These two are array references, so the new table's last slot receives the same array
            // objects the old sprite used.
            saveCells = game.objects.spriteBounds[saveJump];
            savePieces = game.objects.collisionBoxes[saveJump];
            saveEnabled = game.objects.enabled[saveJump];
            saveAnchor = game.objects.loopCounts[saveJump];
            saveScore = game.objects.frameTicks[saveJump];
        }
        // Replaced before the resource is opened, so a missing or unreadable map still leaves an
        // empty table; allocate below sizes it once the sprite count is known.
        game.objects = new SpriteTable();

        try
        {
            InputStream inputStream = null;
            DataInputStream dataInputStream = null;
            // Reads the same file loadMapTitle reads, keeping the full header this time.
            inputStream = getClass().getResourceAsStream("/" + mapKey + ".map");
            if(inputStream != null)
                dataInputStream = new DataInputStream(inputStream);
            // Everything below, including the task markers and the common entity ids, runs only
            // when the map resource opened; the item overrides after the try run either way.
            if(dataInputStream != null)
            {
                // levelList is only recreated here; nothing in this method adds to it.
                game.levelList = new Vector();

                // Unsigned, so map ids from 0 to 65535 come back as non-negative ints.
                game.currentMap = dataInputStream.readUnsignedShort();

                byte tempStrLen = dataInputStream.readByte();
                game.mapName = "";
                for(i=0;i<tempStrLen;i++)
                    game.mapName = game.mapName + dataInputStream.readChar();

                // World width and height are unsigned shorts as well.
                game.worldWidth = dataInputStream.readUnsignedShort();
                game.worldHeight = dataInputStream.readUnsignedShort();
                
                // The first flag byte becomes scrollMode 1 for true and 0 for false.
                if(dataInputStream.readBoolean())
                    game.scrollMode = 1;
                else
                    game.scrollMode = 0;
                // hasMovers is set from the second flag; when it is true the mover list is reset
                // and a random direction and speed are drawn.
                if(dataInputStream.readBoolean())
                {
                   game.hasMovers = true;
                }
                else
                    game.hasMovers = false;
                if(game.hasMovers == true)
                {
                   // game.random is given the range 0 to 15 for the direction and 1 to 3 for the
                   // speed; how the bounds are treated depends on that method.
                   game.moverDirection = game.random(0,15);
                   game.moverSpeed =  game.random(1,3);
                   // Emptied so movers from the previous map do not carry over into this one.
                   game.movers.removeAllElements();
                }
                
                // Same byte-length string format as the map name; tempStrLen is reused for each
                // string.
                tempStrLen = dataInputStream.readByte();
                game.title = "";
                for(i=0;i<tempStrLen;i++)
                    game.title = game.title + dataInputStream.readChar();

                // The script name is read next and also copied into mapMusic below.
                tempStrLen = dataInputStream.readByte();
                game.scriptName = "";
                for(i=0;i<tempStrLen;i++)
                    game.scriptName = game.scriptName + dataInputStream.readChar();

                // startId is queued as an entity id; addIdNeeded drops it when negative.
                game.startId = dataInputStream.readShort();
                addIdNeeded(game.startId);

                // mapMusic receives the same string as scriptName.
                game.mapMusic = game.scriptName;
                
                //读取事件层
                k = 0;
                m = 0;
                n = 0;
                intDataSize = 0;
                // The sprite section opens with a signed short: -10 is a marker, and any other
                // value is the sprite count itself.
                intDataSize = dataInputStream.readShort();
                // With the marker, a count and that many index shorts follow, and the real sprite
                // count comes after them as an unsigned short; example: -10, 2, 5, 9, 40 gives 40
                // sprites.
                if(intDataSize == -10)
                {
                    i = dataInputStream.readShort();
                    
                    Vector temp = new Vector();
                    for(j=0;j<i;j++)
                    {
                        short currIndex = dataInputStream.readShort();
                        temp.addElement(new Integer(currIndex)); //索引
                    }
                    intDataSize = dataInputStream.readUnsignedShort();
                }

                //创建精灵表
                game.objects.allocate(intDataSize+1);
                // links start at -1 so slots the file never fills can be told apart from used
                // ones. Later loops skip entries below 0.
                fillShorts(game.objects.links,-1);
                // The sprite table was allocated with intDataSize + 1 slots and tileIds gets the
                // same length; the extra last slot, index intDataSize, is where a carried hero is
                // placed.
                game.tileIds = new short[intDataSize+1];
                // k ends as the largest slot index the file uses and n as the loop position of the
                // first record with a nonzero depth; both stay -1 when no record qualifies.
                k = -1; //最大的Index
                n  = -1;//非0的Index
               // Each record carries its own slot index, so records may come in any order, but
               // each index must fall below intDataSize + 1 or the write throws and the catch ends
               // loading.
               for(i=0;i<intDataSize;i++)
               {
                    // Read unsigned, then narrowed to short, so the slot index has to be at most
                    // 32767 to stay non-negative.
                    short currIndex = (short)dataInputStream.readUnsignedShort();
                    // Writing the index into links marks the slot as used; slots the file skips
                    // keep the -1 written by fillShorts.
                    game.objects.links[currIndex] = currIndex;
                    if(game.objects.links[currIndex] > k)
                        k=game.objects.links[currIndex];
                    // Kind and depth are stored as shorts in the file but kept as bytes.
                    game.objects.kinds[currIndex] = (byte)dataInputStream.readShort(); //类型
                    game.objects.xs[currIndex] = dataInputStream.readShort(); //X坐标
                    game.objects.ys[currIndex] = dataInputStream.readShort(); //Y坐标
                    game.objects.zs[currIndex] = dataInputStream.readShort();
                    game.objects.depths[currIndex] = (byte)dataInputStream.readShort();
                    // n records the loop position, not the slot index; example: if the second
                    // record read is the first with a nonzero depth, n becomes 1 whatever its slot
                    // is.
                    if(game.objects.depths[currIndex] != 0 && n == -1)
                        n = i;
                    // Only sprites with depth 2 carry a code short, so a record is 14 bytes
                    // including its index, or 16 with the code; every other depth stores -1 as the
                    // code without reading anything.
                    if(game.objects.depths[currIndex] == 2)
                        game.objects.codes[currIndex] = dataInputStream.readShort();
                    else
                        game.objects.codes[currIndex] = -1;
                    // The ref short follows the optional code in every record; what it refers to
                    // depends on kind, as the switch below shows.
                    short tempRefIndex = dataInputStream.readShort();
                    game.objects.refs[currIndex] = tempRefIndex;
                    // New sprites start on frame 1 and visible, with spriteBounds and
                    // collisionBoxes set to null.
                    game.objects.frames[currIndex] = 1;
                    game.objects.hidden[currIndex] = false;
                    game.objects.refs[currIndex] = tempRefIndex;
                    game.objects.spriteBounds[currIndex] = null;
                    game.objects.collisionBoxes[currIndex] = null;
                    // Kind decides what ref names: kind 1 is a picture index marked needed at
                    // once, kind 2 an entity id queued for loadOrzDetails, kind 3 an NPC index
                    // whose snapshot ids are queued; any other kind marks nothing.
                    switch(game.objects.kinds[currIndex])
                    {
                        case 1://图片
                        {
                            // Indexes pictures.needed directly, so ref must be a valid picture
                            // index from loadPicIndex.
                            game.pictures.needed[tempRefIndex] = true;
                            break;
                        }
                        case 2:
                        case 3:
                        {
                            // Cases 2 and 3 share a block and this check splits them; kind 2
                            // leaves the switch here.
                            if(game.objects.kinds[currIndex] == 2)
                            {
                                addIdNeeded(tempRefIndex);
                                break;
                            }
                            // snapshot is given the NPC index and the loop queues every id in the
                            // array it returns, so each of those ids reaches loadOrzDetails.
                            short animIds[] = game.npcs.snapshot(tempRefIndex);
                            for(m=0;m<animIds.length;m++)
                                markIdNeeded(animIds[m]);
                            break;
                        }
                    }
                    //如果是3类型并且ID与英雄ID相同
                    if(game.objects.kinds[currIndex] == 3 && game.objects.refs[currIndex] == game.heroIndex)
                    {
                        // A carried hero takes precedence: the map's own copy of the hero sprite
                        // is dropped by unlinking its slot, so only the copy placed in the last
                        // slot stays linked.
                        if(savePlayerIndex != -1)
                        {
                            game.objects.links[currIndex] = -1;
                        }
                        else
                        {
                            // Without a carried hero, the first kind-3 sprite referring to
                            // heroIndex whose NPC has kind 0 becomes the player while playerIndex
                            // is still negative; once it is set, later matches fail that test.
                            tempRefIndex = game.objects.refs[currIndex];
                            if(game.objects.playerIndex < 0 && game.npcs.kind[tempRefIndex] == 0)
                            {
                                // links[currIndex] equals currIndex at this point, so the player
                                // index is the sprite's own slot.
                                game.objects.playerIndex = game.objects.links[currIndex];
                                game.objects.heroObjectIndex = game.objects.playerIndex;
                                // moveMode is reset to 0 only when a hero is found this way.
                                game.moveMode = 0;
                            }
                        }
                    }
               }
               // count becomes the position of the first record with a nonzero depth, or 0 when
               // there is none; example: depths 0, 0, 1, 2 in file order give count 2.
               game.objects.count = (short)Math.max(0,n);
               // k becomes one past the largest slot used; example: slots 0 to 39 give k 40, which
               // equals intDataSize when the file fills every slot densely.
               k++;
               // The carried hero goes into the extra last slot, while its link and playerIndex
               // take the value k.
               if(savePlayerIndex != -1)
               {
                   // playerIndex is k, the value written into links for the hero's slot, which
                   // equals intDataSize only when the file's slots are dense.
                   game.objects.playerIndex = (short)k;
                   // heroObjectIndex is given the slot the hero had in the old table at this
                   // point.
                   game.objects.heroObjectIndex = saveJump;
                   // Each field saved before the table was replaced is written back at index
                   // intDataSize, so the hero keeps position, depth, code, frame, facing and state
                   // across the map change.
                   game.objects.links[intDataSize] = game.objects.playerIndex;
                   game.objects.kinds[intDataSize] = saveKind;
                   game.objects.xs[intDataSize] = saveX;
                   game.objects.ys[intDataSize] = saveY;
                   game.objects.zs[intDataSize] = saveZ;
                   game.objects.depths[intDataSize] = saveDepth;
                   game.objects.codes[intDataSize] = saveCode;
                   game.objects.refs[intDataSize] = saveRef;
                   game.objects.frames[intDataSize] = saveGroup;
                   game.objects.facings[intDataSize] = saveFacing;
                   game.objects.hidden[intDataSize] = saveHidden;
                   game.objects.spriteBounds[intDataSize] = saveCells;                  
                   game.objects.collisionBoxes[intDataSize] = savePieces;
                   game.objects.enabled[intDataSize] = saveEnabled;
                   game.objects.loopCounts[intDataSize] = saveAnchor;
                   game.objects.frameTicks[intDataSize] = saveScore;
                   // The carried hero's NPC snapshot ids are queued here because its slot was
                   // filled from saved fields, not from a map record that the switch above would
                   // have handled.
                   short x[] = game.npcs.snapshot(saveRef);
                   for(m=0;m<x.length;m++)
                       markIdNeeded(x[m]);
               }
               
               // Runs after every slot is filled because it overwrites the codes at the giver and
               // reporter slots of tasks on this map, replacing the codes read from the file.
               placeTaskMarkers();

                intDataSize = game.objects.links.length;
               for(i=0;i<intDataSize;i++)
               {
                   if(game.objects.links[i] >= 0)
                   {
                       j = game.objects.links[i];
                   }
               }
               // heroObjectIndex is pointed at the hero slot again after the task pass, for both the
               // carried and the newly found hero.
               if(game.objects.playerIndex >= 0)
                   game.objects.heroObjectIndex = game.objects.playerIndex;
               // 添加一些常用图片
               addIdNeeded(game.sheet.xs[49]);
               // These fixed positions of game.sheet.xs are passed to addIdNeeded; game.sheet must
               // already be loaded by loadMenuUI, or this throws and the catch below prints it.
               addIdNeeded(game.sheet.xs[72]);
               addIdNeeded(game.sheet.xs[73]);
               addIdNeeded(game.sheet.xs[50]);
               addIdNeeded(game.sheet.xs[68]);
               addIdNeeded(game.sheet.xs[67]);
               addIdNeeded(game.sheet.xs[51]);
               addIdNeeded(game.sheet.xs[52]);
               // Maps with movers also queue entity 693, the movers' animation.
               if(game.hasMovers)
                   addIdNeeded(693);
               dataInputStream.close();
               inputStream.close();
            }
        }
        catch(Exception e)
        {
            // Any read failure is printed and loading continues with the item overrides, which are
            // applied to whatever part of the table was filled.
            System.out.println(e.toString());
        }

        // Saved item overrides, which update() rebuilds from a save before calling loadMap, are
        // applied to this map's sprites; this part runs outside the try, so an exception here
        // reaches the caller.
        intDataSize = game.itemFlags.size();
        for(i=0;i<intDataSize;i++)
        {
            // Null entries and overrides with a negative objectIndex are passed over.
            ItemFlags override = (ItemFlags)game.itemFlags.elementAt(i);
            if(override != null)
            {
                if(override.objectIndex >= 0)
                {
                    // Only overrides whose mapId equals the map just loaded apply, and objectIndex
                    // is used directly as the sprite slot.
                    if(override.mapId == game.currentMap)//地图ID相同
                    {
                        j = override.objectIndex;
                        if(j >= 0)
                        {
                            // A negative kind leaves the sprite's kind alone and applies only the
                            // position and state parts below.
                            if(override.kind >= 0)
                            {
                                // A negative ref forces kind 4, which removes the sprite; the
                                // override object itself is changed, so the forced kind stays for
                                // later loads.
                                if( override.ref < 0)
                                    override.kind = 4;
                                // The new kind is stored before the switch, so a kind outside 1 to
                                // 4 changes the stored kind and nothing else.
                                game.objects.kinds[j] = override.kind;
                                switch(override.kind)
                                {
                                    case 1://图片
                                    case 2:
                                    case 3:
                                    {
                                        // Marks resources the same way as the file loop: kind 1
                                        // marks a picture, kind 3 queues the NPC's snapshot ids,
                                        // kind 2 queues the entity id.
                                        if(override.kind == 1)
                                            game.pictures.needed[override.ref] = true;
                                        else if(override.kind != 2)
                                        {
                                            short x[] = game.npcs.snapshot(override.ref);
                                            for(k=0;k<x.length;k++)
                                                markIdNeeded(x[k]);
                                        }
                                        else
                                            markIdNeeded(override.ref);
                                        // Changing what the sprite shows resets its ref, bounds,
                                        // boxes, frame, loop count and frame tick.
                                        game.objects.refs[j] = override.ref;
                                        game.objects.spriteBounds[j] = null;
                                        game.objects.collisionBoxes[j] = null;
                                        game.objects.frames[j] = 1;
                                        game.objects.loopCounts[j] = 1;
                                        game.objects.frameTicks[j] = 1;
                                        // For an entity the frame value comes from the entity's
                                        // frameCounts, so loadOrz must have filled game.entities;
                                        // example: ref 12 with frameCounts[12] of 4 stores frames
                                        // 4.
                                        if(override.kind == 2)
                                        {
                                            k = override.ref;
                                            game.objects.frames[j] = game.entities.frameCounts[k];
                                        }
                                        break;
                                    }
                                    case 4:
                                    {
                                        // Kind 4 unlinks the slot and hides the sprite, the same
                                        // link value unused slots get from fillShorts.
                                        game.objects.links[j] = -1;
                                        game.objects.refs[j] = -1;
                                        game.objects.spriteBounds[j] = null;
                                        game.objects.collisionBoxes[j] = null;
                                        game.objects.hidden[j] = true;
                                        break;
                                    }
                                }
                            }
                            // Position and state apply independently of kind, so an override can
                            // move a sprite without changing what it shows.
                            if(override.hasPosition == true && game.objects != null)
                            {
                                game.objects.spriteBounds[j] = null;
                                game.objects.collisionBoxes[j] = null;
                                game.objects.xs[j] = override.x;
                                game.objects.ys[j] = override.y;
                                game.objects.zs[j] = override.z;
                            }
                            // state replaces the sprite's code, which placeTaskMarkers also
                            // writes; since this runs afterwards, the override wins for the same
                            // slot.
                            if(override.hasState == true && game.objects != null)
                            {
                                game.objects.codes[j] = override.state;
                            }
                        }
                    }
                }
            }
        }
        // Set on every call, including when the map could not be read.
        game.lastLoadTime = System.currentTimeMillis();
    }
    
    /**
     * Places the task markers on the current map's objects from the task modes.
     */
    void placeTaskMarkers()
    {
        int k;
        int taskCount;
        //开启与接受任务的数据信息
        if(game.tasks != null)
        {
            // Runs without a catch of its own, so an exception from a task's slot reaches the
            // caller's catch, in loadMap or in the save reader of update().
            taskCount = game.tasks.length;
            for(k=0;k<taskCount;k++)
            {
                // Giver and reporter are checked separately, so a task whose two ends are on this
                // map updates both slots; if both slots are the same, the reporter write comes
                // second and wins.
                if(game.tasks[k].giverMap == game.currentMap)
                {
                    // Giver side: mode 0 shows openMarker, modes 1 and 2 clear the code to -1, and
                    // any other mode, such as the initial -1, leaves the code the map file gave.
                    if(game.tasks[k].mode == 0)
                    {
                        //开启状态
                        game.objects.codes[game.tasks[k].giverSlot] = game.tasks[k].openMarker;
                        // Console output only; it changes no state.
                        System.out.println("添加开启任务表情 " + k);
                    }
                    else if(game.tasks[k].mode == 1 || game.tasks[k].mode == 2)
                    {
                        game.objects.codes[game.tasks[k].giverSlot] = -1;
                        System.out.println("添加接受任务表情 " + k);
                    }

                }
                // Reporter side: mode 0 clears to -1, mode 1 shows acceptedMarker and mode 2
                // completedMarker; example: a mode 1 task with both ends on this map ends with
                // giver code -1 and reporter acceptedMarker.
                if(game.tasks[k].reporterMap == game.currentMap)
                {
                    if(game.tasks[k].mode == 0)
                    {
                        //开启状态
                        game.objects.codes[game.tasks[k].reporterSlot] = -1;
                        System.out.println("添加开启任务表情 " + k);
                    }
                    else if(game.tasks[k].mode == 1)
                    {
                        game.objects.codes[game.tasks[k].reporterSlot] = game.tasks[k].acceptedMarker;
                        System.out.println("添加接受任务表情 " + k);
                    }
                    else if(game.tasks[k].mode == 2)
                    {
                        game.objects.codes[game.tasks[k].reporterSlot] = game.tasks[k].completedMarker;
                        System.out.println("添加接受任务表情 " + k);
                    }

                }
            }
        }
    }
    
    /**
     * Main update method called each frame.
     * Handles loading new maps and processing save files.
     */
    public void update() 
     {
        // While paused nothing runs, including the state updater and the camera.
        if(game.paused == false)
        {
            // stateUpdater.update() runs once per unpaused call, before any loading below.
            game.stateUpdater.update();
            // read becomes true only when a save buffer was taken for restoring; while it is
            // false, the fresh-load branch below runs.
            boolean read = false;
            // loadPending requests a restore and is cleared at once, so one request leads to at
            // most one restore attempt.
            if(game.loadPending)
            {
                // resetAll runs before reading, so a save that fails to parse still leaves the
                // state reset.
                game.resetAll();
                game.loadPending = false;
                // A saved size of 4 or less counts as empty; read stays false and the map is
                // loaded fresh below.
                if(game.saveSizes[game.currentSave] > 4)
                {
                    try
                    {
                        read = true;
                        // Reads the save in the fixed order the writer used; every field below
                        // must stay in step with it, since there are no tags to resynchronize on.
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(game.saveData[game.currentSave]);
                        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

                        int i = 0;
                        int j = 0;
                        int npcCount = 1;
                        int attributeCount = 1;

                        // The leading int and long are read only to skip them; intValue is reused
                        // later.
                        int intValue = dataInputStream.readInt();
                        dataInputStream.readLong();
                        // The title uses an int length here, unlike the byte length in map files.
                        int len = dataInputStream.readInt();
                        game.title ="";
                        for(i=0;i<len;i++)
                            game.title = game.title + dataInputStream.readChar();
                        game.effectFlags[0] = true;
                        game.effectFlags[1] = false;
                        // menuState 0 is a default that the byte read near the end of the save
                        // replaces.
                        game.menuState = 0;
                        // Inventory section: a short count, then per item a short id and an int
                        // amount, six bytes each, kept in savedItemIds and savedItemCounts.
                        short shortDataSize = dataInputStream.readShort();
                        game.savedItemIds = new short[shortDataSize];
                        game.savedItemCounts = new int[shortDataSize];
                        len  = 0;
                        for(i=0;i<shortDataSize;i++)
                        {
                            game.savedItemIds[i] = dataInputStream.readShort();
                            game.savedItemCounts[i] = dataInputStream.readInt();
                        }
                        // Override section: a short count, then 19-byte records in the field order
                        // below, rebuilding itemFlags before loadMap so that loadMap applies them.
                        shortDataSize = dataInputStream.readShort();
                        game.itemFlags = new Vector();
                        for(i=0;i<shortDataSize;i++)
                        {
                            ItemFlags override = new ItemFlags();
                            override.mapId = dataInputStream.readShort(); //地图ID
                            override.objectIndex = dataInputStream.readShort();
                            override.kind = dataInputStream.readByte();
                            override.ref = dataInputStream.readShort(); //ID
                            override.hasPosition = dataInputStream.readBoolean();
                            override.hasState = dataInputStream.readBoolean();
                            override.targetMap = dataInputStream.readShort();
                            override.x = dataInputStream.readShort();
                            override.y = dataInputStream.readShort();
                            override.z = dataInputStream.readShort();
                            override.state = dataInputStream.readShort();

                            game.itemFlags.addElement(override);
                        }
                        
                        // The saved map id becomes mapKey as a decimal string, the name loadMap
                        // opens; for example 12 opens "/12.map".
                        game.currentMap = dataInputStream.readShort();
                        game.mapKey = game.currentMap + "";

                        // loading and ready flip while the map is built and flip back once the
                        // whole save has been read.
                        game.loading = true;
                        game.ready = false;
                        // clearMapState runs and eventStep is reset before events and sprites are
                        // rebuilt.
                        game.clearMapState();
                        game.eventStep = 0;
                        // Events are loaded before loadMap, and loadMap must come before the hero
                        // fields below because it creates the sprite table they are written into.
                        loadEvents(game.currentMap);
                        loadMap(game.mapKey);
                        // Progress line on the console only.
                        System.out.println("*****LOADSAVE:111111");
                        // After loadMap the stream resumes where the map id ended; the save flag
                        // byte comes next.
                        game.saveFlag = dataInputStream.readByte();
                        // Each saved event id, one short each, is passed to requeueTask together
                        // with this loader.
                        short eventCount = dataInputStream.readShort();
                        for(short x = 0; x < eventCount; x++) {
                            short eventId = dataInputStream.readShort();
                            game.requeueTask(eventId, this);
                        }
                        // Hero position is written into the new table's hero slot, so heroObject()
                        // must refer to the slot loadMap set up.
                        game.moveMode = dataInputStream.readShort();
                        short hero = game.objects.heroObject();
                        game.objects.xs[hero] = dataInputStream.readShort();
                        game.objects.ys[hero] = dataInputStream.readShort();
                        game.objects.zs[hero] = dataInputStream.readShort();
                        // Animation fields of the hero NPC are restored at heroIndex, in the fixed
                        // order they were written.
                        game.npcs.standUp[game.heroIndex] = dataInputStream.readShort();
                        game.npcs.standDown[game.heroIndex] = dataInputStream.readShort();
                        game.npcs.standLeft[game.heroIndex] = dataInputStream.readShort();
                        game.npcs.standRight[game.heroIndex] = dataInputStream.readShort();
                        game.npcs.tint[game.heroIndex] = dataInputStream.readShort();
                        game.npcs.walkUp[game.heroIndex] = dataInputStream.readShort();
                        game.npcs.walkDown[game.heroIndex] = dataInputStream.readShort();
                        game.npcs.walkLeft[game.heroIndex] = dataInputStream.readShort();
                        // Task progress: an int count followed by that many bytes; the array grows
                        // when the save holds more entries than it has.
                        intValue = dataInputStream.readInt();

                        // Growth copies the old values and zeros the new tail; example: length 10
                        // and a saved count of 12 give a 12-entry array, after which all 12 bytes
                        // are read from the save.
                        if(intValue > game.taskProgress.length)
                        {
                            byte temp[] = null;
                            len = 0;
                            if(game.taskProgress != null) 
                                len = game.taskProgress.length;
                            temp = new byte[len];
                            for(i=0;i<len;i++)
                                temp[i] = game.taskProgress[i];
                            game.taskProgress = new byte[intValue];
                            for(i=0;i<len;i++)
                                game.taskProgress[i] = temp[i];
                            temp = null;
                            for(i=len;i<game.taskProgress.length;i++)
                                game.taskProgress[i] = 0;
                        }
                        for(i=0;i<intValue;i++)
                            game.taskProgress[i] = dataInputStream.readByte();
                        // Reads nothing when battleData is null; otherwise each unit gives a short
                        // type, then a current and a base int per stat column, so the column count
                        // is attributeNames.length as set by loadFight.
                        for(i=0;game.battleData != null && i<game.battleData.unitType.length;i++)
                        {
                            game.battleData.unitType[i] = dataInputStream.readShort();
                            for(j=0;j<game.battleData.curStats[i].length;j++)
                            {
                                game.battleData.curStats[i][j] = dataInputStream.readInt();
                                game.battleData.baseStats[i][j] = dataInputStream.readInt();
                            }
                        }
                        
                        // eventLog is emptied before the NPC records are read.
                        game.eventLog.removeAllElements();
                        // NPC section: an int count, then per NPC an index, three shorts and a
                        // boolean, and three length-prefixed blocks.
                        intValue = dataInputStream.readInt();
                        for(i=0;i<intValue;i++)
                        {
                            short npcIndex = dataInputStream.readShort();
                            game.npcs.profession[npcIndex] = dataInputStream.readShort();
                            game.npcs.priority[npcIndex] = dataInputStream.readShort();
                            game.npcs.currentAnim[npcIndex] = dataInputStream.readShort();
                            game.npcs.alive[npcIndex] = dataInputStream.readBoolean();
                            // A block length of zero or less leaves the NPC's existing array
                            // untouched and reads nothing more for that block.
                            int dataSize = dataInputStream.readShort();
                            if(dataSize > 0)
                            {
                                game.npcs.slotTable[npcIndex] = new short[dataSize];
                                for(j=0;game.npcs.slotTable[npcIndex] != null && j<dataSize;j++)
                                {
                                    game.npcs.slotTable[npcIndex][j] = dataInputStream.readShort();
                                }
                            }
                            dataSize = dataInputStream.readShort();
                            if(dataSize > 0)
                            {
                                game.npcs.subCells[npcIndex] = new short[dataSize];
                                for(j=0;game.npcs.subCells[npcIndex] != null && j<dataSize;j++)
                                {
                                    game.npcs.subCells[npcIndex][j] = dataInputStream.readShort();
                                }
                            }
                            dataSize = dataInputStream.readShort();
                            if(dataSize > 0)
                            {
                                // For this third block the stored length works only as a presence
                                // flag: when positive, two int arrays of attributeNames.length are
                                // read as interleaved pairs; example: 16 attributes means 32 ints
                                // whatever the stored length is.
                                game.npcs.childLists[npcIndex] = new int[game.attributeNames.length];
                                game.npcs.routes[npcIndex] = new int[game.attributeNames.length];
                                for(j=0;game.npcs.childLists[npcIndex] != null && j<game.npcs.childLists[npcIndex].length;j++)
                                {
                                    game.npcs.childLists[npcIndex][j] = dataInputStream.readInt();
                                    game.npcs.routes[npcIndex][j] = dataInputStream.readInt();
                                }
                            }
                        }   
                        // Two bonus shorts follow the NPC records.
                        game.bonusA = dataInputStream.readShort();
                        game.bonusB = dataInputStream.readShort();
                        
                        // Stats section: for each NPC whose kind is 0, one int per attribute in
                        // attribute order, with no count in the stream, so the NPC and attribute
                        // tables must match the ones used when saving.
                        npcCount = game.npcs.nextIndex.length;
                        attributeCount = game.attributeNames.length;
                        j = 0;
                        
                        for(i=0;i<npcCount;i++)
                        {
                            if(game.npcs.kind[i] == 0)
                            {
                                for(intValue=0;intValue<attributeCount;intValue++)
                                {
                                    j++;
                                    game.npcs.statsTable[i][intValue] = dataInputStream.readInt(); //属性
                                }
                            }
                        }
                        // When loadMap found or carried a hero, its sprite is reset to frame 1,
                        // depth 2 and no bounds or boxes.
                        if(game.objects.playerIndex >= 0)
                        {
                            intValue = game.objects.heroObject();
                            shortDataSize = game.objects.refs[intValue];
                            game.objects.frames[intValue] = 1;
                            game.objects.depths[intValue] = 2;
                            game.objects.spriteBounds[intValue] = null;
                            
                            game.objects.collisionBoxes[intValue] = null;
                            // The hero frame comes from which stand animation currentAnim equals, in
                            // order: standUp gives 2, standDown gives 8, standLeft gives 4, standRight gives
                            // 6. If none match, the frame is left as it was.
                            if(game.npcs.currentAnim[game.heroSlot] == game.npcs.standUp[game.heroSlot])
                                game.objects.facings[intValue] = 2;
                            else if(game.npcs.currentAnim[game.heroSlot] == game.npcs.standDown[game.heroSlot])
                                game.objects.facings[intValue] = 8;
                            else if(game.npcs.currentAnim[game.heroSlot] == game.npcs.standLeft[game.heroSlot])
                                game.objects.facings[intValue] = 4;
                            else if(game.npcs.currentAnim[game.heroSlot] == game.npcs.standRight[game.heroSlot])
                                game.objects.facings[intValue] = 6;
                        }
                        // The effect flags are recreated at the same length, which drops the
                        // two values set earlier in this block.
                        game.effectFlags = new boolean[game.effectFlags.length];
                        // One boolean per flag, so the flag count must match the one used when
                        // saving.
                        for(i=0;i<game.effectFlags.length;i++)
                            game.effectFlags[i] = dataInputStream.readBoolean();

                        // menuState is read after the flags.
                        game.menuState = dataInputStream.readByte();
                        // One mode byte per task in game.tasks order; loadTasks must have run, and
                        // the Task resource must hold the same task count the save was written
                        // with.
                        int taskCount = game.tasks.length;
                        for(int taskIndex=0;taskIndex<taskCount;taskIndex++)
                        {
                            game.tasks[taskIndex].mode = dataInputStream.readByte();

                            System.out.println("读入任务 " + taskIndex + " 状态 " + game.tasks[taskIndex].mode);
                        }
                        // Called again because the call inside loadMap ran before these modes were
                        // read.
                        placeTaskMarkers();
                        
                        // Reached only when every read succeeded; loading ends and the tick
                        // counter restarts.
                        game.loading = false;
                        game.ready = true;
                        game.tick = 0;
                    }
                    catch (Exception e) 
                    {
                        // read was set before the first read, so after a failure the fresh-load
                        // branch is skipped and loading and ready keep the values they had when
                        // the exception hit.
                        System.out.println("readRMS:"+e.toString());
                    }
                }
                
                // Every save buffer from 0 to saveCount inclusive is released after a restore
                // request, so saveData needs saveCount + 1 entries.
                for(int i=0;i<=game.saveCount;i++)
                    game.saveData[i]= null;
            }
            // Runs whenever no save was read in this call, which includes every unpaused call
            // without a pending load.
            if(read == false)
            {
                // Loads the map in currentMap, which loadGameVariables sets to the start map.
                game.mapKey = game.currentMap + "";
                game.loading = true;
                game.ready = false;
                game.eventStep = 0;
                // Same order as the restore path: the map's events first, then its sprites.
                loadEvents(game.currentMap);
                // A collection is requested between loading the events and building the new sprite
                // table.
                System.gc();
                loadMap(game.mapKey);
                // With an empty party the hero NPC is chosen from the sprite that loadMap picked as hero.
                if(game.getPartySize() == 0)
                {
                    short hero = game.objects.heroObject();
                    System.out.println("intHeroIndex:"+hero);
                    // selectHero receives the NPC index the hero sprite refers to.
                    game.selectHero(game.objects.refs[hero]);
                }
                // Set right after loadMap returns; loadMap prints its own read failures instead of
                // throwing them.
                game.loading = false;
                game.ready = true;
                game.tick = 0;
            }
            // The camera is recentred after either path on every unpaused call.
            game.centerCamera(true, 0, 0);
        }
    }

    /**
     * Mark an image as needed by its short ID.
     * Images marked as needed will be loaded; others may be unloaded.
     *
     * @param id Image index to mark as needed
     */
    public void markImageNeededShort(short id)
    {
        // Widens the short and delegates; negative ids are dropped there.
        markImageNeeded(id);
    }

    /**
     * Mark an image as needed by its int ID.
     *
     * @param id Image index to mark as needed
     */
    public void markImageNeeded(int id)
    {
        // Negative ids are dropped, so -1 can mean no picture; an id at or above the picture count
        // throws ArrayIndexOutOfBoundsException.
        if(id < 0)
            return;
        game.pictures.needed[id] = true;
    }

    /**
     * Add an entity ID to the list of details to load (short version).
     * @param id Entity ID to add
     */
    public void markIdNeeded(short id)
    {
        // Same as addIdNeeded, with the short widened.
        addIdNeeded(id);
    }

    /**
     * Add an entity ID to the list of details to load (int version).
     * @param id Entity ID to add
     */
    public void addIdNeeded(int id)
    {
        // Queues with duplicate checking, so the same entity id marked from the map, events and
        // menu is stored once.
        addUniqueId(id, true);
    }

    /**
     * Add an ID to the unique IDs vector.
     * @param id ID to add
     * @param skipDuplicates If true, the ID is only added when not already present
     */
    public void addUniqueId(int id, boolean skipDuplicates)
    {
        // Negative ids are dropped before any check, whatever skipDuplicates is.
        if(id < 0)
            return;
        boolean found = false;
        // With skipDuplicates false the id is appended even when it is already present. Only the true
        // path checks for duplicates.
        if(skipDuplicates)
        {
            // A linear scan over the boxed Integers, so each add costs time proportional to the
            // queue length.
            int intSize = uniqueIds.size();
            for(int i=0;i<intSize;i++)
            {
                if(((Integer)uniqueIds.elementAt(i)).intValue() == id)
                {
                    found = true;
                    break;
                }
            }
        }
        if(found == false)
        {
            // Example: adding 5, 7, 5 with skipDuplicates true leaves [5, 7]; with false it leaves
            // [5, 7, 5].
            uniqueIds.addElement(new Integer(id));
        }
    }
    
    /**
     * Read a comma-separated integer array from the data stream.
     * @param dataInputStream Input stream to read from
     * @return Array of integers
     */
    public int[] readIntArray(DataInputStream dataInputStream)
    {
        int i=0;
        int j=0;
        int k=0;
        // The array is stored as one string with an int length, its fields separated by commas.
        String text = readString(dataInputStream);
        int count = 0;
        int length = text.length();
        // Counts commas: indexOf jumps to the next comma and the loop step moves past it, so each
        // comma counts once.
        for(i=0;i<length;i++)
        {
            i = text.indexOf(",",i);
            if(i < 0)
                break;
            count++;
        }
        // One value per comma, so text after the last comma is dropped; example: "3,5,7," gives
        // [3, 5, 7] and "3,5,7" gives [3, 5].
        int values[] = new int[count];
        j = 0;
        k = text.indexOf(",");
        for(i=0;i<count&&k>=0;i++)
        {
            // Each field is trimmed and parsed; empty or non-numeric fields become -1, so "4,,9,"
            // gives [4, -1, 9].
            values[i] = parseIntOrMinusOne(text.substring(j,k).trim());
            j = k + 1;
            k = text.indexOf(",",j);
        }
        // A string without commas gives a zero-length array, not null.
        return values;
    }

    /**
     * Read a comma-separated short array from the data stream.
     * @param dataInputStream Input stream to read from
     * @return Array of shorts
     */
    public short[] readShortArray(DataInputStream dataInputStream)
    {
        int i=0;
        int j=0;
        int k=0;
        // Same comma parsing as readIntArray, with each value narrowed to short.
        String text = readString(dataInputStream);
        int count = 0;
        int length = text.length();
        for(i=0;i<length;i++)
        {
            i = text.indexOf(",",i);
            if(i < 0)
                break;
            count++;
        }
        short values[] = new short[count];
        j = 0;
        k = text.indexOf(",");
        for(i=0;i<count&&k>=0;i++)
        {
            // Values outside the short range wrap; for example 40000 becomes -25536.
            values[i] = (short)parseIntOrMinusOne(text.substring(j,k).trim());
            j = k + 1;
            k = text.indexOf(",",j);
        }
        return values;
    }
    
    /**
     * Reads through the Var file without storing any values.
     */
    public void loadVariables()
    {
        
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try
        {
            // A missing resource is not detected here; it surfaces as an exception on the first
            // read, which the catch prints.
            inputStream = getClass().getResourceAsStream("/Var");
            dataInputStream = new DataInputStream(inputStream);
            if(dataInputStream != null)
            {
                // Walks the Var layout in the order loadGameVariables reads it and discards every
                // value, so each call below must match the reader type used at the same position
                // there.
                int intValue = dataInputStream.readInt();
                // Three int strings: the fields loadGameVariables stores as dataA, dataB and
                // dataC.
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);

                // Nine strings: menuMusic and textB through textI there.
                readString(dataInputStream);
                readString(dataInputStream);
                readString(dataInputStream);
                readString(dataInputStream);
                readString(dataInputStream);
                readString(dataInputStream);
                readString(dataInputStream);
                readString(dataInputStream);
                readString(dataInputStream);
                
                // Thirteen int strings: the start map, the seven list layout values, heroIndex and
                // valueA to valueD.
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                
                // Eight strings: nameA to nameD and the strings behind flagA to flagD.
                readString(dataInputStream);
                readString(dataInputStream);
                readString(dataInputStream);
                readString(dataInputStream);
                readString(dataInputStream);
                readString(dataInputStream);
                readString(dataInputStream);
                readString(dataInputStream);
                
                // Seven int strings: countA, two discarded values, and countB to countE.
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                
                // Two strings for flagE and flagF.
                readString(dataInputStream);
                readString(dataInputStream); 
                
                // Four int strings: the gold, gem, stealth and last-value item ids.
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);

                // An int array of which only the length is used there.
                readIntArray(dataInputStream);

                // Seven int strings from caseCount through flagH.
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);

                // extraText, then six int arrays for the shop, mall, battle, exchange, grade key
                // and grade chance lists.
                readString(dataInputStream);
                readIntArray(dataInputStream);
                readIntArray(dataInputStream);
                readIntArray(dataInputStream);
                readIntArray(dataInputStream);
                readIntArray(dataInputStream);
                readIntArray(dataInputStream);
                // Three short arrays for the three recipe lists.
                readShortArray(dataInputStream);
                readShortArray(dataInputStream);
                readShortArray(dataInputStream);
                
                // Sixteen int strings: flagI, rateA to rateE, flagJ, statA to statH and flagK.
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);

                // extraName and the four bonus values close the layout.
                readString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                readIntString(dataInputStream);
                dataInputStream.close();
            }
        }
        catch(Exception e)
        {
            // Failures are printed; since nothing is stored, no state changes either way.
            System.out.println(e.toString());
        }
    }
    /**
     * Load game settings and configuration from the Var file.
     * Reads platform, screen size, UI layout, menu options, and other settings.
     */
    public void loadGameVariables()
    {
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;

        try
        {
                // Reads the same Var layout that loadVariables walks, storing each field; a
                // missing resource surfaces as an exception on the first read.
                inputStream = getClass().getResourceAsStream("/Var");
                dataInputStream = new DataInputStream(inputStream);
                if(dataInputStream != null)
                {
                        // The leading int is read only to skip it.
                        int intValue = dataInputStream.readInt();
                        System.out.println("### intPlat:"+game.platform);
                        // Each platform code picks a fixed screen size and some adjust lineHeight;
                        // every code not listed falls to the default of 240 by 320.
                        switch(game.platform)
                        {
                                case 5:
                                {
                                        game.screenWidth = 320;
                                        game.screenHeight = 240;
                                        // lineHeight is adjusted relative to its current value, so
                                        // calling this method twice applies the adjustment twice.
                                        game.lineHeight -= 2;
                                        break;
                                }
                                case 6:
                                case 7:
                                {
                                        game.screenWidth = 176;
                                        game.screenHeight = 208;
                                        break;
                                }
                                case 8:
                                {
                                        game.screenWidth = 208;
                                        game.screenHeight = 208;
                                        game.lineHeight -= 2;
                                        break;
                                }
                                case 11:
                                {
                                        game.screenWidth = 360;
                                        game.screenHeight = 360;
                                        game.lineHeight += 2;
                                        break;
                                }
                                case 12:
                                {
                                        game.screenWidth = 240;
                                        game.screenHeight = 320;
                                        game.lineHeight += 2;
                                        break;
                                }
                                default:
                                {
                                        game.screenWidth = 240;
                                        game.screenHeight = 320;
                                        game.lineHeight -= 2;
                                        break;
                                }
                        }
                        // Most numbers are stored as strings with an int length and parsed by
                        // readIntString, which yields -1 when a field is not a number.
                        game.dataA = readIntString(dataInputStream);
                        game.dataB = readIntString(dataInputStream);
                        game.dataC = readIntString(dataInputStream);
                        game.menuMusic = readString(dataInputStream);
                        game.textB = readString(dataInputStream);
                        game.textC = readString(dataInputStream);
                        game.textD = readString(dataInputStream);
                        game.textE = readString(dataInputStream);
                        game.textF = readString(dataInputStream);
                        game.textG = readString(dataInputStream);
                        game.textH = readString(dataInputStream);
                        game.textI = readString(dataInputStream);
                        // The start map id is kept twice: currentMap is later replaced by a
                        // restored save, while initialMapId is not written anywhere else in this
                        // loader.
                        game.currentMap = readIntString(dataInputStream);
                        game.initialMapId = game.currentMap;
                        // listX to listHeight are read here and then replaced below; cellWidth and
                        // cellCount feed that replacement.
                        game.listX = readIntString(dataInputStream);
                        game.listY = readIntString(dataInputStream);
                        game.listWidth = readIntString(dataInputStream);
                        game.listHeight = readIntString(dataInputStream);
                        game.cellWidth = readIntString(dataInputStream);
                        game.cellGap = readIntString(dataInputStream);
                        game.cellCount = readIntString(dataInputStream);
                        // the list area is recomputed from the screen size
                        game.listWidth = game.screenWidth;
                        // Example: cellWidth 20 and cellCount 3 on a 240 by 320 screen give a list
                        // 240 wide and 70 high at y 250.
                        game.listHeight = game.cellWidth * game.cellCount + 10;
                        game.listX = 0;
                        game.listY = game.screenHeight - game.listHeight;

                        // heroSlot starts equal to heroIndex; update() uses heroSlot to choose the
                        // restored hero's facing and heroIndex to address the hero NPC's fields.
                        game.heroIndex = readIntString(dataInputStream);
                        game.heroSlot = game.heroIndex;
                        game.valueA = readIntString(dataInputStream);
                        game.valueB = readIntString(dataInputStream);
                        game.valueC = readIntString(dataInputStream);
                        game.valueD = readIntString(dataInputStream);

                        game.nameA = readString(dataInputStream);
                        game.nameB = readString(dataInputStream);
                        game.nameC = readString(dataInputStream);
                        game.nameD = readString(dataInputStream);

                        // Flags stored as strings are true only for exactly "1"; any other text
                        // gives false.
                        game.flagA = (readString(dataInputStream).equals("1"));
                        game.flagB = (readString(dataInputStream).equals("1"));
                        game.flagC = (readString(dataInputStream).equals("1"));
                        game.flagD = (readString(dataInputStream).equals("1"));
                        game.countA = readIntString(dataInputStream);
                        // These two int strings are read into intValue and discarded.
                        intValue = readIntString(dataInputStream);
                        intValue = readIntString(dataInputStream);
                        game.countB = readIntString(dataInputStream);
                        game.countC = readIntString(dataInputStream);
                        game.countD = readIntString(dataInputStream);
                        game.countE = readIntString(dataInputStream);
                        game.flagE = (readString(dataInputStream).equals("1"));
                        game.flagF = (readString(dataInputStream).equals("1"));
                        // These four item ids are matched against item indices by loadItemIndex,
                        // so this method must run before it.
                        game.goldItemId = readIntString(dataInputStream);
                        game.gemItemId = readIntString(dataInputStream);
                        game.stealthItemId = readIntString(dataInputStream);
                        game.lastValueId = readIntString(dataInputStream);
                        // Only the array length is taken and then discarded; the array is read to
                        // advance the stream.
                        intValue = readIntArray(dataInputStream).length;
                        game.caseCount = readIntString(dataInputStream);
                        game.startGold = readIntString(dataInputStream);
                        
                        // Flags stored as ints are true only for 1; wideMode also sets hudRows to
                        // 6, or 5 otherwise, and selects the higher experience curve in loadFight.
                        game.wideMode = (readIntString(dataInputStream) == 1);
                        if(game.wideMode)
                                game.hudRows = 6;
                        else
                                game.hudRows = 5;
                        game.battleCount = readIntString(dataInputStream);
                        game.regenItemId = readIntString(dataInputStream);
                        // flagG and flagH each add one to the sheet's line spacing in loadMenuUI,
                        // so they must be read before it runs.
                        game.flagG = (readIntString(dataInputStream) == 1);
                        game.flagH = (readIntString(dataInputStream) == 1);
                        game.extraText = readString(dataInputStream);
                        // Shop and exchange lists use the comma format of readIntArray.
                        game.goldShopItems= readIntArray(dataInputStream);
                        // Console print of the gold shop entries.
                        for(int i=0;i<game.goldShopItems.length;i++)
                                System.out.println(""+game.goldShopItems[i]);
                        game.mallPaidItems = readIntArray(dataInputStream);
                        game.battlePaidItems = readIntArray(dataInputStream);
                        game.gemExchangeItems = readIntArray(dataInputStream);
                        game.gradeKeys = readIntArray(dataInputStream);
                        game.gradeChances = readIntArray(dataInputStream);
                        // game.recipes must already hold at least three entries; this method fills
                        // the first three.
                        game.recipes[0] = readShortArray(dataInputStream);
                        game.recipes[1] = readShortArray(dataInputStream);
                        game.recipes[2] = readShortArray(dataInputStream);
                        game.flagI = (readIntString(dataInputStream) == 1);
                        game.rateA = readIntString(dataInputStream);
                        game.rateB = readIntString(dataInputStream);
                        game.rateC = readIntString(dataInputStream);
                        game.rateD = readIntString(dataInputStream);
                        game.rateE = readIntString(dataInputStream);
                        game.flagJ = (readIntString(dataInputStream) == 1);
                        game.statA = readIntString(dataInputStream);
                        game.statB = readIntString(dataInputStream);
                        game.statC = readIntString(dataInputStream);
                        game.statD = readIntString(dataInputStream);
                        game.statE = readIntString(dataInputStream);
                        game.statF = readIntString(dataInputStream);
                        game.statG = readIntString(dataInputStream);
                        game.statH = readIntString(dataInputStream);
                        game.flagK = (readIntString(dataInputStream) == 1);
                        game.extraName = readString(dataInputStream);
                        game.bonusC = readIntString(dataInputStream);
                        game.bonusD = readIntString(dataInputStream);
                        game.bonusE = readIntString(dataInputStream);
                        game.bonusF = readIntString(dataInputStream);
                        // Called once, after every field is set, so it sees the final screen size
                        // and list layout.
                        game.onScreenSizeChanged();
                        dataInputStream.close();
                }
        }
        catch(Exception e)
        {
                // A failure leaves the fields read so far set and the rest at their old values.
                System.out.println(e.toString());
        }
    }

  /**
   * Reads all text from a file.
   *
   * @param fileName the name of the file to read
   * @return the contents of the file as a string
   */
    public String readTextFile(String fileName)
    {
      // Starts empty, so a missing or unreadable file returns an empty string rather than null.
      String str = new String();

      InputStream in = null;
      DataInputStream din = null;
      try
      {
        in = getClass().getResourceAsStream("/" + fileName);
        // A missing resource is wrapped as null and fails on the first read, which the catch
        // prints.
        din = new DataInputStream(in);

        if (din != null)
        {
          // The text is an int char count followed by two-byte chars; a failure partway returns
          // the part already read.
          int len = din.readInt();
          for (int i = 0; i < len; i++)
          {
            str = str + din.readChar();
          }
        }
      }
      catch (Exception e)
      {
        System.out.println(e.toString());
      }
      finally
      {
        // Closing in finally runs on both paths, and a close failure is ignored.
        try
        {
          if (din != null)
          {
            din.close();
          }
        }
        catch (Exception e)
        {
        }
      }
      return str;
    }

    /**
     * Loads one tip text from the Tips file into the sprite sheet.
     */
    public void loadTips()
    {
        
        InputStream inputStream;
        DataInputStream dataInputStream;
        try
        {
                inputStream = getClass().getResourceAsStream("/Tips");
                // A missing resource fails on the first read, and the empty catch leaves tipText
                // unchanged.
                dataInputStream = new DataInputStream(inputStream);
                if(dataInputStream != null)
                {
                        // Tips begins with an int, and game.randomTipIndex of it selects which 4-byte
                        // table entry to skip to. The int read there is a byte count to skip, and
                        // it is followed by the text with its int length. The result replaces the
                        // sheet tipText.
                        int intValue = dataInputStream.readInt();
                        // The shift multiplies by 4, one int per table entry; example: if
                        // randomTipIndex returns 3, 12 bytes are skipped and entry 3 is read next.
                        dataInputStream.skip((game.randomTipIndex(intValue) << 2));
                        intValue = dataInputStream.readInt();
                        // The skip starts right after the table entry just read, not from the
                        // start of the file.
                        dataInputStream.skip(intValue);                        
                        // tipText is cleared only after both skips, so a failure there leaves the
                        // previous tip.
                        game.sheet.tipText = "";
                        intValue = dataInputStream.readInt();
                        for(int i=0;i<intValue;i++)
                                game.sheet.tipText = game.sheet.tipText + dataInputStream.readChar();
                        dataInputStream.close();
                }
        }
        catch(Exception e)
        {
        }
    }
    /**
     * Reads a string from the given input stream and parses it as an integer.
     *
     * @param dataInputStream the input stream from which to read
     * @return the parsed integer, or -1 if it is not a number
     */
    public int readIntString(DataInputStream dataInputStream)
    {
      // Same int-length format as readString; a failure partway parses whatever chars were read.
      String str = "";
      try
      {
        int len = dataInputStream.readInt();
        for (int i = 0; i < len; i++)
        {
          str = str + dataInputStream.readChar();
        }
      }
      catch (Exception e)
      {
      }
      // Example: "42" gives 42, while "4x" gives -1, as does any text parseInt rejects.
      return parseIntOrMinusOne(str);
    }

    /**
     * Reads a string from the given input stream.
     *
     * @param dataInputStream the input stream from which to read
     * @return a string corresponding to the string data
     */
    public String readString(DataInputStream dataInputStream)
    {
      // Never returns null: on failure the chars read so far are returned.
      String str = "";
      try
      {
        // The length is an int, unlike the byte lengths used in the map, NPC and skill files.
        int len = dataInputStream.readInt();
        for (int i = 0; i < len; i++)
        {
          str = str + dataInputStream.readChar();
        }
      }
      catch (Exception e)
      {
      }
      return str;
    }



    /**
     * Load attribute names from the Att file.
     */
    public void loadAttributes()
    {
        // Loads once; later calls return at once while attributeNames is set.
        if(game.attributeNames != null)
            return;
        try
        {
            int i=0;
            int j=0;
            InputStream inputStream = null;
            DataInputStream dataInputStream = null;
            inputStream = getClass().getResourceAsStream("/Att");
            if(inputStream != null)
                dataInputStream = new DataInputStream(inputStream);
            if(dataInputStream != null)
            {
                byte nameLength = 0;
                // The count is one signed byte; attribute positions fix the column order for
                // battle stats, skill deltas, profession stats and saved NPC stats.
                game.attributeNames = new String[dataInputStream.readByte()];
                for(i=0;i<game.attributeNames.length;i++)
                {
                    game.attributeNames[i] = "";
                    // Each name is a byte length followed by two-byte chars.
                    nameLength = dataInputStream.readByte(); //字符串长度
                    for(j=0;j<nameLength;j++)
                        game.attributeNames[i] = game.attributeNames[i] + dataInputStream.readChar();
                }
                // A failure partway leaves the names before it filled, the one being read partial,
                // and later entries null.
                dataInputStream.close();
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Does nothing.
     */
    public void doNothing()
    {

    }

    /**
     * Loads the index for the picture data.
     *
     * @return always true
     */
    final public boolean loadPicIndex()
    {
        // Loads once; the index then stays for the rest of the run.
        if(game.pictures.ids != null)
        	return(true);

        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try
        {
            inputStream = getClass().getResourceAsStream("/Pic");
            if(inputStream != null)
                dataInputStream = new DataInputStream(inputStream);
            if(dataInputStream != null)
            {
                // The first int is read only to skip it; the second is the picture count that
                // sizes every array.
                int picCount = dataInputStream.readInt(); //总大小
                picCount = dataInputStream.readInt(); //个数
                game.pictures.ids = new short[picCount];
                game.pictures.order = new short[picCount];
                game.pictures.offsets = new int[picCount];
                game.pictures.sizes = new int[picCount];
                game.pictures.boundX = new short[picCount];
                game.pictures.boundY = new short[picCount];
                game.pictures.widths = new short[picCount];
                game.pictures.heights = new short[picCount];
                game.pictures.boundW = new short[picCount];
                game.pictures.boundH = new short[picCount];
                game.pictures.depths = new short[picCount];
                game.pictures.images = new Image[picCount];
                game.pictures.needed = new boolean[picCount];

                // Each record is a short index, two ints and seven shorts, 24 bytes, and its index
                // must be below the picture count.
                for(short x=0;x<picCount;x++)
                {
                    short picIndex = dataInputStream.readShort();
                    game.pictures.ids[picIndex] = picIndex;
                    // order keeps file order, which loadImagesSequential follows so its reads move
                    // forward through Pic; the other arrays are addressed by the picture index.
                    game.pictures.order[x] = picIndex;
                    // offsets count bytes from the start of Pic, since the image loaders skip that
                    // many bytes on a freshly opened stream.
                    game.pictures.offsets[picIndex] = dataInputStream.readInt();
                    game.pictures.sizes[picIndex] = dataInputStream.readInt();
                    game.pictures.boundX[picIndex] = dataInputStream.readShort();
                    game.pictures.boundY[picIndex] = dataInputStream.readShort();
                    game.pictures.widths[picIndex] = dataInputStream.readShort();
                    game.pictures.heights[picIndex] = dataInputStream.readShort();
                    game.pictures.boundW[picIndex] = dataInputStream.readShort();
                    game.pictures.boundH[picIndex] = dataInputStream.readShort();
                    game.pictures.depths[picIndex] = dataInputStream.readShort();
                    // Pictures start unneeded; map, event and entity loading mark what they use.
                    game.pictures.needed[picIndex] = false;
                }
                dataInputStream.close();
                return(true);
            }
        }
        catch(Exception e)
        {
        }
        return(true);
    }

    /**
     * Load a single image from the Pic file.
     *
     * @param pictureIndex index of the picture to load
     * @return false if loading failed
     */
    public final boolean loadImage(int pictureIndex)
    {
        // 已经存在?
        if(game.pictures.images[pictureIndex] != null)
            return(true);

        // ok turns false only when an exception or out-of-memory error escapes the inner retries.
        boolean ok = true;

        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try
        {
            // A fresh stream is opened per call, so each image loaded this way reads Pic from its
            // start; loadImagesSequential shares one stream across pictures.
            inputStream = getClass().getResourceAsStream("/Pic");
            if(inputStream != null)
                dataInputStream = new DataInputStream(inputStream);
            if(dataInputStream != null)
            {
                // 寻找书签并读取
                dataInputStream.skip(game.pictures.offsets[pictureIndex]);
                // Allocation is tried twice with a collection request in between; a second
                // OutOfMemoryError reaches the outer catch and the method returns false.
                byte buffer[] = null;
                try
                {
                    buffer = new byte[game.pictures.sizes[pictureIndex]];
                }
                catch(OutOfMemoryError memoryError)
                {
                    // 释放内存重试
                    System.gc();
                    buffer = new byte[game.pictures.sizes[pictureIndex]];
                }

                if(buffer != null)
                {
                    // readFully fills the whole buffer or throws, so a file shorter than the
                    // recorded size ends in the outer catch.
                    dataInputStream.readFully(buffer);

                    // 将字节转为图像
                    try
                    {
                        // needed is set before decoding, so clearUnusedImages keeps a picture
                        // loaded here until the needed flags are reset.
                        game.pictures.needed[pictureIndex] = true;
                        game.pictures.images[pictureIndex] = Image.createImage(buffer, 0, game.pictures.sizes[pictureIndex]);
                    }
                    catch(OutOfMemoryError ofError)
                    {
                    	// 没有足够内存：尝试清除内存
                    	System.gc();
                        game.pictures.needed[pictureIndex] = true;
                    	// Same retry pattern as the buffer: one collection request, then a second
                    	// attempt whose failure reaches the outer catch.
                    	game.pictures.images[pictureIndex] = Image.createImage(buffer, 0, game.pictures.sizes[pictureIndex]);
                    }

                    // 释放图像缓冲
                    buffer = null;
                }
            }
        }
        catch(Exception e)
        {
        	ok = false;
        }
        catch(OutOfMemoryError ofError)
        {
        	ok = false;
        }
        finally
        {
            try
            {
                // Closing happens in finally; if the stream was never opened the close throws and
                // is ignored.
                dataInputStream.close();
            }
            catch(Exception e)
            {
            }
        }

        return(ok);
    }

    /**
     * Load multiple images sequentially from the Pic file.
     * Loads all marked images in one pass for efficiency.
     *
     * @return false if loading failed
     */
    public final boolean loadImagesSequential()
    {
        // ok turns false when an exception or out-of-memory error ends the pass; images decoded
        // before that stay loaded.
        boolean ok = true;
        // filePosition is how far the single shared stream has been read, measured from the start
        // of Pic.
        int filePosition = 0;

        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try
        {
            inputStream = getClass().getResourceAsStream("/Pic");
            dataInputStream = new DataInputStream(inputStream);

            // Requires loadPicIndex, since every loop below is bounded by the picture count.
            int tempPicCount = game.pictures.ids.length;

            // 去掉不需要的图像数据，迫使内存复用
            for(int i=0;i<tempPicCount;i++)
            {
                if(game.pictures.ids[i] < 0)
                    continue;
                if(game.pictures.needed[i] == false)
                {
                	// Unneeded images are released before any new ones are decoded, so the memory
                	// they held can be reused.
                	game.pictures.images[i] = null;
                }
            }
            filePosition = 0;

            // 循环所有图像数据
            for(int i=0;i<tempPicCount;i++)
            {
                // Follows file order from order[], so the stream is reopened only when a picture's
                // offset lies behind the current position.
                int j = game.pictures.order[i];
                if(j < 0)
                    continue;
                // A picture unmarked at this point is released here as well.
                if(game.pictures.needed[j] == false)
                {
                    game.pictures.images[j] = null;
                    continue;
                }

                // 仅加载不存在的图像
                if(game.pictures.images[j] != null)
                    continue;

                // the stream can only move forward, so reopen it to go back
                if(game.pictures.offsets[j] < filePosition)
                {
                	// Reopening resets the position to the start, and the skip below then moves to
                	// the picture's offset.
                	filePosition = 0;
                    inputStream = getClass().getResourceAsStream("/Pic");
                    dataInputStream.close();
                    dataInputStream = new DataInputStream(inputStream);
                }
                // Example: after reading a picture at offset 100 of size 50, filePosition is 150;
                // a next picture at offset 400 skips 250 bytes, while one at 120 triggers the
                // reopen and skips 120.
                dataInputStream.skip(game.pictures.offsets[j] - filePosition);

                byte buffer[] = null;
                try
                {
			// Same allocation retry as loadImage.
			buffer = new byte[game.pictures.sizes[j]];
		}
                catch(OutOfMemoryError memoryError)
                {
                	// 释放内存重试
                	System.gc();

                    buffer = new byte[game.pictures.sizes[j]];
                }

                if(buffer != null)
                {
                    // 读数据
                    dataInputStream.readFully(buffer);
                    // 转换字节到图像
                    try
                    {
                        // needed is not changed here; it was already true to reach this point.
                        game.pictures.images[j] = Image.createImage(buffer, 0, game.pictures.sizes[j]);
                    }
                    catch(OutOfMemoryError ofError)
                    {
                    	System.gc();
                    	game.pictures.images[j] = Image.createImage(buffer, 0, game.pictures.sizes[j]);
                    }
                    catch(Exception e)
                    {
                        // Other decode failures are printed and the pass continues with the next
                        // picture.
                        System.out.println(e.toString());
                    }
                    finally
                    {
                        buffer = null;
                    }

                    // Advanced even when decoding failed, because readFully already consumed the
                    // bytes.
                    filePosition = game.pictures.offsets[j] + game.pictures.sizes[j];
                }
            }
        }
        catch(Exception e)
        {
        	ok = false;
        }
        catch(OutOfMemoryError ofError)
        {
        	ok = false;
        }
        finally
        {
            try
            {
                dataInputStream.close();
            }
            catch(Exception e)
            {
            }
        }

        return(ok);
    }

    /**
     * Load basic entity definitions from Orz file.
     * Loads the base entity table with common properties.
     *
     * @return true if successful
     */
    final public boolean loadOrz()
    {
        // ok turns false on any exception or out-of-memory error; the tables keep what was read
        // before it.
        boolean ok = true;

        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try
        {

            int i = 0;
            int j = 0;
            short currIndex = 0;
            short entityCount = 0;
            short maxIndex = 0;

            currIndex = 0;

            inputStream = getClass().getResourceAsStream("/Orz");
            dataInputStream = new DataInputStream(inputStream);

            // A short record count sizes every base array, so each record's index must be below
            // it.
            entityCount = dataInputStream.readShort(); //记录个数
            game.entities.ids = new short[entityCount];
            game.entities.spriteWidths = new short[entityCount];
            game.entities.spriteHeights = new short[entityCount];
            game.entities.frameCounts = new byte[entityCount];
            game.entities.frameDelays = new short[entityCount];
            game.entities.loopLimits = new byte[entityCount];
            game.entities.xs = new short[entityCount];
            game.entities.ys = new short[entityCount];
            game.entities.widths = new short[entityCount];
            game.entities.heights = new short[entityCount];
            game.entities.depths = new short[entityCount];

            // allocateSlots is given the same count, so slot storage covers the same index range.
            game.entities.allocateSlots(entityCount);

            for(i = 0; i < entityCount; i++)
            {
                // Records carry their own index, and ids[index] = index marks the entry present.
                currIndex = dataInputStream.readShort();
                // maxIndex tracks the largest record index. Arrays are sized by the record count,
                // so indices must stay below it.
                if(currIndex > maxIndex)
                {
                    maxIndex = currIndex;
                }
                game.entities.ids[currIndex] = currIndex;
                game.entities.spriteWidths[currIndex] = dataInputStream.readShort();
                game.entities.spriteHeights[currIndex] = dataInputStream.readShort();
                // Frame count and loop limit are shorts in the file narrowed to bytes, so values
                // above 127 wrap negative.
                game.entities.frameCounts[currIndex] = (byte) dataInputStream.readShort();
                game.entities.frameDelays[currIndex] = dataInputStream.readShort();
                game.entities.loopLimits[currIndex] = (byte) dataInputStream.readShort();
                // These platform codes carry each entity's resource block inline in Orz; for other
                // codes the record ends after the loop limit and the resource data comes from
                // OrzDet through loadOrzDetails.
                if(game.platform == 0 || game.platform == 2 || game.platform == 12 ||
                        game.platform == 5|| game.platform == 6|| game.platform == 8||
                        game.platform == 10|| game.platform == 9|| game.platform == 11)
                {
                    // Block layout: a short resource count, five shorts for the entity box, then
                    // per resource eight shorts and a boolean, 17 bytes each.
                    short tempResourceCount = dataInputStream.readShort();
                    // allocateSlot sizes the slot's per-resource arrays to the count before they
                    // are filled.
                    game.entities.allocateSlot(currIndex, tempResourceCount);

                    game.entities.xs[currIndex] = dataInputStream.readShort(); //X坐标
                    game.entities.ys[currIndex] = dataInputStream.readShort(); //Y坐标
                    game.entities.widths[currIndex] = dataInputStream.readShort(); //宽度
                    game.entities.heights[currIndex] = dataInputStream.readShort(); //高度
                    game.entities.depths[currIndex] = dataInputStream.readShort(); //深度

                    for(j = 0; j < tempResourceCount; j++)
                    {
                        game.entities.slots[currIndex].frames[j] = (byte) dataInputStream.readShort();
                        game.entities.slots[currIndex].imageIds[j] = dataInputStream.readShort();
                        // Images referenced here are marked unneeded, unlike OrzDet loading, which
                        // marks them needed; each id must be a valid picture index.
                        game.pictures.needed[game.entities.slots[currIndex].imageIds[j]] = false;
                        game.entities.slots[currIndex].offsetXs[j] = dataInputStream.readShort();
                        game.entities.slots[currIndex].offsetYs[j] = dataInputStream.readShort();
                        game.entities.slots[currIndex].srcXs[j] = dataInputStream.readShort();
                        game.entities.slots[currIndex].srcYs[j] = dataInputStream.readShort();
                        game.entities.slots[currIndex].srcWidths[j] = dataInputStream.readShort();
                        game.entities.slots[currIndex].srcHeights[j] = dataInputStream.readShort();
                        game.entities.slots[currIndex].mirrored[j] = dataInputStream.readBoolean();
                        // minX and minY end as the smallest offsets over all resources, seeded
                        // from the first; with a count of 0 the loop does not set them.
                        if(j == 0)
                        {
                            game.entities.slots[currIndex].minX = game.entities.slots[currIndex].offsetXs[j];
                            game.entities.slots[currIndex].minY = game.entities.slots[currIndex].offsetYs[j];
                        }
                        else
                        {
                            if(game.entities.slots[currIndex].minX > game.entities.slots[currIndex].offsetXs[j])
                            {
                                game.entities.slots[currIndex].minX = game.entities.slots[currIndex].offsetXs[j];
                            }
                            if(game.entities.slots[currIndex].minY > game.entities.slots[currIndex].offsetYs[j])
                            {
                                game.entities.slots[currIndex].minY = game.entities.slots[currIndex].offsetYs[j];
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            ok = false;
            System.out.println(e.toString());
        }
        catch(OutOfMemoryError ofError)
        {
            ok = false;
            System.out.println(ofError.toString());
        }
        finally
        {
            try
            {
                // Close failures, including those after a missing resource, are ignored.
                dataInputStream.close();
            }
            catch(Exception e2)
            {
            }
        }

        return(ok);
    }

    /**
     * Load entity definitions for selected/marked entities.
     * Only loads entities that are currently in use on the map.
     *
     * @return true if successful
     */
    final public boolean loadOrzSelected()
    {
        // Passing true lets entities that are not queued be released on the platform codes checked
        // in loadOrzDetails.
        return(loadOrzDetails(true));
    }

    /**
     * Load detailed entity definitions from OrzDet file.
     * Loads multi-frame animations and complex sprite data.
     *
     * @param releaseUnused Whether unused entities may be released on some platforms
     * @return true if successful
     */
    final public boolean loadOrzDetails(boolean releaseUnused)
    {
        // ok turns false on any exception or out-of-memory error, including a queued id outside
        // the entity range.
        boolean ok = true;

        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try
        {
            int i=0;
            int j=0;
            int k=0;

            // queued marks the entities queued in uniqueIds. Queued ids must be below the entity
            // count.
            boolean queued[] = new boolean[game.entities.ids.length];
            // recordOffsets stays null when OrzDet is missing; the first queued entity without a
            // slot then throws and the pass returns false.
            int recordOffsets[] = null;

            // queued is rebuilt from uniqueIds on every call; uniqueIds itself is not cleared
            // here, so ids queued for earlier maps stay queued.
            fillBooleans(queued,false);
            j = uniqueIds.size();
            for(i=0;i<j;i++)
            {
                // Every queued id must be below the entity count from Orz, or this throws before
                // any entity is loaded.
                queued[((Integer)uniqueIds.elementAt(i)).intValue()] = true;
            }
            j = game.entities.ids.length;
            // OrzDet begins with one int offset per entity, in entity order, covering every entity
            // whether queued or not.
            inputStream = getClass().getResourceAsStream("/OrzDet");
            if(inputStream != null)
            {
                dataInputStream = new DataInputStream(inputStream);
                recordOffsets = new int[j];
                for(i=0;i<j;i++)
                {
                    // The offsets count bytes from the start of OrzDet, since each load reopens
                    // the file and skips that many.
                    recordOffsets[i] = dataInputStream.readInt();
                }
                // This header stream is closed before the per-entity reads, each of which opens
                // its own.
                dataInputStream.close();
            }

            short resourceCount = 0;
            for(i=0;i<j;i++)
            {
                // Three cases per entity: queued without a slot is loaded, queued with a slot only
                // re-marks its images, and not queued may be released.
                if(queued[i] == true)
                {
                    if(game.entities.slots[i] == null)
                    {
                        //开始加载资源
                        inputStream = getClass().getResourceAsStream("/OrzDet");
		        dataInputStream = new DataInputStream(inputStream);
		        // Example: an offset of 1200 skips 1200 bytes of a fresh stream and reads the
		        // entity block found there.
		        dataInputStream.skipBytes(recordOffsets[i]);
		        // The block has the same layout as the inline block in Orz.
		        resourceCount = dataInputStream.readShort();
                        game.entities.allocateSlot(i, resourceCount);
                        game.entities.xs[i] = dataInputStream.readShort(); //X坐标
                        game.entities.ys[i] = dataInputStream.readShort(); //Y坐标
                        game.entities.widths[i] = dataInputStream.readShort(); //宽度
                        game.entities.heights[i] = dataInputStream.readShort(); //高度
                        game.entities.depths[i] = dataInputStream.readShort(); //深度

                        for(k=0;k<resourceCount;k++)
                        {
                            game.entities.slots[i].frames[k] = (byte) dataInputStream.readShort();
                            game.entities.slots[i].imageIds[k] = dataInputStream.readShort();
                            // Unlike loadOrz, every image this entity uses is marked needed, so
                            // the following image pass decodes it.
                            game.pictures.needed[game.entities.slots[i].imageIds[k]] = true;
                            game.entities.slots[i].offsetXs[k] = dataInputStream.readShort();
                            game.entities.slots[i].offsetYs[k] = dataInputStream.readShort();
                            game.entities.slots[i].srcXs[k] = dataInputStream.readShort();
                            game.entities.slots[i].srcYs[k] = dataInputStream.readShort();
                            game.entities.slots[i].srcWidths[k] = dataInputStream.readShort();
                            game.entities.slots[i].srcHeights[k] = dataInputStream.readShort();
                            game.entities.slots[i].mirrored[k] = dataInputStream.readBoolean();

                            // minX and minY hold the smallest offsetXs and offsetYs over all
                            // resources, starting from the first entry. Example: A values 5, -3
                            // and 2 give minX = -3.
                            if(k == 0)
                            {
                                game.entities.slots[i].minX = game.entities.slots[i].offsetXs[k];
                                game.entities.slots[i].minY = game.entities.slots[i].offsetYs[k];
                            }
                            else
                            {
                                if(game.entities.slots[i].minX > game.entities.slots[i].offsetXs[k])
                                {
                                    game.entities.slots[i].minX = game.entities.slots[i].offsetXs[k];
                                }
                                if(game.entities.slots[i].minY > game.entities.slots[i].offsetYs[k])
                                {
                                    game.entities.slots[i].minY = game.entities.slots[i].offsetYs[k];
                                }
                            }
                        }
                        dataInputStream.close();
                    }
                    else
                    {
                        // An entity already loaded still has its images marked, so they are kept
                        // after the needed flags are reset for a new map.
                        for(k=0;k<game.entities.slots[i].imageIds.length;k++)
                        {
                            game.pictures.needed[game.entities.slots[i].imageIds[k]] = true;
                        }
                    }
                }
                else
                {
                    // Only platform codes 1, 3 and 7 release unqueued entities, and only when
                    // releaseUnused is true; on other codes loaded entities stay in memory.
                    if(releaseUnused == true)
                    {
                        if(game.platform == 1)
                        {
                            game.entities.clearSlot(i);
                        }
                        else
                        {
                            if(game.platform == 3)
                            {
                                game.entities.clearSlot(i);
                            }
                            else if(game.platform == 7)
                            {
                                game.entities.clearSlot(i);
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            ok = false;
            System.out.println(e.toString());
        }
        catch(OutOfMemoryError ofError)
        {
            ok = false;
            System.out.println(ofError.toString());
        }
        finally
        {
            try
            {
                // Closes the last stream opened; close failures are ignored.
                dataInputStream.close();
            }
            catch(Exception e2)
            {
            }
        }

        return(ok);
    }

    /**
     * Load NPC/enemy data from Npc file.
     * Loads the entity table with all NPC properties and stats.
     */
    public void loadNpc()
    {
        int i=0;
        int j=0;
        Vector combinations = new Vector();
        short currIndex = 0;
        int npcCount = 0;
        try
        {
            InputStream inputStream = null;
            DataInputStream dataInputStream = null;
            inputStream = getClass().getResourceAsStream("/Npc");
            if(inputStream != null)
                dataInputStream = new DataInputStream(inputStream);
            if(dataInputStream != null)
            {
                // The NPC table is replaced before the first record is read, so a failure leaves a
                // fresh table partly filled.
                game.npcs = new EntityTable();
                // An int count sizes the table, and each record's index must be below it.
                npcCount = dataInputStream.readInt();
                game.npcs.allocate(npcCount);

                short maxIndex = -1;
                for(i=0;i<npcCount;i++)
                {
                    // nextIndex[index] = index marks the NPC present; update() and loadFight use
                    // nextIndex.length as the NPC count.
                    currIndex = dataInputStream.readShort();
                    game.npcs.nextIndex[currIndex] = currIndex;
                    if(game.npcs.nextIndex[currIndex] > maxIndex)
                        maxIndex = game.npcs.nextIndex[currIndex];

                    // The name is a byte length followed by two-byte chars.
                    StringBuffer name = new StringBuffer();
                    byte nameLength = dataInputStream.readByte();
                    for(j=0;j<nameLength;j++)
                        name.append(dataInputStream.readChar());
                    game.npcs.names[currIndex] = name.toString();

                    // Profession, kind and level are single bytes; kind 0 is what loadMap requires
                    // to make a sprite the player and what the save reader and loadFight use to
                    // pick NPCs with a stats row.
                    game.npcs.profession[currIndex] = dataInputStream.readByte();
                    game.npcs.kind[currIndex] = dataInputStream.readByte();
                    game.npcs.level[currIndex] = dataInputStream.readByte();
                    // timer is the only int; a flags byte and 26 shorts follow, then the drop
                    // count.
                    game.npcs.timer[currIndex] = dataInputStream.readInt();
                    game.npcs.flags[currIndex] = dataInputStream.readByte();
                    // currentAnim is compared with the four stand values by update() to pick the
                    // restored hero's facing.
                    game.npcs.currentAnim[currIndex] = dataInputStream.readShort();
                    game.npcs.standUp[currIndex] = dataInputStream.readShort();
                    game.npcs.standDown[currIndex] = dataInputStream.readShort();
                    game.npcs.standLeft[currIndex] = dataInputStream.readShort();
                    game.npcs.standRight[currIndex] = dataInputStream.readShort();
                    game.npcs.frameIndex[currIndex] = dataInputStream.readShort();
                    game.npcs.hitPoints[currIndex] = dataInputStream.readShort();
                    game.npcs.idleImage[currIndex] = dataInputStream.readShort();
                    game.npcs.attackImage[currIndex] = dataInputStream.readShort();
                    game.npcs.castImage[currIndex] = dataInputStream.readShort();
                    game.npcs.hurtImage[currIndex] = dataInputStream.readShort();
                    game.npcs.deathImage[currIndex] = dataInputStream.readShort();
                    game.npcs.velocityX[currIndex] = dataInputStream.readShort();
                    game.npcs.velocityY[currIndex] = dataInputStream.readShort();
                    game.npcs.width[currIndex] = dataInputStream.readShort();
                    game.npcs.tint[currIndex] = dataInputStream.readShort();
                    game.npcs.walkUp[currIndex] = dataInputStream.readShort();
                    game.npcs.walkDown[currIndex] = dataInputStream.readShort();
                    game.npcs.walkLeft[currIndex] = dataInputStream.readShort();
                    game.npcs.walkRight[currIndex] = dataInputStream.readShort();
                    game.npcs.buffA[currIndex] = dataInputStream.readShort();
                    game.npcs.buffB[currIndex] = dataInputStream.readShort();
                    game.npcs.cost[currIndex] = dataInputStream.readShort();
                    game.npcs.reward[currIndex] = dataInputStream.readShort();
                    game.npcs.delay[currIndex] = dataInputStream.readShort();
                    game.npcs.lifetime[currIndex] = dataInputStream.readShort();
                    // A negative drop count throws NegativeArraySizeException, which the empty
                    // catch absorbs, ending the load.
                    game.npcs.dropCount[currIndex] = dataInputStream.readShort();
                    // dropCount is the count of drop entries. Each entry is a short and two ints.
                    game.npcs.dropItems[currIndex] = new short[game.npcs.dropCount[currIndex]];
                    game.npcs.dropAmounts[currIndex] = new int[game.npcs.dropCount[currIndex]];
                    game.npcs.dropChances[currIndex] = new int[game.npcs.dropCount[currIndex]];
                    // Each drop entry is 10 bytes, a short item and two ints, kept at the same
                    // position in three parallel arrays.
                    for(j=0;j<game.npcs.dropCount[currIndex];j++)
                    {
                        game.npcs.dropItems[currIndex][j] = dataInputStream.readShort();
                        game.npcs.dropAmounts[currIndex][j] = dataInputStream.readInt();
                        game.npcs.dropChances[currIndex][j] = dataInputStream.readInt();
                    }
                }
                dataInputStream.close();
            }
        }
        catch(Exception e)
        {
        }
        finally
        {
            combinations = null;
        }
    }

    /**
     * Load battle configuration from Fight file.
     * Sets up battle parameters, unit stats, and experience tables.
     */
    public void loadFight()
    {
        // Builds battle data once; while battleData is non-null later calls do nothing, even if
        // the Fight read failed.
        if(game.battleData == null)
        {
            game.battleData = new BattleData();

            // enemyStart takes battleCount from Var before init(), and the unit tables below are
            // sized from it.
            game.battleData.enemyStart = game.battleCount;
            game.battleData.init();

            int i=0;
            // Entries before index 49 are 1; from 49 on each is a base plus 50 × (i − 48) × (i −
            // 49), with a base of 200 in wide mode and 100 otherwise.
            if(game.wideMode)
            {
                // Example in wide mode: index 49 gives 200, index 50 gives 300 and index 51 gives
                // 500.
                for(i=0;i<game.battleData.expCurve.length;i++)
                    if(i >= 49) //50级之后
                        game.battleData.expCurve[i] = (200+ 50 * ((i+1) - 49) * (((i+1) - 50)));
                    else
                        game.battleData.expCurve[i] = 1;
            }
            else
            {
                // The same curve with base 100: index 49 gives 100, index 50 gives 200 and index
                // 51 gives 400.
                for(i=0;i<game.battleData.expCurve.length;i++)
                    if(i >= 49)
                        game.battleData.expCurve[i] = (100+ 50 * ((i+1) - 49) * (((i+1) - 50)));
                    else
                        game.battleData.expCurve[i] = 1;
            }

            try
            {
                InputStream inputStream = null;
                DataInputStream dataInputStream = null;
                // Fight holds 14 ints read in a fixed order; a missing resource leaves battleData
                // with only what init() set.
                inputStream = getClass().getResourceAsStream("/Fight");
                if(inputStream != null)
                    dataInputStream = new DataInputStream(inputStream);
                if(dataInputStream != null)
                {
                    game.battleData.timeLeft = dataInputStream.readInt();

                    game.battleData.duration = dataInputStream.readInt();
                    game.battleData.volume = dataInputStream.readInt();
                    game.battleData.pitch = dataInputStream.readInt();
                    game.battleData.priority = dataInputStream.readInt();
                    game.battleData.loopCount = dataInputStream.readInt();
                    game.battleData.delay = dataInputStream.readInt();
                    game.battleData.limit = dataInputStream.readInt();
                    game.battleData.maxValue = dataInputStream.readInt();
                    game.battleData.fadeTime = dataInputStream.readInt();
                    game.battleData.elapsed = dataInputStream.readInt();
                    game.battleData.stateCode = dataInputStream.readInt();
                    game.battleData.flags = dataInputStream.readInt();
                    game.battleData.tempo = dataInputStream.readInt();

                    // Unit arrays are sized party + enemy slots. curStats and baseStats have
                    // one column per attribute, so loadAttributes must run first.
                    game.battleData.buffRows = new int[game.battleData.enemyStart+game.battleData.enemyCount][14];
                    // Every unit table has enemyStart + enemyCount rows; the status tables have 14
                    // columns, the same width as buffRows, which the loop below fills from the
                    // sheet.
                    game.battleData.statusTimers = new int[game.battleData.enemyStart+game.battleData.enemyCount][14];
                    game.battleData.statusValues = new int[game.battleData.enemyStart+game.battleData.enemyCount][14];
                    // curStats and baseStats have one column per attribute, so loadAttributes must
                    // run first; the save reader relies on the same column count.
                    game.battleData.curStats = new int[game.battleData.enemyStart+game.battleData.enemyCount][game.attributeNames.length];
                    game.battleData.baseStats = new int[game.battleData.enemyStart+game.battleData.enemyCount][game.attributeNames.length];
                    // Every NPC with kind 0 gets its stats row zeroed, so statsTable rows must
                    // already exist for them.
                    for(i=0;i<game.npcs.nextIndex.length;i++)
                    {
                        if(game.npcs.kind[i] == 0)
                        {
                            fillInts(game.npcs.statsTable[i],0);
                        }
                    }

                    // Bounded by unitType.length, which must not exceed the row count of the
                    // tables just created.
                    for(i=0;i<game.battleData.unitType.length;i++)
                    {
                        fillInts(game.battleData.statusTimers[i],0);
                        fillInts(game.battleData.statusValues[i],0);
                        fillInts(game.battleData.curStats[i],0);
                        fillInts(game.battleData.baseStats[i],0);
                        for(int j=0;j<game.battleData.buffRows[0].length;j++)
                        {
                            // Each unit's buffRows row copies 14 consecutive values of
                            // game.sheet.xs starting at position 53, so loadMenuUI must have
                            // loaded at least 67 values.
                            game.battleData.buffRows[i][j] = game.sheet.xs[53 + j];
                        }
                    }
                    // volume and priority from Fight are used as entity indices, and each offset
                    // is the negated sprite width of that entity, so loadOrz must run first.
                    game.leftOffset = -game.entities.spriteWidths[game.battleData.volume];
                    game.rightOffset = -game.entities.spriteWidths[game.battleData.priority];

                    // currentOffset starts at the right-hand value.
                    game.currentOffset = game.rightOffset;
                    dataInputStream.close();
                }
            }
            catch(Exception e)
            {
            }
        }
    }

    /**
     * Load profession entries from Profession file, skipping their detail data.
     */
    public void loadProfessions()
    {
        // Loads once; later calls return while professions is set.
        if(game.professions != null)
            return;

        Vector list = new Vector();
        int i=0;
        int j=0;
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try
        {
            inputStream = getClass().getResourceAsStream("/Profession");
            if(inputStream != null)
                dataInputStream = new DataInputStream(inputStream);
            short tempCount = 0;
            short currIndex = 0;
            short tempNodeCount = 0;
            if(dataInputStream != null)
            {
                // A short count sizes the array, and each record's index must be below it.
                tempCount = dataInputStream.readShort();
                game.professions = new SpawnRequest[tempCount];
                for(i=0;i<tempCount;i++)
                {
                    currIndex = dataInputStream.readShort();
                    // Only id and maxLevel are kept here; loadProfession fills the rest for one
                    // level on demand.
                    game.professions[currIndex] = new SpawnRequest();
                    game.professions[currIndex].id = currIndex;
                    // The name is read char by char only to skip it.
                    byte nameSize = dataInputStream.readByte();
                    for(j=0;j<nameSize;j++)
                        dataInputStream.readChar();
                    tempNodeCount = dataInputStream.readShort();
                    // Skill list: a short count of shorts, skipped as count × 2 bytes.
                    dataInputStream.skipBytes(tempNodeCount<<1);

                    game.professions[currIndex].maxLevel = dataInputStream.readShort();

                    // Each attribute holds maxLevel values, ints for attributes 0, 1 and 14 and
                    // shorts otherwise; example: 16 attributes and maxLevel 10 take 3 × 40 + 13 ×
                    // 20 = 380 bytes.
                    int attributeCount = game.attributeNames.length;
                    for(j=0;j<attributeCount;j++)
                    {
                        // attributes 0, 1 and 14 are stored as ints, the rest as shorts
                        if(j == 0 || j == 1 || j == 14 )
                            dataInputStream.skipBytes(game.professions[currIndex].maxLevel<<2);
                        else
                            dataInputStream.skipBytes(game.professions[currIndex].maxLevel<<1);
                    }
                    // The closing list is a short count of shorts, skipped the same way.
                    tempNodeCount = dataInputStream.readShort();
                    dataInputStream.skipBytes(tempNodeCount<<1);
                }
            }
            if(dataInputStream != null)
                dataInputStream.close();
        }
        catch(Exception e)
        {
            System.out.println(e.toString());
        }
        finally
        {
            list = null;
            dataInputStream = null;
            inputStream = null;
        }
    }

    /**
     * Load details for a specific profession by ID and level.
     * @param index Profession index
     * @param lv Level/tier
     */
    public void loadProfession(int index,int lv)
    {
        Vector list = new Vector();
        int i=0;
        int j=0;
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try
        {
            // Walks Profession from the start on every call until the record for index is found.
            inputStream = getClass().getResourceAsStream("/Profession");
            if(inputStream != null)
                dataInputStream = new DataInputStream(inputStream);
            short tempCount = 0;
            short currIndex = 0;
            short tempNodeCount = 0;
            if(dataInputStream != null)
            {
                tempCount = dataInputStream.readShort();
                for(i=0;i<tempCount;i++)
                {
                    currIndex = dataInputStream.readShort();
                    // game.professions[index] must already exist from loadProfessions, or this
                    // throws and the catch prints it.
                    if(currIndex == index)
                    {
                        game.professions[currIndex].id = currIndex;

                        StringBuffer temp = new StringBuffer();
                        byte nameSize = dataInputStream.readByte();
                        for(j=0;j<nameSize;j++)
                            temp.append(dataInputStream.readChar());
                        game.professions[currIndex].name = temp.toString();
                        tempNodeCount = dataInputStream.readShort();
                        // Skill ids are shorts in the file, widened into an int array.
                        game.professions[currIndex].skillIds = new int[tempNodeCount];
                        for(j=0;j<tempNodeCount;j++)
                            game.professions[currIndex].skillIds[j] = dataInputStream.readShort();
                        game.professions[currIndex].maxLevel = dataInputStream.readShort();

                        int attributeCount = game.attributeNames.length;
                        // stats gets one value per attribute, the one for level lv, taken from the
                        // middle of that attribute's per-level list.
                        game.professions[currIndex].stats = new int[attributeCount];
                        for(j=0;j<attributeCount;j++)
                        {
                            if(j == 0 || j == 1 || j == 14)
                            {
                                // lv must be between 1 and maxLevel; example: lv 3 of maxLevel 10
                                // for an int attribute skips 8 bytes, reads one int, then skips
                                // 28.
                                dataInputStream.skipBytes((lv - 1 ) << 2);
                                game.professions[currIndex].stats[j] = dataInputStream.readInt();
                                dataInputStream.skipBytes((game.professions[currIndex].maxLevel - lv) << 2);
                            }
                            else
                            {
                                // Short attributes use the same pattern at 2 bytes per level.
                                dataInputStream.skipBytes((lv - 1) << 1);
                                game.professions[currIndex].stats[j] = dataInputStream.readShort();
                                dataInputStream.skipBytes((game.professions[currIndex].maxLevel - lv) << 1);
                            }
                        }
                        tempNodeCount = dataInputStream.readShort();
                        game.professions[currIndex].nextProfessions = new int[tempNodeCount];
                        for(j=0;j<tempNodeCount;j++)
                            game.professions[currIndex].nextProfessions[j] = dataInputStream.readShort();
                        // Stops at the first record with a matching index; later records are not
                        // read.
                        break;
                    }
                    else
                    {
                        // Non-matching records are skipped with the same layout loadProfessions
                        // walks.
                        byte nameSize = dataInputStream.readByte();
                        for(j=0;j<nameSize;j++)
                            dataInputStream.readChar();
                        tempNodeCount = dataInputStream.readShort();
                        dataInputStream.skipBytes(tempNodeCount<<1);

                        // Here maxLevel is read into tempNodeCount and used as the number of
                        // values per attribute.
                        tempNodeCount = dataInputStream.readShort();

                        int attributeCount = game.attributeNames.length;
                        for(j=0;j<attributeCount;j++)
                        {
                            if(j == 0 || j == 1 || j == 14)
                                dataInputStream.skipBytes(tempNodeCount<<2);
                            else
                                dataInputStream.skipBytes(tempNodeCount<<1);
                        }
                        tempNodeCount = dataInputStream.readShort();
                        dataInputStream.skipBytes(tempNodeCount<<1);
                    }
                }
            }
            if(dataInputStream != null)
                dataInputStream.close();
        }
        catch(Exception e)
        {
            System.out.println(e.toString());
        }
        finally
        {
            list = null;
            dataInputStream = null;
            inputStream = null;
        }
    }

    /**
     * Load skill definitions from Skill file.
     * Reads records until the end of the file.
     */
    public void loadSkills()
    {
        // Loads once; later calls return while skills is set.
        if(game.skills != null)
            return;

        Vector list = new Vector();
        int i=0;
        int j=0;
        int k=0;
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try
        {
            inputStream = getClass().getResourceAsStream("/Skill");
            if(inputStream != null)
                dataInputStream = new DataInputStream(inputStream);
            int tempCount = 0;
            if(dataInputStream != null)
            {
                // An int count sizes the array, but records are read until the stream ends, so
                // each record's id must be below the count.
                tempCount = dataInputStream.readInt();
                game.skills = new GameText[tempCount];
                // The loop has no exit condition; it ends only when a read throws, normally
                // EOFException at the end of Skill, which the empty catch absorbs.
                while(true)
                {
                    short id = dataInputStream.readShort(); //编号
                    // The strings below are appended to the field values a new GameText starts
                    // with.
                    game.skills[id] = new GameText();
                    game.skills[id].id = id;

                    byte size = dataInputStream.readByte(); //字符串长度
                    for(i=0;i<size;i++)
                        game.skills[id].name = game.skills[id].name + dataInputStream.readChar();

                    // Fixed fields follow the name in this exact order, mixing shorts, bytes,
                    // booleans and two ints; changing one field's size shifts every later field.
                    game.skills[id].screenEffectId = dataInputStream.readShort();
                    game.skills[id].casterEffectId = dataInputStream.readShort();
                    game.skills[id].targetEffectId = dataInputStream.readShort();
                    game.skills[id].mode = dataInputStream.readByte();
                    game.skills[id].targetRange = dataInputStream.readByte();
                    game.skills[id].targetSide = dataInputStream.readByte();
                    game.skills[id].kindCode = dataInputStream.readShort();
                    game.skills[id].count = dataInputStream.readByte();
                    game.skills[id].level = dataInputStream.readShort();
                    game.skills[id].cursor = dataInputStream.readByte();
                    game.skills[id].wordCode = dataInputStream.readShort();
                    game.skills[id].extra = dataInputStream.readByte();
                    game.skills[id].fadeMode = dataInputStream.readByte();
                    game.skills[id].multiUse = dataInputStream.readBoolean();
                    game.skills[id].targetsFallen = dataInputStream.readBoolean();
                    game.skills[id].clearsStatus = dataInputStream.readBoolean();
                    game.skills[id].useLimit = dataInputStream.readByte();
                    game.skills[id].hasCritBonus = dataInputStream.readBoolean();
                    game.skills[id].critBonus = dataInputStream.readByte();
                    game.skills[id].open = dataInputStream.readBoolean();
                    game.skills[id].lineHeight = dataInputStream.readInt();
                    game.skills[id].hasNull = dataInputStream.readBoolean();
                    game.skills[id].amount = dataInputStream.readInt();
                    game.skills[id].stuns = dataInputStream.readBoolean();
                    game.skills[id].stunChance = dataInputStream.readByte();
                    game.skills[id].stunTurns = dataInputStream.readByte();
                    game.skills[id].poisons = dataInputStream.readBoolean();
                    game.skills[id].poisonChance = dataInputStream.readByte();
                    // Nine more byte-length strings follow; four of them hold the comma lists of
                    // caster and target attribute names and values.
                    size = dataInputStream.readByte();
                    for(i=0;i<size;i++)
                        game.skills[id].charText = game.skills[id].charText + dataInputStream.readChar();

                    size = dataInputStream.readByte();
                    for(i=0;i<size;i++)
                        game.skills[id].casterStatNames = game.skills[id].casterStatNames + dataInputStream.readChar();

                    size = dataInputStream.readByte();
                    for(i=0;i<size;i++)
                        game.skills[id].subtitle = game.skills[id].subtitle + dataInputStream.readChar();

                    size = dataInputStream.readByte();
                    for(i=0;i<size;i++)
                        game.skills[id].quote = game.skills[id].quote + dataInputStream.readChar();

                    size = dataInputStream.readByte();
                    for(i=0;i<size;i++)
                        game.skills[id].casterStatValues = game.skills[id].casterStatValues + dataInputStream.readChar();

                    size = dataInputStream.readByte();
                    for(i=0;i<size;i++)
                        game.skills[id].targetStatNames = game.skills[id].targetStatNames + dataInputStream.readChar();

                    size = dataInputStream.readByte();
                    for(i=0;i<size;i++)
                        game.skills[id].intText = game.skills[id].intText + dataInputStream.readChar();

                    size = dataInputStream.readByte();
                    for(i=0;i<size;i++)
                        game.skills[id].yText = game.skills[id].yText + dataInputStream.readChar();

                    size = dataInputStream.readByte();
                    for(i=0;i<size;i++)
                        game.skills[id].targetStatValues = game.skills[id].targetStatValues + dataInputStream.readChar();

                    // Deltas are indexed by attribute position; attributes a skill does not name
                    // keep the empty string.
                    game.skills[id].casterDeltas = new String[game.attributeNames.length];
                    game.skills[id].targetDeltas = new String[game.attributeNames.length];
                    fillStrings(game.skills[id].casterDeltas,"");
                    fillStrings(game.skills[id].targetDeltas,"");
                    // pair comma-separated attribute names with their values
                    String attrNames = game.skills[id].casterStatNames;
                    String attrValues = game.skills[id].casterStatValues;
                    // Each pass takes the text before the next comma from both lists; both must
                    // end every entry with a comma, or substring throws and the outer catch ends
                    // loading.
                    while(attrNames.length() > 0)
                    {
                        k = attrNames.indexOf(",");
                        String attrName = attrNames.substring(0,k);
                        k = attrValues.indexOf(",");
                        String attrValue = attrValues.substring(0,k);
                        for(i=0;i<game.attributeNames.length;i++)
                        {
                            // Names not found among attributeNames are ignored; example: names
                            // "HP,MP," and values "10,5," with HP at 0 and MP at 2 set
                            // casterDeltas[0] to "10" and casterDeltas[2] to "5".
                            if(game.attributeNames[i].equals(attrName))
                            {
                                game.skills[id].casterDeltas[i] = attrValue; 
                                break;
                            }
                        }
                        // Both lists are then cut past their first comma, so they advance in step.
                        k = attrNames.indexOf(",");
                        attrNames = attrNames.substring(k+1);
                        k = attrValues.indexOf(",");
                        attrValues = attrValues.substring(k+1);
                    }

                    // Target lists are paired the same way into targetDeltas.
                    attrNames = game.skills[id].targetStatNames;
                    attrValues = game.skills[id].targetStatValues;
                    while(attrNames.length() > 0)
                    {
                            k = attrNames.indexOf(",");
                            String attrName = attrNames.substring(0,k);
                            k = attrValues.indexOf(",");
                            String attrValue = attrValues.substring(0,k);
                            for(i=0;i<game.attributeNames.length;i++)
                            {
                                    if(game.attributeNames[i].equals(attrName))
                                    {
                                            game.skills[id].targetDeltas[i] = attrValue; 
                                            break;
                                    }
                            }
                            k = attrNames.indexOf(",");
                            attrNames = attrNames.substring(k+1);
                            k = attrValues.indexOf(",");
                            attrValues = attrValues.substring(k+1);
                    }
                }
            }
            if(dataInputStream != null)
                dataInputStream.close();
        }
        catch(Exception e)
        {
        }
        finally
        {
            list = null;
            dataInputStream = null;
            inputStream = null;
        }
    }


    /**
     * Load item index from Item.Orz file.
     */
    public void loadItemIndex() 
    {
        final String FILE_EXTENSION = ".Orz";
        
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        int i=0;
        int j=0;
        int itemIndex = 0;
        short maxIndex = 0;
        StringBuffer nameBuffer = null;
        String itemName = null;
        try
        {
            // The index file is "/Item.Orz"; the detail file read by loadItems is "/Item".
            inputStream = getClass().getResourceAsStream("/Item"+FILE_EXTENSION);
            if(inputStream != null)
                dataInputStream = new DataInputStream(inputStream);
            if(dataInputStream != null)
            {
                // The table is replaced before reading, and loadItems later sizes its tables from
                // slotKeys.length.
                game.items = new ItemTable();
                
                // An int count sizes the slots, and each record's index must be below it.
                int itemCount = dataInputStream.readInt(); //记录个数
                game.items.allocateSlots(itemCount);
                
                for(i=0;i<itemCount;i++)
                {
                    itemIndex = dataInputStream.readShort();
                    
                    // slotKeys[index] = index, so a key equals its slot.
                    game.items.slotKeys[itemIndex] = (short)itemIndex;
                    if(game.items.slotKeys[itemIndex] > maxIndex)
                        maxIndex = game.items.slotKeys[itemIndex];
                    
                    byte nameLength = dataInputStream.readByte();
                    nameBuffer = new StringBuffer();
                    for(j=0;j<nameLength;j++)
                        nameBuffer.append(dataInputStream.readChar());
                    // The name is kept as the StringBuffer it was built in.
                    game.items.slotBuffers[itemIndex] = nameBuffer;
                    itemName = nameBuffer.toString();
                    
                    // The item ids from Var are matched here; since a key equals its slot, each
                    // pair stores the same number twice, for example goldItemId 5 gives pendingId
                    // 5 and lastId 5 along with that item's name.
                    if(game.goldItemId == game.items.slotKeys[itemIndex])
                    {
                        game.items.pendingId = game.goldItemId;
                        game.items.lastId = (short)itemIndex;
                        game.items.emptyText = itemName;
                    }
                    if(game.items.slotKeys[itemIndex] == game.gemItemId)
                    {
                        game.items.sourceId = game.gemItemId;
                        game.items.targetId = (short)itemIndex;
                    }
                    if(game.items.slotKeys[itemIndex] == game.stealthItemId)
                    {
                        game.items.lastIndex = game.stealthItemId;
                        game.items.lastKey = (short)itemIndex;
                    }
                   
                    if(game.items.slotKeys[itemIndex] == game.lastValueId)
                    {
                        game.items.lastValue = game.lastValueId;
                        game.items.lastSlot = (short)itemIndex;
                    }
                    // An id matching no record leaves the corresponding fields as the new table
                    // had them.
                    if(game.items.slotKeys[itemIndex] == game.regenItemId)
                    {
                        game.items.lastLevel = game.regenItemId;
                        game.items.lastCount = (short)itemIndex;
                    }
                }
                dataInputStream.close();
            }
        }
        catch(Exception e)
        {
        }
        finally
        {
            dataInputStream = null;
            inputStream = null;
            nameBuffer = null;
            itemName = null;
        }
    }


    /**
     * Load item definitions from Item file.
     * Loads all item properties, costs, and attributes.
     */
    public void loadItems() 
    {
        Vector orders = new Vector();
        
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        int i=0;
        int j=0;
        int k=0;
        int intTempIndex = 0;
        byte count = 0;
        try
        {
            // Requires loadItemIndex, since the table count is slotKeys.length.
            j = game.items.slotKeys.length;
            game.items.allocateTables(j);
            inputStream = getClass().getResourceAsStream("/Item");
            if(inputStream != null)
                dataInputStream = new DataInputStream(inputStream);
            if(dataInputStream != null)
            {
                // Item opens with one int per item, skipped as count × 4 bytes, before the
                // records.
                dataInputStream.skipBytes(j<<2); //记录大小
                for(i=0;i<j;i++)
                {
                    // Fields are stored at loop position i, so record i of the file fills slot i
                    // of every table.
                    intTempIndex = dataInputStream.readShort();
                    
                    game.items.tagBytes[i] = dataInputStream.readByte();
                    game.items.levelBytes[i] = dataInputStream.readByte();
                    game.items.rowBytes[i] = dataInputStream.readByte();
                    game.items.stateBytes[i] = dataInputStream.readByte();
                    game.items.hashes[i] = dataInputStream.readInt();
                    
                    game.items.costs[i] = dataInputStream.readInt();
                    game.items.flagBytes[i] = dataInputStream.readByte();
                    game.items.bitFlags[i] = dataInputStream.readByte();
                    // cellBytes is a byte count followed by that many bytes; a negative count
                    // throws and ends loading silently.
                    count = dataInputStream.readByte();
                    game.items.cellBytes[i] = new byte[count];
                    for(k=0;k<count;k++)
                        game.items.cellBytes[i][k] = dataInputStream.readByte();
                    // Items with the TYPE_SIXTH flag are collected in ascending hash order.
                    if(game.items.hasFlag(i,game.items.TYPE_SIXTH) == true)
                    {
                        // insert sorted by hash value
                        for(k=0;k<orders.size();k++)
                        {
                            intTempIndex = (Integer)orders.elementAt(k);
                            // Stops at the first stored item with a larger hash, so equal hashes
                            // keep file order; example: with hashes 10 and 30 stored, a new 20 is
                            // inserted at position 1.
                            if(game.items.hashes[intTempIndex] > game.items.hashes[i])
                                break;
                        }
                        orders.insertElementAt(new Integer(game.items.slotKeys[i]),k);
                    }
                    // Nine lists of shorts follow, each a byte count and count × 2 bytes, all
                    // skipped.
                    count = dataInputStream.readByte();
                    dataInputStream.skipBytes(count<<1);
                    count = dataInputStream.readByte();
                    dataInputStream.skipBytes(count<<1);
                    count = dataInputStream.readByte();
                    dataInputStream.skipBytes(count<<1);
                    count = dataInputStream.readByte();
                    dataInputStream.skipBytes(count<<1);
                    count = dataInputStream.readByte();
                    dataInputStream.skipBytes(count<<1);
                    count = dataInputStream.readByte();
                    dataInputStream.skipBytes(count<<1);
                    count = dataInputStream.readByte();
                    dataInputStream.skipBytes(count<<1);
                    count = dataInputStream.readByte();
                    dataInputStream.skipBytes(count<<1);
                    count = dataInputStream.readByte();
                    dataInputStream.skipBytes(count<<1);
                }
            }
            
            if(dataInputStream != null)
                dataInputStream.close();
        }
        catch(Exception err)
        {
        }
        finally
        {
            dataInputStream = null;
            inputStream = null;
            orders = null;
        }
    }

    /**
     * Load monster definitions from Mongen file.
     * Reads records until the end of the file.
     */
    public void loadMonsters() 
    {
        // Loads once; encounterZones is set even after a failure, so later calls return.
        if(game.encounterZones != null)
            return;

        Vector list = new Vector();
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try
        {
            inputStream = getClass().getResourceAsStream("/Mongen");
            if(inputStream != null)
                dataInputStream = new DataInputStream(inputStream);
            if(dataInputStream != null)
            {
                // Records are read until a read throws, normally at the end of the file; each
                // record is 24 bytes.
                while(true)
                {
                    UnitStats stats = new UnitStats();
                    // The leading short of each record is read only to skip it.
                    dataInputStream.readShort();

                    stats.mapId = dataInputStream.readShort();
                    stats.rate = dataInputStream.readShort();
                    stats.x = dataInputStream.readShort();
                    stats.y = dataInputStream.readShort();
                    stats.z = dataInputStream.readShort();
                    stats.level = dataInputStream.readShort();
                    stats.width = dataInputStream.readShort();
                    stats.height = dataInputStream.readShort();
                    stats.unitId = dataInputStream.readShort();
                    stats.minCount = dataInputStream.readShort();
                    stats.maxCount = dataInputStream.readShort();
                    list.addElement(stats);
                }
            }
            if(dataInputStream != null)
                dataInputStream.close();
        }
        catch(Exception e)
        {
        }
        // Runs after the catch, so only fully read records reach the array, and a missing resource
        // gives an empty array.
        game.encounterZones = new UnitStats[list.size()];
        list.copyInto(game.encounterZones);
    }

    /**
     * Load menu/UI sprite sheet from MenuUI file.
     */
    public void loadMenuUI()
    {
        // Loads once; the sheet is created before reading, so a failure still leaves it set and
        // later calls return.
        if(game.sheet != null)
            return;

        game.sheet = new SpriteSheet();

        InputStream inputStream;
        DataInputStream dataInputStream;
        try
        {
            inputStream = getClass().getResourceAsStream("/MenuUI");
            if(inputStream != null)
                dataInputStream = new DataInputStream(inputStream);
            else
                dataInputStream = null;
            if(dataInputStream != null)
            {
                // The header is an int and a byte-length label, then one triple of ints per letter
                // entry, as many as the letterFrames array SpriteSheet provides.
                game.sheet.index = dataInputStream.readInt();
                int stringLen = dataInputStream.readByte();
                for(int i=0;i<stringLen;i++)
                    game.sheet.label = game.sheet.label + dataInputStream.readChar();
                for(int i=0;i<game.sheet.letterFrames.length;i++)
                {
                    game.sheet.letterFrames[i] = dataInputStream.readInt();
                    game.sheet.letterOffsets[i] = dataInputStream.readInt();
                    game.sheet.letterSizes[i] = dataInputStream.readInt();
                }
                // An int count, then three ints per entry.
                int imgCount = dataInputStream.readInt();
                game.sheet.xs = new int[imgCount];
                game.sheet.ys = new int[imgCount];
                game.sheet.sizes = new int[imgCount];
                for(int i=0;i<game.sheet.xs.length;i++)
                {
                    game.sheet.xs[i] = dataInputStream.readInt();
                    // Each value stored in xs is also passed to addIdNeeded, which drops negative
                    // values.
                    addIdNeeded(game.sheet.xs[i]);
                    game.sheet.ys[i] = dataInputStream.readInt();
                    game.sheet.sizes[i] = dataInputStream.readInt();
                }
                // flagG and flagH from Var each add one to lineSpacing, so loadGameVariables must
                // run first.
                if(game.flagG)
                    game.sheet.lineSpacing++;
                if(game.flagH)
                    game.sheet.lineSpacing++;
                dataInputStream.close();
            }
        }
        catch(Exception e)
        {
                System.out.println(e.toString());
        }
    }

    /**
     * Load events for a specific map from Event[mapId] file.
     * @param mapId Map to load events for (-1 for global events)
     */
    public void loadEvents(int mapId)
    {
        Vector list = new Vector();
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        int maxIndex = 0;
        int i=0;
        int j=0;
        try
        {
            // Map events come from "/Event" plus the id, so mapId -1 opens "/Event-1", the global
            // file; a missing file leaves the list empty.
            inputStream = getClass().getResourceAsStream("/Event"+mapId);
            if(inputStream != null)
                dataInputStream = new DataInputStream(inputStream);
            if(dataInputStream != null)
            {
                int varCount = 0;
                byte mode = 0;
                // A short event count; the global file adds a variable count after it.
                short eventCount = dataInputStream.readShort();

                // The global call must come first, because per-map calls copy the first eventCount
                // global events out of game.events.
                if(mapId == -1)
                {
                    // the global event file also sets the size of the variable table
                    varCount = dataInputStream.readShort();
                    // Resizes taskProgress to varCount + 1 while keeping old values; example: an
                    // old length of 5 and varCount 8 give 9 entries, the first 5 kept and the rest
                    // 0.
                    int oldLength = 0;
                    if(game.taskProgress != null)
                         oldLength = game.taskProgress.length;
                    byte oldVariables[] = new byte[oldLength];
                    for(i=0;i<oldLength;i++)
                        oldVariables[i] = game.taskProgress[i];
                    game.taskProgress = new byte[varCount+1];
                    for(i=0;i<oldLength;i++)
                        game.taskProgress[i] = oldVariables[i];
                    oldVariables = null;
                    for(i=oldLength;i<game.taskProgress.length;i++)
                        game.taskProgress[i] = 0;
                }
                // Event records have parts that exist only when a preceding field allows them, so
                // the reads must follow these conditions exactly.
                for(i=0;i<eventCount;i++)
                {
                    GameData ev = new GameData();
                    // maxIndex collects the largest taskId, which sizes taskSlots at the end.
                    ev.taskId = dataInputStream.readShort();
                    if(ev.taskId > maxIndex)
                        maxIndex = ev.taskId;
                    ev.viewHeight = dataInputStream.readShort(); 
                    ev.nearMap = dataInputStream.readShort();
                    // nearObject is present in the file only when nearMap is non-negative.
                    if(ev.nearMap >= 0)
                        ev.nearObject = dataInputStream.readShort();
                    ev.requiredMode = dataInputStream.readByte();
                    ev.requiredMap = dataInputStream.readShort();
                    ev.excludedMapCount = dataInputStream.readByte();
                    // Each count is a signed byte; zero or more allocates arrays and reads
                    // entries, while a negative count reads nothing and leaves the arrays null.
                    if(ev.excludedMapCount >= 0)
                    {
                        ev.excludedMaps = new short[ev.excludedMapCount];
                        for(j=0;j<ev.excludedMapCount;j++)
                            ev.excludedMaps[j] = dataInputStream.readShort();
                    }

                    // Held items: a short id and an int amount per entry, six bytes each.
                    ev.heldItemCount = dataInputStream.readByte();
                    if(ev.heldItemCount >= 0)
                    {
                        ev.heldItemIds = new short[ev.heldItemCount];
                        ev.heldItemAmounts = new int[ev.heldItemCount];
                        for(j=0;j<ev.heldItemCount;j++)
                        {
                            ev.heldItemIds[j] = dataInputStream.readShort();
                            ev.heldItemAmounts[j] = dataInputStream.readInt();
                        }
                    }

                    // Lacking items use the same layout as held items.
                    ev.lackItemCount = dataInputStream.readByte();
                    if(ev.lackItemCount >= 0)
                    {
                        ev.lackItemIds = new short[ev.lackItemCount];
                        ev.lackItemAmounts = new int[ev.lackItemCount];
                        for(j=0;j<ev.lackItemCount;j++)
                        {
                            ev.lackItemIds[j] = dataInputStream.readShort();
                            ev.lackItemAmounts[j] = dataInputStream.readInt();
                        }
                    }

                    // Two key bytes, then the done and pending task lists, each a byte count of
                    // shorts.
                    ev.heldKey = dataInputStream.readByte();
                    ev.pressedKey = dataInputStream.readByte();
                    ev.doneTaskCount = dataInputStream.readByte();
                    if(ev.doneTaskCount >= 0)
                    {
                        ev.doneTasks = new short[ev.doneTaskCount];
                        for(j=0;j<ev.doneTaskCount;j++)
                            ev.doneTasks[j] = dataInputStream.readShort();
                    }

                    ev.pendingTaskCount = dataInputStream.readByte();
                    if(ev.pendingTaskCount >= 0)
                    {
                        ev.pendingTasks = new short[ev.pendingTaskCount];
                        for(j=0;j<ev.pendingTaskCount;j++) 
                            ev.pendingTasks[j] = dataInputStream.readShort();
                    }

                    // The five area shorts are present only when areaMap is non-negative.
                    ev.areaMap = dataInputStream.readShort();

                    if(ev.areaMap >= 0)
                    {
                        ev.areaX = dataInputStream.readShort();
                        ev.areaY = dataInputStream.readShort();
                        ev.areaWidth = dataInputStream.readShort();
                        ev.areaHeight = dataInputStream.readShort();
                        ev.areaZ = dataInputStream.readShort();
                    }
                    // Three type shorts and an interaction byte close the fixed part.
                    ev.actorType = dataInputStream.readShort();
                    ev.npcType = dataInputStream.readShort();
                    ev.propType = dataInputStream.readShort();

                    ev.interactSlot = dataInputStream.readByte();

                    // Actions are stored flat: codes go to actionCodes, and every byte, short, int
                    // and text argument goes, in read order, into its own buffer shared by all
                    // actions of the event.
                    Vector actionCodes = new Vector();
                    Vector instBytes = new Vector();
                    Vector instShorts = new Vector();
                    Vector instInts = new Vector();
                    Vector editBuffer = new Vector();
                    // The action list is a sequence of mode bytes, each followed by its arguments,
                    // ended by -1.
                    mode = dataInputStream.readByte();
                    while(mode != -1)
                    {
                        actionCodes.addElement(new Integer(mode));
                        switch(mode)
                        {
                            // Mode 0: two bytes, an entry count, then per entry a kind byte, an
                            // id, a flag byte with four shorts and two bytes when it is 1, and an
                            // int-length text.
                            case 0:
                            {
                                byte tempByteA = dataInputStream.readByte();
                                byte tempByteB = dataInputStream.readByte();
                                instBytes.addElement(new Integer(tempByteA));
                                instBytes.addElement(new Integer(tempByteB));
                                // The count is read unsigned but stored among the shorts, so
                                // counts above 32767 come back negative from shortArgs.
                                int entryCount = dataInputStream.readUnsignedShort();
                                instShorts.addElement(new Integer(entryCount));
                                for(j=0;j<entryCount;j++)
                                {
                                    byte refKind = dataInputStream.readByte();
                                    short refId = dataInputStream.readShort();
                                    // Resources are marked while reading, for every event in the
                                    // file, including events the map filter below drops.
                                    if(refKind == 1)
                                        markImageNeededShort(refId);
                                    else if(refKind == 2)
                                    {
                                        markIdNeeded(refId);
                                    }
                                    instBytes.addElement(new Integer(refKind));
                                    instShorts.addElement(new Integer(refId));
                                    byte extraFlag = dataInputStream.readByte();
                                    instBytes.addElement(new Integer(extraFlag));
                                    if(extraFlag == 1)
                                    {
                                        instShorts.addElement(new Integer(dataInputStream.readShort()));
                                        instShorts.addElement(new Integer(dataInputStream.readShort()));
                                        instShorts.addElement(new Integer(dataInputStream.readShort()));
                                        instShorts.addElement(new Integer(dataInputStream.readShort()));
                                        instBytes.addElement(new Integer(dataInputStream.readByte()));
                                        instBytes.addElement(new Integer(dataInputStream.readByte()));
                                    }
                                    int textLength = dataInputStream.readInt();
                                    StringBuffer temp = new StringBuffer();
                                    for(int k=0;k<textLength;k++)
                                        temp.append(dataInputStream.readChar());
                                    editBuffer.addElement(temp);
                                }
                                break;
                            }
                            // Mode 1: two bytes, two shorts, a kind byte and an id; the reference
                            // is marked only when the second byte is 0.
                            case 1:
                            {
                                byte tempByteA = dataInputStream.readByte();
                                byte tempByteB = dataInputStream.readByte();
                                short tempShortA = dataInputStream.readShort();
                                short tempShortB = dataInputStream.readShort();
                                byte refKind = dataInputStream.readByte();
                                short refId = dataInputStream.readShort();
                                if(tempByteB == 0)
                                {
                                    if(refKind == 1)
                                        markImageNeededShort(refId);
                                    else if(refKind == 2)
                                    {
                                        markIdNeeded(refId);
                                    }
                                }
                                instBytes.addElement(new Integer(tempByteA));
                                instBytes.addElement(new Integer(tempByteB));
                                instShorts.addElement(new Integer(tempShortA));
                                instShorts.addElement(new Integer(tempShortB));

                                instBytes.addElement(new Integer(refKind));
                                instShorts.addElement(new Integer(refId));
                                break;
                            }
                            // Mode 2 is mode 1 with a single short before the reference.
                            case 2:
                            {
                                byte tempByteA = dataInputStream.readByte();
                                byte tempByteB = dataInputStream.readByte();
                                short tempShortA = dataInputStream.readShort();
                                byte refKind = dataInputStream.readByte();
                                short refId = dataInputStream.readShort();
                                if(tempByteB == 0)
                                {
                                    if(refKind == 1)
                                    {
                                        markImageNeededShort(refId);
                                    }
                                    else if(refKind == 2)
                                    {
                                        markIdNeeded(refId);
                                    }
                                }
                                instBytes.addElement(new Integer(tempByteA));
                                instBytes.addElement(new Integer(tempByteB));
                                instShorts.addElement(new Integer(tempShortA));
                                instBytes.addElement(new Integer(refKind));
                                instShorts.addElement(new Integer(refId));
                                break;
                            }
                            // Mode 3: fixed arguments only, 8 shorts and 5 bytes in the order
                            // read, with no resource marking.
                            case 3:
                            {
                                instShorts.addElement(new Integer(dataInputStream.readShort()));
                                instShorts.addElement(new Integer(dataInputStream.readShort()));
                                instShorts.addElement(new Integer(dataInputStream.readShort()));
                                instShorts.addElement(new Integer(dataInputStream.readShort()));
                                instBytes.addElement(new Integer(dataInputStream.readByte()));
                                instShorts.addElement(new Integer(dataInputStream.readShort()));
                                instBytes.addElement(new Integer(dataInputStream.readByte()));
                                instBytes.addElement(new Integer(dataInputStream.readByte())); 
                                instBytes.addElement(new Integer(dataInputStream.readByte()));
                                short currIndex = dataInputStream.readShort();
                                short tempShortC = dataInputStream.readShort();
                                short tempShortD = dataInputStream.readShort();

                                instShorts.addElement(new Integer(currIndex));
                                instShorts.addElement(new Integer(tempShortC));
                                instShorts.addElement(new Integer(tempShortD));
                                instBytes.addElement(new Integer(dataInputStream.readByte()));
                                break;
                            }
                            // Mode 9: a count, two bytes and two shorts per entry, then one
                            // trailing byte.
                            case 9:
                            {
                                short tempShortA = dataInputStream.readShort();
                                instShorts.addElement(new Integer(tempShortA));
                                for(j=0;j<tempShortA;j++)
                                {
                                    instBytes.addElement(new Integer(dataInputStream.readByte()));
                                    instBytes.addElement(new Integer(dataInputStream.readByte()));
                                    instShorts.addElement(new Integer(dataInputStream.readShort()));
                                    instShorts.addElement(new Integer(dataInputStream.readShort()));
                                }
                                instBytes.addElement(new Integer(dataInputStream.readByte()));
                                break;
                            }
                            // Mode 10: a count, then a byte and a short per entry.
                            case 10:
                            {
                                short tempShortA = dataInputStream.readShort();
                                instShorts.addElement(new Integer(tempShortA));
                                for(j=0;j<tempShortA;j++)
                                {
                                    instBytes.addElement(new Integer(dataInputStream.readByte()));
                                    instShorts.addElement(new Integer(dataInputStream.readShort()));
                                }
                                break;
                            }
                            // Mode 13: a count and that many shorts.
                            case 13:
                            {
                                short tempShortA = dataInputStream.readShort();
                                instShorts.addElement(new Integer(tempShortA));
                                for(j=0;j<tempShortA;j++)
                                    instShorts.addElement(new Integer(dataInputStream.readShort()));
                                break;
                            }
                            // Mode 15 is the only mode with int arguments: a byte, two ints, two
                            // bytes, then per entry a byte, a short and two ints.
                            case 15:
                            {
                                instBytes.addElement(new Integer(dataInputStream.readByte()));
                                instInts.addElement(new Integer(dataInputStream.readInt()));
                                instInts.addElement(new Integer(dataInputStream.readInt()));
                                instBytes.addElement(new Integer(dataInputStream.readByte()));
                                instBytes.addElement(new Integer(dataInputStream.readByte()));

                                short total = dataInputStream.readShort();
                                instShorts.addElement(new Integer(total));
               		        for(j=0;j<total;j++)
                                {
                                    instBytes.addElement(new Integer(dataInputStream.readByte()));
                                    short tempShortB = dataInputStream.readShort();
                                    int tempIntA = dataInputStream.readInt();
                                    int tempIntB = dataInputStream.readInt();
                                    instShorts.addElement(new Integer(tempShortB));
                                    instInts.addElement(new Integer(tempIntA));
                                    instInts.addElement(new Integer(tempIntB));
                                }
                         		break;
                            }
                            // Mode 16: a count, then a short, an int and a short per entry.
                            case 16:
                            {
                                short total = dataInputStream.readShort();
                                instShorts.addElement(new Integer(total));
                                for(j=0;j<total;j++)
                                {
                                    instShorts.addElement(new Integer(dataInputStream.readShort()));
                                    instInts.addElement(new Integer(dataInputStream.readInt()));
                                    instShorts.addElement(new Integer(dataInputStream.readShort()));
                                }
                                break;
                            }
                            // Mode 17: a byte-length text, whose length is also kept as a byte
                            // argument.
                            case 17:
                            {
                                int textLength = dataInputStream.readByte();
                                instBytes.addElement(new Integer(textLength));
                                StringBuffer temp = new StringBuffer();
                                for(j=0;j<textLength;j++)
                                    temp.append(dataInputStream.readChar());
                                editBuffer.addElement(temp);
                                break;
                            }
                            // Mode 18: two shorts and a flag byte; a flag of 1 adds seven shorts.
                            case 18:
                            {
                                short tempShortA = dataInputStream.readShort();
                                short tempShortB = dataInputStream.readShort();
                                byte tempByteA = dataInputStream.readByte();

                                instShorts.addElement(new Integer(tempShortA));
                                instShorts.addElement(new Integer(tempShortB));
                                instBytes.addElement(new Integer(tempByteA));
                                // extraShorts is scratch storage; only the shorts added to
                                // instShorts are kept.
                                int[] extraShorts = new int[7];
                                if(tempByteA == 1)
                                {
                                    for(int k=0;k<extraShorts.length;k++)
                                    {
                                        extraShorts[k] = dataInputStream.readShort();
                                        instShorts.addElement(new Integer(extraShorts[k]));
                                    }
                                }
                                break;
                            }
                            // Mode 19: one short and one byte.
                            case 19:
                            {
                                instShorts.addElement(new Integer(dataInputStream.readShort()));
                                instBytes.addElement(new Integer(dataInputStream.readByte()));
                                break;
                            }
                            // Mode 20 has the same layout as mode 13.
                            case 20:
                            {
                                short total = dataInputStream.readShort();
                                instShorts.addElement(new Integer(total));
                                for(j=0;j<total;j++)
                                    instShorts.addElement(new Integer(dataInputStream.readShort()));
                                break;
                            }
                            // Mode 21: one short.
                            case 21:
                            {
                                instShorts.addElement(new Integer(dataInputStream.readShort()));
                                break;
                            }
                            // Mode 24: two shorts.
                            case 24:
                            {
                                short tempShortA = dataInputStream.readShort();
                                short tempShortB = dataInputStream.readShort();
                                instShorts.addElement(new Integer(tempShortA));
                                instShorts.addElement(new Integer(tempShortB));
                                break;
                            }
                            // Mode 25: an int-length text and nothing else.
                            case 25:
                            {
                                int textLength = dataInputStream.readInt();
                                StringBuffer temp = new StringBuffer();
                                for(j=0;j<textLength;j++)
                                    temp.append(dataInputStream.readChar());
                                editBuffer.addElement(temp);
                                break;
                            }
                            // Mode 26: a byte and three shorts.
                            case 26:
                            {
                                byte tempByteA = dataInputStream.readByte();
                                short tempShortA = dataInputStream.readShort();
                                short tempShortB = dataInputStream.readShort();
                                short tempShortC = dataInputStream.readShort();
                                instBytes.addElement(new Integer(tempByteA));
                                instShorts.addElement(new Integer(tempShortA));
                                instShorts.addElement(new Integer(tempShortB));
                                 instShorts.addElement(new Integer(tempShortC));
                                break;
                            }
                            // Mode 27: a byte read into a short, then eight shorts, each queued as
                            // an entity id.
                            case 27:
                            {
                                short tempShortA = dataInputStream.readByte();
                                instBytes.addElement(new Integer(tempShortA));
                                for(j= 0;j<8;j++)
                                {
                                    short tempShortB = dataInputStream.readShort();
                                    markIdNeeded(tempShortB);
                                    instShorts.addElement(new Integer(tempShortB));
                                }
                                break;
                            }
                        }
                        // A mode code with no case here adds only its code and reads nothing, so
                        // the next byte is taken as the next mode.
                        mode = dataInputStream.readByte();
                    }
                    // The buffers become fixed arrays, each value narrowed back to the width it
                    // was read at.
                    int actionCount = actionCodes.size();
                    int byteCount = instBytes.size();
                    int shortCount = instShorts.size();
                    int intCount = instInts.size();
                    int textCount = editBuffer.size();
                    ev.ops = new byte[actionCount];//动作定义
                    ev.byteArgs = new byte[byteCount];
                    ev.shortArgs = new short[shortCount];
                    ev.intArgs = new int[intCount];
                    ev.textArgs = new StringBuffer[textCount]; //字符串参数
                    for(j=0;j<actionCount;j++)
                        ev.ops[j] = (byte) ((Integer)actionCodes.elementAt(j)).intValue();
                    for(j=0;j<byteCount;j++)
                        ev.byteArgs[j] = (byte) ((Integer)instBytes.elementAt(j)).intValue();
                    for(j=0;j<shortCount;j++)
                        ev.shortArgs[j] = (short) ((Integer)instShorts.elementAt(j)).intValue();
                    // Int arguments are unboxed from Integer by the cast.
                    for(j=0;j<intCount;j++)
                        ev.intArgs[j] = (Integer)instInts.elementAt(j);
                    for(j=0;j<textCount;j++)
                        ev.textArgs[j] = (StringBuffer)editBuffer.elementAt(j);

                    actionCodes = null;
                    instShorts = null;
                    // An event is kept only if each of nearMap, requiredMap and areaMap is either
                    // negative (no restriction) or equal to this mapId. A map listed in excludedMaps
                    // then excludes the event again. Example: for mapId 4, an event with nearMap
                    // -1, requiredMap 4 and areaMap -1 is kept unless excludedMaps contains 4.
                    if((ev.nearMap < 0 || ev.nearMap == mapId) &&
                        ( ev.requiredMap < 0 || ev.requiredMap == mapId) &&
                        (ev.areaMap < 0 || ev.areaMap == mapId))
                    {
                                boolean add = true;
                                if(ev.excludedMapCount >= 0)
                                {
                                        for(j=0;j<ev.excludedMapCount;j++)
                                        {
                                                if(ev.excludedMaps[j] == mapId)
                                                {
                                                        add = false;
                                                        break;
                                                }
                                        }
                                }
                                if(add)
                                {
                                        list.addElement(ev);
                                }
                    }
                }
                dataInputStream.close();
            }
        }
        catch(Exception e)
        {
            // A failure is printed with the map id; events read before it that passed the filter
            // are still installed below.
            System.out.println("readEvent:"+mapId + e.toString());
        }

        // lastSize first holds the kept event count and is later reused as the byte cursor.
        int lastSize = list.size();
        // A per-map call keeps the global events at the front of game.events and puts this map's
        // events after them; eventCount keeps marking where the globals end.
        if(mapId != -1)
        {
            int intMirrorSize = game.events.length - 1;
            int intNextSize = game.events.length;
            // The globals are copied aside because game.events is replaced next.
            GameData globalEvents[] = new GameData[game.eventCount];
            for(i=0;i<game.eventCount;i++)
                globalEvents[i] = game.events[i];
            game.events = new GameData[(lastSize + game.eventCount)];
            for(i=0;i<game.eventCount;i++)
            {
                game.events[i] = globalEvents[i];
                // maxIndex also covers the global ids, so taskSlots can index every event in the
                // combined array.
                if(game.events[i].taskId > maxIndex)
                    maxIndex = game.events[i].taskId;
            }
            for(i=game.eventCount;i<game.events.length;i++)
                game.events[i] = (GameData)list.elementAt(i - game.eventCount);
        }
        else
        {
            // A global call replaces game.events outright and sets eventCount, which later per-map
            // calls rely on.
            game.events = new GameData[lastSize];
            list.copyInto(game.events); //将数据复制到game.events
            game.eventCount = lastSize;
        }

        // walk the parameters of the global events and mark the resources they reference
        int globalCount = game.eventCount;
        // The four counters are cursors into the flattened action buffers: lastSize walks
        // byteArgs, shortPos walks shortArgs, intPos walks intArgs and textPos walks textArgs. Each
        // case has to advance them by the same number of entries that the reading loop above
        // appended for that mode, in the same order. If one case steps by too few or too many,
        // every later action in the same event reads another action's parameters.
        int intPos = lastSize = 0;
        int shortPos = 0;
        int actionCount = 0;
        int textPos = 0;
        // Only the global events are walked: a per-map call does not read them again, so this pass
        // marks again the resources they reference, while this map's events were marked as they
        // were read.
        for(i=0;i<globalCount;i++)
        {
            // All four cursors restart at 0 for each event, since each event has its own argument
            // arrays.
            GameData ev = game.events[i];
            lastSize = 0;
            intPos = 0;
            shortPos = 0;
            textPos = 0;


            actionCount = ev.ops.length;

            for(j=0;j<actionCount;j++)
            {
                int mode = ev.ops[j];
                switch(mode)
                {
                    // Mode 0: pass the two leading bytes, read the entry count, then per entry
                    // mark by kind, skip the flag's optional four shorts and two bytes, and count
                    // one text.
                    case 0:
                    {
                        lastSize++;
                        lastSize++;
                        int entryCount = ev.shortArgs[shortPos]; shortPos++;
                        for(int k=0;k<entryCount;k++)
                        {
                            // byteArgs at the cursor is the entry's kind byte and shortArgs at its
                            // cursor is the entry's id, matching the read order.
                            if(ev.byteArgs[lastSize] == 1)
                                markImageNeededShort(ev.shortArgs[shortPos]);
                            else if(ev.byteArgs[lastSize] == 2)
                            {
                                markIdNeeded(ev.shortArgs[shortPos]);
                            }
                            lastSize++; shortPos++;
                            // the entry's flag byte; a flag of 1 adds four shorts and two bytes
                            if(ev.byteArgs[lastSize] == 1)
                            {
                                shortPos += 4;
                                lastSize += 2;
                            }
                            lastSize++;
                            textPos++;
                        }
                        break;
                    }
                    // Mode 1: a second byte of 1 suppresses marking; the reference kind and id
                    // come after the two bytes and two shorts.
                    case 1:
                    {
                        lastSize++;
                        boolean marksRef = true;
                        if(ev.byteArgs[lastSize] == 1)
                            marksRef = false;
                        lastSize++;
                        shortPos++;
                        shortPos++;
                        if(marksRef)
                        {
                            if(ev.byteArgs[lastSize] == 1)
                                markImageNeededShort(ev.shortArgs[shortPos]);
                            else if(ev.byteArgs[lastSize] == 2)
                            {
                                markIdNeeded(ev.shortArgs[shortPos]);
                            } 
                        }
                        lastSize++;
                        shortPos++;
                        break;
                    }
                    // Mode 2 steps like mode 1 with one short fewer before the reference.
                    case 2:
                    {
                        lastSize++;
                        boolean marksRef = true;
                        if(ev.byteArgs[lastSize] == 1)
                            marksRef = false;
                        lastSize++;
                        shortPos++;
                        if(marksRef)
                        {
                            if(ev.byteArgs[lastSize] == 1)
                                markImageNeededShort(ev.shortArgs[shortPos]);
                            else if(ev.byteArgs[lastSize] == 2)
                            {
                                markIdNeeded(ev.shortArgs[shortPos]);
                            }
                        }
                        lastSize++;
                        shortPos++;
                        break;
                    }
                    // Mode 3 moves 8 shorts and 5 bytes; nothing is read here, so only the totals
                    // matter.
                    case 3:
                    {
                        shortPos++;
                        shortPos++;
                        shortPos++;
                        shortPos++;
                        lastSize++;
                        shortPos++;
                        lastSize++;
                        lastSize++;
                        lastSize++;
                        shortPos++;
                        shortPos++;
                        shortPos++;
                        lastSize++;
                        break;
                    }
                    // Mode 9: per entry two bytes and two shorts, then the trailing byte; example:
                    // a count of 2 moves past the count, 4 bytes and 4 shorts, then one more byte.
                    case 9:
                    {
                        short v = ev.shortArgs[shortPos]; shortPos++;
                        for(int k=0;k<v;k++)
                        {
                            lastSize++;
                            lastSize++;
                            shortPos++;
                            shortPos++;
                        }
                        lastSize++;
                        break;
                    }
                    case 10:
                    {
                        int v = ev.shortArgs[shortPos]; shortPos++;
                        for(int k=0;k<v;k++)
                        {
                            lastSize++;
                            shortPos++;
                        }
                        break;
                    }
                    case 13:
                    {
                        int v = ev.shortArgs[shortPos]; shortPos++;
                        for(int k=0;k<v;k++)
                        {
                            shortPos++;
                        }
                        break;
                    }
                    // Mode 15 moves the int cursor too: two ints up front and two per entry.
                    case 15:
                    {
                        lastSize++;
                        intPos++;
                        intPos++;
                        lastSize++;
                        lastSize++;
                        int v = ev.shortArgs[shortPos]; shortPos++;
                        for(int k=0;k<v;k++)
                        {
                            lastSize++;
                            shortPos++;
                            intPos++;
                            intPos++;
                        }
                        break;
                    }
                    case 16:
                    {
                        int v = ev.shortArgs[shortPos]; shortPos++;
                        for(int k=0;k<v;k++)
                        {
                            shortPos++;
                            intPos++;
                            shortPos++;
                        }
                        break;
                    }
                    // Text-carrying modes advance textPos so that later text actions line up with
                    // textArgs.
                    case 17:
                    {
                        lastSize++;
                        textPos++;
                        break;
                    }
                    // Mode 18: after the two shorts, byteArgs at the cursor is the flag that was
                    // read with them.
                    case 18:
                    {
                        shortPos++;
                        shortPos++;
                        // a flag of 1 adds seven shorts
                        if(ev.byteArgs[lastSize] == 1)
                            shortPos += 7;
                        lastSize++;
                        break;
                    }
                    case 19:
                    {
                        shortPos++;
                        lastSize++;
                        break;
                    }
                    case 20:
                    {
                        int v = ev.shortArgs[shortPos]; shortPos++;
                        for(int k=0;k<v;k++)
                        {
                            shortPos++;
                        }
                        break;
                    }
                    case 21:
                    {
                        shortPos++;
                        break;
                    }
                    case 24:
                    {
                        shortPos++;
                        shortPos++;
                        break;
                    }
                    case 25:
                    {
                        textPos++;
                        break;
                    }
                    case 26:
                    {
                        lastSize++;
                        shortPos++;
                        shortPos++;
                        shortPos++;
                        break;
                    }
                    // Mode 27 queues its eight ids again, as when reading.
                    case 27:
                    {
                        lastSize++;
                        for(int k=0;k<8;k++)
                        {
                            markIdNeeded(ev.shortArgs[shortPos++]);
                        }
                        break;
                    }
                }
            }
        }
        // eventIndex maps an event id (taskId) to the event's position in game.events. It is
        // sized by the largest id seen, so ids must not be negative. Ids that are not used keep
        // position 0. When two events share an id, the later one wins. Example: ids 3, 7 and 5
        // give an array of length 8, with entries 3->0, 7->1 and 5->2.
        game.taskSlots = new int[maxIndex + 1];
        // Built over the combined array, so global events take the first positions.
        lastSize = game.events.length;
        for(i=0;i<lastSize;i++)
            game.taskSlots[game.events[i].taskId] = i;
    }

    
    /**
     * Find the index of an attribute by name.
     * @param name Attribute name to look up
     * @return Attribute index, or -1 if not found
     */
    public int findAttributeIndex(String name)
    {
        // Linear scan returning the first exact, case-sensitive match; requires loadAttributes.
        for(int i=0;i<game.attributeNames.length;i++)
        {
            if(game.attributeNames[i].equals(name))
                return i;
        }
        return -1;
    }

    /**
     * Parse an integer from string, returning -1 on failure.
     * @param s String to parse
     * @return Parsed integer or -1
     */
    public int parseIntOrMinusOne(String s)
    {
        // -1 is also what the text "-1" parses to, so callers cannot tell it apart from a failure.
        int value = -1;
        try
        {
            // parseInt does not trim, so " 7" fails and gives -1; readIntArray trims before
            // calling.
            value = Integer.parseInt(s);
        }
        catch(Exception err)
        {
        }
        return value;
    }
    
    /**
     * Fill an integer array with a constant value.
     * @param values Array to fill
     * @param value Value to fill with
     */
    public void fillInts(int[] values,int value)
    {
        // A null array throws NullPointerException; a zero-length array is left as is.
        for(int i=0;i<values.length;i++)
            values[i] = value;
    }
    
    /**
     * Fill a string array with a constant value.
     * @param values Array to fill
     * @param value Value to fill with
     */
    public void fillStrings(String[] values,String value)
    {
        // Every element receives the same String reference.
        for(int i=0;i<values.length;i++)
            values[i] = value;
    }
    
    /**
     * Fill a short array with a constant value.
     * @param values Array to fill
     * @param value Value to fill with (int converted to short)
     */
    public void fillShorts(short[] values,int value)
    {
        // The value is narrowed to short, so 65535 fills with -1.
        for(int i=0;i<values.length;i++)
            values[i] = (short)value;
    }
    
    /**
     * Fill a byte array with a constant value.
     * @param values Array to fill
     * @param value Value to fill with (int converted to byte)
     */
    public void fillBytes(byte[] values,int value)
    {
        // The value is narrowed to byte, so 200 fills with -56.
        for(int i=0;i<values.length;i++)
            values[i] = (byte)value;
    }
    
    /**
     * Fill a boolean array with a constant value.
     * @param values Array to fill
     * @param value Value to fill with
     */
    public void fillBooleans(boolean[] values,boolean value)
    {
        // loadOrzDetails uses this to clear its queued flags before rebuilding them.
        for(int i=0;i<values.length;i++)
            values[i] = value;
    }
}
