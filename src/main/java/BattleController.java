/*
 * Runs a turn-based battle as a state machine over the shared GameState. setupBattle stores the
 * formation arrays and selects phase 1, whose first tick calls prepareBattle to build the units,
 * lay them out and load their images. update is called once per tick: it always runs advanceTick
 * first, which steps unit and effect animations and, once all is idle, fires launchAttack or
 * useSkill and later applyDamage or resolveSkill. The other phases read input to choose actions
 * and targets, move the turn on, pick enemy moves and run an in-battle shop. finishBattle and
 * exitBattle end the fight.
 */
import java.util.Vector;

// 战斗流程控制类。
public final class BattleController {
    /**
     * Engine access, used only by exitBattle to force a synchronous repaint before its blocking
     * reload.
     */
    GameLoop loop = null;
    GameState game = null;
    /**
     * Key state polled by update; phases 2 to 4 clear it after reading, so each press acts once
     * there.
     */
    KeyInput input = null;

    /**
     * Parallel per-unit arrays indexed alike: entry i gives a side (0 enemy, 1 party), a slot, an
     * npc id and a level. They are kept by reference and read only by prepareBattle in phase 1, so
     * they must stay unchanged until then.
     */
    int[] sides;
    int[] slots;
    int[] unitIds;
    int[] levels;
    /**
     * Copied into battleData by prepareBattle; when false, the escape menu entry only shows a
     * refusal message.
     */
    boolean escapeAllowed;
    /**
     * When true, phase 6 leaves through exitBattle as soon as either side is down, skipping the
     * result screen and the revive offer, and exitBattle then takes its restoring branch.
     */
    boolean fastMode;

    /**
     * Holds the shared engine pieces; a battle begins only after setup or setupBattle.
     */
    public BattleController(GameLoop loop, GameState game, KeyInput input) {
        this.loop = loop;
        this.game = game;
        this.input = input;
    }

    /**
     * Default entry: a battle that allows escape and ends on the result screen.
     */
    public void setup(int[] sides, int[] slots, int[] unitIds, int[] levels) {
        setupBattle(sides, slots, unitIds, levels, false, true);
    }

    /**
     * Stores the formation and puts the state machine in phase 1 with a zero tick count; nothing
     * is built or laid out yet, since prepareBattle runs only on the first phase-1 tick of update.
     */
    public void setupBattle(int[] sides, int[] slots, int[] unitIds, int[] levels, boolean fastMode, boolean escapeAllowed) {
        this.sides = sides;
        this.slots = slots;
        this.unitIds = unitIds;
        this.levels = levels;
        this.fastMode = fastMode;
        this.escapeAllowed = escapeAllowed;
        // Tips are loaded now, before the battle screen starts, with a loader bound to the same
        // GameState.
        GameDataLoader loader = new GameDataLoader(game);
        loader.loadTips();
        // the party's idle images and a valid active unit (a battle left at once for a party
        // with no living member leaves -1): advanceTick runs once before prepareBattle and phase 1
        // set them
        for (int i = 0; i < game.battleData.enemyStart; i++)
            if (game.battleData.unitType[i] >= 0) game.battleData.unitImage[i] = game.npcs.idleImage[game.battleData.unitType[i]];
        game.activeUnit = 0;
        game.phaseTicks = 0;
        game.phase = 1;
        // Clears pendingAction so nothing queued before the battle runs during it; exitBattle
        // clears it again on the way out.
        game.pendingAction = null;
    }

	/**
	 * Builds the battle in order: on some platforms it snapshots the map assets, then it queues
	 * ids and images, resets the enemy slots, fills units from the setup arrays or from the
	 * current party, and places each side on screen. It ends by loading the queued images. A
	 * negative id in unitIds aborts with battleActive false and failed true, before any layout or
	 * loading.
	 */
	public void prepareBattle() {
		game.layoutTicks = 0;
		GameDataLoader loader = new GameDataLoader(game);
		// On these platforms the map's loaded sprites (hadImage) and the picture needed flags are
		// saved. The flags are then cleared so the loader fetches only what the battle marks;
		// exitBattle's restoring branch puts both back for the same platforms.
		if (game.platform == 7 || game.platform == 1 || game.platform == 3) {
			int itemCount = game.entities.ids.length;
			game.hadImage = new boolean[itemCount];
			for (int i = 0; i < itemCount; i++) {
				if (game.entities.slots[i] != null) {
					game.hadImage[i] = true;
				} else {
					game.hadImage[i] = false;
				}
			}
			itemCount = game.pictures.ids.length;
			game.savedNewFlags = new boolean[itemCount];
			for (int i = 0; i < itemCount; i++) {
				game.savedNewFlags[i] = game.pictures.needed[i];
				game.pictures.needed[i] = false;
			}
		}
		game.battleActive = true;
		game.failed = false;
		game.enemyAction = -1;
		boolean partyGiven = false;
		int enemyUnits = 0;
		int partyUnits = 0;
		// The battle UI animation and a set of ids held in battleData are queued for loading,
		// followed by every tile id.
		loader.addIdNeeded(game.battleUiAnim);
		loader.addIdNeeded(game.battleData.timeLeft);
		loader.addIdNeeded(game.battleData.duration);
		loader.addIdNeeded(game.battleData.pitch);
		loader.addIdNeeded(game.battleData.loopCount);
		loader.addIdNeeded(game.battleData.delay);
		loader.addIdNeeded(game.battleData.limit);
		loader.addIdNeeded(game.battleData.maxValue);
		loader.addIdNeeded(game.battleData.fadeTime);
		loader.addIdNeeded(game.battleData.elapsed);
		loader.addIdNeeded(game.battleData.stateCode);
		loader.addIdNeeded(game.battleData.flags);
		loader.addIdNeeded(game.battleData.tempo);

		for (int i = 0, len = game.tileIds.length; i < len; i++)
			loader.addIdNeeded(game.tileIds[i]);

		game.battleData.escapeAllowed = this.escapeAllowed;
		// Old battle messages are dropped; phase 6 waits for this queue to empty before ending a
		// battle.
		game.messages.removeAllElements();
		// 重置敌人
		for (int i = game.battleData.enemyStart; i < game.battleData.unitType.length; i++) {
			// Each enemy slot from enemyStart to the end is emptied (type -1), and its animation,
			// effect, stat and action counters are reset, so enemies from an earlier battle do not
			// carry over.
			game.battleData.unitType[i] = -1;
			game.battleData.unitImage[i] = -1;
			game.battleData.imageStep[i] = 1;
			game.battleData.restTicks[i] = 0;
			game.battleData.maxStep[i] = 3;
			game.battleData.step[i] = 0;
			game.fillArray(game.battleData.statusTimers[i], 0);
			game.fillArray(game.battleData.statusValues[i], 0);
			game.fillArray(game.battleData.curStats[i], 0);
			game.fillArray(game.battleData.baseStats[i], 0);
			game.battleData.effectImage[i] = -1;
			game.battleData.effectImageStep[i] = 1;
			game.battleData.effectPlays[i] = 1;
			game.battleData.effectRestTicks[i] = 0;
			game.battleData.effectMaxStep[i] = 1;
			game.battleData.effectStep[i] = 0;
			game.battleData.skillUseLimit[i] = 0;
			game.battleData.skillUses[i] = 0;
			game.battleData.attackLimit[i] = 0;
			game.battleData.attacksUsed[i] = 0;
		}

		// 根据传入的参数构建队形
		for (int i = 0, len = sides.length; i < len; i++) {
			// A negative id aborts the whole setup; units already placed by earlier iterations
			// stay in their slots.
			if (unitIds[i] < 0) {
				game.battleActive = false;
				game.failed = true;
				return;
			}
			int unitId = unitIds[i];
			// Every id field of the npc type is marked for loading; the party loop below marks the
			// same list.
			loader.markImageNeeded(game.npcs.hitPoints[unitId]);
			loader.markImageNeeded(game.npcs.idleImage[unitId]);
			loader.markImageNeeded(game.npcs.attackImage[unitId]);
			loader.markImageNeeded(game.npcs.castImage[unitId]);
			loader.markImageNeeded(game.npcs.hurtImage[unitId]);
			loader.markImageNeeded(game.npcs.deathImage[unitId]);
			loader.markImageNeeded(game.npcs.velocityX[unitId]);
			loader.markImageNeeded(game.npcs.velocityY[unitId]);
			loader.markImageNeeded(game.npcs.width[unitId]);
			loader.markImageNeeded(game.npcs.tint[unitId]);
			loader.markImageNeeded(game.npcs.delay[unitId]);
			loader.markImageNeeded(game.npcs.lifetime[unitId]);
			loader.markImageNeeded(game.npcs.frameIndex[unitId]);
			loader.markImageNeeded(game.npcs.animStart[unitId]);
			SpawnRequest spawn = null;
			int unitIndex = -1;
			if (sides[i] == 0) {
				enemyUnits++;
				// Side 0 places an enemy at slots[i] relative to enemyStart, and type 1
				// places a party member at an absolute slot. Any other side leaves unitIndex at
				// -1. levels sets the level, stat 13.
				unitIndex = slots[i] + game.battleData.enemyStart;
				// The level goes into both current and base stat 13 first; the spawn from
				// getProfession at that level then supplies every other stat.
				game.battleData.curStats[unitIndex][13] = levels[i];
				game.battleData.baseStats[unitIndex][13] = levels[i];
				spawn = game.getProfession(game.npcs.profession[unitId],
						levels[i]);
			} else if (sides[i] == 1) {
				partyGiven = true;
				unitIndex = slots[i];
				game.battleData.curStats[unitIndex][13] = levels[i];
				game.battleData.baseStats[unitIndex][13] = levels[i];
				spawn = game.getProfession(game.npcs.profession[unitId],
						levels[i]);
			}
			game.battleData.unitType[unitIndex] = unitIds[i];
			// Current and base stats both take the spawn's values for every index except 13, so
			// each unit from the arrays enters at full values.
			for (int m = 0; m < game.attributeNames.length; m++) {
				if (m != 13) {
					game.battleData.curStats[unitIndex][m] = spawn.stats[m];
					game.battleData.baseStats[unitIndex][m] = spawn.stats[m];
				}
			}
			game.battleData.unitImage[unitIndex] = game.npcs.idleImage[unitId];
			// Effect images of every skill the unit has at its level are marked as well, so
			// useSkill finds them loaded.
			int[] skillIds = game.getSkillList(unitIds[i],
					game.battleData.curStats[unitIndex][13]);
			for (int q = 0, len2 = skillIds.length; q < len2; q++) {
				GameText text = game.getSkill(skillIds[q]);
				loader.markImageNeeded(text.screenEffectId);
				loader.markImageNeeded(text.casterEffectId);
				loader.markImageNeeded(text.targetEffectId);
			}
		}

		// 根据队伍成员构建队形
		for (int i = 0; !partyGiven && i < game.battleData.enemyStart; i++) {
			// Runs only when no side-1 entry was given: each occupied party slot keeps its stored
			// stats and level. partyUnits counts these members and drives the party layout switch,
			// so when a party was given it stays 0 and no case there sets layoutX.
			if (game.battleData.unitType[i] < 0) {
				continue;
			}
			partyUnits++;
			int unitId = game.battleData.unitType[i];
			loader.markImageNeeded(game.npcs.hitPoints[unitId]);
			loader.markImageNeeded(game.npcs.idleImage[unitId]);
			loader.markImageNeeded(game.npcs.attackImage[unitId]);
			loader.markImageNeeded(game.npcs.castImage[unitId]);
			loader.markImageNeeded(game.npcs.hurtImage[unitId]);
			loader.markImageNeeded(game.npcs.deathImage[unitId]);
			loader.markImageNeeded(game.npcs.velocityX[unitId]);
			loader.markImageNeeded(game.npcs.velocityY[unitId]);
			loader.markImageNeeded(game.npcs.width[unitId]);
			loader.markImageNeeded(game.npcs.tint[unitId]);
			loader.markImageNeeded(game.npcs.delay[unitId]);
			loader.markImageNeeded(game.npcs.lifetime[unitId]);
			loader.markImageNeeded(game.npcs.frameIndex[unitId]);
			loader.markImageNeeded(game.npcs.animStart[unitId]);
			game.getProfession(game.npcs.profession[unitId],
					game.battleData.curStats[i][13]);
			// The slot's type becomes npcs.nextIndex of its old type, and the skill list below is
			// read for that new type.
			game.battleData.unitType[i] = game.npcs.nextIndex[unitId];
			// Indices 2 to length-3 are restored from base, so stats 0 and 1 (HP and MP, by the
			// messages that name them) and the last two indices carry over. A member with exactly
			// 0 HP is raised to 1 and starts alive.
			for (int m = 2; m < game.attributeNames.length - 2; m++)
				game.battleData.curStats[i][m] = game.battleData.baseStats[i][m];
			if (game.battleData.curStats[i][0] == 0)
				game.battleData.curStats[i][0] = 1;
			// Stat 14 restarts at 0; finishBattle adds this battle's experience into it.
			game.battleData.curStats[i][14] = 0;
			game.battleData.unitImage[i] = game.npcs.idleImage[unitId];
			game.battleData.imageStep[i] = 1;
			game.fillArray(game.battleData.statusTimers[i], 0);
			game.fillArray(game.battleData.statusValues[i], 0);
			int[] skillIds = game.getSkillList(
					game.battleData.unitType[i],
					game.battleData.curStats[i][13]);
			for (int z = 0, len = skillIds.length; z < len; z++) {
				GameText text = game.getSkill(skillIds[z]);
				loader.markImageNeeded(text.screenEffectId);
				loader.markImageNeeded(text.casterEffectId);
				loader.markImageNeeded(text.targetEffectId);
			}
		}

		int pos = 0; // 己方的第几个成员
		for (int i = 0; i < game.battleData.enemyStart; i++) {
			if (game.battleData.unitType[i] < 0)
				continue;
			int image = game.battleData.unitImage[i];
			pos++;
			// Default y puts the sprite's bottom 80 pixels above the screen bottom. The switch
			// overrides it per party size; with no counted members or more than three, layoutX is
			// left as it was.
			game.battleData.layoutY[i] = (game.screenHeight - 80 - game.entities.spriteHeights[image]);
			short imageWidth = game.entities.spriteWidths[image];
			// Members are spread at pos/(count+1) of the screen width, centred on their sprite.
			// With width 240, a 40-pixel sprite and two members, x is 240*1/3-20 = 60 and
			// 240*2/3-20 = 140. Screens 220 high or less, and 300 or less, use fixed rows instead
			// of the bottom-anchored y.
			switch (partyUnits) {
			case 1:
				game.battleData.layoutX[i] = (game.screenWidth - imageWidth) >> 1;
				if (game.screenHeight <= 220)
					game.battleData.layoutY[i] = 52 + 9;
				else if (game.screenHeight <= 300)
					game.battleData.layoutY[i] = 61 + 31;
				break;
			case 2:
				game.battleData.layoutX[i] = game.screenWidth * pos / 3 - (imageWidth >> 1);
				if (game.screenHeight <= 220)
					game.battleData.layoutY[i] = 52 + 9;
				else if (game.screenHeight <= 300)
					game.battleData.layoutY[i] = 61 + 31;
				break;
			case 3:
				game.battleData.layoutX[i] = game.screenWidth * pos / 4 - (imageWidth >> 1);
				if (game.screenHeight <= 220)
					game.battleData.layoutY[i] = 52 + 9;
				else if (game.screenHeight <= 300)
					game.battleData.layoutY[i] = 61 + ((i == 1) ? 31 : 37);
				break;
			}
		}

		// 敌方位置
		int leadImage = game.battleData.unitImage[0];
		// All enemy x positions are measured from the width of slot 0's image.
		short leadWidth = game.entities.spriteWidths[leadImage];
		short leadHeight = game.entities.spriteHeights[leadImage];
		// my and ty are the top offsets for tall screens. Height 320 gives 20 and 5, but a lead
		// sprite shorter than a quarter of the screen (under 80 there) moves both to 40.
		int my = game.screenHeight >> 4;
		int ty = game.screenHeight >> 6;
		if (leadHeight < game.screenHeight >> 2) {
			my = game.screenHeight >> 3;
			ty = game.screenHeight >> 3;
		}
		for (int i = game.battleData.enemyStart, enemyPos = 0; i < game.battleData.unitType.length; i++) {
			if (game.battleData.unitType[i] < 0)
				continue;
			int n;
			// enemyUnits counts side-0 entries of the setup arrays, while enemyPos counts only
			// occupied enemy slots. With zero or more than five enemies, default leaves layoutX
			// and layoutY unchanged.
			switch (enemyUnits) {
			default:
				break;
			case 1:
				game.battleData.layoutX[i] = (game.screenWidth - game.entities.spriteWidths[leadImage]) >> 1;
				if (game.screenHeight <= 220)
					game.battleData.layoutY[i] = -14;
				else if (game.screenHeight <= 300)
					game.battleData.layoutY[i] = -4;
				else
					game.battleData.layoutY[i] = my;
				break;
			case 2:
				// The shift binds more loosely than the minus, so the base is (W - leadWidth - n)
				// / 2. W 240 and leadWidth 60 give n 60 and base 60, so the two enemies sit at 60
				// and 120, a quarter screen apart.
				n = game.screenWidth >> 2;
				game.battleData.layoutX[i] =
						(game.screenWidth - (leadWidth + n) >> 1)
								+ n * enemyPos;
				if (game.screenHeight <= 220)
					game.battleData.layoutY[i] = -14;
				else if (game.screenHeight <= 300)
					game.battleData.layoutY[i] = -4;
				else
					game.battleData.layoutY[i] = my;
				break;
			case 3:
				// Three enemies are 18% of the width apart, and the group is centred on 2n plus
				// the lead width. W 240 gives n 43; with leadWidth 60 the base is (240-146)>>1 =
				// 47, so x is 47, 90 and 133. On tall screens the middle one sits 25 pixels lower.
				n = (game.screenWidth * 18) / 100;
				game.battleData.layoutX[i] =
						(game.screenWidth - (leadWidth + (n << 1)) >> 1)
								+ n * enemyPos;
				if (game.screenHeight <= 220)
					game.battleData.layoutY[i] = -15;
				else if (game.screenHeight <= 300)
					game.battleData.layoutY[i] = (enemyPos == 1) ? -4 : -13;
				else
					game.battleData.layoutY[i] = ty + enemyPos % 2 * 25;
				break;
			case 4: {
				// Four enemies form staggered pairs. span = leadWidth + 50 and margin = (W - span)
				// >> 1; odd positions step margin/2 right of the previous slot, and position 2
				// steps 50. W 240 and leadWidth 60 give span 110, margin 65 and x of 32, 64, 114
				// and 146. Each step reads the previous slot's x, so the four enemies are expected
				// in consecutive slots.
				n = 50;
				int span = leadWidth + n;
				int margin = game.screenWidth - span >> 1;
				game.battleData.layoutX[i] = game.screenWidth - span - margin >> 1;
				if (enemyPos % 2 == 1)
					game.battleData.layoutX[i] = game.battleData.layoutX[i - 1] + (margin >> 1);
				else if (enemyPos == 2)
					game.battleData.layoutX[i] = game.battleData.layoutX[i - 1] + n;
				if (game.screenHeight <= 220) {
					if (enemyPos == 1 || enemyPos == 3)
						game.battleData.layoutY[i] = -1;
					else
						game.battleData.layoutY[i] = -25;
				} else if (game.screenHeight <= 300) {
					if (enemyPos == 0 || enemyPos == 3)
						game.battleData.layoutY[i] = 6;
					else
						game.battleData.layoutY[i] = -19;
				} else {
					// min(1, enemyPos % 3) keeps positions 0 and 3 on the ty row and drops
					// positions 1 and 2 by 25 pixels.
					game.battleData.layoutY[i] = ty + Math.min(1, enemyPos % 3) * 25;
				}
				break;
			}
			case 5:
				// Five enemies are 30 pixels apart in a group 4n + leadWidth wide, centred. W 240
				// and leadWidth 60 give a base of (240-180)>>1 = 30, so x runs from 30 to 150. On
				// every screen height the odd positions sit on the second row.
				n = 30;
				game.battleData.layoutX[i] =
						(game.screenWidth - (leadWidth + (n << 2)) >> 1)
								+ n * enemyPos;
				if (game.screenHeight <= 220) {
					if (enemyPos == 1 || enemyPos == 3)
						game.battleData.layoutY[i] = -25;
					else
						game.battleData.layoutY[i] = -1;
				} else if (game.screenHeight <= 300) {
					if (enemyPos == 1 || enemyPos == 3)
						game.battleData.layoutY[i] = -19;
					else
						game.battleData.layoutY[i] = 6;
				} else {
					game.battleData.layoutY[i] = ty + Math.min(1, enemyPos % 2) * 25;
				}
				break;
			}
			enemyPos++;
		}

        // The loader fetches everything marked above before returning, so the first phase-1 tick
        // blocks here; the entry phase then counts its ticks.
        loader.loadOrzSelected();
        loader.loadImagesSequential();
	}

	/**
	 * One battle tick. advanceTick always runs first, and its nonzero result (busy) gates only
	 * phase 6, so menus keep responding while animations play. Each branch that changes phase also
	 * resets phaseTicks.
	 */
	public void update() {
		boolean busy = advanceTick() != 0;

		switch (game.phase) {
		case 1: // 进入战斗
			// slideOffset is held at minus the screen width on every entry tick.
			game.slideOffset = -game.screenWidth;
			// The first tick does the setup. Later ticks only count, and on the first tick with
			// phaseTicks at 9 or more the battle music starts and the menu opens.
			if (game.phaseTicks == 0) {
				game.sound.stopAll();
				// silence until the battle music: GameLoop would replay the map's track
				game.musicName = null;
				game.targetIndex = 0;
				game.menuIndex = 0;
				game.activeUnit = -1;
				// 第一个还活着的己方成员先行动
				for (int i = 0; i < game.battleData.enemyStart; i++) {
					// The turn order starts with the first living party slot. With no living
					// member the battle exits at once, after the layout has saved the map's
					// snapshot that the exit restores.
					if (game.battleData.unitType[i] >= 0 && game.battleData.curStats[i][0] > 0) {
						game.activeUnit = i;
						break;
					}
				}
				prepareBattle();
				if (game.activeUnit == -1) {
					exitBattle(true);
				}
			} else if (game.phaseTicks >= 9) {
				if (game.platform == 2 || game.platform == 3) {
					// An explicit collection on these platforms, after the image load and before
					// the music starts.
					System.gc();
				}
				game.musicName = "buluomi.mid";
				game.sound.play(game.musicName);
				game.phase = 2;
				game.phaseTicks = 0;
			}
			game.phaseTicks++;
			break;
		case 2: // 战斗菜单
			game.phaseTicks++;

			// Keys 14 and 15 move the menu cursor, wrapping between 0 and menuMax; any of 17, 18
			// or 12 confirms the entry.
			if (this.input.isPressed((byte) 14)) {
				if (game.menuIndex == 0) {
					game.menuIndex = game.menuMax;
				} else {
					game.menuIndex--;
				}
			} else if (this.input.isPressed((byte) 15)) {
				if (game.menuIndex == game.menuMax) {
					game.menuIndex = 0;
				} else {
					game.menuIndex++;
				}
			} else if (this.input.isPressed((byte) 17)
					|| this.input.isPressed((byte) 18)
					|| this.input.isPressed((byte) 12)) {
				// Guard is dropped on every confirmed choice and set again only by entry 3, so it
				// lasts until the member's next confirmation; applyDamage halves hits on guarding
				// party members.
				game.battleData.guarding[game.activeUnit] = false;
				switch (game.menuIndex) {
				case 1: { // 技能
					// The unit's last confirmed skill position (savedCursor, set in phase 3) is
					// reused when it is not negative, then clamped to the new list. An empty list
					// shows a message and stays in the menu.
					int unitType = game.battleData.unitType[game.activeUnit];
					game.battleData.pendingSpawn = game.getProfession(game.npcs.profession[unitType],
							game.battleData.curStats[game.activeUnit][13]);
					game.battleData.skillList = game.getSkillList(unitType,
							game.battleData.curStats[game.activeUnit][13]);
					game.skillMax = game.battleData.skillList.length - 1;
					if (game.battleData.savedCursor[game.activeUnit] >= 0) {
						game.skillCursor = game.battleData.savedCursor[game.activeUnit];
					}
					game.skillCursor = Math.min(game.skillMax, game.skillCursor);
					if (game.skillMax < 0) {
						game.addMessage("没有任何技能");
						break;
					}
					if (game.skillCursor < 0)
						game.skillCursor = 0;
					game.phase = 3;
					game.phaseTicks = 0;
				}
					break;
				case 2: { // 物品
					// Items come from getItemsFor(1). listIndex is clamped from its previous value
					// rather than reset, so the cursor returns to where it was.
					game.listMax = game.getItemsFor(1).length - 1;
					if (game.listMax < 0) {
						game.addMessage("没有任何道具");
						break;
					}
					game.listIndex = Math.min(game.listMax, game.listIndex);
					if (game.listIndex < 0)
						game.listIndex = 0;
					game.phase = 4;
					game.phaseTicks = 0;
					game.idleTicks = 0;
				}
					break;
				case 3: { // 防御
					// Guarding needs no target: phase 6 follows at once and passes the turn once
					// everything is idle.
					game.battleData.guarding[game.activeUnit] = true;
					int unitType = game.battleData.unitType[game.activeUnit];
					game.addMessage(game.npcs.names[unitType]
							+ "防御");
					game.idleTicks = 0;
					game.phase = 6;
					game.phaseTicks = 0;
				}
					break;
				case 4: {
					// Opens the shop through GameState; the shop phases 9 to 13 are handled below,
					// and key 13 in phase 9 returns to this menu.
					game.phaseTicks = 0;
					game.openBattleShop(null);
				}
					break;
				case 5: { // 逃跑
					// Each living enemy adds 20 to the fail roll, so 5 or more enemies make escape
					// always fail. Where escape is not allowed, it is refused outright.
					int chance = 0;
					// Example: three occupied enemy slots give chance 60, and rollChance(60, 100)
					// then decides failure. A failed escape still passes the turn through phase 6.
					for (int i = game.battleData.enemyStart; i < game.battleData.unitType.length; i++) {
						if (game.battleData.unitType[i] >= 0) {
							chance += 20;
						}
					}
					if (game.battleData.escapeAllowed) {
						if (game.rollChance(chance, 100)) {
							game.addMessage("逃跑失败");
							game.phase = 6;
							game.phaseTicks = 0;
							game.idleTicks = 0;
						} else {
							exitBattle(true);
						}
					} else {
						game.addMessage("无法逃跑");
					}
				}
					break;
				default: { // 普通攻击：选择敌方目标
					// A normal attack needs an enemy target. If targetIndex points into the party
					// or at a dead unit, or the table has no enemy slots, the first living enemy
					// is chosen; when none is found, the old index stays.
					if (game.targetIndex < game.battleData.enemyStart
							|| game.battleData.enemyStart >= game.battleData.unitType.length
							|| game.battleData.curStats[game.targetIndex][0] <= 0) {
						for (int i = game.battleData.enemyStart; i < game.battleData.unitType.length; i++) {
							if (game.battleData.unitType[i] >= 0 && game.battleData.curStats[i][0] > 0) {
								game.targetIndex = i;
								break;
							}
						}
					}
					game.phase = 5;
					game.phaseTicks = 0;
				}
					break;
				}
			}
			// Presses read in this phase are consumed, so one press moves the cursor or confirms
			// only once.
			input.clearKeys();
			break;
		case 3: // 技能
			game.phaseTicks++;
			// The same wrapping cursor as the menu, over skillList. Keys 16 or 13 return to the
			// menu without acting.
			if (input.isPressed((byte) 14)) {
				if (game.skillCursor == 0) {
					game.skillCursor = game.skillMax;
				} else {
					game.skillCursor--;
				}
			} else if (input.isPressed((byte) 15)) {
				if (game.skillCursor == game.skillMax) {
					game.skillCursor = 0;
				} else {
					game.skillCursor++;
				}
			} else if (input.isPressed((byte) 16)
					|| input.isPressed((byte) 13)) {
				game.phase = 2;
				game.phaseTicks = 0;
			} else if (input.isPressed((byte) 18)
					|| input.isPressed((byte) 12)) {
				// The chosen position is remembered per unit for the next visit to phase 3.
				game.battleData.savedCursor[game.activeUnit] = game.skillCursor;
				int unitType = game.battleData.unitType[game.activeUnit];
				game.getProfession(game.npcs.profession[unitType],
						game.battleData.curStats[game.activeUnit][13]);
				game.selectedSlot = game.skillCursor;
				int id = game.battleData.skillList[game.selectedSlot];
				GameText text = game.getSkill(id);
				game.selectedItem = text.id;
				// Caster deltas 0 and 1 change HP and MP. The skill is refused when adding either
				// would take the stat below zero: MP 8 with a delta of -10 gives -2, so the MP
				// message shows and the phase stays 3.
				int costHp = game.getModifier(game.formatText(text.casterDeltas[0], game.activeUnit));
				int costMp = game.getModifier(game.formatText(text.casterDeltas[1], game.activeUnit));
				if (game.battleData.curStats[game.activeUnit][1] + costMp < 0
						|| game.battleData.curStats[game.activeUnit][0] + costHp < 0) {
					if (game.battleData.curStats[game.activeUnit][1] + costMp < 0) {
						game.addMessage(game.npcs.names[unitType] + game.attributeNames[1] + "不足");
					}
					if (game.battleData.curStats[game.activeUnit][0] + costHp < 0) {
						game.addMessage(game.npcs.names[unitType] + game.attributeNames[0] + "不足");
					}
				} else if (text.targetRange == 1) { // 作用于整个一方
					// A whole-side skill needs no target choice. targetIndex is set to the side's
					// first slot, which useSkill and resolveSkill use to pick the range, and
					// action begins in phase 6 at once.
					int targetStart = 0;
					if (text.targetSide == 0) { // 己方
						targetStart = 0;
					} else if (text.targetSide == 1) { // 对方
						targetStart = game.battleData.enemyStart;
					}
					game.targetIndex = targetStart;
					int skillUnit = game.battleData.unitType[game.activeUnit];
					game.getProfession(game.npcs.profession[skillUnit], game.battleData.curStats[game.activeUnit][13]);
					// skillUses counts the uses made and skillUseLimit caps them. A multi-use
					// skill repeats useLimit times, each use waiting in advanceTick for the
					// previous one to resolve.
					game.battleData.skillUses[game.activeUnit] = 0;
					game.battleData.skillUseLimit[game.activeUnit] = 1;
					if (text.multiUse)
						game.battleData.skillUseLimit[game.activeUnit] = text.useLimit;
					game.phase = 6;
					game.phaseTicks = 0;
				} else { // 手动选定目标
					// A targetSide other than 0 or 1 leaves both bounds at 0, so the search below
					// finds nothing and the current target stays.
					int targetStart = 0, targetEnd = 0;
					if (text.targetSide == 0) { // 己方
						targetStart = 0;
						targetEnd = game.battleData.enemyStart;
					} else if (text.targetSide == 1) { // 对方
						targetStart = game.battleData.enemyStart;
						targetEnd = game.battleData.unitType.length;
					}
					// The previous target is kept when it is on the right side and alive;
					// otherwise the first living unit of that side is preselected for phase 5.
					if (game.targetIndex < targetStart
							|| game.targetIndex >= targetEnd
							|| game.battleData.unitType[game.targetIndex] < 0
							|| game.battleData.curStats[game.targetIndex][0] <= 0) {
						for (int i = targetStart; i < targetEnd; i++) {
							if (game.battleData.unitType[i] >= 0
									&& game.battleData.curStats[i][0] > 0) {
								game.targetIndex = i;
								break;
							}
						}
					}
					game.phase = 5;
					game.phaseTicks = 0;
				}
			}
			input.clearKeys();
			break;
		case 4: // 物品
			game.phaseTicks++;
			if (input.isPressed((byte) 14)) {
				if (game.listIndex == 0) {
					game.listIndex = game.listMax;
				} else {
					game.listIndex--;
				}
			} else if (input.isPressed((byte) 15)) {
				if (game.listIndex == game.listMax) {
					game.listIndex = 0;
				} else {
					game.listIndex++;
				}
			} else if (input.isPressed((byte) 16)
					|| input.isPressed((byte) 13)) {
				game.phase = 2;
				game.phaseTicks = 0;
			} else if (input.isPressed((byte) 17)
					|| input.isPressed((byte) 18)
					|| input.isPressed((byte) 12)) {
				// A revive item is usable only when some party member is down; for other items
				// noneDown stays false.
				int id = game.getItemsFor(1)[game.listIndex];
				boolean noneDown = false;
				if (game.items.hasFlag(id, game.items.FLAG_REVIVE)) { // 复活类物品
					noneDown = true;
					for (int i = 0; i < game.battleData.enemyStart; i++) {
						if (game.battleData.unitType[i] >= 0 && game.battleData.curStats[i][0] <= 0) {
							noneDown = false;
							break;
						}
					}
				}
				// Checks run in order: the level requirement (items.levelBytes against the user's
				// stat 13), then a revive item with nobody down, then a whole-party item, which is
				// used at once with target 0 and skips target selection.
				if (game.items.levelBytes[id] > game.battleData.curStats[game.activeUnit][13]) {
					game.addMessage("等级不足");
				} else if (noneDown) { // 没有倒下的成员
					game.addMessage("无法使用");
				} else if (game.items.rowBytes[id] == 1) {
					useItem(game.activeUnit, 0, id);
					game.phase = 6;
					game.phaseTicks = 0;
				} else {
					// Single-target items aim at the party. An out-of-range target falls back to
					// slot 0; a revive item then jumps to the first fallen member, and any other
					// item moves off an empty or dead slot to the first living one.
					if (game.targetIndex < 0 || game.targetIndex >= game.battleData.enemyStart)
						game.targetIndex = 0;
					if (game.items.hasFlag(id, game.items.FLAG_REVIVE)) { // 复活：选第一个倒下的成员
						for (int i = 0; i < game.battleData.enemyStart; i++) {
							if (game.battleData.unitType[i] >= 0
									&& game.battleData.curStats[i][0] <= 0) {
								game.targetIndex = i;
								break;
							}
						}
					} else if (game.battleData.unitType[game.targetIndex] < 0
							|| game.battleData.curStats[game.targetIndex][0] <= 0) {
						for (int i = 0; i < game.battleData.enemyStart; i++) {
							if (game.battleData.unitType[i] >= 0
									&& game.battleData.curStats[i][0] > 0) {
								game.targetIndex = i;
								break;
							}
						}
					}
					game.phase = 5;
					game.phaseTicks = 0;
				}
			}
			input.clearKeys();
			break;
		case 5: { // 目标选择
			game.phaseTicks++;
			// itemId is set only when the selection came from the item menu, so the skip rule
			// below can tell a revive item apart.
			int itemId = -1;
			if (game.menuIndex == 2) { // 物品选择
				itemId = game.getItemsFor(1)[game.listIndex];
			}
			// Key 16 steps the target back, wrapping within the side it is on: from enemyStart to
			// the last enemy (enemyStart + enemyCount - 1), and from 0 to the last party slot. The
			// walk skips empty slots, skips dead units unless a revive item is in use and living
			// ones when it is, and stops if it comes back to where it started.
			if (input.isPressed((byte) 16)) {
				int startIndex = game.targetIndex;
				do {
					if (game.targetIndex == game.battleData.enemyStart) {
						game.targetIndex = game.battleData.enemyStart
								+ game.battleData.enemyCount - 1;
					} else if (game.targetIndex == 0) {
						game.targetIndex = game.battleData.enemyStart - 1;
					} else {
						game.targetIndex--;
					}
				} while (startIndex != game.targetIndex
						&& (game.battleData.unitType[game.targetIndex] < 0
						|| (itemId < 0 || !game.items.hasFlag(itemId, game.items.FLAG_REVIVE))
						&& game.battleData.curStats[game.targetIndex][0] <= 0
						|| itemId >= 0 && game.items.hasFlag(itemId, game.items.FLAG_REVIVE)
						&& game.battleData.curStats[game.targetIndex][0] > 0));
				break;
			}
			// Key 17 is the same walk forwards: the last enemy wraps to enemyStart and the last
			// party slot to 0.
			if (input.isPressed((byte) 17)) {
				int startIndex = game.targetIndex;
				do {
					if (game.targetIndex == game.battleData.enemyStart
							+ game.battleData.enemyCount - 1) {
						game.targetIndex = game.battleData.enemyStart;
					} else if (game.targetIndex == game.battleData.enemyStart - 1) {
						game.targetIndex = 0;
					} else {
						game.targetIndex++;
					}
				} while (startIndex != game.targetIndex
						&& (game.battleData.unitType[game.targetIndex] < 0
						|| (itemId < 0 || !game.items.hasFlag(itemId, game.items.FLAG_REVIVE))
						&& game.battleData.curStats[game.targetIndex][0] <= 0
						|| itemId >= 0 && game.items.hasFlag(itemId, game.items.FLAG_REVIVE)
						&& game.battleData.curStats[game.targetIndex][0] > 0));
				break;
			}
			// Key 13 goes back to the list the selection came from; a normal attack returns to the
			// menu.
			if (input.isPressed((byte) 13)) {
				switch (game.menuIndex) {
				case 1: { // 技能
					game.phase = 3;
					game.phaseTicks = 0;
					break;
				}
				case 2: { // 物品
					game.phase = 4;
					game.phaseTicks = 0;
					break;
				}
				default: { // 攻击
					game.phase = 2;
					game.phaseTicks = 0;
					break;
				}
				}
				break;
			}
			// Only 18 or 12 confirm; on any other tick this phase just waits.
			if (!input.isPressed((byte) 18)
					&& !input.isPressed((byte) 12)) {
				break;
			}
			// For skills and attacks, confirming only arms the action counters; advanceTick
			// performs the action once animations are idle, and phase 6 waits for it.
			switch (game.menuIndex) {
			case 1: { // 技能
				GameText text = game.getSkill(game.selectedItem);
				game.battleData.skillUses[game.activeUnit] = 0;
				game.battleData.skillUseLimit[game.activeUnit] = 1;
				if (text.multiUse)
					game.battleData.skillUseLimit[game.activeUnit] = text.useLimit;
				game.phase = 6;
				game.phaseTicks = 0;
			}
				break;
			case 2: { // 物品
				int id = game.getItemsFor(1)[game.listIndex];
				// Items take effect here at once, unlike skills and attacks, which run later from
				// advanceTick.
				useItem(game.activeUnit, game.targetIndex, id);
				game.phase = 6;
				game.phaseTicks = 0;
			}
				break;
			case 3:
			case 4:
			case 5:
				break;
			default: { // 普通攻击
				game.battleData.attacksUsed[game.activeUnit] = 0;
				game.battleData.attackLimit[game.activeUnit] = 1;
				game.phase = 6;
				game.phaseTicks = 0;
			}
				break;
			}
			break;
		}
		case 6: { // 进行行动
			// Nothing below runs while advanceTick reports activity, so hits, effects and the idle
			// pause all finish before the turn moves on.
			game.phaseTicks++;
			if (busy)
				break;
			// 最后一个敌人行动完时结算中毒
			for (int i = game.battleData.unitType.length - 1; i >= game.battleData.enemyStart; i--) {
				// The scan from the last slot stops at the highest living enemy, so poison acts
				// only after that enemy's action, once per full round. Each poisoned living unit
				// loses statusValues[z][0] HP, floored at 0.
				if (game.battleData.unitType[i] < 0 || game.battleData.curStats[i][0] <= 0)
					continue;
				if (game.activeUnit != i)
					break;
				for (int z = 0; z < game.battleData.unitType.length; z++) {
					if (game.battleData.statusTimers[z][0] != 0
							&& game.battleData.curStats[z][0] > 0) {
						game.battleData.curStats[z][0] -= game.battleData.statusValues[z][0];
						game.battleData.curStats[z][0] = Math.max(0, game.battleData.curStats[z][0]);
						game.showTextAt(z, "(毒)" + game.battleData.statusValues[z][0]);
					}
				}
				break;
			}
			// Both flags start true and are cleared by any occupied slot with HP above 0 on that
			// side.
			boolean partyDown = true;
			boolean enemiesDown = true;
			for (int i = 0; i < game.battleData.enemyStart; i++) {
				if (game.battleData.unitType[i] >= 0 && game.battleData.curStats[i][0] > 0)
					partyDown = false;
			}
			for (int i = game.battleData.enemyStart; i < game.battleData.unitType.length; i++) {
				if (game.battleData.unitType[i] >= 0 && game.battleData.curStats[i][0] > 0)
					enemiesDown = false;
			}
			if (!partyDown && !enemiesDown) {
				game.enemyAction = -1;
				// k walks forward from the current actor for at most one full pass, which ends
				// back at the actor itself. Passing the end wraps k to 0 and lowers every status
				// timer by one, clearing the value of any timer at 0, so timers count rounds
				// rather than turns. After a wrap, slot 0 is tested only by its HP.
				int k = game.activeUnit + 1;
				// 最多检索一圈，回到开头时状态计时减一
				for (int i = 0; i < game.battleData.unitType.length; i++, k++) {
					if (k >= game.battleData.unitType.length) {
						k = 0;
						for (int n = 0; n < game.battleData.buffRows.length; n++) {
							for (int m = 0; m < game.battleData.buffRows[n].length; m++) {
								if (game.battleData.statusTimers[n][m] > 0) {
									game.battleData.statusTimers[n][m]--;
								}
								if (game.battleData.statusTimers[n][m] == 0) {
									game.battleData.statusTimers[n][m] = 0;
									game.battleData.statusValues[n][m] = 0;
								}
							}
						}
					} else if (game.battleData.unitType[k] < 0) {
						continue;
					}
					if (game.battleData.curStats[k][0] > 0) {
						game.activeUnit = k;
						break;
					}
				}
				// A party actor goes to the menu (phase 2) and an enemy actor to the enemy phase
				// 7.
				if (game.activeUnit < game.battleData.enemyStart) {
					game.phase = 2;
				} else { // 敌方行动
					game.phase = 7;
				}
				game.phaseTicks = 0;
			} else {
				// Battle over. Nothing more happens until the message queue is empty, so the last
				// messages are seen before the results or the revive offer.
				game.activeUnit = 0;
				game.phaseTicks = 0;
				boolean won = true;
				if (partyDown)
					won = false;
				if (game.messages.size() == 0) {
					// reviveOffer 1 means the defeat prompt is showing: key 12 tries the paid
					// revive, key 13 declines, and any other tick just waits.
					if (game.reviveOffer == 1) {
						boolean exit = false;
						if (this.input.isPressed((byte) 12)) {
							game.paymentsNeeded = 1;
							// Reviving after a defeat is charged through payRevive. On success the
							// whole party is restored to full HP and MP and the battle goes back
							// to the menu. On failure the defeat result is shown.
							if (game.payRevive(game.paymentInfo, "09",
									game.paymentUnit)) {
								// 全员复活后继续战斗
								game.addItem(game.items.sourceId, 1);
								// On a paid revive every occupied party slot has its status timers
								// and values cleared, HP and MP set to base and its idle image
								// back; the first living member then acts from the menu.
								for (int i = 0; i < game.battleData.enemyStart; i++) {
									if (game.battleData.unitType[i] < 0)
										continue;
									for (int j = 0; j < game.battleData.buffRows[i].length; j++) {
										game.battleData.statusTimers[i][j] = 0;
										game.battleData.statusValues[i][j] = 0;
										game.battleData.curStats[i][0] = game.battleData.baseStats[i][0];
										game.battleData.curStats[i][1] = game.battleData.baseStats[i][1];
									}
									game.battleData.step[i] = 0;
									int unitType = game.battleData.unitType[i];
									game.battleData.unitImage[i] = game.npcs.idleImage[unitType];
									game.battleData.imageStep[i] = 1;
								}
								game.reviveOffer = 0;
								game.activeUnit = 0;
								for (int i = 0; i < game.battleData.enemyStart; i++) {
									if (game.battleData.unitType[i] >= 0
											&& game.battleData.curStats[i][0] > 0) {
										game.activeUnit = i;
										break;
									}
								}
								game.phase = 2;
								game.phaseTicks = 0;
							} else {
								exit = true;
							}
						} else if (this.input.isPressed((byte) 13)) {
							exit = true;
						}
						if (exit) {
							game.reviveOffer = 0;
							finishBattle(false);
						}
						break;
					}
					// A defeat outside fast mode arms the revive prompt and returns; later ticks
					// take the branch above.
					if (partyDown) {
						// Fast mode leaves at once, and the HP and MP of the party slots are then
						// set back to base.
						if (this.fastMode) {
							exitBattle(false);
							for (int i = 0; i < game.battleData.enemyStart; i++) {
								game.battleData.curStats[i][0] = game.battleData.baseStats[i][0];
								game.battleData.curStats[i][1] = game.battleData.baseStats[i][1];
							}
							break;
						}
						game.reviveOffer = 1;
						break;
					}
					if (this.fastMode) {
						exitBattle(false);
						break;
					}
					// Reached only on victory, since every defeat path above breaks out first, so
					// won is true here.
					finishBattle(won);
				}
			}
			break;
		}
		case 7: { // 敌方回合
			game.phaseTicks++;
			// Status index 1 is the stun set by applySkillEffect. A stunned enemy skips its turn
			// and phase 6 picks the next actor; the timer counts down per round in phase 6.
			if (game.battleData.statusTimers[game.activeUnit][1] != 0) { // 晕眩
				game.phase = 6;
				game.phaseTicks = 0;
				break;
			}
			int unitType = game.battleData.unitType[game.activeUnit];
			game.getProfession(
					game.npcs.profession[unitType],
					game.battleData.curStats[game.activeUnit][13]);
			// Action 0 is a normal attack and 1 a skill; an enemy with no skills always attacks.
			game.enemyAction = 0;
			if (game.npcs.flags[unitType] > 0) {
				// Enemies with flags above 0 use a skill 70% of the time, and others 30%.
				if (game.random(10) < 7) {
					game.enemyAction = 1; // 技能
				}
			} else if (game.random(10) < 3) {
				game.enemyAction = 1; // 技能
			}
			int[] skills = game.getSkillList(unitType, game.battleData.curStats[game.activeUnit][13]);
			if (skills.length == 0)
				game.enemyAction = 0;

			switch (game.enemyAction) {
			case 1: { // 技能
				boolean fallBackToAttack = false;
				if (skills.length != 0) {
					// The heal preference rolls 50 out of 100 for enemies whose flags are above 0,
					// and 20 for the rest.
					int healChance = 20;
					if (game.npcs.flags[unitType] > 0)
						healChance = 50;
					boolean preferHeal = false;
					if (game.rollChance(healChance, 100)) {
						preferHeal = true;
					}
					// Skills are split by target side. Side-0 skills (the caster's own side) go
					// into healing, sorted ascending by the modifier of their first target delta,
					// with ties placed after equal entries; all others go into harmful.
					Vector harmful = new Vector();
					Vector healing = new Vector();
					for (int i = 0; i < skills.length; i++) {
						GameText t = game.getSkill(skills[i]);
						if (t.targetSide == 0) {
							// 按效果值从小到大排序
							int modifier = game.getModifier(game.formatText(t.targetDeltas[0], game.activeUnit));
							int x = 0;
							for (; x < healing.size(); x++) {
								int healId = ((Integer) healing.elementAt(x)).intValue();
								GameText other = game.getSkill(healId);
								if (modifier < game.getModifier(game.formatText(other.targetDeltas[0], game.activeUnit)))
									break;
							}
							healing.insertElementAt(new Integer(t.id), x);
						} else {
							harmful.addElement(new Integer(t.id));
						}
					}
					// Healing is tried only when the heal roll passed and HP is below three
					// quarters of base. The HP left picks the heal: pt = base / count, use = cur /
					// pt, slot = count - use - 1, clamped. Base 100 with 4 heals gives pt 25; HP
					// 30 gives use 1 and slot 2, and HP 10 gives slot 3, the largest modifier in
					// the sorted list.
					if (preferHeal && healing.size() > 0 && game.battleData.curStats[game.activeUnit][0]
							< game.battleData.baseStats[game.activeUnit][0]
								- (game.battleData.baseStats[game.activeUnit][0] >> 2)) {
						int pt = game.battleData.baseStats[game.activeUnit][0] / healing.size();
						int use = game.battleData.curStats[game.activeUnit][0] / pt;
						int pos = healing.size() - use - 1;
						game.selectedSlot = Math.max(0, Math.min(healing.size() - 1, pos));
						game.selectedItem = ((Integer) healing.elementAt(game.selectedSlot)).intValue();
					} else if (harmful.size() > 0) {
						// Otherwise a harmful skill is chosen at random. With neither kind the
						// enemy attacks instead.
						game.selectedSlot = game.random(harmful.size());
						game.selectedItem = ((Integer) harmful.elementAt(game.selectedSlot)).intValue();
					} else {
						game.selectedSlot = -1;
						game.selectedItem = -1;
						fallBackToAttack = true;
					}
					if (game.selectedSlot >= 0) {
						GameText text = game.getSkill(game.selectedItem);
						game.selectedItem = text.id;
						int costHp = game.getModifier(game.formatText(text.casterDeltas[0], game.activeUnit));
						int costMp = game.getModifier(game.formatText(text.casterDeltas[1], game.activeUnit));

						// A skill the enemy cannot pay for in HP or MP turns into a normal attack,
						// with no message.
						if (game.battleData.curStats[game.activeUnit][1] + costMp >= 0
								&& game.battleData.curStats[game.activeUnit][0] + costHp >= 0) {
							// Sides are mirrored from the enemy's view: targetSide 0 covers the
							// enemy side from enemyStart, and 1 covers the party from 0. A
							// single-target side-0 skill targets the caster itself; a
							// single-target side-1 skill keeps a valid living party target or
							// takes the first living one.
							if (text.targetRange == 1) { // 作用于整个一方
								int targetStart = 0;
								if (text.targetSide == 0) { // 敌方自身一方
									targetStart = game.battleData.enemyStart;
								} else if (text.targetSide == 1) { // 玩家一方
									targetStart = 0;
								}
								game.targetIndex = targetStart;
								game.battleData.skillUses[game.activeUnit] = 0;
								game.battleData.skillUseLimit[game.activeUnit] = 1;
								if (text.multiUse)
									game.battleData.skillUseLimit[game.activeUnit] = text.useLimit;
								game.phase = 6;
								game.phaseTicks = 0;
							} else if (text.targetSide == 0) {
								game.targetIndex = game.activeUnit;
							} else if (text.targetSide == 1) {
								int targetStart = 0;
								int targetEnd = game.battleData.enemyStart;
								if (game.targetIndex < targetStart
										|| game.targetIndex >= targetEnd
										|| game.battleData.unitType[game.targetIndex] < 0
										|| game.battleData.curStats[game.targetIndex][0] <= 0) {
									for (int i = targetStart; i < targetEnd; i++) {
										if (game.battleData.unitType[i] >= 0 && game.battleData.curStats[i][0] > 0) {
											game.targetIndex = i;
											break;
										}
									}
								}
							}
							// The use counters are set again for every affordable skill, whatever
							// its range.
							game.battleData.skillUses[game.activeUnit] = 0;
							game.battleData.skillUseLimit[game.activeUnit] = 1;
							if (text.multiUse)
								game.battleData.skillUseLimit[game.activeUnit] = text.useLimit;
						} else {
							fallBackToAttack = true;
						}
					}
				} else {
					fallBackToAttack = true;
				}
				if (fallBackToAttack) {
					// 随机选择一个活着的己方成员作为普通攻击目标
					int pos = game.random(game.getRandomBound()) % game.battleData.enemyStart;
					// Picks the pos-th living party member, counting round the party again and
					// again: setting i to -1 restarts the scan. With enemyStart 3, living slots 0
					// and 2 and pos 2, slot 0 makes m 1, slot 2 makes m 2, the scan restarts and
					// slot 0 matches. Phase 7 is entered only from phase 6 while a party member is
					// alive, which ends this loop.
					for (int i = 0, m = 0; i < game.battleData.enemyStart; i++) {
						if (game.battleData.curStats[i][0] > 0) {
							if (pos == m) {
								game.targetIndex = i;
								break;
							}
							m++;
						}
						if (i == game.battleData.enemyStart - 1) {
							i = -1;
						}
					}
					game.battleData.attacksUsed[game.activeUnit] = 0;
					game.battleData.attackLimit[game.activeUnit] = 1;
				}
				game.phase = 6;
				game.phaseTicks = 0;
				break;
			}
			case 2:
			case 3:
			case 4:
			case 5:
				break;
			default: { // 攻击
				// 随机选择一个活着的己方成员作为普通攻击目标
				int pos = game.random(game.getRandomBound()) % game.battleData.enemyStart;
				// The same pos-th living member selection as the skill fallback above.
				for (int i = 0, m = 0; i < game.battleData.enemyStart; i++) {
					if (game.battleData.curStats[i][0] > 0) {
						if (pos == m) {
							game.targetIndex = i;
							break;
						}
						m++;
					}
					if (i == game.battleData.enemyStart - 1) {
						i = -1;
					}
				}
				game.battleData.attacksUsed[game.activeUnit] = 0;
				game.battleData.attackLimit[game.activeUnit] = 1;
				game.phase = 6;
				game.phaseTicks = 0;
			}
				break;
			}
			break;
		}
		case 8: // 显示战斗结果
			game.phaseTicks++;
			if (input.isPressed((byte) 18)
					|| input.isPressed((byte) 12) || input.isPressed((byte) 13)) {
				// Each confirm first pages through lootLines by lootStep, then shows all lootCount
				// entries (finishBattle counts one per level gained), and only a press after both
				// leaves the battle.
				if (game.lootIndex < game.lootLines.size()) {
					game.lootIndex += game.lootStep;
				} else if (game.lootShown < game.lootCount) {
					game.lootShown = game.lootCount;
				} else {
					game.lootIndex = 0;
					game.lootShown = 0;
					game.lootCount = 0;
					game.slideStart = -(game.screenWidth << 1);
					// On leaving, each member's current level becomes its base level and the
					// stat-14 battle gain is cleared; base stat 14 keeps the experience left
					// toward the next level.
					for (int i = 0; i < game.battleData.enemyStart; i++) {
						if (game.battleData.unitType[i] < 0)
							continue;
						game.battleData.curStats[i][14] = 0;
						game.battleData.baseStats[i][13] = game.battleData.curStats[i][13];
					}
					// battleWon picks exitBattle's branch: a win restores the saved map and a loss
					// goes through leaveLostBattle.
					exitBattle(game.battleWon);
				}
			}
			break;
		case 9: { // 商店列表
			game.phaseTicks++;
			// Keys 14 and 15 move within the current panel, wrapping; 16 and 17 switch panels and
			// reload shopMax for the new one. Each of these moves resets holdTicks.
			if (input.isPressed((byte) 14)) {
				game.holdTicks = 0;
				if (game.shopIndex == 0) {
					game.shopIndex = game.shopMax;
				} else {
					game.shopIndex--;
				}
				break;
			}
			if (input.isPressed((byte) 15)) {
				game.holdTicks = 0;
				if (game.shopIndex == game.shopMax) {
					game.shopIndex = 0;
				} else {
					game.shopIndex++;
				}
				break;
			}
			if (input.isPressed((byte) 16)) {
				game.holdTicks = 0;
				if (game.panel > 0) {
					game.panel--;
					game.shopIndex = 0;
				}
				// Panel 0 lists paid battle items and panel 1 gem exchanges; panel 2, or every
				// panel when panelMax is 0, is the gold shop.
				if (game.panelMax == 0 || game.panel == 2) {
					game.shopMax = game.getGoldShopIds().length - 1;
				} else if (game.panel == 0) {
					game.shopMax = game.getBattlePaidIds().length - 1;
				} else if (game.panel == 1) {
					game.shopMax = game.getGemExchangeIds().length - 1;
				}
				break;
			}
			if (input.isPressed((byte) 17)) {
				game.holdTicks = 0;
				if (game.panel < game.panelMax) {
					game.panel++;
					game.shopIndex = 0;
				}
				if (game.panelMax == 0 || game.panel == 2) {
					game.shopMax = game.getGoldShopIds().length - 1;
				} else if (game.panel == 0) {
					game.shopMax = game.getBattlePaidIds().length - 1;
				} else if (game.panel == 1) {
					game.shopMax = game.getGemExchangeIds().length - 1;
				}
				break;
			}
			if (input.isPressed((byte) 13)) {
				game.phaseTicks = 0;
				game.phase = 2;
				break;
			}
			if (!input.isPressed((byte) 18)
					&& !input.isPressed((byte) 12)) {
				break;
			}
			// Paid panel: phase 10 asks for payment, except that an entry whose item is already
			// owned goes to phase 13.
			if (game.panel < game.panelMax && game.panel == 0) {
				game.phaseTicks = 0;
				game.phase = 10;
				game.paymentsMade = 0;
				game.paymentsNeeded = 1;
				int id = -1;
				// With altRewards, only entries 2, 4, 7, 9 and 6 check for their item by name.
				// Entry 6 also goes to phase 13 when its item is not owned but no party member is
				// below the maxLevel of their profession.
				if (game.altRewards) {
					if (game.shopIndex == 2) {
						id = game.findItem("4倍经验");
						if (game.countItem(id) > 0) {
							game.phase = 13;
						} else {
							game.phase = 10;
						}
					} else if (game.shopIndex == 4) {
						id = game.findItem("黄金飞龙");
						if (game.countItem(id) > 0) {
							game.phase = 13;
						} else {
							game.phase = 10;
						}
					} else if (game.shopIndex == 7) {
						id = game.findItem("采集精灵");
						if (game.countItem(id) > 0) {
							game.phase = 13;
						} else {
							game.phase = 10;
						}
					} else if (game.shopIndex == 9) {
						id = game.findItem("无敌作弊组合");
						if (game.countItem(id) > 0) {
							game.phase = 13;
						} else {
							game.phase = 10;
						}
					} else if (game.shopIndex == 6) {
						boolean belowMax = false;
						id = game.findItem("立刻升10级");
						if (game.countItem(id) == 0) {
							for (int i = 0; i < game.battleData.enemyStart; i++) {
								if (game.battleData.unitType[i] >= 0) {
									int unitType = game.battleData.unitType[i];
									SpawnRequest spawn = game.getProfession(
											game.npcs.profession[unitType],
											game.battleData.curStats[i][13]);
									if (game.battleData.curStats[i][13] < spawn.maxLevel) {
										belowMax = true;
									}
									if (belowMax) {
										break;
									}
								}
							}
						}
						if (belowMax) {
							game.phase = 10;
						} else {
							game.phase = 13;
						}
					} else {
						game.phase = 10;
					}
				} else {
					// Without altRewards, each of entries 0 to 5 goes to phase 13 when its named
					// item is already owned.
					if ((game.shopIndex == 0
							&& game.countItem(game.findItem("快乐大礼包")) > 0)
							|| (game.shopIndex == 1
							&& game.countItem(game.findItem("《碎碎神功》")) > 0)
							|| (game.shopIndex == 2
							&& game.countItem(game.findItem("大雕的牌照")) > 0)
							|| (game.shopIndex == 3
							&& game.countItem(game.findItem("船夫的旧船票")) > 0)
							|| (game.shopIndex == 4
							&& game.countItem(game.findItem("《易筋经》")) > 0)
							|| (game.shopIndex == 5
							&& game.countItem(game.findItem("经验双倍")) > 0)) {
						int skillId = game.getBattlePaidIds()[game.shopIndex];
						game.phase = 13;
					} else {
						game.phase = 10;
					}
					id = game.getBattlePaidIds()[game.shopIndex];
				}
				// For a payment, paymentsMade is what getBattlePaidUnits reports for the entry and
				// paymentsNeeded is the item cost divided by paymentUnit, so a cost of 6 with a
				// unit of 2 needs 3. paymentsNeeded stays 1 when no id was found. A partly paid
				// item that needs several payments sets paymentPending.
				if (game.phase == 10) {
					game.paymentsMade = game.getBattlePaidUnits(game.shopIndex);
					if (id >= 0) {
						game.paymentsNeeded = game.items.costs[id] / game.paymentUnit;
					}
					if (game.paymentsMade > 0 && game.paymentsMade < game.paymentsNeeded && game.paymentsNeeded > 1) {
						game.paymentPending = true;
					}
				}
				break;
			}
			if (game.panel < game.panelMax && game.panel == 1) {
				int id = game.getGemExchangeIds()[game.shopIndex];
				int gemId = game.items.sourceId;
				// Gem panel: owning items.lastIndex goes straight to phase 13 with rewardIndex 0.
				// Otherwise too few gems (the count of items.sourceId below the cost) show the
				// warning phase 11, and enough go to confirmation.
				if (game.countItem(game.items.lastIndex) > 0) {
					game.rewardIndex = 0;
					game.phase = 13;
					break;
				}
				if (game.countItem(gemId) < game.items.costs[id]) {
					game.phaseTicks = 0;
					game.phase = 11;
					break;
				}
				game.phaseTicks = 0;
				game.phase = 10;
				break;
			}
			// Gold panel: an unaffordable item shows phase 11. Otherwise phase 12 picks a quantity
			// from 1 to gold / cost, so 1000 gold at a cost of 150 allows 6, with 999 as the cap
			// for items costing 0 or less.
			int id = game.getGoldShopIds()[game.shopIndex];
			if (game.getGold() < game.items.costs[id]) {
				game.phaseTicks = 0;
				game.phase = 11;
				break;
			}
			game.phaseTicks = 0;
			game.phase = 12;
			if (game.items.costs[id] <= 0) {
				game.multiplierMax = 999;
			} else {
				game.multiplierMax = game.getGold() / game.items.costs[id];
			}
			game.multiplier = 1;
			game.pendingCost = game.multiplier * game.items.costs[id];
			break;
		}
		case 10: { // 确认购买
			game.phaseTicks++;
			// Key 13 returns to the list and clears paymentPending; there is no break, so the
			// panel code below still runs this tick.
			if (input.isPressed((byte) 13)) {
				game.paymentPending = false;
				game.phaseTicks = 0;
				game.phase = 9;
			}
			if (game.panel < game.panelMax) {
				if (game.panel == 0) {
					if (input.isPressed((byte) 12)) {
						// payBattleItem's result: 1 shows the warning phase, 0 returns to the
						// list, and any other value stays in this phase.
						int outcome = game.payBattleItem(game.shopIndex);
						if (outcome == 1) {
							game.phase = 11;
							game.paymentPending = false;
						} else if (outcome == 0) {
							game.paymentPending = false;
							game.phase = 9;
						}
					}
				} else if (game.panel == 1) {
					if (input.isPressed((byte) 18)) {
						game.buyWithGems(game.shopIndex);
						game.phase = 9;
					} else if (input.isPressed((byte) 12)) {
						game.buyWithGems(game.shopIndex);
						game.phase = 9;
					}
				}
				// On the paid and gem panels phaseTicks restarts every tick, and the gold steps
				// below are skipped.
				game.phaseTicks = 0;
				break;
			}
			if (!input.isPressed((byte) 18)
					&& !input.isPressed((byte) 12)) {
				break;
			}
			// Gold purchase: pendingCost (cost times the multiplier from phase 12) is checked
			// against gold again, then the items are added and that much of the gold item is
			// taken.
			if (game.getGold() - game.pendingCost < 0) {
				game.phaseTicks = 0;
				game.phase = 11;
				break;
			}
			int id = game.getGoldShopIds()[game.shopIndex];
			game.addItem(id, game.multiplier);
			game.takeItem(game.getGoldItem(), game.pendingCost);
			game.pendingCost = 0;
			game.multiplier = 1;
			game.phaseTicks = 0;
			game.phase = 9;
			break;
		}
		case 11: // 不足时的警告
			game.phaseTicks++;
			// Any of these three keys dismisses the warning and returns to the list.
			if (input.isPressed((byte) 18)
					|| input.isPressed((byte) 12)
					|| input.isPressed((byte) 13)) {
				game.phaseTicks = 0;
				game.phase = 9;
			}
			break;
		case 12: // 选择购买数量
			game.phaseTicks++;
			if (input.isPressed((byte) 13)) {
				game.phaseTicks = 0;
				game.phase = 9;
			} else if (input.isPressed((byte) 16)) {
				// Keys 16 and 17 step the quantity between 1 and multiplierMax and recompute
				// pendingCost; 16 sets adjustedFlag and 17 sets increasedFlag.
				game.adjustedFlag = 1;
				if (game.multiplier > 1) {
					game.multiplier--;
				}
				int id = game.getGoldShopIds()[game.shopIndex];
				game.pendingCost = game.items.costs[id]
						* game.multiplier;
			} else if (input.isPressed((byte) 17)) {
				game.increasedFlag = 1;
				if (game.multiplier < game.multiplierMax) {
					game.multiplier++;
				}
				int id = game.getGoldShopIds()[game.shopIndex];
				game.pendingCost = game.items.costs[id]
						* game.multiplier;
			} else if (input.isPressed((byte) 18)
					|| input.isPressed((byte) 12)) {
				// multiplier starts at 1 here and key 16 never lowers it below 1, so confirming
				// goes to phase 10.
				if (game.multiplier > 0) {
					game.phase = 10;
				} else {
					game.phase = 9;
				}
				game.phaseTicks = 0;
			}
			break;
		case 13:
			// Phase 13 waits for key 18, 12 or 13 and returns to the shop list.
			game.phaseTicks++;
			if (input.isPressed((byte) 18)
					|| input.isPressed((byte) 12)
					|| input.isPressed((byte) 13)) {
				game.phaseTicks = 0;
				game.phase = 9;
			}
			break;
		default:
			break;
		}
	}

	// 推进动画与行动，返回 0 表示本轮已全部结束
	public int advanceTick() {
		// done starts true; any unit or effect still animating, any action started or the idle
		// pause clears it. update treats the nonzero result as busy.
		boolean done = true;
		for (int i = 0; i < game.battleData.unitType.length; i++) {
			if (game.battleData.unitType[i] < 0)
				continue;
			int typeId = game.battleData.unitType[i];
			int unitImage = game.battleData.unitImage[i];
			if (unitImage < 0)
				continue;
			// imageStep is the current frame, counted from 1. After restTicks runs out, step
			// counts up to maxStep as a hold on the first frame, then imageStep advances one frame
			// per tick; step is reset only when the animation ends. With maxStep 3 and 5 frames,
			// ticks 1 to 3 hold, ticks 4 to 7 show frames 2 to 5, and tick 8 switches image.
			if (game.battleData.imageStep[i] >= game.entities.frameCounts[unitImage]) {
				// A finished animation returns a living unit to idle and a dead one to its death
				// image, which then plays once and holds its last frame. Only the switch to the
				// death image keeps the tick busy here.
				if (game.battleData.unitImage[i] != game.npcs.deathImage[typeId]) {
					if (game.battleData.curStats[i][0] <= 0) {
						if (game.battleData.step[i] < game.battleData.maxStep[i]) {
							game.battleData.step[i]++;
						} else {
							game.battleData.step[i] = 0;
							game.battleData.unitImage[i] = game.npcs.deathImage[typeId];
							game.battleData.imageStep[i] = 1;
						}
						done = false;
					} else if (game.battleData.step[i] < game.battleData.maxStep[i]) {
						game.battleData.step[i]++;
					} else {
						game.battleData.step[i] = 0;
						game.battleData.unitImage[i] = game.npcs.idleImage[typeId];
						game.battleData.imageStep[i] = 1;
					}
				}
			} else {
				if (game.battleData.restTicks[i] > 0) {
					game.battleData.restTicks[i]--;
				} else if (game.battleData.step[i] < game.battleData.maxStep[i]) {
					game.battleData.step[i]++;
				} else {
					game.battleData.imageStep[i]++;
				}
				// A unit mid-animation on any image but idle keeps done false; the idle loop never
				// does.
				if (game.battleData.unitImage[i] != game.npcs.idleImage[typeId]) {
					done = false;
				}
			}
		}
		for (int i = 0; i < game.battleData.effectImage.length; i++) {
			if (game.battleData.effectImage[i] < 0)
				continue;
			int effectImage = game.battleData.effectImage[i];
			// Effects advance the same way but reset effectStep on every frame, so each frame
			// lasts effectMaxStep + 1 ticks after effectRestTicks. Each finished pass adds one to
			// effectPlays and restarts at frame 1, and a running effect keeps done false.
			if (game.battleData.effectImageStep[i] >= game.entities.frameCounts[effectImage]) {
				if (game.battleData.effectStep[i] < game.battleData.effectMaxStep[i]) {
					done = false;
					game.battleData.effectStep[i]++;
				} else {
					game.battleData.effectStep[i] = 0;
					game.battleData.effectPlays[i]++;
					// A loopLimits value of -1 makes the effect loop forever. Any other value removes
					// the effect once effectPlays reaches it.
					if (game.entities.loopLimits[effectImage] != -1
							&& game.battleData.effectPlays[i] >= game.entities.loopLimits[effectImage]) {
						game.battleData.effectImage[i] = -1;
					} else {
						game.battleData.effectImageStep[i] = 1;
						done = false;
					}
				}
			} else {
				done = false;
				if (game.battleData.effectRestTicks[i] > 0) {
					game.battleData.effectRestTicks[i]--;
				} else if (game.battleData.effectStep[i] < game.battleData.effectMaxStep[i]) {
					game.battleData.effectStep[i]++;
				} else {
					game.battleData.effectStep[i] = 0;
					game.battleData.effectImageStep[i]++;
				}
			}
		}

		// Normal attacks are rationed per unit. Each idle tick launches one attack until
		// attacksUsed reaches attackLimit, and the menus set that limit to 1.
		if (done && game.battleData.attacksUsed[game.activeUnit] < game.battleData.attackLimit[game.activeUnit]) {
			done = false;
			game.battleData.attacksUsed[game.activeUnit]++;
			launchAttack();
		}
		// A skill use starts only when no earlier use is still waiting to resolve, since
		// activeAttacks is 0. This keeps multi-use skills with skillUseLimit above 1 strictly one
		// after another.
		if (done && game.activeAttacks == 0
				&& game.battleData.skillUses[game.activeUnit] < game.battleData.skillUseLimit[game.activeUnit]) {
			// Affordability is checked again before each use, since earlier uses of a multi-use
			// skill may have spent HP or MP. A shortfall ends the sequence by setting skillUses to
			// the limit.
			int unitType = game.battleData.unitType[game.activeUnit];
			game.getProfession(game.npcs.profession[unitType], game.battleData.curStats[game.activeUnit][13]);
			GameText text = game.getSkill(game.selectedItem);
			// 确认 HP、MP 是否足够
			if (game.battleData.curStats[game.activeUnit][0]
					+ game.getModifier(game.formatText(text.casterDeltas[0], game.activeUnit)) < 0) {
				game.addMessage(game.npcs.names[unitType]
						+ game.attributeNames[0] + "不足");
				game.battleData.skillUses[game.activeUnit] = game.battleData.skillUseLimit[game.activeUnit];
			} else if (game.battleData.curStats[game.activeUnit][1]
					+ game.getModifier(game.formatText(text.casterDeltas[1], game.activeUnit)) < 0) {
				game.addMessage(game.npcs.names[unitType]
						+ game.attributeNames[1] + "不足");
				game.battleData.skillUses[game.activeUnit] = game.battleData.skillUseLimit[game.activeUnit];
			} else {
				done = false;
				game.activeAttacks++;
				game.battleData.skillUses[game.activeUnit]++;
				useSkill();
			}
		}
		// A skill's fadeMode tints the screen black (0) or white (any other value). While busy,
		// the overlay alpha rises 32 per tick up to 128; once idle it falls 32 per tick, and at 0
		// the buffer is dropped and fadeMode returns to -1. The fade never changes done.
		if (game.battleData.fadeMode >= 0) {
			int from;
			if (game.battleData.fadeMode == 0) {
				from = 0x000000;
			} else {
				from = 0xFFFFFF;
			}
			if (done) {
				if (game.fadeBuffer == null) {
					game.battleData.fadeMode = -1;
				} else {
					// The whole buffer holds one colour, so its first pixel gives the current
					// alpha.
					int alpha = (game.fadeBuffer[0] >> 24) & 0xFF;
					if (alpha > 0) {
						alpha = Math.max(0, alpha - 32);
						int color = ((alpha << 24) & 0xFF000000) | from;
						game.fillArray(game.fadeBuffer, color);
					} else {
						game.battleData.fadeMode = -1;
						game.fadeBuffer = null;
					}
				}
			} else {
				if (game.fadeBuffer == null) {
					game.fadeBuffer = new int[game.screenWidth * game.screenHeight];
					game.fillArray(game.fadeBuffer, from);
				} else {
					int alpha = (game.fadeBuffer[0] >> 24) & 0xFF;
					if (alpha < 128) {
						alpha = Math.min(128, alpha + 32);
						int color = ((alpha << 24) & 0xFF000000) | from;
						game.fillArray(game.fadeBuffer, color);
					}
				}
			}
		}

		// Once everything is idle, one pending skill use resolves; if uses remain, the tick stays
		// busy so the next use can start. Then one pending hit is applied. After that the tick
		// stays busy until idleTicks reaches idleLimit, which launchAttack and useSkill set to 0
		// and 10.
		if (done) {
			if (game.activeAttacks > 0) {
				resolveSkill();
				if (game.battleData.skillUses[game.activeUnit] < game.battleData.skillUseLimit[game.activeUnit]) {
					done = false;
				}
			}
			if (game.pendingHits > 0) {
				applyDamage();
			}
			if (done && game.idleTicks < game.idleLimit) {
				game.idleTicks++;
				done = false;
			}
		}
		// 0 only when no animation ran, no action started and the idle pause is over.
		return done ? 0 : 1;
	}

	/**
	 * Leaves the battle. A true flag, or fast mode, restores the map images and item flags saved
	 * by prepareBattle and sets fallen party members to 1 HP. Otherwise it clears the battle state
	 * and returns to the map music. The screen is repainted synchronously first, so phase 14 is
	 * drawn before the loading work blocks.
	 */
	public void exitBattle(boolean restoreMap) {
		game.sound.stopAll();
		game.phase = 14;
		loop.engine.repaint();
		loop.engine.serviceRepaints();
		game.pendingAction = null;
		if (restoreMap || this.fastMode) {
			game.battleActive = false;
			game.failed = true;
			// These battle types are the same ones for which prepareBattle saved hadImage and
			// savedNewFlags, so both arrays are non-null here.
			if (game.platform == 7 || game.platform == 1 || game.platform == 3) {
				GameDataLoader loader = new GameDataLoader(game);
				int k = game.hadImage.length;
				for (int i = 0; i < k; i++) {
					if (game.hadImage[i]) {
						loader.markImageNeeded(game.entities.ids[i]);
					}
				}
				k = game.pictures.ids.length;
				for (int i = 0; i < k; i++) {
					game.pictures.needed[i] = game.savedNewFlags[i];
				}
				loader.loadOrzSelected();
				loader.loadImagesSequential();
			}
			// 倒下的成员保留 1 点 HP
			for (int i = 0; i < game.battleData.enemyStart; i++) {
				if (game.battleData.unitType[i] < 0)
					continue;
				if (game.battleData.curStats[i][0] <= 0) {
					game.battleData.curStats[i][0] = 1;
				}
			}
			game.mode = 300;
			game.resetRects();
			game.frameRunner.sortVisible(-1);
			game.musicName = game.mapMusic;
			game.sound.play(game.mapMusic);
			// The snapshots are dropped, so the next prepareBattle takes fresh ones.
			game.savedNewFlags = null;
			game.hadImage = null;
		} else {
			game.battleActive = false;
			game.leaveLostBattle();
			game.clearUnusedImages();
			game.musicName = game.mapMusic;
			game.sound.play(game.mapMusic);
		}
		// Both exits record the wall-clock time in milliseconds in lastEncounterTime and reset
		// phaseTicks.
		game.lastEncounterTime = System.currentTimeMillis();
		game.phaseTicks = 0;
	}

	/**
	 * Prepares the result screen (phase 8): it clears the loot lines and each member's
	 * learned-skill list. On a win it grants experience, levels members up, refills those who
	 * levelled and rolls enemy drops into lootLines and the inventory; a loss only resets the
	 * screen data.
	 */
	public void finishBattle(boolean won) {
		game.battleWon = won;
		game.goldGained = 0;
		game.phase = 8;
		game.lootLines.removeAllElements();
		for (int i = 0; i < game.battleData.learnedSkills.length; i++) {
			game.battleData.learnedSkills[i].removeAllElements();
		}
		if (won) {
			// curStats[14] is zeroed so that it shows only this battle's gain, while baseStats[14]
			// keeps adding up toward the next level.
			for (int i = 0; i < game.battleData.enemyStart; i++) {
				if (game.battleData.unitType[i] >= 0) {
					game.battleData.curStats[i][14] = 0;
				}
			}
			// 经验按等级差修正
			for (int j = game.battleData.enemyStart; won && j < game.battleData.unitType.length; j++) {
				if (game.battleData.unitType[j] < 0)
					continue;
				// Each enemy's stat 14 gives a base reward of three quarters (30 from 40). A
				// member's share moves by a tenth of the reward per level of difference: 2 levels
				// above the enemy gives 30 - 6 = 24, and 5 below gives 30 + 15 = 45. The penalty
				// is capped at 90% and the bonus at twice the reward, and the sum is at least 1
				// before expRate multiplies it.
				int reward = (game.battleData.curStats[j][14] * 3) >> 2;
				for (int i = 0; i < game.battleData.enemyStart; i++) {
					if (game.battleData.unitType[i] < 0)
						continue;
					int lvDelta = game.battleData.curStats[i][13] - game.battleData.curStats[j][13];
					lvDelta = -reward * lvDelta / 10;
					if (lvDelta < 0) {
						lvDelta = Math.max(-reward * 9 / 10, lvDelta);
					} else if (lvDelta > 0) {
						lvDelta = Math.min(reward << 1, lvDelta);
					}
					int gain = Math.max(1, reward + lvDelta) * game.expRate;
					game.battleData.curStats[i][14] += gain;
					game.battleData.baseStats[i][14] += gain;
				}
			}
			boolean anyLevelUp = false;
			// 升级
			boolean leveledUp[] = new boolean[game.battleData.enemyStart];
			for (int i = 0; i < game.battleData.enemyStart; i++) {
				if (game.battleData.unitType[i] < 0) {
					continue;
				}
				int unitType = game.battleData.unitType[i];
				SpawnRequest spawn = game.getProfession(game.npcs.profession[unitType], game.battleData.curStats[i][13]);
				// Levels are gained while stored experience reaches expCurve[level - 1],
				// subtracting that cost each time, so one battle can give several levels. At
				// maxLevel the stored experience is pinned to the current curve value and the loop
				// stops. spawn is read at the starting level, so its maxLevel and skillIds apply
				// throughout.
				while (game.battleData.baseStats[i][14] >=
						game.battleData.expCurve[game.battleData.curStats[i][13] - 1]) {
					if (game.battleData.curStats[i][13] < spawn.maxLevel) {
						anyLevelUp = true;
						leveledUp[i] = true;
						game.battleData.baseStats[i][14] -= game.battleData.expCurve[game.battleData.curStats[i][13] - 1];
						game.battleData.curStats[i][13]++;
						game.lootCount++;
						// Skills whose level equals the level just reached go into learnedSkills
						// for the result screen.
						for (int j = 0; j < spawn.skillIds.length; j++) {
							GameText skill = game.getSkill(spawn.skillIds[j]);
							if (skill.level == game.battleData.curStats[i][13]) {
								game.battleData.learnedSkills[i].addElement(new Integer(skill.id));
							}
						}
						continue;
					}
					game.battleData.baseStats[i][14] = game.battleData.expCurve[game.battleData.curStats[i][13] - 1];
					break;
				}
			}
			// Members who levelled get HP and MP set to base once refreshPartyStats has run.
			if (anyLevelUp) {
				game.refreshPartyStats();
				// 升级的成员回满 HP、MP
				for (int i = 0; i < game.battleData.enemyStart; i++) {
					if (leveledUp[i]) {
						game.battleData.curStats[i][0] = game.battleData.baseStats[i][0];
						game.battleData.curStats[i][1] = game.battleData.baseStats[i][1];
					}
				}
			}
			// 掉落物品
			int dropId;
			for (int i = game.battleData.enemyStart; i < game.battleData.unitType.length; i++) {
				if (game.battleData.unitType[i] < 0) {
					continue;
				}
				int enemyType = game.battleData.unitType[i];
				for (int j = 0; j < game.npcs.dropCount[enemyType]; j++) {
					// Each drop slot rolls on its own, dropChances[j] against 1000000.
					if (!game.rollChance(game.npcs.dropChances[enemyType][j], 1000000)) {
						continue;
					}
					dropId = game.npcs.dropItems[enemyType][j];
					int amount = game.npcs.dropAmounts[enemyType][j];
					// Gold is scaled by goldRate and summed in goldGained with no loot line. Other
					// drops are looked up with findItemByKey and skipped when it returns a
					// negative value.
					if (dropId == game.getGoldItem()) { // 金钱
						amount *= game.goldRate;
						game.goldGained += amount;
					} else {
						// After this lookup, dropId holds a unit index instead of an item id, and
						// applyDelta receives that index. Gold keeps the raw gold id.
						dropId = game.findItemByKey(dropId);
						if (dropId < 0) {
							continue;
						}
						// Loot lines read "name x qty". A drop whose name matches a line adds to
						// its quantity, so drops of 3 and 2 show as one line with 5; an unparsable
						// count reads as 0.
						boolean stack = false;
						for (int z = 0; z < game.lootLines.size(); z++) {
							String entry = (String) game.lootLines.elementAt(z);
							int pos = entry.indexOf(" x ");
							String name = entry.substring(0, pos);
							int qty = parseIntOrZero(entry.substring(pos + 3));
							if (name.equals(game.items.slotBuffers[dropId].toString())) {
								stack = true;
								entry = entry.substring(0, pos + 3) + (qty + amount);
								game.lootLines.setElementAt(entry, z);
								break;
							}
						}
						if (!stack) {
							game.lootLines.addElement(game.items.slotBuffers[dropId] + " x " + amount);
						}
					}
					// Gold and items alike are added through addAmount, after the loot line is
					// updated.
					game.addAmount(dropId, amount, false);
				}
			}
		}
		game.phaseTicks = 0;
	}

	// 使用物品
	public void useItem(int actorIndex, int targetIndex, int itemId) {
		// Plays the actor's cast animation and applies the loaded item's effect text to each
		// eligible target, then its second text to the actor. One item is removed only when at
		// least one target was affected.
		boolean applied = false;
		int unitType = game.battleData.unitType[actorIndex];
		short castImage = game.npcs.castImage[unitType];
		game.battleData.unitImage[actorIndex] = castImage;
		game.battleData.imageStep[actorIndex] = 1;
		game.battleData.maxStep[actorIndex] = 3;
		game.battleData.step[actorIndex] = 0;
		int targetEnd = targetIndex + 1;
		// loadItem must run first: the current* fields read below come from it.
		game.items.loadItem(game, itemId);

		// 作用于整个一方
		if (game.items.rowBytes[itemId] == 1) {
			// A whole-side item (rowBytes 1) covers the party when called with target 0, and
			// otherwise every slot from targetIndex to the end of the table.
			if (targetIndex == 0) {
				targetEnd = game.battleData.enemyStart;
			} else {
				targetEnd = game.battleData.unitType.length;
			}
		}

		String[] intro = new String[4];
		for (int i = targetIndex; i < targetEnd; i++) {
			if (game.battleData.unitType[i] < 0)
				continue;
			intro[0] = game.items.currentKeys;
			intro[1] = game.items.currentTag;
			intro[2] = game.items.currentLabel;
			intro[3] = game.items.currentValueList;

			// Fallen targets are affected only by revive items, which also return them to the idle
			// image; living targets are affected by any item.
			if (game.items.hasFlag(itemId, game.items.FLAG_REVIVE) && game.battleData.curStats[i][0] <= 0) { // 复活
				game.battleData.step[i] = 0;
				int targetType = game.battleData.unitType[i];
				game.battleData.unitImage[i] = game.npcs.idleImage[targetType];
				game.battleData.imageStep[i] = 1;
				// intro is refilled for each target because formatText replaces slot 3 with text
				// formatted for that unit.
				intro[3] = game.formatText(intro[3], i);
				game.showResult(intro, i, game.items.hasFlag(itemId, game.items.FLAG_PERMANENT));
				applied = true;
			} else if (game.battleData.curStats[i][0] > 0) {
				intro[3] = game.formatText(intro[3], i);
				game.showResult(intro, i, game.items.hasFlag(itemId, game.items.FLAG_PERMANENT));
				applied = true;
			}
		}

		if (applied) {
			intro[0] = game.items.currentAltKeys;
			intro[1] = game.items.currentHint;
			intro[2] = game.items.currentText;
			intro[3] = game.items.currentAltValue;

			intro[3] = game.formatText(intro[3], actorIndex);
			game.showResult(intro, actorIndex, game.items.hasFlag(itemId, game.items.FLAG_PERMANENT));
			game.refreshPartyStats();
		}
		if (applied) {
			game.takeItem(itemId, 1);
		}
	}

	/**
	 * Applies one skill hit to one target: it clears statuses, rolls stun and poison, computes an
	 * HP change and passes it all to applyEffects, whose result is returned. The change is
	 * negative for harm and positive for healing.
	 */
	public int applySkillEffect(GameText text, int actorIndex, int targetIndex) {
		String[] intro = new String[4];
		int damage = 0;
		int critBonus = 0;
		int delay = 0;
		int indicatorX = 0;

		// Only timers 0 and 1 and the odd indices from 3 to 13 are cleared here, values included
		// only where phase 6 later finds the timer at 0 at a round's end.
		if (text.clearsStatus) {
			game.battleData.statusTimers[targetIndex][0] = 0;
			game.battleData.statusTimers[targetIndex][1] = 0;
			game.battleData.statusTimers[targetIndex][3] = 0;
			game.battleData.statusTimers[targetIndex][5] = 0;
			game.battleData.statusTimers[targetIndex][7] = 0;
			game.battleData.statusTimers[targetIndex][9] = 0;
			game.battleData.statusTimers[targetIndex][11] = 0;
			game.battleData.statusTimers[targetIndex][13] = 0;
		}

		if (text.hasCritBonus) {
			critBonus = text.critBonus;
		}
		if (text.open) {
			delay = text.lineHeight;
		}
		if (text.hasNull) {
			indicatorX = text.amount;
		}

		// Stun sets status 1 for stunTurns rounds unless the target's npc flags equal 1; enemy
		// turns check this timer in phase 7.
		if (text.stuns && game.rollChance(text.stunChance, 100)) { // 晕眩
			int targetType = game.battleData.unitType[targetIndex];
			if (game.npcs.flags[targetType] == 1) {
				game.showTextAt(targetIndex, "(免疫晕眩)", -8428800);
			} else {
				game.battleData.statusTimers[targetIndex][1] = text.stunTurns;
				game.battleData.statusValues[targetIndex][1] = 0;
				game.showTextAt(targetIndex, "(晕眩)", -8428800);
			}
		}
		// Poison lasts 5 rounds and takes 3% of base HP each round: base 200 gives 6, and base 30
		// gives 0.
		if (text.poisons && game.rollChance(text.poisonChance, 100)) { // 中毒
			game.battleData.statusTimers[targetIndex][0] = 5;
			game.battleData.statusValues[targetIndex][0] = game.battleData.baseStats[targetIndex][0] * 3 / 100;
			game.showTextAt(targetIndex, "(中毒)", -14065664);
		}

		intro[0] = text.targetStatNames;
		intro[1] = text.intText;
		intro[2] = text.yText;
		intro[3] = text.targetStatValues;
		intro[3] = game.formatText(intro[3], actorIndex);
		boolean critical = false;
		// An HP change is computed only when the target stat names contain the name of stat 0;
		// other effects leave it at 0.
		if (intro[0].indexOf(game.attributeNames[0]) != -1) {
			// Mode 0 sets stat 6 plus status values 2 and 3 against stat 7 plus values 4 and 5;
			// mode 1 uses stats 8 and 9 with values 6 to 9.
			int a = game.battleData.curStats[actorIndex][6]
					+ game.battleData.statusValues[actorIndex][2]
					+ game.battleData.statusValues[actorIndex][3];
			int b = game.battleData.curStats[targetIndex][7]
					+ game.battleData.statusValues[targetIndex][4]
					+ game.battleData.statusValues[targetIndex][5];
			if (text.mode == 1) {
				a = game.battleData.curStats[actorIndex][8]
						+ game.battleData.statusValues[actorIndex][6]
						+ game.battleData.statusValues[actorIndex][7];
				b = game.battleData.curStats[targetIndex][9]
						+ game.battleData.statusValues[targetIndex][8]
						+ game.battleData.statusValues[targetIndex][9];
			}
			// Own-side skills heal a fifth of the attack value and ignore defence, so 60 gives
			// +12.
			if (text.targetSide == 0) { // 己方对象
				a /= 5;
				b = 0;
			}
			// 暴击时无视防御
			int critRate = critBonus + game.battleData.curStats[actorIndex][12]
					+ game.battleData.statusValues[actorIndex][10]
					+ game.battleData.statusValues[actorIndex][11];
			// Crit chance is out of 1000 and raised by critBonus. A crit drops defence to 0 and is
			// flagged only for opponent targets.
			if (game.rollChance(critRate, 1000)) {
				b = 0;
				if (text.targetSide == 1) {
					critical = true;
				}
			}
			// Opponent targets get the negated difference: 60 against 20 gives -40, and -60 on a
			// crit.
			damage = a - b;
			if (text.targetSide == 1) { // 对方攻击
				damage = -damage;
			}
		}
		return game.applyEffects(intro, targetIndex, false, damage, delay,
				indicatorX, critical, text);
	}

	/**
	 * Starts one skill use: the message, the caster's cast animation, caster and screen effects,
	 * then target effects and hurt animations, all timed by a running delay. The stat changes come
	 * later from resolveSkill, once advanceTick finds everything idle.
	 */
	public void useSkill() {
		int actorIndex = game.activeUnit;
		int unitType = game.battleData.unitType[actorIndex];
		int startDelay = 0;
		game.getProfession(game.npcs.profession[unitType], game.battleData.curStats[actorIndex][13]);
		GameText text = game.getSkill(game.selectedItem);
		game.addMessage(game.npcs.names[unitType] + "使用了" + text.name);
		// The range matches resolveSkill: a whole-side skill covers the side containing
		// targetIndex, and any other skill only targetIndex.
		int targetEnd = game.targetIndex + 1;
		int targetStart;
		if (text.targetRange == 1) {
			if (game.targetIndex >= game.battleData.enemyStart) {
				targetStart = game.battleData.enemyStart;
				targetEnd = game.battleData.unitType.length;
			} else {
				targetStart = 0;
				targetEnd = game.battleData.enemyStart;
			}
		} else {
			targetStart = game.targetIndex;
		}
		short castImage = game.npcs.castImage[unitType];
		game.battleData.unitImage[actorIndex] = castImage;
		game.battleData.imageStep[actorIndex] = 1;
		game.battleData.restTicks[actorIndex] = startDelay;
		// Effects start halfway through the cast animation, so a 10-frame cast puts the first
		// effect at delay 5. Each caster or target effect then adds half its own frame count, so
		// target effects play one after another.
		int delay = startDelay + (game.entities.frameCounts[castImage] >> 1);
		// maxStep 0 removes the first-frame hold, so the cast animation advances from the first
		// tick.
		game.battleData.maxStep[actorIndex] = 0;
		game.battleData.step[actorIndex] = 0;
		short casterEffect = text.casterEffectId;
		if (casterEffect >= 0) {
			// hold is the effect's frameDelays value divided by msPerTick. The effect is centred
			// on the caster by half the difference in sprite sizes.
			int hold = game.entities.frameDelays[casterEffect] / game.msPerTick;
			game.battleData.addEffect(casterEffect, delay, hold,
					game.battleData.layoutX[actorIndex] + ((game.entities.spriteWidths[castImage] - game.entities.spriteWidths[casterEffect]) >> 1),
					game.battleData.layoutY[actorIndex] + ((game.entities.spriteHeights[castImage] - game.entities.spriteHeights[casterEffect]) >> 1));
			delay += game.entities.frameCounts[casterEffect] >> 1;
		}
		short screenEffect = text.screenEffectId;
		if (screenEffect >= 0) {
			int hold = game.entities.frameDelays[screenEffect] / game.msPerTick;
			game.battleData.addEffect(screenEffect, delay, hold,
					(game.screenWidth - game.entities.spriteWidths[screenEffect]) >> 1,
					(game.screenHeight - game.entities.spriteHeights[screenEffect]) >> 1);
		}
		game.battleData.fadeMode = text.fadeMode;
		for (int i = targetStart; i < targetEnd; i++) {
			if (game.battleData.unitType[i] < 0)
				continue;
			// A targetsFallen skill picks only units at HP 0 or below; any other skill picks only
			// living units.
			boolean select = false;
			if (text.targetsFallen) {
				if (game.battleData.curStats[i][0] <= 0) {
					select = true;
				}
			} else if (game.battleData.curStats[i][0] > 0) {
				select = true;
			}
			if (!select)
				continue;

			int targetType = game.battleData.unitType[i];
			short hurtImage = game.npcs.hurtImage[targetType];
			short targetEffect = text.targetEffectId;
			if (text.targetEffectId >= 0) {
				int hold = game.entities.frameDelays[targetEffect] / game.msPerTick;
				game.battleData.addEffect(text.targetEffectId, delay, hold,
						game.battleData.layoutX[i]
								+ ((game.entities.spriteWidths[hurtImage] - game.entities.spriteWidths[targetEffect]) >> 1),
						game.battleData.layoutY[i]
								+ ((game.entities.spriteHeights[hurtImage] - game.entities.spriteHeights[targetEffect]) >> 1));
				delay += game.entities.frameCounts[targetEffect] >> 1;
			}
			// Opponent targets switch to the hurt image with restTicks equal to the delay so far,
			// so each reacts when its effect reaches it.
			if (text.targetSide == 1) {
				game.battleData.unitImage[i] = hurtImage;
				game.battleData.imageStep[i] = 1;
				game.battleData.restTicks[i] = delay;
				game.battleData.maxStep[i] = 3;
				game.battleData.step[i] = 0;
			}
		}
		// Arms the 10-tick idle pause that advanceTick runs after everything else is idle.
		game.idleTicks = 0;
		game.idleLimit = 10;
	}

	/**
	 * Completes the use that useSkill started: activeAttacks drops by one, the caster's own result
	 * is shown, then applySkillEffect runs on every target picked by the same range and
	 * fallen-or-living rule as useSkill.
	 */
	public void resolveSkill() {
		game.activeAttacks--;
		int actorIndex = game.activeUnit;
		int unitType = game.battleData.unitType[actorIndex];
		game.getProfession(game.npcs.profession[unitType], game.battleData.curStats[actorIndex][13]);
		GameText text = game.getSkill(game.selectedItem);
		int targetStart = 0;
		int targetEnd = game.targetIndex + 1;
		if (text.targetRange == 1) {
			if (game.targetIndex >= game.battleData.enemyStart) {
				targetStart = game.battleData.enemyStart;
				targetEnd = game.battleData.unitType.length;
			} else {
				targetStart = 0;
				targetEnd = game.battleData.enemyStart;
			}
		} else {
			targetStart = game.targetIndex;
		}

		String[] intro = new String[4];
		intro[0] = text.casterStatNames;
		intro[1] = text.subtitle;
		intro[2] = text.quote;
		intro[3] = text.casterStatValues;
		intro[3] = game.formatText(intro[3], actorIndex);
		// The caster's result is shown before any target's.
		game.showResult(intro, actorIndex);

		for (int i = targetStart; i < targetEnd; i++) {
			if (game.battleData.unitType[i] < 0)
				continue;
			boolean select = false;
			if (text.targetsFallen) {
				if (game.battleData.curStats[i][0] <= 0) {
					select = true;
				}
			} else if (game.battleData.curStats[i][0] > 0) {
				select = true;
			}
			if (select) {
				applySkillEffect(text, actorIndex, i);
			}
		}
	}

	/**
	 * Starts a normal attack from activeUnit on targetIndex: it plays the attack animation and
	 * rolls to hit. A hit adds a pending hit that advanceTick later passes to applyDamage; a miss
	 * shows a dodge text on the target.
	 */
	public void launchAttack() {
		int actorIndex = game.activeUnit;
		int targetIndex = game.targetIndex;
		int unitType = game.battleData.unitType[actorIndex];
		short attackImage = game.npcs.attackImage[unitType];
		game.addMessage(game.npcs.names[unitType] + "发起了进攻");
		game.battleData.unitImage[actorIndex] = attackImage;
		game.battleData.imageStep[actorIndex] = 1;
		game.battleData.maxStep[actorIndex] = 3;
		game.battleData.step[actorIndex] = 0;

		// 命中判定
		int hitChance = game.battleData.curStats[actorIndex][10]
				- (game.battleData.curStats[targetIndex][11]
				+ game.battleData.statusValues[actorIndex][12]
				+ game.battleData.statusValues[actorIndex][13]);
		// Hit chance is out of 1000: attacker stat 10 minus the target's stat 11 and the
		// attacker's status values 12 and 13, so 950 against 100 leaves 850.
		if (game.rollChance(hitChance, 1000)) {
			game.pendingHits++;
			int targetType = game.battleData.unitType[targetIndex];
			short hurtImage = game.npcs.hurtImage[targetType];
			game.battleData.unitImage[targetIndex] = hurtImage;
			game.battleData.imageStep[targetIndex] = 1;
			game.battleData.maxStep[targetIndex] = game.speedBase >> 1;
			game.battleData.maxStep[targetIndex] = 3;
			game.battleData.step[targetIndex] = 0;
		} else {
			game.showTextAt(targetIndex, "(闪避)");
		}
		// The same 10-tick idle pause as useSkill.
		game.idleTicks = 0;
		game.idleLimit = 10;
	}

	/**
	 * Applies one pending hit from the active unit to targetIndex. Damage is attack minus defence,
	 * at least 1; a guarding party target takes half, rounded down. A crit replaces it with the
	 * full attack and ignores both defence and guard: attack 50 against defence 30 gives 20, 10
	 * when guarding, and 50 on a crit.
	 */
	public void applyDamage() {
		game.pendingHits--;
		int actorIndex = game.activeUnit;
		int targetIndex = game.targetIndex;
		int a = game.battleData.curStats[actorIndex][6];
		int b = game.battleData.curStats[targetIndex][7];
		a += game.battleData.statusValues[actorIndex][2];
		a += game.battleData.statusValues[actorIndex][3];
		b += game.battleData.statusValues[targetIndex][4];
		b += game.battleData.statusValues[targetIndex][5];
		int damage = Math.max(1, a - b);
		// Halving rounds down, so a guarded hit of 1 does 0.
		if (targetIndex < game.battleData.enemyStart && game.battleData.guarding[targetIndex]) {
			damage /= 2; // 防御时伤害减半
		}
		String text = damage + "";
		// 暴击率计算
		int critRate = game.battleData.curStats[actorIndex][12]
				+ game.battleData.statusValues[actorIndex][10]
				+ game.battleData.statusValues[actorIndex][11];
		if (game.rollChance(critRate, 1000)) {
			damage = Math.max(1, a);
			text = game.criticalPrefix + damage;
		}
		// HP is floored at 0, the value phase 6 and advanceTick treat as down.
		game.battleData.curStats[targetIndex][0] = Math.max(0, game.battleData.curStats[targetIndex][0] - damage);
		game.showTextAt(targetIndex, text);
	}

	/**
	 * Returns 0 for null, empty or non-numeric text, since every exception is caught.
	 */
	public int parseIntOrZero(String text) {
		int value = 0;
		try {
			value = Integer.parseInt(text);
		} catch (Exception ex) {
		}
		return value;
	}

}
