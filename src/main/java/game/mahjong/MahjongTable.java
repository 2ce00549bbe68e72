/*
 * Runs the client side of a mahjong table for one seat. It holds this seat's hand, every seat's
 * melds and the shared discard pile, and paints the table for the current state. Server messages
 * with codes 513–521 arrive through onMessage and update that state. Local choices send commands
 * with the same codes through BaseCanvas.getConnection().enqueue. A tile arriving by discard, draw
 * or added kong sets claimFlags and chowFlags and opens the action bar (inClaim); keys, pointer
 * taps or the tick countdown then pick an action, whose send method queues a command and calls
 * resetRound. load must run before anything else, since melds, checker and all images are created
 * there.
 */
package game.mahjong;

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
 * The seat, state, countdown and message fields used throughout are not declared here and come
 * from GameSession.
 */
public final class MahjongTable extends GameSession {

	/**
	 * Enabled slots of the main action bar, indexed as in runAction: 0 calls sendHu, 1 calls
	 * sendClaim or sendGang, 2 calls sendPong and 3 opens the chow sub-bar; slot 4 (pass) has no
	 * flag because it is always enabled.
	 */
	private boolean[] claimFlags = { false, false, false, false };
	/**
	 * One flag per chow position, as built by onMsgChow: 0 gives pickedCard, next(), shiftUp(2); 1
	 * gives previous(), pickedCard, next(); 2 gives shiftDown(2), previous(), pickedCard.
	 */
	private boolean[] chowFlags = { false, false, false };
	/**
	 * Key of the tile checkClaims found for an own-turn claim; markClaimable raises every hand
	 * tile with this key while slot 1 is selected.
	 */
	String lastCardKey = "";

	/**
	 * Discards from all seats in arrival order; claim messages remove the last element, which is
	 * the claimed tile.
	 */
	public Vector discards = new Vector();

	/**
	 * Cursor in a hand split into pages of six: the raised slot is handPage * 6 + handCursor,
	 * counted over unselected tiles and then the drawn tile. A page of 100 matches no slot, so no
	 * tile is raised until resetCursor or setCursor runs.
	 */
	public int handPage = 100, handCursor = 0;
	/**
	 * The last tile discarded (onMsgDiscard) or added to a kong (onMsgAddedKong); sendPong,
	 * sendChow and sendGang put its key in their commands.
	 */
	Tile pickedCard = null;
	/**
	 * True while the action bar is shown; keys then move the bar, and paintHand raises marked
	 * tiles instead of the cursor tile.
	 */
	boolean inClaim = false;
	/**
	 * This seat's concealed tiles, kept in order by TileSet.insertTileSorted. The drawn tile stays
	 * in this list but is flagged selected and painted apart.
	 */
	public Vector handCards = new Vector();
	/**
	 * One Vector of TileSet per seat, sized to playerCount in load.
	 */
	public Vector[] melds;

	/**
	 * stageNo comes from curstageno and dealerSeat from zhuang in the game-start message.
	 */
	public int stageNo, dealerSeat;

	/**
	 * Created in load; its counts history and result fields are read and written by the message
	 * handlers and sendHu.
	 */
	HandAnalyzer checker = null;

	/**
	 * Column of starImage drawn at the message seat: onMsgRoundEnd uses 0, the kong messages 1,
	 * onMsgPong 2 and onMsgChow 3. -1 hides it.
	 */
	int starFrame = -1;
	/**
	 * winCards, winnerSeat, fanLines and totalFan are filled by onMsgRoundEnd and read only by
	 * paintWin.
	 */
	Vector winCards;
	int winnerSeat = -1;
	String[] fanLines = null;
	int totalFan = 0;
	/**
	 * Which own-turn claim checkClaims found: 0 when findQuad found four alike in the hand, 1 when
	 * findPairedTile matched a tile against an existing meld. sendClaim branches on it.
	 */
	int claimKind = 0;
	/**
	 * Set to 83 at game start and decremented by the pass, kong and gang messages.
	 */
	public int pendingCount;
	/**
	 * Tile flagged selected by selectDrawn; paintHand draws it after the other tiles with a
	 * 2-pixel gap.
	 */
	Tile drawnCard = null;

	/**
	 * Both image arrays get 38 slots: 34 tile faces plus four frame and back images filled by
	 * loadImages. resourcePath is the folder all images load from.
	 */
	public MahjongTable() {
		discards = new Vector();
		smallTiles = new Image[38];
		largeTiles = new Image[38];
		handPage = 100;
		handCursor = 0;
		pickedCard = null;
		inClaim = false;
		claimFlags = new boolean[] { false, false, false, false };
		chowFlags = new boolean[] { false, false, false };
		lastCardKey = "";
		claimKind = 0;
		starFrame = -1;
		winCards = new Vector();
		winnerSeat = -1;
		fanLines = null;
		totalFan = 0;
		checker = null;
		drawnCard = null;
		resourcePath = "/g/";
	}

	/**
	 * Slots 0–33 hold tile faces cut from the s.png and b.png sheets, and slots 34–37 hold frames
	 * and backs. Small slots 36 and 37 point to the same images as 34 and 35.
	 */
	public Image[] smallTiles, largeTiles;

	/**
	 * Asks the checker whether the hand wins with firedTile. On another seat's turn firedTile is
	 * inserted into the hand passed to the checker. On this seat's turn the drawn tile is already
	 * in handCards. A win enables slot 0 and preselects it. Nothing here clears slot 0; resetRound
	 * does.
	 */
	final void checkHu(boolean robbingKong, Tile firedTile) {
		Vector hand = TileSet.copyOf(handCards);
		Vector myMelds = TileSet.copyOf(melds[mySeat]);
		// mine tells the checker whether the tile was self-drawn; robbingKong is true only when
		// called from onMsgAddedKong.
		boolean mine = (currentSeat == mySeat);
		if (currentSeat != mySeat)
			TileSet.insertTileSorted(hand, firedTile);
		boolean won = checker.checkHand(hand, myMelds, mine, robbingKong,
				firedTile, true);
		if (won) {
			claimFlags[0] = true;
			actionSel = 0;
			inClaim = true;
		}
		hand.removeAllElements();
		myMelds.removeAllElements();
	}

	/**
	 * On a result page, any key leaves it exactly as onPointer does. Otherwise the key goes to
	 * handleKey.
	 */
	public final void onKey(int keyCode, int gameAction) {
		if ((state == -103) || (state == -104)) {
			state = -4;
			BaseCanvas.playClip(3);
			requestRepaint();
		} else
			handleKey(keyCode, gameAction);
	}

	/**
	 * The background is filled first, so states with no case (such as -4) show only the plain
	 * table colour.
	 */
	public final void paint(Graphics g) {
		g.setColor(0x29750b);
		g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		int mode = state;

		switch (mode) {
		case -2: {
			paintBorder(g);
			paintWaiting(g);
			break;
		}
		case -103: {
			paintWin(g);
			break;
		}
		case -104: {
			paintDraw(g);
			break;
		}
		case 102: {
			paintBorder(g);
			paintOpponents(g);
			paintStatus(g);
			paintOverlay(g);
			break;
		}
		}
	}

	/**
	 * Lists the winner's label, total fan value and one line per fan entry from the top. It then
	 * draws winCards in rows of eight large tiles, stacked up from just above the bottom prompt
	 * line.
	 */
	final void paintWin(Graphics g) {
		g.setColor(0xffffff);
		int lineH = 0;
		drawText(g, seatLabel(winnerSeat) + "\u5bb6\u80e1",
				BaseCanvas.screenWidth / 2, 1, Graphics.HCENTER | Graphics.TOP);
		lineH += 1 + g.getFont().getHeight();
		g.drawString("总番值:" + totalFan, 1, lineH, Graphics.LEFT | Graphics.TOP);
		for (int i = 0; i < fanLines.length; i++) {
			lineH += g.getFont().getHeight();
			g.drawString(fanLines[i], 1, lineH, Graphics.LEFT | Graphics.TOP);
		}
		int tiles_y_off = 0;
		tiles_y_off = BaseCanvas.screenHeight - g.getFont().getHeight();
		// Rows round up. With 14 winning tiles, 14 / 8 = 1 with remainder 6 gives 2 rows, so the
		// tiles start at screenHeight minus the font height minus 2 * baseH.
		int rows = winCards.size() / 8;
		if (winCards.size() % 8 > 0)
			rows++;
		tiles_y_off = tiles_y_off - rows * baseH;
		for (int i = 0; i < winCards.size(); i++) {
			// Tile i goes in column i % 8 and row i / 8, with a 1-pixel left margin.
			paintTile((Tile) winCards.elementAt(i), g, 1 + i % 8 * baseW,
					tiles_y_off + (i / 8) * baseH, true, true, true);
		}
		drawText(g, "任意键继续...", BaseCanvas.screenWidth / 2,
				BaseCanvas.screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
	}

	final void paintDraw(Graphics g) {
		g.setColor(0xffffff);
		g.drawString("流 局", BaseCanvas.screenWidth / 2,
				BaseCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Lays out the hand in zone 0 slots: first the unselected tiles, then the drawn tile, then
	 * each meld of this seat. idx counts only painted slots, so it lines up with the cursor index
	 * and with pickAt, which walks the tiles in the same order.
	 */
	private final void paintHand(Graphics g) {
		int tx = 0, ty = 0;
		int idx = 0;
		// Marks are recomputed on each paint, so they follow actionSel as the bar selection moves.
		markClaimable();
		Tile t;

		for (int i = 0; i < handCards.size(); i++) {

			tx = tileX(0, idx);
			ty = tileY(0, idx);
			if ((t = (Tile) handCards.elementAt(i)).selected)
				continue;
			if (!inClaim) {
				if (idx == handPage * 6 + handCursor) {
					ty -= 3;
				}
			} else {
				if (t.marked)
					ty -= 3;
			}
			paintTile(t, g, tx, ty, true, true, true);
			idx++;
		}
		t = drawnCard;
		if (t != null) {

			tx = tileX(0, idx);
			ty = tileY(0, idx);
			tx += 2;
			if (!inClaim) {
				if (idx == handPage * 6 + handCursor) {
					ty -= 3;
				}
			} else {
				if (t.marked)
					ty -= 3;
			}
			paintTile(t, g, tx, ty, true, true, true);
			idx++;
		}
		// Each meld takes three slots even when it is a quad, because paintMeld draws only three
		// positions.
		for (int j = 0; j < melds[mySeat].size(); j++) {
			paintMeld(g, (TileSet) melds[mySeat].elementAt(j), 0, idx);
			idx += 3;
		}
	}

	/**
	 * Draws a meld in three slots. A chow shows its three tiles; other melds repeat the first
	 * tile. Zone 0 is this seat, which also selects the large images. A quad whose index is not -1
	 * draws a back in all three slots and then the face again in the middle slot. Sets that are
	 * not quad, triplet or chow draw nothing.
	 */
	private final void paintMeld(Graphics g, TileSet m, int zone, int startIdx) {
		if (m == null) {
			return;
		}
		boolean mine = (zone == 0);
		if (m.isQuad() || m.isTriplet() || m.isChow()) {
			Tile t = m.tileAt(0);
			int tx = 0, ty = 0;

			for (int i = 0; i < 3; i++) {

				if (i > 0 && m.isChow())
					t = m.tileAt(i);
				tx = tileX(zone, startIdx + i);
				ty = tileY(zone, startIdx + i);
				tx += 1;
				ty += 1;
				if (!m.isQuad() || m.index == -1) {
					paintTile(t, g, tx, ty, false, true, mine);
				} else {
					paintTile(t, g, tx, ty, false, false, mine);
					if (i == 1)
						paintTile(t, g, tx, ty, false, true, mine);
				}
			}
		}
	}

	/**
	 * Selected bar slot: 0–4 in mode 0, where 4 is pass, and 0–3 in mode 1, where 3 returns to the
	 * main bar. The bar layout fields are static and set by loadImages.
	 */
	static int actionSel; 
	private static int actionW, actionH; 
	private static int actionLeft, actionLeftAlt; 
	private static int actionTop; 
	/**
	 * 0 shows the main bar, 1 the chow sub-bar.
	 */
	int actionMode; 

	/**
	 * Rows are cut from the 16 frames of action.png by the boundaries in loadImages: rows 0 and 2
	 * hold five frames each (main bar, enabled and disabled), rows 1 and 3 hold three (chow bar,
	 * enabled and disabled).
	 */
	private static Image[][] actionImages = new Image[4][5]; 
	private static Image arrowImage; 

	/**
	 * Each slot uses its enabled or disabled frame from its flag. The last slot always uses row 0
	 * frame 4. Chow slot i uses frame 2 - i, so its frames appear in reverse order. The arrow is
	 * centred above actionSel, just over the bar.
	 */
	private final void paintActions(Graphics g) {

		if (actionMode == 0) {
			for (int i = 0; i < 4; i++) {
				g.drawImage(claimFlags[i] == true ? actionImages[0][i]
						: actionImages[2][i], actionLeft + i * actionW, actionTop,
						Graphics.TOP | Graphics.LEFT);
			}
			g.drawImage(actionImages[0][4], actionLeft + 4 * actionW, actionTop,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(arrowImage, actionLeft + (actionSel * actionW)
					+ (actionW - arrowImage.getWidth()) / 2, actionTop
					- arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		} else {
			for (int i = 0; i < 3; i++) {
				g.drawImage(chowFlags[i] == true ? actionImages[1][(2 - i)]
						: actionImages[3][(2 - i)], actionLeftAlt + i * actionW,
						actionTop, Graphics.TOP | Graphics.LEFT);
			}
			g.drawImage(actionImages[0][4], actionLeftAlt + 3 * actionW,
					actionTop, Graphics.TOP | Graphics.LEFT);
			g.drawImage(arrowImage, actionLeftAlt + (actionSel * actionW)
					+ (actionW - arrowImage.getWidth()) / 2, actionTop
					- arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the message seat's avatar, star and bubble only during play and only while tick has
	 * not yet run messageKind down to zero.
	 */
	final void paintOverlay(Graphics g) {
		if (state <= 0)
			return;
		if (messageSeat < 0)
			return;
		if (messageKind <= 0)
			return;
		paintSeat(g, messageSeat);
	}

	/**
	 * Finds the tile at the cursor by walking unselected tiles in paint order. When the cursor
	 * passes them all, it falls back to the selected (drawn) tile. With 13 unselected tiles plus a
	 * drawn one, cursor index 13 (page 1, column 1) returns the drawn tile. handPage 100 also
	 * returns the drawn tile, or null when there is none.
	 */
	final Tile getCursorCard() {
		int idx = 0, selIdx = -1, cursIdx = -1;
		for (int i = 0; i < handCards.size(); i++) {
			Tile t = (Tile) handCards.elementAt(i);
			if (t.selected) {
				cursIdx = i;
				continue;
			}
			if (idx == handPage * 6 + handCursor) {
				selIdx = i;
				break;
			}
			idx++;
		}
		if (selIdx == -1) {
			if (cursIdx != -1)
				selIdx = cursIdx;
			else
				return null;
		}
		return (Tile) handCards.elementAt(selIdx);
	}

	/**
	 * Returns a one-character label for a seat relative to this one. With four players, a seat of
	 * the same parity gets the opposite label, the next seat gets one label and the seat before
	 * gets another. With two players every other seat gets the opposite label. This seat gets its
	 * own label.
	 */
	private final String seatLabel(int seat) {
		String srole = "";
		if (seat == mySeat) {
			srole = "本";
		} else if (playerCount == 4) {
			if (seat % 2 == mySeat % 2 && seat != mySeat)
				srole = "对";
			if (nextSeat(mySeat) == seat)
				srole = "下";
			if (nextSeat(seat) == mySeat)
				srole = "上";
		} else {
			if (seat != mySeat)
				srole = "对";
		}
		return srole;
	}

	/**
	 * Clears all claim state and the drawn-tile selection through clearMarks, and resets the bar
	 * to mode 0 with pass selected. It parks the cursor at page 100, so callers that want a
	 * visible cursor call resetCursor, setCursor or selectDrawn afterwards.
	 */
	private final void resetRound() {
		inClaim = false;
		for (int i = 0; i < claimFlags.length; i++) {
			claimFlags[i] = false;
		}
		for (int i = 0; i < chowFlags.length; i++) {
			chowFlags[i] = false;
		}
		clearMarks();
		handPage = 100;
		actionMode = 0;
		actionSel = 4;
		lastCardKey = "";
	}

	/**
	 * Order matters: melds needs playerCount, and the checker must exist before begin, because
	 * begin runs clearState, which writes checker.counts.
	 */
	public final void load() {
		melds = new Vector[playerCount];
		for (int i = 0; i < melds.length; i++) {
			melds[i] = new Vector();
		}
		loadImages();
		checker = new HandAnalyzer(this);
		begin();
	}

	/**
	 * s.png and b.png are sheets of 9 columns by 4 rows. Only the first 34 cells are cut: cell i
	 * sits at column i % 9 and row i / 9, and is copied by drawing the whole sheet at a negative
	 * offset into a cell-sized image. Cell 13 comes from column 4, row 1.
	 */
	private final synchronized void loadImages() {
		Image whole = BaseCanvas.loadImage(resourcePath + "s.png");
		smallTileW = whole.getWidth() / 9;
		smallTileH = whole.getHeight() / 4;
		// The tile gaps used by opponent zones, discards and the border are one small tile plus
		// spacing.
		tileGapX = MahjongTable.smallTileW + 2;
		tileGapY = MahjongTable.smallTileH + 1;

		for (int i = 0; i < 34; i++) {
			Image tileImage = Image.createImage(MahjongTable.smallTileW,
					MahjongTable.smallTileH);
			Graphics g = tileImage.getGraphics();
			g.drawImage(whole, -1 * (i % 9) * MahjongTable.smallTileW, -1
					* (i / 9) * MahjongTable.smallTileH, Graphics.TOP
					| Graphics.LEFT);
			smallTiles[i] = tileImage;
		}

		whole = BaseCanvas.loadImage(resourcePath + "b.png");
		largeTileW = whole.getWidth() / 9;
		largeTileH = whole.getHeight() / 4;
		for (int i = 0; i < 34; i++) {
			Image tileImage = Image.createImage(MahjongTable.largeTileW,
					MahjongTable.largeTileH);
			Graphics g = tileImage.getGraphics();
			g.drawImage(whole, -1 * (i % 9) * MahjongTable.largeTileW, -1
					* (i / 9) * MahjongTable.largeTileH, Graphics.TOP
					| Graphics.LEFT);
			largeTiles[i] = tileImage;
		}
		// zf.png holds two images side by side; the left half fills small slot 34 and the right
		// half fills slot 35.
		whole = BaseCanvas.loadImage(resourcePath + "zf.png");
		smallTiles[34] = Image.createImage(whole.getWidth() / 2, whole
				.getHeight());
		smallTiles[34].getGraphics().drawImage(whole, 0, 0,
				Graphics.TOP | Graphics.LEFT);

		smallTiles[35] = Image.createImage(whole.getWidth() / 2, whole
				.getHeight());
		smallTiles[35].getGraphics().drawImage(whole,
				-whole.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
		smallTiles[36] = smallTiles[34];
		smallTiles[37] = smallTiles[35];

		// base.png holds four frames side by side for large slots 34–37. Its frame size baseW ×
		// baseH also sets the size of own-hand slots and hit boxes.
		whole = BaseCanvas.loadImage(resourcePath + "base.png");
		int w = whole.getWidth() / 4, h = whole.getHeight();
		baseW = w;
		baseH = h;
		for (int i = 0; i < 4; i++) {
			Image tileImage = Image.createImage(w, h);
			Graphics g = tileImage.getGraphics();
			g.drawImage(whole, -1 * (i % 4) * w, -1
					* (i / 4) * h, Graphics.TOP | Graphics.LEFT);
			largeTiles[34 + i] = tileImage;
		}
		whole = BaseCanvas.loadImage(resourcePath + "action.png");
		actionW = whole.getWidth() / 16;
		actionH = whole.getHeight();
		// The bar is centred vertically as if it were two bars tall. The left edges centre five
		// slots for the main bar and four for the chow bar.
		actionTop = (BaseCanvas.screenHeight - 2 * actionH) / 2;
		actionLeft = (BaseCanvas.screenWidth - 5 * actionW) / 2;
		actionLeftAlt = (BaseCanvas.screenWidth - 4 * actionW) / 2;
		Image[] tmpActionImgs = new Image[16];
		for (int i = 0; i < 16; i++) {
			tmpActionImgs[i] = Image.createImage(actionW, actionH);
			tmpActionImgs[i].getGraphics().drawImage(whole, -actionW * (i), 0,
					Graphics.TOP | Graphics.LEFT);
		}
		// Consecutive boundaries give the frame count for each row: 5, 3, 5, 3.
		int[] types = { 0, 5, 8, 13, 16 };
		int idx = 0;
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < types[i + 1] - types[i]; j++)
				actionImages[i][j] = tmpActionImgs[idx++];
		}
		arrowImage = BaseCanvas.loadImage(resourcePath + "arrow.png");
		// starx.png holds four frames in a row, picked by starFrame.
		starImage = BaseCanvas.loadImage(resourcePath + "starx.png");
		starFrameW = starImage.getWidth() / 4;
		starH = starImage.getHeight();
		// The play button is loaded only with a menu button and sits 3 pixels below the action
		// bar.
		if (hasMenuButton == true) {
			playImage = BaseCanvas.loadImage(resourcePath + "play.png");
			playW = playImage.getWidth();
			playH = playImage.getHeight();
			playX = BaseCanvas.screenWidth / 2 - playW / 2;
			playY = actionTop + actionH + 3;
		}
		// statusY is the top of the upper own-hand row; paintStatus puts the turn hint just above
		// it.
		statusY = tileY(0, 0);
		// Discard columns are what fits in the width minus a 10-pixel margin, less five, with a
		// minimum of 2. A 176-pixel screen with tileGapX 13 gives 166 / 13 = 12, so 7 columns. The
		// row count also divides by tileGapX.
		discardCols = ((BaseCanvas.screenWidth - 10) / tileGapX) - 5;
		if (discardCols < 2)
			discardCols = 2;
		discardRows = ((statusY - 10) / tileGapX) - 3;
		if (discardRows < 1)
			discardRows = 1;
	}

	/**
	 * messageKind 3 is the number of tick calls the bubble and star stay on screen.
	 */
	public final void showMessage(int seat, int lines, String l1, String l2,
			String l3) {
		messageLines = lines;
		messageLine1 = l1;
		messageLine2 = l2;
		messageLine3 = l3;
		messageSeat = seat;
		messageKind = 3; 
		requestRepaint();
	}

	/**
	 * Fills out[0..count-1] with the ';'-separated fields of s. sendHu ends each key with ';', so
	 * "k1;k2;" with count 2 gives k1 and k2.
	 */
	final void splitInto(String s, String[] out, int count) {
		int h = 0;
		int t = 0;
		for (int i = 0; i < count; i++) {
			t = s.indexOf(';', h);
			String c = null;
			if (t == -1)
				c = new String(s.substring(h));
			else
				c = new String(s.substring(h, t));
			out[i] = c;
			h = t + 1;
		}
	}

	/**
	 * Run after this seat receives a tile. It first checks for a win, then for four alike in the
	 * hand (claimKind 0), then for a tile that extends an existing meld (claimKind 1). The flag
	 * loop starts at 1, so a win enabled by checkHu survives, but actionSel 1 then overrides its
	 * preselection.
	 */
	private final void checkClaims(Tile t) {
		checkHu(false, t);
		boolean canclaim = false;
		Tile tt = null;
		if ((tt = TileSet.findQuad(handCards)) != null) {
			canclaim = true;
			lastCardKey = tt.getKey();
			claimKind = 0;
		}
		if (!canclaim && (tt = TileSet.findPairedTile(handCards,
				melds[mySeat], null, t)) != null) {
			canclaim = true;
			lastCardKey = tt.getKey();
			claimKind = 1;
		}
		if (canclaim) {
			inClaim = true;
			actionMode = 0;
			actionSel = 1;
			for (int i = 1; i < this.claimFlags.length; i++) {
				this.claimFlags[i] = (i == 1);
			}
		}
	}

	/**
	 * X of a slot in a zone. Zone 0 is this seat's two rows: slots 0–5 centred as six, and later
	 * slots on a nine-wide row starting at position 1. On a 176-pixel screen with baseW 13, slot 0
	 * is at 46 and slot 6 at 39. Zone 1 with four players is the right pair of columns. Zone 2, or
	 * zone 1 with two players, is the top rows. Zone 3 is the left columns.
	 */
	private final int tileX(int zone, int idx) {
		if (zone == 1 && playerCount == 4) {
			if (idx < 5)
				return BaseCanvas.screenWidth - 2 * MahjongTable.tileGapX - 1;
			return BaseCanvas.screenWidth - MahjongTable.tileGapX - 1;
		}
		if (zone == 2 || (zone == 1 && playerCount == 2)) {
			if (idx < 6)
				return (BaseCanvas.screenWidth - 6 * MahjongTable.tileGapX)
						/ 2 + idx * MahjongTable.tileGapX;
			return (BaseCanvas.screenWidth - 9 * MahjongTable.tileGapX)
					/ 2 + (idx - 6 + 1) * MahjongTable.tileGapX;
		}
		if (zone == 3) {
			if (idx < 5)
				return MahjongTable.tileGapX + 1;
			return 1;
		}
		if (idx < 6)
			return idx * baseW + (BaseCanvas.screenWidth - 6 * baseW) / 2 - 3;
		return (idx - 6 + 1) * baseW + (BaseCanvas.screenWidth - 9 * baseW) / 2
				- 3;
	}

	/**
	 * Zone 0 uses the upper row for slots 0–5 and the bottom row for the rest. Top zones put slots
	 * 0–5 on the inner row. Side columns put slots 0–4 in the inner column from 2 * tileGapX down
	 * and the rest in the outer column from tileGapX, spacing vertically by tileGapX.
	 */
	private final int tileY(int zone, int idx) {
		if (zone == 2 || (zone == 1 && playerCount == 2)) {
			if (idx < 6)
				return MahjongTable.tileGapY + 1;
			return 1;
		}
		if (zone == 0) {
			if (idx < 6)
				return BaseCanvas.screenHeight - 2 * baseH - 3;
			return BaseCanvas.screenHeight - baseH - 1;
		}
		if (idx < 5)
			return MahjongTable.tileGapX * (2 + idx) + 1;
		return MahjongTable.tileGapX * (1 + idx - 5) + 3;
	}

	/**
	 * Maps getRelativeSeat to one of four one-character names; any other value gets the same name
	 * as 0.
	 */
	public final String getWindName() {
		int rs = getRelativeSeat();
		if (rs == 0)
			return "\u4e1c"; 
		if (rs == 1)
			return "\u5357"; 
		if (rs == 2)
			return "\u897f"; 
		if (rs == 3)
			return "\u5317"; 
		return "\u4e1c";
	}

	/**
	 * Position of this seat counted from the dealer: 0 when this seat deals, 1 for the seat after
	 * the dealer (2 with two players), 2 for the other seat of the dealer's parity, and 3 for the
	 * seat just before the dealer. It falls back to 0.
	 */
	public final int getRelativeSeat() {
		if (mySeat == dealerSeat) {
			return 0;
		}
		if (mySeat == nextSeat(dealerSeat)) {
			if (playerCount == 4)
				return 1;
			return 2;
		}
		if (mySeat != dealerSeat && mySeat % 2 == dealerSeat % 2) {
			return 2;
		}
		if (dealerSeat == nextSeat(mySeat)) {
			return 3;
		}
		return 0;
	}

	/**
	 * Each title joins the relative label, a fixed suffix, the player's name and score, using
	 * separators.
	 */
	public final void updatePlayerNames() {
		for (int i = 0; i < seatTitles.length; i++) {
			seatTitles[i] = seatLabel(i) + "\u5bb6\u3000" + playerNames[i] + "\u3000"
					+ seatScores[i];
		}
	}

	/**
	 * Own-turn claim sent as code 517. For claimKind 0 the quad is added to this seat's melds at
	 * once with index 0, its four tiles leave the hand and the star shows, because onMsgKong with
	 * typeid 0 skips the kong seat. For claimKind 1 only the command goes out, and onMsgKong
	 * extends the meld later. Setting currentSeat to -1 blocks discards until the server replies.
	 */
	private final void sendClaim(Tile t) {
		countdown = -1;
		currentSeat = -1;
		resetRound();
		StringBuffer cmd = new StringBuffer();
		cmd.append(517);
		if (claimKind == 0) {
			Tile quad = TileSet.findQuad(handCards);
			Vector tmp = new Vector();
			for (int k = 0; k < 4; k++) {
				tmp.addElement(quad);
			}
			TileSet m = new TileSet(tmp);
			melds[mySeat].addElement(m);
			m.index = 0;
			for (int k = 0; k < 4; k++) {
				handCards.removeElement(quad);
			}
			cmd.append("&typeid=0");
			cmd.append("&card=");
			cmd.append(quad.getKey());
			BaseCanvas.getConnection().enqueue(cmd.toString());
			showStar(1, mySeat); 
		} else {
			Tile pair = TileSet.findPairedTile(handCards, melds[mySeat],
					null, t);
			cmd.append("&typeid=1");
			cmd.append("&card=");
			cmd.append(pair.getKey());
			BaseCanvas.getConnection().enqueue(cmd.toString());
		}
	}

	/**
	 * Runs main-bar slot i. On this seat's turn, slot 1 is a self claim. On another seat's
	 * discard, it claims that discard as four.
	 */
	private final void runAction(int i) {
		switch (i) {
		case 4:
			sendPass();
			break;
		case 1:
			if (currentSeat == mySeat)
				sendClaim(drawnCard);
			else
				sendGang();
			break;
		case 2:
			sendPong();
			break;
		// Opens the chow bar. Starting from slot 3 and stepping left, moveAction lands on the
		// enabled chow slot with the highest index, or returns to 3 when none is enabled.
		case 3:
			actionMode = 1;
			actionSel = 3;
			moveAction(-1);
			requestRepaint();
			break;
		case 0:
			sendHu();
			break;
		}
	}

	/**
	 * Slots 0–2 send a chow of that position; slot 3 returns to the main bar with pass selected.
	 */
	private final void runChowAction(int i) {
		switch (i) {
		case 0:
			sendChow(0);
			break;
		case 1:
			sendChow(1);
			break;
		case 2:
			sendChow(2);
			break;
		case 3:
			actionMode = 0;
			actionSel = 4;
			requestRepaint();
			break;
		}
	}

	/**
	 * Applies a chow by seat idx: the claimed tile leaves the pile, and a three-tile meld is built
	 * from card and typeidx in the layout described at chowFlags. For this seat, the two tiles
	 * taken from the hand are removed and the last sorted tile becomes the drawn tile, since this
	 * seat must discard next.
	 */
	private final void onMsgChow(ResponseParser m) {
		int chowSeat = Integer.parseInt(m.getParam("idx"));
		currentSeat = chowSeat;
		int which = Integer.parseInt(m.getParam("typeidx"));
		String key = m.getParam("card");
		BaseCanvas.playClip(2);
		Tile fired = new Tile(key);
		discards.removeElementAt(discards.size() - 1);
		resetRound();
		Vector tiles = new Vector();
		Tile pulledA = null, pulledB = null;
		switch (which) {
		case 0:
			tiles.addElement(fired);
			pulledA = fired.next();
			pulledB = fired.shiftUp(2);
			tiles.addElement(pulledA);
			tiles.addElement(pulledB);
			break;
		case 1:
			pulledA = fired.previous();
			pulledB = fired.next();
			tiles.addElement(pulledA);
			tiles.addElement(fired);
			tiles.addElement(pulledB);
			break;
		case 2:
			pulledA = fired.shiftDown(2);
			tiles.addElement(pulledA);
			pulledB = fired.previous();
			tiles.addElement(pulledB);
			tiles.addElement(fired);
			break;
		}
		TileSet m1 = new TileSet(tiles);
		melds[chowSeat].addElement(m1);
		if (chowSeat == mySeat) {
			handCards.removeElement(pulledA);
			handCards.removeElement(pulledB);
			// counts keeps the last two actions: the previous code moves to slot 0 and the new one
			// goes in slot 1. The codes written are -2 for chow, 1 for pong, 0 for kongs, 3 for
			// pass, and -1 after clearState.
			checker.counts[0] = checker.counts[1];
			checker.counts[1] = -2;
			selectDrawn((Tile) handCards.elementAt(handCards.size() - 1));
		}
		showStar(3, chowSeat); 
		countdown = 60;
		requestRepaint();
	}

	/**
	 * Adds a discard to the pile, shows its name at the discarder and checks every claim. Chow is
	 * offered only when this seat follows the discarder. Later checks overwrite actionSel, so the
	 * preselection priority is win, then slot 1, then pong, then chow. With nothing to claim, a
	 * pass is sent at once.
	 */
	private final void onMsgDiscard(ResponseParser m) {
		int discardSeat = Integer.parseInt(m.getParam("idx"));
		String key = m.getParam("card");
		BaseCanvas.playClip(0);
		pickedCard = new Tile(key);
		discards.addElement(pickedCard);
		resetRound();
		showMessage(discardSeat, 1, pickedCard.chineseName(), null, null);
		for (int i = 0; i < 3; i++) {
			if (nextSeat(discardSeat) == mySeat
					&& TileSet.isSequenceAt(handCards, pickedCard, i)) {
				this.claimFlags[3] = true;
				this.chowFlags[i] = true;
				actionSel = 3;
				inClaim = true;
			}
		}
		if (TileSet.containsTwice(handCards, discardSeat, pickedCard)) {
			this.claimFlags[2] = true;
			actionSel = 2;
			inClaim = true;
		}
		if (TileSet.isTripletAt(handCards, discardSeat, pickedCard)) {
			this.claimFlags[1] = true;
			actionSel = 1;
			inClaim = true;
		}
		checkHu(false, pickedCard);
		if (!inClaim) {
			sendPass();
		}
		countdown = 60; 
		requestRepaint();
	}

	/**
	 * idx is the seat whose turn starts. When that is this seat, new holds the drawn tile, which
	 * is inserted in order and selected, and that runs checkClaims.
	 */
	private final void onMsgPass(ResponseParser m) {
		pendingCount--;
		int passSeat = Integer.parseInt(m.getParam("idx"));
		currentSeat = passSeat;
		resetRound();
		if (currentSeat == mySeat) {
			String key = m.getParam("new");
			Tile drawn = new Tile(key);
			TileSet.insertTileSorted(handCards, drawn);
			selectDrawn(drawn);
		}
		countdown = 60; 
		requestRepaint();
	}

	/**
	 * Applies a pong by seat idx: the claimed discard leaves the pile and a triplet meld is added.
	 * For this seat, two matching tiles leave the hand and the last sorted tile becomes the tile
	 * to discard.
	 */
	private final void onMsgPong(ResponseParser m) {
		int pongSeat = Integer.parseInt(m.getParam("idx"));
		currentSeat = pongSeat;
		String key = m.getParam("card");
		BaseCanvas.playClip(2);
		Tile fired = new Tile(key);
		discards.removeElementAt(discards.size() - 1);
		resetRound();
		Vector tiles = new Vector();
		for (int i = 0; i < 3; i++) {
			tiles.addElement(fired);
		}
		TileSet m1 = new TileSet(tiles);
		melds[pongSeat].addElement(m1);
		if (pongSeat == mySeat) {
			for (int i = 0; i < 2; i++) {
				handCards.removeElement(fired);
			}
			checker.counts[0] = checker.counts[1];
			checker.counts[1] = 1;
			selectDrawn((Tile) handCards.elementAt(handCards.size() - 1));
		}
		showStar(2, pongSeat); 
		countdown = 60; 
		requestRepaint();
	}

	/**
	 * typeid 0 is a four-alike from the hand. Other seats get a quad with index 0 here, while this
	 * seat already added it in sendClaim. typeid 1 extends the seat's meld found by
	 * findSetStartingWith to four with index 1. For other seats the tile is taken off the pile,
	 * where onMsgAddedKong put it; for this seat it leaves the hand. The kong seat then draws the
	 * replacement tile in new.
	 */
	private final void onMsgKong(ResponseParser m) {
		pendingCount--;
		int kongSeat = Integer.parseInt(m.getParam("idx"));
		currentSeat = kongSeat;
		Tile tt = new Tile(m.getParam("card"));
		int which = Integer.parseInt(m.getParam("typeid"));
		BaseCanvas.playClip(2);
		resetRound();
		if (which == 0) {
			if (mySeat != kongSeat) {
				Vector tmp = new Vector();
				for (int k = 0; k < 4; k++) {
					tmp.addElement(tt);
				}
				TileSet m1 = new TileSet(tmp);
				melds[kongSeat].addElement(m1);
				m1.index = 0;
			}
		} else {
			TileSet m1 = TileSet.findSetStartingWith(melds[kongSeat], tt);
			m1.addTile(tt);
			m1.index = 1;
			if (mySeat != kongSeat)
				discards.removeElementAt(discards.size() - 1);
			else
				handCards.removeElement(tt);
		}
		if (mySeat == kongSeat) {
			checker.counts[0] = checker.counts[1];
			checker.counts[1] = 0;
			Tile t = new Tile(m.getParam("new"));
			TileSet.insertTileSorted(handCards, t);
			selectDrawn(t);
		}
		// The star is skipped only for this seat's own typeid 0 kong, which sendClaim already
		// showed.
		if (mySeat != kongSeat || which == 1)
			showStar(1, kongSeat); 
		countdown = 60;
		requestRepaint();
	}

	/**
	 * Reads the winner, the winning tiles, the fan total and the fan lines, stores the result
	 * through GameStore, and shows star frame 0 at the winner. The calling thread then sleeps 1500
	 * ms before the bubble is cleared and the win page is shown.
	 */
	private final void onMsgRoundEnd(ResponseParser m) {
		currentSeat = -1; 
		winnerSeat = Integer.parseInt(m.getParam("idx"));
		int count = Integer.parseInt(m.getParam("cardcount"));
		String key = m.getParam("hucards");
		totalFan = Integer.parseInt(m.getParam("totalfan"));
		int fanCount = Integer.parseInt(m.getParam("okfancount"));
		String fanStr = m.getParam("fanstr");
		GameStore.saveResult(m);
		BaseCanvas.playClip(2);
		String[] cards = new String[count];
		splitInto(key, cards, count);
		winCards.removeAllElements();
		for (int i = 0; i < count; i++) {
			Tile t = new Tile(cards[i]);
			winCards.addElement(t);
		}
		fanLines = new String[fanCount];
		splitInto(fanStr, fanLines, fanCount);
		showStar(0, winnerSeat); 
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
		}
		messageSeat = -1;
		messageKind = 0;
		messageLines = 0;
		// Any key or pointer press on this page sets state to -4.
		state = -103;
		requestRepaint();
	}

	/**
	 * Applies a claim of the last discard as four. That tile leaves the pile and a quad meld with
	 * index 1 is added. For this seat, three copies leave the hand and the replacement tile in new
	 * is drawn and selected.
	 */
	private final void onMsgGang(ResponseParser m) {
		pendingCount--;
		int gangSeat = Integer.parseInt(m.getParam("idx"));
		currentSeat = gangSeat;
		String key = m.getParam("card");
		BaseCanvas.playClip(2);
		Tile t = new Tile(key);
		discards.removeElementAt(discards.size() - 1);
		resetRound();
		Vector tmp = new Vector();
		for (int k = 0; k < 4; k++) {
			tmp.addElement(t);
		}
		TileSet m1 = new TileSet(tmp);
		melds[gangSeat].addElement(m1);
		m1.index = 1;
		if (gangSeat == mySeat) {
			for (int i = 0; i < 3; i++) {
				handCards.removeElement(t);
			}
			checker.counts[0] = checker.counts[1];
			checker.counts[1] = 0;
			t = new Tile(m.getParam("new"));
			TileSet.insertTileSorted(handCards, t);
			selectDrawn(t);
		}
		showStar(1, gangSeat); 
		countdown = 60;
		requestRepaint();
	}

	/**
	 * Another seat adds a tile to its triplet. The tile is put on the pile as pickedCard so
	 * checkHu can test a robbing win. With no win, a pass goes out at once. onMsgKong typeid 1
	 * later takes the tile back off the pile.
	 */
	private final void onMsgAddedKong(ResponseParser m) {
		Integer.parseInt(m.getParam("idx"));
		String key = m.getParam("card");
		pickedCard = new Tile(key);
		discards.addElement(pickedCard);
		resetRound();
		checkHu(true, pickedCard);
		if (!inClaim)
			sendPass();
		requestRepaint();
	}

	/**
	 * Draws the play screen from the wind name up to the turn hint. The wind name sits at the
	 * bottom left, or just above the menu button when one is shown. The play button appears only
	 * on this seat's turn outside a claim. The hint uses red for this seat's turn and white
	 * otherwise, and shows the countdown while it is positive.
	 */
	private final void paintStatus(Graphics g) { 
		g.setColor(0xff0000); 
		int y = BaseCanvas.screenHeight - 1;
		if (hasMenuButton)
			y = menuY - 1;
		g.drawString(getWindName(), 1, y, Graphics.BOTTOM | Graphics.LEFT);
		paintDealerMark(g);
		paintHand(g);
		paintDiscards(g);
		if (inClaim)
			paintActions(g);
		if (hasMenuButton && currentSeat == mySeat
				&& inClaim == false)
			g.drawImage(playImage, playX, playY, Graphics.TOP
					| Graphics.LEFT);
		if (hasMenuButton)
			g.drawImage(menuImage, menuX, menuY, Graphics.TOP | Graphics.LEFT);
		String hint = seatLabel(currentSeat);
		if (currentSeat == mySeat) {
			g.setColor(0xff0000); 
			hint = "请出牌!"; 
		} else {
			g.setColor(0xffffff);
			if (currentSeat > -1 && hint != null && hint.length() > 0)
				hint = hint + "家出牌...."; 
			else
				hint = "请等待....";
		}
		if (countdown > 0)
			hint = hint + "(" + String.valueOf(countdown) + ")";
		g.drawString(hint, BaseCanvas.screenWidth / 2, statusY - 3, Graphics.HCENTER
				| Graphics.BOTTOM);
	}

	/**
	 * Visits the other seats in order after this one, giving them zones 1, 2 and 3. Each shows
	 * backs for (4 - meld count) * 3 + 1 tiles, plus one more for the seat on turn, then its
	 * melds. A seat with one meld that is not on turn shows 10 backs.
	 */
	private final void paintOpponents(Graphics g) {
		int s = (mySeat + 1) % playerCount;
		int zone = 1;
		try {
			while (s != mySeat) {
				int idx = (4 - melds[s].size()) * 3
						+ (currentSeat == s ? 2 : 1);
				for (int i = 0; i < idx; i++) {
					// Any tile will do, since upright with faceUp false draws only the back
					// image. An empty hand throws here, and the catch then skips the remaining
					// seats for this frame.
					Tile bt = (Tile) handCards.elementAt(0);
					paintTile(bt, g, tileX(zone, i), tileY(zone, i), true, false,
							false);
				}
				for (int i = 0; i < melds[s].size(); i++) {
					paintMeld(g, (TileSet) melds[s].elementAt(i), zone, idx);
					idx += 3;
				}
				s = (s + 1) % playerCount;
				zone++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Places the seat's avatar, star and bubble by its position relative to this seat. This seat
	 * is at the bottom with the bubble above. The next seat (four players) is at the right with
	 * the bubble to its left. The opposite seat, or the other seat with two players, is at the top
	 * with the bubble below. The previous seat is at the left. The bubble is as wide as its widest
	 * line plus 4 and as tall as its line count plus 4.
	 */
	public final void paintSeat(Graphics g, int seat) {
		int w = 0, h = 0, tw = 0, th = 0, sw = 0, sh = 0, x = 0, y = 0;
		if (seat < 0)
			return;
		if (seatActive[seat] < 0)
			return;
		if (messageLines > 0) {
			tw = g.getFont().stringWidth(messageLine1);
			if (messageLine2 != null)
				tw = Math.max(g.getFont().stringWidth(messageLine2), tw);
			if (messageLine3 != null)
				tw = Math.max(g.getFont().stringWidth(messageLine3), tw);
			tw += 4;
			th = messageLines * g.getFont().getHeight() + 4;
		}
		if (seat == mySeat) {
			w = (BaseCanvas.screenWidth - MahjongTable.avatarSheetWidth / 4) / 2; 
			h = BaseCanvas.screenHeight - avatarHeight - 2;
			x = (BaseCanvas.screenWidth - tw) / 2; 
			y = h - th; 
			sw = (BaseCanvas.screenWidth - MahjongTable.starFrameW) / 2; 
			sh = h - MahjongTable.starH - 2;
		} else if (playerCount == 4 && seat == (mySeat + 1) % playerCount) {
			w = BaseCanvas.screenWidth - MahjongTable.avatarSheetWidth / 4;
			h = (BaseCanvas.screenHeight - avatarHeight) / 2;
			x = w - tw - 2;
			y = h;
			sw = w - MahjongTable.avatarSheetWidth / 4 - 2;
			sh = (BaseCanvas.screenHeight - MahjongTable.starH) / 2;
		} else if (playerCount == 2
				|| seat == (mySeat + 2) % playerCount) {
			w = (BaseCanvas.screenWidth - MahjongTable.avatarSheetWidth / 4) / 2;
			h = 0; 
			x = (BaseCanvas.screenWidth - tw) / 2; 
			y = h + avatarHeight + 2;
			sw = (BaseCanvas.screenWidth - MahjongTable.starFrameW) / 2; 
			sh = y;
		} else if (seat == (mySeat - 1 + playerCount)
				% playerCount) {
			w = 0;
			h = (BaseCanvas.screenHeight - avatarHeight) / 2;
			x = w + MahjongTable.avatarSheetWidth / 4 + 2;
			y = h;
			sw = w + MahjongTable.avatarSheetWidth / 4 + 2;
			sh = (BaseCanvas.screenHeight - MahjongTable.starH) / 2;
		}
		drawSeat(g, seat, w, h);
		// The star shows only in play states and only while starFrame is set.
		if (state > 0 && starFrame >= 0) {
			drawFrame(g, starImage, sw, sh, 4, 1, starFrame, 0);
		}
		if (messageLines <= 0)
			return;
		drawPanel(g, x, y, tw, th);
		g.setColor(0); 
		int cy = y + 2;
		x += 2;
		if (messageLines > 0 && messageLine1 != null) {
			g.drawString(messageLine1, x, cy, Graphics.TOP | Graphics.LEFT);
			cy += g.getFont().getHeight();
		}
		if (messageLines > 1 && messageLine2 != null) {
			g.drawString(messageLine2, x, cy, Graphics.TOP | Graphics.LEFT);
			cy += g.getFont().getHeight();
		}
		if (messageLines > 2 && messageLine3 != null) {
			g.drawString(messageLine3, x, cy, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Code 516 carries the claimed tile and chow position. countdown -1 stops automatic actions
	 * until the next message resets it.
	 */
	private final void sendChow(int which) {
		countdown = -1;
		resetRound();
		requestRepaint();
		StringBuffer cmd = new StringBuffer();
		cmd.append(516);
		cmd.append("&card=");
		cmd.append(pickedCard.getKey());
		cmd.append("&typeidx=");
		cmd.append(which);
		BaseCanvas.getConnection().enqueue(cmd.toString());
	}

	/**
	 * Code 519 lists checker.resultTiles, each key followed by ';', then fanidcount and the fan
	 * ids as fanidlist0, fanidlist1 and so on. paosite is the discarding seat, or -1 on this
	 * seat's own turn. currentSeat is read before it is cleared.
	 */
	private final void sendHu() {
		countdown = -1;
		resetRound();
		StringBuffer cmd = new StringBuffer();
		cmd.append(519);
		cmd.append("&cardcount=");
		cmd.append(checker.resultTiles.size());
		cmd.append("&hucards=");
		for (int i = 0; i < checker.resultTiles.size(); i++) {
			Tile t = (Tile) checker.resultTiles.elementAt(i);
			cmd.append(t.getKey());
			cmd.append(";");
		}
		cmd.append("&fanidcount=");
		cmd.append(checker.resultCount);
		for (int i = 0; i < checker.resultCount; i++) {
			cmd.append("&fanidlist");
			cmd.append(i);
			cmd.append("=");
			cmd.append(checker.checker.matchedIndexes[i]);
		}
		cmd.append("&paosite=");
		if (currentSeat == mySeat) {
			cmd.append("-1");
		} else
			cmd.append(currentSeat);
		BaseCanvas.getConnection().enqueue(cmd.toString());
		currentSeat = -1;
		requestRepaint();
	}

	/**
	 * UP and DOWN switch hand pages with wraparound and clamp the cursor to the new page. They are
	 * ignored during a claim. LEFT and RIGHT move the bar selection or the cursor, also wrapping.
	 * With 14 tiles page 1 holds 8 slots, so the cursor reaches index 13, the drawn tile.
	 */
	public final void handleKey(int keyCode, int gameAction) {
		switch (gameAction) {
		case Canvas.UP:
			if (inClaim)
				break;
			handPage--;
			if (handPage < 0)
				handPage = getPageCount() - 1;
			if (handPage < 0)
				handPage = 0;
			if (handCursor > getVisibleCount() - 1)
				handCursor = getVisibleCount() - 1;
			requestRepaint();
			break;
		case Canvas.DOWN:
			if (inClaim)
				break;
			handPage++;
			if (handPage >= getPageCount())
				handPage = 0;
			if (handCursor > getVisibleCount() - 1)
				handCursor = getVisibleCount() - 1;
			requestRepaint();
			break;
		case Canvas.LEFT:
			if (inClaim)
				moveAction(-1);
			else {
				handCursor--;
				if (handCursor < 0)
					handCursor = getVisibleCount() - 1;
			}
			requestRepaint();
			break;
		case Canvas.RIGHT:
			if (inClaim)
				moveAction(1);
			else {
				handCursor++;
				if (handCursor >= getVisibleCount())
					handCursor = 0;
			}
			requestRepaint();
			break;
		case Canvas.FIRE:
			confirmAction();
			break;
		}
	}

	/**
	 * Round ends without a winner: the result is stored and the draw page is shown until a key or
	 * tap.
	 */
	final void onMsgExhaust(ResponseParser m) {
		currentSeat = -1;
		GameStore.saveResult(m);
		BaseCanvas.playClip(2);
		state = -104;
		requestRepaint();
	}

	/**
	 * Steps actionSel by delta with wraparound, skipping disabled slots. The pass or back slot
	 * always qualifies, so the loop ends. With only slot 1 enabled, moving right from 1 gives 2, 3
	 * and then 4.
	 */
	private final void moveAction(int delta) {
		if (actionMode == 0) {
			do {
				actionSel += delta;
				if (actionSel >= 5) {
					actionSel = 0;
				}
				if (actionSel < 0) {
					actionSel = 4;
				}
				if (actionSel == 4 || this.claimFlags[actionSel])
					break;
			} while (true);
		} else {
			do {
				actionSel += delta;
				if (actionSel >= 4) {
					actionSel = 0;
				}
				if (actionSel < 0) {
					actionSel = 3;
				}
				if (actionSel == 3)
					break;
				if (this.chowFlags[actionSel])
					break;
			} while (true);
		}
	}

	/**
	 * A zero-line message makes paintSeat draw only the avatar and star at the seat. tick clears
	 * both after three ticks.
	 */
	private final void showStar(int frame, int seat) {
		starFrame = frame;
		showMessage(seat, 0, null, null, null);
		requestRepaint();
	}

	/**
	 * Clears other selections first, so only t is selected. resetCursor then puts the cursor on
	 * the last slot, where paintHand draws the drawn tile. With 14 tiles that is page 1, column 7,
	 * index 13.
	 */
	final void selectDrawn(Tile t) {
		clearMarks();
		t.selected = true;
		drawnCard = t;
		resetCursor();
		checkClaims(t);
	}

	/**
	 * Sends code 514, which onMessage routes to onMsgPass. Nothing is sent on this seat's own
	 * turn, but the counts shift still happens.
	 */
	private final void sendPass() {
		resetRound();
		resetCursor();
		requestRepaint();
		// Records pass (3) as the latest action in the checker history.
		checker.counts[0] = checker.counts[1];
		checker.counts[1] = 3;
		if (currentSeat == mySeat)
			return;
		StringBuffer cmd = new StringBuffer();
		cmd.append(514);
		BaseCanvas.getConnection().enqueue(cmd.toString());
	}

	/**
	 * Taps mirror the keys. A result page closes on any tap. The menu button opens the menu in
	 * play and waiting states. On this seat's turn the play button discards and a hand tap moves
	 * the cursor. In the main bar a tap runs an enabled slot or pass at once. In the chow bar the
	 * first tap on an enabled slot selects it and a second tap, or a tap on back, runs it.
	 */
	public final void onPointer(int x, int y) {
		if ((state == -103) || (state == -104)) {
			state = -4;
			BaseCanvas.playClip(3);
			requestRepaint();
		} else if ((state == 102 || state == -2)
				&& hitTest(x, y, menuX, menuY, menuWidth, menuHeight)) {
			GameMenu.getInstance().reset();
			GameMidlet.refresh();
		} else if (currentSeat == mySeat && state == 102 && inClaim == false) {
			if (hitTest(x, y, playX, playY, playW, playH)) {
				confirmAction();
				return;
			}
			Tile tt = null;
			if ((tt = pickAt(x, y)) != null) {
				requestRepaint();
			}
		} else if (state == 102 && inClaim == true) {
			if (this.actionMode == 0) {
				for (int i = 0; i < 5; i++) {
					if (hitTest(x, y, actionLeft + i * actionW, actionTop,
							actionW, actionH)) {
						if (i == 4 || this.claimFlags[i] == true)
							runAction(i);
						break;
					}
				}
			} else {
				for (int i = 0; i < 4; i++) {
					if (hitTest(x, y, actionLeftAlt + i * actionW, actionTop,
							actionW, actionH)) {
						if (i == 3 || actionSel == i) {
							runChowAction(i);
							break;
						}
						if (this.chowFlags[i] == true) {
							actionSel = i;
							requestRepaint();
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Code 515 claims pickedCard as a triplet; onMsgPong applies the result.
	 */
	private final void sendPong() {
		countdown = -1;
		resetRound();
		requestRepaint();
		StringBuffer cmd = new StringBuffer();
		cmd.append(515);
		cmd.append("&card=");
		cmd.append(pickedCard.getKey());
		BaseCanvas.getConnection().enqueue(cmd.toString());
	}

	/**
	 * Deals the starting hand: 13 tiles, or 14 for the dealer, read from a ';' list and inserted
	 * in order. The dealer moves first and treats its last sorted tile as the drawn one. That runs
	 * checkClaims, so a win or four-alike can open the bar at once.
	 */
	protected final void onGameStart(ResponseParser m) {
		clearState();
		pendingCount = 83;
		dealerSeat = Integer.parseInt(m.getParam("zhuang"));
		currentSeat = dealerSeat;
		stageNo = Integer.parseInt(m.getParam("curstageno"));
		String key = m.getParam("card");
		int num = 13;
		if (mySeat == dealerSeat)
			num = 14;
		String[] c = new String[num];
		splitInto(key, c, num);
		handCards.removeAllElements();
		for (int i = 0; i < c.length; i++) {
			Tile t = new Tile(c[i]);
			TileSet.insertTileSorted(handCards, t);
		}
		if (currentSeat == mySeat) {
			selectDrawn((Tile) handCards.elementAt(handCards.size() - 1));
		}
		state = 102;
		countdown = 60;
		requestRepaint();
	}

	/**
	 * Code 518 claims pickedCard as a quad; onMsgGang applies the result.
	 */
	private final void sendGang() {
		countdown = -1;
		resetRound();
		requestRepaint();
		StringBuffer cmd = new StringBuffer();
		cmd.append(518);
		cmd.append("&card=");
		cmd.append(pickedCard.getKey());
		BaseCanvas.getConnection().enqueue(cmd.toString());
	}

	private static Image starImage; 
	static int starFrameW, starH; 
	static int playW, playH; 
	static int playX, playY; 
	static int statusY;
	/**
	 * These static sizes are defaults that loadImages replaces from the image files.
	 */
	static int discardCols = 5, discardRows = 3; 
	static int smallTileW = 11, smallTileH = 11; 
	static int largeTileW = 11, largeTileH = 13; 
	static int tileGapX = 13, tileGapY = 12; 
	static int baseW = 13, baseH = 17; 
	static Image playImage; 

	/**
	 * Shows at most discardCols * discardRows of the newest discards in a grid starting two cells
	 * in from an 8-pixel margin, inside the border drawn by paintBorder.
	 */
	private final void paintDiscards(Graphics g) {
		int start = 0;
		if (discards.size() > discardCols * discardRows) {
			start = discards.size() - discardCols * discardRows;
			// start is rounded up to a multiple of discardCols, so each tile keeps column i %
			// discardCols. With 5 columns, 3 rows and 17 discards, the excess is 2 and start is 5,
			// showing 12 tiles. 20 discards give start 5.
			start = start + (discardCols - start % discardCols) % discardCols;
		}
		for (int i = start; i < discards.size(); i++) {
			int x = 8 + (2 + (i - start) % discardCols) * tileGapX;
			int y = 8 + (2 + (i - start) / discardCols) * tileGapY;
			paintTile((Tile) discards.elementAt(i), g, x, y, false, true, false);
		}
	}

	public final void paintTile(Tile t, Graphics g, int x, int y,
			boolean upright, boolean faceUp, boolean bg) {
		if (t == null)
			return;
		// Slots 34-37 hold the tile frames and backs.
		Image[] images = smallTiles;
		if (bg)
			images = largeTiles;
		// A framed face is bottom-aligned with a 1-pixel margin. Without faceUp only the back
		// image is drawn.
		if (upright) {
			if (faceUp) {
				g.drawImage(images[34], x, y,
						Graphics.TOP | Graphics.LEFT);
				g
						.drawImage(tileImage(t, bg), x + 1, y
								+ images[34].getHeight()
								- images[0].getHeight() - 1, Graphics.TOP
								| Graphics.LEFT);
			} else
				g.drawImage(images[35], x, y, Graphics.TOP
						| Graphics.LEFT);
		} else {
			// Flat tiles draw the face 1 pixel in and top-aligned on slot 36, or only the back
			// from slot 37.
			if (faceUp) {
				g.drawImage(images[36], x, y,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(tileImage(t, bg), x + 1, y,
						Graphics.TOP | Graphics.LEFT);
			} else
				g.drawImage(images[37], x, y, Graphics.TOP
						| Graphics.LEFT);
		}
	}

	/**
	 * The yellow frame sits inside the opponent zones, two gaps in from each side, and ends 5
	 * pixels above this seat's two hand rows.
	 */
	final void paintBorder(Graphics g) {
		int left = tileGapX * 2 + 4;
		int top = tileGapY * 2 + 4;
		int right = BaseCanvas.screenWidth - 2 * tileGapX - 3;
		int bottom = BaseCanvas.screenHeight - 2 * baseH - 3 - 5;
		g.setColor(0xffff00);
		g.drawRoundRect(left, top, right - left, bottom - top, 3, 3);
	}

	/**
	 * Shows statusText in a panel whose bottom lines up with the action bar's bottom, then the
	 * menu button and every seat's avatar.
	 */
	final void paintWaiting(Graphics g) {
		int totalW = g.getFont().stringWidth(statusText) + 4;
		int totalH = g.getFont().getHeight() + 4;
		int closeX = (BaseCanvas.screenWidth - totalW) / 2;
		int closeY = actionTop + actionH - totalH;
		drawPanel(g, closeX, closeY, totalW, totalH);
		g.setColor(0);
		g.drawString(statusText, closeX + 2, closeY + 2, Graphics.TOP | Graphics.LEFT);
		if (hasMenuButton) {
			g.drawImage(menuImage, menuX, menuY, Graphics.TOP | Graphics.LEFT);
		}
		for (int zone = 0; zone < GameSession.playerCount; zone++) {
			paintSeat(g, zone);
		}
	}

	/**
	 * Draws the same one-character mark beside the dealer's side unless this seat deals. The
	 * opposite seat, or the other seat with two players, gets the top-left corner; the next seat
	 * gets the right middle and the previous seat the left middle.
	 */
	final void paintDealerMark(Graphics g) {
		int sw = 0, sh = 0;
		String szsite = "";
		if (dealerSeat == mySeat) {
			return;
		}
		if (playerCount == 2
				|| (dealerSeat % 2 == mySeat % 2 && dealerSeat != mySeat)) {
			sw = 1;
			sh = 1;
		} else if (nextSeat(mySeat) == dealerSeat) {
			sw = BaseCanvas.screenWidth - 12;
			sh = BaseCanvas.screenHeight / 2;
		} else if (nextSeat(dealerSeat) == mySeat) {
			sw = 12;
			sh = BaseCanvas.screenHeight / 2;
		}
		szsite = "东";
		g.setColor(0, 0, 0);
		g.drawString(szsite, sw,
				sh, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Suits 0–2 take nine slots each at kind * 9 + rank, so kind 1 rank 4 gives slot 13. Kind 3
	 * uses slots 27–30 and kind 4 slots 31–33. Any other kind yields null.
	 */
	public final Image tileImage(Tile t, boolean bg) {
		if (t == null)
			return null;
		Image[] images = smallTiles;
		if (bg)
			images = largeTiles;
		if (t.kind < 3) {
			return images[t.kind * 9 + t.rank];
		}
		if (t.kind == 3) {
			return images[27 + t.rank];
		}
		if (t.kind == 4) {
			return images[27 + 4 + t.rank];
		}
		return null;
	}

	/**
	 * More than six tiles always gives exactly two pages; the second page holds every tile past
	 * the sixth.
	 */
	public final int getPageCount() {
		if (handCards.size() <= 6)
			return 1;
		return 2;
	}

	/**
	 * Page 1 of a two-page hand holds all tiles past six, counting the selected drawn tile. That
	 * extra count is what lets the cursor reach the drawn tile's slot.
	 */
	public final int getVisibleCount() {
		int pages = getPageCount(), count = 0;
		if (pages == 2 && handPage == 1) {
			count = handCards.size() - 6;
		} else {
			if (handCards.size() > 6)
				count = 6;
			else
				count = handCards.size();
		}
		return count;
	}

	/**
	 * Hit-tests the same slot order as paintHand and moves the cursor to the slot hit. Melds
	 * cannot be picked. It returns null when no tile is hit.
	 */
	final Tile pickAt(int x, int y) {
		int tx = 0, ty = 0;
		int idx = 0;
		Tile t;
		for (int i = 0; i < handCards.size(); i++) {
			if ((t = (Tile) handCards.elementAt(i)).selected)
				continue;
			if (hitTest(x, y, tx = tileX(0, idx), ty = tileY(0, idx), baseW,
					baseH)) {
				setCursor(idx);
				return t;
			}
			idx++;
		}
		t = drawnCard;
		if (t != null) {
			if (hitTest(x, y, tx = tileX(0, idx), ty = tileY(0, idx), baseW,
					baseH)) {
				setCursor(idx);
				return drawnCard;
			}
		}
		return null;
	}

	/**
	 * Clears the dealer and turn before the first game-start message arrives.
	 */
	public final void begin() {
		dealerSeat = -1;
		currentSeat = -1;
		clearState();
	}

	/**
	 * Needs melds and checker to exist. It empties the hand, melds and pile, sets the checker's
	 * action history to -1 and clears claims through resetRound.
	 */
	private final void clearState() {
		for (int i = 0; i < melds.length; i++) {
			melds[i].removeAllElements();
		}
		handCards.removeAllElements();
		discards.removeAllElements();
		for (int i = 0; i < 2; i++) {
			checker.counts[i] = -1; 
		}
		handCursor = 0;
		pickedCard = null;
		resetRound();
		claimKind = 0;
		starFrame = -1;
	}

	/**
	 * Discards the cursor tile on this seat's turn. The tile moves from the hand to the pile
	 * locally, the turn passes to the next seat, and code 513 is queued with its key. Off turn, or
	 * with no tile at the cursor, a short message shows instead.
	 */
	private final void discardPicked() {
		if (state != 102)
			return;
		if (currentSeat != mySeat) {
			BaseCanvas.playClip(1);
			showMessage(mySeat, 1, "还没轮到我出牌！", null, null);
			return;
		} else {
			Tile t = getCursorCard();
			if (t == null) {
				BaseCanvas.playClip(1);
				showMessage(mySeat, 1, "还没有选牌！", null, null);
				return;
			}
			countdown = 60;
			currentSeat = nextSeat(mySeat);
			resetRound();
			handCards.removeElement(t);
			discards.addElement(t);
			requestRepaint();
			StringBuffer cmd = new StringBuffer();
			cmd.append(513);
			cmd.append("&card=");
			cmd.append(t.getKey());
			BaseCanvas.getConnection().enqueue(cmd.toString());
			BaseCanvas.playClip(0);
		}
	}

	/**
	 * FIRE and the play button both come here: during a claim it runs the selected bar slot,
	 * otherwise it discards.
	 */
	private final void confirmAction() {
		if (inClaim) {
			if (actionMode == 0)
				runAction(actionSel);
			else
				runChowAction(actionSel);
		} else
			discardPicked();
	}

	/**
	 * Dispatches by the leading code; unknown codes are ignored.
	 */
	public final void onMessage(ResponseParser m) {
		switch (m.parseLeadingInt()) {
		case 513:
			onMsgDiscard(m);
			break;
		case 514:
			onMsgPass(m);
			break;
		case 515:
			onMsgPong(m);
			break;
		case 516:
			onMsgChow(m);
			break;
		case 517:
			onMsgKong(m);
			break;
		case 519:
			onMsgRoundEnd(m);
			break;
		case 518:
			onMsgGang(m);
			break;
		case 520:
			onMsgAddedKong(m);
			break;
		case 521:
			onMsgExhaust(m);
			break;
		}
	}

	public final void tick() {
		// messageKind counts down from the 3 set by showMessage. When it runs out, the star frame is
		// cleared too.
		if ((state > 0) && (messageSeat >= 0) && (messageKind > 0)) {
			messageKind--;
			if (messageKind <= 0)
				starFrame = -1; 
		}

		// The countdown runs only while this canvas is on screen and the game is in play.
		if (!GameMidlet.display.getCurrent().equals(this))
			return;
		if (state != 102)
			return;
		if (countdown < 0)
			return;
		// At zero, a pending claim is passed with 10 more ticks allowed; otherwise the cursor tile
		// is discarded, and a successful discard restarts the countdown at 60.
		if (countdown == 0) {
			if (inClaim) {
				sendPass();
				countdown = 10; 
			} else
				discardPicked();
		}
		requestRepaint();
	}

	/**
	 * Clears only the selected flags and drawnCard. markClaimable resets the marked flags on each
	 * paint.
	 */
	private final void clearMarks() {
		Tile t = null;
		for (int i = 0; i < handCards.size(); i++) {
			t = (Tile) handCards.elementAt(i);
			t.selected = false;
		}
		drawnCard = null;
	}

	/**
	 * Turns a slot index into a page and column: index 8 gives page 1, column 2.
	 */
	final void setCursor(int i) {
		handPage = i / 6;
		handCursor = i % 6;
	}

	/**
	 * Puts the cursor on the last slot of the last page. With an empty hand that is page 0 and
	 * column -1, which matches no tile.
	 */
	private final void resetCursor() {
		handPage = getPageCount() - 1;
		if (handPage < 0)
			handPage = 0;
		handCursor = getVisibleCount() - 1;
	}

	/**
	 * Recomputes which hand tiles are raised during a claim. Main slot 1 raises the lastCardKey
	 * tiles on this seat's turn and otherwise the tiles equal to pickedCard. Slot 2 raises the
	 * first two equal to pickedCard. Chow slots raise the two tiles that complete the chosen
	 * sequence, using indexOf or lastIndexOf so only one copy of each is raised. Slot 0 and pass
	 * raise none.
	 */
	private final void markClaimable() {
		if (!inClaim)
			return;
		Tile t = null;
		int cnt = 0;
		for (int i = 0; i < handCards.size(); i++) {
			t = (Tile) handCards.elementAt(i);
			t.marked = false;
			if (actionMode == 0) {
				if (actionSel == 1) {
					if (currentSeat == mySeat) {
						if (t.getKey().equals(lastCardKey))
							t.marked = true;
					} else if (t.equals(pickedCard))
						t.marked = true;
				} else if (actionSel == 2) {
					if (t.equals(pickedCard)) {
						if (cnt < 2) {
							t.marked = true;
							cnt++;
						}
					}
				}
				continue;
			}
			if (actionSel == 0) {
				Tile t1 = pickedCard.next();
				Tile t2 = pickedCard.shiftUp(2);
				if (i == handCards.indexOf(t1))
					t.marked = true;
				if (i == handCards.indexOf(t2))
					t.marked = true;
			} else if (actionSel == 1) {
				Tile t1 = pickedCard.previous();
				Tile t2 = pickedCard.next();
				if (i == handCards.lastIndexOf(t1))
					t.marked = true;
				if (i == handCards.indexOf(t2))
					t.marked = true;
			} else if (actionSel == 2) {
				Tile t1 = pickedCard.previous();
				Tile t2 = pickedCard.shiftDown(2);
				if (i == handCards.lastIndexOf(t1))
					t.marked = true;
				if (i == handCards.lastIndexOf(t2))
					t.marked = true;
			}
		}
	}

}
