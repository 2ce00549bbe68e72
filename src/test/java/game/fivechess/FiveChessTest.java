/*
 * Drives a five-in-a-row game on the emulated phone against a scripted peer and checks the board
 * through its private board array, its fields and what paint() draws. Moves go in by keys or taps.
 * The peer reads each 201 the client sends and answers with its own. The tests run in name order
 * and share one session, board and cursor, so each one starts where the last stopped: the cursor
 * left at (2,0) by one test is what the next test's key presses start from. newGame() resets the
 * table between the later tests by going back to the hall and re-entering a room.
 */
package game.fivechess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.Phone.choose;
import static support.Phone.current;
import static support.Phone.key;
import static support.Phone.tap;
import static support.Phone.waitFor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.GameMenu;
import app.game.ResponseParser;
import cardgame.BaseCanvas;
import cardgame.GameMidlet;
import cardgame.GameSession;
import cardgame.GameStore;
import support.Peer;
import support.Phone;

/** Five-in-a-row between the emulator client (seat 0, moves first) and a scripted peer (seat 1). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FiveChessTest {
    /**
     * One peer for the whole class; its message queue carries over from test to test, so every
     * test must read each message it causes.
     */
    static Peer peer;

    @BeforeClass
    public static void seatBoth() throws Exception {
        // Setup order matters: the phone must be seated before the peer joins room 0, so the peer
        // takes seat 1 and the client moves first.
        Phone.start();
        Phone.sitDown("甲方一", "五子棋");
        peer = new Peer("乙方二", 1);
        peer.send("3&roomid=0");
    }

    static FiveChessBoard s() {
        return (FiveChessBoard) GameSession.session;
    }

    static int[][] board() throws Exception {
        Field f = FiveChessBoard.class.getDeclaredField("board");
        f.setAccessible(true);
        // Returns the game's own array, not a copy, so writes through it (as in the last test)
        // change the live board. The tests read 1 for the client's stones and 2 for the peer's. An
        // empty point reads -1 on a fresh board and 0 where a stone was taken back or the board
        // was restored.
        return (int[][]) f.get(s());
    }

    static int cell(int x, int y) throws Exception {
        return board()[x][y];
    }

    /** What the screen paints: its texts, and "x,y" of the red frames (the last move). */
    static List<String> shown() {
        // This first paint goes to a 176×176 off-screen image and its output is discarded; only
        // the second paint's calls are recorded.
        s().paint(Image.createImage(176, 176).getGraphics());
        final List<String> out = new ArrayList<String>();
        s().paint(new Graphics() {
            int color;
            // Packs the three components as 0xRRGGBB, so the red check works whichever setColor
            // overload the board calls.
            public void setColor(int r, int g, int b) { color = r << 16 | g << 8 | b; }
            public void setColor(int rgb) { color = rgb; }
            public int getColor() { return color; }
            public Font getFont() { return Font.getDefaultFont(); }
            public void setFont(Font f) { }
            public void drawString(String t, int x, int y, int a) { out.add(t); }
            // Only red rectangles are recorded, as the top-left corner in the same "x,y" form
            // frameAt builds.
            public void drawRect(int x, int y, int w, int h) { if (color == 0xFF0000) out.add(x + "," + y); }
            public void fillRect(int x, int y, int w, int h) { }
            public void drawImage(Image i, int x, int y, int a) { }
            public void clipRect(int x, int y, int w, int h) { }
            public void setClip(int x, int y, int w, int h) { }
            public int getClipX() { return 0; }
            public int getClipY() { return 0; }
            public int getClipWidth() { return 0; }
            public int getClipHeight() { return 0; }
        });
        return out;
    }

    static String frameAt(int x, int y) {
        int c = FiveChessBoard.cellSize;
        // The frame is a cell-sized square centred on the point. With cellSize 16 and originX 8,
        // point x = 2 gives 8 + 32 - 8 = 32.
        return (FiveChessBoard.originX + x * c - c / 2) + "," + (FiveChessBoard.originY + y * c - c / 2);
    }

    static boolean shows(String prefix) {
        for (String t : shown()) {
            if (t.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    static String xyIdx(ResponseParser p) {
        // Gives "x,y,idx,resultid" from the message, e.g. "6,5,0,0" for the client's stone at
        // (6,5) that does not win.
        return p.getParam("x") + "," + p.getParam("y") + "," + p.getParam("idx") + "," + p.getParam("resultid");
    }

    /** The client's stone by a tap on the point; returns the 201 the peer got for it. */
    static ResponseParser tapStone(int x, int y) throws Exception {
        tapAt(x, y);
        ResponseParser p = peer.next(201);
        // Drops the last field, resultid, and checks that the peer got the tapped point from seat
        // 0.
        assertEquals(x + "," + y + ",0", xyIdx(p).substring(0, xyIdx(p).lastIndexOf(',')));
        return p;
    }

    /** The peer's stone; returns its 201 once the client has it. */
    static ResponseParser peerStone(final int x, final int y) throws Exception {
        peer.send("201&x=" + x + "&y=" + y);
        ResponseParser p = peer.next(201);
        // Waits until the stone is on the board and either the turn is back at seat 0 or the state
        // has left 102. Otherwise a peer stone that ends the game would leave the wait hanging.
        waitFor("the peer's stone", () -> cell(x, y) == 2 && (s().currentSeat == 0 || GameSession.state != 102));
        return p;
    }

    /** Dismisses a result, goes back to the hall and into room 1 again, where the next game starts. */
    static void newGame() throws Exception {
        // A state below -100 means a result page is up; the centre key dismisses it first, so the
        // menu key reaches the board's menu.
        if (GameSession.state < -100) {
            key(Canvas.KEY_NUM5);
        }
        key(Canvas.KEY_STAR);
        choose("退回大厅");
        choose("切换房间");
        key(Canvas.KEY_NUM5);
        peer.next(5);
        // The new game counts as started only when it is in state 102, seat 0 is to move, and
        // (5,5) is empty (-1), which tells the new board from the one just finished.
        waitFor("the next game", () -> GameSession.state == 102 && s().currentSeat == 0 && cell(5, 5) == -1);
    }

    @Test
    public void a_bothSeatsStartWithNamesAndTurn() throws Exception {
        ResponseParser seats = peer.next(3);
        // The seat message names the client as seat 0 and the peer as seat 1; the start message
        // gives the client the first move and seat 0 as dealer (zhuang).
        assertEquals("1,甲方一,乙方二", seats.getParam("seat") + "," + seats.getParam("n0") + "," + seats.getParam("n1"));
        ResponseParser start = peer.next(5);
        assertEquals("1", start.getParam("myTurn"));
        assertEquals("0", start.getParam("zhuang"));
        waitFor("the game", () -> GameSession.state == 102);
        assertEquals(0, s().mySeat);
        assertEquals(0, s().currentSeat);
        assertEquals("本家　甲方一　0", s().seatTitles[0]);
        assertEquals("对家　乙方二　0", s().seatTitles[1]);
        assertTrue(shown().toString(), shows("请落子"));
    }

    @Test
    public void b_keysAndPointerMoveTheCursorAndPlaceStones() throws Exception {
        // From the start point (5,5), 4 moves left and 2 moves up; 6 and 8 move right and down,
        // and 5 places a stone.
        keys("42");
        assertEquals("4,4", s().cursorX + "," + s().cursorY);
        keys("668");
        assertEquals("6,5", s().cursorX + "," + s().cursorY);
        keys("5");
        assertEquals("6,5,0,0", xyIdx(peer.next(201)));
        assertEquals(1, cell(6, 5));
        waitFor("the turn to pass", () -> s().currentSeat == 1);
        assertTrue(shows("请等待"));
        assertEquals("7,5,1,0", xyIdx(peerStone(7, 5)));
        assertTrue(shows("请落子"));
        assertTrue(shown().contains(frameAt(7, 5)));
        // A tap both places the stone and moves the cursor to the tapped point.
        tapStone(2, 0);
        assertEquals("2,0", s().cursorX + "," + s().cursorY);
        assertEquals(1, cell(2, 0));
        assertTrue(shown().contains(frameAt(2, 0)));
        peerStone(8, 5);
    }

    @Test
    public void c_whenTheTurnRunsOutAStoneIsPlaced() throws Exception {
        // From (2,0), six presses right and five down bring the cursor to (8,5), onto the peer's
        // stone.
        keys("66666688888");
        assertEquals("8,5", s().cursorX + "," + s().cursorY);
        // Setting the countdown to 2 lets the turn run out without any key press.
        s().countdown = 2;
        // (8,5) holds the peer's stone: the next point down the column is taken
        assertEquals("8,6,0,0", xyIdx(peer.next(201)));
        assertEquals(1, cell(8, 6));
        peerStone(9, 5);
    }

    @Test
    public void d_anOccupiedOrOffBoardPointTakesNoStone() throws Exception {
        // (9,5) holds the peer's stone, so pressing 5 there places nothing.
        keys("65");
        assertEquals("9,5", s().cursorX + "," + s().cursorY);
        keys("485");
        assertEquals("8,6", s().cursorX + "," + s().cursorY);
        tapAt(7, 5);
        tapAt(2, 0);
        // (5,11) lies off the board, whose points in these tests run from 0 to 10.
        tapAt(5, 11);
        // All four points keep their owners and seat 0 still has the turn, so none of the attempts
        // counted as a move.
        assertEquals("2,1,2,1", cell(9, 5) + "," + cell(8, 6) + "," + cell(7, 5) + "," + cell(2, 0));
        assertEquals(0, s().currentSeat);
        // none of them went out: the next 201 is the stone on the empty point
        tapStone(4, 4);
        peerStone(10, 0);
    }

    @Test
    public void e_fiveInARowEndsTheGameWithTheResult() throws Exception {
        int[] peerY = {1, 2, 3, 10};
        int[] myX = {2, 3, 5, 6};
        for (int i = 0; i < 4; i++) {
            assertEquals("0", tapStone(myX[i], 9).getParam("resultid"));
            // The peer answers on column 10 at rows 1 to 3, then at (0,10), so it never gets five
            // while the client builds row 9 around the gap at x = 4.
            peerStone(peerY[i] == 10 ? 0 : 10, peerY[i]);
        }
        // The stone at (4,9) fills the gap to 2..6 on row 9; the 201 sent with it carries resultid
        // 1 and both totals at 0.
        ResponseParser win = tapStone(4, 9);
        assertEquals("1", win.getParam("resultid"));
        assertEquals("0,0", win.getParam("ts0") + "," + win.getParam("ts1"));
        // State -103 is the win page here; the peer's wins in the next test end in -104.
        waitFor("the result", () -> GameSession.state == -103);
        assertTrue(shows("恭喜，您赢了"));
        assertTrue(shows("任意键继续..."));
        assertEquals("1", GameStore.result.getParam("resultid"));
        assertTrue(GameSession.messages.lastElement().toString().endsWith("本局结束，您的总分：0"));
        // the game menu leads back to the board and its result
        key(Canvas.KEY_STAR);
        choose("继续游戏");
        waitFor("the board", () -> current() == s() && GameSession.state == -103);
        key(Canvas.KEY_NUM5);
        // After the board is back, the centre key leaves the result for state -4, where the menu
        // offers the items checked below.
        assertEquals(-4, GameSession.state);
        key(Canvas.KEY_STAR);
        GameMenu menu = (GameMenu) current();
        assertEquals("继续游戏,退回大厅,聊天", menu.getItemText(0) + "," + menu.getItemText(1) + "," + menu.getItemText(7));
        choose("继续游戏");
    }

    /** The peer's stones one after another, each answered with the result id given. */
    static void peerStones(int[][] stones, String results) throws Exception {
        for (int i = 0; i < stones.length; i++) {
            peer.send("201&x=" + stones[i][0] + "&y=" + stones[i][1]);
            // The i-th stone's 201 must carry the i-th digit of results, so each stone before the
            // last must not end the game.
            assertEquals(String.valueOf(results.charAt(i)), peer.next(201).getParam("resultid"));
        }
    }

    @Test
    public void f_fiveCountsInEveryDirectionUpToTheEdges() throws Exception {
        // down the right edge, the last stone filling the gap
        newGame();
        // The gap at (10,8) is filled last, so five counts across a stone placed between others
        // and along the last column.
        peerStones(new int[][] {{10, 6}, {10, 7}, {10, 9}, {10, 10}, {10, 8}}, "00001");
        waitFor("the loss", () -> GameSession.state == -104);
        assertTrue(shows("您输了，请加油"));
        // diagonal into the top left corner, by the client
        newGame();
        for (int i = 1; i < 5; i++) {
            tapStone(i, i);
            peerStone(0, 4 + i);
        }
        // The fifth stone at (0,0) completes the diagonal (0,0)–(4,4), and the red frame must sit
        // on that corner.
        assertEquals("1", tapStone(0, 0).getParam("resultid"));
        waitFor("the win", () -> GameSession.state == -103);
        assertTrue(shown().contains(frameAt(0, 0)));
        // the other diagonal into the bottom left corner
        newGame();
        peerStones(new int[][] {{1, 9}, {2, 8}, {3, 7}, {4, 6}, {0, 10}}, "00001");
        waitFor("the loss", () -> GameSession.state == -104);
        // along the top edge; a row does not go on into the next one
        newGame();
        // Four stones at the end of row 0 and one at the start of row 1 must not count as five;
        // only (6,0), which makes 6..10 on row 0, wins.
        peerStones(new int[][] {{7, 0}, {8, 0}, {9, 0}, {10, 0}, {0, 1}, {6, 0}}, "000001");
        waitFor("the loss", () -> GameSession.state == -104);
    }

    @Test
    public void g_reenteringTheRunningTableRestoresTheBoard() throws Exception {
        newGame();
        // The first stone goes where the new board puts the cursor, (5,5).
        key(Canvas.KEY_NUM5);
        assertEquals("5,5,0,0", xyIdx(peer.next(201)));
        peerStone(0, 3);
        // the connection drops; the user starts over and enters the same room
        BaseCanvas.getConnection().terminate();
        GameMidlet.resetGame();
        choose("开始游戏");
        Phone.type(1, "pw");
        Phone.command("登录");
        waitFor("the game tabs", () -> firstItem().indexOf('[') > 0);
        // At most ten presses down, to reach the five-in-a-row tab without looping forever if it
        // never shows.
        for (int i = 0; i < 10 && !Phone.selectedItem().startsWith("五子棋["); i++) {
            key(Canvas.KEY_NUM8);
        }
        key(Canvas.KEY_NUM5);
        waitFor("the servers", () -> firstItem().startsWith("五子棋一区"));
        key(Canvas.KEY_NUM5);
        waitFor("the rooms", () -> firstItem().startsWith("房间1["));
        key(Canvas.KEY_NUM5);
        waitFor("the restored game", () -> current() == GameSession.session && GameSession.state == 102);
        // The client's (5,5) and the peer's (0,3) come back, and (4,4) from the earlier game reads
        // 0, so only the running game was restored.
        assertEquals("1,2,0", cell(5, 5) + "," + cell(0, 3) + "," + cell(4, 4));
        assertEquals("0,0", s().mySeat + "," + s().currentSeat);
        // The restored turn gets a running countdown, at most 30.
        assertTrue(s().countdown > 0 && s().countdown <= 30);
        assertTrue(shown().contains(frameAt(0, 3)));
        assertTrue(shows("请落子"));
        keys("65");
        assertEquals("6,5,0,0", xyIdx(peer.next(201)));
    }

    @Test
    public void h_anAcceptedTakeBackRemovesTheStonesAndGivesTheTurnBack() throws Exception {
        peerStone(1, 3);
        key(Canvas.KEY_STAR);
        choose("悔棋");
        // The client's take-back request reaches the peer with req=1, and resp=1 accepts it.
        assertEquals("1", peer.next(28).getParam("req"));
        peer.send("28&resp=1");
        waitFor("the answer", () -> current() instanceof Form && "悔棋".equals(current().getTitle()));
        Phone.command("确定");
        // After the confirmation, the client sends a 25 giving the turn to seat 0.
        ResponseParser back = peer.next(25);
        assertEquals("0", back.getParam("CurwhosTurn"));
        // Both the client's last stone (6,5) and the peer's reply (1,3) are removed, and the
        // last-move frame goes back to the peer's (0,3).
        waitFor("the board before my last stone", () -> cell(6, 5) == 0 && cell(1, 3) == 0);
        assertEquals("1,2", cell(5, 5) + "," + cell(0, 3));
        assertEquals(0, s().currentSeat);
        assertTrue(shown().contains(frameAt(0, 3)));
        tapStone(6, 6);
    }

    @Test
    public void i_aNewTableShowsNoChatFromTheLastOne() throws Exception {
        peer.send("6&text=再见");
        waitFor("the chat line", () -> "再见".equals(s().messageLine2));
        key(Canvas.KEY_STAR);
        choose("退回大厅");
        Phone.command("确定");
        // Keeps the old room list so the wait can tell when a new list has replaced it; only the
        // reference is compared.
        String[] rooms = GameSession.roomItems;
        choose("切换房间");
        waitFor("the rooms", () -> GameSession.roomItems != rooms);
        choose("房间2[0]");
        // State -2 is the table with no game running yet.
        waitFor("the empty table", () -> current() == GameSession.session && GameSession.state == -2);
        assertTrue(shown().toString(), !shows("再见"));
    }

    @Test
    public void j_whenTheTurnRunsOutAFreePointAnywhereIsTaken() throws Exception {
        newGame();
        // the only free points lie right of and above the cursor (5,5)
        for (int[] column : board()) {
            // Fills every point with the peer's stone, so only the two points freed below remain.
            Arrays.fill(column, 2);
        }
        board()[6][4] = -1;
        board()[7][3] = -1;
        s().countdown = 2;
        // With (5,5) and its column full, the timeout takes (6,4), a free point off the cursor's
        // column.
        assertEquals("6,4,0,0", xyIdx(peer.next(201)));
        assertEquals(1, cell(6, 4));
    }

    /** Presses the digit keys in turn (KEY_NUM0..9 are the digits' character codes). */
    static void keys(String digits) {
        for (char c : digits.toCharArray()) {
            key(c);
        }
    }

    static String firstItem() {
        return current() instanceof GameMenu ? ((GameMenu) current()).getItemText(0) : "";
    }

    static void tapAt(int x, int y) {
        // Taps the pixel of the point itself, while frameAt gives the corner of the frame around
        // it.
        tap(FiveChessBoard.originX + x * FiveChessBoard.cellSize, FiveChessBoard.originY + y * FiveChessBoard.cellSize);
    }
}
