/*
 * Logs in once as 玩家甲 and then walks the game list. Each game is entered with enterGame, its
 * GameSession subclass, player count, own seat title and waiting status are checked, and the table
 * is painted. The shared-key and countdown tests act on the session the walk leaves open, so they
 * depend on name order.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static support.Phone.choose;
import static support.Phone.current;
import static support.Phone.enterGame;
import static support.Phone.key;
import static support.Phone.tap;
import static support.Phone.waitFor;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.GameMenu;
import cardgame.BaseCanvas;
import cardgame.GameSession;
import support.Phone;

/** Every game of GameFactory reached from its server row, and the keys all screens share. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        // Leaves the first screen with KEY_NUM5 before logging in.
        key(Canvas.KEY_NUM5);
        Phone.login("玩家甲");
    }

    static void paint() {
        // Paints into an off-screen 176×176 image, so the whole paint path runs without a display.
        GameSession.session.paint(Image.createImage(176, 176).getGraphics());
    }

    /**
     * Waits for a GameMenu whose first item equals the given text.
     */
    static void menuShows(final String item) throws Exception {
        waitFor(item, new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof GameMenu && item.equals(((GameMenu) current()).getItemText(0));
            }
        });
    }

    @Test
    public void a_eachGameShowsItsTableWhileWaiting() throws Exception {
        // Each row holds the game name, its session class under "game.", and its seat count.
        String[][] games = {{"五子棋", "fivechess.FiveChessBoard", "2"}, {"中国象棋", "chinaxq.XiangqiCanvas", "2"},
            {"二人麻将", "mahjong.MahjongTable", "2"}, {"四人麻将", "mahjong.MahjongTable", "4"},
            {"斗地主", "ddz1.PlayScreen", "3"}, {"锄大地", "cards.GameScreen", "4"},
            {"跑得快", "cardgame.CardTable", "4"}};
        for (int i = 0; i < games.length; i++) {
            enterGame(games[i][0]);
            GameSession s = GameSession.session;
            assertEquals("game." + games[i][1], s.getClass().getName());
            assertEquals(Integer.parseInt(games[i][2]), GameSession.playerCount);
            assertTrue(s.seatTitles[s.mySeat], s.seatTitles[s.mySeat].indexOf("玩家甲") > 0);
            assertEquals("等待其他玩家加入...", s.statusText);
            paint();
            // The last game, 跑得快, is left open for the tests that follow.
            if (i < games.length - 1) {
                key(Canvas.KEY_STAR);
                choose("退回大厅");
                menuShows("退回大厅");
                choose("选择其它游戏");
                waitFor("the game tabs", new Callable<Boolean>() {
                    public Boolean call() {
                        return current() instanceof GameMenu && "退出".equals(selectedAfterTabs());
                    }
                });
            }
        }
    }

    /**
     * Returns "退出" when any of the first 20 items reads 退出, and "" otherwise.
     */
    static String selectedAfterTabs() {
        GameMenu m = (GameMenu) current();
        for (int i = 0; i < 20; i++) {
            if (m.getItemText(i).equals("退出")) {
                return "退出";
            }
        }
        return "";
    }

    @Test
    public void b_sharedKeysOpenTheMenuTheLogAndSwitchSound() throws Exception {
        GameSession s = GameSession.session;
        // The star key, the on-screen menu button and the pound key each open a menu. 继续游戏 returns
        // to the same session object each time.
        key(Canvas.KEY_STAR);
        menuShows("继续游戏");
        choose("继续游戏");
        assertSame(s, current());
        tap(s.menuX + 1, s.menuY + 1);
        menuShows("继续游戏");
        choose("继续游戏");
        assertSame(s, current());
        assertTrue(s.hasMenuButton);
        key(Canvas.KEY_POUND);
        menuShows("继续游戏");
        assertEquals("消息聊天记录", Phone.tab(0));
        choose("继续游戏");
        assertSame(s, current());
        boolean sound = BaseCanvas.musicEnabled;
        // KEY_NUM9 flips the music flag.
        key(Canvas.KEY_NUM9);
        assertNotEquals(sound, BaseCanvas.musicEnabled);
    }

    @Test
    public void c_theTurnCountdownRunsDownToTheScreensTick() throws Exception {
        final GameSession s = GameSession.session;
        // Sets three seconds on the turn clock, then waits for the screen's own ticks to bring it
        // to 0, and paints once it has run out.
        s.countdown = 3;
        waitFor("the countdown", new Callable<Boolean>() {
            public Boolean call() {
                return s.countdown == 0;
            }
        });
        paint();
    }
}
