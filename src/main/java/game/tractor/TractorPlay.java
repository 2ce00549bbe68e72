/*
 * Analyses one play of cards. After checking that all cards share a play suit, it splits them into
 * singles, pairs and runs of consecutive pairs (groups), then judges whether this play beats
 * another. analyze fills singles and pairs from adjacent equal cards. buildGroups joins pairs that
 * canFollow one another into CardGroups sorted largest first, leaving only the ungrouped ones in
 * pairs. compareTo, canFollow and the other queries read these vectors, so they depend on analyze
 * having run, which the constructor does.
 */
package game.tractor;

import java.util.Vector;

//一波单独的拖拉机出牌
public final class TractorPlay {
	/**
	 * Total number of pairs, including those inside groups; pairCount minus pairs.size() is the
	 * number of grouped pairs.
	 */
	public int pairCount;
	Vector cards;
	Vector groups;
	Vector pairs;
	/**
	 * Every pair found, grouped or not, while pairs is reduced to the ungrouped ones.
	 */
	Vector allPairs = new Vector();
	Vector singles;
	CardTable rules;

	public TractorPlay(Vector vcards, boolean isCode, CardTable ta) {
		this.pairCount = 0;
		this.rules = ta;
		cards = new Vector();
		for (int i = 0; i < vcards.size(); i++) {
			Object o = vcards.elementAt(i);
			if (isCode) {
				String code = (String) o;
				Card card = new Card(code, this.rules);
				cards.addElement(card);
			} else
				cards.addElement(o);
		}
		analyze();
	}

	public final void analyze() {
		singles = new Vector();
		pairs = new Vector();
		groups = new Vector();

		// mixed play suits are not analyzed
		if (isSameSuit() == false)
			return;

		// Relies on equal cards being adjacent in cards, because nothing here sorts them. Example:
		// a,a,b,c,c gives pairs a and c and single b. When a pair ends at the last index, the skip
		// ends the loop before the last-card branch is reached.
		for (int i = 0; i < cards.size(); i++) {
			Card ac = (Card) cards.elementAt(i);

			// 最后一张必然拿出来
			if (i == size() - 1)
				singles.addElement(ac);
			else {
				Card b = (Card) cards.elementAt(i + 1);
				if (ac.equals(b)) {
					pairs.addElement(ac);
					// skip the second card of the pair
					i++;
				} else
					singles.addElement(ac);
			}
		}
		// Counted before buildGroups removes grouped pairs from pairs.
		pairCount = pairs.size();
		buildGroups();

	}

	/**
	 * Groups are appended here, not reset, so this is reached through analyze, which clears groups
	 * first.
	 */
	public final void buildGroups() {
		for (int i = 0; i < pairs.size(); i++) {
			// collect consecutive pairs into one group
			Vector g = new Vector();
			g.addElement(pairs.elementAt(i));
			// A last pair with nothing after it cannot start a group.
			if (i == pairs.size() - 1)
				break;
			for (int j = i + 1; j < pairs.size(); j++) {
				Card last = (Card) pairs.elementAt(j - 1);
				Card current = (Card) pairs.elementAt(j);
				if (current.canFollow(last)) {
					g.addElement(current);
					// Advancing the outer index skips the pairs just taken, so each pair belongs
					// to at most one group.
					i++;
				} else
					break;
			}
			// A lone pair is not a group and stays in pairs.
			if (g.size() > 1)
				addSortedGroup(groups, new CardGroup(g));
		}
		// keep a copy of all pairs
		allPairs.removeAllElements();
		for (int i = 0; i < pairs.size(); i++) {
			allPairs.addElement(pairs.elementAt(i));
		}
		// remove the pairs that belong to a group
		for (int i = 0; i < groups.size(); i++) {
			// Removal goes by suit and rank equality, leaving pairs with only the ungrouped ones.
			CardGroup cg = (CardGroup) groups.elementAt(i);
			Vector cs = cg.cards;
			for (int j = 0; j < cs.size(); j++) {
				pairs.removeElement(cs.elementAt(j));
			}
		}
	}

	public final Card getLastCard() {
		if (cards.size() == 0)
			return null;
		return (Card) cards.elementAt(size() - 1);
	}

	/**
	 * Taken from allPairs, so it can return a pair that sits inside a group.
	 */
	public final Card getLastPair() {
		if (allPairs.size() == 0)
			return null;
		return (Card) allPairs.elementAt(allPairs.size() - 1);
	}

	public final boolean beats(Card c) {
		if (getLastCard().compareTo(c) > 0)
			return true;
		return false;
	}

	/**
	 * Returns -1 when this play cannot beat play. That happens with mixed suits, a different plain
	 * suit, fewer pairs, or no groups able to cover play's groups. Otherwise the last cards
	 * decide.
	 */
	public final int compareTo(TractorPlay play) {
		if (play == null)
			return 0;
		if (!isSameSuit())
			return -1;

		// a plain suit play must match the other play's suit
		if (getPlaySuit() >= 0 && getPlaySuit() <= 3 && getPlaySuit() != play.getPlaySuit())
			return -1;

		if (this.pairCount < play.pairCount)
			return -1;

		// Checking this.groups.size() first means canFollow always sees at least one group of
		// ours.
		if (play.groups.size() > 0) {
			if (this.groups.size() == 0)
				return -1;

			if (!this.canFollow(play))
				return -1;
		}

		return this.getLastCard().compareTo(play.getLastCard());
	}

	public final int getPlaySuit() {
		if (!isSameSuit()) // invalid
			return -1;
		Card front = (Card) cards.elementAt(0);
		return front.getPlaySuit();
	}

	public final int[] getGroupSizes() {
		int[] szs = new int[groups.size()];
		for (int i = 0; i < groups.size(); i++) {
			CardGroup cg = (CardGroup) groups.elementAt(i);
			szs[i] = cg.size();
		}
		return szs;
	}

	public final boolean isSingleGroup() {
		// only one group, one pair or one single card
		if (groups.size() == 1 && pairs.size() == 0 && singles.size() == 0)
			return true;
		if (groups.size() == 0 && pairs.size() == 1 && singles.size() == 0)
			return true;
		if (groups.size() == 0 && pairs.size() == 0 && singles.size() == 1)
			return true;
		return false;
	}

	public final boolean beatsGroup(CardGroup g) {
		for (int i = 0; i < groups.size(); i++) {
			CardGroup current = (CardGroup) groups.elementAt(i);
			if (current.beats(g))
				return true;
		}
		return false;
	}

	/**
	 * Both size arrays are sorted largest first, so ours[0] is our longest run. Example with two
	 * groups: theirs 3,2 against ours 5 passes because 3+2 ≤ 5; theirs 3,2 against ours 3,1 fails
	 * both tests.
	 */
	public final boolean canFollow(TractorPlay play) {
		int[] ours = this.getGroupSizes();
		int[] theirs = play.getGroupSizes();

		if (play.groups.size() >= 4)
			return false;

		// With one group of ours, only the counts of grouped pairs are compared, not how they are
		// split.
		if (this.groups.size() == 1) {
			if ((pairCount - pairs.size()) >= (play.pairCount - play.pairs.size()))
				return true;
			else
				return false;

		}

		if (play.groups.size() == 1) {
			if (theirs[0] <= ours[0])
				return true;
			else
				return false;
		}

		if (play.groups.size() == 2) {
			if (theirs[0] + theirs[1] <= ours[0])
				return true;
			if (theirs[0] <= ours[0] && theirs[1] <= ours[1])
				return true;
		}
		// Three groups fit into two of ours as for two groups, or with three or more of ours each
		// into one of its own.
		if (play.groups.size() == 3) {
			if (theirs[0] + theirs[1] + theirs[2] <= ours[0])
				return true;
			if (theirs[0] + theirs[1] <= ours[0] && theirs[2] <= ours[1])
				return true;
			if (theirs[0] + theirs[2] <= ours[0] && theirs[1] <= ours[1])
				return true;
			if (theirs[1] + theirs[2] <= ours[0] && theirs[0] <= ours[1])
				return true;
			if (theirs[1] + theirs[2] <= ours[1] && theirs[0] <= ours[0])
				return true;
			// A third group of ours is required before ours[2] is read.
			if (this.groups.size() > 2 && theirs[0] <= ours[0] && theirs[1] <= ours[1] && theirs[2] <= ours[2])
				return true;
		}
		return false;
	}

	public final boolean beatsLastPair(Card c) {
		// 有的是pair没有拖拉机
		if (getLastPair() != null && getLastPair().compareTo(c) > 0)
			return true;
		return false;
	}

	/**
	 * Compares getPlaySuit, so all trump cards count as one suit; an empty play counts as
	 * same-suit.
	 */
	public final boolean isSameSuit() {
		// check if all cards have the same play suit
		if (cards.size() == 0)
			return true;

		Card front = (Card) cards.elementAt(0);

		int suit = front.getPlaySuit();
		for (int i = 1; i < cards.size(); i++) {
			Card c = (Card) cards.elementAt(i);
			int cr = c.getPlaySuit();
			if (cr != suit)
				return false;
		}

		return true;
	}

	public final int size() {
		return cards.size();
	}

	public final Card getFirstSingle() {
		if (singles.size() > 0)
			return (Card) singles.elementAt(0);
		else
			return null;
	}

	public final Card getFirstPair() {
		if (pairs.size() > 0)
			return (Card) pairs.elementAt(0);
		else
			return null;
	}

	/**
	 * Finds the group starting with the play's first card, matched by suit and rank.
	 */
	public final CardGroup findGroup() {
		for (int i = 0; i < groups.size(); i++) {
			CardGroup g = (CardGroup) groups.elementAt(i);
			if (g.getFirstCard().equals(cards.elementAt(0)))
				return g;
		}
		return null;
	}

	/**
	 * Inserts g before the first strictly smaller group, or appends it, so equal sizes keep
	 * arrival order. Adding 2 to 3,2 gives 3,2,2, and adding 4 gives 4,3,2.
	 */
	public final void addSortedGroup(Vector a, CardGroup g) {
		// keeps the groups ordered by size, largest first
		if (a.size() == 0) {
			a.addElement(g);
			return;
		}

		for (int i = 0; i < a.size(); i++) {
			CardGroup current = (CardGroup) a.elementAt(i);
			if (g.size() > current.size()) {
				a.insertElementAt(g, i);
				return;
			}
			if (i == a.size() - 1) {
				a.addElement(g);
				return;
			}
		}
	}

	public final String toString() {
		if (!isSameSuit())
			return "垫牌";
		String str = "";
		for (int i = 0; i < groups.size(); i++) {
			CardGroup cg = (CardGroup) groups.elementAt(i);
			Vector cs = cg.cards;

			str += "link:";

			for (int j = 0; j < cs.size(); j++) {
				Card c = (Card) cs.elementAt(j);
				str += c.toString() + " ";
			}

			str += "\n";
		}
		str += "pair size:" + pairs.size() + "\n";
		str += "single size:" + singles.size();
		return str;
	}

}
