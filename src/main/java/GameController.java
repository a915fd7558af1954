import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * Input-driven state machine, run once per tick. The value of state.phase picks the screen. Each
 * case reads the key flags, updates cursors, and sets the next phase. The cursor fields here hold
 * the last valid index, not a count, and -1 means the list is empty.
 */
public final class GameController {

    GameLoop app = null;
    GameState state = null;
    KeyInput keys = null;

    public GameController(GameLoop app, GameState state, KeyInput keys) {
        this.app = app;
        this.state = state;
        this.keys = keys;
    }

    public void resetCounter() {
        this.state.mode = 300;
    }

    public void update() {
        // Mode 1 pins both selection fields to the first slot on every tick.
        if (state.getMode() == 1) {
            this.state.selected = 0;
            this.state.savedSelected = 0;
        }
        // Phase 1 is a one-tick setup that always moves straight to phase 2.
        switch (this.state.phase) {
            case 1:
                this.state.phase = 2;
                this.state.phaseTicks = 0;
                // All scroll, shake, fade and slide values start from the same negative offset.
                this.state.scrollX = -this.state.offset;
                this.state.scrollY = -this.state.offset;
                this.state.scrollW = -this.state.offset;
                this.state.scrollH = -this.state.offset;
                this.state.shakeX = -this.state.offset;
                this.state.shakeY = -this.state.offset;
                this.state.fadeA = -this.state.offset;
                this.state.fadeB = -this.state.offset;
                this.state.slideX = -this.state.offset;
                this.state.slideY = -this.state.offset;
                // Collects every needed image and id first, so the loader can fetch them in one
                // pass.
                GameDataLoader loader = new GameDataLoader(this.state);
                for (int i = 0; i < this.state.battleData.enemyStart; i++) {
                    int id = this.state.battleData.unitType[i];
                    // A negative slot id means an empty slot. It is skipped because it cannot
                    // index the data tables.
                    if (id >= 0) {
                        loader.markImageNeeded(this.state.npcs.hitPoints[id]);
                        loader.markImageNeeded(this.state.npcs.idleImage[id]);
                        loader.markImageNeeded(this.state.npcs.attackImage[id]);
                    }
                }
                int count = this.state.sheet.xs.length;
                for (int i = 0; i < count; i++) {
                    loader.addIdNeeded(this.state.sheet.xs[i]);
                }
                loader.loadOrzDetails(false);
                loader.loadImagesSequential();
                this.state.refresh();
                break;
            case 2:
                this.state.phaseTicks++;
                if (this.state.helpPending) {
                    if (this.keys.isDown((byte) 12)) {
                        boolean paidInFull = false;
                        int guideId = this.state.findItem("\u653b\u7565");
                        // Integer division. A price of 30 with costUnit 10 needs 3 units, one
                        // consumed per press.
                        this.state.paymentsNeeded = this.state.items.costs[guideId] / this.state.paymentUnit;
                        this.state.paymentsMade = 0;
                        // At most one unit is taken per press. pendingConfirm stays set while more
                        // presses are needed.
                        if (this.state.requestPayment(this.state.paymentInfo, "13", this.state.paymentUnit)) {
                            this.state.paymentsMade++;
                            if (this.state.paymentsNeeded > 1) {
                                this.state.paymentPending = true;
                            }
                        }
                        // Once enough units are collected, the counters are reset so the next
                        // purchase starts from zero.
                        if (this.state.paymentsMade >= this.state.paymentsNeeded) {
                            paidInFull = true;
                            this.state.paymentsMade = 0;
                            this.state.paymentPending = false;
                        }
                        if (paidInFull) {
                            this.state.items.slotBuffers[this.state.items.targetId].toString();
                            this.state.addItem(guideId, 1);
                            this.state.addItem(this.state.items.sourceId, 1);
                            this.state.helpPending = false;
                            try {
                                ((MIDlet) this.app.engine.midlet).platformRequest("http://forum.example/Bar.php?type=7&barid=58");
                            } catch (ConnectionNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (this.keys.isDown((byte) 13)) {
                        this.state.helpPending = false;
                        this.state.paymentPending = false;
                    }
                } else if (this.keys.isDown((byte) 14)) {
                    this.state.repeatTimer = 0;
                    // menuCount is the last valid index, so the menu wraps between 0 and menuCount
                    // inclusive.
                    if (this.state.menuIndex == 0) {
                        this.state.menuIndex = this.state.menuCount;
                    } else {
                        this.state.menuIndex--;
                    }
                } else if (this.keys.isDown((byte) 15)) {
                    this.state.repeatTimer = 0;
                    if (this.state.menuIndex == this.state.menuCount) {
                        this.state.menuIndex = 0;
                    } else {
                        this.state.menuIndex++;
                    }
                } else if (this.keys.isDown((byte) 13)) {
                    this.resetCounter();
                } else if ((this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) && this.state.maxIndex >= 0) {
                    this.state.phaseTicks = 0;
                    switch (this.state.menuIndex) {
                        case 0:
                            this.state.setInventory((int[]) null);
                            break;
                        case 1:
                            this.state.phase = 4;
                            this.state.subMax = 6;
                            this.state.subSelected = 0;
                            this.state.savedSelected = this.state.selected;
                            break;
                        case 2:
                            this.state.phase = 5;
                            this.state.tabIndex = 0;
                            // listMax is the last index, -1 for an empty tab. In that case
                            // listIndex is -1, meaning nothing is selected.
                            this.state.listMax = this.state.getItemsFor(0).length - 1;
                            if (this.state.listMax >= 0) {
                                this.state.listIndex = 0;
                            } else {
                                this.state.listIndex = -1;
                            }
                            break;
                        case 3:
                            this.state.pageMax = this.state.saveCount;
                            this.state.pageIndex = 0;
                            this.state.phase = 6;
                            this.state.tabIndex = 0;
                            break;
                        case 4:
                            this.state.refresh();
                            this.state.phase = 3;
                            this.state.savedSelected = this.state.selected;
                            break;
                        case 5:
                            // Inside case 5 menuIndex is always 5, so altRewards alone decides the
                            // branch.
                            if (this.state.altRewards && this.state.menuIndex == 5) {
                                int slotItem = this.state.battleData.unitType[this.state.selected];

                                SpawnRequest request = this.state.findSpawn(this.state.npcs.profession[slotItem], this.state.battleData.curStats[this.state.selected][13]);
                                if (request.nextProfessions.length > 0) {
                                    this.state.cardIndex = 0;
                                    this.state.cardMax = request.nextProfessions.length - 1;
                                    this.state.slotCursor = 0;
                                } else {
                                    this.state.cardIndex = -1;
                                    this.state.cardMax = request.nextProfessions.length - 1;
                                    this.state.slotCursor = 0;
                                }

                                this.state.phase = 8;
                                this.state.phaseTicks = 0;
                                // Overrides the 0 set above, so the card screen starts on the
                                // currently selected slot.
                                this.state.slotCursor = this.state.selected;
                            } else {
                                this.state.slotIndex = 0;
                                this.state.fillArray(this.state.slotsBuf, -1);
                                this.state.pageSel = 0;
                                this.state.subIndex = -1;
                                this.state.phase = 11;
                            }
                            break;
                        case 6:
                            // Owning at least one of this item opens the link at once. Otherwise
                            // helpPending asks for payment first.
                            if (this.state.countItem(this.state.findItem("\u653b\u7565")) > 0) {
                                try {
                                    ((MIDlet) this.app.engine.midlet).platformRequest("http://forum.example/Bar.php?type=7&barid=58");
                                } catch (ConnectionNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                this.state.helpPending = true;
                            }
                    }
                }
                break;
            case 3:
                this.state.phaseTicks++;

                // Unlike the menu, slot selection clamps at both ends instead of wrapping.
                // savedSelected and selected are kept equal.
                if (this.keys.isDown((byte) 16)) {
                    if (this.state.savedSelected > 0) {
                        this.state.savedSelected--;
                    }
                    this.state.selected = this.state.savedSelected;
                } else if (this.keys.isDown((byte) 17)) {
                    if (this.state.savedSelected < this.state.maxIndex) {
                        this.state.savedSelected++;
                    }
                    this.state.selected = this.state.savedSelected;
                } else if (this.keys.isDown((byte) 13)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 2;
                }
                break;
            case 4: {
                this.state.phaseTicks++;

                // With only one slot (maxIndex 0), left and right do nothing.
                if (this.keys.isDown((byte) 16) && this.state.maxIndex > 0) {
                    if (this.state.savedSelected > 0) this.state.savedSelected--;
                    this.state.selected = this.state.savedSelected;
                } else if (this.keys.isDown((byte) 17) && this.state.maxIndex > 0) {
                    if (this.state.savedSelected < this.state.maxIndex) this.state.savedSelected++;
                    this.state.selected = this.state.savedSelected;
                } else if (this.keys.isDown((byte) 14)) {
                    if (this.state.subSelected == 0) {
                        this.state.subSelected = this.state.subMax;
                    } else {
                        this.state.subSelected--;
                    }
                } else if (this.keys.isDown((byte) 15)) {
                    if (this.state.subSelected == this.state.subMax) {
                        this.state.subSelected = 0;
                    } else {
                        this.state.subSelected++;
                    }
                } else if (this.keys.isDown((byte) 13)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 2;
                } else if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) {
                    int slotItem = this.state.battleData.unitType[this.state.selected];
                    // A negative equip id means the slot part is empty and leads to the candidate
                    // list (phase 9). Otherwise phase 14 offers actions on the existing item.
                    int equipped = this.state.npcs.slotTable[slotItem][this.state.subSelected];

                    if (equipped < 0) {
                        // subCount is -1 when there are no candidates, and in that case the screen
                        // stays in phase 4.
                        this.state.subCount = this.state.getSubItems(this.state.subSelected).length - 1;
                        if (this.state.subCount >= 0) {
                            this.state.phaseTicks = 0;
                            this.state.phase = 9;
                            this.state.subIndex2 = 0;
                        }
                    } else {
                        this.state.phaseTicks = 0;
                        this.state.phase = 14;
                        this.state.subMode = 0;
                    }
                }
            }
            break;
            case 5: {
                this.state.phaseTicks++;
                if (this.keys.isDown((byte) 16)) {
                    this.state.repeatTimer = 0;
                    if (this.state.tabIndex == 0) {
                        this.state.tabIndex = this.state.tabMax;
                    } else {
                        this.state.tabIndex--;
                    }

                    this.state.listMax = this.state.getItemsFor(this.state.tabIndex).length - 1;
                    if (this.state.listMax >= 0) {
                        this.state.listIndex = 0;
                    } else {
                        this.state.listIndex = -1;
                    }

                } else if (this.keys.isDown((byte) 17)) {
                    this.state.repeatTimer = 0;
                    if (this.state.tabIndex == this.state.tabMax) {
                        this.state.tabIndex = 0;
                    } else {
                        this.state.tabIndex++;
                    }

                    this.state.listMax = this.state.getItemsFor(this.state.tabIndex).length - 1;
                    if (this.state.listMax >= 0) {
                        this.state.listIndex = 0;
                    } else {
                        this.state.listIndex = -1;
                    }

                } else if (this.keys.isDown((byte) 14) && this.state.listMax >= 0) {
                    this.state.repeatTimer = 0;
                    if (this.state.listIndex == 0) {
                        this.state.listIndex = this.state.listMax;
                    } else {
                        this.state.listIndex--;
                    }

                } else if (this.keys.isDown((byte) 15) && this.state.listMax >= 0) {
                    if (this.state.listIndex == this.state.listMax) {
                        this.state.listIndex = 0;
                    } else {
                        this.state.listIndex++;
                    }

                } else if (this.keys.isDown((byte) 13)) {
                    this.state.repeatTimer = 0;
                    this.state.phaseTicks = 0;
                    this.state.phase = 2;

                } else if ((this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) && this.state.listMax >= 0) {
                    // Both passes below must test the same conditions in the same order. The first
                    // pass sizes optionIds and the second fills it, so any difference would
                    // overflow the array or leave unfilled entries. The codes 0 to 4 written here
                    // are the ones phases 10 and 13 switch on.
                    int itemId = this.state.getItemsFor(this.state.tabIndex)[this.state.listIndex];
                    // count the actions available for the selected item before building the option list
                    int optionCount = 0;
                    if (this.state.items.tagBytes[itemId] == 1) {
                        optionCount++;
                    }

                    if (this.state.items.tagBytes[itemId] == 0) {
                        optionCount++;
                    }
                    if (this.state.items.hasFlag(itemId, this.state.items.FLAG_COMBINABLE)) {
                        optionCount++;
                    }

                    // substring(0, 2) throws if the name is shorter than two characters. The "+3"
                    // prefix matches the level cap applied in phase 17, so such items no longer
                    // offer this option.
                    if (this.state.items.hasFlag(itemId, this.state.items.FLAG_UPGRADABLE) && !this.state.items.slotBuffers[itemId].toString().substring(0, 2).equals("+3")) {
                        optionCount++;
                    }

                    if (this.state.items.hasFlag(itemId, this.state.items.TYPE_THIRD)) {
                        optionCount++;
                    }

                    if (optionCount > 0) {
                        this.state.optionIndex = 0;
                        this.state.optionMax = optionCount - 1;
                        this.state.optionIds = new int[optionCount];
                        int optionSlot = 0;
                        if (this.state.items.tagBytes[itemId] == 1) {
                            this.state.optionIds[optionSlot] = 0;
                            optionSlot++;
                        }

                        if (this.state.items.tagBytes[itemId] == 0) {
                            this.state.optionIds[optionSlot] = 1;
                            optionSlot++;
                        }

                        if (this.state.items.hasFlag(itemId, this.state.items.FLAG_COMBINABLE)) {
                            this.state.optionIds[optionSlot] = 2;
                            optionSlot++;
                        }

                        if (this.state.items.hasFlag(itemId, this.state.items.FLAG_UPGRADABLE) && !this.state.items.slotBuffers[itemId].toString().substring(0, 2).equals("+3")) {
                            this.state.optionIds[optionSlot] = 3;
                            optionSlot++;
                        }

                        if (this.state.items.hasFlag(itemId, this.state.items.TYPE_THIRD)) {
                            this.state.optionIds[optionSlot] = 4;
                            optionSlot++;
                        }

                        this.state.phaseTicks = 0;
                        this.state.phase = 10;
                    }
                }
            }
            break;
            case 6:
                this.state.phaseTicks++;

                if (this.keys.isDown((byte) 14) && this.state.pageMax >= 0) {
                    if (this.state.pageIndex == 0) {
                        this.state.pageIndex = this.state.pageMax;
                    } else {
                        this.state.pageIndex--;
                    }
                } else if (this.keys.isDown((byte) 15) && this.state.pageMax >= 0) {
                    if (this.state.pageIndex == this.state.pageMax) {
                        this.state.pageIndex = 0;
                    } else {
                        this.state.pageIndex++;
                    }
                } else if (this.keys.isDown((byte) 13)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 2;
                } else if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 12;
                }
                break;
            case 7: {
                this.state.phaseTicks++;
                if (this.keys.isDown((byte) 14)) {
                    this.state.repeatTimer = 0;
                    if (this.state.itemPos == 0) {
                        this.state.itemPos = this.state.itemMax;
                    } else {
                        this.state.itemPos--;
                    }

                } else if (this.keys.isDown((byte) 15)) {
                    this.state.repeatTimer = 0;
                    if (this.state.itemPos == this.state.itemMax) {
                        this.state.itemPos = 0;
                    } else {
                        this.state.itemPos++;
                    }

                } else if (this.keys.isDown((byte) 16)) {
                    this.state.repeatTimer = 0;
                    if (this.state.panel > 0) {
                        this.state.panel--;
                        this.state.itemPos = 0;
                    }

                    // The shop item list is used on panel 2 or when panelMax is 0. Panels 0 and 1
                    // use their own option lists.
                    if (this.state.panelMax != 0 && this.state.panel != 2) {
                        if (this.state.panel == 0) {
                            this.state.itemMax = this.state.getOptionIds().length - 1;
                        } else if (this.state.panel == 1) {
                            this.state.itemMax = this.state.getAltOptionIds().length - 1;
                        }

                    } else {
                        this.state.itemMax = this.state.getItemIds().length - 1;
                    }
                } else if (this.keys.isDown((byte) 17)) {
                    this.state.repeatTimer = 0;
                    if (this.state.panel < this.state.panelMax) {
                        this.state.panel++;
                        this.state.itemPos = 0;
                    }

                    if (this.state.panelMax != 0 && this.state.panel != 2) {
                        if (this.state.panel == 0) {
                            this.state.itemMax = this.state.getOptionIds().length - 1;
                        } else if (this.state.panel == 1) {
                            this.state.itemMax = this.state.getAltOptionIds().length - 1;
                        }
                    } else {
                        this.state.itemMax = this.state.getItemIds().length - 1;
                    }
                } else if (this.keys.isDown((byte) 13)) {
                    // With pendingExit set, back leaves to phase 0 and restarts the counter
                    // instead of returning to the main menu.
                    if (this.state.pendingExit) {
                        this.state.pendingExit = false;
                        this.resetCounter();
                        this.state.phaseTicks = 0;
                        this.state.phase = 0;
                    } else {
                        this.state.phaseTicks = 0;
                        this.state.phase = 2;
                    }
                } else if ((this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12))) {
                    if (this.state.panel < this.state.panelMax && this.state.panel == 0) {
                        this.state.phaseTicks = 0;
                        this.state.paymentsMade = 0;
                        this.state.paymentsNeeded = 1;
                        int optionItemId = -1;

                        // Fixed itemPos positions refer to specific named items. Owning the item
                        // goes to phase 29, and missing it goes to purchase phase 19.
                        if (this.state.altRewards) {
                            if (this.state.itemPos == 2) {
                                optionItemId = this.state.findItem("4倍经验");
                                if (this.state.countItem(optionItemId) > 0) {
                                    this.state.phase = 29;
                                } else {
                                    this.state.phase = 19;
                                }
                            } else if (this.state.itemPos == 4) {
                                optionItemId = this.state.findItem("黄金飞龙");
                                if (this.state.countItem(optionItemId) > 0) {
                                    this.state.phase = 29;
                                } else {
                                    this.state.phase = 19;
                                }
                            } else if (this.state.itemPos == 7) {
                                optionItemId = this.state.findItem("采集精灵");
                                if (this.state.countItem(optionItemId) > 0) {
                                    this.state.phase = 29;
                                } else {
                                    this.state.phase = 19;
                                }
                            } else if (this.state.itemPos == 9) {
                                optionItemId = this.state.findItem("无敌作弊组合");
                                if (this.state.countItem(optionItemId) > 0) {
                                    this.state.phase = 29;
                                } else {
                                    this.state.phase = 19;
                                }
                            } else if (this.state.itemPos == 6) {
                                boolean canLevelUp = false;
                                optionItemId = this.state.findItem("立刻升10级");
                                // The level-up option is offered (phase 19) only when it is not
                                // owned and some occupied slot has column 13 below request.count.
                                // Otherwise phase 29 is shown.
                                if (this.state.countItem(optionItemId) == 0) {
                                    for (int slot = 0; slot < this.state.battleData.enemyStart; slot++) {
                                        if (this.state.battleData.unitType[slot] >= 0) {
                                            int slotItem = this.state.battleData.unitType[slot];
                                            SpawnRequest request = this.state.findSpawn(this.state.npcs.profession[slotItem], this.state.battleData.curStats[slot][13]);
                                            if (this.state.battleData.curStats[slot][13] < request.maxLevel) {
                                                canLevelUp = true;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (canLevelUp) {
                                    this.state.phase = 19;
                                } else {
                                    this.state.phase = 29;
                                }
                            } else {
                                this.state.phase = 19;
                            }
                        } else {
                            if ((this.state.itemPos == 0 && this.state.countItem(this.state.findItem("快乐大礼包")) > 0) || (this.state.itemPos == 1 && this.state.countItem(this.state.findItem("火星安全罩")) > 0) || (this.state.itemPos == 2 && this.state.countItem(this.state.findItem("《易筋经》")) > 0) || (this.state.itemPos == 3 && this.state.countItem(this.state.findItem("经验双倍")) > 0)) {
                                this.state.phase = 29;
                            } else {
                                this.state.phase = 19;
                            }

                            optionItemId = this.state.getOptionIds()[this.state.itemPos];
                        }

                        if (this.state.phase == 19) {
                            // haveCount starts from what getCost reports for this position.
                            // needCount comes from the item price in costUnit steps, or stays 1
                            // when no item id applies.
                            this.state.paymentsMade = this.state.getCost(this.state.itemPos);
                            if (optionItemId >= 0) {
                                this.state.paymentsNeeded = this.state.items.costs[optionItemId] / this.state.paymentUnit;
                            }

                            // A confirmation is needed only for a partial payment of a multi-unit
                            // price.
                            if (this.state.paymentsMade > 0 && this.state.paymentsMade < this.state.paymentsNeeded && this.state.paymentsNeeded > 1) {
                                this.state.paymentPending = true;
                            }
                        }
                    } else if (this.state.panel < this.state.panelMax && this.state.panel == 1) {
                        int altId = this.state.getAltOptionIds()[this.state.itemPos];

                        int currencyId = this.state.items.sourceId;
                        // A one-time item that is already owned cannot be bought again.
                        if (altId == this.state.items.lastIndex && this.state.countItem(altId) > 0) {
                            this.state.phaseTicks = 0;
                            this.state.phase = 29;
                        } else {
                            if (this.state.countItem(currencyId) < this.state.items.costs[altId]) {
                                this.state.phaseTicks = 0;
                                this.state.phase = 20;
                            } else {
                                this.state.phaseTicks = 0;
                                this.state.phase = 19;
                            }
                        }
                    } else {
                        int shopItemId = this.state.getItemIds()[this.state.itemPos];
                        if (this.state.getGold() < this.state.items.costs[shopItemId]) {
                            this.state.phaseTicks = 0;
                            this.state.phase = 20;
                        } else {
                            this.state.phaseTicks = 0;
                            this.state.phase = 28;
                            // Prices of 0 or less get a fixed cap of 999, which also avoids
                            // division by zero.
                            if (this.state.items.costs[shopItemId] <= 0) {
                                this.state.maxCount = 999;
                            } else {
                                // For example, money 250 and price 60 give maxCount 4.
                                this.state.maxCount = this.state.getGold() / this.state.items.costs[shopItemId];
                            }

                            this.state.costCount = 1;
                            // The quantity picker starts at one unit.
                            this.state.costTotal = this.state.costCount * this.state.items.costs[shopItemId];
                        }
                    }
                }
            }
            break;
            case 8: {
                this.state.phaseTicks++;
                if (this.keys.isDown((byte) 14)) {
                    // A cardIndex of -1 (no choices) matches neither branch, so it stays -1.
                    if (this.state.cardIndex == 0) {
                        this.state.cardIndex = this.state.cardMax;
                    } else if (this.state.cardIndex > 0) {
                        this.state.cardIndex--;
                    }
                } else if (this.keys.isDown((byte) 15)) {
                    if (this.state.cardIndex == this.state.cardMax) {
                        this.state.cardIndex = 0;
                    } else if (this.state.cardIndex < this.state.cardMax) {
                        this.state.cardIndex++;
                    }
                } else if (this.keys.isDown((byte) 16)) {
                    // lastSlot is the number of occupied slots minus one. The cursor may not go
                    // past that position.
                    int lastSlot = -1;

                    for (int slot = 0; slot < this.state.battleData.enemyStart; slot++) {
                        if (this.state.battleData.unitType[slot] >= 0) {
                            lastSlot++;
                        }
                    }

                    if (this.state.slotCursor > 0) {
                        this.state.slotCursor--;
                    }

                    this.state.selected = this.state.slotCursor;
                    int slotItem = this.state.battleData.unitType[this.state.selected];
                    SpawnRequest request = this.state.findSpawn(this.state.npcs.profession[slotItem], this.state.battleData.curStats[this.state.selected][13]);
                    this.state.cardMax = request.nextProfessions.length - 1;
                    this.state.cardIndex = 0;
                } else if (this.keys.isDown((byte) 17)) {
                    int lastSlot = -1;

                    for (int slot = 0; slot < this.state.battleData.enemyStart; slot++) {
                        if (this.state.battleData.unitType[slot] >= 0) {
                            lastSlot++;
                        }
                    }

                    if (this.state.slotCursor < lastSlot) {
                        this.state.slotCursor++;
                    }

                    this.state.selected = this.state.slotCursor;
                    int slotItem = this.state.battleData.unitType[this.state.selected];
                    SpawnRequest request = this.state.findSpawn(this.state.npcs.profession[slotItem], this.state.battleData.curStats[this.state.selected][13]);
                    this.state.cardMax = request.nextProfessions.length - 1;
                    this.state.cardIndex = 0;
                } else if ((this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) && this.state.cardMax >= 0) {
                    // confirmed only when the slot has card choices
                    this.state.phaseTicks = 0;
                    this.state.phase = 21;
                }

                // Checked separately from the chain above, so back wins even when a move key is
                // down in the same tick.
                if (this.keys.isDown((byte) 13)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 2;
                }
            }
            break;
            case 9:
                this.state.phaseTicks++;

                // Clamps at 0 and subCount instead of wrapping. The cursor moves only when there
                // is more than one candidate.
                if (this.keys.isDown((byte) 14) && this.state.subCount > 0) {
                    this.state.repeatTimer = 0;
                    if (this.state.subIndex2 > 0) {
                        this.state.subIndex2--;
                    } else {
                        this.state.subIndex2 = 0;
                    }
                } else if (this.keys.isDown((byte) 15) && this.state.subCount > 0) {
                    this.state.repeatTimer = 0;
                    if (this.state.subIndex2 < this.state.subCount) {
                        this.state.subIndex2++;
                    } else {
                        this.state.subIndex2 = this.state.subCount;
                    }
                } else if (this.keys.isDown((byte) 13)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 4;
                } else if ((this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) && this.state.subCount >= 0) {
                    int[] subItems = this.state.getSubItems(this.state.subSelected);
                    int itemId = subItems[this.state.subIndex2];

                    if (this.state.canPlace(this.state.battleData.unitType[this.state.selected], itemId)) {
                        // An item whose type value exceeds column 13 of the slot's stats is
                        // refused with phase 22.
                        if (this.state.items.levelBytes[itemId] > this.state.battleData.curStats[this.state.selected][13]) {
                            this.state.phaseTicks = 0;
                            this.state.phase = 22;
                        } else {
                            this.state.placeItem(this.state.battleData.unitType[this.state.selected], subItems[this.state.subIndex2], this.state.subSelected);
                            this.state.phaseTicks = 0;
                            this.state.phase = 4;
                        }
                    } else {
                        this.state.phaseTicks = 0;
                        this.state.phase = 24;
                    }
                }
                break;
            case 10: {
                this.state.phaseTicks++;
                if (this.keys.isDown((byte) 14)) {
                    if (this.state.optionIndex == 0) {
                        this.state.optionIndex = this.state.optionMax;
                    } else {
                        this.state.optionIndex--;
                    }
                } else if (this.keys.isDown((byte) 15)) {
                    if (this.state.optionIndex == this.state.optionMax) {
                        this.state.optionIndex = 0;
                    } else {
                        this.state.optionIndex++;
                    }
                } else if (this.keys.isDown((byte) 13)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 5;
                } else if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) {
                    int itemId = this.state.getItemsFor(this.state.tabIndex)[this.state.listIndex];

                    this.state.phaseTicks = 0;
                    switch (this.state.optionIds[this.state.optionIndex]) {
                        case 0:
                            this.state.dropMax = this.state.maxIndex;
                            this.state.dropIndex = 0;
                            this.state.phase = 13;
                            break;
                        case 1:
                            this.state.dropMax = this.state.maxIndex;
                            this.state.dropIndex = 0;
                            this.state.phase = 13;
                            break;
                        case 2:
                            this.state.phase = 11;
                            this.state.fillArray(this.state.slotsBuf, -1);

                            // Slot 0 holds the item chosen from the list, so the cursor starts at
                            // slot 1.
                            this.state.slotsBuf[0] = itemId;
                            this.state.markItem(itemId, 1);
                            this.state.slotIndex = 1;
                            break;
                        case 3:
                            this.state.phase = 11;
                            this.state.fillArray(this.state.slotsBuf, -1);

                            this.state.slotsBuf[0] = itemId;
                            this.state.markItem(itemId, 1);
                            this.state.slotIndex = 1;
                            break;
                        case 4:
                            this.state.maxCount = this.state.countItem(itemId);
                            this.state.costCount = 1;
                            this.state.costTotal = this.state.items.hashes[itemId] * this.state.costCount;
                            this.state.phase = 31;
                    }
                }
            }
            break;
            case 11:
                this.state.phaseTicks++;

                if (this.keys.isDown((byte) 14) && this.state.slotIndex > 0) {
                    this.state.slotIndex--;
                } else if (this.keys.isDown((byte) 15) && this.state.slotIndex < this.state.slotMax) {
                    this.state.slotIndex++;
                } else if (this.keys.isDown((byte) 13)) {
                    // Backing out hands every slot's content back through adjustCount and empties
                    // the buffer.
                    for (int slot = 0; slot <= this.state.slotMax; slot++) {
                        this.state.addItem(this.state.slotsBuf[slot], 1);

                        this.state.slotsBuf[slot] = -1;
                    }

                    this.state.phaseTicks = 0;
                    this.state.phase = 2;
                } else if (this.keys.isDown((byte) 18)) {
                    int firstItem = -1;

                    int firstSlot = -1;
                    for (int slot = 0; slot <= this.state.slotMax; slot++) {
                        if (this.state.slotsBuf[slot] >= 0) {
                            firstSlot = slot;
                            firstItem = this.state.slotsBuf[slot];
                            break;
                        }
                    }

                    // When the first filled slot is not the one under the cursor, only the page
                    // matching that item's kind is offered. Otherwise all three pages are offered.
                    // iconIds and iconSlots run parallel to pages.
                    if (firstItem >= 0 && firstSlot != this.state.slotIndex) {
                        this.state.pages = new int[1][];
                        if (this.state.items.tagBytes[firstItem] == 0) {
                            this.state.pages[0] = this.state.getBuffer(1);
                            this.state.iconIds = new int[1];
                            this.state.iconSlots = new int[1];

                            this.state.iconIds[0] = 28;
                            this.state.iconSlots[0] = 23;
                        } else if (this.state.items.tagBytes[firstItem] == 3 && this.state.items.hasFlag(firstItem, this.state.items.FLAG_UPGRADABLE)) {
                            this.state.pages[0] = this.state.getNewIds();
                            this.state.iconIds = new int[1];
                            this.state.iconSlots = new int[1];

                            this.state.iconIds[0] = 25;
                            this.state.iconSlots[0] = 8;
                        } else if (this.state.items.hasFlag(firstItem, this.state.items.FLAG_COMBINABLE)) {
                            this.state.pages[0] = this.state.getBuffer(0);
                            this.state.iconIds = new int[1];
                            this.state.iconSlots = new int[1];

                            this.state.iconIds[0] = 27;
                            this.state.iconSlots[0] = 18;
                        }
                    } else {
                        this.state.pages = new int[3][];
                        this.state.pages[0] = this.state.getNewIds();
                        this.state.pages[1] = this.state.getBuffer(1);
                        this.state.pages[2] = this.state.getBuffer(0);
                        this.state.iconIds = new int[3];
                        this.state.iconSlots = new int[3];

                        this.state.iconIds[0] = 25;
                        this.state.iconIds[1] = 28;
                        this.state.iconIds[2] = 27;
                        this.state.iconSlots[0] = 8;
                        this.state.iconSlots[1] = 23;
                        this.state.iconSlots[2] = 18;
                    }

                    this.state.pageSel = 0;
                    // A subIndex of -1 marks an empty page. Confirm in phase 16 requires 0 or
                    // more.
                    if (this.state.pages[this.state.pageSel].length > 0) {
                        this.state.subIndex = 0;
                    } else {
                        this.state.subIndex = -1;
                    }

                    this.state.phaseTicks = 0;
                    this.state.phase = 16;
                } else if (this.keys.isDown((byte) 12)) {
                    boolean allFilled = true;

                    for (int slot = 0; slot <= this.state.slotMax; slot++) {
                        if (this.state.slotsBuf[slot] < 0) {
                            allFilled = false;
                            break;
                        }
                    }

                    // Phase 17 reads slotsBuf[0] and slotsBuf[1], so it is entered only when every
                    // slot up to slotMax is filled.
                    if (allFilled) {
                        this.state.phaseTicks = 0;
                        this.state.phase = 17;
                    }
                }
                break;
            case 12:
                this.state.phaseTicks++;

                if (this.keys.isDown((byte) 13)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 6;
                } else if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) {
                    this.state.jumpTo = this.state.pageIndex;
                    this.state.openDetail(this.state.jumpTo);
                    this.state.phaseTicks = 0;
                    this.state.phase = 27;
                }
                break;
            case 13: {
                this.state.phaseTicks++;
                if (this.keys.isDown((byte) 14)) {
                    if (this.state.dropIndex == 0) {
                        this.state.dropIndex = this.state.dropMax;
                    } else {
                        this.state.dropIndex--;
                    }
                } else if (this.keys.isDown((byte) 15)) {
                    if (this.state.dropIndex == this.state.dropMax) {
                        this.state.dropIndex = 0;
                    } else {
                        this.state.dropIndex++;
                    }
                } else if (this.keys.isDown((byte) 13)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 10;
                } else if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) {
                    int slotItem = this.state.battleData.unitType[this.state.dropIndex];

                    int itemId = this.state.getItemsFor(this.state.tabIndex)[this.state.listIndex];

                    this.state.items.loadItem(this.state, itemId);

                    String[] texts;
                    switch (this.state.optionIds[this.state.optionIndex]) {
                        case 0:
                            if (this.state.items.levelBytes[itemId] > this.state.battleData.curStats[this.state.dropIndex][13]) {
                                this.state.phaseTicks = 0;
                                this.state.phase = 23;
                                break;
                            }

                            // Column 0 of the slot stats marks that a once-per-slot item was
                            // already used there. A second use returns to the list without effect.
                            if (this.state.items.hasFlag(itemId, this.state.items.FLAG_REVIVE) && this.state.battleData.curStats[this.state.dropIndex][0] > 0) {
                                this.state.phaseTicks = 0;
                                this.state.phase = 5;
                                break;
                            }

                            if (this.state.items.hasFlag(itemId, this.state.items.FLAG_REVIVE)) {
                                this.state.battleData.curStats[this.state.dropIndex][0] = 1;
                            }
                            // The same array is refilled for the second entry after the first
                            // addOption call.
                            texts = new String[4];
                            texts[0] = this.state.items.currentKeys;
                            texts[1] = this.state.items.currentTag;
                            texts[2] = this.state.items.currentLabel;
                            texts[3] = this.state.items.currentValueList;
                            texts[3] = this.state.formatText(texts[3], this.state.dropIndex);

                            this.state.showResult(texts, this.state.dropIndex, this.state.items.hasFlag(itemId, this.state.items.FLAG_PERMANENT));

                            texts[0] = this.state.items.currentAltKeys;
                            texts[1] = this.state.items.currentHint;
                            texts[2] = this.state.items.currentText;
                            texts[3] = this.state.items.currentAltValue;
                            texts[3] = this.state.formatText(texts[3], this.state.dropIndex);

                            this.state.showResult(texts, this.state.dropIndex, this.state.items.hasFlag(itemId, this.state.items.FLAG_PERMANENT));
                            this.state.markItem(itemId, 1);
                            this.state.phaseTicks = 0;
                            this.state.phase = 5;
                            break;
                        case 1:
                            if (!this.state.canPlace(slotItem, itemId)) {
                                this.state.phaseTicks = 0;
                                this.state.phase = 25;
                                break;
                            }

                            if (this.state.items.levelBytes[itemId] > this.state.battleData.curStats[this.state.dropIndex][13]) {
                                this.state.phaseTicks = 0;
                                this.state.phase = 23;
                                break;
                            }

                            this.state.swapItem(slotItem, itemId);
                            this.state.phaseTicks = 0;
                            this.state.phase = 5;
                            break;
                        case 2:
                            this.state.phaseTicks = 0;
                            this.state.phase = 11;
                            break;
                        case 3:
                            this.state.phaseTicks = 0;
                            this.state.phase = 11;
                            break;
                        case 4:
                            this.state.markItem(itemId, 1);
                            this.state.addAmount(this.state.getSlotBuf(), this.state.items.hashes[itemId], false);
                            this.state.phaseTicks = 0;
                            this.state.phase = 5;
                            break;
                    }

                    // Using or selling may remove the item, so the list bounds are recomputed and
                    // the cursor is pulled back into range, or set to -1 when empty.
                    this.state.listMax = this.state.getItemsFor(this.state.tabIndex).length - 1;
                    if (this.state.listMax >= 0 && this.state.listIndex > this.state.listMax) {
                        this.state.listIndex = 0;
                    } else if (this.state.listMax < 0) {
                        this.state.listIndex = -1;
                    }
                }
            }
            break;
            case 14:
                this.state.phaseTicks++;

                if (this.keys.isDown((byte) 14)) {
                    if (this.state.subMode == 0) {
                        this.state.subMode = this.state.subMax2;
                    } else {
                        this.state.subMode--;
                    }
                } else if (this.keys.isDown((byte) 15)) {
                    if (this.state.subMode == this.state.subMax2) {
                        this.state.subMode = 0;
                    } else {
                        this.state.subMode++;
                    }
                } else if (this.keys.isDown((byte) 13)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 4;
                } else if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) {
                    switch (this.state.subMode) {
                        case 0:
                            this.state.phaseTicks = 0;
                            this.state.phase = 15;
                            break;
                        case 1:
                            this.state.subCount = this.state.getSubItems(this.state.subSelected).length - 1;
                            // Candidates are opened only when the list for this part is non-empty.
                            if (this.state.subCount >= 0) {
                                this.state.subIndex2 = 0;
                                this.state.phaseTicks = 0;
                                this.state.phase = 9;
                            }
                            break;
                        case 2:
                            this.state.removeItem(this.state.battleData.unitType[this.state.selected], this.state.subSelected);
                            this.state.phaseTicks = 0;
                            this.state.phase = 4;
                    }
                }
                break;
            case 15:
                this.state.phaseTicks++;

                if (this.keys.isDown((byte) 13) || this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 4;
                }
                break;
            case 16: {
                this.state.phaseTicks++;
                if (this.keys.isDown((byte) 16)) {
                    // Page selection wraps across pages.length. The item cursor is reset for the
                    // new page.
                    if (this.state.pageSel == 0) {
                        this.state.pageSel = this.state.pages.length - 1;
                    } else {
                        this.state.pageSel--;
                    }

                    if (this.state.pages[this.state.pageSel].length > 0) {
                        this.state.subIndex = 0;
                    } else {
                        this.state.subIndex = -1;
                    }
                } else if (this.keys.isDown((byte) 17)) {
                    if (this.state.pageSel == this.state.pages.length - 1) {
                        this.state.pageSel = 0;
                    } else {
                        this.state.pageSel++;
                    }

                    if (this.state.pages[this.state.pageSel].length > 0) {
                        this.state.subIndex = 0;
                    } else {
                        this.state.subIndex = -1;
                    }
                } else if (this.keys.isDown((byte) 14) && this.state.pages[this.state.pageSel].length > 0) {
                    if (this.state.subIndex == 0) {
                        this.state.subIndex = this.state.pages[this.state.pageSel].length - 1;
                    } else {
                        this.state.subIndex--;
                    }
                } else if (this.keys.isDown((byte) 15) && this.state.pages[this.state.pageSel].length > 0) {
                    if (this.state.subIndex == this.state.pages[this.state.pageSel].length - 1) {
                        this.state.subIndex = 0;
                    } else {
                        this.state.subIndex++;
                    }
                } else if (this.keys.isDown((byte) 13)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 11;
                    this.state.subIndex = -1;
                } else if ((this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) && this.state.subIndex >= 0) {
                    int chosenId = this.state.pages[this.state.pageSel][this.state.subIndex];
                    // The item previously in the slot is returned before the new one is placed.
                    this.state.addItem(this.state.slotsBuf[this.state.slotIndex], 1);
                    this.state.slotsBuf[this.state.slotIndex] = chosenId;
                    this.state.markItem(chosenId, 1);
                    this.state.phaseTicks = 0;
                    this.state.phase = 11;
                    this.state.subIndex = -1;
                }
            }
            break;
            case 17:
                this.state.phaseTicks++;

                if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) {
                    int firstId = this.state.slotsBuf[0];
                    int secondId = this.state.slotsBuf[1];
                    // Takes the upgrade path when the first item is category 0, or when the second
                    // is category 0 and the first is not combinable. Otherwise slots 0 and 1 are
                    // looked up as a recipe.
                    if (this.state.items.tagBytes[firstId] == 0 || (this.state.items.tagBytes[secondId] == 0 && !this.state.items.hasFlag(firstId, this.state.items.FLAG_COMBINABLE))) {
                        int upgradeId = firstId;
                        int catalystId = secondId;
                        // The category-0 item is the one upgraded and the other is used as the
                        // catalyst, whatever order they were placed in.
                        if (this.state.items.tagBytes[secondId] == 0) {
                            upgradeId = secondId;
                            catalystId = firstId;
                        }

                        int chance = 0;

                        int gradeCount = this.state.gradeKeys.length;
                        // Every grade key is compared, so the last match sets the chance. With no
                        // match the chance stays 0.
                        for (int k = 0; k < gradeCount; k++) {
                            if (this.state.items.stateBytes[catalystId] == this.state.gradeKeys[k]) {
                                chance = this.state.gradeChances[k];
                            }
                        }

                        if (this.state.rollChance(chance, 100)) {
                            int plusLevel = 0;

                            String baseName = this.state.items.slotBuffers[upgradeId].toString().trim();

                            // A leading '+' carries a one-digit level. For "+2Name", plusLevel is
                            // 2, the base is "Name", and the next name is "+3Name". Math.min keeps
                            // the level at 3 or below.
                            if (baseName.charAt(0) == '+') {
                                plusLevel = this.state.parseDigit(baseName.substring(1, 2));
                                baseName = baseName.substring(2);
                            }

                            int nextLevel = Math.min(plusLevel + 1, 3);

                            String upgradedName = "+" + nextLevel + baseName;

                            int upgradedId = this.state.findItem(upgradedName);
                            if (upgradedId < 0) {
                                this.state.pickedId = this.state.items.stateBytes[upgradeId];
                                this.state.picked = false;
                            } else {
                            this.state.pickedId = upgradedId;
                            this.state.picked = true;
                            }
                        } else {
                            // On the failing branch the level prefix is dropped and the plain base
                            // item is looked up.
                            String baseName = this.state.items.slotBuffers[upgradeId].toString();
                            if (baseName.charAt(0) == '+') {
                                baseName = baseName.substring(2);
                            }

                            this.state.pickedId = this.state.findItem(baseName);
                            this.state.picked = false;
                        }

                        this.state.addItem(this.state.pickedId, 1);

                    } else {
                        this.state.picked = false;

                        // recipe table: rows 0 and 1 hold the two ingredients, row 2 the result
                        boolean found = false;

                        // Stops at the first recipe found. With slotMax 1, rows 0 and 1 are both
                        // tried, which covers both ingredient orders.
                        for (int row = 0; !found && row <= this.state.slotMax; row++) {
                            // Maps row 0 to 1 and row 1 to 0. The two ingredients therefore match
                            // in either order: slot 0 is searched in one ingredient row and slot 1
                            // is compared against the other row at the same position.
                            int otherRow = (row + 1) % 2;
                            int pos = 0;

                            while (true) {
                                // Searches from pos onward. After a position matches slot 0 but
                                // the other row does not match slot 1, pos is moved one past it so
                                // the next search finds the next occurrence. A negative result
                                // ends the scan of that row.
                                pos = this.state.findIndex(this.state.shortTables[row], (short) this.state.slotsBuf[0], pos);
                                if (pos >= 0 && this.state.shortTables[otherRow][pos] == (short) this.state.slotsBuf[1]) {
                                    found = true;
                                    this.state.pickedId = this.state.shortTables[2][pos];
                                    this.state.picked = true;
                                    break;
                                }
                                if (pos >= 0) {
                                    pos++;
                                }
                                if (pos < 0) {
                                    break;
                                }
                            }
                        }

                        if (this.state.picked) {
                            this.state.addItem(this.state.pickedId, 1);
                        }
                    }

                    // The craft slots are cleared and the cursor reset whether or not anything was
                    // produced.
                    this.state.fillArray(this.state.slotsBuf, -1);
                    this.state.slotIndex = 0;
                    this.state.phaseTicks = 0;
                    this.state.phase = 18;
                } else if (this.keys.isDown((byte) 13)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 11;
                }
                break;
            case 18:
                this.state.phaseTicks++;

                if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12) || this.keys.isDown((byte) 13)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 11;
                    this.state.pickedId = -1;
                }
                break;
            case 19: {
                this.state.phaseTicks++;
                if (this.keys.isDown((byte) 13)) {
                    this.state.paymentPending = false;
                    this.state.phaseTicks = 0;
                    this.state.phase = 7;
                }

                // Panels 0 and 1 pay through checkCost and applyCost. The last panel pays with
                // money for costCount items.
                if (this.state.panel < this.state.panelMax) {
                    if (this.state.panel == 0) {
                        if (this.keys.isDown((byte) 12)) {
                            int checkResult = this.state.checkCost(this.state.itemPos);
                            if (checkResult == 1) {
                                this.state.paymentPending = false;
                                this.state.phase = 20;
                            } else if (checkResult == 0) {
                                this.state.paymentPending = false;
                                this.state.phase = 7;
                            }
                        }
                    } else if (this.state.panel == 1 && (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12))) {
                        this.state.consumeTurn(this.state.itemPos);
                        this.state.phase = 7;
                    }

                    this.state.phaseTicks = 0;
                } else if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) {
                    // Money is checked again at confirmation because costTotal may have changed
                    // since phase 7.
                    if (this.state.getGold() - this.state.costTotal < 0) {
                        this.state.phaseTicks = 0;
                        this.state.phase = 20;
                    } else {
                        int boughtId = this.state.getItemIds()[this.state.itemPos];
                        this.state.addItem(boughtId, this.state.costCount);
                        this.state.markItem(this.state.getSlotBuf(), this.state.costTotal);
                        this.state.costTotal = 0;
                        this.state.costCount = 1;
                        this.state.phaseTicks = 0;
                        this.state.phase = 7;
                    }
                }
            }
            break;
            case 20:
                this.state.phaseTicks++;
                if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12) || this.keys.isDown((byte) 13)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 7;
                }
                break;
            case 21: {
                this.state.phaseTicks++;
                if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) {
                    int slotItem = this.state.battleData.unitType[this.state.slotCursor];
                    SpawnRequest request = this.state.findSpawn(this.state.npcs.profession[slotItem], this.state.battleData.curStats[this.state.slotCursor][13]);
                    // The (short)(byte) cast keeps only the low 8 bits, sign-extended, so the
                    // stored id always lies in -128..127. For example, 200 becomes -56.
                    this.state.npcs.profession[slotItem] = (short) (byte) request.nextProfessions[this.state.cardIndex];
                    // Reloaded because the choices depend on the id just written.
                    SpawnRequest updated = this.state.findSpawn(this.state.npcs.profession[slotItem], this.state.battleData.curStats[this.state.slotCursor][13]);
                    if (updated.nextProfessions.length > 0) {
                        this.state.cardIndex = 0;
                        this.state.cardMax = updated.nextProfessions.length - 1;
                    } else {
                        this.state.cardIndex = -1;
                        this.state.cardMax = updated.nextProfessions.length - 1;
                    }

                    // Changing the card returns every equipped item to inventory and marks each of
                    // its equip slots empty with -1.
                    for (int k = 0; k < this.state.npcs.slotTable[slotItem].length; k++) {
                        short equippedId = this.state.npcs.slotTable[slotItem][k];
                        if (equippedId >= 0) {
                            this.state.addItem(equippedId, 1);
                            this.state.npcs.slotTable[slotItem][k] = -1;
                        }
                    }

                    this.state.refresh();
                    this.state.phaseTicks = 0;
                    this.state.phase = 26;
                } else if (this.keys.isDown((byte) 13)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 8;
                }
            }
            break;
            case 22:
                this.state.phaseTicks++;

                if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12) || this.keys.isDown((byte) 13)) {
                    this.state.phase = 9;
                    this.state.phaseTicks = 0;
                }
                break;
            case 23:
                this.state.phaseTicks++;

                if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 13) || this.keys.isDown((byte) 12)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 5;
                }
                break;
            case 24:
                this.state.phaseTicks++;

                if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12) || this.keys.isDown((byte) 13)) {
                    this.state.phase = 9;
                    this.state.phaseTicks = 0;
                }
                break;
            case 25:
                this.state.phaseTicks++;

                if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 13) || this.keys.isDown((byte) 12)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 5;
                }
                break;
            case 26:
                this.state.phaseTicks++;

                if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 8;

                    int slotItem = this.state.battleData.unitType[this.state.selected];

                    SpawnRequest request = this.state.findSpawn(this.state.npcs.profession[slotItem], this.state.battleData.curStats[this.state.selected][13]);
                    this.state.cardMax = request.nextProfessions.length - 1;
                    // Choices for the selected slot are reloaded after the change. cardIndex is -1
                    // when none remain.
                    if (request.nextProfessions.length > 0) {
                        this.state.cardIndex = 0;
                        this.state.cardMax = request.nextProfessions.length - 1;
                    } else {
                        this.state.cardIndex = -1;
                        this.state.cardMax = request.nextProfessions.length - 1;
                    }
                }
                break;
            case 27:
                this.state.phaseTicks++;

                if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12) || this.keys.isDown((byte) 13)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 6;
                }
                break;
            case 28:
                this.state.phaseTicks++;

                if (this.keys.isDown((byte) 13)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 7;
                } else if (this.keys.isDown((byte) 16)) {
                    this.state.dirDown = 1;
                    // Quantity stays between 1 and maxCount. The total is recomputed from the unit
                    // price after every change.
                    if (this.state.costCount > 1) {
                        this.state.costCount--;
                    }
                    this.state.costTotal = this.state.items.costs[this.state.getItemIds()[this.state.itemPos]] * this.state.costCount;
                } else if (this.keys.isDown((byte) 17)) {
                    this.state.dirUp = 1;
                    if (this.state.costCount < this.state.maxCount) {
                        this.state.costCount++;
                    }
                    this.state.costTotal = this.state.items.costs[this.state.getItemIds()[this.state.itemPos]] * this.state.costCount;
                } else if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) {
                    // A quantity of 0 returns to the shop without buying.
                    if (this.state.costCount > 0) {
                        this.state.phase = 19;
                    } else {
                        this.state.phase = 7;
                    }
                    this.state.phaseTicks = 0;
                }
                break;
            case 29:
                this.state.phaseTicks++;

                if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12) || this.keys.isDown((byte) 13)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 7;
                }
                break;
            case 31:
                this.state.phaseTicks++;

                if (this.keys.isDown((byte) 13)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 5;
                } else {
                    // Read before any key is tested, so listIndex must be a valid index whenever
                    // phase 31 is active.
                    int itemId = this.state.getItemsFor(this.state.tabIndex)[this.state.listIndex];
                    if (this.keys.isDown((byte) 16)) {
                        this.state.dirDown = 1;
                        if (this.state.costCount > 1) {
                            this.state.costCount--;
                        }
                        this.state.costTotal = this.state.items.hashes[itemId] * this.state.costCount;
                    } else if (this.keys.isDown((byte) 17)) {
                        this.state.dirUp = 1;
                        if (this.state.costCount < this.state.maxCount) {
                            this.state.costCount++;
                        }
                        this.state.costTotal = this.state.items.hashes[itemId] * this.state.costCount;
                    } else if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) {
                        if (this.state.costCount > 0) {
                            this.state.markItem(itemId, this.state.costCount);
                            this.state.addAmount(this.state.getSlotBuf(), this.state.items.hashes[itemId] * this.state.costCount, false);
                            // Selling can empty the tab, so the list bounds are recomputed as in
                            // phase 13.
                            this.state.listMax = this.state.getItemsFor(this.state.tabIndex).length - 1;
                            if (this.state.listMax >= 0 && this.state.listIndex > this.state.listMax) {
                                this.state.listIndex = 0;
                            } else if (this.state.listMax < 0) {
                                this.state.listIndex = -1;
                            }
                        }
                        this.state.phase = 5;
                        this.state.phaseTicks = 0;
                    }
                }
                break;
            default:
                break;
        }

        // Runs after every phase, so each key press is acted on in exactly one tick. Without it, a
        // held flag would repeat the action on every later tick.
        this.keys.clearKeys();
    }
}
