/*
 * Unit tests that call the game's private static and instance methods through reflection and check
 * their results against hand-worked numbers. They also drive TileMap, ObjectList and GameData
 * directly. Several tests read and write RpgCanvas static fields such as playerStats, itemCounts,
 * screenMode and stepToggle through the live arrays and fields, so a test sets the values it
 * depends on before calling. Instance methods run on canvases allocated by bareCanvas, whose
 * fields all start at their default values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on. These use this test's own copy of the game classes, apart from the
 * running game's, so their static state is theirs; the host is started only for its device.
 */
public class GameRulesTest {
    @BeforeClass
    public static void device() throws Exception {
        Game.start();
    }

    /**
     * A Class target looks up a static method on that class and invokes it with a null receiver;
     * any other target uses its runtime class. getDeclaredMethod finds only methods declared on
     * that exact class, not inherited ones. Primitive results come back boxed, which is why
     * callers cast to Short or Number.
     */
    static Object invoke(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target instanceof Class ? null : target, args);
    }

    /**
     * For array fields this returns the game's own array, so callers that write into it change the
     * game's state.
     */
    static Object stat(String name) throws Exception {
        Field f = RpgCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A canvas made without its constructor, which would start a second game. */
    static Object bareCanvas() throws Exception {
        // Unsafe.allocateInstance creates the object without running any constructor or field
        // initializer, so every instance field is zero, false or null.
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, RpgCanvas.class);
    }

    /**
     * Each int is cut to its low eight bits, so values above 127 would come out negative.
     */
    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void tileMapLoadReadsEverySectionInOrder() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // 3x2 tiles 1 2 3 / 4 5 6: the second row starts in the low nibble of the second byte.
        d.write(bytes(3, 2, 0x12, 0x34, 0x56));
        d.write(bytes(1, 2, 1, 7, 1));
        // Conditions: arg2 for the first record only, arg3 and arg4 for none; type 1 has no arg1.
        d.write(bytes(3, 1, 0, 0, 2, 5, 6, 1, 4, 9));
        // Actions: types 1 and 16 have no arg1, so 12's arg1 follows at once.
        d.write(bytes(4, 1, 1, 1, 3, 1, 2, 3, 4, 1, 16, 12, 45));
        // One script: mode 1, conditions 0 and 1, action 3.
        d.write(bytes(1, 1, 2, 0, 1, 1, 3));
        String text = "ab||c";
        // The byte count is the character count times two because writeChars writes each char as
        // two bytes.
        d.write(bytes(2, 0, text.length() * 2));
        d.writeChars(text);
        // A count keeps its low four bits: 0x12 reads two encounters.
        d.write(bytes(0x12, 0, 1, 2, 3, 99));
        TileMap map = new TileMap();
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        // The trailing 99 is left unread on purpose, so the last assertion can show that load
        // consumes exactly the stage's bytes.
        map.load(in, (byte) 0);

        // Tiles are stored column first as tiles[x][y], so column 0 holds 1 from the first row and
        // 4 from the second.
        assertArrayEquals(new byte[][] { bytes(1, 4), bytes(2, 5), bytes(3, 6) }, map.tiles);
        assertArrayEquals(bytes(7), map.objImage);
        assertArrayEquals(bytes(2, 1, 4), map.conditionTypes);
        assertArrayEquals(bytes(5, 0, 9), map.conditionArg1);
        assertArrayEquals(bytes(6), map.conditionArg2);
        assertEquals(0, map.conditionArg3.length);
        assertArrayEquals(bytes(3, 1, 16, 12), map.actionTypes);
        assertArrayEquals(bytes(1, 0, 0, 45), map.actionArg1);
        assertArrayEquals(bytes(2), map.actionArg2);
        assertArrayEquals(bytes(3), map.actionArg3);
        assertArrayEquals(bytes(4), map.actionArg4);
        assertArrayEquals(bytes(1), map.scriptModes);
        assertArrayEquals(bytes(0, 1), map.scriptConditions[0]);
        assertArrayEquals(bytes(3), map.scripts[0]);
        String[] segments = new String[3];
        for (int i = 0; i < 3; i++)
            segments[i] = map.text.substring(map.textStart[i], map.textEnd[i] + 1);
        assertArrayEquals(new String[] { "ab", "", "c" }, segments);
        assertEquals(2, map.encounterCount);
        assertArrayEquals(bytes(0, 2), map.encounterTypes);
        assertArrayEquals(bytes(1, 3), map.encounterImages);
        assertEquals("the stream stops after the stage", 99, in.read());
    }

    @Test
    public void isWalkableOnlyInsideTheMapBelowSeven() throws Exception {
        TileMap map = new TileMap();
        map.width = 2;
        map.height = 2;
        // Indexed as [x][y], so (0,0) is 6 and walkable while (0,1) is 7 and blocked; 15 blocks
        // and 0 passes.
        map.tiles = new byte[][] { bytes(6, 7), bytes(15, 0) };
        assertTrue(map.isWalkable(0, 0));
        assertFalse(map.isWalkable(0, 1));
        assertFalse(map.isWalkable(1, 0));
        assertTrue(map.isWalkable(1, 1));
        assertFalse(map.isWalkable(-1, 0));
        assertFalse(map.isWalkable(0, -1));
        assertFalse(map.isWalkable(2, 1));
        assertFalse(map.isWalkable(1, 2));
    }

    static short itemStat(int item, int kind) throws Exception {
        return (Short) invoke(RpgCanvas.class, "getItemStat", new Class<?>[] { byte.class, int.class }, (byte) item, kind);
    }

    @Test
    public void itemStatsUnpackTheirFields() throws Exception {
        assertEquals("the sign bit is masked off", 47, itemStat(8, 5));
        assertEquals(300, itemStat(23, 1));
        assertEquals(300, itemStat(24, 3));
        assertEquals(20, itemStat(25, 3));
        assertEquals("agility 1 means -3", -3, itemStat(6, 9));
        assertEquals(30, itemStat(6, 5));
        assertEquals(10, itemStat(16, 9));
        assertEquals(6 + 4, itemStat(19, 7));
        assertEquals(0, itemStat(0, 5));
    }

    @Test
    public void levelUpsGrowStatsAndUnlockSpells() throws Exception {
        short[] stats = (short[]) stat("playerStats");
        byte[] unlocked = (byte[]) stat("unlocked");
        short[] needed = (short[]) stat("expNeeded");
        // Puts the stats back to their starting values, which the first level-up assertions depend
        // on.
        invoke(RpgCanvas.class, "resetState", new Class<?>[0]);
        // HP is forced low so the next check proves that levelUp refills it rather than keeping
        // it.
        stats[2] = 1;
        invoke(RpgCanvas.class, "levelUp", new Class<?>[] { byte.class }, (byte) 0);
        assertEquals(6, stats[0]);
        assertEquals(135, stats[1]);
        assertEquals("HP refilled", 135, stats[2]);
        assertEquals(125, stats[4]);
        // With integer division this is 20 + 2700 / 144 = 20 + 18 = 38.
        assertEquals(20 + 135 * 5 * 4 / (8 * 6 * 3), stats[5]);
        stats[10] = 10;
        stats[15] = 125;
        stats[11] = 110;
        invoke(RpgCanvas.class, "levelUp", new Class<?>[] { byte.class }, (byte) 1);
        assertEquals(11, stats[10]);
        // 33375 / 3168 is 10 after truncation, so the stat grows from 110 to 120.
        assertEquals("89 * 125 * 3 / (144 * 11 * 2)", 120, stats[11]);
        stats[0] = 20;
        invoke(RpgCanvas.class, "levelUp", new Class<?>[] { byte.class }, (byte) 0);
        assertEquals("capped at 20", 20, stats[0]);

        // checkLevelUps is an instance method, so it needs a canvas, but a constructed one would
        // start a second game.
        Object canvas = bareCanvas();
        stats[0] = 10;
        stats[30] = needed[12];
        stats[31] = 0;
        unlocked[2] = 0;
        assertEquals(1, levelUps(canvas));
        assertEquals("one level a call", 11, stats[0]);
        assertEquals("spell 2 at level 11", 1, unlocked[2]);
        assertEquals(1, levelUps(canvas));
        assertEquals(12, stats[0]);
        stats[30] = 0;
        stats[31] = needed[12];
        // After the value moves from stats[30] to stats[31], a single call reports two level-ups;
        // the following call, with nothing changed, reports none.
        assertEquals(2, levelUps(canvas));
        assertEquals(0, levelUps(canvas));
    }

    static int levelUps(Object canvas) throws Exception {
        // Casting to Number accepts whatever boxed integer type checkLevelUps returns.
        return ((Number) invoke(canvas, "checkLevelUps", new Class<?>[0])).intValue();
    }

    @Test
    public void loadingScreenLeavesForTheMapOnceALongLoadIsDone() throws Exception {
        Object canvas = bareCanvas();
        // An offscreen 240x320 image supplies a Graphics without needing a visible display.
        Graphics g = Image.createImage(240, 320).getGraphics();
        Field mode = RpgCanvas.class.getDeclaredField("screenMode");
        mode.setAccessible(true);
        mode.set(null, (byte) 14);
        Field ready = RpgCanvas.class.getDeclaredField("loadState");
        ready.setAccessible(true);
        // loadState is an instance field, so it is set on this canvas, while screenMode is static.
        ready.set(canvas, (byte) 0);
        // The level is read while 40 paints of the loading bar go by.
        for (int i = 0; i < 40; i++)
            invoke(canvas, "drawLoadingScreen", new Class<?>[] { Graphics.class }, g);
        // While loadState stays 0, even 40 paints leave the screen in loading mode.
        assertEquals(14, mode.getByte(null));
        ready.set(canvas, (byte) 1);
        invoke(canvas, "drawLoadingScreen", new Class<?>[] { Graphics.class }, g);
        // One paint after loadState becomes 1 is enough to switch the mode.
        assertEquals("the map", 1, mode.getByte(null));
    }

    @Test
    public void filterIndicesListsOwnedItemsOrTheWholeRange() throws Exception {
        byte[] counts = (byte[]) stat("itemCounts");
        // The live counts array is cleared so that counts left by other tests cannot add indexes.
        java.util.Arrays.fill(counts, (byte) 0);
        counts[3] = 2;
        counts[5] = 1;
        Class<?>[] types = { int.class, int.class, boolean.class };
        assertArrayEquals(bytes(3, 5), (byte[]) invoke(RpgCanvas.class, "filterIndices", types, 1, 8, false));
        // Both range ends are inclusive, and with true every index from 1 to 4 is listed whether
        // owned or not.
        assertArrayEquals(bytes(1, 2, 3, 4), (byte[]) invoke(RpgCanvas.class, "filterIndices", types, 1, 4, true));
        // A range with nothing owned yields an empty array, not null.
        assertArrayEquals(new byte[0], (byte[]) invoke(RpgCanvas.class, "filterIndices", types, 6, 8, false));
    }

    static String[] wrap(String text, int width, char separator) throws Exception {
        // Line widths are measured with the game's own font.
        return (String[]) invoke(RpgCanvas.class, "wrapText",
                new Class<?>[] { String.class, int.class, javax.microedition.lcdui.Font.class, char.class }, text, width,
                RpgCanvas.font, separator);
    }

    @Test
    public void wrapTextBreaksAtSeparatorsAndWidth() throws Exception {
        // Two separators in a row produce an empty line between them.
        assertArrayEquals(new String[] { "ab", "", "c" }, wrap("ab^^c", 200, '^'));
        int w = RpgCanvas.font.charWidth('中');
        // The width is exactly two glyphs, so five glyphs split as two, two and one.
        assertArrayEquals(new String[] { "中中", "中中", "中" }, wrap("中中中中中", w * 2, '^'));
        assertArrayEquals("a line holds one glyph at least", new String[] { "中", "中" }, wrap("中中", 1, '^'));
    }

    @Test
    public void walkFrameAlternatesTheSteppingFrames() throws Exception {
        // This first call runs before stepToggle is set here, so it sees whatever value the static
        // field already holds.
        assertEquals(4, RpgCanvas.walkFrame(4));
        RpgCanvas.stepToggle = true;
        assertEquals(1, RpgCanvas.walkFrame(1));
        // The same input gives 1 and then 8, so each call changes the state that picks the frame.
        assertEquals(8, RpgCanvas.walkFrame(1));
        assertEquals(7, RpgCanvas.walkFrame(7));
        assertEquals(11, RpgCanvas.walkFrame(7));
        // Frame 8 gives -1 on this call.
        assertEquals(-1, RpgCanvas.walkFrame(8));
    }

    @Test
    public void objectListDropsNullsAndGrows() {
        ObjectList list = new ObjectList();
        for (int i = 0; i < 12; i++)
            list.add(i == 3 ? null : Integer.valueOf(i));
        // The null add is skipped, so twelve calls store eleven items.
        assertEquals(11, list.size);
        Object[] items = new Object[12];
        items[11] = "kept";
        list.copyInto(items);
        // With the null skipped, every later item moves down one slot, so slot 3 holds 4.
        assertEquals(4, items[3]);
        assertEquals(11, items[10]);
        // Slots past size are left untouched by copyInto.
        assertEquals("kept", items[11]);
    }

    @Test
    public void readTextLinesDropsTheCharacterBeforeEachNewline() throws Exception {
        // Run in the game's class loader, which reads the game's resources.
        Class<?>[] types = { String.class, int.class };
        // Game.call runs the method in the game's class loader so that the resource path resolves
        // against the game's resources.
        String[] lines = (String[]) Game.call("readTextLines", types, "/yu.txt", 2);
        assertEquals(3, lines.length);
        assertEquals("运营公司^示例游戏^工作室^客服电话^000-00000000^客服邮箱^service@support.example", lines[2]);
        // A missing resource gives an empty array rather than null.
        assertEquals(0, ((String[]) Game.call("readTextLines", types, "/none.txt", 2)).length);
    }

    @Test
    public void frameRectanglesAreInclusiveAndOffset() throws Exception {
        GameData pack = new GameData(0, GameRulesTest.class.getResourceAsStream("/man.png"), 240, 320);
        // The pack read from the image holds 22 frames.
        assertEquals(22, pack.frameCount());
        // The person is 21x31, placed 6 right and 20 up: from (6,-20) to (26,10) at (0,0).
        assertTrue(pack.isInside(0, 0, 0, 6, -20, 26, 10));
        // Moving the right edge in by one pixel fails, so the inclusive bound 26 is required.
        assertFalse(pack.isInside(0, 0, 0, 6, -20, 25, 10));
        // Touching at the single corner point (26,10) already counts as overlap.
        assertTrue(pack.overlaps(0, 0, 0, 26, 10, 40, 40));
        assertFalse(pack.overlaps(0, 0, 0, 27, 10, 40, 40));
        // This rectangle ends at x 5, one pixel left of the figure's left edge at 6.
        assertFalse(pack.overlaps(0, 0, 0, -9, -9, 5, 40));
    }
}
