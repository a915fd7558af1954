/**
 * Runs the world loading step and then the per-frame update of the running game, both on the loop
 * thread.
 */
public final class FrameRunner
{
  GameLoop loop = null;
  GameState game = null;
  KeyInput input = null;

  public FrameRunner(GameLoop l, GameState g, KeyInput k)
  {
    loop = l;
    game = g;
    input = k;
  }

  // Frame runner: load level content and init world
  public final int loadWorld()   // loading
    {
      // load level selected
      game.mode = 200;

      // make sure we are not playing music at game start
      game.sound.stopAll();

      GameDataLoader loader = new GameDataLoader(game);

      // load tips
      game.loading = true;
      loader.loadTips();

      // reload only what the current selection needs
      if (game.partialReload)
      {
        // reset player rects
        game.resetRects();

        // restore the saved needed flags of the pictures
        int len = game.pictures.ids.length;
        // Copies one entry per picture, so savedNewFlags must be at least that long.
        for (int i = 0; i < len; i++) game.pictures.needed[i] = game.savedNewFlags[i];

        // mark the images that are still in use and load the selected orz
        if (game.platform == 7 || game.platform == 3 || game.platform == 1)
        {
          len = game.hadImage.length;
          for (int i = 0; i < len; i++)
            if (game.hadImage[i]) loader.markImageNeeded(game.entities.ids[i]);

          loader.loadOrzSelected();
        }

        loader.loadImagesSequential();

        // saved selection data is not needed after loading images
        game.savedNewFlags = null;
        game.hadImage = null;
      }
      else
      {
        // reset player rects
        game.startProgress(100, 25);

        // init screens
        game.stepProgress();
        game.playScreen = new PlayScreen(game);

        loader.clearNeededFlags();

        loader.loadItemIndex();

        game.stepProgress();

        loader.loadProfessions();
        loader.loadItems();
        loader.loadMonsters();
        loader.loadNpc();
        loader.loadFight();

        // The gc calls between big loads free temporaries before the next allocation peak.
        System.gc();

        loader.loadEvents(-1);

        // load templates
        game.stepProgress();
        loader.loadVariables();
        loader.loadTasks();
        loader.update();

        // init sequences
        game.resetCheatSequence();

        game.stepProgress();
        System.gc();

        // load selected player's resources
        loader.loadOrzSelected();

        System.gc();
        loader.loadImagesSequential();

        // clear unique draw ids
        loader.uniqueIds.removeAllElements();

        // init draw positions
        game.resetRects();

        loader = null;

        // The full load starts the session at status 401.
        game.gameMode = 401;
      }

      game.finishLoading();

      // Passing -1 rebuilds the whole visible list without a newly added index.
      sortVisible(-1);

      game.loading = false;

      game.mapRenderer.paint();

      // Platforms 2 and 3 build the map layer twice.
      if (game.platform == 2 || game.platform == 3) game.mapRenderer.paint();

      // repaint game canvas
      loop.engine.repaint();
      loop.engine.serviceRepaints();

      // init last char
      game.lastPlayer = game.currentPlayer;
      // the load stopped the music: the loaded map's track starts (GameLoop replays it each frame)
      game.sound.play(game.mapMusic);

      if (game.monitorMemory) game.memoryMonitor.start();

      return 1;
    }

  // Frame runner: program main logic - update running state
  public final void update()
    {
      updateEffects();

      if ((game.gameMode != 402) &&
          (game.gameMode != 404) &&
          (game.gameMode != 413) &&
          ((game.tick % game.frameStep)) == 0)
      {
        sortVisible(game.objects.playerIndex);
      }

      game.flow.updateFrame();

      if (game.hasMovers) spawnEntities();
    }

  /**
   * Spawns at most one mover every 100 frames while fewer than 5 exist, advances all of them, and
   * drops those that have crossed the area (moved its width or height plus their own size).
   */
  public void spawnEntities()
        {
          // don't spawn new monster if there are already 5
          if ((game.tick % 100) == 0 && game.movers.size() < 5 && game.chance(400))
          {
            int x = 0;
            int y = 0;
            // The animation is fixed, so every spawned mover uses the same animation index, 693.
            int anim = 693;

            // direction (0 : top --> down, 1 : right --> left, 2: bottom --> up, 3: left --> right)
            int d = 0;

            // regular random position
             switch (game.moverDirection)
            {
              // top to down
              case 0 :
              {
                d = 0;
                break;
              }

              // top right to bottom right
              case 1 :
              case 2 :
              case 3 :
              {
                d = (game.chance(500) ? 0 : 1);
                break;
              }

              // right to left
              case 4 :
              {
                d = 1;
                break;
              }

              // bottom right to top right
              case 5 :
              case 6 :
              case 7 :
              {
                d = (game.chance(500) ? 1 : 2);
                break;
              }

              // bottom to up
              case 8 :
              {
                d = 2;
                break;
              }

              // bottom left to top left
              case 9 :
              case 10 :
              case 11 :
              {
                d = (game.chance(500) ? 2 : 3);
                break;
              }

              // left to right
              case 12 :
              {
                d = 3;
                break;
              }

              // top left to top right
              case 13 :
              case 14 :
              case 15 :
              {
                d = (game.chance(500) ? 3 : 0);
                break;
              }
            }


            switch (d)
            {
              // from top to bottom
              case 0 :
              {
                // Starts above the screen by the sprite height so the mover enters fully from off
                // screen.
                y = 0 - game.entities.spriteHeights[anim];
                x = game.random(0, game.areaWidth);
                break;
              }

              // from right to left
              case 1 :
              {
                y = game.random(0, game.areaHeight);
                x = game.areaWidth;
                break;
              }

              // from lower to top
              case 2 :
              {
                y = game.areaHeight;
                x = game.random(0, game.areaWidth);
                break;
              }

              // from left to right
              case 3 :
              {
                y = game.random(0, game.areaHeight);
                // Starts left of the screen by the sprite width for the same reason.
                x = 0 - game.entities.spriteWidths[anim];
                break;
              }
            }

            // create new monster and add it
            Mover newMover = new Mover(anim, game.moverDirection, game.moverSpeed, x, y);
            game.movers.addElement(newMover);
          }

          // move each
          for (int i = 0; i < game.movers.size(); i++)
          {
            Mover mover = (Mover) game.movers.elementAt(i);
            mover.advance(game.tick);
          }

          // remove from array if the monster is out of screen
          for (int i = 0; i < game.movers.size(); i++)
          {
            Mover mover = (Mover) game.movers.elementAt(i);
            if ((Math.abs(mover.accumX) >= (game.areaWidth + game.entities.spriteWidths[mover.anim])) ||
                (Math.abs(mover.accumY) >= (game.areaHeight + game.entities.spriteHeights[mover.anim])))
            {
              game.movers.removeElementAt(i);
              // Stepping the index back makes the next pass revisit the slot that removal shifted
              // down.
              i--;
            }
          }
        }

  /**
   * Advances frame timers for spell (kind 3) and passive (kind 2) effects; a free slot has a link
   * below 0.
   */
  public void updateEffects()
    {
      int size = game.objects.links.length;
      // Masking the sign bit keeps tick non-negative; at the 2^31 wrap tick drops below the stored
      // score and the difference goes negative.
      int now = (int)(System.currentTimeMillis() & 2147483647L); // avoid negative value when div
      int kind = -1;
      short anim = -1;
      short spellEffect = -1;
      for (int i = 0; i < size; i++)
      {
        // continue if not spell effects or passive effects
        if (game.objects.links[i] < 0 || ((game.objects.kinds[i] != 2) && (game.objects.kinds[i] != 3)))  continue;

        anim = -1;  // reset
        spellEffect = -1;   // reset

        kind = game.objects.kinds[i];
        if (kind == 2) anim = game.objects.refs[i];
        else if ( kind == 3)
        {
          spellEffect = game.objects.refs[i];
          // For spells the animation index is the spell's current image, stored in currentAnim.
          anim = game.npcs.currentAnim[spellEffect];
        }

        // skip if not reach frame time (use int instead)
        if ((now - game.objects.frameTicks[i]) < game.entities.frameDelays[anim])
        {
          continue;
        }

        // animation reset to the start
        if (game.objects.frames[i] >= game.entities.frameCounts[anim])
        {
          if (game.objects.kinds[i] == 3)
          {
            // update player status effect for spell

            // check if the value is one of the ones that need to be replaced
            boolean directional = false;
            short currentImage = game.npcs.currentAnim[spellEffect];
            if ((currentImage == game.npcs.walkUp[spellEffect]) ||
                (currentImage == game.npcs.walkDown[spellEffect]) ||
                (currentImage == game.npcs.walkLeft[spellEffect]) ||
                (currentImage == game.npcs.walkRight[spellEffect]) ||
                (currentImage == game.npcs.standUp[spellEffect]) ||
                (currentImage == game.npcs.standDown[spellEffect]) ||
                (currentImage == game.npcs.standLeft[spellEffect]) ||
                (currentImage == game.npcs.standRight[spellEffect])) directional = true;

            if (directional)
            {
              // switch image number according to direction
              int directionIndex = game.objects.facings[i];
              short newImage = currentImage;
              // Frames -1, 0 and 2 use the standUp image; 4, 6 and 8 use standLeft, standRight and
              // standDown; other values keep the image.
              switch (directionIndex)
              {
                case -1:
                case 0:
                case 2:
                  newImage = game.npcs.standUp[spellEffect];
                  break;

                case 4:
                  newImage = game.npcs.standLeft[spellEffect];
                  break;

                case 6:
                  newImage = game.npcs.standRight[spellEffect];
                  break;

                case 8:
                  newImage = game.npcs.standDown[spellEffect];
                  break;

              }

              // reset spell effects
              if (newImage != game.npcs.currentAnim[spellEffect])
              {
                game.objects.frames[i] = 1;
                game.npcs.currentAnim[spellEffect] = newImage;
                game.objects.spriteBounds[i] = null;
                game.objects.collisionBoxes[i] = null;
                game.objects.loadBounds(game, i);
                game.objects.loadCollisionBox(game, i);
              }
            }

            game.npcs.alive[spellEffect] = false;
          }

          // Each loop increments the loop counter; a loopLimits value of -1 marks an endlessly
          // looping animation, any other value is the loop count that frees the slot below.
          game.objects.loopCounts[i]++;

          // reset to the beginning of the animation
          game.objects.frames[i] = 1;
        }
        else
        {
          game.objects.frames[i]++;
        }
        // reset timer
        game.objects.frameTicks[i] = now;

        // remove if accumulator reached max count
        byte maxCount = game.entities.loopLimits[anim];
        // For a finite animation the slot is freed once loopCounts reaches the count, but only when
        // it is marked enabled.
        if (maxCount != -1 && (game.objects.loopCounts[i] >= maxCount))
        {
          if (game.objects.enabled[i])
          {
            game.objects.links[i] = -1;
            // Stepping back rechecks this slot, which is now free and skipped.
            i--;
          }
        }
      }
    }

  public void onTick(boolean clearScreen)
        {
        }

  /**
   * Builds game.drawOrder: slots from count upward whose bounds overlap the view plus a margin,
   * ordered for drawing by insertion sort.
   */
  public void sortVisible(int addedIndex)
          {
            /**
             * First select only the visible items onto screen and clear other items from array.
             * Then sort the items whose position equals to or above (beneath) each other.
             */

            if (game.objects == null) return;

            // sort the is visible screen
            short count = game.objects.count;
            int size = game.objects.links.length;

            // The margin grows with frameStep, since the list is refreshed only every frameStep
            // frames; e.g. margin 8 and step 4 widen the view by 32 on each side.
            int offset = game.margin * game.frameStep;
            int left = game.viewX - offset;
            int top = game.viewY - offset;
            int right = game.viewX + game.viewWidth + offset;
            int bottom = game.viewY + game.viewHeight + offset;
            // Sized for every possible slot; only the first visibleCount entries are filled.
            short[] selectedCellItems = new short[size - count];
            int visibleCount = 0;
            int[] rect;
            for (short i = count; i < size; i++)
            {
              if (game.objects.links[i] < 0) continue;
              rect = game.objects.computeBounds(game, game.objects.links[i]);
              if (rect == null) continue;
              if (!(rect[2] < left || rect[3] < top || rect[0] > right || rect[1] > bottom))
              {
                selectedCellItems[visibleCount++] = i;
              }
            }

            // sort selected items
            int[] cellRect;
            int[] cellAnchorRect;
            short slot = 0;
            short otherIndex = 0;
            for (int i = 0; i < visibleCount; i++)
            {
              slot = selectedCellItems[i];
              if (slot < 0) continue;

              cellRect = game.objects.computeCollisionBox(game, slot);
              if (cellRect == null) continue;
              // Items with zero width or height keep their position and act as no anchor for
              // others.
              if (cellRect[0] == cellRect[2] || cellRect[1] == cellRect[3]) continue;  // empty rect

              int j = i - 1;
              for (; j >= 0; j--)
              {
                otherIndex = selectedCellItems[j];
                if (otherIndex < 0) continue;

                cellAnchorRect = game.objects.computeCollisionBox(game, otherIndex);
                if (cellAnchorRect == null) continue;
                if (cellAnchorRect[0] == cellAnchorRect[2] || cellAnchorRect[1] == cellAnchorRect[3]) continue;  // empty rect

                // stop at the first item that has to be drawn before this one
                if ((cellRect[4] >= cellAnchorRect[4] + cellAnchorRect[5] &&
                     ((cellAnchorRect[4] == cellAnchorRect[5] && cellAnchorRect[5] == 0) ||
                      (cellAnchorRect[5] > 0 && cellRect[3] + cellRect[4] > cellAnchorRect[1] + cellAnchorRect[4] + cellAnchorRect[5]))) ||
                    (cellRect[4] + cellRect[5] > cellAnchorRect[4] && cellRect[3] >= cellAnchorRect[3]))
                {
                  break;
                }
              }   // end j

              // shift selected items
              if (j != i - 1)
              {
                // Shifts the entries between the stop point and i right by one to open the
                // insertion slot.
                for (int k = i; k > j + 1; k--)
                {
                  selectedCellItems[k] = selectedCellItems[k - 1];
                }
              }

              // save
              selectedCellItems[j + 1] = slot;
            }   // end i

            // only the filled entries are published
            short[] filled = new short[visibleCount];
            System.arraycopy(selectedCellItems, 0, filled, 0, visibleCount);
            selectedCellItems = filled;

            game.drawOrder = null;
            game.drawOrder = selectedCellItems;
          }

  // parse string to integer with default = -1
  public int parseIntOrDefault(String s)
                {
                  int temp = -1;
                  try {temp = Integer.parseInt(s);}
                  catch (Exception e) {}
                  return temp;
                }
}
