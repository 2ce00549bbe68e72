/*
 * Runs one player's view of a four-seat shedding card game on a Java ME canvas: it keeps the
 * sorted hand, the plays of the current trick and every seat's card count, draws them around the
 * screen, and turns keys and taps into plays sent to the server. Server messages enter through
 * onGameStart (a fresh deal), onMessage code 25 (restoreState, a full snapshot) and code 616
 * (onPlayed, one seat's play), and each rewrites the shared fields that paint reads. Local input
 * flows through dispatchKey or onPointer into validateAndPlay, which checks the selection against
 * lastTrick and the table rules before sendPlay queues a 616 request and records the play on the
 * table at once. tick triggers playDefault when the countdown reaches zero on the local seat's
 * turn. loadImages must run, through load, before drawing, since it sizes the card layout and
 * slices the card sheet into cardImages.
 */
package game.cardgame;

import cardgame.GameMidlet;
import cardgame.BaseCanvas;
import app.game.GameMenu;
import cardgame.GameSession;
import cardgame.GameStore;
import app.game.ResponseParser;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 跑得快牌桌
 * 以本家、下家、对家、上家四个方向布局：
 * 更新牌局显示
 * 处理玩家、区域触屏
 * 处理玩家、区域按键
 */
public final class CardTable extends GameSession {

    /**
     * 保存手上的牌
     */
    public Vector hand;

    /**
     * 记录每一轮所有的牌
     */
    public Vector tricks;
    /**
     * 各家的牌数
     */
    public int[] cardsInHand;

    /**
     * 最大出牌时限
     */
    public static int maxPlayDelay;

    /**
     * 庄家 0123
     */
    public int dealer;
    /**
     * 本轮桌牌的首家
     */
    public int leadSite;

    /**
     * 是否第一盘
     */
    boolean firstStage;
    /**
     * Keyboard cursor as a row (pageIndex) and a column within that row (cursorIndex); currentCard
     * turns them into hand index pageIndex * cardsPerRow + cursorIndex, so row 1, column 2 with 7
     * cards per row is index 9.
     */
    public int pageIndex;
    public int cursorIndex;
    /**
     * 是否显示确认框
     */
    boolean showConfirm;
    /**
     * 确认框选中项 0：确认不要，1：取消
     */
    int confirmIndex;

    /**
     * Size of one card cell, set in loadImages from the card sheet divided into 4 rows and 13
     * columns.
     */
    int cardHeight;
    int cardWidth;
    /**
     * Horizontal step between overlapping cards, 13 by default and narrowed in loadImages for
     * cards under 13 pixels wide; it is also the hit width of every card that is not last in its
     * row.
     */
    int cardSpacing;
    /**
     * Vertical distance between the tops of two hand rows; the constructor value is replaced in
     * loadImages.
     */
    int rowStep;
    /**
     * How many hand cards fit in one row; loadImages sets it to the screen width divided by
     * cardSpacing.
     */
    int cardsPerRow;
    /**
     * Cut-out card faces, 13 per suit in suit order, shared by all instances and filled by
     * loadImages; cardImage maps a Card to its slot.
     */
    public static Image[] cardImages;

    /**
     * Play button, loaded only when hasMenuButton is set; paint draws it and onPointer tests it
     * centred horizontally at playY.
     */
    Image playImage;
    int playWidth;
    int playHeight;
    int playY;

    /**
     * 确认表单的image
     */
    Image confirmImage;
    int confirmWidth;
    int confirmHeight;

    /**
     * 不要图片
     */
    Image passImage;

    /**
     * Ticks left for the current message: showMessage sets 10, tick subtracts one, and any key or
     * tap sets -1 to hide it at once.
     */
    static int messageTimer;

    static {
        // Default turn limit, used until onGameStart reads the server's value.
        maxPlayDelay = 64;
        messageTimer = 0;

        cardImages = new Image[52];
    }

    public CardTable() {
        hand = new Vector();
        tricks = new Vector();
        cardsInHand = new int[4];
        dealer = -1;
        leadSite = -1;
        firstStage = true;

        pageIndex = 0;
        cursorIndex = 0;
        showConfirm = false;
        confirmIndex = 0;

        cardSpacing = 13;
        cardsPerRow = 7;
        rowStep = cardHeight + 2;
        // Resource folder is the first character of the fully qualified class name between
        // slashes.
        this.resourcePath = "/" + this.getClass().getName().charAt(0) + "/";
    }

    /**
     * 创建手牌图片集
     */
    private void loadImages() {

        Image cards = null;

        try {
            // The sheet holds 4 rows of 13 faces, one row per suit, and the cell size is taken
            // from its dimensions.
            cards = Image.createImage(resourcePath + "cards.png");
        } catch (IOException e) {
        }

        cardHeight = cards.getHeight() / 4;
        cardWidth = cards.getWidth() / 13;


        // For narrow cards the step is four fifths of the width, so a 10-pixel card gets an
        // 8-pixel step.
        if(cardWidth < 13){
            cardSpacing =   cardWidth - cardWidth / 5 ;
        }

        // Rows overlap by a tenth of the card height, so 40-pixel cards give a 36-pixel row step.
        rowStep = cardHeight - (cardHeight/10); //两排牌的距离
        // Example: a 176-pixel screen with a 13-pixel step fits 13 cards per row.
        cardsPerRow = BaseCanvas.screenWidth / cardSpacing;
        for (int i = 0; i < 52; i++) {

            Image newImg = Image.createImage(cardWidth, cardHeight);
            Graphics g = newImg.getGraphics();
            // 每行13张，每种花色一行
            int suit = i / 13;
            int rank = i % 13;
            // Each face is copied by drawing the whole sheet shifted left and up into a cell-sized
            // image, which clips away all other cells; index 30, for instance, takes suit row 2,
            // column 4.
            g.drawImage(cards, -1 * rank * cardWidth, -1 * suit * cardHeight, Graphics.TOP | Graphics.LEFT);
            cardImages[i] = newImg;
        }

        // The play button image is loaded only when hasMenuButton is set; otherwise playImage
        // stays null and its size and playY stay 0.
        if (hasMenuButton) {
            try {
                playImage = Image.createImage(this.resourcePath + "play.png");
                playHeight = playImage.getHeight();
                playWidth = playImage.getWidth();
                playY = BaseCanvas.screenHeight - 2 - playHeight;
            } catch (Exception e) {
            }

        }

        //不要
        try {
            // Pass marker for empty plays in drawGroup, and the pass dialog whose two button areas
            // are fixed offsets shared by onConfirmClick and drawConfirmDialog.
            passImage = Image.createImage(this.resourcePath + "pass.png");
            confirmImage = Image.createImage(resourcePath + "confirmpass.png");
            confirmWidth = confirmImage.getWidth();
            confirmHeight = confirmImage.getHeight();
        } catch (IOException e) {
        }


    }

    /**
     * 加载图片并重置牌局
     */
    public final void load() {

        // Images first, so that card sizes, rowStep and cardsPerRow are set before any layout or
        // paint uses them.
        loadImages();
        begin();
    }

    /**
     * 重新开局
     */
    public final void begin() {
        // Forgets dealer, trick leader and acting seat, then clears hand and table; firstStage
        // goes back to true so the next deal is treated as the first one.
        dealer = -1;
        leadSite = -1;
        currentSeat = -1;
        firstStage = true;
        clearState();
    }

    private final void clearState() {
        // A negative countdown makes tick do nothing until a deal or snapshot sets a real limit.
        countdown = -1;
        pageIndex = 0;
        cursorIndex = 0;
        showConfirm = false;
        confirmIndex = 0;

        hand.removeAllElements();
        tricks.removeAllElements();

        for (int i = 0; i < 4; i++) {
            // Every seat starts a deal with 13 cards; onPlayed subtracts from these counts and
            // restoreState overwrites them.
            cardsInHand[i] = 13;
        }

        messageTimer = -1;
    }

    final boolean hitCard(int clickX, int clickY) {

        // Counted once here: rows other than the last only expose a strip rowStep high, while the
        // last row shows full card height.
        int rows = rowCount();

        try {
            // Scans from index 0 and returns at the first card whose hit box holds the point.
            for (int i = 0; i < hand.size(); i++) {
                Card card = (Card) hand.elementAt(i);
                if (card != null) {

                    int startX = columnX(i);
                    int startY = rowY(i);
                    if (card.marked) {
                        // A selected card is drawn 5 pixels higher by drawCard, so its hit box
                        // moves with it.
                        startY -= 5;
                    }
                    // Only the visible strip of an overlapped card is hit-tested; the last card of
                    // a row or of the hand shows, and is tested at, its full width.
                    int width = cardSpacing;

                    // 每排最后一张牌完整显示
                    if ((i + 1) % cardsPerRow == 0 || i == hand.size() - 1) {
                        width = cardWidth;
                    }
                    int height = rowStep;
                    // 如果是最后一行
                    if (rows == i / cardsPerRow + 1) {
                        height = cardHeight;
                    }

                    // 如果触屏定位了 某一个点
                    if (hitTest(clickX, clickY, startX, startY, width, height)) {
                        // Moves the keyboard cursor to the tapped card, e.g. index 9 with 7 per
                        // row gives row 1, column 2, so keys continue from there.
                        pageIndex = i / cardsPerRow;
                        cursorIndex = i % cardsPerRow;

                        card.marked = !card.marked;//表示点中了
                        return true;
                    }
                }

            }
        } catch (Exception e) {
            // Any failure while scanning counts as no card hit.
            return false;
        }

        return false;
    }

    /**
     * 显示手上的牌
     *
     * @param g
     */
    private final void drawHand(Graphics g) {
        // Cards are drawn in index order, so each later card covers the right part of the one
        // before.
        try {
            for (int i = 0; i < hand.size(); i++) {
                Card card = (Card) hand.elementAt(i);
                if (card != null) {
                    int x = columnX(i);
                    int y = rowY(i);
                    drawCard(card, g, x, y);
                }
            }

        } catch (Exception ex) {
        }

    }

    /**
     * 绘制列信息
     *
     * @param idx 每个牌索引
     * @return
     */
    private final int columnX(int idx) {
        // Column position restarts every row: with 7 per row and a 13-pixel step, index 9 sits at
        // 2 * 13 = 26.
        return idx % cardsPerRow * cardSpacing;
    }

    /**
     * 绘制行信息
     *
     * @param idx
     * @return
     */
    private final int rowY(int idx) {
        int y = 0;
        // 手上的牌的总排数
        int rows = rowCount();
        // Rows stack up from the bottom: the last row's top is screenHeight - cardHeight and each
        // earlier row is rowStep higher; with 13 cards in two rows of 7, index 3 lands at
        // screenHeight - rowStep - cardHeight.
        y = BaseCanvas.screenHeight - (y + rowStep * (rows - idx / cardsPerRow - 1)) - cardHeight;
        // Leaves room for the menu bar along the bottom.
        if (hasMenuButton) {
            y -= menuHeight + 2;
        }

        return y;
    }

    /**
     * 手牌的排数
     *
     * @return
     */
    public final int rowCount() {
        // Ceiling division: 13 cards at 7 per row give 1 full row plus a partial one, so 2; an
        // empty hand gives 0.
        int count = hand.size() / cardsPerRow;
        if (hand.size() % cardsPerRow > 0) {
            count++;
        }
        return count;
    }

    /**
     * 当前排显示几张牌
     *
     * @return
     */
    public final int cardsInRow() {
        int rows = rowCount();
        // Every row above the last is full.
        if (pageIndex < rows - 1) {
            return cardsPerRow;
        }

        // The last row holds the remainder, e.g. 13 - (2 - 1) * 7 = 6.
        return hand.size() - (rows - 1) * cardsPerRow;
    }

    /**
     * 获取所选的牌
     *
     * @return
     */
    public final Vector selectedCards() {
        // Collects marked cards in hand order, so the selection stays sorted from low to high.
        Vector selected = new Vector();

        for (int i = 0; i < hand.size(); i++) {
            Card card = (Card) hand.elementAt(i);
            if (card.marked) {
                selected.addElement(card);
            }
        }

        return selected;
    }

    /**
     * 点选或取消选择当前牌
     */
    private final void toggleCard() {
        // Acts on the card under the keyboard cursor; nothing happens when the cursor points past
        // the hand.
        Card card = currentCard();
        if (card == null) {
            return;
        }
        if (card.marked) {
            card.marked = false;
        } else {
            card.marked = true;
        }
        repaint();
    }

    /**
     * 取消所有选中的牌
     */
    private final void clearSelection() {
        // Unmarks cards from the start; a null entry ends the loop early and skips the repaint.
        for (int i = 0; i < hand.size(); i++) {
            Card card = (Card) hand.elementAt(i);
            if (card == null) {
                return;
            }
            card.marked = false;
        }
        repaint();
    }

    /**
     * 移走出的牌
     *
     * @param target
     * @param cardsToRemove
     */
    public final void removeCards(Vector target, Vector cardsToRemove) {
        // Removes each card with Vector.removeElement, which drops only the first element equal to
        // it.
        for (int j = 0; j < cardsToRemove.size(); j++) {
            target.removeElement(cardsToRemove.elementAt(j));
        }
    }

    /**
     * 返回当前高亮的牌
     *
     * @return
     */
    private final Card currentCard() {

        try {
            if (hand.size() == 0) {
                return null;
            }
            // Maps the row and column cursor to a hand index; a cursor past the end of the hand
            // yields null instead of an exception.
            int index = pageIndex * cardsPerRow + cursorIndex;
            if (index > hand.size() - 1 || index < 0) {
                return null;
            }
            return (Card) hand.elementAt(index);
        } catch (Exception ex) {
        }

        return null;
    }

    public final void updatePlayerNames() {
        for (int i = 0; i < seatTitles.length; i++) {
            // Title is the relative seat label followed by 家, then name and score, separated by
            // full-width spaces.
            seatTitles[i] = seatLabel(i) + "家\u3000" + playerNames[i] + "\u3000" + seatScores[i];
        }
    }

    private final String seatLabel(int i) {
        String label = "";
        // Checks run in order and later matches overwrite earlier ones, ending with the local
        // seat, so mySeat always gets 本 and the other labels go to the next seat, the seat whose
        // next is mySeat, and the remaining seat of the same parity.
        if (i % 2 == mySeat % 2 && i != mySeat) {
            label = "对";
        }

        if (nextSeat(mySeat) == i) {
            label = "下";
        }
        if (nextSeat(i) == mySeat) {
            label = "上";
        }
        if (i == mySeat) {
            label = "本";
        }

        return label;
    }

    /**
     * 显示提示框
     *
     * @param seat
     * @param lines
     * @param line1
     * @param line2
     * @param line3
     */
    public final void showMessage(int seat, int lines, String line1, String line2, String line3) {
        // Plays sound clip 1 and stores up to three lines; drawSeat shows them beside the local
        // seat until messageTimer runs down from 10.
        BaseCanvas.playClip(1);
        messageTimer = 10;
        messageLines = lines;
        messageLine1 = line1;
        messageLine2 = line2;
        messageLine3 = line3;
        messageSeat = seat;
        messageKind = 3;
        repaint();
    }

    public final void onMessage(ResponseParser parser) {
        // The leading integer is the message code; codes other than 25 and 616 are ignored here.
        int message = parser.parseLeadingInt();

        switch (message) {

            // Code 25 carries a full state snapshot, code 616 a single seat's play, the same code
            // sendPlay uses for outgoing plays.
            case 25:
                restoreState(parser);
                break;
            case 616:
                onPlayed(parser);
                break;
        }
    }

    /**
     * 恢复当前游戏状态
     *
     * @param parser
     */
    private final void restoreState(ResponseParser parser) {
        System.out.println("doVerifyMsg:" + parser.getText());

        leadSite = parser.getIntParam("FirstSite");
        dealer = parser.getIntParam("ZhuangJia_Idx");
        state = parser.getIntParam("CurClientState");
        currentSeat = parser.getIntParam("CurwhosTurn");
        this.firstStage = "1".equals(parser.getParam("isFirstStage"));
        //获取已使用的时间
        int curWhosTurnUseTime = parser.getIntParam("CurwhosTurnUseTime");
        // Remaining time is the limit minus time already used, e.g. 64 - 20 leaves 44.
        countdown = maxPlayDelay - curWhosTurnUseTime; //修正剩余多少时间

        mySeat = parser.getIntParam("myTurn");
        //获得手牌
        int myCardsCount = parser.getIntParam("myCardsCount");
        // The hand is rebuilt from scratch and kept sorted through insertSorted.
        hand.removeAllElements(); //每次都要清空

        String[] handCardCodeArr = new String[myCardsCount]; // 我手中牌
        splitCards(parser.getParam("myCards"), handCardCodeArr, myCardsCount);
        for (int i = 0; i < handCardCodeArr.length; i++) {
            Card card = new Card(handCardCodeArr[i]);
            insertSorted(hand, card);
        }

        tricks.removeAllElements();
        int currTricksCount = parser.getIntParam("currTricksCount");
        if (currTricksCount > 0) {
            String currTricks = parser.getParam("currTricks");
            // Plays are separated by commas and cards within a play by semicolons, so a;b,c gives
            // one play of two cards and one of one card.
            Vector newPlays = ResponseParser.split(currTricks, ',');
            for (int i = 0; i < newPlays.size(); i++) {
                Vector cards = ResponseParser.split((String) newPlays.elementAt(i), ';');
                tricks.addElement(new Combination(cards, true));
            }
        }

        // Per-seat counts are read from CardsCountInHand0 to CardsCountInHand3.
        for (int i = 0; i < this.cardsInHand.length; ++i) {
            this.cardsInHand[i] = parser.getIntParam("CardsCountInHand" + i);
        }
        repaint();
    }

    /**
     * 定时回调，倒计时到0且轮到我时自动出牌
     */
    public final void tick() {
        // The message timer runs down on every tick, even outside play.
        messageTimer--;
        if (state < 0) {
            return;
        }

        // A negative countdown, as after clearState or at stage end, stops automatic play.
        if (countdown < 0) {
            return;
        }
        if (state == 102) {
            // Auto-play fires only on the tick where the countdown equals 0 and the turn is the
            // local seat's.
            if (countdown == 0 && currentSeat == mySeat) {
                playDefault();
            }

            repaint();
        }

    }

    /**
     * 默认出牌
     */
    final void playDefault() {
        Vector cards = new Vector();
        // An empty table means the local seat leads and must play something.
        if (tricks.isEmpty()) {
            //第一盘首发出牌时出方块3
            if (firstStage && cardsInHand[mySeat] == 13) {
                // On the first deal with a full 13-card hand the opening card is fixed; otherwise
                // the last card of the sorted hand, the one that sorts highest, is led.
                cards.addElement(new Card("33"));
            } else {
                cards.addElement(hand.lastElement()); //出最后一张牌
            }
            showConfirm = false;
            sendPlay(new Combination(cards, false));
            return;
        } else {

            // When following, the default is a pass unless the single-card rule below applies.
            Combination last = lastTrick();
            //看看下家还有几张牌
            int nextSeat = nextSeat(mySeat);
            // Only a single-card play is answered automatically: if the next seat is down to one
            // card, or the local hand has one card, the highest card is played when it beats the
            // last play.
            if (last != null && last.getSize() == 1) {//上一手是单牌
                if (cardsInHand[nextSeat] == 1 || hand.size() == 1) {//下家只剩一张牌，或者我只有一张牌
                    Vector selected = new Vector();
                    selected.addElement(hand.lastElement());
                    Combination combination = new Combination(selected, false);
                    if (combination.compareTo(last) > 0) { //如果比人家的大 那么就出这张牌
                        cards.addElement(hand.lastElement());
                    }
                    selected.removeAllElements();
                }
            }

            // An empty combination is sent as count=0 and drawn on the table as a pass.
            showConfirm = false;
            //出牌数组为空时相当于出一个【过】字
            sendPlay(new Combination(cards, false));
        }

    }

    public final void onPointer(int x, int y) {
        // Any tap dismisses a showing message.
        messageTimer = -1;
        if (state == 102 || state == -2) {
            // The menu button works both in play (state 102) and on the waiting screen (state -2).
            if (hitTest(x, y, menuX, menuY, menuWidth, menuHeight)) {
                GameMenu.getInstance().reset();
                GameMidlet.refresh();
                return;
            }
        }

        if (state == 102) {
            // 如果到我出牌
            if (currentSeat == mySeat) {
                // 如果出现确认表单
                if (showConfirm) {
                    // While the pass dialog is open every tap goes to it, so cards cannot be
                    // toggled underneath.
                    onConfirmClick(x, y);
                    return;

                } // 如果点出出牌那块
                else if (hitTest(x, y, (BaseCanvas.screenWidth - playWidth) / 2,
                        playY, playWidth, playHeight)) {
                    // The play button area is centred horizontally at playY, matching where paint
                    // draws it.
                    validateAndPlay(selectedCards()); //发送请求
                    return;
                }
            }

            // Card taps work even when it is not the local turn, so a selection can be prepared
            // ahead.
            if (hitCard(x, y)) {
                // 有点击到牌
                repaint();
            }
        }

    }

    /**
     * 出牌
     *
     * @param cs
     */
    public final void sendPlay(Combination cs) {

        // Request format: 616&mycount=<hand size before the play>&count=<card
        // count>&cards=<code;code;...>, with a semicolon after every code.
        BaseCanvas.playClip(0);
        StringBuffer buf = new StringBuffer();
        buf.append(616);
        buf.append("&mycount=" + hand.size());
        buf.append("&count=");
        buf.append(cs.getSize());
        if (cs.getSize() > 0) {
            buf.append("&cards=");

            for (int i = 0; i < cs.getSize(); i++) {
                buf.append(((Card) cs.cards.elementAt(i)).getCode());
                buf.append(";");
            }

        }

        // The play is recorded on the table immediately; onPlayed therefore only updates hand and
        // count for the local seat and does not add the play again.
        tricks.addElement(cs); // 添加到一轮牌的桌牌

        pageIndex = 0;
        cursorIndex = 0;

        //设置为别人的回合
        currentSeat = -1;
        // Until the server answers, no seat is marked as acting and a short 5-tick countdown is
        // shown.
        countdown = 5;
        BaseCanvas.getConnection().enqueue(buf.toString());

        repaint();
    }

    /**
     * 有人出牌
     *
     * @param response
     */
    private final void onPlayed(ResponseParser response) {
        countdown = -1;
        BaseCanvas.playClip(0);

        // idx is the seat that made the play.
        int idx = Integer.parseInt(response.getParam("idx"));
        Vector cardCodes = ResponseParser.split(response.getParam("cards"), ';');
        Combination play = new Combination(cardCodes, true);

        // For the local seat the cards leave the hand here, not in sendPlay, so the hand only
        // changes once a 616 message for this seat arrives.
        if (idx == mySeat) {
            //是我出的牌
            cardsInHand[mySeat] -= play.getSize(); // 手上牌数量
            removeCards(hand, play.cards); // 从手上牌数组中移除出的牌
        } else if (idx != mySeat) {
            tricks.addElement(new Combination(cardCodes, true));
            cardsInHand[idx] -= play.getSize();
        }

        boolean isTrackEnd = response.getParam("isTrackEnd").equals("1");
        boolean isStageEnd = response.getParam("isStageEnd").equals("1");
        // Mid-trick the turn passes to the next seat with a fresh full countdown.
        if (!(isTrackEnd || isStageEnd)) {
            currentSeat = nextSeat(idx);
            countdown = maxPlayDelay; // 给下家设置时间
            repaint();
            return;
        }

        if (isTrackEnd) {

            // At trick end the table is repainted with no active seat and held for 2 seconds on
            // the calling thread, then cleared, and the seat named by firstsite leads the next
            // trick.
            currentSeat = -1;
            repaint();

            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
            }

            leadSite = Integer
                    .parseInt(response.getParam("firstsite"));
            currentSeat = leadSite;
            tricks.removeAllElements();
            countdown = maxPlayDelay;
        }

        // At stage end all turn state is reset and, after the same 2-second pause, the result goes
        // to GameStore and state becomes -4, which stops the hand and table from being drawn.
        if (isStageEnd) {
            currentSeat = -1;
            leadSite = -1;
            dealer = -1;
            countdown = -1;
            repaint();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
            }

            tricks.removeAllElements();
            GameStore.saveResult(response);
            state = -4;
        }
        repaint();
    }

    /**
     * 校验并出牌
     */
    private void validateAndPlay(Vector selected) {
        // Checks run in a fixed order; each failure shows a message and returns without sending
        // anything.
        if (currentSeat != mySeat) {
            showMessage(mySeat, 2, "还没轮到我", "出牌！", null);
            return;
        }

        // The selection is already sorted because selectedCards walks the sorted hand.
        Combination cs = new Combination(selected, false); //新出的牌集合
        if (!cs.hasType()) {
            showMessage(mySeat, 2, "出牌不符合", "规则,请重选！", null);
            return;
        }
        //自己是首家，必须出牌
        if (tricks.isEmpty()) {
            // A lead may not pass, and on the first deal an opening play from a full hand must
            // satisfy hasDiamondThree.
            if (selected.size() == 0) {
                showMessage(mySeat, 2, "首家必须出牌", "不能通过！", null);
                return;
            }
            //首盘第一手必须含方块3
            if (firstStage && cardsInHand[mySeat] == 13 && !cs.hasDiamondThree()) {
                showMessage(mySeat, 3, "第一盘先出牌", "必须含方块3", "请重新选牌");
                return;
            }
        } else {
            //不是首家，
            Combination last = lastTrick(); //上一手有效出牌
            //当前没有选中牌
            if (selected.size() == 0) {
                // An empty selection is a pass, refused when the next seat has one card left, the
                // last play was a single, and the highest hand card outranks it.
                int next = nextSeat(mySeat);
                //下家只剩一张牌，上一手是单张且我最大的牌能压过
                if (cardsInHand[next] == 1 && last.getSize() == 1
                        && ((Card) hand.lastElement()).compareRank((Card) last.cards.firstElement()) > 0) {
                    showMessage(mySeat, 3, "请重新选牌!", "下家只剩一张牌", "你必须出最大牌");
                    return;
                }
                // Passing takes two steps: the first call opens the dialog with confirm chosen,
                // the second, from onConfirmClick or from FIRE through playSelected, closes it and
                // sends the pass only when confirmIndex is 0.
                if (!showConfirm) {
                    showConfirm = true;
                    confirmIndex = 0;
                    repaint();
                    return;
                } else {

                    showConfirm = false;
                    if (confirmIndex == 0) {
                        sendPlay(cs);
                    }

                    return;
                }
            }

            // 出的牌 小于 最大出牌 提示后返回
            if (cs.compareTo(last) <= 0) {

                // For a play that does not beat the last one the message names the reason: wrong
                // card count first, then same type but too low, else a type mismatch.
                if (cs.getSize() != last.getSize()) {
                    showMessage(mySeat, 2, "出牌张数错误", "需要出" + last.getSize() + "张", null);
                    return;
                }

                if (cs.type == last.type) {
                    showMessage(mySeat, 2, "您出牌太小", "请重新选牌！", null);
                    return;
                } else {
                    showMessage(mySeat, 2, "出牌类型不匹", "配,请重新选牌！", null);
                    return;
                }

            }
        }

        //下家只剩一张牌时，出单张必须出手中最大的牌
        int seat = nextSeat(mySeat);
        // Applies to leads and follows alike: with the next seat on one card, a single must match
        // the rank of the highest hand card, so a lower single is refused.
        if (selected.size() == 1 && cardsInHand[seat] == 1) {
            Card max = (Card) hand.lastElement();
            Card card = (Card) selected.firstElement();

            //出的单张不是手中最大的牌
            if (card.compareRank(max) != 0) {
                showMessage(mySeat, 3, "请重新选牌!", "下家只剩一张牌", "你必须出最大牌");
                return;
            }
        }

        // Every check passed, so the selection is sent.
        sendPlay(cs);

    }

    /**
     * 确认框点击
     *
     * @param x
     * @param y
     */
    final void onConfirmClick(int x, int y) {
        // Dialog is centred on screen; its two buttons are 38 by 16 at x offsets 6 and 54, y
        // offset 20, the same rectangles drawConfirmDialog outlines.
        int xoffset = (BaseCanvas.screenWidth - confirmWidth) / 2;
        int yoffset = (BaseCanvas.screenHeight - confirmHeight) / 2;
        // Confirm sets showConfirm back to true so validateAndPlay takes its second-step branch
        // and sends the pass.
        if (hitTest(x, y, xoffset + 6, yoffset + 20, 38, 16)) {
            showConfirm = true;
            confirmIndex = 0;
            repaint();
            validateAndPlay(selectedCards());
        } else if (hitTest(x, y, xoffset + 54, yoffset + 20, 38, 16)) {
            confirmIndex = 1;
            showConfirm = false;
            repaint();
        }
    }

    public final void onKey(int keyCode, int gameKey) {
        // Keys are ignored on the waiting screen.
        if (state == -2) {
            return;
        }

        dispatchKey(keyCode, gameKey);
    }

    /**
     * 按键处理
     *
     * @param keyCode
     * @param gameKey
     */
    public final void dispatchKey(int keyCode, int gameKey) {
        messageTimer = -1;
        // Number keys are handled first; the same event then goes through the game-action switch
        // as well.
        switch (keyCode) {
            case Canvas.KEY_NUM1: // 数字键1：选中或取消当前牌
                onToggleKey(keyCode, gameKey);
                break;
            case Canvas.KEY_NUM3: // 数字键3：取消所有选中的牌
                onClearKey(keyCode, gameKey);
                break;
            default:
                break;
        }
        switch (gameKey) {
            case Canvas.UP: // 上：上一排
                // Row changes wrap around and pull the column back when the new row is shorter,
                // e.g. column 6 becomes 5 when moving onto a 6-card last row.
                pageIndex--;
                if (pageIndex < 0) {
                    pageIndex = rowCount() - 1;
                }
                if (cursorIndex > cardsInRow() - 1) {
                    cursorIndex = cardsInRow() - 1;
                }
                repaint();
                return;
            case Canvas.LEFT: // 左
                moveLeft();
                return;
            case Canvas.RIGHT: // 右
                moveRight();
                return;
            case Canvas.DOWN: // 下：下一排
                pageIndex++;
                if (pageIndex >= rowCount()) {
                    pageIndex = 0;
                }
                if (cursorIndex > cardsInRow() - 1) {
                    cursorIndex = cardsInRow() - 1;
                }
                repaint();
                return;
            case Canvas.FIRE: // 确定：出牌
                playSelected();
                return;
            default:
                return;
        }
    }

    private final void onToggleKey(int keyCode, int gameKey) {
        if (state == 102) {
            toggleCard();
            return;
        }
    }

    private final void onClearKey(int keyCode, int gameKey) {
        if (state == 102) {
            clearSelection();
            return;
        }
    }


    /**
     * 移动到左边手牌
     */
    final void moveLeft() {
        // With the dialog open, left and right only switch between its two buttons.
        if (showConfirm) {
            if (confirmIndex == 0) {
                confirmIndex = 1;
            } else {
                confirmIndex = 0;
            }
        } else {

            // Column moves wrap within the current row.
            cursorIndex--;
            if (cursorIndex < 0) {
                cursorIndex = cardsInRow() - 1;
            }
        }
        repaint();

    }

    /**
     * 移动到右边的手牌
     */
    final void moveRight() {
        if (showConfirm) {
            if (confirmIndex == 0) {
                confirmIndex = 1;
            } else {
                confirmIndex = 0;
            }
        } else {

            cursorIndex++;
            if (cursorIndex >= cardsInRow()) {
                cursorIndex = 0;
            }
        }

        repaint();

    }

    /**
     * 出牌
     */
    final void playSelected() {
        // FIRE only plays during state 102.
        if (state == 102) {
            validateAndPlay(selectedCards());
        }
    }

    /**
     * 添加手上的牌
     *
     * @param handvec
     * @param card
     */
    public final void insertSorted(Vector handvec, Card card) {
        // Keeps the hand ascending by Card.compareTo: the new card goes before the first card it
        // is not greater than, so equal cards land in front of existing ones, and it is appended
        // when no such card exists.
        if (handvec.size() > 0) {
            for (int i = 0; i < handvec.size(); i++) {
                Card comparedCard = (Card) handvec.elementAt(i);
                //如果新牌小于或等于比较的牌，那么就插入当前位置，从小到大
                if (card.compareTo(comparedCard) <= 0) {
                    //在当前位置，将新牌插入
                    handvec.insertElementAt(card, i);
                    return;
                }

            }

            handvec.addElement(card);
            return;
        } else {
            handvec.addElement(card);
            return;
        }
    }

    /**
     * 当开局时获取服务端返回的信息
     *
     * @param parser
     */
    protected final void onGameStart(ResponseParser parser) {
        // A new deal wipes the previous hand, table and counts before reading the server fields.
        clearState(); //清空上一局的数据

        mySeat = Integer.parseInt(parser.getParam("myTurn"));
        // The server's turn limit replaces the static value for all later countdowns, including
        // the remaining-time sum in restoreState.
        maxPlayDelay = Integer.parseInt(parser.getParam("ChuPaiMaxDelay"));

        String cardlist = parser.getParam("PaiList");
        // A deal is always 13 cards.
        String[] cardCodeArray = new String[13];
        splitCards(cardlist, cardCodeArray, 13);

        dealer = Integer.parseInt(parser.getParam("zhuang"));

        // The dealer leads the first trick and acts first; leadSite also anchors the seat
        // calculation in drawTricks.
        leadSite = dealer;
        currentSeat = dealer;

        firstStage = Integer.parseInt(parser.getParam("isFirstStage")) == 1;

        for (int i = 0; i < 13; i++) {
            Card card = new Card(cardCodeArray[i]);
            insertSorted(hand, card);
        }

        // State 102 is the in-play state that paint, tick and the input handlers test for.
        state = 102;
        countdown = maxPlayDelay;
        repaint();
    }

    /**
     * 分割牌点（字符串）
     *
     * @param cardCodes
     * @param cardCodeArray
     * @param count
     */
    private static final void splitCards(String cardCodes, String[] cardCodeArray, int count) {
        int startFrom = 0;
        int endIndex = 0;
        for (int i = 0; i < count; i++) {
            String c = null;
            // Each piece runs to the next semicolon, or to the end of the string when none is
            // found; exactly count pieces are written.
            endIndex = cardCodes.indexOf(';', startFrom);

            //没有分号时取剩余部分
            if (endIndex == -1) {
                c = new String(cardCodes.substring(startFrom));
            } else {
                c = new String(cardCodes.substring(startFrom, endIndex));
            }

            cardCodeArray[i] = c;
            startFrom = endIndex + 1;

        }
    }

    /**
     * 获取最后一手有效出牌
     *
     * @return
     */
    final Combination lastTrick() {
        // Walks back from the newest entry, skipping empty plays (passes), and returns the newest
        // real play, or null when every entry is a pass.
        if (tricks.size() == 0) {
            return null;
        }
        Combination result = null;

        for (int i = tricks.size() - 1; i >= 0; i--) {
            if ((result = (Combination) tricks.elementAt(i)).getSize() > 0) {
                return result;
            }
        }

        return null;
    }

    /**
     * 显示桌牌
     *
     * @param g
     */
    private final void drawTricks(Graphics g) {
        // Nothing is drawn until a leader is known.
        if (leadSite < 0) {
            return;
        }
        // At most the 4 newest entries are shown.
        int i = tricks.size() - 4;

        if (i < 0) {
            i = 0;
        }
        int x = 10;
        int y = 10;
        for (; i < tricks.size(); i++) {

            Combination cs = (Combination) tricks.elementAt(i);
            if (cs != null) {

                // Width of a play as drawGroup lays it out: one step per card plus the leading
                // step.
                int w = cs.cards.size() * cardSpacing + cardSpacing;
                // Entries are stored in turn order from the leader, so entry i belongs to seat
                // (leadSite + i) % 4; with leadSite 2, entry 3 belongs to seat 1.
                int seat = (leadSite + i) % 4; //真的座位

                // These checks are not else-branches, so a later match overrides the position; the
                // local play goes above the hand, the opposite seat below its avatar, the next
                // seat at the right edge and the previous seat at the left.
                if (seat == mySeat) {
                    x = (BaseCanvas.screenWidth - w) / 2;
                    y = (BaseCanvas.screenHeight - avatarHeight) - (rowCount() + 1)
                            * rowStep - 3;
                    if (hasMenuButton) {
                        y -= menuHeight;
                    }
                }
                if ((seat % 2 == mySeat % 2) && seat != mySeat) {
                    x = (BaseCanvas.screenWidth - w) / 2;
                    y = avatarHeight + 2;
                }
                if (nextSeat(mySeat) == seat) {
                    x = BaseCanvas.screenWidth - w - 5;
                    y = BaseCanvas.screenHeight / 2 - avatarHeight;
                }
                if (nextSeat(seat) == mySeat) {
                    x = 2;
                    y = (BaseCanvas.screenHeight - avatarHeight) / 2 + avatarHeight - 5;
                }

                // The seat now acting has its earlier entry hidden.
                if (seat != currentSeat) {
                    drawGroup(g, cs, x, y);
                }
            }
        }
    }

    /**
     * 显示某一个人的出牌牌点信息（或者不要）
     *
     * @param g
     * @param cs
     * @param x
     * @param y
     */
    final void drawGroup(Graphics g, Combination cs, int x, int y) {
        // An empty play draws the pass image instead of cards.
        if (cs.getSize() == 0) {
            g.drawImage(passImage, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            for (int i = 0; i < cs.getSize(); i++) {
                // x advances before each card, so the first card is drawn one step right of x.
                x += cardSpacing;
                drawCard((Card) cs.cards.elementAt(i), g, x, y);
            }
        }
    }

    /**
     * 确认框
     *
     * @param g
     */
    final void drawConfirmDialog(Graphics g) {
        int xoffset = (BaseCanvas.screenWidth - confirmWidth) / 2;
        int yoffset = (BaseCanvas.screenHeight - confirmHeight) / 2;
        g.drawImage(confirmImage, xoffset, yoffset, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 0, 0);
        // Two nested red rectangles mark the chosen button: confirm at offset 6, cancel at offset
        // 54.
        if (confirmIndex == 0) {
            g.drawRect(xoffset + 6, yoffset + 20, 38, 16);
            g.drawRect(xoffset + 6 + 1, yoffset + 20 + 1, 38 - 2, 16 - 2);
        } else {
            g.drawRect(xoffset + 54, yoffset + 20, 38, 16);
            g.drawRect(xoffset + 54 + 1, yoffset + 20 + 1, 38 - 2, 16 - 2);
        }
    }

    /**
     * 显示轮到谁出牌及倒计时
     * @param g
     */
    private final void drawStatus(Graphics g) {

        // Picks the relative name of the seat to act; later checks override earlier ones.
        String label = "";
         if (currentSeat == mySeat) {
            label = "我";
        }

        if (currentSeat % 2 == mySeat % 2 && currentSeat != mySeat) {
            label = "对家";
        }

        if (nextSeat(mySeat) == currentSeat) {
            label = "下家";
        }

        if (nextSeat(currentSeat) == mySeat) {
            label = "上家";
        }

        g.setColor(250, 0, 0);
        // Another seat's turn shows a wait line with its name; the local turn shows a play prompt
        // and no active seat a plain wait, each followed by the countdown.
        if (currentSeat != mySeat && currentSeat != -1) {
            g.drawString("等待(" + label + countdown + ")", 1, 1, Graphics.TOP | Graphics.LEFT);

        } else {
            g.drawString((currentSeat == -1 ? "请等待" : "请出牌") + "(" + countdown + ")", 1, 1, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * 显示牌
     *
     * @param card
     * @param g
     * @param x
     * @param y
     */
    public final void drawCard(Card card, Graphics g, int x, int y) {

        if (card == null) {
            return;
        }
        try {
            // Selected cards are lifted by 5 pixels.
            if (card.marked) {

                g.drawImage(cardImage(card), x, y - 5, Graphics.TOP | Graphics.LEFT);
            } else {

                g.drawImage(cardImage(card), x, y, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception ex) {
        }

    }

    /**
     * 定位中的牌加个边缘
     *
     * @param card
     * @param g
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public final void drawCardFrame(Card card, Graphics g, int x, int y, int width, int height) {

        // Two rectangles one pixel apart give a two-pixel frame, lifted with the card when it is
        // selected.
        if (card.marked) {
            g.drawRect(x, y - 5, width, height);
            g.drawRect(x - 1, y - 5 - 1, width + 2, height + 2);
        } else {
            g.drawRect(x, y, width, height);
            g.drawRect(x - 1, y - 1, width + 2, height + 2);
        }
    }

    /**
     * 取得牌对应的图片
     *
     * @param card
     * @return
     */
    public final Image cardImage(Card card) {

        int i = -1;

        // Ranks 14 and 15 use sheet columns 0 and 1; any other rank r uses column r - 1.
        if (card.rank == 14) {
            i = 0;
        } else if (card.rank == 15) {
            i = 1;
        } else {
            i = card.rank - 1;
        }
        // Suit picks the row: suit 2 and rank 5 give slot 2 * 13 + 4 = 30.
        int imgIdx = card.suit * 13 + (i);

        return cardImages[imgIdx];

    }

    /**
     * 画座位及提示
     *
     * @param g
     * @param seat
     * @param part
     */
    public final void drawSeat(Graphics g, int seat, int part) {

        // Negative seats and seats whose seatActive entry is negative are skipped.
        if (seat < 0) {
            return;
        }
        if (this.seatActive[seat] < 0) {
            return;
        }
        int x = 0;
        int y = 0;
        int hintx = 0;
        int hintw = 0;
        int hinty = 0;
        int hinth = 0;

        // Hint box size: widest message line plus 4, and one font height per line plus 4.
        if (this.messageLines > 0) {

            int w = g.getFont().stringWidth(this.messageLine1);
            if (messageLine2 != null) {
                w = Math.max(g.getFont().stringWidth(this.messageLine2), w);
            }
            if (messageLine3 != null) {
                w = Math.max(g.getFont().stringWidth(this.messageLine3), w);
            }

            hintw = w + 4;
            hinth = g.getFont().getHeight() * messageLines + 4;

        }

        // Positions are relative to the local seat: self at the bottom, the next seat on the
        // right, the opposite seat at the top and the previous seat on the left.
        if (seat == mySeat) {
            //是自己
            x = (BaseCanvas.screenWidth - avatarSheetWidth / 4) / 2;
            y = BaseCanvas.screenHeight - avatarHeight - 2;
            hintx = (BaseCanvas.screenWidth - hintw) / 2;

            if (this.state == 102) {
                // During play the local avatar sits above all hand rows.
                y -= (rowStep * rowCount());
            }


            if (hasMenuButton) {
                y -= menuHeight;
            }
            hinty = y - hinth;                                                          //内容框通告
        } else if (seat == (mySeat + 1) % playerCount) {
            //下家
            x = BaseCanvas.screenWidth - avatarSheetWidth / 4;
            y = (BaseCanvas.screenHeight - avatarHeight) / 2;
            hintx = x - hintw - 2;
            hinty = y;
        } else if (seat == (mySeat + 2) % playerCount) {
            //对家
            x = (BaseCanvas.screenWidth - avatarSheetWidth / 4) / 2;
            y = 0;
            hintx = (BaseCanvas.screenWidth - hintw) / 2;
            hinty = y + this.avatarHeight + 2;
        } else if (seat == (mySeat - 1 + playerCount) % playerCount) {
            //上家
            x = 0;
            y = (BaseCanvas.screenHeight - avatarHeight) / 2;

            hintx = x + this.avatarSheetWidth / 4 + 2;
            hinty = y;
        }

        // part 0 draws only the avatar, part 1 only the message, any other value both.
        if (part != 1) {
            //绘制座椅
            drawSeat(g, seat, x, y);
        }

        if (part != 0) {
            if (this.messageLines > 0 && messageTimer >= 0) {
                //需要通告内容
                if (seat == mySeat) {

                    // Messages are drawn only beside the local seat, line by line, each line only
                    // when messageLines allows it.
                    drawPanel(g, hintx, hinty, hintw, hinth);
                    g.setColor(0);
                    hintx += 2;
                    hinty += 2;
                    if (messageLines > 0 && messageLine1 != null) {
                        g.drawString(messageLine1, hintx, hinty, Graphics.TOP | Graphics.LEFT);
                        hinty += g.getFont().getHeight();
                    }
                    if (messageLines > 1 && messageLine2 != null) {
                        g.drawString(messageLine2, hintx, hinty, Graphics.TOP | Graphics.LEFT);
                        hinty += g.getFont().getHeight();
                    }
                    if (messageLines > 2 && messageLine3 != null) {
                        g.drawString(messageLine3, hintx, hinty, Graphics.TOP | Graphics.LEFT);
                        hinty += g.getFont().getHeight();
                    }
                }

            }
        }

    }

    /**
     * 等待状态的画面
     *
     * @param g
     */
    final void drawWaiting(Graphics g) {
        // Centres a status text panel; seats are drawn with part 2, avatar and message together.
        int w = g.getFont().stringWidth(statusText) + 4;
        int h = g.getFont().getHeight() + 4;
        int x = (BaseCanvas.screenWidth - w) / 2;
        int y = (BaseCanvas.screenHeight - h) / 2;
        drawPanel(g, x, y, w, h);
        g.setColor(0);
        g.drawString(statusText, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
        if (hasMenuButton) {
            g.drawImage(menuImage, menuX, menuY, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < playerCount; i++) {
            drawSeat(g, i, 2);
        }
    }

    /**
     * 显示盘局
     *
     * @param g
     */
    public final void paint(Graphics g) {
        // Clears the whole screen to the table green before drawing.
        g.setColor(0x29750B);
        g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

        // State -2 shows only the waiting screen.
        if (this.state == -2) {
            drawWaiting(g);
            return;
        }
        //画4家座椅
        for (int i = 0; i < this.playerCount; ++i) {
            // Avatars are drawn without messages first, so a message drawn later sits on top of
            // cards.
            this.drawSeat(g, i, 0);
        }

        if (this.hasMenuButton) {
            g.drawImage(menuImage, this.menuX, this.menuY, Graphics.TOP | Graphics.LEFT);
        }

        // Draw order sets what overlaps: table, hand, cursor frame and counts, then the play
        // button, dialog and message on top.
        if (this.state == 102) {
            this.drawStatus(g);
            //显示桌牌
            drawTricks(g);
            //显示手牌
            drawHand(g);
            //显示当前牌的标志
            drawCursor(g);
            //显示牌数
            drawCardCounts(g);

            // The play button appears only on the local turn and not while the dialog is open.
            if (this.hasMenuButton && currentSeat == mySeat && !this.showConfirm) {
                g.drawImage(playImage, (BaseCanvas.screenWidth - playWidth) / 2, playY, Graphics.TOP | Graphics.LEFT);
            }

            if (this.showConfirm) {
                drawConfirmDialog(g);
            }

            if (this.messageLines < 1 || messageTimer <= 0) {
                return;
            }
            // The message is drawn last with part 1 so it covers the cards.
            drawSeat(g, mySeat, 1);
        }
    }

    /**
     * 显示牌数
     *
     * @param g
     */
    final void drawCardCounts(Graphics g) {


        for (int i = 0; i < cardsInHand.length; i++) {
            int count = cardsInHand[i];

            // Only other seats holding 5 or fewer cards get a count.
            if (i == mySeat || count > 5) {
                continue;
            }

            g.setColor(255, 0, 0);
            String text = "剩" + count + "张";
            if (nextSeat(mySeat) == i) {
                // 显示在下家提示区域
                g.drawString(text, BaseCanvas.screenWidth - avatarSheetWidth / 4
                        - g.getFont().stringWidth(text),
                        (BaseCanvas.screenHeight - avatarHeight) / 2 + 5,
                        Graphics.TOP | Graphics.LEFT);
            } else if (nextSeat(i) == mySeat) {
                // 显示在上家提示区域
                g.drawString(text, avatarSheetWidth / 4,
                        (BaseCanvas.screenHeight - avatarHeight) / 2 + 5,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                // 显示在对家提示区域
                int x = (BaseCanvas.screenWidth - avatarSheetWidth / 4) / 2 + avatarSheetWidth / 4;
                g.drawString(text, x, 5, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * 当前牌高亮框
     *
     * @param g
     */
    private void drawCursor(Graphics g) {

        // 红色边框
        g.setColor(255, 0, 0);
        Card card = currentCard();

        if (card != null) {
            // The cursor frame uses the full card size at the cursor's index, so it can extend
            // over the next card in the row.
            int index = pageIndex * cardsPerRow + cursorIndex;
            int x = columnX(index);
            int y = rowY(index);
            drawCardFrame(card, g, x, y, cardWidth, cardHeight);
        }

    }


}
