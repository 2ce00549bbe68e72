/*
 * Decides whether concealed tiles plus declared melds form a winning shape and, when asked, which
 * scoring patterns the hand meets. checkHand first asks the checker whether the hand is complete
 * as it stands. Otherwise the concealed tiles must split into groups that, together with the
 * melds, total five. analyze then sorts melds and groups into per-bucket lists and copies them
 * onto the shared checker. It runs checkWin once per pattern index, and collectTiles rebuilds
 * resultTiles.
 */
package game.mahjong;

import java.util.Vector;

import app.game.GameFactory;

public final class HandAnalyzer {
	Vector resultTiles;
	/**
	 * Only counts[1] is read here, by pattern 13, which needs it to be zero.
	 */
	int[] counts;
	MahjongTable player;
	WinChecker checker;
	/**
	 * Scratch counter that checkWin resets to 0 and hasTerminalGroup raises.
	 */
	int mode;
	/**
	 * Number of valid leading entries in checker.matchedIndexes after analyze; later entries keep
	 * values from earlier runs.
	 */
	int resultCount;

	public HandAnalyzer(final MahjongTable player) {
		this.resultTiles = new Vector();
		this.counts = new int[2];
		this.resultCount = 0;
		this.player = player;
		// Levels 4 and 6 use the base WinChecker with 27 patterns and every other level a
		// HandChecker with 80; that count also bounds the pattern loop in analyze.
		if (GameFactory.level == 4 || GameFactory.level == 6) {
			(this.checker = new WinChecker()).init(27, this);
			return;
		}
		(this.checker = new HandChecker()).init(80, this);
	}

	final boolean checkHand(final Vector tiles, final Vector melds, final boolean wonByDraw, final boolean robbingKong, final Tile winTile, final boolean fullAnalysis) {
		Vector[] decompose = null;
		final boolean complete;
		// A complete hand skips decomposition, so decompose stays null and is passed on as null.
		if (!(complete = this.checker.isComplete(tiles, melds))) {
			int setCount = (melds == null) ? 0 : melds.size();
			final Vector[] groupBySuit;
			groupBySuit = TileSet.groupBySuit(tiles);
			decompose = new Vector[5];
			for (int i = 0; i < 5; ++i) {
				// A null result means that bucket's tiles cannot be split into groups, which
				// rejects the hand at once.
				decompose[i] = TileSet.decompose(groupBySuit[i]);
				if (decompose[i] == null) {
					return false;
				}
				setCount += decompose[i].size();
			}
			// Melds and decomposed groups, pairs included, must total exactly five; three melds
			// plus one run and one pair give 3 + 2 = 5 and pass.
			if (setCount != 5) {
				return false;
			}
		}
		// Without fullAnalysis only the shape is checked, and resultTiles, resultCount and
		// matchedIndexes keep their previous contents.
		if (fullAnalysis) {
			this.analyze(tiles, melds, wonByDraw, robbingKong, winTile, complete, decompose);
		}
		return true;
	}

	/**
	 * groups may be null only when complete is true, because that branch returns before reading
	 * it.
	 */
	final void collectTiles(final Vector tiles, final Vector melds, final boolean complete, final Vector[] groups) {
		if (complete) {
			this.resultTiles = TileSet.copyOf(tiles);
			return;
		}
		this.resultTiles.removeAllElements();
		for (int i = 0; i < groups.length; ++i) {
			if (groups[i] != null) {
				for (int j = 0; j < groups[i].size(); ++j) {
					final TileSet set = (TileSet) groups[i].elementAt(j);
					for (int k = 0; k < set.size(); ++k) {
						this.resultTiles.addElement(set.tileAt(k));
					}
				}
			}
		}
		if (melds != null) {
			for (int i = 0; i < melds.size(); ++i) {
				final TileSet set = (TileSet) melds.elementAt(i);
				for (int k = 0; k < set.size(); ++k) {
					this.resultTiles.addElement(set.tileAt(k));
				}
			}
			return;
		}
	}

	/**
	 * complete is checkHand's flag of the same name. When it is true no decomposition runs and
	 * extraGroups stays null.
	 */
	final void analyze(final Vector tiles, final Vector melds, final boolean wonByDraw, final boolean robbingKong, final Tile winTile, final boolean complete, final Vector[] groups) {
		// Reset first so that patterns found for an earlier hand are not counted again.
		this.resultCount = 0;
		final Vector[] triplets = new Vector[5];
		final Vector[] singles = new Vector[5];
		final Vector[] specialGroups = new Vector[5];
		final Vector[] tilesBySuit = new Vector[5];
		final Vector[] extraGroups = new Vector[5];
		final Vector allSets = new Vector();
		final Vector hand = new Vector();
		int meldTripletCount = 0;
		int handTripletCount = 0;
		int openCount = 0;
		int concealedCount = 0;
		int groupCount = 0;
		int extraCount = 0;
		for (int i = 0; i < 5; ++i) {
			triplets[i] = new Vector();
			singles[i] = new Vector();
			specialGroups[i] = new Vector();
			tilesBySuit[i] = new Vector();
		}
		TileSet set;
		// The loop stops at the first null meld as well as at the end; the first tile's kind picks
		// which of the five buckets the meld goes to.
		for (int j = 0; melds != null && j < melds.size() && (set = (TileSet) melds.elementAt(j)) != null; ++j) {
			final int suit = set.tileAt(0).kind;
			++groupCount;
			allSets.addElement(set);
			// Only the first three tiles of each meld go into hand and tilesBySuit, so a quad
			// contributes three tiles there.
			for (int k = 0; k < 3; ++k) {
				final Tile tile = set.tileAt(k);
				TileSet.insertTileSorted(hand, tile);
				TileSet.insertTileSorted(tilesBySuit[suit], tile);
			}
			if (set.isQuad()) {
				// A quad whose index is 0 counts as concealed, any other index as open.
				if (set.index == 0) {
					++concealedCount;
				} else {
					++openCount;
				}
			}
			if (set.isTriplet()) {
				++meldTripletCount;
				TileSet.insertSetSorted(triplets[suit], set);
			} else {
				TileSet.insertSetSorted(singles[suit], set);
			}
		}
		for (int l = 0; l < tiles.size(); ++l) {
			final Tile tile = (Tile) tiles.elementAt(l);
			TileSet.insertTileSorted(hand, tile);
			TileSet.insertTileSorted(tilesBySuit[tile.kind], tile);
		}
		if (!complete) {
			// Decomposes the concealed tiles again rather than reusing groups, relying on every
			// bucket splitting as checkHand already verified.
			final Vector[] groupBySuit = TileSet.groupBySuit(tiles);
			for (int suit = 0; suit < 5; ++suit) {
				extraGroups[suit] = TileSet.decompose(groupBySuit[suit]);
				for (int m = 0; m < extraGroups[suit].size(); ++m) {
					final TileSet group = (TileSet) extraGroups[suit].elementAt(m);
					allSets.addElement(group);
					++extraCount;
					// Triplets go to triplets, pairs to specialGroups and any other group to
					// singles; every one also adds to extraCount.
					if (group.isTriplet()) {
						++handTripletCount;
						TileSet.insertSetSorted(triplets[suit], group);
					} else if (group.isPair()) {
						TileSet.insertSetSorted(specialGroups[suit], group);
					} else {
						TileSet.insertSetSorted(singles[suit], group);
					}
				}
			}
		}
		// Every pattern is checked in turn; matching ones are recorded in order
		for (int pattern = 0; pattern < this.checker.matchedIndexes.length; ++pattern) {
			this.checker.triplets = triplets;
			this.checker.singles = singles;
			this.checker.specialGroups = specialGroups;
			this.checker.tilesBySuit = tilesBySuit;
			this.checker.hand = hand;
			this.checker.allTiles = allSets;
			this.checker.meldTripletCount = meldTripletCount;
			this.checker.handTripletCount = handTripletCount;
			this.checker.openCount = openCount;
			this.checker.concealedCount = concealedCount;
			this.checker.groupCount = groupCount;
			this.checker.extraCount = extraCount;
			this.checker.patternIndex = pattern;
			this.checker.concealedTiles = tiles;
			this.checker.melds = melds;
			this.checker.wonByDraw = wonByDraw;
			this.checker.robbingKong = robbingKong;
			this.checker.winTile = winTile;
			this.checker.extraGroups = extraGroups;
			this.checker.complete = complete;
			boolean checkWin = false;
			// An exception from a pattern check is printed and treated as no match, so the
			// remaining patterns still run.
			try {
				checkWin = this.checker.checkWin();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (checkWin) {
				// Hits are packed from index 0 in ascending pattern order; matches on patterns 5
				// and 23 leave matchedIndexes starting 5, 23 with resultCount 2.
				this.checker.matchedIndexes[this.resultCount] = pattern;
				++this.resultCount;
			}
		}
		this.collectTiles(tiles, melds, complete, groups);
	}
}
