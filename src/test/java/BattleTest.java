/*
 * Plays slime battles on map 2 by pressing keys, and checks damage, skill cost, poison, rewards,
 * the battle shop, item use and escape against values worked out from the battle's stats. Each
 * case carries on from the GameState the previous one left, so NAME_ASCENDING order decides the
 * outcome: b and c fight on in the battle a opened, d ends it, and e to i start new encounters.
 * Stat overrides go through Emulator.onLoop so the loop reads none of them half-written. waitTurn
 * then blocks until the round has played out, and only then are the stats asserted.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Random encounters on map 2: the hero walks into the slime zone and fights with the battle menu's
 * commands, as a player does. The cases run in order on one game: each goes on from the battle or
 * the map the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest
{
  static GameState game;
  /**
   * Set by encounter from game.battleData, so after each new encounter it points at that battle;
   * hp and the assertions read it.
   */
  static BattleData bd;

  /** Waits until the party may act again, the battle shows its result or offers the revive, or it is over. */
  static void waitTurn() throws Exception
  {
    // && binds tighter than ||, so the last term is phase 2 with an empty message queue. Phase 2
    // alone could hold while the round's messages are still queued, and the stats read right after
    // would then be stale.
    Emulator.waitFor("the party's turn", () -> game.mode != 500 || game.phase == 8 || game.reviveOffer == 1
        || game.phase == 2 && game.messages.size() == 0);
  }

  /** Moves the battle menu's cursor to an entry and confirms it. */
  static void choose(int entry) throws Exception
  {
    // A precondition: the cursor loop only makes sense in the command menu, so a case that left
    // some other screen open fails here with a clear message.
    assertEquals("the command menu", 2, game.phase);
    // At most six DOWN presses, so a cursor that never reaches entry cannot hang the test; in that
    // case FIRE confirms whatever entry is under the cursor.
    for (int i = 0; i < 6 && game.menuIndex != entry; i++)
      Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
  }

  /** Walks up and down inside the zone until a slime encounter starts (both slimes always come). */
  static void encounter() throws Exception
  {
    // Runs once while the loop is paused: clearing lastEncounterTime removes any cooldown since
    // the last encounter, and pinning zone 0's count to 2 fills both enemy slots, 3 and 4.
    Emulator.onLoop(() -> {
      game.lastEncounterTime = 0;
      game.encounterZones[0].minCount = 2;
      game.encounterZones[0].maxCount = 2;
    });
    long end = System.currentTimeMillis() + 20000;
    while (game.mode != 500 && System.currentTimeMillis() < end)
    {
      short hero = game.objects.heroObject();
      // The hero goes up when his y is below 130 screen-wise (greater than 130) and down
      // otherwise, so the walk turns around near y 130. For example, y 140 gives UP.
      int key = game.objects.ys[hero] > 130 ? Emulator.UP : Emulator.DOWN;
      // The key is held for 150 ms, longer than Emulator.press holds one, so each step moves the
      // hero.
      Emulator.canvas.keyPressed(key);
      Thread.sleep(150);
      Emulator.canvas.keyReleased(key);
      Thread.sleep(50);
    }
    // If the 20 s ran out with no battle, waitTurn returns at once because mode is not 500, and
    // the assertion below reports the failure.
    waitTurn();
    assertEquals(500, game.mode);
    bd = game.battleData;
    // Enemy units start at index 3; both must have unit type 3 before any case relies on two
    // slimes.
    assertEquals(3, bd.unitType[3]);
    assertEquals(3, bd.unitType[4]);
  }

  /** Enemies that always hit, never land a critical and have no MP for skills, so they only attack. */
  static void plainEnemies()
  {
    // Reads game.battleData itself rather than the static field, so it works on whatever battle is
    // current when onLoop runs it.
    BattleData bd = game.battleData;
    for (int i = bd.enemyStart; i < bd.unitType.length; i++)
    {
      // Index 1 is MP, as b's cost check shows; 10 at 2000 and 12 at 0 are the same values a sets
      // on the hero to force a hit with no critical.
      bd.curStats[i][1] = 0;
      bd.curStats[i][10] = 2000;
      bd.curStats[i][11] = 0;
      bd.curStats[i][12] = 0;
    }
  }

  /**
   * Current HP (stat 0) in the battle last captured; the hero is unit 0 and the slimes are 3 and
   * 4. h still reads it after that battle ends.
   */
  static int hp(int unit)
  {
    return bd.curStats[unit][0];
  }

  @BeforeClass
  public static void toMap2() throws Exception
  {
    game = Emulator.newGame();
    // the guard's choice "出村" runs this map change
    Emulator.onLoop(() -> game.flow.enqueueTask(31, false));
    Emulator.waitFor("map 2", () -> game.currentMap == 2 && game.mode == 300 && game.gameMode == 401);
  }

  @Test
  public void a_attackLowersTheTargetsHpByTheCodesRule() throws Exception
  {
    encounter();
    // With the hero sure to hit and never to land a critical, the first blow is exactly attack
    // minus defence.
    Emulator.onLoop(() -> {
      plainEnemies();
      bd.curStats[0][10] = 2000;
      bd.curStats[0][12] = 0;
    });
    // Taken before any blow. Stat 6 is attack and 7 is defence, on the hero (0) and on slime 4.
    int attack = bd.curStats[0][6];
    int defence = bd.curStats[4][7];
    choose(0);
    assertEquals("attack asks for a target", 5, game.phase);
    // Target selection starts on slime 3; RIGHT moves it to slime 4, so slime 3 stays whole for
    // b's poison numbers.
    assertEquals("the first living enemy", 3, game.targetIndex);
    Emulator.press(Emulator.RIGHT);
    assertEquals(4, game.targetIndex);
    Emulator.press(Emulator.FIRE);
    waitTurn();
    // Slimes start with 40 HP: attack 20 against defence 3, for example, would leave 40 - 17 = 23.
    assertEquals("attack minus defence", 40 - (attack - defence), hp(4));

    // a critical hit ignores the defence
    Emulator.onLoop(() -> bd.curStats[0][12] = 1000);
    int before = hp(4);
    choose(0);
    Emulator.press(Emulator.RIGHT);
    assertEquals(4, game.targetIndex);
    Emulator.press(Emulator.FIRE);
    waitTurn();
    // Slime 4 must survive both blows; c's third attack is the one that kills it.
    assertEquals(before - attack, hp(4));

    // guarding halves each enemy hit: max(1, 12 - 10) / 2
    Emulator.onLoop(() -> bd.curStats[0][12] = 0);
    int hero = hp(0);
    // The blow of slime 3 is taken for both slimes, which assumes they have equal attack.
    int hit = Math.max(1, bd.curStats[3][6] - bd.curStats[0][7]);
    choose(3);
    waitTurn();
    // Each of the two slimes deals hit / 2: with hit 2, each takes 1, so the hero loses 2.
    assertEquals(hero - 2 * (hit / 2), hp(0));
    assertTrue(hit / 2 < hit);
  }

  @Test
  public void b_skillPaysItsCostAndPoisonsItsTarget() throws Exception
  {
    choose(1);
    assertEquals("the skill list", 3, game.phase);
    // skillCursor starts on the first skill, id 0.
    assertEquals("毒针 first", 0, bd.skillList[game.skillCursor]);

    // not enough MP: refused, the list stays
    Emulator.onLoop(() -> bd.curStats[0][1] = 5);
    Emulator.press(Emulator.FIRE);
    assertEquals(3, game.phase);
    assertEquals(5, bd.curStats[0][1]);

    // 30 MP is enough; paying the cost of 8 leaves 22.
    Emulator.onLoop(() -> bd.curStats[0][1] = 30);
    Emulator.press(Emulator.FIRE);
    assertEquals("毒针 asks for a target", 5, game.phase);
    assertEquals(3, game.targetIndex);
    Emulator.press(Emulator.FIRE);
    waitTurn();
    assertEquals("法力 -8 paid", 22, bd.curStats[0][1]);
    // 生命 -10 and magic attack 15 minus magic defence 3; poison: 3 % of 40 at the end of the
    // round, 5 turns of which the round's end took one
    int poison = 40 * 3 / 100;
    assertEquals(poison, bd.statusValues[3][0]);
    assertEquals(4, bd.statusTimers[3][0]);
    // Slime 3 is still at its full 40, so 40 - 10 - 12 - 1 = 17.
    assertEquals(40 - 10 - (15 - 3) - poison, hp(3));
  }

  @Test
  public void c_poisonGoesOnAfterTheLastEnemyFalls() throws Exception
  {
    // Slime 3's HP before this round; killing slime 4 leaves slime 3 alone, and its poison still
    // ticks at the round's end.
    int before = hp(3);
    choose(0);
    Emulator.press(Emulator.RIGHT);
    assertEquals(4, game.targetIndex);
    Emulator.press(Emulator.FIRE);
    waitTurn();
    assertEquals(0, hp(4));
    assertEquals(before - bd.statusValues[3][0], hp(3));
    // The timer goes from 4 to 3 after one more round.
    assertEquals(3, bd.statusTimers[3][0]);
  }

  @Test
  public void d_aWonBattleGivesExperienceALevelUpAndItsNewSkill() throws Exception
  {
    int gold = game.getGold();
    choose(0);
    // FIRE takes the default target, slime 3, the only living enemy, so this blow ends the battle.
    Emulator.press(Emulator.FIRE);
    waitTurn();
    assertEquals("the result pages", 8, game.phase);
    assertTrue(game.battleWon);
    // each slime: three quarters of its 20 experience, same level as the hero
    assertEquals(2 * (20 * 3 >> 2), bd.curStats[0][14]);
    // every level below 50 needs 1 point: up to the profession's last level, 5
    assertEquals(5, bd.curStats[0][13]);
    // Skill id 2 is the one e later looks for in the skill list.
    assertTrue("横扫千军 learned at level 2", bd.learnedSkills[0].contains(new Integer(2)));
    assertEquals("refilled at the new level", 220, hp(0));
    assertEquals("5 gold each", 10, game.goldGained);
    assertEquals(gold + 10, game.getGold());

    // At most five FIRE presses through the result pages; if the battle is still on after them,
    // the waitFor below times out.
    for (int i = 0; i < 5 && game.mode == 500; i++)
      Emulator.press(Emulator.FIRE);
    Emulator.waitFor("the map", () -> game.mode == 300 && game.gameMode == 401);
    assertEquals(2, game.currentMap);
    // The new level is kept in the base stats after the battle.
    assertEquals(5, bd.baseStats[0][13]);
  }

  @Test
  public void e_aWholeSideSkillStunsForOneTurnAndExperienceFollowsTheLevelGap() throws Exception
  {
    encounter();
    Emulator.onLoop(() -> {
      plainEnemies();
      bd.curStats[0][12] = 0;
      // 100 HP for both slimes, current and base, so the whole-side skill damages them without
      // killing them.
      bd.curStats[3][0] = bd.baseStats[3][0] = 100;
      bd.curStats[4][0] = bd.baseStats[4][0] = 100;
    });
    int hero = hp(0);
    // Skill base 15 plus the hero's attack minus slime 3's defence, applied to both slimes.
    int damage = 15 + bd.curStats[0][6] - bd.curStats[3][7];
    choose(1);
    // Has no bound: it relies on d having taught skill 2.
    while (bd.skillList[game.skillCursor] != 2)
      Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    waitTurn();
    assertEquals("法力 -15", 70 - 15, bd.curStats[0][1]);
    assertEquals(100 - damage, hp(3));
    assertEquals(100 - damage, hp(4));
    assertEquals("both stunned: no enemy attacked", hero, hp(0));
    assertEquals("the stun ended with the round", 0, bd.statusTimers[3][1]);

    // The stun is over, so this round's enemy blows must lower the hero's HP.
    choose(0);
    Emulator.press(Emulator.FIRE);
    waitTurn();
    assertTrue("the enemies attack again", hp(0) < hero);

    choose(1);
    // One FIRE has to cast with no target step, as the whole-side skill still under the cursor
    // does; otherwise waitTurn would stop in target selection and time out.
    Emulator.press(Emulator.FIRE);
    waitTurn();
    assertEquals(8, game.phase);
    // the hero is 4 levels above the slimes: 10 % less per level, 15 - 6 each
    assertEquals(2 * (15 - 15 * 4 / 10), bd.curStats[0][14]);
    for (int i = 0; i < 5 && game.mode == 500; i++)
      Emulator.press(Emulator.FIRE);
    Emulator.waitFor("the map", () -> game.mode == 300 && game.gameMode == 401);
  }

  @Test
  public void f_theBattleShopSellsForGoldAndGemsButNotUnpaid() throws Exception
  {
    encounter();
    Emulator.onLoop(() -> {
      // 100 gold and 3 gems: enough for the gem exchange and for up to 5 potions at 20.
      game.items.ordinals[game.getGoldItem()] = 100;
      game.items.ordinals[game.items.sourceId] = 3;
    });
    int potion = game.findItem("金创药");
    int sword = game.findItem("+1铁剑");
    // The first paid item; its count stays 0 because the unpaid purchase is refused.
    int paid = game.getBattlePaidIds()[0];
    choose(4);
    assertEquals("the shop, paid page", 9, game.phase);
    assertEquals(0, game.panel);
    Emulator.press(Emulator.FIRE);
    assertEquals(10, game.phase);
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals("unpaid: refused", 11, game.phase);
    assertEquals(0, game.countItem(paid));
    // FIRE dismisses the refusal page and returns to the paid page.
    Emulator.press(Emulator.FIRE);

    Emulator.press(Emulator.RIGHT);
    assertEquals("gem exchange", 1, game.panel);
    Emulator.press(Emulator.FIRE);
    // The two FIREs confirm the exchange: all 3 gems go for one +1铁剑.
    Emulator.press(Emulator.FIRE);
    assertEquals(9, game.phase);
    assertEquals(0, game.countItem(game.items.sourceId));
    assertEquals(1, game.countItem(sword));

    Emulator.press(Emulator.RIGHT);
    assertEquals("gold shop", 2, game.panel);
    assertEquals(potion, game.getGoldShopIds()[game.shopIndex]);
    int potions = game.countItem(potion);
    Emulator.press(Emulator.FIRE);
    assertEquals("the quantity picker", 12, game.phase);
    // 100 gold at 20 per potion allows at most 5.
    assertEquals(100 / 20, game.multiplierMax);
    Emulator.press(Emulator.RIGHT);
    // RIGHT raises the quantity from 1 to 2, which costs 2 * 20 = 40.
    assertEquals(2, game.multiplier);
    assertEquals(40, game.pendingCost);
    Emulator.press(Emulator.FIRE);
    Emulator.press(Emulator.FIRE);
    assertEquals(9, game.phase);
    assertEquals(100 - 40, game.getGold());
    assertEquals(potions + 2, game.countItem(potion));

    Emulator.press(Emulator.RIGHT_SOFT);
    // The battle is still on; g continues in it.
    assertEquals("back to the commands", 2, game.phase);
  }

  @Test
  public void g_anItemIsUsedOnAMember() throws Exception
  {
    int potion = game.findItem("金创药");
    int potions = game.countItem(potion);
    Emulator.onLoop(() -> {
      plainEnemies();
      // 100 HP leaves room for the full +50 below the hero's 220 maximum.
      bd.curStats[0][0] = 100;
    });
    choose(2);
    assertEquals("the item list", 4, game.phase);
    assertEquals(potion, game.getItemsFor(1)[game.listIndex]);
    Emulator.press(Emulator.FIRE);
    assertEquals("a member is chosen", 5, game.phase);
    // Target selection for an item starts on party member 0, the hero.
    assertEquals(0, game.targetIndex);
    // Both slimes hit the hero this round, each for max(1, attack minus defence).
    int hit = 2 * Math.max(1, bd.curStats[3][6] - bd.curStats[0][7]);
    Emulator.press(Emulator.FIRE);
    waitTurn();
    assertEquals("生命 +50, then the slimes' hits", 100 + 50 - hit, hp(0));
    assertEquals(potions - 1, game.countItem(potion));
  }

  @Test
  public void h_escapeFromAnEncounterIsAChance() throws Exception
  {
    // Each failed escape gives the slimes another round; at most 30 tries, and the loop stops as
    // soon as mode leaves 500.
    for (int i = 0; i < 30 && game.mode == 500; i++)
    {
      choose(5);
      waitTurn();
    }
    Emulator.waitFor("the map", () -> game.mode == 300 && game.gameMode == 401);
    assertEquals(2, game.currentMap);
    assertTrue(hp(0) > 0);
  }

  @Test
  public void i_aBattleStartsOnItsFirstCommandWhereverTheGameMenuLeftItsCursor() throws Exception
  {
    // The game menu's cursor is left on entry 6 (guide). The battle menu shares game.menuIndex, so
    // the battle must reset it to 0.
    Emulator.openMenu(6);
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.waitFor("the map", () -> game.mode == 300);
    encounter();
    assertEquals("攻击", 0, game.menuIndex);
  }
}
