/*
 * Plays Chinese chess through the emulator against a scripted Peer, then checks XiangqiCanvas's
 * static canMove and its check tests on hand-built boards. Tests run in name order. The a-tests
 * need no game. Each b-test calls newGame, which after the first call ends the previous game by
 * having that peer leave, then seats a fresh peer. The client's moves go in by cursor keys or
 * taps. The peer's moves go out as code 301 messages in its own coordinates, which are turned by
 * 180 degrees and converted by answer.
 */
package game.chinaxq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static support.Phone.alert;
import static support.Phone.choose;
import static support.Phone.command;
import static support.Phone.current;
import static support.Phone.key;
import static support.Phone.tap;
import static support.Phone.waitFor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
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
 * Chinese chess between the emulator client (seat 0, moving first) and a scripted peer (seat 1),
 * then XiangqiCanvas's move rules on set-up boards. Points are (x, y) in the client's view.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XiangqiTest {
    /**
     * The peer seated now; newGame replaces it, and while it is null the client has not sat down
     * yet.
     */
    static Peer peer;
    static int peers;
    static ResponseParser peerStart;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    static XiangqiCanvas game() {
        return (XiangqiCanvas) GameSession.session;
    }

    static void paint() {
        GameSession.session.paint(Image.createImage(176, 176).getGraphics());
    }

    /** Seats the client (the first time) and a new peer; the previous peer leaves first. */
    static XiangqiCanvas newGame() throws Exception {
        if (peer == null) {
            Phone.sitDown("玩家甲", "中国象棋");
        } else {
            if (GameSession.state < -100) {
                // a key leaves the result screen; below -6 the channel does not poll
                key(Canvas.KEY_NUM5);
            }
            // Whether a game was running is read before the leave message goes out; only then is
            // the end form waited for and confirmed.
            boolean running = GameSession.state > 0;
            peer.send("4");
            if (running) {
                waitFor("the end form", () -> current() instanceof Form && "本局结束".equals(current().getTitle()));
                command("确定");
            }
            waitFor("the free seat", () -> GameSession.playerIds[1].length() == 0);
        }
        peer = new Peer("玩家乙" + ++peers, 3);
        peer.send("3&roomid=0");
        peerStart = peer.next(5);
        // The game is ready once the state is 102, the board is on screen and seat 0, the client,
        // has the turn.
        waitFor("the start", () -> GameSession.state == 102 && current() == game() && game().currentSeat == 0);
        return game();
    }

    /** Moves the cursor by keys to (x, y) and presses 5 there. */
    static void go(int x, int y) {
        XiangqiCanvas s = game();
        // Steps one point per key until the column matches, 6 raising x and 4 lowering it, then
        // does the same for the row with 8 and 2.
        while (s.cursor[0] != x) {
            key(s.cursor[0] < x ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
        }
        while (s.cursor[1] != y) {
            key(s.cursor[1] < y ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
        }
        key(Canvas.KEY_NUM5);
    }

    /** The move the peer receives next, checked against these points. */
    static ResponseParser sent(int x0, int y0, int x1, int y1) throws Exception {
        // The four points and idx 0, the mover's seat, are compared as one string, so a failure
        // shows the whole move.
        ResponseParser m = peer.next(301);
        assertEquals(x0 + "," + y0 + "," + x1 + "," + y1 + ",0", m.getParam("x0") + "," + m.getParam("y0") + ","
                + m.getParam("x1") + "," + m.getParam("y1") + "," + m.getParam("idx"));
        return m;
    }

    static ResponseParser play(int x0, int y0, int x1, int y1) throws Exception {
        go(x0, y0);
        go(x1, y1);
        return sent(x0, y0, x1, y1);
    }

    /** The peer moves, sending its own view's points, and the client gets the turn back. */
    static void answer(int x0, int y0, int x1, int y1, String extra) throws Exception {
        // The peer sees the board turned by 180 degrees: (x, y) becomes (8 - x, 9 - y), so the
        // client's (7, 0) goes out as the peer's (1, 9). extra is appended as it stands, such as
        // "&jj=1".
        peer.send("301&x0=" + (8 - x0) + "&y0=" + (9 - y0) + "&x1=" + (8 - x1) + "&y1=" + (9 - y1) + extra);
        waitFor("the answer", () -> game().currentSeat == 0);
    }

    /** The piece on (x, y) as a letter of KABNRCP, upper case for side 0, or "." */
    static String at(Pair[][] b, int x, int y) {
        Pair p = b[x][y];
        String c = p == null ? "." : "KABNRCP".substring(p.second, p.second + 1);
        return p != null && p.first == 1 ? c.toLowerCase() : c;
    }

    static String at(int x, int y) {
        return at(game().board, x, y);
    }

    /** A board from pieces written as side, kind letter, x, y: "0K49 1K40". */
    static Pair[][] board(String pieces) {
        Pair[][] b = new Pair[9][10];
        for (String p : pieces.split(" ")) {
            // Characters 0 to 3 are side, kind letter, x and y, one digit each, so "1K40" puts
            // side 1's king at (4, 0).
            b[p.charAt(2) - '0'][p.charAt(3) - '0'] = new Pair(p.charAt(0) - '0', "KABNRCP".indexOf(p.charAt(1)));
        }
        return b;
    }

    /** Each move x0 y0 x1 y1 as four digits, for side 0 on that board. */
    static void moves(boolean allowed, String pieces, String... moves) {
        Pair[][] b = board(pieces);
        for (String m : moves) {
            assertEquals(pieces + ": " + m, allowed, XiangqiCanvas.canMove(0, b, m.charAt(0) - '0', m.charAt(1) - '0',
                    m.charAt(2) - '0', m.charAt(3) - '0'));
        }
    }

    @Test
    public void a1_king() {
        // The king steps one point straight inside side 0's palace (x 3..5, y 7..9), capturing
        // included; diagonal, two-point, null and own-piece moves are refused.
        moves(true, "0K49 1P47", "4948", "4939", "4959");
        moves(false, "0K49 0A39", "4939", "4938", "4947", "4949");
        moves(false, "0K38 0K47", "3828", "4746");
        moves(true, "0K48 1P47", "4847");
        Pair[][] b = board("0K49 1K40");
        // Refused: moving the other side's piece, a point off the board at y 10, and a start point
        // with no piece.
        assertFalse(XiangqiCanvas.canMove(1, b, 4, 9, 4, 8));
        assertFalse(XiangqiCanvas.canMove(0, b, 4, 9, 4, 10));
        assertFalse(XiangqiCanvas.canMove(0, b, 4, 8, 4, 7));
    }

    @Test
    public void a2_advisor() {
        moves(true, "0A39", "3948");
        moves(true, "0A48", "4837", "4859");
        moves(false, "0A48", "4838", "4847", "4826");
        moves(false, "0A37", "3726");
    }

    @Test
    public void a3_bishop() {
        // Bishops move two points diagonally unless the middle point, here (3, 8), is taken; 2543
        // would cross the river between y 4 and y 5.
        moves(true, "0B29", "2947", "2907");
        moves(false, "0B29 1P38", "2947", "2927", "2938");
        moves(true, "0B47", "4765", "4769");
        moves(false, "0B25", "2543");
    }

    @Test
    public void a4_knight() {
        // A knight's leg is the point next to it in the long direction. A piece there blocks that
        // move, so 1938 is refused with the own bishop on (2, 9), but is allowed when only (1, 8)
        // is taken.
        moves(true, "0N19", "1927", "1907");
        moves(false, "0N19 1P18", "1927", "1907", "1917", "1937");
        moves(false, "0N19 0B29", "1938");
        moves(true, "0N19 1P18", "1938");
    }

    @Test
    public void a5_rook() {
        // The rook slides to any empty point before the first piece in its way and can capture an
        // enemy piece, but cannot go past it.
        moves(true, "0R09 0P06", "0908", "0907", "0989");
        moves(false, "0R09 0P06", "0906", "0905", "0918");
        moves(true, "0R07 1P03", "0703");
        moves(false, "0R07 1P03", "0702");
    }

    @Test
    public void a6_cannon() {
        // The cannon moves like a rook but captures only over exactly one screen. No screen (1713,
        // 1737), two screens (the own pawn added on (1, 4)) or a move past a screen without a
        // capture (1712, 1711, 1747) is refused.
        moves(true, "0C17 1P13 1N10", "1714", "1710", "1747");
        moves(false, "0C17 1P13 1N10", "1713", "1712", "1711", "1706");
        moves(false, "0C17 0P14 1P13 1N10", "1710");
        moves(true, "0C17 0P37 1R57", "1757");
        moves(false, "0C17 0P37 1R57", "1747");
        moves(false, "0C17 1R37", "1737");
    }

    @Test
    public void a7_pawn() {
        // A pawn before the river (y 5 or more) only moves one point forward to a smaller y; after
        // crossing it may also step sideways, but not backward or two points.
        moves(true, "0P46", "4645");
        moves(false, "0P46", "4647", "4636", "4656", "4644");
        moves(true, "0P44", "4434", "4454", "4443");
        moves(false, "0P44", "4445", "4442");
        moves(false, "0P45", "4535", "4555");
    }

    @Test
    public void a8_checkAndTheEnds() {
        XiangqiCanvas c = new XiangqiCanvas();
        String[] checks = {"0K49 1K30 0R37", "0K59 1K40 0C47 0P45", "0K59 1K40 0N52", "0K59 1K40 0P41", "0K59 1K40 0P50"};
        // Characters 12 and 13 of each board give the third piece's point, which is the piece
        // expected as threatPiece.
        for (String b : checks) {
            c.board = board(b);
            assertTrue(b, c.isInCheck());
            assertSame(b, c.board[b.charAt(12) - '0'][b.charAt(13) - '0'], c.threatPiece);
        }
        // There is no check when the line is blocked, a cannon has no screen, a knight's leg is
        // taken, the pawn is not adjacent, or side 1 has no king.
        String[] none = {"0K49 1K30 0R37 1P33", "0K59 1K40 0C47", "0K59 1K40 0N52 1A51", "0K59 1K40 0P42", "0K49 0R47"};
        for (String b : none) {
            c.board = board(b);
            assertFalse(b, c.isInCheck());
        }
        // evaluateCheck runs on the last board, which has no side 1 king, and gives 1. Two kings
        // facing on an open file give 2, and any other board gives 0, even one where the rook
        // checks. These are the jg values the client sends in b4.
        assertEquals(1, c.evaluateCheck());
        c.board = board("0K49 1K40");
        assertEquals(2, c.evaluateCheck());
        c.board = board("0K49 1K40 1P43");
        assertEquals(0, c.evaluateCheck());
        c.board = board("0K39 1K40 0R47");
        assertEquals(0, c.evaluateCheck());
        c.mySeat = 1;
        c.board = board("1K49 0K30 1R37");
        assertTrue(c.isInCheck());
    }

    @Test
    public void b1_bothSeatedTheGameStarts() throws Exception {
        XiangqiCanvas s = newGame();
        assertEquals("1", peerStart.getParam("myTurn"));
        assertEquals("0", peerStart.getParam("zhuang"));
        assertEquals(0, s.mySeat);
        assertEquals(0, s.currentSeat);
        assertTrue(s.countdown > 60);
        String rows = "";
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 9; x++) {
                rows += at(x, y);
            }
            rows += y < 9 ? "/" : "";
        }
        // Row 0 is the peer's back rank in lower case, and the client's own pieces are on the
        // bottom rows.
        assertEquals("rnbakabnr/........./.c.....c./p.p.p.p.p/........./"
                + "........./P.P.P.P.P/.C.....C./........./RNBAKABNR", rows);
        // createBoard(1) is seat 1's view: the same pieces turned by 180 degrees, so (x, y) there
        // matches (8 - x, 9 - y) here.
        Pair[][] other = s.createBoard(1);
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 10; y++) {
                assertEquals(at(s.board, x, y), at(other, 8 - x, 9 - y));
            }
        }
        assertSame(XiangqiCanvas.enableHandImage, s.cursorImage());
        assertTrue(s.seatTitles[0], s.seatTitles[0].startsWith("本家\u3000玩家甲"));
        assertTrue(s.seatTitles[1], s.seatTitles[1].startsWith("对家\u3000玩家乙"));
        paint();
    }

    @Test
    public void b2_movesReachBothBoardsAndRefusedMovesStay() throws Exception {
        XiangqiCanvas s = newGame();
        // taps a little off the points (1,7) and (4,7)
        for (int x : new int[] {1, 4}) {
            tap(s.boardX + BoardLayout.originX + BoardLayout.cellWidth * x + 3,
                    s.boardY + BoardLayout.originY + BoardLayout.cellHeight * 7 - 3);
        }
        sent(1, 7, 4, 7);
        assertEquals(".", at(1, 7));
        assertEquals("C", at(4, 7));
        assertEquals(1, s.currentSeat);
        // the peer's horse from its (1,9) to (2,7), turned by 180 degrees
        answer(7, 0, 6, 2, "");
        assertEquals("n", at(6, 2));
        assertEquals(".", at(7, 0));
        assertEquals(6, s.remoteToX);
        // the horse's leg (2,9) is taken
        go(1, 9);
        go(3, 8);
        assertEquals("N", at(1, 9));
        assertEquals(0, s.currentSeat);
        play(4, 9, 4, 8);
        answer(6, 2, 7, 0, "");
        play(4, 8, 3, 8);
        answer(7, 0, 6, 2, "");
        // out of the palace
        go(3, 8);
        go(2, 8);
        assertEquals("K", at(3, 8));
        assertEquals(".", at(2, 8));
        play(3, 8, 4, 8);
    }

    @Test
    public void b3_checkIsShownAndAFourthCheckInARowIsRefused() throws Exception {
        XiangqiCanvas s = newGame();
        play(0, 9, 0, 8);
        answer(8, 0, 8, 1, "");
        play(0, 8, 3, 8);
        answer(8, 1, 8, 0, "");
        // After the first two moves the rook stands on (3, 8). It takes the advisor at (3, 0),
        // then shuttles between (3, 0) and (3, 1), checking the king each time while the peer
        // moves it between (4, 0) and (4, 1).
        int[][] checks = {{3, 8, 3, 0}, {3, 0, 3, 1}, {3, 1, 3, 0}};
        for (int i = 0; i < 3; i++) {
            int[] m = checks[i];
            go(m[0], m[1]);
            go(m[2], m[3]);
            assertTrue(s.check);
            assertEquals(0, s.messageSeat);
            paint();
            assertEquals("1", sent(m[0], m[1], m[2], m[3]).getParam("jj"));
            answer(4, i % 2 == 0 ? 0 : 1, 4, i % 2 == 0 ? 1 : 0, "");
        }
        go(3, 0);
        go(3, 1);
        assertEquals("不允许连将超过三次！", alert());
        assertEquals("R", at(3, 0));
        assertEquals(".", at(3, 1));
        assertEquals(0, s.currentSeat);
        // a move without check starts the count again
        assertEquals("", play(3, 0, 3, 2).getParam("jj"));
        // The peer's jj=1 marks its move as check, so the client shows it with messageSeat 1.
        answer(7, 2, 5, 2, "&jj=1");
        assertTrue(s.check);
        assertEquals(1, s.messageSeat);
        paint();
        assertEquals("1", play(3, 2, 3, 1).getParam("jj"));
    }

    @Test
    public void b4_theEndsOfTheGameReachBothScreens() throws Exception {
        XiangqiCanvas s = newGame();
        play(0, 9, 0, 8);
        answer(8, 0, 8, 1, "");
        play(0, 8, 3, 8);
        answer(8, 1, 8, 0, "");
        play(3, 8, 3, 0);
        answer(8, 0, 8, 1, "");
        // The rook takes the king on (4, 0): jg 1, with a score of 1 for seat 0 and -1 for seat 1.
        ResponseParser m = play(3, 0, 4, 0);
        assertEquals("1", m.getParam("jg"));
        assertEquals("1,-1", m.getParam("ts0") + "," + m.getParam("ts1"));
        // State -103 is the win screen. Key 5 then moves to -4, and the star key opens the game
        // menu, whose 继续游戏 item returns to the board.
        waitFor("the win", () -> GameSession.state == -103);
        assertEquals("1", GameStore.result.getParam("jg"));
        assertEquals("1,-1", s.seatScores[0] + "," + s.seatScores[1]);
        assertEquals(1, GameSession.totalScore);
        paint();
        key(Canvas.KEY_NUM5);
        assertEquals(-4, GameSession.state);
        key(Canvas.KEY_STAR);
        waitFor("the menu", () -> current() instanceof GameMenu);
        assertEquals("聊天", ((GameMenu) current()).getItemText(7));
        choose("继续游戏");
        waitFor("the board", () -> current() == s);

        // the own pawn leaves the file between the generals: the mover loses
        newGame();
        // The centre pawn walks from (4, 6) to (4, 3) while the peer's rook shuttles between (8,
        // 0) and (8, 1); its step aside to (3, 3) leaves the kings facing.
        int[][] pawn = {{4, 6, 4, 5}, {4, 5, 4, 4}, {4, 4, 4, 3}};
        for (int i = 0; i < 3; i++) {
            int[] p = pawn[i];
            assertEquals("", play(p[0], p[1], p[2], p[3]).getParam("jg"));
            answer(8, i % 2, 8, 1 - i % 2, "");
        }
        m = play(4, 3, 3, 3);
        // jg 2 scores 0 for seat 0 and 1 for seat 1 and ends in state -104.
        assertEquals("2", m.getParam("jg"));
        assertEquals("0,1", m.getParam("ts0") + "," + m.getParam("ts1"));
        waitFor("the loss", () -> GameSession.state == -104);
        assertEquals("0", s.seatScores[0]);
    }

    @Test
    public void b5_whenTheClockRunsOutAMoveIsPlayed() throws Exception {
        XiangqiCanvas s = newGame();
        // With one second left the clock runs out and the client moves by itself; here the pawn on
        // (0, 6) advances.
        s.countdown = 1;
        sent(0, 6, 0, 5);
        assertEquals("P", at(0, 5));
        assertEquals(1, s.currentSeat);
        s.countdown = 1;
        // On the peer's turn the clock reaches 0 during the sleep, but the client does not move
        // for seat 1: nothing arrives on (0, 4) and the turn stays put.
        Thread.sleep(2500);
        assertEquals(0, s.countdown);
        assertEquals(1, s.currentSeat);
        assertEquals(".", at(0, 4));
    }
}
