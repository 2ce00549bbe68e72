/*
 * Runs the card-playing screen of a four-seat game in which this client holds a hand and takes
 * turns laying tricks. Incoming messages flow through onMessage: a restore message rebuilds the
 * whole table, and play results update hands, trick lists and turn. User input arrives via
 * onPointer and onKey, which select cards and end in tryPlay, which checks the house rules before
 * sendPlay queues the move. paint redraws seats, tricks, the sorted hand, the cursor and overlays
 * from the shared fields, and tick triggers autoPlay when the countdown reaches zero on this
 * client's turn. load must run first, because it slices the card images and sets the layout sizes
 * that every drawing and hit test uses.
 */
package game.cards;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameMenu;
import app.game.ResponseParser;
import cardgame.BaseCanvas;
import cardgame.GameMidlet;
import cardgame.GameSession;
import cardgame.GameStore;

/**
 * 出牌游戏画面
 */
public final class GameScreen extends GameSession {

    /**庄家位置，-1表示无*/
    public int bankerSite;

    /**本轮已出的牌组，元素为Trick*/
    public Vector playedTricks = new Vector();

    /**
     * This client's own hand, kept sorted ascending by insertCard, so lastElement is the highest
     * card; the list order also fixes each card's row and column on screen.
     */
    public Vector myCards = new Vector();
    /**各位置手上剩余的牌数*/
    public int[] cardCounts = new int[4];
    
    /**第一个出牌的位置*/
    public int firstSite=-1; 
    
    /**
     * Index of the hand row the cursor is on; rows hold cardsPerRow cards each, and UP/DOWN wrap
     * it between 0 and getPageCount()-1.
     */
    public int page;  //当前页
    /**
     * Column of the cursor within the current row; page*cardsPerRow+cursorInPage gives the index
     * into myCards.
     */
    public int cursorInPage; //当前选择位置
    
    /**
     * While true, the pass-confirmation box is drawn; taps on my turn go only to it, and
     * LEFT/RIGHT toggle confirmChoice instead of moving the cursor.
     */
    boolean confirmShown = false;
    int confirmChoice = 0; //0:确认不出 1:取消
    
    /**
     * 是否为第一盘
     */
    boolean firstStage = true;
    /**
     * Static countdown for the message bubble: showMessage sets it to 10, tick lowers it by one
     * each call, and any key or tap sets it to -1 to hide the bubble.
     */
    static int messageTimer = 0;
    
    /**
     * Play button image, loaded only when hasMenuButton is set; playY puts it 2 pixels above the
     * bottom edge, and onPointer hit-tests the same rectangle that paint draws.
     */
    Image playImage;
    int playHeight;
    int playY;
    int playWidth;

    /**
     * Pass-confirmation image; its size centres the box, and both drawConfirm and
     * handleConfirmClick use fixed button rectangles offset from that centred corner.
     */
    Image confirmImage;
    int confirmWidth;
    int confirmHeight;
    
    /**
     * Image drawn in place of cards for an empty (passed) trick.
     */
    Image passImage; //不出
    
    /**
     * Collects the cards flagged selected, in hand order, so the result stays ascending; an empty
     * result is how a pass is expressed to tryPlay.
     */
    public final Vector getSelectedCards() {
        Vector sels = new Vector();
        for (int i = 0; i < myCards.size(); i++) {
            PokerCard c = (PokerCard) myCards.elementAt(i); 
            if (c.selected) {
                sels.addElement(c);
            }
        }
        return sels;
    }

    /**
     * rowHeight set here uses the field's default card height; loadImages recomputes it from the
     * real image. The static resourcePath set here is the folder that loadImages reads from, so
     * construction must come before load.
     */
    public GameScreen() {
        this.bankerSite = -1;
        this.rowHeight = cardHeight + 2;
        GameSession.resourcePath = "/g/";
    }
    
    /**
     * 重置一轮牌局
     * 
     */
    private final void resetRound() {
        // A countdown of -1 makes tick return early, so autoPlay cannot fire between rounds.
        this.countdown = -1;
        
        this.page = 0;
        this.cursorInPage = 0;
        this.confirmShown = false;
        this.confirmChoice = 0;
        
        // Every seat is reset to 13 cards; onGameStart or onRestore then fill the real hand and
        // counts.
        myCards.removeAllElements();
        playedTricks.removeAllElements();
        for(int i=0;i<4;i++) {
            cardCounts[i] = 13;
        }
        
        // Hides any message bubble left over from the previous round.
        messageTimer = -1;
    }

    /**
     * 重置牌局
     */
    public final void begin() {
        // Unlike resetRound, this also clears banker, leader and turn, and marks the next deal as
        // the first stage, which turns on the opening-card rule in tryPlay and autoPlay.
        this.bankerSite = -1;
        this.firstSite = -1;
        this.currentSeat = -1;
        this.firstStage =true;
        
        resetRound();
        
    }

    /**
     * Turn time limit in seconds-like ticks used to refill countdown; onGameStart overwrites it
     * from the message, and onRestore subtracts the elapsed time from it.
     */
    public static int maxDelay = 66;

    /**
     * Images are loaded before begin because the card size they set feeds rowHeight and
     * cardsPerRow.
     */
    public final void load() {
        loadImages();     
        begin();

    }
    
    /**
     * Cuts the card sheet into 52 single-card images and derives the layout sizes from the sheet
     * size, then loads the optional button and pass images.
     */
    private final void loadImages() {
        Image src = null;
        try {
            src = Image.createImage(resourcePath+"cards.png");
        } catch (IOException ex) {
            
        }

        // The sheet is a 13-column by 4-row grid, so one card is a quarter of the height and a
        // thirteenth of the width.
        cardHeight = src.getHeight()/4; //高横向
        cardWidth =  src.getWidth() / 13; //宽纵向
        // Cards narrower than the default 13-pixel spacing are overlapped by a fifth of their
        // width instead; for example, a width of 10 gives a spacing of 10-2=8. Wider cards keep
        // the spacing of 13, so they overlap by more.
        if(cardWidth< 13) {
            cardSpacing = cardWidth - cardWidth/5;
        } 
        // Rows overlap by a tenth of a card; for example, a card height of 40 gives rows 36 pixels
        // apart.
        rowHeight = cardHeight - cardHeight/10;
        // For example, a 176-pixel screen with a spacing of 13 fits 13 cards per row.
        cardsPerRow = BaseCanvas.screenWidth / cardSpacing;
        
        //切分牌
        Image card;
        Graphics g;
        
        // Card i comes from column i%13 and row i/13; drawing the whole sheet at a negative offset
        // leaves just that cell in the new image. For example, i=27 is drawn at (-cardWidth,
        // -2*cardHeight).
        for(int i=0; i< 52;++i){
            
            card = Image.createImage(cardWidth, cardHeight);
            g = card.getGraphics();
            g.drawImage(src, (-1*(i%13))*cardWidth, (-1*(i/13))*cardHeight, Graphics.LEFT | Graphics.TOP);
            cardImages[i]=card;
        }
        
        
        if(hasMenuButton){
            try {
                playImage = Image.createImage(resourcePath + "play.png");
                playHeight = playImage.getHeight();
                playWidth = playImage.getWidth();
                playY = BaseCanvas.screenHeight - 2 - playHeight;
            } catch (Exception ex) {
            }
        }
        
        try {
            passImage = Image.createImage(resourcePath + "pass.png");
            confirmImage = Image.createImage(resourcePath + "confirmpass.png");
            confirmWidth = confirmImage.getWidth();
            confirmHeight = confirmImage.getHeight();
            
        } catch (IOException e) {
        }

    }
    
    /**
     * Horizontal step between cards in the hand and in tricks; only the last card of a row shows
     * its full width.
     */
    int cardSpacing = 13;
    /**
     * Initial default value; loadImages replaces it with screen width divided by cardSpacing.
     */
    int cardsPerRow = 7; //每行牌数
    int rowHeight;    
    
    /**
     * Static cache of the 52 cut card images, indexed as suit*13 plus a column worked out in
     * getCardImage.
     */
    public static Image[] cardImages = new Image[52];
    
    int cardWidth;
    int cardHeight;
    
    /**
     * State -2 shows only the waiting panel; state 102 is the in-play state and draws the full
     * table. Any other state shows just the seats and the menu. The order is bottom to top: table,
     * tricks, hand, cursor, counts, play button, confirm box, and then the bubble.
     */
    public final void paint(Graphics g) {
        //深绿色背景
        g.setColor(0x0029750b);
        g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        
        if (state == -2) {
            this.drawWaiting(g);
            return;
        }
        
        // Mode 0 draws only the avatars here; the own bubble is drawn last with mode 1 so it
        // covers the hand.
        for(int i = 0; i < playerCount; ++i){
            this.drawSeat(g,i,0);
        }
        
        if(hasMenuButton){
            g.drawImage(menuImage, menuX, menuY, Graphics.LEFT|Graphics.TOP);
        }
        if(state==102){
            this.drawStatus(g);
            
            //已打出的牌
            this.drawPlayedTricks(g);
            
            
            this.drawHand(g);
            this.drawCursor(g);
            this.drawCardCounts(g);
            // The play button is hidden while the confirm box is open, so the box is the only
            // tappable control.
            if(hasMenuButton && currentSeat == mySeat && confirmShown==false){
                g.drawImage(playImage, (BaseCanvas.screenWidth - playWidth) / 2, playY, Graphics.TOP|Graphics.LEFT);
            }
            
            if (confirmShown) {
                drawConfirm(g);
            }
            
            if (messageLines >= 1 && messageTimer > 0) {
                drawSeat(g, mySeat, 1);
            }

        }
        
    }
    /**
     * Builds the turn line in the top-left corner: on my turn or while waiting it shows a prompt
     * with the countdown; otherwise it shows "waiting" with the acting seat's relation to me.
     */
    private final void drawStatus(Graphics g) {
        String title = "";
        if(currentSeat==mySeat){
            title = "我";
        }
        // The checks run in order and later matches overwrite earlier ones, so a seat that is both
        // across and next (possible only with fewer seats) ends up labelled by the later test.
        if(currentSeat%2 == mySeat%2 && currentSeat!=mySeat){
            title = "对家";
        }
        if(nextSeat(mySeat)==currentSeat) {
            title = "下家";
        }
        if(nextSeat(currentSeat)==mySeat) {
            title = "上家";
        }
        g.setColor(250,0,0);
        // currentSeat -1 is set by sendPlay and at a trick end, so this branch also covers the
        // pause while a reply is awaited.
        if(currentSeat==mySeat || currentSeat == -1) {
            g.drawString((currentSeat==-1?"请等待":"请出牌")+"("+countdown+")", 1, 1, Graphics.TOP|Graphics.LEFT);
        } else {
            g.drawString("等待("+title+countdown+")", 1, 1, Graphics.TOP|Graphics.LEFT);
        }
    }
    
    /**
     * 其他玩家剩余牌不超过5张时显示张数
     * @param g
     */
    final void drawCardCounts(Graphics g){
        // Only other seats with five or fewer cards get a count; the label is placed next to that
        // seat's avatar, at right, left or top, using the same placement that drawSeat uses.
        for(int i=0; i < cardCounts.length; ++i) {
            final int count = cardCounts[i];
            if(i!=mySeat && count<=5){
                g.setColor(255, 0, 0);
                final String msg = "剩"+count+"张";
                if(nextSeat(mySeat)==i) {
                    g.drawString(msg,
                            BaseCanvas.screenWidth-avatarSheetWidth/4-g.getFont().stringWidth(msg),
                            (BaseCanvas.screenHeight-avatarHeight)/2+5,
                            Graphics.TOP|Graphics.LEFT);
                } else if((nextSeat(i))==mySeat){
                    //左侧座
                    g.drawString(msg,
                            avatarSheetWidth/4,
                            (BaseCanvas.screenHeight-avatarHeight)/2+5, Graphics.TOP|Graphics.LEFT);
                } else {
                    //对面座
                    g.drawString(msg,
                            (BaseCanvas.screenWidth-avatarSheetWidth/4)/2+avatarSheetWidth/4,
                            5, Graphics.TOP|Graphics.LEFT);
                }
                
            }
        }
    }
    
    /**
     * Column position of hand card index; for example, with 7 per row, index 9 is in column 2 at
     * 2*cardSpacing.
     */
    private final int getCardX(int index) {
        return (index%cardsPerRow)*cardSpacing;
    }
    /**
     * Rows are stacked upward from the bottom, so the last row sits lowest and shows a whole card,
     * and each earlier row is rowHeight higher. For example, with 13 cards and 7 per row there are
     * 2 rows; index 3 is one rowHeight above index 10, which sits at screenHeight-cardHeight,
     * raised further by the menu bar if present.
     */
    private final int getCardY(int index) {
        int PageCount = getPageCount();
        int y = 0 + rowHeight*(PageCount - index/cardsPerRow -1);
        y = BaseCanvas.screenHeight - y - cardHeight;
        if (hasMenuButton) {
            y = y - menuHeight - 2;
        }
        return y;
    }
        
    /**
     * The two 38x16 hit boxes match the frames drawConfirm draws. Confirm sets confirmShown true
     * before calling tryPlay, so tryPlay's pass branch sees an open box with choice 0 and sends
     * the pass, hiding the box. Cancel only closes the box.
     */
    final void handleConfirmClick(int x, int y) {
        int sx = (BaseCanvas.screenWidth - confirmWidth)/2, sy = (BaseCanvas.screenHeight - confirmHeight) / 2;
        if (hitTest(x, y, sx + 6, sy + 20, 38, 16)) {
            confirmShown = true;
            this.confirmChoice = 0;
            GameSession.requestRepaint();
            this.tryPlay(this.getSelectedCards());
        } else if (hitTest(x, y, sx + 54, sy + 20, 38, 16)) {
            confirmShown = false;
            this.confirmChoice = 1; //取消
            GameSession.requestRepaint();
        }
    }

    /**
     * Any tap first hides the message bubble. The menu area is checked before game input in both
     * the in-play and waiting states.
     */
    public final void onPointer(int x, int y) {
        messageTimer = -1;
        if ((state == 102 || state == -2)
                && hitTest(x, y, menuX, menuY, menuWidth, menuHeight)) {
            GameMenu.getInstance().reset();
            GameMidlet.refresh();
            return;
        }
        // On my turn an open confirm box takes every tap, so cards cannot be toggled behind it.
        // Outside my turn, taps still reach hitCard, so cards can be pre-selected while waiting.
        if (state == 102) {
            if (currentSeat == this.mySeat) {
                if (confirmShown) {
                    this.handleConfirmClick(x, y);
                    return;
                }
                
                if (hitTest(x, y, (BaseCanvas.screenWidth-playWidth)/2, playY, playWidth, playHeight)) {
                    this.tryPlay(this.getSelectedCards());
                    return;
                }
            }
            
            if (hitCard(x,y)) {
                GameSession.requestRepaint();
            }
        }
    }
    
    /**
     * Keys are ignored while the waiting panel (state -2) is up.
     */
    public final void onKey(int keyCode, int action) {
        if (state == -2 ) {
            return;
        }
        this.handleKey(keyCode, action);
    }
    
    /**
     * The raw key code and the game action go through two separate switches, so one press can both
     * toggle or clear a card and move the cursor.
     */
    public final void handleKey(int key, int gameAction) {
        messageTimer = -1;
            
        switch(key) {
            case Canvas.KEY_NUM1:
                onSelectKey(key, gameAction);
                break;
            case Canvas.KEY_NUM3:
                onClearKey(key, gameAction);
                break;
            default:
                break;
        }

        // UP and DOWN cycle through the hand rows with wrap-around, then clamp the cursor so it
        // stays inside a shorter last row.
        switch (gameAction) {
        case Canvas.UP:
            page--;
            if (page < 0) {
                page = getPageCount()-1;
            }
            if (cursorInPage > this.getCardsOnPage()-1) {
                cursorInPage = this.getCardsOnPage()-1;
            }
            GameSession.requestRepaint();
            break;
        case Canvas.LEFT:
            this.moveLeft();
            break;
        case Canvas.RIGHT:
            this.moveRight();
            break;
        case Canvas.DOWN:
            page++;
            if (page >= getPageCount()) {
                page = 0;
            }
            if (cursorInPage > this.getCardsOnPage()-1) {
                cursorInPage = this.getCardsOnPage()-1;
            }
            GameSession.requestRepaint();
            break;
        case Canvas.FIRE:
            submitSelected();
            break;
        default:
        }
    }
    
    /**
     * FIRE plays the selected cards; with none selected this becomes a pass request, which tryPlay
     * turns into the confirm-box round trip.
     */
    final void submitSelected() {
        if (state != 102 ) {
            return;
        }
        
        this.tryPlay(this.getSelectedCards());
    }
    
    /**
     * 向左移动光标
     */
    final void moveLeft() {
        //上一张牌
        if (confirmShown) {
            // With the confirm box open, LEFT and RIGHT just flip between its two buttons.
            if (confirmChoice == 0) {
                confirmChoice = 1;
            } else {
                confirmChoice = 0;
            }
        } else {
            // Moving left past the first card wraps to the last card of the same row.
            cursorInPage--;
            if (cursorInPage < 0) {
                cursorInPage = this.getCardsOnPage()-1;
            }
        }
        GameSession.requestRepaint();
    }
    
    /**
     * 向右移动光标
     */
    final void moveRight() {
        // Same toggle as moveLeft, so either direction switches the confirm-box choice.
        if (confirmShown) {
            if (confirmChoice == 0) {
                confirmChoice = 1;
            } else {
                confirmChoice = 0;
            }
        } else {
            // Moving right past the end of the row wraps to column 0.
            cursorInPage++;
            if (cursorInPage >= this.getCardsOnPage()) {
                cursorInPage = 0;
            }
        }
        GameSession.requestRepaint();
    }
    

    /**
     * The key and gameAction parameters are unused; only the in-play state lets the current card
     * be toggled.
     */
    private final void onSelectKey(int key, int gameAction) {
        if (state != 102) {
            return;
        }
        
        this.toggleCurrentCard();
    }

    /**
     * Clearing is allowed only while in play, like toggling.
     */
    private final void onClearKey(int key, int gameAction) {
        if (state != 102) {
            return;
        }
        
        this.clearSelection();
    }

    /**
     * Selected cards are drawn 5 pixels higher, and hitCard and drawCardFrame apply the same
     * 5-pixel lift so taps and the cursor line up. Drawing errors are swallowed so one bad card
     * does not stop the frame.
     */
    public final void drawCard(PokerCard card, Graphics g, int x, int y) {
        if (card == null) {
            return;
        }
        try {
            if(card.selected){
                g.drawImage(getCardImage(card), x, y-5, Graphics.TOP|Graphics.LEFT);
            }else{
                g.drawImage(getCardImage(card), x, y, Graphics.TOP|Graphics.LEFT);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Draws a double rectangle to make a 2-pixel frame, lifted by 5 like a selected card.
     */
    public final void drawCardFrame(PokerCard card, Graphics g, int x, int y, int w, int h) {
        if(card.selected){
            g.drawRect(x, y-5, w, h);
            g.drawRect(x-1, y-5-1, w+2, h+2);
        }else{
            g.drawRect(x, y, w, h);
            g.drawRect(x-1, y-1, w+2, h+2);
        }
    }
    
    /**
     * Does nothing when the cursor index is past the end of the hand, for example after the hand
     * shrinks.
     */
    private final void toggleCurrentCard() {
        PokerCard card = this.getCurrentCard();
        if (card == null) {
            return;
        }
        if(card.selected){
            card.selected = false;
        }else{
            card.selected = true;
        }
        
        GameSession.requestRepaint();
    }
    
    /**
     * Ceiling division of hand size by cards per row; for example, 13 cards at 7 per row give 2
     * rows.
     */
    public final int getPageCount() {
        int nums = myCards.size()/cardsPerRow;
        if (myCards.size()%cardsPerRow > 0) {
            nums++;
        }

        return nums;
    }

    /**
     * Every row but the last is full; the last holds the remainder. For example, 13 cards at 7 per
     * row give 7 and then 13-7=6.
     */
    public final int getCardsOnPage() {
        int pageCount = this.getPageCount();
        if (this.page < pageCount-1) {
            return this.cardsPerRow;
        } else {
            return myCards.size()-(pageCount-1)*cardsPerRow;
        }
    }


    /**
     * Maps a card to its cached image. Rank 14 uses column 0, rank 15 column 1, and any other rank
     * r column r-1; the suit picks the sheet row. For example, suit 2 with rank 14 gives index 26,
     * and suit 0 with rank 3 gives index 2.
     */
    public final Image getCardImage(PokerCard card) {
        int i = card.rank;
        if (i == 14) {
            i = 0;
        } else if (i == 15) {
            i = 1;
        } else {
            i = i - 1;
        }
        i = (card.suit)*13+i;
        return cardImages[i];
    }  

    
    /**
     * Returns null for an empty hand or when the cursor index is outside the hand, so callers need
     * to check for null.
     */
    private final PokerCard getCurrentCard() {
        try {
            if (myCards.size() == 0) {
                return null;
            }

            // For example, page 1 with cursor 2 and 7 per row gives index 9.
            int i = page * cardsPerRow + cursorInPage;
            
            if (i > myCards.size() - 1 || i < 0) {
                return null;
            }
            
            return (PokerCard) myCards.elementAt(i);
        } catch (Exception e) {
        }
        return null;
    }

    
    /**
     * Tests taps against each card's visible slice, in hand order, then moves the cursor to the
     * hit card and flips its selection. It returns true only when a card was hit, so onPointer
     * repaints only then.
     */
    final boolean hitCard(int x, int y) {
        final int pageCount = getPageCount();
        try {
            for (int i = 0; i < myCards.size(); ++i) {
                PokerCard pokerCard = (PokerCard) myCards.elementAt(i);
                if (pokerCard == null) {
                    continue;
                }
                int cardx = getCardX(i);
                int cardy = getCardY(i);
                int w = cardSpacing;
                // Overlapped cards expose only cardSpacing pixels; the last card of each row and
                // the last card of the hand show the full width. For example, with 7 per row,
                // indices 6 and 12 of a 13-card hand get full width.
                if ((i+1)%cardsPerRow == 0 || i == myCards.size() - 1) {
                    //如果是这一行的最后一张牌，则完整显示
                    w = cardWidth;
                }
                int h = rowHeight;
                
                // Upper rows are covered by the row below, so only rowHeight is tappable; the
                // bottom row gets the full card height.
                if (pageCount == i/cardsPerRow + 1) {
                    //如果是最下面的一行，则显示完整
                    h = cardHeight;
                }
                // Matches the 5-pixel lift drawCard gives selected cards.
                if (pokerCard.selected) {
                    cardy -= 5;
                }
                if (hitTest(x, y, cardx, cardy, w, h)) {
                    this.page = i/cardsPerRow;
                    this.cursorInPage = i%cardsPerRow;
                    
                    pokerCard.selected = !pokerCard.selected;
                    return true;
                }
            }
        } catch (Exception ex) {
            return false;
        }

        return false;
    }



    /**
     * Shows at most the four most recent tricks; nothing is drawn until a leader is known.
     */
    private final void drawPlayedTricks(Graphics g) {
        if (firstSite < 0) {
            return;
        }
        int xOfset = 10;
        int yOfset = 10;
        
        // For example, with 6 tricks the loop starts at index 2.
        int start = this.playedTricks.size() - 4;
        if (start < 0) {
            start = 0;
        }
        for (int i = start; i < this.playedTricks.size(); i++) {
            Trick t = (Trick)playedTricks.elementAt(i);
            if (t == null) {
                continue;
            }
            // drawTrick moves right by one cardSpacing before each card, so a trick of n cards
            // spans (n+1)*cardSpacing.
            int width = (t.cards.size() + 1) * cardSpacing;
            // Tricks are in play order starting with firstSite, so trick i belongs to seat
            // (firstSite+i)%4; for example, with firstSite 2, trick 5 belongs to seat 3.
            int s = (firstSite + i) % 4;
            if (s == mySeat) {
                xOfset = (BaseCanvas.screenWidth - width)/2;
                yOfset = BaseCanvas.screenHeight - avatarHeight - (getPageCount()+1) * rowHeight - 3;
                if (hasMenuButton) {
                    yOfset -= menuHeight;
                }
            }
            
            if (s%2 == mySeat%2 && s != mySeat) {
                xOfset = (BaseCanvas.screenWidth - width)/2;
                
                yOfset = avatarHeight + 2;
            }
            
            if (nextSeat(mySeat) == s) {
                xOfset = BaseCanvas.screenWidth - width - 5;
                yOfset = BaseCanvas.screenHeight / 2 - avatarHeight;
            }
            if (nextSeat(s) == mySeat) {
                xOfset = 2;
                yOfset = (BaseCanvas.screenHeight - avatarHeight) / 2 + avatarHeight - 5;
            }
            // The seat whose turn it is has its earlier trick hidden, which clears its spot for
            // the play it is about to make.
            if (s != currentSeat) {
                drawTrick(g, t, xOfset, yOfset);
            }
        }
    }
    
    /**
     * Centres the status text in a panel with a 2-pixel margin, then draws the menu and every seat
     * in mode 2, which adds the own bubble when a message is active.
     */
    final void drawWaiting(Graphics g) {
        int width = g.getFont().stringWidth(statusText) + 4;
        int height = g.getFont().getHeight() + 4;
        int x = (BaseCanvas.screenWidth - width)/2;
        int y = (BaseCanvas.screenHeight - height) / 2;
        drawPanel(g, x, y, width, height);
        g.setColor(0);
        g.drawString(statusText, x+2, y+2, Graphics.TOP|Graphics.LEFT);
        
        
        if (hasMenuButton) {
            g.drawImage(menuImage, menuX, menuY, Graphics.TOP|Graphics.LEFT);
        }
        
        for (int i = 0; i < playerCount; i++) {
            this.drawSeat(g, i, 2);
        }
    }

    

    /**
     * Draws the hand in list order, so each later row overlaps the one above and each card
     * overlaps its left neighbour.
     */
    private final void drawHand(Graphics g) {
        try {
            for (int i = 0; i < myCards.size(); ++i){
                PokerCard pokerCard = (PokerCard) myCards.elementAt(i);
                if (pokerCard == null) {
                    continue;
                }

                this.drawCard(pokerCard, g, getCardX(i), getCardY(i));
            }
        } catch (Exception e) {
        }
    }

    /**
     * 在当前选择的牌上画光标框
     */
    private final void drawCursor(Graphics g) {
        // The cursor frame uses the same index as getCurrentCard, so it appears only when that
        // index is inside the hand.
        g.setColor(0, 255, 0);
        PokerCard card = this.getCurrentCard();
        if (card != null) {
            int index = page * cardsPerRow + cursorInPage;
            this.drawCardFrame(card, g, getCardX(index), getCardY(index), cardWidth, cardHeight);
        }
    }
    

    /**
     * 
     * @param mode 0: 只画玩家 1: 只画消息 2: 玩家和消息
     */
    public final void drawSeat(Graphics g, int i, int mode) {
        // Skips negative seat numbers and seats whose seatActive entry is negative.
        int seat = i;
        if(seat<0){
            return;
        }
        if(seatActive[seat]<0){
            return;
        }
        
        int x = 0, y = 0, bubbleX=0, bubbleY=0, bubbleWidth = 0, bubbleHeight = 0;
        
        // The bubble is sized to the widest of its lines plus a 2-pixel margin each side, and to
        // one font height per line.
        if (messageLines > 0) {
            int width = g.getFont().stringWidth(messageLine1);
            if (messageLine2 != null) {
                width = Math.max(g.getFont().stringWidth(messageLine2), width);
            }
            if (messageLine3 != null) {
                width = Math.max(g.getFont().stringWidth(messageLine3), width);
            }
            bubbleWidth = width + 4;
            bubbleHeight = (g.getFont().getHeight()) * messageLines + 4;
        }
        
        //底部
        if(i==mySeat) {
            // My avatar is centred at the bottom; in play it is lifted above every hand row and
            // the menu bar, and the bubble sits just above it.
            x = (BaseCanvas.screenWidth-avatarSheetWidth/4)/2;
            y = BaseCanvas.screenHeight - avatarHeight - 2;
            bubbleX = (BaseCanvas.screenWidth - bubbleWidth) / 2;

            // 出牌状态时，让出手牌的位置
            if (state == 102) {
                y -= rowHeight*getPageCount();
            }
            if (hasMenuButton) {
                y = y - menuHeight;
            }
            bubbleY = y - bubbleHeight;
        }else
            //右侧
            if(i == (mySeat + 1)%playerCount) {
            // Positions are worked out relative to mySeat with modulo playerCount, so the right,
            // top and left seats follow around the table from this client.
            x = BaseCanvas.screenWidth - avatarSheetWidth/4;
            y = (BaseCanvas.screenHeight-avatarHeight)/2;
            bubbleX = x-bubbleWidth-2;
            bubbleY = y;
        }else
            //顶部
            if(i == (mySeat+2)%playerCount){
            x =  (BaseCanvas.screenWidth-avatarSheetWidth/4)/2;
            y = 0;
            bubbleX = (BaseCanvas.screenWidth - bubbleWidth) / 2;
            bubbleY = y + avatarHeight + 2;
        }else
            //左侧
            if(i == (mySeat+playerCount-1)%playerCount){
            x = 0;
            y = (BaseCanvas.screenHeight-avatarHeight)/2;
            bubbleX = x+avatarSheetWidth/4+2;
            bubbleY = y;
        }
         // Modes 0 and 2 draw the avatar through the inherited four-argument drawSeat.
         if (mode != 1) {
        drawSeat(g, i, x, y);
         }
        
        
                
        // Only this client's seat shows a bubble, and only while messageTimer is 0 or more;
        // showMessage stores messageSeat, but this check does not use it.
        if (mode != 0 && messageLines > 0 && messageTimer >= 0 &&
                i == mySeat) {
            drawPanel(g, bubbleX, bubbleY,
                    bubbleWidth, bubbleHeight);
            g.setColor(0);
            bubbleX += 2;
            bubbleY += 2;
            if (messageLines > 0 && messageLine1 != null) {
                g.drawString(messageLine1, bubbleX, bubbleY, Graphics.TOP|Graphics.LEFT);
                bubbleY += g.getFont().getHeight();
            }
            if (messageLines > 1 && messageLine2 != null) {
                g.drawString(messageLine2, bubbleX, bubbleY, Graphics.TOP|Graphics.LEFT);
                bubbleY += g.getFont().getHeight();
            }
            if (messageLines > 2 && messageLine3 != null) {
                g.drawString(messageLine3, bubbleX, bubbleY, Graphics.TOP|Graphics.LEFT);
            }
        }
        
        return;
    }

    

    /**
     * Plays a sound, stores up to three lines and starts the bubble timer at 10 ticks. tick counts
     * it down, and any input hides it.
     */
    public final void showMessage(int seat, int lines, String l1, String l2,
            String l3) {
        BaseCanvas.playClip(1);

        messageTimer = 10;

        messageLines = lines;

        messageLine1 = l1;
        messageLine2 = l2;
        messageLine3 = l3;
        messageSeat = seat; 
        messageKind = 3;
        
        GameSession.requestRepaint();
    }
    
    /**
     * 按';'拆分字符串
     * @param list 以';'分隔的牌
     * @param cards 存放结果的数组
     * @param size 要取的个数
     */
    private final static void splitString(String list, String[] cards,
            int size) {
        // Fills cards with the first size tokens of list, split on ';'. For example, "a;b;c" with
        // size 3 gives "a", "b" and "c". When no further separator is found, the rest of the
        // string becomes the token.
        String code = "";
        int start = 0;
        int end = -1;
        for (int i = 0; i < size; i++) {
            end = list.indexOf(';', start);
            if (end == -1) {
                code = new String(list.substring(start));
            } else {
                code = new String(list.substring(start, end));
            }

            cards[i] = code;
            start = end + 1;
        }
    }

    /**
     * An empty trick is drawn as the pass image. Otherwise each card is placed one cardSpacing to
     * the right of the previous one, starting one step in from xOffset.
     */
    final void drawTrick(Graphics g, Trick trick, int xOffset, int yOffset) {
        if (trick.size() == 0) {
            g.drawImage(passImage, xOffset, yOffset, Graphics.LEFT|Graphics.TOP);
            return;
        }
        
        // Two five-card rank patterns are drawn rotated: ranks 3,4,5,14,15 are drawn as
        // 14,15,3,4,5, and ranks 3,4,5,6,15 are drawn as 15,3,4,5,6, so the run reads in sequence
        // on screen.
        if (trick.size() == 5) {
            if (((PokerCard)trick.cards.elementAt(0)).rank == 3
                    && ((PokerCard)trick.cards.elementAt(1)).rank == 4
                    && ((PokerCard)trick.cards.elementAt(2)).rank == 5
                    && ((PokerCard)trick.cards.elementAt(3)).rank == 14
                    && ((PokerCard)trick.cards.elementAt(4)).rank == 15
                    ) {
            //5张牌的特殊处理
            // 3 4 5 A 2 => A 2 3 4 5
                for (int i = 3; i < 5; i++) {
                    xOffset += cardSpacing;
                    this.drawCard((PokerCard) trick.cards.elementAt(i),  g, xOffset, yOffset);
                }
                for (int i = 0; i < 3 ; i++) {
                    xOffset += cardSpacing;
                    this.drawCard((PokerCard) trick.cards.elementAt(i), g, xOffset, yOffset);
                }
                return;
            } else if (((PokerCard)trick.cards.elementAt(0)).rank == 3
                    && ((PokerCard)trick.cards.elementAt(1)).rank == 4
                    && ((PokerCard)trick.cards.elementAt(2)).rank == 5
                    && ((PokerCard)trick.cards.elementAt(3)).rank == 6
                    && ((PokerCard)trick.cards.elementAt(4)).rank == 15
                    ) {
            // 3 4 5 6 2 => 2 3 4 5 6
                for (int i = 4; i < 5; i++) {
                    xOffset += cardSpacing;
                    this.drawCard((PokerCard) trick.cards.elementAt(i),  g, xOffset, yOffset);
                }
                for (int i = 0; i < 4 ; i++) {
                    xOffset += cardSpacing;
                    this.drawCard((PokerCard) trick.cards.elementAt(i),  g, xOffset, yOffset);
                }
                return;
            }
        }
        for (int i = 0; i < trick.size(); i++) {
            xOffset += cardSpacing;
                this.drawCard((PokerCard) trick.cards.elementAt(i),  g, xOffset, yOffset);
        }
    }

    /**
     * Each title is the seat label, then 家, a full-width space, the player name, another
     * full-width space and the score.
     */
    public final void updatePlayerNames() {
        // 初始化时，显示信息用
        for (int i = 0; i < seatTitles.length; ++i) {
            seatTitles[i] = "" + this.getSeatLabel(i)
                    + "家\u3000" +playerNames[i] + "\u3000"
                    + seatScores[i];
        }

    }

    /**
     * Later tests overwrite earlier ones, and the own-seat test comes last, so this client's seat
     * is always labelled 本.
     */
    private final String getSeatLabel(int seat) {
        String r = "";
        if(seat%2==mySeat%2 && seat!=mySeat ) {
            r = "对";
        }
        if(nextSeat(mySeat)==seat) {
            r = "下";
        }
        if(nextSeat(seat)==mySeat) {
            r = "上";
        }
        if(seat==mySeat) {
            r = "本";
        }
        
        return r;
        
    }

    /**
     * 从手牌中删除已出的牌
     * @param cards 手牌
     * @param played 要删除的牌
     */
    public final void removeCards(Vector cards, Vector played) {
        // Removes one matching element (by equals) per played card, so duplicates in played each
        // remove a separate card.
        for (int i = 0; i < played.size(); ++i) {
            cards.removeElement(played
                    .elementAt(i));
        }
    }

    public final void onMessage(ResponseParser msg) {
        final int respCode = msg.parseLeadingInt();
        // Code 25 rebuilds the full table and code 616 reports one play; other codes are ignored
        // here.
        switch (respCode) {
        case 25:
            onRestore(msg);
            break;
        case 616:
            onPlayResult(msg);
            break;
        default:
            break;
        }
    }
    
    private void onRestore(ResponseParser msg) {
        System.out.println("doVerifyMsg:"+msg.getText());
        // The restore message carries the whole table, so every field is overwritten rather than
        // updated.
        this.firstSite = msg.getIntParam("FirstSite");
        this.bankerSite = msg.getIntParam("ZhuangJia_Idx");
              
        this.state = msg.getIntParam("CurClientState");
        this.currentSeat = msg.getIntParam("CurwhosTurn");
        
        this.firstStage = "1".equals(msg.getParam("isFirstStage"));
        
        int seconds = msg.getIntParam("CurwhosTurnUseTime");
        // The remaining time is the limit minus the time already used; for example, 66-20 leaves
        // 46.
        this.countdown = maxDelay - seconds;
        
        this.mySeat = msg.getIntParam("myTurn");
        int cardCount = msg.getIntParam("myCardsCount");
        myCards.removeAllElements();
        String[] cards = new String[cardCount];
        final String sCards = msg.getParam("myCards");
        // The hand is re-sorted through insertCard, whatever order the message lists it in.
        splitString(sCards, cards, cardCount);
        for (int i = 0; i < cards.length; i++) {
            PokerCard card = new PokerCard(cards[i]);
            insertCard(myCards, card);
        }
        
        playedTricks.removeAllElements();
        int trickCount = msg.getIntParam("currTricksCount");
        if (trickCount> 0) {
            final String sTricks = msg.getParam("currTricks");
            // Tricks are separated by ',' and the cards within a trick by ';'. They are stored in
            // play order, which drawPlayedTricks relies on to work out seats from firstSite.
            Vector sTricksVector = ResponseParser.split(
                    sTricks, ',');
            for (int i = 0; i < sTricksVector.size(); i++) {
                Vector tStr = ResponseParser.split(
                        (String) sTricksVector.elementAt(i), ';');
                playedTricks.addElement(new Trick(tStr,true));
            }
        }

        // Per-seat counts come from the parameters CardsCountInHand0 to CardsCountInHand3.
        for(int i=0;i< cardCounts.length;i++) {
            cardCounts[i] = msg.getIntParam("CardsCountInHand" + i);
        }
        GameSession.requestRepaint();
        
    }

    /**
     * Applies one play from any seat, then either passes the turn, closes the trick or ends the
     * stage.
     */
    private void onPlayResult(ResponseParser msg) {
        countdown = -1;
        BaseCanvas.playClip(0);
        int idx = Integer.parseInt(msg.getParam("idx"));

        Vector cardStr = ResponseParser
                .split(msg.getParam("cards"), ';');
        Trick result = new Trick(cardStr, true);
        // My own trick was already added to playedTricks by sendPlay, so here only the hand and
        // count are updated. Another seat's play is appended to the table and its count reduced by
        // the trick size.
        if (idx == mySeat) {
            //自己出的牌，从手中删除
            cardCounts[mySeat] = cardCounts[mySeat] - result.size();
            this.removeCards(myCards, result.cards);
        } else {
            if (idx != mySeat) {
                this.playedTricks.addElement(new Trick(cardStr, true));
                cardCounts[idx] = cardCounts[idx] - result.size();
            }
        }

        boolean isTrackEnd = msg.getParam("isTrackEnd").equals("1");
        final boolean isStageEnd = msg.getParam("isStageEnd").equals("1");

        // In mid-trick the turn moves to the next seat after the one that played, and the
        // countdown refills.
        if (!isTrackEnd && !isStageEnd) {
            this.currentSeat = nextSeat(idx);
            this.countdown = maxDelay; // restore the time
            GameSession.requestRepaint();
            return;
        }
        
        if (isTrackEnd) {
            // currentSeat -1 first makes the status line read as waiting. The thread then pauses 2000
            // ms before the table is cleared and the seat from "firstsite" leads.
            this.currentSeat = -1;
            GameSession.requestRepaint();

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
                // The leader of the next trick comes from the firstsite parameter; clearing
                // playedTricks also makes tryPlay treat the next play as a lead.
                firstSite = Integer.parseInt(msg.getParam("firstsite"));
                this.currentSeat = firstSite;
                this.playedTricks.removeAllElements();
                this.countdown = maxDelay; // restore the time
        } 

        // Stage end clears the seats and tricks and passes the message to
        // GameStore.saveResult. State -4 then stops the in-game drawing in paint and the
        // work in tick.
        if (isStageEnd) {
            // Clearing the seats and the countdown first stops the turn line and autoPlay during
            // the pause.
            currentSeat = -1;
            firstSite = -1;
            bankerSite = -1;
            countdown = -1;
            GameSession.requestRepaint();
            
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            
            this.playedTricks.removeAllElements();
            GameStore.saveResult(msg);

            state = -4;
        }
        GameSession.requestRepaint();

    }

    
    /**
     * Starts a new deal: resets the round, reads the seat, turn limit and 13 dealt cards, and
     * makes the banker both the first leader and the player to move.
     */
    protected final void onGameStart(ResponseParser msg) {
        this.resetRound();
        this.mySeat = Integer.parseInt(msg.getParam("myTurn"));
        maxDelay = Integer.parseInt(msg.getParam("ChuPaiMaxDelay"));
        final String sCards = msg.getParam("PaiList");
        String[] strCards = new String[13];
        // Exactly 13 card codes are taken from PaiList.
        splitString(sCards, strCards, 13);
        
        this.bankerSite = Integer.parseInt(msg.getParam("zhuang"));
        this.firstSite = this.bankerSite;
        this.currentSeat = this.bankerSite;
        
        this.firstStage = Integer.parseInt(msg
                .getParam("isFirstStage")) == 1;
        
        for (int i = 0; i < 13; i++) {
            PokerCard card = new PokerCard(strCards[i]);
            insertCard(myCards, card);
        }
        
        // State 102 turns on the in-play drawing, input and tick handling.
        state = 102;

        this.countdown = maxDelay;
        GameSession.requestRepaint();
    }

    /**
     * 按牌的大小插入，保持从小到大的顺序
     */
    public final void insertCard(Vector cards, PokerCard card) {
        // For example, inserting 7 into [3, 5, 9] stops at 9 and puts 7 at index 2. A card higher
        // than all others, or one added to an empty list, goes at the end.
        if (cards.size() > 0) {
            for (int i = 0; i < cards.size(); i++) {
                // Inserting before the first card that is not smaller keeps myCards ascending by
                // compareTo, with a new card placed ahead of equal ones. tryPlay and autoPlay
                // rely on lastElement being the highest card.
                if (card.compareTo((PokerCard) cards.elementAt(i)) <= 0) {
                    cards.insertElementAt(card, i);
                    return;
                }
            }
            cards.addElement(card);
            return;
        }
        cards.addElement(card);
    }
    
    /**
     * The request is built as 616&mycount=H&count=N followed, when N > 0, by &cards= and each
     * card's text with a ';' after it. H is the hand size before removal, because the cards leave
     * myCards only when the result arrives.
     */
    public final void sendPlay(Trick trick) {
        BaseCanvas.playClip(0);
        StringBuffer msg = new StringBuffer();
        msg.append(616);
        msg.append("&mycount=");
        msg.append(myCards.size());
        msg.append("&count=");
        msg.append(trick.size());
        if (trick.size() > 0) {
            msg.append("&cards=");
            for (int i = 0; i < trick.size(); ++i) {
                PokerCard card = (PokerCard) trick.cards
                        .elementAt(i);
                msg.append(card.getText());
                msg.append(";");
            }
        }
        
        // The trick is shown at once, and the cursor returns to the first card because the hand is
        // about to shrink.
        this.playedTricks.addElement(trick);
        this.page = 0;
        this.cursorInPage = 0;
        // currentSeat -1 makes tryPlay reject further plays until the result arrives; the countdown
        // of 5 is shown as "请等待(5)".
        this.currentSeat = -1;
        countdown = 5; // wait for response from server

            BaseCanvas.getConnection().enqueue(msg.toString());

        GameSession.requestRepaint();
    }      
    
    /**
     * The bubble timer runs in every state. Turn handling runs only in a non-negative state with
     * an active countdown, and only state 102 triggers autoPlay and repaints.
     */
    public final void tick() {
        messageTimer--;
        if (state < 0) {
            return;
        }
        
        if(countdown < 0) {
            return;
        }
        
        if(state == 102) {
            // autoPlay runs only when the countdown is exactly 0 on my turn; sendPlay then sets
            // currentSeat to -1, so it does not repeat.
            if(countdown == 0 && currentSeat == mySeat) {
                autoPlay();
            }
            GameSession.requestRepaint();
        }
    }


    /**
     * Unselects every card so the next play starts from an empty selection.
     */
    private final void clearSelection() {
        for (int i = 0; i < myCards.size(); ++i) {
            final PokerCard thisCard = (PokerCard) myCards
                    .elementAt(i);
            if (thisCard == null) {
                return;
            }
            thisCard.selected = false;
        }

        GameSession.requestRepaint();

    }
    
    /**
     * 检查选择的牌
     */
    private final void tryPlay(Vector cards) {
        // This also rejects plays while currentSeat is -1, during a pending reply or the pause at
        // the end of a trick.
        if (currentSeat != mySeat) {
            showMessage(mySeat, 2, "还没轮到我", "出牌！", null);
            return;
        }
        if (!HandRules.getInstance().isValid(cards)) {
            showMessage(mySeat, 2, "出牌不符合", "规则,请重选！", null);
            return;
        }

        // The checks below run in this order: the lead rules when the table is empty, then the
        // pass rules, card count and strength when following, and finally the rule about the next
        // seat having one card.
        Trick current = new Trick(cards, false);
        if (this.playedTricks.isEmpty()) {
            //首人出牌
            if (cards.size() == 0) {
                showMessage(mySeat, 2, "首家必须出牌", "不能通过！", null);
                return;
            }
            
            // In the first stage, the opening lead from a full 13-card hand must include the card
            // that HandRules.containsDiamondThree looks for.
            if (this.firstStage && this.cardCounts[mySeat] == 13 //第一局
                    && !HandRules.getInstance().containsDiamondThree(current.cards)) {
                showMessage(mySeat, 3, "第一盘先出牌", "必须含方块3", "请重新选牌");
                return;
            }
            
        } else {
            //最后一次有效出牌
            Trick last = this.getLastTrick();
                       
            // A pass is refused when the next seat holds one card, the last real trick is a single
            // card and my highest card compares above it. Otherwise a pass takes two calls: the
            // first opens the confirm box, and the second closes it and sends the pass only if
            // choice 0 is still set.
            if (cards.size() == 0) {
                //不出
                int nextSite = nextSeat(mySeat);
                if (this.cardCounts[nextSite] == 1 
                        && last.size() == 1
                        && ((PokerCard) this.myCards.lastElement()).compareTo((PokerCard)last.cards.firstElement()) > 0) {
                    showMessage(mySeat, 3, "请重新选牌!", 
                            "下家只剩一张牌", "你必须出最大牌");
                    return;
                } else {
                    
                    if (!confirmShown) {
                        confirmShown = true;
                        confirmChoice = 0;
                        GameSession.requestRepaint();
                    } else {
                        confirmShown = false;
                        if (confirmChoice == 0) {
                            sendPlay(current);
                        }
                    }
                    return;
                }
            }
            
            // The first trick of the round is the lead, which can never be a pass, so its size
            // sets how many cards each later play must have.
            Trick first = (Trick) this.playedTricks.firstElement();
            if (first.size() != cards.size()) {
                //张数与首家不同
                showMessage(mySeat, 2, "出牌张数错误",
                        "需要出" + first.size() + "张", null);
                return;
            }

            //检查是否压得过上家
            if (HandRules.getInstance().beats(last.cards, current.cards)) {
                // The play is rejected whenever HandRules.beats returns true for the last real
                // trick against the new one.
                showMessage(mySeat, 2, "您出牌太小", "请重新选牌！", null);
                return;
            }
        }
        
        int nextSite = nextSeat(mySeat);
        // When the next seat holds one card, a single-card play must be my highest card, which is
        // lastElement because myCards is kept ascending.
        if (cards.size() == 1 && this.cardCounts[nextSite] == 1) {
            // verify it is maximum card
            PokerCard max = (PokerCard) this.myCards.lastElement();
            PokerCard curMax = (PokerCard) cards.firstElement();
            if ( !curMax.equals(max)) {
                showMessage(mySeat, 3, "请重新选牌!",
                    "下家只剩一张牌", "你必须出最大牌");
                return;
            }
        }
        
        sendPlay(current);
    }

    /**
     * Plays on timeout: a lead is the opening card in a full first-stage hand, and otherwise the
     * highest card. When following, it passes unless a special case below applies.
     */
    final void autoPlay() {
        Vector cards = new Vector();
        if (playedTricks.isEmpty()) {
            //首家超时，自动出牌
            if (firstStage && this.cardCounts[mySeat] == 13) {
                //第一盘，取方块3作首家出牌
                cards.addElement(new PokerCard("33"));
            } else {
                cards.addElement(myCards.lastElement());
            }
            confirmShown = false;
            sendPlay(new Trick(cards, false));
            return;
        }
        
        Trick last = this.getLastTrick();
        int next = nextSeat(mySeat);
        // When the last real trick is a single card and either the next seat or this hand has one
        // card left, the highest card is played if HandRules.beats accepts it against that trick;
        // otherwise the empty trick is sent as a pass.
        if (last != null 
                && last.size() == 1 
                && (this.cardCounts[next] == 1 || this.myCards.size() == 1)) {
            //最后一张，下家只剩一张，则必须出最大牌（规则）

            //防止被下家cut
            Vector sel = new Vector();
            sel.addElement(myCards.lastElement());
            if (HandRules.getInstance().beats(sel, last.cards)) {
                cards.addElement(myCards.lastElement());
            }

            sel.removeAllElements();//for gc
        }
        // Closes any open confirm box so it does not stay up after the automatic play.
        confirmShown = false;
        sendPlay(new Trick(cards, false));
        
    }

    /**
     * Draws the confirm box centred on screen, with a red 2-pixel frame on the chosen button; the
     * rectangles match the ones handleConfirmClick tests.
     */
    final void drawConfirm(Graphics g) {
        //show a box,ask if give up
        int sx = (BaseCanvas.screenWidth - confirmWidth)/2, sy = (BaseCanvas.screenHeight - confirmHeight) / 2;
        
        g.drawImage(this.confirmImage, sx, sy, Graphics.TOP| Graphics.LEFT);
        
        //选择框
        g.setColor(0xff,0,0) ;
        if (confirmChoice ==0) {
            g.drawRect(sx + 6, sy + 20, 38, 16);
            g.drawRect(sx + 6+1, sy + 20+1, 38-2, 16-2);
        } else {
            g.drawRect(sx + 54, sy + 20, 38, 16);
            g.drawRect(sx + 54+1, sy + 20+1, 38-2, 16-2);
        }
    }
    
    /**
     * Returns the newest trick that is not a pass, or null if the list is empty or holds only
     * passes. For example, for [two cards, pass, pass] it returns the two-card trick.
     */
    final Trick getLastTrick() {
        if (this.playedTricks.size() ==0) {
            return null;
        }
        for (int i = this.playedTricks.size()-1; i >=0; i--) {
            Trick t = (Trick) this.playedTricks.elementAt(i);
            if (t.size()>0) {
                return t;
            }
        }
        return null;        
    }

}
