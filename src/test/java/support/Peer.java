/*
 * Plays a second player from the test JVM. The constructor registers over HTTP at Phone.server's
 * lobby port, takes the uid from the reply, opens a socket to its socket port, queues a login and
 * starts a polling daemon thread, so Phone.start must run first. Callers queue messages with send,
 * which poll writes as one '|'-joined batch per round trip, and read replies with next, which
 * moves a shared cursor over the received list. The object's monitor guards pending, received and
 * read, and poll's notifyAll wakes next when replies arrive.
 */
package support;

import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.game.ResponseParser;

/**
 * A scripted second player: it registers at the stand-in's lobby, logs in to its game server over
 * the socket transport and polls it, keeping every message it receives.
 */
public final class Peer {
    public final String uid, name;
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    /**
     * Messages not yet written, joined by '|'; guarded by this object's monitor.
     */
    private final StringBuffer pending = new StringBuffer();
    /**
     * Every incoming message in order of arrival; read indexes the first one next has not
     * examined.
     */
    private final List<String> received = new ArrayList<String>();
    private int read;
    /**
     * Cleared by drop or by any failure in poll, either of which ends the polling loop.
     */
    private volatile boolean open = true;

    public Peer(String name, int gameId) throws Exception {
        this.name = name;
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Phone.server.lobbyPort()
                + "/servlet/server.ServerServlet").openConnection();
        c.setRequestMethod("POST");
        // Code 1 with this name and the password pw registers the user; the data goes
        // entity-encoded in the autodata header.
        c.setRequestProperty("autodata", ResponseParser.encodeEntities("1&uname=" + name + "&pwd=pw&proxy=0"));
        InputStream body = c.getInputStream();
        StringBuffer reply = new StringBuffer();
        for (int ch; (ch = body.read()) != -1;) {
            reply.append((char) ch);
        }
        uid = new ResponseParser(ResponseParser.decodeHtml(reply.toString())).getParam("uid");
        socket = new Socket("127.0.0.1", Phone.server.socketPort());
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        // The login is only queued here; the poll thread sends it in its first batch.
        send("2&v=156&uid=" + uid + "&pwd=pw&gameid=" + gameId);
        Thread t = new Thread(new Runnable() {
            public void run() {
                poll();
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public synchronized void send(String msg) {
        // Messages queued between two polls go out together: send("a") then send("b") gives "a|b".
        pending.append(pending.length() > 0 ? "|" : "").append(msg);
    }

    /**
     * Each round writes the whole batch, even when it is empty, then blocks for exactly one reply,
     * so the server is polled about every 50 ms plus the round trip.
     */
    void poll() {
        try {
            while (open) {
                String batch;
                // The batch is taken and cleared under the lock, so a concurrent send lands in
                // either this batch or the next one.
                synchronized (this) {
                    batch = pending.toString();
                    pending.setLength(0);
                }
                out.writeUTF(batch);
                String reply = in.readUTF();
                // An empty reply adds nothing and wakes no waiter.
                if (reply.length() > 0) {
                    synchronized (this) {
                        for (Object part : ResponseParser.split(reply, '|')) {
                            received.add((String) part);
                        }
                        notifyAll();
                    }
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            // Any failure ends polling without a report, including the one caused when drop closes
            // the socket.
            open = false;
        }
    }

    /** The next unread message with this code, waiting up to 20 s; the ones before it are skipped. */
    public synchronized ResponseParser next(int code) throws InterruptedException {
        // Messages passed over with other codes are skipped for good, because read only moves
        // forward, so a later next for their code cannot return them.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            while (read < received.size()) {
                ResponseParser p = new ResponseParser(received.get(read++));
                if (p.parseLeadingInt() == code) {
                    return p;
                }
            }
            // wait releases the monitor so poll can add replies, and notifyAll wakes it early.
            wait(200);
        }
        // fail throws an AssertionError, so the return below is never reached.
        fail(name + " got no message " + code + "; got " + received);
        return null;
    }

    /** Drops the connection without saying goodbye. */
    public void drop() throws Exception {
        // Clearing open stops the loop at its next check; closing the socket makes any blocked
        // read or write fail, which poll also treats as the end.
        open = false;
        socket.close();
    }
}
