/*
 * Part of the plain server stand-in (see StandInServer): the four-seat card games (ids 9 and 10) at a full table.
 * Cards are coded as the suit digit (0-3, 3 is diamonds) followed by the rank (3-13, 14 A, 15 2); every card
 * in a list is followed by ';'. The holder of the 3 of diamonds ("33") leads. Each 616 play goes back to the
 * whole table with idx; the stand-in ends a track after three passes in a row and the stage when a hand is empty.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServer.Msg;
import standin.StandInServer.Table;

class CardsGame extends Game {
    static final int DELAY = 30;

    /** What the restore needs, kept in Table.state. */
    static final class State {
        final List<List<String>> hands = new ArrayList<List<String>>();
        /** The plays of the current track, each as its cards joined with ';' ("" for a pass). */
        final List<String> plays = new ArrayList<String>();
        int zhuang, lead, turn, lastPlayer, passes;
        long turnStart = System.currentTimeMillis();
    }

    String[] start(Table t) {
        List<String> deck = new ArrayList<String>();
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 3; rank <= 15; rank++) {
                deck.add("" + suit + rank);
            }
        }
        Collections.shuffle(deck);
        State st = new State();
        t.state = st;
        for (int i = 0; i < 4; i++) {
            st.hands.add(new ArrayList<String>(deck.subList(i * 13, i * 13 + 13)));
            if (st.hands.get(i).contains("33")) {
                st.zhuang = st.lead = st.turn = st.lastPlayer = i;
            }
        }
        String[] s = new String[4];
        for (int i = 0; i < 4; i++) {
            s[i] = "&ChuPaiMaxDelay=" + DELAY + "&PaiList=" + join(st.hands.get(i)) + "&zhuang=" + st.zhuang
                    + "&isFirstStage=1";
        }
        return s;
    }

    void move(Table t, int seat, Msg m) {
        if (m.code != 616) {
            super.move(t, seat, m);
            return;
        }
        State st = (State) t.state;
        String cards = m.get("cards");
        List<String> hand = st.hands.get(seat);
        for (String c : cards.split(";")) {
            hand.remove(c);
        }
        st.plays.add(cards);
        st.turnStart = System.currentTimeMillis();
        String out = m.text + "&idx=" + seat;
        if (cards.length() > 0) {
            st.lastPlayer = seat;
            st.passes = 0;
        } else {
            st.passes++;
        }
        if (hand.isEmpty()) {
            // the winner gets the cards left in the other hands, each other seat loses its own
            int[] changes = new int[4];
            for (int i = 0; i < 4; i++) {
                changes[i] -= st.hands.get(i).size();
                changes[seat] += st.hands.get(i).size();
            }
            out += "&isStageEnd=1" + t.finish(changes);
        } else if (st.passes == 3) {
            st.lead = st.turn = st.lastPlayer;
            st.passes = 0;
            st.plays.clear();
            out += "&isTrackEnd=1&firstsite=" + st.lastPlayer;
        } else {
            st.turn = (seat + 1) % 4;
        }
        t.sendAll(out);
    }

    /** Hand, track and turn; the plays are each followed by ',', as the client's split drops one empty end. */
    String restore(Table t, int seat) {
        State st = (State) t.state;
        StringBuilder b = new StringBuilder("25&FirstSite=" + st.lead + "&ZhuangJia_Idx=" + st.zhuang
                + "&CurClientState=102&CurwhosTurn=" + st.turn + "&isFirstStage=1&CurwhosTurnUseTime="
                + (System.currentTimeMillis() - st.turnStart) / 1000 + "&myTurn=" + seat + "&myCardsCount="
                + st.hands.get(seat).size() + "&myCards=" + join(st.hands.get(seat)) + "&currTricksCount="
                + st.plays.size() + "&currTricks=");
        for (String p : st.plays) {
            b.append(p).append(',');
        }
        for (int i = 0; i < 4; i++) {
            b.append("&CardsCountInHand").append(i).append('=').append(st.hands.get(i).size());
        }
        return b.toString();
    }
}
