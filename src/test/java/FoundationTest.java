/*
 * Tests the foundations on boards built by Game.newBoard. It covers isValidCard's next-rank rule,
 * whose second argument bounds how far above the lowest foundation a card may go. It also covers
 * tryPlaceCard's auto-play, which moves one card per call and lands it through animation frames,
 * and Spider's removal of a complete king-to-ace run. The last tests cover checkComplete's win
 * test. Cards are written as suit times 16 plus rank.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Foundations: the rule for the next card, auto-play onto them and the win check. */
public class FoundationTest {

    @Test
    public void foundationTakesOnlyTheNextRankOfItsSuit() {
        Game.newBoard(0, 0);
        // Only suit 3 has started, with its 4 (0x34), so 0x35 is the one card that can follow.
        GameState.foundationTops = new int[] {0, 0, 0, 0x34};
        assertTrue(Game.is("isValidCard", 0x35, 4));
        assertFalse("skips a rank", Game.is("isValidCard", 0x36, 15));
        assertFalse("other suit's foundation is empty", Game.is("isValidCard", 0x25, 15));
        assertFalse("empty slot", Game.is("isValidCard", 0, 15));
        // The same 5 of suit 3 is refused when the bound is 2, because the other three foundations
        // are still at rank 0.
        assertFalse("more than two above the lowest foundation", Game.is("isValidCard", 0x35, 2));
    }

    @Test
    public void autoPlaySendsOneFreeCellCardPerStepToItsFoundation() {
        // Column 0 holds a 5 of suit 0 and column 1 an ace of suit 1; free cell 2 gets the ace of
        // suit 2, leaving three of the four cells counted empty.
        Game.newBoard(0, 0, new int[] {0x05}, new int[] {0x11});
        GameState.cellStates[2] = 0x21;
        GameState.emptyCellCount = 3;
        // A single call moves only the free-cell ace: the cell and the empty count change at once,
        // the tableau ace stays, and the foundation is checked only after settle lands the card.
        Game.call("tryPlaceCard");
        assertEquals(0, GameState.cellStates[2]);
        assertEquals("empty free cells", 4, GameState.emptyCellCount);
        assertEquals("the tableau ace waits for the next step", 0x11, GameState.tableau[1][0]);
        Game.settle();
        assertEquals(0x21, GameState.foundationTops[2]);
        // The second call takes the tableau ace that waited.
        Game.call("tryPlaceCard");
        Game.settle();
        assertEquals(0, GameState.tableauCounts[1]);
        assertEquals(0x11, GameState.foundationTops[1]);
    }

    @Test
    public void autoPlayWaitsWhileCardsAreHeld() {
        Game.newBoard(0, 0, new int[] {0x01});
        // While cards are held, tryPlaceCard leaves the ace where it is and starts no animation.
        GameState.holding = true;
        Game.call("tryPlaceCard");
        assertEquals(1, GameState.tableauCounts[0]);
        assertEquals(0, GameState.activeAnimCount);
    }

    @Test
    public void autoPlayFromTheWasteShowsTheNextWasteCard() {
        // In mode 1 the waste is stockPiles[1], counted by counters[1], and cellStates[0] shows
        // its top card, here the ace at index 1. Once that ace goes up, the 5 below it is shown
        // and the count drops from 2 to 1.
        Game.newBoard(1, 0);
        GameState.stockPiles[1][0] = 0x05;
        GameState.stockPiles[1][1] = 0x01;
        GameState.counters[1] = 2;
        GameState.cellStates[0] = 0x01;
        Game.call("tryPlaceCard");
        Game.settle();
        assertEquals(0x01, GameState.foundationTops[0]);
        assertEquals(0x05, GameState.cellStates[0]);
        assertEquals(1, GameState.counters[1]);
    }

    /**
     * Builds one column: the given cards first, then king down to ace of the suit; run(1) alone
     * gives 0x1D, 0x1C ... 0x11, thirteen cards.
     */
    private static int[] run(int suit, int... below) {
        int[] column = new int[below.length + 13];
        System.arraycopy(below, 0, column, 0, below.length);
        // The index below.length + 13 - rank puts rank 13 at below.length and rank 1 in the last
        // slot.
        for (int rank = 13; rank >= 1; rank--) column[below.length + 13 - rank] = (suit << 4) + rank;
        return column;
    }

    @Test
    public void spiderSendsOffAFullKingToAceRun() {
        Game.newBoard(2, 2, run(1));
        Game.call("tryPlaceCard");
        Game.settle();
        assertEquals(0, GameState.tableauCounts[0]);
        assertEquals(13, GameState.foundationTops[0] & 15);
    }

    @Test
    public void spiderSendsOffAFullRunLyingOnFaceUpCardsOfItsSuit() {
        // A dealt king can land on a face-up 3, 2 of the same suit; the run built on it is complete.
        Game.newBoard(2, 2, run(1, 0x13, 0x12));
        Game.call("tryPlaceCard");
        Game.settle();
        // The run leaves while the face-up 3 and 2 beneath it stay, and foundationTops[0] records
        // a king.
        assertArrayEquals(new int[] {0x13, 0x12, 0}, new int[] {GameState.tableau[0][0], GameState.tableau[0][1],
                GameState.tableau[0][2]});
        assertEquals(13, GameState.foundationTops[0] & 15);
    }

    @Test
    public void spiderKeepsABrokenColumnThatHasThirteenCardsInPairs() {
        // King to 6, a 5 of another suit, then 6 to ace: the scan must stop at the 5.
        int[] column = new int[15];
        // Cards 0x1D down to 0x16 are suit 1 from king to 6; then comes 0x05 of suit 0; then 0x16
        // down to 0x11 runs 6 to ace of suit 1, fifteen cards in all.
        for (int i = 0; i < 8; i++) column[i] = 0x1D - i;
        column[8] = 0x05;
        for (int i = 0; i < 6; i++) column[9 + i] = 0x16 - i;
        Game.newBoard(2, 2, column);
        Game.call("tryPlaceCard");
        Game.settle();
        // All fifteen cards stay in the column and no foundation is filled.
        assertEquals(15, GameState.tableauCounts[0]);
        assertEquals(0, GameState.foundationTops[0]);
    }

    @Test
    public void gameIsWonWhenEveryFoundationHoldsItsKing() {
        Game.newBoard(0, 0);
        // Suit 2 holds only its queen (0x2C), so the game is not won until that slot becomes 0x2D.
        GameState.foundationTops = new int[] {0x0D, 0x1D, 0x2C, 0x3D};
        Game.call("checkComplete");
        assertFalse(GameState.levelComplete);
        GameState.foundationTops[2] = 0x2D;
        Game.call("checkComplete");
        assertTrue(GameState.levelComplete);
    }

    @Test
    public void positionalVariantIsWonOnlyOnceTheStockIsEmptyToo() {
        // In mode 5, full foundations are not enough: counters[0] must also reach 0.
        Game.newBoard(5, 0);
        GameState.counters[0] = 1;
        Game.call("checkComplete");
        assertFalse(GameState.levelComplete);
        GameState.counters[0] = 0;
        Game.call("checkComplete");
        assertTrue(GameState.levelComplete);
    }
}
