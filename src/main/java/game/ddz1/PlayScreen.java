package game.ddz1;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cardgame.BaseCanvas;
import cardgame.GameMidlet;
import cardgame.GameSession;
import cardgame.GameStore;
import app.game.GameMenu;
import app.game.ResponseParser;
import game.doudizhu.DoudizhuCard;

/**
 * Table screen for the bidding and playing phases: draws the table and the
 * hand, handles keys and taps, and processes bid and play messages.
 */
public final class PlayScreen extends GameSession
{
	public PlayScreen()
	{
		rowSpacing = cardHeight + 2;
		resourcePath = "/g/";
	}
	public Vector handCards = new Vector();
	int cardsPerRow = 7;

	/** Groups played in the current trick. */
	public Vector playedGroups = new Vector();
	/** The three landlord bottom cards (DiPai). */
	public Vector bottomCards = new Vector();
	/** Cards left in each seat's hand. */
	public int[] cardsLeft = new int[3];

	/** Current landlord seat; -1 while bidding. */
	public int landlordSeat = -1;
	/** Seat that will open the current trick (first to play). */
	public int leadSeat = -1;

	/** Card faces cut from the card sheet. */
	public static Image[] cardImages = new Image[54];
	int confirmHeight;
	/** Play button image */
	Image playButton;

	private static Image arrowImage;
	/** Vertical distance between two rows of the hand. */
	int rowSpacing;

	/** Pass confirmation dialog. */
	Image confirmPassImage;
	int confirmWidth;
	/** Shown for a group of zero cards (a pass) */
	Image passImage;
	int playButtonHeight;
	int playButtonWidth;
	int playButtonY;
	int cardWidth;
	int cardHeight;

	/** Row of the hand the cursor is on */
	public int page;
	/** Cursor position within the current row */
	public int pageCursor;
	/** Ticks left for the message box; negative hides it */
	static int messageTimer = 0;

	/** Bid option images cut from jiaofen.png */
	public Image[] bidImages = new Image[4];
	int bidImageHeight;
	int bidY;
	int bidImageWidth;
	int bidTurnSeat;
	int bidChoice;
	int jiaoFenValue;
	/** Minimum allowed next bid */
	int minBid;
	/** Seat whose bid indicator is shown */
	int bidderSeat = -1;
	/** Indicator index drawn above the bidder seat */
	int bidIndicator = -1;
	/** True while the "confirm pass" overlay is visible */
	boolean confirmShown;
	/** 0 = confirmed pass, 1 = cancelled pass */
	int confirmChoice;

	/** Horizontal step between overlapping cards. */
	int cardOffset = 13;

	/** Draw the whole table for the current state. */
	public final void paint(final Graphics g)
	{
		g.setColor(0x29750B);
		g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		if (GameSession.state == -2)
		{
			drawWaiting(g);
			return;
		}
		for (int i = 0; i < playerCount; i++)
		{
			drawSeat(g, i);
		}
		if (hasMenuButton)
		{
			g.drawImage(menuImage, menuX, menuY, Graphics.LEFT | Graphics.TOP);
		}
		if (GameSession.state == 101)
		{
			drawHand(g);
			drawBidChoices(g);
			drawCountdown(g);
			return;
		}
		if (GameSession.state == 102)
		{
			drawCountdown(g);
			drawHand(g);
			drawCursor(g);
			drawPlayedGroups(g);
			drawCardsLeft(g);
			drawBottomCards(g);
			if (hasMenuButton && currentSeat == mySeat && !confirmShown)
			{
				g.drawImage(playButton, (BaseCanvas.screenWidth - playButtonWidth) / 2, playButtonY, Graphics.LEFT | Graphics.TOP);
			}
			if (confirmShown)
			{
				drawConfirm(g);
			}
		}
	}

	/** Frame around the card under the cursor */
	private final void drawCursor(final Graphics g)
	{
		g.setColor(255, 0, 0);
		final DoudizhuCard c = currentCard();
		if (c != null)
		{
			final int idx = page * cardsPerRow + pageCursor;
			highlightCard(c, g, cardX(idx), cardY(idx), cardWidth, cardHeight);
		}
	}

	/** Countdown bar telling whose turn it is */
	private final void drawCountdown(final Graphics g)
	{
		if (countdown > 0)
		{
			g.setColor(100, 255, 255);
			g.fillRect(1, 1, BaseCanvas.screenWidth, g.getFont().getHeight());
			g.setColor(250, 0, 0);
			if (GameSession.state == 101)
			{
				if (bidTurnSeat == mySeat)
				{
					g.drawString("请叫分(" + String.valueOf(countdown) + ")", 1, 1, Graphics.LEFT | Graphics.TOP);
				}
				else
				{
					g.drawString("等待" + seatLabel(bidTurnSeat) + "家叫分(" + String.valueOf(countdown) + ")", 1, 1, Graphics.LEFT | Graphics.TOP);
				}
			}
			if (GameSession.state == 102)
			{
				if (currentSeat == mySeat)
				{
					g.drawString("请出牌(" + String.valueOf(countdown) + ")", 1, 1, Graphics.LEFT | Graphics.TOP);
					return;
				}
				g.drawString("等待" + seatLabel(currentSeat) + "家出牌(" + String.valueOf(countdown) + ")", 1, 1, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/** Warn when another seat has five cards or fewer */
	final void drawCardsLeft(final Graphics g)
	{
		for (int i = 0; i < 3; i++)
		{
			final int left = cardsLeft[i];
			// Only other seats are warned, at 5 cards or fewer. The next seat's count is shown on
			// the right and the previous seat's on the left.
			if (i != mySeat && left <= 5)
			{
				g.setColor(255, 0, 0);
				if (nextSeat(mySeat) == i)
				{
					g.drawString("剩" + left + "张", BaseCanvas.screenWidth - 2, BaseCanvas.screenHeight / 6, Graphics.RIGHT | Graphics.BOTTOM);
				}
				if (nextSeat(i) == mySeat)
				{
					g.drawString("剩" + left + "张", 2, BaseCanvas.screenHeight / 6, Graphics.LEFT | Graphics.BOTTOM);
				}
			}
		}
	}

	/** Draw every card of the own hand */
	private final void drawHand(final Graphics g)
	{
		try
		{
			for (int i = 0; i < handCards.size(); i++)
			{
				final DoudizhuCard c = (DoudizhuCard)handCards.elementAt(i);
				if (c != null)
				{
					drawCard(c, g, cardX(i), cardY(i));
				}
			}
		}
		catch (final Exception e)
		{
		}
	}

	public final void drawSeat(final Graphics graphics, final int seat)
	{
		if (seat < 0) return;
		if (seatActive[seat] < 0) return;

		int x = 0;
		int y = 0;
		int boxX = 0;
		int boxW = 0;
		int boxY = 0;
		int boxH = 0;
		if (messageLines > 0)
		{
			int w = graphics.getFont().stringWidth(messageLine1);
			if (messageLine2 != null)
			{
				w = Math.max(graphics.getFont().stringWidth(messageLine2), w);
			}
			if (messageLine3 != null)
			{
				w = Math.max(graphics.getFont().stringWidth(messageLine3), w);
			}
			boxW = w + 4;
			boxH = graphics.getFont().getHeight() * messageLines+4;
		}

		if (seat == mySeat)
		{
			x = (BaseCanvas.screenWidth-avatarSheetWidth / 4) / 2;
			y = BaseCanvas.screenHeight - avatarHeight - 2;
			if (GameSession.state == 102 || GameSession.state == 101)
			{
				// The own seat's label is lifted above all hand rows so the cards do not cover it.
				y -= rowSpacing * pageCount();
			}
			if (hasMenuButton)
			{
				y -= menuHeight;
			}
			boxX = (BaseCanvas.screenWidth-boxW) / 2;
			boxY = y - boxH;
		}
		else if (seat == (mySeat+1)%playerCount)
		{
			x = BaseCanvas.screenWidth -avatarSheetWidth / 4;
			y = BaseCanvas.screenHeight / 6;
			boxX = x - boxW-2;
			boxY = y;
		}
		else if (seat == (mySeat-1 + playerCount) % playerCount)
		{
			x = 0;
			y = BaseCanvas.screenHeight / 6;
			boxX = 0+avatarSheetWidth/4+2;
			boxY = y;
		}
		int sx = 0;
		int sy = 0;
		if (seat == mySeat)
		{
			sx = (BaseCanvas.screenWidth-2*cardOffset) / 2;
		}
		if (nextSeat(mySeat) == seat)
		{
			sx = BaseCanvas.screenWidth - 2*cardOffset - 5;
		}
		if (nextSeat(seat) == mySeat)
		{
			sx = 5;
		}
		sy = y+ avatarHeight*2/3 ;

		super.drawSeat(graphics, seat, x, y);

		if (state > 0)
		{
			if (bidIndicator >= 0 && bidderSeat == seat)
			{
				drawFrame(graphics, bidImages[bidIndicator], sx, sy, 1, 1, 0, 0);
			}
		}
		if (messageLines > 0 && messageTimer >= 0 && seat == mySeat)
		{
			drawPanel(graphics, boxX,boxY, boxW, boxH);
			graphics.setColor(0);
			int messageX = boxX + 2;
			int messageY = boxY + 2;
			if (messageLines > 0 && messageLine1 != null)
			{
				graphics.drawString(messageLine1, messageX, messageY, Graphics.LEFT | Graphics.TOP);
				messageY += graphics.getFont().getHeight();
			}
			if (messageLines > 1 && messageLine2 != null)
			{
				graphics.drawString(messageLine2, messageX, messageY, Graphics.LEFT | Graphics.TOP);
				messageY += graphics.getFont().getHeight();
			}
			if (messageLines > 2 && messageLine3 != null)
			{
				graphics.drawString(messageLine3, messageX, messageY, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/** Screen pointer handling */
	public final void onPointer(final int x, final int y)
	{
		// Any tap or key dismisses the message box, because a negative timer hides it.
		messageTimer = -1;
		if ((GameSession.state == 102 || GameSession.state == 101 || GameSession.state == -2)
				&& GameSession.hitTest(x, y, menuX, menuY, menuWidth, menuHeight))
		{
			GameMenu.getInstance().reset();
			GameMidlet.refresh();
			return;
		}
		if (GameSession.state == 101)
		{
			if (bidTurnSeat != mySeat)
			{
				return;
			}
			// This layout must match drawBidChoices: the images from minBid to 3 are centred side
			// by side.
			int bx = (BaseCanvas.screenWidth-(4-minBid)*bidImageWidth) / 2;
			for (int bidIdx = minBid; bidIdx < 4; bidIdx++)
			{
				if (GameSession.hitTest(x, y, bx, bidY, bidImageWidth, bidImageHeight))
				{
					bidChoice = bidIdx;
					this.submit();
					return;
				}
				bx += bidImageWidth;
			}
		}
		if (GameSession.state == 102)
		{
			if (currentSeat == mySeat)
			{
				if (confirmShown)
				{
					handleConfirmClick(x, y);
					return;
				}
				if (GameSession.hitTest(x, y, (BaseCanvas.screenWidth-playButtonWidth)/2, playButtonY, playButtonWidth, playButtonHeight))
				{
					playCards(this.selectedCards());
					return;
				}
			}
			if (hitTestCard(x, y))
			{
				repaint();
				return;
			}
		}
	}

	/** Key press entry point; ignored while waiting */
	public final void onKey(final int key, final int action)
	{
		if (GameSession.state == -2)
		{
			return;
		}
		handleKeyCode(key, action);
	}

	/** Handle a key code and its game action */
	public final void handleKeyCode(final int key, final int action)
	{
		messageTimer = -1;
		switch (key)
		{
			case Canvas.KEY_NUM1:
				onKeyOne(key, action);
				break;
			case Canvas.KEY_NUM3:
				onKeyThree(key, action);
				break;
		}
		switch (action)
		{
			case Canvas.UP:
				if (state == 102)
				{
					page--;
					if (page < 0)
					{
						page = pageCount() - 1;
					}
					if (pageCursor > cardsOnCurrentPage() - 1)
					{
						pageCursor = cardsOnCurrentPage() - 1;
					}
					repaint();
					return;
				}
				break;
			case Canvas.LEFT:
				prevItem();
				return;
			case Canvas.RIGHT:
				nextItem();
				return;
			case Canvas.DOWN:
				if (state == 102)
				{
					page++;
					if (page >= pageCount())
					{
						page = 0;
					}
					if (pageCursor > cardsOnCurrentPage() - 1)
					{
						pageCursor = cardsOnCurrentPage() - 1;
					}
					repaint();
					return;
				}
				break;
			case Canvas.FIRE:
				submit();
				break;
		}
	}

	/** Key 1: toggle the card under the cursor */
	private final void onKeyOne(final int key, final int action)
	{
		if (state == 102)
		{
			toggleSelection();
		}
	}

	/** Key 3: deselect all cards */
	private final void onKeyThree(final int key, final int action)
	{
		if (state == 102)
		{
			clearSelection();
		}
	}

	/** Show a short message of up to three lines */
	public final void showMessage(int seat, final int len, final String m1, final String m2, final String m3)
	{
		BaseCanvas.playClip(1);
		// The message stays for 10 ticks, since tick decrements the timer every call.
		messageTimer = 10;
		messageLines = len;
		messageLine1 = m1;
		messageLine2 = m2;
		messageLine3 = m3;
		messageSeat = seat;
		messageKind = 3;
		repaint();
	}

	/** Split s on semicolons into up to limit parts */
	private static final void splitToArray(final String s, final String[] result, final int limit)
	{
		int idx = 0;
		int part;
		String p;
		int semi;
		for (part = 0; part < limit; part++)
		{
			if ((semi = s.indexOf(';', idx)) == -1)
			{
				// The result array must hold at least limit slots. For example, "a;b;c" with limit
				// 3 gives "a", "b", "c".
				p = new String(s.substring(idx));
			}
			else
			{
				p = new String(s.substring(idx, semi));
			}
			result[part] = p;
			idx = semi + 1;
		}
	}

	/** Split list on semicolons into a vector of count parts */
	private final Vector splitToVector(final String list, final int count)
	{
		final Vector cards = new Vector();
		// An empty list means zero cards, as in a pass.
		if (list.equals(""))
		{
			return cards;
		}
		int idx = 0;
		int part;
		String p;
		int semi;
		for (part = 0; part < count; part++)
		{
			if ((semi = list.indexOf(';', idx)) == -1)
			{
				p = new String(list.substring(idx));
			}
			else
			{
				p = new String(list.substring(idx, semi));
			}
			cards.addElement(p);
			idx = semi + 1;
		}
		return cards;
	}

	/** Pixel x of the card at the given hand index */
	private final int cardX(final int cardIndex)
	{
		// For example, with 13 cards per row and an offset of 13, index 15 is at x = 26 on row 1.
		return cardIndex % cardsPerRow * cardOffset;
	}

	/** Pixel row y for the card at the given hand index */
	private final int cardY(final int cardIndex)
	{
		final int top = 0;
		// The last row of the hand is drawn at the bottom and earlier rows stack upward. For
		// example, with 3 rows, row 0 sits cardHeight + 2 × rowSpacing above the bottom edge.
		int y = top + cardHeight + (pageCount() - cardIndex / cardsPerRow - 1) * rowSpacing;
		y = BaseCanvas.screenHeight - y;
		if (hasMenuButton)
		{
			y -= menuHeight;
		}
		return y;
	}

	/** Position of a seat relative to the own seat: next, previous or own */
	private final String seatLabel(final int seat)
	{
		String s = "";
		if (nextSeat(mySeat) == seat)
		{
			s = "下";
		}
		if (nextSeat(seat) == mySeat)
		{
			s = "上";
		}
		// The own seat is checked last, so it wins over the next/previous labels.
		if (seat == mySeat)
		{
			s = "本";
		}
		return s;
	}

	/** Refresh the player labels */
	public final void updatePlayerNames()
	{
		for (int s = 0; s < seatTitles.length; s++)
		{
			seatTitles[s] = seatLabel(s) + "家　" + playerNames[s] + "　" + seatScores[s];
		}
	}

	/** Remove each selected card from cards */
	public final void removeCards(final Vector cards, final Vector selected)
	{
		for (int i = 0; i < selected.size(); i++)
		{
			cards.removeElement(selected.elementAt(i));
		}
	}

	/** Handle a tap on the pass confirmation dialog */
	final void handleConfirmClick(final int x, final int y)
	{
		final int panelX = (BaseCanvas.screenWidth-confirmWidth) / 2;
		final int panelY = (BaseCanvas.screenHeight-confirmHeight) / 2;
		// Yes / No hit test
		if (GameSession.hitTest(x, y, panelX + 6, panelY + 20, 38, 16))
		{
			// The "yes" box goes through the same path as a confirmed keyboard pass, with the
			// overlay still open and choice 0.
			confirmShown = true;
			confirmChoice = 0;
			repaint();
			playCards(this.selectedCards());
		}
		else if (GameSession.hitTest(x, y, panelX + 54, panelY + 20, 38, 16))
		{
			confirmChoice = 1;
			confirmShown = false;
			repaint();
		}
	}

	/** Clear all per-round state */
	private final void resetRound()
	{
		landlordSeat = -1;
		leadSeat = -1;
		currentSeat = -1;
		minBid = 0;
		bidChoice = 0;
		countdown = -1;
		page = 0;
		pageCursor = 0;
		confirmShown = false;
		confirmChoice = 0;
		bottomCards.removeAllElements();
		handCards.removeAllElements();
		playedGroups.removeAllElements();
		for (int i = 0; i < 3; i++)
		{
			// Each seat starts with 17 cards, and the landlord gets 3 more when bidding ends.
			cardsLeft[i] = 17;
		}
		this.bidIndicator = -1;
		bidderSeat = -1;
		messageTimer = -1;
	}

	/** Handle a play broadcast by the server */
	private final void onOtherPlayed(final ResponseParser message)
	{
		countdown = -1;
		BaseCanvas.playClip(0);
		final int site = Integer.parseInt(message.getParam("idx"));
		if (site != mySeat)
		{
			final int count = Integer.parseInt(message.getParam("count"));
			final Vector cards = splitToVector(message.getParam("cards"), count);
			playedGroups.addElement(new Hand(cards, true));
			cardsLeft[site] -= count;
		}
		boolean isTrackEnd = "1".equals(message.getParam("isTrackEnd"));
		boolean isStageEnd = "1".equals(message.getParam("isStageEnd"));
		if (!isTrackEnd && !isStageEnd)
		{
			currentSeat = nextSeat(site);
			countdown = 66;
			repaint();
			return;
		}
		if (isTrackEnd)
		{
			currentSeat = -1;
			repaint();
			try
			{
				// Blocks the calling thread for 1.5 s before the finished trick is cleared.
				Thread.sleep(1500);
			}
			catch (InterruptedException ignored)
			{
			}
			playedGroups.removeAllElements();
			// The new trick's order comes from firstsite, and drawPlayedGroups derives every
			// group's seat from it.
			leadSeat = Integer.parseInt(message.getParam("firstsite"));
			currentSeat = leadSeat;
			countdown = 66;
		}
		if (isStageEnd)
		{
			currentSeat = -1;
			landlordSeat = -1;
			countdown = -1;
			repaint();
			try
			{
				Thread.sleep(2000);
			}
			catch (InterruptedException ignored)
			{
			}
			leadSeat = -1;
			playedGroups.removeAllElements();
			GameStore.saveResult(message);
			// -4 leaves the play state, so tick and the play drawing stop.
			state = -4;
		}
		repaint();
	}

	/** handle bid message responses */
	private final void onBidResult(final ResponseParser message)
	{
		countdown = -1;
		BaseCanvas.playClip(0);
		final int site = Integer.parseInt(message.getParam("idx"));
		jiaoFenValue = Integer.parseInt(message.getParam("JiaoFenValueIdx"));
		// Values 0 to 2 raise the minimum next bid to one above them. For example, a bid of 1
		// leaves only choices 2 and 3. A value of 3 or more changes neither the indicator nor
		// minBid.
		if (jiaoFenValue < 3)
		{
			bidIndicator = jiaoFenValue;
		}
		bidderSeat = site;
		messageTimer = 10;
		if (jiaoFenValue < 3)
		{
			minBid = jiaoFenValue + 1;
			bidChoice = minBid;
		}

		// Whether bidding should be ceased or continued
		boolean isBidDone = (Integer.parseInt(message.getParam("FinnishJiaoFen")) == 1);

		if (isBidDone)
		{
			landlordSeat = Integer.parseInt(message.getParam("ZhuangJia_Idx"));
			// -1: nobody became landlord
			if (landlordSeat != -1)
			{
				bidderSeat = landlordSeat;
				leadSeat = landlordSeat;
				currentSeat = landlordSeat;
				// The landlord's count goes from 17 to 20 with the three bottom cards. Only this
				// seat's hand receives the actual cards, kept in sorted order.
				cardsLeft[landlordSeat] += 3;
				final String diPaiList = message.getParam("DiPaiList");
				final String[] diPaiIds = new String[3];
				splitToArray(diPaiList, diPaiIds, 3);
				for (int i = 0; i < 3; i++)
				{
					DoudizhuCard dc = new DoudizhuCard(diPaiIds[i]);
					bottomCards.addElement(dc);
					if (landlordSeat == mySeat)
					{
						insertCard(handCards, dc);
					}
				}
				state = 102;
				countdown = 66;
			}
			else
			{
				// No landlord, so no seat may bid and the state stays at 101.
				bidTurnSeat = -1;
			}
		}
		else
		{
			bidTurnSeat = nextSeat(site);
			countdown = 30;
		}
		repaint();
	}

	/**
	 * Start a round from the dealt hand and begin bidding.
	 */
	protected final void onGameStart(final ResponseParser message)
	{
		resetRound();
		bidTurnSeat = Integer.parseInt(message.getParam("JiaoFenPlayerIdx"));
		final String pailist = message.getParam("PaiList");
		final String[] paiids = new String[17];
		splitToArray(pailist, paiids, 17);
		for (int i = 0; i < 17; i++)
		{
			DoudizhuCard c = new DoudizhuCard(paiids[i]);
			insertCard(handCards, c);
		}
		state = 101;
		countdown = 30;
		repaint();
	}

	/** Send the chosen bid, or play the selected cards */
	final void submit()
	{
		if (state == 101)
		{
			if (minBid >= 3)
			{
				return;
			}
			if (bidTurnSeat != mySeat)
			{
				return;
			}
			// Clearing the turn before sending stops a second FIRE press or tick from sending
			// another bid.
			bidTurnSeat = -1;
			final StringBuffer sb1 = new StringBuffer();
			sb1.append(615);
			sb1.append("&JiaoFenValueIdx=");
			sb1.append(bidChoice);
			BaseCanvas.getConnection().enqueue(sb1.toString());
			repaint();
		}
		if (state == 102)
		{
			Vector cards = this.selectedCards();
			playCards(cards);
		}
	}

	/** process cursor navigation */
	final void prevItem()
	{
		if (state == 101)
		{
			bidChoice--;
			if (bidChoice < minBid)
			{
				bidChoice = 3;
			}
		}
		if (state == 102)
		{
			// If confirm overlay is visible, pressing left/right toggles its options
			if (confirmShown)
			{
				if (confirmChoice == 0)
				{
					confirmChoice = 1;
				}
				else
				{
					confirmChoice = 0;
				}
			}
			else
			{
				pageCursor--;
				if (pageCursor < 0)
				{
					pageCursor = cardsOnCurrentPage() - 1;
				}
			}
		}
		repaint();
	}

	/** process cursor navigation */
	final void nextItem()
	{
		if (state == 101)
		{
			bidChoice++;
			if (bidChoice > 3)
			{
				bidChoice = minBid;
			}
		}
		if (state == 102)
		{
			// If confirm overlay is visible, pressing left/right toggles its options
			if (confirmShown)
			{
				if (confirmChoice == 0)
				{
					confirmChoice = 1;
				}
				else
				{
					confirmChoice = 0;
				}
			}
			else
			{
				pageCursor++;
				if (pageCursor >= cardsOnCurrentPage())
				{
					pageCursor = 0;
				}
			}
		}
		repaint();
	}

	/** Toggle selection of the card under the cursor */
	private final void toggleSelection()
	{
		final DoudizhuCard c = currentCard();
		if (c == null)
		{
			return;
		}
		if (c.marked)
		{
			c.marked = false;
		}
		else
		{
			c.marked = true;
		}
		repaint();
	}

	/** Deselect all cards in hand */
	private final void clearSelection()
	{
		for (int i = 0; i < handCards.size(); i++)
		{
			DoudizhuCard c = (DoudizhuCard)handCards.elementAt(i);
			if (c == null)
			{
				return;
			}
			c.marked = false;
		}
		repaint();
	}

	/** Card under the cursor, or null */
	private final DoudizhuCard currentCard()
	{
		try
		{
			if (handCards.size() == 0)
			{
				return null;
			}
			int idx = page * cardsPerRow + pageCursor;
			if (idx > handCards.size() - 1 || idx < 0)
			{
				return null;
			}
			DoudizhuCard c = (DoudizhuCard)handCards.elementAt(idx);
			return c;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/** Validate the selected cards and play them */
	private final void playCards(final Vector selected)
	{
		if (state != 102)
		{
			return;
		}
		if (currentSeat != mySeat)
		{
			showMessage(mySeat, 2, "还没轮到我", "出牌！", null);
			return;
		}
		final Hand playingGroup = new Hand(selected, false);
		if (!playingGroup.isValid())
		{
			showMessage(mySeat, 2, "出牌不符合", "规则,请重选！", null);
			return;
		}
		// First play of the track
		if (playedGroups.isEmpty())
		{
			// Must not skip
			if (selected.size() == 0)
			{
				showMessage(mySeat, 2, "首家必须出牌", "不能通过！", null);
				return;
			}
		}
		// a later member of the track
		else
		{
			final Hand lastGroup = lastPlayedGroup();
			// Pass
			if (selected.size() == 0)
			{
				// ask for "pass confirmation"
				if (!confirmShown)
				{
					// The first request for an empty play only opens the confirmation. The next
					// call decides based on confirmChoice.
					confirmShown = true;
					confirmChoice = 0;
					repaint();
					return;
				}

				// confirmed pass: send zero-card group
				confirmShown = false;
				// Choice 1 just closes the overlay, and no pass is sent.
				if (confirmChoice == 0)
				{
					sendPlay(playingGroup);
				}
				return;
			}
			// Must beat the most recent non-pass group
			else if (playingGroup.compareTo(lastGroup) > 0)
			{
			}
			// smaller
			else
			{
				// A card-count mismatch is reported first, then a same-kind play that is too
				// small, and otherwise a kind mismatch.
				if (playingGroup.count() != lastGroup.count())
				{
					showMessage(mySeat, 2, "出牌张数错误", "需要出" + lastGroup.count() + "张", null);
				}
				else if (playingGroup.kind == lastGroup.kind)
				{
					showMessage(mySeat, 2, "您出牌太小", "请重新选牌！", null);
				}
				else
				{
					showMessage(mySeat, 2, "出牌类型不匹", "配,请重新选牌！", null);
				}
				return;
			}
		}
		sendPlay(playingGroup);
	}

	/** Most recent non-pass group of the trick, or null */
	final Hand lastPlayedGroup()
	{
		if (playedGroups.size() == 0)
		{
			return null;
		}
		for (int i = playedGroups.size() - 1; i >= 0; i--)
		{
			Hand g = (Hand)playedGroups.elementAt(i);
			if (g.count() > 0)
			{
				return g;
			}
		}
		return null;
	}

	/** Number of passes among the last two groups */
	final int recentPassCount()
	{
		int n = 0;
		for (int i = playedGroups.size() - 1; i >= 0; i--)
		{
			// Only the last two groups are examined, so the result is 0, 1 or 2.
			if (i >= playedGroups.size() - 2)
			{
				Hand group = (Hand)playedGroups.elementAt(i);
				if (group.count() == 0)
				{
					n++;
				}
			}
			else
			{
				return n;
			}
		}
		return n;
	}

	/** Number of card rows in hand */
	public final int pageCount()
	{
		// This is a ceiling division. For example, 20 cards at 7 per row give 3 rows.
		int n = handCards.size() / cardsPerRow;
		if (handCards.size() % cardsPerRow > 0)
		{
			n++;
		}
		return n;
	}

	/** Number of cards in the current row */
	public final int cardsOnCurrentPage()
	{
		int pageCount = pageCount();
		if (page < pageCount - 1)
		{
			return cardsPerRow;
		}
		else
		{
			// The last row holds the remainder. For example, 20 cards at 7 per row leave 6.
			return handCards.size() - (pageCount - 1) * cardsPerRow;
		}
	}

	/** Image for a card */
	public final synchronized Image cardImage(final DoudizhuCard c)
	{
		// Jokers are the last two images
		if (c.suit == 4)
		{
			// A suit of 4 with rank 0 or 1 selects the two joker images after the 52 suited cards.
			if (c.rank == 0)
			{
				return cardImages[52];
			}
			if (c.rank == 1)
			{
				return cardImages[53];
			}
		}
		// Ranks 14 and 15 use the first two columns of the sheet
		int index = c.rank;
		if (index == 14)
		{
			index = 0;
		}
		else if (index == 15)
		{
			index = 1;
		}
		else
		{
			index--;
		}
		// Each suit takes 13 consecutive images. Ranks 14 and 15 map to columns 0 and 1, and any
		// other rank r maps to column r - 1. For example, suit 2 with rank 14 gives index 26, and
		// suit 0 with rank 3 gives index 2.
		index = c.suit * 13 + index;
		return cardImages[index];
	}

	/** Reset the round */
	public final void begin()
	{
		resetRound();
	}

	/** Draw a card, raised when selected */
	public final void drawCard(final DoudizhuCard c, final Graphics g, final int x, final int y)
	{
		if (c == null)
		{
			return;
		}
		try
		{
			final Image img = cardImage(c);
			if (c.marked)
			{
				g.drawImage(img, x, y - 5, Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
			}
		}
		catch (final Exception e)
		{
		}
	}

	/**
	 * Draw a double frame around a card, raised when selected.
	 */
	public final void highlightCard(DoudizhuCard c, Graphics g, int drawX, int drawY, int cardWidth, int cardHeight)
	{
		if (c.marked)
		{
			g.drawRect(drawX, drawY - 5, cardWidth, cardHeight);
			g.drawRect(drawX - 1, drawY - 5 - 1, cardWidth + 2, cardHeight + 2);
		}
		else
		{
			g.drawRect(drawX, drawY, cardWidth, cardHeight);
			g.drawRect(drawX - 1, drawY - 1, cardWidth + 2, cardHeight + 2);
		}
	}

	public final void drawBottomCards(final Graphics g)
	{
		try
		{
			for (int i = 0; i < bottomCards.size(); i++)
			{
				final DoudizhuCard c = (DoudizhuCard)bottomCards.elementAt(i);
				final int x = (BaseCanvas.screenWidth-bottomCards.size() * cardWidth) / 2 + i * cardWidth;
				final int y = g.getFont().getHeight() + 2;
				drawCard(c, g, x, y);
			}
		}
		catch (final Exception e)
		{
		}
	}

	final void drawConfirm(final Graphics g)
	{
		final int panelX = (BaseCanvas.screenWidth-confirmWidth) / 2;
		final int panelY = (BaseCanvas.screenHeight-confirmHeight) / 2;
		// Draw panel and overlay
		g.drawImage(confirmPassImage, panelX, panelY, Graphics.LEFT | Graphics.TOP);
		g.setColor(0xff0000);
		// current selection highlight
		if (confirmChoice == 0)
		{
			g.drawRect(panelX + 6, panelY + 20, 38, 16);
			g.drawRect(panelX + 6 + 1, panelY + 20 + 1, 36, 14);
		}
		else
		{
			g.drawRect(panelX + 54, panelY + 20, 38, 16);
			g.drawRect(panelX + 54 + 1, panelY + 20 + 1, 36, 14);
		}
	}

	final void drawBidChoices(final Graphics g)
	{
		if (this.minBid >= 3)
		{
			return;
		}
		if (this.bidTurnSeat == this.mySeat)
		{
			// For example, a 176-pixel screen, 40-pixel images and minBid 1 give three images
			// starting at x = 28.
			int x = (BaseCanvas.screenWidth-(4-this.minBid) * bidImageWidth) / 2;
			int startx = x;
			for (int i = this.minBid; i < 4; i++)
			{
				Image img = bidImages[i];
				g.drawImage(img, x, this.bidY, Graphics.LEFT | Graphics.TOP);
				x += bidImageWidth;
			}

			// Selection arrow
			int sx = startx + (bidChoice - minBid) * bidImageWidth + bidImageWidth / 2;
			int sy = this.bidY - 1;
			// The arrow's bottom centre sits just above the middle of the chosen image.
			g.drawImage(arrowImage, sx, sy, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	final void drawGroup(final Graphics g, final Hand group, final int startX, final int startY)
	{
		int x = startX;
		if (group.count() == 0)
		{
			g.drawImage(passImage, x, startY, Graphics.LEFT | Graphics.TOP);
			return;
		}
		for (int i = 0; i < group.count(); i++)
		{
			// The offset is added before each card, so a group spans (count + 1) × cardOffset. The
			// seat positions in drawPlayedGroups use that width.
			x += cardOffset;
			final DoudizhuCard c = (DoudizhuCard)group.cards.elementAt(i);
			drawCard(c, g, x, startY);
		}
	}

	private final void drawPlayedGroups(final Graphics g)
	{
		if (leadSeat < 0)
		{
			return;
		}
		int x = 10;
		int y = 10;
		// Show at most the last three groups
		final int from = playedGroups.size() - 3;
		// Only the last three groups are drawn, one per seat, newest first.
		for (int i = playedGroups.size() - 1; i >= (from < 0 ? 0 : from); i--)
		{
			Hand group = (Hand)playedGroups.elementAt(i);
			if (group == null)
			{
				continue;
			}
			// This assumes one group per seat in turn order starting at leadSeat, with passes
			// stored as zero-card groups. An omitted pass would shift every later group onto the
			// wrong seat.
			int site = (leadSeat + i) % 3;
			if (site == mySeat)
			{
				x = (BaseCanvas.screenWidth-(group.count() + 1) * cardOffset) / 2;
				y = BaseCanvas.screenHeight - avatarHeight - 2;
				y -= rowSpacing * pageCount();
				if (hasMenuButton)
				{
					y -= menuHeight;
				}
			}
			if (nextSeat(mySeat) == site)
			{
				x = BaseCanvas.screenWidth - (group.count() + 1) * cardOffset - 5;
				if (x < 0)
				{
					x = 0;
				}
				y = BaseCanvas.screenHeight / 6+ rowSpacing+2;
			}
			if (nextSeat(site) == mySeat)
			{
				x = 2;
				y = BaseCanvas.screenHeight / 6 + rowSpacing;
			}
			// don't draw the current player group being played
			if (site == mySeat && currentSeat == mySeat)
			{
				// While it is this seat's turn, its own group from the previous round of the trick
				// is hidden.
				continue;
			}
			drawGroup(g, group, x, y);
		}
	}

	/** Draw the waiting message and the seats */
	final void drawWaiting(final Graphics g)
	{
		int esw = g.getFont().stringWidth(statusText) + 4;
		int esh = g.getFont().getHeight() + 4;

		int boxX = (BaseCanvas.screenWidth-esw) / 2;
		int boxY = (BaseCanvas.screenHeight-esh) / 2;
		drawPanel(g, boxX, boxY, esw, esh);

		g.setColor(0);
		int textY = boxY + 2;
		g.drawString(statusText, boxX + 2, textY, Graphics.LEFT | Graphics.TOP);
		if (hasMenuButton)
		{
			g.drawImage(menuImage, menuX, menuY, Graphics.LEFT | Graphics.TOP);
		}
		for (int i = 0; i < playerCount; i++)
		{
			drawSeat(g, i);
		}
	}

	final boolean hitTestCard(final int x, final int y)
	{
		int pageCount = pageCount();
		try
		{
			for (int i = 0; i < handCards.size(); i++)
			{
				DoudizhuCard c = (DoudizhuCard)handCards.elementAt(i);
				if (c == null)
				{
					continue;
				}
				int px = cardX(i);
				int py = cardY(i);
				if (c.marked)
				{
					// Selected cards are drawn 5 pixels higher, so their hit box moves with them.
					py -= 5;
				}
				// Later cards cover earlier ones, so only the visible strip counts. The full width
				// applies only to the last card of a row or of the hand.
				int w = cardOffset;
				if ((i + 1) % cardsPerRow == 0 || i == handCards.size() - 1)
				{
					w = cardWidth;
				}
				int h = rowSpacing;
				// Only the bottom row is uncovered below, so it gets the full card height. Other
				// rows get only the strip above the next row.
				if (pageCount == i / cardsPerRow + 1)
				{
					h = cardHeight;
				}
				if (GameSession.hitTest(x, y, px, py, w, h))
				{
					page = i / cardsPerRow;
					pageCursor = i % cardsPerRow;
					c.marked = !c.marked;
					return true;
				}
			}
			return false;
		}
		catch (Exception ex)
		{
		}
		return false;
	}

	/** Cards currently selected in the hand */
	public final Vector selectedCards()
	{
		Vector cards = new Vector();
		for (int i = 0; i < handCards.size(); i++)
		{
			DoudizhuCard c = (DoudizhuCard)handCards.elementAt(i);
			if (c.marked)
			{
				cards.addElement(c);
			}
		}
		return cards;
	}

	/** Play automatically: lead the first card in hand, or pass */
	final void playLowestCard()
	{
		final Vector cards = new Vector();
		if (playedGroups.isEmpty())
		{
			// This leads with the lowest card when the trick is empty, and otherwise sends an
			// empty group as a pass. It skips the validity check and the pass confirmation.
			cards.addElement(handCards.firstElement());
		}
		confirmShown = false;
		sendPlay(new Hand(cards, false));
	}

	/** Timer tick: when the countdown reaches zero, bid the minimum or play automatically */
	public final void tick()
	{
		messageTimer--;
		if (state < 0)
		{
			return;
		}
		// Countdown inactive
		if (countdown < 0)
		{
			return;
		}

		if (state == 101)
		{
			if (countdown == 0)
			{
				// No auto-bid once the minimum has passed the last choice.
				if (minBid >= 3)
				{
					return;
				}
				if (bidTurnSeat != mySeat)
				{
					return;
				}
				// Same guard as submit. On timeout the lowest allowed bid is sent.
				bidTurnSeat = -1;
				final StringBuffer sb1 = new StringBuffer();
				sb1.append(615);
				sb1.append("&JiaoFenValueIdx=");
				sb1.append(minBid);
				BaseCanvas.getConnection().enqueue(sb1.toString());
			}
		}
		if (state == 102 && countdown == 0)
		{
			if (currentSeat == mySeat)
			{
				playLowestCard();
			}
		}
		repaint();
	}

	/** Dispatch a server message by type */
	public final void onMessage(final ResponseParser message)
	{
		switch (message.parseLeadingInt())
		{
			case 615:
				this.onBidResult(message);
				break;
			case 616:
				onOtherPlayed(message);
				break;
		}
	}

	/** Send a played group (empty for a pass), ending the trick or round when due */
	public final void sendPlay(final Hand group)
	{
		confirmShown = false;
		BaseCanvas.playClip(2);
		StringBuffer body = new StringBuffer();
		body.append(616);
		body.append("&count=");
		body.append(group.count());
		if (group.count() > 0)
		{
			body.append("&cards=");
			for (int i = 0; i < group.count(); i++)
			{
				DoudizhuCard c = (DoudizhuCard)(group.cards.elementAt(i));
				// Every code is followed by ';', including the last. The receiver splits exactly
				// count parts, so the trailing separator is ignored.
				body.append(c.getText());
				body.append(";");
			}
		}
		// Kinds 200 and 400 are reported with the isBombHuoJian flag.
		if (group.kind == 200 || group.kind == 400)
		{
			body.append("&isBombHuoJian=1");
		}
		// Local counts and the hand are updated here. The broadcast of this seat's own play is
		// therefore skipped in onOtherPlayed.
		cardsLeft[mySeat] -= group.count();
		playedGroups.addElement(group);
		this.removeCards(handCards, group.cards);

		// Play is over?
		boolean trackEnd = recentPassCount() == 2;
		// game is over?
		boolean gameOver = false;
		// Checks all three seats starting from leadSeat. leadSeat must be 0 to 2 here, because a
		// negative s % 3 would index outside cardsLeft.
		for (int s = leadSeat; s < leadSeat + 3; s++)
		{
			if (cardsLeft[s % 3] == 0)
			{
				gameOver = true;
				break;
			}
		}
		// Two trailing passes, the latest being this one, end the trick. A seat reaching zero
		// cards ends the round. Otherwise the play is sent at once and the turn moves on.
		if (!trackEnd && !gameOver)
		{
			BaseCanvas.getConnection().enqueue(body.toString());
			currentSeat = nextSeat(mySeat);
			countdown = 66;
			page = 0;
			pageCursor = 0;
			repaint();
			return;
		}
		// At a trick or round end the message is held until after the pause, so it can carry
		// isTrackEnd/firstsite or isStageEnd with the leavecount fields.
		page = 0;
		pageCursor = 0;
		currentSeat = -1;
		leadSeat = -1;
		countdown = -1;
		repaint();
		try
		{
			Thread.sleep(1500);
		}
		catch (InterruptedException ignored)
		{
		}
		playedGroups.removeAllElements();
		// Current player reset to go again if the track resets
		if (trackEnd)
		{
			// After my pass that follows another pass, the next seat is the one that made the last
			// non-pass play, so it leads the new trick.
			currentSeat = nextSeat(mySeat);
			leadSeat = currentSeat;
			countdown = 66;
			body.append("&isTrackEnd=1");
			body.append("&firstsite=");
			body.append(leadSeat);
		}
		if (gameOver)
		{
			body.append("&isStageEnd=1");
			for (int i = 0; i < 3; i++)
			{
				body.append("&leavecount");
				body.append(i);
				body.append("=");
				body.append(cardsLeft[i]);
			}
		}
		BaseCanvas.getConnection().enqueue(body.toString());
		repaint();
	}

	/** Load images and reset the round */
	public final void load()
	{
		loadImages();
		begin();
	}

	/** Insert a card before the first card it does not rank above */
	public final void insertCard(final Vector cards, final DoudizhuCard c)
	{
		if (cards.size() > 0)
		{
			for (int i = 0; i < cards.size(); i++)
			{
				// Keeps the hand in ascending compareTo order, and a new card goes before an equal
				// one. The first card is therefore the lowest.
				if (c.compareTo((DoudizhuCard)cards.elementAt(i)) <= 0)
				{
					cards.insertElementAt(c, i);
					return;
				}
			}
			cards.addElement(c);
			return;
		}
		cards.addElement(c);
	}

	/** crop card images from atlas and draw */
	private final synchronized void loadImages()
	{
		Image mig = null;
		try
		{
			mig = Image.createImage(resourcePath + "cards2.png");
		}
		catch (IOException e)
		{
		}
		// size of card
		cardHeight = mig.getHeight() / 5;
		// The sheet is a grid of 13 columns by 5 rows, so one card is a thirteenth of its width
		// and a fifth of its height.
		cardWidth = mig.getWidth() / 13;

		if (cardWidth < 13)
		{
			// On narrow cards the overlap step shrinks to four fifths of the width so part of each
			// covered card stays visible. For example, a width of 10 gives an offset of 8.
			cardOffset = cardWidth - cardWidth / 5;
		}

		// Rows of the hand overlap by a tenth of a card. For example, a card height of 40 gives a
		// spacing of 36. This replaces the constructor's value, which was computed before
		// cardHeight was known.
		rowSpacing = cardHeight - (cardHeight / 10);

		// This depends on the cardOffset set above. For example, a 176-pixel screen with an offset
		// of 13 gives 13 cards per row. All page and cursor math uses this value, so it must be
		// set before any hand is laid out.
		cardsPerRow = BaseCanvas.screenWidth / cardOffset;
		// cut and draw card
		for (int i = 0; i < 54; i++)
		{
			// Card i is cut from column i % 13 and row i / 13 of the sheet by drawing the sheet
			// shifted left and up into a card-sized image. For example, i = 40 gives column 1, row
			// 3, and the two jokers (52, 53) come from row 4, columns 0 and 1.
			Image img = Image.createImage(cardWidth, cardHeight);
			Graphics g = img.getGraphics();
			// Copy a card from the pieces bitmap
			g.drawImage(mig, -1 * i % 13 * cardWidth, -1 * i / 13 * cardHeight, Graphics.LEFT | Graphics.TOP);
			// 存储
			cardImages[i] = img;
		}

		// Arrow marking the chosen bid
		try
		{
			arrowImage = Image.createImage(resourcePath + "arrow.png");
		}
		catch (Exception e)
		{
		}
		mig = null;
		try
		{
			mig = Image.createImage(resourcePath + "jiaofen.png");
		}
		catch (IOException e)
		{
		}
		bidImageWidth = mig.getWidth() / 4;
		bidImageHeight = mig.getHeight();
		bidY = BaseCanvas.screenHeight / 2 - bidImageHeight;
		// Draw the bid images
		for (int i = 0; i < 4; i++)
		{
			Image img = Image.createImage(bidImageWidth, bidImageHeight);
			Graphics g = img.getGraphics();
			g.drawImage(mig, -1 * i * bidImageWidth, 0, Graphics.LEFT | Graphics.TOP);
			bidImages[i] = img;
		}
		// Play button
		if (hasMenuButton)
		{
			try
			{
				playButton = Image.createImage(resourcePath + "play.png");
				playButtonHeight = playButton.getHeight();
				playButtonWidth = playButton.getWidth();
				playButtonY = BaseCanvas.screenHeight - 2 - playButtonHeight;
			}
			catch (Exception e)
			{
			}
		}
		try
		{
			passImage = Image.createImage(resourcePath + "pass.png");
			confirmPassImage = Image.createImage(resourcePath + "confirmpass.png");
			confirmWidth = confirmPassImage.getWidth();
			confirmHeight = confirmPassImage.getHeight();
		}
		catch (IOException exception)
		{
		}
	}

}
