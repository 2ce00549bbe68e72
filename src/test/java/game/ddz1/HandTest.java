/*
 * Checks game.ddz1.Hand only through its results. kind() builds a hand from space-separated codes
 * and asserts three things: its kind number, that isValid() agrees with a non-negative kind, and
 * the rank of getTopCard(). cmp() reduces compareTo of two hands to -1, 0 or 1. Together the tests
 * fix the kind numbers the code assigns (-1 for no kind, 100 for the empty set, 200 for four of a
 * kind, 400 for the two jokers) and which pairs of sets are ordered or incomparable.
 */
package game.ddz1;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** ddz1.Hand: the kind of each set of cards the code names, and which set beats which. */
public class HandTest {
    /** A hand from wire codes separated by spaces, in any order. */
    static Hand hand(String codes) {
        Vector v = new Vector();
        for (String c : codes.split(" ")) {
            // Splitting "" on a space gives one empty piece, and doubled spaces give more;
            // skipping them makes "" an empty hand rather than a hand holding one empty code.
            if (c.length() > 0) {
                v.addElement(c);
            }
        }
        return new Hand(v, true);
    }

    /** The kind, and the rank of the card the set is compared by (a joker's rank is 0 or 1). */
    static void kind(int kind, int top, String codes) {
        Hand h = hand(codes);
        assertEquals(codes, kind, h.kind);
        // A kind of -1 must be invalid, and every other kind must be valid, including 100 for the
        // empty set.
        assertEquals(codes, kind >= 0, h.isValid());
        // A top of -1 skips the rank check, for sets that have no kind or no cards.
        if (top >= 0) {
            assertEquals(codes, top, h.getTopCard().rank);
        }
    }

    @Test
    public void eachKindIsRecognisedWithItsTopCard() {
        kind(100, -1, "");
        kind(0, 9, "29");
        kind(0, 1, "41");
        kind(1, 13, "013 113");
        kind(400, 1, "41 40");
        kind(2, 7, "07 17 27");
        kind(200, 8, "08 18 28 38");
        // The top card is the rank the triple shares, not the highest card: 9 here although the
        // single is 15, and 5 rather than 4 in the next line.
        kind(3, 9, "09 19 315 29");
        kind(3, 5, "34 05 15 25");
        kind(4, 11, "011 111 211 06 16");
        // Code order does not matter: a triple with a pair is kind 4, top 11, whether the triple
        // comes first or last.
        kind(4, 11, "06 16 011 111 211");
        kind(5, 7, "33 04 05 16 07");
        // A run of twelve singles from 3 to 14 is still kind 5, compared by its highest rank, 14.
        kind(5, 14, "010 011 012 013 014 09 08 07 06 05 04 03");
        kind(6, 5, "03 13 04 14 05 25");
        kind(7, 9, "08 18 28 09 19 29");
        kind(9, 10, "010 110 210 310 03 15");
        // Four 3s with both jokers are kind 9, not four of a kind plus the kind-400 pair.
        kind(9, 3, "03 13 23 33 40 41");
        kind(10, 9, "03 13 05 15 09 19 29 39");
        kind(10, 4, "04 14 24 34 08 18 012 112");
        kind(8, 4, "03 13 23 04 14 24 07 09");
        kind(8, 5, "03 13 23 04 14 24 05 15 25 06 07 08");
        kind(8, 4, "03 13 23 04 14 24 07 17 09 19");
    }

    @Test
    public void setsOfNoKindAreRefused() {
        for (String codes : new String[] {"03 04", "40 03", "03 13 23 04 05", "03 04 05 06", "012 013 014 015 03",
            "011 012 013 014 015", "013 014 015 40 41", "03 13 04 14", "03 13 04 14 06 16", "014 114 015 115 03 13",
            "03 13 23 05 15 25", "013 113 213 014 114 214 015 115 215", "03 13 23 33 05", "03 13 23 33 05 15 07",
            "03 13 23 04 14 24 07 17 09", "03 13 23 05 15 25 07 08", "03 13 23 04 14 24 07 17 08"}) {
            // Each set above must come out as kind -1 and invalid.
            kind(-1, -1, codes);
        }
    }

    static int cmp(String a, String b) {
        // Taking the sign lets the assertions ignore how large the difference is.
        return Integer.signum(hand(a).compareTo(hand(b)));
    }

    @Test
    public void aHigherSetOfTheSameKindAndSizeBeatsTheLastOne() {
        assertEquals(1, cmp("04", "03"));
        assertEquals(-1, cmp("03", "04"));
        assertEquals(0, cmp("03", "13"));
        assertEquals(1, cmp("015", "014"));
        assertEquals(1, cmp("40", "015"));
        assertEquals(1, cmp("41", "40"));
        assertEquals(1, cmp("05 15", "04 14"));
        assertEquals(1, cmp("08 18 28", "07 17 27"));
        assertEquals(1, cmp("06 16 26 03", "05 15 25 014"));
        assertEquals(1, cmp("06 16 26 03 13", "05 15 25 014 114"));
        assertEquals(1, cmp("04 05 06 07 08", "03 04 05 06 07"));
        // Runs of different lengths compare as 0, so neither beats the other; sets of different
        // kinds without a bomb do the same below, in both orders.
        assertEquals(0, cmp("04 05 06 07 08 09", "03 04 05 06 07"));
        assertEquals(1, cmp("04 14 05 15 06 16", "03 13 04 14 05 15"));
        assertEquals(1, cmp("05 15 25 06 16 26", "03 13 23 04 14 24"));
        assertEquals(1, cmp("05 15 25 06 16 26 03 04", "03 13 23 04 14 24 014 015"));
        assertEquals(1, cmp("09 19 29 39 03 13 04 14", "08 18 28 38 014 114 015 115"));
        assertEquals(1, cmp("05 15 25 35 03 04", "04 14 24 34 014 015"));
        assertEquals(0, cmp("05 15", "03 04 05 06 07"));
        assertEquals(0, cmp("03 04 05 06 07", "05 15"));
        assertEquals(0, cmp("014 114 214 03 13", "03 04 05 06 07"));
        // two passes
        assertEquals(0, cmp("", ""));
        // Two empty game.doudizhu.Hand objects also compare equal, through compareHands.
        assertEquals(0, new game.doudizhu.Hand(new Vector(), true).compareHands(new game.doudizhu.Hand(new Vector(), true)));
    }

    @Test
    public void bombsBeatOtherKindsAndTheRocketBeatsAll() {
        // Four of a kind beats a pair, a long run and a triple with a single, and a higher four
        // beats a lower one.
        assertEquals(1, cmp("03 13 23 33", "015 115"));
        assertEquals(1, cmp("03 13 23 33", "03 04 05 06 07 08 09 010"));
        assertEquals(-1, cmp("015 115 215 014", "03 13 23 33"));
        assertEquals(1, cmp("04 14 24 34", "03 13 23 33"));
        assertEquals(-1, cmp("03 13 23 33", "04 14 24 34"));
        // The two jokers beat four 15s and a single 3, and lose to nothing.
        assertEquals(1, cmp("40 41", "015 115 215 315"));
        assertEquals(-1, cmp("015 115 215 315", "40 41"));
        assertEquals(1, cmp("40 41", "03"));
        assertEquals(-1, cmp("015 115", "40 41"));
        // An invalid set (03 04 is kind -1) compares as 0 with a valid one, in either order.
        assertEquals(0, cmp("03 04", "03"));
        assertEquals(0, cmp("03", "03 04"));
    }
}
