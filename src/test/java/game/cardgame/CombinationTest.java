package game.cardgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The rules of 跑得快 in Combination: codes are the suit (0 spades .. 3 diamonds) and the rank (3..13, 14 A, 15 2). */
public class CombinationTest {
    static Combination c(String cards) {
        Vector v = new Vector();
        for (String s : cards.split(" ")) {
            if (s.length() > 0) {
                v.addElement(s);
            }
        }
        return new Combination(v, true);
    }

    @Test
    public void validSetsAndTheirTypes() {
        String[][] types = {{"", "100"}, {"37", "0"}, {"07 27", "1"}, {"09 19 39", "2"}, {"05 15 25 35", "200"},
            {"03 13 04 24", "4"}, {"33 03 14 04 25 35", "4"}, {"33 04 15 26 17", "3"}, {"014 115 23 34 05", "3"},
            {"26 07 18 39 010 311", "3"}, {"08 18 28 313 013", "6"}, {"37 07 17 27 39", "6"},
            {"03 13 23 04 14 24", "7"}};
        for (String[] t : types) {
            Combination c = c(t[0]);
            assertTrue(t[0], c.hasType());
            assertEquals(t[0], Integer.parseInt(t[1]), c.type);
        }
        // A2345 ends on its 5, and the ranks folded to find it come back
        assertEquals(5, c("014 115 23 34 05").getLastCard().rank);
        assertEquals(14, ((Card) c("014 115 23 34 05").cards.firstElement()).rank);
        for (String s : new String[] {"07 38", "09 19 310", "09 19 29 310", "03 13 05 15", "03 15 27 39 011",
            "03 13 23 05 15 25"}) {
            assertFalse(s, c(s).hasType());
        }
    }

    @Test
    public void whichBeatsWhich() {
        String[][] wins = {{"34", "03"}, {"015", "014"}, {"38 28", "07 17"}, {"010 110 310", "09 19 29"},
            {"04 14 05 15", "03 13 04 24"}, {"34 05 16 27 18", "33 04 15 26 17"}, {"33 04 15 26 17", "014 115 23 34 05"},
            {"09 19 29 33 13", "08 18 28 014 114"}, {"06 16 26 36", "05 15 25 35"},
            // four of a rank beats any other type
            {"03 13 23 33", "015"}, {"03 13 23 33", "07 27"}, {"03 13 23 33", "26 07 18 39 010 311"}};
        for (String[] w : wins) {
            assertTrue(w[0] + " > " + w[1], c(w[0]).compareTo(c(w[1])) > 0);
            assertTrue(w[1] + " < " + w[0], c(w[1]).compareTo(c(w[0])) < 0);
        }
        // suits do not count, and other types or sizes do not compare
        String[][] none = {{"04", "34"}, {"07 17", "27 37"}, {"33 04 15 26 17", "08 18 28 313 013"},
            {"26 07 18 39 010 311", "34 05 16 27 18"}, {"07 17", "015"}};
        for (String[] n : none) {
            assertEquals(n[0] + " ~ " + n[1], 0, c(n[0]).compareTo(c(n[1])));
        }
    }

    @Test
    public void theFirstLeadMustHoldTheDiamondThree() {
        assertTrue(c("33").hasDiamondThree());
        assertTrue(c("04 15 33 26 17").hasDiamondThree());
        assertFalse(c("03 13 23").hasDiamondThree());
        assertFalse(c("34").hasDiamondThree());
        // the 3 of diamonds is the lowest card, so the client's sorted hand starts with it
        assertTrue(new Card("33").compareTo(new Card("23")) < 0);
        assertTrue(new Card("33").compareTo(new Card("14")) < 0);
    }
}
