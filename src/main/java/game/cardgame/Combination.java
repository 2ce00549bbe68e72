/*
 * Holds a set of cards, sorts them by rank, and gives them a numeric type code plus a deciding
 * last card, which compareTo uses to rank one set against another. classify drives the shape
 * checks. Several checks also write the shared lastCard field or replace this.cards, so the order
 * in which classify calls them decides the final values. The wrap-around checks fold high ranks
 * down by changing the rank field on the Card objects themselves, then restore them.
 */
package game.cardgame;

import java.util.Vector;

public final class Combination {
    /**
     * With fromText true the elements are card code strings. Otherwise they must already be Card
     * objects, and the same objects are stored.
     */
    public Combination(Vector items, boolean fromText) {
        cards = new Vector();
        for (int i = 0; i < items.size(); i++) {
            Object t = items.elementAt(i);
            if (fromText) {
                String s = (String) t;
                Card card = new Card(s);
                cards.addElement(card);
            } else {
                cards.addElement(t);
            }
        }
        classify();
    }

    /**
     * Codes set here are 100 for no cards, 0 for one card, 1 for two of a rank, 2 for three, and
     * 200 for four. Consecutive pairs give 4, five or more consecutive ranks give 3, the five-card
     * pair-and-triple or four-plus-one shapes give 6, consecutive triples give 7, and no match
     * gives -1. lastCard is set before the checks run, and a check that returns false can still
     * move it.
     */
    public final void classify() {
        sortCards(cards);
        int size = cards.size();
        if (getSize() > 0) lastCard = (Card) cards.lastElement(); else lastCard = null;
        type = -1;
        if (size < 3) {
            switch(size) {
            case 1:
                type = 0;
                break;

            case 2:
                if (isPairAt(cards, 0)) type = 1;
                break;

            case 0:
                type = 100;
                break;
            }
            return;
        }
        if (size == 3) {
            if (isTripleAt(cards, 0)) type = 2;
            return;
        }
        if (size == 4) {
            if (isQuadAt(cards, 0)) type = 200;
            else
            if (isPairStraight(cards)) type = 4;
            return;
        }
        if (size == 5) {
            if (isStraightWithWrap(cards)) type = 3;
            else
            if (isFullHouse(cards)) type = 6;
            return;
        }
        if (isStraightWithWrap(cards)) {
            type = 3;
            return;
        }
        if (isPairStraight(cards)) {
            type = 4;
            return;
        }
        if (isTripleStraight(cards)) type = 7;
    }

    public final Card getLastCard() {
        return lastCard;
    }

    public final boolean hasDiamondThree() {
        for (int i = 0; i < cards.size(); i++) {
            Card card = (Card) cards.elementAt(i);
            if (card.suit == 3 && card.rank == 3) return true;
        }

        return false;
    }

    public final boolean isQuadAt(Vector cards, int start) {
        if (cards == null || cards.size() < start + 4) return false;
        Card c1 = (Card) cards.elementAt(0 + start);
        Card c2 = (Card) cards.elementAt(1 + start);
        Card c3 = (Card) cards.elementAt(2 + start);
        Card c4 = (Card) cards.elementAt(3 + start);
        if (c1.rank == c2.rank && c1.rank == c3.rank && c1.rank == c4.rank) {
            lastCard = c4;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Succeeds when the sorted cards are consecutive, either as they are or with ranks above 13
     * replaced by rank mod 13. Example: ranks 3,4,5,14,15 fail, fold to 3,4,5,1,2, sort to 1..5
     * and pass. Ranks below 3 are then raised by 13, so this.cards becomes 14,15,3,4,5 and the
     * rank-5 card is lastCard.
     */
    public final boolean isStraightWithWrap(Vector cards) {
        if (cards == null || cards.size() < 5) return false;
        if (isConsecutive(cards)) {
            lastCard = (Card) cards.lastElement();
            return true;
        }
        // Retry with ranks above 13 folded down to low values, then restore the high ranks.
        Vector temp = new Vector();
        int i;
        boolean found;
        // temp holds the same Card objects, so the fold changes the ranks seen through cards as
        // well, until the restore loop below undoes it.
        for (i = 0; i < cards.size(); i++) {
            temp.addElement(cards.elementAt(i));
            ((Card) temp.elementAt(i)).rank = ((Card) temp.elementAt(i)).rank <= 13 ? ((Card) temp.elementAt(i)).rank : ((Card) temp.elementAt(i)).rank % 13;
        }

        sortCards(temp);
        found = isConsecutive(temp);
        if (found) lastCard = (Card) temp.lastElement();
        for (i = 0; i < temp.size(); i++) if (((Card) temp.elementAt(i)).rank < 3) {
            Card c = (Card) temp.elementAt(i);
            c.rank = c.rank + 13;
        }

        if (found) this.cards = temp;
        return found;
    }

    /**
     * Needs an even count of at least four, with each adjacent two-card group of one rank and
     * group ranks rising by one, either directly or after the same fold and restore. Example:
     * 3,3,4,4 passes with the second 4 as lastCard.
     */
    public final boolean isPairStraight(Vector cards) {
        if (cards == null || cards.size() < 4 || cards.size() % 2 != 0) return false;
        boolean found = false;
        for (int i = 0; i < cards.size(); i += 2) if (!isPairAt(cards, i)) return false;

        if (isPairRun(cards)) {
            lastCard = (Card) cards.lastElement();
            return true;
        }
        Vector temp = new Vector();
        for (int i = 0; i < cards.size(); i++) {
            temp.addElement(cards.elementAt(i));
            ((Card) temp.elementAt(i)).rank = ((Card) temp.elementAt(i)).rank <= 13 ? ((Card) temp.elementAt(i)).rank : ((Card) temp.elementAt(i)).rank % 13;
        }

        sortCards(temp);
        found = isPairRun(temp);
        if (found) lastCard = (Card) temp.lastElement();
        for (int i = 0; i < temp.size(); i++) if (((Card) temp.elementAt(i)).rank < 3) {
            Card c = (Card) temp.elementAt(i);
            c.rank = c.rank + 13;
        }

        if (found) this.cards = temp;
        return found;
    }

    /**
     * Works like isPairStraight with groups of three and at least six cards. Each group that
     * passes isTripleAt moves lastCard, even if the run test then fails.
     */
    public final boolean isTripleStraight(Vector cards) {
        if (cards == null || cards.size() < 6 || cards.size() % 3 != 0) return false;
        boolean found = false;
        for (int i = 0; i < cards.size(); i += 3) if (!isTripleAt(cards, i)) return false;

        if (isTripleRun(cards)) {
            lastCard = (Card) cards.lastElement();
            return true;
        }
        Vector temp = new Vector();
        for (int i = 0; i < cards.size(); i++) {
            temp.addElement(cards.elementAt(i));
            ((Card) temp.elementAt(i)).rank = ((Card) temp.elementAt(i)).rank <= 13 ? ((Card) temp.elementAt(i)).rank : ((Card) temp.elementAt(i)).rank % 13;
        }

        sortCards(temp);
        found = isTripleRun(temp);
        if (found) lastCard = (Card) temp.lastElement();
        for (int i = 0; i < temp.size(); i++) if (((Card) temp.elementAt(i)).rank < 3) {
            Card c = (Card) temp.elementAt(i);
            c.rank = c.rank + 13;
        }

        if (found) this.cards = temp;
        return found;
    }

    public final boolean isPairAt(Vector cards, int start) {
        if (cards == null || cards.size() < start + 2) return false;
        Card c1 = (Card) cards.elementAt(0 + start);
        Card c2 = (Card) cards.elementAt(1 + start);
        if (c1.rank == c2.rank) return true; else return false;
    }

    public final boolean hasType() {
        if (type >= 0) return true; else return false;
    }

    private boolean isConsecutive(Vector cards) {
        if (cards.size() < 2) return false;
        for (int i = 0; i < cards.size() - 1; i++) {
            Card crd = (Card) cards.elementAt(i);
            Card next = (Card) cards.elementAt(i + 1);
            if (next.rank != crd.rank + 1) return false;
        }

        return true;
    }

    /**
     * Compares the first card of each pair with the first card of the next pair, so the pairs must
     * already have been checked.
     */
    private boolean isPairRun(Vector cards) {
        for (int i = 0; i < cards.size() - 2; i += 2) {
            Card crd = (Card) cards.elementAt(i);
            Card next = (Card) cards.elementAt(i + 2);
            if (next.rank != crd.rank + 1) return false;
        }

        return true;
    }

    private boolean isTripleRun(Vector cards) {
        for (int i = 0; i < cards.size() - 3; i += 3) {
            Card crd = (Card) cards.elementAt(i);
            Card next = (Card) cards.elementAt(i + 3);
            if (next.rank != crd.rank + 1) return false;
        }

        return true;
    }

    public final boolean isTripleAt(Vector cards, int start) {
        if (cards == null || cards.size() < start + 3) return false;
        Card c1 = (Card) cards.elementAt(0 + start);
        Card c2 = (Card) cards.elementAt(1 + start);
        Card c3 = (Card) cards.elementAt(2 + start);
        if (c1.rank == c2.rank && c1.rank == c3.rank) {
            lastCard = c3;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns 0 whenever the sets cannot be ranked: a null or untyped side, different sizes, or
     * different types unless one is type 200, which beats any other type. Otherwise the result is
     * the rank difference of the last cards, so straights ending at 9 and 7 give 2.
     */
    public final int compareTo(Combination c) {
        if (c == null || c.type < 0 || type < 0) return 0;
        if (!hasType() || !c.hasType()) return 0;
        if (type != c.type) {
            if (type == 200) return 1;
            if (c.type == 200) return -1; else return 0;
        }
        if (getSize() != c.getSize()) return 0;
        return getLastCard().compareRank(c.getLastCard());
    }

    /**
     * Accepts a pair then a triple, a triple then a pair, or four of a rank at either end, and
     * relies on the cards already being sorted by rank.
     */
    public final boolean isFullHouse(Vector cards) {
        if (cards == null || cards.size() != 5) return false; else return isPairAt(cards, 0) && isTripleAt(cards, 2) || isTripleAt(cards, 0) && isPairAt(cards, 3) || isQuadAt(cards, 0) || isQuadAt(cards, 1);
    }

    /**
     * Sorted by classify, and replaced by a new vector when a wrap-around check succeeds.
     */
    Vector cards;
    protected Card lastCard;
    protected int type;

    public final int getSize() {
        return cards.size();
    }

    /**
     * Selection sort in place by rank only, ascending. Cards of equal rank can end up in any suit
     * order, because the swaps are not stable.
     */
    final void sortCards(Vector cards) {
        for (int i = 0; i < cards.size() - 1; i++) {
            int min = i;
            for (int j = i + 1; j < cards.size(); j++) {
                Card minimum = (Card) cards.elementAt(min);
                Card next = (Card) cards.elementAt(j);
                if (minimum.compareRank(next) > 0) min = j;
            }

            if (min != i) {
                Card temp = (Card) cards.elementAt(i);
                cards.setElementAt(cards.elementAt(min), i);
                cards.setElementAt(temp, min);
            }
        }

    }
}
