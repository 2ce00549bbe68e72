/*
 * Base canvas for every game screen, and holder in static fields of the state shared across a
 * session: lobby lists, the player, table seats and the chat log. The constructor sizes the seat
 * arrays from GameFactory.tableType and starts one shared timer. Each second that timer lowers the
 * current session's countdown and then calls tick. keyPressed takes the menu, log, sound and chat
 * keys itself and maps the rest to game actions before onKey. Static helpers switch between the
 * table and GameMenu, and GameStore writes the seat fields from server messages.
 */
package cardgame;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameFactory;
import app.game.GameMenu;
import app.game.ResponseParser;
import app.game.ScreenController;

/**
 * 游戏画面的基类，同时保存本次会话的状态
 */
public abstract class GameSession extends BaseCanvas {

	/**
	 * 状态:-600主菜单,-6大厅,-4/-2一局结束或等待开局,大于0游戏中
	 */
	public static int state = -600;
	/**
	 * 当前游戏
	 */
	public static GameSession session;

	/**
	 * 房间列表,最后三项不是房间
	 */
	public static String[] roomItems = {};
	/**
	 * 等待服务器应答时显示的列表
	 */
	public static String[] allRoomItems = { "请稍等" };
	/**
	 * 玩家列表,第0项和最后一项不是玩家
	 */
	public static String[] friendItems = {};
	public static String[] friendIds = {};
	public static String[] gameTypeItems = { "返回房间列表" };
	public static int gameTypeId;
	public static int startRoomId;
	public static int bishaiFlag;
	public static String uiv = "";

	/**
	 * 选中的玩家(聊天、玩家菜单)
	 */
	public static String targetUserId;
	public static String chatTargetName = "";

	/**
	 * 大于-5时中途离开会被罚分
	 */
	public static int score;
	public static int totalScore;
	public static int level;
	public static String userName = "";
	/**
	 * 形象
	 */
	public static int imageIndex;

	/**
	 * 同桌玩家
	 */
	public static int playerCount = 2;
	public static String[] playerIds = new String[0];
	public static String[] playerNames = new String[0];

	/**
	 * 消息聊天记录,每条为"发送者id|内容"
	 */
	public static Vector messages = new Vector();
	/**
	 * Set by addMessage whenever a line is logged.
	 */
	public static boolean refreshNeeded;

	/**
	 * 我的座位,轮到的座位,本轮剩余时间(秒)
	 */
	public int mySeat;
	public int currentSeat = -1;
	/**
	 * The timer lowers only positive values, so a countdown stops at zero and -1 is never changed.
	 */
	public int countdown = -1;

	/**
	 * 提示框
	 */
	public int messageLines;
	public String messageLine1, messageLine2, messageLine3;
	public int messageSeat = -1;
	public int messageKind;

	public String[] seatTitles;
	public String[] seatScores;
	/**
	 * 座位上的玩家,小于0为空座
	 */
	public int[] seatActive;

	/**
	 * 等待开局时显示的文字
	 */
	public String statusText = "等待其他玩家加入...";
	public static String resourcePath = "/g/";

	/**
	 * 头像图片(四个形象横排)
	 */
	static Image avatarImage;
	public static int avatarSheetWidth;
	public static int avatarHeight;

	/**
	 * 触摸屏上的菜单按钮
	 */
	public boolean hasMenuButton;
	public Image menuImage;
	public int menuX, menuY, menuWidth, menuHeight;

	/**
	 * Created by the first session and reused by every later one, so one countdown thread serves
	 * them all.
	 */
	static Timer timer;

	protected GameSession() {
		// A tableType of 0 or below falls back to two seats. The static player arrays are replaced
		// here, so building a new session drops the names of the previous table.
		playerCount = GameFactory.tableType > 0 ? GameFactory.tableType : 2;
		playerIds = new String[playerCount];
		playerNames = new String[playerCount];
		seatTitles = new String[playerCount];
		seatScores = new String[playerCount];
		seatActive = new int[playerCount];
		for (int i = 0; i < playerCount; i++) {
			playerIds[i] = "";
			playerNames[i] = "";
			seatScores[i] = "";
			seatTitles[i] = "";
			// -1 marks an empty seat until a code 3 message fills it.
			seatActive[i] = -1;
		}
		avatarImage = loadImage(resourcePath + GameFactory.tableImageName);
		// The sheet holds four avatars side by side, so drawSeat takes a quarter of this width per
		// cell.
		if (avatarImage != null) {
			avatarSheetWidth = avatarImage.getWidth();
			avatarHeight = avatarImage.getHeight();
		}
		menuImage = loadImage(resourcePath + "menu.png");
		// The button is enabled only on pointer devices whose menu image loaded, and its rectangle
		// is anchored to the bottom-right corner of the screen.
		hasMenuButton = hasPointerEvents() && menuImage != null;
		if (menuImage != null) {
			menuWidth = menuImage.getWidth();
			menuHeight = menuImage.getHeight();
			menuX = screenWidth - menuWidth;
			menuY = screenHeight - menuHeight;
		}
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					// Reads the current session once, so a switch to another session during a run
					// takes effect on the next tick.
					GameSession s = session;
					if (s == null) {
						return;
					}
					// The exception is caught and printed so that it does not end the Timer
					// thread, which would stop every later tick.
					try {
						if (s.countdown > 0) {
							s.countdown--;
						}
						s.tick();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 1000, 1000);
		}
	}

	/* 各游戏实现的方法 */

	/**
	 * 载入图片等,只在创建后调用一次
	 */
	public abstract void load();

	/**
	 * 重新开始
	 */
	public abstract void begin();

	public abstract void paint(Graphics g);

	public abstract void onKey(int keyCode, int gameAction);

	public abstract void onPointer(int x, int y);

	/**
	 * 每秒调用一次,之前countdown已减一
	 */
	public abstract void tick();

	public abstract void onMessage(ResponseParser msg);

	protected abstract void onGameStart(ResponseParser msg);

	public abstract void updatePlayerNames();

	/**
	 * 是否可以求和、认输、悔棋
	 */
	public boolean isSeated() {
		return false;
	}

	public void showMessage(int seat, int lines, String line1, String line2,
			String line3) {
		messageSeat = seat;
		messageLines = lines;
		messageLine1 = line1;
		messageLine2 = line2;
		messageLine3 = line3;
		messageKind = 3;
		playClip(1);
		requestRepaint();
	}

	/* 按键:*菜单,#消息记录,9声音开关,0聊天,其余交给游戏 */
	protected void keyPressed(int keyCode) {
		// These four keys are handled before the game sees them, whatever the table state is.
		switch (keyCode) {
		case KEY_STAR:
			GameMenu.getInstance().reset();
			GameMidlet.refresh();
			return;
		case KEY_POUND:
			showMessageLog();
			return;
		case KEY_NUM9:
			setMusic(!musicEnabled);
			return;
		case KEY_NUM0:
			// Clears any player chosen through replyTo or showPlayerMenu before opening the chat
			// input.
			targetUserId = null;
			ScreenController.getInstance().showChatInput();
			return;
		}
		int action = 0;
		// getGameAction throws IllegalArgumentException for a key code the device does not know.
		// In that case the action stays 0.
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		// 数字键2/4/6/8/5与方向键、确认键相同
		switch (keyCode) {
		case KEY_NUM2:
			action = UP;
			break;
		case KEY_NUM4:
			action = LEFT;
			break;
		case KEY_NUM6:
			action = RIGHT;
			break;
		case KEY_NUM8:
			action = DOWN;
			break;
		case KEY_NUM5:
			action = FIRE;
			break;
		}
		// For example, KEY_NUM4 always reaches onKey with LEFT, whatever getGameAction returned
		// for it.
		onKey(keyCode, action);
	}

	protected void pointerPressed(int x, int y) {
		onPointer(x, y);
	}

	/* 绘图 */

	public static void requestRepaint() {
		if (session != null) {
			session.repaint();
		}
	}

	public int nextSeat(int seat) {
		// Seats form a ring from 0 to playerCount-1, so with two seats nextSeat(1) is 0.
		return (seat + 1) % playerCount;
	}

	public static boolean hitTest(int px, int py, int x, int y, int w, int h) {
		// Left and top edges count as inside, right and bottom edges as outside: a 10-wide box at
		// x=0 covers 0 to 9.
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	/**
	 * 带边框的提示框
	 */
	public void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xffffcc);
		g.fillRect(x, y, w, h);
		g.setColor(0x996633);
		// The border is drawn one pixel in so that it stays within w by h.
		g.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * 画出cols×rows切分的图片中的第(col,row)格
	 */
	public void drawFrame(Graphics g, Image img, int x, int y, int cols,
			int rows, int col, int row) {
		if (img == null) {
			return;
		}
		// Example: a 160x40 sheet cut 4x1 gives 40x40 cells. Col 2 is drawn from x-80, so that
		// cell lands at x while the clip hides the rest.
		int w = img.getWidth() / cols;
		int h = img.getHeight() / rows;
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g
				.getClipHeight();
		g.clipRect(x, y, w, h);
		g.drawImage(img, x - col * w, y - row * h, Graphics.TOP | Graphics.LEFT);
		// Puts back the caller's clip, because clipRect only narrows it.
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * 用当前颜色画带黑边的文字
	 */
	public void drawText(Graphics g, String s, int x, int y, int anchor) {
		int color = g.getColor();
		// Four black copies, one pixel left, right, up and down, form the outline under the last
		// copy in the caller's colour.
		g.setColor(0);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * 画出座位的头像和名字
	 */
	public void drawSeat(Graphics g, int seat, int x, int y) {
		int w = avatarSheetWidth / 4;
		drawFrame(g, avatarImage, x, y, 4, 1, seat % 4, 0);
		String label = seatTitles[seat];
		if (label == null || label.length() == 0) {
			return;
		}
		int tw = g.getFont().stringWidth(label);
		int th = g.getFont().getHeight();
		// Centres the name under the avatar cell and keeps it on screen. With x=0, a 40-wide cell
		// and a 60-wide name, (40-60)/2 is -10, which is raised to 0.
		int tx = Math.max(0, Math.min(x + (w - tw) / 2, screenWidth - tw));
		int ty = y + avatarHeight;
		// A name that would pass the bottom of the screen is placed above the avatar instead.
		if (ty + th > screenHeight) {
			ty = y - th;
		}
		g.setColor(0xffff00);
		drawText(g, label, tx, ty, Graphics.TOP | Graphics.LEFT);
	}

	/* 会话 */

	public static void addMessage(String text, String senderId) {
		// Stored as "sender|text", the form in which the log is read back.
		messages.addElement(senderId + "|" + text);
		refreshNeeded = true;
	}

	public static void showMessageLog() {
		GameMenu.getInstance().setChatList(messages);
	}

	/**
	 * 显示游戏画面,不在桌上时显示菜单
	 */
	public static void showGame(boolean repaint) {
		// States -5, -6 and -600 mean the player is not at a table, so the menu is shown instead.
		if (session == null || state == -5 || state == -6 || state == -600) {
			GameMenu.getInstance().reset();
			GameMidlet.refresh();
			return;
		}
		GameMidlet.display.setCurrent(session);
		if (repaint) {
			requestRepaint();
		}
	}

	public static void closeChat(boolean repaint) {
		showGame(repaint);
	}

	public static void enterRoom(int roomId) {
		getConnection().enqueue("3&roomid=" + roomId);
	}

	/**
	 * 离开游戏桌,回到大厅
	 */
	public static void leaveRoom() {
		getConnection().enqueue("4");
		// The state changes at once, without waiting for any reply to code 4.
		state = -6;
	}

	public static void exit() {
		GameMidlet.instance.quit();
	}

	/**
	 * 选中玩家后显示玩家菜单
	 */
	public static void showPlayerMenu(String uid, String name) {
		GameMenu menu = GameMenu.getInstance();
		menu.reset();
		// The chosen player is kept in statics for whatever chat or action the menu leads to.
		targetUserId = uid;
		chatTargetName = name;
		menu.setMenu(GameMenu.playerItems);
		menu.setTitle(name);
		GameMidlet.refresh();
	}

	/**
	 * 回复消息
	 */
	public static void replyTo(String uid, String name) {
		targetUserId = uid;
		chatTargetName = name;
		ScreenController.getInstance().showChatInput();
	}

	/**
	 * 清空同桌玩家
	 */
	public static void resetNames() {
		// Only the name arrays are cleared; seat titles, scores and seatActive keep their values.
		for (int i = 0; i < playerCount; i++) {
			playerIds[i] = "";
			playerNames[i] = "";
		}
		showGame(true);
	}
}
