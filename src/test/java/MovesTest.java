/*
 * Tests moving cards on boards made by Game.newBoard: canPlace's per-variant stacking rule, pickup
 * and drop with toggleDragState, undo through saveSnapshot and restoreSnapshot, and the hint list
 * that buildMoves fills as four-int entries. column() copies only a column's counted cards, so
 * arrays compare without trailing zeros.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Moving cards: the per-variant stacking rule, picking up and dropping, undo and the hint list.
 * canPlace takes the destination's top card (0 for an empty column) and then the moved card.
 */
public class MovesTest {

    private static int[] column(int i) {
        int[] cards = new int[GameState.tableauCounts[i]];
        System.arraycopy(GameState.tableau[i], 0, cards, 0, cards.length);
        return cards;
    }

    @Test
    public void freeCellBuildsDownInAlternateColours() {
        Game.newBoard(0, 1);
        // By the test's labels, suits 0 and 1 are black and suits 2 and 3 are red; the moved card
        // must be one rank lower and of the other colour.
        assertTrue("red 6 on black 7", Game.is("canPlace", 0x07, 0x26));
        assertTrue("black 6 on red 7", Game.is("canPlace", 0x37, 0x16));
        assertFalse("same colour", Game.is("canPlace", 0x07, 0x16));
        assertFalse("not one rank down", Game.is("canPlace", 0x07, 0x25));
        assertTrue("king to an empty column", Game.is("canPlace", 0, 0x2D));
        // At difficulty 1 an empty column takes a king (0x2D) but not a 5; difficulty 0 lifts that
        // limit.
        assertFalse("only a king fills a column past the easiest level", Game.is("canPlace", 0, 0x25));
        GameState.difficulty = 0;
        assertTrue("any card fills a column at the easiest level", Game.is("canPlace", 0, 0x25));
    }

    @Test
    public void spiderBuildsDownInAnySuit() {
        // In mode 2, suit is ignored and only the rank step counts, so an 8 on a 7 is refused.
        Game.newBoard(2, 2);
        assertTrue(Game.is("canPlace", 0x07, 0x16));
        assertTrue(Game.is("canPlace", 0x07, 0x26));
        assertFalse(Game.is("canPlace", 0x07, 0x18));
        assertTrue("any card fills an empty column", Game.is("canPlace", 0, 0x25));
    }

    @Test
    public void pickUpDropAndUndoRestoreTheBoard() {
        // Column 0 holds 0x05, 0x26, 0x15 and column 1 holds 0x07; the pickup takes 0x26 and 0x15,
        // leaving 0x05, and the drop puts them on the 7.
        Game.newBoard(1, 1, new int[] {0x05, 0x26, 0x15}, new int[] {0x07});
        Game.call("snapCursorDepth", 0);
        Game.call("toggleDragState");
        assertTrue(GameState.holding);
        assertArrayEquals(new int[] {0x05}, column(0));
        GameState.cursorPos = 1;
        Game.call("snapCursorDepth", 1);
        Game.call("toggleDragState");
        assertFalse(GameState.holding);
        assertArrayEquals(new int[] {0x07, 0x26, 0x15}, column(1));
        assertEquals(1, GameState.movesMade);
        // Undo puts both columns back, sets movesMade to 0, and rebuilds the hints: one move, {0,
        // 1, 1, 0}, the run from row 1 of column 0 onto column 1.
        Game.call("restoreSnapshot");
        assertArrayEquals(new int[] {0x05, 0x26, 0x15}, column(0));
        assertArrayEquals(new int[] {0x07}, column(1));
        assertEquals(0, GameState.movesMade);
        assertEquals("hints are those of the restored board", 1, GameState.hintMoveCount);
        assertArrayEquals(new int[] {0, 1, 1, 0}, GameState.hintMoves[0]);
        // With nothing saved, a second undo leaves movesMade at 0.
        Game.call("restoreSnapshot");
        assertEquals("nothing left to undo", 0, GameState.movesMade);
    }

    @Test
    public void undoKeepsTheLastNineStates() {
        // Twelve snapshots hold values 1 to 12 in one slot. Only the last nine (4 to 12) are kept,
        // so nine of the twelve undos succeed, walking back to 4 and taking movesMade from 0 to
        // -9.
        Game.newBoard(1, 1, new int[] {99});
        for (int i = 1; i <= 12; i++) {
            GameState.tableau[0][0] = i;
            Game.call("saveSnapshot");
        }
        GameState.tableau[0][0] = 99;
        for (int i = 0; i < 12; i++) Game.call("restoreSnapshot");
        assertEquals(-9, GameState.movesMade);
        assertEquals(4, GameState.tableau[0][0]);
    }

    @Test
    public void hintListHoldsEveryLegalMove() {
        // The columns hold 0x07, 0x26 and 0x15; the only legal moves are the red 6 onto the 7 and
        // the black 5 onto the red 6, and a 5 onto a 7 is refused.
        Game.newBoard(0, 1, new int[] {0x07}, new int[] {0x26}, new int[] {0x15});
        Game.call("buildMoves");
        assertEquals(2, GameState.hintMoveCount);
        assertArrayEquals(new int[] {1, 0, 0, 0}, GameState.hintMoves[0]);
        assertArrayEquals(new int[] {2, 0, 1, 0}, GameState.hintMoves[1]);
    }

    @Test
    public void freeCellRunLengthIsLimitedByEmptyCells() {
        // Column 0 holds black 9, red 8, black 7 and column 1 a red 10; with every cell empty,
        // moving the whole run from row 0 is the one hint.
        Game.newBoard(0, 1, new int[] {0x09, 0x28, 0x07}, new int[] {0x2A});
        Game.call("buildMoves");
        assertEquals(1, GameState.hintMoveCount);
        assertArrayEquals(new int[] {0, 0, 1, 0}, GameState.hintMoves[0]);
        // With one empty cell the three-card run is no longer offered, and no other move is, so
        // the list is empty.
        GameState.emptyCellCount = 1;
        Game.call("buildMoves");
        assertEquals("three cards need two free cells", 0, GameState.hintMoveCount);
    }
}
