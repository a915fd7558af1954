/*
 * Runs a menu screen as a state machine keyed on state.phase. Each update reads the keys pressed
 * since the last call through KeyInput.isDown, moves cursors and counters held in GameState, and
 * calls GameState for inventory, equipment, shop, save and crafting work before setting the next
 * phase. Phase 1 resets the offsets, loads the ids and images the screen needs, and then hands
 * over to phase 2, the menu list, which leads to the sub-screens. Most sub-screens return to phase
 * 2 or to their parent phase on key 13. Every update ends with clearKeys, so each press acts at
 * most once.
 */
import javax.microedition.io.ConnectionNotFoundException;

/**
 * Holds no state of its own beyond the three references passed in. Every cursor, counter and phase
 * lives in GameState, so any code sharing that GameState sees each change made here.
 */
public final class GameController {

    /**
     * The constructor sets all three references. update dereferences state and keys on every call,
     * and app only on the two URL paths, so these must be non-null by the time update runs.
     */
    GameLoop app = null;
    GameState state = null;
    KeyInput keys = null;

    public GameController(GameLoop app, GameState state, KeyInput keys) {
        this.app = app;
        this.state = state;
        this.keys = keys;
    }

    /**
     * Writes mode 300 and nothing else. Phase is left as it is, so a caller that also needs the
     * phase reset sets it itself, as the key 13 path of phase 7 does with phase 0.
     */
    public void closeMenu() {
        this.state.mode = 300;
    }

    public void update() {
        // On platform 1 both party cursors are pinned to slot 0 at the start of every update, so
        // on that platform a slot change made by keys 16 or 17 lasts only until the next call.
        if (state.getPlatform() == 1) {
            this.state.selected = 0;
            this.state.savedSelected = 0;
        }
        // Dispatches on phase. Values with no case, such as 0 and 30, fall to default, and for
        // them the update only clears the keys.
        switch (this.state.phase) {
            case 1:
                // Phase 1 runs once. It switches to phase 2 before loading, so the next update
                // goes straight to the menu list even though all loading happens inside this call.
                this.state.phase = 2;
                this.state.phaseTicks = 0;
                // All ten scroll, shake, fade and slide values start at the negated offset. With
                // an offset of 8, each one begins at -8.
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
                // The loader first collects ids and loads afterwards. It marks the three image ids
                // of every occupied slot below enemyStart and every entry of sheet.xs, and only
                // then runs loadOrzDetails and loadImagesSequential.
                GameDataLoader loader = new GameDataLoader(this.state);
                for (int i = 0; i < this.state.battleData.enemyStart; i++) {
                    int unitType = this.state.battleData.unitType[i];
                    // A negative unitType marks an empty slot, and an empty slot adds no images.
                    // The same test marks empty slots in the phase 7 and phase 8 slot loops.
                    if (unitType >= 0) {
                        loader.markImageNeeded(this.state.npcs.hitPoints[unitType]);
                        loader.markImageNeeded(this.state.npcs.idleImage[unitType]);
                        loader.markImageNeeded(this.state.npcs.attackImage[unitType]);
                    }
                }
                int count = this.state.sheet.xs.length;
                for (int i = 0; i < count; i++) {
                    loader.addIdNeeded(this.state.sheet.xs[i]);
                }
                loader.loadOrzDetails(false);
                loader.loadImagesSequential();
                // refreshPartyStats runs after all loading for this phase. It is also called from
                // menu entry 4 and after a profession change in phase 21, so stats are recomputed
                // at each of those points.
                this.state.refreshPartyStats();
                break;
            case 2:
                // phaseTicks counts the updates spent in the current phase. Most transitions below
                // reset it to 0.
                this.state.phaseTicks++;
                // While helpPending is set, which menu entry 6 does when no guide item is owned,
                // only keys 12 and 13 are read. Key 12 requests one payment unit, and key 13
                // clears both helpPending and paymentPending.
                if (this.state.helpPending) {
                    if (this.keys.isDown((byte) 12)) {
                        boolean paidInFull = false;
                        int guideId = this.state.findItem("\u653b\u7565");
                        // Integer division. A price of 30 with paymentUnit 10 needs 3 units, one
                        // consumed per press.
                        this.state.paymentsNeeded = this.state.items.costs[guideId] / this.state.paymentUnit;
                        this.state.paymentsMade = 0;
                        // At most one unit is taken per press. paymentPending stays set while more
                        // presses are needed.
                        if (this.state.requestPayment(this.state.paymentInfo, "13", this.state.paymentUnit)) {
                            this.state.paymentsMade++;
                            if (this.state.paymentsNeeded > 1) {
                                this.state.paymentPending = true;
                            }
                        }
                        if (this.state.paymentsMade >= this.state.paymentsNeeded) {
                            paidInFull = true;
                            this.state.paymentsMade = 0;
                            this.state.paymentPending = false;
                        }
                        // When paid in full, the guide item and one unit of items.sourceId are
                        // added, helpPending clears, and the URL goes to the device through
                        // MIDlet.platformRequest. A ConnectionNotFoundException is only printed,
                        // so the items stay added if the device cannot handle the request.
                        if (paidInFull) {
                            this.state.items.slotBuffers[this.state.items.targetId].toString();
                            this.state.addItem(guideId, 1);
                            this.state.addItem(this.state.items.sourceId, 1);
                            this.state.helpPending = false;
                            try {
                                this.app.engine.midlet.platformRequest("http://forum.example/Bar.php?type=7&barid=58");
                            } catch (ConnectionNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (this.keys.isDown((byte) 13)) {
                        this.state.helpPending = false;
                        this.state.paymentPending = false;
                    }
                } else if (this.keys.isDown((byte) 14)) {
                    // repeatTimer is zeroed on each cursor move. In this class every write to it
                    // sets it to 0.
                    this.state.repeatTimer = 0;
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
                    // Key 13 at the menu list only sets mode through closeMenu, and phase stays 2.
                    this.closeMenu();
                } else if ((this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) && this.state.maxIndex >= 0) {
                    this.state.phaseTicks = 0;
                    switch (this.state.menuIndex) {
                        case 0:
                            this.state.openMall(null);
                            break;
                        case 1:
                            // Entry 1 enters phase 4 with part cursor 0 over parts 0..6.
                            // savedSelected takes the value of selected, so keys 16 and 17 in
                            // phase 4 step from the current slot.
                            this.state.phase = 4;
                            this.state.partMax = 6;
                            this.state.partIndex = 0;
                            this.state.savedSelected = this.state.selected;
                            break;
                        case 2:
                            // Entry 2 enters phase 5 on tab 0. listMax is the item count minus
                            // one, so an empty tab gives both listMax and listIndex -1, and the
                            // phase 5 handlers test this before indexing the list.
                            this.state.phase = 5;
                            this.state.tabIndex = 0;
                            this.state.listMax = this.state.getItemsFor(0).length - 1;
                            if (this.state.listMax >= 0) {
                                this.state.listIndex = 0;
                            } else {
                                this.state.listIndex = -1;
                            }
                            break;
                        case 3:
                            // Entry 3 enters phase 6 with pageMax equal to saveCount, so the page
                            // cursor covers saveCount + 1 positions, 0..saveCount. With saveCount
                            // 3, pages 0 to 3 are reachable.
                            this.state.pageMax = this.state.saveCount;
                            this.state.pageIndex = 0;
                            this.state.phase = 6;
                            this.state.tabIndex = 0;
                            break;
                        case 4:
                            // Entry 4 recomputes party stats before entering phase 3 and starts
                            // that phase from the currently selected slot.
                            this.state.refreshPartyStats();
                            this.state.phase = 3;
                            this.state.savedSelected = this.state.selected;
                            break;
                        case 5:
                            // Inside case 5 menuIndex is always 5, so altRewards alone decides the
                            // branch.
                            if (this.state.altRewards && this.state.menuIndex == 5) {
                                // getProfession takes the unit type's profession and column 13 of
                                // the slot's curStats. Column 13 is also the value compared with
                                // levelBytes and with maxLevel elsewhere in this class, and every
                                // getProfession call here passes the same pair.
                                int unitType = this.state.battleData.unitType[this.state.selected];

                                SpawnRequest request = this.state.getProfession(this.state.npcs.profession[unitType], this.state.battleData.curStats[this.state.selected][13]);
                                // professionChoice is 0 when the current profession lists next
                                // options and -1 when it lists none. professionChoiceMax is length
                                // - 1 in both branches, so it is -1 when the list is empty, and
                                // that blocks confirm in phase 8.
                                if (request.nextProfessions.length > 0) {
                                    this.state.professionChoice = 0;
                                    this.state.professionChoiceMax = request.nextProfessions.length - 1;
                                    this.state.slotCursor = 0;
                                } else {
                                    this.state.professionChoice = -1;
                                    this.state.professionChoiceMax = request.nextProfessions.length - 1;
                                    this.state.slotCursor = 0;
                                }

                                this.state.phase = 8;
                                this.state.phaseTicks = 0;
                                // slotCursor ends on the selected slot, replacing the 0 written in
                                // both branches above, so phase 8 starts on the current party
                                // member.
                                this.state.slotCursor = this.state.selected;
                            } else {
                                // Without altRewards, entry 5 opens crafting in phase 11. Every
                                // craft slot is emptied to -1, the slot cursor is on 0, the page
                                // is 0, and there is no item cursor.
                                this.state.slotIndex = 0;
                                this.state.fillArray(this.state.craftSlots, -1);
                                this.state.craftPage = 0;
                                this.state.craftCursor = -1;
                                this.state.phase = 11;
                            }
                            break;
                        case 6:
                            // Entry 6 hands the URL to the device at once when at least one guide
                            // item is owned. Otherwise it sets helpPending, and the next updates
                            // handle that prompt inside phase 2 through the branch above.
                            if (this.state.countItem(this.state.findItem("\u653b\u7565")) > 0) {
                                try {
                                    this.app.engine.midlet.platformRequest("http://forum.example/Bar.php?type=7&barid=58");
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

                if (this.keys.isDown((byte) 16)) {
                    // Phase 3 clamps the slot between 0 and maxIndex instead of wrapping, and it
                    // copies the result into selected after every move, including a press at
                    // either end.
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

                // Phase 4 changes slots only when maxIndex is above 0, so a party whose only slot
                // is 0 ignores keys 16 and 17.
                if (this.keys.isDown((byte) 16) && this.state.maxIndex > 0) {
                    if (this.state.savedSelected > 0) this.state.savedSelected--;
                    this.state.selected = this.state.savedSelected;
                } else if (this.keys.isDown((byte) 17) && this.state.maxIndex > 0) {
                    if (this.state.savedSelected < this.state.maxIndex) this.state.savedSelected++;
                    this.state.selected = this.state.savedSelected;
                } else if (this.keys.isDown((byte) 14)) {
                    // The part cursor wraps over 0..partMax, which menu entry 1 set to 6. Stepping
                    // forward from 6 lands on 0.
                    if (this.state.partIndex == 0) {
                        this.state.partIndex = this.state.partMax;
                    } else {
                        this.state.partIndex--;
                    }
                } else if (this.keys.isDown((byte) 15)) {
                    if (this.state.partIndex == this.state.partMax) {
                        this.state.partIndex = 0;
                    } else {
                        this.state.partIndex++;
                    }
                } else if (this.keys.isDown((byte) 13)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 2;
                } else if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) {
                    int unitType = this.state.battleData.unitType[this.state.selected];
                    // slotTable holds one equipped item id per part for each unit type. A negative
                    // value means the part is empty, which phase 21 also relies on when it strips
                    // equipment.
                    int equipped = this.state.npcs.slotTable[unitType][this.state.partIndex];

                    // An empty part goes straight to the candidate list in phase 9. A filled part
                    // first opens phase 14 with action 0 highlighted.
                    if (equipped < 0) {
                        // candidateMax is -1 when there are no candidates, and in that case the screen
                        // stays in phase 4.
                        this.state.candidateMax = this.state.getSubItems(this.state.partIndex).length - 1;
                        if (this.state.candidateMax >= 0) {
                            this.state.phaseTicks = 0;
                            this.state.phase = 9;
                            this.state.candidateIndex = 0;
                        }
                    } else {
                        this.state.phaseTicks = 0;
                        this.state.phase = 14;
                        this.state.partAction = 0;
                    }
                }
            }
            break;
            case 5: {
                this.state.phaseTicks++;
                // Keys 16 and 17 wrap the tab over 0..tabMax and recount listMax for the new tab.
                // Each tab change puts the list cursor back at 0, or at -1 when the tab is empty.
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
                    // listMax of 0 or more guarantees listIndex is in range, so this lookup is the
                    // item under the cursor.
                    int itemId = this.state.getItemsFor(this.state.tabIndex)[this.state.listIndex];
                    // count the actions available for the selected item before building the option list
                    int optionCount = 0;
                    // The five tests below decide option ids 0 to 4 in that order. The filling
                    // pass repeats the same tests, so the ids land in optionIds in ascending
                    // order. For example, an item with tagBytes 0 that is also combinable gives
                    // optionCount 2 and optionIds {1, 2}.
                    if (this.state.items.tagBytes[itemId] == 1) {
                        optionCount++;
                    }

                    if (this.state.items.tagBytes[itemId] == 0) {
                        optionCount++;
                    }
                    if (this.state.items.hasFlag(itemId, this.state.items.FLAG_COMBINABLE)) {
                        optionCount++;
                    }

                    // The upgrade option is offered only when the first two characters of the
                    // item's name buffer are not "+3". Phase 17 caps the plus level at 3, so an
                    // item already at +3 gets no upgrade option.
                    if (this.state.items.hasFlag(itemId, this.state.items.FLAG_UPGRADABLE) && !this.state.items.slotBuffers[itemId].toString().substring(0, 2).equals("+3")) {
                        optionCount++;
                    }

                    if (this.state.items.hasFlag(itemId, this.state.items.TYPE_THIRD)) {
                        optionCount++;
                    }

                    // An item with none of the five properties leaves the screen in phase 5 and
                    // changes nothing.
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

                // The save page cursor wraps over 0..pageMax and does not move while pageMax is
                // negative.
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
                // The item cursor wraps over 0..itemMax. The panel keys below recompute itemMax
                // from the list that belongs to the current panel.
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
                    // Panel changes clamp to 0..panelMax and reset itemPos only when the panel
                    // actually moves. The list length then comes from getMallPaidIds for panel 0
                    // and getGemExchangeIds for panel 1, and from getGoldShopIds when panelMax is
                    // 0 or the panel is 2. With panelMax 2 and panel 1, itemMax becomes the gem
                    // list length minus one.
                    if (this.state.panel > 0) {
                        this.state.panel--;
                        this.state.itemPos = 0;
                    }

                    if (this.state.panelMax != 0 && this.state.panel != 2) {
                        if (this.state.panel == 0) {
                            this.state.itemMax = this.state.getMallPaidIds().length - 1;
                        } else if (this.state.panel == 1) {
                            this.state.itemMax = this.state.getGemExchangeIds().length - 1;
                        }

                    } else {
                        this.state.itemMax = this.state.getGoldShopIds().length - 1;
                    }
                } else if (this.keys.isDown((byte) 17)) {
                    this.state.repeatTimer = 0;
                    if (this.state.panel < this.state.panelMax) {
                        this.state.panel++;
                        this.state.itemPos = 0;
                    }

                    if (this.state.panelMax != 0 && this.state.panel != 2) {
                        if (this.state.panel == 0) {
                            this.state.itemMax = this.state.getMallPaidIds().length - 1;
                        } else if (this.state.panel == 1) {
                            this.state.itemMax = this.state.getGemExchangeIds().length - 1;
                        }
                    } else {
                        this.state.itemMax = this.state.getGoldShopIds().length - 1;
                    }
                } else if (this.keys.isDown((byte) 13)) {
                    // With pendingExit set, back closes the menu (phase 0)
                    // instead of returning to the menu list.
                    if (this.state.pendingExit) {
                        this.state.pendingExit = false;
                        this.closeMenu();
                        this.state.phaseTicks = 0;
                        this.state.phase = 0;
                    } else {
                        this.state.phaseTicks = 0;
                        this.state.phase = 2;
                    }
                } else if ((this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12))) {
                    // Confirm branches by panel. Panel 0 below panelMax uses the getMallPaidIds
                    // list, panel 1 below panelMax uses the getGemExchangeIds list, and any other
                    // case uses the getGoldShopIds list, including a panel equal to panelMax.
                    if (this.state.panel < this.state.panelMax && this.state.panel == 0) {
                        this.state.phaseTicks = 0;
                        // paymentsNeeded starts at 1 and paymentsMade at 0. The lookups below may
                        // replace both once phase 19 is chosen.
                        this.state.paymentsMade = 0;
                        this.state.paymentsNeeded = 1;
                        int optionItemId = -1;

                        // With altRewards, positions 2, 4, 7 and 9 each look up one named item and
                        // go to phase 29 when it is already owned, or to 19 when it is not.
                        // Position 6 has its own test, and every other position goes to 19 with
                        // optionItemId left at -1.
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
                                // Position 6 goes to phase 19 only when its item is not owned and
                                // some occupied slot below enemyStart has a column 13 value below
                                // its profession's maxLevel. If the item is owned, or every slot
                                // is already at maxLevel, it goes to 29. The loop stops at the
                                // first slot that can still rise.
                                boolean canLevelUp = false;
                                optionItemId = this.state.findItem("立刻升10级");
                                if (this.state.countItem(optionItemId) == 0) {
                                    for (int slot = 0; slot < this.state.battleData.enemyStart; slot++) {
                                        if (this.state.battleData.unitType[slot] >= 0) {
                                            int unitType = this.state.battleData.unitType[slot];
                                            SpawnRequest request = this.state.getProfession(this.state.npcs.profession[unitType], this.state.battleData.curStats[slot][13]);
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
                            // Without altRewards, positions 0 to 3 each map to one named item, and
                            // owning it leads to phase 29. Every other case leads to 19.
                            // optionItemId is then read from getMallPaidIds at itemPos, so that
                            // list must hold at least itemPos + 1 entries.
                            if ((this.state.itemPos == 0 && this.state.countItem(this.state.findItem("快乐大礼包")) > 0) || (this.state.itemPos == 1 && this.state.countItem(this.state.findItem("火星安全罩")) > 0) || (this.state.itemPos == 2 && this.state.countItem(this.state.findItem("《易筋经》")) > 0) || (this.state.itemPos == 3 && this.state.countItem(this.state.findItem("经验双倍")) > 0)) {
                                this.state.phase = 29;
                            } else {
                                this.state.phase = 19;
                            }

                            optionItemId = this.state.getMallPaidIds()[this.state.itemPos];
                        }

                        if (this.state.phase == 19) {
                            // paymentsMade starts from what getMallPaidUnits reports for this position.
                            // paymentsNeeded comes from the item price in paymentUnit steps, or stays 1
                            // when no item id applies.
                            this.state.paymentsMade = this.state.getMallPaidUnits(this.state.itemPos);
                            // With a cost of 30 and paymentUnit 10, paymentsNeeded becomes 3. If
                            // getMallPaidUnits reports 1, paymentPending is set, because 0 < 1 < 3
                            // and the need is above one.
                            if (optionItemId >= 0) {
                                this.state.paymentsNeeded = this.state.items.costs[optionItemId] / this.state.paymentUnit;
                            }

                            if (this.state.paymentsMade > 0 && this.state.paymentsMade < this.state.paymentsNeeded && this.state.paymentsNeeded > 1) {
                                this.state.paymentPending = true;
                            }
                        }
                    } else if (this.state.panel < this.state.panelMax && this.state.panel == 1) {
                        // For the gem exchange, the item at items.lastIndex goes to phase 29 when
                        // one is already owned. Otherwise the owned count of items.sourceId is
                        // compared with the item's cost, giving phase 20 when it is short and 19
                        // when it is enough. With 5 owned and a cost of 8 the result is 20.
                        int altId = this.state.getGemExchangeIds()[this.state.itemPos];

                        int currencyId = this.state.items.sourceId;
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
                        // For the gold shop, phase 20 follows when gold is below the unit cost,
                        // and otherwise phase 28 with a count of 1. maxCount is gold divided by
                        // cost, or 999 for a cost of 0 or less, which also avoids dividing by
                        // zero. Gold 250 and cost 60 give maxCount 4 and costTotal 60.
                        int shopItemId = this.state.getGoldShopIds()[this.state.itemPos];
                        if (this.state.getGold() < this.state.items.costs[shopItemId]) {
                            this.state.phaseTicks = 0;
                            this.state.phase = 20;
                        } else {
                            this.state.phaseTicks = 0;
                            this.state.phase = 28;
                            if (this.state.items.costs[shopItemId] <= 0) {
                                this.state.maxCount = 999;
                            } else {
                                this.state.maxCount = this.state.getGold() / this.state.items.costs[shopItemId];
                            }

                            this.state.costCount = 1;
                            this.state.costTotal = this.state.costCount * this.state.items.costs[shopItemId];
                        }
                    }
                }
            }
            break;
            case 8: {
                this.state.phaseTicks++;
                if (this.keys.isDown((byte) 14)) {
                    // A professionChoice of -1 (no choices) matches neither branch, so it stays -1.
                    if (this.state.professionChoice == 0) {
                        this.state.professionChoice = this.state.professionChoiceMax;
                    } else if (this.state.professionChoice > 0) {
                        this.state.professionChoice--;
                    }
                } else if (this.keys.isDown((byte) 15)) {
                    // Forward wrap: at professionChoiceMax the choice returns to 0. With no
                    // choices both values are -1, so the equality sets professionChoice to 0 while
                    // professionChoiceMax stays -1, and confirm stays blocked because it tests
                    // professionChoiceMax.
                    if (this.state.professionChoice == this.state.professionChoiceMax) {
                        this.state.professionChoice = 0;
                    } else if (this.state.professionChoice < this.state.professionChoiceMax) {
                        this.state.professionChoice++;
                    }
                } else if (this.keys.isDown((byte) 16)) {
                    // Keys 16 and 17 move slotCursor with clamping, make it the selected slot, and
                    // reload that slot's choices. professionChoice is set to 0 here even when
                    // professionChoiceMax comes out as -1.
                    if (this.state.slotCursor > 0) {
                        this.state.slotCursor--;
                    }

                    this.state.selected = this.state.slotCursor;
                    int unitType = this.state.battleData.unitType[this.state.selected];
                    SpawnRequest request = this.state.getProfession(this.state.npcs.profession[unitType], this.state.battleData.curStats[this.state.selected][13]);
                    this.state.professionChoiceMax = request.nextProfessions.length - 1;
                    this.state.professionChoice = 0;
                } else if (this.keys.isDown((byte) 17)) {
                    // The limit comes from the count of occupied slots, not from their positions.
                    // With three occupied slots below enemyStart, the cursor stops at index 2
                    // whichever slots they are.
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
                    int unitType = this.state.battleData.unitType[this.state.selected];
                    SpawnRequest request = this.state.getProfession(this.state.npcs.profession[unitType], this.state.battleData.curStats[this.state.selected][13]);
                    this.state.professionChoiceMax = request.nextProfessions.length - 1;
                    this.state.professionChoice = 0;
                } else if ((this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) && this.state.professionChoiceMax >= 0) {
                    // confirmed only when the slot has card choices
                    this.state.phaseTicks = 0;
                    this.state.phase = 21;
                }

                // Key 13 is tested in its own if, outside the chain above, so it returns to phase
                // 2 even in an update where another key already acted.
                if (this.keys.isDown((byte) 13)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 2;
                }
            }
            break;
            case 9:
                this.state.phaseTicks++;

                // Clamps at 0 and candidateMax instead of wrapping. The cursor moves only when there
                // is more than one candidate.
                if (this.keys.isDown((byte) 14) && this.state.candidateMax > 0) {
                    this.state.repeatTimer = 0;
                    if (this.state.candidateIndex > 0) {
                        this.state.candidateIndex--;
                    } else {
                        this.state.candidateIndex = 0;
                    }
                } else if (this.keys.isDown((byte) 15) && this.state.candidateMax > 0) {
                    this.state.repeatTimer = 0;
                    if (this.state.candidateIndex < this.state.candidateMax) {
                        this.state.candidateIndex++;
                    } else {
                        this.state.candidateIndex = this.state.candidateMax;
                    }
                } else if (this.keys.isDown((byte) 13)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 4;
                } else if ((this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) && this.state.candidateMax >= 0) {
                    // The chosen item is checked in order: canEquip for the selected unit type,
                    // then its levelBytes against the slot's column 13 value. A canEquip failure
                    // gives phase 24 and a level that is too high gives phase 22, and both return
                    // here. Success equips into partIndex and goes back to phase 4.
                    int[] subItems = this.state.getSubItems(this.state.partIndex);
                    int itemId = subItems[this.state.candidateIndex];

                    if (this.state.canEquip(this.state.battleData.unitType[this.state.selected], itemId)) {
                        if (this.state.items.levelBytes[itemId] > this.state.battleData.curStats[this.state.selected][13]) {
                            this.state.phaseTicks = 0;
                            this.state.phase = 22;
                        } else {
                            this.state.equipItem(this.state.battleData.unitType[this.state.selected], subItems[this.state.candidateIndex], this.state.partIndex);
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
                    // itemId is looked up again from the tab and list position. Options 2, 3 and 4
                    // use it here, and options 0 and 1 look it up again in phase 13.
                    int itemId = this.state.getItemsFor(this.state.tabIndex)[this.state.listIndex];

                    this.state.phaseTicks = 0;
                    switch (this.state.optionIds[this.state.optionIndex]) {
                        // Options 0 and 1 both pick a party member in phase 13 over 0..maxIndex,
                        // and phase 13 tells them apart by reading optionIds again.
                        case 0:
                            this.state.targetMemberMax = this.state.maxIndex;
                            this.state.targetMember = 0;
                            this.state.phase = 13;
                            break;
                        case 1:
                            this.state.targetMemberMax = this.state.maxIndex;
                            this.state.targetMember = 0;
                            this.state.phase = 13;
                            break;
                        case 2:
                            // Options 2 and 3 follow the same steps: the craft slots are emptied,
                            // this item goes into slot 0 and one is taken from the inventory, and
                            // phase 11 starts with the cursor on slot 1. Backing out of phase 11
                            // gives it back through addItem.
                            this.state.phase = 11;
                            this.state.fillArray(this.state.craftSlots, -1);

                            this.state.craftSlots[0] = itemId;
                            this.state.takeItem(itemId, 1);
                            this.state.slotIndex = 1;
                            break;
                        case 3:
                            this.state.phase = 11;
                            this.state.fillArray(this.state.craftSlots, -1);

                            this.state.craftSlots[0] = itemId;
                            this.state.takeItem(itemId, 1);
                            this.state.slotIndex = 1;
                            break;
                        case 4:
                            // Option 4 opens the quantity phase 31 with the owned count as the
                            // limit. costTotal is hashes[itemId] per unit, so 3 units at 40 each
                            // give 120.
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

                // The slot cursor clamps to 0..slotMax and does not wrap.
                if (this.keys.isDown((byte) 14) && this.state.slotIndex > 0) {
                    this.state.slotIndex--;
                } else if (this.keys.isDown((byte) 15) && this.state.slotIndex < this.state.slotMax) {
                    this.state.slotIndex++;
                } else if (this.keys.isDown((byte) 13)) {
                    // Backing out hands every slot's content back through addItem and empties
                    // the buffer.
                    for (int slot = 0; slot <= this.state.slotMax; slot++) {
                        this.state.addItem(this.state.craftSlots[slot], 1);

                        this.state.craftSlots[slot] = -1;
                    }

                    this.state.phaseTicks = 0;
                    this.state.phase = 2;
                } else if (this.keys.isDown((byte) 18)) {
                    // Key 18 in phase 11 opens the item picker, phase 16, for the slot under the
                    // cursor. Key 12 is handled separately below and tries to combine the slots.
                    int firstItem = -1;

                    int firstSlot = -1;
                    for (int slot = 0; slot <= this.state.slotMax; slot++) {
                        if (this.state.craftSlots[slot] >= 0) {
                            firstSlot = slot;
                            firstItem = this.state.craftSlots[slot];
                            break;
                        }
                    }

                    // When the first filled slot is not the one under the cursor, only the page
                    // matching that item's kind is offered. Otherwise all three pages are offered.
                    // iconIds and iconSlots run parallel to craftLists.
                    if (firstItem >= 0 && firstSlot != this.state.slotIndex) {
                        this.state.craftLists = new int[1][];
                        // With a single page, the page depends on the first filled item. tagBytes
                        // 0 gives getCraftItems(1), tagBytes 3 with FLAG_UPGRADABLE gives
                        // getUpgradableEquipment, and otherwise FLAG_COMBINABLE gives
                        // getCraftItems(0).
                        if (this.state.items.tagBytes[firstItem] == 0) {
                            this.state.craftLists[0] = this.state.getCraftItems(1);
                            this.state.iconIds = new int[1];
                            this.state.iconSlots = new int[1];

                            this.state.iconIds[0] = 28;
                            this.state.iconSlots[0] = 23;
                        } else if (this.state.items.tagBytes[firstItem] == 3 && this.state.items.hasFlag(firstItem, this.state.items.FLAG_UPGRADABLE)) {
                            this.state.craftLists[0] = this.state.getUpgradableEquipment();
                            this.state.iconIds = new int[1];
                            this.state.iconSlots = new int[1];

                            this.state.iconIds[0] = 25;
                            this.state.iconSlots[0] = 8;
                        } else if (this.state.items.hasFlag(firstItem, this.state.items.FLAG_COMBINABLE)) {
                            this.state.craftLists[0] = this.state.getCraftItems(0);
                            this.state.iconIds = new int[1];
                            this.state.iconSlots = new int[1];

                            this.state.iconIds[0] = 27;
                            this.state.iconSlots[0] = 18;
                        }
                    } else {
                        this.state.craftLists = new int[3][];
                        this.state.craftLists[0] = this.state.getUpgradableEquipment();
                        this.state.craftLists[1] = this.state.getCraftItems(1);
                        this.state.craftLists[2] = this.state.getCraftItems(0);
                        this.state.iconIds = new int[3];
                        this.state.iconSlots = new int[3];

                        // With three pages, page 0 is getUpgradableEquipment, page 1 is
                        // getCraftItems(1) and page 2 is getCraftItems(0). iconIds and iconSlots
                        // use the same page order.
                        this.state.iconIds[0] = 25;
                        this.state.iconIds[1] = 28;
                        this.state.iconIds[2] = 27;
                        this.state.iconSlots[0] = 8;
                        this.state.iconSlots[1] = 23;
                        this.state.iconSlots[2] = 18;
                    }

                    this.state.craftPage = 0;
                    // A craftCursor of -1 marks an empty page. Confirm in phase 16 requires 0 or
                    // more.
                    if (this.state.craftLists[this.state.craftPage].length > 0) {
                        this.state.craftCursor = 0;
                    } else {
                        this.state.craftCursor = -1;
                    }

                    this.state.phaseTicks = 0;
                    this.state.phase = 16;
                } else if (this.keys.isDown((byte) 12)) {
                    boolean allFilled = true;

                    for (int slot = 0; slot <= this.state.slotMax; slot++) {
                        if (this.state.craftSlots[slot] < 0) {
                            allFilled = false;
                            break;
                        }
                    }

                    // Phase 17 reads craftSlots[0] and craftSlots[1], so it is entered only when every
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
                    // The save goes to the highlighted page, and saveSlot keeps that index
                    // afterwards. Phase 27 follows the call in every case here.
                    this.state.saveSlot = this.state.pageIndex;
                    this.state.saveToSlot(this.state.saveSlot);
                    this.state.phaseTicks = 0;
                    this.state.phase = 27;
                }
                break;
            case 13: {
                this.state.phaseTicks++;
                if (this.keys.isDown((byte) 14)) {
                    if (this.state.targetMember == 0) {
                        this.state.targetMember = this.state.targetMemberMax;
                    } else {
                        this.state.targetMember--;
                    }
                } else if (this.keys.isDown((byte) 15)) {
                    if (this.state.targetMember == this.state.targetMemberMax) {
                        this.state.targetMember = 0;
                    } else {
                        this.state.targetMember++;
                    }
                } else if (this.keys.isDown((byte) 13)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 10;
                } else if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) {
                    // targetMember indexes battleData directly, so the member cursor is a slot
                    // index over 0..maxIndex.
                    int unitType = this.state.battleData.unitType[this.state.targetMember];

                    int itemId = this.state.getItemsFor(this.state.tabIndex)[this.state.listIndex];

                    // loadItem fills the items.current strings that option 0 reads below, so it
                    // must run before those reads.
                    this.state.items.loadItem(this.state, itemId);

                    String[] texts;
                    switch (this.state.optionIds[this.state.optionIndex]) {
                        case 0:
                            // Option 0 checks in order. A level that is too high gives phase 23. A
                            // FLAG_REVIVE item on a member whose curStats[0] is above 0 returns to
                            // phase 5 without using the item. Otherwise a revive item sets
                            // curStats[0] to 1 before the result texts run.
                            if (this.state.items.levelBytes[itemId] > this.state.battleData.curStats[this.state.targetMember][13]) {
                                this.state.phaseTicks = 0;
                                this.state.phase = 23;
                                break;
                            }

                            if (this.state.items.hasFlag(itemId, this.state.items.FLAG_REVIVE) && this.state.battleData.curStats[this.state.targetMember][0] > 0) {
                                this.state.phaseTicks = 0;
                                this.state.phase = 5;
                                break;
                            }

                            if (this.state.items.hasFlag(itemId, this.state.items.FLAG_REVIVE)) {
                                this.state.battleData.curStats[this.state.targetMember][0] = 1;
                            }
                            // Two result passes run with four strings each: first the current
                            // keys, tag, label and value list, then the alternate set. Only the
                            // fourth string goes through formatText for the target member. The
                            // texts array is reused, so the second pass overwrites the first, and
                            // one item is taken only after both passes.
                            texts = new String[4];
                            texts[0] = this.state.items.currentKeys;
                            texts[1] = this.state.items.currentTag;
                            texts[2] = this.state.items.currentLabel;
                            texts[3] = this.state.items.currentValueList;
                            texts[3] = this.state.formatText(texts[3], this.state.targetMember);

                            this.state.showResult(texts, this.state.targetMember, this.state.items.hasFlag(itemId, this.state.items.FLAG_PERMANENT));

                            texts[0] = this.state.items.currentAltKeys;
                            texts[1] = this.state.items.currentHint;
                            texts[2] = this.state.items.currentText;
                            texts[3] = this.state.items.currentAltValue;
                            texts[3] = this.state.formatText(texts[3], this.state.targetMember);

                            this.state.showResult(texts, this.state.targetMember, this.state.items.hasFlag(itemId, this.state.items.FLAG_PERMANENT));
                            this.state.takeItem(itemId, 1);
                            this.state.phaseTicks = 0;
                            this.state.phase = 5;
                            break;
                        case 1:
                            // Option 1 checks canEquip first and goes to phase 25 on failure. It
                            // then checks the level and goes to 23 if it is too high, and only
                            // after both checks does it call swapItem for the target's unit type.
                            if (!this.state.canEquip(unitType, itemId)) {
                                this.state.phaseTicks = 0;
                                this.state.phase = 25;
                                break;
                            }

                            if (this.state.items.levelBytes[itemId] > this.state.battleData.curStats[this.state.targetMember][13]) {
                                this.state.phaseTicks = 0;
                                this.state.phase = 23;
                                break;
                            }

                            this.state.swapItem(unitType, itemId);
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
                            this.state.takeItem(itemId, 1);
                            this.state.addAmount(this.state.getGoldItem(), this.state.items.hashes[itemId], false);
                            this.state.phaseTicks = 0;
                            this.state.phase = 5;
                            break;
                    }

                    // After the option runs, the list is recounted because using or selling can
                    // remove the last of an item. The cursor stays if it is still in range, goes
                    // to 0 if it is past the end, and goes to -1 when the tab is empty.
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

                // The part action cursor wraps over 0..partActionMax. Confirm maps action 0 to
                // phase 15, action 1 to the candidate list and action 2 to unequipping.
                if (this.keys.isDown((byte) 14)) {
                    if (this.state.partAction == 0) {
                        this.state.partAction = this.state.partActionMax;
                    } else {
                        this.state.partAction--;
                    }
                } else if (this.keys.isDown((byte) 15)) {
                    if (this.state.partAction == this.state.partActionMax) {
                        this.state.partAction = 0;
                    } else {
                        this.state.partAction++;
                    }
                } else if (this.keys.isDown((byte) 13)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 4;
                } else if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) {
                    switch (this.state.partAction) {
                        case 0:
                            this.state.phaseTicks = 0;
                            this.state.phase = 15;
                            break;
                        case 1:
                            // Action 1 stays in phase 14 when the part has no candidates, because
                            // candidateMax is then -1.
                            this.state.candidateMax = this.state.getSubItems(this.state.partIndex).length - 1;
                            if (this.state.candidateMax >= 0) {
                                this.state.candidateIndex = 0;
                                this.state.phaseTicks = 0;
                                this.state.phase = 9;
                            }
                            break;
                        case 2:
                            // Action 2 unequips the part for the selected unit type and returns to
                            // phase 4 in the same update.
                            this.state.unequipItem(this.state.battleData.unitType[this.state.selected], this.state.partIndex);
                            this.state.phaseTicks = 0;
                            this.state.phase = 4;
                    }
                }
                break;
            case 15:
                this.state.phaseTicks++;

                // Phase 15 waits for any of keys 13, 18 or 12 and then returns to phase 4.
                if (this.keys.isDown((byte) 13) || this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 4;
                }
                break;
            case 16: {
                this.state.phaseTicks++;
                if (this.keys.isDown((byte) 16)) {
                    // Page selection wraps across craftLists.length. The item cursor is reset for the
                    // new page.
                    if (this.state.craftPage == 0) {
                        this.state.craftPage = this.state.craftLists.length - 1;
                    } else {
                        this.state.craftPage--;
                    }

                    if (this.state.craftLists[this.state.craftPage].length > 0) {
                        this.state.craftCursor = 0;
                    } else {
                        this.state.craftCursor = -1;
                    }
                } else if (this.keys.isDown((byte) 17)) {
                    if (this.state.craftPage == this.state.craftLists.length - 1) {
                        this.state.craftPage = 0;
                    } else {
                        this.state.craftPage++;
                    }

                    if (this.state.craftLists[this.state.craftPage].length > 0) {
                        this.state.craftCursor = 0;
                    } else {
                        this.state.craftCursor = -1;
                    }
                } else if (this.keys.isDown((byte) 14) && this.state.craftLists[this.state.craftPage].length > 0) {
                    if (this.state.craftCursor == 0) {
                        this.state.craftCursor = this.state.craftLists[this.state.craftPage].length - 1;
                    } else {
                        this.state.craftCursor--;
                    }
                } else if (this.keys.isDown((byte) 15) && this.state.craftLists[this.state.craftPage].length > 0) {
                    if (this.state.craftCursor == this.state.craftLists[this.state.craftPage].length - 1) {
                        this.state.craftCursor = 0;
                    } else {
                        this.state.craftCursor++;
                    }
                } else if (this.keys.isDown((byte) 13)) {
                    // Back returns to phase 11 with craftCursor -1 and leaves the slot unchanged.
                    this.state.phaseTicks = 0;
                    this.state.phase = 11;
                    this.state.craftCursor = -1;
                } else if ((this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) && this.state.craftCursor >= 0) {
                    // Placing an item swaps it with the slot's old content. The old id goes back
                    // through addItem, the new id is stored, and one of the new item is removed
                    // from the inventory. Requiring craftCursor of 0 or more keeps an empty page
                    // from being confirmed.
                    int chosenId = this.state.craftLists[this.state.craftPage][this.state.craftCursor];
                    this.state.addItem(this.state.craftSlots[this.state.slotIndex], 1);
                    this.state.craftSlots[this.state.slotIndex] = chosenId;
                    this.state.takeItem(chosenId, 1);
                    this.state.phaseTicks = 0;
                    this.state.phase = 11;
                    this.state.craftCursor = -1;
                }
            }
            break;
            case 17:
                this.state.phaseTicks++;

                if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) {
                    // Only craftSlots[0] and [1] are read. The upgrade path runs when the first
                    // item has tagBytes 0, or when the second has tagBytes 0 and the first is not
                    // combinable. The item with tagBytes 0 is upgraded and the other is the
                    // catalyst, and if neither condition holds the recipe path runs.
                    int firstId = this.state.craftSlots[0];
                    int secondId = this.state.craftSlots[1];
                    if (this.state.items.tagBytes[firstId] == 0 || (this.state.items.tagBytes[secondId] == 0 && !this.state.items.hasFlag(firstId, this.state.items.FLAG_COMBINABLE))) {
                        int upgradeId = firstId;
                        int catalystId = secondId;
                        if (this.state.items.tagBytes[secondId] == 0) {
                            upgradeId = secondId;
                            catalystId = firstId;
                        }

                        int chance = 0;

                        // The chance is the gradeChances entry whose gradeKeys value equals the
                        // catalyst's stateBytes. It stays 0 when nothing matches, and with
                        // repeated keys the last match wins. rollChance(chance, 100) then decides
                        // success.
                        int gradeCount = this.state.gradeKeys.length;
                        for (int k = 0; k < gradeCount; k++) {
                            if (this.state.items.stateBytes[catalystId] == this.state.gradeKeys[k]) {
                                chance = this.state.gradeChances[k];
                            }
                        }

                        if (this.state.rollChance(chance, 100)) {
                            int plusLevel = 0;

                            // The name is trimmed, and a leading '+' plus one digit is split off
                            // as the current level. So "+1Sword" gives plusLevel 1 and base
                            // "Sword", and the new name is "+2Sword". The level caps at 3, so
                            // "+3Sword" looks up "+3Sword" again.
                            String baseName = this.state.items.slotBuffers[upgradeId].toString().trim();

                            if (baseName.charAt(0) == '+') {
                                plusLevel = this.state.parseDigit(baseName.substring(1, 2));
                                baseName = baseName.substring(2);
                            }

                            int nextLevel = Math.min(plusLevel + 1, 3);

                            String upgradedName = "+" + nextLevel + baseName;

                            int upgradedId = this.state.findItem(upgradedName);
                            // If the upgraded name is not an item, pickedId takes the upgrade
                            // item's stateBytes value and picked is false.
                            if (upgradedId < 0) {
                                this.state.pickedId = this.state.items.stateBytes[upgradeId];
                                this.state.picked = false;
                            } else {
                            this.state.pickedId = upgradedId;
                            this.state.picked = true;
                            }
                        } else {
                            // On a failed roll the two-character prefix is dropped without
                            // trimming, so "+2Sword" looks up "Sword", while a name without '+'
                            // looks up itself.
                            String baseName = this.state.items.slotBuffers[upgradeId].toString();
                            if (baseName.charAt(0) == '+') {
                                baseName = baseName.substring(2);
                            }

                            this.state.pickedId = this.state.findItem(baseName);
                            this.state.picked = false;
                        }

                        // The upgrade path adds one of pickedId in every outcome, whether or not
                        // the roll succeeded.
                        this.state.addItem(this.state.pickedId, 1);

                    } else {
                        this.state.picked = false;

                        // recipe table: rows 0 and 1 hold the two ingredients, row 2 the result
                        boolean found = false;

                        // The recipe search tries both orders, first row 0 as the first ingredient
                        // with row 1 as its partner and then the reverse. findIndex scans
                        // recipes[row] for craftSlots[0] starting at pos. A hit whose partner row
                        // does not match resumes the scan one place later, and a negative pos ends
                        // that row. For example, slots (7, 3) match a column with row 0 = 3 and
                        // row 1 = 7 on the second pass.
                        for (int row = 0; !found && row <= this.state.slotMax; row++) {
                            int otherRow = (row + 1) % 2;
                            int pos = 0;

                            while (true) {
                                pos = this.state.findIndex(this.state.recipes[row], (short) this.state.craftSlots[0], pos);
                                if (pos >= 0 && this.state.recipes[otherRow][pos] == (short) this.state.craftSlots[1]) {
                                    found = true;
                                    this.state.pickedId = this.state.recipes[2][pos];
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

                        // With no matching recipe, picked stays false and nothing is added, yet
                        // the slots are still cleared below.
                        if (this.state.picked) {
                            this.state.addItem(this.state.pickedId, 1);
                        }
                    }

                    // Both ingredients were taken from the inventory when they were placed.
                    // Clearing the slots here keeps a later back out of phase 11 from returning
                    // them.
                    this.state.fillArray(this.state.craftSlots, -1);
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

                // Phase 18 waits for any of the three keys, then returns to phase 11 and sets
                // pickedId back to -1.
                if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12) || this.keys.isDown((byte) 13)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 11;
                    this.state.pickedId = -1;
                }
                break;
            case 19: {
                this.state.phaseTicks++;
                // Key 13 leaves for phase 7 and clears paymentPending. It is tested in its own if,
                // so the panel code below still runs in the same update.
                if (this.keys.isDown((byte) 13)) {
                    this.state.paymentPending = false;
                    this.state.phaseTicks = 0;
                    this.state.phase = 7;
                }

                // Panels 0 and 1 pay through payMallItem and applyCost. The last panel pays with
                // money for costCount items.
                if (this.state.panel < this.state.panelMax) {
                    if (this.state.panel == 0) {
                        if (this.keys.isDown((byte) 12)) {
                            // The result of payMallItem decides the exit. 1 goes to phase 20 and 0
                            // goes to phase 7, while any other value keeps phase 19 and leaves
                            // paymentPending unchanged.
                            int checkResult = this.state.payMallItem(this.state.itemPos);
                            if (checkResult == 1) {
                                this.state.paymentPending = false;
                                this.state.phase = 20;
                            } else if (checkResult == 0) {
                                this.state.paymentPending = false;
                                this.state.phase = 7;
                            }
                        }
                    } else if (this.state.panel == 1 && (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12))) {
                        // Phase 7 compared the owned count of items.sourceId with the cost when it
                        // chose this phase. Here buyWithGems runs and phase 7 follows.
                        this.state.buyWithGems(this.state.itemPos);
                        this.state.phase = 7;
                    }

                    // phaseTicks is zeroed on every update while the panel is below panelMax,
                    // whether or not a key was pressed.
                    this.state.phaseTicks = 0;
                } else if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) {
                    // On the gold panel, phase 20 follows when gold minus costTotal is below 0.
                    // Otherwise costCount of the item are added, costTotal of the gold item is
                    // taken, and the count fields reset to 1 and 0. With gold 250 and costTotal
                    // 180, 70 gold remains.
                    if (this.state.getGold() - this.state.costTotal < 0) {
                        this.state.phaseTicks = 0;
                        this.state.phase = 20;
                    } else {
                        int boughtId = this.state.getGoldShopIds()[this.state.itemPos];
                        this.state.addItem(boughtId, this.state.costCount);
                        this.state.takeItem(this.state.getGoldItem(), this.state.costTotal);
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
                    // Confirm replaces the profession of the unit type at slotCursor with the
                    // chosen next profession. The value is cast through byte and then short, so
                    // only the low 8 bits survive with sign extension, and 130 becomes -126.
                    int unitType = this.state.battleData.unitType[this.state.slotCursor];
                    SpawnRequest request = this.state.getProfession(this.state.npcs.profession[unitType], this.state.battleData.curStats[this.state.slotCursor][13]);
                    this.state.npcs.profession[unitType] = (short) (byte) request.nextProfessions[this.state.professionChoice];
                    SpawnRequest updated = this.state.getProfession(this.state.npcs.profession[unitType], this.state.battleData.curStats[this.state.slotCursor][13]);
                    if (updated.nextProfessions.length > 0) {
                        this.state.professionChoice = 0;
                        this.state.professionChoiceMax = updated.nextProfessions.length - 1;
                    } else {
                        this.state.professionChoice = -1;
                        this.state.professionChoiceMax = updated.nextProfessions.length - 1;
                    }

                    // Every equipped part of that unit type is returned through addItem and marked
                    // -1, and then stats are recomputed. The unit therefore comes out of the
                    // change with nothing equipped.
                    for (int k = 0; k < this.state.npcs.slotTable[unitType].length; k++) {
                        short equippedId = this.state.npcs.slotTable[unitType][k];
                        if (equippedId >= 0) {
                            this.state.addItem(equippedId, 1);
                            this.state.npcs.slotTable[unitType][k] = -1;
                        }
                    }

                    this.state.refreshPartyStats();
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

                // Phase 22, entered when a candidate's level is too high, returns to phase 9 on
                // any of keys 18, 12 or 13.
                if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12) || this.keys.isDown((byte) 13)) {
                    this.state.phase = 9;
                    this.state.phaseTicks = 0;
                }
                break;
            case 23:
                this.state.phaseTicks++;

                // Phase 23 is entered from the level checks in phase 13 and returns to the item
                // list in phase 5.
                if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 13) || this.keys.isDown((byte) 12)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 5;
                }
                break;
            case 24:
                this.state.phaseTicks++;

                // Phase 24, entered when canEquip fails in phase 9, returns to phase 9.
                if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12) || this.keys.isDown((byte) 13)) {
                    this.state.phase = 9;
                    this.state.phaseTicks = 0;
                }
                break;
            case 25:
                this.state.phaseTicks++;

                // Phase 25, entered when canEquip fails for option 1 in phase 13, returns to phase
                // 5.
                if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 13) || this.keys.isDown((byte) 12)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 5;
                }
                break;
            case 26:
                this.state.phaseTicks++;

                // Phase 26 follows a profession change and returns to phase 8 for the selected
                // slot. Only keys 18 and 12 leave it, not key 13.
                if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) {
                    this.state.phaseTicks = 0;
                    this.state.phase = 8;

                    int unitType = this.state.battleData.unitType[this.state.selected];

                    SpawnRequest request = this.state.getProfession(this.state.npcs.profession[unitType], this.state.battleData.curStats[this.state.selected][13]);
                    this.state.professionChoiceMax = request.nextProfessions.length - 1;
                    // Choices for the selected slot are reloaded after the change. professionChoice is -1
                    // when none remain.
                    if (request.nextProfessions.length > 0) {
                        this.state.professionChoice = 0;
                        this.state.professionChoiceMax = request.nextProfessions.length - 1;
                    } else {
                        this.state.professionChoice = -1;
                        this.state.professionChoiceMax = request.nextProfessions.length - 1;
                    }
                }
                break;
            case 27:
                this.state.phaseTicks++;

                // Phase 27 follows a save and returns to the save page list in phase 6.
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
                    // dirDown and dirUp are only ever set to 1 in this class. The count clamps to
                    // 1..maxCount, and costTotal is recomputed from the unit cost each time, so a
                    // unit cost of 60 at count 3 gives 180.
                    this.state.dirDown = 1;
                    if (this.state.costCount > 1) {
                        this.state.costCount--;
                    }
                    this.state.costTotal = this.state.items.costs[this.state.getGoldShopIds()[this.state.itemPos]] * this.state.costCount;
                } else if (this.keys.isDown((byte) 17)) {
                    this.state.dirUp = 1;
                    if (this.state.costCount < this.state.maxCount) {
                        this.state.costCount++;
                    }
                    this.state.costTotal = this.state.items.costs[this.state.getGoldShopIds()[this.state.itemPos]] * this.state.costCount;
                } else if (this.keys.isDown((byte) 18) || this.keys.isDown((byte) 12)) {
                    // A positive count goes on to phase 19 to pay, and a count of 0 or less
                    // returns to phase 7 without buying.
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

                // Phase 29 returns to phase 7 on any of the three keys.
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
                    // For any non-back update, itemId is read from the current tab and list
                    // position, so the phase 5 list cursor must still point at the item being
                    // sold.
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
                        // Selling takes costCount of the item and adds hashes[itemId] times
                        // costCount to the gold item through addAmount, so 3 items at 40 add 120.
                        // The list is then recounted as in phase 13, since the item may be gone.
                        if (this.state.costCount > 0) {
                            this.state.takeItem(itemId, this.state.costCount);
                            this.state.addAmount(this.state.getGoldItem(), this.state.items.hashes[itemId] * this.state.costCount, false);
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

        // Clearing the keys after the switch means each press is seen by one update only. A phase
        // change made during this update acts on fresh input from the next call.
        this.keys.clearKeys();
    }
}
