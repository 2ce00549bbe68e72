package game.ddz1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import game.tractor.CardTable;
import game.tractor.TractorPlay;
import support.Phone;

/** game.tractor.TractorPlay (of the twin screen nothing creates): how a play of cards is taken apart. */
public class TractorPlayTest {
    static CardTable table;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        table = new CardTable();
    }

    /** A play from codes in the order of a sorted hand, with the trump suit and the level. */
    static TractorPlay play(int trump, int level, String codes) {
        table.trumpSuit = trump;
        table.dealerSite = 0;
        table.levels[0] = level;
        Vector v = new Vector();
        for (String c : codes.split(" ")) {
            v.addElement(c);
        }
        return new TractorPlay(v, true, table);
    }

    /** Suit of the play, pairs, run lengths, loose pairs and singles as toString counts them. */
    static void shape(TractorPlay p, int suit, int pairs, int[] runs, int loosePairs, int singles) {
        assertEquals(suit, p.getPlaySuit());
        assertEquals(pairs, p.pairCount);
        assertArrayEquals(runs, p.getGroupSizes());
        assertTrue(p.toString(), p.toString().endsWith("pair size:" + loosePairs + "\nsingle size:" + singles));
    }

    @Test
    public void playsAreTakenApartIntoRunsPairsAndSingles() {
        shape(play(0, 2, "13 13"), 1, 1, new int[0], 1, 0);
        assertTrue(play(0, 2, "13 13").isSingleGroup());
        shape(play(0, 2, "13 14 19"), 1, 0, new int[0], 0, 3);
        assertFalse(play(0, 2, "13 14").isSingleGroup());
        assertEquals("19", play(0, 2, "13 14 19").getLastCard().getCode());
        shape(play(0, 2, "13 13 14 14"), 1, 2, new int[] {2}, 0, 0);
        assertTrue(play(0, 2, "13 13 14 14").isSingleGroup());
        shape(play(0, 2, "13 13 14 14 16 16 18"), 1, 3, new int[] {2}, 1, 1);
        assertEquals("16", play(0, 2, "13 13 14 14 16 16 18").getFirstPair().getCode());
        assertEquals("18", play(0, 2, "13 13 14 14 16 16 18").getFirstSingle().getCode());
        shape(play(0, 2, "13 13 14 14 17 17 18 18 19 19"), 1, 5, new int[] {3, 2}, 0, 0);
        // the level rank is left out of a run: at level 7 a pair of 8s follows a pair of 6s
        shape(play(0, 7, "16 16 18 18"), 1, 2, new int[] {2}, 0, 0);
        shape(play(0, 2, "16 16 18 18"), 1, 2, new int[0], 2, 0);
        // trumps: the trump suit, the level cards and the jokers, in that order of rank
        shape(play(0, 2, "014 014 12 12 02 02 40 40 41 41"), 4, 5, new int[] {5}, 0, 0);
        shape(play(0, 2, "12 12 22 22"), 4, 2, new int[0], 2, 0);
        shape(play(4, 2, "12 12 22 22 40"), 4, 2, new int[0], 2, 1);
        // cards of more than one suit are no play of one suit
        TractorPlay mixed = play(0, 2, "13 13 23");
        assertFalse(mixed.isSameSuit());
        assertEquals(-1, mixed.getPlaySuit());
        assertEquals("垫牌", mixed.toString());
        assertNull(mixed.getFirstPair());
    }

    static int cmp(int trump, String a, String b) {
        return Integer.signum(play(trump, 2, a).compareTo(play(trump, 2, b)));
    }

    @Test
    public void aPlayBeatsTheLeadOnlyWithTheSameShapeInItsSuitOrInTrumps() {
        assertEquals(1, cmp(0, "114 114", "113 113"));
        assertEquals(-1, cmp(0, "113 113", "114 114"));
        assertEquals(1, cmp(0, "03 03", "114 114"));
        assertEquals(-1, cmp(0, "23 23", "113 113"));
        assertEquals(-1, cmp(0, "19 110", "13 13"));
        assertEquals(1, cmp(0, "15 15 16 16", "13 13 14 14"));
        assertEquals(-1, cmp(0, "18 18 113 113", "13 13 14 14"));
        assertEquals(1, cmp(0, "15 15 16 16 17 17", "13 13 14 14"));
        assertEquals(-1, cmp(0, "15 15 16 16", "13 13 14 14 18 18 19 19"));
        assertEquals(1, cmp(0, "05 05 06 06 07 07 08 08", "13 13 14 14 18 18 19 19"));
        assertEquals(1, cmp(4, "40 40 41 41", "13 13 14 14"));
        assertEquals(-1, cmp(0, "13 23", "15"));
    }
}
