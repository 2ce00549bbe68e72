/*
 * Holds one analysed hand and tests it against numbered winning patterns. HandAnalyzer.analyze
 * fills the fields with per-bucket triplet, single and pair lists, the sorted hand and meld
 * counts. It then sets patternIndex and calls checkWin, which dispatches on that index and returns
 * whether the pattern holds. init must run first to size matchedIndexes and link the analyzer,
 * whose player, counts and mode fields some patterns read or write. The pair and triplet counters
 * compare neighbouring tiles only, so they expect equal tiles to sit together.
 */
package game.mahjong;

import java.util.Vector;

public class WinChecker {
	Vector hand;
	int concealedCount;
	int patternIndex;
	Vector[] specialGroups;
	Vector[] singles;
	Vector melds;
	Vector[] triplets;
	Vector allTiles;
	Vector concealedTiles;
	int[] matchedIndexes;
	Vector[] tilesBySuit;
	boolean robbingKong;
	boolean wonByDraw;
	int groupCount;
	int extraCount;
	Tile winTile;
	int meldTripletCount;
	int handTripletCount;
	int openCount;
	HandAnalyzer context;
	Vector[] extraGroups;
	boolean complete;

	/**
	 * The base rule treats a hand as complete only when isSingleTerminalPairHand accepts it;
	 * meldSets is not used.
	 */
	boolean isComplete(final Vector tiles, final Vector meldSets) {
		return this.isSingleTerminalPairHand(tiles);
	}

	final boolean isSingleSuit() {
		// Requires at least one tile in bucket 3 or 4 and tiles from exactly one of buckets 0 to
		// 2; a hand using only bucket 0 returns false.
		if (this.tilesBySuit[3].size() + this.tilesBySuit[4].size() == 0) {
			return false;
		}
		int suits = 0;
		for (int i = 0; i < 3; ++i) {
			if (this.tilesBySuit[i].size() != 0) {
				++suits;
			}
		}
		if (suits == 1) {
			return true;
		}
		return false;
	}

	final boolean isAllTerminalSets() {
		// Needs exactly four triplets and one pair in buckets 0 to 2, and each of those groups'
		// first tile must pass isEndpoint.
		if (this.triplets[0].size() + this.triplets[1].size() + this.triplets[2].size() != 4) {
			return false;
		}
		if (this.specialGroups[0].size() + this.specialGroups[1].size() + this.specialGroups[2].size() != 1) {
			return false;
		}
		for (int i = 0; i < 3; ++i) {
			for (int j = 0; j < this.triplets[i].size(); ++j) {
				if (!((TileSet) this.triplets[i].elementAt(j)).tileAt(0).isEndpoint()) {
					return false;
				}
			}
			for (int k = 0; k < this.specialGroups[i].size(); ++k) {
				if (!((TileSet) this.specialGroups[i].elementAt(k)).tileAt(0).isEndpoint()) {
					return false;
				}
			}
		}
		return true;
	}

	boolean hasTerminalGroup() {
		// Any triplet in bucket 3 or 4 returns true before mode is touched, leaving it at 0.
		if (this.triplets[3].size() + this.triplets[4].size() > 0) {
			return true;
		}
		for (int i = 0; i < 3; ++i) {
			final Vector group;
			if ((group = this.triplets[i]).size() < 1) {
				continue;
			}
			final String leadCodeString;
			// The test runs on one lead code string per bucket, so a bucket adds at most one to
			// mode however many of its triplets match.
			if ((leadCodeString = TileSet.toLeadCodeString(group)).indexOf("0") >= 0 || leadCodeString.indexOf("8") >= 0) {
				++this.context.mode;
			}
		}
		if (this.context.mode > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Counts equal neighbours and skips past each match; A A A B gives 1 and A A A A gives 2, so a
	 * triplet also counts as a pair.
	 */
	int countPairs(final Vector tiles) {
		int count = 0;
		if (tiles == null || tiles.size() <= 1) {
			return 0;
		}
		for (int i = 0; i < tiles.size() - 1; ++i) {
			if (((Tile) tiles.elementAt(i)).equals((Tile) tiles.elementAt(i + 1))) {
				++count;
				++i;
			}
		}
		return count;
	}

	/**
	 * Steps past each match by three; A A A A counts once, because i reaches 3 and the bound size
	 * - 2 = 2 ends the loop.
	 */
	int countTriplets(final Vector tiles) {
		int count = 0;
		if (tiles == null || tiles.size() <= 2) {
			return 0;
		}
		for (int i = 0; i < tiles.size() - 2; ++i) {
			final Tile first;
			final Tile second;
			final Tile third;
			if ((first = (Tile) tiles.elementAt(i)).equals(second = (Tile) tiles.elementAt(i + 1)) && second.equals(third = (Tile) tiles.elementAt(i + 2))) {
				++count;
				i += 2;
			}
		}
		return count;
	}

	/**
	 * Must run before the first analyze, since the analyzer's pattern loop reads
	 * matchedIndexes.length.
	 */
	public final void init(final int patternCount, final HandAnalyzer context) {
		this.matchedIndexes = new int[patternCount];
		this.context = context;
	}

	boolean isSingleTerminalPairHand(final Vector tiles) {
		if (tiles == null || tiles.size() != 14) {
			return false;
		}
		// Triplets are ruled out first because countPairs would count one as a pair; the pair test
		// then rejects any second pair, leaving 13 distinct tiles with one repeated.
		if (this.countTriplets(tiles) > 0) {
			return false;
		}
		if (this.countPairs(tiles) != 1) {
			return false;
		}
		for (int i = 0; i < tiles.size(); ++i) {
			if (!((Tile) tiles.elementAt(i)).isEndpoint()) {
				return false;
			}
		}
		return true;
	}

	public boolean checkWin() {
		// Reset on every call, so only pattern 21, through hasTerminalGroup, can leave mode above
		// zero.
		this.context.mode = 0;
		switch (this.patternIndex) {
		case 0:
			if (this.groupCount == 0 && this.isSingleTerminalPairHand(this.hand)) {
				return true;
			}
			return false;
		case 1:
			// These bucket patterns compare exact sizes, so a bucket holding more triplets than
			// required does not match.
			if (this.triplets[3].size() == 4) {
				return true;
			}
			return false;
		case 2:
			if (this.openCount + this.concealedCount == 4) {
				return true;
			}
			return false;
		case 3:
			return this.isAllTerminalSets();
		case 4:
			for (int i = 0; i < this.hand.size(); ++i) {
				if (!((Tile) this.hand.elementAt(i)).isHonor()) {
					return false;
				}
			}
			return true;
		case 5:
			return TileSet.allSameSuit(this.hand);
		case 6:
			if (this.triplets[4].size() == 3) {
				return true;
			}
			return false;
		case 7:
			return this.isSingleSuit();
		case 8:
			if (this.triplets[3].size() == 3 && this.specialGroups[3].size() == 1) {
				return true;
			}
			return false;
		case 9:
			if (this.triplets[4].size() == 2 && this.specialGroups[4].size() == 1) {
				return true;
			}
			return false;
		case 10:
			if (this.meldTripletCount + this.handTripletCount == 4) {
				return true;
			}
			return false;
		case 11:
			// Patterns 11 and 12 differ only in wonByDraw; both need the player's pendingCount to
			// be zero.
			if (this.context.player.pendingCount == 0 && !this.wonByDraw) {
				return true;
			}
			return false;
		case 12:
			if (this.context.player.pendingCount == 0 && this.wonByDraw) {
				return true;
			}
			return false;
		case 13:
			if (this.context.counts[1] == 0 && this.wonByDraw) {
				return true;
			}
			return false;
		case 14:
			// A robbing-kong win matches only when it was not won by draw.
			if (this.robbingKong && !this.wonByDraw) {
				return true;
			}
			return false;
		case 15: {
			final int roundWind;
			final String leadCodeString;
			// stageNo 9 gives 9 / 4 = 2 and 2 % 4 = 2, so the pattern matches when the bucket-3
			// triplets' lead code string contains "2".
			roundWind = this.context.player.stageNo / 4 % 4;
			if (this.triplets[3].size() < 1) {
				return false;
			}
			if ((leadCodeString = TileSet.toLeadCodeString(this.triplets[3])).indexOf(String.valueOf(roundWind)) >= 0) {
				return true;
			}
			return false;
		}
		case 16: {
			final int seatWind;
			final String leadCodeString;
			seatWind = this.context.player.getRelativeSeat();
			if (this.triplets[3].size() < 1) {
				return false;
			}
			if ((leadCodeString = TileSet.toLeadCodeString(this.triplets[3])).indexOf(String.valueOf(seatWind)) >= 0) {
				return true;
			}
			return false;
		}
		case 17:
			// Fails when decomposition produced no groups, which is always the case when analyze
			// ran with complete true.
			if (this.extraCount == 0 && this.extraCount == 0) {
				return false;
			}
			// Beyond that it needs no declared melds and a win by draw.
			if (this.groupCount == 0 && this.wonByDraw) {
				return true;
			}
			return false;
		case 18:
			// Needs four non-triplet groups and one pair in buckets 0 to 2; non-triplet melds also
			// count among singles.
			if (this.singles[0].size() + this.singles[1].size() + this.singles[2].size() != 4) {
				return false;
			}
			if (this.specialGroups[0].size() + this.specialGroups[1].size() + this.specialGroups[2].size() == 1) {
				return true;
			}
			return false;
		case 19:
			// openCount and concealedCount count only quads, so patterns 19, 20, 22, 25 and 26
			// test how many quads the hand holds.
			if (this.concealedCount + this.openCount == 3) {
				return true;
			}
			return false;
		case 20:
			if (this.concealedCount == 1) {
				return true;
			}
			return false;
		case 21:
			return this.hasTerminalGroup();
		case 22:
			if (this.openCount == 1) {
				return true;
			}
			return false;
		case 23:
			return this.wonByDraw;
		case 24:
			if (this.triplets[4].size() >= 1) {
				return true;
			}
			return false;
		case 25:
			if (this.openCount == 2) {
				return true;
			}
			return false;
		case 26:
			if (this.concealedCount == 2) {
				return true;
			}
			return false;
		default:
			return false;
		}
	}
}
