/*
 * Binds the four-seat card tests to the CardTable session of game id 10, reading its hand, card
 * counts, tricks, confirm flag and cursor paging. It turns card indexes into screen taps.
 */
package game.cardgame;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;

import cardgame.BaseCanvas;
import game.cards.FourSeats;
import support.Phone;

/** 跑得快 (GameFactory id 10, CardTable with Card and Combination). */
public class CardTableTest extends FourSeats {
    @BeforeClass
    public static void startPhone() throws Exception {
        open(10, "跑得快");
    }

    static CardTable t() {
        return (CardTable) s();
    }

    protected List<String> hand() {
        List<String> l = new ArrayList<String>();
        for (Object c : new ArrayList<Object>(t().hand)) {
            l.add(((Card) c).getCode());
        }
        return l;
    }

    protected int[] counts() {
        return t().cardsInHand;
    }

    protected int tricks() {
        return t().tricks.size();
    }

    protected boolean confirming() {
        return t().showConfirm;
    }

    protected boolean selected(int card) {
        return ((Card) t().hand.elementAt(card)).marked;
    }

    protected int cursor() {
        // Absolute index = page × per row + cursor. For example, page 1 with 7 cards per row and
        // cursor 2 gives 9.
        return t().pageIndex * t().cardsPerRow + t().cursorIndex;
    }

    protected int perRow() {
        return t().cardsPerRow;
    }

    protected void tapCard(int i) {
        CardTable t = t();
        // Rows are counted up from the bottom. For card i, rowCount − i/cardsPerRow − 1 rows lie
        // below its own, so its top edge sits that many row steps plus one card height above the
        // screen bottom.
        int y = BaseCanvas.screenHeight - t.rowStep * (t.rowCount() - i / t.cardsPerRow - 1) - t.cardHeight;
        // The column times the spacing gives x. y moves up by menuHeight + 2 when the menu button
        // is shown, and the +1 on each axis lands inside the card's edge.
        Phone.tap(i % t.cardsPerRow * t.cardSpacing + 1, y - (t.hasMenuButton ? t.menuHeight + 2 : 0) + 1);
    }
}
