/*
 * Runs a two-player Xiangqi game screen on a MIDP canvas, keeping a 9-by-10 board of Pair cells
 * (side in first, piece kind in second) drawn from the local seat's view, so the local pieces
 * start on rows 6 to 9 at the bottom. Keys and taps move a cursor, and selectCell hands the cursor
 * square to tryMove, which checks the move with canMove and applies it. tryMove then tests for
 * check, perpetual check, a taken king or facing kings, and queues a 301 message with the
 * coordinates. Incoming 301 messages reach applyRemoteMove through onMessage, which rotates the
 * opponent's coordinates by 180 degrees, applies the move, and either passes the turn or sets the
 * win or loss state. tick drives blinking, the check notice and the timeout move, and paint picks
 * the message, result or game view by state. load has to run before drawing because loadImages
 * fixes the BoardLayout cell geometry, and onGameStart builds the board and clears per-game
 * fields.
 */
package game.chinaxq;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameMenu;
import app.game.ResponseParser;
import app.game.ScreenController;

import cardgame.BaseCanvas;
import cardgame.GameMidlet;
import cardgame.GameSession;
import cardgame.GameStore;

/**
 * State codes used in this class: 102 is play, -2 the message screen, -103 the win screen and -104
 * the loss screen; a key or tap on either result screen moves to -4.
 */
public final class XiangqiCanvas extends GameSession
{
  /**
   * The board is indexed board[x][y], where x is the column 0 to 8 and y the row 0 to 9; row 0 is
   * the opponent's back rank at the top and row 9 the local back rank at the bottom.
   */
  static final int BOARD_COLS = 9;
  static final int BOARD_ROWS = 10;
  /**
   * This is the center of the local palace only; inPalace accepts columns 3 to 5 and rows 7 to 9
   * around it, so the move rules cannot describe the opponent's palace.
   */
  public static final int[] palaceCenter = {4, 8};
  /**
   * The cursor is stored as {column, row} and starts on the local central pawn at (4, 6).
   */
  public int[] cursor = { 4, 6 };
  boolean selected;
  /**
   * The selected square is stored as {column, row}; -1 means no selection and fails the range
   * checks in tryMove and cursorImage.
   */
  int[] selectedPos = { -1, -1 };
  /**
   * These hold the source and target of the local player's last move, which drawMarkers outlines
   * in red while the opponent is to move.
   */
  public int moveFromX = -1, moveFromY = -1;
  public int moveToX = -1, moveToY = -1;
  /**
   * These hold the opponent's last move, already rotated into the local view; drawMarkers outlines
   * its source in green, and drawPiece blinks its target while the local player is to move.
   */
  public int remoteFromX = -1, remoteFromY = -1;
  public int remoteToX = -1, remoteToY = -1;

  /**
   * These piece kind codes are stored in Pair.second, and drawPiece also uses them to pick the
   * frame column in the piece sheet.
   */
  static final int KING = 0, ADVISOR = 1, BISHOP = 2, KNIGHT = 3, ROOK = 4, CANNON = 5, PAWN = 6;
  /**
   * isPerpetualCheck counts in checkStreak how many checks in a row the same threatPiece has
   * given.
   */
  int checkStreak;
  boolean blinkOn = true;
  /**
   * check controls the check image and is cleared when messageKind runs out; inCheck is the raw
   * result of isInCheck after the last local move.
   */
  boolean check;
  boolean inCheck = false;
  public int hostSide;
  /**
   * isInCheck sets threatPiece to the first local piece it finds attacking the opposing king.
   * lastThreatPiece is compared with it by reference, so the streak only grows while the same Pair
   * object keeps giving check.
   */
  Pair threatPiece = null;
  Pair lastThreatPiece = null;
  Image pieceSheet;
  int pieceWidth, pieceHeight;
  /**
   * This is the top-left screen position of the centered board image; every cell position adds
   * BoardLayout offsets to it.
   */
  int boardX, boardY;
  public Pair[][] board;
  /**
   * These images are static, so every instance shares them, and each loadImages call replaces
   * them.
   */
  public static Image backgroundImage = null;
  public static Image enableHandImage = null;
  public static Image disableHandImage = null;
  public static Image checkImage = null;

  public XiangqiCanvas()
  {
    // Every image file name in loadImages is appended to this folder prefix.
    resourcePath = "/g/";
  }

  private final void drawBoard(Graphics graphics)
  {
    // The board stays null until onGameStart builds it, so nothing is drawn before then.
    if (board == null)
      return;
    for (int i = 0; i < BOARD_COLS; i++) {
      for (int j = 0; j < BOARD_ROWS; j++) {
        drawPiece(graphics, i, j, board[i][j]);
      }
    }
  }

  public final void drawPiece(Graphics graphics, int x, int y, Pair p)
  {
    if (p == null)
      return;
    // Pieces are drawn only while the local seat is 0 or 1.
    if (mySeat < 0 || mySeat >= 2)
      return;
    // Only side 0 or 1 and kinds KING to PAWN fit the 7-by-2 piece sheet; any other Pair is
    // skipped.
    if (p != null && p.first >= 0 && p.first < 2 && p.second >= KING && p.second < 7) {
      boolean flag = true;
      // while blinking, hide the selected piece and the opponent's last moved piece
      if (!blinkOn) {
        if (p.first == mySeat) {
          if (selected && selectedPos[0] == x && selectedPos[1] == y) {
            flag = false;
          }
        } else if (currentSeat == mySeat && remoteToX == x && remoteToY == y) {
          flag = false;
        }
      }
      if (!flag)
        return;
      // This centers the frame on the intersection; for example, with cellWidth 20 and originX 10,
      // column 4 lies at boardX + 90 and the frame starts pieceWidth / 2 left of it. The 7-by-2
      // grid is passed with the kind as column and the side as row.
      drawFrame(graphics, pieceSheet, boardX + BoardLayout.originX + BoardLayout.cellWidth * x
          - pieceWidth / 2, boardY + BoardLayout.originY + BoardLayout.cellHeight
          * y - pieceHeight / 2, 7, 2, p.second, p.first);
    }
  }

  public final void updatePlayerNames()
  {
    // Each seat title joins the own-or-opponent label from sideLabel, the player name and the
    // score, separated by full-width spaces.
    for (int i = 0; i < 2; i++)
      seatTitles[i] = sideLabel(i) + "家\u3000" + playerNames[i] + "\u3000" + seatScores[i];
  }

  public final void drawPlayerPanel(Graphics graphics, int side)
  {
    if (side < 0)
      return;
    // A negative seatActive entry means that seat gets no panel.
    if (seatActive[side] < 0)
      return;
    int bx = 0, by = 0;
    int tx = 0, ty = 0;
    int checkX = 0, checkY = 0;
    int panelWidth = 0, panelHeight = 0;
    // The panel is as wide as the widest of up to three message lines plus 4 pixels, and as tall
    // as messageLines font heights plus 4.
    if (messageLines > 0) {
      int max = graphics.getFont().stringWidth(messageLine1);
      if (messageLine2 != null) {
        max = Math.max(graphics.getFont().stringWidth(messageLine2), max);
      }
      if (messageLine3 != null) {
        max = Math.max(graphics.getFont().stringWidth(messageLine3), max);
      }
      panelWidth = max + 4;
      panelHeight = graphics.getFont().getHeight() * messageLines + 4;
    }

    // The local seat's avatar sits at the bottom with the panel above it; the opponent's sits at
    // the top with the panel below. Both are centered horizontally.
    if (side == mySeat) {
      bx = (BaseCanvas.screenWidth - avatarSheetWidth / 4) / 2;
      by = BaseCanvas.screenHeight - avatarHeight - 2;
      tx = (BaseCanvas.screenWidth - panelWidth) / 2;
      ty = by - panelHeight;
      checkX = BaseCanvas.screenWidth / 2;
      checkY = by - 2;
    } else {
      bx = (BaseCanvas.screenWidth - avatarSheetWidth / 4) / 2;
      by = 0;
      tx = (BaseCanvas.screenWidth - panelWidth) / 2;
      ty = by + avatarHeight + 2;
      checkX = BaseCanvas.screenWidth / 2;
      checkY = ty;
    }
    drawSeat(graphics, side, bx, by);

    // The check image is drawn only in a positive state while check is set, which tryMove and
    // applyRemoteMove do for three ticks.
    if (state > 0 && check) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      graphics.drawImage(checkImage, checkX, checkY, 20);
    }
    if (messageLines <= 0)
      return;
    drawPanel(graphics, tx, ty, panelWidth, panelHeight);
    graphics.setColor(0);
    tx += 2;
    ty += 2;
    // Lines beyond messageLines, or null lines, are skipped; each drawn line moves ty down by one
    // font height.
    if (messageLines > 0 && messageLine1 != null) {
      graphics.drawString(messageLine1, tx, ty, 20);
      ty += graphics.getFont().getHeight();
    }
    if (messageLines > 1 && messageLine2 != null) {
      graphics.drawString(messageLine2, tx, ty, 20);
      ty += graphics.getFont().getHeight();
    }
    if (messageLines > 2 && messageLine3 != null) {
      graphics.drawString(messageLine3, tx, ty, 20);
    }
  }

  /**
   * Arrow actions move the cursor one intersection and wrap at the edges; for example, DOWN from
   * row 9 goes to row 0 and LEFT from column 0 goes to column 8. FIRE hands the cursor square to
   * selectCell.
   */
  public final void moveCursor(int keyCode, int gameAction)
  {
    switch (gameAction) {
    case Canvas.DOWN:
      if (cursor[1] < BOARD_ROWS - 1) {
        cursor[1]++;
      } else {
        cursor[1] = 0;
      }
      requestRepaint();
      break;
    case Canvas.UP:
      if (cursor[1] > 0) {
        cursor[1]--;
      } else {
        cursor[1] = BOARD_ROWS - 1;
      }
      requestRepaint();
      break;
      
    case Canvas.LEFT:
      if (cursor[0] > 0) {
        cursor[0]--;
      } else {
        cursor[0] = BOARD_COLS - 1;
      }
      requestRepaint();
      break;
      
    case Canvas.RIGHT:
      if (cursor[0] < BOARD_COLS - 1) {
        cursor[0]++;
      } else {
        cursor[0] = 0;
      }
      requestRepaint();
      break;
      
    case Canvas.FIRE:
      selectCell();
      break;
    }
  }

  public final void onKey(int keyCode, int gameAction)
  {
    // In state -2, the message screen, keys are ignored.
    if (state == -2)
      return;
    // Any key on the win or loss screen moves to state -4 and plays clip 3.
    if (state == -103 || state == -104) {
      state = -4;
      BaseCanvas.playClip(3);
      requestRepaint();
      return;
    }
    moveCursor(keyCode, gameAction);
  }

  /**
   * The first FIRE on a local piece selects it. While a piece is selected, choosing another local
   * piece moves the selection there, and any other square goes to tryMove, which does nothing if
   * the move is illegal. Nothing happens when it is not the local player's turn.
   */
  final void selectCell()
  {
    if (mySeat != currentSeat)
      return;
    Pair p = board[cursor[0]][cursor[1]];
    if (!selected) {
      if (p == null) {
        return;
      }
      if (p.first != mySeat) {
        return;
      }
      selected = true;
      selectedPos[0] = cursor[0];
      selectedPos[1] = cursor[1];
      requestRepaint();
    } else {
      if (p != null && p.first == mySeat) {
        if (p != null && p.first == mySeat) {
          selectedPos[0] = cursor[0];
          selectedPos[1] = cursor[1];
          requestRepaint();
        }
        return;
      }
      tryMove();
    }
  }

  public final void onPointer(int x, int y)
  {
    if (state == -103 || state == -104) {
      state = -4;
      BaseCanvas.playClip(3);
      requestRepaint();
      return;
    }
    // The menu button works in the play and message states, and its hit test is checked before the
    // board.
    if ((state == 102 || state == -2)
        && hitTest(x, y, menuX, menuY, menuWidth, menuHeight)) {
      GameMenu.getInstance().reset();
      GameMidlet.refresh();
    } else if (currentSeat == mySeat && state == 102) {
      // convert screen coordinates to the nearest board intersection
      x += BoardLayout.cellWidth / 2;
      y += BoardLayout.cellHeight / 2;
      x -= boardX;
      y -= boardY;
      x -= BoardLayout.originX;
      y -= BoardLayout.originY;
      x /= BoardLayout.cellWidth;
      y /= BoardLayout.cellHeight;
      // Java division truncates toward zero, so values between -cellWidth and 0 become 0 and taps
      // just left of or above the board still pick column or row 0; anything further out is
      // dropped.
      if (x < 0 || x >= BOARD_COLS)
        return;
      if (y < 0 || y >= BOARD_ROWS)
        return;
      cursor[0] = x;
      cursor[1] = y;
      selectCell();
    }
  }

  /**
   * This is reached from selectCell and from autoMove, so it checks the turn, the selection, both
   * ranges and the target again before asking canMove.
   */
  private final void tryMove()
  {
    if (mySeat != currentSeat)
      return;
    int x0 = selectedPos[0];
    int y0 = selectedPos[1];
    int x1 = cursor[0];
    int y1 = cursor[1];
    if (!selected)
      return;
    if (x0 < 0 || x0 >= BOARD_COLS)
      return;
    if (y0 < 0 || y0 >= BOARD_ROWS)
      return;
    // src and dst are kept so that a refused move can be put back on both squares.
    Pair src = board[x0][y0];
    if (src == null || src.first != mySeat)
      return;
    if (x1 < 0 || x1 >= BOARD_COLS)
      return;
    if (y1 < 0 || y1 >= BOARD_ROWS)
      return;
    Pair dst = board[x1][y1];
    if (dst != null && dst.first == mySeat)
      return;
    if (!canMove(mySeat, board, x0, y0, x1, y1))
      return;

    // The move is made on the board first because the check test and the end test both scan the
    // position after the move. If it is refused as perpetual check, both squares are restored from
    // src and dst.
    board[x1][y1] = board[x0][y0];
    board[x0][y0] = null;
    // This must follow the board change and come before isPerpetualCheck, which reads the new
    // inCheck and threatPiece.
    inCheck = isInCheck();
    if (isPerpetualCheck()) {
      board[x0][y0] = src;
      board[x1][y1] = dst;
      ScreenController.showAlert("错误", "不允许连将超过三次！", this);
      return;
    }
    int rtnCode = evaluateCheck(); // 0: game goes on; 1: opponent's king taken; 2: kings face each other
    // The check notice appears only when play goes on; a winning or losing move reports jg instead
    // of jj.
    check = inCheck && rtnCode == 0;
    if (check) {
      messageSeat = mySeat;
      // tick lowers messageKind once per tick, so the notice lasts three ticks and then check is
      // cleared.
      messageKind = 3;
      requestRepaint();
    }
    // The turn passes at once and the clock restarts at 66; the local player cannot act until a
    // 301 message with the opponent's move arrives.
    currentSeat = nextSeat(mySeat);
    countdown = 66;
    moveFromX = x0;
    moveFromY = y0;
    moveToX = x1;
    moveToY = y1;
    requestRepaint();
    StringBuffer sb;
    (sb = new StringBuffer()).append(301);
    sb.append("&x0=").append(x0);
    sb.append("&y0=").append(y0);
    sb.append("&x1=").append(x1);
    sb.append("&y1=").append(y1);
    if (rtnCode != 0) {
      sb.append("&jg=").append(rtnCode);
    }
    if (inCheck && rtnCode == 0) {
      sb.append("&jj=1");
    }
    BaseCanvas.getConnection().enqueue(sb.toString());
    BaseCanvas.playClip(0);
  }

  private final void applyRemoteMove(ResponseParser msg)
  {
    // idx is the mover's seat; the coordinates are in the mover's own view.
    final int playerIndex = Integer.parseInt(msg.getParam("idx"));
    final int x0 = Integer.parseInt(msg.getParam("x0"));
    final int y0 = Integer.parseInt(msg.getParam("y0"));
    final int x1 = Integer.parseInt(msg.getParam("x1"));
    final int y1 = Integer.parseInt(msg.getParam("y1"));
    String sVal = msg.getParam("jg");
    int result = 0;
    // An empty jg counts as result 0, meaning play goes on.
    if (!sVal.equals("")) {
      result = Integer.parseInt(sVal);
    }
    sVal = msg.getParam("jj");
    int newX0;
    int newY0;
    int newX1;
    int newY1;
    // When idx is the local seat, tryMove has already moved the piece, so only the turn and the
    // result are applied here.
    if (playerIndex != mySeat) {
      // Coordinates off the board drop the whole message, including the turn change.
      if (!onBoard(x0, y0) || !onBoard(x1, y1))
        return;
      // the opponent sends coordinates from its own view; rotate the board by 180 degrees
      newX0 = BOARD_COLS - 1 - x0;
      newX1 = BOARD_COLS - 1 - x1;
      newY0 = BOARD_ROWS - 1 - y0;
      newY1 = BOARD_ROWS - 1 - y1;
      remoteFromX = newX0;
      remoteFromY = newY0;
      remoteToX = newX1;
      remoteToY = newY1;
      board[newX1][newY1] = board[newX0][newY0];
      board[newX0][newY0] = null;
    }

    // jg 0 or empty means play goes on. jg 1 means the mover took the king and wins. jg 2 means
    // the move left the kings facing each other and the mover loses. Setting currentSeat and
    // countdown to -1 stops input and the clock.
    if (result == 0) {
      check = sVal.equals("1");
      if (check) {
        messageSeat = playerIndex;
        messageKind = 3;
        requestRepaint();
      }
      currentSeat = nextSeat(playerIndex);
      countdown = 66;
    } else {
      currentSeat = -1;
      GameStore.saveResult(msg);
      // result 1 shows the win screen to the mover; result 2 shows the loss screen to the mover,
      // and each opponent gets the other screen.
      if(result==1) {
        if (mySeat == playerIndex) {
          state = -103;
        } else {
          state = -104;
        }
      }else if (result == 2) {
        if (mySeat == playerIndex) {
          state = -104;
        } else {
          state = -103;
        }
      }
      countdown = -1;
    }
    
    requestRepaint();
  }

  private static boolean onBoard(int x, int y)
  {
    return x >= 0 && x < BOARD_COLS && y >= 0 && y < BOARD_ROWS;
  }

  protected final void onGameStart(ResponseParser msg)
  {
    // This clears the selection, the move markers, the check streak and the flags left from the
    // previous game.
    resetState();
    // The board is built from the local seat's view, with the local pieces at the bottom.
    board = createBoard(mySeat);
    cursor[0] = 4;
    cursor[1] = 6;
    // The seat named by zhuang moves first.
    hostSide = Integer.parseInt(msg.getParam("zhuang"));
    currentSeat = hostSide;
    Integer.parseInt(msg.getParam("curstageno"));
    // State 102 is the play state that paint, tick and onPointer check for.
    state = 102;
    countdown = 66;
    requestRepaint();
  }

  public final void load()
  {
    // Images load first because loadImages sets the BoardLayout cell sizes used by every draw and
    // tap.
    loadImages();
    begin();
  }

  public final void onMessage(ResponseParser msg)
  {
    // Only code 301, a move, is handled; other codes are ignored.
    switch (msg.parseLeadingInt()) {
    case 301:
      applyRemoteMove(msg);
      break;
    }
  }

  // true once the same piece has given check four times in a row
  private final boolean isPerpetualCheck()
  {
    // Any move that gives no check resets the streak.
    if (!inCheck) {
      lastThreatPiece = null;
      checkStreak = 0;
      return false;
    }
    // For example, if the same rook checks on four local moves in a row, the streak goes 1, 2, 3,
    // and the fourth move is refused.
    if (lastThreatPiece != threatPiece) {
      lastThreatPiece = threatPiece;
      checkStreak = 1;
      return false;
    }
    checkStreak++;
    if (checkStreak >= 4) {
      return true;
    }
    return false;
  }

  /**
   * messageKind counts down even while this canvas is hidden. Everything after the display test
   * runs only while it is shown and the game is in state 102. blinkOn flips every tick, which
   * makes the selected piece and the opponent's last moved piece blink.
   */
  public final void tick()
  {
    // This countdown runs even while the canvas is hidden and ends the check notice when it
    // reaches 0.
    if (state > 0 && messageSeat >= 0 && messageKind > 0) {
      messageKind--;
      if (messageKind <= 0) {
        check = false;
      }
    }
    if (!GameMidlet.display.getCurrent().equals(this))
      return;
    if (countdown < 0)
      return;
    if (state != 102)
      return;
    blinkOn = !blinkOn;
    // This function does not lower countdown, and negative values returned earlier, so autoMove
    // runs only when countdown is exactly 0 on the local turn.
    if (countdown <= 0) {
      if (mySeat != currentSeat)
        return;
      autoMove();
    }
    requestRepaint();
  }

  private final synchronized void loadImages()
  {
    try {
      // The sheet is a grid of 7 kinds across and 2 sides down, which gives pieceWidth and
      // pieceHeight.
      pieceSheet = Image.createImage(resourcePath + "qz.png");
    } catch (IOException _ex) {
      pieceSheet = null;
    }
    pieceWidth = pieceSheet.getWidth() / 7;
    pieceHeight = pieceSheet.getHeight() / 2;

    backgroundImage = null;
    try {
      backgroundImage = Image.createImage(resourcePath + "back.png");
      // The geometry comes from the board image; for example, a 180-by-200 image gives 20-by-20
      // cells with origin (10, 10), so intersection (x, y) is at boardX + 10 + 20x, boardY + 10 +
      // 20y.
      boardX = (BaseCanvas.screenWidth - backgroundImage.getWidth()) / 2;
      boardY = (BaseCanvas.screenHeight - backgroundImage.getHeight()) / 2;
      BoardLayout.cellWidth = backgroundImage.getWidth() / BOARD_COLS;
      BoardLayout.cellHeight = backgroundImage.getHeight() / BOARD_ROWS;
      BoardLayout.originX = BoardLayout.cellWidth / 2;
      BoardLayout.originY = BoardLayout.cellHeight / 2;
    } catch (IOException _ex) {
      backgroundImage = null;
    }

    try {
      enableHandImage = Image.createImage(resourcePath + "EnableHand.png");
    } catch (IOException _ex) {
      enableHandImage = null;
    }

    try {
      disableHandImage = Image.createImage(resourcePath + "DisableHand.png");
    } catch (IOException _ex) {
      disableHandImage = null;
    }

    try {
      checkImage = Image.createImage(resourcePath + "jiang.png");
    } catch (IOException _ex) {
      checkImage = null;
    }
    System.gc();
  }

  /**
   * This reports whether any local piece can reach the opposing king's square under canMove on the
   * current board, and records the first such piece in threatPiece. It does not test whether the
   * local king is attacked. The scan runs column by column, so with two checkers the one in the
   * lower column, then the lower row, becomes threatPiece.
   */
  public final boolean isInCheck()
  {
    int oppSide = nextSeat(mySeat);
    int[] kingX = new int[1];
    int[] kingY = new int[1];
    Pair king = findPiece(oppSide, kingX, kingY);
    if (king == null) {
      threatPiece = null;
      return false;
    }
    threatPiece = null;
    for (int i = 0; i < BOARD_COLS; i++) {
      for (int j = 0; j < BOARD_ROWS; j++) {
        Pair p = board[i][j];
        if (p == null || p.first == oppSide
            || !canMove(mySeat, board, i, j, kingX[0], kingY[0]))
          continue;
        threatPiece = p;
        return true;
      }
    }
    return false;
  }

  /**
   * These move rules are written for the side whose pieces sit at the bottom and advance toward
   * row 0; every call here passes mySeat, and createBoard always puts that seat at the bottom. x0
   * and y0 are not range-checked here, and the rules do not test whether the move exposes the
   * mover's own king.
   */
  public static final boolean canMove(int side, Pair[][] boardState, int x0,
      int y0, int x1, int y1)
  {
    // Rejecting the same square also means dx and dy are never both zero, so the rook and cannon
    // divisions by Math.abs never divide by zero.
    if (x0 == x1 && y0 == y1) {
      return false;
    }
    if (x1 >= BOARD_COLS || x1 < 0) {
      return false;
    }
    if (y1 >= BOARD_ROWS || y1 < 0) {
      return false;
    }
    Pair p;
    if ((p = boardState[x0][y0]) == null) {
      return false;
    }
    if (p.first != side) {
      return false;
    }
    Pair t;
    if ((t = boardState[x1][y1]) != null && t.first == side) {
      return false;
    }

    switch (p.second) {
    case KING: {
      // The king moves one orthogonal step and must stay inside the local palace.
      if (!inPalace(x1, y1))
        return false;
      if (y1 < 7)
        return false;
      if (Math.abs(x1 - x0) + Math.abs(y1 - y0) == 1) {
        return true;
      }
      return false;
    }
    case ADVISOR: {
      if (!inPalace(x1, y1))
        return false;
      if (y1 < 7)
        return false;
      if (Math.abs(x1 - x0) == 1 && Math.abs(y1 - y0) == 1) {
        return true;
      }
      return false;
    }
    case BISHOP: {
      // The bishop can only land on rows 5, 7 or 9, so it never crosses into rows 0 to 4; its eye
      // at the midpoint must be empty. For example, (2, 9) to (4, 7) needs (3, 8) empty.
      if (y1 == 1 || y1 == 3 || y1 == 6 || y1 == 8) {
        return false;
      }
      if (y1 <= 4) {
        return false;
      }
      if (Math.abs(x1 - x0) == 2 && Math.abs(y1 - y0) == 2) {
        int middleX = (x1 - x0) / 2 + x0;
        int middleY = (y1 - y0) / 2 + y0;
        Pair middlePiece = boardState[middleX][middleY];
        if (middlePiece == null)
          return true;
        return false;
      }
      return false;
    }
    case KNIGHT: {
      // A knight move is a (1, 2) or (2, 1) offset, and the leg square one step along the long
      // axis must be empty. For example, (1, 9) to (2, 7) has dy = -2, so (1, 8) must be empty.
      int dx = x1 - x0;
      int dy = y1 - y0;
      if (dx == 0 || dy == 0) {
        return false;
      }
      if (Math.abs(dx) + Math.abs(dy) != 3) {
        return false;
      }
      if (Math.abs(dx) == 2) {
        if (boardState[x0 + dx / 2][y0] != null)
          return false;
        return true;
      } else {
        if (boardState[x0][y0 + dy / 2] != null)
          return false;
        return true;
      }
    }
    case ROOK: {
      int dx = x1 - x0;
      int dy = y1 - y0;
      if (dx == 0) {
        // Each square strictly between the source and the target must be empty; the target itself
        // was checked above.
        int iy = dy / Math.abs(dy);
        for (int i = 1; i < Math.abs(dy); i++) {
          if (boardState[x0][y0 + i * iy] != null)
            return false;
        }
        return true;
      }
      if (dy == 0) {
        int ix = dx / Math.abs(dx);
        for (int i = 1; i < Math.abs(dx); i++) {
          if (boardState[x0 + i * ix][y0] != null)
            return false;
        }
        return true;
      } else {
        return false;
      }
    }
    // A cannon moving to an empty square needs a clear path, and a capture needs exactly one piece
    // between. For example, (1, 7) can take at (1, 0) only when exactly one of rows 1 to 6 in
    // column 1 holds a piece.
    case CANNON: {
      int dx = x1 - x0;
      int dy = y1 - y0;
      Pair c = boardState[x1][y1];
      if (dx == 0) {
        int iy = dy / Math.abs(dy);
        if (c == null) {
          for (int i = 1; i < Math.abs(dy); i++) {
            if (boardState[x0][y0 + i * iy] != null)
              return false;
          }
          return true;
        } else {
          int nChess = 0;
          for (int i = 1; i < Math.abs(dy); i++) {
            if (boardState[x0][y0 + i * iy] != null)
              nChess++;
          }
          // A vertical capture with a screen count other than 1 falls through; dy is nonzero
          // there, so the else branch below returns false.
          if (nChess == 1)
            return true;
        }
      }
      if (dy == 0) {
        int ix = dx / Math.abs(dx);
        if (c == null) {
          for (int i = 1; i < Math.abs(dx); i++) {
            if (boardState[x0 + i * ix][y0] != null)
              return false;
          }
          return true;
        } else {
          int nChess = 0;
          for (int i = 1; i < Math.abs(dx); i++) {
            if (boardState[x0 + i * ix][y0] != null)
              nChess++;
          }
          if (nChess == 1)
            return true;
          else
            return false;
        }
      } else {
        return false;
      }
    }
    case PAWN: {
      int dx = x1 - x0;
      int dy = y1 - y0;
      if (dy == 0) {
        // Sideways steps are allowed only from rows 0 to 4, the opponent's half; forward means dy
        // = -1, and a pawn never moves backward.
        if (Math.abs(dx) == 1 && y0 <= 4)
          return true;
      }
      if (dx == 0 && dy == -1)
        return true;
      else
        return false;
    }
    }
    return false;
  }

  public static final boolean inPalace(int x, int y)
  {
    // This is true for the 3-by-3 square of columns 3 to 5 and rows 7 to 9.
    return Math.abs(x - palaceCenter[0]) <= 1
        && Math.abs(y - palaceCenter[1]) <= 1;
  }

  /**
   * This is true when the kings of seats 0 and 1 share a column with no piece between them; for
   * example, kings at (4, 0) and (4, 9) face each other only if rows 1 to 8 of column 4 are empty.
   */
  public final boolean generalsFaceEachOther()
  {
    int[] x0 = new int[1];
    int[] y0 = new int[1];
    Pair king1 = findPiece(0, x0, y0);
    if (king1 == null)
      return false;
    int[] x1 = new int[1];
    int[] y1 = new int[1];
    Pair king2 = findPiece(1, x1, y1);
    if (king2 == null)
      return false;
    if (x0[0] != x1[0])
      return false;
    int dy = y1[0] - y0[0];
    int iy = dy / Math.abs(dy);
    for (int y = 1; y < Math.abs(dy); y++) {
      if (board[x0[0]][y0[0] + y * iy] != null)
        return false;
    }
    return true;
  }

  /**
   * This returns the first KING of the given side in column-then-row order and writes its square
   * to index 0 of the out arrays; when no king is found, the arrays are left as they were.
   */
  public final Pair findPiece(int side, int[] xOut, int[] yOut)
  {
    for (int i = 0; i < BOARD_COLS; i++) {
      for (int j = 0; j < BOARD_ROWS; j++) {
        Pair p = board[i][j];
        if (p != null && p.first == side && p.second == KING) {
          xOut[0] = i;
          yOut[0] = j;
          return p;
        }
      }
    }
    return null;
  }

  /**
   * Each inner array is one column listing rows 0 to 9; nextSeat(side) fills rows 0 to 3 and side
   * fills rows 6 to 9, and a side outside 0 to 1 gives null. Both clients build the same picture
   * from their own view, which is why remote moves are rotated.
   */
  public final Pair[][] createBoard(int side)
  {
    if (side < 0 || side >= 2)
      return null;
    int op = nextSeat(side);
    Pair[][] pieceBoard = new Pair[][] {
        {new Pair(op, ROOK), null, null, new Pair(op, PAWN), null, null,
            new Pair(side, PAWN), null, null, new Pair(side, ROOK)},
        {new Pair(op, KNIGHT), null, new Pair(op, CANNON), null, null, null,
            null, new Pair(side, CANNON), null, new Pair(side, KNIGHT)},
        {new Pair(op, BISHOP), null, null, new Pair(op, PAWN), null, null,
            new Pair(side, PAWN), null, null, new Pair(side, BISHOP)},
        {new Pair(op, ADVISOR), null, null, null, null, null, null, null, null,
            new Pair(side, ADVISOR)},
        {new Pair(op, KING), null, null, new Pair(op, PAWN), null, null,
            new Pair(side, PAWN), null, null, new Pair(side, KING)},
        {new Pair(op, ADVISOR), null, null, null, null, null, null, null, null,
            new Pair(side, ADVISOR)},
        {new Pair(op, BISHOP), null, null, new Pair(op, PAWN), null, null,
            new Pair(side, PAWN), null, null, new Pair(side, BISHOP)},
        {new Pair(op, KNIGHT), null, new Pair(op, CANNON), null, null, null,
            null, new Pair(side, CANNON), null, new Pair(side, KNIGHT)},
        {new Pair(op, ROOK), null, null, new Pair(op, PAWN), null, null,
            new Pair(side, PAWN), null, null, new Pair(side, ROOK)} };
    return pieceBoard;
  }

  private final void drawBackground(Graphics graphics)
  {
    if (backgroundImage == null)
      return;
    graphics.drawImage(backgroundImage, boardX, boardY, 20);
  }

  final void drawMarkers(Graphics graphics)
  {
    // The green box marks where the opponent's last move started, shown only on the local turn.
    if (currentSeat == mySeat) {
      if (remoteFromX < BOARD_COLS && remoteFromX >= 0) {
        if (remoteFromY < BOARD_ROWS && remoteFromY >= 0) {
          graphics.setColor(0, 255, 0);
          // Each box is a square pieceHeight on a side, with its left edge offset by pieceWidth /
          // 2.
          graphics.drawRect(
              boardX + BoardLayout.originX + BoardLayout.cellWidth * remoteFromX - pieceWidth / 2,
              boardY + BoardLayout.originY + BoardLayout.cellHeight * remoteFromY - pieceHeight / 2,
              pieceHeight, pieceHeight);
        }
      }
    }
    // While the opponent is to move, red boxes mark both ends of the local player's last move.
    if (currentSeat == nextSeat(mySeat)) {
      if (moveFromX < BOARD_COLS && moveFromX >= 0) {
        if (moveFromY < BOARD_ROWS && moveFromY >= 0) {
          graphics.setColor(255, 0, 0);
          graphics.drawRect(
              boardX + BoardLayout.originX + BoardLayout.cellWidth * moveFromX - pieceWidth / 2,
              boardY + BoardLayout.originY + BoardLayout.cellHeight * moveFromY - pieceHeight / 2,
              pieceHeight, pieceHeight);
        }
      }
    }
    if (currentSeat == nextSeat(mySeat)) {
      if (moveToX < BOARD_COLS && moveToX >= 0) {
        if (moveToY < BOARD_ROWS && moveToY >= 0) {
          graphics.setColor(255, 0, 0);
          graphics.drawRect(
              boardX + BoardLayout.originX + BoardLayout.cellWidth * moveToX - pieceWidth / 2,
              boardY + BoardLayout.originY + BoardLayout.cellHeight * moveToY - pieceHeight / 2,
              pieceHeight, pieceHeight);
        }
      }
    }
  }

  final void drawCursor(Graphics graphics)
  {
    Image cur = cursorImage();
    if (cur == null)
      return;
    // The hand image is drawn with its top centered on the cursor intersection.
    graphics.drawImage(cur, boardX + BoardLayout.originX + BoardLayout.cellWidth * cursor[0],
        boardY + BoardLayout.originY + BoardLayout.cellHeight * cursor[1],
        Graphics.HCENTER | Graphics.TOP);
  }

  final void drawGame(Graphics graphics)
  {
    // The draw order keeps the markers above the pieces and the cursor above everything on the
    // board.
    drawBackground(graphics);
    drawBoard(graphics);
    drawMarkers(graphics);
    drawCursor(graphics);
    if (hasMenuButton) {
      graphics.drawImage(menuImage, menuX, menuY, 20);
    }
    if (countdown > 0) {
      // The countdown label sits near the screen's vertical middle and is red on the local turn,
      // black otherwise.
      int y = 1 + (BaseCanvas.screenHeight - graphics.getFont().getHeight()) / 2;
      String s = "限时:" + String.valueOf(countdown);
      if (mySeat == currentSeat) {
        graphics.setColor(255, 0, 0);
      } else {
        graphics.setColor(0, 0, 0);
      }
      graphics.drawString(s, BaseCanvas.screenWidth / 2, y, Graphics.TOP
          | Graphics.HCENTER);
    }
  }

  /**
   * This mirrors the checks in selectCell and tryMove: the enabled hand shows where FIRE would
   * select a piece or make a legal move. It cannot foresee a refusal for perpetual check.
   */
  final Image cursorImage()
  {
    if (mySeat != currentSeat)
      return disableHandImage;
    Pair cp = board[cursor[0]][cursor[1]];
    if (!selected) {
      if (cp == null)
        return disableHandImage;
      if (cp.first == mySeat)
        return enableHandImage;
      return disableHandImage;
    } else {
      if (cp != null && cp.first == mySeat)
        return enableHandImage;
      int fx = selectedPos[0];
      int fy = selectedPos[1];
      int tx = cursor[0];
      int ty = cursor[1];
      if (fx < 0 || fx >= BOARD_COLS)
        return disableHandImage;
      if (fy < 0 || fy >= BOARD_ROWS)
        return disableHandImage;
      Pair p = board[fx][fy];
      if (p == null || p.first != mySeat)
        return disableHandImage;
      if (tx < 0 || tx >= BOARD_COLS)
        return disableHandImage;
      if (ty < 0 || ty >= BOARD_ROWS)
        return disableHandImage;
      Pair t = board[tx][ty];
      if (t != null && t.first == mySeat)
        return disableHandImage;
      if (!canMove(mySeat, board, fx, fy, tx, ty))
        return disableHandImage;
      return enableHandImage;
    }
  }

  /**
   * This must be called after the move is on the board; it returns 1 when the opposing king is
   * gone and 2 when the kings face each other. findPiece fills only index 0 of the two-element
   * arrays.
   */
  final int evaluateCheck()
  {
    int rtnCode = 0;
    int[] kingX = { -1, -1 }, kingY = { -1, -1 };
    int side = nextSeat(mySeat);
    if (findPiece(side, kingX, kingY) == null) {
      rtnCode = 1;
    } else if (generalsFaceEachOther()) {
      rtnCode = 2;
    }
    return rtnCode;
  }

  final void drawMessage(Graphics graphics)
  {
    // The status box is sized to statusText plus 2 pixels on each side and centered on the screen.
    int w = graphics.getFont().stringWidth(statusText) + 4;
    int h = graphics.getFont().getHeight() + 4;
    int x = (BaseCanvas.screenWidth - w) / 2;
    int y = (BaseCanvas.screenHeight - h) / 2;
    drawPanel(graphics, x, y, w, h);
    graphics.setColor(0);
    graphics.drawString(statusText, x + 2, y + 2, 20);
    if (hasMenuButton) {
      graphics.drawImage(menuImage, menuX, menuY, 20);
    }
    // Every seat below playerCount gets its avatar and message panel on top of the status box.
    for (int i = 0; i < playerCount; i++) {
      drawPlayerPanel(graphics, i);
    }
  }

  final void drawResult(Graphics graphics)
  {
    graphics.setColor(255, 255, 255);
    // The font is reset to the default so the line spacing below matches it; -103 shows the win
    // text and -104 the loss text, with the prompt one font height lower.
    graphics.setFont(Font.getDefaultFont());
    String s;
    s = "";
    if (state == -103) {
      s = "恭喜，您赢了";
    }
    if (state == -104) {
      s = "您输了，请加油";
    }
    graphics.drawString(s, BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2,
        Graphics.HCENTER | Graphics.TOP);
    graphics.drawString("任意键继续...", BaseCanvas.screenWidth / 2,
        graphics.getFont().getHeight() + 2 + BaseCanvas.screenHeight / 2,
        Graphics.HCENTER | Graphics.TOP);
  }

  final void drawActivePlayer(Graphics graphics)
  {
    // Only the seat named by messageSeat gets a panel, and only while messageKind is still above 0
    // in a positive state.
    if (state <= 0)
      return;
    if (messageSeat < 0)
      return;
    if (messageKind <= 0)
      return;
    drawPlayerPanel(graphics, messageSeat);
  }

  public final void paint(Graphics graphics)
  {
    // Four one-pixel frames are drawn inside the filled background; states other than -2, -103,
    // -104 and 102 show only this frame.
    graphics.setColor(254, 178, 46);
    graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    graphics.setColor(225, 123, 27);
    graphics.drawRect(0, 0, BaseCanvas.screenWidth - 1,
        BaseCanvas.screenHeight - 1);
    graphics.setColor(251, 204, 118);
    graphics.drawRect(1, 1, BaseCanvas.screenWidth - 3,
        BaseCanvas.screenHeight - 3);
    graphics.setColor(125, 58, 6);
    graphics.drawRect(2, 2, BaseCanvas.screenWidth - 5,
        BaseCanvas.screenHeight - 5);
    graphics.setColor(229, 127, 27);
    graphics.drawRect(3, 3, BaseCanvas.screenWidth - 7,
        BaseCanvas.screenHeight - 7);
    if (state == -2) {
      drawMessage(graphics);
    } else if (state == -103 || state == -104) {
      drawResult(graphics);
    } else if (state == 102) {
      drawGame(graphics);
      drawActivePlayer(graphics);
    }
  }

  public final void begin()
  {
    // resetState then sets currentSeat to 0, so after begin only hostSide stays -1.
    hostSide = -1;
    currentSeat = -1;
    resetState();
  }

  private final void resetState()
  {
    countdown = -1;
    // countdown -1 stops tick from advancing the game until onGameStart sets it again.
    currentSeat = 0;
    selected = false;
    selectedPos[0] = selectedPos[1] = -1;
    remoteFromX = remoteFromY = -1;
    remoteToX = remoteToY = -1;
    moveFromX = moveFromY = -1;
    moveToX = moveToY = -1;
    inCheck = false;
    threatPiece = null;
    lastThreatPiece = null;
    checkStreak = 0;
    blinkOn = true;
    check = false;
  }

  public final boolean isSeated()
  {
    // This always reports true, whatever the seat values.
    return true;
  }

  private final String sideLabel(int side)
  {
    String s;
    // The label is 本 for the local seat and 对 for any other.
    if (side == mySeat) {
      s = "本";
    } else {
      s = "对";
    }
    return s;
  }

  // when time runs out, play the first legal move found
  public final void autoMove()
  {
    // Sources are tried column by column and row by row, with targets in the same order, so the
    // first legal move in that scan is played. If tryMove refuses it as perpetual check, the
    // method still returns without trying another move.
    for (int i = 0; i < BOARD_COLS; i++) {
      for (int j = 0; j < BOARD_ROWS; j++) {
        Pair p;
        if ((p = board[i][j]) == null) {
        } else if (p.first == mySeat) {
          for (int k = 0; k < BOARD_COLS; k++) {
            for (int m = 0; m < BOARD_ROWS; m++) {
              if (!canMove(mySeat, board, i, j, k, m)) {
              } else {
                selected = true;
                selectedPos[0] = i;
                selectedPos[1] = j;
                cursor[0] = k;
                cursor[1] = m;
                tryMove();
                return;
              }
            }
          }
        }
      }
    }
  }
}
