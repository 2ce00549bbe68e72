/*
 * Plain stand-in for the lobby server and the game server, so that the client can run on this
 * machine. It is not the real server: it keeps users, rooms, tables, friends and blacklists in
 * memory, seats the clients that enter a room, deals through the Game class of each game id and
 * relays moves, chat and offers. It checks no moves, plays for nobody and keeps no scores beyond
 * what the clients send. It listens on loopback only. The message codes follow the table at the
 * top of cardgame/GameStore.java.
 *
 * Start: java -cp <classes> standin.StandInServer [lobbyPort httpPort socketPort]
 * The client reaches the lobby (lobby.example) through the JVM's http.proxyHost/http.proxyPort
 * set to 127.0.0.1 and lobbyPort; the server list names 127.0.0.1 with httpPort and socketPort.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandInServer {
    static final String SERVLET = "/servlet/server.ServerServlet";
    static final int ROOMS = 12;
    static final int PAGE = 10;

    /** One game the lobby lists: id, name, tab (0 棋类, 1 牌类, 2 休闲) and seats per table. */
    static final class GameInfo {
        final int id, type, seats;
        final String name;

        GameInfo(int id, String name, int type, int seats) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.seats = seats;
        }
    }

    static final GameInfo[] GAMES = {
        new GameInfo(1, "五子棋", 0, 2), new GameInfo(3, "中国象棋", 0, 2), new GameInfo(23, "象棋比赛", 0, 2),
        new GameInfo(4, "二人麻将", 2, 2), new GameInfo(5, "二人麻将(国标)", 2, 2),
        new GameInfo(6, "四人麻将", 2, 4), new GameInfo(7, "四人麻将(国标)", 2, 4),
        new GameInfo(8, "斗地主", 1, 3), new GameInfo(9, "锄大地", 1, 4), new GameInfo(10, "跑得快", 1, 4),
        new GameInfo(12, "围棋", 0, 2),
    };

    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, Table> tables = new LinkedHashMap<String, Table>();
    int nextUid = 10001;
    HttpServer lobby, game;
    ServerSocket sockets;
    volatile boolean running = true;

    public static void main(String[] args) throws IOException {
        StandInServer s = args.length >= 3
                ? start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]))
                : start(8085, 8086, 8087);
        System.out.println("stand-in: lobby " + s.lobbyPort() + ", game http " + s.httpPort()
                + ", game socket " + s.socketPort());
    }

    public static StandInServer start(int lobbyPort, int httpPort, int socketPort) throws IOException {
        final StandInServer s = new StandInServer();
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        s.lobby = HttpServer.create(new InetSocketAddress(lo, lobbyPort), 0);
        s.lobby.createContext(SERVLET, ex -> s.serveHttp(ex, true));
        s.game = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        s.game.createContext(SERVLET, ex -> s.serveHttp(ex, false));
        s.sockets = new ServerSocket(socketPort, 50, lo);
        s.lobby.start();
        s.game.start();
        Thread t = new Thread(s::acceptSockets, "stand-in sockets");
        t.setDaemon(true);
        t.start();
        return s;
    }

    public void stop() {
        running = false;
        lobby.stop(0);
        game.stop(0);
        try {
            sockets.close();
        } catch (IOException e) {
        }
    }

    public int lobbyPort() {
        return lobby.getAddress().getPort();
    }

    public int httpPort() {
        return game.getAddress().getPort();
    }

    public int socketPort() {
        return sockets.getLocalPort();
    }

    // ---- transport ----

    void serveHttp(HttpExchange ex, boolean isLobby) throws IOException {
        try {
            String payload = ex.getRequestHeaders().getFirst("autodata");
            byte[] body = readAll(ex.getRequestBody());
            if (payload == null) {
                payload = new String(body, StandardCharsets.ISO_8859_1);
            }
            payload = decodeEntities(payload);
            String reply;
            if (isLobby) {
                reply = lobby(new Msg(payload));
            } else {
                Msg whole = new Msg(payload);
                // HttpChannel appends &uid=, &vtime= and &vlen= to the whole batch, not to its last message
                int cut = payload.lastIndexOf("&uid=");
                reply = gameRequest(whole.get("uid"), cut > 0 ? payload.substring(0, cut) : payload, null);
                reply += "&vtime=" + whole.get("vtime") + "&vlen=" + whole.get("vlen");
            }
            byte[] out = escape(reply).getBytes(StandardCharsets.ISO_8859_1);
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    void acceptSockets() {
        while (running) {
            try {
                final Socket so = sockets.accept();
                Thread t = new Thread(() -> serveSocket(so), "stand-in socket client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One writeUTF request, one readUTF reply; the login carries the uid inside. */
    void serveSocket(Socket so) {
        User[] who = new User[1];
        try {
            DataInputStream in = new DataInputStream(so.getInputStream());
            DataOutputStream out = new DataOutputStream(so.getOutputStream());
            while (true) {
                String batch = in.readUTF();
                String uid = who[0] == null ? new Msg(batch).get("uid") : who[0].uid;
                String reply = gameRequest(uid, batch, who);
                if ("10".equals(batch)) {
                    break;
                }
                out.writeUTF("8".equals(reply) ? "" : reply);
                out.flush();
            }
        } catch (IOException e) {
            // the client dropped the connection
        } finally {
            synchronized (this) {
                if (who[0] != null) {
                    who[0].online = false;
                }
            }
            try {
                so.close();
            } catch (IOException e) {
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /** &#N; back to characters, as the client encodes every character above 255. */
    static String decodeEntities(String s) {
        StringBuilder b = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            int end = s.indexOf(';', i);
            if (s.startsWith("&#", i) && end > i + 2) {
                try {
                    b.append((char) Integer.parseInt(s.substring(i + 2, end)));
                    i = end + 1;
                    continue;
                } catch (NumberFormatException e) {
                }
            }
            b.append(s.charAt(i++));
        }
        return b.toString();
    }

    /** The client decodes &amp;, &lt;, &gt; and &#N; in every HTTP reply. */
    static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') {
                b.append("&amp;");
            } else if (c == '<') {
                b.append("&lt;");
            } else if (c == '>') {
                b.append("&gt;");
            } else if (c > 127) {
                b.append("&#").append((int) c).append(';');
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    // ---- lobby ----

    synchronized String lobby(Msg m) {
        switch (m.code) {
        case 0:
            return "0";
        case 1: {
            String name = m.get("uname");
            if (find(name) != null) {
                return "1&err=用户名已被使用";
            }
            User u = new User(String.valueOf(nextUid++), name, m.get("pwd"));
            users.put(u.uid, u);
            return "1&uid=" + u.uid;
        }
        case 2: {
            User u = find(m.get("uid"));
            if (u == null || !u.pwd.equals(m.get("pwd")) && m.get("pid").length() == 0) {
                return "2&err=KX号或密码错误";
            }
            if (m.get("pid").length() > 0) {
                return serverList(m.getInt("pid"));
            }
            StringBuilder b = new StringBuilder("2&uiv=1&glen=" + GAMES.length);
            for (int i = 0; i < GAMES.length; i++) {
                GameInfo g = GAMES[i];
                b.append("&g").append(i).append('=').append(g.id).append("&g").append(i).append("_name=")
                        .append(g.name).append("&g").append(i).append("_count=").append(playing(g.id))
                        .append("&g").append(i).append("_type=").append(g.type);
            }
            return b.toString();
        }
        }
        return "0";
    }

    String serverList(int id) {
        GameInfo g = info(id);
        String name = g == null ? "游戏" + id : g.name;
        int count = playing(id);
        return "2&gameid=" + id + "&gamecname=" + name + "&gcount=" + count + "&glen=1&g0=" + id
                + "&g0_name=" + name + "一区&g0_count=" + count + "&g0_bishaiflag=0&g0_serverip=127.0.0.1&g0_p1="
                + httpPort() + "&g0_p2=" + socketPort() + "&bbs=欢迎来到" + name + "！;本服务器在本机运行。";
    }

    int playing(int id) {
        int n = 0;
        for (User u : users.values()) {
            if (u.online && u.gameId == id) {
                n++;
            }
        }
        return n;
    }

    static GameInfo info(int id) {
        for (GameInfo g : GAMES) {
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }

    User find(String uidOrName) {
        User u = users.get(uidOrName);
        if (u != null) {
            return u;
        }
        for (User v : users.values()) {
            if (v.name.equals(uidOrName)) {
                return v;
            }
        }
        return null;
    }

    // ---- game server ----

    /** Handles a '|'-joined batch from one user and returns what is waiting for that user. */
    synchronized String gameRequest(String uid, String batch, User[] socketUser) {
        User u = find(uid);
        for (String part : batch.split("\\|", -1)) {
            Msg m = new Msg(part);
            if (m.code == 2) {
                u = login(u, m);
                if (socketUser != null) {
                    socketUser[0] = u;
                }
                continue;
            }
            if (u == null || !u.online) {
                continue;
            }
            handle(u, m);
        }
        if (u == null) {
            return "2&err=KX号或密码错误";
        }
        return u.drain();
    }

    User login(User u, Msg m) {
        if (u == null || !u.pwd.equals(m.get("pwd"))) {
            return null;
        }
        u.online = true;
        u.gameId = m.getInt("gameid");
        u.outbox.clear();
        u.send("2&uname=" + u.name + "&score=" + u.score + "&level=" + u.level);
        u.send(rooms(u, 0));
        return u;
    }

    void handle(User u, Msg m) {
        switch (m.code) {
        case 3:
            enter(u, m.getInt("roomid"));
            break;
        case 4:
            leave(u, true);
            break;
        case 6:
            chat(u, m);
            break;
        case 10:
            leave(u, true);
            u.online = false;
            break;
        case 17:
        case 18:
        case 28:
            offer(u, m);
            break;
        case 21:
            u.send(rooms(u, m.getInt("startroomid")));
            break;
        case 23:
            u.send(players(u, m.getInt("type"), m.getInt("start")));
            break;
        case 24:
            action(u, m);
            break;
        default:
            if (u.table != null && u.table.running && m.code > 100) {
                u.table.game.move(u.table, u.seat, m);
            }
        }
    }

    /** A page of rooms; past the last room it starts again at the first. */
    String rooms(User u, int start) {
        if (start >= ROOMS) {
            start = 0;
        }
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (int r = start; r < ROOMS && n < PAGE; r++, n++) {
            b.append("&r").append(n).append("=房间").append(r + 1).append('[').append(inRoom(u.gameId, r)).append(']');
        }
        return "21&startroomid=" + start + "&len=" + n + b;
    }

    int inRoom(int gameId, int room) {
        int n = 0;
        for (User v : users.values()) {
            if (v.online && v.gameId == gameId && v.room == room) {
                n++;
            }
        }
        return n;
    }

    /** Seats u at the table it left running in that room, else at the first table with a free seat. */
    void enter(User u, int room) {
        if (u.table != null && !(u.table.running && u.table.room == room && u.table.gameId == u.gameId)) {
            leave(u, true);
        }
        u.room = room;
        GameInfo g = info(u.gameId);
        int seats = g == null ? 2 : g.seats;
        Table t = null;
        for (Table x : tables.values()) {
            if (x.gameId == u.gameId && x.room == room && x.running && x.seatOf(u) >= 0) {
                t = x;
            }
        }
        if (t == null) {
            for (Table x : tables.values()) {
                if (x.gameId == u.gameId && x.room == room && !x.running && x.free() >= 0) {
                    t = x;
                    break;
                }
            }
        }
        if (t == null) {
            t = new Table(u.gameId, room, tables.size(), seats);
            tables.put(t.gameId + ":" + t.index, t);
        }
        int seat = t.seatOf(u);
        if (seat < 0) {
            seat = t.free();
            t.users[seat] = u;
        }
        u.table = t;
        u.seat = seat;
        t.sendSeats();
        if (t.running) {
            String restore = t.game.restore(t, seat);
            if (restore != null) {
                u.send(restore);
            }
        } else if (t.free() < 0) {
            t.start();
        }
    }

    /** Leaves the table; a running game ends for the others. */
    void leave(User u, boolean gone) {
        Table t = u.table;
        if (t == null) {
            return;
        }
        if (t.running) {
            t.running = false;
            t.sendOthers(u.seat, "7&text=" + u.name + "离开了，本局结束" + t.totals());
        }
        t.users[u.seat] = null;
        u.table = null;
        u.seat = -1;
        t.sendSeats();
    }

    void chat(User u, Msg m) {
        String from = "6&fromuid=" + u.uid + "&fromname=" + u.name + "&text=" + m.get("text");
        String to = m.get("touid");
        if (to.length() > 0 && !"null".equals(to)) {
            User v = find(to);
            if (v != null && v.online && !v.black.contains(u.uid)) {
                v.send(from + (v.table != null && v.table == u.table ? "&seat=" + u.seat : ""));
            }
        } else if (u.table != null) {
            for (User v : u.table.users) {
                if (v != null && v != u && !v.black.contains(u.uid)) {
                    v.send(from + "&seat=" + u.seat);
                }
            }
        } else {
            for (User v : users.values()) {
                if (v != u && v.online && v.gameId == u.gameId && v.room == u.room && !v.black.contains(u.uid)) {
                    v.send(from);
                }
            }
        }
    }

    /** 17 draw, 18 resign, 28 undo: a request goes to the others at the table, an answer back. */
    void offer(User u, Msg m) {
        Table t = u.table;
        if (t == null) {
            return;
        }
        if (m.get("req").length() > 0) {
            t.offerFrom = u.seat;
            t.sendOthers(u.seat, m.code + "&req=1&fromuid=" + u.uid + "&fromname=" + u.name);
            return;
        }
        boolean yes = "1".equals(m.get("resp"));
        int from = t.offerFrom;
        if (from >= 0 && t.users[from] != null) {
            t.users[from].send(m.code + "&resp=" + (yes ? "1" : "0"));
        }
        if (yes && t.running && m.code == 28) {
            t.game.undo(t, from);
        } else if (yes && t.running) {
            t.running = false;
            String text = m.code == 17 ? "双方同意和棋" : (from >= 0 && t.users[from] != null ? t.users[from].name : "对方") + "认输";
            t.sendAll("7&text=" + text + t.totals());
        }
    }

    String players(User u, int type, int start) {
        List<User> list = new ArrayList<User>();
        for (User v : users.values()) {
            if (type == 2 && v.online && v != u || type == 3 && u.friends.contains(v.uid)
                    || type == 7 && u.black.contains(v.uid)) {
                list.add(v);
            }
        }
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (int i = start; i < list.size() && n < PAGE; i++, n++) {
            User v = list.get(i);
            b.append("&u").append(n).append('=').append(v.uid).append("&n").append(n).append('=').append(v.name);
        }
        return "23&type=" + type + "&start=" + start + "&len=" + n + b;
    }

    void action(User u, Msg m) {
        User v = find(m.get("touid"));
        if (v == null) {
            return;
        }
        switch (m.getInt("type")) {
        case 0:
            u.send("24&type=0&text=KX号：" + v.uid + " 用户名：" + v.name + " 分数：" + v.score
                    + (v.online ? " 在线" : " 离线"));
            break;
        case 1:
            if (v.online && !v.black.contains(u.uid)) {
                v.send("24&type=1&text=" + u.name + "(" + u.uid + ")向您发起挑战！");
            }
            u.send("24&type=1&text=已向" + v.name + "发起挑战");
            break;
        case 2:
            u.friends.add(v.uid);
            u.send("24&type=2&text=已将" + v.name + "加为好友");
            break;
        case 3:
            u.friends.remove(v.uid);
            u.send("24&type=3&text=已将" + v.name + "从好友中删除");
            break;
        case 7:
            u.black.add(v.uid);
            u.send("24&type=7&text=已将" + v.name + "加入黑名单");
            break;
        case 8:
            u.black.remove(v.uid);
            u.send("24&type=8&text=已将" + v.name + "从黑名单删除");
            break;
        }
    }

    // ---- model ----

    static final class User {
        final String uid, name, pwd;
        int score, level = 1, gameId, room = -1, seat = -1;
        boolean online;
        Table table;
        final Set<String> friends = new LinkedHashSet<String>(), black = new LinkedHashSet<String>();
        final List<String> outbox = new ArrayList<String>();

        User(String uid, String name, String pwd) {
            this.uid = uid;
            this.name = name;
            this.pwd = pwd;
        }

        void send(String msg) {
            outbox.add(msg);
        }

        /** Everything waiting, '|'-joined, or the bare poll answer "8". */
        String drain() {
            if (outbox.isEmpty()) {
                return "8";
            }
            StringBuilder b = new StringBuilder();
            for (String s : outbox) {
                b.append(b.length() > 0 ? "|" : "").append(s);
            }
            outbox.clear();
            return b.toString();
        }
    }

    /** A table of one game in one room. */
    static final class Table {
        final int gameId, room, index;
        final User[] users;
        final Game game;
        boolean running;
        int offerFrom = -1;
        /** The game's own state, kept by its Game. */
        Object state;

        Table(int gameId, int room, int index, int seats) {
            this.gameId = gameId;
            this.room = room;
            this.index = index;
            this.users = new User[seats];
            this.game = Game.forId(gameId);
        }

        int seatOf(User u) {
            for (int i = 0; i < users.length; i++) {
                if (users[i] == u) {
                    return i;
                }
            }
            return -1;
        }

        int free() {
            for (int i = 0; i < users.length; i++) {
                if (users[i] == null) {
                    return i;
                }
            }
            return -1;
        }

        void start() {
            running = true;
            String[] starts = game.start(this);
            for (int i = 0; i < users.length; i++) {
                users[i].send("5&myTurn=" + i + starts[i]);
            }
        }

        /** Each seated user gets the seats, with its own seat number. */
        void sendSeats() {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < users.length; i++) {
                User u = users[i];
                b.append("&u").append(i).append('=').append(u == null ? "" : u.uid).append("&n").append(i)
                        .append('=').append(u == null ? "" : u.name).append("&s").append(i).append('=')
                        .append(u == null ? "" : String.valueOf(u.score));
            }
            for (int i = 0; i < users.length; i++) {
                if (users[i] != null) {
                    users[i].send("3&seat=" + i + b);
                }
            }
        }

        void send(int seat, String msg) {
            if (users[seat] != null) {
                users[seat].send(msg);
            }
        }

        void sendAll(String msg) {
            for (int i = 0; i < users.length; i++) {
                send(i, msg);
            }
        }

        void sendOthers(int seat, String msg) {
            for (int i = 0; i < users.length; i++) {
                if (i != seat) {
                    send(i, msg);
                }
            }
        }

        /** The game has ended with these score changes: totals are kept and sent as ts<i>. */
        String finish(int[] changes) {
            running = false;
            for (int i = 0; i < users.length && changes != null; i++) {
                if (users[i] != null) {
                    users[i].score += changes[i];
                }
            }
            return totals();
        }

        String totals() {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < users.length; i++) {
                b.append("&ts").append(i).append('=').append(users[i] == null ? 0 : users[i].score);
            }
            return b.toString();
        }
    }

    /** One message: "code&key=value&...". */
    static final class Msg {
        final String text;
        final int code;

        Msg(String text) {
            this.text = text;
            int amp = text.indexOf('&');
            int c;
            try {
                c = Integer.parseInt(amp < 0 ? text : text.substring(0, amp));
            } catch (NumberFormatException e) {
                c = -1;
            }
            code = c;
        }

        String get(String key) {
            int p = text.lastIndexOf("&" + key + "=");
            if (p < 0) {
                return "";
            }
            int start = p + key.length() + 2;
            int end = text.indexOf('&', start);
            String value = text.substring(start, end < 0 ? text.length() : end);
            // the client sends '%', '&', '=', '|' and '+' in uid, uname and pwd as %XX
            for (int i = value.indexOf('%'); i >= 0 && key.matches("uid|uname|pwd"); i = value.indexOf('%', i + 1)) {
                value = value.substring(0, i) + (char) Integer.parseInt(value.substring(i + 1, i + 3), 16) + value.substring(i + 3);
            }
            return value;
        }

        int getInt(String key) {
            try {
                return Integer.parseInt(get(key));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }
}
