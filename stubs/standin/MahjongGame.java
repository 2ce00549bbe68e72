/*
 * Part of the plain server stand-in (see StandInServer): mahjong (ids 4-7) at a full table.
 * It shuffles the 136 tiles (tile key: kind digit + rank), deals 13 to each seat and 14 to the
 * dealer, hands out each draw, relays discards and claims (the first claim on a discard takes
 * it), and ends the round on a win (519) or an exhausted wall (521). The dealer moves on a seat
 * each round at the table, whose number is curstageno. The system property
 * standin.mahjong.wall, if set, gives the whole wall in dealing order instead of a shuffle
 * (';'-separated keys): seat by seat 13 tiles, the dealer's 14th, then the draws.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StandInServer.Msg;
import standin.StandInServer.Table;

class MahjongGame extends Game {
    /**
     * Draws after the deal: what is left of the wall at four seats. The client counts these down
     * to its last-tile patterns at two seats too, so the round ends after them there as well.
     */
    static final int DRAWS = 83;

    static final class Round {
        int stage, dealer, turn, drawn;
        List<String> wall;
        /** Seats still to answer a discard (or an added kong) with a claim or a pass (514). */
        final Set<Integer> waiting = new HashSet<Integer>();
        /** The tile of an added kong whose rob window is open, else null. */
        String addedKong;
    }

    String[] start(Table t) {
        int n = t.users.length;
        Round r = new Round();
        r.stage = t.state == null ? 1 : ((Round) t.state).stage + 1;
        r.dealer = (r.stage - 1) % n;
        t.state = r;
        String preset = System.getProperty("standin.mahjong.wall");
        if (preset != null) {
            r.wall = new ArrayList<String>(Arrays.asList(preset.split(";")));
        } else {
            r.wall = new ArrayList<String>();
            for (int kind = 0; kind < 5; kind++) {
                for (int rank = 0; rank < (kind < 3 ? 9 : kind == 3 ? 4 : 3); rank++) {
                    for (int copy = 0; copy < 4; copy++) {
                        r.wall.add("" + kind + rank);
                    }
                }
            }
            Collections.shuffle(r.wall);
        }
        StringBuilder[] hands = new StringBuilder[n];
        for (int i = 0; i < n; i++) {
            hands[i] = new StringBuilder();
            for (int k = 0; k < 13; k++) {
                hands[i].append(r.wall.remove(0)).append(';');
            }
        }
        hands[r.dealer].append(r.wall.remove(0)).append(';');
        r.turn = r.dealer;
        String[] s = new String[n];
        for (int i = 0; i < n; i++) {
            s[i] = "&zhuang=" + r.dealer + "&curstageno=" + r.stage + "&card=" + hands[i];
        }
        return s;
    }

    void move(Table t, int seat, Msg m) {
        Round r = (Round) t.state;
        switch (m.code) {
        case 513: // a discard: the others answer it
            r.turn = seat;
            r.addedKong = null;
            waitForOthers(t, r, seat);
            t.sendOthers(seat, m.text + "&idx=" + seat);
            break;
        case 514: // a pass: when every seat has passed, the next seat draws (or the added kong stands)
            if (r.waiting.remove(seat) && r.waiting.isEmpty()) {
                if (r.addedKong != null) {
                    draw(t, r, r.turn, "517&typeid=1&card=" + r.addedKong);
                } else {
                    draw(t, r, (r.turn + 1) % t.users.length, "514");
                }
            }
            break;
        case 515: // pong and chow: the claimer discards next
        case 516:
            r.waiting.clear();
            t.sendAll(m.text + "&idx=" + seat);
            break;
        case 517: // own kong; an added kong first goes to the others (520), who may rob it
            if ("1".equals(m.get("typeid"))) {
                r.turn = seat;
                r.addedKong = m.get("card");
                waitForOthers(t, r, seat);
                t.sendOthers(seat, "520&card=" + r.addedKong + "&idx=" + seat);
            } else {
                draw(t, r, seat, m.text);
            }
            break;
        case 518: // kong on a discard
            r.waiting.clear();
            draw(t, r, seat, m.text);
            break;
        case 519: // a win: one point a pattern, from the discarder or from every other seat
            int fans = m.getInt("fanidcount");
            int from = m.getInt("paosite");
            StringBuilder lines = new StringBuilder();
            for (int i = 0; i < fans; i++) {
                lines.append("番种").append(m.get("fanidlist" + i)).append(';');
            }
            int[] changes = new int[t.users.length];
            for (int i = 0; i < changes.length; i++) {
                if (i != seat && (from < 0 || from == i)) {
                    changes[i] -= fans;
                    changes[seat] += fans;
                }
            }
            t.sendAll("519&idx=" + seat + "&cardcount=" + m.get("cardcount") + "&hucards=" + m.get("hucards")
                    + "&totalfan=" + fans + "&okfancount=" + fans + "&fanstr=" + lines + t.finish(changes));
            break;
        }
    }

    void waitForOthers(Table t, Round r, int seat) {
        r.waiting.clear();
        for (int i = 0; i < t.users.length; i++) {
            if (i != seat) {
                r.waiting.add(i);
            }
        }
    }

    /** Seat draws a tile: msg + idx to every seat, with the tile as new for that seat only. */
    void draw(Table t, Round r, int seat, String msg) {
        if (r.drawn == DRAWS || r.wall.isEmpty()) {
            t.sendAll("521" + t.finish(new int[t.users.length]));
            return;
        }
        String tile = r.wall.remove(0);
        r.drawn++;
        r.turn = seat;
        for (int i = 0; i < t.users.length; i++) {
            t.send(i, msg + "&idx=" + seat + (i == seat ? "&new=" + tile : ""));
        }
    }
}
