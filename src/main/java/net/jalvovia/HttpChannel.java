/*
 * Runs a background thread that keeps a text session with a game server over HTTP, using one
 * request per exchange. Callers add messages with enqueue. run first puts a login message at the
 * front, then repeatedly sends the whole pending buffer as one request, or the heartbeat "8" when
 * idle, and passes each '|'-separated part of the reply to GameStore.handle. Streams, buffer,
 * closed flag, timers and byte counters are static, so every instance shares them. start launches
 * the loop, stop queues "10" and waits for the loop to end, and a failure ends it with an alert
 * chosen by prior.
 */
package net.jalvovia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

import app.game.GameFactory;
import app.game.GameMenu;
import app.game.ResponseParser;
import app.game.ScreenController;
import cardgame.Channel;
import cardgame.GameMidlet;
import cardgame.GameSession;
import cardgame.GameStore;

// HTTP 通道
public final class HttpChannel implements Channel {
    /**
     * Opened per request by sendRequest and nulled again by closeStreams, so between exchanges
     * both are normally null.
     */
    static DataInputStream input;
    static DataOutputStream output;
    private HttpConnection connection = null;
    /**
     * Set by start and read only by getElapsedTime.
     */
    static long startTime;
    static long lastActivity;
    /**
     * Set when the login is queued and reset to 0 when a login reply arrives; 0 turns the
     * 30-second login timeout in run off.
     */
    static long loginTime;
    /**
     * Time stop was requested; run and stop both allow 6000 ms after it.
     */
    static long stopTime;
    static long receivedBytes;
    static String response;
    static long sentBytes;
    /**
     * Outgoing messages joined by '|', e.g. "5&a=1|8"; an empty buffer means nothing is waiting.
     */
    static StringBuffer pendingBuffer;
    /**
     * run loops only while this is false; writing true from any thread ends the loop at its next
     * check.
     */
    public static boolean closed = true;
    /**
     * True makes the login clear older queued messages and send prior=0; it also picks the
     * login-failure alert over the reconnect message in run.
     */
    static boolean prior = true;
    /**
     * Set by stop; from then on enqueue drops new messages.
     */
    boolean stopping = false;
    /**
     * Cleared at the end of run; stop and waitForThread poll it to learn the loop has finished.
     */
    static Thread thread = null;
    /**
     * When true, every request carries vtime and vlen and the reply must echo both.
     */
    static boolean checkEnabled;

    static {
        pendingBuffer = new StringBuffer(200);
        output = null;
        input = null;
        sentBytes = 0L;
        receivedBytes = 0L;
        startTime = 0L;
        loginTime = 0L;
        stopTime = 0L;
        response = null;
        lastActivity = 0L;
        checkEnabled = true;
    }

    public HttpChannel() {
        // Counts the heartbeat delay from construction, so the first "8" waits a full
        // GameFactory.timeoutMillis.
        lastActivity = System.currentTimeMillis();
    }

    /**
     * Puts msg ahead of everything queued: with buffer "5&a" and msg "2&v=1", inserting '|' and
     * then msg at index 0 gives "2&v=1|5&a".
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
        // Dropping messages while stopping keeps the final "10" as the only thing sent at
        // shutdown.
        if (msg == null || stopping) {
            return;
        }
        if (pendingBuffer.length() > 0) {
            pendingBuffer.append('|');
        }
        pendingBuffer.append(msg);
    }

    /**
     * A failure while closing any stream ends the whole step and is swallowed.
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
            }
            connection = null;
        } catch (Exception ignore) {
        }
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
     * If the loop is not running, only closes streams; otherwise replaces the queue with "10",
     * which run sends with errors ignored, and that send marks the channel closed.
     */
    public final void stop() {
        try {
            if (closed) {
                shutdown();
                return;
            }
            clearQueue();
            // Must come before stopping is set, because enqueue ignores messages once stopping is
            // true.
            enqueue("10");
            stopping = true;
            stopTime = System.currentTimeMillis();
            // Waits at most 6 s for run to clear thread, then closes anyway.
            while (thread != null
                    && System.currentTimeMillis() - stopTime < 6000L) {
                Thread.yield();
            }
        } catch (Exception ignore) {
        }
        shutdown();
    }

    protected final String readResponse()
            throws IOException {
        return ResponseParser.readResponse(input, -1);
    }

    /**
     * Builds
     * "2&v=<version>&pwd=<pwd>&ism=1&gameid=<level>&prior=<0|1>&sel=1&imgidx=<idx>&proxy=<p>&isAutoStart=<p>";
     * sendRequest later adds uid. The leading "2&" also lets sendWithRetry and run recognise login
     * traffic.
     */
    private final void buildLoginRequest() {
        // Drops any connection left from an earlier run before the new session starts.
        closeStreams();
        if (prior) {
            clearQueue();
        }
        StringBuffer request = new StringBuffer(100);
        String proxy = GameMidlet.useWap ? "1" : "0";
        request.append(2);
        request.append(new StringBuffer().append("&v=")
                .append(GameMidlet.version).toString());
        request.append("&pwd=");
        request.append(ResponseParser.encodeParam(GameMidlet.password));
        request.append("&ism=1");
        request.append("&gameid=");
        request.append(GameFactory.level);
        request.append("&prior=");
        request.append(prior ? 0 : 1);
        request.append("&sel=1");
        request.append("&imgidx=");
        request.append(GameSession.imageIndex);
        request.append(new StringBuffer().append("&proxy=").append(proxy)
                .append("&isAutoStart=").append(proxy).toString());
        // Queued at the front so the login goes out first, inside the first batch.
        queueFirst(request.toString());
        loginTime = System.currentTimeMillis();
    }

    /**
     * Opens a fresh connection for each call and sends the message either as the body or in a
     * header. It reads one reply into the shared response field, checks the echoed vtime and vlen,
     * closes everything and adds to the byte counters. Any failure comes out as an IOException.
     */
    public final synchronized void sendRequest(String message, boolean ignoreError)
            throws IOException {
        String encoded = null;
        int checkedLength = 0;
        long timestamp = System.currentTimeMillis();
        try {
            connection = ResponseParser.openDefaultConnection();
            String msg = new StringBuffer().append(message).append("&uid=")
                    .append(ResponseParser.encodeParam(GameMidlet.userId)).toString();
            if (checkEnabled) {
                int dataLen = msg.length();
                checkedLength = dataLen;
                // vlen is the length before these two fields are added; for "8&uid=7" it is 7, so
                // the text becomes "8&uid=7&vtime=<ms>&vlen=7".
                msg = new StringBuffer().append(msg).append("&vtime=")
                        .append(timestamp).append("&vlen=").append(dataLen)
                        .toString();
            }
            encoded = ResponseParser.encodeEntities(msg);
            // Other hosts get an explicit Content-Length and the encoded text as the body; the
            // default host gets it in the "autodata" header instead.
            if (!GameMidlet.isDefaultHost) {
                connection.setRequestProperty("Content-Length",
                        String.valueOf(encoded.length()));
                output = connection.openDataOutputStream();
                for (int i = 0; i < encoded.length(); i++) {
                    // DataOutputStream.write(int) keeps only the low 8 bits of each char.
                    output.write(encoded.charAt(i));
                }
                output.flush();
            } else {
                connection.setRequestProperty("autodata",
                        encoded);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(new StringBuffer().append("无法连接服务器！403")
                    .append(e.getMessage()).toString());
        }
        try {
            lastActivity = System.currentTimeMillis();
            input = connection.openDataInputStream();
            // With ignoreError (the "10" message) or an already closed channel, the reply is not
            // read and the channel is marked closed, which ends run's loop.
            if (ignoreError || closed) {
                closed = true;
                response = null;
            } else {
                response = readResponse();
                if (checkEnabled) {
                    // 应答须回显请求中的时间戳与长度
                    ResponseParser msg = new ResponseParser(response);
                    if (response == null || !String.valueOf(timestamp)
                            .equals(msg.getParam("vtime"))
                            || !String.valueOf(checkedLength)
                            .equals(msg.getParam("vlen"))) {
                        throw new IOException("校验出错");
                    }
                }
            }
            closeStreams();
            // Counts characters of the encoded text, not bytes on the wire.
            sentBytes += encoded.length();
            if (response != null) {
                receivedBytes += response.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(new StringBuffer().append("读写数据出错！404")
                    .append(e.getMessage()).toString());
        }
    }

    /**
     * Logout "10" failures are swallowed. A failed batch starting with "2&" (the login) is not
     * retried, so the next loop pass does not re-send it. Any other failure is retried once after
     * 100 ms, and a second failure throws the first error's message.
     */
    private final void sendWithRetry(String message)
            throws IOException {
        boolean ignoreError = "10".equals(message);
        try {
            sendRequest(message, ignoreError);
        } catch (Exception e) {
            closeStreams();
            if (ignoreError || message.startsWith("2&")) {
                return;
            }
            try {
                Thread.sleep(100L);
                sendRequest(message, ignoreError);
            } catch (Exception inner) {
                inner.printStackTrace();
                throw new IOException(e.getMessage());
            }
        }
    }

    public final String getElapsedTime() {
        // Whole seconds since start: 59 gives "59秒", 125 gives 125 / 60 = "2分钟".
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

    /**
     * Characters sent plus characters received since class load.
     */
    public final long getTotalBytes() {
        return sentBytes + receivedBytes;
    }

    /**
     * Queues the login, then loops until closed. It enforces the login timeout, ends a stop after
     * its 6 s grace and sends the batch or heartbeat. Each reply is handed on. Any exception ends
     * the loop with an alert, after which streams close and thread is cleared.
     */
    public final void run() {
        try {
            buildLoginRequest();
            while (!closed) {
                // With loginTime 1000 and now 31000, 30000 ms have passed and the login is treated
                // as failed.
                if (loginTime > 0L
                        && System.currentTimeMillis() - loginTime >= 30000L) {
                    throw new IOException(" 登录超时");
                }
                if (stopping
                        && System.currentTimeMillis() - stopTime >= 6000L) {
                    closed = true;
                }
                // Cleared so a pass that sends nothing does not hand the previous reply to
                // GameStore again.
                response = null;
                if (closed || pendingBuffer.length() <= 0) {
                    // The heartbeat "8" is sent only when nothing is queued, GameSession.state is at
                    // least -6, the channel is not stopping, and GameFactory.timeoutMillis ms have passed
                    // since the last exchange.
                    if (!closed
                            && GameSession.state >= -6
                            && !stopping
                            && System.currentTimeMillis()
                            - lastActivity >= GameFactory.timeoutMillis) {
                        sendWithRetry("8");
                    }
                } else {
                    try {
                        // The whole buffer goes as one request; with "3&x|4" (length 5) and "7"
                        // added meanwhile, giving "3&x|4|7", delete removes min(6, 7) = 6 chars
                        // and leaves "7".
                        String batch = pendingBuffer.toString();
                        sendWithRetry(batch);
                        // 发送期间加入的消息留到下次发送
                        pendingBuffer.delete(0, Math.min(batch.length() + 1, pendingBuffer.length()));
                    } catch (IOException e) {
                        // A send error escapes the loop and reaches the outer catch.
                        throw new IOException(e.getMessage());
                    }
                }
                if (!closed
                        && response != null
                        && response.length() > 0) {
                    try {
                        // 收到登录应答后停止登录超时计时
                        if (response.startsWith("2&")
                                || response.indexOf("|2&") > -1) {
                            loginTime = 0L;
                        }
                        // 按 '|' 拆分多条消息
                        int start = 0;
                        // "a|b": selChar 1 gives "a", start 2; no later '|' so selChar becomes 3,
                        // giving "b"; start 4 ends the loop. A leading '|' yields an empty first
                        // part.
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
                        // A handler error is logged and the loop goes on with the next pass.
                        ScreenController.debugLog(new StringBuffer()
                                .append("read:").append(response)
                                .append(",error:").append(e).toString());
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
            // prior decides between the login-failure alert, which sets GameSession.state to -600, and
            // the reconnect message.
            if (prior) {
                // -600 is written to GameSession.state before the alert is shown.
                GameSession.state = -600;
                ScreenController.showAlert("登录失败", new StringBuffer().append("请检查网络设置或再重试")
                        .append(e.getMessage()).toString(), GameMenu.getInstance());
            } else {
                ScreenController.getInstance().showNetworkError("网络错误，请尝试重连！");
            }
        }
        // Clearing thread is what stop and waitForThread wait for.
        closeStreams();
        thread = null;
    }

    public final void setPrior(boolean flag) {
        prior = flag;
    }

    /**
     * Resets the elapsed-time clock on every start.
     */
    public final void start() {
        startTime = System.currentTimeMillis();
        startThread(false);
    }

    /**
     * closed is set false before the thread starts so run enters its loop; stopping is reset so
     * enqueue accepts messages again.
     */
    private final void startThread(boolean mode) {
        try {
            stopping = false;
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
     * Ends the loop at its next check without sending "10", and waits for it.
     */
    public final void terminate() {
        closed = true;
        waitForThread();
    }

    final void waitForThread() {
        // Polls for at most 5000 ms, then returns even if run is still going.
        long startTimeLocal = System.currentTimeMillis();
        while (thread != null
                && System.currentTimeMillis() - startTimeLocal < 5000L) {
            Thread.yield();
        }
    }
}
