/*
 * Runs the field side of the game each frame on the GameState, KeyInput and GameLoop passed to the
 * constructor, with gameMode choosing which branch runs. updateFrame gates on purchase offers, the
 * menu key, fades and timed waits, then either glides the camera or a scripted mover toward a
 * target (modes 412 and 414) or runs script tasks and, in mode 401, walking. Events in
 * state.events are tested by checkConditions and their task ids go into a ring-buffer queue
 * through enqueueTask; runScriptTask interprets each task's ops, reading arguments from separate
 * byte, short, int and text cursors and yielding with -2 or -3 so a task can resume on a later
 * frame. Movement passes through applyMoveToTarget, applyMoveStep and computeMoveDelta, which
 * clips at map edges, tests neighbours in draw order and may slide round an obstacle. Object
 * changes are kept as ItemFlags records through logChange.
 */
import javax.microedition.io.ConnectionNotFoundException;

public final class GameFlow {
   /**
    * Host loop; its engine is repainted and serviced synchronously around menu opening, map
    * changes and party reloads, and its midlet receives platform requests from op 25.
    */
   GameLoop appHost = null;
   /**
    * Shared game state read and written by every part of this flow; the controllers built in the
    * constructor receive this same instance.
    */
   GameState state = null;
   /**
    * Key source for the flow: walking moves on isHeld and looks for interact targets on isPressed,
    * and script key conditions use both through tryKeyHeld and tryKeyPress.
    */
   KeyInput input = null;

   /**
    * Stores the collaborators, then prepares the shared state before any frame runs, so
    * updateFrame can rely on a transition and the three controllers being present.
    */
   public GameFlow(GameLoop app, GameState state, KeyInput keys) {
      this.appHost = app;
      this.state = state;
      this.input = keys;
      // An existing transition on the state is reused instead of replaced, so its covered and
      // fading status carries over.
      if (this.state.transition == null) {
         this.state.transition = new TransitionEffect(this.state);
      }

      // Op 20 calls startFadeOut whenever effectFlags[1] is set, not only when the op lists flag
      // 1, so while this starting value stays set any op 20 also fades out.
      this.state.effectFlags[1] = true;
      this.state.layerCount = 8;
      // Each controller gets the same host, state and input as this flow, so mode and field
      // changes made here are visible to them.
      this.state.battleController = new BattleController(this.appHost, this.state, this.input);
      this.state.stateUpdater = new StateUpdater(this.state);
      this.state.gameController = new GameController(this.appHost, this.state, this.input);
   }

   /**
    * Runs queued tasks until one yields, then scans events for newly met conditions. runScriptTask
    * returns the finished task id (zero or more) to go on with the next queued task, -1 when the
    * queue is empty, -2 when a task yielded this frame and -3 when the head task still waits on
    * its dialog. nQueueResult starts at -2, so with an empty queue found events are appended
    * rather than pushed to the front.
    */
   public final void updateTasks() {
      int nQueueResult = -2;
      // The do-while keeps taking the head entry; finishTask advances queueHead after each
      // completed task, so the next pass reads the following entry until the queue is empty or a
      // task yields.
      if (this.state.queueCount > 0) {
         do {
            int taskId = this.queueAt(this.state.queueHead);
            nQueueResult = this.runScriptTask(taskId);
         } while(nQueueResult >= 0);
      }

      // Events are scanned when nothing is queued, or when the head task is stuck on an open
      // dialog in mode 401, 403 or 411; a task that yielded with -2 blocks the scan for this
      // frame.
      if (this.state.queueCount <= 0 || nQueueResult == -3 && (this.state.gameMode == 401 || this.state.gameMode == 403 || this.state.gameMode == 411)) {
         boolean bYielded = false;

         // Events are tried in array order and the scan stops at the first one whose task yields;
         // a task that runs to completion lets the scan go on to the next event in the same frame.
         for(int triggeredId = 0; !bYielded && triggeredId < this.state.events.length; ++triggeredId) {
            if (this.checkConditions(this.state.events[triggeredId])) {
               // While another task waits on a dialog (-3) the new task is pushed to the front so
               // it runs before the waiting one; otherwise it is appended at the tail.
               if (nQueueResult == -3) {
                  this.enqueueTask(this.state.events[triggeredId].taskId, false);
               } else {
                  this.enqueueTask(this.state.events[triggeredId].taskId, true);
               }

               int nResult;
               do {
                  nResult = this.runScriptTask(this.queueAt(this.state.queueHead));
               } while(nResult >= 0);

               // -1 means the queue drained and further events may still fire this frame; -2 or -3
               // leaves work pending, so remaining events wait for a later frame.
               if (nResult == -2 || nResult == -3) {
                  bYielded = true;
               }
            }
         }
      }

      // After two quiet frames in mode 401, handleWalkKeys starts to accept movement.
      if (this.state.gameMode == 401 && this.state.waitDuration == 0L && this.state.queueCount <= 0 && this.state.idleFrames <= 2) {
         // idleFrames stops growing at 3, since it is only incremented while it is at most 2;
         // dialogs (op 0), timed waits and camera or mover glides reset it to 0.
         ++this.state.idleFrames;
      }

   }

   /**
    * Progress survives between frames in cheatStep and cheatRow; frames without any key press
    * leave it unchanged, so a sequence may be typed slowly, while any wrong press resets both
    * counters.
    */
   public final void checkCheatCodes() {
      if (this.input.anyKeyPressed()) {
         // each row of cheatCodes is a key sequence; cheatStep is the position reached in it
         if (this.state.cheatStep >= 8 || this.input.isPressed(GameState.cheatCodes[0][this.state.cheatStep])) {
            byte bRow = -1;
            int nRows = GameState.cheatCodes.length;

            // The search starts at cheatRow, so rows below the one already matched are not
            // reconsidered; the first row from there whose key at cheatStep is pressed becomes the
            // new cheatRow.
            for(int nRow = this.state.cheatRow; nRow < nRows; ++nRow) {
               if (this.input.isPressed(GameState.cheatCodes[nRow][this.state.cheatStep])) {
                  this.state.cheatRow = nRow;
                  bRow = (byte)nRow;
                  break;
               }
            }

            if (bRow >= 0) {
               // A sequence is complete when the matched key was its row's last; e.g. a row of 10
               // keys completes on the press matched while cheatStep is 9. Every completion resets
               // both counters below.
               if (this.state.cheatStep == GameState.cheatCodes[bRow].length - 1) {
                  short nHeroX = this.state.objects.xs[this.state.objects.heroObject()];
                  short nHeroY = this.state.objects.ys[this.state.objects.heroObject()];
                  if (bRow == 0) {
                     String sMsg1 = "o(∩_∩)o";
                     // The row 0 text is centred over the hero by shifting it left by half its
                     // width; e.g. a string 40 pixels wide starts 20 pixels left of the hero's x.
                     this.state.showFloatingText(sMsg1, 0, nHeroX - (this.state.font.stringWidth(sMsg1) >> 1), nHeroY);
                  } else if (bRow == 16) {
                     String sMsg2 = "a b c 的神秘礼包！";
                     this.state.showFloatingText(sMsg2, this.state.highlightColor, nHeroX, nHeroY);
                     // Row 16 picks a random item slot; the bounds check guards the slot tables
                     // against a value outside them. A slot whose tag byte is 0, ordinal is
                     // positive and label contains "+" is dropped at the hero with
                     // specialDropType.
                     int iItem = this.state.random(this.state.items.slotKeys.length);
                     boolean bHasSpecial = false;
                     if (iItem >= 0 && iItem < this.state.items.slotKeys.length) {
                        byte nSpecial = this.state.items.tagBytes[iItem];
                        if (nSpecial == 0 && this.state.items.ordinals[iItem] > 0 && this.state.items.slotBuffers[iItem].toString().indexOf("+") != -1) {
                           bHasSpecial = true;
                           String sLabel = this.state.items.slotBuffers[iItem].toString();
                           this.state.showFloatingText(sLabel, 16711935, nHeroX, nHeroY);
                           this.state.dropItem(nHeroX, nHeroY, this.state.items.slotKeys[iItem], 1, this.state.specialDropType);
                           this.state.cheatStep = 0;
                           this.state.cheatRow = 0;
                        }
                     }

                     if (!bHasSpecial) {
                        // Otherwise gold is dropped scaled by the slot number: slot 7 gives 70 and
                        // slot 0 gives a drop of 0.
                        int iCount = iItem * 10;
                        String sMsg = this.state.items.emptyText + " x " + iCount;
                        this.state.showFloatingText(sMsg, this.state.highlightColor, nHeroX, nHeroY);
                        this.state.dropItem(nHeroX, nHeroY, this.state.getGoldItem(), iCount, 0);
                     }
                  } else {
                     // Any other completed row drops gold worth 100 per row index, e.g. row 3
                     // gives 300 and row 5 gives 500.
                     int iCount = bRow * 100;
                     String sMsg = this.state.items.emptyText + " x " + iCount;
                     this.state.showFloatingText(sMsg, 0, nHeroX, nHeroY);
                     this.state.dropItem(nHeroX, nHeroY, this.state.getGoldItem(), iCount, 0);
                  }

                  this.state.cheatStep = 0;
                  this.state.cheatRow = 0;
               } else {
                  ++this.state.cheatStep;
               }
            } else {
               // No row from cheatRow onward matched this press, so the attempt starts over from
               // step 0 of row 0.
               this.state.cheatStep = 0;
               this.state.cheatRow = 0;
            }
         } else {
            this.state.cheatStep = 0;
            this.state.cheatRow = 0;
         }
      }

   }

   /**
    * Reads the raw ring-buffer slot at nPos without wrapping; callers pass queueHead. -1 for a
    * missing or empty queue makes runScriptTask return -1, which ends the loops in updateTasks.
    */
   public int queueAt(int nPos) {
      return this.state.taskQueue != null && this.state.queueCount > 0 ? this.state.taskQueue[nPos] : -1;
   }

   /**
    * Per-frame step for the field. While a purchase offer is active it only reacts to key 12
    * (request a payment) or key 13 (close the offers); otherwise it handles the menu key, holds
    * everything while the transition fades or a timed wait runs, then dispatches on gameMode.
    */
   public final void updateFrame() {
      // charsShown grows by one on every frame the dialog is active, whatever else this frame
      // does; showDialog resets it to 0 only when a fresh dialog starts.
      if (this.state.dialog.active) {
         ++this.state.dialog.charsShown;
      }

      if (!this.state.mealOfferActive && !this.state.armorOfferActive && !this.state.featherOfferActive) {
         // Key 12 opens the menu here only when effectFlags[6] is set; the screen is covered and
         // painted before openMenu and painted again before uncovering, so the cover is on screen
         // while the menu and its music are prepared.
         if (this.input.isPressed((byte)12) && this.state.effectFlags[6]) {
            this.state.sound.stopAll();
            this.state.transition.setCovered(true);
            this.appHost.engine.repaint();
            this.appHost.engine.serviceRepaints();
            this.state.openMenu();
            this.state.musicName = this.state.menuMusic;
            this.state.sound.play(this.state.menuMusic);
            this.appHost.engine.repaint();
            this.appHost.engine.serviceRepaints();
            this.state.transition.setCovered(false);
         } else if (!this.state.transition.fading) {
            // A timed wait from op 21 freezes the frame until waitUntil; it also holds idleFrames
            // at 0, so walking needs two more quiet frames once the wait ends.
            if (this.state.waitDuration > 0L) {
               this.state.idleFrames = 0;
               if (System.currentTimeMillis() >= this.state.waitUntil) {
                  this.state.waitDuration = 0L;
               }
            } else {
               // Mode 401 checks cheat codes and falls through to the break shared with 403 and
               // 411, after which tasks, the menu key and walking run. Modes 412 and 414 only
               // glide the camera or a scripted mover and return, so scripts pause until the glide
               // ends; any other mode returns at once.
               switch(this.state.gameMode) {
               case 401:
                  this.checkCheatCodes();
               case 403:
               case 411:
                  break;
               case 412:
               case 414: {
                  this.state.idleFrames = 0;
                  int nDoneX = 0;
                  int nDoneY = 0;
                  int nDoneZ = 0;
                  // A negative cameraTarget moves the view itself toward (targetX, targetY), up to
                  // moveSpeed per axis per frame; e.g. viewX 100, targetX 130 and speed 6 take
                  // five frames. An axis counts as done only on the frame after it reaches its
                  // target.
                  if (this.state.cameraTarget < 0) {
                     if (this.state.targetX > this.state.viewX) {
                        int nSpeedX = Math.min(this.state.moveSpeed, this.state.targetX - this.state.viewX);
                        this.state.scrollCamera(nSpeedX, 0);
                     } else if (this.state.targetX < this.state.viewX) {
                        int nSpeedX = -Math.min(this.state.moveSpeed, this.state.viewX - this.state.targetX);
                        this.state.scrollCamera(nSpeedX, 0);
                     } else {
                        nDoneX = 1;
                     }

                     if (this.state.targetY > this.state.viewY) {
                        int nSpeedY = Math.min(this.state.moveSpeed, this.state.targetY - this.state.viewY);
                        this.state.scrollCamera(0, nSpeedY);
                     } else if (this.state.targetY < this.state.viewY) {
                        int nSpeedY = -Math.min(this.state.moveSpeed, this.state.viewY - this.state.targetY);
                        this.state.scrollCamera(0, nSpeedY);
                     } else {
                        nDoneY = 1;
                     }

                     // The view is clamped into the world, and if clamping moved it the axis is
                     // treated as done, so a target past the world edge still ends the glide
                     // although it is never reached.
                     int nClampedX = Math.max(0, Math.min(this.state.worldWidth - this.state.viewWidth, this.state.viewX));
                     if (this.state.viewX != nClampedX) {
                        this.state.setCameraX(nClampedX);
                        nDoneX = 1;
                     }

                     int nClampedY = Math.max(0, Math.min(this.state.worldHeight - this.state.viewHeight, this.state.viewY));
                     if (this.state.viewY != nClampedY) {
                        this.state.setCameraY(nClampedY);
                        nDoneY = 1;
                     }

                     // With both axes done control returns to mode 401, where tasks and walking
                     // run again from the next frame.
                     if (nDoneX != 0 && nDoneY != 0) {
                        this.state.gameMode = 401;
                     }
                  } else {
                     // Otherwise cameraTarget is an object index; each axis gets a sign in nStep*
                     // and a speed capped at moveSpeed, e.g. x 50 toward 47 with speed 6 gives
                     // step -1 and speed 3.
                     int nStepX = 1;
                     int nStepY = 1;
                     int nStepZ = 1;
                     int nSpeedX = 0;
                     int nSpeedY = 0;
                     int nSpeedZ = 0;
                     int nMover = this.state.cameraTarget;
                     if (this.state.targetX > this.state.objects.xs[nMover]) {
                        nStepX = 1;
                        nSpeedX = Math.min(this.state.moveSpeed, this.state.targetX - this.state.objects.xs[nMover]);
                     } else if (this.state.targetX < this.state.objects.xs[nMover]) {
                        nStepX = -1;
                        nSpeedX = Math.min(this.state.moveSpeed, this.state.objects.xs[nMover] - this.state.targetX);
                     } else {
                        nDoneX = 1;
                     }

                     if (this.state.targetY > this.state.objects.ys[nMover]) {
                        nStepY = 1;
                        nSpeedY = Math.min(this.state.moveSpeed, this.state.targetY - this.state.objects.ys[nMover]);
                     } else if (this.state.targetY < this.state.objects.ys[nMover]) {
                        nStepY = -1;
                        nSpeedY = Math.min(this.state.moveSpeed, this.state.objects.ys[nMover] - this.state.targetY);
                     } else {
                        nDoneY = 1;
                     }

                     if (this.state.targetZ > this.state.objects.zs[nMover]) {
                        nStepZ = 1;
                        nSpeedZ = Math.min(this.state.moveSpeed, this.state.targetZ - this.state.objects.zs[nMover]);
                     } else if (this.state.targetZ < this.state.objects.zs[nMover]) {
                        nStepZ = -1;
                        nSpeedZ = Math.min(this.state.moveSpeed, this.state.objects.zs[nMover] - this.state.targetZ);
                     } else {
                        nDoneZ = 1;
                     }

                     // without free movement only one axis moves at a time
                     if (!this.state.freeMove) {
                        // E.g. a mover off by 3 in x and 5 in y first closes x, then y on the
                        // following frames, then z.
                        if (nSpeedX != 0) {
                           nSpeedY = 0;
                           nSpeedZ = 0;
                        } else if (nSpeedY != 0) {
                           nSpeedZ = 0;
                        }
                     }

                     // Objects of kind 3 are actors whose ref indexes the npcs tables; their
                     // animation follows the first unfinished axis, x before y, using the walk*
                     // arrays for animSet 1 and buffA, cost, reward and buffB for animSet 2.
                     if (this.state.objects.kinds[nMover] == 3) {
                        short nActor = this.state.objects.refs[nMover];
                        int nWalkDir = -1;
                        if (nDoneX == 0) {
                           if (nStepX < 0) {
                              nWalkDir = 4;
                           } else {
                              nWalkDir = 6;
                           }
                        } else if (nDoneY == 0) {
                           if (nStepY < 0) {
                              nWalkDir = 2;
                           } else {
                              nWalkDir = 8;
                           }
                        }

                        short nWalkAnim = -1;
                        switch(nWalkDir) {
                        case 2:
                           if (this.state.animSet == 1) {
                              nWalkAnim = this.state.npcs.walkUp[nActor];
                           } else if (this.state.animSet == 2) {
                              nWalkAnim = this.state.npcs.buffA[nActor];
                           }
                           break;
                        case 4:
                           if (this.state.animSet == 1) {
                              nWalkAnim = this.state.npcs.walkLeft[nActor];
                           } else if (this.state.animSet == 2) {
                              nWalkAnim = this.state.npcs.cost[nActor];
                           }
                           break;
                        case 6:
                           if (this.state.animSet == 1) {
                              nWalkAnim = this.state.npcs.walkRight[nActor];
                           } else if (this.state.animSet == 2) {
                              nWalkAnim = this.state.npcs.reward[nActor];
                           }
                           break;
                        case 8:
                           if (this.state.animSet == 1) {
                              nWalkAnim = this.state.npcs.walkDown[nActor];
                           } else if (this.state.animSet == 2) {
                              nWalkAnim = this.state.npcs.buffB[nActor];
                           }
                        }

                        // setObjectState finds the actor's object and also turns it to match the
                        // chosen animation; an nActor of 0 is taken there as the hero. Nothing is
                        // set when animSet is neither 1 nor 2 or both x and y are done.
                        if (nWalkAnim >= 0 && nActor >= 0) {
                           this.setObjectState(0, 0, nActor, 3, nWalkAnim);
                        }
                     }

                     // applyMoveStep runs without collision checks, so scripted movers pass
                     // through objects and map edges; cameraFollow of 1 makes the camera track
                     // them.
                     if (nDoneX == 0 || nDoneY == 0 || nDoneZ == 0) {
                        this.applyMoveStep(this.state.currentMap, nMover, this.state.currentMap, nStepX, nStepY, nStepZ, nSpeedX, nSpeedY, nSpeedZ, false, this.state.cameraFollow);
                     }

                     // When all three axes are at the target the glide ends; a non-player mover
                     // gets focusObject(true, ...), matching the focusObject(false, ...) call
                     // applyMoveToTarget made when it began the move.
                     if (nDoneX != 0 && nDoneY != 0 && nDoneZ != 0) {
                        this.state.gameMode = 401;
                        if (nMover != this.state.objects.playerIndex) {
                           this.state.focusObject(true, nMover);
                        }
                     }
                  }

                  return;
               }
               default:
                  return;
               }

               this.updateTasks();
               // This second menu check does not need effectFlags[6], but it only opens the menu
               // in mode 401 with an empty queue after this frame's tasks have run.
               if (this.input.isPressed((byte)12) && this.state.gameMode == 401 && this.state.queueCount <= 0) {
                  this.state.sound.stopAll();
                  this.state.transition.setCovered(true);
                  this.appHost.engine.repaint();
                  this.appHost.engine.serviceRepaints();
                  this.state.openMenu();
                  this.state.musicName = this.state.menuMusic;
                  this.state.sound.play(this.state.menuMusic);
                  this.appHost.engine.repaint();
                  this.appHost.engine.serviceRepaints();
                  this.state.transition.setCovered(false);
               }

               // Walking runs last, after tasks may have changed gameMode, so it acts only when
               // the mode is still 401.
               this.handleWalkKeys();
            }
         }
      } else if (this.input.isPressed((byte)12)) {
         // sGood is the label of the slot at items.targetId, inserted twice into each completion
         // message.
         String sGood = this.state.items.slotBuffers[this.state.items.targetId].toString();
         if (this.state.mealOfferActive) {
            boolean bDone = false;
            String sItem = "雕花茯苓鸡";
            if (this.state.altRewards) {
               sItem = "黄金飞龙";
            }

            // paymentsNeeded is the item cost in payment units by integer division, e.g. cost 600
            // with paymentUnit 200 needs 3 successful requests and cost 500 needs 2. The running
            // count for this offer is loaded from save slot 2 on every press.
            int nItem = this.state.findItem(sItem);
            this.state.paymentsNeeded = this.state.items.costs[nItem] / this.state.paymentUnit;
            int nSlot = 2;
            this.state.paymentsMade = this.state.loadPaymentCount(nSlot);
            // Each press makes one request; on success the count rises and, for purchases needing
            // more than one request, paymentPending is set and the count saved straight away.
            if (this.state.requestPayment(this.state.paymentInfo, "10", this.state.paymentUnit)) {
               ++this.state.paymentsMade;
               if (this.state.paymentsNeeded > 1) {
                  this.state.paymentPending = true;
                  this.state.savePaymentCount(this.state.paymentsMade, nSlot);
               }
            }

            // Reaching the needed count completes the offer and resets the count to 0 so the next
            // purchase starts fresh.
            if (this.state.paymentsMade >= this.state.paymentsNeeded) {
               bDone = true;
               this.state.paymentsMade = 0;
               this.state.paymentPending = false;
            }

            // A completed offer grants three items (the one found by name first, the offered item,
            // then items.sourceId), shows the message and closes the offer.
            if (bDone) {
               this.state.addItem(this.state.findItem("短代鸡"), 1);
               this.state.addItem(nItem, 1);
               this.state.addItem(this.state.items.sourceId, 1);
               this.showMessage("获得" + sItem + "！附送" + sGood + "一颗（集齐一定数量的" + sGood + "可到商城第二页兑换神兵）。");
               this.state.mealOfferActive = false;
            }

            // The count is saved after every press, including the 0 written on completion, so a
            // failed request leaves the stored count unchanged.
            this.state.savePaymentCount(this.state.paymentsMade, nSlot);
         }

         // Same flow as the meal offer with its own item names, request code "11" and save slot 3;
         // altRewards again switches the offered item.
         if (this.state.armorOfferActive) {
            boolean bDone = false;
            String sItem = "蚕丝蛋白甲";
            if (this.state.altRewards) {
               sItem = "采集精灵";
            }

            int nItem = this.state.findItem(sItem);
            this.state.paymentsNeeded = this.state.items.costs[nItem] / this.state.paymentUnit;
            int nSlot = 3;
            this.state.paymentsMade = this.state.loadPaymentCount(nSlot);
            if (this.state.requestPayment(this.state.paymentInfo, "11", this.state.paymentUnit)) {
               ++this.state.paymentsMade;
               if (this.state.paymentsNeeded > 1) {
                  this.state.paymentPending = true;
                  this.state.savePaymentCount(this.state.paymentsMade, nSlot);
               }
            }

            if (this.state.paymentsMade >= this.state.paymentsNeeded) {
               bDone = true;
               this.state.paymentsMade = 0;
               this.state.paymentPending = false;
            }

            if (bDone) {
               this.state.addItem(this.state.findItem("短代甲"), 1);
               this.state.addItem(nItem, 1);
               this.state.addItem(this.state.items.sourceId, 1);
               this.showMessage("获得" + sItem + "！附送" + sGood + "一颗（集齐一定数量的" + sGood + "可到商城第二页兑换神兵）。");
               this.state.armorOfferActive = false;
            }

            this.state.savePaymentCount(this.state.paymentsMade, nSlot);
         }

         // Same flow with request code "12" and save slot 1; this offer has no altRewards variant.
         if (this.state.featherOfferActive) {
            boolean bDone = false;
            String sItem = "白凤羽毛";
            int nItem = this.state.findItem(sItem);
            this.state.paymentsNeeded = this.state.items.costs[nItem] / this.state.paymentUnit;
            int nSlot = 1;
            this.state.paymentsMade = this.state.loadPaymentCount(nSlot);
            if (this.state.requestPayment(this.state.paymentInfo, "12", this.state.paymentUnit)) {
               ++this.state.paymentsMade;
               if (this.state.paymentsNeeded > 1) {
                  this.state.paymentPending = true;
                  this.state.savePaymentCount(this.state.paymentsMade, nSlot);
               }
            }

            if (this.state.paymentsMade >= this.state.paymentsNeeded) {
               bDone = true;
               this.state.paymentsMade = 0;
               this.state.paymentPending = false;
            }

            if (bDone) {
               this.state.addItem(this.state.findItem("短代毛"), 1);
               this.state.addItem(nItem, 1);
               this.state.addItem(this.state.items.sourceId, 1);
               this.showMessage("获得" + sItem + "！附送" + sGood + "一颗（集齐一定数量的" + sGood + "可到商城第二页兑换神兵）。");
               this.state.featherOfferActive = false;
            }

            this.state.savePaymentCount(this.state.paymentsMade, nSlot);
         }
      } else if (this.input.isPressed((byte)13)) {
         this.state.mealOfferActive = false;
         this.state.armorOfferActive = false;
         this.state.featherOfferActive = false;
         this.state.paymentPending = false;
      }

   }

   /**
    * Op 1 starts the battle in fast mode. Skills are loaded after the setup.
    */
   public void startBattle(int[] nSides, int[] nSlots, int[] nUnitIds, int[] nLevels, int nOp, boolean bEscapeAllowed) {
      boolean fastMode = false;
      // Any op other than 1, including the 0 passed by random encounters, leaves fast mode off.
      if (nOp == 1) {
         fastMode = true;
      }

      this.state.mode = 500;
      this.state.battleController.setupBattle(nSides, nSlots, nUnitIds, nLevels, fastMode, bEscapeAllowed);
      GameDataLoader loader = new GameDataLoader(this.state);
      loader.loadSkills();
   }

   /**
    * Wraps one text as a single page in layout mode 2 with no portraits or object links; the null
    * arrays leave portraits at -1 and the other page fields at their defaults. If a dialog is open
    * the page is appended after its pages.
    */
   public void showMessage(String sText) {
      StringBuffer[] sPageTexts = new StringBuffer[1];
      sPageTexts[0] = new StringBuffer(sText);
      this.showDialog(2, false, 1, null, null, null, null, null, null, null, null, sPageTexts);
   }

   /**
    * Opens a dialog or appends pages to the one already open, and switches to mode 403. The nine
    * per-page arrays in state.dialog are parallel and must stay the same length; sPageTexts must
    * hold at least count entries, while every other array may be null.
    */
   public void showDialog(int nLayoutMode, boolean bLeftAligned, int count, byte[] nPortraitKinds, short[] nPortraits, short[] nMapIds, short[] nObjectIds, short[] nParams, short[] nStates, byte[] nAnchors, byte[] nKeepStates, StringBuffer[] sPageTexts) {
      this.state.gameMode = 403;
      this.state.dialog.layoutMode = nLayoutMode;
      this.state.dialog.leftAligned = bLeftAligned;
      int nStart = 0;
      int nOldSize;
      int iNewLen;
      // Loaded pages mean a dialog is open: every array grows by count and old entries are copied
      // to the front, so new pages follow, e.g. 2 open pages plus 3 new give length 5 with the new
      // ones at 2 to 4; charsShown is left as it is.
      if (this.state.dialog.pageTexts != null && this.state.dialog.pageTexts.length > 0) {
         nOldSize = this.state.dialog.pageTexts.length;
         iNewLen = nOldSize + count;
         StringBuffer[] sArr = new StringBuffer[iNewLen];
         byte[] nIdArr = new byte[iNewLen];
         short[] nKeyArr = new short[iNewLen];
         short[] nGidxArr = new short[iNewLen];
         short[] nGxArr = new short[iNewLen];
         short[] nGyArr = new short[iNewLen];
         short[] nGzArr = new short[iNewLen];
         byte[] nAnchorArr = new byte[iNewLen];
         byte[] nGroundArr = new byte[iNewLen];
         // The new tail starts with -1 for map, object, param and state and 0 for anchor and keep
         // flags, the same defaults a fresh dialog gets.
         this.state.fill(nGidxArr, (short)-1);
         this.state.fill(nGxArr, (short)-1);
         this.state.fill(nGyArr, (short)-1);
         this.state.fill(nGzArr, (short)-1);
         this.state.fill(nAnchorArr, (byte)0);
         this.state.fill(nGroundArr, (byte)0);

         for(int i = 0; i < nOldSize; ++i) {
            sArr[i] = this.state.dialog.pageTexts[i];
            nIdArr[i] = this.state.dialog.portraitKinds[i];
            nKeyArr[i] = this.state.dialog.portraits[i];
            nGidxArr[i] = this.state.dialog.mapIds[i];
            nGxArr[i] = this.state.dialog.objectIds[i];
            nGyArr[i] = this.state.dialog.params[i];
            nGzArr[i] = this.state.dialog.states[i];
            nAnchorArr[i] = this.state.dialog.anchors[i];
            nGroundArr[i] = this.state.dialog.keepStates[i];
         }

         this.state.dialog.pageTexts = sArr;
         this.state.dialog.portraitKinds = nIdArr;
         this.state.dialog.portraits = nKeyArr;
         this.state.dialog.mapIds = nGidxArr;
         this.state.dialog.objectIds = nGxArr;
         this.state.dialog.params = nGyArr;
         this.state.dialog.states = nGzArr;
         this.state.dialog.anchors = nAnchorArr;
         this.state.dialog.keepStates = nGroundArr;
         nStart = nOldSize;
      } else {
         // A fresh dialog restarts the character count from 0.
         this.state.dialog.charsShown = 0;
         this.state.dialog.pageTexts = new StringBuffer[count];
         this.state.dialog.portraitKinds = new byte[count];
         this.state.dialog.portraits = new short[count];
         this.state.dialog.mapIds = new short[count];
         this.state.dialog.objectIds = new short[count];
         this.state.dialog.params = new short[count];
         this.state.dialog.states = new short[count];
         this.state.dialog.anchors = new byte[count];
         this.state.dialog.keepStates = new byte[count];
         this.state.fill(this.state.dialog.mapIds, (short)-1);
         this.state.fill(this.state.dialog.objectIds, (short)-1);
         this.state.fill(this.state.dialog.params, (short)-1);
         this.state.fill(this.state.dialog.states, (short)-1);
         this.state.fill(this.state.dialog.anchors, (byte)0);
         this.state.fill(this.state.dialog.keepStates, (byte)0);
      }

      // nOldSize and iNewLen are reused here as the end index and the write cursor; iAdd indexes
      // the argument arrays from 0.
      nOldSize = nStart + count;
      iNewLen = nStart;

      int iAdd;
      for(iAdd = 0; iNewLen < nOldSize; ++iAdd) {
         // Portrait kind and portrait are always written, -1 when absent; the other fields are
         // written only when their array is given, otherwise the fill defaults stay.
         if (nPortraitKinds == null) {
            this.state.dialog.portraitKinds[iNewLen] = -1;
         } else {
            this.state.dialog.portraitKinds[iNewLen] = nPortraitKinds[iAdd];
         }

         if (nPortraits == null) {
            this.state.dialog.portraits[iNewLen] = -1;
         } else {
            this.state.dialog.portraits[iNewLen] = nPortraits[iAdd];
         }

         if (nMapIds != null) {
            this.state.dialog.mapIds[iNewLen] = nMapIds[iAdd];
         }

         if (nObjectIds != null) {
            this.state.dialog.objectIds[iNewLen] = nObjectIds[iAdd];
         }

         if (nParams != null) {
            this.state.dialog.params[iNewLen] = nParams[iAdd];
         }

         if (nStates != null) {
            this.state.dialog.states[iNewLen] = nStates[iAdd];
         }

         if (nAnchors != null) {
            this.state.dialog.anchors[iNewLen] = nAnchors[iAdd];
         }

         if (nKeepStates != null) {
            this.state.dialog.keepStates[iNewLen] = nKeepStates[iAdd];
         }

         this.state.dialog.pageTexts[iNewLen] = sPageTexts[iAdd];
         ++iNewLen;
      }

      this.state.dialog.selection = -1;
      // Only a fresh dialog whose first page links an object on the current map sets that object's
      // code to the page's state at once; the default map id of -1 matches only when currentMap is
      // -1.
      if (nStart == 0 && this.state.dialog.mapIds[0] == this.state.currentMap) {
         this.state.objects.codes[this.state.dialog.objectIds[0]] = this.state.dialog.states[0];
      }

      this.state.dialog.layoutText();
   }

   /**
    * Interprets the task at queue entry taskId, mapped through taskSlots to its GameData in
    * state.events. It resumes at the task's pc and runs ops until one yields (-2) or the ops run
    * out, when finishTask dequeues it. pc advances after every op, yielding ones included, so a
    * resumed task starts at the op after the one that yielded.
    */
   public int runScriptTask(int taskId) {
      if (taskId < 0) {
         return -1;
      } else {
         GameData currentTask = this.state.events[this.state.taskSlots[taskId]];
         // A task marked waiting stays blocked (-3) until the dialog's pages are gone; once
         // pageTexts is null the flag is cleared here and execution goes on.
         if (this.state.dialog.pageTexts == null) {
            currentTask.waiting = false;
         }

         if (currentTask.waiting) {
            return -3;
         } else {
            int nResult = taskId;
            // Progress is set to 1 on every run, resumes included; finishTask later sets it to 2.
            this.markTaskActive(currentTask.taskId);
            int nOpLen = currentTask.ops.length;

            // each op reads its arguments from the task's byte, short, int and text streams
            while(nResult >= 0 && currentTask.pc < nOpLen) {
               // Each case consumes exactly the arguments its op owns from the shared cursors; a
               // case that read too few or too many values would misalign every later op of the
               // task.
               switch(currentTask.ops[currentTask.pc]) {
               case 0: {
                  // Op 0 reads layout mode, left-align flag and page count, then per page a
                  // portrait kind and portrait, an extra flag and, when it is 1, map, object,
                  // param, state, anchor and keep values, and finally the page text.
                  byte nLayoutMode = currentTask.byteArgs[currentTask.bytePos];
                  ++currentTask.bytePos;
                  boolean bLeftAligned = currentTask.byteArgs[currentTask.bytePos] == 1;
                  ++currentTask.bytePos;
                  short nPages = currentTask.shortArgs[currentTask.shortPos];
                  ++currentTask.shortPos;
                  byte[] nPortraitKinds = new byte[nPages];
                  short[] nPortraits = new short[nPages];
                  short[] nMapIds = new short[nPages];
                  short[] nObjectIds = new short[nPages];
                  short[] nParams = new short[nPages];
                  short[] nStates = new short[nPages];
                  byte[] nAnchors = new byte[nPages];
                  byte[] nKeepStates = new byte[nPages];
                  StringBuffer[] sPageTexts = new StringBuffer[nPages];

                  for(int i = 0; i < nPages; ++i) {
                     nPortraitKinds[i] = currentTask.byteArgs[currentTask.bytePos];
                     nPortraits[i] = currentTask.shortArgs[currentTask.shortPos];
                     ++currentTask.bytePos;
                     ++currentTask.shortPos;
                     byte hasExtra = currentTask.byteArgs[currentTask.bytePos++];
                     if (hasExtra == 1) {
                        nMapIds[i] = currentTask.shortArgs[currentTask.shortPos];
                        ++currentTask.shortPos;
                        nObjectIds[i] = currentTask.shortArgs[currentTask.shortPos];
                        ++currentTask.shortPos;
                        // Map id 0 stands for the current map, and the object value is then an
                        // actor ref turned into an object index with indexOf(..., 3).
                        if (nMapIds[i] == 0) {
                           nMapIds[i] = (short)this.state.currentMap;
                           nObjectIds[i] = (short)this.state.objects.indexOf(nObjectIds[i], 3);
                        }

                        nParams[i] = currentTask.shortArgs[currentTask.shortPos];
                        ++currentTask.shortPos;
                        nStates[i] = currentTask.shortArgs[currentTask.shortPos];
                        ++currentTask.shortPos;
                        nAnchors[i] = currentTask.byteArgs[currentTask.bytePos++];
                        nKeepStates[i] = currentTask.byteArgs[currentTask.bytePos++];
                     }

                     // The dialog keeps the task's own text buffer.
                     sPageTexts[i] = currentTask.textArgs[currentTask.textPos];
                     ++currentTask.textPos;
                  }

                  // The dialog makes the task wait: it yields now and later returns -3 until the
                  // dialog is cleared; idleFrames is reset so walking pauses as well.
                  this.showDialog(nLayoutMode, bLeftAligned, nPages, nPortraitKinds, nPortraits, nMapIds, nObjectIds, nParams, nStates, nAnchors, nKeepStates, sPageTexts);
                  this.state.idleFrames = 0;
                  currentTask.waiting = true;
                  nResult = -2;
                  break;
               }
               case 1: {
                  // Op 1 reads enable, hide, map, object, kind and ref, in that order, from the
                  // byte and short streams.
                  byte nEnable = currentTask.byteArgs[currentTask.bytePos];
                  ++currentTask.bytePos;
                  byte nHide = currentTask.byteArgs[currentTask.bytePos];
                  ++currentTask.bytePos;
                  int nMapId = currentTask.shortArgs[currentTask.shortPos];
                  ++currentTask.shortPos;
                  short nObjectIndex = currentTask.shortArgs[currentTask.shortPos];
                  ++currentTask.shortPos;
                  byte nKind = currentTask.byteArgs[currentTask.bytePos];
                  ++currentTask.bytePos;
                  short nRef = currentTask.shortArgs[currentTask.shortPos];
                  ++currentTask.shortPos;
                  // For a task triggered by facing an actor, npc or prop, the target becomes the
                  // faced object on the current map; for an interact-slot task it is the stored
                  // interactTarget, which is consumed together with interactSlot.
                  if (currentTask.actorType >= 0) {
                     nMapId = this.state.currentMap;
                     nObjectIndex = currentTask.facedObject;
                  } else if (currentTask.npcType >= 0) {
                     nMapId = this.state.currentMap;
                     nObjectIndex = currentTask.facedObject;
                  } else if (currentTask.propType >= 0) {
                     nMapId = this.state.currentMap;
                     nObjectIndex = currentTask.facedObject;
                  } else if (currentTask.interactSlot >= 0) {
                     nMapId = this.state.currentMap;
                     nObjectIndex = this.state.interactTarget;
                     this.state.interactTarget = -1;
                     this.state.interactSlot = -1;
                  }

                  this.addTriggerEvent(nEnable, nHide, nMapId, nObjectIndex, nKind, nRef);
                  break;
               }
               case 2: {
                  // Op 2 reads enable, hide, actor, kind and animation and passes them to
                  // setObjectState, where actor 0 means the hero.
                  byte nEnable = currentTask.byteArgs[currentTask.bytePos];
                  ++currentTask.bytePos;
                  byte nHide = currentTask.byteArgs[currentTask.bytePos];
                  ++currentTask.bytePos;
                  short nActor = currentTask.shortArgs[currentTask.shortPos];
                  ++currentTask.shortPos;
                  byte nKind = currentTask.byteArgs[currentTask.bytePos];
                  ++currentTask.bytePos;
                  short nAnimId = currentTask.shortArgs[currentTask.shortPos];
                  ++currentTask.shortPos;
                  this.setObjectState(nEnable, nHide, nActor, nKind, nAnimId);
                  break;
               }
               case 3: {
                  // Op 3 reads twelve move arguments plus a follow byte read inline in the call;
                  // see applyMoveToTarget for their meaning.
                  short nRefMode = currentTask.shortArgs[currentTask.shortPos];
                  ++currentTask.shortPos;
                  short nObject = currentTask.shortArgs[currentTask.shortPos];
                  ++currentTask.shortPos;
                  short nTargetMap = currentTask.shortArgs[currentTask.shortPos];
                  ++currentTask.shortPos;
                  short nTargetGrid = currentTask.shortArgs[currentTask.shortPos];
                  ++currentTask.shortPos;
                  byte nMode = currentTask.byteArgs[currentTask.bytePos];
                  ++currentTask.bytePos;
                  short nSpeed = currentTask.shortArgs[currentTask.shortPos];
                  ++currentTask.shortPos;
                  byte nStepX = currentTask.byteArgs[currentTask.bytePos];
                  ++currentTask.bytePos;
                  byte nStepY = currentTask.byteArgs[currentTask.bytePos];
                  ++currentTask.bytePos;
                  byte nStepZ = currentTask.byteArgs[currentTask.bytePos];
                  ++currentTask.bytePos;
                  short nPosX = currentTask.shortArgs[currentTask.shortPos];
                  ++currentTask.shortPos;
                  short nPosY = currentTask.shortArgs[currentTask.shortPos];
                  ++currentTask.shortPos;
                  short nPosZ = currentTask.shortArgs[currentTask.shortPos];
                  ++currentTask.shortPos;
                  // Modes 1 and 2 only start a glide and return false, so the task yields and
                  // resumes after updateFrame returns gameMode to 401; mode 0 moves at once and
                  // the task continues.
                  if (!this.applyMoveToTarget(nRefMode, nObject, nTargetMap, nTargetGrid, nMode, nSpeed, nStepX, nStepY, nStepZ, nPosX, nPosY, nPosZ, currentTask.byteArgs[currentTask.bytePos++])) {
                     nResult = -2;
                  }
                  break;
               }
               case 4:
                  // Ops 4 to 7 page through the open dialog and move its selection; they take no
                  // arguments.
                  this.state.dialog.nextPage();
                  break;
               case 5:
                  this.state.dialog.prevPage();
                  break;
               case 6:
                  this.state.dialog.selectPrev();
                  break;
               case 7:
                  this.state.dialog.selectNext();
                  break;
               case 8:
                  // Op 8 queues the task tied to the chosen option at the tail and yields, so the
                  // choice runs after the tasks already queued, this one included.
                  this.enqueueTask(this.state.dialog.takeChoice(), true);
                  nResult = -2;
                  break;
               case 9: {
                  // Op 9 reads a unit count, then per unit two bytes and two shorts passed as
                  // side, slot, unit id and level, and a final byte where 1 picks fast mode; this
                  // call never allows escape.
                  int nCount = currentTask.shortArgs[currentTask.shortPos];
                  ++currentTask.shortPos;
                  int[] nRefIds = new int[nCount];
                  int[] nActions = new int[nCount];
                  int[] nDirs = new int[nCount];
                  int[] nTypes = new int[nCount];

                  for(int i = 0; i < nCount; ++i) {
                     nRefIds[i] = currentTask.byteArgs[currentTask.bytePos];
                     ++currentTask.bytePos;
                     nActions[i] = currentTask.byteArgs[currentTask.bytePos];
                     ++currentTask.bytePos;
                     nDirs[i] = currentTask.shortArgs[currentTask.shortPos];
                     ++currentTask.shortPos;
                     nTypes[i] = currentTask.shortArgs[currentTask.shortPos];
                     ++currentTask.shortPos;
                  }

                  byte nFlag = currentTask.byteArgs[currentTask.bytePos];
                  ++currentTask.bytePos;
                  this.startBattle(nRefIds, nActions, nDirs, nTypes, nFlag, false);
                  break;
               }
               case 10: {
                  // Op 10 only skips its arguments, one byte and one short for each listed row, so
                  // the cursors stay aligned for the ops that follow.
                  int eventRows = currentTask.shortArgs[currentTask.shortPos];
                  ++currentTask.shortPos;

                  for(int i = 0; i < eventRows; ++i) {
                     ++currentTask.bytePos;
                     ++currentTask.shortPos;
                  }
                  break;
               }
               case 11: {
                  nResult = -2;
                  // Op 11 sends the camera back to the hero: cameraTarget -1 selects the view
                  // branch of updateFrame, and freeMove lets both axes move together.
                  this.state.cameraTarget = -1;
                  this.state.freeMove = true;
                  short nIdx = this.state.objects.heroObject();
                  // The target puts the hero's centre mid-screen, e.g. hero x 200, width 24 and
                  // viewWidth 176 give targetX 200 + (-152 >> 1) = 124; mode 414 then glides at
                  // speed 6 and the task yields.
                  this.state.targetX = this.state.objects.xs[nIdx] + (this.state.objects.widthOf(this.state, nIdx) - this.state.viewWidth >> 1);
                  this.state.targetY = this.state.objects.ys[nIdx] + (this.state.objects.heightOf(this.state, nIdx) - this.state.viewHeight >> 1);
                  this.state.targetZ = this.state.objects.zs[nIdx];
                  this.state.moveSpeed = 6;
                  this.state.gameMode = 414;
                  break;
               }
               case 13: {
                  short nCount = currentTask.shortArgs[currentTask.shortPos];
                  // Op 13 replaces the party: it reads the actor list, shows the loading state
                  // (mode 600, phase 1), marks every tile and three image ids per party unit as
                  // needed, loads details and images, then hands the list to setParty.
                  this.state.mapActors = new int[nCount];
                  ++currentTask.shortPos;

                  for(int i = 0; i < nCount; ++i) {
                     this.state.mapActors[i] = currentTask.shortArgs[currentTask.shortPos];
                     ++currentTask.shortPos;
                  }

                  this.state.actorsReloaded = true;
                  this.state.mode = 600;
                  this.state.phase = 1;
                  // The synchronous repaint shows mode 600 before the blocking loads below start.
                  this.appHost.engine.repaint();
                  this.appHost.engine.serviceRepaints();
                  GameDataLoader loader = new GameDataLoader(this.state);
                  int nResources = this.state.tileIds.length;

                  for(int i = 0; i < nResources; ++i) {
                     loader.addIdNeeded(this.state.tileIds[i]);
                  }

                  // Only party slots below enemyStart mark images, taken from npcs.hitPoints,
                  // idleImage and attackImage; negative unit types are skipped.
                  for(int i = 0; i < this.state.battleData.enemyStart; ++i) {
                     int npcId = this.state.battleData.unitType[i];
                     if (npcId >= 0) {
                        loader.markImageNeeded(this.state.npcs.hitPoints[npcId]);
                        loader.markImageNeeded(this.state.npcs.idleImage[npcId]);
                        loader.markImageNeeded(this.state.npcs.attackImage[npcId]);
                     }
                  }

                  loader.loadOrzDetails(false);
                  loader.loadImagesSequential();
                  this.state.setParty(this.state.mapActors);
                  break;
               }
               case 14:
                  // Op 14 sets the same mode 600 and phase 1 without loading anything.
                  this.state.mode = 600;
                  this.state.phase = 1;
                  break;
               case 15: {
                  // Op 15 reads drop type, chance and range, a guaranteed count, an unused byte
                  // and the drop count, then per drop a randomize flag, item id, amount and
                  // chance.
                  byte nDropType = currentTask.byteArgs[currentTask.bytePos];
                  ++currentTask.bytePos;
                  int nChance = currentTask.intArgs[currentTask.intPos];
                  ++currentTask.intPos;
                  int nChanceRange = currentTask.intArgs[currentTask.intPos];
                  ++currentTask.intPos;
                  byte nGuaranteed = currentTask.byteArgs[currentTask.bytePos];
                  ++currentTask.bytePos;
                  // this argument is read but not used
                  ++currentTask.bytePos;
                  short nDrops = currentTask.shortArgs[currentTask.shortPos];
                  ++currentTask.shortPos;
                  // One roll for the whole op: when it fails only forced drops can appear, and
                  // each ordinary drop also needs its own roll against 1000000.
                  boolean bHit = this.state.rollChance(nChance, nChanceRange);
                  int nMade = 0;

                  for(int i = 0; i < nDrops; ++i) {
                     byte nRandomize = currentTask.byteArgs[currentTask.bytePos];
                     ++currentTask.bytePos;
                     short nItemId = currentTask.shortArgs[currentTask.shortPos];
                     ++currentTask.shortPos;
                     int nAmount = currentTask.intArgs[currentTask.intPos];
                     ++currentTask.intPos;
                     int nItemChance = currentTask.intArgs[currentTask.intPos];
                     ++currentTask.intPos;
                     // the last drops are forced until the guaranteed count is reached
                     boolean bGuaranteed = nGuaranteed - nMade > 0 && nDrops - i <= nGuaranteed - nMade;
                     // E.g. 4 drops with 1 guaranteed and none made yet: at i = 3 the single
                     // remaining drop is within the 1 still owed, so it is forced; if an earlier
                     // drop was made nothing is forced.
                     if (bGuaranteed || bHit) {
                        boolean bItemHit = this.state.rollChance(nItemChance, 1000000);
                        if (bGuaranteed || bItemHit) {
                           ++nMade;
                           if (nRandomize == 1) {
                              // Randomized amounts come from random(nAmount), raised to at least 1
                              // so a drop never holds zero items.
                              nAmount = Math.max(1, this.state.random(nAmount));
                           }

                           this.state.dropItem(this.state.objects.xs[this.state.objects.heroObject()], this.state.objects.ys[this.state.objects.heroObject()], nItemId, nAmount, nDropType);
                        }
                     }
                  }

                  // The task is marked waiting and yields; on its next run the flag is dropped at
                  // once unless a dialog is open.
                  currentTask.waiting = true;
                  nResult = -2;
                  break;
               }
               case 16: {
                  // Op 16 reads a count, then per entry a task index, a value and a chance; each
                  // entry sets that task's progress to the value when rollChance with the chance
                  // against 1000 succeeds.
                  short nTimes = currentTask.shortArgs[currentTask.shortPos];
                  ++currentTask.shortPos;

                  for(int i = 0; i < nTimes; ++i) {
                     short nIndex = currentTask.shortArgs[currentTask.shortPos];
                     ++currentTask.shortPos;
                     int nValue = currentTask.intArgs[currentTask.intPos];
                     ++currentTask.intPos;
                     short nGiveType = currentTask.shortArgs[currentTask.shortPos];
                     ++currentTask.shortPos;
                     if (this.state.rollChance(nGiveType, 1000)) {
                        this.state.setTaskProgress(nIndex, nValue);
                     }
                  }
                  break;
               }
               case 17:
                  // Op 17 skips one byte and one text without acting.
                  ++currentTask.bytePos;
                  ++currentTask.textPos;
                  break;
               case 18: {
                  // Op 18 changes the look of group nGroupId; seven part values follow only when
                  // the flag byte is 1, otherwise setActorAppearance gets zeros.
                  short nGroupId = currentTask.shortArgs[currentTask.shortPos];
                  ++currentTask.shortPos;
                  short nImageId = currentTask.shortArgs[currentTask.shortPos];
                  ++currentTask.shortPos;
                  byte nAssigned = currentTask.byteArgs[currentTask.bytePos];
                  ++currentTask.bytePos;
                  boolean bHasPartial = nAssigned == 1;
                  int[] partArr = new int[7];
                  if (bHasPartial) {
                     for(int i = 0; i < partArr.length; ++i) {
                        partArr[i] = currentTask.shortArgs[currentTask.shortPos];
                        ++currentTask.shortPos;
                     }
                  }

                  this.state.setActorAppearance(nGroupId, nImageId, bHasPartial, partArr);

                  // Party units of that group then have their first two current stats reset to
                  // their base values.
                  for(int i = 0; i < this.state.battleData.enemyStart; ++i) {
                     if (this.state.battleData.unitType[i] == nGroupId) {
                        this.state.battleData.curStats[i][0] = this.state.battleData.baseStats[i][0];
                        this.state.battleData.curStats[i][1] = this.state.battleData.baseStats[i][1];
                     }
                  }
                  break;
               }
               case 19: {
                  // Op 19 refreshes one object: its animation restarts only when the flag is 1,
                  // while bounds reload and the map redraw always happen.
                  short gridId = currentTask.shortArgs[currentTask.shortPos];
                  ++currentTask.shortPos;
                  byte hasTile = currentTask.byteArgs[currentTask.bytePos];
                  ++currentTask.bytePos;
                  if (hasTile == 1) {
                     this.state.restartObjectAnimation(gridId);
                  }

                  this.state.reloadObjectBounds(gridId);
                  this.state.redrawMap(gridId);
                  break;
               }
               case 20: {
                  // Op 20 sets each listed effect flag, except 11, which clears flag 3 instead.
                  // Listing 0, 1 or 6 makes the op a fade step: fading is set and the task yields.
                  int nFlagCount = currentTask.shortArgs[currentTask.shortPos];
                  ++currentTask.shortPos;
                  boolean bChanged = false;

                  for(int i = 0; i < nFlagCount; ++i) {
                     short nFlag = currentTask.shortArgs[currentTask.shortPos];
                     if (nFlag == 0 || nFlag == 1 || nFlag == 6) {
                        bChanged = true;
                     }

                     if (nFlag == 11) {
                        this.state.effectFlags[3] = false;
                     } else {
                        this.state.effectFlags[nFlag] = true;
                     }

                     ++currentTask.shortPos;
                  }

                  // Flags 0 and 1 are tested as stored, not as listed, so any op 20 starts a fade
                  // in or out while they remain set; flag 7 clears flags 4 and 8.
                  if (this.state.effectFlags[0]) {
                     this.state.transition.startFadeIn();
                  }

                  if (this.state.effectFlags[1]) {
                     this.state.transition.startFadeOut();
                  }

                  if (this.state.effectFlags[7]) {
                     this.state.effectFlags[4] = false;
                     this.state.effectFlags[8] = false;
                  }

                  // Without 0, 1 or 6 in the list fading is set to false, so updateFrame no longer
                  // holds for the transition.
                  if (bChanged) {
                     this.state.transition.fading = true;
                     nResult = -2;
                  } else {
                     this.state.transition.fading = false;
                  }
                  break;
               }
               case 21:
                  // Op 21 waits the given number of milliseconds, e.g. 500 sets waitUntil 500 ms
                  // from now; updateFrame holds all tasks until then and the task yields now.
                  this.state.waitDuration = currentTask.shortArgs[currentTask.shortPos];
                  this.state.waitUntil = System.currentTimeMillis() + this.state.waitDuration;
                  ++currentTask.shortPos;
                  nResult = -2;
                  break;
               case 22:
                  // Ops 22, 23 and 28 open a purchase offer; updateFrame then only handles keys 12
                  // and 13 until it closes.
                  this.state.mealOfferActive = true;
                  break;
               case 23:
                  this.state.armorOfferActive = true;
                  break;
               case 24: {
                  // Op 24 passes a flag index and a count to setEffectFlag.
                  short pickupFlag = currentTask.shortArgs[currentTask.shortPos];
                  ++currentTask.shortPos;
                  short nCount = currentTask.shortArgs[currentTask.shortPos];
                  ++currentTask.shortPos;
                  this.state.setEffectFlag(pickupFlag, nCount);
                  break;
               }
               case 25: {
                  // Op 25 hands its text to the MIDlet's platformRequest; a
                  // ConnectionNotFoundException is printed and the script goes on, and the text
                  // cursor advances either way.
                  StringBuffer sData = currentTask.textArgs[currentTask.textPos];

                  try {
                     this.appHost.engine.midlet.platformRequest(sData.toString());
                  } catch (ConnectionNotFoundException e) {
                     e.printStackTrace();
                  }

                  ++currentTask.textPos;
                  break;
               }
               case 26: {
                  // Op 26 sets an object's state code: with the by-ref byte at 1 the object value
                  // is an actor ref resolved with indexOf(..., 3). The code changes at once only
                  // on the current map, while the record is kept for any map.
                  byte byRef = currentTask.byteArgs[currentTask.bytePos++];
                  short mapId = currentTask.shortArgs[currentTask.shortPos++];
                  short objectRef = currentTask.shortArgs[currentTask.shortPos++];
                  short newState = currentTask.shortArgs[currentTask.shortPos++];
                  short objectIndex;
                  if (byRef == 1) {
                     objectIndex = (short)this.state.objects.indexOf(objectRef, 3);
                  } else {
                     objectIndex = objectRef;
                  }

                  if (mapId == this.state.currentMap) {
                     this.state.objects.codes[objectIndex] = newState;
                  }

                  ItemFlags change = new ItemFlags();
                  change.mapId = mapId;
                  change.objectIndex = objectIndex;
                  change.kind = -1;
                  change.ref = -1;
                  change.hasPosition = false;
                  change.hasState = true;
                  change.targetMap = -1;
                  change.x = -1;
                  change.y = -1;
                  change.z = -1;
                  change.state = newState;
                  // The test compares the raw objectRef, before resolution, with heroIndex; a
                  // matching change is not logged.
                  if (objectRef != this.state.heroIndex) {
                     this.logChange(change);
                  }
                  break;
               }
               case 27: {
                  // Op 27 swaps the hero's eight stand and walk animations and its move mode. The
                  // new standing frame for the current facing is tried first and kept only if it
                  // fits.
                  byte subType = currentTask.byteArgs[currentTask.bytePos++];
                  short standUp = currentTask.shortArgs[currentTask.shortPos++];
                  short standDown = currentTask.shortArgs[currentTask.shortPos++];
                  short standLeft = currentTask.shortArgs[currentTask.shortPos++];
                  short standRight = currentTask.shortArgs[currentTask.shortPos++];
                  short walkUp = currentTask.shortArgs[currentTask.shortPos++];
                  short walkDown = currentTask.shortArgs[currentTask.shortPos++];
                  short walkLeft = currentTask.shortArgs[currentTask.shortPos++];
                  short walkRight = currentTask.shortArgs[currentTask.shortPos++];
                  int heroIndex = this.state.heroIndex;
                  int idx = this.state.objects.getPlayerIndex();
                  short nOldAnim = this.state.npcs.currentAnim[heroIndex];
                  short nNewAnim = 0;
                  // The standing frame follows the player object's facing; a facing other than 2,
                  // 4, 6 or 8 leaves nNewAnim at 0.
                  switch(this.state.objects.facings[idx]) {
                  case 2:
                     nNewAnim = standUp;
                     break;
                  case 4:
                     nNewAnim = standLeft;
                     break;
                  case 6:
                     nNewAnim = standRight;
                     break;
                  case 8:
                     nNewAnim = standDown;
                  }

                  short ox = this.state.objects.xs[idx];
                  short oy = this.state.objects.ys[idx];
                  short oz = this.state.objects.zs[idx];
                  // keep the new frame centred horizontally and aligned at the feet
                  this.state.objects.xs[idx] = (short)(ox + (this.state.entities.getSpriteWidth(nOldAnim) - this.state.entities.getSpriteWidth(nNewAnim) >> 1));
                  // E.g. an old frame of 32x48 and a new one of 24x40 move x by +4 and y by +8.
                  this.state.objects.ys[idx] = (short)(oy + (this.state.entities.getSpriteHeight(nOldAnim) - this.state.entities.getSpriteHeight(nNewAnim)));
                  this.state.objects.zs[idx] = oz;
                  boolean bBlocked = false;
                  // Only move modes 0 and 1 test the new frame for overlaps; other modes take it
                  // without a check.
                  if (subType == 0 || subType == 1) {
                     this.setObjectState(0, 0, 0, 2, nNewAnim);
                     int searchIdx = 0;
                     int total = this.state.drawOrder.length;

                     // Finds the hero in drawOrder; if it is absent the search ends at total and
                     // only earlier entries get tested.
                     for(; searchIdx < total && idx != this.state.drawOrder[searchIdx]; ++searchIdx) {
                     }

                     if (searchIdx != -1) {
                        int step = searchIdx - 1;
                        int next = searchIdx + 1;
                        int flip = 0;
                        // Neighbours are visited alternately after and before the hero in draw
                        // order, switching to the remaining side when one runs out, until an
                        // overlap is found or both sides are exhausted; noClip skips the test.
                        if (!this.state.noClip) {
                           do {
                              if (bBlocked) {
                                 break;
                              }

                              flip = flip == 0 ? 1 : 0;
                              if (step < 0) {
                                 flip = 1;
                              } else if (next >= total) {
                                 flip = 0;
                              }

                              int cur;
                              if (flip == 0) {
                                 cur = step;
                                 --step;
                              } else {
                                 cur = next;
                                 ++next;
                              }

                              if (cur >= total) {
                                 break;
                              }

                              short other = this.state.drawOrder[cur];
                              bBlocked = this.testOverlap(idx, this.state.objects.links[other], (short)0, (short)0, (short)0);
                           } while(!bBlocked);
                        }
                     }
                  }

                  // A blocked frame restores the old animation and position and leaves the stored
                  // animation set and moveMode unchanged.
                  if (bBlocked) {
                     this.setObjectState(0, 0, 0, 2, nOldAnim);
                     this.state.objects.xs[idx] = ox;
                     this.state.objects.ys[idx] = oy;
                     this.state.objects.zs[idx] = oz;
                  } else {
                     // Otherwise the move mode and all eight animations are stored for the hero
                     // before the new standing frame is set.
                     this.state.moveMode = subType;
                     this.state.npcs.standUp[heroIndex] = standUp;
                     this.state.npcs.standDown[heroIndex] = standDown;
                     this.state.npcs.standLeft[heroIndex] = standLeft;
                     this.state.npcs.standRight[heroIndex] = standRight;
                     this.state.npcs.walkUp[heroIndex] = walkUp;
                     this.state.npcs.walkDown[heroIndex] = walkDown;
                     this.state.npcs.walkLeft[heroIndex] = walkLeft;
                     this.state.npcs.walkRight[heroIndex] = walkRight;
                     this.setObjectState(0, 0, 0, 2, nNewAnim);
                  }
                  break;
               }
               case 28:
                  this.state.featherOfferActive = true;
                  break;
               default:
                  break;
               }

               ++currentTask.pc;
            }

            // A task whose last op yielded is finished here as well, so it is dequeued even though
            // the result is -2.
            if (currentTask.pc >= currentTask.ops.length) {
               this.finishTask(taskId);
            }

            return nResult;
         }
      }
   }

   /**
    * Adds a task id to the ring buffer in state.taskQueue, which holds queueCount entries starting
    * at queueHead. bAppend adds at the tail; otherwise the id goes in front of the head so it runs
    * next. The buffer is created on first use and grows by queueGrowth when full.
    */
   public void enqueueTask(int nTaskId, boolean bAppend) {
      if (this.state.taskQueue == null) {
         this.state.taskQueue = new short[this.state.queueGrowth];
         this.state.queueHead = 0;
         this.state.queueCount = 0;
      }

      int nCapacity = this.state.taskQueue.length;
      // A full buffer is unrolled into a larger one from index 0, or from 1 when prepending so
      // slot 0 is left for the new id, and head becomes 0; e.g. capacity 4 and head 2 copy entries
      // 2, 3, 0, 1 to positions 0 to 3.
      if (this.state.queueCount >= nCapacity) {
         short[] nTemp = new short[this.state.queueGrowth + nCapacity];
         int nOffset = 0;
         if (!bAppend) {
            nOffset = 1;
         }

         for(int i = this.state.queueHead; i < nCapacity; ++i) {
            nTemp[nOffset] = this.state.taskQueue[i];
            ++nOffset;
         }

         for(int i = 0; i < this.state.queueHead; ++i) {
            nTemp[nOffset] = this.state.taskQueue[i];
            ++nOffset;
         }

         this.state.queueHead = 0;
         this.state.taskQueue = nTemp;
         nCapacity = this.state.taskQueue.length;
      } else if (this.state.queueHead == 0 && !bAppend) {
         for(int i = this.state.queueCount; i > 0; --i) {
            this.state.taskQueue[i] = this.state.taskQueue[i - 1];
         }
      } else if (this.state.queueHead != 0 && !bAppend) {
         --this.state.queueHead;
      }

      // bAppend appends at the tail of the ring buffer, otherwise the task goes to the front
      int nInsertAt = bAppend ? (this.state.queueHead + this.state.queueCount) % nCapacity : this.state.queueHead;
      // E.g. capacity 4, head 2 and count 2: appending writes at (2 + 2) % 4 = 0, while a prepend
      // writes at the head moved or freed above.
      this.state.taskQueue[nInsertAt] = (short)nTaskId;
      ++this.state.queueCount;
   }

   /**
    * Starts a random battle when the player stands in an encounter zone of the current map. Zones
    * of rate 1000 fire on overlap and are checked first in array order; lower rates are rolled
    * afterwards in array order with state.chance. Nothing happens within 7000 ms of
    * lastEncounterTime.
    */
   public void checkEncounter() {
      if (System.currentTimeMillis() - this.state.lastEncounterTime < 7000L) {
         return;
      }

      int zoneCount = this.state.encounterZones.length;
      if (zoneCount <= 0) {
         return;
      }

      short playerObject = this.state.objects.playerIndex;
      // selfRect is the player's collision box: left, top, right, bottom, then z at index 4; a
      // zone must share z exactly.
      int[] selfRect = this.state.objects.computeCollisionBox(this.state, playerObject);
      if (selfRect == null) {
         return;
      }

      int[] candidateZones = new int[zoneCount];
      int nCandidates = 0;
      int matchedZone = -1;

      for(int zone = 0; matchedZone < 0 && zone < zoneCount; ++zone) {
         // Zones below rate 1000 on this map are kept for the random pass whether or not the
         // player is inside; zones of rate 1000 are tested right away.
         if (this.state.encounterZones[zone].rate < 1000 && this.state.encounterZones[zone].mapId == this.state.currentMap) {
            candidateZones[nCandidates] = zone;
            ++nCandidates;
         }

         // Zones are centred on (x, y): width 40 at x 100 spans 80 to 120, and edges that only
         // touch do not count, since every test is strict. A negative unitId disables a zone.
         if (this.state.encounterZones[zone].rate == 1000 && this.state.encounterZones[zone].mapId == this.state.currentMap && selfRect[0] < this.state.encounterZones[zone].x + (this.state.encounterZones[zone].width >> 1) && selfRect[2] > this.state.encounterZones[zone].x - (this.state.encounterZones[zone].width >> 1) && selfRect[1] < this.state.encounterZones[zone].y + (this.state.encounterZones[zone].height >> 1) && selfRect[3] > this.state.encounterZones[zone].y - (this.state.encounterZones[zone].height >> 1) && selfRect[4] == this.state.encounterZones[zone].z && this.state.encounterZones[zone].unitId >= 0) {
            matchedZone = zone;
            break;
         }
      }

      for(int zone = 0; matchedZone < 0 && zone < nCandidates; ++zone) {
         int nZone = candidateZones[zone];
         // chance is rolled before the position test, so a roll is spent on each candidate zone
         // even when the player is outside it.
         if (this.state.chance(this.state.encounterZones[nZone].rate) && selfRect[0] < this.state.encounterZones[nZone].x + (this.state.encounterZones[nZone].width >> 1) && selfRect[2] > this.state.encounterZones[nZone].x - (this.state.encounterZones[nZone].width >> 1) && selfRect[1] < this.state.encounterZones[nZone].y + (this.state.encounterZones[nZone].height >> 1) && selfRect[3] > this.state.encounterZones[nZone].y - (this.state.encounterZones[nZone].height >> 1) && selfRect[4] == this.state.encounterZones[nZone].z && this.state.encounterZones[nZone].unitId >= 0) {
            matchedZone = nZone;
            break;
         }
      }

      if (matchedZone >= 0) {
         // All units in the fight share the zone's unit id and level, sit on side 0 and take slots
         // 0, 1, 2 in order; encounter battles allow escape and pass op 0, so fast mode stays off.
         int nCount = this.state.random(this.state.encounterZones[matchedZone].minCount, this.state.encounterZones[matchedZone].maxCount);
         int[] nSides = new int[nCount];
         int[] nSlots = new int[nCount];
         int[] nUnitIds = new int[nCount];
         int[] nLevels = new int[nCount];

         for(int i = 0; i < nCount; ++i) {
            nSides[i] = 0;
            nSlots[i] = i;
            nUnitIds[i] = this.state.encounterZones[matchedZone].unitId;
            nLevels[i] = this.state.encounterZones[matchedZone].level;
         }

         this.startBattle(nSides, nSlots, nUnitIds, nLevels, 0, true);
      }

   }

   /**
    * Moves one object by the delta from computeMoveDelta and records the result. With a direction
    * the offsets are step sizes times the direction signs, otherwise a target position. Actors of
    * kind 3 face the way they moved, y overriding x when both move. Returns true if any offset
    * survived clipping, even when the position ends up unchanged.
    */
   public boolean applyMoveStep(int mapId, int objectIndex, int targetMap, int dirX, int dirY, int dirZ, int offX, int offY, int offZ, boolean checkCollision, byte followType) {
      boolean moved = false;
      int[] delta = this.computeMoveDelta(objectIndex, dirX, dirY, dirZ, offX, offY, offZ, checkCollision);
      boolean hasDirection = false;

      // hasDirection is true when any direction component is non-zero. Only then are the offsets treated
      // as steps rather than coordinates.
      for(int i = 0; i < 6; ++i) {
         if (delta[i] != 0 && i < 3) {
            hasDirection = true;
         }
      }

      for(int i = 3; i < 6; ++i) {
         if (delta[i] != 0) {
            moved = true;
            if (hasDirection && this.state.objects.kinds[objectIndex] == 3) {
               short orzRef = this.state.objects.refs[objectIndex];
               if (i == 3) {
                  if (delta[0] < 0) {
                     this.state.objects.facings[orzRef] = 4;
                  } else if (delta[0] > 0) {
                     this.state.objects.facings[orzRef] = 6;
                  }
               } else if (i == 4) {
                  if (delta[1] < 0) {
                     this.state.objects.facings[orzRef] = 2;
                  } else if (delta[1] > 0) {
                     this.state.objects.facings[orzRef] = 8;
                  }
               }
            }
         }
      }

      // with a direction the values are step sizes, otherwise absolute positions
      if (hasDirection) {
         // E.g. direction -1 with step 4 moves x from 50 to 46; a clipped or blocked axis has its
         // step zeroed and stays put.
         this.state.objects.xs[objectIndex] += delta[0] * delta[3];
         this.state.objects.ys[objectIndex] += delta[1] * delta[4];
         this.state.objects.zs[objectIndex] += delta[2] * delta[5];
      } else {
         // Absolute values were already shifted from centre to top-left by computeMoveDelta.
         this.state.objects.xs[objectIndex] = (short)delta[3];
         this.state.objects.ys[objectIndex] = (short)delta[4];
         this.state.objects.zs[objectIndex] = (short)delta[5];
      }

      // Follow type 1 keeps the camera on the mover: the player uses centerCamera's own centring,
      // any other object passes its position.
      if (followType == 1) {
         if (objectIndex == this.state.objects.playerIndex) {
            this.state.centerCamera(true, 0, 0);
         } else {
            this.state.centerCamera(false, this.state.objects.xs[objectIndex], this.state.objects.ys[objectIndex]);
         }

         if (!hasDirection) {
            this.state.frameRunner.sortVisible(objectIndex);
         }
      }

      // The moved object is re-sorted in draw order, which the neighbour scans in computeMoveDelta
      // and op 27 walk.
      this.state.frameRunner.sortVisible(objectIndex);
      // The new position and the object's current code are logged under the given map; logChange
      // drops the record when the object is the player.
      ItemFlags event = new ItemFlags();
      event.mapId = (short)mapId;
      event.objectIndex = (short)objectIndex;
      event.kind = -1;
      event.ref = -1;
      event.hasPosition = true;
      event.hasState = false;
      event.targetMap = (short)targetMap;
      event.x = this.state.objects.xs[objectIndex];
      event.y = this.state.objects.ys[objectIndex];
      event.z = this.state.objects.zs[objectIndex];
      event.state = this.state.objects.codes[objectIndex];
      this.logChange(event);
      return moved;
   }

   /**
    * Handles a scripted or key-driven move. mode 0 moves at once, changing map first when needed;
    * modes 1 and 2 set a target for updateFrame to approach, one axis at a time or all together.
    * With mapId 0 the object value is a reference: -2 the camera, -1 the player, otherwise an
    * actor ref. Returns false when a glide was started, true otherwise, including early exits on
    * an unresolved target.
    */
   public boolean applyMoveToTarget(int mapId, int objectIndex, int targetMap, int targetGrid, int mode, int speed, int stepX, int stepY, int stepZ, int posX, int posY, int posZ, byte followType) {
      boolean complete = true;
      boolean moveCamera = false;
      if (mode == 0) {
         boolean needChangeMap = false;
         // A map change happens only for heroIndex or the default -1 object; any other object
         // asking to change map just prints two lines and the call reports done.
         if (this.state.currentMap != targetMap && targetMap != 0 && targetMap != -1) {
            if (objectIndex != this.state.heroIndex && objectIndex != -1) {
               System.out.println("非第一主角换地图");
               System.out.println("保存该信息");
               return true;
            }

            needChangeMap = true;
            // The switch runs under mode 413 with sound stopped and the screen covered and painted
            // first; unused images are freed before the new events, map, objects and images load,
            // with extra gc calls on some platforms.
            this.state.gameMode = 413;
            this.state.sound.stopAll();
            GameDataLoader loader = new GameDataLoader(this.state);
            loader.loadMapTitle(targetMap + "");
            loader.clearNeededFlags();
            this.state.transition.setCovered(true);
            this.appHost.engine.repaint();
            this.appHost.engine.serviceRepaints();
            loader.clearUnusedImages();
            if (this.state.platform == 6 || this.state.platform == 7 || this.state.platform == 9) {
               System.gc();
            }

            loader.loadEvents(targetMap);
            loader.loadMap(targetMap + "");
            loader.loadOrzSelected();
            System.gc();
            loader.loadImagesSequential();
         }

         // The object value is resolved after any map load, so actor refs are looked up among the
         // new map's objects.
         if (mapId == 0) {
            if (objectIndex == -2) {
               moveCamera = true;
            } else if (objectIndex == -1) {
               objectIndex = this.state.objects.playerIndex;
            } else {
               objectIndex = this.state.objects.indexOf(objectIndex, 3);
            }
         }

         // A base object is used when targetGrid is not -2, or for a map change only when it is 0
         // or more; its position plus pos times step gives an absolute target, e.g. base x 80, pos
         // 2, step 16 gives 112. For the camera half the base's size is added to aim at its
         // centre.
         if (!needChangeMap && targetGrid != -2 || needChangeMap && targetGrid > -1) {
            int baseObject = this.resolveTargetIndex(targetMap, targetGrid);
            if (baseObject == -1) {
               return true;
            }

            posX = this.state.objects.xs[baseObject] + posX * stepX;
            posY = this.state.objects.ys[baseObject] + posY * stepY;
            posZ = this.state.objects.zs[baseObject] + posZ * stepZ;
            stepX = 0;
            stepY = 0;
            stepZ = 0;
            if (moveCamera) {
               posX += this.state.objects.widthOf(this.state, baseObject) >> 1;
               posY += this.state.objects.heightOf(this.state, baseObject) >> 1;
            }
         }

         // A camera move only recentres the view; object moves go through applyMoveStep with
         // collision checks on, logged under the current map when mapId is 0.
         if (moveCamera) {
            this.state.centerCamera(false, posX, posY);
            System.out.println("镜头瞬移到一定位置 ");
         } else {
            int logMap = mapId;
            if (mapId == 0) {
               logMap = this.state.currentMap;
            }

            this.applyMoveStep(logMap, objectIndex, targetMap, stepX, stepY, stepZ, posX, posY, posZ, true, followType);
         }

         // After a map change the camera recentres on the player, sortVisible runs with -1, the
         // map is painted (twice on platforms 2 and 3) and shown before the map music starts and
         // mode 401 resumes.
         if (needChangeMap && this.state.mapRenderer != null) {
            this.state.centerCamera(true, 0, 0);
            this.state.frameRunner.sortVisible(-1);
            if (this.state.platform == 2 || this.state.platform == 3 || this.state.platform == 6 || this.state.platform == 7 || this.state.platform == 8 || this.state.platform == 10 || this.state.platform == 9) {
               System.gc();
            }

            this.state.mapRenderer.paint();
            if (this.state.platform == 2 || this.state.platform == 3) {
               this.state.mapRenderer.paint();
            }

            this.appHost.engine.repaint();
            this.appHost.engine.serviceRepaints();
            this.state.musicName = this.state.mapMusic;
            this.state.sound.play(this.state.mapMusic);
            this.state.transition.setCovered(false);
            this.state.gameMode = 401;
         }
      } else if (mode == 1) {
         complete = false;
         if (mapId == 0) {
            if (objectIndex == -2) {
               moveCamera = true;
            } else if (objectIndex == -1) {
               objectIndex = this.state.objects.playerIndex;
            } else {
               objectIndex = this.state.objects.indexOf(objectIndex, 3);
            }
         }

         // cameraTarget below zero selects the camera branch of updateFrame; a camera move keeps
         // -2 here and so also gets there. freeMove false makes updateFrame move one axis at a
         // time.
         if (mapId == 0 && objectIndex == 1) {
            this.state.cameraTarget = -1;
         } else {
            this.state.cameraTarget = objectIndex;
         }

         this.state.freeMove = false;
         if (targetGrid != -2) {
            int baseObject = this.resolveTargetIndex(targetMap, targetGrid);
            if (baseObject == -1) {
               return true;
            }

            posX = this.state.objects.xs[baseObject] + posX * stepX;
            posY = this.state.objects.ys[baseObject] + posY * stepY;
            posZ = this.state.objects.zs[baseObject] + posZ * stepZ;
            if (moveCamera) {
               posX += this.state.objects.widthOf(this.state, baseObject) >> 1;
               posY += this.state.objects.heightOf(this.state, baseObject) >> 1;
            }
         }

         // For the camera the target is the view's top-left that centres pos, e.g. pos x 300 with
         // viewWidth 176 gives 212; a non-player mover is focused until the glide ends.
         this.state.targetX = posX;
         this.state.targetY = posY;
         if (moveCamera) {
            this.state.targetX -= this.state.viewWidth >> 1;
            this.state.targetY -= this.state.viewHeight >> 1;
         } else if (objectIndex != this.state.objects.playerIndex) {
            this.state.focusObject(false, objectIndex);
         }

         this.state.targetZ = posZ;
         // Speed, follow type and mode 412 hand the move to updateFrame, which sets 401 again when
         // it ends.
         this.state.moveSpeed = speed;
         this.state.cameraFollow = followType;
         this.state.gameMode = 412;
      } else if (mode == 2) {
         complete = false;
         if (mapId == 0) {
            if (objectIndex == -2) {
               moveCamera = true;
            } else if (objectIndex == -1) {
               objectIndex = this.state.objects.playerIndex;
            } else {
               objectIndex = this.state.objects.indexOf(objectIndex, 3);
            }
         }

         if (mapId == 0 && objectIndex == 1) {
            this.state.cameraTarget = -1;
         } else {
            this.state.cameraTarget = objectIndex;
         }

         // Same as mode 1 but with freeMove on, so updateFrame moves all three axes each frame.
         this.state.freeMove = true;
         if (targetGrid != -2) {
            int baseObject = this.resolveTargetIndex(targetMap, targetGrid);
            if (baseObject == -1) {
               return true;
            }

            posX = this.state.objects.xs[baseObject] + posX * stepX;
            posY = this.state.objects.ys[baseObject] + posY * stepY;
            posZ = this.state.objects.zs[baseObject] + posZ * stepZ;
            if (moveCamera) {
               posX += this.state.objects.widthOf(this.state, baseObject) >> 1;
               posY += this.state.objects.heightOf(this.state, baseObject) >> 1;
            }
         }

         this.state.targetX = posX;
         this.state.targetY = posY;
         if (moveCamera) {
            this.state.targetX -= this.state.viewWidth >> 1;
            this.state.targetY -= this.state.viewHeight >> 1;
         } else if (objectIndex != this.state.objects.playerIndex) {
            this.state.focusObject(false, objectIndex);
         }

         this.state.targetZ = posZ;
         this.state.moveSpeed = speed;
         this.state.cameraFollow = followType;
         this.state.gameMode = 412;
      }

      return complete;
   }

   /**
    * Turns a target spec into an object index: on map -1, grid -1 is the player and any other grid
    * an actor ref looked up with indexOf(..., 3); for any other map the grid is already an index.
    * Callers return early on -1.
    */
   public int resolveTargetIndex(int targetMap, int targetGrid) {
      int resolvedIndex = -1;
      if (targetMap == -1) {
         if (targetGrid == -1) {
            resolvedIndex = this.state.objects.getPlayerIndex();
         } else {
            resolvedIndex = this.state.objects.indexOf(targetGrid, 3);
         }
      } else {
         resolvedIndex = targetGrid;
      }

      return resolvedIndex;
   }

   /**
    * Returns {dirX, dirY, dirZ, offX, offY, offZ} for applyMoveStep, possibly altered. With a
    * direction, offsets are steps that may be clipped at world edges, zeroed on collision or
    * replaced by a one-unit slide; without one, offsets are an absolute centre turned into a
    * top-left position.
    */
   public int[] computeMoveDelta(int objectIndex, int dirX, int dirY, int dirZ, int offX, int offY, int offZ, boolean checkCollision) {
      int[] ret = new int[6];
      ret[0] = dirX;
      ret[1] = dirY;
      ret[2] = dirZ;
      ret[3] = offX;
      ret[4] = offY;
      ret[5] = offZ;
      boolean hasMove = false;

      for(int i = 0; i < 3; ++i) {
         if (ret[i] != 0) {
            hasMove = true;
            break;
         }
      }

      if (hasMove) {
         boolean hit = false;
         int moveX = offX * dirX;
         int moveY = offY * dirY;
         int moveZ = offZ * dirZ;
         int[] bounds = this.state.objects.computeBounds(this.state, objectIndex);
         // With checkCollision set, the move is clipped at the map edges, and z never moves.
         if (checkCollision && bounds != null) {
            // An axis step is dropped when the box would leave the world on the side it moves
            // toward; e.g. left edge 2 moving by -4 reaches -2 and the x step becomes 0. Moving
            // away from an edge is never clipped.
            if (bounds[0] + moveX < 0 && ret[0] < 0 || bounds[2] + moveX > this.state.worldWidth && ret[0] > 0) {
               ret[3] = 0;
            }

            if (bounds[1] + moveY < 0 && ret[1] < 0 || bounds[3] + moveY > this.state.worldHeight && ret[1] > 0) {
               ret[4] = 0;
            }

            ret[5] = 0;
            int objectCount = this.state.drawOrder.length;

            int pos;
            for(pos = 0; pos < objectCount && objectIndex != this.state.drawOrder[pos]; ++pos) {
            }

            // pos starts at 0 and only counts up, so it is never -1 here. When the object is
            // missing from drawOrder it ends equal to the object count.
            if (pos == -1) {
               return ret;
            }

            int before = pos - 1;
            int after = pos + 1;
            int flip = 0;
            short appRow = -1;
            short other = -1;
            // check the neighbours in draw order, alternating both sides
            if (!this.state.noClip && (this.state.moveMode == 0 || this.state.moveMode == 1)) {
               do {
                  if (hit) {
                     break;
                  }

                  flip = flip == 0 ? 1 : 0;
                  if (before < 0) {
                     flip = 1;
                  } else if (after >= objectCount) {
                     flip = 0;
                  }

                  int cur;
                  if (flip == 0) {
                     cur = before;
                     --before;
                  } else {
                     cur = after;
                     ++after;
                  }

                  if (cur >= objectCount) {
                     break;
                  }

                  // links maps a draw-order entry to the object whose collision box is tested;
                  // appRow and other keep the last one tried, which is the obstacle when hit is
                  // set.
                  appRow = this.state.drawOrder[cur];
                  other = this.state.objects.links[appRow];
                  hit = this.testOverlap(objectIndex, other, (short)moveX, (short)moveY, (short)moveZ);
               } while(!hit);
            }

            // Any hit cancels the whole step, x and y included, before a slide is tried.
            if (hit) {
               ret[3] = 0;
               ret[4] = 0;
               ret[5] = 0;
               // On a head-on hit, the object tries to slide round the obstacle by one unit along
               // the free side. The retry clears checkCollision so it cannot recurse again.
               if (checkCollision && appRow >= 0 && other >= 0) {
                  // Each slide retry moves one unit: 2 up (dirY -1, offY 1), 4 left, 6 right and 8
                  // down; z keeps offset 0, so it never moves.
                  switch(this.computeSlideDirection(objectIndex, this.state.objects.computeCollisionBox(this.state, objectIndex), this.state.objects.computeCollisionBox(this.state, other), moveX, moveY)) {
                  case 2:
                     return this.computeMoveDelta(objectIndex, 1, -1, 1, 0, 1, 0, false);
                  case 4:
                     return this.computeMoveDelta(objectIndex, -1, 1, 1, 1, 0, 0, false);
                  case 6:
                     return this.computeMoveDelta(objectIndex, 1, 1, 1, 1, 0, 0, false);
                  case 8:
                     return this.computeMoveDelta(objectIndex, 1, 1, 1, 0, 1, 0, false);
                  default:
                     return ret;
                  }
               }

               return ret;
            } else {
               // A collision-checked player step in mode 401 may start an encounter, but only
               // while items.lastValue is not negative, the player holds none of items.lastIndex
               // and moveMode is 0 or 2.
               if (!this.state.noClip && objectIndex == this.state.objects.playerIndex && this.state.gameMode == 401 && this.state.items.lastValue >= 0 && this.state.countItem(this.state.items.lastIndex) == 0 && (this.state.moveMode == 0 || this.state.moveMode == 2)) {
                  this.checkEncounter();
               }

               // While items.lastLevel is owned, every collision-checked step that is not blocked
               // regenerates party units' first two stats by a thousandth of base, at least 1,
               // capped at base: base 2500 gives 2 per step, base 500 gives 1. This branch does
               // not test which object moved.
               if (this.state.countItem(this.state.items.lastLevel) > 0) {
                  for(int i = 0; i < this.state.battleData.enemyStart; ++i) {
                     if (this.state.battleData.unitType[i] >= 0) {
                        int regen0 = Math.max(1, this.state.battleData.baseStats[i][0] / 1000);
                        int regen1 = Math.max(1, this.state.battleData.baseStats[i][1] / 1000);
                        this.state.battleData.curStats[i][0] = Math.min(this.state.battleData.curStats[i][0] + regen0, this.state.battleData.baseStats[i][0]);
                        this.state.battleData.curStats[i][1] = Math.min(this.state.battleData.curStats[i][1] + regen1, this.state.battleData.baseStats[i][1]);
                     }
                  }
               }

               return ret;
            }
         } else {
            return ret;
         }
      } else {
         // Without a direction the offsets are where the centre should go; half the box size is
         // subtracted, e.g. x 100 with width 20 gives 90.
         int[] bounds = this.state.objects.computeBounds(this.state, objectIndex);
         if (bounds != null) {
            ret[3] -= bounds[2] - bounds[0] >> 1;
            ret[4] -= bounds[3] - bounds[1] >> 1;
         }

         return ret;
      }
   }

   /**
    * Returns the direction (2, 4, 6 or 8) in which the mover can slide past the obstacle, or 0. It
    * works only for a move along exactly one axis. moverCells is changed in place to the trial
    * position.
    */
   public int computeSlideDirection(int objectIndex, int[] moverCells, int[] obstacleCells, int moveX, int moveY) {
      if (moverCells != null && obstacleCells != null) {
         int axisCount = 0;
         if (moveX != 0) {
            ++axisCount;
         }

         if (moveY != 0) {
            ++axisCount;
         }

         // A move along both axes or along none cannot slide.
         if (axisCount != 1) {
            return 0;
         }

         // Margins say how far the mover sticks out beyond each side of the obstacle; the larger
         // positive one picks the side to slide toward, ties going left or up.
         int marginXLeft = obstacleCells[0] - moverCells[0];
         int marginXRight = moverCells[2] - obstacleCells[2];
         int marginYLeft = obstacleCells[1] - moverCells[1];
         int marginYRight = moverCells[3] - obstacleCells[3];
         if (moveX == 0) {
            if (marginXLeft > 0 && marginXLeft >= marginXRight) {
               // E.g. mover 40..60 against obstacle 50..90: left margin 10, right -30, so the
               // trial box becomes 30..50, flush with the obstacle's left edge, and is stretched
               // by moveY on its leading edge before the neighbour test.
               moverCells[0] = (short)(obstacleCells[0] - (moverCells[2] - moverCells[0]));
               moverCells[2] = (short)obstacleCells[0];
               if (moveY > 0) {
                  moverCells[3] += moveY;
               } else {
                  moverCells[1] += moveY;
               }

               // The trial must stay inside the world and hit no neighbour; on failure no other
               // side is tried and 0 is returned.
               if (moverCells[0] >= 0 && !this.tryNeighbors(objectIndex, moverCells)) {
                  return 4;
               }

               return 0;
            }

            if (marginXRight > 0 && marginXRight >= marginXLeft) {
               moverCells[2] = (short)(obstacleCells[2] + (moverCells[2] - moverCells[0]));
               moverCells[0] = (short)obstacleCells[2];
               if (moveY > 0) {
                  moverCells[3] += moveY;
               } else {
                  moverCells[1] += moveY;
               }

               if (moverCells[2] <= this.state.worldWidth && !this.tryNeighbors(objectIndex, moverCells)) {
                  return 6;
               }

               return 0;
            }
         } else if (moveY == 0) {
            // Horizontal moves slide up or down the same way, using the y margins and stretching
            // the box by moveX.
            if (marginYLeft > 0 && marginYLeft >= marginYRight) {
               moverCells[1] = (short)(obstacleCells[1] - (moverCells[3] - moverCells[1]));
               moverCells[3] = (short)obstacleCells[1];
               if (moveX > 0) {
                  moverCells[2] += moveX;
               } else {
                  moverCells[0] += moveX;
               }

               if (moverCells[1] >= 0 && !this.tryNeighbors(objectIndex, moverCells)) {
                  return 2;
               }

               return 0;
            }

            if (marginYRight > 0 && marginYRight >= marginYLeft) {
               moverCells[3] = (short)(obstacleCells[3] + (moverCells[3] - moverCells[1]));
               moverCells[1] = (short)obstacleCells[3];
               if (moveX > 0) {
                  moverCells[2] += moveX;
               } else {
                  moverCells[0] += moveX;
               }

               if (moverCells[3] <= this.state.worldHeight && !this.tryNeighbors(objectIndex, moverCells)) {
                  return 8;
               }

               return 0;
            }
         }

         return 0;
      } else {
         return 0;
      }
   }

   /**
    * Returns true when the box overlaps any linked object next to objectIndex in table order. It
    * searches outward as +1, -1, +2, -2 and so on, and ends when both directions run out of range.
    */
   public boolean tryNeighbors(int objectIndex, int[] cells) {
      // A null box never overlaps anything.
      if (cells == null) {
         return false;
      } else {
         boolean hit = false;
         int objectCount = this.state.objects.links.length;
         // Starts at +1, or at -1 when the object is last in the table.
         int offset = 1;
         if (objectIndex + offset >= objectCount) {
            offset = -offset;
         }

         if (objectIndex + offset < 0) {
            return hit;
         } else {
            int cur = objectIndex + offset;

            // visits the neighbours alternately: +1, -1, +2, -2, ...
            while(!hit) {
               short appRow = this.state.objects.links[cur];
               // Skips the object itself and unlinked entries; the collision box is taken for the
               // linked object.
               if (cur != objectIndex && appRow >= 0) {
                  int[] otherCells = this.state.objects.computeCollisionBox(this.state, appRow);
                  if (otherCells != null && this.rectOverlap(cells, otherCells) == 1) {
                     return true;
                  }
               }

               offset = -offset;
               if (offset > 0) {
                  ++offset;
               }

               // When one side runs out, the other side continues alone; e.g. index 5 of 8 visits
               // 6, 4, 7, 3, then 2, 1, 0 and returns false.
               if (objectIndex + offset < 0) {
                  offset = -offset + 1;
                  if (objectIndex + offset >= objectCount) {
                     return hit;
                  }
               } else if (objectIndex + offset >= objectCount) {
                  offset = -offset;
                  if (objectIndex + offset < 0) {
                     return hit;
                  }
               }

               cur = objectIndex + offset;
            }

            return hit;
         }
      }
   }

   /**
    * Keeps one ItemFlags record per map and object in state.itemFlags, merging a new change into
    * an existing record; changes to the player object are never stored.
    */
   public void logChange(ItemFlags change) {
      if (change.objectIndex == this.state.objects.playerIndex) {
         return;
      }

      boolean found = false;

      for(int i = 0; i < this.state.itemFlags.size(); ++i) {
         ItemFlags e = (ItemFlags)this.state.itemFlags.elementAt(i);
         // On a match, kind, ref and targetMap are always copied from the new change, while state
         // and position are copied only when the change carries them; hasPosition, once true,
         // stays true.
         if (e.mapId == change.mapId && e.objectIndex == change.objectIndex) {
            found = true;
            e.mapId = change.mapId;
            e.objectIndex = change.objectIndex;
            e.ref = change.ref;
            e.targetMap = change.targetMap;
            e.kind = change.kind;
            if (change.hasState) {
               e.state = change.state;
            }

            if (change.hasPosition) {
               e.hasPosition = change.hasPosition;
               e.x = change.x;
               e.y = change.y;
               e.z = change.z;
            }

            this.state.itemFlags.setElementAt(e, i);
            break;
         }
      }

      // No record for this map and object yet, so the change object itself is stored; every caller
      // here builds a new one for each call.
      if (!found) {
         this.state.itemFlags.addElement(change);
      }

   }

   /**
    * Enables, disables, hides or retypes objects and records the change. A negative mapId
    * addresses objects by kind and ref; the current map addresses the object linked as
    * objectIndex; any other map is only recorded.
    */
   public void addTriggerEvent(int enable, int hide, int mapId, int objectIndex, int kind, int ref) {
      ItemFlags change = new ItemFlags();
      change.mapId = (short)mapId;
      change.objectIndex = (short)objectIndex;
      change.kind = (byte)kind;
      change.ref = (short)ref;
      // Hiding, or enabling on another map, stores ref -1 in the record.
      if (hide == 1 || enable == 1 && this.state.currentMap != mapId) {
         change.ref = -1;
      }

      change.hasPosition = false;
      change.hasState = false;
      change.targetMap = -1;
      change.x = -1;
      change.y = -1;
      change.z = -1;
      change.state = -1;
      boolean applied = false;
      // a negative map id addresses every object of that kind
      if (mapId < 0 || this.state.currentMap == mapId) {
         // A negative ref unlinks the object at objectIndex before the scan.
         if (change.ref < 0) {
            this.state.objects.links[objectIndex] = -1;
         }

         // Changes to a player object are applied but not logged.
         applied = this.state.isPlayerObject(objectIndex);
         int objectCount = this.state.objects.links.length;
         int matchKind = Math.abs(mapId);
         int startIdx = 0;
         // On the current map the scan starts at objectIndex instead of 0.
         if (this.state.currentMap == mapId) {
            startIdx = objectIndex;
         }

         for(int i = startIdx; i < objectCount; ++i) {
            if (this.state.currentMap == mapId && this.state.objects.links[i] == objectIndex || mapId < 0 && this.state.objects.kinds[i] == matchKind && this.state.objects.refs[i] == objectIndex) {
               if (enable == 1) {
                  this.state.objects.enabled[i] = true;
               } else {
                  this.state.objects.enabled[i] = false;
               }

               if (hide == 1) {
                  this.state.objects.hidden[i] = true;
                  this.state.objects.links[i] = -1;
               } else {
                  this.state.objects.hidden[i] = false;
               }

               // The object takes the new kind and ref, restarts at frame 1 and drops its cached
               // collision and sprite boxes.
               this.state.objects.kinds[i] = (byte)kind;
               this.state.objects.refs[i] = (short)ref;
               this.state.objects.frames[i] = 1;
               this.state.objects.collisionBoxes[i] = null;
               this.state.objects.spriteBounds[i] = null;
               // A real map id stops after the first matched object; a negative one goes on and
               // updates every matching object.
               if (mapId >= 0) {
                  break;
               }
            }
         }
      }

      if (!applied) {
         this.logChange(change);
      }

   }

   /**
    * Applies enable, hide and an animation or static look to one actor's object. Actor 0 means the
    * hero; any other actor index is matched against objects of kind 3 by ref, the last match
    * winning.
    */
   public void setObjectState(int enable, int hide, int actorIndex, int kind, int animId) {
      boolean isHero = false;
      if (actorIndex == 0) {
         isHero = true;
         actorIndex = this.state.heroIndex;
      }

      int objectIndex = -1;
      if (!isHero) {
         for(int i = 0; i < this.state.objects.links.length; ++i) {
            if (this.state.objects.kinds[i] == 3 && this.state.objects.refs[i] == actorIndex) {
               objectIndex = i;
            }
         }
      } else {
         objectIndex = this.state.objects.heroObject();
      }

      if (enable == 1) {
         this.state.objects.enabled[objectIndex] = true;
      } else {
         this.state.objects.enabled[objectIndex] = false;
      }

      // Hiding also unlinks the object, so scans that follow links skip it.
      if (hide == 1) {
         this.state.objects.hidden[objectIndex] = true;
         this.state.objects.links[objectIndex] = -1;
      } else {
         this.state.objects.hidden[objectIndex] = false;
         // Kind 1 turns the object into a static one whose ref is animId.
         if (kind == 1) {
            this.state.objects.kinds[objectIndex] = (byte)kind;
            this.state.objects.refs[objectIndex] = (short)animId;
            this.state.objects.collisionBoxes[objectIndex] = null;
            this.state.objects.spriteBounds[objectIndex] = null;
         } else {
            // Switching to a different animation restarts it at frame 1 and drops cached boxes;
            // setting the same one again keeps the frame running.
            if (this.state.npcs.currentAnim[actorIndex] != (short)animId) {
               this.state.objects.frames[objectIndex] = 1;
               this.state.npcs.currentAnim[actorIndex] = (short)animId;
               this.state.objects.collisionBoxes[objectIndex] = null;
               this.state.objects.spriteBounds[objectIndex] = null;
            }

            // the facing follows the direction of the chosen animation
            if (animId != this.state.npcs.walkUp[actorIndex] && animId != this.state.npcs.standUp[actorIndex] && animId != this.state.npcs.buffA[actorIndex]) {
               // Up animations (walk, stand, buffA) face 2, down (walk, stand, buffB) 8, left
               // (walk, stand, cost) 4 and right (walk, stand, reward) 6; other ids keep the old
               // facing.
               if (animId != this.state.npcs.walkDown[actorIndex] && animId != this.state.npcs.standDown[actorIndex] && animId != this.state.npcs.buffB[actorIndex]) {
                  if (animId != this.state.npcs.walkLeft[actorIndex] && animId != this.state.npcs.standLeft[actorIndex] && animId != this.state.npcs.cost[actorIndex]) {
                     if (animId == this.state.npcs.walkRight[actorIndex] || animId == this.state.npcs.standRight[actorIndex] || animId == this.state.npcs.reward[actorIndex]) {
                        this.state.objects.facings[objectIndex] = 6;
                     }
                  } else {
                     this.state.objects.facings[objectIndex] = 4;
                  }
               } else {
                  this.state.objects.facings[objectIndex] = 8;
               }
            } else {
               this.state.objects.facings[objectIndex] = 2;
            }
         }
      }

   }

   public String formatLabel(String dotText, int frameIndex) {
      return "";
   }

   /**
    * Script modes are stored relative to 401, e.g. 2 matches gameMode 403 and 10 matches 411.
    */
   public boolean isStateEquals(int nExpect) {
      return this.state.gameMode == nExpect + 401;
   }

   /**
    * Decides whether an event may fire now. Each condition with a non-negative field must hold;
    * they are checked in order and the first failure returns false, and an event with none set
    * also returns false.
    */
   public boolean checkConditions(GameData task) {
      boolean bMatched = false;
      boolean usedKeys = false;
      if (task.requiredMode >= 0) {
         bMatched = this.isStateEquals(task.requiredMode);
         if (!bMatched) {
            return false;
         }
      }

      // tryKeyHeld and tryKeyPress also fail while keyState is 2, and set it to 1 on success.
      if (task.heldKey >= 0) {
         bMatched = this.tryKeyHeld(task.heldKey);
         if (!bMatched) {
            return false;
         }

         usedKeys = true;
      }

      if (task.pressedKey >= 0) {
         bMatched = this.tryKeyPress(task.pressedKey);
         if (!bMatched) {
            return false;
         }

         usedKeys = true;
      }

      if (task.areaMap >= 0) {
         int[] res = this.state.objects.computeCollisionBox(this.state, this.state.objects.playerIndex);
         if (res == null) {
            return false;
         }

         int[] cells = res;
         // A zero-size collision box falls back to the sprite bounds for x and y, but z still
         // comes from the collision box.
         if (res[0] == res[2] && res[1] == res[3]) {
            res = this.state.objects.computeBounds(this.state, this.state.objects.playerIndex);
         }

         if (res == null) {
            return false;
         }

         // The area is centred on (areaX, areaY) and edges that only touch do not count; e.g.
         // areaX 100 with width 20 needs the player's right edge above 90 and left edge below 110.
         if (this.state.currentMap != task.areaMap || task.areaX + (task.areaWidth >> 1) <= res[0] || task.areaX - (task.areaWidth >> 1) >= res[2] || task.areaY + (task.areaHeight >> 1) <= res[1] || task.areaY - (task.areaHeight >> 1) >= res[3] || cells[4] != task.areaZ) {
            return false;
         }

         bMatched = true;
      }

      if (task.doneTaskCount >= 0) {
         int nMet = 0;

         for(int i = 0; i < task.doneTaskCount; ++i) {
            // Done tasks must all have progress 2 and pending ones progress 0; an active task at 1
            // satisfies neither list.
            if (this.state.taskProgress[task.doneTasks[i]] == 2) {
               ++nMet;
            }
         }

         if (nMet != task.doneTaskCount) {
            return false;
         }

         bMatched = true;
      }

      if (task.pendingTaskCount >= 0) {
         int nMet = 0;

         for(int i = 0; i < task.pendingTaskCount; ++i) {
            if (this.state.taskProgress[task.pendingTasks[i]] == 0) {
               ++nMet;
            }
         }

         if (nMet != task.pendingTaskCount) {
            return false;
         }

         bMatched = true;
      }

      if (task.requiredMap >= 0) {
         if (this.state.currentMap != task.requiredMap) {
            return false;
         }

         bMatched = true;
      }

      // Every excluded map must differ from the current one; a count of 0 passes and still counts
      // as a set condition.
      if (task.excludedMapCount >= 0) {
         int nMet = 0;

         for(int i = 0; i < task.excludedMapCount; ++i) {
            if (this.state.currentMap != task.excludedMaps[i]) {
               ++nMet;
            }
         }

         if (nMet != task.excludedMapCount) {
            return false;
         }

         bMatched = true;
      }

      if (task.heldItemCount >= 0) {
         int nMet = 0;

         for(int i = 0; i < task.heldItemCount; ++i) {
            short nId = task.heldItemIds[i];
            if (this.state.countItem(nId) >= task.heldItemAmounts[i]) {
               ++nMet;
            }
         }

         if (nMet != task.heldItemCount) {
            return false;
         }

         bMatched = true;
      }

      // Lack items pass only if every listed item is below its amount; a single one reaching it
      // fails the event.
      if (task.lackItemCount >= 0) {
         boolean allBelow = true;

         for(int i = 0; i < task.lackItemCount; ++i) {
            short nItemId = task.lackItemIds[i];
            if (this.state.countItem(nItemId) >= task.lackItemAmounts[i]) {
               allBelow = false;
               break;
            }
         }

         bMatched = allBelow;
         if (!bMatched) {
            return false;
         }
      }

      // Only one of actor, npc, prop or interact slot is checked, in that order. A match stores
      // the found object in facedObject for every type.
      if (task.actorType >= 0) {
         int[] res = this.findFacedObject(1, task.actorType);
         if (res[0] == 0) {
            bMatched = false;
         } else if (res[0] == 1) {
            bMatched = true;
            task.facedObject = (short)res[1];
         }

         if (!bMatched) {
            return false;
         }
      } else if (task.npcType >= 0) {
         int[] res = this.findFacedObject(2, task.npcType);
         if (res[0] == 0) {
            bMatched = false;
         } else if (res[0] == 1) {
            bMatched = true;
            task.facedObject = (short)res[1];
         }

         if (!bMatched) {
            return false;
         }
      } else if (task.propType >= 0) {
         int[] res = this.findFacedObject(3, task.propType);
         if (res[0] == 0) {
            bMatched = false;
         } else if (res[0] == 1) {
            bMatched = true;
            task.facedObject = (short)res[1];
         }

         if (!bMatched) {
            return false;
         }
      } else if (task.interactSlot >= 0) {
         // An interact match consumes interactSlot and returns at once, skipping the near check
         // and leaving matched keys uncleared.
         if (task.interactSlot == this.state.interactSlot) {
            this.state.interactSlot = -1;
            return true;
         }

         return false;
      }

      if (task.nearMap >= 0) {
         // Near means the player's box overlaps nearObject's box widened by 9 on each side in x
         // and y.
         if (this.state.currentMap != task.nearMap || !this.testOverlapExpanded(this.state.objects.playerIndex, task.nearObject, 18, 18, 18)) {
            return false;
         }

         bMatched = true;
      }

      // Keys are cleared only after every other test has passed.
      if (usedKeys) {
         this.input.clearKeys();
      }

      return bMatched;
   }

   /**
    * Sets a task's progress to 1, first growing taskProgress to nId + 1 when needed; old values
    * are kept and new entries start at 0.
    */
   public void markTaskActive(int nId) {
      if (this.state.taskProgress == null || nId >= this.state.taskProgress.length) {
         int nOldLen = 0;
         if (this.state.taskProgress != null) {
            nOldLen = this.state.taskProgress.length;
         }

         byte[] nOld = new byte[nOldLen];

         for(int i = 0; i < nOldLen; ++i) {
            nOld[i] = this.state.taskProgress[i];
         }

         this.state.taskProgress = new byte[nId + 1];

         for(int i = 0; i < nOldLen; ++i) {
            this.state.taskProgress[i] = nOld[i];
         }

         for(int i = nOldLen; i < this.state.taskProgress.length; ++i) {
            this.state.taskProgress[i] = 0;
         }
      }

      this.state.taskProgress[nId] = 1;
      if (nId >= 0 && this.state.taskSlots[nId] < this.state.taskSlots.length) {
         return;
      }

   }

   /**
    * Marks task nId done (2), updates each quest not yet completed whose open, accept or complete
    * id is nId, and removes the head entry of the queue. Markers on giver and reporter objects
    * change only when that quest's map is the current one.
    */
   public void finishTask(int nId) {
      if (nId >= 0) {
         this.state.taskProgress[nId] = 2;

         for(int i = 0; i < this.state.tasks.length; ++i) {
            // Completed quests (mode 2) are skipped. One task id can open, accept and complete the
            // same quest; the checks run in that order, so complete wins.
            if (this.state.tasks[i].mode != 2) {
               if (this.state.tasks[i].openTaskId == nId) {
                  this.state.tasks[i].mode = 0;
                  if (this.state.tasks[i].giverMap == this.state.currentMap) {
                     // Opening shows openMarker on the giver; accepting clears it and gives the
                     // reporter acceptedMarker; completing gives the reporter completedMarker.
                     this.state.objects.codes[this.state.tasks[i].giverSlot] = this.state.tasks[i].openMarker;
                  }

                  System.out.println("开启任务 " + i);
               }

               if (this.state.tasks[i].acceptTaskId == nId) {
                  this.state.tasks[i].mode = 1;
                  if (this.state.tasks[i].giverMap == this.state.currentMap) {
                     this.state.objects.codes[this.state.tasks[i].giverSlot] = -1;
                  }

                  if (this.state.tasks[i].reporterMap == this.state.currentMap) {
                     this.state.objects.codes[this.state.tasks[i].reporterSlot] = this.state.tasks[i].acceptedMarker;
                  }

                  System.out.println("接受任务 " + i);
               }

               if (this.state.tasks[i].completeTaskId == nId) {
                  this.state.tasks[i].mode = 2;
                  if (this.state.tasks[i].reporterMap == this.state.currentMap) {
                     this.state.objects.codes[this.state.tasks[i].reporterSlot] = this.state.tasks[i].completedMarker;
                  }

                  System.out.println("完成任务 " + i);
               }
            }
         }

         if (this.state.taskQueue != null) {
            --this.state.queueCount;
            if (nId >= this.state.taskSlots.length) {
               return;
            }

            // The head advances with wrap-around and the task's pc and all four argument cursors
            // return to 0, so the event runs from its start the next time it fires.
            this.state.queueHead = (this.state.queueHead + 1) % this.state.taskQueue.length;
            this.state.events[this.state.taskSlots[nId]].pc = 0;
            this.state.events[this.state.taskSlots[nId]].bytePos = 0;
            this.state.events[this.state.taskSlots[nId]].shortPos = 0;
            this.state.events[this.state.taskSlots[nId]].intPos = 0;
            this.state.events[this.state.taskSlots[nId]].textPos = 0;
         }

      }
   }

   /**
    * Looks for the first linked object of the given kind and ref that the player's box, shifted by
    * the move, overlaps; returns {1, linked index} or {0, -1}.
    */
   public int[] scanForHit(int kind, int ref, short moveX, short moveY, short moveZ) {
      boolean hit = false;
      short hitObject = -1;
      int objectCount = this.state.objects.links.length;

      for(int i = 0; i < objectCount; ++i) {
         short linked = this.state.objects.links[i];
         if (linked >= 0 && this.state.objects.kinds[i] == kind && this.state.objects.refs[i] == ref) {
            hit = this.testOverlap(this.state.objects.playerIndex, linked, moveX, moveY, moveZ);
            if (hit) {
               hitObject = linked;
               break;
            }
         }
      }

      int[] hitResult = new int[]{0, -1};
      if (hit) {
         hitResult[0] = 1;
         hitResult[1] = hitObject;
      }

      return hitResult;
   }

   /**
    * Tests whether selfIndex's collision box, moved by the given offsets, overlaps otherIndex's; a
    * negative index or a missing box gives false. The boxes are copied, so the arrays returned by
    * computeCollisionBox are not changed here.
    */
   public boolean testOverlap(int selfIndex, int otherIndex, short selfMoveX, short selfMoveY, short selfMoveZ) {
      if (selfIndex >= 0 && otherIndex >= 0) {
         int[] selfCells = this.state.objects.computeCollisionBox(this.state, selfIndex);
         if (selfCells == null) {
            return false;
         } else {
            int[] appCells = this.state.objects.computeCollisionBox(this.state, otherIndex);
            if (appCells == null) {
               return false;
            } else {
               int[] self = new int[6];
               int[] app = new int[6];

               for(int i = 0; i < 6; ++i) {
                  self[i] = selfCells[i];
                  app[i] = appCells[i];
               }

               // Both x edges move by selfMoveX, both y edges by selfMoveY, and indices 4 and 5 by
               // selfMoveZ.
               int[] selfCellsTmp = new int[6];
               selfCellsTmp[0] = self[0] + selfMoveX;
               selfCellsTmp[1] = self[1] + selfMoveY;
               selfCellsTmp[2] = self[2] + selfMoveX;
               selfCellsTmp[3] = self[3] + selfMoveY;
               selfCellsTmp[4] = self[4] + selfMoveZ;
               selfCellsTmp[5] = self[5] + selfMoveZ;
               return this.rectOverlap(selfCellsTmp, app) == 1;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Like testOverlap but with no move: the other box is widened instead, and degenerate boxes
    * fall back to sprite bounds.
    */
   public boolean testOverlapExpanded(int selfIndex, int otherIndex, int addWidth, int addHeight, int addDepth) {
      short addX = (short)addWidth;
      short addY = (short)addHeight;
      short addZ = (short)addDepth;
      if (selfIndex >= 0 && otherIndex >= 0) {
         int[] selfCells = this.state.objects.computeCollisionBox(this.state, selfIndex);
         if (selfCells == null) {
            return false;
         } else {
            int[] appCells = this.state.objects.computeCollisionBox(this.state, otherIndex);
            if (appCells == null) {
               return false;
            } else {
               int[] self = new int[6];
               int[] app = new int[6];

               int i;
               for(i = 0; i < 6; ++i) {
                  self[i] = selfCells[i];
                  app[i] = appCells[i];
               }

               // an empty collision box falls back to the sprite bounds
               if (self[0] == self[2] && self[1] == self[3]) {
                  selfCells = this.state.objects.computeBounds(this.state, selfIndex);
                  if (selfCells == null) {
                     return false;
                  }

                  for(i = 0; i < selfCells.length; ++i) {
                     self[i] = selfCells[i];
                  }
               }

               if (app[0] == app[2] && app[1] == app[3]) {
                  appCells = this.state.objects.computeBounds(this.state, otherIndex);
                  if (appCells == null) {
                     return false;
                  }

                  for(i = 0; i < appCells.length; ++i) {
                     app[i] = appCells[i];
                  }
               }

               // Half of each extra size goes on each side, e.g. 18 adds 9 on the left and 9 on
               // the right; index 4 is lowered and index 5 raised by half of addDepth.
               short halfExX = (short)(addX >> 1);
               short halfExY = (short)(addY >> 1);
               short halfExH = (short)(addZ >> 1);
               int[] appTmps = new int[6];
               appTmps[0] = app[0] - halfExX;
               appTmps[1] = app[1] - halfExY;
               appTmps[2] = app[2] + halfExX;
               appTmps[3] = app[3] + halfExY;
               appTmps[4] = app[4] - halfExH;
               appTmps[5] = app[5] + halfExH;
               return this.rectOverlap(self, appTmps) == 1;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Returns 1 when the boxes overlap, 0 otherwise; x and y use the edges at indices 0 to 3, z the
    * span from index 4 to index 4 plus index 5. Every test is strict, so right edge 10 against
    * left edge 10 gives 0.
    */
   public int rectOverlap(int[] rA, int[] rB) {
      if (rA[2] > rB[0] && rA[0] < rB[2] && rA[3] > rB[1] && rA[1] < rB[3] && rA[4] < rB[4] + rB[5] && rA[4] + rA[5] > rB[4]) {
         return 1;
      } else {
         return 0;
      }
   }

   /**
    * Maps a script key index to KeyInput keys. Indices 2, 8, 4 and 6 also accept keys 14, 15, 16
    * and 17, the keys handleWalkKeys walks with, and 5 also accepts 18, the key that looks for an
    * interact target. keyState 2 blocks every key; a match sets keyState 1.
    */
   public boolean tryKeyHeld(int keyIndex) {
      if (this.state.keyState == 2) {
         return false;
      } else {
         switch(keyIndex) {
         case 0:
            if (this.input.isHeld((byte)0)) {
               this.state.keyState = 1;
               return true;
            }

            return false;
         case 1:
            if (this.input.isHeld((byte)1)) {
               this.state.keyState = 1;
               return true;
            }

            return false;
         case 2:
            if (!this.input.isHeld((byte)2) && !this.input.isHeld((byte)14)) {
               return false;
            }

            this.state.keyState = 1;
            return true;
         case 3:
            if (this.input.isHeld((byte)3)) {
               this.state.keyState = 1;
               return true;
            }

            return false;
         case 4:
            if (!this.input.isHeld((byte)4) && !this.input.isHeld((byte)16)) {
               return false;
            }

            this.state.keyState = 1;
            return true;
         case 5:
            if (!this.input.isHeld((byte)5) && !this.input.isHeld((byte)18)) {
               return false;
            }

            this.state.keyState = 1;
            return true;
         case 6:
            if (!this.input.isHeld((byte)6) && !this.input.isHeld((byte)17)) {
               return false;
            }

            this.state.keyState = 1;
            return true;
         case 7:
            if (this.input.isHeld((byte)7)) {
               this.state.keyState = 1;
               return true;
            }

            return false;
         case 8:
            if (!this.input.isHeld((byte)8) && !this.input.isHeld((byte)15)) {
               return false;
            }

            this.state.keyState = 1;
            return true;
         case 9:
            if (this.input.isHeld((byte)9)) {
               this.state.keyState = 1;
               return true;
            }

            return false;
         case 10:
            if (this.input.isHeld((byte)10)) {
               this.state.keyState = 1;
               return true;
            }

            return false;
         case 11:
            if (this.input.isHeld((byte)11)) {
               this.state.keyState = 1;
               return true;
            }

            return false;
         case 12:
            if (this.input.isHeld((byte)12)) {
               this.state.keyState = 1;
               return true;
            }

            return false;
         case 13:
            if (this.input.isHeld((byte)13)) {
               this.state.keyState = 1;
               return true;
            }

            return false;
         default:
            return false;
         }
      }
   }

   /**
    * Same mapping and keyState rules as tryKeyHeld, but tested with isPressed.
    */
   public boolean tryKeyPress(int keyIndex) {
      if (this.state.keyState == 2) {
         return false;
      } else {
         switch(keyIndex) {
         case 0:
            if (this.input.isPressed((byte)0)) {
               this.state.keyState = 1;
               return true;
            }

            return false;
         case 1:
            if (this.input.isPressed((byte)1)) {
               this.state.keyState = 1;
               return true;
            }

            return false;
         case 2:
            if (!this.input.isPressed((byte)2) && !this.input.isPressed((byte)14)) {
               return false;
            }

            this.state.keyState = 1;
            return true;
         case 3:
            if (this.input.isPressed((byte)3)) {
               this.state.keyState = 1;
               return true;
            }

            return false;
         case 4:
            if (!this.input.isPressed((byte)4) && !this.input.isPressed((byte)16)) {
               return false;
            }

            this.state.keyState = 1;
            return true;
         case 5:
            if (!this.input.isPressed((byte)5) && !this.input.isPressed((byte)18)) {
               return false;
            }

            this.state.keyState = 1;
            return true;
         case 6:
            if (!this.input.isPressed((byte)6) && !this.input.isPressed((byte)17)) {
               return false;
            }

            this.state.keyState = 1;
            return true;
         case 7:
            if (this.input.isPressed((byte)7)) {
               this.state.keyState = 1;
               return true;
            }

            return false;
         case 8:
            if (!this.input.isPressed((byte)8) && !this.input.isPressed((byte)15)) {
               return false;
            }

            this.state.keyState = 1;
            return true;
         case 9:
            if (this.input.isPressed((byte)9)) {
               this.state.keyState = 1;
               return true;
            }

            return false;
         case 10:
            if (this.input.isPressed((byte)10)) {
               this.state.keyState = 1;
               return true;
            }

            return false;
         case 11:
            if (this.input.isPressed((byte)11)) {
               this.state.keyState = 1;
               return true;
            }

            return false;
         case 12:
            if (this.input.isPressed((byte)12)) {
               this.state.keyState = 1;
               return true;
            }

            return false;
         case 13:
            if (this.input.isPressed((byte)13)) {
               this.state.keyState = 1;
               return true;
            }

            return false;
         default:
            return false;
         }
      }
   }

   /**
    * Returns true unless the player holds items.lastIndex and a foot area of its sprite overlaps a
    * visible, linked object; keyState is set to 1 at the start and to 0 on such a hit.
    */
   public boolean canEnterZone() {
      boolean orzCollided = false;
      this.state.keyState = 1;
      if (this.state.countItem(this.state.items.lastIndex) > 0) {
         boolean hit = false;
         int[] selfCells = this.state.objects.computeCollisionBox(this.state, this.state.objects.playerIndex);
         if (selfCells == null) {
            return false;
         } else {
            int[] self = new int[6];
            int[] selfBounds = this.state.objects.computeBounds(this.state, this.state.objects.playerIndex);
            if (selfBounds == null) {
               return false;
            } else {
               // only the lower middle part of the sprite is tested
               int marginX = (selfBounds[2] - selfBounds[0]) / 3;
               // E.g. bounds 0..30 wide and 0..40 high give x 10 to 20 and y 30 to 40: the middle
               // third across and the bottom quarter.
               int marginY = selfBounds[3] - selfBounds[1] >> 2;
               self[0] = (short)(selfBounds[0] + marginX);
               self[1] = (short)(selfBounds[3] - marginY);
               self[2] = (short)(selfBounds[2] - marginX);
               self[3] = (short)selfBounds[3];
               self[4] = (short)selfCells[4];
               self[5] = (short)selfCells[5];
               if (this.state.drawOrder != null) {
                  int totalObjects = this.state.drawOrder.length;

                  for(int i = 0; i < totalObjects; ++i) {
                     short appRow = this.state.drawOrder[i];
                     // Only linked, visible objects are tested, and only those with a positive
                     // size at index 5 and a positive sum of indices 4 and 5.
                     if (this.state.objects.links[appRow] >= 0 && !this.state.objects.hidden[appRow]) {
                        int[] appList = this.state.objects.computeCollisionBox(this.state, this.state.objects.links[appRow]);
                        // A linked object without a collision box ends the check at once with
                        // false.
                        if (appList == null) {
                           return false;
                        }

                        if (appList[0] < self[2] && appList[1] < self[3] && appList[2] > self[0] && appList[3] > self[1] && appList[5] > 0 && appList[4] + appList[5] > 0) {
                           hit = true;
                           break;
                        }
                     }
                  }
               }

               // A hit sets keyState 0, so the result is false; otherwise keyState keeps the 1 set
               // at the start.
               if (hit) {
                  this.state.keyState = 0;
               }

               if (this.state.keyState == 1) {
                  orzCollided = true;
               }

               return orzCollided;
            }
         }
      } else {
         // Without the item nothing is tested and the answer is true.
         if (this.state.keyState == 1) {
            orzCollided = true;
         }

         return orzCollided;
      }
   }

   /**
    * Turns direction keys into hero movement in mode 401 once idleFrames has reached 2. The first
    * held key among 14, 15, 16 and 17 (up, down, left, right) sets the hero's walk animation and
    * moves walkStep units through applyMoveToTarget mode 0, with collision checks and the camera
    * following.
    */
   public void handleWalkKeys() {
      switch(this.state.gameMode) {
      case 401:
         if (this.state.idleFrames >= 2) {
            if (this.state.battleData.unitType == null) {
               return;
            }

            // Walk animations come from the first party unit's entries; a null unit table stops
            // walking altogether.
            int leadUnit = this.state.battleData.unitType[0];
            boolean isKeyOrz = true;
            byte facing = this.state.objects.facings[this.state.objects.playerIndex];
            if (this.input.isHeld((byte)14)) {
               this.setObjectState(0, 0, 0, 2, this.state.npcs.walkUp[leadUnit]);
               if (isKeyOrz) {
                  // Mode 0 with targetGrid -2 makes the pos values a relative step: here direction
                  // y -1 times walkStep, e.g. walkStep 4 moves the hero 4 up unless clipped or
                  // blocked.
                  this.applyMoveToTarget(0, -1, 0, -2, 0, 0, 0, -1, 0, 0, this.state.walkStep, 0, (byte)1);
               }

               // A faced target is looked for on every walking frame when autoInteract is on,
               // otherwise only when isPressed also reports the key.
               if (this.state.autoInteract || this.input.isPressed((byte)14)) {
                  this.linkNearbyTarget();
               }
            } else if (this.input.isHeld((byte)15)) {
               this.setObjectState(0, 0, 0, 2, this.state.npcs.walkDown[leadUnit]);
               if (isKeyOrz) {
                  this.applyMoveToTarget(0, -1, 0, -2, 0, 0, 0, 1, 0, 0, this.state.walkStep, 0, (byte)1);
               }

               if (this.state.autoInteract || this.input.isPressed((byte)15)) {
                  this.linkNearbyTarget();
               }
            } else if (this.input.isHeld((byte)16)) {
               this.setObjectState(0, 0, 0, 2, this.state.npcs.walkLeft[leadUnit]);
               if (isKeyOrz) {
                  this.applyMoveToTarget(0, -1, 0, -2, 0, 0, -1, 0, 0, this.state.walkStep, 0, 0, (byte)1);
               }

               if (this.state.autoInteract || this.input.isPressed((byte)16)) {
                  this.linkNearbyTarget();
               }
            } else if (this.input.isHeld((byte)17)) {
               this.setObjectState(0, 0, 0, 2, this.state.npcs.walkRight[leadUnit]);
               if (isKeyOrz) {
                  this.applyMoveToTarget(0, -1, 0, -2, 0, 0, 1, 0, 0, this.state.walkStep, 0, 0, (byte)1);
               }

               if (this.state.autoInteract || this.input.isPressed((byte)17)) {
                  this.linkNearbyTarget();
               }
            } else if (this.input.isPressed((byte)18)) {
               this.linkNearbyTarget();
            } else if (!this.input.isPressed((byte)0)) {
               switch(facing) {
               case 2:
                  this.setObjectState(0, 0, 0, 2, this.state.npcs.standUp[0]);
                  break;
               case 4:
                  this.setObjectState(0, 0, 0, 2, this.state.npcs.standLeft[0]);
                  break;
               case 6:
                  this.setObjectState(0, 0, 0, 2, this.state.npcs.standRight[0]);
                  break;
               case 8:
                  this.setObjectState(0, 0, 0, 2, this.state.npcs.standDown[0]);
               }
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Probes 8 units ahead of the player's facing, e.g. facing 4 shifts the player's box 8 to the
    * left, before scanForHit tests it against objects of the given kind and ref; an unknown facing
    * probes in place.
    */
   public int[] findFacedObject(int kind, int ref) {
      int reach = 8;
      int selfMoveX = 0;
      int selfMoveY = 0;
      int selfMoveZ = 0;
      switch(this.state.objects.facings[this.state.objects.getPlayerIndex()]) {
      case 2:
         selfMoveY = -reach;
         break;
      case 4:
         selfMoveX = -reach;
         break;
      case 6:
         selfMoveX = reach;
         break;
      case 8:
         selfMoveY = reach;
      }

      return this.scanForHit(kind, ref, (short)selfMoveX, (short)selfMoveY, (short)selfMoveZ);
   }

   /**
    * Tries each interactTypes entry in order as a kind 2 ref and stores the first one faced;
    * checkConditions matches interactSlot and op 1 uses interactTarget, each clearing it.
    */
   public void linkNearbyTarget() {
      int nCount = this.state.interactTypes.length;

      for(int id = 0; id < nCount; ++id) {
         int[] res = this.findFacedObject(2, this.state.interactTypes[id]);
         if (res[0] == 1) {
            // Slots are stored 1-based, so entry 0 of interactTypes becomes slot 1 and a task's
            // interactSlot must use the same numbering.
            this.state.interactSlot = (byte)(id + 1);
            this.state.interactTarget = (short)res[1];
            break;
         }
      }

   }

   /**
    * Parses text as a decimal int, returning -1 for null or bad text; a real "-1" looks the same
    * to the caller.
    */
   public int parseIntOrDefault(String text) {
      int val = -1;

      try {
         val = Integer.parseInt(text);
      } catch (Exception e) {
      }

      return val;
   }

}
