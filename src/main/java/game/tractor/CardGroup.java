/*
 * Holds a run of pair cards, one Card per pair, and compares runs by length first, then by top
 * card.
 */
package game.tractor;

import java.util.Vector;

final class CardGroup {
	Vector cards;

	public CardGroup(Vector g) {
		cards = g;
	}

	public final Card getLastCard() {
		return (Card) cards.elementAt(size() - 1);
	}

	public final boolean beats(CardGroup g) {
		// compare highest cards
		if (size() < g.size())
			return false;
		if (getLastCard().compareTo(g.getLastCard()) > 0)
			return true;
		return false;
	}

	/**
	 * Expands the run to both cards of each pair, e.g. [a,b] becomes [a,a,b,b].
	 */
	public final Vector doubleCards() {
		Vector v = new Vector();
		for (int i = 0; i < cards.size(); i++) {
			v.addElement(cards.elementAt(i));
			v.addElement(cards.elementAt(i));
		}
		return v;
	}

	public final int size() {
		return cards.size();
	}

	public final Card getFirstCard() {
		return (Card) cards.elementAt(0);
	}
}
