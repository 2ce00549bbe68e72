/*
 * Decides whether a hand meets the condition chosen by patternIndex. checkWin zeroes context.mode
 * and then switches on patternIndex; it answers many cases from inherited counts and per-suit
 * group lists (triplets, singles, specialGroups, extraGroups, tilesBySuit, allTiles) and hands the
 * rest to the predicates below. The shape helpers find pairs and triples by comparing neighbouring
 * tiles, so the tile Vectors they receive must be in sorted order. Several helpers add one to
 * context.mode per match and report whether it is above zero, which counts from a clean start only
 * because checkWin zeroes it first. The swap checks rebuild the concealed tiles with one winning
 * tile traded for a shifted one and ask context.checkHand whether the altered hand still wins.
 */
package game.mahjong;

import java.util.Vector;

/**
 * Holds no fields of its own; the predicates read the grouped hand data inherited from WinChecker,
 * and the only shared value any of them writes is context.mode.
 */
public final class HandChecker extends WinChecker
{

    /**
     * 手牌が和了形か判定
     * hasSevenPairs、isCompleteStandard、isStandardWithPairs、isSingleTerminalPairHand、isLayoutWin の順で判定
     */
    final boolean isComplete(Vector v, Vector v2)
    {
        // The five tests run in a fixed order and the first that passes ends the call; each
        // rejects a null list by itself, so a null v falls through to false.
        if(hasSevenPairs(v))
            return true;
        if(isCompleteStandard(v))
            return true;
        if(isStandardWithPairs(v))
            return true;
        if(isSingleTerminalPairHand(v))
            return true;
        // isLayoutWin runs last and is the only test that also takes v2, whose size it adds into
        // its group count.
        if(isLayoutWin(v, v2))
            return true;
        return false;
    }

    /**
     * 和了牌(位2なら順子の3枚目、位6なら順子の1枚目)を位2は shiftUp(3)、位6は shiftDown(3) した牌に替えると和了形でなくなるか判定
     */
    final boolean canCompleteWithTile()
    {
        // A hand that isComplete accepts whole, or one with no winning tile, never qualifies.
        if(complete)
            return false;
        // Without a winning tile there is nothing to swap, so the check fails.
        if(winTile == null)
            return false;
        int i = winTile.kind;
        // Only tiles of kind 0-2 are shifted by rank here; a winning tile of kind 3 or above fails
        // at once.
        if(i >= 3)
            return false;
        i = winTile.rank;
        // Rank 2 looks for the winning tile as the last tile of a run: a run ranked 0-1-2
        // completed by its rank-2 tile is tested by trading that tile for rank 5.
        if(i == 2)
        {
            // A run whose swap still wins does not end the scan; the next run ending in the
            // winning tile, in this or a later suit list, is tried.
            for(int j = 0; j < extraGroups.length; j++)
            {
                if(extraGroups[j].size() == 0)
                    continue;
                for(int k = 0; k < extraGroups[j].size(); k++)
                {
                    TileSet tileset = (TileSet)extraGroups[j].elementAt(k);
                    if(tileset == null || !tileset.isChow())
                        continue;
                    // Element 2 of the run's tiles is compared with winTile by equals, so matching
                    // is by tile value rather than by object identity.
                    Tile tile = (Tile)tileset.tiles.elementAt(2);
                    if(tile.equals(winTile))
                    {
                        // removeElement takes out only the first tile equal to winTile, so any
                        // other copies of it stay in the altered hand.
                        Vector v1 = TileSet.copyOf(concealedTiles);
                        v1.removeElement(winTile);
                        Tile tile2 = winTile.shiftUp(3);
                        // If no shifted tile exists, the whole method answers false, even when
                        // other runs remain unchecked.
                        if(tile2 == null)
                            return false;
                        // insertTileSorted places the substitute in order, so the altered hand
                        // stays sorted for checkHand.
                        TileSet.insertTileSorted(v1, tile2);
                        // checkHand receives the altered tiles with the original melds, the
                        // wonByDraw and robbingKong flags, the original winTile and false; the
                        // check succeeds only when the altered hand no longer wins.
                        if(!context.checkHand(v1, melds, wonByDraw, robbingKong, winTile, false))
                            return true;
                    }
                }

            }

            // Reached when no run ends in the winning tile or when every such swap still produced
            // a winning hand.
            return false;
        }
        // Rank 6 mirrors rank 2, looking for the winning tile as the first tile of a run.
        if(i == 6)
        {
            for(int i1 = 0; i1 < extraGroups.length; i1++)
            {
                if(extraGroups[i1].size() == 0)
                    continue;
                for(int l1 = 0; l1 < extraGroups[i1].size(); l1++)
                {
                    TileSet tileset1 = (TileSet)extraGroups[i1].elementAt(l1);
                    if(tileset1 == null || !tileset1.isChow())
                        continue;
                    // Element 0 is the run's first tile.
                    Tile tile1 = (Tile)tileset1.tiles.elementAt(0);
                    if(tile1.equals(winTile))
                    {
                        Vector v3 = TileSet.copyOf(concealedTiles);
                        v3.removeElement(winTile);
                        // The mirror of the swap for rank 2: one copy of the winning tile is
                        // replaced by the tile three ranks lower, so a winning rank 6 becomes rank 3.
                        Tile tile4 = winTile.shiftDown(3);
                        // A missing lower tile ends the method with false.
                        if(tile4 == null)
                            return false;
                        TileSet.insertTileSorted(v3, tile4);
                        // As with rank 2, success means the rank-3 substitute leaves a hand that
                        // checkHand does not accept.
                        if(!context.checkHand(v3, melds, wonByDraw, robbingKong, winTile, false))
                            return true;
                    }
                }

            }

            return false;
        } else
        {
            // Any winning tile rank other than 2 or 6 never qualifies.
            return false;
        }
    }

    /**
     * 和了牌が対子の牌のとき、±1・±3ずらした牌に替えてもどれも和了形にならないか判定
     */
    final boolean canClaimWithSwaps()
    {
        // The complete flag that stops canCompleteWithTile stops this check the same way.
        if(complete)
            return false;
        if(winTile == null)
            return false;
        // Every suit list of extraGroups is searched for a pair whose tile equals winTile; the
        // first such pair decides the result, and later pairs are never looked at.
        for(int i = 0; i < extraGroups.length; i++)
        {
            if(extraGroups[i].size() == 0)
                continue;
            // The counter is advanced at the end of the body rather than in the header; each path
            // through the body either returns or reaches that increment.
            for(int j = 0; j < extraGroups[i].size();)
            {
                TileSet tileset = (TileSet)extraGroups[i].elementAt(j);
                if(tileset != null && tileset.isPair())
                {
                    Tile tile = (Tile)tileset.tiles.elementAt(0);
                    if(tile.equals(winTile))
                    {
                        // A pair on a tile of kind 3 or higher passes straight away, without any
                        // swap.
                        if(winTile.kind >= 3)
                            return true;
                        // Four substitutes are tried, each built again from concealedTiles with
                        // one winTile removed: three up, three down, one down, one up, so a rank-4
                        // winning tile is traded for ranks 7, 1, 3 and 5.
                        Vector v1 = TileSet.copyOf(concealedTiles);
                        v1.removeElement(winTile);
                        Tile tile3 = winTile.shiftUp(3);
                        // A shift that yields null is skipped rather than ending the check, unlike
                        // in canCompleteWithTile.
                        if(tile3 != null)
                        {
                            TileSet.insertTileSorted(v1, tile3);
                            // Any substitute that still wins makes the whole check false.
                            if(context.checkHand(v1, melds, wonByDraw, robbingKong, winTile, false))
                                return false;
                        }
                        Vector v2 = TileSet.copyOf(concealedTiles);
                        v2.removeElement(winTile);
                        Tile tile4 = winTile.shiftDown(3);
                        if(tile4 != null)
                        {
                            TileSet.insertTileSorted(v2, tile4);
                            if(context.checkHand(v2, melds, wonByDraw, robbingKong, winTile, false))
                                return false;
                        }
                        Vector v3 = TileSet.copyOf(concealedTiles);
                        v3.removeElement(winTile);
                        Tile tile5 = winTile.shiftDown(1);
                        if(tile5 != null)
                        {
                            TileSet.insertTileSorted(v3, tile5);
                            if(context.checkHand(v3, melds, wonByDraw, robbingKong, winTile, false))
                                return false;
                        }
                        Vector v4 = TileSet.copyOf(concealedTiles);
                        v4.removeElement(winTile);
                        Tile tile6 = winTile.shiftUp(1);
                        if(tile6 != null)
                        {
                            TileSet.insertTileSorted(v4, tile6);
                            if(context.checkHand(v4, melds, wonByDraw, robbingKong, winTile, false))
                                return false;
                        }
                        // Only when none of the available substitutes wins does the pair on the
                        // winning tile count.
                        return true;
                    }
                }
                j++;
            }

        }

        // No pair matching winTile was found in any list of extraGroups.
        return false;
    }

    /**
     * スート0-2の先頭の組を揃えた先頭牌コードが036になるか判定
     */
    final boolean hasThreeSuitRun()
    {
        // Needs at least one group in singles for each of suits 0, 1 and 2.
        if(singles[0].size() < 1 || singles[1].size() < 1 || singles[2].size() < 1)
            return false;
        int i = -1;
        // The base suit is the first with exactly two groups, or suit 0 when none has two; each of
        // its groups is tried against the first group of each other suit.
        for(int j = 0; j < 3; j++)
        {
            if(singles[j].size() != 2)
                continue;
            i = j;
            break;
        }

        int k = i < 0 ? 0 : i;
        for(int l = 0; l < singles[k].size(); l++)
        {
            Vector v1 = new Vector();
            TileSet tileset = (TileSet)singles[k].elementAt(l);
            // insertSetSorted keeps v1 ordered as each of the three groups is added, so the lead
            // code string comes out sorted.
            TileSet.insertSetSorted(v1, tileset);
            // (k + 1) % 3 and (k + 2) % 3 name the other two suits, so for base suit 2 they are
            // suits 0 and 1.
            tileset = (TileSet)singles[(k + 1) % 3].firstElement();
            // offsetTilesAlt is called with the base suit index k on the other suit's group before
            // it is merged.
            tileset = tileset.offsetTilesAlt(k);
            TileSet.insertSetSorted(v1, tileset);
            tileset = (TileSet)singles[(k + 2) % 3].firstElement();
            tileset = tileset.offsetTilesAlt(k);
            TileSet.insertSetSorted(v1, tileset);
            // The merged lead codes are compared with the literal as one string; only the first
            // group of each non-base suit ever takes part.
            String s1 = TileSet.toLeadCodeString(v1);
            if(s1.equals("036"))
                return true;
        }

        return false;
    }

    /**
     * 七対子か判定(対子が7組)
     */
    final boolean hasSevenPairs(Vector v)
    {
        if(v == null)
            return false;
        // countPairs pairs off equal neighbours, so four equal tiles in a sorted hand count as two
        // of the seven pairs.
        if(countPairs(v) == 7)
            return true;
        return false;
    }

    /**
     * 3組以上ある最初のスートの面子の先頭牌コードが連番か判定(4組なら前3組か後3組)
     */
    final boolean hasRunWithTerminal()
    {
        // Only the first suit among 0-2 with three or four groups in triplets is judged; it
        // returns either way, so later suits are never examined.
        for(int i = 0; i < 3; i++)
        {
            if(triplets[i].size() == 4)
            {
                String s = TileSet.toLeadCodeString(triplets[i]);
                // With four groups either window of three lead codes may pass: for lead codes 1234
                // the windows 123 and 234 are tried.
                if(TileSet.isConsecutive(s.substring(0, 3)) || TileSet.isConsecutive(s.substring(1)))
                    return true;
                return false;
            }
            if(triplets[i].size() == 3)
            {
                String s1 = TileSet.toLeadCodeString(triplets[i]);
                if(TileSet.isConsecutive(s1))
                    return true;
                return false;
            }
        }

        // Reached when no suit of 0-2 holds three or four groups.
        return false;
    }

    /**
     * 14枚で同じ牌3枚の組がなく、対子が1組のみで、全ての牌が isEndpoint か判定
     */
    final boolean isSingleTerminalPairHand(Vector v)
    {
        if(v == null)
            return false;
        // Only a full 14-tile hand can qualify.
        if(v.size() != 14)
            return false;
        // On sorted tiles this rejects three equal neighbours, so no tile may appear three or more
        // times.
        if(countTriplets(v) > 0)
            return false;
        // Exactly one pair of equal neighbours must remain, so one tile appears twice and the
        // other twelve are all different.
        if(countPairs(v) != 1)
            return false;
        // Every tile must also be isEndpoint; the first tile that is not ends the check.
        for(int i = 0; i < v.size(); i++)
        {
            Tile tile = (Tile)v.elementAt(i);
            if(!tile.isEndpoint())
                return false;
        }

        return true;
    }

    /**
     * スート0-2から位0/1/2始まりの3枚組(位 j, j+3, j+6)を1つずつ取り除き、残りで和了形になるか判定
     */
    final boolean isLayoutWin(Vector v, Vector v1)
    {
        if(v == null)
            return false;
        // Fewer than nine tiles cannot hold three triples of three tiles each.
        if(v.size() < 9)
            return false;
        // groupBySuit yields per-suit lists indexed 0-4; the triple removal below works on these
        // lists.
        Vector v2[] = TileSet.groupBySuit(v);
        // aflag marks which start ranks 0, 1 and 2 are taken, so each of suits 0-2 must use a
        // different start.
        boolean aflag[] = new boolean[3];
        // Each of suits 0-2 takes the lowest free start whose three tiles it holds, with no going
        // back; if no free start fits, the hand fails. Suit 0 holding ranks 1, 4 and 7 fails start
        // 0 and takes start 1.
        for(int i = 0; i < 3; i++)
            if(!aflag[0] && removeTripleAt(i, v2[i], 0))
                aflag[0] = true;
            else
            if(!aflag[1] && removeTripleAt(i, v2[i], 1))
                aflag[1] = true;
            else
            if(!aflag[2] && removeTripleAt(i, v2[i], 2))
                aflag[2] = true;
            else
                return false;

        // v itself, as passed in, is first given to isCompleteStandard.
        if(isCompleteStandard(v))
            return true;
        // The group count starts at the size of v1 plus the three triples just taken out.
        int j = v1.size() + 3;
        // Each of the five suit lists must decompose; a null result ends the check, and otherwise
        // its size is added to the count.
        for(int k = 0; k < 5; k++)
        {
            Vector v3 = TileSet.decompose(v2[k]);
            if(v3 == null)
                return false;
            j += v3.size();
        }

        // The count must come to exactly 5: with one entry in v1 it starts at 4, so all leftover
        // tiles together must decompose into a single element.
        if(j == 5)
            return true;
        return false;
    }

    /**
     * 捨て牌と副露面子の中にある指定牌の枚数を数える
     */
    final int countTileInHand(Tile tile)
    {
        int i = 0;
        // A null tile counts as zero.
        if(tile == null)
            return 0;
        // Equal tiles in the discard list of context.player are counted first.
        for(int j = 0; j < context.player.discards.size(); j++)
        {
            Tile tile1 = (Tile)context.player.discards.elementAt(j);
            if(tile1.equals(tile))
                i++;
        }

        // Every tile of every non-empty meld list of context.player is then compared, skipping
        // null sets and tiles, and both counts are summed for case 56 of checkWin.
        for(int k = 0; k < context.player.melds.length; k++)
        {
            if(context.player.melds[k].size() == 0)
                continue;
            for(int l = 0; l < context.player.melds[k].size(); l++)
            {
                TileSet tileset = (TileSet)context.player.melds[k].elementAt(l);
                if(tileset == null)
                    continue;
                for(int i1 = 0; i1 < tileset.size(); i1++)
                {
                    Tile tile2 = (Tile)tileset.tiles.elementAt(i1);
                    if(tile2 != null && tile2.equals(tile))
                        i++;
                }

            }

        }

        return i;
    }

    /**
     * 同じ牌が3枚続く組の数を数える
     */
    final int countTriplets(Vector v)
    {
        int i = 0;
        if(v == null)
            return 0;
        // Two tiles or fewer cannot hold three equal neighbours.
        if(v.size() <= 2)
            return 0;
        // A match moves the index past its three tiles, so four equal tiles count once: for a, a,
        // a, a the match at 0 moves the index to 3 and the loop ends.
        for(int j = 0; j < v.size() - 2; j++)
        {
            Tile tile = (Tile)v.elementAt(j);
            Tile tile1 = (Tile)v.elementAt(j + 1);
            Tile tile2 = (Tile)v.elementAt(j + 2);
            if(tile.equals(tile1) && tile1.equals(tile2))
            {
                i++;
                j += 2;
            }
        }

        return i;
    }

    /**
     * 指定スートから位 j, j+3, j+6 の牌を1枚ずつ取り除く
     */
    final boolean removeTripleAt(int i, Vector v, int j)
    {
        if(v == null)
            return false;
        // A list with fewer than three tiles cannot supply the triple.
        if(v.size() < 3)
            return false;
        // Ranks j, j + 3 and j + 6 are removed in turn; suit 1 with j = 2 builds the codes 12, 15
        // and 18.
        for(int k = 0; k < 3; k++)
        {
            // The tile is rebuilt from its suit digit followed by its rank digit, and
            // removeElement takes out one copy that is equal to it.
            boolean flag = v.removeElement(new Tile(String.valueOf((new StringBuffer(String.valueOf(i))).append(j + k * 3))));
            // A missing tile ends the attempt with false, and tiles already taken out in earlier
            // turns stay out of v.
            if(!flag)
                return false;
        }

        return true;
    }

    /**
     * 同一スートの七対子で、7組の位が1ずつ続くか判定
     */
    final boolean hasSevenPairsInOrder(Vector v)
    {
        // All tiles must share one suit and form seven pairs before the ranks are compared.
        if(!TileSet.allSameSuit(v))
            return false;
        if(!hasSevenPairs(v))
            return false;
        // Elements 0, 2, ..., 12 are one tile from each of the seven pairs. Their ranks must step
        // by one, as in 2, 3, 4, 5, 6, 7, 8.
        for(int i = 0; i < 12; i += 2)
        {
            Tile tile = (Tile)v.elementAt(i);
            Tile tile2 = (Tile)v.elementAt(i + 2);
            if(tile2.rank != tile.rank + 1)
                return false;
        }

        return true;
    }

    /**
     * 14枚で対子がなく、スート0-2がそれぞれ別の型(isSequenceKind0、isSequenceKind1、isSequenceKind2 または isSpecialPair)に当てはまるか判定
     */
    final boolean isCompleteStandard(Vector v)
    {
        if(v == null)
            return false;
        // Only full 14-tile hands are tested.
        if(v.size() != 14)
            return false;
        // A single pair of equal neighbours already rules the hand out.
        if(countPairs(v) > 0)
            return false;
        // Only suits 0-2 are judged; tiles of suits 3 and 4 are not examined here.
        Vector v1[] = TileSet.groupBySuit(v);
        boolean aflag[] = new boolean[3];
        // Each suit takes the first free slot it fits, tried as kind 0, kind 1, then kind 2 or
        // isSpecialPair; with no going back, the order of the suits affects the outcome.
        for(int j = 0; j < 3; j++)
        {
            TileSet tileset = new TileSet(v1[j]);
            if(!aflag[0] && tileset.isSequenceKind0())
                aflag[0] = true;
            else
            if(!aflag[1] && tileset.isSequenceKind1())
                aflag[1] = true;
            else
            {
                // A suit that fits no free slot, or needs the third slot after it is taken, fails
                // the hand.
                if(aflag[2] || !tileset.isSequenceKind2() && !tileset.isSpecialPair())
                    return false;
                aflag[2] = true;
            }
        }

        return true;
    }

    /**
     * 14枚で対子がなく、スート3が4枚以上・スート4が3枚以上で、スート0-2がそれぞれ別の型に当てはまるか判定
     */
    final boolean isStandardWithPairs(Vector v)
    {
        if(v == null)
            return false;
        if(v.size() != 14)
            return false;
        // As in isCompleteStandard, any pair of equal neighbours rejects the hand.
        if(countPairs(v) > 0)
            return false;
        Vector av[];
        // Suit 3 must hold at least four tiles and suit 4 at least three.
        if((av = TileSet.groupBySuit(v))[3].size() < 4)
            return false;
        if(av[4].size() < 3)
            return false;
        boolean aflag[] = new boolean[3];
        // Slots are taken first-fit, but allSequenceKind1 is tried before allSequenceKind0, the
        // reverse of the order in isCompleteStandard.
        for(int j = 0; j < 3; j++)
        {
            TileSet tileset = new TileSet(av[j]);
            if(!aflag[0] && tileset.allSequenceKind1())
                aflag[0] = true;
            else
            if(!aflag[1] && tileset.allSequenceKind0())
                aflag[1] = true;
            else
            {
                // The third slot accepts only allSequenceKind2, with no isSpecialPair alternative.
                if(aflag[2] || !tileset.allSequenceKind2())
                    return false;
                aflag[2] = true;
            }
        }

        return true;
    }

    /**
     * スート3,4の面子があるか、スート0-2の面子に位0または8の先頭牌があるか判定
     */
    final boolean hasTerminalGroup()
    {
        // A group of suit 3 or 4 in triplets answers true at once, without touching context.mode.
        if(triplets[3].size() + triplets[4].size() > 0)
            return true;
        for(int i = 0; i < 3; i++)
        {
            Vector v1 = triplets[i];
            if(v1.size() < 1)
                continue;
            // Each of suits 0-2 whose lead codes hold a 0 or an 8 adds one to context.mode,
            // however many such groups it has, so lead codes 08 still add one.
            String s = TileSet.toLeadCodeString(v1);
            if(s.indexOf("0") >= 0 || s.indexOf("8") >= 0)
                context.mode++;
        }

        // The answer depends on context.mode having been zeroed by checkWin before this call.
        if(context.mode > 0)
            return true;
        return false;
    }

    /**
     * 対子の数を数える
     */
    final int countPairs(Vector v)
    {
        int i = 0;
        if(v == null)
            return 0;
        if(v.size() <= 1)
            return 0;
        for(int j = 0; j < v.size() - 1; j++)
        {
            Tile tile = (Tile)v.elementAt(j);
            Tile tile1 = (Tile)v.elementAt(j + 1);
            if(tile.equals(tile1))
            {
                i++;
                j++;
            }
        }

        return i;
    }

    /**
     * 別スートの singles に同じ位の先頭牌を持つ組があるか判定
     */
    final boolean hasCrossSuitRun()
    {
        // Groups of suits 0 and 1 are compared with the suits after them, so each pairing of suits
        // among 0-2 is tried once.
        for(int i = 0; i < 2; i++)
        {
            Vector v = singles[i];
            if(v.size() == 0)
                continue;
            for(int k = 0; k < v.size(); k++)
            {
                TileSet tileset = (TileSet)v.elementAt(k);
                Tile tile = tileset.tileAt(0);
                // The lead rank is matched as text against the other suit's lead code string: a
                // suit-0 group led by rank 4 against lead codes 147 in suit 2 adds one to
                // context.mode.
                String s1 = String.valueOf(tile.rank);
                for(int l = i + 1; l < 3; l++)
                {
                    if(singles[l].size() == 0)
                        continue;
                    String s2 = TileSet.toLeadCodeString(singles[l]);
                    if(s2.indexOf(s1) >= 0)
                        context.mode++;
                }

            }

        }

        // Any match counted since checkWin zeroed context.mode makes this true.
        if(context.mode > 0)
            return true;
        return false;
    }

    /**
     * 副露なしで、和了牌を除いた手牌が同一スートの0001234567888か判定
     */
    final boolean isNineGates()
    {
        // Only a hand with no counted groups qualifies.
        if(groupCount != 0)
            return false;
        if(winTile == null)
            return false;
        // One copy of winTile is taken out of the copied hand, and the other tiles must be one
        // suit whose code string equals the literal.
        Vector v = TileSet.copyOf(hand);
        v.removeElement(winTile);
        if(TileSet.allSameSuit(v) && TileSet.toCodeString(v).equals("0001234567888"))
            return true;
        return false;
    }

    /**
     * 和了牌が順子の中央(位1-7)のとき、±1・±3ずらした牌に替えてもどれも和了形にならないか判定
     */
    final boolean canCompleteOpenTile()
    {
        if(complete)
            return false;
        if(winTile == null)
            return false;
        int i = winTile.kind;
        // A winning tile of kind 3 or above fails at once.
        if(i >= 3)
            return false;
        i = winTile.rank;
        // Ranks 0 and 8 are excluded, since the winning tile must sit in the middle of a run.
        if(i == 0 || i == 8)
            return false;
        for(int j = 0; j < extraGroups.length; j++)
        {
            if(extraGroups[j].size() == 0)
                continue;
            for(int k = 0; k < extraGroups[j].size(); k++)
            {
                TileSet tileset = (TileSet)extraGroups[j].elementAt(k);
                if(tileset != null && tileset.isChow())
                {
                    // Element 1 is the run's middle tile; the first run whose middle equals
                    // winTile decides the result.
                    Tile tile2 = (Tile)tileset.tiles.elementAt(1);
                    if(tile2.equals(winTile))
                    {
                        // The same four substitutes as in canClaimWithSwaps are tried in the same
                        // order, each rebuilt from concealedTiles, so a rank-5 winning tile is
                        // traded for ranks 8, 2, 4 and 6.
                        Vector v1 = TileSet.copyOf(concealedTiles);
                        v1.removeElement(winTile);
                        Tile tile3 = winTile.shiftUp(3);
                        if(tile3 != null)
                        {
                            TileSet.insertTileSorted(v1, tile3);
                            if(context.checkHand(v1, melds, wonByDraw, robbingKong, winTile, false))
                                return false;
                        }
                        Vector v2 = TileSet.copyOf(concealedTiles);
                        v2.removeElement(winTile);
                        Tile tile4 = winTile.shiftDown(3);
                        if(tile4 != null)
                        {
                            TileSet.insertTileSorted(v2, tile4);
                            if(context.checkHand(v2, melds, wonByDraw, robbingKong, winTile, false))
                                return false;
                        }
                        Vector v3 = TileSet.copyOf(concealedTiles);
                        v3.removeElement(winTile);
                        Tile tile5 = winTile.shiftDown(1);
                        if(tile5 != null)
                        {
                            TileSet.insertTileSorted(v3, tile5);
                            if(context.checkHand(v3, melds, wonByDraw, robbingKong, winTile, false))
                                return false;
                        }
                        Vector v4 = TileSet.copyOf(concealedTiles);
                        v4.removeElement(winTile);
                        Tile tile6 = winTile.shiftUp(1);
                        if(tile6 != null)
                        {
                            TileSet.insertTileSorted(v4, tile6);
                            if(context.checkHand(v4, melds, wonByDraw, robbingKong, winTile, false))
                                return false;
                        }
                        // No available substitute wins, so the win on the middle tile counts.
                        return true;
                    }
                }
            }

        }

        return false;
    }

    /**
     * 3組以上ある最初のスートの singles の先頭牌コードが isAllSame を満たすか判定(4組なら前3組か後3組)
     */
    final boolean hasRunWithEdgeTile()
    {
        // As in hasRunWithTerminal, the first suit with three or four groups in singles settles
        // the answer, here with isAllSame on the lead codes and the same two windows for four
        // groups.
        for(int i = 0; i < 3; i++)
        {
            if(singles[i].size() == 4)
            {
                String s = TileSet.toLeadCodeString(singles[i]);
                if(TileSet.isAllSame(s.substring(0, 3)) || TileSet.isAllSame(s.substring(1)))
                    return true;
                return false;
            }
            if(singles[i].size() == 3)
            {
                String s1 = TileSet.toLeadCodeString(singles[i]);
                if(TileSet.isAllSame(s1))
                    return true;
                return false;
            }
        }

        return false;
    }

    /**
     * triplets のスート0-2すべてに、1組だけのスートの先頭牌コードが含まれるか判定
     */
    final boolean hasSharedDigitOpen()
    {
        // Each of suits 0-2 needs at least one group in triplets.
        if(triplets[0].size() < 1 || triplets[1].size() < 1 || triplets[2].size() < 1)
            return false;
        String s = "";
        // s takes the lead codes of the first suit that holds exactly one group.
        for(int i = 0; i < 3; i++)
        {
            if(triplets[i].size() != 1)
                continue;
            s = TileSet.toLeadCodeString(triplets[i]);
            break;
        }

        // Every suit's lead codes must contain s: with s equal to 3, lead codes 3, 13 and 35 all
        // pass.
        for(int j = 0; j < 3; j++)
        {
            String s1 = TileSet.toLeadCodeString(triplets[j]);
            if(s1.indexOf(s) < 0)
                return false;
        }

        return true;
    }

    /**
     * triplets がスート0-2で4組、specialGroups が1組で、全ての先頭牌が isEndpoint か判定
     */
    final boolean isFourMeldsAndPair()
    {
        // Only the lead tile of each group is tested with isEndpoint, not every tile in it.
        if(triplets[0].size() + triplets[1].size() + triplets[2].size() != 4)
            return false;
        // Exactly one group in specialGroups across suits 0-2 is required.
        if(specialGroups[0].size() + specialGroups[1].size() + specialGroups[2].size() != 1)
            return false;
        // Groups of suits 3 and 4 are neither counted nor tested here.
        for(int i = 0; i < 3; i++)
        {
            for(int j = 0; j < triplets[i].size(); j++)
            {
                TileSet tileset = (TileSet)triplets[i].elementAt(j);
                Tile tile = tileset.tileAt(0);
                if(!tile.isEndpoint())
                    return false;
            }

            for(int k = 0; k < specialGroups[i].size(); k++)
            {
                TileSet tileset1 = (TileSet)specialGroups[i].elementAt(k);
                Tile tile1 = tileset1.tileAt(0);
                if(!tile1.isEndpoint())
                    return false;
            }

        }

        return true;
    }

    /**
     * singles がスート0-2で4組あり、各スートの先頭牌コードが06か、singles がなければ specialGroups が4か判定
     */
    final boolean isSuitPairPattern()
    {
        // Exactly four groups in singles across suits 0-2.
        if(singles[0].size() + singles[1].size() + singles[2].size() != 4)
            return false;
        for(int i = 0; i < 3; i++)
        {
            // A suit with no singles must instead hold groups in specialGroups whose lead codes
            // read exactly 4.
            if(singles[i].size() == 0)
            {
                if(specialGroups[i].size() == 0)
                    return false;
                String s = TileSet.toLeadCodeString(specialGroups[i]);
                if(!s.equals("4"))
                    return false;
                continue;
            }
            // A suit with singles must have lead codes exactly 06, so two groups: suits 0 and 1 at
            // 06 each with suit 2 holding one special group at 4 passes.
            String s1 = TileSet.toLeadCodeString(singles[i]);
            if(!s1.equals("06"))
                return false;
        }

        return true;
    }

    /**
     * singles のスート0-2すべてに、1組だけのスートの先頭牌コードが含まれるか判定
     */
    final boolean hasSharedDigit()
    {
        // The same test as hasSharedDigitOpen, run on singles instead of triplets.
        if(singles[0].size() < 1 || singles[1].size() < 1 || singles[2].size() < 1)
            return false;
        String s = "";
        for(int i = 0; i < 3; i++)
        {
            if(singles[i].size() != 1)
                continue;
            s = TileSet.toLeadCodeString(singles[i]);
            break;
        }

        for(int j = 0; j < 3; j++)
        {
            String s1 = TileSet.toLeadCodeString(singles[j]);
            if(s1.indexOf(s) < 0)
                return false;
        }

        return true;
    }

    /**
     * 手牌に同じ牌が4枚あるか判定
     */
    final boolean hasKongGroup()
    {
        // On a sorted hand, first and last positions of a tile three or more apart mean four
        // copies; each find adds one to context.mode and moves the index past them.
        for(int i = 0; i < hand.size(); i++)
        {
            Tile tile = (Tile)hand.elementAt(i);
            int j = hand.indexOf(tile);
            int k = hand.lastIndexOf(tile);
            if(k - j >= 3)
            {
                context.mode++;
                i += 4;
            }
        }

        if(context.mode > 0)
            return true;
        return false;
    }

    /**
     * スート3,4の牌を含み、スート0-2の牌は1スートのみか判定
     */
    final boolean isOneSuitOnly()
    {
        // At least one tile of suit 3 or 4 is required.
        if(tilesBySuit[3].size() + tilesBySuit[4].size() == 0)
            return false;
        int i = 0;
        // Exactly one of suits 0-2 may hold tiles; none or two or three fail.
        for(int j = 0; j < 3; j++)
            if(tilesBySuit[j].size() != 0)
                i++;

        if(i == 1)
            return true;
        return false;
    }

    /**
     * 面子4組で、スート3,4とスート0-2の牌を両方含み、スート0-2の面子の先頭牌がすべて isEndpoint か判定
     */
    final boolean isLayoutComplete()
    {
        // Both handTripletCount and meldTripletCount are counted toward the four groups. The hand
        // must mix suits 3 or 4 with suits 0-2.
        if(handTripletCount + meldTripletCount != 4)
            return false;
        if(tilesBySuit[3].size() + tilesBySuit[4].size() == 0)
            return false;
        if(tilesBySuit[0].size() + tilesBySuit[1].size() + tilesBySuit[2].size() == 0)
            return false;
        // The lead tile of each group in suits 0-2 must be isEndpoint; groups of suits 3 and 4
        // pass untested.
        for(int i = 0; i < 3; i++)
        {
            for(int j = 0; j < triplets[i].size(); j++)
            {
                TileSet tileset = (TileSet)triplets[i].elementAt(j);
                Tile tile = tileset.tileAt(0);
                if(!tile.isEndpoint())
                    return false;
            }

            for(int k = 0; k < specialGroups[i].size(); k++)
            {
                TileSet tileset1 = (TileSet)specialGroups[i].elementAt(k);
                Tile tile1 = tileset1.tileAt(0);
                if(!tile1.isEndpoint())
                    return false;
            }

        }

        return true;
    }

    /**
     * 全ての組が hasEndpoint で、スート0-2の牌を含み、副露がなければ手牌がすべて isEndpoint か判定
     */
    final boolean isAllMeldsComplete()
    {
        // Each set in allTiles must pass hasEndpoint; an empty allTiles passes this step.
        for(int i = 0; i < allTiles.size(); i++)
        {
            TileSet tileset = (TileSet)allTiles.elementAt(i);
            if(!tileset.hasEndpoint())
                return false;
        }

        // The hand must hold some tile of suits 0-2.
        if(tilesBySuit[0].size() + tilesBySuit[1].size() + tilesBySuit[2].size() == 0)
            return false;
        // With no groups counted, every hand tile must also be isEndpoint. Otherwise the group test
        // above is the whole check.
        if(groupCount == 0)
        {
            for(int j = 0; j < hand.size(); j++)
            {
                Tile tile = (Tile)hand.elementAt(j);
                if(!tile.isEndpoint())
                    return false;
            }

            return true;
        } else
        {
            return true;
        }
    }

    /**
     * singles が4組のスートは1組除いた3組、3組のスートはそのまま、先頭牌コードが isConsecutive か isEverySecondStep か判定
     */
    final boolean isCompleteSequenceOfFour()
    {
        for(int i = 0; i < 3; i++)
        {
            // With four groups, each is dropped in turn from a fresh copy and the other three lead
            // codes are tested, so lead codes 1235 pass once 5 is dropped and 123 is left.
            if(singles[i].size() == 4)
                for(int j = 0; j < 4; j++)
                {
                    Vector v = TileSet.copyOf(singles[i]);
                    v.removeElementAt(j);
                    String s = TileSet.toLeadCodeString(v);
                    if(TileSet.isConsecutive(s) || TileSet.isEverySecondStep(s))
                        return true;
                }

            // A suit of four with no match lets the loop go on to later suits, while a suit of
            // three settles the answer either way.
            if(singles[i].size() == 3)
            {
                String s1 = TileSet.toLeadCodeString(singles[i]);
                if(TileSet.isConsecutive(s1) || TileSet.isEverySecondStep(s1))
                    return true;
                return false;
            }
        }

        return false;
    }

    /**
     * 副露があり、別スートの triplets に同じ位の先頭牌を持つ組があるか判定
     */
    final boolean hasOpenCrossSuitRun()
    {
        // Groups must have been counted; the search itself mirrors hasCrossSuitRun on triplets.
        if(groupCount == 0)
            return false;
        for(int i = 0; i < 2; i++)
        {
            Vector v = triplets[i];
            if(v.size() == 0)
                continue;
            for(int k = 0; k < v.size(); k++)
            {
                TileSet tileset = (TileSet)v.elementAt(k);
                Tile tile = tileset.tileAt(0);
                String s1 = String.valueOf(tile.rank);
                for(int l = i + 1; l < 3; l++)
                {
                    if(triplets[l].size() == 0)
                        continue;
                    String s2 = TileSet.toLeadCodeString(triplets[l]);
                    if(s2.indexOf(s1) >= 0)
                        context.mode++;
                }

            }

        }

        if(context.mode > 0)
            return true;
        return false;
    }

    /**
     * 同スートの singles に、位を6ずらした組も含まれるか判定
     */
    final boolean hasOffsetSixMeld()
    {
        for(int i = 0; i < 3; i++)
        {
            if(singles[i].size() < 2)
                continue;
            // Each group but the last is shifted with offsetTiles(6) and looked up by equals in
            // the same suit list; a null shift is skipped and each hit adds one to context.mode.
            for(int j = 0; j < singles[i].size() - 1; j++)
            {
                TileSet tileset = (TileSet)singles[i].elementAt(j);
                TileSet tileset1 = tileset.offsetTiles(6);
                if(tileset1 != null && singles[i].indexOf(tileset1) >= 0)
                    context.mode++;
            }

        }

        if(context.mode > 0)
            return true;
        return false;
    }

    /**
     * 同スートの singles に、位を3ずらした組も含まれるか判定
     */
    final boolean hasOffsetThreeMeld()
    {
        for(int i = 0; i < 3; i++)
        {
            if(singles[i].size() < 2)
                continue;
            // As in hasOffsetSixMeld but shifted by three, so a group led by rank 1 matches one
            // led by rank 4 in the same suit.
            for(int j = 0; j < singles[i].size() - 1; j++)
            {
                TileSet tileset = (TileSet)singles[i].elementAt(j);
                TileSet tileset1 = tileset.offsetTiles(3);
                if(tileset1 != null && singles[i].indexOf(tileset1) >= 0)
                    context.mode++;
            }

        }

        if(context.mode > 0)
            return true;
        return false;
    }

    /**
     * 面子4組がスート0-2のみで、先頭牌の位がすべて奇数か判定
     */
    final boolean isAllOddTiles()
    {
        // The two triplet counts must total four.
        if(meldTripletCount + handTripletCount != 4)
            return false;
        // No group may come from suits 3 or 4.
        if(triplets[3].size() + triplets[4].size() + specialGroups[3].size() + specialGroups[4].size() > 0)
            return false;
        for(int i = 0; i < 3; i++)
        {
            for(int j = 0; j < triplets[i].size(); j++)
            {
                TileSet tileset = (TileSet)triplets[i].elementAt(j);
                Tile tile = tileset.tileAt(0);
                // Rank 0 counts as even, so a group led by rank 0 fails while one led by rank 1
                // passes.
                if(tile.rank % 2 == 0)
                    return false;
            }

            for(int k = 0; k < specialGroups[i].size(); k++)
            {
                TileSet tileset1 = (TileSet)specialGroups[i].elementAt(k);
                Tile tile1 = tileset1.tileAt(0);
                if(tile1.rank % 2 == 0)
                    return false;
            }

        }

        return true;
    }

    /**
     * 同スートの隣り合う singles の先頭牌が同じか判定
     */
    final boolean hasAdjacentPair()
    {
        for(int i = 0; i < 3; i++)
        {
            Vector v = singles[i];
            if(v.size() < 2)
                continue;
            // Only neighbours in list order are compared, by their lead tiles, so three groups all
            // led by the same tile add two to context.mode.
            for(int k = 0; k < v.size() - 1; k++)
            {
                TileSet tileset = (TileSet)v.elementAt(k);
                TileSet tileset1 = (TileSet)v.elementAt(k + 1);
                Tile tile1 = tileset1.tileAt(0);
                Tile tile2 = tileset.tileAt(0);
                if(tile1.equals(tile2))
                    context.mode++;
            }

        }

        if(context.mode > 0)
            return true;
        return false;
    }

    /**
     * singles のスート0-2の先頭の組を揃えた先頭牌コードが連番か判定
     */
    final boolean hasCompleteSuitGroup()
    {
        if(singles[0].size() < 1 || singles[1].size() < 1 || singles[2].size() < 1)
            return false;
        int i = -1;
        for(int j = 0; j < 3; j++)
        {
            if(singles[j].size() != 2)
                continue;
            i = j;
            break;
        }

        // The base suit is chosen as in hasThreeSuitRun, but the merged lead codes must pass
        // isConsecutive instead of matching a literal.
        int k = i < 0 ? 0 : i;
        for(int l = 0; l < singles[k].size(); l++)
        {
            Vector v = new Vector();
            TileSet tileset = (TileSet)singles[k].elementAt(l);
            TileSet.insertSetSorted(v, tileset);
            tileset = (TileSet)singles[(k + 1) % 3].firstElement();
            tileset = tileset.offsetTilesAlt(k);
            TileSet.insertSetSorted(v, tileset);
            tileset = (TileSet)singles[(k + 2) % 3].firstElement();
            tileset = tileset.offsetTilesAlt(k);
            TileSet.insertSetSorted(v, tileset);
            String s1 = TileSet.toLeadCodeString(v);
            if(TileSet.isConsecutive(s1))
                return true;
        }

        return false;
    }

    /**
     * triplets のスート0-2の先頭の組を揃えた先頭牌コードが連番か判定
     */
    final boolean hasCompleteOpenGroup()
    {
        if(triplets[0].size() < 1 || triplets[1].size() < 1 || triplets[2].size() < 1)
            return false;
        int i = -1;
        for(int j = 0; j < 3; j++)
        {
            if(triplets[j].size() != 2)
                continue;
            i = j;
            break;
        }

        // The same construction on triplets: the base suit is the first with two groups, or suit
        // 0.
        int k = i < 0 ? 0 : i;
        for(int l = 0; l < triplets[k].size(); l++)
        {
            Vector v = new Vector();
            TileSet tileset = (TileSet)triplets[k].elementAt(l);
            TileSet.insertSetSorted(v, tileset);
            tileset = (TileSet)triplets[(k + 1) % 3].firstElement();
            tileset = tileset.offsetTilesAlt(k);
            TileSet.insertSetSorted(v, tileset);
            tileset = (TileSet)triplets[(k + 2) % 3].firstElement();
            tileset = tileset.offsetTilesAlt(k);
            TileSet.insertSetSorted(v, tileset);
            String s1 = TileSet.toLeadCodeString(v);
            if(TileSet.isConsecutive(s1))
                return true;
        }

        return false;
    }

    /**
     * patternIndex で指定された条件を満たすか判定
     */
    public final boolean checkWin()
    {
        // context.mode is zeroed on every call so the counting helpers start fresh; patternIndex
        // then selects a single test whose answer is returned.
        context.mode = 0;
        switch(patternIndex)
        {
        // A patternIndex outside 0-78 falls to the false at the end.
        default:
            break;
        // Exactly four groups of suit 3 in triplets; case 37 asks for three.
        case 0:
            if(triplets[3].size() == 4)
                return true;
            else
                return false;
        // Exactly three groups of suit 4 in triplets.
        case 1:
            if(triplets[4].size() == 3)
                return true;
            else
                return false;
        // Every hand tile must be isGreen; an empty hand passes because the loop never runs.
        case 2:
            for(int i = 0; i < hand.size(); i++)
            {
                Tile tile0 = (Tile)hand.elementAt(i);
                if(!tile0.isGreen())
                    return false;
            }

            return true;
        case 3:
            return isNineGates();
        case 4:
            // openCount plus concealedCount must equal four; case 16 asks for three.
            if(openCount + concealedCount == 4)
                return true;
            else
                return false;
        case 5:
            // Cases 5, 6, 18, 19 and 33 all require groupCount of zero before their shape test on
            // hand.
            if(groupCount == 0 && hasSevenPairsInOrder(hand))
                return true;
            else
                return false;
        case 6:
            if(groupCount == 0 && isSingleTerminalPairHand(hand))
                return true;
            else
                return false;
        case 7:
            return isFourMeldsAndPair();
        case 8:
            // Three groups of suit 3 in triplets plus one in specialGroups; case 9 asks the same
            // of suit 4 with two groups.
            if(triplets[3].size() == 3 && specialGroups[3].size() == 1)
                return true;
            else
                return false;
        case 9:
            if(triplets[4].size() == 2 && specialGroups[4].size() == 1)
                return true;
            else
                return false;
        case 10:
            // Every hand tile must be isHonor.
            for(int j = 0; j < hand.size(); j++)
            {
                Tile tile1 = (Tile)hand.elementAt(j);
                if(!tile1.isHonor())
                    return false;
            }

            return true;
        case 11:
            // handTripletCount alone must be four; cases 32 and 64 ask for three and two.
            if(handTripletCount == 4)
                return true;
            return false;
        case 12:
            // The hand must be one suit and its code string must equal the literal.
            if(TileSet.allSameSuit(hand) && TileSet.toCodeString(hand).equals("00112244667788"))
                return true;
            return false;
        case 13:
            // Only the first suit with exactly four singles is judged, since the case returns from
            // inside the loop.
            for(int k = 0; k < 3; k++)
            {
                if(singles[k].size() != 4)
                    continue;
                String s = TileSet.toLeadCodeString(singles[k]);
                return TileSet.isAllSame(s);
            }

            return false;
        case 14:
            // The first suit with four groups in triplets decides, by isConsecutive.
            for(int l = 0; l < 3; l++)
            {
                if(triplets[l].size() != 4)
                    continue;
                String s1 = TileSet.toLeadCodeString(triplets[l]);
                return TileSet.isConsecutive(s1);
            }

            return false;
        case 15:
            // Four singles must pass isConsecutive or isEverySecondStep as a whole; unlike case
            // 29, no group is dropped.
            for(int i1 = 0; i1 < 3; i1++)
            {
                if(singles[i1].size() != 4)
                    continue;
                String s2 = TileSet.toLeadCodeString(singles[i1]);
                if(TileSet.isConsecutive(s2) || TileSet.isEverySecondStep(s2))
                    return true;
                return false;
            }

            return false;
        case 16:
            if(concealedCount + openCount == 3)
                return true;
            else
                return false;
        case 17:
            return isLayoutComplete();
        case 18:
            if(groupCount == 0 && hasSevenPairs(hand))
                return true;
            else
                return false;
        case 19:
            if(groupCount == 0 && isStandardWithPairs(hand))
                return true;
            else
                return false;
        case 20:
            return isAllOddTiles();
        case 21:
            // allSameSuit is applied to the whole hand.
            return TileSet.allSameSuit(hand);
        case 22:
            return hasRunWithEdgeTile();
        case 23:
            return hasRunWithTerminal();
        case 24:
            // Cases 24, 25 and 26 need every hand tile to pass isHighRank, isMidRank or isLowRank,
            // and each lets an empty hand pass.
            for(int j1 = 0; j1 < hand.size(); j1++)
            {
                Tile tile2 = (Tile)hand.elementAt(j1);
                if(!tile2.isHighRank())
                    return false;
            }

            return true;
        case 25:
            for(int k1 = 0; k1 < hand.size(); k1++)
            {
                Tile tile3 = (Tile)hand.elementAt(k1);
                if(!tile3.isMidRank())
                    return false;
            }

            return true;
        case 26:
            for(int l1 = 0; l1 < hand.size(); l1++)
            {
                Tile tile4 = (Tile)hand.elementAt(l1);
                if(!tile4.isLowRank())
                    return false;
            }

            return true;
        case 27:
            // The first suit with three or more singles decides: its lead codes must hold the
            // digits 0, 3 and 6 anywhere, so both 036 and 0367 pass.
            for(int i2 = 0; i2 < 3; i2++)
            {
                if(singles[i2].size() < 3)
                    continue;
                String s3 = TileSet.toLeadCodeString(singles[i2]);
                if(s3.indexOf("0") >= 0 && s3.indexOf("3") >= 0 && s3.indexOf("6") >= 0)
                    return true;
                return false;
            }

            return false;
        case 28:
            return isSuitPairPattern();
        case 29:
            return isCompleteSequenceOfFour();
        case 30:
            // An empty allTiles fails; otherwise every set must pass hasFive, and cases 35 and 36
            // do the same with allAboveFive and allBelowFive.
            if(allTiles.size() == 0)
                return false;
            for(int j2 = 0; j2 < allTiles.size(); j2++)
            {
                TileSet tileset = (TileSet)allTiles.elementAt(j2);
                if(!tileset.hasFive())
                    return false;
            }

            return true;
        case 31:
            return hasSharedDigitOpen();
        case 32:
            if(handTripletCount == 3)
                return true;
            return false;
        case 33:
            if(groupCount == 0 && isCompleteStandard(hand))
                return true;
            else
                return false;
        case 34:
            // isLayoutWin receives concealedTiles as the tiles and melds as the groups.
            return isLayoutWin(concealedTiles, melds);
        case 35:
            if(allTiles.size() == 0)
                return false;
            for(int k2 = 0; k2 < allTiles.size(); k2++)
            {
                TileSet tileset1 = (TileSet)allTiles.elementAt(k2);
                if(!tileset1.allAboveFive())
                    return false;
            }

            return true;
        case 36:
            if(allTiles.size() == 0)
                return false;
            for(int l2 = 0; l2 < allTiles.size(); l2++)
            {
                TileSet tileset2 = (TileSet)allTiles.elementAt(l2);
                if(!tileset2.allBelowFive())
                    return false;
            }

            return true;
        case 37:
            if(triplets[3].size() == 3)
                return true;
            else
                return false;
        case 38:
            return hasThreeSuitRun();
        case 39:
            // Every hand tile must be isReversible.
            for(int i3 = 0; i3 < hand.size(); i3++)
            {
                Tile tile5 = (Tile)hand.elementAt(i3);
                if(!tile5.isReversible())
                    return false;
            }

            return true;
        case 40:
            return hasSharedDigit();
        case 41:
            return hasCompleteOpenGroup();
        case 42:
            // Cases 42 and 43 both need pendingCount of context.player at zero and split on
            // wonByDraw.
            if(context.player.pendingCount == 0 && wonByDraw)
                return true;
            return false;
        case 43:
            if(context.player.pendingCount == 0 && !wonByDraw)
                return true;
            return false;
        case 44:
            // context.counts[1] must be zero and the hand won by draw.
            if(context.counts[1] == 0 && wonByDraw)
                return true;
            return false;
        case 45:
            // robbingKong is accepted only when the hand was not won by draw.
            if(robbingKong && !wonByDraw)
                return true;
            return false;
        case 46:
            // meldTripletCount and handTripletCount must total four.
            if(meldTripletCount + handTripletCount == 4)
                return true;
            else
                return false;
        case 47:
            return isOneSuitOnly();
        case 48:
            return hasCompleteSuitGroup();
        case 49:
            // All five tilesBySuit lists must be non-empty; the first empty one fails.
            for(int j3 = 0; j3 < 5; j3++)
                if(tilesBySuit[j3].size() <= 0)
                    return false;

            return true;
        case 50:
            // groupCount of four together with a win not by draw.
            if(groupCount == 4 && !wonByDraw)
                return true;
            return false;
        case 51:
            // concealedCount of exactly two; case 65 asks for one.
            if(concealedCount == 2)
                return true;
            else
                return false;
        case 52:
            if(triplets[4].size() == 2)
                return true;
            else
                return false;
        case 53:
            return isAllMeldsComplete();
        case 54:
            if(groupCount == 0 && wonByDraw)
                return true;
            return false;
        case 55:
            // openCount of exactly two; case 72 asks for one.
            if(openCount == 2)
                return true;
            else
                return false;
        case 56:
            // A missing winTile fails; otherwise three copies must show in the player's discards
            // and melds combined.
            if(winTile == null)
                return false;
            int i4 = countTileInHand(winTile);
            if(i4 == 3)
                return true;
            else
                return false;
        case 57:
            // Exactly one group of suit 4 in triplets; case 52 needs two.
            if(triplets[4].size() == 1)
                return true;
            else
                return false;
        case 58:
            // The digit sought is (stageNo / 4) % 4 with integer division, so stageNo 9 gives 2
            // and stageNo 17 gives 0, and it must appear among suit 3's lead codes.
            int k3 = (context.player.stageNo / 4) % 4;
            if(triplets[3].size() < 1)
                return false;
            String s4 = TileSet.toLeadCodeString(triplets[3]);
            if(s4.indexOf(String.valueOf(k3)) >= 0)
                return true;
            return false;
        case 59:
            // The same search as case 58, with the digit taken from getRelativeSeat.
            int l3 = context.player.getRelativeSeat();
            if(triplets[3].size() < 1)
                return false;
            String s5 = TileSet.toLeadCodeString(triplets[3]);
            if(s5.indexOf(String.valueOf(l3)) >= 0)
                return true;
            return false;
        case 60:
            // extraCount must be non-zero, and then groupCount of zero and a win by draw are
            // required.
            if(extraCount == 0 && extraCount == 0)
                return false;
            if(groupCount == 0 && wonByDraw)
                return true;
            return false;
        case 61:
            // Four singles across suits 0-2 plus exactly one specialGroups entry among those
            // suits.
            if(singles[0].size() + singles[1].size() + singles[2].size() != 4)
                return false;
            if(specialGroups[0].size() + specialGroups[1].size() + specialGroups[2].size() == 1)
                return true;
            return false;
        case 62:
            return hasKongGroup();
        case 63:
            return hasOpenCrossSuitRun();
        case 64:
            if(handTripletCount == 2)
                return true;
            return false;
        case 65:
            if(concealedCount == 1)
                return true;
            else
                return false;
        case 66:
            for(int j4 = 0; j4 < hand.size(); j4++)
            {
                Tile tile6 = (Tile)hand.elementAt(j4);
                // Passes only when no tile in the hand is isEndpoint.
                if(tile6.isEndpoint())
                    return false;
            }

            return true;
        case 67:
            return hasAdjacentPair();
        case 68:
            return hasCrossSuitRun();
        case 69:
            return hasOffsetThreeMeld();
        case 70:
            return hasOffsetSixMeld();
        case 71:
            return hasTerminalGroup();
        case 72:
            if(openCount == 1)
                return true;
            else
                return false;
        case 73:
            // Exactly two of suits 0-2 must hold tiles; suits 3 and 4 are not looked at.
            int l4 = 0;
            for(int i5 = 0; i5 < 3; i5++)
                if(tilesBySuit[i5].size() > 0)
                    l4++;

            if(l4 == 2)
                return true;
            else
                return false;
        case 74:
            // Passes only when neither suit 3 nor suit 4 holds a tile.
            if(tilesBySuit[3].size() == 0 && tilesBySuit[4].size() == 0)
                return true;
            return false;
        case 75:
            // Cases 75 to 77 run the swap checks, which call back into context.checkHand.
            return canCompleteWithTile();
        case 76:
            return canCompleteOpenTile();
        case 77:
            return canClaimWithSwaps();
        case 78:
            // Returns the draw flag as it stands.
            return wonByDraw;
        }
        // Reached only through the default branch.
        return false;
    }
}
