import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs RPGMIDlet once per test JVM in MicroEmulator's Headless host and reads the game's state
 * through the MIDlet's class loader. Keys go in as the host sends them.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** With this roll every randomInt(n) for n up to 20 gives n - 1: no early encounter, every blow hits. */
    static final int HIGH = 232792559;

    static MIDlet midlet;
    static Class<?> canvas;
    static boolean sawSplashThenTitle;
    /** Every screenMode seen since the last clear, polled every few milliseconds. */
    static final java.util.Set<Integer> modesSeen = java.util.concurrent.ConcurrentHashMap.newKeySet();
    static final Dice dice = new Dice();

    /** A seeded Random whose rolls the test can fix: randomInt(n) is then roll % n. */
    static final class Dice extends Random {
        volatile int roll = -1;

        Dice() {
            super(7);
        }

        @Override
        public int nextInt() {
            return roll >= 0 ? roll * 2 : super.nextInt();
        }
    }

    static synchronized void start() throws Exception {
        if (midlet != null)
            return;
        Thread host = new Thread(() -> Headless.main(new String[] { "--rms", "memory", "RPGMIDlet" }));
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 30000;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null && System.currentTimeMillis() < end)
            Thread.sleep(5);
        canvas = Class.forName("RpgCanvas", true, midlet.getClass().getClassLoader());
        boolean splash = false;
        while (System.currentTimeMillis() < end) {
            int mode = num("screenMode");
            splash |= mode == 12;
            if (mode == 11) {
                sawSplashThenTitle = splash;
                break;
            }
            Thread.sleep(5);
        }
        set("random", dice);
        // Stands for the device font's width of a wide character (a 10-pixel glyph), which the game
        // measures at start and pages its dialogue by: the page counts the tests expect then hold
        // whatever fonts the machine has.
        set("charScale", (byte) (210 / 10));
        Thread poller = new Thread(() -> {
            try {
                while (true) {
                    modesSeen.add(num("screenMode"));
                    Thread.sleep(2);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        poller.setDaemon(true);
        poller.start();
    }

    static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of RpgCanvas, or an instance field of its running instance. */
    static Object get(String name) throws Exception {
        return field(canvas, name).get(instance());
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(canvas, name).set(instance(), value);
    }

    static Object instance() throws Exception {
        return field(canvas, "instance").get(null);
    }

    static short stat(int index) throws Exception {
        return ((short[]) get("playerStats"))[index];
    }

    static byte count(int item) throws Exception {
        return ((byte[]) get("itemCounts"))[item];
    }

    /** The current stage's TileMap. */
    static Object stage() throws Exception {
        return ((Object[]) get("stages"))[num("currentStage")];
    }

    static Object stageField(String name) throws Exception {
        Object stage = stage();
        return field(stage.getClass(), name).get(stage);
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = canvas.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(instance(), args);
    }

    /** Waits until the game thread is idle, sends one key and waits until it was handled. */
    static void press(int code) throws Exception {
        idle();
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        // The host hands keys on from its own event thread.
        waitFor("key " + code + " taken", () -> num("lastKey") != -1000 || busy());
        idle();
    }

    static void press(int code, int times) throws Exception {
        for (int i = 0; i < times; i++)
            press(code);
    }

    static void idle() throws Exception {
        // While levelReady is set, the game thread makes passes of its own that drop a key.
        waitFor("game thread idle", () -> num("lastKey") == -1000 && !busy() && !(Boolean) get("levelReady"));
    }

    /** True while the game thread is inside handleInput, even for an idle pass. */
    static boolean busy() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getMethodName().equals("handleInput") && frame.getClassName().equals("RpgCanvas"))
                    return true;
        return false;
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (" + state() + ")");
            Thread.sleep(10);
        }
    }

    static String state() throws Exception {
        StringBuilder b = new StringBuilder();
        for (String name : new String[] { "screenMode", "screenState", "scriptIndex", "scriptStep", "chapter",
                "currentStage", "playerCol", "playerRow", "lastKey", "levelReady", "battleState" })
            b.append(name).append('=').append(get(name)).append(' ');
        return b.toString();
    }

    static void waitMode(int mode) throws Exception {
        waitFor("screenMode " + mode, () -> num("screenMode") == mode);
    }

    /** Waits until no script runs and the map takes keys. */
    static void free() throws Exception {
        waitFor("free walking", () -> num("screenMode") == 1 && num("screenState") == 0 && num("scriptIndex") < 0
                && num("flashPhase") <= 0);
        idle();
    }

    static int col() throws Exception {
        return num("playerCol");
    }

    static int row() throws Exception {
        return num("playerRow");
    }
}
