/*
 * Works the program from the test JVM as a user would. start brings up StandInServer, routes the
 * JVM's HTTP through it as a proxy, launches the MIDlet headless on a daemon thread and waits for
 * the first screen. The input helpers post key, pointer or command events through MicroEmulator's
 * DisplayAccess and then settle, so the next step sees those events handled. The higher-level
 * steps sitDown, login and enterGame chain these helpers with waitFor, which polls a condition
 * every 50 ms for up to 20 s.
 */
package support;

import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import app.game.GameMenu;
import cardgame.GameMidlet;
import cardgame.GameSession;
import standin.StandInServer;

/**
 * Runs the MIDlet in MicroEmulator's headless launcher, in this JVM, and works it through keys,
 * taps and soft-key commands the way a user does. Each test class runs in its own JVM.
 */
public final class Phone {
    /**
     * Set by start; Peer reads its lobby and socket ports from it.
     */
    public static StandInServer server;

    private Phone() {
    }

    /** Starts the stand-in on free ports, points lobby.example at it, and starts the MIDlet. */
    public static void start() throws Exception {
        server = StandInServer.start(0, 0, 0);
        // The JVM-wide HTTP proxy settings send the program's HTTP requests to the lobby port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.lobbyPort()));
        // The launcher runs on a daemon thread so that it cannot keep the JVM alive after the
        // tests.
        Thread t = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--appclassloader", "system", "cardgame.GameMidlet"});
            }
        });
        t.setDaemon(true);
        t.start();
        waitFor("the splash", new Callable<Boolean>() {
            public Boolean call() {
                return GameMidlet.display != null && GameMidlet.display.getCurrent() != null;
            }
        });
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return GameMidlet.display.getCurrent();
    }

    /**
     * A key press can change the screen, so display() is fetched again and the release is skipped
     * when no display is left.
     */
    public static void key(int keyCode) {
        display().keyPressed(keyCode);
        if (display() != null) {
            display().keyReleased(keyCode);
        }
        settle();
    }

    public static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        settle();
    }

    /** Waits until the events posted so far have been handled. */
    public static void settle() {
        // A one-element array, so the anonymous task can set the flag that the loop reads.
        final boolean[] done = new boolean[1];
        GameMidlet.display.callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        // The flag flips once callSerially runs the task, after the events queued before it. The
        // loop gives up silently after about 2 s (200 × 10 ms).
        for (int i = 0; i < 200 && !done[0]; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Presses the soft key labelled so on the current screen. */
    public static void command(final String label) throws Exception {
        final Command[] found = new Command[1];
        // Looks up the soft key by label among the current UI's commands, waiting up to 20 s for
        // it to appear, then fires it at the screen showing at that moment.
        waitFor("a soft key " + label, new Callable<Boolean>() {
            public Boolean call() {
                for (Object o : display().getCurrentUI().getCommandsUI()) {
                    if (((CommandUI) o).getCommand().getLabel().equals(label)) {
                        found[0] = ((CommandUI) o).getCommand();
                        return true;
                    }
                }
                return false;
            }
        });
        display().commandAction(found[0], current());
        settle();
    }

    /** Moves down GameMenu's list to the item and presses 5 on it. */
    public static void choose(final String item) throws Exception {
        waitFor("the menu", new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof GameMenu;
            }
        });
        GameMenu menu = (GameMenu) current();
        // Presses 8 at most 40 times. If the item is still not selected, the failure lists the
        // first 20 item texts and the session state.
        for (int i = 0; i < 40 && !item.equals(menu.getItemText(menu.getSelectedIndex())); i++) {
            key(Canvas.KEY_NUM8);
        }
        if (!item.equals(menu.getItemText(menu.getSelectedIndex()))) {
            StringBuffer items = new StringBuffer();
            for (int i = 0; i < 20; i++) {
                items.append(menu.getItemText(i)).append(',');
            }
            fail("no menu item " + item + " in " + items + " state " + GameSession.state);
        }
        key(Canvas.KEY_NUM5);
    }

    /**
     * Registers a new user, logs in, picks the game and its server and enters the first room:
     * the program then shows the game screen at a table.
     */
    public static void sitDown(String user, String game) throws Exception {
        // One 5 press comes before the menu that login chooses from.
        key(Canvas.KEY_NUM5);
        login(user);
        enterGame(game);
    }

    /** Registers the user and logs in: the program shows the game tabs. */
    public static void login(String user) throws Exception {
        // Registration and login share the password pw; the alert that registration shows is
        // dismissed before choosing to start.
        choose("用户注册");
        type(0, user);
        type(1, "pw");
        command("注册");
        alert();
        choose("开始游戏");
        // Only field 1 is typed at login; field 0 is left as the form shows it.
        type(1, "pw");
        command("登录");
        waitFor("the game tabs", new Callable<Boolean>() {
            public Boolean call() {
                // The game tabs are recognised by a '[' after the first character of the first
                // item.
                return current() instanceof GameMenu && ((GameMenu) current()).getItemText(0).indexOf('[') > 0;
            }
        });
    }

    /** From the game tabs: the game, its first server, the first room. */
    public static void enterGame(final String game) throws Exception {
        GameMenu menu = (GameMenu) current();
        // Each 6 press moves to the next tab, at most three times, until an item starting with the
        // game name and '[' shows.
        for (int tab = 0; tab < 3 && !hasItem(menu, game); tab++) {
            key(Canvas.KEY_NUM6);
        }
        chooseStartingWith(game + "[");
        waitFor("the servers", new Callable<Boolean>() {
            public Boolean call() {
                // The server list is recognised by a first item that starts with the game name and
                // has 区 after its first character.
                return current() instanceof GameMenu && ((GameMenu) current()).getItemText(0).startsWith(game)
                        && ((GameMenu) current()).getItemText(0).indexOf("区") > 0;
            }
        });
        key(Canvas.KEY_NUM5);
        waitFor("the rooms", new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof GameMenu && ((GameMenu) current()).getItemText(0).startsWith("房间1[");
            }
        });
        key(Canvas.KEY_NUM5);
        waitFor("the table", new Callable<Boolean>() {
            public Boolean call() {
                // The table is reached when the session canvas is showing and the state is -2.
                return current() == GameSession.session && GameSession.state == -2;
            }
        });
    }

    /**
     * Looks only at the first 20 items and appends '[' to the prefix before matching.
     */
    static boolean hasItem(GameMenu menu, String prefix) {
        for (int i = 0; i < 20; i++) {
            if (menu.getItemText(i).startsWith(prefix + "[")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike choose, it neither waits for a menu nor fails on no match: after 40 presses it
     * presses 5 on whatever is selected.
     */
    static void chooseStartingWith(String prefix) {
        GameMenu menu = (GameMenu) current();
        for (int i = 0; i < 40 && !menu.getItemText(menu.getSelectedIndex()).startsWith(prefix); i++) {
            key(Canvas.KEY_NUM8);
        }
        key(Canvas.KEY_NUM5);
    }

    /** The title of the showing GameMenu's tab i, or null. */
    public static String tab(int i) {
        try {
            // menuLists is private to GameMenu, so reflection reads it; any failure, including a
            // screen that is not a GameMenu, returns null.
            java.lang.reflect.Field f = GameMenu.class.getDeclaredField("menuLists");
            f.setAccessible(true);
            Object[] lists = (Object[]) f.get(current());
            return i < lists.length ? ((app.game.MenuList) lists[i]).getTitle() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static String selectedItem() {
        GameMenu menu = (GameMenu) current();
        return menu.getItemText(menu.getSelectedIndex());
    }

    /** Types into the n-th text field of the current form. */
    public static void type(int field, String text) throws Exception {
        waitFor("a form", new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof Form;
            }
        });
        int n = 0;
        Form f = (Form) current();
        // Counts only TextField items, so field 1 is the second text field whatever other items
        // sit between.
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof TextField && n++ == field) {
                ((TextField) f.get(i)).setString(text);
                return;
            }
        }
        fail("no text field " + field);
    }

    public static ChoiceGroup choice(int index) {
        // The index counts every form item, not only choice groups.
        return (ChoiceGroup) ((Form) current()).get(index);
    }

    /** Waits for an alert, dismisses it with its soft key and returns its text. */
    public static String alert() throws Exception {
        waitFor("an alert", new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof Alert;
            }
        });
        Alert a = (Alert) current();
        // The first soft key dismisses the alert; its text is read afterwards from the same Alert
        // object.
        Command c = ((CommandUI) display().getCurrentUI().getCommandsUI().elementAt(0)).getCommand();
        display().commandAction(c, a);
        settle();
        return a.getString();
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 20 s. The failure names the screen showing at the timeout,
        // read again at that moment.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what + "; showing " + current() + " " + current().getTitle());
    }
}
