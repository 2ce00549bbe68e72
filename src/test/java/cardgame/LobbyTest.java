/*
 * Drives the phone client through the lobby with JUnit: registering, logging in, game tabs and
 * server lists, passwords, failed and cancelled connections, and quitting. Tests run in name order
 * and share one running phone and server. Later tests therefore depend on earlier ones, such as
 * the number 10001 from the first registration. Each step waits for the expected screen before
 * asserting.
 */
package cardgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.Phone.alert;
import static support.Phone.choose;
import static support.Phone.command;
import static support.Phone.current;
import static support.Phone.key;
import static support.Phone.tab;
import static support.Phone.type;
import static support.Phone.waitFor;

import java.lang.reflect.Field;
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
import app.game.ScreenController;
import support.Phone;

/** The lobby against the stand-in: registration, login, the game and server tabs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LobbyTest {

    /**
     * Starts the phone once for the whole class and presses the centre key before the first test.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        key(Canvas.KEY_NUM5);
    }

    static GameMenu menuWithTitle(final String title) throws Exception {
        // Waits until the screen is a GameMenu whose first tab has the given title, then returns
        // that menu.
        waitFor(title, new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof GameMenu && title.equals(tab(0));
            }
        });
        return (GameMenu) current();
    }

    static void waitForForm(final String title) throws Exception {
        waitFor(title, new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof Form && title.equals(current().getTitle());
            }
        });
    }

    @Test
    public void a_registerGivesANewNumber() throws Exception {
        choose("用户注册");
        waitForForm("用户注册");
        type(0, "玩家甲");
        type(1, "secret");
        command("注册");
        String text = alert();
        // The first registration on a fresh server gets 10001, and the client also keeps it as its
        // userId.
        assertTrue(text, text.startsWith("注册成功！您的KX号是：10001"));
        assertEquals("10001", GameMidlet.userId);
    }

    @Test
    public void b_loginShowsTheGameTabs() throws Exception {
        choose("开始游戏");
        waitForForm("登录");
        Form f = (Form) current();
        // The login form starts out filled with the number just registered.
        assertEquals("10001", ((TextField) f.get(0)).getString());
        type(0, "");
        command("登录");
        assertEquals("请输入KX号或用户名！如没有请注册！", alert());
        type(0, "10001");
        type(1, "");
        command("登录");
        assertEquals("请输入密码!", alert());
        type(1, "secret");
        command("登录");
        GameMenu menu = menuWithTitle("棋类");
        assertEquals("牌类", tab(1));
        assertEquals("休闲", tab(2));
        // GameFactory.preselectedGameId (3, 中国象棋) is preselected in 棋类
        assertEquals("中国象棋[0]", menu.getItemText(menu.getSelectedIndex()));
        // Key 6 moves to the next tab and key 4 moves back, so two of each end on the first tab
        // again.
        key(Canvas.KEY_NUM6);
        assertEquals("斗地主[0]", menu.getItemText(0));
        key(Canvas.KEY_NUM6);
        assertEquals("二人麻将[0]", menu.getItemText(0));
        key(Canvas.KEY_NUM4);
        key(Canvas.KEY_NUM4);
        assertEquals("五子棋[0]", menu.getItemText(0));
    }

    /**
     * Runs between b_ and c_ by name. The password mixes &, ; and # to show it reaches the server
     * whole: a partial match is refused and the exact one logs in.
     */
    @Test
    public void ba_aPasswordIsSentAndKeptWhole() throws Exception {
        GameMidlet.resetGame();
        choose("用户注册");
        waitForForm("用户注册");
        type(0, "玩家乙");
        type(1, "ab&cd;e&#f");
        command("注册");
        assertTrue(alert().startsWith("注册成功！您的KX号是：10002"));
        choose("开始游戏");
        waitForForm("登录");
        type(1, "ab&xy");
        command("登录");
        assertEquals("KX号或密码错误", alert());
        choose("开始游戏");
        waitForForm("登录");
        type(1, "ab&cd;e&#f");
        command("登录");
        menuWithTitle("棋类");
        // the settings keep it, and a restart reads it again
        GameMidlet.resetGame();
        choose("设置");
        command("确认");
        assertEquals("连接成功！可以注册或登录游戏了！", alert());
        // Clears the password in memory and resets the private initialized flag by reflection, so
        // a new ScreenController has to read the saved settings again.
        GameMidlet.password = "";
        Field loaded = ScreenController.class.getDeclaredField("initialized");
        loaded.setAccessible(true);
        loaded.set(null, Boolean.FALSE);
        new ScreenController();
        assertEquals("ab&cd;e&#f", GameMidlet.password);
        choose("开始游戏");
        waitForForm("登录");
        command("登录");
        menuWithTitle("棋类");
    }

    @Test
    public void c_aGameShowsItsServersAndBulletins() throws Exception {
        choose("五子棋[0]");
        GameMenu menu = menuWithTitle("五子棋[0]");
        assertEquals("五子棋一区[0]", menu.getItemText(0));
        assertEquals("消息[2]", tab(1));
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM5);
        assertEquals("欢迎来到五子棋！", alert());
        menuWithTitle("五子棋[0]");
        key(Canvas.KEY_NUM4);
        choose("选择其它游戏");
        menuWithTitle("棋类");
    }

    @Test
    public void d_aGameThisVersionLacksIsNotInstalled() throws Exception {
        choose("围棋[0]");
        menuWithTitle("围棋[0]");
        choose("围棋一区[0]");
        waitForForm("错误");
        assertEquals("此游戏未安装！请下载对应版本！", ((StringItem) ((Form) current()).get(0)).getText());
        command("确定");
        menuWithTitle("围棋[0]");
    }

    @Test
    public void e_withTheServerStoppedLoginFails() throws Exception {
        choose("选择其它游戏");
        menuWithTitle("棋类");
        // With the server stopped, login shows a connection failure and returns to the main menu.
        Phone.server.stop();
        GameMidlet.resetGame();
        choose("开始游戏");
        waitForForm("登录");
        command("登录");
        assertEquals("请稍后再试：连接失败！", alert());
        GameMenu menu = menuWithTitle("菜单");
        assertEquals("开始游戏", menu.getItemText(0));
    }

    /** Logs in against a port that accepts and never answers, and cancels while connecting. */
    static java.net.ServerSocket cancelALoginToASilentServer() throws Exception {
        // Port 0 lets the system pick a free port. The socket accepts connections, but the test
        // never reads from or answers them.
        java.net.ServerSocket silent = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        // Points http.proxyPort at the silent port. The tests rely on the login connection
        // following it, and set it back to the lobby port afterwards.
        System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
        choose("开始游戏");
        waitForForm("登录");
        command("登录");
        waitFor("connecting", new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof app.game.ConnectingScreen;
            }
        });
        // Cancels while the connection is still hanging.
        command("取消");
        return silent;
    }

    @Test
    public void ea_cancelWhileConnecting() throws Exception {
        java.net.ServerSocket silent = cancelALoginToASilentServer();
        // Closing the socket makes the hanging connection fail. The pause lets that failure
        // arrive, and the client must still be on the main menu with state -600.
        silent.close();
        Thread.sleep(500);
        GameMenu menu = menuWithTitle("菜单");
        assertEquals("开始游戏", menu.getItemText(0));
        assertEquals(-600, GameSession.state);
        // Restores the lobby port for the tests that follow.
        System.setProperty("http.proxyPort", String.valueOf(Phone.server.lobbyPort()));
    }

    @Test
    public void eb_aCancelledConnectionStaysCancelledWhileTheNextOneRuns() throws Exception {
        java.net.ServerSocket silent = cancelALoginToASilentServer();
        // The server stopped in e_ is restarted on the same lobby port. Its users start over, so
        // registering again yields 10001.
        Phone.server = standin.StandInServer.start(Phone.server.lobbyPort(), 0, 0);
        System.setProperty("http.proxyPort", String.valueOf(Phone.server.lobbyPort()));
        a_registerGivesANewNumber();
        choose("开始游戏");
        waitForForm("登录");
        type(1, "secret");
        command("登录");
        menuWithTitle("棋类");
        // the cancelled login's connection fails only now
        silent.close();
        // Once the old connection has failed, the new login's menu must still be showing.
        Thread.sleep(1000);
        assertTrue(current().getTitle(), current() instanceof GameMenu && "棋类".equals(tab(0)));
        // Leaves the client reset and the server stopped; f_ starts its own server.
        GameMidlet.resetGame();
        Phone.server.stop();
    }

    @Test
    public void f_quitFromTheServerTab() throws Exception {
        Phone.server = standin.StandInServer.start(Phone.server.lobbyPort(), 0, 0);
        a_registerGivesANewNumber();
        choose("开始游戏");
        waitForForm("登录");
        command("登录");
        menuWithTitle("棋类");
        choose("五子棋[0]");
        menuWithTitle("五子棋[0]");
        choose("退出");
        // Quitting clears GameMidlet.instance.
        waitFor("the end", new Callable<Boolean>() {
            public Boolean call() {
                return GameMidlet.instance == null;
            }
        });
        assertNull(GameMidlet.instance);
    }
}
