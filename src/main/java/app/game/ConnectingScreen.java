/*
 * Shows a progress canvas while a worker thread sends one HTTP POST to the game server and passes
 * the reply on. showConnecting stores the credentials, shows a new screen and starts run on its
 * own thread. run calls sendRequest, which builds the query from the static mode and retries
 * connect across connection types; it then shows a success alert for mode 0 or hands the reply to
 * GameStore.handle. progress rises from 0 to 3 as the streams open and the reply arrives, and
 * paint draws it as a bar, while the cancel command sets cancelled so the worker gives up quietly.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import cardgame.BaseCanvas;
import cardgame.GameMidlet;
import cardgame.GameSession;
import cardgame.GameStore;

public final class ConnectingScreen extends Canvas implements Runnable, CommandListener
{

    Command cancelCommand;
    /**
     * Must be set before showConnecting: 0 only tests the link, 1 logs in with username and
     * password, and anything above 1 sends savedQuery or a built session query.
     */
    public static byte mode = 0;
    DataInputStream input = null;
    OutputStream output = null;
    private HttpConnection connection = null;

    static String username = "";
    static String password = "";

    static ConnectingScreen instance = null;
    /**
     * Runs 0 to 3; paint fills (1 + progress) quarters of the bar.
     */
    int progress = 0;
    /**
     * When not null, sent as is for modes above 1 instead of the built session query.
     */
    public static String savedQuery = null;

    public ConnectingScreen()
    {
        cancelCommand = new Command("取消", Command.CANCEL, 1);
        addCommand(cancelCommand);
        setCommandListener(this);
    }
    private final void closeStreams()
    {
        if (output != null)
        {
            try { output.close(); } catch (Exception e) {}
            output = null;
        }
        if (input != null)
        {
            try { input.close(); } catch (Exception e) {}
            input = null;
        }
        if (connection != null) try{connection.close();}catch(Exception e){}
        connection = null;
    }
    /**
     * Set only by commandAction on the UI thread and polled by the worker before each attempt and
     * after the reply.
     */
    boolean cancelled;
    public final void commandAction(Command c, Displayable s)
    {
        cancelled = true;
        // Releases whatever connection the worker holds; once the worker sees cancelled it returns
        // without showing any alert.
        closeStreams();
        GameMidlet.resetGame();
    }

    public final void connect(String query) throws IOException
    {
        try
        {
            connection = ResponseParser.openPostConnection(GameFactory.servletPath, GameFactory.host + GameFactory.portSuffix);
        }catch(Exception e)
        {
            connection = null;
            e.printStackTrace();
            // Rethrown as IOException so sendRequest's catch treats it as one failed attempt.
            throw new IOException("1" + e + e.getMessage());
        }
        output = ResponseParser.openRequestStream(connection, query + "&proxy=" + (GameMidlet.useWap? "1" : "0"));
        progress = 1;
        repaint();
        // Forces the bar to redraw now, because the next call waits on the network.
        this.serviceRepaints();
        input = connection.openDataInputStream();
        progress = 2;
        repaint();
        this.serviceRepaints();
    }
    // Tries up to three request modes; mode 0 checks the connection, mode 1 logs in, higher modes send a saved or session query
    private final String sendRequest() throws IOException
    {
        String query = "0";
        if(mode == 1)
            query = "1&uname=" + ResponseParser.encodeParam(username) + "&pwd=" + ResponseParser.encodeParam(password) + "&ism=1" + "&imgidx=" + GameSession.imageIndex;
        else if(mode > 1)
        {
            query = savedQuery;
            if(query == null)
                query = "2&uid=" + ResponseParser.encodeParam(GameMidlet.userId) + "&v=" + GameMidlet.version + "&pwd=" + ResponseParser.encodeParam(GameMidlet.password) + "&ism=1" + "&imgidx=" + GameSession.imageIndex + "&proxy=" + (GameMidlet.useWap? "1" : "0") + "&isAutoStart=" + (GameMidlet.autoStart? "1" : "0");
        }
        // connectionType is global; it is kept so it can be restored on cancel or total failure,
        // while a success leaves the type that worked. With savedMode 2 the attempts use types 2,
        // 0, 1.
        short savedMode = GameMidlet.connectionType;
        for(int tryCount = 0; tryCount < 3; tryCount++)
        {
            if(cancelled)
            {
                GameMidlet.connectionType = savedMode;
                return "";
            }
            try{
                Thread.sleep(50);
            }catch(Exception e){}
            GameMidlet.connectionType = (short)((savedMode + tryCount) % 3);
            try{

                connect(query);
                String backstr = ResponseParser.readResponse(input, -1);
                closeStreams();
                // Modes above 1 return the first reply unchecked, even null.
                if(mode > 1)
                    return backstr;
                // A missing reply or one without the expected mode prefix counts as a failed
                // attempt and moves on to the next connection type.
                if(backstr == null) continue;
                if((mode == 0 && !backstr.trim().startsWith("0"))
                    || (mode == 1 && !backstr.startsWith("1&")))
                    continue;
                if(backstr.indexOf("&uid=") > 0)
                {
                    ResponseParser rp = new ResponseParser(backstr);
                    // The server-assigned uid replaces the stored one before the settings are
                    // saved.
                    GameMidlet.userId = rp.getParam("uid");
                }
                ScreenController.getInstance().saveSettings();
                return backstr;
            } catch (Exception e) {
                closeStreams();
            }
            // Modes above 1 stop after one failed attempt, so their query is sent at most once.
            if(mode > 1) break;
        }
        GameMidlet.connectionType = savedMode;
        throw new IOException("连接失败！");
    }
    protected final void paint(Graphics g)
    {
        g.setColor(0xffffff);
        int width = getWidth();
        g.setFont(BaseCanvas.defaultFont);
        g.fillRect(0, 0, width, getHeight());
        g.setColor(0);
        g.drawString("小奥正在连接网络...", 10, 10, Graphics.TOP | Graphics.LEFT);
        int theight = g.getFont().getHeight() + 10;
        g.drawString("欢迎访问game.example", 10, theight, Graphics.TOP | Graphics.LEFT);
        int y = theight * 2;
        width -= 20;
        g.setColor(0);
        g.drawRect(10, y, width, 15);
        g.setColor(0x0000ff);
        width -= 4;
        // Example: with a screen 240 wide the outline is 220 and the inner width 216, so progress
        // 0 fills 54 and progress 3 fills all 216.
        g.fillRect(12, y + 2, width * (1 + progress) / 4, 12);
    }
    public final void run()
    {
        try
        {
            String backstr = sendRequest();
            if(cancelled) return;
            progress = 3;
            repaint();
            this.serviceRepaints();
            // Cancel may arrive during the blocking repaint, so the flag is checked again.
            if(cancelled) return;
            if(mode == 0)
            {
                ScreenController.showAlert("连接成功", "连接成功！可以注册或登录游戏了！", GameMenu.getInstance());
            }
            else
                GameStore.handle(backstr);
        }catch(Exception e)
        {
            if(cancelled) return;
            // The status and error alert are skipped on cancel, since commandAction has already
            // reset the game.
            GameSession.state = -600;
            ScreenController.showAlert("连接失败", "请稍后再试：" + e.getMessage() , GameMenu.getInstance());
        }
        closeStreams();
    }
    /**
     * The credentials are only read when mode is 1.
     */
    public final static void showConnecting(String user, String pass)
    {
        username = user;
        password = pass;
        // Each connection gets its own screen, so a cancelled worker still blocked in I/O keeps its
        // own streams and cancel flag.
        instance = new ConnectingScreen();
        GameMidlet.display.setCurrent(instance);
        (new Thread(instance)).start();
    }
}
