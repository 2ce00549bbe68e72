/*
 * Parses a card code whose first character is a suit digit and whose remaining characters are a
 * rank number, then compares cards by rank with suit breaking ties. For example, "312" gives suit
 * 3 and rank 12.
 */
package game.cardgame;

public final class Card {
    public Card(String value) {
        suit = -1;
        rank = -1;
        marked = false;
        code = value;
        parse();
    }

    /**
     * Each field falls back to -1 when its part is missing or not a number, and a suit digit
     * outside 0 to 3 also gives -1.
     */
    final void parse() {
        try {
            int n = Integer.parseInt(code.substring(0, 1));
            suit = n < 0 || n > 3 ? -1 : n;
        } catch (Exception e) {
            suit = -1;
        }
        try {
            rank = Integer.parseInt(code.substring(1));
        } catch (Exception e) {
            rank = -1;
        }
    }

    public final int compareRank(Card card) {
        return rank - card.rank;
    }

    /**
     * On equal ranks the lower suit number compares greater, since the result is the other card's
     * suit minus this one.
     */
    public final int compareTo(Card card) {
        if (rank == card.rank) {
            return card.suit - suit;
        }
        return rank - card.rank;
    }

    public final boolean equals(Object obj) {
        if (obj == null) return false;
        Card c = (Card) obj;
        if (suit == c.suit && rank == c.rank) return true;
        return false;
    }

    public int suit;
    public int rank;
    public boolean marked;
    private String code;

    final public String getCode() {
        return code;
    }

    static {
        String TYPES[] = {
            "\u9ed1\u6843", "\u7ea2\u6843", "\u6885\u82b1", "\u65b9\u5757"
        };
        String V[] = {
            "", "A", "2", "3", "4", "5", 
            "6", "7", "8", "9", "10", "J", 
            "Q", "K", "A", "2"
        };
    }
}
