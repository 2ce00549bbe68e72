package game.tractor;

public final class Card {
	public int suit = -1;
	public int rank = -1;
	public boolean joker;
	public boolean selected;
	public boolean bigJoker, smallJoker;
	private String code;
	CardTable rules;
	static public String[] SUIT_NAMES = { "黑桃", "红桃", "梅花", "方块", "王" };

	static {
		String[] rankNames = { "", "", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A" };
	}

	public final int compareBySuit(Card other) {
		return compare(other, false);
	}

	public final int compareTo(Card other) {
		return compare(other, true);
	}

	public Card(String code, CardTable ta) {
		this.rules = ta;
		selected = false;
		this.code = code;
		parseCode();
	}

	/**
	 * The code is one suit digit followed by the rank, e.g. "310" is suit 3, rank 10. "41" is the
	 * big joker with rank 1 and "40" the small joker with rank 0. Parts that fail to parse become
	 * -1.
	 */
	final void parseCode() {
		// 以4开头的是王
		joker = code.startsWith("4");
		bigJoker = code.equals("41");
		smallJoker = code.equals("40");

		int aSuit;
		try {
			String suitStr = code.substring(0, 1);
			aSuit = Integer.parseInt(suitStr);
			suit = aSuit >= 0 && aSuit <= 4 ? aSuit : -1; // 0 1 2 3 4 ,

		} catch (Exception e) {
			suit = -1;
		} // illegal suit

		int aRank;
		try {
			aRank = Integer.parseInt(code.substring(1));
			rank = aRank;

		} catch (Exception e) {
			rank = -1;

		} // 0 and 1 for jokers, 2 - 10, 11 - J , 12 - Q, 13 - K, 14 - A

	}

	/**
	 * With withoutSuit true, two plain cards of different suits, or two off-suit level cards, give
	 * 0 so neither beats the other. With false they are ordered by suit index, which sorting
	 * needs.
	 */
	private final int compare(Card other, boolean withoutSuit) {
		if (other == null)
			return 0;
		if (this.equals(other))
			return 0;

		if (this.isTrump() && !other.isTrump())
			return 1;
		if (!this.isTrump() && other.isTrump())
			return -1;

		// both are plain
		if (!this.isTrump() && !other.isTrump()) {
			if (suit == other.suit)
				return this.rank - other.rank;
			else if (withoutSuit)
				return 0;
			else
				return this.suit - other.suit;
		}

		// from here on both cards are trump
		if (this.joker) {
			// Jokers compare by rank, so the big joker (1) is above the small one (0).
			if (!other.joker)
				return 1;
			else
				return this.rank - other.rank;
		} else if (this.isLevelOfMainSuit()) {
			// level card of the trump suit: only jokers beat it
			if (other.joker)
				return -1;

			// Equal cards already returned 0, so the other card here is a lower trump.
			return 1;
		} else if (this.isLevelOffSuit()) {
			if (other.joker || other.isLevelOfMainSuit())
				return -1;
			else if (other.isLevelOffSuit())
				// both are off-suit level cards
				if (withoutSuit)
					return 0;
				else
					return this.suit - other.suit;
			else
				return 1;
		}
		// ordinary card of the trump suit
		else {

			// Ordinary trump-suit cards lose to every joker and every level card.
			if (other.joker || other.isLevelRank())
				return -1;
			else
				return this.rank - other.rank;
		}
	}

	/**
	 * Only suit and rank count, not selected or code. Pairs are detected this way.
	 */
	public final boolean equals(Object card) {
		if (card == null)
			return false;

		Card other = (Card) card;
		return this.suit == other.suit && this.rank == other.rank;
	}

	public final int getPlaySuit() {
		// 0-3 plain suits, 4 for all trump cards
		if (isTrump())
			return 4;
		else
			return suit;
	}

	public final String getCode() {
		return code;
	}

	/**
	 * A 5 scores 5, while a 10 or a K (13) scores 10.
	 */
	public final int getPoints() {
		// 计分牌， 5 10 K
		if (rank == 5)
			return 5;
		else if (rank == 10)
			return 10;
		else if (rank == 13)
			return 10; // King
		else
			return 0;
	}

	public final boolean isJokerOrLevel() {
		// 大王小王或者 任意花色2 3 4 ...
		if (isLevelRank() || joker)
			return true;
		else
			return false;
	}

	/**
	 * When trumpSuit is outside 0-3 there is no trump suit, and only jokers and level cards
	 * are trump.
	 */
	public final boolean isMainSuitCard() {
		// 主花色2 3 4 5 ...
		if (suit == rules.trumpSuit && rules.trumpSuit >= 0 && rules.trumpSuit <= 3
				&& isJokerOrLevel() == false)
			return true;
		else
			return false;

	}

	public final boolean isLevelRank() {
		// rank equals the current level
		if (rank == rules.getLevel() && joker == false)
			return true;
		else
			return false;
	}

	public final boolean isTrump() {
		// 主花片和任意花色的级牌属于主牌， 其他是常规牌
		if (isMainSuitCard() == true || this.isJokerOrLevel())
			return true;
		else
			return false;
	}

	public final boolean isLevelOfMainSuit() {
		// 主花色牌级别牌
		if (isLevelRank() && suit == rules.trumpSuit && rules.trumpSuit >= 0 && rules.trumpSuit <= 3)
			return true;
		else
			return false;

	}

	/**
	 * In a run, the small joker follows the main-suit level card and the big joker follows the
	 * small joker. The main-suit level card follows an off-suit level card, and an off-suit level
	 * card follows the ace (14), or the king when the level is 14.
	 */
	public final boolean canFollow(Card last) {
		// whether this card is the next one above last in a run of pairs

		if (last == null)
			return false;

		if (this.isTrump()) {
			if (last.isTrump() == false)
				return false;
			if (joker) {
				if (this.rank == 1) {
					if (last.rank == 0)
						return true;
					else
						return false;
				}

				return last.isLevelOfMainSuit();
			}

			if (this.isLevelOfMainSuit()) {
				return last.isLevelOffSuit();

			} else if (this.isLevelOffSuit()) {
				// off-suit level cards follow the highest ordinary rank
				if (rules.getLevel() == 14) {
					if (last.rank == 13)
						return true;
					else
						return false;
				} else {
					if (last.rank == 14)
						return true;
					else
						return false;
				}
			}
			// ordinary card of the trump suit
			else {
				int level = rules.getLevel();
				// The level rank is skipped, so at level 7 an 8 follows a 6.
				if (rank == level + 1) {
					// the level rank is skipped in a run
					if (last.rank == level - 1 && last.joker == false)
						return true;
					else
						return false;
				} else {
					if (last.rank == this.rank - 1 && last.joker == false)
						return true;
					else
						return false;
				}
			}
		}

		// plain card: same suit and rank one below

		if (last.suit != this.suit)
			return false;

		int level = rules.getLevel();
		if (this.rank == level + 1) {
			// the level rank is skipped in a run
			if (last.rank == level - 1)
				return true;
			else
				return false;
		} else {
			if (last.rank == rank - 1)
				return true;
			else
				return false;
		}
	}

	public final boolean isLevelOffSuit() {
		// level card that is not of the trump suit
		if (isLevelRank() && suit != rules.trumpSuit)
			return true;
		else
			return false;
	}

	public final boolean isPointCard() {
		// 计分牌 5 10 K
		if (rank != 5 && rank != 10 && rank != 13)
			return false;
		return true;
	}

	public final String toString() {
		return code;
	}

}
