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
     * The first character is the kind and the rest is the rank, so "27" gives kind 2, rank 7. key
     * is rebuilt from the numbers, so "207" also gives key "27".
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

    public final int compareTo(Tile other) {
        if (kind == other.kind) return rank - other.rank;
        else return kind - other.kind;
    }

    /**
     * Ignores marked and selected; obj must be a Tile or the cast throws.
     */
    public final boolean equals(Object obj) {
        if (obj == null) return false;
        Tile t = (Tile) obj;
        if (kind == t.kind && rank == t.rank) return true;
        return false;
    }

    /**
     * Kinds 0 to 2 index the digit table by rank, so their rank must be 0 to 8. Any other kind and
     * rank pair returns an empty string.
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

    public final Tile shiftDown(int steps) {
        if (kind > 2) return null;
        if (rank - steps < 0) return null;
        return new Tile(kind, rank - steps);
    }

    public final Tile previous() {
        return shiftDown(1);
    }

    /**
     * Only kinds 0 to 2 move. Null means an honor tile or a rank leaving 0 to 8, e.g. rank 7
     * shifted up by 2.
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
}
