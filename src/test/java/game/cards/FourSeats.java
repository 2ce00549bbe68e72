package game.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.Phone.choose;
import static support.Phone.command;
import static support.Phone.current;
import static support.Phone.key;
import static support.Phone.type;
import static support.Phone.waitFor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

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
 * The jobs of the four-seat card games (ids 9 and 10): the client at one seat, scripted peers at the others.
 * The client logs in as the user of a peer that played and dropped, so the first test is its coming back;
 * every later test starts a new deal by letting the peers leave and new ones sit down.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public abstract class FourSeats {
    static int gameId, names;
    static String gameName;
    static Peer back;
    /** The peers by seat (null at the client's seat) and the hands as the stand-in dealt them, less the plays. */
    static Peer[] peers = new Peer[4];
    static List<List<String>> hands;
    static int zhuang, lastPlayer, passes;
    static boolean seated;

    /** The client's hand in its order, as card codes. */
    protected abstract List<String> hand();

    protected abstract int[] counts();

    /** The plays on the table in this track. */
    protected abstract int tricks();

    protected abstract boolean confirming();

    protected abstract boolean selected(int card);

    /** The index of the card under the cursor, and cards per row. */
    protected abstract int cursor();

    protected abstract int perRow();

    protected abstract void tapCard(int card);

    protected static void open(int id, String name) throws Exception {
        gameId = id;
        gameName = name;
        Phone.start();
        back = new Peer(name + "甲", id);
        key(Canvas.KEY_NUM5);
        choose("开始游戏");
        waitFor("the login form", () -> current() instanceof Form);
        type(0, back.uid);
        type(1, "pw");
        command("登录");
        waitFor("the game tabs", () -> current() instanceof GameMenu && item(0).indexOf('[') > 0);
    }

    static String item(int i) {
        return ((GameMenu) current()).getItemText(i);
    }

    static boolean has(String prefix) {
        for (int i = 0; i < 20; i++) {
            if (item(i).startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    protected static GameSession s() {
        return GameSession.session;
    }

    static int me() {
        return seated ? s().mySeat : -1;
    }

    static int rank(String code) {
        return Integer.parseInt(code.substring(1));
    }

    static List<String> cards(String list) {
        List<String> l = new ArrayList<String>();
        for (Object o : ResponseParser.split(list, ';')) {
            l.add((String) o);
        }
        return l;
    }

    static String join(List<String> cards) {
        StringBuilder b = new StringBuilder();
        for (String c : cards) {
            b.append(c).append(';');
        }
        return b.toString();
    }

    static Peer watcher() {
        return peers[peers[0] != null ? 0 : 1];
    }

    /** Reads the deal from the peers' start messages. */
    static void deal() throws Exception {
        hands = new ArrayList<List<String>>(Arrays.asList(null, null, null, null));
        for (Peer p : new ArrayList<Peer>(Arrays.asList(peers))) {
            if (p != null) {
                ResponseParser st = p.next(5);
                int seat = st.getIntParam("myTurn");
                peers[seat] = p;
                hands.set(seat, cards(st.getParam("PaiList")));
                zhuang = st.getIntParam("zhuang");
                assertEquals("1", st.getParam("isFirstStage"));
            }
        }
        lastPlayer = zhuang;
        passes = 0;
    }

    /**
     * The peers leave and new ones sit down: a new deal at the same table. With mine, until the client holds
     * the 3 of diamonds.
     */
    void startGame(boolean mine) throws Exception {
        do {
            for (int i = 0; i < 4; i++) {
                if (peers[i] != null) {
                    peers[i].send("4|21&startroomid=0");
                    peers[i].next(21);
                    peers[i].drop();
                }
            }
            for (int i = 0; i < 4; i++) {
                if (i != me()) {
                    peers[i] = new Peer(gameName + ++names, gameId);
                    peers[i].send("3&roomid=0");
                }
            }
            deal();
        } while (mine && zhuang != me());
        Set<String> dealt = new HashSet<String>();
        for (List<String> h : hands) {
            dealt.addAll(h == null ? dealt : h);
        }
        waitFor("the deal", () -> current() == s() && GameSession.state == 102 && hand().size() == 13
                && Collections.disjoint(hand(), dealt));
        hands.set(me(), new ArrayList<String>(hand()));
    }

    /** A card of the hand with a rank strictly between the two. */
    static String between(List<String> hand, int low, int high) {
        for (String c : hand) {
            if (rank(c) > low && rank(c) < high) {
                return c;
            }
        }
        throw new AssertionError("no card between " + low + " and " + high + " in " + hand);
    }

    /** A peer plays (cards "" passes). */
    static ResponseParser play(int seat, String cards) throws Exception {
        peers[seat].send("616&mycount=" + hands.get(seat).size() + "&count=" + cards(cards).size()
                + (cards.length() > 0 ? "&cards=" + cards : ""));
        return played(seat, cards);
    }

    /** Waits for the play to come back from the stand-in, and for the client to show whose turn follows. */
    static ResponseParser played(int seat, String cards) throws Exception {
        ResponseParser r;
        while ((r = watcher().next(616)).getIntParam("idx") != seat) {
        }
        assertEquals(cards, r.getParam("cards"));
        hands.get(seat).removeAll(cards(cards));
        if (cards.length() > 0) {
            lastPlayer = seat;
            passes = 0;
        } else {
            passes++;
        }
        int turn = passes == 3 ? lastPlayer : (seat + 1) % 4;
        passes %= 3;
        if (seated && hands.get(seat).size() > 0) {
            waitFor("seat " + turn + " to play", () -> s().currentSeat == turn);
        }
        return r;
    }

    /** Moves the cursor with the arrow keys and toggles the card with 1. */
    void pick(int card) {
        for (int n = 0; n < 40 && cursor() != card; n++) {
            key(cursor() / perRow() != card / perRow() ? Canvas.KEY_NUM8 : Canvas.KEY_NUM6);
        }
        key(Canvas.KEY_NUM1);
    }

    static void refused(String line1, String line2) {
        assertEquals(line1, s().messageLine1);
        assertEquals(line2, s().messageLine2);
    }

    static void paint() {
        s().paint(Image.createImage(176, 208).getGraphics());
    }

    @Test
    public void a_aClientThatComesBackGetsItsHandAndTheTable() throws Exception {
        back.send("3&roomid=0");
        peers[0] = back;
        for (int i = 1; i < 4; i++) {
            peers[i] = new Peer(gameName + ++names, gameId);
            peers[i].send("3&roomid=0");
        }
        deal();
        int mine = Arrays.asList(peers).indexOf(back);
        play(zhuang, "33;");
        play((zhuang + 1) % 4, "");
        back.drop();
        peers[mine] = null;

        for (int tab = 0; tab < 3 && !has(gameName + "["); tab++) {
            key(Canvas.KEY_NUM6);
        }
        GameMenu menu = (GameMenu) current();
        for (int n = 0; n < 20 && !menu.getItemText(menu.getSelectedIndex()).startsWith(gameName + "["); n++) {
            key(Canvas.KEY_NUM8);
        }
        key(Canvas.KEY_NUM5);
        waitFor("the servers", () -> current() instanceof GameMenu && item(0).indexOf("区") > 0);
        key(Canvas.KEY_NUM5);
        waitFor("the rooms", () -> current() instanceof GameMenu && item(0).startsWith("房间1["));
        key(Canvas.KEY_NUM5);
        seated = true;
        waitFor("the running table", () -> current() == s() && GameSession.state == 102
                && counts()[zhuang] == 12);
        assertEquals(mine, s().mySeat);
        assertEquals(new HashSet<String>(hands.get(mine)), new HashSet<String>(hand()));
        for (int i = 0; i < 4; i++) {
            assertEquals(hands.get(i).size(), counts()[i]);
        }
        assertEquals(2, tricks());
        assertEquals((zhuang + 2) % 4, s().currentSeat);
        paint();
    }

    @Test
    public void b_theDealGives13CardsEachAndTheDiamondThreeLeads() throws Exception {
        startGame(false);
        Set<String> all = new HashSet<String>();
        for (int i = 0; i < 4; i++) {
            assertEquals(13, hands.get(i).size());
            assertEquals(13, counts()[i]);
            all.addAll(hands.get(i));
        }
        assertEquals(52, all.size());
        assertTrue(hands.get(zhuang).contains("33"));
        assertEquals(zhuang, s().currentSeat);
        paint();
    }

    @Test
    public void c_playsAreCheckedAndThreePassesGiveTheLeadBack() throws Exception {
        startGame(true);
        int me = me(), next = (me + 1) % 4;
        pick(1);
        key(Canvas.KEY_NUM5);
        refused("第一盘先出牌", "必须含方块3");
        key(Canvas.KEY_NUM3);
        assertFalse(selected(1));
        pick(0);
        key(Canvas.KEY_NUM5);
        played(me, "33;");
        List<String> h = hand();
        int last = h.size() - 1, hi = rank(h.get(last));
        play(next, between(hands.get(next), rank(h.get(0)), hi) + ";");
        play((me + 2) % 4, "");
        play((me + 3) % 4, "");
        pick(0);
        pick(last);
        key(Canvas.KEY_NUM5);
        refused("出牌不符合", "规则,请重选！");
        key(Canvas.KEY_NUM3);
        pick(0);
        key(Canvas.KEY_NUM5);
        refused("您出牌太小", "请重新选牌！");
        key(Canvas.KEY_NUM3);
        key(Canvas.KEY_NUM5);
        assertTrue(confirming());
        key(Canvas.KEY_NUM5);
        played(me, "");
        // the third pass: the last player leads again
        assertEquals(next, s().currentSeat);
        assertEquals(0, tricks());
        play(next, between(hands.get(next), 0, hi) + ";");
        play((me + 2) % 4, "");
        play((me + 3) % 4, "");
        tapCard(last);
        assertTrue(selected(last));
        key(Canvas.KEY_NUM5);
        played(me, h.get(last) + ";");
        assertEquals(last, hand().size());
        paint();
    }

    @Test
    public void d_aSeatThatRunsOutEndsTheStageWithTheResult() throws Exception {
        // the winner is a peer at a seat other than 0
        do {
            startGame(false);
        } while (zhuang == 0 || zhuang == me());
        int me = me(), winner = zhuang, total = GameSession.totalScore;
        int winnerScore = Integer.parseInt(s().seatScores[winner]);
        ResponseParser r = play(winner, join(hands.get(winner)));
        assertEquals("1", r.getParam("isStageEnd"));
        for (Peer p : peers) {
            while (p != null && p != watcher() && !r.getText().equals(p.next(616).getText())) {
            }
        }
        waitFor("the stage end", () -> GameSession.state == -4);
        assertTrue(GameStore.result.getText().startsWith(r.getText()));
        for (int i = 0; i < 4; i++) {
            assertEquals(r.getParam("ts" + i), s().seatScores[i]);
            assertTrue(s().seatTitles[i].endsWith(r.getParam("ts" + i)));
        }
        assertEquals(total - hands.get(me).size(), GameSession.totalScore);
        // the winner gets the cards left in the other hands
        for (List<String> h : hands) {
            winnerScore += h.size();
        }
        assertEquals(String.valueOf(winnerScore), r.getParam("ts" + winner));
        assertEquals(0, counts()[winner]);
        paint();
    }

    @Test
    public void e_whenMyTimeRunsOutTheProgramPlaysForMe() throws Exception {
        startGame(true);
        int me = me(), next = (me + 1) % 4;
        assertTrue(s().countdown > 20);
        // the turn's time runs down to its last seconds
        s().countdown = 2;
        // the first lead of the first stage plays the 3 of diamonds
        played(me, "33;");
        play(next, hands.get(next).get(0) + ";");
        play((me + 2) % 4, "");
        play((me + 3) % 4, "");
        s().countdown = 2;
        // a follower passes
        played(me, "");
        assertEquals(12, hand().size());
    }
}
