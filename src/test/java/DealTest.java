/*
 * Checks that dealing a new game, run step by step through Game's reflection helpers, puts every
 * card of the deck on the board exactly once in each variant, lays out Klondike's seven columns
 * with face-down cards under one face-up top, and folds one-suit Spider into suit zero. deal()
 * gathers the columns, the two stock piles and the foundation tops into one list that the tests
 * count and inspect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;

/** Dealing a new game: the steps startGame(false) runs, then the frames that land the cards. */
public class DealTest {

    /** Deals mode at difficulty as startGame(false) does and returns every card on the board. */
    private static List<Integer> deal(int mode, int difficulty) {
        // Fixed screen and card sizes give setupLayout the same input on every run.
        GameState.gameMode = mode;
        GameState.difficulty = difficulty;
        Game.set("screenWidth", 176);
        Game.set("screenHeight", 220);
        GameState.cardW = 20;
        GameState.cardH = 28;
        GameState.selectedRowHeight = 8;
        // The steps run in startGame(false)'s order; resetState gets false here, where
        // Game.newBoard passes true.
        Game.call("resetState", false);
        Game.call("releaseImages");
        Game.call("resetAnimations");
        Game.call("setupLayout");
        // Sized from columnCount and pileCapacity as they stand after setupLayout has run.
        GameState.tableau = new int[GameState.columnCount][GameState.pileCapacity];
        Game.call("initPiles");
        Game.call("setupFoundations", true);
        Game.call("setupStock", true);
        Game.call("setupFreeCells", true);
        Game.call("resetHand");
        Game.call("collectCards");
        // Cards still in flight only reach their places through animation frames, so they must
        // land before the board is read.
        Game.settle();
        List<Integer> cards = new ArrayList<Integer>();
        for (int[] column : GameState.tableau) {
            for (int card : column) {
                // Column entries carry flags above the low byte (0x200 marks a face-down card in
                // the Klondike test), so only the low byte is kept: suit in bits 4 and up, rank in
                // the low four bits.
                if (card != 0) cards.add(card & 0xff);
            }
        }
        // stockPiles is null in variants without a stock; otherwise counters[0] and counters[1]
        // say how many cards each of the two piles holds.
        for (int i = 0; GameState.stockPiles != null && i < 2; i++) {
            for (int j = 0; j < GameState.counters[i]; j++) cards.add(GameState.stockPiles[i][j]);
        }
        for (int card : GameState.foundationTops) {
            if (card != 0) cards.add(card);
        }
        return cards;
    }

    @Test
    public void everyVariantDealsAll52CardsOnce() {
        for (int mode = 0; mode < GameState.gameModeCount; mode++) {
            List<Integer> cards = deal(mode, 2);
            // A repeated card could still make 52 in all, but it would leave fewer than 52
            // distinct values.
            assertEquals("cards on the board in mode " + mode, 52, cards.size());
            assertEquals("distinct cards in mode " + mode, 52, new HashSet<Integer>(cards).size());
            for (int card : cards) {
                // Each card needs a rank from 1 to 13 and a suit from 0 to 3; for example, 0x2D is
                // rank 13 of suit 2.
                assertTrue("mode " + mode + " card " + Integer.toHexString(card),
                        (card & 15) >= 1 && (card & 15) <= 13 && card >> 4 <= 3);
            }
        }
    }

    @Test
    public void klondikeDealsSevenColumnsWithOnlyTheirTopCardsFaceUp() {
        deal(1, 2);
        for (int i = 0; i < 7; i++) {
            // Column i holds i + 1 cards; every row below the top (row < i) has the 0x200 bit set,
            // and the top row i does not.
            assertEquals("cards in column " + i, i + 1, GameState.tableauCounts[i]);
            for (int row = 0; row <= i; row++) {
                assertEquals("column " + i + " row " + row + " face down", row < i,
                        (GameState.tableau[i][row] & 0x200) != 0);
            }
        }
    }

    @Test
    public void oneSuitSpiderFoldsTheDeckIntoSuitZero() {
        // With difficulty 0 every suit is 0, so each card equals its rank and indexes perRank
        // directly; four copies of all 13 ranks make 52.
        List<Integer> cards = deal(2, 0);
        assertEquals(52, cards.size());
        int[] perRank = new int[14];
        for (int card : cards) {
            assertEquals("suit of " + Integer.toHexString(card), 0, card >> 4);
            perRank[card]++;
        }
        for (int rank = 1; rank <= 13; rank++) assertEquals("copies of rank " + rank, 4, perRank[rank]);
    }
}
