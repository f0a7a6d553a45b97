/*
 * Tests that game options, per-variant best records and a saved game survive being written to
 * record stores and read back. Each test empties the stores first, sets the game's static state,
 * saves it through Game.call, then overwrites that state and loads it again. The values that come
 * back are compared with what was saved. loadState and saveState take a byte that picks what is
 * stored: 0 for options, 1 for records and 3 for the saved game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Options, records and the saved game, written to record stores and read back. */
public class StorageTest {

    @Before
    public void emptyStores() {
        // Each test starts from fresh record stores, so data saved by one test cannot show up in
        // another.
        Game.freshRecordStores();
        GameState.vibrationAvailable = true;
    }

    @Test
    public void firstStartSavesDefaultOptions() {
        // The stores are empty here, so loading must fall back to default options and create the
        // options store.
        Game.call("loadState", (byte) 0);
        assertEquals(Midlet.defaultVolume, GameState.volume);
        assertTrue(GameState.vibrationOn);
        assertTrue(GameScreen.recordStoreExists("NLS3_opt"));
    }

    @Test
    public void optionsReadBackAsSaved() {
        Game.call("loadState", (byte) 0);
        GameState.volume = 30;
        GameState.vibrationOn = false;
        GameState.framedLayout = true;
        GameState.musicEnabled = true;
        GameState.cardBackIndex = 2;
        GameState.faceSetIndex = 1;
        GameState.backgroundIndex = 3;
        GameState.lastGameMode = 7;
        GameState.modeParams[11] = 5;
        Game.call("saveState", (byte) 0);
        // Each field is set to a value other than the saved one, so an assertion can pass only if
        // loading assigns it from the store. modeParams is set to null, so loading must also
        // allocate that array again.
        GameState.volume = 0;
        GameState.vibrationOn = true;
        GameState.framedLayout = false;
        GameState.musicEnabled = false;
        GameState.cardBackIndex = 0;
        GameState.faceSetIndex = 0;
        GameState.backgroundIndex = 0;
        GameState.lastGameMode = 0;
        GameState.modeParams = null;
        Game.call("loadState", (byte) 0);
        assertEquals(30, GameState.volume);
        assertFalse(GameState.vibrationOn);
        assertTrue(GameState.framedLayout);
        assertTrue(GameState.musicEnabled);
        assertEquals(2, GameState.cardBackIndex);
        assertEquals(1, GameState.faceSetIndex);
        assertEquals(3, GameState.backgroundIndex);
        assertEquals(7, GameState.lastGameMode);
        assertEquals(5, GameState.modeParams[11]);
    }

    @Test
    public void betterScoreBecomesTheVariantsRecord() {
        Game.call("allocSlotArrays");
        Game.call("loadState", (byte) 1);
        // Slot 4 is the variant whose record is written and then checked.
        GameScreen.selectedIndex = 4;
        GameState.levelScore = 9500;
        GameState.elapsedMillis = 123456L;
        GameState.movesMade = 77;
        assertTrue(Game.is("recordScore"));
        // 9000 with only 1 move still loses to 9500 with 77 moves, so the record is decided by
        // score, not by moves.
        GameState.levelScore = 9000;
        GameState.movesMade = 1;
        assertFalse("a lower score keeps the record", Game.is("recordScore"));
        // The slot arrays are allocated again and reloaded, so the checks below read what was
        // stored rather than what is still held in memory.
        Game.call("allocSlotArrays");
        Game.call("loadState", (byte) 1);
        assertEquals(9500, GameState.slotScores[4]);
        assertEquals(123456L, GameState.slotTimesMs[4]);
        assertEquals(77, GameState.slotMoves[4]);
    }

    @Test
    public void savedGameComesBackOnContinue() {
        Game.call("loadState", (byte) 0);
        Game.newBoard(1, 1, new int[] {0x205, 0x26}, new int[] {0x07});
        GameState.stockPiles[0][0] = 0x3C;
        GameState.stockPiles[1][0] = 0x12;
        GameState.counters[0] = 1;
        GameState.counters[1] = 1;
        GameState.cellStates[0] = 0x12;
        GameState.foundationTops[2] = 0x21;
        GameState.elapsedMillis = 61000L;
        GameState.cursorPos = 1;
        GameState.hintsLeft = 3;
        GameScreen.selectedIndex = 1;
        GameScreen.subIndex = 1;
        Game.call("saveState", (byte) 3);
        // Keeps a reference to the saved board's columns, to compare with the board read back
        // after the reload.
        int[][] tableau = GameState.tableau;
        Game.newBoard(1, 1);
        // Options are loaded before the saved game, as on a normal start.
        Game.call("loadState", (byte) 0);
        Game.call("loadState", (byte) 3);
        for (int i = 0; i < GameState.columnCount; i++) {
            assertArrayEquals("column " + i, tableau[i], GameState.tableau[i]);
        }
        assertEquals(0x3C, GameState.stockPiles[0][0]);
        assertArrayEquals(new int[] {1, 1}, GameState.counters);
        assertEquals(0x12, GameState.stockPiles[1][0]);
        assertArrayEquals(new int[] {0x12, 0, 0}, GameState.cellStates);
        assertArrayEquals(new int[] {0, 0, 0x21, 0}, GameState.foundationTops);
        assertEquals(61000L, GameState.elapsedMillis);
        assertEquals(1, GameState.cursorPos);
        assertEquals(3, GameState.hintsLeft);
        // Both values come back as 1, the type and difficulty the saved board was built with.
        assertEquals(1, Game.get("savedGameType"));
        assertEquals(1, Game.get("savedDifficulty"));
    }
}
