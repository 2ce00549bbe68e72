/*
 * Runs the client side of a two-player game on an 11-by-11 grid of intersections, where the server
 * judges each move. load allocates the grid and calls begin, which sizes the grid to the screen
 * and clears it. onGameStart, or restoreState through onMessage code 25, then sets the seats,
 * whose turn it is and the countdown. Key and pointer input move a cursor and call placePiece,
 * which marks the cell, gives up the turn and queues a 201 request. The server's 201 reply goes
 * through applyMove, which either passes the turn or ends the game in state -103, -104 or -105,
 * and tick places a piece automatically when the player's countdown reaches zero.
 */
package game.fivechess;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameMenu;
import app.game.ResponseParser;
import cardgame.BaseCanvas;
import cardgame.GameMidlet;
import cardgame.GameSession;
import cardgame.GameStore;

/**
 * After a reset each board cell holds -1 for empty, 1 for a seat-0 piece and 2 for a seat-1 piece;
 * a restored board may hold other values, and only 1 and 2 count as occupied.
 */
public final class FiveChessBoard extends GameSession {
    /**
     * Static, so a value read at one game start carries into later games; onGameStart and
     * applyMove reset the countdown to it, and restoreState subtracts the elapsed time from it.
     */
    public static int maxDelay = 30;

    public int dealerIndex;
    /**
     * Cell of the most recent move, or -1 for none; paintPlay frames it in red.
     */
    int lastX = -1, lastY = -1;
    /**
     * Indexed [col][row], with both indices from 0 to 10.
     */
    private int[][] board;

    public int cursorX;
    public int cursorY;

    /**
     * Defaults that begin replaces with values fitted to the screen.
     */
    public static int cellSize = 5;
    public static int originX = 1, originY = 1;

    public static Image pieceImage;

    public FiveChessBoard() {
        resourcePath = "/g/";
    }

    /**
     * isOutside is tested first, so off-grid coordinates return false without indexing the array.
     */
    public final boolean isEmptyCell(int col, int row) {
        if (isOutside(col, row) || isOccupied(col, row)) {
            return false;
        }
        return true;
    }

    public final void autoPlace() {
        // Scans columns from cursorX up, each only from row cursorY down, then columns below
        // cursorX over rows below cursorY, then the whole board; nothing is placed only on a full
        // board. With the cursor at (5,5) the first tries are (5,5), then (5,6).
        for (int col = cursorX; col < 11; col++) {
            for (int row = cursorY; row < 11; row++) {
                if (isEmptyCell(col, row)) {
                    placePiece(col, row);
                    return;
                }
            }
        }
        // When the cursor is on column 0 or row 0 this second pass is skipped, and the full scan
        // below decides.
        if (cursorX > 0 && cursorY > 0) {
            for (int col = cursorX - 1; col >= 0; col--) {
                for (int row = cursorY - 1; row >= 0; row--) {
                    if (isEmptyCell(col, row)) {
                        placePiece(col, row);
                        return;
                    }
                }
            }
        }
        for (int col = 0; col < 11; col++) {
            for (int row = 0; row < 11; row++) {
                if (isEmptyCell(col, row)) {
                    placePiece(col, row);
                    return;
                }
            }
        }
    }

    /**
     * A key press on a result screen only dismisses it, moving to state -4 with clip 4, and is not
     * passed to moveCursor.
     */
    public final void onKey(int keyCode, int gameAction) {
        if (state == -103 || state == -104 || state == -105) {
            state = -4;
            BaseCanvas.playClip(4);
            requestRepaint();
            return;
        }
        moveCursor(keyCode, gameAction);
    }

    /**
     * Each of the four border rectangles is inset one pixel more than the last. States other than
     * -2, 102 and the three result states show only the background and border.
     */
    public final void paint(Graphics g) {

        // 背景
        g.setColor(0xFE, 0xB2, 0x2E);
        g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        // 边框
        g.setColor(225, 123, 27);
        g.drawRect(0, 0, BaseCanvas.screenWidth - 1, BaseCanvas.screenHeight - 1);
        g.setColor(251, 204, 118);
        g.drawRect(1, 1, BaseCanvas.screenWidth - 3, BaseCanvas.screenHeight - 3);
        g.setColor(125, 58, 6);
        g.drawRect(2, 2, BaseCanvas.screenWidth - 5, BaseCanvas.screenHeight - 5);
        g.setColor(229, 127, 27);
        g.drawRect(3, 3, BaseCanvas.screenWidth - 7, BaseCanvas.screenHeight - 7);

        if (state == -2) {
            paintMessage(g);
        } else if (state == -103 || state == -104 || state == -105) {
            paintPlay(g);
            paintResult(g);
        } else if (state == 102) {
            paintPlay(g);
        }
    }

    /**
     * Both lines are horizontally centred; the result text has its top at mid-screen and the
     * prompt sits one font height plus 2 px lower.
     */
    final void paintResult(Graphics g) {
        // 输赢结果显示
        int fontHeight;

        String text = "";

        g.setColor(255, 0, 0);
        g.setFont(Font.getDefaultFont());
        if (state == -103)
            text = "恭喜，您赢了";
        if (state == -104)
            text = "您输了，请加油";
        if (state == -105)
            text = "平 局";
        // 显示输赢结果
        g.drawString(text, BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        text = "任意键继续...";
        fontHeight = g.getFont().getHeight();
        // 显示“任意键继续”
        g.drawString(text, BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2 + 2 + fontHeight,
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Returns the own-side label for mySeat and the opposite-side label for any other index.
     */
    private final String sideName(int idx) {
        String s = null;
        if (idx == mySeat) {
            s = "本";
        } else {
            s = "对";
        }
        return s;
    }

    /**
     * Each call discards the previous board and allocates a fresh one.
     */
    public final void load() {
        board = new int[11][11];
        begin();
    }

    private final boolean isOutside(int col, int row) {
        if (col < 0 || col >= 11)
            return true;
        if (row < 0 || row >= 11)
            return true;
        return false;
    }

    /**
     * Expects playerNames and seatScores to be at least as long as seatTitles, because every index
     * of seatTitles reads both.
     */
    public final void updatePlayerNames() {
        // 玩家信息
        for (int idx = 0; idx < seatTitles.length; idx++)
            seatTitles[idx] = new StringBuffer().append(sideName(idx)).append("家　").append(playerNames[idx])
                    .append("　").append(seatScores[idx]).toString();
    }

    /**
     * Values -1 (reset) and 0 (from a restored board) both count as empty; the coordinates must
     * already be in range.
     */
    public final boolean isOccupied(int col, int row) {
        // 占用
        if (board[col][row] == 1 || board[col][row] == 2)
            return true;
        else
            return false;
    }

    /**
     * Piece value follows the seat index: seat 0 always gets 1 and seat 1 gets 2. A resultid of 0
     * passes the turn to nextSeat(idx) and restarts the countdown. Any other value ends play:
     * currentSeat -1 blocks placement and countdown -1 stops tick. resultid 1 means idx won and 2
     * means a draw, and any other nonzero value leaves state as it was.
     */
    private final void applyMove(ResponseParser p) {
        int idx = Integer.parseInt(p.getParam("idx"));
        lastX = Integer.parseInt(p.getParam("x"));
        lastY = Integer.parseInt(p.getParam("y"));
        int result = Integer.parseInt(p.getParam("resultid"));
        int piece = (idx == 0) ? 1 : 2;
        board[lastX][lastY] = piece;
        if (result == 0) {
            BaseCanvas.playClip(0);
            currentSeat = nextSeat(idx);
            countdown = maxDelay;
        } else {
            currentSeat = -1;
            GameStore.saveResult(p);
            BaseCanvas.playClip(2);
            if (result == 1) {
                if (mySeat == idx) // 我赢了
                    state = -103;
                else
                    state = -104;
            } else if (result == 2) {
                state = -105;
            }
            countdown = -1;
        }
        requestRepaint();
    }

    /**
     * Ten cells span the eleven intersections, so the outline is cellSize * 10 square. It is drawn
     * twice, one pixel apart, to make a thicker line.
     */
    final void paintPlay(Graphics g) {
        int x, y;

        g.setColor(0, 0, 0);
        g.drawRect(originX, originY, cellSize * 10, cellSize * 10);
        g.drawRect(originX - 1, originY - 1, cellSize * 10 + 2, cellSize * 10 + 2);
        // 棋盘
        for (y = 0; y < 11; ++y)
            for (x = 0; x < 11; ++x)
                paintCell(g, x, y, board[x][y]);
        // 光标
        g.setColor(0xFF, 0, 0xFF);

        // Subtracting half a cell centres the frame on an intersection: with cellSize 15 and
        // origin 13, cursor (5,5) gives a 15 px box at 13 + 75 - 7 = 81.
        g.drawRect(originX + cursorX * cellSize - cellSize / 2,
                originY + cursorY * cellSize - cellSize / 2,
                cellSize, cellSize);

        // resetState sets -1 for no move.
        if (lastX >= 0 && lastY >= 0) {
            g.setColor(0xFF, 0, 0);
            g.drawRect(originX + lastX * cellSize - cellSize / 2,
                    originY + lastY * cellSize - cellSize / 2,
                    cellSize, cellSize);
        }
        if (hasMenuButton) {
            g.drawImage(menuImage, menuX, menuY, Graphics.TOP | Graphics.LEFT);
        }

        // The prompt sits at the bottom on the player's own turn and moves to the top while
        // waiting. A positive countdown is appended, giving for example the prompt followed by 12.
        String prompt = "请落子";
        int promptY = BaseCanvas.screenHeight - g.getFont().getHeight() - 2;

        if (mySeat != currentSeat) {
            promptY = 2;
            prompt = "请等待";
        }

        if (countdown > 0) {
            prompt = new StringBuffer().append(prompt).append(String.valueOf(countdown)).toString();
        }

        g.setColor(255, 0, 0);
        g.drawString(prompt, BaseCanvas.screenWidth / 2, promptY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Skips negative indices and seats whose seatActive entry is negative. The portrait is centred
     * using a quarter of avatarSheetWidth as its width.
     */
    public final void paintInfoBox(Graphics g, int idx) {
        if (idx < 0)
            return;

        if (seatActive[idx] < 0)
            return;

        int seatY = 0;
        int boxX = 0;
        int seatX = 0;
        int boxW = 0;
        int boxH = 0;
        int boxY = 0;
        int textX = 0;
        int textY = 0;

        if (messageLines > 0) {
            // messageLine1 must be non-null whenever messageLines is positive, since its width is
            // always measured. Width is the widest line plus 2 px each side; two lines of a 12 px
            // font give a height of 28.
            boxW = g.getFont().stringWidth(messageLine1);
            if (messageLine2 != null)
                boxW = Math.max(g.getFont().stringWidth(messageLine2), boxW);
            if (messageLine3 != null)
                boxW = Math.max(g.getFont().stringWidth(messageLine3), boxW);
            boxW += 4;
            boxH = g.getFont().getHeight() * messageLines + 4;
        }

        // The bottom box sits above its portrait, the top box below.
        if (idx == mySeat) { // bottom
            seatX = (BaseCanvas.screenWidth - avatarSheetWidth / 4) / 2;
            seatY = BaseCanvas.screenHeight - avatarHeight - 2;
            boxX = (BaseCanvas.screenWidth - boxW) / 2;
            boxY = seatY - boxH;
        } else { // top
            seatX = (BaseCanvas.screenWidth - avatarSheetWidth / 4) / 2;
            seatY = 0;
            boxX = (BaseCanvas.screenWidth - boxW) / 2;
            boxY = 0 + avatarHeight + 2;
        }

        drawSeat(g, idx, seatX, seatY);

        // The portrait is still drawn when there is no message; only the box and text are skipped.
        if (messageLines <= 0) {
            return;
        }

        drawPanel(g, boxX, boxY, boxW, boxH);
        g.setColor(0);
        textX = boxX + 2;
        textY = boxY + 2;
        // A line is drawn only when messageLines reaches its position and its string is non-null.
        if (messageLines > 0 && messageLine1 != null) {
            g.drawString(messageLine1, textX, textY, Graphics.TOP | Graphics.LEFT);
            textY += g.getFont().getHeight();
        }
        if (messageLines > 1 && messageLine2 != null) {
            g.drawString(messageLine2, textX, textY, Graphics.TOP | Graphics.LEFT);
            textY += g.getFont().getHeight();
        }
        if (messageLines > 2 && messageLine3 != null)
            g.drawString(messageLine3, textX, textY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Only gameAction is read. Arrow moves are clamped to 0..10 and repaint only when the cursor
     * actually moves; FIRE tries to place at the cursor, and placePiece rejects it when it is not
     * the player's turn.
     */
    public final void moveCursor(int keyCode, int gameAction) {
        switch (gameAction) {
            case Canvas.LEFT:
                if (cursorX > 0) {
                    cursorX--;
                    requestRepaint();
                }
                return;
            case Canvas.RIGHT:
                if (cursorX < 10) {
                    cursorX++;
                    requestRepaint();
                }
                return;
            case Canvas.DOWN:
                if (cursorY < 10) {
                    cursorY++;
                    requestRepaint();
                }
                return;
            case Canvas.UP:
                if (cursorY > 0) {
                    cursorY--;
                    requestRepaint();
                }
                return;
            case Canvas.FIRE:
                placePiece(cursorX, cursorY);
        }
    }

    public final void onPointer(int x, int y) {
        // Same dismissal as onKey; otherwise only states 102 and -2 take taps, and the soft
        // button works in both.
        if (state == -103 || state == -104 || state == -105) {
            state = -4;
            BaseCanvas.playClip(4);
            requestRepaint();
            return;
        }
        if (state != 102 && state != -2)
            return;

        if (hitTest(x, y, menuX, menuY, menuWidth, menuHeight)) {
            GameMenu.getInstance().reset();
            GameMidlet.refresh();
            return;
        }
        // Placing needs state 102 and the player's own turn, while the menu hit above is allowed
        // in state -2 too.
        if (currentSeat != mySeat || state != 102)
            return;
        // Adding half a cell rounds to the nearest intersection: with cellSize 15 and originX 13,
        // x = 20 gives (20 + 7 - 13) / 15 = 0 and x = 21 gives 1. Taps off the grid leave the
        // cursor where it is.
        int row = (y + cellSize / 2 - originY) / cellSize;
        int col = (x + cellSize / 2 - originX) / cellSize;
        if (isOutside(col, row))
            return;

        this.cursorX = col;
        this.cursorY = row;
        placePiece(cursorX, cursorY);
    }

    /**
     * resetState clears the board, cursor and last move before the seat values are set. The dealer
     * moves first because currentSeat starts as dealerIndex.
     */
    protected final void onGameStart(ResponseParser response) {
        resetState();
        // 我的落棋标志
        mySeat = Integer.parseInt(response.getParam("myTurn"));
        // 最大落棋延迟
        maxDelay = Integer.parseInt(response.getParam("ChuPaiMaxDelay"));
        // 庄家
        dealerIndex = Integer.parseInt(response.getParam("zhuang"));
        currentSeat = dealerIndex;
        Integer.parseInt(response.getParam("curstageno"));
        state = 102;
        countdown = maxDelay;
        requestRepaint();
    }

    /**
     * Does not call resetState, so cells that the map string does not cover keep their earlier
     * values. The countdown uses whatever maxDelay is current, for example 30 - 12 = 18 seconds
     * left when 12 have been used.
     */
    private final void restoreState(ResponseParser p) {
        // 恢复进行中的棋局

        p.getIntParam("curStageNo");

        // 庄家
        dealerIndex = p.getIntParam("ZhuangJia_Idx");

        // 客户端状态
        state = p.getIntParam("CurClientState");

        // 当前落子方
        currentSeat = p.getIntParam("CurwhosTurn");

        // 已用时间
        int usedTime;
        usedTime = p.getIntParam("CurwhosTurnUseTime");

        // 对家上一步落子位置
        lastX = p.getIntParam("DuiJia_Last_X");
        lastY = p.getIntParam("DuiJia_Last_Y");

        // 棋盘数据: 行以逗号分隔, 格以分号分隔
        String str = p.getParam("arrMapShow");

        Vector str_row;
        // The map is parsed only when it contains ';' after its first character.
        if ((str != null) && (str.indexOf(';') > 0) && (str_row = ResponseParser.split(str, ',')) != null) {
            for (int i = 0; i < str_row.size(); i++) {
                Vector str_cell;
                if ((str_cell = ResponseParser.split((String) str_row.elementAt(i), ';')) != null) {
                    for (int j = 0; j < str_cell.size(); j++) {
                        // Group i fills board[i], which the drawing code treats as column i. For
                        // example, a first group "1;0;2" sets (0,0) to 1, (0,1) to 0 and (0,2) to
                        // 2.
                        board[i][j] = ResponseParser.parseIntOrZero((String) str_cell.elementAt(j));
                    }
                }
            }
        }

        countdown = maxDelay - usedTime;
        mySeat = p.getIntParam("myTurn");

        requestRepaint();
    }

    /**
     * Only intersections with x and y below 10 draw a square to their lower right, so the last row
     * and column add no square beyond the grid. Pieces are centred on the intersection by
     * offsetting half the image height on both axes.
     */
    public final void paintCell(Graphics g, int x, int y, int player) {
        int newX = x * cellSize + originX, newY = y * cellSize + originY;
        if (x < 10 && y < 10) {
            g.setColor(0, 0, 0);
            g.drawRect(newX, newY, cellSize, cellSize);
        }
        if (player == 1)
            drawFrame(g, pieceImage, newX - pieceImage.getHeight() / 2, newY - pieceImage.getHeight() / 2, 2, 1, 0,
                    0);

        if (player == 2)
            drawFrame(g, pieceImage, newX - pieceImage.getHeight() / 2, newY - pieceImage.getHeight() / 2, 2, 1, 1,
                    0);
    }

    /**
     * Centres a box around statusText with 2 px padding, then draws the info box of every seat
     * below playerCount.
     */
    final void paintMessage(Graphics g) {
        int w = g.getFont().stringWidth(statusText) + 4, h = g.getFont().getHeight() + 4;
        int x = (BaseCanvas.screenWidth - w) / 2, y = (BaseCanvas.screenHeight - h) / 2;
        drawPanel(g, x, y, w, h);
        g.setColor(0);
        g.drawString(statusText, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
        if (hasMenuButton) {
            g.drawImage(menuImage, menuX, menuY, Graphics.TOP | Graphics.LEFT);
        }
        int i;
        for (i = 0; i < playerCount; i++)
            paintInfoBox(g, i);
    }

    /**
     * cellSize is the smaller of the two axis quotients. On a 176x208 screen with no menu, w = 174
     * gives 15 and h = 206 gives 18, so cellSize is 15. The origin then becomes (176 - 150) / 2 =
     * 13 and (208 - 150) / 2 = 29, which leaves margin for edge pieces.
     */
    public final void begin() {
        pieceImage = BaseCanvas.loadImage(new StringBuffer().append(resourcePath).append("qz1.png").toString());

        int w = BaseCanvas.screenWidth - 2;
        int h = BaseCanvas.screenHeight - 2;
        if (hasMenuButton) {
            // The menu button reserves two menu heights of vertical space.
            h = BaseCanvas.screenHeight - 2 * menuHeight;
        }
        int w2 = w / 11;
        int h2 = h / 11;

        cellSize = w2 < h2 ? w2 : h2;

        originX = (BaseCanvas.screenWidth - cellSize * 10) / 2;
        originY = (BaseCanvas.screenHeight - cellSize * 10) / 2;

        dealerIndex = -1;
        currentSeat = -1;

        // resetState writes into board, so load must allocate it before calling this.
        resetState();

    }

    private final void resetState() {
        // The cursor starts at the centre intersection.
        cursorX = 5;
        cursorY = 5;
        lastX = -1;
        lastY = -1;
        for (int i = 0; i < 11; i++) {
            for (int j = 0; j < 11; j++)
                board[i][j] = -1;
        }
    }

    public final boolean isSeated() {
        return true;
    }

    /**
     * The piece is written locally before the server answers. Setting currentSeat to -1 blocks
     * more input until the 201 reply reassigns the turn, and the short countdown of 5 is displayed
     * meanwhile.
     */
    private final void placePiece(int col, int row) {
        if (mySeat != currentSeat)
            return;

        if (!isEmptyCell(col, row))
            return;

        int piece = (mySeat == 0) ? 1 : 2;
        board[col][row] = piece;
        this.lastX = col;
        this.lastY = row;
        currentSeat = -1;
        countdown = 5;
        requestRepaint();
        // The request reads as 201&x=col&y=row, for example 201&x=5&y=5.
        StringBuffer sb = new StringBuffer();
        // 发送落子
        sb.append(201);
        sb.append("&x=").append(String.valueOf(col))
                .append("&y=").append(String.valueOf(row));
        BaseCanvas.getConnection().enqueue(sb.toString());

        BaseCanvas.playClip(0);
    }

    /**
     * Codes other than 201 and 25 are ignored.
     */
    public final void onMessage(ResponseParser response) {
        switch (response.parseLeadingInt()) {
            case 201:
                applyMove(response);
                break;
            case 25:
                restoreState(response);
                break;
        }
    }

    /**
     * Does not decrement countdown itself. A negative value, which is set at game end, does
     * nothing. At exactly zero it auto-places only during play on the player's own turn, and a
     * full board leaves it at zero so the attempt repeats each tick.
     */
    public final void tick() {
        if (countdown < 0) return;
        if (countdown <= 0) {
            if (state != 102) return;
            if (mySeat != currentSeat) return;
            autoPlace();
        }
        requestRepaint();
    }
}
