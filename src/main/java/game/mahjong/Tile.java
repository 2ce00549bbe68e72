/*
 * Models a tile by kind and rank parsed from a code string, with kinds 0 to 2 holding ranks 0 to 8
 * and kinds 3 and 4 treated as honors. Equality, hashing and ordering use only kind and rank,
 * which lets Vector lookups find tiles built separately. shiftUp and shiftDown build neighbour
 * tiles within the same kind, and the predicates sort tiles into rank bands and groups.
 */
package game.mahjong;

public final class Tile {
    public int kind;
    public int rank;
    private static final String[] CHINESE_DIGITS = {
        "\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d", "\u4e03", "\u516b", "\u4e5d"
    };
    private String key;
    
    public boolean marked;
    public boolean selected = false;

    /**
     * The first character is the kind and the rest is the rank; a non-numeric part throws
     * NumberFormatException. key is rebuilt from the parsed numbers, so "007" gives kind 0, rank 7
     * and key "07".
     */
    public Tile(String encoded) {
        marked = false;
        kind = Integer.parseInt(encoded.substring(0, 1));
        rank = Integer.parseInt(encoded.substring(1));
        StringBuffer buf = new StringBuffer();
        buf.append(String.valueOf(kind)).append(String.valueOf(rank));
        key = buf.toString();
    }

    private Tile(int k, int r) {
        marked = false;
        kind = k;
        rank = r;
        StringBuffer buf = new StringBuffer();
        buf.append(String.valueOf(kind)).append(String.valueOf(rank));
        key = buf.toString();
    }

    /**
     * Kind decides first, then rank. The result is a difference, not just -1, 0 or 1.
     */
    public final int compareTo(Tile other) {
        if (kind == other.kind) return rank - other.rank;
        else return kind - other.kind;
    }

    public final boolean equals(Object obj) {
        if (obj == null) return false;
        Tile t = (Tile) obj;
        if (kind == t.kind && rank == t.rank) return true;
        return false;
    }

    /**
     * Kind and rank only, like equals.
     */
    public final int hashCode() {
        // For ranks 0 to 15, each kind and rank pair gets its own code; for example, kind 2 rank 5
        // gives 37.
        return kind * 16 + rank;
    }

    /**
     * For kinds 0 to 2, joins the table entry at index rank with one suffix per kind, so rank must
     * be 0 to 8. Kinds 3 and 4 map ranks to fixed names, and anything else gives an empty string.
     */
    public final String chineseName() {
        if (kind < 3) {
            if (kind == 0) {
                return new StringBuffer().append(CHINESE_DIGITS[rank]).append("\u4e07").toString();
            }
            if (kind == 1) {
                return new StringBuffer().append(CHINESE_DIGITS[rank]).append("\u997c").toString();
            }
            if (kind == 2) {
                return new StringBuffer().append(CHINESE_DIGITS[rank]).append("\u6761").toString();
            }
        }
        if (kind == 3) {
            if (rank == 0) return "\u4e1c\u98ce";
            if (rank == 1) return "\u5357\u98ce";
            if (rank == 2) return "\u897f\u98ce";
            if (rank == 3) return "\u5317\u98ce";
        }
        if (kind == 4) {
            if (rank == 0) return "\u7ea2\u4e2d";
            if (rank == 1) return "\u53d1\u8d22";
            if (rank == 2) return "\u767d\u677f";
        }
        return "";
    }

    /**
     * Returns a new tile, or null for kinds above 2 or a result below rank 0; for example, rank 1
     * shifted down by 2 gives null.
     */
    public final Tile shiftDown(int steps) {
        if (kind > 2) return null;
        if (rank - steps < 0) return null;
        return new Tile(kind, rank - steps);
    }

    public final Tile previous() {
        return shiftDown(1);
    }

    /**
     * Returns null above rank 8 or for kinds above 2, which lets callers test neighbours without
     * their own range checks.
     */
    public final Tile shiftUp(int steps) {
        if (kind > 2) return null;
        if (rank + steps > 8) return null;
        return new Tile(kind, rank + steps);
    }

    public final Tile next() {
        return shiftUp(1);
    }

    public final boolean isWind() {
        if (kind == 3) return true;
        return false;
    }

    public final boolean isDragon() {
        if (kind == 4) return true;
        return false;
    }

    public final String getKey() {
        return key;
    }

    public final boolean isHonor() {
        if (isWind() || isDragon()) return true;
        return false;
    }

    /**
     * Same rank in suit s, or null for a wind or dragon.
     */
    public final Tile withSuit(int s) {
        if (kind > 2) return null;
        return new Tile(s, rank);
    }

    /**
     * An honor or a rank 0 or 8 tile (幺九).
     */
    public final boolean isEndpoint() {
        // Honors count whatever their rank.
        if (isHonor() || rank == 0 || rank == 8) return true;
        return false;
    }

    /**
     * Ranks 6 to 8 of kinds 0 to 2 (全大).
     */
    public final boolean isHighRank() {
        if (kind < 3 && rank >= 6) return true;
        return false;
    }

    /**
     * Ranks 3 to 5 of kinds 0 to 2 (全中).
     */
    public final boolean isMidRank() {
        if (kind < 3 && rank >= 3 && rank <= 5) return true;
        return false;
    }

    /**
     * Ranks 0 to 2 of kinds 0 to 2 (全小).
     */
    public final boolean isLowRank() {
        if (kind < 3 && rank <= 2) return true;
        return false;
    }

    /**
     * Ranks 5 to 8 of kinds 0 to 2 (大于五).
     */
    public final boolean isAboveFive() {
        // Rank 4 satisfies neither isAboveFive nor isBelowFive.
        if (kind < 3 && rank >= 5) return true;
        return false;
    }

    /**
     * Ranks 0 to 3 of kinds 0 to 2 (小于五).
     */
    public final boolean isBelowFive() {
        if (kind < 3 && rank <= 3) return true;
        return false;
    }

    /**
     * Green tiles (绿一色): kind 2 ranks 1, 2, 3, 5 and 7, and the kind 4 rank 1 dragon.
     */
    public final boolean isGreen() {
        if (kind == 2) return rank == 1 || rank == 2 || rank == 3 || rank == 5 || rank == 7;
        if (kind == 4) return rank == 1;
        return false;
    }

    /**
     * Tiles that look the same upside down (推不倒): kind 1 ranks 0-4, 7 and 8, kind 2 ranks 1,
     * 3, 4, 5, 7 and 8, and the kind 4 rank 2 dragon.
     */
    public final boolean isReversible() {
        if (kind == 1) return rank <= 4 || rank == 7 || rank == 8;
        if (kind == 2) return rank == 1 || rank == 3 || rank == 4 || rank == 5 || rank == 7 || rank == 8;
        if (kind == 4) return rank == 2;
        return false;
    }

    /**
     * Ranks 0, 3 and 6 of kinds 0 to 2.
     */
    public final boolean isLeftColumn() {
        // The three column tests split ranks 0 to 8 by rank mod 3, so each numbered tile passes
        // exactly one of them.
        if (kind < 3 && rank % 3 == 0) return true;
        return false;
    }

    /**
     * Ranks 1, 4 and 7 of kinds 0 to 2.
     */
    public final boolean isMiddleColumn() {
        if (kind < 3 && rank % 3 == 1) return true;
        return false;
    }

    /**
     * Ranks 2, 5 and 8 of kinds 0 to 2.
     */
    public final boolean isRightColumn() {
        if (kind < 3 && rank % 3 == 2) return true;
        return false;
    }
}
