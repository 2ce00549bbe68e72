package game;

import static support.Phone.sitDown;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import cardgame.GameSession;
import support.Peer;
import support.Phone;

public class ScreensTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void fiveInARowWaits() throws Exception {
        sitDown("玩家甲", "五子棋");
        GameSession s = GameSession.session;
        s.paint(Image.createImage(176, 176).getGraphics());
        System.out.println("SEATS " + s.seatTitles[0] + " / " + s.statusText);
        Peer p = new Peer("玩家乙", 1);
        p.send("3&roomid=0");
        System.out.println("PEER " + p.next(5).getText());
        Phone.waitFor("start", new Callable<Boolean>() { public Boolean call() { return GameSession.state == 102; }});
        s.paint(Image.createImage(176, 176).getGraphics());
        System.out.println("SEATS " + s.seatTitles[0] + " / " + s.seatTitles[1] + " cd=" + s.countdown);
    }
}
