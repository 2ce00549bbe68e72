/*
 * Part of the plain server stand-in (see StandInServer): five-in-a-row (id 1) at a full table.
 * Seat 0 moves first. Each 201&x=&y= goes to both seats with idx and resultid (0 go on, 1 idx
 * wins, 2 draw); the client does not report the end, so the stand-in looks for five in a row and
 * a full board on its own copy of the 11x11 board. An accepted 悔棋 takes moves back (undo).
 */
package standin;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer.Msg;
import standin.StandInServer.Table;

class FiveGame extends Game {
    static final int SIZE = 11;

    /** One table's board: 0 empty, seat + 1 a stone of that seat. */
    static final class Board {
        final int[][] cells = new int[SIZE][SIZE];
        int stones, turn;
        /** Each move as x, y, seat. */
        final List<int[]> moves = new ArrayList<int[]>();
        long turnStart = System.currentTimeMillis();
    }

    @Override
    String[] start(Table t) {
        t.state = new Board();
        return super.start(t);
    }

    @Override
    void move(Table t, int seat, Msg m) {
        Board b = (Board) t.state;
        int x = m.getInt("x"), y = m.getInt("y");
        if (m.code != 201 || x < 0 || x >= SIZE || y < 0 || y >= SIZE) {
            return;
        }
        if (b.cells[x][y] == 0) {
            b.stones++;
        }
        b.cells[x][y] = seat + 1;
        b.moves.add(new int[] {x, y, seat});
        b.turn = 1 - seat;
        b.turnStart = System.currentTimeMillis();
        int result = five(b.cells, x, y) ? 1 : b.stones == SIZE * SIZE ? 2 : 0;
        t.sendAll("201&x=" + x + "&y=" + y + "&idx=" + seat + "&resultid=" + result
                + (result > 0 ? t.finish(null) : ""));
    }

    /**
     * Takes back the seat's last stone and the reply after it, gives the seat the turn again and
     * sends the board to both seats as the restore message.
     */
    @Override
    void undo(Table t, int seat) {
        Board b = (Board) t.state;
        int i = b.moves.size() - 1;
        while (i >= 0 && b.moves.get(i)[2] != seat) {
            i--;
        }
        if (i < 0) {
            return;
        }
        while (b.moves.size() > i) {
            int[] mv = b.moves.remove(b.moves.size() - 1);
            b.cells[mv[0]][mv[1]] = 0;
            b.stones--;
        }
        b.turn = seat;
        b.turnStart = System.currentTimeMillis();
        for (int s = 0; s < t.users.length; s++) {
            t.send(s, restore(t, s));
        }
    }

    /** Whether the stone at x, y lies in a line of five or more of its colour. */
    static boolean five(int[][] c, int x, int y) {
        int[][] dirs = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
        for (int[] d : dirs) {
            if (1 + run(c, x, y, d[0], d[1]) + run(c, x, y, -d[0], -d[1]) >= 5) {
                return true;
            }
        }
        return false;
    }

    /** How many stones of the colour at x, y follow it in the direction dx, dy. */
    static int run(int[][] c, int x, int y, int dx, int dy) {
        int n = 0;
        for (int i = x + dx, j = y + dy; i >= 0 && i < SIZE && j >= 0 && j < SIZE && c[i][j] == c[x][y];
                i += dx, j += dy) {
            n++;
        }
        return n;
    }

    /** The running game for a seat that comes back: the board by columns (',') of cells (';'). */
    @Override
    String restore(Table t, int seat) {
        Board b = (Board) t.state;
        int[] last = b.moves.isEmpty() ? new int[] {-1, -1} : b.moves.get(b.moves.size() - 1);
        StringBuilder map = new StringBuilder();
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                map.append(y > 0 ? ";" : x > 0 ? "," : "").append(b.cells[x][y]);
            }
        }
        return "25&curStageNo=1&ZhuangJia_Idx=0&CurClientState=102&CurwhosTurn=" + b.turn
                + "&CurwhosTurnUseTime=" + (System.currentTimeMillis() - b.turnStart) / 1000 + "&DuiJia_Last_X="
                + last[0] + "&DuiJia_Last_Y=" + last[1] + "&myTurn=" + seat + "&arrMapShow=" + map;
    }
}
