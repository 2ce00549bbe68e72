/*
 * Singleton implicit list that serves both as the game's command menu and as the list of rooms,
 * game types or players. commandAction reads the selected entry's text and dispatches on it. Most
 * branches either switch screens through ScreenController or GameSession, or send a numbered
 * request string through the shared channel and then call showList. menuMode records which list is
 * showing, and it decides how an entry without a fixed name, such as a room, game type or player,
 * is handled. refresh picks the menu set from GameSession.state.
 */
package cardgame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import app.game.GameFactory;
import app.game.GameMenu;
import app.game.ScreenController;

/**
 * 菜单列表
 */
public final class MenuList extends List implements CommandListener {

	/**
	 * 主菜单
	 */
	private final static String[] mainMenuItems = { "开始游戏", "用户注册", "设置",
			"帮助", "关于", "退出" };

	/**
	 * 主游戏菜单项目
	 */
	private final static String[] gameMenuItems = { "继续游戏", "退回大厅", "同桌玩家",
			"我的好友", "在线玩家", "消息聊天记录", "聊天", "帮助", "关于", "信息", "退出" };
	/**
	 * 正在游戏
	 */
	private final static String[] playingItems = { "继续游戏", "退回大厅", "同桌玩家",
			"我的好友", "在线玩家", "消息聊天记录", "聊天", "求和", "认输", "信息", "帮助" };
	/**
	 * 不在游戏中
	 */
	private final static String[] lobbyMenuItems = { "继续游戏", "退回大厅", "同桌玩家",
			"我的好友", "在线玩家", "消息聊天记录", "聊天", "信息", "帮助" };
	/**
	 * 在游戏大厅
	 */
	private final static String[] hallMenuItems = { "退回大厅", "切换房间", "我的好友",
			"在线玩家", "消息聊天记录", "聊天", "帮助", "关于", "信息", "退出" };

	/**
	 * 玩家信息
	 */
	public static String[] playerMenuItems = { "玩家信息", "继续游戏", "与其聊天",
			"发起挑战", "加为好友", "删除好友" };

	/**
	 * 当前列表类型:-1菜单,0房间,1游戏类型,2在线玩家,3我的好友,4同桌玩家
	 */
	int menuMode = -1;

	/**
	 * 玩家列表的起始位置
	 */
	int pageOffset = 0;

	public static MenuList instance = null;

	/**
	 * Only getInstance builds the list; exceptions from init are swallowed, leaving an empty list.
	 */
	private MenuList() {
		super("菜单", IMPLICIT);//隐性菜单
		try {
			init();
		} catch (Exception ex) {
		}
	}

	/**
	 * 指令动作
	 */
	public final void commandAction(Command c, Displayable s) {
	    // Dispatch depends only on the selected entry, not on which command fired.
	    int sel = this.getSelectedIndex();//获取选中项
	    String name;
	    if (sel < 0) {//没有选中项
	      return;
	    }
	    name = this.getString(sel);
	    if ("开始游戏".equals(name)) {
	      ScreenController.getInstance().showLogin();
	      // Clearing the singleton makes the next getInstance build a fresh list after the session
	      // is opened.
	      MenuList.instance = null;
	      MenuList.openSession();
	      return;
	    }
	    if ("用户注册".equals(name)) {
	      ScreenController.getInstance().showRegister();
	      return;
	    }

		if("设置".equals(name)){
			ScreenController.getInstance().showSettings();
			return;
		}

		if ("帮助".equals(name)) {
			ScreenController.showAlert("帮助信息", buildHelpText(), this);
			return;
		}
		if ("关于".equals(name)) {
			ScreenController.showAlert("关于",
					"“小奥”联网棋牌游戏系列V" + GameMidlet.version
							+ (GameMidlet.useWap ? "cmwap" : "")
							+ " 示例软件有限公司(www.studio.example)版权所有", this);
			return;
		}
		if("退出".equals(name)){
			GameSession.exit();
			return;
		}
		if("求和".equals(name)){
			ScreenController.getInstance().showConfirm("您确认求和吗？", 7);
			return;
		}
		if("认输".equals(name)){
			ScreenController.getInstance().showConfirm("您确认要认输吗？", 8);
			return;
		}
		if("继续游戏".equals(name)){
			GameSession.session.showGame(true);
			return;
		}
		//聊天
		if("聊天".equals(name)||"与其聊天".equals(name)){
			ScreenController.getInstance().showChatInput();
			return;
		}

		if ("请稍等".equals(name)) {
		      showMenu();
		      return;
		    }
		    if ("更多房间".equals(name)) {
		      // The room list is reset to allRoomItems before its length is used. The next page
		      // starts at startRoomId + length - 3, since the last three entries are treated as
		      // non-room items; for example, startRoomId 10 with 13 entries requests startroomid
		      // 20.
		      GameSession.roomItems = GameSession.allRoomItems;
		      BaseCanvas.getConnection().enqueue("21&gametypeid=" + GameSession.gameTypeId +
		                                         "&startroomid=" +
		                                         (GameSession.startRoomId +
		          GameSession.roomItems.length - 3));
		      showList(0);
		      return;
		    }
		    if ("选择游戏".equals(name)) {
		      BaseCanvas.getConnection().enqueue("22");
		      showList(1);
		      return;
		    }

		// show friends
		if ("在线玩家".equals(name)) {
			BaseCanvas.getConnection().enqueue("23&type=2");
			showList(2);
			return;
		}
		if ("我的好友".equals(name)) {
			BaseCanvas.getConnection().enqueue("23&type=3");
			showList(3);
			return;
		}
		if ("同桌玩家".equals(name)) {
			BaseCanvas.getConnection().enqueue("23&type=4");
			showList(4);
			return;
		}

		// go to room
		if ("切换房间".equals(name)
				|| "返回房间列表".equals(name)
				|| (menuMode == 1
						&& "返回房间列表".equals(this.getString(0)) && sel < 1)) {
			GameSession.roomItems = GameSession.allRoomItems;
			BaseCanvas.getConnection().enqueue(
					"21&startroomid=" + GameSession.startRoomId
							+ "&gametypeid=" + GameSession.gameTypeId);//获取房间
			showList(0);
			return;
		}

		//进入房间
		if (menuMode == 0
				&& sel < GameSession.roomItems.length - 3) {
			GameSession.enterRoom(sel + GameSession.startRoomId);
			return;
		}
		// Entry 0 of the game-type list is skipped, and the list position is used directly as the
		// game type id.
		if (menuMode == 1 && sel > 0) {
			GameSession.roomItems = GameSession.allRoomItems;
			GameSession.gameTypeId = sel;
			BaseCanvas.getConnection().enqueue(
					"21&startroomid=" + GameSession.startRoomId
							+ "&gametypeid=" + GameSession.gameTypeId);
			showList(0);
			return;
		}

		if ("退回大厅".equals(name)) {
			// While state is positive and the score is above -5, the player must confirm first
			// (confirmation code 11) instead of leaving at once.
			if (GameSession.state > 0 && GameSession.score > -5) {
				ScreenController.getInstance()
						.showConfirm(
								"此时返回大厅将被罚分！您可以在本局结束后正常返回，确认现在回大厅吗？",
								11);
				return;
			}
			// leaveRoom runs only for states above -5; the game screen is shown in both cases.
			if (GameSession.state > -5)
				GameSession.session.leaveRoom();
			GameSession.session.showGame(true);
			return;
		}

		//显示信息
		if ("信息".equals(name)) {
			final long total = BaseCanvas.getConnection().getTotalBytes();
			final long sent = BaseCanvas.getConnection().getSentBytes();
			String bytes;
			// Above 10000 bytes, the text is shown in thousands; for example, total 25300 and sent
			// 4200 give 25K with 4K sent and 21K received.
			if (total > 10000)
				bytes = (total / 1000) + "K字节" + ",其中：发出"
						+ sent / 1000 + "K/收到" + (total / 1000 - sent
						/ 1000) + "K";
			else
				bytes = total + "字节" + ",其中：发出" + sent + "/收到" + (total - sent);
			ScreenController.showAlert("信息", "XO号：" + GameMidlet.userId + "\n用户名："
					+ GameSession.userName + "\n分数：" + GameSession.totalScore
					+ "\n本次时间：" + BaseCanvas.getConnection().getElapsedTime()
					+ ",内部总流量：" + bytes,
					GameSession.session);
		}

		if ("玩家信息".equals(name)) {
			sendInvite(0);
			return;
		}

		if ("发起挑战".equals(name)) {
			sendInvite(1);
			return;
		}
		if ("加为好友".equals(name)) {
			sendInvite(2);
			return;
		}
		if ("删除好友".equals(name)) {
			sendInvite(3);
			return;
		}

		if("消息聊天记录".equals(name)){
			GameSession.session.showMessageLog();
			return;
		}

		// Beyond this point, only player lists (modes 2 to 4) are handled, and entry 0 is ignored.
		if ((menuMode < 2) || (sel <= 0))
			return;
		if ("更多...".equals(name)) {
			// The next page starts at pageOffset + friendItems.length - 2; for example, an offset
			// of 0 with 12 entries requests start=10.
			BaseCanvas.getConnection().enqueue(
					"23&start="
							+ (pageOffset + GameSession.friendItems.length - 2)
							+ "&type=" + menuMode);
			showList(menuMode);
			return;
		}
		// friendIds and friendItems are indexed in parallel by list position.
		GameSession.session.showPlayerMenu(GameSession.friendIds[sel],
				GameSession.friendItems[sel]);
	}

	/**
	 * The parameter is stored in the field first, so commandAction later reads the mode of the
	 * list now shown. Mode 0 falls through to the room items with the title "房间列表", cut from the
	 * back-item text.
	 */
	public final void showList(int menuMode) {
		this.menuMode = menuMode;
		String menuTitle = "返回房间列表".substring(2);
		String[] menuItems = GameSession.roomItems;
		if (menuMode == 1) {
			menuTitle = "选择游戏";
			menuItems = GameSession.gameTypeItems;
		} else if (menuMode > 1) {
			menuItems = GameSession.friendItems;
			if (menuMode == 2)
				menuTitle = "在线玩家";
			else if (menuMode == 3)
				menuTitle = "我的好友";
			else if (menuMode == 4)
				menuTitle = "同桌玩家";
		}
		getInstance().setTitle(menuTitle);
		getInstance().setItems(menuItems);
		GameMidlet.display.setCurrent(getInstance());
	}

	public final static void showMenu() {
		getInstance().setTitle("菜单");
		getInstance().refresh();
		GameMidlet.display.setCurrent(getInstance());
	}

	private final void clearItems() {
		// Deleting from the end keeps the remaining indexes valid while the list shrinks.
		for (int i = this.size() - 1; i > -1; i--) {
			this.delete(i);
		}
	}

	/**
	 * 获得菜单状态
	 * @return String[]
	 */
	final String[] getItemsForState() {
		// The checks run in this order; isSeated() is reached only for other states and needs a
		// session.
		if(GameSession.state==-600)
			return mainMenuItems;
		// States -2 and -4 get the full game menu, and -5 and -6 get the hall menu.
		if (GameSession.state == -2 || GameSession.state == -4)
			return gameMenuItems;
		if (GameSession.state == -5 || GameSession.state == -6)
			return hallMenuItems;
		if (GameSession.session.isSeated())
          return playingItems;
		return lobbyMenuItems;
	}

	/**
	 * Builds a game for GameFactory.level. It calls load and begin in that order and then shows
	 * the main menu; when the factory returns null, it does nothing more and returns null.
	 */
	public static final GameSession openSession() {
		GameSession.session = GameFactory
				.createGame(GameFactory.level);
		if (GameSession.session != null) {
			GameSession.session.load();
			GameSession.session.begin();
			GameMenu.showMainMenu();
		}
		return GameSession.session;
	}

	/**
	 * 构造帮助信息
	 */
	private final String buildHelpText() {
		// 500 is only the initial capacity; the buffer grows if the text is longer.
		final StringBuffer sb = new StringBuffer(500);
		sb.append("[简介]：\n“小奥”联网棋牌系列游戏\n");
		sb.append("[使用方法]:\n");
		sb.append("1.第一次使用，进入游戏菜单，选中“新用户注册”选项，注册后即可开始游戏了。\n");
		sb.append("2.以后使用，进入游戏菜单，选中“开始游戏”选项，即可开始游戏。\n");
		sb.append("3.进入游戏桌后，可自由选择对手开局。\n");
		sb.append("4.菜单：按*键弹出主菜单；\n");
		sb.append("5.聊天记录：查看我收到的消息或聊天记录\n");
		sb.append("6.聊天：与棋牌友聊天；\n");
		sb.append("7.设置：设置连接方式等\n");
		sb.append("[操作方法/按键控制]:\n");
		sb.append("1.用点触笔操作\n");
		sb.append("2.按方向键或数字键(2/4/6/8)选择，按数字5确认，牌类按数字1选牌,5出牌,3取消所有选牌\n");
		sb.append("\n[详情查询]:games.example");
		return sb.toString();
	}

	public final static MenuList getInstance() {
		if (instance == null)
			instance = new MenuList();
		return instance;
	}

	private final void init() throws Exception {
		this.setCommandListener(this);
		setItems(mainMenuItems);
		this.addCommand(new Command("选择", Command.OK, 1));
	}

	/**
	 * The type codes come from the player menu: 0 player info, 1 challenge, 2 add friend, 3 remove
	 * friend. Request 24 carries the target and the sender, and the game screen is shown again
	 * right after.
	 */
	final void sendInvite(int type) {
		BaseCanvas.getConnection().enqueue(
				"24&type=" + type + "&touid=" + GameSession.targetUserId
						+ "&fromuid=" + GameMidlet.userId);
		GameSession.session.showGame(true);
	}

	public final void refresh() {
		// Forgets the selected player and returns to menu mode before reloading items for the
		// current state.
		GameSession.targetUserId = null;
		this.menuMode = -1;
		setItems(getItemsForState());
	}

	public final void setItems(String[] items) {
		clearItems();
		for (int i = 0; i < items.length; i++) {
			this.append(items[i], null);
		}
		// Selects the first entry, so callers must pass at least one item.
		this.setSelectedIndex(0, true);
	}
}
