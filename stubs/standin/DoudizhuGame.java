/*
 * Part of the plain server stand-in (see StandInServer): doudizhu (id 8) at a full table.
 * It deals a shuffled deck of 54 cards, 17 to each seat and 3 bottom cards, in the codes of
 * DoudizhuCard (suit digit and rank 3..15, "40"/"41" the jokers). Bids go round from the first
 * bidder: JiaoFenValueIdx 0..2 bids 1..3 points, 3 passes; the bidding ends after three bids or
 * a bid of 3 points, and the highest bidder becomes the landlord. Plays are relayed as they are;
 * the client that empties its hand sends isStageEnd, which ends the game.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import standin.StandInServer.Msg;
import standin.StandInServer.Table;

class DoudizhuGame extends Game {
    static final Random RANDOM = new Random();

    /** One deal: the bottom cards, the bidding and the bombs played. */
    static final class Deal {
        String bottom;
        int bids, bid = -1, landlord = -1, bombs;
    }

    @Override
    String[] start(Table t) {
        List<String> deck = new ArrayList<String>();
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 3; rank <= 15; rank++) {
                deck.add("" + suit + rank);
            }
        }
        deck.add("40");
        deck.add("41");
        Collections.shuffle(deck, RANDOM);
        Deal d = new Deal();
        d.bottom = join(deck.subList(51, 54));
        t.state = d;
        int first = RANDOM.nextInt(3);
        String[] s = new String[3];
        for (int i = 0; i < 3; i++) {
            s[i] = "&JiaoFenPlayerIdx=" + first + "&PaiList=" + join(deck.subList(i * 17, i * 17 + 17));
        }
        return s;
    }

    @Override
    void move(Table t, int seat, Msg m) {
        Deal d = (Deal) t.state;
        String out = m.text + "&idx=" + seat;
        if (m.code == 615) {
            int v = m.getInt("JiaoFenValueIdx");
            d.bids++;
            if (v < 3 && v > d.bid) {
                d.bid = v;
                d.landlord = seat;
            }
            if (d.bids < 3 && d.bid < 2) {
                t.sendAll(out + "&FinnishJiaoFen=0");
                return;
            }
            t.sendAll(out + "&FinnishJiaoFen=1&ZhuangJia_Idx=" + d.landlord
                    + (d.landlord >= 0 ? "&DiPaiList=" + d.bottom : ""));
            if (d.landlord < 0) {
                // nobody bid: deal again
                t.start();
            }
            return;
        }
        if ("1".equals(m.get("isBombHuoJian"))) {
            d.bombs++;
        }
        if ("1".equals(m.get("isStageEnd"))) {
            // the bid's points, doubled for each bomb or rocket; the landlord wins or pays twice
            int points = (d.bid + 1) << d.bombs;
            int sign = seat == d.landlord ? 1 : -1;
            int[] changes = new int[3];
            for (int i = 0; i < 3; i++) {
                changes[i] = i == d.landlord ? 2 * sign * points : -sign * points;
            }
            out += t.finish(changes);
        }
        t.sendAll(out);
    }
}
