/*
 * Drives the client's text forms: login, registration, settings, chat, confirmations, messages and
 * network errors. It also keeps user settings in a record store. Each show method builds a Form,
 * registers this object as its listener, stores it in currentScreen and sets a numeric screenState
 * before displaying it. commandAction then uses screenState to decide what an OK, BACK or SCREEN
 * command means. Settings and login details are read once, when the first instance is built, and
 * are written back as ten records by saveSettings.
 */
package app.game;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import cardgame.BaseCanvas;
import cardgame.GameMidlet;
import cardgame.GameSession;

public final class ScreenController implements CommandListener {

    /**
     * Not assigned in this class. It is appended as requid when states 5, 6 or 14 are answered
     * with anything other than OK.
     */
    public static String requesterId = "";
    /**
     * Chooses the branch commandAction takes, and each show method sets it before displaying its
     * form.
     */
    public static int screenState = 0;
    /**
     * The only displayable whose commands commandAction accepts; commands from any other screen
     * are ignored.
     */
    public static Displayable currentScreen;
    public static ScreenController instance = null;
    /**
     * Screen to go back to when a state 12 message is confirmed; when it is null, the game screen
     * is shown instead.
     */
    public static Displayable returnScreen;
    /**
     * Makes loadSettings read the store at most once per run, even if more instances are created.
     */
    private static boolean initialized = false;
    /**
     * Passed to GameSession.replyTo when a state 13 form is confirmed.
     */
    public static String peerId = "";
    /**
     * Open only inside loadSettings and saveSettings, each of which closes it and sets it back to
     * null.
     */
    private RecordStore recordStore;

    /**
     * Registers itself as the shared instance first, then loads stored settings, which happens
     * only on the first construction.
     */
    public ScreenController() {
        instance = this;

        loadSettings();
    }

    /**
     * Shows an info alert that returns to returnTo once it is dismissed. screenState and
     * currentScreen are left untouched, so the form underneath keeps its command handling.
     */
    public static final void showAlert(String title, String text,
                                       Displayable returnTo) {
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        GameMidlet.display.setCurrent(alert, returnTo);
    }

    /**
     * State 1, whose only command is BACK; commandAction maps BACK to the game menu.
     */
    public final void showBusy(String text) {
        screenState = 1;
        Form form = new Form("正在");
        form.append(new StringItem(null, text));
        form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(this);
        currentScreen = form;
        GameMidlet.display.setCurrent(form);
    }

    /**
     * Uses state 12, so OK leads to returnTo, or to the game when returnTo is null. With isLog
     * set, the text is also logged as title:text.
     */
    public final void showMessage(String title, String text,
                                  Displayable returnTo, boolean isLog) {
        if (title == null) {
            title = "服务消息";
        }
        returnScreen = returnTo;
        if (isLog) {
            GameSession.addMessage(title + ":" + text, "");
        }
        showForm(title, "确定", null, text, 12);
    }

    public final void showMessage(String title, String text,
                                  Displayable returnTo) {
        showMessage(title, text, returnTo, true);
    }

    /**
     * The form gets both OK and BACK. screenStatus tells commandAction which request the answer
     * belongs to; for example, 7 sends 17&req=1 on OK.
     */
    public final void showConfirm(String query, int screenStatus) {
        showForm("确认？", "确定", "取消", query, screenStatus);
    }

    /**
     * A null okText or cancelText leaves that command off the form.
     */
    public final void showForm(String title, String okText, String cancelText,
                               String text, int screenStatus) {
        screenState = screenStatus;
        Form form = new Form(title);
        form.append(new StringItem(null, text));
        if (okText != null) {
            form.addCommand(new Command(okText, Command.OK, 1));
        }
        if (cancelText != null) {
            form.addCommand(new Command(cancelText, Command.BACK, 1));
        }
        form.setCommandListener(this);
        currentScreen = form;
        GameMidlet.display.setCurrent(form);
    }

    public final void showNetworkError(String message) {
        screenState = 4;
        Form form = new Form("网络错误");
        // A freshly built Form never equals the displayed screen, so the current screen is saved
        // as returnScreen before it is replaced.
        if (!GameMidlet.display.getCurrent().equals(form)) {
            returnScreen = GameMidlet.display.getCurrent();
        }
        form.append(new StringItem(null, message));
        // In state 4, OK restarts the connection through logout and BACK goes to the game menu.
        form.addCommand(new Command("重连", Command.OK, 1));
        form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(this);
        currentScreen = form;
        GameMidlet.display.setCurrent(form);
    }

    /**
     * Item order matters: commandAction reads the four choice groups by position, as 0 connection
     * mode, 1 connection type, 2 avatar and 3 sound.
     */
    public final void showSettings() {
        screenState = 9;
        Form form = new Form("设置");
        form.addCommand(new Command("确认", Command.OK, 1));
        form.addCommand(new Command("返回", Command.BACK, 1));
        String[] str = new String[]{"cmwap代理", "cmwap直连", "高速(cmnet)"};
        // The middle option's flag is true only when neither useWap nor useSocket is set.
        boolean[] b = new boolean[]{GameMidlet.useWap, !GameMidlet.useSocket
                && !GameMidlet.useWap, GameMidlet.useSocket};
        ChoiceGroup cg = new ChoiceGroup("连接方式", Choice.EXCLUSIVE,
                str, null);
        cg.setSelectedFlags(b);
        form.append(cg);
        String[] ctitles = new String[]{"一般(索爱等)", "方式A(加速)",
                "方式B(moto/nokia/nec)"};
        boolean[] carray = new boolean[]{GameMidlet.connectionType == 0,
                GameMidlet.connectionType == 1, GameMidlet.connectionType == 2};
        ChoiceGroup ccg = new ChoiceGroup("连接类型", Choice.EXCLUSIVE, ctitles, null);
        ccg.setSelectedFlags(carray);
        form.append(ccg);

        String[] faces = new String[]{"小蓝MM", "小蓝GG", "小蓝姐姐", "小蓝弟弟"};
        ChoiceGroup facecg = new ChoiceGroup("请选择形象", Choice.EXCLUSIVE, faces,
                null);
        if (GameSession.imageIndex >= 0 && GameSession.imageIndex <= faces.length) {
            facecg.setSelectedIndex(GameSession.imageIndex, true);
        }
        form.append(facecg);

        String[] sound = new String[]{"开", "关"};
        ChoiceGroup soundcg = new ChoiceGroup("声音(游戏中按9切换)", Choice.EXCLUSIVE,
                sound, null);
        boolean[] soundarray = new boolean[]{BaseCanvas.musicEnabled, !BaseCanvas.musicEnabled};
        soundcg.setSelectedFlags(soundarray);
        form.append(soundcg);
        form.setCommandListener(this);
        currentScreen = form;
        GameMidlet.display.setCurrent(form);
    }

    public final void commandAction(Command c, Displayable d) {
        // Commands from stale forms, or from screens not built here, are dropped.
        if (this.currentScreen != d) {
            return;
        }

        int commandType = c.getCommandType();
        // State 12 handles only OK; any other command leaves the form showing.
        if (screenState == 12) {
            if (commandType == Command.OK) {
                if (returnScreen == null) {
                    GameSession.showGame(true);
                } else {
                    GameMidlet.display.setCurrent(returnScreen);
                }
            }
            return;
        }
        if (screenState == 13) {
            if (commandType == Command.OK) {
                GameSession.replyTo(peerId, "");
            } else {
                GameSession.closeChat(true);
            }
            return;
        }
        // Shared handling for the busy form (1) and the network error form (4): OK reconnects only
        // on 4, and BACK on either returns to the game menu.
        if (screenState == 1 || screenState == 4) {
            if (commandType == Command.OK && screenState == 4) {
                logout();
                return;
            }
            if (commandType == Command.BACK) {
                GameMidlet.display.setCurrent(GameMenu.instance);
                return;
            }
        }
        if (screenState == 9) {
            // Example: picking the third connection option sets useSocket true and useWap false,
            // while picking the first sets useWap true and useSocket false.
            if (commandType == Command.OK) {
                Form f = (Form) currentScreen;
                for (int i = 0; i < f.size(); i++) {
                    ChoiceGroup item = (ChoiceGroup) f.get(i);
                    if (item == null) {
                        continue;
                    }
                    if (i == 0) {
                        GameMidlet.useWap = item.isSelected(0);
                        GameMidlet.useSocket = item.isSelected(2);
                        if (GameMidlet.useSocket) {
                            GameMidlet.useWap = false;
                        }
                        BaseCanvas.connection = null;
                    } else if (i == 1) { // 连接类型
                        GameMidlet.connectionType = (short)item.getSelectedIndex();
                        // getSelectedIndex returns -1 when nothing is selected, which falls back
                        // to the first option.
                        if (GameMidlet.connectionType == -1) {
                            GameMidlet.connectionType = 0;
                        }
                    } else if (i == 3) { // 是否声音开
                        BaseCanvas.setMusic(item.isSelected(0));
                    } else if (i == 2) { // 形象
                        GameSession.imageIndex = item
                                .getSelectedIndex();
                        if (GameSession.imageIndex == -1) {
                            GameSession.imageIndex = 0;
                        }
                    }
                }
                // Saves, then shows ConnectingScreen in mode 0. BACK discards the edits and resets
                // the game instead.
                saveSettings();
                ConnectingScreen.mode = 0;
                ConnectingScreen.showConnecting("", "");
            } else {
                GameMidlet.resetGame();
            }
            return; // / 设置Form处理结束
        }
        // Checks run in this order: empty name, fewer than three characters after trimming, all
        // digits, then empty password. Each failure shows an alert over the form, which stays
        // current.
        if (screenState == 10) {// 用户注册
            if (commandType == Command.OK) {// 注册
                Form f = (Form) ScreenController.currentScreen;
                String name = getFieldText(f, 0);
                String password = getFieldText(f, 1);
                // The avatar choice is stored even when a later check rejects the input.
                ChoiceGroup item = (ChoiceGroup) f.get(2);
                if (item != null) {
                    GameSession.imageIndex = item.getSelectedIndex();
                }
                if (name == null || name.equals("")) {
                    showAlert("错误", "请输入用户名!", ScreenController.currentScreen);
                    return;
                }
                if (name.trim().length() < 3) {
                    showAlert("错误", "用户名要求至少三个字!", ScreenController.currentScreen);
                    return;
                } else {
                    try {
                        // Counts leading digits; the name is rejected only if the scan reaches its
                        // end. Example: for "12345" the count reaches 5, equal to the length, so
                        // it is rejected; for "a1" the scan stops at 0.
                        int digits = 0;
                        while (digits < name.length() && Character.isDigit(name.charAt(digits))) digits++;
                        if (digits == name.length()) {
                            showAlert("错误", "用户名不能全是数字!",
                                    ScreenController.currentScreen);
                            return;
                        }
                    } catch (Exception e) {
                    }

                }
                if (password == null || password.equals("")) {
                    showAlert("错误", "请输入用户密码!", ScreenController.currentScreen);
                    return;
                }
                // Registration uses connecting mode 1 with the typed name and password.
                connectTo(name, password);

            } else {
                GameMidlet.resetGame();
            }
            return;
        }
        // State 0 is the login form: OK validates and connects, and BACK resets the game.
        if (screenState == 0) { // 登陆
            if (commandType == Command.OK) {
                login((Form) currentScreen);
                return;
            } else {
                GameMidlet.resetGame();
            }
            return;
        }
        // For chat, OK with non-blank text sends a type 6 message and logs it locally. The message
        // is addressed to targetUserId and chatTargetName when a target is set. SCREEN opens the
        // phrase menu and keeps the form. OK and BACK both end by closing the chat.
        if (screenState == 2) {// 聊天输入框
            String s = getFieldText((Form)currentScreen,
                    0);
            if (commandType == Command.OK) {// 按发送
                if (s != null && s.trim().length() > 0) {
                    BaseCanvas.getConnection().enqueue(
                            "6&text=" + s
                                    + (GameSession.targetUserId == null ? ""
                											   : ("&touid=" + GameSession.targetUserId
                                            + "&touname=" + GameSession.chatTargetName)));
                    // The log label is the target's name for private chat. Otherwise it is one of
                    // two group labels, chosen by whether GameSession.state is below -5.
                    GameSession.addMessage("我->" + (GameSession.targetUserId == null ? 
                    		(GameSession.state < -5?"同室":"同桌")
                            : GameSession.chatTargetName) + "："
                            + s, "");
                }
            }
            if (commandType == Command.SCREEN) {// 常用语
                GameMenu.getInstance().setMode(5);
                return;
            }
            GameSession.closeChat(true);
            return;
        }
        // OK in state 3 resets names and returns; BACK falls through to the closing call at the
        // end.
        if (screenState == 3) {
            if (commandType == Command.OK) {
                GameSession.resetNames();
                return;
            }
        } else if (screenState == 14) {
            BaseCanvas.getConnection().enqueue(
                    "28&resp=" + (commandType == Command.OK ? "1" : 
                    			"0&requid=" + requesterId));
        }
        // Replies to a request: OK sends resp=1, anything else sends resp=0 with the requester id.
        // Example: BACK in state 5 with requesterId "u7" sends 17&resp=0&requid=u7.
        if (screenState == 5) {
            BaseCanvas.getConnection().enqueue(
                    "17&resp=" + (commandType == Command.OK ? "1" : 
                    				"0&requid="+ requesterId));
        } else if (screenState == 6) {
            BaseCanvas.getConnection().enqueue(
                    "18&resp="
                            + (commandType == Command.OK ? "1"
                                    : "0&requid=" + requesterId));
        } else if (screenState == 7) {
            // States 7 and 8 send their request only on OK, and state 11 leaves the room only on
            // OK.
            if (commandType == Command.OK) {
                BaseCanvas.getConnection().enqueue("17&req=1");
            }
        } else if (screenState == 8) {
            if (commandType == Command.OK) {
                BaseCanvas.getConnection().enqueue("18&req=1");
            }
        } else if (screenState == 11) {
            if (commandType == Command.OK) {
                GameSession.leaveRoom();
            }
        }
        // Every state that reaches this point, whichever command was handled, ends by closing the
        // chat view.
        GameSession.closeChat(true);
    }

    /**
     * Prints the value and adds it to the message list, but only while debugMode is on.
     */
    public static final void debugLog(Object o) { // 调试
        if (GameMidlet.debugMode) {
            System.out.println(o);
            GameSession.addMessage("DEBUG:" + o, "");
        }
    }
    /**
     * Stores the typed id and password in GameMidlet before checking them, so they are kept even
     * when a check fails. Valid input shows ConnectingScreen in mode 2 with no saved query.
     */
    private final void login(Form f) {
        storeLoginFields(f);
        if (GameMidlet.userId == null || GameMidlet.userId.trim().equals("")) {
            showAlert("错误", "请输入KX号或用户名！如没有请注册！", f);
            return;
        }
        if (GameMidlet.password == null || GameMidlet.password.equals("")) {
            showAlert("错误", "请输入密码!", f);
            return;
        }
        ConnectingScreen.mode = 2;
        ConnectingScreen.savedQuery = null;
        ConnectingScreen.showConnecting("", "");
    }

    /**
     * Returns the text of the index-th TextField, counting only items whose class name contains
     * TextField, or "" when there are fewer. Example: on the registration form, index 1 is the
     * password field.
     */
    private final String getFieldText(Form f, int index) {
        int count = 0;
        for (int i = 0; i < f.size(); i++) {
            Object ss = f.get(i);
            if (ss.getClass().getName().indexOf("TextField") > -1) {
                if (count == index) {
                    return ((TextField) f.get(i)).getString();
                }
                count++;
            }
        }
        return "";
    }

    /**
     * Builds the controller on first use; the constructor itself sets instance.
     */
    public static final ScreenController getInstance() {
        if (instance == null) {
            new ScreenController();
        }
        return instance;
    }

    private final void storeLoginFields(Form f) {
        GameMidlet.userId = getFieldText(f, 0);
        GameMidlet.password = getFieldText(f, 1);
    }

    /**
     * RecordStore ids start at 1. Any failure is printed and yields "", so a missing value reads
     * as empty.
     */
    private final String readRecord(int i) {
        try {
            return ResponseParser.fromEncodedBytes(recordStore.getRecord(i));
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Restarts the connection by terminating it, setting it prior and starting it again.
     * commandAction uses this for OK on the network error form.
     */
    public final void logout() {
        BaseCanvas.getConnection().terminate();
        BaseCanvas.getConnection().setPrior(true);
        BaseCanvas.getConnection().start();
    }

    /**
     * Reads only when the store holds at least ten records, with ids 1 to 10 in the order
     * saveSettings writes them. A smaller store leaves every default in place. A number that fails
     * to parse in record 9 or 10 stops reading there and keeps the values already read.
     */
    public final void loadSettings() {
        if (initialized) {
            return;
        }
        try {
            // Set before the store is opened, so a failure here is never retried in this run.
            initialized = true;
            recordStore = RecordStore.openRecordStore("s", true);
            if (recordStore.getNumRecords() >= 10) {
                GameSession.imageIndex = ResponseParser
                        .parseIntOrZero(readRecord(1));
                GameMidlet.useWap = "1".equals(readRecord(2));
                GameMidlet.useSocket = "1".equals(readRecord(3));
                GameMidlet.showHints = "1".equals(readRecord(4));

                BaseCanvas.setMusic("1"
                        .equals(readRecord(5)));

                // 第6项读取后不使用
                "1".equals(readRecord(6));
                GameMidlet.userId = readRecord(7);
                GameMidlet.password = readRecord(8);
                GameMidlet.connectionType = Short.parseShort(readRecord(9));
                GameFactory.level = Integer.parseInt(readRecord(10));
            }
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Mode 1 carries the credentials directly, whereas login uses mode 2 and reads them from
     * GameMidlet.
     */
    public final void connectTo(String username, String password) {
        ConnectingScreen.mode = 1;
        ConnectingScreen.showConnecting(username, password);
    }

    /**
     * Deletes and recreates the store, so isNew is normally true. In that case the ten values are
     * appended and receive ids 1 to 10 in write order. If the delete fails and records remain,
     * each value overwrites its own id instead.
     */
    public final void saveSettings() {
        try {
            RecordStore.deleteRecordStore("s");
        } catch (Exception f) {
        }
        try {
            recordStore = RecordStore.openRecordStore("s", true);
            boolean isNew = recordStore.getNumRecords() < 1;

            writeRecord(isNew, 1, String.valueOf(GameSession.imageIndex));
            writeRecord(isNew, 2, GameMidlet.useWap ? "1" : "0");
            writeRecord(isNew, 3, GameMidlet.useSocket ? "1" : "0");
            writeRecord(isNew, 4, GameMidlet.showHints ? "1" : "0");

            writeRecord(isNew, 5, BaseCanvas.musicEnabled ? "1" : "0");
            writeRecord(isNew, 6, "0");
            writeRecord(isNew, 7, GameMidlet.userId);
            writeRecord(isNew, 8, GameMidlet.password);
            writeRecord(isNew, 9,String.valueOf( GameMidlet.connectionType));
            writeRecord(isNew, 10, String.valueOf(GameFactory.level));
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        recordStore = null;
    }

    /**
     * When appending, index is not used and the store assigns the next id. A failure is printed
     * per record, so later records are still written.
     */
    private final void writeRecord(boolean isNew, int index, String value) {
        try {
            byte[] data = ResponseParser.toEncodedBytes(value);
            if (isNew) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(index, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers a free-text field of up to 100 characters.
     */
    public final void showChatInput() {
        showChat(new TextField("输入内容", null, 100, TextField.ANY));
    }
    /**
     * State 2: the first TextField on this form is read as the message when Send is pressed.
     */
    public final void showChat(TextField chatInput) {
        screenState = 2;
        Form form = new Form("聊天");
        form.append(chatInput);
        form.addCommand(new Command("返回", Command.BACK, 1));
        form.addCommand(new Command("常用语", Command.SCREEN, 1));
        form.addCommand(new Command("发送", Command.OK, 1));
        form.setCommandListener(this);
        currentScreen = form;
        GameMidlet.display.setCurrent(form);
    }
    /**
     * Prefills the stored id and password. State 0 makes OK run login and BACK reset the game.
     */
    public final void showLogin() {
        screenState = 0;
        Form form = new Form("登录");
        TextField usernameField = new TextField("KX号:", null, 20, TextField.ANY);
        TextField pwdField = new TextField("密码:", null, 20, TextField.PASSWORD);
        Command backCommand = new Command("返回", Command.BACK, 1);
        Command loginCommand = new Command("登录", Command.OK, 1);
        usernameField.setString(GameMidlet.userId);
        pwdField.setString(GameMidlet.password);
        form.append(usernameField);
        form.append(pwdField);
        form.addCommand(loginCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        currentScreen = form;
        GameMidlet.display.setCurrent(form);
    }

    /**
     * Item order matters: getFieldText reads the name and password as text fields 0 and 1, and
     * commandAction casts item 2 to the avatar ChoiceGroup.
     */
    public final void showRegister() {
        screenState = 10;
        Form form = new Form("用户注册");
        TextField usernameField = new TextField("用户名:", null, 20, TextField.ANY);
        TextField pwdField = new TextField("密码:", null, 20, TextField.PASSWORD);
        String[] faces = new String[]{"小蓝MM", "小蓝GG", "小蓝姐姐", "小蓝弟弟"};
        form.append(usernameField);
        form.append(pwdField);
        ChoiceGroup facecg = new ChoiceGroup("请选择形象", Choice.EXCLUSIVE, faces,
                null);
        if (GameSession.imageIndex >= 0 && GameSession.imageIndex <= faces.length) {
            facecg.setSelectedIndex(GameSession.imageIndex, true);
        }
        form.append(facecg);
        Command backCommand = new Command("返回", Command.BACK, 1);
        form.addCommand(new Command("注册", Command.OK, 1));
        form.addCommand(backCommand);
        form.setCommandListener(this);
        currentScreen = form;
        GameMidlet.display.setCurrent(form);
    }

}
