/*
 * Drives the running app through the support.Phone harness along its start path, and JUnit runs
 * the tests in name order. One phone is started once for the class, so each test takes up the
 * screen the test before it left. Most tests begin by waiting for the main menu. The last test
 * ends the midlet, so it has to sort last.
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
import static support.Phone.selectedItem;
import static support.Phone.tap;
import static support.Phone.type;
import static support.Phone.waitFor;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.GameMenu;
import app.game.ResponseParser;
import app.game.ScreenController;
import support.Phone;

/** The start path: splash, menu, help, about, settings, registration form checks, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /**
     * Polls through waitFor because screens change after key presses and alerts close on their own
     * timing, so the menu can appear later than the call that leads to it.
     */
    static void backAtMenu() throws Exception {
        waitFor("the menu", new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof GameMenu;
            }
        });
    }

    @Test
    public void a_splashThenMenuByKeysAndPointer() throws Exception {
        // The phone opens on the splash canvas, and KEY_NUM1 takes it on to the menu.
        assertTrue(current() instanceof SplashCanvas);
        key(Canvas.KEY_NUM1);
        backAtMenu();
        GameMenu menu = (GameMenu) current();
        String[] items = {"开始游戏", "用户注册", "设置", "帮助", "关于", "退出"};
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], menu.getItemText(i));
        }
        // KEY_NUM8 moves down and KEY_NUM2 moves up, wrapping at the ends. From row 0, two downs
        // reach 设置 at row 2 and one up reaches 用户注册 at row 1. Two more ups go through row 0 and
        // wrap to 退出 at row 5.
        key(Canvas.KEY_NUM8);
        key(Canvas.KEY_NUM8);
        assertEquals("设置", selectedItem());
        key(Canvas.KEY_NUM2);
        assertEquals("用户注册", selectedItem());
        key(Canvas.KEY_NUM2);
        key(Canvas.KEY_NUM2);
        assertEquals("退出", selectedItem());
        // the fourth row (帮助) is at y = 4 rows + 6; a tap selects and chooses it
        int row = BaseCanvas.defaultFont.getHeight() + 2;
        tap(20, row * 4 + 8);
        assertTrue(alert().startsWith("[简介]"));
    }

    @Test
    public void b_helpAndAboutReturnToMenu() throws Exception {
        backAtMenu();
        choose("帮助");
        // indexOf > 0 needs the heading to appear after some leading text, not at position 0.
        assertTrue(alert().indexOf("[操作方法/按键控制]") > 0);
        backAtMenu();
        choose("关于");
        assertTrue(alert().indexOf("V" + GameMidlet.version) > 0);
        backAtMenu();
    }

    @Test
    public void ba_theMessageLogBeforeAGameLeadsBackToTheMenu() throws Exception {
        backAtMenu();
        // KEY_POUND opens the message log. With no game played, its first item reads 继续游戏 and its
        // second is empty, and KEY_NUM5 on the first item goes back to the main menu.
        key(Canvas.KEY_POUND);
        assertEquals("继续游戏", ((GameMenu) current()).getItemText(0));
        assertEquals("", ((GameMenu) current()).getItemText(1));
        key(Canvas.KEY_NUM5);
        assertEquals("开始游戏", ((GameMenu) current()).getItemText(0));
    }

    @Test
    public void c_settingsSavedAndRestored() throws Exception {
        backAtMenu();
        choose("设置");
        assertEquals("设置", current().getTitle());
        assertEquals(4, ((Form) current()).size());
        assertTrue(choice(1).isSelected(0));
        assertEquals(0, choice(2).getSelectedIndex());
        // Changes the three choice groups, then leaves with 返回. The connection type staying 0
        // shows this path does not apply the changes.
        choice(1).setSelectedIndex(2, true);
        choice(2).setSelectedIndex(3, true);
        choice(3).setSelectedIndex(1, true);
        command("返回");
        backAtMenu();
        assertEquals(0, GameMidlet.connectionType);

        choose("设置");
        choice(1).setSelectedIndex(2, true);
        choice(2).setSelectedIndex(3, true);
        choice(3).setSelectedIndex(1, true);
        // The same choices, confirmed this time. They are written to record store "s", where
        // record 1 decodes to "3" and record 5 to "0".
        command("确认");
        assertEquals("连接成功！可以注册或登录游戏了！", alert());
        RecordStore rs = RecordStore.openRecordStore("s", false);
        assertEquals("3", ResponseParser.fromEncodedBytes(rs.getRecord(1)));
        assertEquals("0", ResponseParser.fromEncodedBytes(rs.getRecord(5)));
        rs.closeRecordStore();

        // a restart: the settings are read again as the splash does
        GameMidlet.connectionType = 0;
        GameSession.imageIndex = 0;
        // Sets the private static flag initialized to false through reflection, so the new
        // ScreenController is not treated as already set up and reads the stored settings again.
        Field loaded = ScreenController.class.getDeclaredField("initialized");
        loaded.setAccessible(true);
        loaded.set(null, Boolean.FALSE);
        new ScreenController();
        backAtMenu();
        choose("设置");
        // The form shows the saved selections after the reload, and the music flag is off.
        assertTrue(choice(1).isSelected(2));
        assertEquals(3, choice(2).getSelectedIndex());
        assertTrue(choice(3).isSelected(1));
        assertFalse(BaseCanvas.musicEnabled);
        command("返回");
    }

    @Test
    public void d_registrationFormChecks() throws Exception {
        backAtMenu();
        choose("用户注册");
        // Each row holds a user name, a password and the alert expected. The rows cover an empty
        // name, a two-character name, an all-digit name and an empty password, in that order.
        String[][] cases = {{"", "x", "请输入用户名!"}, {"ab", "x", "用户名要求至少三个字!"},
            {"12345", "x", "用户名不能全是数字!"}, {"abc", "", "请输入用户密码!"}};
        for (int i = 0; i < cases.length; i++) {
            // The alert from the last round covers the form, so each round waits for the form
            // title before typing.
            waitFor("the form", new Callable<Boolean>() {
                public Boolean call() {
                    return "用户注册".equals(current().getTitle());
                }
            });
            type(0, cases[i][0]);
            type(1, cases[i][1]);
            command("注册");
            assertEquals(cases[i][2], alert());
        }
        waitFor("the form", new Callable<Boolean>() {
            public Boolean call() {
                return "用户注册".equals(current().getTitle());
            }
        });
        command("返回");
        backAtMenu();
    }

    @Test
    public void e_exitEndsTheMidlet() throws Exception {
        backAtMenu();
        choose("退出");
        // Leaving is not immediate, so the test waits until GameMidlet.instance has been cleared.
        waitFor("the end", new Callable<Boolean>() {
            public Boolean call() {
                return GameMidlet.instance == null;
            }
        });
        assertNull(GameMidlet.instance);
    }
}
