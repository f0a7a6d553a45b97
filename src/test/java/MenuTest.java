/*
 * Tests how the main menu is built: insertMenuItem adding an item to a menu row, and
 * buildContinueMenu listing the saved games that collectNlsIds finds in record stores. Menu rows
 * are byte arrays read from GameState's mainMenuTable.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The main menu: rows gaining items, and the list of saved games to continue. */
public class MenuTest {

    private static byte[][] table() {
        return (byte[][]) Game.get("mainMenuTable");
    }

    @Test
    public void mainMenuGainsContinueFirstAndMoreAfterTheGameItems() {
        // The row is cloned so that the shared table row stays as it was for the other tests.
        byte[] row = table()[0].clone();
        // Item 11 lands first among the items, right after the four leading bytes; 29 lands right
        // after 16 in the result.
        row = (byte[]) Game.call("insertMenuItem", row, 11, new int[] {-1});
        row = (byte[]) Game.call("insertMenuItem", row, 29, new int[] {11, 16, 27, 28, 6});
        assertArrayEquals(new byte[] {0, -1, 8, 0, 11, 16, 29, 5, 26, 12, 13, 7}, row);
    }

    @Test
    public void itemAlreadyInTheRowIsNotAddedAgain() {
        byte[] row = {0, -1, 3, 0, 11, 16, 29};
        // When the item is already present, the very same array comes back unchanged.
        assertSame(row, Game.call("insertMenuItem", row, 29, new int[] {11, 16}));
        assertArrayEquals(new byte[] {0, -1, 3, 0, 11, 16, 29}, row);
    }

    @Test
    public void continueListShowsEachSavedVariantAndMarksTheLastPlayed() throws Exception {
        Game.freshRecordStores();
        // Two empty stores stand for saved games of variants 3 and 7.
        RecordStore.openRecordStore("NLS3_con3", true).closeRecordStore();
        RecordStore.openRecordStore("NLS3_con7", true).closeRecordStore();
        GameState.savedModes = (int[]) Game.call("collectNlsIds");
        GameState.lastGameMode = 7;
        Game.call("buildContinueMenu");
        int rows = table().length;
        // Row 34 lists the two saved variants as menu items rows + 3 and rows + 7.
        assertArrayEquals(new byte[] {0, 4, 2, 1, (byte) (rows + 3), (byte) (rows + 7)}, table()[34]);
    }
}
