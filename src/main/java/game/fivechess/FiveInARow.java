/*
 * Runs a two-seat game of five in a row on a 12 by 12 grid of intersections inside a GameSession
 * canvas. load allocates the board, and begin then sizes the grid to the screen and clears it;
 * onGameStart enters play state 102 with the banker to move. Local moves arrive through
 * moveCursor, onPointer or the timeout in tick, and all of them pass through placeMove, which
 * writes the stone, tests for a win or a full board, passes the turn and queues a message.
 * Opponent moves arrive through onMessage and applyRemoteMove. States -103, -104 and -105 show a
 * result screen that any key or tap leaves for state -4.
 */
package game.fivechess;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.game.GameMenu;
import app.game.ResponseParser;
import cardgame.BaseCanvas;
import cardgame.GameMidlet;
import cardgame.GameSession;
import cardgame.GameStore;

public final class FiveInARow extends GameSession {

    /**
     * Indexed [x][y]. After resetBoard every cell holds -1; 1 is a stone of seat 0 and 2 a stone
     * of any other seat.
     */
    private int[][] board;
    /** 落子X,Y,上次落子坐标*/
    public int cursorX,cursorY;
    /**
     * -1 means no stone has been placed since the last reset, so drawBoard skips the red marker.
     */
    int lastX = -1, lastY = -1;
    /** 方格大小,棋盘左上角*/
    public static int cellSize = 5, boardLeft = 3, boardTop = 3;
    /** 庄家座位*/
    public int banker;

    /**
     * Rebuilds each seat title from its side label, player name and score, reading seatTitles,
     * playerNames and seatScores at the same index.
     */
    public final void updatePlayerNames() {
        int size = seatTitles.length;
        for (int i = 0;
            i<size;
            i++) {
            seatTitles[i] = sideLabel(i)+"家　"+playerNames[i]+"　"+seatScores[i];}
    }
    public final boolean isEmpty(int i, int j) {
        // Bounds are checked first, so isOccupied never indexes outside the array; an out-of-range
        // cell counts as not empty.
        return(!(isOutOfBounds(i, j) ||isOccupied(i, j)));
    }

    /**
     * Scans all 144 cells and stops at the first empty one.
     */
    final boolean isBoardFull() {
        for (int x = 0;
            x<12;
            x++)
            for (int y = 0;
                y<12;
                y++)
                if (isEmpty(x, y))
                    return false;
        return true;
    }

    /**
     * Timeout move. It scans columns from cursorX onward, each from row cursorY down, then the
     * area above and left of the cursor, and then the whole board. placeMove ignores the call when
     * it is not this seat's turn.
     */
    public final void moveToNextEmpty() {
        for (int x = cursorX;
            x<12;
            x++)
            for (int y = cursorY;
                y<12;
                y++)
                if (isEmpty(x, y)) {
                    placeMove(x, y);
                    return;
                }
        // Runs only when the cursor is off row 0 and column 0. E.g. with the cursor on an occupied
        // (11,11), the first pass tests just that cell, and this pass then searches from (10,10)
        // back to (0,0); the final pass catches any cell both passes missed.
        if (cursorX > 0 && cursorY > 0) {
            for (int x = cursorX-1;
                x>=0;
                x--) {
                for (int y = cursorY-1;
                    y>=0;
                    y--)
                    if (isEmpty(x, y)) {
                        placeMove(x, y);
                        return;
                    }
            }
        }
        for (int x = 0; x < 12; x++)
            for (int y = 0; y < 12; y++)
                if (isEmpty(x, y)) {
                    placeMove(x, y);
                    return;
                }
    }

    public final void onKey(int keyCode, int gameAction) {
        // On a result screen any key dismisses it to state -4 with clip 3; otherwise keys move the
        // cursor or place a stone.
        if (this.state == -103 || this.state == -104 || this.state == -105 ) {
            this.state = -4;
            BaseCanvas.playClip(3);
            this.repaint();
        }else {
            moveCursor(keyCode, gameAction);
        }
    }

    public final void paint(Graphics g) {
        // Fills the background and draws four nested border rectangles; states other than the
        // three below show only this frame.
        g.setColor(254,178,46);
        g.fillRect(0,0,BaseCanvas.screenWidth,BaseCanvas.screenHeight);
        g.setColor(225,123,27);
        g.drawRect(0,0,BaseCanvas.screenWidth-1,BaseCanvas.screenHeight-1);
        g.setColor(251,204,118);
        g.drawRect(1,1,BaseCanvas.screenWidth-3,BaseCanvas.screenHeight-3);
        g.setColor(125,58,6);
        g.drawRect(2,2,BaseCanvas.screenWidth-5,BaseCanvas.screenHeight-5);
        g.setColor(229,127,27);
        g.drawRect(3,3,BaseCanvas.screenWidth-7,BaseCanvas.screenHeight-7);
        if (state == -2) {
            drawPrompt(g);
        }else if(state == -103 || state == -104 || state == -105 ) {
            drawResult(g);
        }else if (state == 102) {
            drawBoard(g);
        }
    }

    final void drawResult(Graphics g) {
        String result = "";
        g.setColor(255,255,255);
        g.setFont(Font.getDefaultFont());
        if (this.state == -103) {
            result = "恭喜，您赢了";
        }
        if (this.state == -104) {
            result = "您输了，请加油";
        }
        if (this.state == -105 ) {
            result = "平 局";
        }
        // The result line is centred at mid-screen, and the continue prompt sits one font height
        // plus 2 below it.
        g.drawString(result, BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight/2,Graphics.HCENTER|Graphics.TOP);
        result = "任意键继续...";
        g.drawString(result, BaseCanvas.screenWidth / 2,g.getFont().getHeight()+2+BaseCanvas.screenHeight/2, Graphics.HCENTER|Graphics.TOP);
    }


    private final String sideLabel(int s) {
        String title = null;
        // The local seat gets the first label, and every other seat gets the second.
        if (s==mySeat)
            title = "本";
        else
            title = "对";
        return title;
    }
    /**
     * Allocates before begin, whose final resetBoard writes into the board.
     */
    public final void load() {
        board = new int[12][12];
        begin();
    }

    private final boolean isOutOfBounds(int i, int j) {
        // Valid cells are 0..11 on both axes.
        if (i>=12 ||i<0 ||j>=12 ||j<0)
            return true;
        return false;
    }

    public final boolean isOccupied(int i, int j) {
        // Callers must pass in-range indexes; only the values 1 and 2 count as stones.
        if (board[i][j] ==1 ||board[i][j] ==2)
            return true;
        return false;
    }

    /**
     * Out-of-range coordinates are dropped before the board is touched. resultid 0 continues play,
     * 1 means seat idx won, and 2 is a draw. countdown -1 stops tick.
     */
    private final void applyRemoteMove(ResponseParser msg) {
        // Integer.parseInt throws NumberFormatException on a non-numeric value.
        int seat = Integer.parseInt(msg.getParam("idx")), resultid;
        int mx = Integer.parseInt(msg.getParam("x"));
        int my = Integer.parseInt(msg.getParam("y"));
        if (isOutOfBounds(mx, my))
            return;
        lastX = mx;
        lastY = my;
        resultid = Integer.parseInt(msg.getParam("resultid"));
        // Same mapping as placeMove: seat 0 plays 1, and any other seat plays 2.
        int color = (seat==0 ? 1 : 2);
        board[lastX][lastY]=color;
        if (resultid !=0) {
            // currentSeat -1 ends turns, because placeMove and onPointer act only when currentSeat
            // equals mySeat.
            currentSeat = -1;
            GameStore.saveResult(msg);
            BaseCanvas.playClip(2);
            if (resultid ==1) {
                if (mySeat ==seat){
                    state = -103;
                }
                else {
                    state = -104;
                }
            }
            else if (resultid ==2) {
                state = -105;
            }
            // A negative countdown makes tick return at once.
            countdown = -1;
        }else {
            BaseCanvas.playClip(0);
            // The turn passes to the seat after the one that moved, and the countdown restarts at
            // 30.
            currentSeat = nextSeat(seat);
            countdown = 30;
        }
        repaint();

    }

    final void drawBoard(Graphics g) {
        g.setColor(0,0,0);
        // The grid spans 11 cells between 12 lines; the second rectangle draws a border one pixel
        // outside it.
        g.drawRect(boardLeft,boardTop,cellSize*11,cellSize*11);
        g.drawRect(boardLeft-1,boardTop-1,cellSize*11+2,cellSize*11+2);
        for (int x = 0;
            x<12;
            x++)
            for (int y = 0;
                y<12;
                y++)
                drawPiece(g, x, y, board[x][y]);
        g.setColor(255,0,255);
        // The cursor box is one cell wide and centred on the intersection, the same way drawPiece
        // centres stones.
        g.drawRect(boardLeft+cursorX*cellSize-cellSize/2,boardTop+cursorY*cellSize-cellSize/2,cellSize,cellSize);
        if (lastX >= 0 && lastY >= 0) {
            g.setColor(255,0,0);
            g.drawRect(boardLeft+lastX*cellSize-cellSize/2,boardTop+lastY*cellSize-cellSize/2,cellSize,cellSize);
        }
        if (hasMenuButton)
            g.drawImage(menuImage, menuX, menuY, Graphics.LEFT|Graphics.TOP);
        String infoline = "";
        // The countdown is drawn at the bottom on the local player's turn and at the top
        // otherwise; at zero or below it shows as empty text.
        int y = (mySeat== currentSeat ? BaseCanvas.screenHeight-g.getFont().getHeight()-2 : 2);
        if (countdown > 0)
            infoline = String.valueOf(countdown);
        g.setColor(255,255,255);
        g.drawString(infoline,BaseCanvas.screenWidth/2,y,Graphics.HCENTER|Graphics.TOP);
    }

    public final void drawPlayerInfo(Graphics g, int i) {
        if (i < 0)
            return;
        if (seatActive[i] < 0)
            return;
        int avatar_x = 0, avatar_y = 0, x = 0, y = 0, h = 0, w = 0;
        // The bubble is as wide as the widest message line plus 4, and as tall as one font height
        // per line plus 4.
        if (messageLines > 0) {
            w = g.getFont().stringWidth(messageLine1);
            if (messageLine2 != null)
                w=Math.max(g.getFont().stringWidth(messageLine2), w);
            if (messageLine3 != null)
                w=Math.max(g.getFont().stringWidth(messageLine3), w);
            w += 4;
            h = g.getFont().getHeight()*messageLines+4;
        }
        // The local seat sits at the bottom with its bubble above the avatar; any other seat sits
        // at the top with the bubble below it.
        if (i ==mySeat) {
            avatar_x = (BaseCanvas.screenWidth-avatarSheetWidth/4)/2;
            avatar_y = BaseCanvas.screenHeight-avatarHeight-2;
            x = (BaseCanvas.screenWidth-w)/2;
            y = avatar_y-h;
        }else {
            avatar_x = (BaseCanvas.screenWidth-avatarSheetWidth/4)/2;
            avatar_y = 0;
            x = (BaseCanvas.screenWidth-w)/2;
            y = avatar_y+avatarHeight+2;
        }
        drawSeat(g, i, avatar_x, avatar_y);
        // With no message lines, only the avatar is drawn.
        if (messageLines <=0)
            return;
        drawPanel(g,x,y,w,h);
        g.setColor(0);
        y+=2;
        x+=2;

        // Lines are drawn only up to messageLines, and null lines are skipped.
        if (messageLines > 0 && messageLine1 !=null) {
            g.drawString(messageLine1, x, y, Graphics.LEFT|Graphics.TOP);
            y+=g.getFont().getHeight();
        }

        if (messageLines > 1 && messageLine2 !=null) {
            g.drawString(messageLine2, x, y, Graphics.LEFT|Graphics.TOP);
            y+=g.getFont().getHeight();
        }

        if (messageLines > 2 && messageLine3 !=null) {
            g.drawString(messageLine3, x, y, Graphics.LEFT|Graphics.TOP);
        }
    }

    /**
     * The cursor is kept within 0..11. FIRE places a stone.
     */
    public final void moveCursor(int keyCode, int gameAction) {
        switch (gameAction) {
        case Canvas.UP:
            if (cursorY > 0) {
                cursorY--;
                repaint(); }
            break;
        case Canvas.DOWN:
            if (cursorY < 11) {
                cursorY++;
                repaint(); }
            break;
        case Canvas.LEFT:
            if (cursorX > 0) {
                cursorX--;
                repaint(); }
            break;
        case Canvas.RIGHT:
            if (cursorX < 11) {
                cursorX++;
                repaint(); }
            break;
        case Canvas.FIRE:
            // placeMove itself ignores the press when it is not this seat's turn or the cell is
            // taken.
            placeMove(cursorX, cursorY);
            break;
        }
    }

    public final void onPointer(int x, int y) {
        if (this.state == -103 || this.state == -104 || this.state == -105 ) {
            this.state = -4;
            BaseCanvas.playClip(3);
            this.repaint();
        }else {
            // Menu taps are handled in the play and prompt states before any board handling.
            if ((this.state == 102 || this.state == -2)
                && hitTest(x, y, menuX, menuY, menuWidth, menuHeight)) {
                GameMenu.getInstance().reset();
                GameMidlet.refresh();
            }else {
                if (currentSeat ==mySeat) {
                    if (this.state == 102 ) {
                        // Snaps the tap to the nearest intersection. With cellSize 10 and
                        // boardLeft 20, x 27 gives (27+5-20)/10 = 1, the intersection at 30; x 10
                        // gives -5/10, which truncates toward zero to column 0.
                        int ax = (x+cellSize/2-boardLeft)/cellSize, ay = (y+cellSize/2-boardTop)/cellSize;
                        if (isOutOfBounds(ax, ay))
                            return;
                        this.cursorX = ax;
                        this.cursorY = ay;
                        placeMove(cursorX,cursorY);
                    }
                }
            }
        }

    }

    protected final void onGameStart(ResponseParser gs)
      {
        resetBoard();
        // zhuang names the banker seat, which moves first.
        banker = Integer.parseInt(gs.getParam("zhuang"));
        currentSeat = banker;
        // curstageno is parsed, but the value is discarded.
        Integer.parseInt(gs.getParam("curstageno"));
        state = 102;
        countdown = 30;
        repaint();
      }

    public final void drawPiece(Graphics g, int i, int j, int whichColor) {
        int x = cellSize*i+boardLeft, y = cellSize*j+boardTop;
        // Intersections in the last row and column start no cell, so the 11 by 11 squares are
        // drawn only for i and j below 11.
        if (i < 11 && j < 11) {
            g.setColor(0,0,0);
            g.drawRect(x,y,cellSize,cellSize);
        }
        // Value 1 draws a filled black disc; value 2 draws a black arc and then fills white over
        // the same box centred on the intersection.
        if (whichColor ==1) {
            g.setColor(0,0,0);
            g.fillArc(x-cellSize/2,y-cellSize/2,cellSize,cellSize,0,360);
        }
        if (whichColor ==2) {
            g.setColor(0,0,0);
            g.drawArc(x-cellSize/2,y-cellSize/2,cellSize,cellSize,0,360);
            g.setColor(255,255,255);
            g.fillArc(x-cellSize/2,y-cellSize/2,cellSize,cellSize,0,360);
        }
    }

    final void drawPrompt(Graphics g) {
        // The status text sits in a panel padded by 2 on each side and centred on screen.
        int w = g.getFont().stringWidth(statusText)+4;
        int h = g.getFont().getHeight()+4;
        int x = (BaseCanvas.screenWidth-w)/2, y = (BaseCanvas.screenHeight-h)/2;
        drawPanel(g,x,y,w,h);
        g.setColor(0);
        g.drawString(statusText,x+2,y+2,Graphics.LEFT|Graphics.TOP);
        if (hasMenuButton) {
            g.drawImage(menuImage, menuX, menuY, Graphics.LEFT|Graphics.TOP);
        }
        // playerCount bounds the loop, and drawPlayerInfo skips inactive seats.
        for (int i = 0;
            i<playerCount;
            i++)
            drawPlayerInfo(g, i);
    }

    public final void begin() {
        int w = BaseCanvas.screenWidth-2;
        int h = BaseCanvas.screenHeight-2-8;
        if (hasMenuButton) {
            h = BaseCanvas.screenHeight-2*menuHeight;
        }
        // Fits 12 cells into the smaller dimension and centres an 11-cell grid. E.g. on a 176 by
        // 208 screen with no menu, w 174 and h 198 give cW 14 and cH 16, so cellSize is 14,
        // boardLeft is (176-154)/2 = 11 and boardTop is (208-154)/2 = 27.
        int cW = w/12, cH = h/12;
        cellSize = (cW < cH ? cW : cH);
        boardLeft = (BaseCanvas.screenWidth-cellSize*11)/2;
        boardTop = (BaseCanvas.screenHeight-cellSize*11)/2;
        // There is no banker or current seat until onGameStart.
        banker=-1;
        currentSeat = -1;
        resetBoard();
    }

    private final void resetBoard() {
        // Centres the cursor at (6,6), clears the last-move marker and sets every cell to -1.
        cursorX = 6;
        cursorY = 6;
        lastX = -1;
        lastY = -1;
        for (int i = 0;
            i<12;
            i++)
            for (int j = 0;
                j<12;
                j++)
                board[i][j] = -1;
    }

    public final boolean isSeated() {
        return true;
    }

    public final boolean checkWin(int i, int j, int whichColor) { //判断胜利的方法
        // Counts the run of whichColor through (i,j) along the horizontal, the vertical and both
        // diagonals, starting at 1 for (i,j) without reading that cell. Each direction walks at
        // most 4 cells and stops at the edge or at a different value; any line reaching 5 wins, so
        // longer runs also win. E.g. stones at x 2..5 on row y plus a new one at x 6: the right
        // walk adds 0 and the left walk adds 4, giving 5.
        int count = 1;
        final int winCount = 5;
        int x = i;
        int y = j;
        int step = 1;
        //水平向右，终点判断
        while (step < winCount && (x=x+1) <= 11) {
            if (board[x][y] == whichColor) {
                step ++;
                count ++;
            }else {break;}
        }
        //水平向左，终点判断
        step = 1;
        x = i;
        while (step < winCount && (x=x-1) >= 0) {
            if (board[x][y] == whichColor) {
                step ++;
                count ++;
            }else {break;}
        }
        if (count >= 5)
            return true;
        //垂直向下，终点判断
        count = 1;
        x = i;
        y = j;
        step = 1;
        while (step < winCount && (y=y-1) >= 0) {
            if (board[x][y]== whichColor) {
                step++;
                count++;
            }else {break;}
        }
        //垂直向上，终点判断
        step = 1;
        y = j;
        while (step < winCount && (y=y+1) <= 11) {
            if (board[x][y] == whichColor) {
                step++;
                count++;
            }else {break;}
        }
        if (count >= 5)
            return true;
        //撇向下，终点判断
        count = 1;
        x = i;
        y = j;
        step = 1;
        while (step < winCount) {
            x--;
            y--;
            // The bounds test comes before the board read, so the diagonal walks never index
            // outside the array.
            if ((y >= 0 && x >= 0) && (board[x][y] == whichColor)) {
                step++;
                count++;
            }else {
                break;
            }
        }
        //撇向上，终点判断
        step = 1;
        x = i;
        y = j;
        while (step < winCount) {
            x++;
            y++;
            if ((y <= 11 && x <= 11) && (board[x][y] == whichColor)) {
                step++;
                count++;
            }else {
                break;
            }
        }
        if (count >= 5)
            return true;
        //捺向上，终点判断
        count = 1;
        x = i;
        y = j;
        step = 1;
        while (step < winCount) {
            x++;
            y--;
            if ((y >= 0 && x <= 11) && (board[x][y] == whichColor)) {
                step++;
                count++;
            }else {
                break;
            }
        }
        //捺向下，终点判断
        step = 1;
        x = i;
        y = j;
        while (step < winCount) {
            x--;
            y++;
            if ((y <= 11 && x >= 0) && (board[x][y] == whichColor)) {
                step++;
                count++;
            }else{
                break;
            }
        }
        if (count >= 5)
            return true;
        return false;
    }

    private final void placeMove(int i, int j) {
        // Only the seat whose turn it is may place; the cell must be in range and free.
        if (mySeat != currentSeat)
            return;
        if (!isEmpty(i, j))
            return;
        int color = (mySeat== 0 ? 1 : 2);
        board[i][j] = color;
        lastX = i;
        lastY = j;
        int resultid = 0;
        // Win is tested before fullness, so a last stone that completes five reports 1 rather than
        // a draw.
        if (checkWin(i, j, color)) {
            resultid = 1;
        }else {
            if (isBoardFull()) {
                resultid = 2;
            }
        }
        // placeMove does not change state, even on a win; only applyRemoteMove sets the result
        // states.
        currentSeat = nextSeat(mySeat);
        countdown = 30;
        repaint();
        StringBuffer s = new StringBuffer();
        // append(int) writes 0xc9 as the decimal text 201, the type onMessage dispatches on,
        // followed by the coordinates and resultid as query-style fields.
        s.append(0xc9);
        s.append("&x=");
        s.append(i);
        s.append("&y=");
        s.append(j);
        s.append("&resultid=");
        s.append(resultid);
        BaseCanvas.getConnection().enqueue(s.toString());
        BaseCanvas.playClip(0);
    }

    public final void onMessage(ResponseParser msg) {
        // Only message type 201 is handled; any other type is ignored.
        int type = msg.parseLeadingInt();
        switch (type) {
        case 201:
            applyRemoteMove(msg);
            break;
        }
    }

    public final void tick() {
        // A negative countdown disables the timeout. At exactly 0, and only in play state on the
        // local turn, moveToNextEmpty places a stone; in every other case that passes the first
        // test, it repaints.
        if (countdown < 0)
            return;
        if (countdown <= 0) {
            if (state != 102)
                return;
            if (mySeat != currentSeat)
                return;
            moveToNextEmpty();
        }
        repaint();
    }
    public FiveInARow() {
        resourcePath = "/g/";
    }
}
