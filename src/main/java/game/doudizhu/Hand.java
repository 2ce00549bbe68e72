/*
 * Holds one Doudizhu play, sorts it, works out its kind and deciding card, and compares it with
 * another play. The constructor builds the card list and text, then calls classify, which sorts
 * the cards and tries the shape checks in a set order. classify stores a numeric type and keyCard.
 * The helper checks share keyCard: isTripleAt, isBombAt and the run checks overwrite it whenever
 * they succeed, so the last successful check fixes the key. compareHands reads type and keyCard
 * from both hands.
 */
package game.doudizhu;

import java.util.Vector;

public final class Hand {
	/**
	 * Card that decides comparisons between hands of one type; set by classify and overwritten by
	 * each helper check that succeeds.
	 */
	protected DoudizhuCard keyCard; // key
	/**
	 * Cards of this hand, kept sorted by classify.
	 */
	Vector cards = new Vector();
	/**
	 * Card texts each followed by ';', e.g. "26;33;"; a pass is just ";".
	 */
	public String text = "";
	/**
	 * Kind code set by classify: -1 invalid, 100 pass, 0 single, 1 pair, 2 triple, 3 triple with
	 * single, 4 full house, 5 straight, 6 pair straight, 7 triple straight, 8 airplane, 9 bomb
	 * with singles, 10 bomb with pairs, 200 bomb, 400 rocket.
	 */
	protected int type;

	/**
	 * Constructs a new hand instance with the specified cards
	 */
	public Hand(Vector cards, boolean toStringArray) {
		if (cards.size() >= 1) {
			for (int i = 0; i < cards.size(); i++) {
				Object card = cards.elementAt(i);
				// With toStringArray the elements are card strings, each parsed into a new
				// DoudizhuCard; otherwise they are already DoudizhuCard objects and are added as
				// they are.
				if (toStringArray) {
					DoudizhuCard c = new DoudizhuCard((String)card);
					this.cards.addElement(c);
					text += card + ";";
				}
				else {
					this.cards.addElement(card);
					text += ((DoudizhuCard)card).getText() + ";";
				}
			}
		}
		else {
			text = ";";
		}
		// Runs at once, so type and keyCard are ready when the constructor returns.
		classify();
	}

	/**
	 * Classifies the cards
	 */
	public final void classify() {
		// The index-based checks below rely on ascending order by DoudizhuCard.compareTo: by rank,
		// with jokers above all.
		sortCards(cards);
		int count = cards.size();
		// The default key is the top card; a successful helper check may replace it.
		keyCard = (getCardCount() <= 0) ? null : (DoudizhuCard)cards.lastElement();
		type = -1;
		if (count == 0)
		{
			type = 100;
		}
		else if (count == 1)
		{
			type = 0;
		}
		else if (count == 2)
		{
			if (isRocket()) {
				type = 400;
			}
			else if (isPairAt(cards, 0)) {
				type = 1;
			}
		}
		else if (count == 3)
		{
			if (isTripleAt(cards, 0)) {
				type = 2;
			}
		}
		else if (count == 4)
		{
			if (isBombAt(cards, 0)) {
				type = 200;
			}
			else if (isTripleWithSingle()) {
				// For 3 9 9 9, isTripleAt(0) fails and isTripleAt(1) sets keyCard to the last 9,
				// so the single never decides.
				type = 3;
			}
		}
		else if (count == 5)
		{
			if (isStraight()) {
				type = 5;
			}
			else if (isFullHouse()) {
				type = 4;
			}
		}
		else { // count >= 6
			// Check order matters here: a triple straight such as 333 444 is matched as type 7
			// before the airplane test, and the keyCard left by the successful check becomes the
			// hand's key.
			if (isStraight()) {
				type = 5;
			}
			else if (isPairStraight()) {
				type = 6;
			}
			else if (isTripleStraight(cards)) {
				type = 7;
			}
			else if (isBombWithSingles()) {
				type = 9;
			}
			else if (isPairsWithBomb()) {
				type = 10;
			}
			else if (isAirplane()) {
				type = 8;
			}
		}
	}

	/**
	 * Gets the key card
	 */
	public final DoudizhuCard getKeyCard() {
		return keyCard;
	}

	/**
	 * Compares this hand to another and determines which is bigger
	 */
	public final int compareHands(Hand hand) {
		// A null, unclassified or invalid hand on either side gives 0, meaning not comparable.
		if ((null == hand) || (hand.type < 0) || (type < 0)) {
			return 0;
		}
		if (!(isValid() && hand.isValid())) {
			return 0;
		}
		if (type - hand.type != 0) {
			// For different kinds, a rocket beats everything and a bomb beats every code below
			// 200, including a pass (100); any other mix gives 0.
			if (type == 400) {
				return 1;
			}
			if (hand.type == 400) {
				return -1;
			}
			if (type == 200 && hand.type < 200) {
				return 1;
			}
			if (hand.type == 200 && type < 200) {
				return -1;
			}
			return 0;
		}
		// Same type but different length, such as a 5-card and a 6-card straight, is not
		// comparable and gives 0, and so are two passes, which have no key card.
		if (getCardCount() != hand.getCardCount() || getCardCount() == 0) {
			return 0;
		}
		// For the same kind and size the key cards decide. DoudizhuCard.compareTo ignores suits
		// for ordinary cards, so a pair of 9s against a pair of 7s gives 2, and equal ranks give
		// 0.
		return getKeyCard().compareTo(hand.getKeyCard());
	}

	/**
	 * 4 cards of the same rank starting at index
	 */
	public final boolean isBombAt(Vector cards, int index) {
		// Needs index + 4 cards, e.g. index 2 needs at least six; on success keyCard becomes the
		// fourth card of the four.
		if (null == cards || cards.size() < index + 4) {
			return false;
		}
		DoudizhuCard card1 = (DoudizhuCard)cards.elementAt(0 + index);
		DoudizhuCard card2 = (DoudizhuCard)cards.elementAt(1 + index);
		DoudizhuCard card3 = (DoudizhuCard)cards.elementAt(2 + index);
		DoudizhuCard card4 = (DoudizhuCard)cards.elementAt(3 + index);
		if (!(card1.rank == card2.rank && card1.rank == card3.rank && card1.rank == card4.rank)) {
			return false;
		}
		keyCard = card4;
		return true;
	}

	/**
	 * 4444 + two pairs
	 */
	final boolean isPairsWithBomb() {
		// In eight sorted cards the bomb sits high (pairs at 0 and 2), in the middle (pairs at 0
		// and 6) or low (pairs at 4 and 6); the two pairs need not differ or be consecutive.
		if (null == cards || cards.size() != 8) {
			return false;
		}
		if (isPairAt(cards, 0) && isPairAt(cards, 2) && isBombAt(cards, 4)) {
			return true;
		}
		if (isPairAt(cards, 0) && isPairAt(cards, 6) && isBombAt(cards, 2)) {
			return true;
		}
		if (isPairAt(cards, 4) && isPairAt(cards, 6) && isBombAt(cards, 0)) {
			return true;
		}
		return false;
	}

	/**
	 * 4444 + 1 + 1
	 */
	final boolean isBombWithSingles() {
		if (null == cards || cards.size() != 6) {
			return false;
		}
		// A bomb at 0, 1 or 2 covers both singles above it, one on each side, or both below; the
		// two singles may share a rank.
		if (isBombAt(cards, 0) || isBombAt(cards, 1) || isBombAt(cards, 2)) {
			return true;
		}
		return false;
	}

	/**
	 * 王+鬼
	 */
	final boolean isRocket() {
		if (cards.size() != 2) {
			return false;
		}
		if (((DoudizhuCard)cards.elementAt(0)).joker && ((DoudizhuCard)cards.elementAt(0)).joker) {
			return true;
		}
		return false;
	}

	/**
	 * 顺子
	 */
	final boolean isStraight() {
		// Needs at least five cards, each exactly one rank above the card before it, so a repeated
		// rank, a 2 (rank 15) or a joker fails the check; e.g. 10 J Q K A (10 to 14) passes, J Q K
		// A 2 fails.
		if (null == cards || cards.size() < 5) {
			return false;
		}
		for (int i = 0; i < cards.size() - 1; i++) {
			DoudizhuCard card1 = (DoudizhuCard)cards.elementAt(i);
			DoudizhuCard card2 = (DoudizhuCard)cards.elementAt(i + 1);
			// no 2s
			if (card1.rank == 15 || card2.rank == 15) {
				return false;
			}
			// ANY JOKERs
			if (card1.joker || card2.joker) {
				return false;
			}
			// consecutive ranks
			if (card2.rank != card1.rank + 1) {
				return false;
			}
		}
		keyCard = (DoudizhuCard)cards.lastElement();
		return true;
	}

	/**
	 * 连对
	 */
	final boolean isPairStraight() {
		// Needs three or more pairs: every even slot must start a pair, and the pair ranks must
		// climb by one, e.g. 33 44 55.
		if (null == cards || cards.size() < 6 || cards.size() % 2 != 0) {
			return false;
		}
		for (int j = 0; j < cards.size(); j += 2) {
			if (!isPairAt(cards, j)) {
				return false;
			}
		}
		for (int i = 0; i < cards.size() - 2; i += 2) {
			DoudizhuCard card1 = (DoudizhuCard)cards.elementAt(i);
			DoudizhuCard card2 = (DoudizhuCard)cards.elementAt(i + 2);
			// no 2s
			if (card1.rank == 15 || card2.rank == 15) {
				return false;
			}
			// ANY JOKERs
			if (card1.joker || card2.joker) {
				return false;
			}
			// consecutive ranks
			if (card2.rank != card1.rank + 1) {
				return false;
			}
		}
		keyCard = (DoudizhuCard)cards.lastElement();
		return true;
	}

	/**
	 * 连三个
	 */
	final boolean isTripleStraight(Vector cards) {
		// Takes the vector as a parameter so isAirplane can run it on the triples it extracted.
		// Needs two or more triples whose ranks climb by one, e.g. 777 888, and leaves keyCard on
		// the top card.
		if (null == cards || cards.size() < 6 || cards.size() % 3 != 0) {
			return false;
		}
		for (int i = 0; i < cards.size(); i += 3) {
			if (!isTripleAt(cards, i)) {
				return false;
			}
		}
		for (int j = 0; j < cards.size() - 3; j += 3) {
			DoudizhuCard card1 = (DoudizhuCard)cards.elementAt(j);
			DoudizhuCard card2 = (DoudizhuCard)cards.elementAt(j + 3);
			// no 2s
			if (card1.rank == 15 || card2.rank == 15) {
				return false;
			}
			// ANY JOKERs
			if (card1.joker || card2.joker) {
				return false;
			}
			// consecutive ranks
			if (card2.rank != card1.rank + 1) {
				return false;
			}
		}
		keyCard = (DoudizhuCard)cards.lastElement();
		return true;
	}

	/**
	 * 飞机
	 */
	final boolean isAirplane() {
		Vector tmpCards = new Vector();
		for (int i = 0; i < cards.size(); i++) {
			tmpCards.addElement(cards.elementAt(i));
		}
		Vector headers = new Vector();
		// Scans for triples and jumps past each one found (j += 2 plus the loop's j++), so 333 444
		// 5 9 collects 333 and 444.
		for (int j = 0; j < tmpCards.size() - 2; j++) {
			if (this.isTripleAt(tmpCards, j)) {
				headers.addElement(tmpCards.elementAt(j));
				headers.addElement(tmpCards.elementAt(j + 1));
				headers.addElement(tmpCards.elementAt(j + 2));
				j += 2;
			}
		}
		for (int k = 0; k < headers.size(); k++) {
			// removeElement matches by DoudizhuCard.equals (suit and rank), so this takes the
			// triple cards out of the copy and leaves the attached cards.
			tmpCards.removeElement(headers.elementAt(k));
		}
		boolean bStraight = isTripleStraight(headers);
		if (!bStraight) {
			return false;
		}
		// check for remains
		int straightCount = headers.size() / 3;
		// The leftover cards must be one per triple or one pair per triple: with 333 444 the count
		// is 2, so 5 9 or 55 99 pass.
		if (tmpCards.size() == 2 * straightCount) {
			for (int index = 0; index < tmpCards.size(); index += 2) {
				if (!isPairAt(tmpCards, index)) {
					return false;
				}
			}
			return true;
		}
		else if (tmpCards.size() == straightCount) {
			return true;
		}
		return false;
	}

	/**
	 * 2 cards of the same rank starting at index
	 */
	public final boolean isPairAt(Vector cards, int index) {
		if (null == cards || cards.size() < index + 2) {
			return false;
		}
		DoudizhuCard card1 = (DoudizhuCard)cards.elementAt(0 + index);
		DoudizhuCard card2 = (DoudizhuCard)cards.elementAt(1 + index);
		if (!(card1.rank == card2.rank)) {
			return false;
		}
		return true;
	}

	/**
	 * Checks if the hand is valid
	 */
	public final boolean isValid() {
		// A pass (type 100) counts as valid; only a negative type is invalid.
		if (type >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * 3 cards of the same rank starting at index
	 */
	final boolean isTripleAt(Vector cards, int index) {
		// Needs index + 3 cards. On success keyCard becomes the third card, so checks built on
		// this one leave the key on the triple.
		if (null == cards || cards.size() < index + 3) {
			return false;
		}
		DoudizhuCard card1 = (DoudizhuCard)cards.elementAt(0 + index);
		DoudizhuCard card2 = (DoudizhuCard)cards.elementAt(1 + index);
		DoudizhuCard card3 = (DoudizhuCard)cards.elementAt(2 + index);
		if (!(card1.rank == card2.rank && card1.rank == card3.rank)) {
			return false;
		}
		keyCard = card3;
		return true;
	} // isTripleAt

	/**
	 * 葫芦
	 */
	public final boolean isFullHouse() {
		if (null == cards || cards.size() != 5) {
			return false;
		}
		// Covers sorted layouts 33 888 and 333 88; in each, the successful isTripleAt call leaves
		// keyCard on the triple.
		if (isPairAt(cards, 0) && isTripleAt(cards, 2)) {
			return true;
		}
		if (isTripleAt(cards, 0) && isPairAt(cards, 3)) {
			return true;
		}
		return false;
	}

	/**
	 * 333+1
	 */
	final boolean isTripleWithSingle() {
		if (null == cards || cards.size() != 4) {
			return false;
		}
		if (isTripleAt(cards, 0) || isTripleAt(cards, 1)) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the card count of this hand
	 */
	public final int getCardCount() {
		return cards.size();
	}

	/**
	 * Sorts the specified cards
	 */
	final void sortCards(Vector cards) {
		// Same selection sort as HandRules.sortCards, but ordered by DoudizhuCard.compareTo, which
		// ignores suit among ordinary cards.
		int i = 0;
		while (i < cards.size() - 1) {
			int smallest = i;
			for (int j = i + 1; j < cards.size(); j++) {
				if (((DoudizhuCard)cards.elementAt(smallest)).compareTo((DoudizhuCard)cards.elementAt(j)) > 0) {
					smallest = j;
				}
			}
			if (smallest != i) {
				DoudizhuCard temp = (DoudizhuCard)cards.elementAt(i);
				cards.setElementAt(cards.elementAt(smallest), i);
				cards.setElementAt(temp, smallest);
			}
			i++;
		}
	}
}
