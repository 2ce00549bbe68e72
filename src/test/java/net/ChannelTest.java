/*
 * Runs the program's HTTP connection against a game server built here with the JDK's HttpServer.
 * The handler decodes the autodata request header, answers requests starting with '2&' with
 * loginReply and all others with laterReply, and appends the request's vtime and vlen unless echo
 * is off for a non-login request. Tests steer the server only through these static volatile
 * fields. They run in name order, and b relies on the session that a opened.
 */
package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.Phone.alert;
import static support.Phone.current;
import static support.Phone.waitFor;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import app.game.GameFactory;
import app.game.GameMenu;
import app.game.ResponseParser;
import cardgame.BaseCanvas;
import cardgame.GameSession;
import support.Phone;

/** HttpChannel against a game server that answers as each test tells it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChannelTest {
    /**
     * Bound to port 0 on localhost, so the system picks a free port, which start then hands to
     * GameFactory.
     */
    static HttpServer fake;
    /** The reply to a login, and to everything after it; "" means no vtime/vlen echo. */
    static volatile String loginReply, laterReply;
    /**
     * When false, only replies to non-login requests lose the echo; logins still get it.
     */
    static volatile boolean echo = true;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // As in Phone.sitDown, one 5 press follows startup before any login.
        Phone.key(Canvas.KEY_NUM5);
        fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/servlet/server.ServerServlet", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // The request data arrives entity-encoded in the autodata header, so it is decoded
                // before parsing.
                String got = ResponseParser.decodeHtml(ex.getRequestHeaders().getFirst("autodata"));
                ResponseParser p = new ResponseParser(got);
                String reply = got.startsWith("2&") ? loginReply : laterReply;
                if (echo || got.startsWith("2&")) {
                    reply += "&vtime=" + p.getParam("vtime") + "&vlen=" + p.getParam("vlen");
                }
                // The '&' is escaped to '&amp;' as in the request, and the body is sent as
                // ISO-8859-1 bytes with its exact length.
                byte[] out = reply.replaceAll("&", "&amp;").getBytes("ISO-8859-1");
                ex.sendResponseHeaders(200, out.length);
                OutputStream o = ex.getResponseBody();
                o.write(out);
                ex.close();
            }
        });
        fake.start();
        // Points the program's later connections at this server's host and port.
        GameFactory.defaultHost = "127.0.0.1";
        GameFactory.portPart = ":" + fake.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        fake.stop(0);
    }

    static void login() {
        // setPrior(true) is always set on the shared connection before start; tests a and c both
        // log in through this helper.
        BaseCanvas.getConnection().setPrior(true);
        BaseCanvas.getConnection().start();
    }

    @Test
    public void a_aReplyOfSeveralMessagesIsHandledInTurn() throws Exception {
        // One login reply holds three messages joined by '|': the login (2), a room list (21) with
        // one room, and a chat line (6) from uid 7. Every later poll gets a bare 8.
        loginReply = "2&uname=someone&score=12&level=3|21&startroomid=0&len=1&r0=only room|6&fromuid=7&fromname=x&text=hi";
        laterReply = "8";
        login();
        waitFor("the rooms and the chat line", new Callable<Boolean>() {
            public Boolean call() {
                return GameSession.roomItems.length == 4 && "only room".equals(GameSession.roomItems[0])
                        && !GameSession.messages.isEmpty();
            }
        });
        // After all three messages are handled, the state is -6, the score comes from score=12,
        // and the chat line is stored as fromuid|fromname：text.
        assertEquals(-6, GameSession.state);
        assertEquals(12, GameSession.totalScore);
        assertEquals("7|x：hi", GameSession.messages.lastElement());
    }

    @Test
    public void b_aReplyWithoutTheEchoIsANetworkErrorAndReconnectingLogsInAgain() throws Exception {
        // With echo off, the next poll's reply lacks vtime and vlen, and the program shows its
        // network-error form.
        echo = false;
        waitFor("the network error", new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof Form && "网络错误".equals(current().getTitle());
            }
        });
        assertEquals("网络错误，请尝试重连！", ((StringItem) ((Form) current()).get(0)).getText());
        // Echo is restored before the reconnect key is pressed, so the new login gets its echo and
        // the room list returns.
        echo = true;
        Phone.command("重连");
        waitFor("the rooms again", new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof GameMenu && "only room".equals(((GameMenu) current()).getItemText(0));
            }
        });
        // Ends this connection so that test c starts from a fresh login.
        BaseCanvas.getConnection().terminate();
    }

    @Test
    public void c_aLoginWithoutAnswerTimesOut() throws Exception {
        // A marker value: the test checks that a login which times out leaves it unchanged.
        GameSession.state = -600;
        // With an empty string, the login reply is just the appended vtime/vlen echo and carries
        // no login message.
        loginReply = "";
        login();
        // Gives the login time to time out. alert then waits up to 20 s more for the alert to
        // show.
        Thread.sleep(15000);
        String text = alert();
        assertTrue(text, text.endsWith("登录超时"));
        assertEquals(-600, GameSession.state);
    }
}
