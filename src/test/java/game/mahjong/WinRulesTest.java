/*
 * Runs the mahjong win checkers over rows written in a compact notation and checks whether each
 * hand wins and which pattern numbers it reports. Each test passes rows to rules. For each row,
 * rules builds the hand and its melds, sets the checker and table state that the row's win kind
 * needs, calls checkHand, and compares the result with the row. One MahjongTable is built and
 * loaded once for the class, and newRound resets its stage, dealer seat and discards before each
 * test. Between rows, only the state that a test itself changes carries over.
 */
package game.mahjong;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.game.GameFactory;
import support.Phone;

/**
 * The win checkers' rules as a table asks them (HandAnalyzer, chosen by the game id): WinChecker
 * for ids 4 and 6, HandChecker for 5 and 7. Pattern numbers are the checkers' own.
 */
public class WinRulesTest {
    /**
     * Shared by every row. rules replaces its checker and pendingCount for each row, while
     * stageNo, dealerSeat and discards stay as the test leaves them.
     */
    static MahjongTable table;

    /**
     * Runs once per class: Phone.start brings up the program first, then the table type is set
     * before the one shared table is built and loaded.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        GameFactory.setTableType(4);
        table = new MahjongTable();
        table.load();
    }

    /**
     * Puts back stage 0, dealer seat 0 and an empty discard list, so state changed by the
     * win-context test does not reach the next test.
     */
    @Before
    public void newRound() {
        table.stageNo = 0;
        table.dealerSeat = 0;
        table.discards.removeAllElements();
    }

    /**
     * Row: W or H (the checker of game 4 or 5; WH both), how the hand was won (d self-drawn, r
     * robbing a kong, k on a kong's replacement, l the last tile), the patterns it has (n) or
     * lacks (-n) or x (not accepted); after ':' the hand, winning tile last, then after '|' the
     * melds (c: a concealed kong).
     */
    static void rules(String... rows) {
        for (String row : rows) {
            // The words before ':' are the spec, parts[0] is the concealed hand, and each later
            // '|' part is one meld. For example, 'W 8 -1 : 30 ...' gives the spec [W, 8, -1].
            String[] spec = row.split(":")[0].trim().split(" "), parts = row.split(":")[1].split("\\|");
            // A WH row runs again through recursion, once as a W row and once as an H row, with
            // the rest of the row unchanged.
            if (spec[0].equals("WH")) {
                rules(row.replaceFirst("WH", "W"), row.replaceFirst("WH", "H"));
                continue;
            }
            // The second word is the win kind only if it is made of the letters d, r, k and l;
            // otherwise it is already a pattern word. For example, 'W dl 12 -11' gives how = dl,
            // while 'W 8 -1' gives how = ''.
            String how = spec.length > 1 && spec[1].matches("[drkl]+") ? spec[1] : "";
            // The level is set before HandAnalyzer is created, because the analyzer is built with
            // it in force: 4 for W, 5 for H.
            GameFactory.level = spec[0].equals("W") ? 4 : 5;
            table.checker = new HandAnalyzer(table);
            // counts[1] is 0 only for a win on a kong's replacement (k) and -1 otherwise;
            // pendingCount is 0 only for the last tile (l) and 83 otherwise.
            table.checker.counts[1] = how.contains("k") ? 0 : -1;
            table.pendingCount = how.contains("l") ? 0 : 83;
            Vector hand = new Vector(), melds = new Vector();
            Tile win = null;
            // Tiles are inserted in sorted order, but win keeps the last Tile created, so the
            // final code of the hand part is the winning tile wherever sorting puts it.
            for (String k : parts[0].trim().split(" ")) {
                TileSet.insertTileSorted(hand, win = new Tile(k));
            }
            for (int i = 1; i < parts.length; i++) {
                Vector v = new Vector();
                // The 'c' mark is stripped from the codes but stays in parts[i], where it is read
                // for the index below.
                for (String k : parts[i].replace("c", "").trim().split(" ")) {
                    v.addElement(new Tile(k));
                }
                TileSet m = new TileSet(v);
                // The index is 0 for a quad marked c, 1 for a quad without c, and -1 for any set
                // that is not a quad. For example, '11 11 11 11c' gives 0 and '15 15 15 15' gives
                // 1.
                m.index = m.isQuad() ? parts[i].contains("c") ? 0 : 1 : -1;
                melds.addElement(m);
            }
            // The flags are self-drawn (d) and robbing a kong (r); this helper always passes true
            // as the last argument.
            boolean won = table.checker.checkHand(hand, melds, how.contains("d"), how.contains("r"), win, true);
            String found = " ";
            // found becomes a space-padded list such as ' 1 4 10 ', so a search for ' 1 ' cannot
            // match inside 10. It stays ' ' when the hand does not win.
            for (int i = 0; won && i < table.checker.resultCount; i++) {
                found += table.checker.checker.matchedIndexes[i] + " ";
            }
            // A row must win unless it contains ' x '. This is checked before any pattern, so a
            // wrong rejection is reported as such.
            assertEquals(row, !row.contains(" x "), won);
            // Pattern words start after the letter, or after the win kind when there is one. A
            // plain n must be in found and a -n must not. The x word expects ' x ' to be absent,
            // and it always is.
            for (int i = how.isEmpty() ? 1 : 2; i < spec.length; i++) {
                assertEquals(row + " found" + found, spec[i].matches("-.*|x"),
                        found.indexOf(" " + spec[i].replace("-", "") + " ") < 0);
            }
        }
    }

    @Test
    public void eachCheckerAcceptsOnlyTheHandShapesItKnows() {
        // Each WH row must get the same answer from both checkers; each W x row, followed by its H
        // row, shows a hand shape that only the hand checker accepts.
        rules("WH : 00 01 02 05 13 14 15 26 26 26 30 30 30 05", "WH x : 00 01 02 05 13 14 15 26 26 26 30 30 30 06",
                "WH : 41 41 | 00 01 02 | 13 14 15 | 26 26 26 | 30 30 30", "WH x : 11 11 11 11 12 13 14 15 16 17 18 18 18 18",
                // seven pairs, thirteen orphans, the knitted hands (七星不靠, 全不靠, 组合龙)
                "W x : 00 00 07 07 11 11 22 22 33 33 40 40 41 41", "H 18 : 00 00 07 07 11 11 22 22 33 33 40 40 41 41",
                "W 0 : 00 08 10 18 20 28 30 31 32 33 40 41 42 42", "H 6 : 00 08 10 18 20 28 30 31 32 33 40 41 42 42",
                "WH x : 00 07 10 18 20 28 30 31 32 33 40 41 42 42",
                "W x : 00 03 11 14 17 22 25 30 31 32 33 40 41 42", "H 19 : 00 03 11 14 17 22 25 30 31 32 33 40 41 42",
                "H x : 00 04 11 14 17 22 25 30 31 32 33 40 41 42", "H 33 : 00 03 06 11 14 17 22 25 28 30 31 32 40 41",
                "W x : 00 03 06 11 14 17 22 25 28 12 13 14 41 41", "H 34 : 00 03 06 11 14 17 22 25 28 12 13 14 41 41");
    }

    @Test
    public void winCheckerPatterns() {
        // Most numbers are checked both ways: a hand that has the pattern, and a near-identical
        // hand that lacks it.
        rules("W 1 4 10 21 -8 : 30 30 30 31 31 31 32 32 32 33 33 33 41 41",
                "W 8 -1 : 30 30 30 31 31 31 32 32 32 00 01 02 33 33", "W 6 7 24 -9 : 40 40 40 41 41 41 42 42 42 00 01 02 33 33",
                "W 9 24 -6 : 40 40 40 41 41 41 00 01 02 03 04 05 42 42",
                "W 3 10 21 : 00 00 00 08 08 08 10 10 10 28 28 28 20 20", "W -3 10 -21 : 01 01 01 07 07 07 11 11 11 27 27 27 21 21",
                "W 5 -7 : 00 00 00 01 02 03 04 05 06 07 08 08 08 04", "W 7 -5 : 21 22 23 21 22 23 25 25 25 27 27 27 41 41",
                "W 18 -10 : 00 01 02 06 07 08 10 11 12 16 17 18 24 24",
                "W 2 : 05 05 | 11 11 11 11c | 15 15 15 15 | 27 27 27 27 | 33 33 33 33c",
                "W 19 20 25 -2 -22 : 03 04 05 33 33 | 11 11 11 11c | 15 15 15 15 | 27 27 27 27",
                "W 19 22 26 -20 : 03 04 05 33 33 | 11 11 11 11c | 15 15 15 15 | 27 27 27 27c");
    }

    /** The patterns that ask Tile's predicates (green, 7-9, 4-6, 1-3, 6-9, 1-4, reversible, terminals, suits). */
    @Test
    public void handCheckerPatternsOnTheTilePredicates() {
        // Rows come in pairs or triples where one tile or run changes, so each pattern number is
        // checked against a hand just outside it.
        rules("H 2 47 : 21 21 22 22 23 23 25 25 25 27 27 27 41 41", "H -2 : 21 21 22 22 23 23 25 25 25 26 26 26 41 41",
                "H 24 35 : 06 07 08 16 17 18 26 26 26 27 27 27 28 28", "H -24 35 : 05 06 07 16 17 18 26 26 26 27 27 27 28 28",
                "H -35 : 04 05 06 16 17 18 26 26 26 27 27 27 28 28",
                "H 25 : 03 04 05 13 14 15 23 24 25 23 24 25 14 14", "H -25 : 02 03 04 13 14 15 23 24 25 23 24 25 14 14",
                "H 26 36 : 00 01 02 10 11 12 20 21 22 20 21 22 01 01", "H -26 36 : 01 02 03 10 11 12 20 21 22 20 21 22 01 01",
                "H -36 : 01 02 03 10 11 12 20 21 22 20 21 22 24 24",
                "H 39 : 10 11 12 12 13 14 23 24 25 27 27 27 42 42", "H -39 : 10 11 12 12 13 14 23 24 25 27 27 27 41 41",
                // 清幺九, 混幺九, 全带幺, 断幺
                "H 7 53 -17 -66 : 00 00 00 08 08 08 10 10 10 28 28 28 20 20",
                "H 17 53 -7 : 00 00 00 08 08 08 10 10 10 30 30 30 41 41",
                "H 53 -17 : 00 01 02 06 07 08 30 30 30 28 28 | 16 17 18", "H -53 : 01 02 03 06 07 08 30 30 30 28 28 | 16 17 18",
                "H 66 : 01 02 03 04 05 06 13 14 15 23 24 25 27 27", "H -66 : 01 02 03 04 05 06 13 14 15 23 24 25 28 28",
                // a run or set moved into the other suits: 花龙, 三色三步高, 三色三节高
                "H 38 : 00 01 02 13 14 15 26 27 28 30 30 30 41 41", "H 38 : 03 04 05 06 07 08 10 11 12 23 24 25 41 41",
                "H -38 : 00 01 02 13 14 15 23 24 25 30 30 30 41 41",
                "H 48 : 00 01 02 11 12 13 22 23 24 26 26 26 41 41", "H 48 : 00 01 02 03 04 05 14 15 16 25 26 27 41 41",
                "H -48 : 00 01 02 12 13 14 22 23 24 26 26 26 41 41",
                "H 41 : 02 02 02 13 13 13 20 20 20 24 24 24 41 41", "H -41 : 02 02 02 14 14 14 20 20 20 24 24 24 41 41");
    }

    @Test
    public void handCheckerPatternsTheCommentsName() {
        // In the wait rows the winning tile is written last, out of sorted order, so the same
        // other tiles with a different last tile switch between patterns 75, 76 and 77.
        rules("H 3 21 74 : 00 00 00 01 02 03 04 05 06 07 08 08 08 04", "H 12 18 : 00 00 01 01 02 02 06 06 07 07 08 08 04 04",
                "H 5 18 : 01 01 02 02 03 03 04 04 05 05 06 06 07 07", "H -5 18 : 01 01 02 02 03 03 04 04 05 05 06 06 08 08",
                "H 0 10 11 46 : 30 30 30 31 31 31 32 32 32 33 33 33 41 41", "H 8 37 : 30 30 30 31 31 31 32 32 32 00 01 02 33 33",
                "H 1 32 47 : 40 40 40 41 41 41 42 42 42 00 01 02 33 33", "H 9 52 64 : 40 40 40 41 41 41 00 01 02 03 04 05 42 42",
                "H 23 -14 : 01 01 01 02 02 02 03 03 03 25 25 25 41 41", "H 14 : 01 01 01 02 02 02 03 03 03 04 04 04 41 41",
                "H 29 : 00 01 02 01 02 03 02 03 04 25 25 25 41 41", "H 15 : 00 01 02 02 03 04 04 05 06 06 07 08 41 41",
                "H 27 69 70 73 : 00 01 02 03 04 05 06 07 08 25 25 25 41 41",
                "H 28 61 : 00 01 02 06 07 08 10 11 12 16 17 18 24 24", "H 30 : 03 04 05 13 14 15 24 24 24 22 23 24 04 04",
                "H 31 32 : 02 02 02 12 12 12 22 22 22 05 06 07 41 41", "H 40 67 68 : 03 04 05 13 14 15 23 24 25 23 24 25 33 33",
                "H 62 64 : 01 01 01 01 02 03 13 14 15 25 25 25 41 41", "H 20 11 : 01 01 01 03 03 03 15 15 15 17 17 17 21 21",
                "H 22 : 01 02 03 25 25 25 41 41 | 01 02 03 | 01 02 03", "H 13 : 01 02 03 41 41 | 01 02 03 | 01 02 03 | 01 02 03",
                "H 63 72 : 05 05 | 01 01 01 | 11 11 11 | 26 26 26 26 | 30 30 30",
                "H 16 55 65 -51 : 03 04 05 33 33 | 11 11 11 11c | 15 15 15 15 | 27 27 27 27",
                "H 73 74 : 01 02 03 04 05 06 13 14 15 13 14 15 17 17",
                // the waits: 边张, 嵌张, 单钓将
                "H 75 -76 -77 : 00 01 13 14 15 23 24 25 33 33 33 41 41 02",
                "H 76 -75 -77 : 00 02 13 14 15 23 24 25 33 33 33 41 41 01",
                "H 77 -75 -76 : 00 01 02 13 14 15 23 24 25 33 33 33 41 41",
                "H 75 -76 -77 : 07 08 13 14 15 23 24 25 33 33 33 41 41 06", "H 75 : 00 00 10 11 13 14 15 23 24 25 33 33 33 12",
                "H -77 : 00 01 02 13 14 15 23 24 25 33 33 33 26 26");
    }

    @Test
    public void patternsOfHowAndWhereTheHandWasWon() {
        // One winning hand, reused for every row; only the win kind and the table state change.
        String hand = " : 00 01 02 13 14 15 26 26 26 33 33 33 05 05";
        // With d, W reports 23 and 17 and H reports 78 and 54. Adding l or k, or using r, adds the
        // one pattern tied to that kind. Rows without d lack the self-draw patterns.
        rules("W d 23 17 -11 -12 -13 -14" + hand, "H d 78 54 -42 -43 -44 -45" + hand, "W -23 -17" + hand,
                "H -78 -54" + hand, "W dl 12 -11" + hand, "W l 11 -12" + hand, "H dl 42 -43" + hand,
                "H l 43 -42" + hand, "W dk 13" + hand, "H dk 44" + hand, "W r 14" + hand, "H r 45" + hand,
                "W -16 -15" + hand, "H -59 -58" + hand);
        // the round's wind (stage 12: 北) and the seat's wind (the dealer next after me: 北)
        table.stageNo = 12;
        // At stage 12, pattern 15 (W) and pattern 58 (H) appear, while 16 and 59 stay absent.
        rules("W 15 -16" + hand, "H 58 -59" + hand);
        table.stageNo = 0;
        // Back at stage 0 with the dealer at seat 1, the pair flips: 16 and 59 appear instead of
        // 15 and 58.
        table.dealerSeat = 1;
        rules("W 16 -15" + hand, "H 59 -58" + hand);
        // the last of a tile: three already shown
        rules("H -56 : 00 01 02 13 14 15 26 26 26 33 33 33 41 41");
        // Three discarded 41 tiles make the same hand report pattern 56, which it lacked with no
        // discards; newRound clears them for the next test.
        for (int i = 0; i < 3; i++) {
            table.discards.addElement(new Tile("41"));
        }
        rules("H 56 : 00 01 02 13 14 15 26 26 26 33 33 33 41 41");
    }
}
