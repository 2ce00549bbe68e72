/*
 * Runs one client's view of a four-seat Tractor game on a MIDP canvas. It turns server messages
 * into hand, bid, bottom and trick state, draws that state, and turns keys and taps into bids,
 * bottom discards and plays that are queued on the shared connection. Play moves through state 100
 * (bidding), 101 (bottom exchange) and 102 (tricks), and onRoundEnd leaves state at -4. tick acts
 * for this seat when countdown reaches zero. The hands array, rounds (one play per seat in the
 * current trick), bottomCards and the pageIndex/pageOffset cursor are shared by drawing, hit
 * testing and the message handlers. load must run first, because it creates the hands and the card
 * images that every drawing path indexes.
 */
package game.tractor;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cardgame.BaseCanvas;
import cardgame.GameMidlet;
import cardgame.GameSession;
import app.game.GameMenu;
import app.game.ResponseParser;

// Tractor card game screen: drawing, card selection, bidding, bottom-hand
// exchange, multi-seat trick play, scoring and restart screen.
public final class CardTable extends GameSession {
   /**
    * Number of cards in one row ("page") of this seat's hand. loadImages sets it to screenWidth /
    * cardSpacingX, so a 240 px screen with 13 px spacing holds 18 cards per row.
    */
   int cardsPerPage;
   /**
    * Height of one cell of the 13x5 card sheet; it stays 0 until loadImages runs.
    */
   int cardHeight;
   /**
    * Row of the hand that holds the cursor. The cursor's hand index is pageIndex * cardsPerPage +
    * pageOffset.
    */
   public int pageIndex;
   int cardWidth;
   /**
    * Size of one frame of the six-frame bid button sheet, set in loadImages.
    */
   int smallImageHeight;
   int smallImageWidth;
   /**
    * Horizontal step between overlapping cards, and the visible strip of each card that clickCard
    * hit-tests.
    */
   int cardSpacingX;
   /**
    * Vertical step between stacked rows of the hand; rows overlap by cardHeight minus this value.
    */
   int cardSpacingY;
   int bottomMultiplier;
   /**
    * Trick points collected by the non-dealer team (see resolveTrick), later replaced by the
    * server value in onFirstSite and onRoundEnd.
    */
   int score;
   /**
    * Seat that leads the current trick; its play in rounds sets the suit and card count that the
    * others must follow.
    */
   public int leaderSite;
   /**
    * Top y of the bid buttons, half a screen height minus one button height.
    */
   int buttonTop;
   /**
    * Holds the eight bottom cards. After the exchange it holds the dealer's discards, which
    * drawResult and applyBottomMultiplier read.
    */
   Vector bottomCards;
   /**
    * Trump suit index received from the server; the value 4 selects a separate label in
    * drawLevelInfo.
    */
   public int trumpSuit;
   Image playImage;
   int playImageHeight;
   int playImageWidth;
   /**
    * Bid options indexed by suit slot 0-4. Each entry is a code string for a single card, or
    * "code;code" for a pair, and an empty string means no option in that slot.
    */
   String[] pendingCards;
   /**
    * Bid cursor. Values 0 to n-1 pick the n filled pendingCards slots in slot order, and the value
    * n picks the pass button.
    */
   int selectedIndex;
   int buttonY;
   /**
    * Card codes of the standing bid, empty when no one has bid; a ';' in it marks a bid of two
    * cards.
    */
   String bidCards;
   boolean koudi;
   public int pageOffset;
   Image diandiImage;
   int diandiHeight;
   int diandiWidth;
   /**
    * Shared tip timer. showMessage sets it to 10, tick decrements it, and drawSeat shows the tip
    * box only while it is at least 0; setting it to -1 hides the box at once.
    */
   static int tipTimer;
   /**
    * True once this seat has stopped bidding, by passing, by timeout or by having no option left;
    * it disables the bid buttons and the bid cursor.
    */
   boolean finished;
   int bottomPenalty;
   /**
    * Seat that made the standing bid, -1 before any bid.
    */
   int bidderSeat;
   /**
    * True once the bottom exchange is done, which blocks a second confirmBottom or
    * autoSelectBottom.
    */
   boolean bottomDone;
   /**
    * One card Vector per seat, kept ordered by Card.compareBySuit through insertSorted and
    * sortHands.
    */
   public Vector[] hands;
   public static Image[] cardImages;
   /**
    * Play made by each seat in the current trick, or null for a seat that has not played yet.
    */
   public TractorPlay[] rounds;
   /**
    * Level of each team, indexed by seat % 2, so seats 0 and 2 share levels[0].
    */
   public int[] levels;
   int topScore;
   /**
    * Dealer seat, -1 until the first dealer is announced; getLevel and the joker-pair bid options
    * depend on it.
    */
   public int dealerSite;
   private static Image arrowImage;
   public static Image[] smallImages;

   /**
    * Sets per-round defaults; the hands Vectors themselves are created later in load.
    */
   public CardTable() {
      this.hands = new Vector[4];
      this.rounds = new TractorPlay[4];
      this.bottomCards = new Vector();
      this.bottomDone = false;
      this.koudi = false;
      this.topScore = 0;
      this.bottomPenalty = 0;
      this.bottomMultiplier = 0;
      this.score = 0;
      this.dealerSite = -1;
      this.trumpSuit = -1;
      this.leaderSite = -1;
      this.levels = new int[]{2, 2};
      this.pageIndex = 0;
      this.pageOffset = 0;
      this.pendingCards = new String[]{"", "", "", "", ""};
      this.finished = false;
      this.bidderSeat = -1;
      this.bidCards = "";
      this.cardSpacingX = 13;
      this.cardsPerPage = 7;
      // cardHeight is still 0 here, so this gives -2 until loadImages measures the sheet.
      this.cardSpacingY = this.cardHeight - 2;
      resourcePath = "/g/";
   }

   /**
    * Entry point for key events from the canvas; all input except the wait screen goes through
    * handleCommand.
    */
   public final void onKey(int var1, int var2) {
      // Keys are ignored on the waiting screen.
      if(state == -2) {
         return;
      }

      this.handleCommand(var1, var2);
   }

   /**
    * var1 is a key code and var2 a game action. Number keys 1 and 3 select or clear cards, then
    * the action moves the cursor or fires. Both switches run, so one event can do both.
    */
   public final void handleCommand(int var1, int var2) {
      // Any key hides the current tip box.
      tipTimer = -1;
      switch(var1) {
      case Canvas.KEY_NUM1:
         this.handleSelectKey(var1, var2);
         break;
      case Canvas.KEY_NUM3:
         this.handleDeselectKey(var1, var2);
      }

      switch(var2) {
      case Canvas.UP:
         // Moving up wraps from the first row to the last row.
         --this.pageIndex;
         if(this.pageIndex < 0) {
            this.pageIndex = this.getPageCount() - 1;
         }

         // The last row can be shorter, so the column is clamped. With 25 cards and 18 per row,
         // rows hold 18 and 7 cards, and an offset of 10 becomes 6 on the short row.
         if(this.pageOffset > this.getPageSize() - 1) {
            this.pageOffset = this.getPageSize() - 1;
         }

         this.requestRepaint();
         return;
      case Canvas.LEFT:
         this.moveLeft();
         return;
      case Canvas.RIGHT:
         this.moveRight();
         return;
      case Canvas.DOWN:
         // Moving down wraps from the last row back to the first row.
         ++this.pageIndex;
         if(this.pageIndex >= this.getPageCount()) {
            this.pageIndex = 0;
         }

         if(this.pageOffset > this.getPageSize() - 1) {
            this.pageOffset = this.getPageSize() - 1;
         }

         this.requestRepaint();
         return;
      case Canvas.FIRE:
         this.onSoftKey();
         return;
      }

   }

   /**
    * Taps are tested in priority order: the menu button, then the bid buttons in state 100, then
    * the bottom button and cards in state 101 (dealer only), then cards and the play button in
    * state 102.
    */
   public final void onPointer(int var1, int var2) {
      tipTimer = -1;
      if(hitTest(var1, var2, menuX, menuY, menuWidth, menuHeight)) {
         GameMenu.getInstance().reset();
         GameMidlet.refresh();
      } else {
         boolean var3;
         int var4;
         int var5;
         // During bidding only the bid buttons react; a tap elsewhere returns without doing
         // anything.
         if(state == 100) {
            if(this.finished) {
               return;
            }

            var3 = false;
            var4 = 0;

            for(var5 = 0; var5 < 5; ++var5) {
               if(!this.pendingCards[var5].equals("")) {
                  var3 = true;
                  ++var4;
               }
            }

            if(!var3) {
               return;
            }

            // Uses the same layout as drawBidButtons: n filled slots plus a pass button, centred.
            // Example: 2 options, 20 px buttons and a 240 px screen give buttons at x = 90, 110
            // and 130, with the last one being pass.
            var5 = (BaseCanvas.screenWidth - (var4 + 1) * this.smallImageWidth) / 2;

            for(int var6 = 0; var6 < var4 + 1; ++var6) {
               if(hitTest(var1, var2, var5, this.buttonTop, this.smallImageWidth, this.smallImageHeight)) {
                  // A tap moves the bid cursor to the tapped button and submits it at once, so the
                  // last button passes.
                  this.selectedIndex = var6;
                  this.submitBid();
                  return;
               }

               var5 += this.smallImageWidth;
            }

            return;
         } else if(state == 101 && this.dealerSite == mySeat) {
            if(hitTest(var1, var2, (BaseCanvas.screenWidth - this.diandiWidth) / 2, this.buttonY, this.diandiWidth, this.diandiHeight)) {
               this.confirmBottom();
               return;
            }

            if(this.clickCard(var1, var2)) {
               this.requestRepaint();
               return;
            }
         }

         if(state == 102) {
            // Cards are tested before the play button, so a tap on a card that overlaps the button
            // toggles the card instead of playing.
            if(this.clickCard(var1, var2)) {
               this.requestRepaint();
               return;
            }

            if(currentSeat == mySeat && hitTest(var1, var2, (BaseCanvas.screenWidth - this.playImageWidth) / 2, this.buttonY, this.playImageWidth, this.playImageHeight)) {
               this.playSelected();
               return;
            }
         }
      }

   }

   /**
    * Starts a round. The PaiList message holds 108 card codes: codes 0-24 go to seat 0, 25-49 to
    * seat 1 and so on, and the last 8 become the bottom. Each card is inserted so that every hand
    * stays sorted.
    */
   protected final void onGameStart(ResponseParser var1) {
      this.resetRound();
      String var2 = var1.getParam("PaiList");
      String[] var3 = new String[108];
      splitCards(var2, var3, 108);

      int var4;
      int var5;
      Card var6;
      for(var4 = 0; var4 < 4; ++var4) {
         for(var5 = var4 * 25; var5 < (var4 + 1) * 25; ++var5) {
            var6 = new Card(var3[var5], this);
            this.insertSorted(this.hands[var4], var6);
         }
      }

      for(var4 = 100; var4 < 108; ++var4) {
         this.bottomCards.addElement(new Card(var3[var4], this));
      }

      // Bid options are computed from the new hand. If there are none, this seat finishes bidding
      // at once and tells the server it is ready.
      this.refreshPending();
      if(!this.finished) {
         boolean var7 = true;

         for(var5 = 0; var5 < 5; ++var5) {
            if(!this.pendingCards[var5].equals("")) {
               var7 = false;
               break;
            }
         }

         if(var7) {
            this.finished = true;
            this.refreshPending();
            this.sendReady();
         }
      }

      // Bidding runs for 40 countdown ticks; tick ends it for this seat when countdown reaches 0.
      state = 100;
      countdown = 40;
      this.requestRepaint();
   }

   /**
    * Cuts the image sheets into cached images and derives every layout size from them, so it must
    * run before any drawing or hit testing.
    */
   private final synchronized void loadImages() {
      Image var1 = null;

      try {
         var1 = Image.createImage(resourcePath + "cards2.png");
      } catch (IOException var6) {
         var6.printStackTrace();
      }

      // The card sheet is 13 columns by 5 rows; the cell size is the card size.
      this.cardHeight = var1.getHeight() / 5;
      this.cardWidth = var1.getWidth() / 13;
      // Narrow cards get a spacing of 4/5 of their width, so a 10 px card gets 8 px; wider cards
      // keep the default 13.
      if(this.cardWidth < 13) {
         this.cardSpacingX = this.cardWidth - this.cardWidth / 5;
      }

      // Rows overlap by a tenth of a card, so 30 px cards give a 27 px row step.
      this.cardSpacingY = this.cardHeight - this.cardHeight / 10;
      this.cardsPerPage = BaseCanvas.screenWidth / this.cardSpacingX;

      int var2;
      Image var4;
      // Cut the 13x5 sheet into single card images.
      for(var2 = 0; var2 < 54; ++var2) {
         var4 = Image.createImage(this.cardWidth, this.cardHeight);
         // Card index i is taken from column i % 13 and row i / 13, so indices 52 and 53 are the
         // first two cells of the fifth row; getCardImage relies on this numbering.
         var4.getGraphics().drawImage(var1, -1 * (var2 % 13) * this.cardWidth, -1 * (var2 / 13) * this.cardHeight, 20);
         cardImages[var2] = var4;
      }

      Image var5 = null;

      try {
         arrowImage = Image.createImage(resourcePath + "arrow.png");
      } catch (Exception var11) {
         ;
      }

      try {
         var5 = Image.createImage(resourcePath + "LiangCards108_20.png");
      } catch (IOException var7) {
         ;
      }

      this.smallImageHeight = var5.getHeight();
      // The small sheet has 6 frames. Frames 0-4 match the bid slots, and frame 5 is the pass
      // button that drawBidButtons draws last.
      this.smallImageWidth = var5.getWidth() / 6;
      // The bid, bottom and play buttons all share this y position.
      this.buttonTop = BaseCanvas.screenHeight / 2 - this.smallImageHeight;
      this.buttonY = this.buttonTop;

      for(var2 = 0; var2 < 6; ++var2) {
         var4 = Image.createImage(this.smallImageWidth, this.smallImageHeight);
         var4.getGraphics().drawImage(var5, -1 * var2 * this.smallImageWidth, 0, 20);
         smallImages[var2] = var4;
      }

      // The play button image exists only with a menu button; paint draws it only under the same
      // condition.
      if(hasMenuButton) {
         try {
            this.playImage = Image.createImage(resourcePath + "play.png");
            this.playImageHeight = this.playImage.getHeight();
            this.playImageWidth = this.playImage.getWidth();
         } catch (Exception var10) {
            ;
         }
      }

      try {
         this.diandiImage = Image.createImage(resourcePath + "diandi.png");
         this.diandiHeight = this.diandiImage.getHeight();
         this.diandiWidth = this.diandiImage.getWidth();
      } catch (Exception var9) {
         ;
      }
   }

   /**
    * Draws in layers: the background, the seats, the menu and the standing bid, then the layers
    * for the current state. The hand is drawn before the cursor so that the cursor frame sits on
    * top.
    */
   public final void paint(Graphics var1) {
      var1.setColor(2716939);
      var1.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
      if(state == -2) {
         this.drawWaiting(var1);
      } else {
         for(int var2 = 0; var2 < playerCount; ++var2) {
            this.drawSeat(var1, var2);
         }

         if(hasMenuButton) {
            var1.drawImage(menuImage, menuX, menuY, 20);
         }

         this.drawStandingBid(var1);
         if(state == 100) {
            this.drawHand(var1);
            this.drawBidButtons(var1);
            this.drawLightHint(var1);
         } else {
            if(state == 101) {
               this.drawHand(var1);
               this.drawLevelInfo(var1);
               this.drawBottomCountdown(var1);
               // Non-dealers only see a wait hint during the exchange; the dealer gets the hint,
               // the cursor and the bottom button.
               if(this.dealerSite != mySeat) {
                  this.drawWaitHint(var1);
               } else {
                  this.drawBottomHint(var1);
                  this.drawCursor(var1);
                  if(hasMenuButton && this.dealerSite == mySeat) {
                     var1.drawImage(this.diandiImage, (BaseCanvas.screenWidth - this.diandiWidth) / 2, this.buttonY, 20);
                  }
               }
            }

            if(state == 102) {
               this.drawStatus(var1);
               this.drawHand(var1);
               this.drawCursor(var1);
               this.drawPlayedSeats(var1);
               this.drawScoreLabel(var1);
               if(hasMenuButton && currentSeat == mySeat) {
                  var1.drawImage(this.playImage, (BaseCanvas.screenWidth - this.playImageWidth) / 2, this.buttonY, 20);
               }
            }

         }
      }
   }

   /**
    * Level of the dealer's team, or 2 before any dealer exists. With dealer seat 3 it reads
    * levels[1].
    */
   public final int getLevel() {
      return this.dealerSite == -1?2:this.levels[this.dealerSite % 2];
   }

   /**
    * Returns a relative label for a seat. The checks run in order and later matches replace
    * earlier ones, so the own-seat test wins. With four seats each seat gets exactly one label.
    */
   private String seatLabel(int var1) {
      String var2 = "";
      if(var1 % 2 == mySeat % 2 && var1 != mySeat) {
         var2 = "\u5bf9";
      }

      if(nextSeat(mySeat) == var1) {
         var2 = "\u4e0b";
      }

      if(nextSeat(var1) == mySeat) {
         var2 = "\u4e0a";
      }

      if(var1 == mySeat) {
         var2 = "\u672c";
      }

      return var2;
   }

   private void drawLightHint(Graphics var1) {
      if(countdown > 0) {
         var1.setColor(200, 0, 100);
         // The shown number is two less than countdown, so the display reaches 0 while two ticks
         // remain.
         var1.drawString("\u4eae\u724c" + String.valueOf(countdown - 2), 10, 10, 20);
      }

   }

   /**
    * True if the hand holds exactly two small jokers or exactly two big jokers.
    */
   private boolean hasJokerPair(Vector var1) {
      return this.hasSmallJokerPair(var1) || this.hasBigJokerPair(var1);
   }

   private boolean hasSmallJokerPair(Vector var1) {
      int var2 = 0;

      // The count must be exactly 2; any other count gives false.
      for(int var3 = 0; var3 < var1.size(); ++var3) {
         Card var4 = (Card)var1.elementAt(var3);
         if(var4.smallJoker) {
            ++var2;
         }
      }

      if(var2 == 2) {
         return true;
      } else {
         return false;
      }
   }

   private boolean hasBigJokerPair(Vector var1) {
      int var2 = 0;

      for(int var3 = 0; var3 < var1.size(); ++var3) {
         Card var4 = (Card)var1.elementAt(var3);
         if(var4.bigJoker) {
            ++var2;
         }
      }

      if(var2 == 2) {
         return true;
      } else {
         return false;
      }
   }

   private void drawScoreLabel(Graphics var1) {
      var1.setColor(0, 0, 0);
      // The label depends on whether this seat is on the dealer's team (same seat parity as
      // dealerSite).
      if(this.dealerSite % 2 == mySeat % 2) {
         var1.drawString("\u4e22\u5206\uff1a" + String.valueOf(this.score), 10, 10, 20);
      } else {
         var1.drawString("\u68c0\u5206\uff1a" + String.valueOf(this.score), 10, 10, 20);
      }

   }

   /**
    * Draws statusText in a panel centred on the screen, with 2 px padding on each side, then draws
    * the menu and the seats.
    */
   final void drawWaiting(Graphics var1) {
      int var2 = var1.getFont().stringWidth(statusText) + 4;
      int var3 = var1.getFont().getHeight() + 4;
      int var4 = (BaseCanvas.screenWidth - var2) / 2;
      int var5 = (BaseCanvas.screenHeight - var3) / 2;
      drawPanel(var1, var4, var5, var2, var3);
      var1.setColor(0);
      var1.drawString(statusText, var4 + 2, var5 + 2, 20);
      if(hasMenuButton) {
         var1.drawImage(menuImage, menuX, menuY, 20);
      }

      for(int var6 = 0; var6 < playerCount; ++var6) {
         this.drawSeat(var1, var6);
      }

   }

   private void drawBottomCountdown(Graphics var1) {
      if(countdown > 0) {
         var1.setColor(250, 0, 0);
         var1.drawString("\u57ab\u5e95\u5269\u4f59\uff1a" + String.valueOf(countdown - 2), 10, 50, 20);
      }

   }

   private void drawBottomHint(Graphics var1) {
      var1.setColor(250, 0, 0);
      var1.drawString("\u4f60\u662f\u5e84\u5bb6\uff0c\u8bf7\u57ab\u5e95\u724c...", 10, 10, 20);
   }

   private void drawWaitHint(Graphics var1) {
      var1.setColor(250, 0, 0);
      var1.drawString("\u8bf7\u7b49\u5f85\u5e84\u5bb6\u6536\u5e95...", 10, 10, 20);
   }

   private void drawLevelInfo(Graphics var1) {
      String var2 = "";
      // Runs only in state 101, after onDealerChosen has set trumpSuit. Suit 4 gets its own label,
      // and other suits take their name from Card.SUIT_NAMES.
      if(this.trumpSuit == 4) {
         var2 = "\u7ea7:" + String.valueOf(this.getLevel()) + " \u65e0\u4e3b";
      } else {
         var2 = "\u7ea7:" + String.valueOf(this.getLevel()) + " " + Card.SUIT_NAMES[this.trumpSuit] + "\u4e3b";
      }

      var1.setColor(250, 0, 0);
      var1.drawString(var2, 10, 30, 20);
   }

   /**
    * Shows whose turn it is while countdown runs. Your own turn shows countdown - 2, while another
    * seat's turn shows the raw countdown.
    */
   private void drawStatus(Graphics var1) {
      String var2 = "";
      if(countdown > 0) {
         if(currentSeat == mySeat) {
            var2 = "\u6211";
         }

         if(currentSeat % 2 == mySeat % 2 && currentSeat != mySeat) {
            var2 = "\u5bf9\u5bb6";
         }

         if(nextSeat(mySeat) == currentSeat) {
            var2 = "\u4e0b\u5bb6";
         }

         if(nextSeat(currentSeat) == mySeat) {
            var2 = "\u4e0a\u5bb6";
         }

         var1.setColor(250, 0, 0);
         if(currentSeat == mySeat) {
            var1.drawString("\u8bf7\u51fa\u724c(" + var2 + String.valueOf(countdown - 2) + ")", 1, 1, 20);
         } else {
            var1.drawString("\u7b49\u5f85(" + var2 + String.valueOf(countdown) + ")", 1, 1, 20);
         }
      }

   }

   /**
    * The fire key has one meaning per state: submit the bid, confirm the bottom (dealer only) or
    * play the selected cards.
    */
   final void onSoftKey() {
      if(state == 100) {
         this.submitBid();
      } else if(state == 101 && this.dealerSite == mySeat) {
         this.confirmBottom();
      } else if(state == 102) {
         this.playSelected();
      }
   }

   /**
    * In bidding the cursor wraps from the first button to the last one, the pass button. With two
    * options, left from 0 goes to 2. Otherwise the hand cursor wraps within the current row.
    */
   final void moveLeft() {
      if(state == 100) {
         if(this.finished) {
            return;
         }

         --this.selectedIndex;
         if(this.selectedIndex < 0) {
            int var1 = 0;

            for(int var4 = 0; var4 < 5; ++var4) {
               if(!this.pendingCards[var4].equals("")) {
                  ++var1;
               }
            }

            this.selectedIndex = var1;
         }
      } else {
         --this.pageOffset;
         if(this.pageOffset < 0) {
            this.pageOffset = this.getPageSize() - 1;
         }
      }

      this.requestRepaint();
   }

   final void moveRight() {
      if(state == 100) {
         if(this.finished) {
            return;
         }

         // There is one button per filled slot plus the pass button, so with two options the
         // cursor cycles 0, 1, 2 and back to 0.
         ++this.selectedIndex;
         int var1 = 0;

         for(int var3 = 0; var3 < 5; ++var3) {
            if(!this.pendingCards[var3].equals("")) {
               ++var1;
            }
         }

         ++var1;
         if(this.selectedIndex >= var1) {
            this.selectedIndex = 0;
         }
      } else {
         ++this.pageOffset;
         if(this.pageOffset >= this.getPageSize()) {
            this.pageOffset = 0;
         }
      }

      this.requestRepaint();
   }

   /**
    * Selecting cards is allowed only for the dealer during the exchange and for every seat during
    * tricks.
    */
   private void handleSelectKey(int var1, int var2) {
      if(state == 101 && this.dealerSite == mySeat || state == 102) {
         this.toggleSelected();
      }

   }

   private void handleDeselectKey(int var1, int var2) {
      if(state == 101 && this.dealerSite == mySeat || state == 102) {
         this.deselectAll();
      }

   }

   /**
    * Flips the selection of the card under the cursor; an empty or out-of-range cursor does
    * nothing.
    */
   private void toggleSelected() {
      Card var1 = this.currentCard();
      if(var1 == null) {
         ;
      } else {
         if(var1.selected) {
            var1.selected = false;
         } else {
            var1.selected = true;
         }

         this.requestRepaint();
      }
   }

   /**
    * Clears every selection in this seat's hand, stopping at the first null entry.
    */
   private void deselectAll() {
      if(mySeat >= 0) {
         for(int var1 = 0; var1 < this.hands[mySeat].size(); ++var1) {
            Card var2 = (Card)this.hands[mySeat].elementAt(var1);
            if(var2 == null) {
               return;
            }

            var2.selected = false;
         }

         this.requestRepaint();
      }
   }

   /**
    * Checks the selection in order: it must be this seat's turn, at least one card must be
    * selected, and the count must match the lead. Then the lead-suit or follow rules apply. Each
    * failure shows a tip and returns; only a selection that passes every check is sent through
    * submitPlay.
    */
   private void playSelected() {
      if(currentSeat != mySeat) {
         this.showMessage(mySeat, 2, "\u8fd8\u6ca1\u8f6e\u5230\u6211", "\u51fa\u724c\uff01", null);
      } else {
         int var4 = this.countSelected();
         if(var4 == 0) {
            this.showMessage(mySeat, 1, "\u4f60\u8fd8\u6ca1\u6709\u9009\u724c", null, null);
         } else if(this.leaderSite != mySeat && this.rounds[this.leaderSite].size() != var4) {
            this.showMessage(mySeat, 2, "\u51fa\u724c\u5f20\u6570\u9519\u8bef", "\u9700\u8981\u51fa" + this.rounds[this.leaderSite].size() + "\u5f20", null);
         } else {
            Vector var3 = this.getSelectedCards();
            TractorPlay var5 = new TractorPlay(var3, false, this);
            if(this.leaderSite == mySeat) {
               // A lead must consist of cards of one play suit.
               if(!var5.isSameSuit()) {
                  this.showMessage(mySeat, 3, "\u8bf7\u91cd\u9009\u724c!", "\u4f60\u9009\u7684\u4e0d\u662f\u540c", "\u4e00\u79cd\u82b1\u8272\u724c");
                  return;
               }

               // A lead that is more than one group stands only if no other hand can beat it.
               // Otherwise findCounterPlay replaces it with a smaller play.
               if(!var5.isSingleGroup() && !this.allOthersFollow(var5)) {
                  var5 = this.findCounterPlay(var5);
               }
            } else {
               int var6 = this.rounds[this.leaderSite].getPlaySuit();
               // var7 holds this seat's cards in the lead's play suit, and var9 counts how many of
               // the selected cards are in that suit.
               Vector var7 = this.filterBySuit(var6, this.hands[mySeat]);
               TractorPlay var8 = new TractorPlay(var7, false, this);
               int var9 = this.filterBySuit(var6, var5.cards).size();
               String var10 = this.rounds[this.leaderSite].getPlaySuit() == 4?"\u4e3b\u724c":Card.SUIT_NAMES[var6];
               // Following suit is forced. If the lead was two cards, you select one lead-suit
               // card and one other card, and you hold three lead-suit cards, then 1 < 2 and 3 >
               // 1, so the play is refused.
               if(var9 < this.rounds[this.leaderSite].size() && var7.size() > var9) {
                  var7.removeAllElements();
                  this.showMessage(mySeat, 1, "\u4f60\u6709" + var10 + "\u5fc5\u987b\u8ddf" + var10, null, null);
                  return;
               }

               // If the lead has groups and your hand has more groups in that suit than your
               // selection, a same-suit selection with fewer groups than the lead is refused.
               if(this.rounds[this.leaderSite].groups.size() > 0 && var5.groups.size() < this.rounds[this.leaderSite].groups.size() && var5.groups.size() < var8.groups.size() && var5.isSameSuit()) {
                  var7.removeAllElements();
                  this.showMessage(mySeat, 2, "\u4f60\u6709" + var10 + "\u8fde\u5bf9", "\u5fc5\u987b\u5148\u8ddf\u8fde\u5bf9", null);
                  return;
               }

               // The same rule applies to pairs: a same-suit selection with fewer pairs than both
               // the lead and your hand's suit cards is refused.
               if(var5.pairCount < this.rounds[this.leaderSite].pairCount && var5.pairCount < var8.pairCount && var5.isSameSuit()) {
                  this.showMessage(mySeat, 2, "\u4f60\u6709" + var10 + "\u5bf9", "\u5fc5\u987b\u5148\u8ddf\u5bf9", null);
                  return;
               }
            }

            this.submitPlay(var5);
         }
      }
   }

   /**
    * Draws the first card of the standing bid next to the bidder's avatar, using the same seat
    * positions as drawSeat.
    */
   private void drawStandingBid(Graphics var1) {
      if(!this.bidCards.equals("")) {
         Card var3;
         if(this.bidCards.indexOf(";") > -1) {
            var3 = new Card(this.bidCards.substring(0, this.bidCards.indexOf(";")), this);
         } else {
            var3 = new Card(this.bidCards, this);
         }

         int var4 = 0;
         int var5 = 0;
         if(this.bidderSeat == mySeat) {
            var4 = (BaseCanvas.screenWidth - avatarSheetWidth / 4) / 2 + avatarSheetWidth / 4;
            var5 = BaseCanvas.screenHeight - avatarHeight + 5;
            if(state == 102 || state == 101 || state == 100) {
               // Your own bid is lifted above the stacked hand rows, and above the menu bar if
               // there is one.
               var5 -= this.cardSpacingY * this.getPageCount();
            }

            if(hasMenuButton) {
               var5 -= menuHeight;
            }
         } else if(this.bidderSeat % 2 == mySeat % 2 && this.bidderSeat != mySeat) {
            var4 = (BaseCanvas.screenWidth - avatarSheetWidth / 4) / 2 + avatarSheetWidth / 4;
            var5 = 5;
         } else if(nextSeat(this.bidderSeat) == mySeat) {
            var4 = avatarSheetWidth / 4;
            var5 = (BaseCanvas.screenHeight - avatarHeight) / 2 + 5;
         }

         // This is a separate test, not an else-if, so it overrides any earlier branch when the
         // bidder sits next after this seat.
         if(nextSeat(mySeat) == this.bidderSeat) {
            var4 = BaseCanvas.screenWidth - avatarSheetWidth / 4 - this.cardSpacingX;
            var5 = (BaseCanvas.screenHeight - avatarHeight) / 2 + 5;
         }

         this.drawCard(var3, var1, var4, var5);
      }
   }

   /**
    * Lays out the n filled slots plus the pass button, centred in one row. Each button uses the
    * frame of its own suit slot, so a button's image always matches its slot and does not depend
    * on its position.
    */
   private void drawBidButtons(Graphics var1) {
      if(!this.finished) {
         boolean var2 = false;
         int var3 = 0;

         for(int var4 = 0; var4 < 5; ++var4) {
            if(!this.pendingCards[var4].equals("")) {
               var2 = true;
               ++var3;
            }
         }

         if(var2) {
            int var5 = (BaseCanvas.screenWidth - (var3 + 1) * this.smallImageWidth) / 2;
            int var6 = var5;

            int var9;
            for(var9 = 0; var9 < 5; ++var9) {
               if(!this.pendingCards[var9].equals("")) {
                  var1.drawImage(smallImages[var9], var5, this.buttonTop, 20);
                  var5 += this.smallImageWidth;
               }
            }

            var1.drawImage(smallImages[5], var5, this.buttonTop, 20);
            // Anchor 33 is HCENTER|BOTTOM, so the arrow tip sits just above the middle of the
            // selected button.
            var9 = var6 + this.selectedIndex * this.smallImageWidth + this.smallImageWidth / 2;
            var1.drawImage(arrowImage, var9, this.buttonTop - 1, 33);
         }
      }
   }

   /**
    * Selected cards are drawn 5 px higher, which is the same offset that clickCard and
    * drawCardFrame use; drawing errors are swallowed.
    */
   public final void drawCard(Card var1, Graphics var2, int var3, int var4) {
      if(var1 == null) {
         ;
      } else {
         try {
            if(var1.selected) {
               var2.drawImage(this.getCardImage(var1), var3, var4 - 5, 20);
            } else {
               var2.drawImage(this.getCardImage(var1), var3, var4, 20);
            }
         } catch (Exception var6) {
            ;
         }

      }
   }

   /**
    * Maps a card to its sheet cell. Suit 4 with rank 0 or 1 uses cells 52 and 53. Other cards use
    * suit * 13 + column, where rank 14 is column 0 and rank r is column r - 1, so suit 2 rank 5
    * gives 30.
    */
   public final synchronized Image getCardImage(Card var1) {
      if(var1.suit == 4 && var1.rank == 0) {
         return cardImages[52];
      } else if(var1.suit == 4 && var1.rank == 1) {
         return cardImages[53];
      } else {
         int var2 = var1.rank == 14?0:var1.rank - 1;
         int var3 = var1.suit * 13 + var2;
         return cardImages[var3];
      }
   }

   /**
    * Finds the tapped card in this seat's hand, toggles its selection and moves the cursor to it.
    * It returns true on a hit and false on a miss or on any exception.
    */
   final boolean clickCard(int var1, int var2) {
      if(mySeat < 0) {
         return false;
      } else {
         int var3 = this.getPageCount();

         try {
            for(int var4 = 0; var4 < this.hands[mySeat].size(); ++var4) {
               Card var5 = (Card)this.hands[mySeat].elementAt(var4);
               if(var5 != null) {
                  int var6 = this.cardX(var4);
                  int var7 = this.cardY(var4);
                  if(var5.selected) {
                     var7 -= 5;
                  }

                  // Overlapped cards are only hit on their visible strip; the last card of a row is hit in full.
                  int var9 = this.cardSpacingX;
                  // The last card of a row and the last card of the hand are hit across their full
                  // width.
                  if((var4 + 1) % this.cardsPerPage == 0 || var4 == this.hands[mySeat].size() - 1) {
                     var9 = this.cardWidth;
                  }

                  int var10 = this.cardSpacingY;
                  // Only the last row is drawn lowest and fully uncovered, so only its cards are
                  // hit across their full height.
                  if(var3 == var4 / this.cardsPerPage + 1) {
                     var10 = this.cardHeight;
                  }

                  if(hitTest(var1, var2, var6, var7, var9, var10)) {
                     // With 18 cards per row, a tap on card 20 moves the cursor to row 1, column
                     // 2.
                     this.pageIndex = var4 / this.cardsPerPage;
                     this.pageOffset = var4 % this.cardsPerPage;
                     var5.selected = !var5.selected;
                     return true;
                  }
               }
            }

            return false;
         } catch (Exception var11) {
            ;
         }

         return false;
      }
   }

   private int countSelected() {
      if(mySeat < 0) {
         return 0;
      } else {
         int var1 = 0;

         for(int var2 = 0; var2 < this.hands[mySeat].size(); ++var2) {
            Card var3 = (Card)this.hands[mySeat].elementAt(var2);
            if(var3.selected) {
               ++var1;
            }
         }

         return var1;
      }
   }

   /**
    * Returns a new Vector with the cards whose getPlaySuit equals var1, keeping their order; the
    * source is left unchanged.
    */
   public final Vector filterBySuit(int var1, Vector var2) {
      Vector var3 = new Vector();

      for(int var4 = 0; var4 < var2.size(); ++var4) {
         Card var5 = (Card)var2.elementAt(var4);
         if(var5.getPlaySuit() == var1) {
            var3.addElement(var5);
         }
      }

      return var3;
   }

   public final Vector getSelectedCards() {
      Vector var1 = new Vector();
      if(mySeat < 0) {
         return var1;
      } else {
         for(int var2 = 0; var2 < this.hands[mySeat].size(); ++var2) {
            Card var3 = (Card)this.hands[mySeat].elementAt(var2);
            if(var3.selected) {
               var1.addElement(var3);
            }
         }

         return var1;
      }
   }

   /**
    * Selection sort of all four hands by Card.compareBySuit; any exception stops sorting silently.
    */
   public final void sortHands() {
      try {
         for(int var1 = 0; var1 < 4; ++var1) {
            for(int var2 = 0; var2 < this.hands[var1].size() - 1; ++var2) {
               int var3 = var2;

               for(int var4 = var2 + 1; var4 < this.hands[var1].size(); ++var4) {
                  if(((Card)this.hands[var1].elementAt(var3)).compareBySuit((Card)this.hands[var1].elementAt(var4)) > 0) {
                     var3 = var4;
                  }
               }

               if(var3 != var2) {
                  Card var5 = (Card)this.hands[var1].elementAt(var2);
                  Card var6 = (Card)this.hands[var1].elementAt(var3);
                  this.hands[var1].setElementAt(var6, var2);
                  this.hands[var1].setElementAt(var5, var3);
               }
            }
         }
      } catch (Exception var7) {
         ;
      }

   }

   /**
    * True only if none of the three other hands can beat the given lead.
    */
   private boolean allOthersFollow(TractorPlay var1) {
      for(int var2 = 1; var2 < 4; ++var2) {
         if((mySeat + var2) % 4 != mySeat && !this.cannotBeBeaten(var1, this.hands[(mySeat + var2) % 4])) {
            return false;
         }
      }

      return true;
   }

   /**
    * If some other hand can beat the lead, this builds a smaller play based on the lead's first
    * card. That play is a single if the card is the lead's first single, the card twice if it is
    * the first pair, or else the lead's first group with each card doubled. If no hand can beat
    * the lead, the lead is returned unchanged.
    */
   private TractorPlay findCounterPlay(TractorPlay var1) {
      TractorPlay var2 = null;

      for(int var3 = 1; var3 < 4; ++var3) {
         if(!this.cannotBeBeaten(var1, this.hands[(mySeat + var3) % 4])) {
            Card var4 = (Card)var1.cards.elementAt(0);
            if(var4.equals(var1.getFirstSingle())) {
               Vector var7 = new Vector();
               var7.addElement(var4);
               var2 = new TractorPlay(var7, false, this);
            } else if(var4.equals(var1.getFirstPair())) {
               Vector var8 = new Vector();
               var8.addElement(var4);
               var8.addElement(var4);
               var2 = new TractorPlay(var8, false, this);
            } else {
               CardGroup var6;
               if((var6 = var1.findGroup()) != null) {
                  Vector var9 = new Vector();

                  for(int var10 = 0; var10 < var6.size(); ++var10) {
                     var9.addElement(var6.cards.elementAt(var10));
                     var9.addElement(var6.cards.elementAt(var10));
                  }

                  return new TractorPlay(var9, false, this);
               }
            }

            return var2;
         }
      }

      return var1;
   }

   /**
    * Returns true when the hand has no card of the lead's play suit. It also returns true when
    * those cards beat none of the lead's first single, first pair or groups.
    */
   public final boolean cannotBeBeaten(TractorPlay var1, Vector var2) {
      Vector var3 = this.filterBySuit(var1.getPlaySuit(), var2);
      if(var3.size() == 0) {
         return true;
      } else {
         TractorPlay var4 = new TractorPlay(var3, false, this);
         if(var4.beats(var1.getFirstSingle())) {
            return false;
         } else if(var4.beatsLastPair(var1.getFirstPair())) {
            return false;
         } else {
            for(int var5 = 0; var5 < var1.groups.size(); ++var5) {
               if(var4.beatsGroup((CardGroup)var1.groups.elementAt(var5))) {
                  return false;
               }
            }

            return true;
         }
      }
   }

   /**
    * Removes one matching element from var1 for each entry in var2, so a pair listed twice removes
    * two copies.
    */
   public final void removeCards(Vector var1, Vector var2) {
      for(int var3 = 0; var3 < var2.size(); ++var3) {
         var1.removeElement(var2.elementAt(var3));
      }

   }

   /**
    * Plays automatically for this seat when its timer runs out. Selections are cleared first, and
    * the built play goes through submitVector like a manual play.
    */
   public final void autoPlay() {
      if(currentSeat == mySeat && mySeat >= 0) {
         for(int var1 = 0; var1 < this.hands[mySeat].size(); ++var1) {
            Card var2 = (Card)this.hands[mySeat].elementAt(var1);
            var2.selected = false;
         }

         if(mySeat == this.leaderSite) {
            Vector var11 = new Vector();
            if(this.hands[mySeat].size() <= 0) {
               return;
            }

            // A lead takes the suit of the hand's first card in sorted order. It prefers a last
            // single of rank 14, then the first group doubled, then a pair, then a single. For a
            // trump lead it takes the first pair or single, otherwise the last.
            Card var3 = (Card)this.hands[mySeat].elementAt(0);
            Vector var0 = this.filterBySuit(var3.getPlaySuit(), this.hands[mySeat]);
            TractorPlay var1 = new TractorPlay(var0, false, this);
            Card var2;
            if(var1.singles.size() > 0 && (var2 = (Card)var1.singles.lastElement()).rank == 14) {
               var11.addElement(var2);
               this.submitVector(var11);
            } else if(var1.groups.size() > 0) {
               CardGroup var5 = (CardGroup)var1.groups.firstElement();
               this.submitVector(var5.doubleCards());
            } else {
               Card var4;
               if(var1.pairs.size() > 0) {
                  if(var3.isTrump()) {
                     var4 = (Card)var1.pairs.firstElement();
                  } else {
                     var4 = (Card)var1.pairs.lastElement();
                  }

                  var11.addElement(var4);
                  var11.addElement(var4);
                  this.submitVector(var11);
               } else if(var1.singles.size() > 0) {
                  if(var3.isTrump()) {
                     var4 = (Card)var1.singles.firstElement();
                  } else {
                     var4 = (Card)var1.singles.lastElement();
                  }

                  var11.addElement(var4);
                  this.submitVector(var11);
               }
            }
         } else {
            TractorPlay var16 = this.rounds[this.leaderSite];
            int var20 = var16.getPlaySuit();
            Vector var10 = this.filterBySuit(var20, this.hands[mySeat]);
            TractorPlay var3 = new TractorPlay(var10, false, this);
            // A follower fills up to the lead's size, var17. For a group lead it takes groups
            // first, each card twice, then pairs, then singles, then off-suit cards; insertSorted
            // keeps the result ordered.
            int var17 = var16.size();
            Vector var25 = new Vector();
            if(var16.groups.size() > 0) {
               int var22;
               for(var22 = 0; var22 < var3.groups.size(); ++var22) {
                  CardGroup var23 = (CardGroup)var3.groups.elementAt(var22);

                  for(int var24 = 0; var24 < var23.cards.size(); ++var24) {
                     Card var26 = (Card)var23.cards.elementAt(var24);
                     if(var25.size() >= var17) {
                        break;
                     }

                     this.insertSorted(var25, var26);
                     if(var25.size() >= var17) {
                        break;
                     }

                     this.insertSorted(var25, var26);
                  }

                  if(var25.size() >= var17) {
                     break;
                  }
               }

               for(var22 = 0; var22 < var3.pairs.size(); ++var22) {
                  Card var27 = (Card)var3.pairs.elementAt(var22);
                  if(var25.size() >= var17) {
                     break;
                  }

                  this.insertSorted(var25, var27);
                  if(var25.size() >= var17) {
                     break;
                  }

                  this.insertSorted(var25, var27);
               }

               for(var22 = 0; var22 < var3.singles.size(); ++var22) {
                  Card var28 = (Card)var3.singles.elementAt(var22);
                  if(var25.size() >= var17) {
                     break;
                  }

                  this.insertSorted(var25, var28);
               }

               if(var25.size() < var17) {
                  for(int var29 = 0; var29 < this.hands[mySeat].size(); ++var29) {
                     Card var30 = (Card)this.hands[mySeat].elementAt(var29);
                     if(var30.getPlaySuit() != var20) {
                        if(var25.size() >= var17) {
                           break;
                        }

                        this.insertSorted(var25, var30);
                     }
                  }
               }
            } else if(var16.pairs.size() > 0) {
               int var19;
               for(var19 = 0; var19 < var3.pairs.size(); ++var19) {
                  Card var13 = (Card)var3.pairs.elementAt(var19);
                  if(var25.size() >= var17) {
                     break;
                  }

                  this.insertSorted(var25, var13);
                  if(var25.size() >= var17) {
                     break;
                  }

                  this.insertSorted(var25, var13);
               }

               for(var19 = 0; var19 < var3.groups.size(); ++var19) {
                  CardGroup var24 = (CardGroup)var3.groups.elementAt(var19);

                  for(int var8 = 0; var8 < var24.cards.size(); ++var8) {
                     Card var14 = (Card)var24.cards.elementAt(var8);
                     if(var25.size() >= var17) {
                        break;
                     }

                     this.insertSorted(var25, var14);
                     if(var25.size() >= var17) {
                        break;
                     }

                     this.insertSorted(var25, var14);
                  }

                  if(var25.size() >= var17) {
                     break;
                  }
               }

               for(var19 = 0; var19 < var3.singles.size(); ++var19) {
                  Card var15 = (Card)var3.singles.elementAt(var19);
                  if(var25.size() >= var17) {
                     break;
                  }

                  this.insertSorted(var25, var15);
               }

               if(var25.size() < var17) {
                  for(int var21 = 0; var21 < this.hands[mySeat].size(); ++var21) {
                     Card var12 = (Card)this.hands[mySeat].elementAt(var21);
                     if(var12.getPlaySuit() != var20) {
                        if(var25.size() >= var17) {
                           break;
                        }

                        this.insertSorted(var25, var12);
                     }
                  }
               }
            } else {
               // For a lead of singles, the first cards of the suit are taken in hand order, and
               // off-suit cards fill any shortfall.
               for(int var18 = 0; var18 < var10.size(); ++var18) {
                  Card var9 = (Card)var10.elementAt(var18);
                  if(var25.size() >= var17) {
                     break;
                  }

                  this.insertSorted(var25, var9);
               }

               if(var25.size() < var17) {
                  for(int var6 = 0; var6 < this.hands[mySeat].size(); ++var6) {
                     Card var7 = (Card)this.hands[mySeat].elementAt(var6);
                     if(var7.getPlaySuit() != var20) {
                        if(var25.size() >= var17) {
                           break;
                        }

                        this.insertSorted(var25, var7);
                     }
                  }
               }
            }

            this.submitVector(var25);
         }

      }
   }

   /**
    * On a timeout the dealer discards the first eight cards of the sorted hand, which then holds
    * 33 cards.
    */
   private void autoSelectBottom() {
      if(mySeat < 0) {
         ;
      } else {
         int var2;
         Card var3;
         for(var2 = 0; var2 < this.hands[mySeat].size(); ++var2) {
            var3 = (Card)this.hands[mySeat].elementAt(var2);
            var3.selected = false;
         }

         for(var2 = 0; var2 < 8; ++var2) {
            var3 = (Card)this.hands[mySeat].elementAt(var2);
            var3.selected = true;
         }

         this.confirmBottom();
      }
   }

   /**
    * Runs only once, and only for the dealer during state 101. It needs exactly eight selected
    * cards, queues them as the discard message, removes them from the hand and moves on to trick
    * play.
    */
   private void confirmBottom() {
      if(state != 101) {
         ;
      } else if(this.bottomDone) {
         ;
      } else if(this.dealerSite != mySeat) {
         ;
      } else {
         int var2;
         if((var2 = this.countSelected()) != 8) {
            this.showMessage(mySeat, 2, "\u5e95\u724c\u5e94\u4e3a8\u5f20", "\u4f60\u9009\u4e86" + var2 + "\u5f20", null);
         } else {
            // Stops the exchange timer so that tick cannot fire autoSelectBottom during the
            // exchange.
            countdown = -1;
            this.bottomCards.removeAllElements();
            StringBuffer var3 = new StringBuffer();
            var3.append(115);
            var3.append("&cards=");

            int var1;
            Card var4;
            for(var1 = 0; var1 < this.hands[mySeat].size(); ++var1) {
               var4 = (Card)this.hands[mySeat].elementAt(var1);
               if(var4.selected) {
                  // bottomCards now holds the discards in hand order, which onBottomTaken mirrors
                  // on the other clients.
                  this.bottomCards.addElement(var4);
                  var3.append(var4.getCode() + ";");
               }
            }

            BaseCanvas.getConnection().enqueue(var3.toString());

            for(var1 = 0; var1 < 8; ++var1) {
               var4 = (Card)this.bottomCards.elementAt(var1);
               this.hands[mySeat].removeElement(var4);
            }

            this.sortHands();
            this.pageIndex = 0;
            this.pageOffset = 0;
            this.bottomDone = true;
            state = 102;
            countdown = 40;
            this.requestRepaint();
         }
      }
   }

   /**
    * Clears per-round state only. The dealer, leader and team levels survive into the next round;
    * begin resets those as well.
    */
   private void resetRound() {
      countdown = -1;
      this.trumpSuit = -1;
      this.pageIndex = 0;
      this.pageOffset = 0;
      this.score = 0;
      this.bidderSeat = -1;
      this.finished = false;
      this.bottomDone = false;
      this.koudi = false;
      this.selectedIndex = 0;

      for(int var1 = 0; var1 < 4; ++var1) {
         this.hands[var1].removeAllElements();
         this.rounds[var1] = null;
      }

      this.bidCards = "";
      this.bottomCards.removeAllElements();

      for(int var2 = 0; var2 < 5; ++var2) {
         this.pendingCards[var2] = "";
      }

      tipTimer = -1;
   }

   /**
    * Starts a fresh game with no dealer and both teams at level 2.
    */
   public final void begin() {
      this.dealerSite = -1;
      this.leaderSite = -1;
      currentSeat = -1;
      this.levels[0] = 2;
      this.levels[1] = 2;
      this.resetRound();
   }

   /**
    * Builds each seat's title from its relative label, its name and its score.
    */
   public final void updatePlayerNames() {
      for(int var1 = 0; var1 < seatTitles.length; ++var1) {
         seatTitles[var1] = this.seatLabel(var1) + "\u5bb6\u3000" + playerNames[var1] + "\u3000" + seatScores[var1];
      }

   }

   /**
    * Positions are relative to mySeat modulo playerCount: own seat at the bottom, next seat on the
    * right, the seat two away at the top and the previous seat on the left. The tip box shows only
    * for my own seat. A negative seatActive entry is skipped.
    */
   public final void drawSeat(Graphics var1, int var2) {
      if(var2 < 0) {
         ;
      } else if(seatActive[var2] < 0) {
         ;
      } else {
         int var3 = 0;
         int var4 = 0;
         int var5 = 0;
         int var6 = 0;
         int var7 = 0;
         int var8 = 0;
         // The tip panel is the widest message line plus 4 px, and the line count times the font
         // height plus 4 px.
         if(messageLines > 0) {
            int var11 = var1.getFont().stringWidth(messageLine1);
            if(messageLine2 != null) {
               var11 = Math.max(var1.getFont().stringWidth(messageLine2), var11);
            }

            if(messageLine3 != null) {
               var11 = Math.max(var1.getFont().stringWidth(messageLine3), var11);
            }

            var7 = var11 + 4;
            var8 = var1.getFont().getHeight() * messageLines + 4;
         }

         if(var2 == mySeat) {
            var3 = (BaseCanvas.screenWidth - avatarSheetWidth / 4) / 2;
            var4 = BaseCanvas.screenHeight - avatarHeight - 2;
            var5 = (BaseCanvas.screenWidth - var7) / 2;
            if(state == 102 || state == 101 || state == 100) {
               // Your own avatar moves above the stacked hand rows, and above the menu bar if
               // there is one.
               var4 -= this.cardSpacingY * this.getPageCount();
            }

            if(hasMenuButton) {
               var4 -= menuHeight;
            }

            // Your own tip box sits right above your avatar.
            var6 = var4 - var8;
         } else if(var2 == (mySeat + 1) % playerCount) {
            var3 = BaseCanvas.screenWidth - avatarSheetWidth / 4;
            var4 = (BaseCanvas.screenHeight - avatarHeight) / 2;
            var5 = var3 - var7 - 2;
            var6 = var4;
         } else if(var2 == (mySeat + 2) % playerCount) {
            var3 = (BaseCanvas.screenWidth - avatarSheetWidth / 4) / 2;
            var4 = 0;
            var5 = (BaseCanvas.screenWidth - var7) / 2;
            var6 = 0 + avatarHeight + 2;
         } else if(var2 == (mySeat - 1 + playerCount) % playerCount) {
            var3 = 0;
            var4 = (BaseCanvas.screenHeight - avatarHeight) / 2;
            var5 = 0 + avatarSheetWidth / 4 + 2;
            var6 = var4;
         }

         // Calls the four-argument drawSeat overload with the position chosen above.
         this.drawSeat(var1, var2, var3, var4);
         // The tip box is drawn only for this seat and only while tipTimer is running.
         if(messageLines > 0 && tipTimer >= 0 && var2 == mySeat) {
            drawPanel(var1, var5, var6, var7, var8);
            var1.setColor(0);
            int var10 = var5 + 2;
            var6 += 2;
            if(messageLines > 0 && messageLine1 != null) {
               var1.drawString(messageLine1, var10, var6, 20);
               var6 += var1.getFont().getHeight();
            }

            if(messageLines > 1 && messageLine2 != null) {
               var1.drawString(messageLine2, var10, var6, 20);
               var6 += var1.getFont().getHeight();
            }

            if(messageLines > 2 && messageLine3 != null) {
               var1.drawString(messageLine3, var10, var6, 20);
            }

         }
      }
   }

   /**
    * Draws this seat's hand in index order, so later cards overlap earlier ones; drawing errors
    * are swallowed.
    */
   private void drawHand(Graphics var1) {
      if(mySeat < 0) {
         ;
      } else {
         try {
            for(int var2 = 0; var2 < this.hands[mySeat].size(); ++var2) {
               Card var3;
               if((var3 = (Card)this.hands[mySeat].elementAt(var2)) != null) {
                  this.drawCard(var3, var1, this.cardX(var2), this.cardY(var2));
               }
            }
         } catch (Exception var4) {
            ;
         }

      }
   }

   /**
    * Column times spacing, so with 18 cards per row and 13 px spacing card 20 sits at x = 26.
    */
   private int cardX(int var1) {
      return var1 % this.cardsPerPage * this.cardSpacingX;
   }

   /**
    * Rows are stacked upward from the bottom, and the last row is the lowest. With a 320 px
    * screen, 30 px cards, a 27 px step and 2 rows, row 0 is at y = 262 and row 1 at y = 289, less
    * menuHeight + 2 when there is a menu.
    */
   private int cardY(int var1) {
      int var2;
      var1 = (var2 = this.getPageCount()) - var1 / this.cardsPerPage - 1;
      var2 = BaseCanvas.screenHeight - (1 + this.cardSpacingY * var1) - this.cardHeight;
      if(hasMenuButton) {
         var2 = var2 - menuHeight - 2;
      }

      return var2;
   }

   private void drawCursor(Graphics var1) {
      var1.setColor(255, 0, 0);
      Card var2;
      if((var2 = this.currentCard()) != null) {
         int var3 = this.pageIndex * this.cardsPerPage + this.pageOffset;
         this.drawCardFrame(var2, var1, this.cardX(var3), this.cardY(var3), this.cardWidth, this.cardHeight);
      }
   }

   /**
    * Draws a double frame around a card, lifted 5 px for a selected card to match drawCard.
    */
   public final void drawCardFrame(Card var1, Graphics var2, int var3, int var4, int var5, int var6) {
      if(var1.selected) {
         var2.drawRect(var3, var4 - 5, var5, var6);
         var2.drawRect(var3 - 1, var4 - 5 - 1, var5 + 2, var6 + 2);
      } else {
         var2.drawRect(var3, var4, var5, var6);
         var2.drawRect(var3 - 1, var4 - 1, var5 + 2, var6 + 2);
      }

   }

   /**
    * Returns the card under the cursor, or null when the hand is empty or the index falls outside
    * it.
    */
   private Card currentCard() {
      try {
         if(mySeat >= 0 && this.hands[mySeat].size() != 0) {
            int var1;
            if((var1 = this.pageIndex * this.cardsPerPage + this.pageOffset) > this.hands[mySeat].size() - 1) {
               return null;
            } else {
               return var1 < 0?null:(Card)this.hands[mySeat].elementAt(var1);
            }
         } else {
            return null;
         }
      } catch (Exception var2) {
         return null;
      }
   }

   /**
    * Draws the trick in play order starting from the leader. Each seat's cards start at a position
    * chosen by its relative seat, and x is advanced before each card, so the first card is drawn
    * one spacing step right of that start.
    */
   private void drawPlayedSeats(Graphics var1) {
      int var2 = 10;
      int var3 = 10;

      for(int var4 = 0; var4 < 4; ++var4) {
         int var5 = (this.leaderSite + var4) % 4;
         if(this.rounds[var5] != null) {
            int var6 = (this.rounds[var5].cards.size() + 1) * this.cardSpacingX;
            if(var5 == mySeat) {
               var2 = (BaseCanvas.screenWidth - var6) / 2;
               var3 = BaseCanvas.screenHeight - avatarHeight - this.getPageCount() * this.cardSpacingY - 2;
               if(hasMenuButton) {
                  var3 -= menuHeight;
               }
            }

            if(nextSeat(mySeat) == var5) {
               var2 = BaseCanvas.screenWidth - var6 - 5;
               var3 = BaseCanvas.screenHeight / 2 - avatarHeight;
            }

            if(var5 % 2 == mySeat % 2 && var5 != mySeat) {
               var2 = (BaseCanvas.screenWidth - var6) / 2;
               var3 = avatarHeight - this.cardSpacingY;
            }

            if(nextSeat(var5) == mySeat) {
               var2 = 2;
               var3 = BaseCanvas.screenHeight / 2 - avatarHeight;
            }

            for(int var7 = 0; var7 < this.rounds[var5].cards.size(); ++var7) {
               var2 += this.cardSpacingX;
               this.drawCard((Card)this.rounds[var5].cards.elementAt(var7), var1, var2, var3);
            }
         }
      }

   }

   /**
    * Rows needed for the hand, rounded up: 25 cards at 18 per row give 2.
    */
   public final int getPageCount() {
      if(mySeat < 0) {
         return 0;
      } else {
         int var1 = this.hands[mySeat].size() / this.cardsPerPage;
         if(this.hands[mySeat].size() % this.cardsPerPage > 0) {
            ++var1;
         }

         return var1;
      }
   }

   /**
    * Size of the cursor's row. Every row before the last is full, and the last row holds the rest,
    * so 25 cards give 7.
    */
   public final int getPageSize() {
      if(mySeat < 0) {
         return 0;
      } else {
         int var1 = this.getPageCount();
         return this.pageIndex < var1 - 1?this.cardsPerPage:this.hands[mySeat].size() - (var1 - 1) * this.cardsPerPage;
      }
   }

   /**
    * var1 is the seat, var2 the number of lines and var3-var5 the lines. The tip shows for 10
    * ticks of tipTimer.
    */
   public final void showMessage(int var1, int var2, String var3, String var4, String var5) {
      BaseCanvas.playClip(1);
      tipTimer = 10;
      messageLines = var2;
      messageLine1 = var3;
      messageLine2 = var4;
      messageLine3 = var5;
      messageSeat = var1;
      messageKind = 3;
      this.requestRepaint();
   }

   // Splits a ';'-separated card list into the given array.
   private static void splitCards(String var0, String[] var1, int var2) {
      int var3 = 0;

      for(int var6 = 0; var6 < var2; ++var6) {
         int var5;
         String var7;
         if((var5 = var0.indexOf(59, var3)) == -1) {
            var7 = new String(var0.substring(var3));
         } else {
            var7 = new String(var0.substring(var3, var5));
         }

         var1[var6] = var7;
         var3 = var5 + 1;
      }

   }

   /**
    * Same split as splitCards, but it returns the code strings in a new Vector.
    */
   private Vector splitCardList(String var1, int var2) {
      Vector var3 = new Vector();
      int var4 = 0;

      for(int var7 = 0; var7 < var2; ++var7) {
         int var6;
         String var8;
         if((var6 = var1.indexOf(59, var4)) == -1) {
            var8 = new String(var1.substring(var4));
         } else {
            var8 = new String(var1.substring(var4, var6));
         }

         var3.addElement(var8);
         var4 = var6 + 1;
      }

      return var3;
   }

   /**
    * Records a standing bid from the server and resets the bid cursor. If this seat has no bid
    * option left, it stops bidding and sends ready.
    */
   private void onBid(ResponseParser var1) {
      BaseCanvas.playClip(0);
      this.bidderSeat = Integer.parseInt(var1.getParam("idx"));
      this.bidCards = var1.getParam("cards");
      this.selectedIndex = 0;
      this.refreshPending();
      boolean var2 = true;

      for(int var3 = 0; var3 < 5; ++var3) {
         if(!this.pendingCards[var3].equals("")) {
            var2 = false;
            break;
         }
      }

      if(var2) {
         this.finished = true;
         this.refreshPending();
         this.sendReady();
      }

      this.requestRepaint();
   }

   /**
    * Tells the server this seat has finished bidding.
    */
   private void sendReady() {
      BaseCanvas.getConnection().enqueue(String.valueOf(114) + "&idx=" + String.valueOf(mySeat));
   }

   /**
    * Recomputes the bid options from this seat's hand and the standing bid; the result is all
    * empty once finished is set or when this seat holds the standing bid.
    */
   private synchronized void refreshPending() {
      int var4;
      for(var4 = 0; var4 < 5; ++var4) {
         this.pendingCards[var4] = "";
      }

      if(!this.finished) {
         int var1 = this.getLevel();
         if(this.bidCards.equals("")) {
            // With no standing bid, each card of the current level rank is offered as a single. If
            // the next card equals it, the pair is offered instead and the loop skips the copy,
            // which relies on equal cards sitting next to each other in the sorted hand.
            for(var4 = 0; var4 <= this.hands[mySeat].size() - 1; ++var4) {
               Card var3;
               if((var3 = (Card)this.hands[mySeat].elementAt(var4)).rank == var1) {
                  this.pendingCards[var3.suit] = var3.getCode();
                  if(var4 < this.hands[mySeat].size() - 1 && var3.equals(this.hands[mySeat].elementAt(var4 + 1))) {
                     this.pendingCards[var3.suit] = var3.getCode() + ";" + var3.getCode();
                     ++var4;
                  }
               }
            }

            // Joker pairs are offered in slot 4 only once a dealer exists, and a big joker pair
            // replaces a small one.
            if(this.hasJokerPair(this.hands[mySeat]) && this.dealerSite != -1) {
               if(this.hasSmallJokerPair(this.hands[mySeat])) {
                  this.pendingCards[4] = "40;40;";
               }

               if(this.hasBigJokerPair(this.hands[mySeat])) {
                  this.pendingCards[4] = "41;41;";
               }
            }
         } else if(this.bidCards.indexOf(";") == -1 && this.bidderSeat != mySeat) {
            // Against another seat's single-card bid, only pairs of the level rank and joker pairs
            // are offered.
            for(int var5 = 0; var5 < this.hands[mySeat].size() - 1; ++var5) {
               Card var6;
               if((var6 = (Card)this.hands[mySeat].elementAt(var5)).rank == var1 && var6.equals(this.hands[mySeat].elementAt(var5 + 1))) {
                  this.pendingCards[var6.suit] = var6.getCode() + ";" + var6.getCode();
                  ++var5;
               }
            }

            if(this.hasJokerPair(this.hands[mySeat]) && this.dealerSite != -1) {
               if(this.hasSmallJokerPair(this.hands[mySeat])) {
                  this.pendingCards[4] = "40;40;";
               }

               if(this.hasBigJokerPair(this.hands[mySeat])) {
                  this.pendingCards[4] = "41;41;";
               }
            }
         } else if(this.bidCards.indexOf(";") > -1 && this.bidderSeat != mySeat) {
            Card var7;
            // Against another seat's pair bid, only a joker pair is offered, and only when the
            // standing pair is not suit 4.
            if((var7 = new Card(this.bidCards.substring(0, this.bidCards.indexOf(";")), this)).suit != 4 && this.hasJokerPair(this.hands[mySeat]) && this.dealerSite != -1) {
               if(this.hasSmallJokerPair(this.hands[mySeat])) {
                  this.pendingCards[4] = "40;40;";
               }

               if(this.hasBigJokerPair(this.hands[mySeat])) {
                  this.pendingCards[4] = "41;41;";
               }
            }
         }

      }
   }

   /**
    * Starts the next trick from the server's leader and score after a 1.5 s pause, and clears all
    * plays.
    */
   private void onFirstSite(ResponseParser var1) {
      try {
         Thread.sleep(1500L);
      } catch (InterruptedException var9) {
         ;
      }

      BaseCanvas.playClip(0);
      this.leaderSite = Integer.parseInt(var1.getParam("firstsite"));
      currentSeat = this.leaderSite;
      this.score = Integer.parseInt(var1.getParam("score"));

      for(int var2 = 0; var2 < 4; ++var2) {
         this.rounds[var2] = null;
      }

      countdown = 56;
      this.requestRepaint();
   }

   /**
    * Non-dealers repeat the dealer's exchange on their copy of the dealer's hand: they add the old
    * bottom, then remove the eight discards named in the message. The dealer skips this because
    * confirmBottom has already done it.
    */
   private void onBottomTaken(ResponseParser var1) {
      if(this.dealerSite == mySeat) {
         ;
      } else {
         state = 102;
         BaseCanvas.playClip(0);

         int var2;
         for(var2 = 0; var2 < 8; ++var2) {
            this.insertSorted(this.hands[this.dealerSite], (Card)this.bottomCards.elementAt(var2));
         }

         this.bottomCards.removeAllElements();
         String var3 = var1.getParam("cards");
         String[] var6 = new String[8];
         splitCards(var3, var6, 8);

         int var4;
         Card var5;
         for(var4 = 0; var4 < 8; ++var4) {
            var5 = new Card(var6[var4], this);
            this.insertSorted(this.bottomCards, var5);
         }

         for(var4 = 0; var4 < 8; ++var4) {
            var5 = (Card)this.bottomCards.elementAt(var4);
            this.hands[this.dealerSite].removeElement(var5);
         }

         this.sortHands();
         this.pageIndex = 0;
         this.pageOffset = 0;
         this.bottomDone = true;
         countdown = 40;
         this.requestRepaint();
      }
   }

   /**
    * Sets the trump suit and the dealer from the zhu and zhuang params; the dealer leads first and
    * starts the exchange with 60 countdown ticks.
    */
   private void onDealerChosen(ResponseParser var1) {
      state = 101;
      BaseCanvas.playClip(0);
      this.trumpSuit = Integer.parseInt(var1.getParam("zhu"));
      this.dealerSite = Integer.parseInt(var1.getParam("zhuang"));
      this.leaderSite = this.dealerSite;
      currentSeat = this.dealerSite;
      if(this.dealerSite != mySeat) {
         this.sortHands();
         countdown = 60;
         this.bottomDone = false;
         this.requestRepaint();
      } else {
         // Only the dealer's own hand takes the bottom now; the other clients keep bottomCards for
         // onBottomTaken.
         for(int var2 = 0; var2 < 8; ++var2) {
            this.insertSorted(this.hands[mySeat], (Card)this.bottomCards.elementAt(var2));
         }

         this.bottomCards.removeAllElements();
         this.sortHands();
         countdown = 60;
         this.bottomDone = false;
         this.requestRepaint();
      }
   }

   /**
    * Records one seat's play from its code strings (passed with the true flag) and removes those
    * cards from that seat's hand. It then passes the turn on, or ends the turn cycle when the next
    * seat would be the leader.
    */
   private void onPlayed(ResponseParser var1) {
      BaseCanvas.playClip(0);
      int var2 = Integer.parseInt(var1.getParam("idx"));
      int var3 = Integer.parseInt(var1.getParam("count"));
      Vector var4 = this.splitCardList(var1.getParam("cards"), var3);
      this.rounds[var2] = new TractorPlay(var4, true, this);
      Vector var5 = this.rounds[var2].cards;
      this.removeCards(this.hands[var2], var5);
      int var6;
      if((var6 = nextSeat(var2)) != this.leaderSite) {
         currentSeat = var6;
         countdown = 56;
      } else {
         currentSeat = -1;
         countdown = -1;
      }

      this.requestRepaint();
   }

   /**
    * Runs on the client whose play completed the trick.
    */
   private void resolveTrick() {
      int var2 = this.leaderSite;

      int var3;
      for(var3 = 0; var3 < 4; ++var3) {
         // Plays are compared in play order against the current winner, and a play wins only if it
         // is strictly greater, so on a tie the earlier play keeps the trick.
         if((this.leaderSite + var3) % 4 != this.leaderSite && this.rounds[(this.leaderSite + var3) % 4].compareTo(this.rounds[var2]) > 0) {
            var2 = (this.leaderSite + var3) % 4;
         }
      }

      // The non-dealer side collects the points of the trick it wins.
      if(var2 % 2 != this.dealerSite % 2) {
         for(var3 = 0; var3 < 4; ++var3) {
            Vector var7 = this.rounds[var3].cards;

            for(int var10 = 0; var10 < var7.size(); ++var10) {
               Card var11 = (Card)var7.elementAt(var10);
               if(var11.isPointCard()) {
                  this.score += var11.getPoints();
               }
            }
         }
      }

      this.leaderSite = var2;
      currentSeat = this.leaderSite;
      this.requestRepaint();

      try {
         Thread.sleep(2500L);
      } catch (InterruptedException var12) {
         ;
      }

      // After a 2.5 s pause the winner and score are queued for the next trick.
      BaseCanvas.getConnection().enqueue(String.valueOf(118) + "&firstsite=" + String.valueOf(var2) + "&score=" + String.valueOf(this.score));
      // An empty hand means this was the last trick; other tricks just clear the plays and restart
      // the timer.
      if(this.hands[mySeat].size() > 0) {
         for(var3 = 0; var3 < 4; ++var3) {
            this.rounds[var3] = null;
         }

         countdown = 56;
      } else {
         currentSeat = -1;
         // If the non-dealer team wins the last trick, the bottom is scored with a multiplier. A
         // group counts four times its size, a pair 4 and a single 2, so a two-pair group gives 8.
         if(var2 % 2 != this.dealerSite % 2) {
            this.koudi = true;
            TractorPlay var6;
            if((var6 = this.rounds[var2]).groups.size() > 0) {
               this.applyBottomMultiplier(((CardGroup)var6.groups.elementAt(0)).size() * 4);
            } else if(var6.pairCount > 0) {
               this.applyBottomMultiplier(4);
            } else {
               this.applyBottomMultiplier(2);
            }
         }

         for(var3 = 0; var3 < 4; ++var3) {
            this.rounds[var3] = null;
         }

         try {
            Thread.sleep(2500L);
         } catch (InterruptedException var13) {
            ;
         }

         // The final score, the koudi flag and the bottom scoring are queued after another 2.5 s
         // pause.
         BaseCanvas.getConnection().enqueue(String.valueOf(119) + "&score=" + String.valueOf(this.score) + "&koudi=" + String.valueOf(this.koudi) + "&tss=" + this.topScore + "&df=" + this.bottomPenalty + "&ds=" + this.bottomMultiplier);
         countdown = -1;
      }
   }

   /**
    * Applies the server's end-of-round results: score, team levels, next dealer, bottom scoring
    * and per-seat values from the addsubN and tsN params.
    */
   private void onRoundEnd(ResponseParser var1) {
      currentSeat = -1;
      BaseCanvas.playClip(2);
      this.score = Integer.parseInt(var1.getParam("score"));
      this.levels[0] = Integer.parseInt(var1.getParam("level0"));
      this.levels[1] = Integer.parseInt(var1.getParam("level1"));
      this.dealerSite = Integer.parseInt(var1.getParam("zhuangidx"));
      this.koudi = "true".equals(var1.getParam("koudi"));
      this.topScore = Integer.parseInt(var1.getParam("tss"));
      this.bottomPenalty = Integer.parseInt(var1.getParam("df"));
      this.bottomMultiplier = Integer.parseInt(var1.getParam("ds"));

      for(int var2 = 0; var2 < 4; ++var2) {
         playerNames[var2] = var1.getParam("addsub" + String.valueOf(var2));
         seatScores[var2] = var1.getParam("ts" + String.valueOf(var2));
      }

      // The state ends at -4, and with countdown at -1 tick takes no automatic action.
      state = -1;
      state = -4;
      countdown = -1;
      this.requestRepaint();
   }

   /**
    * The hands must exist before begin, because resetRound empties them.
    */
   public final void load() {
      for(int var1 = 0; var1 < 4; ++var1) {
         this.hands[var1] = new Vector();
      }

      this.loadImages();
      this.begin();
   }

   /**
    * Dispatches a server message by its leading number; unknown numbers are ignored.
    */
   public final void onMessage(ResponseParser var1) {
      switch(var1.parseLeadingInt()) {
      case 113:
         this.onBid(var1);
         break;
      case 114:
         this.onDealerChosen(var1);
         break;
      case 115:
         this.onBottomTaken(var1);
         break;
      case 116:
         this.onPlayed(var1);
         break;
      case 118:
         this.onFirstSite(var1);
         break;
      case 119:
         this.onRoundEnd(var1);
         break;
      default:
         break;
      }

   }

   /**
    * Advances the tip timer and, when countdown reaches 0, acts for this seat: it finishes
    * bidding, discards the bottom for the dealer or plays the trick. Negative states and a
    * negative countdown do nothing.
    */
   public final void tick() {
      --tipTimer;
      if(state >= 0) {
         if(countdown >= 0) {
            if(state == 100) {
               if(countdown == 0) {
                  this.finished = true;
                  this.sendReady();
               } else if(countdown > 0 && !this.finished) {
                  // While bidding is open, a seat with no remaining option sends ready without
                  // waiting for the timeout.
                  boolean var2 = false;

                  for(int var1 = 0; var1 < 5; ++var1) {
                     if(!this.pendingCards[var1].equals("")) {
                        var2 = true;
                     }
                  }

                  if(!var2) {
                     this.sendReady();
                     this.finished = true;
                  }
               }

               this.requestRepaint();
            }

            if(state == 101) {
               if(countdown == 0 && this.dealerSite == mySeat && !this.bottomDone) {
                  this.autoSelectBottom();
               }

               this.requestRepaint();
            }

            if(state == 102) {
               if(countdown == 0 && currentSeat == mySeat) {
                  this.autoPlay();
               }

               this.requestRepaint();
            }

         }
      }
   }

   /**
    * Inserts the card before the first element that it does not exceed under compareBySuit, or
    * appends it. A card equal to existing ones therefore goes in front of them, and the vector
    * stays sorted.
    */
   public final void insertSorted(Vector var1, Card var2) {
      if(var1.size() > 0) {
         for(int var3 = 0; var3 < var1.size(); ++var3) {
            if(var2.compareBySuit((Card)var1.elementAt(var3)) <= 0) {
               var1.insertElementAt(var2, var3);
               return;
            }
         }

         var1.addElement(var2);
      } else {
         var1.addElement(var2);
      }

   }

   /**
    * Draws the end-of-round screen: the bottom cards in a row, a win or lose line chosen by
    * whether this seat is on the dealer's team, the score and, after koudi, the bottom scoring
    * details.
    */
   public final void drawResult(Graphics var1) {
      int var2 = 10;

      int var4;
      for(var4 = 0; var4 < this.bottomCards.size(); ++var4) {
         var2 += this.cardSpacingX;
         this.drawCard((Card)this.bottomCards.elementAt(var4), var1, var2, 10);
      }

      var1.setColor(0);
      if(this.dealerSite % 2 != mySeat % 2) {
         var1.drawString("\u672c\u5c40\u8f93!\u4e0b\u5c40\u6253" + this.getLevel(), 10, 10 + this.cardHeight + 5, 20);
      } else {
         var1.drawString("\u672c\u5c40\u8d62!\u4e0b\u5c40\u5347\u4e3a" + this.getLevel(), 10, 10 + this.cardHeight + 5, 20);
      }

      var4 = var1.getFont().getHeight();
      var1.drawString("\u603b\u5206:" + String.valueOf(this.score), 10, 10 + this.cardHeight + 5 + var4 + 2, 20);
      if(this.koudi) {
         var4 += var1.getFont().getHeight() + 2;
         var1.drawString(" \u53f0\u4e0a\u5206\u6570:" + this.topScore, 10, 10 + this.cardHeight + 5 + var4 + 2, 20);
         var4 += var1.getFont().getHeight() + 2;
         var1.drawString(" \u5e95\u724c\u6263\u5206\u6570:" + this.bottomPenalty, 10, 10 + this.cardHeight + 5 + var4 + 2, 20);
         var4 += var1.getFont().getHeight() + 2;
         var1.drawString(" \u5e95\u724c\u5206\u7ffb\u500d\u6570:" + this.bottomMultiplier, 10, 10 + this.cardHeight + 5 + var4 + 2, 20);
      }

      var1.setColor(0);
      if(hasMenuButton) {
         var1.drawImage(menuImage, menuX, menuY, 20);
         // Anchor 40 is RIGHT|BOTTOM, which puts the label in the lower right corner.
         var1.drawString("\u7ee7\u7eed", BaseCanvas.screenWidth - 3, BaseCanvas.screenHeight - 3, 40);
      } else {
         var4 = var1.getFont().getHeight();
         this.drawText(var1, "\u786e\u8ba4\u952e\u7ee7\u7eed", BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight - 6 - var4, 33);
         this.drawText(var1, "\u5176\u4ed6\u952e\u9000\u51fa", BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight - 3, 33);
      }

   }

   /**
    * Adds the bottom's points var1 times to score, keeping the earlier score in topScore.
    * bottomPenalty recovers the bottom's own points: 15 points times 4 add 60, and 60 / 4 gives
    * 15.
    */
   public final void applyBottomMultiplier(int var1) {
      this.topScore = this.score;
      this.bottomMultiplier = var1;

      for(int var2 = 0; var2 < this.bottomCards.size(); ++var2) {
         Card var3;
         if((var3 = (Card)this.bottomCards.elementAt(var2)).isPointCard()) {
            for(int var5 = 0; var5 < var1; ++var5) {
               this.score += var3.getPoints();
            }
         }
      }

      this.bottomPenalty = (this.score - this.topScore) / this.bottomMultiplier;
   }

   /**
    * Wraps the cards in a TractorPlay and sends it as this seat's play.
    */
   private void submitVector(Vector var1) {
      TractorPlay var2 = new TractorPlay(var1, false, this);
      this.submitPlay(var2);
   }

   /**
    * Queues the play message as a count followed by ';'-terminated codes, records the play locally
    * and removes the cards from the hand. If the next seat is the leader the trick is complete and
    * resolveTrick runs; otherwise the turn passes on with 60 ticks.
    */
   public final void submitPlay(TractorPlay var1) {
      BaseCanvas.playClip(0);
      StringBuffer var2 = new StringBuffer();
      var2.append(116);
      var2.append("&count=");
      var2.append(var1.size());
      var2.append("&cards=");

      for(int var3 = 0; var3 < var1.size(); ++var3) {
         Card var4 = (Card)var1.cards.elementAt(var3);
         var2.append(var4.getCode());
         var2.append(";");
      }

      BaseCanvas.getConnection().enqueue(var2.toString());
      this.rounds[mySeat] = var1;
      this.removeCards(this.hands[mySeat], var1.cards);
      if(nextSeat(mySeat) == this.leaderSite) {
         currentSeat = -1;
         countdown = -1;
         this.resolveTrick();
      } else {
         currentSeat = nextSeat(mySeat);
         countdown = 60;
      }

      this.pageIndex = 0;
      this.pageOffset = 0;
      this.requestRepaint();
   }

   /**
    * Maps the bid cursor onto pendingCards and sends that slot's cards. With slots 1 and 3 filled,
    * cursor 1 picks slot 3 and cursor 2 finds no slot, so it passes.
    */
   private void submitBid() {
      if(!this.finished) {
         if(state == 100) {
            int var2 = -1;
            boolean var5 = false;

            int var3;
            for(var3 = 0; var3 < 5; ++var3) {
               if(!this.pendingCards[var3].equals("")) {
                  ++var2;
               }

               if(var2 == this.selectedIndex) {
                  var5 = true;
                  break;
               }
            }

            if(!var5) {
               var3 = 5;
            }

            // The button after the last suit means "pass".
            if(var3 == 5) {
               this.finished = true;
               this.refreshPending();
               this.sendReady();
               this.requestRepaint();
            } else {
               // Options are recomputed before sending, so an option that a newer standing bid has
               // removed sends nothing.
               this.refreshPending();
               if(this.pendingCards[var3].equals("")) {
                  ;
               } else {
                  StringBuffer var4 = new StringBuffer();
                  var4.append(113);
                  var4.append("&idx=");
                  var4.append(mySeat);
                  var4.append("&cards=");
                  var4.append(this.pendingCards[var3]);
                  BaseCanvas.getConnection().enqueue(var4.toString());
               }
            }
         }

      }
   }

   static {
      // Image caches shared by all instances: 54 card cells and 6 bid button frames.
      cardImages = new Image[54];
      smallImages = new Image[6];
      tipTimer = 0;
   }
}
