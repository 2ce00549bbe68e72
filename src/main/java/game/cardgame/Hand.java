/*
 * Builds a hand from Card objects or card code strings, sorts it, and classifies it into a numeric
 * hand type. It also records in lastCard the card that decides comparisons. classify runs the
 * shape checks in a fixed order, and each check that matches also sets lastCard. The straight
 * checks may also replace the cards vector with a re-ranked copy. compareTo reads handType, size
 * and lastCard, so it relies on classify having run, which the constructor does.
 */
package game.cardgame;

import java.util.Vector;

public final class Hand {

	/**
	 * The deciding card for compareTo. It is first set to the highest sorted card, then
	 * overwritten by whichever shape check matches.
	 */
	protected Card lastCard;
	Vector cards = new Vector();
	/**
	 * -1 means no recognised shape; isValid and compareTo treat any negative value as unplayable.
	 */
	protected int handType;

	/**
	 * When isString is false the elements must already be Card objects, since classify casts each
	 * one to Card.
	 */
	public Hand(Vector vtExists, boolean isString) {
		// 从手里实际的牌坐成一副手牌。 如果string的true，需要解码成牌
		for (int i = 0; i < vtExists.size(); i++) {
			Object o = vtExists.elementAt(i);
			if (isString) {
				String code = (String) o;
				Card card = new Card(code);
				cards.addElement(card);
			} else
				cards.addElement(o);
		}

		classify();
	}

	public final void classify() {

		// Sorting must come first because every shape check reads ranks in ascending order by
		// position.
		sortCards(cards);

		int size = cards.size();

		lastCard = size() > 0 ? (Card) cards.lastElement() : null;

		handType = -1;

		// type 100 - empty hand
		// type 0 - single
		// type 1 - pair
		if (size < 3) {
			switch (size) {
			case 0:
				handType = 100;
				break;
			case 1:
				handType = 0;
				break;
			case 2:
				// Only a matching pair gets a type; two cards of different rank stay at -1.
				if (isPair(cards, 0))
					handType = 1;
				break;
			}
			return;
		} // type 2 - triple
		if (size == 3) {
			if (isTriple(cards, 0))
				handType = 2;
			return;
		}
		// type 200 - four of a kind
		// type 4 - consecutive pairs
		if (size == 4) {
			// Four equal ranks take type 200, which compareTo lets beat every other type.
			if (isFourOfAKind(cards, 0))
				handType = 200;
			else if (isPairStraight(cards))
				handType = 4;
			return;
		}
		// type 3 - straight
		// type 6 - full house
		if (size == 5) {
			// A five-card run is tried before a full house. isFullHouse also accepts four equal
			// ranks plus one card, so such a hand gets type 6, not 200.
			if (isStraight(cards))
				handType = 3;
			else if (isFullHouse(cards))
				handType = 6;
			return;
		}

		// type 7 - consecutive triples
		if (isStraight(cards)) {
			handType = 3;
			return;
		}
		if (isPairStraight(cards)) {
			handType = 4;
			return;
		}
		if (isTripleStraight(cards)) {
			handType = 7;
			return;
		}
	}

	public final Card getLastCard() {
		return lastCard;
	}

	/**
	 * Returns 1 when this hand beats other, -1 when it loses, and 0 when they cannot be compared.
	 * They cannot be compared when either is invalid, when the types differ with no four of a
	 * kind, or when the sizes differ. Example: 5,5,6,6 against 8,8,9,9,10,10 are both type 4, but
	 * sizes 4 and 6 give 0.
	 */
	public final int compareTo(Hand other) {
		//比较当前手牌是否大过对手手牌。 也就是是否该自己拾起手牌出牌了
		// hands of different types only compare when one is four of a kind

		if (other == null || other.handType < 0 || this.handType < 0)
			return 0;

		if (!isValid() || !other.isValid())
			return 0;

		if (this.handType - other.handType != 0) {
			if (this.handType == 200)
				return 1;
			if (other.handType == 200)
				return -1;
			return 0;
		}

		if (this.size() != other.size())
			return 0;

		// With the same type and size, the hand with the higher deciding card wins, as ordered by
		// Card.compareTo.
		return getLastCard().compareTo(other.getLastCard());
	}

	public final boolean hasRedThree() {
		for (int i = 0; i < cards.size(); i++) {
			Card c = (Card) cards.elementAt(i);
			if (c.suit == 3 && c.rank == 3) {
				return true;
			}
		}
		return false;
	}

	/**
	 * On a match this also sets lastCard to the fourth card, so a call from isFullHouse moves the
	 * deciding card.
	 */
	public final boolean isFourOfAKind(Vector xcards, int startIndex) {
		if (xcards == null || xcards.size() < 4 + startIndex)
			return false;
		Card c1 = (Card) xcards.elementAt(0 + startIndex);
		Card c2 = (Card) xcards.elementAt(1 + startIndex);
		Card c3 = (Card) xcards.elementAt(2 + startIndex);
		Card c4 = (Card) xcards.elementAt(3 + startIndex);
		if (c1.rank == c2.rank && c1.rank == c3.rank && c1.rank == c4.rank) {
			this.lastCard = c4;
			return true;
		}
		return false;
	}

	public final boolean isStraight(Vector xcards) {
		if (xcards == null || xcards.size() < 5)
			return false;

		if (isConsecutive(xcards)) {
			lastCard = (Card) xcards.lastElement();
			return true;
		}

		// retry with high ranks folded down to low ones
		Vector lower = new Vector();

		// lower holds the same Card objects as xcards, so ranks above 13 are folded in place: 14
		// becomes 1 and 15 becomes 2, letting them sit at the bottom of a run.
		for (int i = 0; i < xcards.size(); i++) {
			lower.addElement(xcards.elementAt(i));
			int rank = ((Card) lower.elementAt(i)).rank;
			((Card) lower.elementAt(i)).rank = rank <= 13 ? rank : rank % 13;
		}

		// Re-sorting moves the folded cards to the front before the run is checked.
		sortCards(lower);

		boolean lowResult = isConsecutive(lower);
		if (lowResult)
			lastCard = (Card) lower.lastElement();

		// Adds 13 back to every rank below 3, e.g. 1 to 14. This runs whether or not the low run
		// matched.
		for (int i = 0; i < lower.size(); i++)
			if (((Card) lower.elementAt(i)).rank < 3)
				((Card) lower.elementAt(i)).rank += 13;

		// On a low run the hand adopts the re-sorted vector, so the folded cards stay at its
		// front.
		if (lowResult)
			cards = lower;

		return lowResult;
	}

	/**
	 * Needs an even count of at least four, with each adjacent two forming a pair. The pair ranks
	 * must rise by one, and the same fold-and-restore retry as isStraight applies.
	 */
	public final boolean isPairStraight(Vector xcards) {
		// check pair straight
		if (xcards == null || xcards.size() < 4 || xcards.size() % 2 != 0)
			return false;

		for (int i = 0; i < xcards.size(); i += 2) {
			if (!isPair(xcards, i))
				return false;
		}

		if (isConsecutivePairs(xcards)) {
			lastCard = (Card) xcards.lastElement();
			return true;
		}

		Vector lower = new Vector();

		for (int i = 0; i < xcards.size(); i++) {
			lower.addElement(xcards.elementAt(i));
			int rank = ((Card) lower.elementAt(i)).rank;
			((Card) lower.elementAt(i)).rank = rank <= 13 ? rank : rank % 13;
		}

		sortCards(lower);

		boolean lowResult = isConsecutivePairs(lower);
		if (lowResult)
			lastCard = (Card) lower.lastElement();

		for (int i = 0; i < lower.size(); i++)
			if (((Card) lower.elementAt(i)).rank < 3)
				((Card) lower.elementAt(i)).rank += 13;

		if (lowResult)
			cards = lower;

		return lowResult;
	}

	/**
	 * Follows the same pattern with groups of three: the count must be a multiple of three and at
	 * least six, e.g. 4,4,4,5,5,5. Each isTriple call here also moves lastCard.
	 */
	public final boolean isTripleStraight(Vector xcards) {
		// check triple straight
		if (xcards == null || xcards.size() < 6 || xcards.size() % 3 != 0)
			return false;

		for (int i = 0; i < xcards.size(); i += 3) {
			if (!isTriple(xcards, i))
				return false;
		}

		if (isConsecutiveTriples(xcards)) {
			lastCard = (Card) xcards.lastElement();
			return true;
		}

		Vector lower = new Vector();

		for (int i = 0; i < xcards.size(); i++) {
			lower.addElement(xcards.elementAt(i));
			int rank = ((Card) lower.elementAt(i)).rank;
			((Card) lower.elementAt(i)).rank = rank <= 13 ? rank : rank % 13;
		}

		sortCards(lower);

		boolean lowResult = isConsecutiveTriples(lower);
		if (lowResult)
			lastCard = (Card) lower.lastElement();

		for (int i = 0; i < lower.size(); i++)
			if (((Card) lower.elementAt(i)).rank < 3)
				((Card) lower.elementAt(i)).rank += 13;

		if (lowResult)
			cards = lower;

		return lowResult;
	}

	public final boolean isPair(Vector xcards, int startIndex) {
		if (xcards == null || xcards.size() < 2 + startIndex)
			return false;
		Card c1 = (Card) xcards.elementAt(0 + startIndex);
		Card c2 = (Card) xcards.elementAt(1 + startIndex);

		if (c1.rank == c2.rank)
			return true;

		return false;
	}

	public final boolean isValid() {
		if (handType >= 0)
			return true;
		return false;
	}

	private final boolean isConsecutive(Vector vt) {
		if (vt.size() < 2)
			return false;

		for (int i = 0; i < vt.size() - 1; i++) {
			Card c1 = (Card) vt.elementAt(i);
			Card c2 = (Card) vt.elementAt(i + 1);
			if (c2.rank != c1.rank + 1)
				return false;
		}
		return true;
	}

	/**
	 * Compares the first card of each pair with the first card of the next. For 5,5,6,6,7,7 it
	 * checks 5 against 6 at index 0 and 6 against 7 at index 2.
	 */
	private final boolean isConsecutivePairs(Vector vt) {
		int step = 2;
		for (int i = 0; i < vt.size() - step; i += step) {
			Card c1 = (Card) vt.elementAt(i);
			Card c2 = (Card) vt.elementAt(i + step);
			if (c2.rank != c1.rank + 1)
				return false;
		}
		return true;
	}

	private final boolean isConsecutiveTriples(Vector vt) {
		int step = 3;
		for (int i = 0; i < vt.size() - step; i += step) {
			Card c1 = (Card) vt.elementAt(i);
			Card c2 = (Card) vt.elementAt(i + step);
			if (c2.rank != c1.rank + 1)
				return false;
		}
		return true;
	}

	public final boolean isTriple(Vector xcards, int startIndex) {
		if (xcards == null || xcards.size() < 3 + startIndex)
			return false;
		Card c1 = (Card) xcards.elementAt(0 + startIndex);
		Card c2 = (Card) xcards.elementAt(1 + startIndex);
		Card c3 = (Card) xcards.elementAt(2 + startIndex);
		if (c1.rank == c2.rank && c1.rank == c3.rank) {
			this.lastCard = c3;
			return true;
		}
		return false;
	}

	/**
	 * Accepts a pair then a triple (lastCard is the fifth card) or a triple then a pair (lastCard
	 * is the third card). In both cases the triple's top card decides comparisons. Four equal
	 * ranks in either position are also accepted.
	 */
	public final boolean isFullHouse(Vector vt) {
		if (vt == null || vt.size() != 5)
			return false;

		if (isPair(vt, 0) && isTriple(vt, 2))
			return true;
		if (isTriple(vt, 0) && isPair(vt, 3))
			return true;
		if (isFourOfAKind(vt, 0) || isFourOfAKind(vt, 1))
			return true;

		return false;
	}

	public final int size() {
		return cards.size();
	}

	/**
	 * Selection sort in place, ascending by Card.compareTo; each pass swaps the smallest remaining
	 * card into position i.
	 */
	final void sortCards(Vector vt) {
		for (int i = 0; i < vt.size() - 1; i++) {
			int min = i;
			for (int j = i + 1; j < vt.size(); j++) {
				Card c1 = (Card) vt.elementAt(min);
				Card c2 = (Card) vt.elementAt(j);

				if (c1.compareTo(c2) > 0)
					min = j;
			}
			if (min != i) {
				Card backup = (Card) vt.elementAt(i);
				vt.setElementAt(vt.elementAt(min), i);
				vt.setElementAt(backup, min);
			}
		}

	}

}
