/*
 * Dispatches each server message by its leading code. Lobby, login, seat, start, chat, result,
 * offer, room-list and player-list codes are handled here, and all other codes go to the current
 * session's onMessage. Handlers write into GameSession's statics and the session's seat fields,
 * then show GameMenu, a ScreenController screen or the table. Messages that need a session are
 * dropped while none exists.
 */
package cardgame;

import app.game.GameMenu;
import app.game.ResponseParser;
import app.game.ScreenController;

/**
 * 处理服务器发来的消息。消息为"代码&键=值&...",多条之间用'|'分隔,
 * 由HttpChannel/SocketChannel拆开后逐条交给handle。
 *
 * <pre>
 * 代码  方向        内容
 * 1     大厅→客户端 注册结果: 1&uid=新KX号 (失败时 1&err=原因)
 * 2     大厅→客户端 登录结果: 游戏分类 uiv,glen,g&lt;i&gt;,g&lt;i&gt;_name,g&lt;i&gt;_count,g&lt;i&gt;_type;
 *                  带gameid时为服务器列表(见GameMenu.setServerMenu); 失败时 2&err=原因
 * 2     服务器→客户端 游戏服务器登录成功: 2&uname=&score=&level= (失败时 2&err=原因)
 * 3     客户端→服务器 进入房间: 3&roomid=
 * 3     服务器→客户端 我所在桌的座位: 3&seat=我的座位&u&lt;i&gt;=uid&n&lt;i&gt;=名字&s&lt;i&gt;=分数
 * 4     客户端→服务器 离开游戏桌
 * 5     服务器→客户端 开局,其余参数由各游戏的onGameStart读取
 * 6     双向        聊天: 6&text=[&touid=&touname=]; 收到时另有 fromuid,fromname,seat(同桌时)
 * 7     服务器→客户端 本局结束(和棋、认输、有人离开): 7&text=&ts&lt;i&gt;=总分
 * 8     客户端→服务器 轮询,应答可以为空
 * 10    客户端→服务器 退出
 * 17/18/28 双向     求和/认输/悔棋: req=1 为请求(收到时另有 fromuid,fromname), resp=1|0 为回答
 * 21    双向        房间列表: 21&startroomid=&len=&r&lt;i&gt;=房间名
 * 23    双向        玩家列表: 23&type=&start=&len=&u&lt;i&gt;=uid&n&lt;i&gt;=名字
 * 24    双向        玩家操作(type 0信息 1挑战 2/3好友 7/8黑名单),收到时 24&type=&text=
 * 25    服务器→客户端 恢复进行中的游戏(重进游戏桌、五子棋悔棋后),交给当前游戏的onMessage
 * 514   服务器→客户端 麻将摸牌: 514&idx=摸牌座位[&new=牌(只发给该座位)]
 * 519   服务器→客户端 麻将和牌,本局结束: 519&idx=&hucards=&fanstr=...&ts&lt;i&gt;=总分
 * 520   服务器→客户端 麻将补杠,可抢杠: 520&idx=&card=
 * 521   服务器→客户端 麻将流局: 521&ts&lt;i&gt;=总分
 * 其他  服务器→客户端 游戏中的消息(201,301,513-521,615,616...),交给当前游戏的onMessage
 * </pre>
 */
public final class GameStore {

	/**
	 * 最近一局的结果
	 */
	public static ResponseParser result;

	private GameStore() {
	}

	public static void handle(String message) {
		// Null or empty messages are ignored.
		if (message == null || message.length() == 0) {
			return;
		}
		ResponseParser p = new ResponseParser(message);
		GameSession s = GameSession.session;
		switch (p.parseLeadingInt()) {
		case 1:
			if (p.getParam("err").length() > 0) {
				ScreenController.showAlert("注册失败", p.getParam("err"),
						GameMenu.getInstance());
				return;
			}
			ScreenController.showAlert("注册成功", "注册成功！您的KX号是："
					+ GameMidlet.userId + "，请用它登录。", GameMenu.getInstance());
			return;
		case 2:
			// Code 2 has three forms: an error, a game list carrying glen, or a game-server login
			// carrying the user's name, score and level.
			if (p.getParam("err").length() > 0) {
				// A failed login goes back to the main-menu state.
				GameSession.state = -600;
				GameMenu.getInstance().reset();
				ScreenController.showAlert("登录失败", p.getParam("err"),
						GameMenu.getInstance());
			} else if (p.getParam("glen").length() > 0) {
				GameMenu.getInstance().setServerMenu(p);
			} else {
				GameSession.userName = p.getParam("uname");
				GameSession.totalScore = p.getIntParam("score");
				GameSession.level = p.getIntParam("level");
				// -6 puts the player in the lobby.
				GameSession.state = -6;
				// 登录成功后断线时提示重连
				BaseCanvas.getConnection().setPrior(false);
			}
			return;
		case 3:
			if (s == null) {
				return;
			}
			s.mySeat = p.getIntParam("seat");
			for (int i = 0; i < GameSession.playerCount; i++) {
				GameSession.playerIds[i] = p.getParam("u" + i);
				GameSession.playerNames[i] = p.getParam("n" + i);
				s.seatScores[i] = p.getParam("s" + i);
				// A seat counts as taken when its uid is non-empty, and seatActive then holds that
				// seat's own index.
				s.seatActive[i] = GameSession.playerIds[i].length() > 0 ? i : -1;
			}
			s.updatePlayerNames();
			// A state of -5 or below means the lobby or main menu, so this is a fresh table: it is
			// shown with state -2, waiting for the start. At a table already, only a repaint is
			// needed.
			if (GameSession.state <= -5) {
				// 新的一桌不留上一桌的消息
				s.messageLines = 0;
				GameSession.state = -2;
				GameSession.showGame(true);
			} else {
				GameSession.requestRepaint();
			}
			return;
		case 5:
			if (s == null) {
				return;
			}
			// The old prompt is cleared before the game reads its own start parameters.
			s.messageLines = 0;
			s.onGameStart(p);
			GameMidlet.display.setCurrent(s);
			GameSession.requestRepaint();
			return;
		case 6:
			String name = p.getParam("fromname");
			GameSession.addMessage(name + "：" + p.getParam("text"),
					p.getParam("fromuid"));
			// With no seat parameter the sender is not at this table, so the line only goes to the
			// log. A seat in range also shows the line over that seat.
			int seat = ResponseParser.parseIntOr(p.getParam("seat"), -1);
			if (s != null && seat >= 0 && seat < GameSession.playerCount) {
				s.showMessage(seat, 2, name + "：", p.getParam("text"), null);
			}
			return;
		case 7:
			saveResult(p);
			// -4 marks a finished round.
			GameSession.state = -4;
			ScreenController.getInstance().showMessage("本局结束",
					p.getParam("text"), s);
			return;
		case 17:
		case 18:
		case 28:
			answerOffer(p);
			return;
		case 21:
			GameSession.startRoomId = p.getIntParam("startroomid");
			int rooms = p.getIntParam("len");
			// Three fixed items follow the rooms. With len=10 there are 13 items, and index 10 is
			// 更多房间.
			String[] items = new String[rooms + 3];
			for (int i = 0; i < rooms; i++) {
				items[i] = p.getParam("r" + i);
			}
			items[rooms] = "更多房间";
			items[rooms + 1] = "返回房间列表";
			items[rooms + 2] = "退回大厅";
			GameSession.roomItems = items;
			GameMenu.getInstance().setMode(0);
			return;
		case 23:
			int players = p.getIntParam("len");
			// Row 0 is 继续游戏 and the last row is 更多..., so ids are shifted by one to line up with
			// names, and the ids at both ends stay null. With len=10, names has 12 rows and row 11
			// is 更多....
			String[] names = new String[players + 2];
			String[] ids = new String[players + 2];
			names[0] = "继续游戏";
			for (int i = 0; i < players; i++) {
				ids[i + 1] = p.getParam("u" + i);
				names[i + 1] = p.getParam("n" + i);
			}
			names[players + 1] = "更多...";
			GameSession.friendItems = names;
			GameSession.friendIds = ids;
			GameMenu.getInstance().listOffset = p.getIntParam("start");
			// The start offset and the list type both go to GameMenu, and the type is passed as
			// its mode.
			GameMenu.getInstance().setMode(p.getIntParam("type"));
			return;
		case 24:
			ScreenController.getInstance().showMessage(null,
					p.getParam("text"), null);
			return;
		default:
			// Every other code, game moves included, needs a session and is dropped when there is
			// none.
			if (s != null) {
				s.onMessage(p);
			}
		}
	}

	/**
	 * 对方的求和/认输/悔棋请求,或对我的请求的回答
	 */
	private static void answerOffer(ResponseParser p) {
		int code = p.parseLeadingInt();
		// 17 is a draw, 18 is resigning, and any other code that reaches here (28) is an undo.
		String what = code == 17 ? "和棋" : code == 18 ? "认输" : "悔棋";
		// A req parameter marks the other player's request, which is answered through a form.
		// Without it, the message is the reply to this player's own request, and resp=1 means
		// agreed.
		if (p.getParam("req").length() > 0) {
			// Kept so that the form's answer can go back to the requester.
			ScreenController.requesterId = p.getParam("fromuid");
			ScreenController.getInstance().showForm(what, "同意", "拒绝",
					p.getParam("fromname") + "请求" + what + "，您同意吗？",
					code == 17 ? 5 : code == 18 ? 6 : 14);
		} else {
			ScreenController.getInstance().showMessage(what,
					"1".equals(p.getParam("resp")) ? "对方同意了" + what
							: "对方拒绝了" + what, null);
		}
	}

	/**
	 * 保存一局的结果:各座位的总分
	 */
	public static void saveResult(ResponseParser p) {
		result = p;
		GameSession s = GameSession.session;
		if (s == null) {
			return;
		}
		// Only seats with a non-empty ts<i> are updated. The player's own seat also sets
		// totalScore, and a malformed number is read as zero.
		for (int i = 0; i < GameSession.playerCount; i++) {
			String total = p.getParam("ts" + i);
			if (total.length() > 0) {
				s.seatScores[i] = total;
				if (i == s.mySeat) {
					GameSession.totalScore = ResponseParser
							.parseIntOrZero(total);
				}
			}
		}
		s.updatePlayerNames();
		GameSession.addMessage("本局结束，您的总分：" + GameSession.totalScore, "");
	}
}
