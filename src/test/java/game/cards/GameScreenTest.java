/*
 * Adapts the shared four-seat 锄大地 checks to GameScreen. Each accessor reads the live screen's
 * fields on every call, giving the hand as card texts, the per-seat counts, the trick count, the
 * confirmation flag and the cursor. tapCard turns a card index into a screen point.
 */
package game.cards;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;

import cardgame.BaseCanvas;
import support.Phone;

/** 锄大地 (GameFactory id 9, GameScreen with PokerCard, HandRules and Trick). */
public class GameScreenTest extends FourSeats {
    @BeforeClass
    public static void startPhone() throws Exception {
        open(9, "锄大地");
    }

    static GameScreen g() {
        return (GameScreen) s();
    }

    protected List<String> hand() {
        List<String> l = new ArrayList<String>();
        for (Object c : new ArrayList<Object>(g().myCards)) {
            l.add(((PokerCard) c).getText());
        }
        return l;
    }

    protected int[] counts() {
        return g().cardCounts;
    }

    protected int tricks() {
        return g().playedTricks.size();
    }

    protected boolean confirming() {
        return g().confirmShown;
    }

    protected boolean selected(int card) {
        return ((PokerCard) g().myCards.elementAt(card)).selected;
    }

    protected int cursor() {
        // The cursor index is page × cardsPerRow + cursorInPage, so with 8 cards per row, page 1
        // column 3 is card 11.
        return g().page * g().cardsPerRow + g().cursorInPage;
    }

    protected int perRow() {
        return g().cardsPerRow;
    }

    protected void tapCard(int i) {
        GameScreen g = g();
        int y = BaseCanvas.screenHeight - g.rowHeight * (g.getPageCount() - i / g.cardsPerRow - 1) - g.cardHeight;
        Phone.tap(i % g.cardsPerRow * g.cardSpacing + 1, y - (g.hasMenuButton ? g.menuHeight + 2 : 0) + 1);
    }
}
