/*
 * Plays mahjong through the phone's screen and keys, with Peer objects answering at the other
 * seats, and checks the session's fields, the messages the peers receive and GameStore.result.
 * Each test first sets the tiles of the next deal with wall(), then starts a round with redeal()
 * or switchTo(), then steps the round by firing keys on the phone and scripted sends and reads at
 * the peers. The shared at array maps seats to peers and carries over from test to test. A round
 * ends in state -103 or -104, and closeResult() must bring it to -4 before the next deal.
 */
package game.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static support.Phone.choose;
import static support.Phone.current;
import static support.Phone.enterGame;
import static support.Phone.key;
import static support.Phone.waitFor;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.GameMenu;
import app.game.ResponseParser;
import cardgame.GameSession;
import cardgame.GameStore;
import support.Peer;
import support.Phone;

/**
 * Mahjong played as a user plays it: the phone at one seat, scripted peers at the others, the
 * stand-in dealing the wall each test sets. The tests run in order and share the tables.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MahjongTableTest {
    /** A peer's hand. */
    static final String P = "12 13 14 16 17 18 23 24 25 27 28 31 32";
    /** Peers by seat at the current table; null at the phone's seat. */
    static Peer[] at;

    @BeforeClass
    public static void startPhone() throws Exception {
        // The centre key passes the first screen before the login.
        Phone.start();
        key(Canvas.KEY_NUM5);
        Phone.login("玩家甲");
    }

    static MahjongTable t() {
        return (MahjongTable) GameSession.session;
    }

    /** The next wall: seat by seat 13 tiles, the dealer's 14th, the draws (peers' hands don't matter). */
    static void wall(String... parts) {
        // Collapses the parts to single tiles joined by ';'. For example, wall("00 01", " 41 ")
        // gives "00;01;41". It is set as a system property, so it has to be called before the
        // round whose deal it feeds.
        System.setProperty("standin.mahjong.wall", String.join(";", String.join(" ", parts).trim().split("\\s+")));
    }

    static Peer join(String name, int game) throws Exception {
        Peer p = new Peer(name, game);
        // The join message enters room 0; the game number passed to Peer tells the games apart, as
        // the tests use 4, 5 and 6.
        p.send("3&roomid=0");
        return p;
    }

    /** The phone leaves the result page (only then it polls again); a peer leaves and rejoins. */
    static void redeal(int seat) throws Exception {
        closeResult();
        at[seat].send("4|3&roomid=0");
        // Blocks until state 102, so the new deal is on the phone before any peer acts.
        waitFor("the deal", () -> GameSession.state == 102);
    }

    static void fire() {
        key(Canvas.KEY_NUM5);
    }

    static void paint() {
        t().paint(Image.createImage(176, 176).getGraphics());
    }

    /** Tile keys, or melds' keys between '|'. */
    static String keys(Vector v) {
        String s = "";
        for (Object o : v) {
            // The separator depends on the item being added: a space before a tile, '|' before a
            // meld, nothing before the first. So melds of 15×4 and 03 04 05 give "15 15 15 15|03
            // 04 05". Melds recurse into their own tiles.
            s += (s.isEmpty() ? "" : o instanceof Tile ? " " : "|")
                    + (o instanceof Tile ? ((Tile) o).getKey() : keys(((TileSet) o).tiles));
        }
        return s;
    }

    /** Each peer but the one at seat from gets the message from that seat (with card), and passes. */
    static ResponseParser each(int from, int code, String card, boolean pass) throws Exception {
        ResponseParser m = null;
        for (int i = 0; i < at.length; i++) {
            // The phone's seat holds null and is skipped, as is the seat the message came from.
            if (at[i] != null && i != from) {
                m = at[i].next(code);
                // Every other peer must get the same card, tagged with the sender's seat in idx.
                assertEquals(card + "@" + from, m.getParam("card") + "@" + m.getParam("idx"));
                if (pass) {
                    at[i].send("514");
                }
            }
        }
        // Returns the message of the highest seat checked; the tests read only parameters that
        // every seat gets alike.
        return m;
    }

    static void othersPass(int from, int code, String card) throws Exception {
        each(from, code, card, true);
    }

    /** The peer at seat waits for its draw and discards card. */
    static void drawAndDiscard(int seat, String card) throws Exception {
        ResponseParser m;
        do {
            // 514 messages addressed to other seats are skipped until one carries this peer's own
            // seat.
            m = at[seat].next(514);
        } while (m.getIntParam("idx") != seat);
        at[seat].send("513&card=" + card);
    }

    static void myTurn() throws Exception {
        // Both conditions are needed: the current seat can be the phone's before its drawn tile
        // has arrived.
        waitFor("my turn", () -> t().currentSeat == t().mySeat && t().drawnCard != null);
    }

    static void closeResult() {
        if (GameSession.state < -100) {
            key(Canvas.KEY_NUM1);
        }
        // Must run only at a round's end: any state other than -4 after it fails the test.
        assertEquals(-4, GameSession.state);
    }

    /** Back to the lobby from a finished round and into another game's first room. */
    static void switchTo(String game) throws Exception {
        closeResult();
        key(Canvas.KEY_STAR);
        choose("退回大厅");
        waitFor("the room menu", () -> current() instanceof GameMenu
                && "选择其它游戏".equals(((GameMenu) current()).getItemText(9)));
        choose("选择其它游戏");
        waitFor("the game tabs", () -> current() instanceof GameMenu
                && ((GameMenu) current()).getItemText(0).indexOf('[') > 0);
        enterGame(game);
    }

    @Test
    public void a_twoAndFourSeatGamesStartWithTheDealtHandsTheWindAndTheDealer() throws Exception {
        // Two seats: the phone's 13 tiles, the peer's P, then the dealer's 14th tile 41 and no
        // draws, so the wall is empty after one discard.
        wall("00 01 02 04 05 06 10 11 13 20 22 30 31", P, "41");
        enterGame("二人麻将");
        at = new Peer[] {null, join("乙", 4)};
        waitFor("the deal", () -> GameSession.state == 102);
        // The phone is dealer, so its hand shows all 14 tiles, the 14th being 41.
        assertEquals("00 01 02 04 05 06 10 11 13 20 22 30 31 41", keys(t().handCards));
        // dealer, seat to play, wind, the dealer's 14th tile to discard, the seats
        assertEquals("0 0 东 41 本家　玩家甲　0 对家　乙　0", t().dealerSeat + " " + t().currentSeat + " "
                + t().getWindName() + " " + t().drawnCard.getKey() + " " + String.join(" ", t().seatTitles));
        paint();
        ResponseParser deal = at[1].next(5);
        assertEquals("0", deal.getParam("zhuang"));
        // The peer's deal lists its tiles joined and ended by ';'.
        assertEquals(P.replace(' ', ';') + ";", deal.getParam("card"));
        fire();
        othersPass(0, 513, "41");
        waitFor("the empty wall", () -> GameSession.state == -104);

        // Two peers join the four-seat game before the phone, so they take seats 0 and 1 and the
        // phone lands on seat 2.
        Peer b = join("丙", 6);
        b.next(3);
        Peer c = join("丁", 6);
        c.next(3);
        wall(P, P, "03 07 08 12 16 21 25 32 33 40 41 42 42", P, "30");
        switchTo("四人麻将");
        at = new Peer[] {b, c, null, join("戊", 6)};
        waitFor("the deal", () -> GameSession.state == 102);
        assertEquals("03 07 08 12 16 21 25 32 33 40 41 42 42", keys(t().handCards));
        // The dealer is seat 0 this time, so the phone holds 13 tiles and no drawn tile.
        assertNull(t().drawnCard);
        assertEquals("0 0 西 对家　丙　0 上家　丁　0 本家　玩家甲　0 下家　戊　0", t().dealerSeat + " " + t().currentSeat
                + " " + t().getWindName() + " " + String.join(" ", t().seatTitles));
        paint();
        for (int i : new int[] {0, 1, 3}) {
            deal = at[i].next(5);
            assertEquals("0", deal.getParam("zhuang"));
            // The dealer's deal message holds 14 tiles, the others 13.
            assertEquals(i == 0 ? 14 : 13, deal.getParam("card").split(";").length);
        }
        at[0].send("513&card=30");
        othersPass(0, 513, "30");
        waitFor("the empty wall", () -> GameSession.state == -104);
    }

    @Test
    public void b_drawingAndDiscardingGoRoundAndShowOnEveryScreen() throws Exception {
        // The draws go round from the seat after the dealer: the phone draws 08, seat 3 draws 17,
        // seat 0 draws 27, seat 1 draws 42 and the phone draws 18. The peers discard what the test
        // names, whatever they drew.
        wall(P, P, "00 03 06 10 13 16 20 23 26 30 31 40 41", P, "33", "08 17 27 42 18");
        redeal(3);
        at[1].send("513&card=33");
        othersPass(1, 513, "33");
        myTurn();
        assertEquals("08", t().drawnCard.getKey());
        // The peer's discard 33 shows on the phone as 北风, marked as coming from seat 1.
        assertEquals("北风", t().messageLine1);
        assertEquals(1, t().messageSeat);
        fire();
        othersPass(2, 513, "08");
        drawAndDiscard(3, "32");
        waitFor("the next seat", () -> t().currentSeat == 3);
        othersPass(3, 513, "32");
        drawAndDiscard(0, "28");
        othersPass(0, 513, "28");
        drawAndDiscard(1, "42");
        othersPass(1, 513, "42");
        myTurn();
        assertEquals("18", t().drawnCard.getKey());
        // Discards are kept in play order across all seats.
        assertEquals("33 08 32 28 42", keys(t().discards));
        assertEquals(78, t().pendingCount);
        fire();
        othersPass(2, 513, "18");
        waitFor("the empty wall", () -> GameSession.state == -104);
        assertEquals("33 08 32 28 42 18", keys(t().discards));
    }

    @Test
    public void c_theClaimsTheRulesAllowAreOfferedSentAndShownToAll() throws Exception {
        wall(P, P, "03 05 11 11 11 15 15 18 27 27 27 40 41", P, "42", "08 33 17 17 28 28 08 15 11 30");
        redeal(3);
        fire();
        at[1].next(513);
        at[3].next(513);
        at[0].next(513);
        at[0].send("515&card=42");
        // Seat 0 pongs the phone's 42, which then leaves the discard pile.
        waitFor("their pong", () -> t().melds[0].size() == 1);
        assertEquals("42 42 42", keys(t().melds[0]));
        assertEquals("", keys(t().discards));
        // the seat after the discarder may chow, no other: the phone holds 03 05
        at[0].send("513&card=04");
        othersPass(0, 513, "04");
        drawAndDiscard(1, "04");
        // Seat 0's 04 brings no offer because the phone is not the seat after it; seat 1's 04
        // does, and selection 3 is preselected.
        waitFor("the chow offer", () -> t().inClaim);
        assertEquals(3, MahjongTable.actionSel);
        // Key 6 moves the selection to 4, declining the chow, so the round goes on to the phone's
        // draw of 33.
        key(Canvas.KEY_NUM6);
        assertEquals(4, MahjongTable.actionSel);
        fire();
        othersPass(1, 513, "04");
        myTurn();
        assertEquals("33", t().drawnCard.getKey());
        fire();
        othersPass(2, 513, "33");
        drawAndDiscard(3, "15");
        waitFor("the pong offer", () -> t().inClaim);
        assertEquals(2, MahjongTable.actionSel);
        fire();
        othersPass(3, 513, "15");
        each(2, 515, "15", false);
        // After the pong the phone has a tile to discard again without drawing.
        waitFor("my pong", () -> t().melds[2].size() == 1 && t().drawnCard != null);
        fire();
        othersPass(2, 513, "41");
        drawAndDiscard(3, "20");
        othersPass(3, 513, "20");
        drawAndDiscard(0, "21");
        othersPass(0, 513, "21");
        drawAndDiscard(1, "04");
        waitFor("the chow offer", () -> t().inClaim);
        // This time the first fire moves the selection to 1 and the second one chows, sent to the
        // peers as typeidx 1.
        fire();
        assertEquals(1, MahjongTable.actionSel);
        fire();
        othersPass(1, 513, "04");
        assertEquals("1", each(2, 516, "04", false).getParam("typeidx"));
        waitFor("my chow", () -> t().melds[2].size() == 2 && t().drawnCard != null);
        fire();
        othersPass(2, 513, "40");
        drawAndDiscard(3, "27");
        waitFor("the kong offer", () -> t().inClaim);
        assertEquals(1, MahjongTable.actionSel);
        fire();
        othersPass(3, 513, "27");
        // The exposed kong of 27 reaches the peers with an empty new parameter.
        assertEquals("", each(2, 518, "27", false).getParam("new"));
        waitFor("the added kong offer", () -> t().inClaim && "15".equals(t().drawnCard.getKey()));
        assertEquals(1, MahjongTable.actionSel);
        fire();
        othersPass(2, 520, "15");
        // Adding 15 to the ponged 15s reaches the peers as 520, then 517 with typeid 1; the four
        // 11s drawn as replacement go out as 517 with typeid 0.
        assertEquals("1", each(2, 517, "15", false).getParam("typeid"));
        waitFor("the concealed kong offer", () -> t().inClaim && "11".equals(t().drawnCard.getKey()));
        fire();
        assertEquals("0", each(2, 517, "11", false).getParam("typeid"));
        waitFor("the last replacement", () -> t().drawnCard != null && "30".equals(t().drawnCard.getKey()));
        assertFalse(t().inClaim);
        assertEquals("15 15 15 15|03 04 05|27 27 27 27|11 11 11 11", keys(t().melds[2]));
        // After three kongs only 18 and the last replacement 30 stay in hand.
        assertEquals("18 30", keys(t().handCards));
        fire();
        othersPass(2, 513, "30");
        waitFor("the empty wall", () -> GameSession.state == -104);
    }

    @Test
    public void d_aWinIsRecognisedByTheCheckerOfTheGameAndEndsTheRoundOnEveryScreen() throws Exception {
        // four seats, id 6: WinChecker; the phone waits on 05 and draws it
        wall(P, P, "00 01 02 05 13 14 15 26 26 26 30 30 30", P, "04", "08 17 05");
        redeal(3);
        // The four-seat game uses WinChecker for its win check.
        assertSame(WinChecker.class, t().checker.checker.getClass());
        at[3].send("513&card=04");
        othersPass(3, 513, "04");
        drawAndDiscard(0, "21");
        othersPass(0, 513, "21");
        drawAndDiscard(1, "22");
        othersPass(1, 513, "22");
        // Seat 1's draw of 17 leaves the wall's 05 for the phone, completing 05 05 with the
        // triples it holds.
        waitFor("the win offer", () -> t().inClaim && t().drawnCard != null);
        assertEquals(0, MahjongTable.actionSel);
        fire();
        waitFor("the result", () -> GameSession.state == -103);
        paint();
        assertEquals(2, t().winnerSeat);
        assertEquals("番种17 番种21 番种23", String.join(" ", t().fanLines));
        assertEquals(519, GameStore.result.parseLeadingInt());
        // The phone gains 9 and each of the three peers loses 3.
        assertEquals("9", GameStore.result.getParam("ts2"));
        for (int i : new int[] {0, 1, 3}) {
            ResponseParser m = at[i].next(519);
            assertEquals("2", m.getParam("idx"));
            assertEquals("00;01;02;05;05;13;14;15;26;26;26;30;30;30;", m.getParam("hucards"));
            assertEquals("-3", m.getParam("ts" + i));
        }

        // two seats, id 5: HandChecker, which knows seven pairs; the phone waits on 07
        switchTo("二人麻将(国标)");
        // The phone holds six pairs and a single 07; in this game HandChecker counts seven pairs
        // as a win.
        wall("00 00 07 11 11 22 22 33 33 40 40 41 41", P, "42", "20 32 27");
        at = new Peer[] {null, join("己", 5)};
        waitFor("the deal", () -> GameSession.state == 102);
        assertSame(HandChecker.class, t().checker.checker.getClass());
        fire();
        othersPass(0, 513, "42");
        drawAndDiscard(1, "08");
        myTurn();
        fire();
        othersPass(0, 513, "32");
        // The win is claimed on the peer's discard 07, not on a draw.
        drawAndDiscard(1, "07");
        waitFor("the win offer", () -> t().inClaim);
        assertEquals(0, MahjongTable.actionSel);
        fire();
        ResponseParser m = at[1].next(519);
        assertEquals("0", m.getParam("idx"));
        assertEquals("番种18;番种49;", m.getParam("fanstr"));
        assertEquals("-2", m.getParam("ts1"));
        waitFor("the result", () -> GameSession.state == -103);
        assertEquals("11", GameStore.result.getParam("ts0"));
    }

    @Test
    public void e_anExhaustedWallEndsTheRoundAsADraw() throws Exception {
        // No draws follow the dealer's 14th tile, so the round ends as soon as seat 1 discards it.
        wall("01 04 07 12 15 18 23 26 30 31 32 40 41", P, "33");
        redeal(1);
        at[1].send("513&card=33");
        // The end of the round reaches the peer as 521, with its total in ts1.
        ResponseParser m = at[1].next(521);
        assertEquals("-2", m.getParam("ts1"));
        waitFor("the draw", () -> GameSession.state == -104);
        assertEquals(521, GameStore.result.parseLeadingInt());
        assertEquals("11", GameStore.result.getParam("ts0"));
        paint();
    }
}
