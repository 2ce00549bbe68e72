/*
 * Runs a background thread that keeps one socket-style stream to the game server open for a whole
 * session and exchanges framed strings over it with writeUTF and readUTF. run queues a login at
 * the front, opens the connection, then repeatedly sends the whole '|'-joined pending buffer, or
 * an empty heartbeat when idle, and passes each '|'-separated part of the reply to
 * GameStore.handle. Streams, buffer, flags and counters are static and shared by every instance.
 * stop queues "10" and waits for the loop, and a failure shows an alert chosen by prior.
 */
package net.valroza;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import app.game.GameFactory;
import app.game.GameMenu;
import app.game.ResponseParser;
import app.game.ScreenController;
import cardgame.Channel;
import cardgame.GameMidlet;
import cardgame.GameSession;
import cardgame.GameStore;

// Socket 底层实现
public final class SocketChannel implements Channel {
    /**
     * Opened once per session by openConnection and kept until closeStreams.
     */
    static DataInputStream input;
    static DataOutputStream output;
    private StreamConnection connection = null;
    static long startTime;
    static long lastActivity;
    static long receivedBytes;
    static String response;
    static long sentBytes;
    /**
     * Outgoing messages joined by '|'; empty means nothing is waiting.
     */
    static StringBuffer pendingBuffer;
    /**
     * run loops only while this is false.
     */
    public static boolean closed = true;
    /**
     * True makes the login clear older queued messages and send prior=0, and picks the
     * login-failure alert in run.
     */
    static boolean prior = true;
    /**
     * Set by stop; enqueue drops messages from then on.
     */
    boolean stopping = false;
    /**
     * Cleared by closeStreams; stop and waitForThread poll it.
     */
    static Thread thread = null;

    static {
        pendingBuffer = new StringBuffer(200);
        output = null;
        input = null;
        sentBytes = 0L;
        receivedBytes = 0L;
        startTime = 0L;
        response = null;
        lastActivity = 0L;
    }

    public SocketChannel() {
        // The first empty heartbeat waits a full GameFactory.timeoutMillis from construction.
        lastActivity = System.currentTimeMillis();
    }

    /**
     * With buffer "5&a" and msg "2&v=1", inserting '|' and then msg at index 0 gives "2&v=1|5&a".
     */
    private final void queueFirst(String msg) {
        if (msg == null) {
            return;
        }
        if (pendingBuffer.length() == 0) {
            enqueue(msg);
            return;
        }
        pendingBuffer.insert(0, '|');
        pendingBuffer.insert(0, msg);
    }

    public final void enqueue(String msg) {
        // Once stopping, only the "10" queued by stop is sent.
        if (msg == null || stopping) {
            return;
        }
        if (pendingBuffer.length() > 0) {
            pendingBuffer.append('|');
        }
        pendingBuffer.append(msg);
    }

    /**
     * Also clears thread, so any call here is seen by waitForThread as the loop having ended.
     */
    private final void closeStreams() {
        try {
            if (input != null) {
                input.close();
                input = null;
            }
            if (output != null) {
                output.close();
                output = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (Exception ignore) {
        }
        thread = null;
    }

    public final void clearQueue() {
        if (pendingBuffer.length() > 0) {
            pendingBuffer.delete(0, pendingBuffer.length());
        }
    }

    private final void shutdown() {
        closed = true;
        closeStreams();
    }

    /**
     * With the loop running, replaces the queue with "10" and waits up to 5 s; run sends "10"
     * ignoring errors, which marks the channel closed and ends the loop.
     */
    public final void stop() {
        try {
            if (closed) {
                shutdown();
                return;
            }
            clearQueue();
            // Queued before stopping is set, since enqueue ignores messages once stopping is true.
            enqueue("10");
            stopping = true;
            waitForThread();
        } catch (Exception ignore) {
        }
        shutdown();
    }

    protected final String readResponse()
            throws IOException {
        if (input == null) {
            return "";
        }
        return input.readUTF();
    }

    /**
     * The login carries uid inside the message. The prior value follows the prior flag, which
     * setPrior assigns. The connection opens after queuing, and an open failure reaches run's
     * catch.
     */
    private final void buildLoginRequest()
            throws IOException {
        // Builds the same field layout as the HTTP channel, except that uid sits inside the
        // message.
        StringBuffer request = new StringBuffer(100);
        request.append(2);
        request.append(new StringBuffer().append("&v=")
                .append(GameMidlet.version).toString());
        request.append("&uid=");
        request.append(ResponseParser.encodeParam(GameMidlet.userId));
        request.append("&pwd=");
        request.append(ResponseParser.encodeParam(GameMidlet.password));
        request.append("&ism=1");
        request.append("&gameid=");
        request.append(GameFactory.level);
        if (prior) {
            request.append("&prior=0");
        } else {
            request.append("&prior=1");
        }
        request.append("&sel=1");
        request.append("&imgidx=");
        request.append(GameSession.imageIndex);
        String proxy = GameMidlet.useWap ? "1" : "0";
        request.append(new StringBuffer().append("&proxy=").append(proxy)
                .append("&isAutoStart=").append(proxy).toString());
        if (prior) {
            clearQueue();
        }
        // Placed first so the login is the start of the first batch.
        queueFirst(request.toString());
        // Any open failure propagates out of run's try into its catch.
        openConnection();
    }

    /**
     * Writes the message as one UTF frame, then reads one frame back unless ignoreError or closed
     * is set, in which case the channel is marked closed instead. IOExceptions are swallowed for
     * ignoreError and rethrown otherwise. If no output stream exists, nothing is sent.
     */
    public final synchronized void sendRequest(String message, boolean ignoreError)
            throws IOException {
        try {
            // 日志中隐藏密码
            String logged = message;
            int pwdStart = logged == null ? -1 : logged.indexOf("&pwd=");
            if (pwdStart != -1) {
                // Masks up to the next '&': "2&v=1&pwd=abc&ism=1" is logged as
                // "2&v=1&pwd=***&ism=1"; with no later '&' the rest is dropped after "***".
                int pwdEnd = logged.indexOf('&', pwdStart + 5);
                logged = new StringBuffer().append(logged.substring(0, pwdStart + 5))
                        .append("***")
                        .append(pwdEnd == -1 ? "" : logged.substring(pwdEnd))
                        .toString();
            }
            ScreenController.debugLog(new StringBuffer()
                    .append("send:").append(logged).toString());
            if (output == null) {
                return;
            }
            output.writeUTF(message);
            output.flush();
            lastActivity = System.currentTimeMillis();
            if (ignoreError || closed) {
                closed = true;
                response = null;
            } else {
                response = readResponse();
            }
            // Counts characters of the message, not encoded bytes.
            sentBytes += message.length();
            if (response != null) {
                receivedBytes += response.length();
            }
        } catch (IOException e) {
            e.printStackTrace();
            response = null;
            if (ignoreError) {
                return;
            }
            throw e;
        }
    }

    private final void sendQueued(String message)
            throws IOException {
        // Only "10" is sent with errors ignored; there is no retry.
        sendRequest(message, "10".equals(message));
    }

    public final String getElapsedTime() {
        // 59 s gives "59秒", 125 s gives "2分钟".
        long seconds = (System.currentTimeMillis() - startTime) / 1000L;
        if (seconds < 60L) {
            return new StringBuffer().append(seconds).append("秒").toString();
        }
        return new StringBuffer().append(seconds / 60L).append("分钟").toString();
    }

    public final long getSentBytes() {
        return sentBytes;
    }

    public final boolean isClosed() {
        return closed;
    }

    public final long getTotalBytes() {
        return sentBytes + receivedBytes;
    }

    private final void openConnection()
            throws IOException {
        // The address comes from GameFactory.serverUrl; input and output stay open until
        // closeStreams.
        connection = (StreamConnection) Connector.open(GameFactory.serverUrl);
        input = connection.openDataInputStream();
        output = connection.openDataOutputStream();
    }

    /**
     * The login is queued and the connection opened first; a missing connection ends run at once
     * through the catch. There is no login timeout, and ending a stop relies on "10" being sent.
     */
    public final void run() {
        try {
            buildLoginRequest();
            if (connection == null) {
                throw new IOException();
            }
            while (!closed) {
                response = null;
                if (closed || pendingBuffer.length() <= 0) {
                    if (!closed
                            && !stopping
                            && System.currentTimeMillis()
                            - lastActivity >= GameFactory.timeoutMillis) {
                        // The heartbeat here is an empty string and ignores GameSession.state.
                        sendRequest("", false);
                    }
                } else {
                    try {
                        String batch = pendingBuffer.toString();
                        // Sends the whole buffer; with "3&x|4" (length 5) and "7" added meanwhile,
                        // giving "3&x|4|7", delete removes min(6, 7) = 6 chars and leaves "7".
                        sendQueued(batch);
                        // 发送期间加入的消息留到下次发送
                        pendingBuffer.delete(0, Math.min(batch.length() + 1, pendingBuffer.length()));
                    } catch (IOException e) {
                        // A send error leaves the loop through the outer catch.
                        throw new IOException(e.getMessage());
                    }
                }
                if (!closed
                        && response != null
                        && response.length() > 0) {
                    try {
                        // 按 '|' 拆分多条消息
                        int start = 0;
                        // "a|b" yields "a" and then "b"; without any '|' the whole reply is one
                        // message.
                        int selChar = response.indexOf('|');
                        if (selChar != -1) {
                            int messageLength = response.length();
                            while (start < messageLength) {
                                String cmd = response.substring(start,
                                        selChar);
                                GameStore.handle(cmd);
                                start = selChar + 1;
                                selChar = response.indexOf('|', start);
                                if (selChar == -1) {
                                    selChar = messageLength;
                                }
                            }
                        } else {
                            GameStore.handle(response);
                        }
                    } catch (Exception e) {
                        // The reply and the error are logged and the loop continues.
                        ScreenController.debugLog(new StringBuffer()
                                .append("read:").append(response)
                                .append(",error:").append(e)
                                .append(".msg:").append(e.getMessage())
                                .toString());
                        e.printStackTrace();
                    }
                }
                if (!closed) {
                    try {
                        Thread.yield();
                    } catch (Exception ignore) {
                    }
                }
            }
        } catch (Exception e) {
            if (prior) {
                // -600 is written to GameSession.state before the login alert.
                GameSession.state = -600;
                ScreenController.showAlert("登录失败", "请检查网络设置或再重试登录",
                        GameMenu.getInstance());
            } else {
                ScreenController.getInstance().showNetworkError("网络错误，请尝试重连！");
            }
        }
        // Also clears thread, which stop and waitForThread wait for.
        closeStreams();
    }

    public final void setPrior(boolean flag) {
        prior = flag;
    }

    public final void start() {
        // Keeps the first start time, so getElapsedTime spans restarts.
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
        }
        startThread(false);
    }

    private final void startThread(boolean mode) {
        try {
            stopping = false;
            // closed is set false before the thread starts so run enters its loop.
            closed = true;
            thread = new Thread(this);
            closed = false;
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
            shutdown();
        }
    }

    /**
     * Ends the loop at its next check without sending "10".
     */
    public final void terminate() {
        closed = true;
        waitForThread();
    }

    final void waitForThread() {
        // Returns after 5000 ms even if thread is still set.
        long startTimeLocal = System.currentTimeMillis();
        while (thread != null
                && System.currentTimeMillis() - startTimeLocal < 5000L) {
            Thread.yield();
        }
    }
}
