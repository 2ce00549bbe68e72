/*
 * Exercises the 锄大地 rules in HandRules on hands built from space-separated codes: which sets are
 * legal plays, which play beats another of the same size, and the diamond-three check and the
 * sort.
 */
package game.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The rules of 锄大地 in HandRules: codes are the suit (0 spades .. 3 diamonds) and the rank (3..13, 14 A, 15 2). */
public class HandRulesTest {
    static final HandRules RULES = HandRules.getInstance();

    static Vector v(String cards) {
        Vector v = new Vector();
        for (String c : cards.split(" ")) {
            // Empty pieces are skipped, so "" yields an empty Vector, which validSets expects the
            // rules to accept.
            if (c.length() > 0) {
                v.addElement(new PokerCard(c));
            }
        }
        return v;
    }

    static boolean beats(String a, String b) {
        return RULES.beats(v(a), v(b));
    }

    @Test
    public void validSets() {
        // Legal here: nothing, a single, pair, triple, four of a kind, and five-card straights
        // (A-2-3-4-5 and 2-3-4-5-6 count), flushes, full houses, four with one and straight
        // flushes.
        String[] valid = {"", "37", "07 27", "09 19 39", "05 15 25 35", "33 04 15 26 17", "014 115 23 34 05",
            "115 03 14 25 36", "210 011 112 313 014", "03 06 09 011 015", "08 18 28 313 013", "37 07 17 27 39",
            "13 14 15 16 17"};
        // Refused: an unmatched pair or triple, four cards that are not one rank, the run
        // J-Q-K-A-2, five unrelated cards, six in a row and two adjacent singles.
        String[] invalid = {"07 38", "09 19 310", "05 15 25 36", "011 112 213 314 015", "03 15 27 39 011",
            "03 04 05 06 07 08", "03 04"};
        for (String s : valid) {
            assertTrue(s, RULES.isValid(v(s)));
        }
        for (String s : invalid) {
            assertFalse(s, RULES.isValid(v(s)));
        }
    }

    @Test
    public void whichBeatsWhich() {
        // Equal ranks go by suit with the spade code 0 highest, rank outranks suit, and among
        // straights A-2-3-4-5 ranks above 2-3-4-5-6, which ranks above 3-4-5-6-7.
        String[][] wins = {
            {"03", "33"}, {"34", "03"}, {"015", "014"}, {"07 37", "17 27"}, {"38 28", "07 17"}, {"010 110 310", "09 19 29"},
            // straight < flush < full house < four with one < straight flush
            {"33 04 15 26 17", "115 03 14 25 36"}, {"115 03 14 25 36", "014 115 23 34 05"}, {"210 011 112 313 014", "29 010 111 212 313"},
            {"06 08 011 012 03", "33 04 15 26 17"}, {"08 18 28 313 013", "06 08 011 012 03"},
            {"09 19 29 33 13", "08 18 28 014 114"}, {"37 07 17 27 39", "08 18 28 313 013"},
            {"13 14 15 16 17", "37 07 17 27 39"}, {"13 14 15 16 17", "33 04 15 26 17"}, {"38 39 310 311 312", "13 14 15 16 17"},
        };
        for (String[] w : wins) {
            assertTrue(w[0] + " > " + w[1], beats(w[0], w[1]));
            assertFalse(w[1] + " > " + w[0], beats(w[1], w[0]));
        }
        // only plays of the same size compare
        assertFalse(beats("015", "03 13"));
        assertFalse(beats("015 115", "03"));
    }

    @Test
    public void theFirstLeadMustHoldTheDiamondThree() {
        assertTrue(RULES.containsDiamondThree(v("33")));
        assertTrue(RULES.containsDiamondThree(v("04 15 33 26 17")));
        assertFalse(RULES.containsDiamondThree(v("03 13 23")));
        assertFalse(RULES.containsDiamondThree(v("34")));
        // the 3 of diamonds is the lowest card, so it sorts first in a hand
        Vector hand = v("03 115 33 23");
        RULES.sortCards(hand);
        assertEquals("33", ((PokerCard) hand.firstElement()).getText());
    }
}
