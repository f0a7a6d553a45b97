/*
 * Test helper that reaches GameState's private static methods and fields through reflection.
 * newBoard builds a chosen board by running a new game's setup steps, settle steps animation
 * frames until cards land, and freshRecordStores swaps MicroEmulator's record storage for an
 * in-memory one. Tests set up a board or set fields first, then call GameState methods by name and
 * check its static state afterwards.
 */
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/** Reaches GameState's private static members by name; the one helper the tests share. */
final class Game {
    private Game() {
    }

    /** Calls the static method of that name taking args.length arguments. */
    static Object call(String name, Object... args) {
        // Methods are matched by name and argument count only, so two overloads with the same
        // count could not be told apart; boxed arguments are unboxed by invoke to fit primitive
        // parameters.
        for (Method m : GameState.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    // The method's own exception is unwrapped so that runtime exceptions and
                    // errors, assertion failures included, reach the test as thrown; checked ones
                    // are wrapped in RuntimeException.
                    Throwable t = e.getCause();
                    if (t instanceof RuntimeException) throw (RuntimeException) t;
                    if (t instanceof Error) throw (Error) t;
                    throw new RuntimeException(t);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("GameState has no method " + name + " with " + args.length + " arguments");
    }

    static boolean is(String name, Object... args) {
        // The result is unboxed, so the named method must return boolean.
        return (Boolean) call(name, args);
    }

    static Object get(String field) {
        try {
            // The receiver is null because every field reached this way is static.
            return field(field).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String field, Object value) {
        try {
            field(field).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) {
        try {
            Field f = GameState.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError("GameState has no field " + name);
        }
    }

    /**
     * Lays out a board for mode and difficulty the way a new game does, with the given columns
     * (bottom card first) in place of a shuffled deal; stock, waste, cells and foundations empty.
     */
    static void newBoard(int mode, int difficulty, int[]... columns) {
        GameState.gameMode = mode;
        GameState.difficulty = difficulty;
        set("screenWidth", 176);
        set("screenHeight", 220);
        GameState.cardW = 20;
        GameState.cardH = 28;
        GameState.selectedRowHeight = 8;
        // resetState gets true here, where DealTest.deal passes false.
        call("resetState", true);
        call("releaseImages");
        call("resetAnimations");
        call("setupLayout");
        GameState.tableau = new int[GameState.columnCount][GameState.pileCapacity];
        // Each given array is copied into column i from row 0, bottom card first; columns beyond
        // those given stay all zero, that is empty.
        for (int i = 0; i < columns.length; i++) {
            System.arraycopy(columns[i], 0, GameState.tableau[i], 0, columns[i].length);
        }
        // Fresh count arrays are allocated before countCards and countFaceDown run over each
        // column's copied cards.
        GameState.tableauCounts = new int[GameState.columnCount];
        GameState.bottomLimit = new int[GameState.columnCount];
        for (int i = 0; i < GameState.columnCount; i++) {
            call("countCards", i);
            call("countFaceDown", i);
        }
        // deckIndex is 0 while setupFoundations runs and 52, the deck's size, before setupStock,
        // so setupStock finds no cards left to deal.
        GameState.deckOrder = new int[52];
        GameState.deckIndex = 0;
        call("setupFoundations", true);
        GameState.deckIndex = 52;
        call("setupStock", true);
        call("setupFreeCells", true);
        call("resetHand");
        // The deck is dropped and the cursor put on column 0 at depth 0, so every test starts from
        // the same cursor.
        GameState.deckOrder = null;
        GameState.cursorPos = 0;
        GameState.cursorDepth = 0;
    }

    /** Runs animation frames until every queued card has landed. */
    static void settle() {
        // More than 1000 frames fails the test instead of looping forever.
        for (int i = 0; GameState.activeAnimCount > 0; i++) {
            if (i > 1000) throw new AssertionError("animations never end");
            call("updateAnimations");
        }
    }

    /** Gives RecordStore an empty in-memory store manager, as MicroEmulator would. */
    static void freshRecordStores() {
        // The proxy answers getRecordStoreManager with the memory store and returns null from
        // every other MicroEmulator method.
        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Game.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) ->
                        method.getName().equals("getRecordStoreManager") ? stores : null));
    }
}
