/*
 * Classifies a list of DoudizhuCard objects into a numeric kind and compares two classified hands.
 * The constructor fills cards, either from parsed strings or as given, and then calls classify.
 * classify sorts the list ascending in place and tries the shape checks for that card count in a
 * fixed order; the first match sets kind, and -1 means none matched. Several checks also overwrite
 * topCard as a side effect, so the card that compareTo uses depends on which checks ran. compareTo
 * only ranks hands whose kind is 0 or more.
 */
package game.ddz1;

import java.util.Vector;

import game.doudizhu.DoudizhuCard;

public final class Hand {

    /**
     * Card used for ordering within one kind. classify sets it to the last card after sorting;
     * isQuad, isTriple and the straight checks overwrite it whenever they succeed.
     */
    protected DoudizhuCard topCard;
    /**
     * Raw Vector of DoudizhuCard; classify reorders it in place.
     */
    Vector cards = new Vector();
    /**
     * -1 when classify matched nothing, otherwise the code it chose; isValid and compareTo test
     * it.
     */
    protected int kind;



    public final void classify() {
        sortCards(cards);
        int n = cards.size();
        // Vector.lastElement throws on an empty Vector, hence the count guard.
        topCard = (count() > 0 ? (DoudizhuCard) cards.lastElement() : null);
        kind = -1;
        // An empty hand also falls into the final else below, but every check there fails on zero
        // cards, so kind stays 100.
        if (n==0)
            kind = 100;
        if (n==1)
            kind= 0;
        else if (n==2) {
            if (isRocket())
                kind = 400;
            else if (isPair(cards, 0))
                kind = 1;
        }
        else if (n==3) {
            if (isTriple(cards, 0))
                kind = 2;
        }
        else if (n==4) {
            // Four equal ranks would also pass isTriple at offset 0, so testing the quad first is
            // what yields 200 instead of 3.
            if (isQuad(cards, 0))
                kind = 200;
            else if (isTripleWithSingle())
                kind = 3;
        }
        else if (n==5) {
            if (isStraight())
                kind = 5;
            else if (isTripleWithPair())
                kind = 4;
        }
        else {
            // The checks run in this order and the first match wins. E.g. ranks 3 3 3 4 4 4 5 6
            // fail every earlier check and reach isPlane, which collects the triples 333 and 444
            // and leaves two singles, giving kind 8.
            if (isStraight())
                kind = 5;
            else if (isPairStraight())
                kind = 6;
            else if (isTripleStraight(cards))
                kind = 7;
            else if (isFourWithSingles())
                kind = 9;
            else if (isFourWithTwoPairs())
                kind = 10;
            else if (isPlane())
                kind = 8;
        }
    }

    public final DoudizhuCard getTopCard() {
        return topCard;
    }

    /**
     * Returns 0 when either side is null or unclassified, when kinds differ and neither is 400 or
     * 200, and when kinds match but card counts differ or both are empty. Kind 400 beats every
     * other kind, and 200 beats any kind below 200. Otherwise equal kinds compare their top cards.
     */
    public final int compareTo(Hand hand) {
        if (hand ==null || hand.kind < 0 || this.kind < 0)
            return 0;
        if (isValid() &&hand.isValid()) {
            // With different kinds, only 400 or 200 can win. E.g. a 200 hand against kind 5
            // returns 1, while kind 5 against kind 1 returns 0.
            if (this.kind -hand.kind !=0) {
                if (this.kind ==400)
                    return 1;
                if (hand.kind ==400)
                    return -1;
                if (this.kind ==200 &&hand.kind <200)
                    return 1;
                else if (hand.kind ==200 &&this.kind <200)
                    return-1;
                else
                    return 0;
            }
            // Equal kinds of different sizes, such as a 5-card and a 6-card straight, are not
            // comparable.
            if (this.count() !=hand.count() || this.count() == 0)
                return 0;
            // The sign comes from DoudizhuCard.compareTo applied to the two top cards.
            return this.getTopCard().compareTo(hand.getTopCard());
        }
        return 0;
    }

    /**
     * Tests the four cards starting at index for one shared rank and returns false when fewer than
     * index+4 cards exist. On success it leaves topCard on the fourth of them.
     */
    public final boolean isQuad(Vector cardlist, int index) {
        if (cardlist ==null ||cardlist.size()<index+4)
            return false;
        DoudizhuCard card1=(DoudizhuCard)cardlist.elementAt(0+index), card2=(DoudizhuCard)cardlist.elementAt(1+index)
        , card3 = (DoudizhuCard)cardlist.elementAt(2+index), card4=(DoudizhuCard)cardlist.elementAt(3+index);
        if (card1.rank !=card2.rank ||card1.rank !=card3.rank ||card1.rank !=card4.rank)
            return false;
        topCard=card4;
        return true;
    }

    /**
     * In a sorted list the quad can only sit at offset 4, 2 or 0, with the two pairs filling the
     * rest, so these three layouts are tried in turn. isQuad comes last in each test, so it moves
     * topCard only after both pairs matched.
     */
    final boolean isFourWithTwoPairs() {
        if (cards ==null ||cards.size()!=8)
            return false;
        if (isPair(cards, 0) &&isPair(cards, 2) &&isQuad(cards, 4))
            return true;
        if (isPair(cards, 0) &&isPair(cards, 6) &&isQuad(cards, 2))
            return true;
        if (isPair(cards, 4) &&isPair(cards, 6) &&isQuad(cards, 0))
            return true;
        return false;
    }

    /**
     * In six sorted cards the quad can start at offset 0, 1 or 2. The first offset that matches
     * leaves topCard on its fourth card.
     */
    final boolean isFourWithSingles() {
        if (cards ==null ||cards.size()!=6)
            return false;
        if (!(isQuad(cards, 0) ||isQuad(cards, 1) ||isQuad(cards, 2)))
            return false;
        return true;
    }

    /**
     * Only a two-card list can pass; classify calls this before isPair.
     */
    final boolean isRocket() {
        if (cards.size()!=2)
            return false;
        if (!(((DoudizhuCard)cards.elementAt(0)).joker && ((DoudizhuCard)cards.elementAt(0)).joker))
            return false;
        return true;
    }

    /**
     * Needs five or more cards, each rank exactly one above the previous, with no rank-15 card and
     * no joker. E.g. ranks 3 4 5 6 7 pass, while 3 4 5 6 8 fails at the last step.
     */
    final boolean isStraight() {
        if (cards ==null ||cards.size()<5)
            return false;
        for (int i = 0;
            i<cards.size() -1;
            i++) {
            DoudizhuCard next = (DoudizhuCard)cards.elementAt(i);
            DoudizhuCard card2 = (DoudizhuCard)cards.elementAt(i+1);
            if (next.rank ==15 ||card2.rank ==15)
                return false;
            if (next.joker ||card2.joker)
                return false;
            if (card2.rank !=next.rank+1)
                return false;
        }
        topCard = (DoudizhuCard)cards.lastElement();
        return true;
    }

    /**
     * Needs at least six cards that form pairs, each pair one rank above the one before; e.g. 3 3
     * 4 4 5 5 passes. The first loop checks pairing at even offsets, and the second compares the
     * first cards of neighbouring pairs.
     */
    final boolean isPairStraight() {
        if (cards ==null ||cards.size()<6 ||cards.size()%2!=0)
            return false;
        for (int i = 0;
            i<cards.size();
            i+=2)
            if (!isPair(cards, i))
                return false;
        for (int i = 0;
            i<cards.size() -2;
            i+=2) {
            DoudizhuCard next = (DoudizhuCard)cards.elementAt(i);
            DoudizhuCard card2 = (DoudizhuCard)cards.elementAt(i+2);
            if (next.rank ==15 ||card2.rank ==15)
                return false;
            if (next.joker ||card2.joker)
                return false;
            if (card2.rank !=next.rank+1)
                return false;
        }
        topCard= (DoudizhuCard)cards.lastElement();
        return true;
    }

    /**
     * Takes its list as a parameter so isPlane can run it on the collected triples. The rule
     * matches isPairStraight in groups of three, so 3 3 3 4 4 4 passes; each isTriple call moves
     * topCard, and success leaves it on the last card.
     */
    final boolean isTripleStraight(Vector vector) {
        if (vector ==null ||vector.size()<6 ||vector.size()%3!=0)
            return false;
        for (int i = 0;
            i<vector.size();
            i+=3)
            if (!isTriple(vector, i))
                return false;
        for (int i = 0;
            i<vector.size() -3;
            i+=3) {
            DoudizhuCard next = (DoudizhuCard)vector.elementAt(i);
            DoudizhuCard card2 = (DoudizhuCard)vector.elementAt(i+3);
            if (next.rank ==15 ||card2.rank ==15)
                return false;
            if (next.joker ||card2.joker)
                return false;
            if (card2.rank !=next.rank+1)
                return false;
        }
        topCard = (DoudizhuCard)vector.lastElement();
        return true;
    }

    final boolean isPlane() {
        // Works on a copy, so removing the triples leaves cards untouched.
        Vector v = new Vector();
        for (int i = 0;
            i<cards.size();
            i++)
            v.addElement(cards.elementAt(i));
        Vector v1 = new Vector();
        // Scans left to right for triples; after a hit, i+=2 plus the loop's i++ resumes just past
        // that triple.
        for (int i = 0;
            i<v.size() -2;
            i++)
            if (isTriple(v, i)) {
                v1.addElement(v.elementAt(i));
                v1.addElement(v.elementAt(i+1));
                v1.addElement(v.elementAt(i+2));
                i+=2;
            }
        // What remains in v are the attached cards.
        for (int i = 0;
            i<v1.size();
            i++)
            v.removeElement(v1.elementAt(i));
        if (!isTripleStraight(v1))
            return false;
        int n = v1.size()/3;
        // With n triples, the attachments must be either n pairs or n single cards. E.g. two
        // triples need either four cards forming two pairs or exactly two cards.
        if (v.size()==2*n) {
            for (int i = 0;
                i<v.size();
                i+=2)
                if (!isPair(v, i))
                    return false;
            return true;
        }
        if (v.size()==n)
            return true;
        return false;
    }

    /**
     * Tests whether index and index+1 share a rank; unlike isTriple and isQuad, it leaves topCard
     * alone.
     */
    final boolean isPair(Vector vector, int index) {
        if (vector ==null ||vector.size()<index+2)
            return false;
        DoudizhuCard card1=(DoudizhuCard)vector.elementAt(0+index), card2=(DoudizhuCard)vector.elementAt(1+index);
        if (card1.rank !=card2.rank)
            return false;
        return true;
    }

    public final boolean isValid() {
        if (kind >=0)
            return true;
        return false;
    }

    final boolean isTriple(Vector vector, int index) {
        if (vector ==null ||vector.size()<index+3)
            return false;
        DoudizhuCard card1=(DoudizhuCard)vector.elementAt(0+index), card2=(DoudizhuCard)vector.elementAt(1+index)
        , card3 = (DoudizhuCard)vector.elementAt(2+index);
        if (card1.rank !=card2.rank ||card1.rank !=card3.rank)
            return false;
        topCard=card3;
        return true;
    }

    public final boolean isTripleWithPair() {
        if (cards ==null ||cards.size()!=5)
            return false;
        if (isPair(cards, 0) &&isTriple(cards, 2))
            return true;
        if (isTriple(cards, 0) &&isPair(cards, 3))
            return true;
        return false;
    }

    final boolean isTripleWithSingle() {
        if (cards ==null ||cards.size()!=4)
            return false;
        if (!(isTriple(cards, 0) ||isTriple(cards, 1)))
            return false;
        return true;
    }

    public final int count() {
        return cards.size();
    }

    /**
     * In-place ascending selection sort using DoudizhuCard.compareTo.
     */
    final void sortCards(Vector vector) {
        for (int i = 0;
            i<vector.size() -1;
            i++) {
            int index = i;
            int j = i+1;
            while (j<vector.size()) {
                // index tracks the smallest card found so far in the unsorted tail.
                if (((DoudizhuCard)vector.elementAt(index)).compareTo((DoudizhuCard)vector.elementAt(j))
                    > 0)
                    index=j;
                j++;
            }
            // Swaps only when a smaller card was found; e.g. ranks 5 3 4 become 3 5 4 and then 3 4
            // 5.
            if (index !=i) {
                DoudizhuCard card = (DoudizhuCard)vector.elementAt(i);
                vector.setElementAt(vector.elementAt(index), i);
                vector.setElementAt(card, index);
            }
        }
    }

    /**
     * With fromWire set, each element is a String parsed into a DoudizhuCard; otherwise elements are added
     * as they are. Classification runs at once.
     */
    public Hand(Vector raw, boolean fromWire) {
        for (int j = 0;
            j<raw.size();
            j++) {
            Object obj = raw.elementAt(j);
            if (!fromWire)
                cards.addElement(obj);
            else {
                String tex= (String)obj;
                DoudizhuCard card = new DoudizhuCard(tex);
                cards.addElement(card);
            }

        }
        // classify sorts cards, so they are in ascending order after construction.
        classify();
    }
}
