/*
 * Runs Doudizhu on the emulator with the client and two Peer players at one table. sitDown seats
 * the client and one peer for the whole class. Each test starts with deal, which makes the other
 * peer leave and rejoin, and that starts a fresh deal. Bids (615) and plays (616) go in through
 * keys, taps or peer messages, and seen checks that every seated peer receives each one tagged
 * with the acting seat. Tests run in name order, and the last one relies on the screen the one
 * before it leaves.
 */
package game.ddz1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.Phone.key;
import static support.Phone.waitFor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.ResponseParser;
import cardgame.BaseCanvas;
import cardgame.GameSession;
import cardgame.GameStore;
import game.doudizhu.DoudizhuCard;
import support.Peer;
import support.Phone;

/** Doudizhu (id 8): the emulator's client at a table of three with two scripted peers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DoudizhuTest {
    static PlayScreen s;
    static Peer[] peers = new Peer[3];
    static Peer late;
    static ResponseParser[] deals = new ResponseParser[3];
    /**
     * first is the seat that bids first in the current deal; n1 and n2 are the seats after the
     * client, in turn order.
     */
    static int first, me, n1, n2;

    @BeforeClass
    public static void sitDown() throws Exception {
        Phone.start();
        Phone.sitDown("玩家甲", "斗地主");
        s = (PlayScreen) GameSession.session;
        me = s.mySeat;
        n1 = (me + 1) % 3;
        n2 = (me + 2) % 3;
        Peer b = new Peer("玩家乙", 8);
        b.send("3&roomid=0");
        // The join reply (code 3) names the peer's seat, which is its index in peers.
        peers[b.next(3).getIntParam("seat")] = b;
        // It is not seated here; deal seats it.
        late = new Peer("玩家丙", 8);
    }

    /** A new game: the last peer leaves (ending a game still running) and comes back to the table. */
    static void deal() throws Exception {
        late.send("4");
        late.send("3&roomid=0");
        peers[late.next(3).getIntParam("seat")] = late;
        final Set<String> dealt = new HashSet<String>();
        for (int i = 0; i < 3; i++) {
            if (peers[i] != null) {
                deals[i] = peers[i].next(5);
                // Every peer's code 5 message names the first bidder and that peer's own cards, so
                // first keeps the last peer's value, which test a compares with the others.
                first = deals[i].getIntParam("JiaoFenPlayerIdx");
                for (String c : deals[i].getParam("PaiList").split(";")) {
                    dealt.add(c);
                }
            }
        }
        // the new hand, not the last game's: none of its cards is in the others' hands
        waitFor("the deal", () -> {
            // State 101 with the screen shown and 17 cards held is the dealt hand waiting for
            // bids.
            if (GameSession.state != 101 || s.handCards.size() != 17 || Phone.current() != s) {
                return false;
            }
            for (int i = 0; i < 17; i++) {
                if (dealt.contains(card(i).getText())) {
                    return false;
                }
            }
            return true;
        });
    }

    static DoudizhuCard card(int i) {
        return (DoudizhuCard) s.handCards.elementAt(i);
    }

    static void paint() {
        s.paint(Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight).getGraphics());
    }

    /** Each peer's next message of the code, which must come from the seat; the last one. */
    static ResponseParser seen(int code, int seat) throws Exception {
        ResponseParser m = null;
        for (Peer p : peers) {
            if (p != null) {
                m = p.next(code);
                // Every seated peer gets its own copy of each bid or play, and each copy's idx
                // must be the acting seat.
                assertEquals(m.getText(), seat, m.getIntParam("idx"));
            }
        }
        return m;
    }

    /** A bid (0..2 for 1..3 points, 3 passes): the client's with keys 6 and 5, a peer's sent. */
    static ResponseParser bid(int seat, int idx) throws Exception {
        if (seat == me) {
            waitFor("my bid", () -> s.bidTurnSeat == me);
            // Presses 6 at most four times, once per choice, until bidChoice equals idx.
            for (int i = 0; i < 4 && s.bidChoice != idx; i++) {
                key(Canvas.KEY_NUM6);
            }
            key(Canvas.KEY_NUM5);
        } else {
            peers[seat].send("615&JiaoFenValueIdx=" + idx);
        }
        ResponseParser m = seen(615, seat);
        assertEquals(idx, m.getIntParam("JiaoFenValueIdx"));
        return m;
    }

    /** The peers pass and the client bids 2 points; the client then holds the cards given. */
    static void clientIsLandlord(String hand) throws Exception {
        for (int i = 0; i < 3; i++) {
            // idx 1 (2 points) for the client and 3 (a pass) for each peer, so the client wins the
            // bid whoever starts.
            bid((first + i) % 3, (first + i) % 3 == me ? 1 : 3);
        }
        // The 20 cards are the 17 dealt plus the 3 bottom cards.
        waitFor("the play", () -> GameSession.state == 102 && s.handCards.size() == 20);
        // a fixed hand in place of the dealt one
        s.handCards.removeAllElements();
        for (String c : hand.split(" ")) {
            s.insertCard(s.handCards, new DoudizhuCard(c));
        }
    }

    /** A peer's play of the codes (none: a pass) with extra fields; the client follows it. */
    static void peerPlays(int seat, String codes, String extra) throws Exception {
        int n = codes.length() == 0 ? 0 : codes.split(" ").length;
        // The codes travel joined by ';' with a trailing one: "19 29" becomes
        // count=2&cards=19;29;. A pass sends count=0 and no cards field.
        peers[seat].send("616&count=" + n + (n > 0 ? "&cards=" + codes.replace(' ', ';') + ";" : "") + extra);
        seen(616, seat);
        // The callers only send firstsite naming the client, so it gives the client the turn;
        // otherwise the turn passes to the next seat.
        final int next = extra.contains("firstsite") ? me : (seat + 1) % 3;
        waitFor("the turn", () -> s.currentSeat == next && s.countdown > 0);
    }

    static int indexOf(String code) {
        for (int i = 0; i < s.handCards.size(); i++) {
            if (card(i).getText().equals(code)) {
                return i;
            }
        }
        throw new AssertionError(code);
    }

    /** Marks the cards with the cursor (keys 8 and 6) and key 1. */
    static void select(String codes) {
        for (String c : codes.split(" ")) {
            int i = indexOf(c);
            // Key 8 changes the page at most five times and key 6 moves the column at most 30
            // times, so a card that is never reached cannot loop forever.
            for (int k = 0; k < 5 && s.page != i / s.cardsPerRow; k++) {
                key(Canvas.KEY_NUM8);
            }
            for (int k = 0; k < 30 && s.pageCursor != i % s.cardsPerRow; k++) {
                key(Canvas.KEY_NUM6);
            }
            key(Canvas.KEY_NUM1);
            assertTrue(c, card(i).marked);
        }
    }

    /** Marks the cards by tapping them. */
    static void tap(String codes) {
        for (String c : codes.split(" ")) {
            int i = indexOf(c);
            int row = i / s.cardsPerRow;
            // The last page's row sits at the bottom and each earlier row rowSpacing above it, all
            // lifted by the menu bar when one is shown; the tap lands 2 pixels inside the card.
            int y = BaseCanvas.screenHeight - s.cardHeight - (s.pageCount() - row - 1) * s.rowSpacing
                    - (s.hasMenuButton ? s.menuHeight : 0);
            Phone.tap(i % s.cardsPerRow * s.cardOffset + 2, y + 2);
            assertTrue(c, card(i).marked);
        }
    }

    /** Key 5 on marked cards the code refuses: the message, and the cards stay. */
    static void refused(String codes, String line1, String line2) {
        select(codes);
        int held = s.handCards.size();
        key(Canvas.KEY_NUM5);
        assertEquals(line1, s.messageLine1);
        assertEquals(line2, s.messageLine2);
        assertEquals(held, s.handCards.size());
        key(Canvas.KEY_NUM3);
    }

    /** Key 5 plays the marked cards: every peer gets them. */
    static ResponseParser play(String codes) throws Exception {
        int held = s.handCards.size();
        key(Canvas.KEY_NUM5);
        ResponseParser m = seen(616, me);
        // Sorting both lists makes order irrelevant. For a pass, codes is empty, so want holds one
        // empty string and the expected count is 0 rather than its length of 1.
        String[] sent = m.getParam("cards").split(";"), want = codes.split(" ");
        Arrays.sort(sent);
        Arrays.sort(want);
        assertArrayEquals(want, sent);
        assertEquals(codes.length() == 0 ? 0 : want.length, m.getIntParam("count"));
        assertEquals(held - m.getIntParam("count"), s.handCards.size());
        return m;
    }

    @Test
    public void a_theDealGivesSeventeenCardsAndNamesTheFirstBidder() throws Exception {
        deal();
        Set<String> all = new HashSet<String>();
        for (int i = 0; i < 17; i++) {
            all.add(card(i).getText());
            assertTrue(card(i).getText(), card(i).rank >= 3 && card(i).rank <= 15 || card(i).joker);
        }
        for (int i = 0; i < 3; i++) {
            if (i != me) {
                assertEquals(first, deals[i].getIntParam("JiaoFenPlayerIdx"));
                for (String c : deals[i].getParam("PaiList").split(";")) {
                    all.add(c);
                }
            }
        }
        // 51 distinct codes from three 17-card hands mean no card went to two players.
        assertEquals(51, all.size());
        assertEquals(first, s.bidTurnSeat);
        assertEquals(30, s.countdown, 2);
        paint();
    }

    @Test
    public void b_theHighestBidderBecomesLandlordWithTheBottomCards() throws Exception {
        deal();
        int[] order = {first, (first + 1) % 3, (first + 2) % 3};
        // The bids are 1 point, then 2, then a pass; the third bid ends the bidding, and the
        // 2-point bidder becomes landlord.
        assertEquals("0", bid(order[0], 0).getParam("FinnishJiaoFen"));
        waitFor("the next bidder", () -> s.bidTurnSeat == order[1] && s.minBid == 1);
        paint();
        assertEquals("0", bid(order[1], 1).getParam("FinnishJiaoFen"));
        ResponseParser end = bid(order[2], 3);
        assertEquals("1", end.getParam("FinnishJiaoFen"));
        assertEquals(order[1], end.getIntParam("ZhuangJia_Idx"));
        String[] bottom = end.getParam("DiPaiList").split(";");
        assertEquals(3, bottom.length);
        waitFor("the play", () -> GameSession.state == 102);
        assertEquals(order[1], s.landlordSeat);
        assertEquals(order[1], s.currentSeat);
        assertEquals(order[1], s.leadSeat);
        assertEquals(20, s.cardsLeft[order[1]]);
        // Only the landlord's hand gains the 3 bottom cards, so the client holds 20 cards only
        // when it is the landlord.
        assertEquals(order[1] == me ? 20 : 17, s.handCards.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(bottom[i], ((DoudizhuCard) s.bottomCards.elementAt(i)).getText());
            assertEquals(order[1] == me, s.handCards.contains(new DoudizhuCard(bottom[i])));
        }
        paint();
    }

    @Test
    public void c_playsGoOutWhenTheyFormAHandThatBeatsTheLast() throws Exception {
        deal();
        clientIsLandlord("03 04 05 06 07 08 09 010 011 012 013 014 13 23 015 115 215 315 40 41");
        // 03 04 forms no hand; a single 03 then leads.
        refused("03 04", "出牌不符合", "规则,请重选！");
        select("03");
        play("03");
        key(Canvas.KEY_NUM5);
        assertEquals("还没轮到我", s.messageLine1);
        peerPlays(n1, "114", "");
        peerPlays(n2, "", "");
        // When following a single, a pair has the wrong count and 04 is lower than the card to
        // beat.
        refused("13 23", "出牌张数错误", "需要出1张");
        refused("04", "您出牌太小", "请重新选牌！");
        // 过: key 5 with no card marked asks, key 5 again passes; two passes end the trick
        key(Canvas.KEY_NUM5);
        assertTrue(s.confirmShown);
        paint();
        ResponseParser pass = play("");
        // The client's pass is the second after n1's card, so it ends the trick and n1 leads
        // again.
        assertEquals("1", pass.getParam("isTrackEnd"));
        assertEquals(n1, pass.getIntParam("firstsite"));
        peerPlays(n1, "19 29", "");
        // n2 answers n1's pair with four of a kind flagged isBombHuoJian=1, and the client's 40 41
        // beats it with the same flag.
        peerPlays(n2, "07 17 27 37", "&isBombHuoJian=1");
        tap("40 41");
        assertEquals("1", play("40 41").getParam("isBombHuoJian"));
        peerPlays(n1, "", "");
        peerPlays(n2, "", "&isTrackEnd=1&firstsite=" + me);
        select("13 23");
        // A plain pair carries an empty flag; the four 15s played later carry 1.
        assertEquals("", play("13 23").getParam("isBombHuoJian"));
        peerPlays(n1, "16 26", "");
        peerPlays(n2, "", "");
        tap("015 115 215 315");
        assertEquals("1", play("015 115 215 315").getParam("isBombHuoJian"));
        paint();
    }

    @Test
    public void d_theFirstHandToEmptyEndsTheGameOnEveryScreen() throws Exception {
        deal();
        // Five triples (3 to 7) and five singles, played whole as one play.
        String hand = "03 13 23 04 14 24 05 15 25 06 16 26 07 17 27 09 010 011 012 013";
        clientIsLandlord(hand);
        int total = GameSession.totalScore;
        int other = Integer.parseInt(s.seatScores[n1]);
        select(hand);
        ResponseParser end = play(hand);
        assertEquals("1", end.getParam("isStageEnd"));
        // leavecount is 0 for the client and 17 for n1, whose hand was never touched.
        assertEquals("0", end.getParam("leavecount" + me));
        assertEquals("17", end.getParam("leavecount" + n1));
        // a bid of 2 points: the landlord wins 2 from each of the others
        assertEquals(total + 4, end.getIntParam("ts" + me));
        assertEquals(other - 2, end.getIntParam("ts" + n1));
        waitFor("the result", () -> GameSession.state == -4);
        assertEquals("1", GameStore.result.getParam("isStageEnd"));
        assertEquals(total + 4, GameSession.totalScore);
        assertEquals(String.valueOf(other - 2), s.seatScores[n1]);
        // The client's seat title ends with a full-width space and the new total.
        assertTrue(s.seatTitles[me], s.seatTitles[me].endsWith("　" + (total + 4)));
        paint();
    }

    @Test
    public void e_whenMyCountdownRunsOutTheProgramBidsPlaysOrPasses() throws Exception {
        deal();
        for (int i = 0; i < 3; i++) {
            int seat = (first + i) % 3;
            if (seat == me) {
                waitFor("my bid", () -> s.bidTurnSeat == me);
                // Forcing the countdown to 1 makes the client bid by itself, and it sends idx 0, 1
                // point.
                s.countdown = 1;
                assertEquals(0, seen(615, me).getIntParam("JiaoFenValueIdx"));
            } else {
                bid(seat, 3);
            }
        }
        waitFor("the play", () -> GameSession.state == 102 && s.currentSeat == me);
        String lowest = card(0).getText();
        s.countdown = 1;
        // When the clock runs out in play, the client plays card(0) alone, which is taken here as
        // the lowest card.
        assertEquals(lowest + ";", seen(616, me).getParam("cards"));
        peerPlays(n1, "41", "");
        peerPlays(n2, "", "");
        s.countdown = 1;
        // The next timeout, with n1's card to beat, sends a pass. After n2's pass it is the second
        // one, so firstsite hands the lead back to n1.
        ResponseParser pass = seen(616, me);
        assertEquals(0, pass.getIntParam("count"));
        assertEquals(n1, pass.getIntParam("firstsite"));
    }

    @Test
    public void f_playingCardsClosesThePassConfirmation() throws Exception {
        deal();
        clientIsLandlord("03 04 05 06 07 08 09 010 011 012 013 014 14 24 015 115 215 315 40 41");
        select("03");
        play("03");
        peerPlays(n1, "33", "");
        peerPlays(n2, "", "");
        key(Canvas.KEY_NUM5);
        assertTrue(s.confirmShown);
        String lowest = card(0).getText();
        // With the confirmation shown, key 1 marks the card at the cursor, taken here to be card
        // 0, and key 5 then plays it instead of passing.
        key(Canvas.KEY_NUM1);
        play(lowest);
        assertFalse(s.confirmShown);
    }

    @Test
    public void g_aNewHandShowsNoMessageFromTheLastOne() throws Exception {
        // Runs on the screen f leaves, where n1 holds the turn, so key 5 shows the not-my-turn
        // message that the new deal must clear.
        key(Canvas.KEY_NUM5);
        assertEquals("还没轮到我", s.messageLine1);
        deal();
        bid(first, 3);
        assertEquals(0, s.messageLines);
    }
}
