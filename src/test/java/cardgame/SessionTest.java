/*
 * Plays lobby and table scenes with a second connected player against a running server. Tests run
 * in name order at one table: a_ seats both players and creates other, and later tests reuse that
 * player. They cover player lists, player actions, chat, offers, leaving, a dropped connection and
 * a socket login. Helpers wait for screens and step through the in-game menu, and Peer.next reads
 * the other player's next message with a given code.
 */
package cardgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.Phone.alert;
import static support.Phone.choice;
import static support.Phone.choose;
import static support.Phone.command;
import static support.Phone.current;
import static support.Phone.key;
import static support.Phone.type;
import static support.Phone.waitFor;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.GameMenu;
import app.game.ResponseParser;
import net.valroza.SocketChannel;
import standin.StandInServer;
import support.Peer;
import support.Phone;

/** The game server with a second player: rooms, lists, player actions, chat, offers, leaving, errors. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {
    /**
     * Created in a_ and shared by the later tests.
     */
    static Peer other;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        // Starts the phone and prepares it through Phone.sitDown before the first test.
        Phone.sitDown("玩家甲", "五子棋");
    }

    static GameMenu menuShows(final int row, final String item) throws Exception {
        // Matches by prefix, because rows such as rooms end with a count in brackets.
        waitFor(item, new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof GameMenu && ((GameMenu) current()).getItemText(row).startsWith(item);
            }
        });
        return (GameMenu) current();
    }

    /**
     * Waits for a Form with this title and returns the text of its first item, or null if that
     * item is neither a StringItem nor a TextField.
     */
    static String form(final String title) throws Exception {
        waitFor(title, new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof Form && title.equals(current().getTitle());
            }
        });
        Object item = ((Form) current()).get(0);
        return item instanceof StringItem ? ((StringItem) item).getText()
                : item instanceof TextField ? ((TextField) item).getString() : null;
    }

    /** Back to the table if a menu shows, then * and the item. */
    static void fromMenu(String item) throws Exception {
        // * is handled by the table screen's keyPressed, so a menu left open is closed through
        // 继续游戏 first.
        if (current() instanceof GameMenu) {
            choose("继续游戏");
        }
        key(Canvas.KEY_STAR);
        choose(item);
    }

    static void waitForState(final int state) throws Exception {
        waitFor("state " + state, new Callable<Boolean>() {
            public Boolean call() {
                return GameSession.state == state;
            }
        });
    }

    @Test
    public void a_roomPagesAndARoomWithSeats() throws Exception {
        fromMenu("退回大厅");
        menuShows(0, "退回大厅");
        choose("切换房间");
        // A page holds ten rooms, so index 10 is 更多房间.
        GameMenu rooms = menuShows(0, "房间1[");
        assertEquals("更多房间", rooms.getItemText(10));
        choose("更多房间");
        menuShows(0, "房间11[");
        // Keeps the current array so the wait below can tell when a reply has replaced it.
        final String[] page = GameSession.roomItems;
        choose("返回房间列表");
        waitFor("the same page again", new Callable<Boolean>() {
            public Boolean call() {
                // A new array with more than one item means the page has been sent again.
                return GameSession.roomItems != page && GameSession.roomItems.length > 1;
            }
        });
        menuShows(0, "房间11[");
        choose("更多房间");
        // From the second page, 更多房间 leads back to the first.
        menuShows(0, "房间1[");
        key(Canvas.KEY_NUM5);
        // Key 5 enters the chosen room, and -2 means waiting for the start.
        waitForState(-2);
        other = new Peer("玩家乙", 1);
        // The other player joins room 0 and waits for code 5. The phone's positive state then
        // shows that a game is on.
        other.send("3&roomid=0");
        other.next(5);
        waitForState(102);
        // With two seats, 1 - mySeat is the other seat.
        assertEquals("对家　玩家乙　0", GameSession.session.seatTitles[1 - GameSession.session.mySeat]);
    }

    @Test
    public void b_playerListsAndActions() throws Exception {
        // Ten more players push the online list past one page. Row 0 is 继续游戏, rows 1 to 10 are
        // players and row 11 is 更多....
        Peer[] many = new Peer[10];
        for (int i = 0; i < many.length; i++) {
            many[i] = new Peer("路人" + (char) ('A' + i), 1);
        }
        fromMenu("在线玩家");
        GameMenu list = menuShows(1, "玩家乙");
        assertEquals("更多...", list.getItemText(11));
        choose("更多...");
        menuShows(1, "路人J");
        fromMenu("同桌玩家");
        menuShows(1, GameSession.session.mySeat == 0 ? "玩家甲(我)" : "玩家乙");

        fromMenu("在线玩家");
        menuShows(1, "玩家乙");
        choose("玩家乙");
        choose("玩家信息");
        assertTrue(form("服务消息").indexOf("用户名：玩家乙") > 0);
        command("确定");
        // Each step gives an action on the other player, the list to open afterwards and the
        // expected row 1: the player after adding, 更多... after removing.
        String[][] steps = {{"加为好友", "我的好友", "玩家乙"}, {"删除好友", "我的好友", "更多..."},
            {"加入黑名单", "我的黑名单", "玩家乙"}, {"从黑名单删除", "我的黑名单", "更多..."}};
        for (int i = 0; i < steps.length; i++) {
            fromMenu("在线玩家");
            menuShows(1, "玩家乙");
            choose("玩家乙");
            choose(steps[i][0]);
            form("服务消息");
            command("确定");
            fromMenu(steps[i][1]);
            menuShows(1, steps[i][2]);
        }
        fromMenu("在线玩家");
        menuShows(1, "玩家乙");
        choose("玩家乙");
        choose("发起挑战");
        // A challenge reaches the other player as code 24.
        assertTrue(other.next(24).getParam("text").startsWith("玩家甲(10001)向您发起挑战"));
        form("服务消息");
        command("确定");
    }

    @Test
    public void c_chat() throws Exception {
        fromMenu("与同桌聊天");
        form("聊天");
        type(0, "你好");
        command("发送");
        ResponseParser line = other.next(6);
        assertEquals("你好", line.getParam("text"));
        int logged = GameSession.messages.size();
        fromMenu("与同桌聊天");
        // Sending with an empty field adds nothing to the log.
        command("发送");
        assertEquals(logged, GameSession.messages.size());
        fromMenu("与同桌聊天");
        command("常用语");
        menuShows(0, "您好");
        choose("您好");
        assertEquals("您好", form("聊天"));
        command("发送");
        assertEquals("您好", other.next(6).getParam("text"));

        other.send("6&text=在吗");
        waitFor("the chat line", new Callable<Boolean>() {
            public Boolean call() {
                // An incoming line is logged as the sender's uid, '|', then name and text.
                return GameSession.messages.lastElement().equals(other.uid + "|玩家乙：在吗");
            }
        });
        // # opens the chat log, and choosing a line opens a chat with its sender.
        key(Canvas.KEY_POUND);
        menuShows(1, "玩家乙：在吗");
        choose("玩家乙：在吗");
        form("聊天");
        command("确定");
        form("聊天");
        type(0, "在");
        command("发送");
        assertEquals("在", other.next(6).getParam("text"));
    }

    @Test
    public void c_noticeOverTheChatFormReturnsToTheGame() throws Exception {
        fromMenu("与同桌聊天");
        form("聊天");
        // A code 24 notice arrives while the chat form is open. Confirming it must return to the
        // table rather than to the form.
        other.send("24&type=1&touid=" + GameMidlet.userId);
        other.next(24);
        form("服务消息");
        command("确定");
        waitFor("the game", new Callable<Boolean>() {
            public Boolean call() {
                return current() == GameSession.session;
            }
        });
    }

    @Test
    public void c_tableChatSkipsWhoBlacklistedTheSender() throws Exception {
        fromMenu("在线玩家");
        menuShows(1, "玩家乙");
        choose("玩家乙");
        choose("加入黑名单");
        form("服务消息");
        command("确定");
        // The chat and a list request go in one message split on '|'. Waiting for the other
        // player's own code 23 reply means the server has handled the chat before the phone asks.
        other.send("6&text=看不到|23&type=2");
        other.next(23);
        // this list's reply brings whatever the server had for the phone before it
        fromMenu("在线玩家");
        menuShows(1, "玩家乙");
        assertFalse(GameSession.messages.toString().contains("看不到"));
    }

    @Test
    public void c_zeroKeyChatsWithTheTableAfterAPrivateChat() throws Exception {
        fromMenu("在线玩家");
        menuShows(1, "玩家乙");
        choose("玩家乙");
        choose("与其聊天");
        type(0, "悄悄话");
        command("发送");
        // A private line is logged with an empty sender.
        assertEquals("|我->玩家乙：悄悄话", GameSession.messages.lastElement());
        waitFor("the game", new Callable<Boolean>() {
            public Boolean call() {
                return current() == GameSession.session;
            }
        });
        // Key 0 clears the chosen player, so this line goes to the table.
        key(Canvas.KEY_NUM0);
        type(0, "大家好");
        command("发送");
        assertEquals("|我->同桌：大家好", GameSession.messages.lastElement());
    }

    @Test
    public void d_offers() throws Exception {
        fromMenu("求和");
        form("确认？");
        command("确定");
        other.next(17);
        other.send("17&resp=0");
        // A resp=0 reply shows the refusal in a form titled with the offer's name.
        assertEquals("对方拒绝了和棋", form("和棋"));
        command("确定");
        fromMenu("认输");
        command("确定");
        assertEquals("1", other.next(18).getParam("req"));
        fromMenu("悔棋");
        assertEquals("1", other.next(28).getParam("req"));

        // Requests from the other player carry req=1 and are answered with resp.
        other.send("28&req=1");
        assertEquals("玩家乙请求悔棋，您同意吗？", form("悔棋"));
        command("拒绝");
        assertEquals("0", other.next(28).getParam("resp"));
        other.send("17&req=1");
        form("和棋");
        command("同意");
        assertEquals("1", other.next(17).getParam("resp"));
        // Accepting a draw ends the round through code 7, which sets state -4.
        assertEquals("双方同意和棋", form("本局结束"));
        command("确定");
        assertEquals(-4, GameSession.state);
        other.next(7);
    }

    @Test
    public void e_info() throws Exception {
        if (current() instanceof GameMenu) {
            choose("继续游戏");
        }
        key(Canvas.KEY_STAR);
        // with the last item selected the list is scrolled; a tap on the row that shows 信息 chooses it
        key(Canvas.KEY_NUM2);
        GameMenu menu = (GameMenu) current();
        int last = menu.getSelectedIndex(), row = BaseCanvas.defaultFont.getHeight() + 2;
        // Assumes one title row and 5 pixels above the first item. With 18-pixel rows, last=10 and
        // a 200-pixel screen, overflow is 18*12+5-200=21, so the first visible index is 21/18+1=2.
        int overflow = row * (last + 2) + 5 - BaseCanvas.screenHeight, first = overflow > 0 ? overflow / row + 1 : 0;
        int item = 0;
        while (!"信息".equals(menu.getItemText(item))) {
            item++;
        }
        assertTrue("scrolled by " + first + " to " + item, first > 0 && item >= first);
        // Taps the middle of the row where item appears once the list starts at first.
        Phone.tap(20, row * (item - first + 1) + 5 + row / 2);
        String info = alert();
        assertTrue(info, info.startsWith("XO号：10001\n用户名：玩家甲\n分数：0"));
        // The info alert also reports the connection's byte counts.
        assertTrue(info, info.indexOf("字节,其中：发出") > 0);
    }

    @Test
    public void f_leavingDuringAGameAsksFirst() throws Exception {
        fromMenu("退回大厅");
        menuShows(0, "退回大厅");
        choose("切换房间");
        menuShows(0, "房间1[");
        key(Canvas.KEY_NUM5);
        waitForState(102);
        fromMenu("退回大厅");
        // Leaving a game in progress warns of a penalty and asks for confirmation.
        assertTrue(form("确认？").startsWith("此时返回大厅将被罚分！"));
        command("确定");
        menuShows(0, "退回大厅");
        // The other player learns through code 7 that the phone's player left.
        assertTrue(other.next(7).getParam("text").startsWith("玩家甲离开了"));
    }

    @Test
    public void g_aDroppedConnectionOffersToReconnect() throws Exception {
        choose("切换房间");
        menuShows(0, "房间1[");
        key(Canvas.KEY_NUM5);
        waitForState(102);
        int lobby = Phone.server.lobbyPort(), http = Phone.server.httpPort(), socket = Phone.server.socketPort();
        // Stopping the server in mid-game brings up the reconnect form.
        Phone.server.stop();
        assertEquals("网络错误，请尝试重连！", form("网络错误"));
        // Restarted on the same ports without the phone's user, so reconnecting is refused and the
        // main menu comes back.
        Phone.server = StandInServer.start(lobby, http, socket);
        // the game server is back, but without the user
        command("重连");
        assertEquals("KX号或密码错误", alert());
        menuShows(0, "开始游戏");
        // Ends the old connection, then logs in and re-enters the game so that h_ starts from a
        // table.
        BaseCanvas.getConnection().terminate();
        Phone.login("玩家甲");
        Phone.enterGame("五子棋");
    }

    @Test
    public void h_socketLoginAndQuit() throws Exception {
        fromMenu("退回大厅");
        choose("选择其它游戏");
        menuShows(0, "五子棋[0]");
        GameMidlet.resetGame();
        choose("设置");
        form("设置");
        // Choice 2 in the settings picks the socket connection, as the SocketChannel check below
        // confirms.
        choice(0).setSelectedIndex(2, true);
        command("确认");
        alert();
        choose("开始游戏");
        command("登录");
        menuShows(0, "五子棋[0]");
        Phone.enterGame("五子棋");
        assertTrue(BaseCanvas.connection instanceof SocketChannel);
        fromMenu("退回大厅");
        // Connected before the quit so that it can query the server after the phone leaves.
        Peer watcher = new Peer("观察者", 1);
        choose("退出游戏");
        waitFor("the end", new Callable<Boolean>() {
            public Boolean call() {
                return GameMidlet.instance == null;
            }
        });
        assertNull(GameMidlet.instance);
        watcher.send("23&type=2");
        // An empty list after the quit shows that the phone's user is gone from the server.
        assertEquals("0", watcher.next(23).getParam("len"));
    }
}
