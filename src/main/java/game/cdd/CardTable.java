/*
 * Runs the client side of a four-seat card-shedding game on a MIDP canvas. It slices one card
 * sheet into 52 images, keeps the local hand sorted, and lets the player pick cards by cursor keys
 * or by tapping. Picked cards are checked against HandRules in tryPlay and then handed to sendPlay
 * as a Trick. Both sendPlay and onPlayMessage, which mirrors other seats' plays from the server,
 * append to the shared played list, lower the remaining counts, move currentSeat and may close the
 * trick or the stage. load must run before painting, since card size, spacing and cards per row
 * all come from the loaded images.
 */
package game.cdd;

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
import game.cards.HandRules;
import game.cards.PokerCard;
import game.cards.Trick;

/**
 * Uses three states of its own. State 102 is active play and is entered by onGameStart. State -2
 * shows only the status panel and ignores keys. State -4 is set once a stage ends.
 */
public final class CardTable extends GameSession {
    /**
     * Leading code of each outgoing play request and of the incoming play messages that onMessage
     * passes to onPlayMessage.
     */
    private static final int MSG_PLAY = 616;
    /**
     * PokerCard objects kept in ascending compareTo order by insertSorted, so several rules take
     * lastElement as this seat's highest card.
     */
    public Vector hand = new Vector();
    /**
     * Tricks of the current round in play order, with an empty Trick for each pass; drawPlayed
     * maps entry i to seat (leadSeat + i) % 4, so it needs one entry per turn starting at the lead
     * seat.
     */
    public Vector played = new Vector();
    /**
     * Cards left per seat, reset to 13 by clearRound; a seat reaching zero ends the stage in
     * sendPlay.
     */
    public int[] remaining = new int[4];
    /**
     * Seat read from the "zhuang" parameter at game start; -1 while no hand is dealt.
     */
    public int dealer = -1;
    /**
     * Seat that opened the current trick; while it is negative drawPlayed draws nothing.
     */
    public int leadSeat = -1;
    /**
     * Static and shared, indexed as face column plus suit row times 13, matching the 13 by 4
     * layout of the sheet.
     */
    public static Image[] cardImages = new Image[52];
    /**
     * Vertical step between rows of the hand; smaller than cardHeight, so each lower row covers
     * the bottom of the row above.
     */
    int rowSpacing;
    int cardHeight;
    /**
     * While true and this seat still holds all 13 cards, the opening play must hold the start
     * card, and autoPlay leads with it.
     */
    boolean firstStage = true;

    int cardWidth;
    int cardsPerRow;
    /**
     * Horizontal step between cards in a row; smaller than cardWidth, so cards overlap and only
     * the last card of a row shows in full.
     */
    int cardSpacing = 13;
    /**
     * Rows of the hand are called pages here; pageIndex is the cursor's row and cursor is its
     * column within that row.
     */
    public int pageIndex = 0;
    public int cursor = 0;
    /**
     * True while the pass confirm dialog is open; left and right then flip confirmChoice instead
     * of moving the cursor, and choice 0 sends the pass while 1 drops it.
     */
    boolean confirming = false;
    int confirmChoice = 0;
    /**
     * Size and top edge of the touch play button, drawn centred above the bottom edge.
     */
    int playImageWidth;
    int playImageHeight;
    int playImageY;
    Image playImage;
    Image passImage;
    Image confirmImage;
    int confirmWidth;
    int confirmHeight;
    /**
     * Lifetime of the message bubble in ticks: showMessage sets 10, tick subtracts one, and any
     * key or pointer event sets -1; the bubble shows while it is zero or more.
     */
    static int messageTimer = 0;

    /**
     * cardHeight is still 0 here, so rowSpacing starts at 2; loadImages replaces it along with the
     * other layout values.
     */
    public CardTable() {
        cardsPerRow = 7;
        rowSpacing = cardHeight + 2;
        resourcePath = "/g/";
    }

    /**
     * Images are loaded first because every layout field used by painting and hit testing comes
     * from their sizes; begin then resets all round state.
     */
    public final void load() {
        loadImages();
        begin();
    }

    /**
     * Cuts the card sheet into 52 images and loads the play, pass and confirm images, deriving the
     * layout from their sizes. It is synchronized with cardImage, so no card lookup runs while the
     * array is being filled.
     */
    private final synchronized void loadImages() {
        Image sourceImage = null;
        try {
            sourceImage = Image.createImage(resourcePath + "cards.png");
        } catch (IOException ex) {
        }

        // The sheet holds 4 suit rows of 13 faces; a 260 by 120 sheet gives 20 by 30 pixel cards.
        cardHeight = sourceImage.getHeight() / 4;// image is 4 rows

        cardWidth = sourceImage.getWidth() / 13;// image is 13 cols
        // Narrow cards get a step of four fifths of their width; a 10 pixel card gives 10 - 2 = 8.
        if (cardWidth < 13) {
            cardSpacing = cardWidth - cardWidth / 5;
        }

        // Rows step by nine tenths of the card height: 30 pixel cards give 30 - 3 = 27, so the
        // next row covers 3 pixels.
        rowSpacing = cardHeight - cardHeight / 10;
        // For example, a 176 pixel screen with the default step of 13 fits 13 cards per row.
        cardsPerRow = screenWidth / cardSpacing;

        for (int i = 0; i < 52; ++i) {
            Image cardImage = Image.createImage(cardWidth, cardHeight);
            Graphics srcGraphics = cardImage.getGraphics();

            // Drawing the whole sheet at a negative offset copies one cell into the card image: i
            // = 14 is column 1, row 1, drawn at (-cardWidth, -cardHeight).
            srcGraphics.drawImage(sourceImage, -1 * (i % 13) * cardWidth, -1 * (i / 13) * cardHeight, Graphics.LEFT | Graphics.TOP);

            cardImages[i] = cardImage;
        }
        
        // The play button is only needed on touch layouts, which are the ones with a menu button.
        if (hasMenuButton) {
            try {
                playImage = Image.createImage(resourcePath + "play.png");
                playImageHeight = playImage.getHeight();
                playImageWidth = playImage.getWidth();
                // Leaves a one pixel gap below the button and another one above the screen bottom.
                playImageY = screenHeight - 1 - playImageHeight - 1;
            } catch (Exception ex) {
            }
        }

        try {
            passImage = Image.createImage(resourcePath + "pass.png");
            confirmImage = Image.createImage(resourcePath + "confirmpass.png");
            confirmWidth = confirmImage.getWidth();
            confirmHeight = confirmImage.getHeight();
        } catch (IOException iox) {
        }

    }

    /**
     * Unselects every card, but it returns without repainting at the first null entry.
     */
    private final void clearSelection() {
        for (int i = 0; i < hand.size(); i++) {
            PokerCard card = (PokerCard) hand.elementAt(i);
            if (card == null) {
                return;
            }
            card.selected = false;
        }
        repaint();
    }

    /**
     * Flips the selection of the card under the cursor; it does nothing when the cursor points
     * past the hand.
     */
    private final void toggleCard() {
        PokerCard card = getCursorCard();
        if (card == null) {
            return;
        }
        if (card.selected) {
           card.selected = false;
        } else {
            card.selected = true;
        }
        
        repaint();
    }

    /**
     * Fills the shared message fields and plays clip 1. Only the own seat's panel draws the
     * bubble, whatever seat is passed, and it stays for ten ticks unless input clears it first.
     */
    public final void showMessage(int seat, int lines, String msg1, String msg2, String msg3) {
        BaseCanvas.playClip(1);
        messageTimer = 10;
        messageLines =lines;
        messageLine1 = msg1;
        messageLine2 = msg2;
        messageLine3 = msg3;
        messageSeat = seat;
        messageKind = 3;
        repaint();
    }

    /**
     * Splits semicolon-separated codes into the array. A trailing field without a separator takes
     * the rest of the text, so "a;b" and "a;b;" both give "a" and "b" for two cards.
     */
    private static final void splitCards(String listText, String[] outputStrings, int numCards) {
        int pos = 0;
        int lastPos = 0;

        for (int index = 0; index < numCards; index++) {

            pos = listText.indexOf(';', lastPos);

            String tmp = null;
            if (pos == -1) {
                tmp = new String(listText.substring(lastPos));
            } else {
                tmp = new String(listText.substring(lastPos, pos));
            }

            outputStrings[index] = tmp;

            lastPos = pos + 1;
        }
    }

    /**
     * Splits the codes the same way as splitCards but into a Vector of strings. An empty text,
     * which is what a pass sends, yields an empty Vector.
     */
    private final Vector parseCards(String cardCodes, int numCards) {
        Vector newCards = new Vector();
        if (cardCodes.equals("")) {
            return newCards;
        }

        int pos = 0;
        int lastPos = 0;

        for (int index = 0; index < numCards; index++) {

            pos = cardCodes.indexOf(';', lastPos);

            String tmp = null;
            if (pos == -1) {
                tmp = new String(cardCodes.substring(lastPos));
            } else {
                tmp = new String(cardCodes.substring(lastPos, pos));
            }

            newCards.addElement(tmp);

            lastPos = pos + 1;
        }

        return newCards;
    }

    /**
     * Column times step: with 7 cards per row, index 9 is column 2 and sits at 2 * cardSpacing.
     */
    private final int cardX(int cardIndex) {
        return (cardIndex % cardsPerRow) * cardSpacing;
    }

    /**
     * Rows are stacked upward from the bottom of the screen, with the last row lowest. For 13
     * cards at 7 per row, index 3 gets r = 1 and y = screenHeight - rowSpacing - cardHeight, while
     * index 9 gets r = 0 and sits one card height above the bottom.
     */
    private final int cardY(int cardIndex) {
        int y = 0;
        
        int rowsPerPage = pageCount();
        
        int r = rowsPerPage - (cardIndex / cardsPerRow) - 1;// from bottom

        y += rowSpacing * r;

        y = screenHeight - y - cardHeight;
        
        // On touch layouts the whole hand moves up to clear the menu strip plus 2 pixels.
        if (hasMenuButton) {
            y -= menuHeight +2;
        }
        return y;
    }

    /**
     * Rebuilds each seat title from its relative label, the player's name and score, separated by
     * full-width spaces.
     */
    public final void updatePlayerNames() {
        for (int i = 0; i < seatTitles.length; i++) {
            seatTitles[i] = seatTitle(i) + "家　" + playerNames[i] + "　" + seatScores[i];
        }
    }

    /**
     * removeElement drops the first equal element for each card, so one copy is removed per
     * selected card.
     */
    public final void removeCards(Vector cards, Vector selected) {
        int count = selected.size();
        for (int i = 0; i < count; i++) {
            PokerCard removed = (PokerCard) selected.elementAt(i);
            cards.removeElement(removed);
        }
    }

    /**
     * Returns the relative label: 对 for the other seat of the same parity, 下 for the next seat, 上
     * for the previous seat and 本 for this seat. Later checks override earlier ones, so the
     * own-seat label always wins.
     */
    private final String seatTitle(int seatId) {
        String title = "";
        if (seatId % 2 == mySeat % 2 && seatId != mySeat) {
            title = "对";
        }
        if (nextSeat(mySeat) == seatId) {
            title = "下";
        }

        if (nextSeat(seatId) == mySeat) {
            title = "上";
        }

        if (seatId == mySeat) {
            title = "本";
        }
        return title;
    }

    /**
     * Draws one seat's avatar and name by its position relative to this seat: own at the bottom
     * centre, next on the right, opposite at the top and previous on the left. For the own seat it
     * also draws the message bubble, sized to the widest line.
     */
    public final void drawSeatPanel(Graphics g, int seatId) {
        if (seatId < 0) {
            return;
        }
        
        if (seatActive[seatId] < 0) {
            return;
        }
        
        int nameX = 0;
        int nameY = 0;
        
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        
        // compute the message panel size
        if (messageLines > 0) {
            int w = g.getFont().stringWidth(messageLine1);            
            if (messageLine2 != null) {
                w = Math.max(g.getFont().stringWidth(messageLine2), w);
            }
            if (messageLine3 != null) {
                w = Math.max(g.getFont().stringWidth(messageLine3), w);
            }

            width = w + 4;
            // The bubble is one font height per line plus 2 pixels of padding on each side.
            height = (g.getFont().getHeight() * messageLines) + 4;
        }

        if (seatId == mySeat) {
            nameX = (screenWidth - avatarSheetWidth / 4) / 2;
            nameY = screenHeight - avatarHeight -2;
            
            x = (screenWidth - width) / 2;
                        
            // During play the own avatar moves above every row of the hand.
            if (state == 102) {
                nameY -= rowSpacing * pageCount(); // clear card area
            }
            
            if (hasMenuButton) {
                nameY -= menuHeight; // clear menu area
            }
            
            y = nameY - height;
            
        } else if (seatId == ((mySeat + 1) % playerCount)) {
            nameX = screenWidth - avatarSheetWidth / 4;
            nameY = (screenHeight - avatarHeight) / 2;
            
                        
            x = nameX - width - 2;
            y = nameY;
            
        } else if (seatId == ((mySeat + 2) % playerCount)) {
            nameX = (screenWidth - avatarSheetWidth / 4) / 2;
            nameY = 0;
            
            x = (screenWidth - width) / 2;
            y = nameY + avatarHeight + 2;
            
         } else if (seatId == ((mySeat - 1 + playerCount) % playerCount)) {
            nameX = 0;
            nameY = (screenHeight - avatarHeight) / 2;
            
            x = nameX + avatarSheetWidth / 4 + 2;
            y = nameY;
        }

        // draw the seat label
        super.drawSeat(g,seatId,nameX,nameY);
        
        // draw the message
        if (messageLines > 0  && messageTimer >= 0 && seatId == mySeat) {
            drawPanel(g, x, y, width, height);
            g.setColor(0);

            x += 2;
            y += 2;
            if (messageLines > 0 && messageLine1 != null) {
                g.drawString(messageLine1, x, y, Graphics.LEFT | Graphics.TOP);
                y += g.getFont().getHeight();
            }
            if (messageLines > 1 && messageLine2 != null) {
                g.drawString(messageLine2, x, y, Graphics.LEFT | Graphics.TOP);
                y += g.getFont().getHeight();
            }
            if (messageLines > 2 && messageLine3 != null) {
                g.drawString(messageLine3, x, y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Inserts before the first card that is not smaller, keeping the hand ascending. An equal card
     * goes in front of its equal, and a card larger than all others is appended; for example,
     * inserting 7 into 3,5,9 gives 3,5,7,9.
     */
    public final void insertSorted(Vector target, PokerCard newCard) {
        if (target.size() > 0) {
            for (int i = 0; i < target.size(); i++) {
                PokerCard c = (PokerCard) target.elementAt(i);
                if (newCard.compareTo(c) <= 0) {
                    target.insertElementAt(newCard, i);
                    return;
                }
            }
            target.addElement(newCard);
        } else {
            target.addElement(newCard);
        }
    }

    /**
     * Key '1' toggles the card under the cursor, but only during play.
     */
    private final void onToggleKey(int key, int actionCode) {

        if (state == 102) {
            toggleCard();
        }
    }

    /**
     * Key '3' clears the whole selection, but only during play.
     */
    private final void onClearKey(int key, int actionCode) {
        if (state == 102) {
            clearSelection();
        }
    }

    /** Plays the selected cards.
     * <p>A pass may open the confirm dialog.
     */
    final void playSelected() {
        if (state == 102) {
            tryPlay(getSelected());
        }
    }

    /**
     * In the status state every key is ignored.
     */
    public final void onKey(int key, int actionCode) {
        if (state == -2) {
            return;
        }
        handleKey(key, actionCode);
    }

    /**
     * Any key hides the message. The digit switch and the action switch both run, so one key press
     * can match both.
     */
    public final void handleKey(int key, int actionCode) {
        messageTimer = -1;
        switch (key) {
            case '1':
                onToggleKey(key, actionCode);
                break;
            case '3':
                onClearKey(key, actionCode);
                break;
        }

        switch (actionCode) {
            case Canvas.UP:
                // Rows wrap around, and the cursor is clamped because the last row can be shorter.
                // With 13 cards at 7 per row, cursor 6 on row 0 becomes 5 after moving to row 1,
                // which holds 6 cards.
                pageIndex -= 1;
                if (pageIndex < 0) {
                    pageIndex = pageCount() - 1;
                }
                if (cursor > cardsOnPage() - 1) {
                    cursor = cardsOnPage() - 1;
                }
                repaint();
                return;
            case Canvas.DOWN:
                pageIndex += 1;
                if (pageIndex >= pageCount()) {
                    pageIndex = 0;
                }
                if (cursor > cardsOnPage() - 1) {
                    cursor = cardsOnPage() - 1;
                }
                repaint();
                return;
            case Canvas.LEFT:
                moveLeft();
                return;
            case Canvas.RIGHT:
                moveRight();
                return;
            case Canvas.FIRE:
                playSelected();
                return;

        }
    }

    /**
     * Inside the dialog both arrows just flip between the two buttons; otherwise the cursor wraps
     * to the last card of the row.
     */
    final void moveLeft() {
        if (confirming) {
            if (confirmChoice == 0) {
                confirmChoice = 1;
            } else {
                confirmChoice = 0;
            }
        } else {
            cursor--;
            if (cursor < 0) {
                cursor = cardsOnPage() - 1;
            }
        }

        repaint();
    }

    /**
     * Wraps from the last card of the row back to the first.
     */
    final void moveRight() {
        if (confirming) {
            if (confirmChoice == 0) {
                confirmChoice = 1;
            } else {
                confirmChoice = 0;
            }
        } else {
            cursor++;
            if (cursor >= cardsOnPage()) {
                cursor = 0;
            }
        }

        repaint();
    }

    /**
     * Menu taps are checked first in the play and status states. A tap on the play button or in
     * the dialog only counts on this seat's turn. Any other tap during play toggles the card under
     * it, even off-turn.
     */
    public final void onPointer(int x, int y) {
        messageTimer = -1;
        if ((state == 102 || state == -2) && hitTest(x, y, menuX, menuY, menuWidth, menuHeight)) {
            // open the menu list
            GameMenu.getInstance().reset();
            GameMidlet.refresh();

        } else if (state == 102) {
            if (currentSeat == mySeat) {
                if (confirming) {
                    handleConfirmClick(x, y);
                    return;
                }

                if (hitTest(x, y, (screenWidth - playImageWidth) / 2, playImageY, playImageWidth, playImageHeight)) {
                    tryPlay(getSelected());
                    return;
                }
            }

            if (selectCardAt(x, y)) {
                repaint();
                return;
            }
        }
    }

    /**
     * Both buttons are 38 by 16 pixels, 20 pixels below the top of the dialog, at the same offsets
     * drawConfirmDialog outlines. The left button leaves confirming true with choice 0, so tryPlay
     * goes past the dialog step and sends the pass. The right button closes the dialog without
     * sending.
     */
    final void handleConfirmClick(int x, int y) {
        int cx = (screenWidth - confirmWidth) / 2;
        int cy = (screenHeight - confirmHeight) / 2;

        if (hitTest(x, y, cx + 6, cy + 20, 38, 16)) {
            confirming = true;
            confirmChoice = 0;
            repaint();

            tryPlay(getSelected());

        } else if (hitTest(x, y, cx + 54, cy + 20, 38, 16)) {
            confirmChoice = 1;
            confirming = false;
            repaint();
        }
    }

    /**
     * Plays for this seat when its turn time runs out. When leading it plays the fixed start card
     * at the first stage's opening, or otherwise its highest card. When following it plays its
     * highest card only over a single, and only if that card beats it while the next seat or this
     * seat holds one card; in every other case it passes with an empty Trick.
     */
    final void autoPlay() {
        Vector tryCards = new Vector();

        if (played.isEmpty()) {

            if (firstStage && remaining[mySeat] == 13) {
                tryCards.addElement(new PokerCard("33"));
            } else {
                tryCards.addElement(hand.lastElement());
            }

            confirming = false;// ensure this is false

            sendPlay(new Trick(tryCards, false));
            return;
        }

        // lastPlayed skips passes, so this is the latest real play of the trick.
        Trick lastCards = lastPlayed();

        int nextSeat = nextSeat(mySeat);

        if (lastCards.size() == 1) {

            // play the highest card if it beats a single and the next seat or this hand has one card left
            if (remaining[nextSeat] == 1 || hand.size() == 1) {
                Vector trySingle = new Vector();
                trySingle.addElement(hand.lastElement());

                // beats(a, b) is read as "a beats b" here, the same order tryPlay uses when it
                // rejects a play beaten by the last one.
                if (HandRules.getInstance().beats(trySingle, lastCards.cards)) {
                    tryCards.addElement(hand.lastElement());
                }

                trySingle.removeAllElements();
            }
        }

        confirming = false;// ensure this is false
        sendPlay(new Trick(tryCards, false));
    }

    /**
     * Checks run in this order: turn, basic validity, the leading or following rules, then the
     * one-card-left rule; each failure shows a message and returns without sending. When leading,
     * a pass is refused, and the first stage's opening play must hold the start card. When
     * following, an empty selection is a pass that needs the confirm dialog, and a real play must
     * match the first group's count and must not be beaten by the last play.
     */
    private final void tryPlay(Vector selected) {
        if (currentSeat != mySeat) {
            showMessage(mySeat, 2, "还没轮到我", "出牌！", null);
            return;
        }
        // Check basic rules first
        HandRules ruleSet = HandRules.getInstance();
        if (!ruleSet.isValid(selected)) {
            showMessage(mySeat, 2, "出牌不符合", "规则,请重选！", null);
            return;
        }

        Trick mine = new Trick(selected, false);

        if (played.isEmpty()) {
            if (selected.size() == 0) {
                showMessage(mySeat, 2, "首家必须出牌", "不能通过！", null);
                return;
            }

            // The first play of the first stage must contain the start card
            if (firstStage && remaining[mySeat] == 13) {
                if (!ruleSet.containsDiamondThree(mine.cards)) {
                    showMessage(mySeat, 3, "第一盘先出牌", "必须含方块3", "请重新选牌");
                    return;
                }
            }

        } else {

            Trick lastCards = lastPlayed();

            // pass?
            if (selected.size() == 0) {
                int nextSeat = nextSeat(mySeat);
                // With one card left in the next seat and a single on the table, passing is
                // refused if a higher card is held: a 9 on the table and a king as highest card
                // forces a play.
                if (remaining[nextSeat] == 1 && lastCards.size() == 1) {
                    PokerCard highestCard = (PokerCard) hand.lastElement();

                    PokerCard lastCard = (PokerCard) lastCards.cards.firstElement();

                    if (highestCard.compareTo(lastCard) > 0) {
                        showMessage(mySeat, 3, "请重新选牌!", "下家只剩一张牌", "你必须出最大牌");
                        return;
                    }

                }
                // request pass confirm
                if (!confirming) {
                    confirming = true;
                    confirmChoice = 0;
                    repaint();
                    return;
                }
                confirming = false;

                if (confirmChoice == 0) {
                    sendPlay(mine);
                }
                return;
            }

            // Must play as many cards as the first group of the trick
            Trick first = (Trick) played.firstElement();
            if (first.size() != selected.size()) {
                showMessage(mySeat, 2, "出牌张数错误", "需要出" + first.size() + "张", null);
                return;
            }

            // Can you beat last hand?       
            Vector target = lastCards.cards;
            Vector trial = mine.cards;
            if (ruleSet.beats(target, trial)) {
                showMessage(mySeat, 2, "您出牌太小", "请重新选牌！", null);
                return;
            }
        }

        // Special check for last card: you must play your big cards if next seat only has one card
        int nextSeat = nextSeat(mySeat);
        // This runs for leading and following plays alike: a single card played while the next
        // seat holds one card must be this seat's highest.
        if (selected.size() == 1 && remaining[nextSeat] == 1) {
            PokerCard biggestCard = (PokerCard) hand.lastElement();
            PokerCard choice = (PokerCard) selected.firstElement();
            if (!choice.equals(biggestCard)) {
                showMessage(mySeat, 3, "请重新选牌!", "下家只剩一张牌", "你必须出最大牌");
                return;
            }
        }

        // Ok, send to server
        sendPlay(mine);
    }

    /**
     * Builds the request as the code, then "&count=n" and, for a real play, "&cards=" with each
     * code followed by ';'. It applies the play locally before any reply, which is why
     * onPlayMessage skips this seat's own plays.
     */
    public final void sendPlay(Trick mine) {

        BaseCanvas.playClip(0);
        StringBuffer toServer = new StringBuffer();
        toServer.append(MSG_PLAY);


        toServer.append("&count=");
        toServer.append(mine.size());

        if (mine.size() > 0) {
            toServer.append("&cards=");
            for (int cardIndex = 0; cardIndex < mine.size(); cardIndex++) {
                PokerCard rawCard = (PokerCard) mine.cards.elementAt(cardIndex);
                toServer.append(rawCard.getText());
                toServer.append(";");
            }
        }

        // Display played cards to myself
        remaining[mySeat] -= mine.size();
        played.addElement(mine);
        removeCards(hand, mine.cards);

        // Counted after this play is added. If seat 0 leads and seats 1, 2 and 3 pass, seat 3's
        // pass makes the last three entries empty, giving 3.
        boolean trackOver = countPasses() == 3;
        boolean stageOver = false;

        // The loop walks the four seats from the lead seat; any seat with no cards left ends the
        // stage.
        for (int rel = leadSeat; rel < leadSeat + 4; ++rel) {
            int seatId = rel % 4;
            if (remaining[seatId] == 0) {
                // Round is over
                stageOver = true;
                break;
            }
        }

        // In the common case the request goes out at once, the turn moves to the next seat with a
        // fresh countdown, and the cursor returns to the first card.
        if (!trackOver && !stageOver) {
            BaseCanvas.getConnection().enqueue(toServer.toString());

            // Next seat
            currentSeat = nextSeat(mySeat);
            countdown = 66;

            pageIndex = 0;
            cursor = 0;

            repaint();
            return;
        }

        pageIndex = 0;
        cursor = 0;
        currentSeat = -1;
        leadSeat = -1;
        countdown = -1;

        // After three passes the next seat is the one that made the last real play, so it leads
        // the new trick and is named in "firstsite"; in the example above seat 3 names seat 0.
        if (trackOver) {
            // The next seat leads the new trick
            currentSeat = nextSeat(mySeat);
            leadSeat = currentSeat;
            countdown = 66;

            toServer.append("&isTrackEnd=1");
            toServer.append("&firstsite=");
            toServer.append(leadSeat);
        }

        // The stage end carries every seat's card count as leavecount0 to leavecount3.
        if (stageOver) {
            toServer.append("&isStageEnd=1");
            for (int s = 0; s < 4; ++s) {
                toServer.append("&leavecount");
                toServer.append(s);
                toServer.append("=");
                toServer.append(remaining[s]);
            }
        }

        BaseCanvas.getConnection().enqueue(toServer.toString());

        // The trick is cleared only when it is over, so the next trick starts an empty list; at a
        // stage end alone the last plays stay in the list.
        if (trackOver) {
            played.removeAllElements();
        }

        repaint();
    }

    /**
     * Collects the selected cards in hand order, so the result is ascending too.
     */
    public final Vector getSelected() {
        Vector selected = new Vector();
        for (int i = 0; i < hand.size(); i++) {
            PokerCard card = (PokerCard) hand.elementAt(i);
            if (card.selected) {
                selected.addElement(card);
            }
        }
        return selected;
    }

    /**
     * Resets everything tied to one deal, including 13 cards per seat and no open dialog, but
     * keeps dealer, lead seat and stage flag.
     */
    private final void clearRound() {
        countdown = -1;
        pageIndex = 0;
        cursor = 0;
        confirming = false;
        confirmChoice = 0;
        hand.removeAllElements();
        played.removeAllElements();
        for (int i = 0; i < 4; ++i) {
            remaining[i] = 13;
        }
        messageTimer = -1;
    }

    /**
     * Fully resets: seats and turn become -1 and the next deal counts as a first stage.
     */
    public final void begin() {

        dealer = -1;
        leadSeat = -1;
        currentSeat = -1;
        firstStage = true;

        clearRound();
    }

    /**
     * Reads the 13 dealt codes from "PaiList", sorting each into the hand. The dealer from
     * "zhuang" both leads and takes the first turn, and "isFirstStage" equal to 1 turns on the
     * start-card rule. It then switches to play with a fresh countdown.
     */
    protected final void onGameStart(ResponseParser msg) {

        clearRound();

        String codes = msg.getParam("PaiList");
        String[] shuffled = new String[13];
        splitCards(codes, shuffled, 13);

        dealer = Integer.parseInt(msg.getParam("zhuang"));
        leadSeat = dealer;
        currentSeat = dealer;
        firstStage = Integer.parseInt(msg.getParam("isFirstStage")) == 1;

        for (int i = 0; i < 13; ++i) {
            PokerCard next = new PokerCard(shuffled[i]);
            insertSorted(hand, next);
        }


        // Go to play mode
        state = 102;
        countdown = 66;
        repaint();

    }

    /**
     * Outlines, in green, the card at pageIndex * cardsPerRow + cursor, the same index
     * getCursorCard uses; the outline follows the card when it is lifted.
     */
    private final void drawCursor(Graphics g) {
        g.setColor(0, 255, 0);
        PokerCard card = getCursorCard();
        if (card != null) {
            int cardIndex = pageIndex * cardsPerRow + cursor;
            drawCardBox(card, g, cardX(cardIndex), cardY(cardIndex), cardWidth, cardHeight);
        }
    }

    /** Draw whose turn it is and the remaining turn time.
     */
    private final void drawTurnHint(Graphics g) {
        String seatName = "";
        if (countdown > 0) {
            if (currentSeat == mySeat) {
                seatName = "我";
            }
            // Later checks override earlier ones, so the next and previous labels win over the
            // same-parity test.
            if (currentSeat % 2 == mySeat % 2 && currentSeat != mySeat) {
                seatName = "对家";
            }
            if (nextSeat(mySeat) == currentSeat) {
                seatName = "下家";
            }
            if (nextSeat(currentSeat) == mySeat) {
                seatName = "上家";
            }
            g.setColor(250, 0, 0);
            if (currentSeat == mySeat) {
                g.drawString("请出牌(" + seatName + countdown + ")", 1, 1, Graphics.LEFT | Graphics.TOP);
                return;
            }
            g.drawString("等待(" + seatName + countdown + ")", 1, 1, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Selected cards are drawn 5 pixels higher; any failure while looking up or drawing the image
     * only skips this card.
     */
    public final void drawCard(PokerCard card, Graphics g, int x, int y) {
        if(card == null) {
            return;
        }
        try {
            if (card.selected) {
                int lifted = y - 5;
                g.drawImage(cardImage(card), x, lifted, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(cardImage(card), x, y, Graphics.LEFT | Graphics.TOP);
            }
        } catch (Exception e) {
        }
    }

    /** draw a non filled box to encase a card
     */
    public final void drawCardBox(PokerCard card, Graphics g, int x, int y, int wide, int tall) {

        // Two nested rectangles give a 2 pixel outline, raised by 5 like drawCard for selected
        // cards.
        if (card.selected) {
            int lifted = y - 5;
            g.drawRect(x, lifted, wide, tall);
            g.drawRect(x - 1, lifted - 1, wide + 2, tall + 2);
        } else {
            g.drawRect(x, y, wide, tall);
            g.drawRect(x - 1, y - 1, wide + 2, tall + 2);
        }
    }

    /**
     * Looks at no more than the last three entries; for [play, pass, pass, pass] it checks indices
     * 3, 2 and 1 and returns 3.
     */
    final int countPasses() {
        int passes = 0;

        for (int i = played.size() - 1; i >= 0 && i >= played.size() - 3; --i) {
            Trick cg = (Trick) played.elementAt(i);
            if (cg.size() == 0) {
                passes++;
            }
        }
        return passes;
    }

    /// Return the last non-empty played group
    final Trick lastPlayed() {
        int last = played.size();

        if (last == 0) {
            return null;
        }

        for (int i = last - 1; i >= 0; i--) {
            Trick cg = (Trick) played.elementAt(i);
            if (cg.size() <= 0) {
                continue;
            }
            return cg;
        }
        return null;
    }

    /**
     * Rows needed, rounded up: 13 cards at 7 per row give 1 full row plus 6 cards, so 2 rows; an
     * empty hand gives 0.
     */
    public final int pageCount() {
        int pages = hand.size() / cardsPerRow;
        if (hand.size() % cardsPerRow > 0) {
            pages += 1;
        }
        return pages;
    }

    /// Return the number of cards on the current page
    public final int cardsOnPage() {
        int pages = pageCount();

        if (pageIndex < pages - 1) {
            return cardsPerRow;
        } else {
            int tail = hand.size() - (pages - 1) * cardsPerRow;
            return tail;
        }
    }

    /**
     * Maps rank to a sheet column ordered ace, two, three up to king. Rank 14 gives column 0 and
     * rank 15 gives column 1, while other ranks give rank - 1, so rank 3 gives column 2. An ace in
     * suit row 2 is at index 0 + 26 = 26.
     */
    public final synchronized Image cardImage(PokerCard card) {
        // Get the face seq
        int faceSeq = 1;
        if (card.rank == 14) { // A
            faceSeq = 0;
        } else if (card.rank == 15) {// 2
            faceSeq = 1;
        } else {
            faceSeq = card.rank - 1;
        }
        // get suit seq
        int suitRow = card.suit;

        return cardImages[faceSeq + suitRow * 13];
    }

    /**
     * Draws in hand order, so each card covers the right part of the one before it, and lower rows
     * cover the bottom of higher rows.
     */
    private final void drawHand(Graphics g) {
        int total = hand.size();
        try {
            for (int i = 0; i < total; i++) {
                PokerCard card = (PokerCard) hand.elementAt(i);
                if (card == null) {
                    continue;
                }
                int cardX = cardX(i);
                int cardY = cardY(i);

                drawCard(card, g, cardX, cardY);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns null for an empty hand or when row and column point past the last card.
     */
    private final PokerCard getCursorCard() {
        try {
            if (hand.size() == 0) {
                return null;
            }

            int cursorIndex = (pageIndex * cardsPerRow) + cursor;
            if (cursorIndex > hand.size() - 1 || cursorIndex < 0) {
                return null;
            }
            return (PokerCard) hand.elementAt(cursorIndex);
        } catch (Exception e) {
        }

        return null;
    }

    /** Find the selected card by point
     * @param px Pointer x
     * @param py Pointer y
     * @return If the cursor in the clickable region
     */
    final boolean selectCardAt(int px, int py) {

        // All rows are drawn at once, so this row count fixes where each card sits on screen.
        int rowsPerPage = pageCount();

        try {
            for (int i = 0; i < hand.size(); i++) {
                PokerCard card = (PokerCard) hand.elementAt(i);
                if (card == null) {
                    continue;
                }

                int cardX = cardX(i);
                int cardY = cardY(i);
                if (card.selected) {// lifted card
                    cardY -= 5;
                }

                // A card's hit area is only the part not covered by its neighbour: one step wide,
                // or the full card width when it ends a row or the hand.
                int w = cardSpacing;
                // if last card of this row
                // or end of hand
                // then use the full card width
                if ((i + 1) % cardsPerRow == 0 || i == hand.size() - 1) {
                    w = cardWidth;
                }

                // Higher rows are covered below by the next row, so only the bottom row gets the
                // full card height.
                int h = rowSpacing;
                // if last row, use full card height for highlight
                if (rowsPerPage == (i / cardsPerRow) + 1) {
                    h = cardHeight;
                }

                // The first hit moves the cursor to the tapped card and flips its selection, so
                // one tap never toggles two cards.
                if (hitTest(px, py, cardX, cardY, w, h)) {
                    // Where the cursor should be showing
                    pageIndex = (i / cardsPerRow);
                    cursor = i % cardsPerRow;

                    // Toggle the selection
                    card.selected = !card.selected;
                    return true;
                }

            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Dispatches by the message's leading integer; only play messages are handled here.
     */
    public final void onMessage(ResponseParser msg) {
        int msgCode = msg.parseLeadingInt();

        switch (msgCode) {
            case MSG_PLAY:
                onPlayMessage(msg);
                break;
        }
    }

    /**
     * Applies a play reported by the server for seat "idx". Plays by other seats are appended as
     * raw codes and their counts are lowered. The flags then either hand the turn to the next
     * seat, or end the trick or stage after a two second pause.
     */
    private final void onPlayMessage(ResponseParser msg) {

        countdown = -1;

        BaseCanvas.playClip(0);

        // Get play data from the message
        int seatId = Integer.parseInt(msg.getParam("idx"));

        // Display played cards to this seat (not myself, I played them already)
        if (seatId != mySeat) {
            int playCount = Integer.parseInt(msg.getParam("count"));
            
            String cardText = msg.getParam("cards");
            // Holds the raw code strings, not PokerCard objects; they are passed to Trick with the
            // true flag.
            Vector cards = parseCards(cardText, playCount);
            Trick group = new Trick(cards, true);
            played.addElement(group);
            remaining[seatId] -= playCount;
        }

        // A flag counts as set only when its text is exactly "1".
        boolean trackOver = msg.getParam("isTrackEnd").equals("1");

        boolean stageOver = msg.getParam("isStageEnd").equals("1");

        if (!trackOver && !stageOver) {
            // Next seat
            currentSeat = nextSeat(seatId);
            countdown = 66;
            repaint();
            return;
        }

        // Show the finished trick for 2 seconds
        if (trackOver) {
            currentSeat = -1;
            repaint();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ire) {
            }

            leadSeat = Integer.parseInt(msg.getParam("firstsite"));
            currentSeat = leadSeat;
            played.removeAllElements();

            // Ready for play
            countdown = 66;

        }

        // At a stage end every turn marker is cleared, the result message goes to GameStore after
        // the pause, and state -4 ends play mode.
        if (stageOver) {
            // Display last one - precede with a sleep
            currentSeat = -1;
            leadSeat = -1;
            dealer = -1;
            countdown = -1;
            repaint();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ire) {
            }

            played.removeAllElements();
            
            GameStore.saveResult(msg);
            state = -4;
            
        }

        repaint();
    }

    /**
     * Fills the background first. In the status state it draws only the status panel; during play
     * it draws the turn hint, hand, cursor, played groups, counts, play button and dialog, in that
     * order, so the dialog is on top.
     */
    public final void paint(Graphics g) {
        g.setColor(0x29750b);// clear background
        g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        
        if(state == -2) {
            drawStatus(g);
            return;
        }
        
        // draw seat panels
        for (int i = 0; i < playerCount; ++i) {
            drawSeatPanel(g, i);
        }
        
        if (hasMenuButton) {
            g.drawImage(menuImage, menuX, menuY, Graphics.LEFT | Graphics.TOP);
        }
        
        if (state == 102) {
            drawTurnHint(g);

            drawHand(g);

            drawCursor(g);

            drawPlayed(g);

            drawRemainingCounts(g);

            // The play button is hidden while the dialog is open, so the two never overlap.
            if (hasMenuButton &&  currentSeat == mySeat && !confirming) {
                g.drawImage(playImage, (screenWidth - playImageWidth) / 2, playImageY, Graphics.LEFT | Graphics.TOP);
            }
            
            if (confirming) {
                drawConfirmDialog(g);
            }
        }

    }

    /** Display how many cards a seat has remaining
     */
    final void drawRemainingCounts(Graphics g) {

        int total = remaining.length;
        for (int i = 0; i < total; ++i) {
            int count = remaining[i];
            if (i == mySeat) {
                continue;
            }
            if (count > 5) {
                continue;
            }
            g.setColor(255, 0, 0);
            String msg = "剩" + count + "张";
            if (nextSeat(mySeat) == i) {
                // 下
                g.drawString(msg, screenWidth - avatarSheetWidth / 4 - g.getFont().stringWidth(msg), (screenHeight - avatarHeight) / 2 + 5, Graphics.LEFT | Graphics.TOP);
            } else if (nextSeat(i) == mySeat) {
                // 上
                g.drawString(msg, avatarSheetWidth / 4, (screenHeight - avatarHeight) / 2 + 5, Graphics.LEFT | Graphics.TOP);
            } else {
                // 对
                int x = (screenWidth - avatarSheetWidth / 4) / 2 + avatarSheetWidth / 4;
                int y = 0;
                g.drawString(msg, x, y + 5, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Draws the last four entries at most, each beside the seat that played it. A seat comes from
     * its full list index, so with six entries and lead seat 1, entry 5 belongs to seat (1 + 5) %
     * 4 = 2.
     */
    private final void drawPlayed(Graphics g) {
        if(leadSeat < 0) {
            return;
        }
        
        int x = 10;
        int y = 10;
        int start = played.size() -4;
        if(start < 0) {
            start = 0;
        }
        for (int i = start; i < played.size(); ++i) {
            Trick cg = (Trick) played.elementAt(i);
            if (cg == null) {
                continue;
            }
            // Width counts one extra step because drawGroup moves x forward before each card, so
            // the first card sits one step right of x.
            int w = (cg.cards.size() + 1) * cardSpacing;

            int seat = (leadSeat + i) % 4;
            
            if(seat == mySeat) {
                x = (screenWidth - w) / 2;
                // This seat's group sits one row height above the top row of the hand, also clear
                // of the menu on touch layouts.
                y = screenHeight - avatarHeight - (pageCount() + 1) * rowSpacing - 3;
                if(hasMenuButton) {
                    y -= menuHeight;
                }
            }
            
            if (seat % 2 == mySeat % 2 && seat != mySeat) {
                x = (screenWidth - w) / 2;
                y = avatarHeight + 2;
            }

            if (nextSeat(mySeat) == seat) {
                x = screenWidth - w - 5;
                y = screenHeight / 2 - avatarHeight;
            }

            if (nextSeat(seat) == mySeat) {
                x = 2;
                y = (screenHeight - avatarHeight) / 2 + avatarHeight - 5;
            }

            drawGroup(g, cg, x, y);
        }
    }

    /**
     * Draws the pass image for an empty group; otherwise cards go left to right from one step
     * right of x. Two five-card groups with ranks 3,4,5,14,15 and 3,4,5,6,15 are reordered so the
     * cards at the end of the sorted hand are drawn first, as 14,15,3,4,5 and 15,3,4,5,6.
     */
    final void drawGroup(Graphics g, Trick cg, int x, int y) {
        if (cg.size() == 0) {
            g.drawImage(passImage, x, y, Graphics.LEFT | Graphics.TOP);
            return;
        }

        if (cg.size() == 5) {
            if (((PokerCard) cg.cards.elementAt(0)).rank == 3
                    && ((PokerCard) cg.cards.elementAt(1)).rank == 4
                    && ((PokerCard) cg.cards.elementAt(2)).rank == 5
                    && ((PokerCard) cg.cards.elementAt(3)).rank == 14
                    && ((PokerCard) cg.cards.elementAt(4)).rank == 15) {
                for (int i = 3; i < 5; i++) {
                    x += cardSpacing;
                    drawCard((PokerCard) cg.cards.elementAt(i), g, x, y);
                }

                for (int i = 0; i < 3; i++) {
                    x += cardSpacing;
                    drawCard((PokerCard) cg.cards.elementAt(i), g, x, y);
                }

                return;
            } else if (((PokerCard) cg.cards.elementAt(0)).rank == 3
                    && ((PokerCard) cg.cards.elementAt(1)).rank == 4
                    && ((PokerCard) cg.cards.elementAt(2)).rank == 5
                    && ((PokerCard) cg.cards.elementAt(3)).rank == 6
                    && ((PokerCard) cg.cards.elementAt(4)).rank == 15) {
                for (int i = 4; i < 5; i++) {
                    x += cardSpacing;
                    drawCard((PokerCard) cg.cards.elementAt(i), g, x, y);
                }

                for (int i = 0; i < 4; i++) {
                    x += cardSpacing;
                    drawCard((PokerCard) cg.cards.elementAt(i), g, x, y);
                }
                return;
            }
        }
        for (int i = 0; i < cg.size(); i++) {
            x += cardSpacing;
            drawCard((PokerCard) cg.cards.elementAt(i), g, x, y);
        }
    }

    /** Draw the confirm dialog for a pass.
     */
    final void drawConfirmDialog(Graphics g) {

        int cx = (screenWidth - confirmWidth) / 2;
        int cy = (screenHeight - confirmHeight) / 2;

        g.drawImage(confirmImage, cx, cy, Graphics.LEFT | Graphics.TOP);

        g.setColor(255, 0, 0);

        if (confirmChoice == 0) {
            g.drawRect(cx + 6, cy + 20, 38, 16);
            g.drawRect(cx + 6 + 1, cy + 20 + 1, 38 - 2, 16 - 2);
        } else {
            g.drawRect(cx + 54, cy + 20, 38, 16);
            g.drawRect(cx + 54 + 1, cy + 20 + 1, 38 - 2, 16 - 2);
        }
    }

    /**
     * Centres the status text in a panel sized to its width plus 4 pixels, then draws the menu and
     * all seat panels.
     */
    final void drawStatus(Graphics g) {
        int w = g.getFont().stringWidth(statusText) + 4;
        int h = g.getFont().getHeight() + 4;

        int tx = (screenWidth - w) / 2;
        int ty = (screenHeight - h) / 2;

        drawPanel(g, tx, ty, w, h);
        g.setColor(0);

        tx += 2;
        ty += 2;

        g.drawString(statusText, tx, ty, Graphics.LEFT | Graphics.TOP);
        
        if(hasMenuButton) {
            g.drawImage(menuImage, menuX, menuY, Graphics.LEFT | Graphics.TOP);
        }
        
        
        for (int i = 0; i < playerCount; ++i) {
            drawSeatPanel(g, i);
        }
    }

    /**
     * messageTimer drops on every tick in every state, so a message fades even outside play.
     * autoPlay fires only when countdown is exactly 0 on this seat's turn. The sendPlay it calls
     * sets countdown to 66 or -1 and moves the turn, so it does not fire again on the next tick.
     */
    public final void tick() {
        messageTimer -= 1;

        if (state < 0) {
            return;
        }

        if (countdown < 0) {
            return;
        }
        
        if (state == 102) {
            // Play automatically when my turn time has run out
            if (countdown == 0 && currentSeat == mySeat) {
                autoPlay();
            }
            
            repaint();
        }
    }
}
