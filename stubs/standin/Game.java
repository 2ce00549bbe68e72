/*
 * Part of the plain server stand-in (see StandInServer): what one game does at a full table.
 * This default starts the game with the first seat to move and relays every game message to the
 * whole table with the sender's seat as idx. The games that need a deal or a result override it.
 */
package standin;

import java.util.List;

import standin.StandInServer.Msg;
import standin.StandInServer.Table;

class Game {
    static Game forId(int id) {
        switch (id) {
        case 1:
            return new FiveGame();
        case 3:
        case 23:
            return new XiangqiGame();
        case 4:
        case 5:
        case 6:
        case 7:
            return new MahjongGame();
        case 8:
            return new DoudizhuGame();
        case 9:
        case 10:
            return new CardsGame();
        }
        return new Game();
    }

    /** What follows "5&myTurn=<seat>" in each seat's start message. */
    String[] start(Table t) {
        String[] s = new String[t.users.length];
        for (int i = 0; i < s.length; i++) {
            s[i] = "&zhuang=0&curstageno=1&ChuPaiMaxDelay=30";
        }
        return s;
    }

    void move(Table t, int seat, Msg m) {
        t.sendAll(m.text + "&idx=" + seat);
    }

    /** The cards or tiles, each followed by ';'. */
    static String join(List<String> cards) {
        StringBuilder b = new StringBuilder();
        for (String c : cards) {
            b.append(c).append(';');
        }
        return b.toString();
    }

    /** An accepted 28 (悔棋) from this seat; by default the board stays as it is. */
    void undo(Table t, int seat) {
    }

    /** The 25 message for a seat that comes back to the running table, or null. */
    String restore(Table t, int seat) {
        return null;
    }
}
