/*
 * Groups tiles into a hand and tests whether it is three or four identical tiles or a run of
 * three. Static helpers work on tile vectors, mostly sorted ones, to count copies, test a tile's
 * neighbours for a run, and insert in order. Each lookup goes through Tile.equals, so tiles match
 * by kind and rank, not by identity.
 */
package game.mahjong;

import java.util.Vector;

public final class Hand {
    // Returns the first tile whose last occurrence lies three places after it (four copies in a sorted list).
    static final Tile findGapTile(Vector cards) {
        for (int i = 0; i < cards.size(); i++) {
            Tile t = (Tile) cards.elementAt(i);
            int last = cards.lastIndexOf(t);
            if (last - i == 3) return t;
        }
        return null;
    }

    /**
     * Returns the first tile in cards equal to t, provided hands contains a three-tile triplet of
     * t, and null otherwise. Quads are skipped by the size check.
     */
    static final Tile findBridgeTile(Vector cards, Vector hands, Hand excluded, Tile t) {
        for (int i = 0; i < cards.size(); i++) {
            Tile candidate = (Tile) cards.elementAt(i);
            for (int j = 0; j < hands.size(); j++) {
                Hand h = (Hand) hands.elementAt(j);
                if (h.isTriplet() && h.getSize() == 3) {
                    Tile first = h.getTile(0);
                    if (first.equals(t) && first.equals(candidate)) return candidate;
                }
            }
        }
        return null;
    }

    final void addTile(Tile t) {
        tiles.addElement(t);
    }

    public Hand(Vector cards, int kind) {
        this.kind = kind;
        tiles = new Vector();
        for (int i = 0; i < cards.size(); i++) {
            tiles.addElement(new Tile((String) cards.elementAt(i)));
        }
    }

    /**
     * Keeps the given vector itself as tiles, so later changes to it show in this hand; kind is
     * set to -1.
     */
    public Hand(Vector t) {
        kind = -1;
        tiles = t;
    }

    /**
     * Mode 0 looks for t+1 and t+2, mode 1 for t-1 and t+1, and mode 2 for t-1 and t-2. Any other
     * mode, an honor tile, or a neighbour outside ranks 0 to 8 gives false; for example, rank 7 in
     * mode 0 needs rank 9, so it fails.
     */
    static final boolean canFormSequence(Vector cards, Tile t, int mode) {
        Tile n1 = null;
        Tile n2 = null;
        if (mode == 0) {
            n1 = t.next();
            n2 = t.shiftUp(2);
        }
        if (mode == 1) {
            n1 = t.next();
            n2 = t.previous();
        }
        if (mode == 2) {
            n1 = t.previous();
            n2 = t.shiftDown(2);
        }
        if (n1 != null && n2 != null && cards.contains(n1) && cards.contains(n2)) return true;
        return false;
    }

    /**
     * In a sorted vector the first and last copies lie two apart only when there are exactly three
     * copies. An absent tile gives -1 for both indexes, and so false.
     */
    static final boolean hasSpacedPair(Vector cards, int kind, Tile t) {
        int first = cards.indexOf(t);
        int last = cards.lastIndexOf(t);
        if (last - first == 2) return true;
        return false;
    }

    static final boolean hasDuplicate(Vector cards, int kind, Tile t) {
        if (cards.indexOf(t) < 0) return false;
        int last = cards.indexOf(t, cards.indexOf(t) + 1);
        if (last >= 0) return true;
        return false;
    }

    final Tile getTile(int index) {
        return (Tile) tiles.elementAt(index);
    }

    /**
     * Tiles are compared position by position, so the same tiles in another order are not equal.
     */
    public final boolean equals(Object obj) {
        Hand h;
        if (obj == null) return false;
        h = (Hand) obj;
        if (h.getSize() != getSize()) return false;
        for (int i = 0; i < getSize(); i++) {
            Tile t1 = (Tile) tiles.elementAt(i);
            Tile t2 = h.getTile(i);
            if (!t1.equals(t2)) return false;
        }
        return true;
    }

    static final Hand findHandStartingWith(Vector hands, Tile t) {
        for (int i = 0; i < hands.size(); i++) {
            Hand h = (Hand) hands.elementAt(i);
            if (h.isTriplet()) {
                Tile t1 = h.getTile(0);
                if (t1.equals(t)) return h;
            }
        }
        return null;
    }

    /**
     * Inserts before the first element not less than t, so a sorted vector stays sorted by kind
     * then rank, with t ahead of its equal tiles.
     */
    static final void insertSorted(Vector cards, Tile t) {
        for (int i = 0; i < cards.size(); i++) {
            if (t.compareTo((Tile) cards.elementAt(i)) <= 0) {
                cards.insertElementAt(t, i);
                return;
            }
        }
        cards.addElement(t);
    }

    final boolean isQuad() {
        if (getSize() != 4) return false;
        Tile t1 = (Tile) tiles.elementAt(0);
        Tile t2 = (Tile) tiles.elementAt(1);
        Tile t3 = (Tile) tiles.elementAt(2);
        Tile t4 = (Tile) tiles.elementAt(3);
        if (t1.equals(t2) && t2.equals(t3) && t3.equals(t4)) return true;
        return false;
    }

    /**
     * Four identical tiles also count.
     */
    final boolean isTriplet() {
        if (isQuad()) return true;
        if (getSize() != 3) return false;
        Tile t1 = (Tile) tiles.elementAt(0);
        Tile t2 = (Tile) tiles.elementAt(1);
        Tile t3 = (Tile) tiles.elementAt(2);
        if (t1.equals(t2) && t2.equals(t3)) return true;
        return false;
    }

    public Vector tiles;
    public int kind;

    /**
     * The tiles must already be in ascending order. At rank 8, t2.next() is null, which equals
     * rejects.
     */
    final boolean isSequence() {
        if (getSize() != 3) return false;
        if (!isSameKind()) return false;
        Tile t1 = (Tile) tiles.elementAt(0);
        if (t1.isHonor()) return false;
        Tile next1 = t1.next();
        Tile t2 = (Tile) tiles.elementAt(1);
        Tile t3 = (Tile) tiles.elementAt(2);
        if (t2.equals(next1) && t3.equals(t2.next())) return true;
        return false;
    }

    /**
     * Null, empty and single-tile vectors count as one kind.
     */
    static final boolean allSameKind(Vector cards) {
        if (cards != null && cards.size() > 1) {
            Tile first = (Tile) cards.elementAt(0);
            int kind = first.kind;
            for (int i = 1; i < cards.size(); i++) {
                Tile t = (Tile) cards.elementAt(i);
                if (t.kind != kind) return false;
            }
            return true;
        }
        return true;
    }

    final boolean isSameKind() {
        return allSameKind(tiles);
    }

    final int getSize() {
        return tiles.size();
    }
}
