package game.doudizhu;

/**
 * Suit digit 4 marks a joker. Any text starting with "4" is a joker, and exactly "41" is the big
 * one.
 */
public final class DoudizhuCard {
	private static final String SUITS[] = {
		"黑桃", "红桃", "梅花", "方块", "王" };
	private static final String RANKS[] = {
		"", "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A", "2" };
	public int suit;
	public int rank;
	public boolean bigJoker;
	public boolean joker;
	public boolean marked = false;
	private String text;

	/**
	 * Constructs a new card instance from the specified string
	 */
	public DoudizhuCard(String text) {
		suit = -1;
		rank = -1;
		this.text = text;
		parse();
	}

	/**
	 * Parses the text data into suit, rank and joker flags.
	 * "26" => SUITS[2]="梅花",RANKS[6]="6"
	 */
	final void parse() {
		joker = text.startsWith("4");
		bigJoker = text.equals("41");

		try {
			int suit;
			suit = Integer.parseInt(text.substring(0, 1));
			// Suits 0..4 are accepted, one more than PokerCard allows, so that jokers fit.
			this.suit = (suit < 0 || suit > 4) ? -1 : suit;
		}
		catch (Exception e) {
			suit = -1;
		}
		try {
			rank = Integer.parseInt(text.substring(1));
		}
		catch (Exception e) {
			rank = -1;
		}
	}

	/**
	 * Compares this card to another
	 */
	public final int compareTo(DoudizhuCard card) {
		// Jokers outrank every other card, and the big joker outranks the other. Apart from jokers
		// only rank counts, so two cards of one rank and different suits compare as 0.
		if (this.equals(card)) {
			return 0;
		}
		if (this.joker && card.joker) {
			if (this.bigJoker) {
				return 1;
			}
			return -1;
		}
		if (this.joker && !card.joker) {
			return 1;
		}
		if (!this.joker && card.joker) {
			return -1;
		}
		return rank - card.rank;
	}

	/**
	 * Compares this card to another
	 */
	public final int compareBySuit(DoudizhuCard card) {
		if (this.equals(card)) {
			return 0;
		}
		if (this.joker && card.joker) {
			if (this.bigJoker) {
				return 1;
			}
			return -1;
		}
		if (this.joker && !card.joker) {
			return 1;
		}
		if (!this.joker && card.joker) {
			return -1;
		}
		if (rank == card.rank) {
			// Unlike compareTo, equal ranks are split by suit, with the lower suit index ranking
			// higher.
			return card.suit - suit; // then compare the suits
		}
		return rank - card.rank;
	}

	/**
	 * Checks if two cards are the same
	 */
	public final boolean equals(Object o) {
		if (null == o) {
			return false;
		}
		DoudizhuCard card = (DoudizhuCard)o;
		if (suit != card.suit || rank != card.rank) {
			return false;
		}
		return true;
	}

	/**
	 * Gets the text description of this card
	 */
	public final String getText() {
		return text;
	}
}
