/*
 * Plays one running game through the walkthrough. The tests are named t01 to t21 so that
 * NAME_ASCENDING runs them in that order, and each one starts from whatever state the test before
 * it left the game in. Keys go in through Game.press, which waits for the game thread to be idle
 * both before and after the key. Assertions read RpgCanvas and TileMap fields, and call private
 * methods, by reflection. The dice stay at HIGH, except where a helper drops them to 0 to force an
 * encounter or an escape roll and then puts them back. Because state carries over, one failure
 * usually makes later tests fail too.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job, played in order through one game along the README walkthrough, as a player
 * would: each test starts where the one before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
    static final int UP = Game.UP, DOWN = Game.DOWN, LEFT = Game.LEFT, RIGHT = Game.RIGHT, FIRE = Game.FIRE;

    @BeforeClass
    public static void startGame() throws Exception {
        // Game.start returns at once when the MIDlet already runs, so this class shares the one
        // game in the JVM.
        Game.start();
        // Set before any test presses a key, so the walkthrough's fixed step counts are not cut
        // short by random battles.
        Game.dice.roll = Game.HIGH;
    }

    /**
     * The current step's byte in scripts[scriptIndex] is an index into the stage's actionTypes
     * table. Callers must make sure a script is running: with a scriptIndex of -1 the array read
     * throws.
     */
    static int action() throws Exception {
        byte[][] scripts = (byte[][]) Game.stageField("scripts");
        return ((byte[]) Game.stageField("actionTypes"))[scripts[Game.num("scriptIndex")][Game.num("scriptStep")]];
    }

    static void waitAction(int type) throws Exception {
        // The && short-circuits, so action() is only evaluated once scriptIndex is 0 or more.
        Game.waitFor("script action " + type, () -> Game.num("scriptIndex") >= 0 && action() == type);
        // Waiting for idle here means the caller's next press is not dropped by a pass that is
        // still running.
        Game.idle();
    }

    static void at(int col, int row) throws Exception {
        // Column and row are checked apart, so a failure message names the coordinate that
        // differs.
        assertEquals("column", col, Game.col());
        assertEquals("row", row, Game.row());
    }

    /** A step on the map; a random battle met on the way is escaped. */
    static void walk(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Game.press(key);
            // Mode 2 is the battle screen. Escaping puts the game back in mode 1 before the next
            // step is pressed.
            if (Game.num("screenMode") == 2)
                escape();
        }
    }

    static void escape() throws Exception {
        // The action bar is ready at battleState 0. RIGHT three times moves the cursor from the
        // first entry to the fourth, the one this helper treats as escape.
        Game.waitFor("action bar", () -> Game.num("battleState") == 0);
        Game.press(RIGHT, 3);
        // The roll is 0 only for the FIRE that tries to flee, and is restored to HIGH once the map
        // is back.
        Game.dice.roll = 0;
        Game.press(FIRE);
        Game.waitMode(1);
        Game.dice.roll = Game.HIGH;
    }

    /** Walks to and fro until a random battle starts. */
    static void meetBattle() throws Exception {
        // With the roll at 0 any step may start an encounter. Alternating LEFT and RIGHT keeps the
        // player near one tile. The loop checks the mode before each press and gives up after 20
        // steps.
        Game.dice.roll = 0;
        for (int i = 0; Game.num("screenMode") != 2; i++) {
            assertTrue("no encounter", i < 20);
            Game.press(i % 2 == 0 ? LEFT : RIGHT);
        }
        // HIGH is restored before the action bar appears, so the battle that follows is fought
        // with the high roll.
        Game.dice.roll = Game.HIGH;
        Game.waitFor("action bar", () -> Game.num("battleState") == 0);
    }

    static void attackUntilWon() throws Exception {
        // battleState 4 ends the battle. A negative battleState is treated as the turn still
        // playing out, and each FIRE attacks from the action bar.
        while (Game.num("battleState") != 4) {
            Game.press(FIRE);
            Game.waitFor("hero's turn", () -> Game.num("battleState") >= 0);
        }
        // battleResult is 0 after a win and 2 after an escape (see t08).
        assertEquals("won", 0, Game.num("battleResult"));
    }

    static byte[] record(String store, int id) throws Exception {
        // false means the store is not created. Opening a store that is absent throws, so a
        // missing save fails the test.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(id);
        } finally {
            // The store is closed in finally, even when getRecord throws.
            rs.closeRecordStore();
        }
    }

    @Test
    public void t01_startShowsSplashThenTitleMenu() throws Exception {
        // start sets this only when it sees mode 12 (the splash) before mode 11 (the title).
        assertTrue(Game.sawSplashThenTitle);
        assertEquals(11, Game.num("screenMode"));
        assertEquals(0, Game.num("menuIndex"));
    }

    @Test
    public void t02_titleMenuWrapsAndSkipsContinueWithoutSave() throws Exception {
        // Before any save exists, RIGHT from entry 0 jumps over entry 1 to entry 2.
        Game.press(RIGHT);
        assertEquals("continue skipped", 2, Game.num("menuIndex"));
        Game.press(LEFT);
        assertEquals(0, Game.num("menuIndex"));
        Game.press(LEFT);
        // LEFT from entry 0 wraps to entry 4, so the title menu has entries 0 to 4.
        assertEquals("wraps to exit", 4, Game.num("menuIndex"));
        Game.press(RIGHT);
        assertEquals(0, Game.num("menuIndex"));
    }

    @Test
    public void t03_helpScreenSwitchesTabsAndScrolls() throws Exception {
        // Two LEFT presses go 0 → 4 → 3, and FIRE on entry 3 opens help (mode 13).
        Game.press(LEFT, 2);
        Game.press(FIRE);
        assertEquals(13, Game.num("screenMode"));
        // Menu is loaded through the MIDlet's class loader, so its static selectedTab is the one
        // the game uses.
        Class<?> menu = Class.forName("Menu", true, Game.canvas.getClassLoader());
        String[] texts = (String[]) Game.get("aboutTexts");
        assertEquals(3, texts.length);
        assertEquals(0, Game.field(menu, "selectedTab").get(null));
        // The help lines of tab 0, joined back together, must give aboutTexts[0] unchanged.
        assertEquals(texts[0], String.join("", (String[]) Game.get("helpLines")));
        Game.press(RIGHT);
        assertEquals(1, Game.field(menu, "selectedTab").get(null));
        assertEquals("方向键和2/4/6/8键:", ((String[]) Game.get("helpLines"))[0]);
        // From tab 1, LEFT twice gives (1+2)%3 = 0 and then (0+2)%3 = 2, the wrap that
        // Menu.handleKey computes.
        Game.press(LEFT, 2);
        assertEquals("wraps to the last tab", 2, Game.field(menu, "selectedTab").get(null));
        assertArrayEquals(new String[] { "运营公司", "示例游戏", "工作室", "客服电话", "000-00000000", "客服邮箱",
                "service@support.example" }, (String[]) Game.get("helpLines"));
        // Scrolling stops where the last line is shown: these seven lines fit on one page.
        Game.press(DOWN);
        assertEquals(0, Game.num("listCursor"));
        Game.press(UP);
        assertEquals(0, Game.num("listCursor"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(11, Game.num("screenMode"));
    }

    @Test
    public void t04_soundOptionTogglesAndStoresTheSwitch() throws Exception {
        // LEFT from entry 3 reaches entry 2, the sound option (mode 16).
        Game.press(LEFT);
        Game.press(FIRE);
        assertEquals(16, Game.num("screenMode"));
        boolean on = (Boolean) Game.get("soundOn");
        Game.press(FIRE);
        assertEquals(!on, Game.get("soundOn"));
        // Each FIRE flips soundOn and writes the setting as the first byte of record 1 in the
        // "sound" store: 1 for on, 0 for off.
        assertEquals(on ? 0 : 1, record("sound", 1)[0]);
        // A second toggle restores the setting that the later tests start from.
        Game.press(FIRE);
        assertEquals(on, Game.get("soundOn"));
        assertEquals(on ? 1 : 0, record("sound", 1)[0]);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(11, Game.num("screenMode"));
    }

    @Test
    public void t05_newGameShowsLoadingThenLevelZeroWithItsEntryScript() throws Exception {
        // With no save yet, LEFT from entry 2 skips entry 1 and lands on entry 0, new game.
        Game.press(LEFT);
        assertEquals(0, Game.num("menuIndex"));
        // Cleared just before FIRE, so a mode 14 seen afterwards comes from this load.
        Game.modesSeen.clear();
        Game.press(FIRE);
        Game.waitMode(1);
        assertTrue("loading screen", Game.modesSeen.contains(14));
        assertEquals(0, Game.num("chapter"));
        at(3, 3);
        waitAction(7);
        assertEquals("level-entry script", 0, Game.num("scriptIndex"));
    }

    @Test
    public void t06_levelZeroVillageScripts() throws Exception {
        // Entry: centred text, quest name, the camera pans to the old man for the dialogue and back.
        Game.press(FIRE);
        waitAction(6);
        assertEquals("寻找商人", Game.get("questName"));
        // The camera pans away to 3,5 for the dialogue and back to row 3 once the script ends.
        assertEquals(3, ((Number) Game.stageField("viewX")).intValue());
        assertEquals(5, ((Number) Game.stageField("viewY")).intValue());
        Game.press(FIRE);
        Game.free();
        assertEquals(3, ((Number) Game.stageField("viewY")).intValue());
        // The old man talks again and again; his words take two pages.
        walk(DOWN, 1);
        for (int talk = 0; talk < 2; talk++) {
            Game.press(FIRE);
            waitAction(6);
            assertEquals(1, Game.num("scriptIndex"));
            Game.press(FIRE);
            // subIndex 1 means the dialogue moved to a second page. Where the page breaks falls
            // follows the charScale that start sets.
            assertEquals("second page", 1, Game.num("subIndex"));
            Game.press(FIRE);
            Game.free();
        }
        // The chest: weapon, food, money, the chest vanishes, and its flag opens the wall.
        walk(UP, 1);
        walk(RIGHT, 1);
        walk(UP, 1);
        at(4, 3);
        // The wall at 6,3 is still shut before the chest is opened.
        assertFalse(isWalkable(6, 3));
        Game.press(FIRE);
        waitAction(6);
        assertEquals(1, Game.count(1));
        assertEquals(1, Game.count(20));
        assertEquals(200, Game.num("money"));
        assertEquals(0, ((byte[]) Game.stageField("objFlag"))[1]);
        assertEquals(10, ((byte[]) Game.stageField("objImage"))[0]);
        assertTrue(((boolean[]) Game.get("flags"))[10]);
        // Setting flag 10 makes tile 6,3 walkable straight away.
        assertTrue("wall opened", isWalkable(6, 3));
        Game.press(FIRE);
        Game.free();
    }

    static boolean isWalkable(int col, int row) throws Exception {
        // isWalkable is fetched with getMethod, so TileMap must declare it public.
        Object stage = Game.stage();
        return (Boolean) stage.getClass().getMethod("isWalkable", int.class, int.class).invoke(stage, col, row);
    }

    @Test
    public void t07_walkingMovesPlayerAndCameraButNotIntoWalls() throws Exception {
        // The walk starts from 4,3, where t06 left the player.
        walk(DOWN, 1);
        at(4, 4);
        // After the step down the camera's viewY follows to row 4.
        assertEquals(4, ((Number) Game.stageField("viewY")).intValue());
        walk(RIGHT, 1);
        at(5, 4);
        assertEquals(5, ((Number) Game.stageField("viewX")).intValue());
        walk(RIGHT, 1);
        at(5, 4);
        // The second RIGHT is blocked, so the position stays 5,4, yet the player turns: facing
        // becomes 4.
        assertEquals("facing right", 4, Game.num("facing"));
        walk(UP, 1);
        at(5, 3);
    }

    static short stat(int hero, int kind) throws Exception {
        // playerStats holds ten shorts per hero, so hero 1's kind 4 is index 14.
        return Game.stat(hero * 10 + kind);
    }

    @Test
    public void t08_randomBattleSpellItemAttackAndEscape() throws Exception {
        meetBattle();
        // Index 22 is read here as the enemy's HP. It is 70 before the spell and 70 − 44 = 26
        // after it.
        assertEquals(70, Game.stat(22));
        // A spell spends MP and hurts the enemy.
        Game.press(RIGHT);
        Game.press(FIRE);
        // battleState 1 is the spell list. The second FIRE casts the spell.
        assertEquals(1, Game.num("battleState"));
        Game.press(FIRE);
        Game.waitFor("hero's turn", () -> Game.num("battleState") == 0);
        assertEquals(90, stat(0, 4));
        assertEquals(70 - 44, Game.stat(22));
        assertEquals("the enemy struck back", 125 - 14, stat(0, 2));
        // An item is used up and heals, clamped to the maximum.
        Game.press(RIGHT, 2);
        Game.press(FIRE);
        // battleState 2 is the item list. The item used is item 20, whose count goes from 1 to 0.
        assertEquals(2, Game.num("battleState"));
        Game.press(FIRE);
        Game.waitFor("hero's turn", () -> Game.num("battleState") == 0);
        assertEquals(0, Game.count(20));
        assertEquals(125 - 14, stat(0, 2));
        // Attacks until the enemy falls: experience, a drop, the result screen, then the map.
        attackUntilWon();
        assertEquals(4, Game.stat(30));
        // The dropped item 24 is the medicine that t09 uses.
        assertEquals(1, Game.count(24));
        // FIRE leaves the result screen and returns to the map (mode 1).
        Game.press(FIRE);
        Game.waitMode(1);
        // Escape.
        meetBattle();
        escape();
        assertEquals(2, Game.num("battleResult"));
        Game.free();
    }

    @Test
    public void t09_gameMenuStatusItemsEquipment() throws Exception {
        // SOFT_RIGHT opens the game menu (screenState 2), and FIRE on its first entry shows status
        // (3).
        Game.press(Game.SOFT_RIGHT);
        assertEquals(2, Game.num("screenState"));
        Game.press(FIRE);
        assertEquals("status", 3, Game.num("screenState"));
        Game.press(DOWN);
        // With only hero 0 in the party, DOWN leaves menuCursor at 0.
        assertEquals("hero 1 is not in the party yet", 0, Game.num("menuCursor"));
        Game.press(Game.SOFT_RIGHT);
        Game.press(DOWN);
        Game.press(FIRE);
        assertEquals("item list", 4, Game.num("screenState"));
        // The item list starts on the category that holds item 1, the spear from the chest. RIGHT
        // moves to an empty category.
        assertArrayEquals(new byte[] { 1 }, (byte[]) Game.get("listItems"));
        Game.press(RIGHT);
        assertArrayEquals("no body armour", new byte[0], (byte[]) Game.get("listItems"));
        // LEFT twice, wrapping round, reaches the medicines list, which holds item 24.
        Game.press(LEFT, 2);
        assertArrayEquals("medicines", new byte[] { 24 }, (byte[]) Game.get("listItems"));
        Game.press(FIRE);
        Game.press(FIRE);
        assertEquals("MP filled", 120, stat(0, 4));
        assertEquals(0, Game.count(24));
        Game.press(RIGHT);
        Game.press(FIRE);
        Game.press(FIRE);
        assertEquals(1, ((byte[]) Game.get("equipped"))[0]);
        assertEquals(0, Game.count(1));
        // Once equipped, the spear leaves the bag (count 0), and getStat(5) becomes the base 20
        // plus the spear's kind-5 stat.
        assertEquals("attack with the spear", (short) (20 + itemStat(1, 5)), Game.call("getStat", new Class<?>[] { int.class }, 5));
        Game.press(Game.SOFT_RIGHT);
        Game.press(DOWN);
        Game.press(FIRE);
        assertEquals("equipment view", 11, Game.num("screenState"));
        Game.press(Game.SOFT_RIGHT);
        // Two SOFT_RIGHT presses close the equipment view and then the game menu.
        Game.press(Game.SOFT_RIGHT);
        Game.free();
    }

    static short itemStat(int item, int kind) throws Exception {
        // getItemStat takes a byte item and an int kind and returns a boxed Short. The cast fails
        // if the return type changes.
        return (Short) Game.call("getItemStat", new Class<?>[] { byte.class, int.class }, (byte) item, kind);
    }

    /**
     * Kept static because JUnit builds a new instance for each test. t10 fills it and t11 compares
     * against it.
     */
    static Object[] saved;

    /** What a save keeps, the current stage's object states last. */
    static final String[] SAVED = { "playerStats", "itemCounts", "equipped", "unlocked", "flags", "money",
            "currentStage", "playerCol", "playerRow", "facing", "questName", "progress", "objFlag" };

    static Object[] snapshot() throws Exception {
        Object[] all = new Object[SAVED.length];
        // Every name but the last is an RpgCanvas field. The last, objFlag, lives on the current
        // stage, so the loop stops one short.
        for (int i = 0; i < all.length - 1; i++)
            all[i] = copy(Game.get(SAVED[i]));
        all[all.length - 1] = copy(Game.stageField("objFlag"));
        return all;
    }

    static Object copy(Object value) {
        // The non-array values read here are boxed numbers and a String, so they are kept as they
        // are.
        if (!value.getClass().isArray())
            return value;
        int n = java.lang.reflect.Array.getLength(value);
        Object copy = java.lang.reflect.Array.newInstance(value.getClass().getComponentType(), n);
        // The copy is one level deep, which is enough because every array in SAVED has primitive
        // elements.
        System.arraycopy(value, 0, copy, 0, n);
        return copy;
    }

    @Test
    public void t10_systemMenuSavesSwitchesSoundAndLeaves() throws Exception {
        Game.press(Game.SOFT_LEFT);
        assertEquals(1, Game.num("screenState"));
        Game.press(DOWN);
        // The snapshot is taken before the FIRE that saves, so it holds exactly what gets written.
        saved = snapshot();
        Game.press(FIRE);
        Game.free();
        byte[] data = record("ShengYuRMS", 1);
        assertEquals(168, data.length);
        // The first byte of a save is 0 inside chapter 0. t13 expects 101 for the autosave at the
        // start of chapter 1.
        assertEquals("a save inside chapter 0", 0, data[0]);
        Game.press(Game.SOFT_LEFT);
        Game.press(DOWN, 2);
        boolean on = (Boolean) Game.get("soundOn");
        Game.press(FIRE);
        assertEquals(!on, Game.get("soundOn"));
        assertEquals(on ? 0 : 1, record("sound", 1)[0]);
        // The second toggle restores sound, and DOWN then FIRE leaves to the title (mode 11).
        Game.press(FIRE);
        Game.press(DOWN);
        Game.press(FIRE);
        assertEquals("title menu", 11, Game.num("screenMode"));
    }

    @Test
    public void t11_continueRestoresTheSavedGame() throws Exception {
        // Now that a save exists, RIGHT from entry 0 stops at entry 1, continue, unlike in t02.
        Game.press(RIGHT);
        assertEquals(1, Game.num("menuIndex"));
        Game.press(FIRE);
        Game.waitMode(1);
        Game.free();
        Object[] now = snapshot();
        for (int i = 0; i < saved.length; i++)
            assertTrue(SAVED[i], java.util.Objects.deepEquals(saved[i], now[i]));
        // Restoring flag 10 from the save opens the wall again.
        assertTrue("wall stays open", isWalkable(6, 3));
    }

    @Test
    public void t12_doorCutsceneAndShop() throws Exception {
        assertEquals(3, Game.row());
        // Stepping right until column 6 goes through the door at 6,3 that the chest's flag opened.
        walk(RIGHT, 6 - Game.col());
        Game.waitFor("forest stage", () -> Game.num("currentStage") == 1);
        waitAction(8);
        // During this cutscene playerCol is -1, and the view stays at 3,4.
        assertEquals("the cutscene keeps a fixed camera", -1, Game.col());
        assertEquals(3, ((Number) Game.stageField("viewX")).intValue());
        assertEquals(4, ((Number) Game.stageField("viewY")).intValue());
        Game.press(FIRE);
        Game.free();
        at(1, 4);
        walk(RIGHT, 2);
        walk(UP, 2);
        at(3, 3);
        Game.press(FIRE);
        waitAction(6);
        Game.press(FIRE);
        assertEquals("shop", 9, Game.num("screenState"));
        assertEquals("buying medicines", 3, Game.num("menuCursor"));
        Game.press(FIRE);
        // Item 19 costs more than the 200 held, so nothing changes.
        assertEquals("too poor for item 19", 200, Game.num("money"));
        assertEquals(0, Game.count(19));
        Game.press(DOWN);
        Game.press(FIRE);
        // Item 20 costs 20 (200 → 180) and item 21 costs 70 (180 → 110).
        assertEquals(180, Game.num("money"));
        assertEquals(1, Game.count(20));
        Game.press(DOWN);
        Game.press(FIRE);
        assertEquals(110, Game.num("money"));
        assertEquals(1, Game.count(21));
        Game.press(RIGHT);
        assertEquals("detail view", 10, Game.num("screenState"));
        assertEquals(21, Game.num("shopItem"));
        Game.press(FIRE);
        assertEquals(9, Game.num("screenState"));
        // Leaving resumes the script, which opens the sell list.
        Game.press(Game.SOFT_RIGHT);
        assertEquals(9, Game.num("screenState"));
        assertEquals("selling", 4, Game.num("menuCursor"));
        assertArrayEquals(new byte[] { 20, 21 }, (byte[]) Game.get("listItems"));
        Game.press(DOWN);
        Game.press(FIRE);
        // Selling pays half the price: item 21 gives 70 / 2 = 35. Once it is gone the list keeps
        // only item 20, and the cursor moves up to row 0.
        assertEquals("half price", 110 + 35, Game.num("money"));
        assertEquals("the cursor moves up to the new last row", 0, Game.num("listCursor"));
        Game.press(FIRE);
        // Item 20 sells for 20 / 2 = 10. The third FIRE, on the now empty list, leaves the money
        // as it is.
        assertEquals(110 + 35 + 10, Game.num("money"));
        Game.press(FIRE);
        assertEquals(110 + 35 + 10, Game.num("money"));
        Game.press(Game.SOFT_RIGHT);
        waitAction(6);
        Game.press(FIRE);
        Game.free();
    }

    @Test
    public void t13_chapterEndSavesAndLoadsLevelOne() throws Exception {
        walk(DOWN, 1);
        // Cleared before the steps that end the chapter, so mode 14 must come from this load.
        Game.modesSeen.clear();
        walk(RIGHT, 3);
        Game.waitFor("level 1", () -> Game.num("chapter") == 1 && Game.num("screenMode") == 1);
        assertTrue("loading screen", Game.modesSeen.contains(14));
        // 101 is the first byte of the save the game writes itself when chapter 1 begins.
        assertEquals("autosave at the start of chapter 1", 101, record("ShengYuRMS", 1)[0]);
        at(2, 3);
    }

    @Test
    public void t14_levelOneEntryScriptJoinsTheSecondHero() throws Exception {
        waitAction(7);
        Game.press(FIRE);
        waitAction(6);
        at(4, 3);
        Game.press(FIRE);
        Game.free();
        assertEquals(2, Game.num("progress"));
        // Indices 30 to 39 belong to hero 1 under the ten-per-hero layout, and 31 is read as its
        // experience.
        assertEquals("hero 1's experience at its level", 440, Game.stat(31));
        assertEquals(25, stat(0, 5));
        assertEquals(1, ((byte[]) Game.get("unlocked"))[10]);
        assertEquals(6, Game.num("facing"));
        assertEquals("击退山贼", Game.get("questName"));
    }

    @Test
    public void t15_scriptedBattleCannotBeEscapedAndWinningStartsItsScript() throws Exception {
        walk(RIGHT, 1);
        waitAction(6);
        Game.press(FIRE);
        Game.waitMode(2);
        // This battle is started by the script at battleLevel 4, not by a random roll.
        assertEquals(4, Game.num("battleLevel"));
        Game.waitFor("action bar", () -> Game.num("battleState") == 0);
        // The escape is tried with the roll at 0, the same roll that lets escape() flee a random
        // battle. Here escapeFailed is set and the battle goes on.
        Game.dice.roll = 0;
        Game.press(RIGHT, 3);
        Game.press(FIRE);
        assertTrue("escape refused", (Boolean) Game.get("escapeFailed"));
        Game.press(FIRE);
        assertEquals(2, Game.num("screenMode"));
        Game.dice.roll = Game.HIGH;
        // LEFT three times brings the cursor back to attack, and HIGH is restored for the fight.
        Game.press(LEFT, 3);
        attackUntilWon();
        Game.press(FIRE);
        waitAction(6);
        // Winning starts script 2, which clears the stage's object flag 0, sets flag 11 and gives
        // item 2.
        assertEquals("battle-won script", 2, Game.num("scriptIndex"));
        assertEquals(0, ((byte[]) Game.stageField("objFlag"))[0]);
        assertTrue(((boolean[]) Game.get("flags"))[11]);
        assertEquals(1, Game.count(2));
        Game.press(FIRE);
        Game.free();
    }

    @Test
    public void t16_gameMenuWithTwoHeroesEquipsAndHeals() throws Exception {
        Game.press(Game.SOFT_RIGHT);
        Game.press(FIRE);
        Game.press(DOWN);
        // With hero 1 in the party, DOWN now reaches menuCursor 1.
        assertEquals("hero 1's status", 1, Game.num("menuCursor"));
        Game.press(Game.SOFT_RIGHT);
        Game.press(DOWN);
        Game.press(FIRE);
        assertArrayEquals(new byte[] { 2 }, (byte[]) Game.get("listItems"));
        Game.press(FIRE);
        Game.press(FIRE);
        assertEquals(2, ((byte[]) Game.get("equipped"))[0]);
        // Equipping item 2 puts the spear back in the bag, and getStat(5) rises from the 25 seen
        // in t14.
        assertEquals("the spear comes back", 1, Game.count(1));
        assertEquals((short) (25 + itemStat(2, 5)), Game.call("getStat", new Class<?>[] { int.class }, 5));
        Game.press(Game.SOFT_RIGHT);
        Game.press(DOWN, 2);
        Game.press(FIRE);
        assertEquals("magic", 6, Game.num("screenState"));
        Game.press(RIGHT);
        Game.press(DOWN);
        // RIGHT and DOWN in the magic screen (6) select spell 10. FIRE opens target choice (7).
        assertEquals(10, Game.num("selectedItem"));
        short hp = stat(0, 2), max = stat(0, 1), mp = stat(1, 4);
        Game.press(FIRE);
        assertEquals(7, Game.num("screenState"));
        Game.press(FIRE);
        // The heal is max*4/20 in integer arithmetic, capped at the maximum. For a maximum of 125
        // that is 500/20 = 25, so 111 HP becomes 125 − 0 = 125 only because of the cap (111 + 25 =
        // 136).
        assertEquals(Math.min(max, hp + max * 4 / 20), stat(0, 2));
        // The caster is hero 1, who pays 5 MP for the spell.
        assertEquals(mp - 5, stat(1, 4));
        Game.press(Game.SOFT_RIGHT, 2);
        Game.free();
    }

    @Test
    public void t17_doorHandsOverToTheNewStageOnly() throws Exception {
        walk(RIGHT, 1);
        Game.waitFor("cave", () -> Game.num("currentStage") == 1);
        waitAction(6);
        assertEquals("the cave's entry script", 0, Game.num("scriptIndex"));
        at(2, 5);
        Object outside = ((Object[]) Game.get("stages"))[0];
        // scriptModes[4] of the stage left behind is still 0, so that stage ran nothing after the
        // switch.
        assertEquals("the sign outside did not run", 0, ((byte[]) Game.field(outside.getClass(), "scriptModes").get(outside))[4]);
        Game.press(FIRE);
        Game.free();
        walk(RIGHT, 4);
        // Four more steps right end chapter 1 and load the next level.
        Game.waitFor("level 2", () -> Game.num("chapter") == 2 && Game.num("screenMode") == 1);
    }

    @Test
    public void t18_chapterTwoEndsInTheEndingThenTheTitleMenu() throws Exception {
        waitAction(7);
        Game.press(FIRE);
        Game.free();
        walk(UP, 1);
        walk(RIGHT, 1);
        walk(UP, 1);
        Game.press(FIRE);
        waitAction(6);
        Game.press(FIRE);
        Game.free();
        // The chest-like object at this spot sets flag 12, which the walk to the exit needs.
        assertTrue(((boolean[]) Game.get("flags"))[12]);
        walk(DOWN, 1);
        walk(RIGHT, 3);
        Game.waitFor("ending", () -> (Boolean) Game.get("finalScene"));
        assertEquals(3, Game.num("chapter"));
        // The ending plays four script steps, each waiting for FIRE, before the title comes back.
        for (int line = 0; line < 4; line++) {
            waitAction(6);
            Game.press(FIRE);
        }
        Game.waitMode(11);
        // finalScene is cleared once the title menu is shown again.
        assertFalse((Boolean) Game.get("finalScene"));
    }

    /** From the title menu: continue from the save made at the start of chapter 3. */
    static void continueChapterThree() throws Exception {
        // Entry 1 of the title menu continues from the save on record 1.
        Game.press(RIGHT);
        Game.press(FIRE);
        // The game resumes on the chapter 2 map and plays its entry script first.
        Game.waitFor("level 2", () -> Game.num("chapter") == 2 && Game.num("screenMode") == 1);
        waitAction(7);
        Game.press(FIRE);
        Game.free();
    }

    @Test
    public void t19_defeatReturnsToTheTitleMenu() throws Exception {
        continueChapterThree();
        meetBattle();
        // The cursor is moved off attack, and FIRE is pressed until showDefeat is set, so the
        // enemy wins the battle.
        Game.press(RIGHT, 3);
        while (!(Boolean) Game.get("showDefeat"))
            Game.press(FIRE);
        assertEquals(0, stat(0, 2));
        Game.press(FIRE);
        // Dismissing the defeat screen returns to the title, so the next test continues again.
        Game.waitMode(11);
    }

    @Test
    public void t20_pauseReleasesAHeldKeyAndStopsTheMusic() throws Exception {
        continueChapterThree();
        int start = Game.col();
        // The key is pressed without a release, and the game keeps stepping while it is held.
        MIDletBridge.getMIDletAccess(Game.midlet).getDisplayAccess().keyPressed(RIGHT);
        Game.waitFor("walking on while the key is held", () -> Game.col() >= start + 2);
        Object canvas = Game.instance();
        // hideNotify is called directly on the canvas, as the host would call it when the game is
        // paused.
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        Game.idle();
        int stopped = Game.col();
        Player music = ((Player[]) Game.get("players"))[Game.num("musicTrack")];
        assertTrue((Boolean) Game.get("soundOn"));
        // The music of the current track must leave the STARTED state while the game is paused.
        assertFalse("music stopped", music.getState() == Player.STARTED);
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        // showNotify starts the same player again.
        assertEquals("music resumed", Player.STARTED, music.getState());
        MIDletBridge.getMIDletAccess(Game.midlet).getDisplayAccess().keyReleased(RIGHT);
        Game.idle();
        // The column must not move after the pause, even though RIGHT was still held, because the
        // pause dropped the held key.
        assertEquals("no step after the pause", stopped, Game.col());
    }

    @Test
    public void t21_exitEndsTheGameLoopAndDestroysTheMidlet() throws Exception {
        Game.press(Game.SOFT_LEFT);
        // SOFT_LEFT opens the system menu, and UP moves to the entry that leaves to the title
        // (mode 11).
        Game.press(UP);
        Game.press(FIRE);
        Game.waitMode(11);
        Game.press(LEFT);
        // LEFT from entry 0 wraps to entry 4, exit.
        assertEquals(4, Game.num("menuIndex"));
        Game.press(FIRE);
        Game.waitFor("the game loop ended", () -> {
            // Like Game.busy, this scans every thread's stack, here for a frame of RpgCanvas.run.
            // The check passes once no such frame is left.
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
                for (StackTraceElement frame : stack)
                    if (frame.getClassName().equals("RpgCanvas") && frame.getMethodName().equals("run"))
                        return false;
            return true;
        });
        // Once destroyed, the host's current MIDlet is no longer the game that start found.
        assertTrue("destroyed: the host shows its launcher", MIDletBridge.getCurrentMIDlet() != Game.midlet);
    }
}
