/*
 * Part of the plain server stand-in (see StandInServer): Chinese chess (ids 3 and 23) at a full table.
 * The default start fits: each seat plays its own side and seat 0 (zhuang=0) moves first. A move
 * 301&x0=&y0=&x1=&y1=[&jj=1] goes to the other seat with the mover's idx. A move with jg (1: the mover
 * took the general and wins, 2: the generals face each other and the mover loses) ends the game and
 * goes to both seats with the totals ts<i>.
 */
package standin;

import standin.StandInServer.Msg;
import standin.StandInServer.Table;

class XiangqiGame extends Game {
    @Override
    void move(Table t, int seat, Msg m) {
        String msg = m.text + "&idx=" + seat;
        int jg = m.getInt("jg");
        if (jg == 0) {
            t.sendOthers(seat, msg);
            return;
        }
        int[] changes = new int[2];
        changes[seat] = jg == 1 ? 1 : -1;
        changes[1 - seat] = -changes[seat];
        t.sendAll(msg + t.finish(changes));
    }
}
