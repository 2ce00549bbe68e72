/*
 * Models a group of mahjong tiles kept in a Vector and provides static helpers for plain Vectors
 * of Tile, most of which expect equal tiles to sit next to each other, as in a sorted hand. The
 * main path is decompose: it copies a hand and repeatedly removes a chow or a group of equal tiles
 * from one end until four or fewer tiles remain. It accepts the result only if that remainder is a
 * pair, triplet or chow. The set predicates (pair, triplet, quad, chow, rank patterns, suit and
 * column tests) drive that check and the other queries. A TileSet wraps the caller's Vector
 * itself, so changes made through addTile and changes made directly to that Vector affect each
 * other.
 */
package game.mahjong;

import java.util.Vector;

public final class TileSet
{
    /**
     * This is the exact Vector passed to the constructor, not a copy, so the remainder set built
     * in the decomposers wraps their working vector and addTile grows that same object.
     */
    public Vector tiles;
    public int index = -1;

    public TileSet(Vector vector)
    {
        tiles = vector;
    }

    /**
     * Concatenates each tile's rank in vector order, and gives an empty string for null or empty
     * input; isAllSame, isConsecutive and isEverySecondStep read such a string character by
     * character.
     */
    static final String toCodeString(Vector vector)
    {
        if(vector == null || vector.size() == 0)
            return "";
        StringBuffer stringbuffer = new StringBuffer(vector.size());
        for(int i = 0; i < vector.size(); i++)
            stringbuffer.append(((Tile)vector.elementAt(i)).rank);

        return stringbuffer.toString();
    }

    /**
     * Makes a shallow copy that holds the same Tile objects, so the decomposers can remove from it
     * without changing the caller's hand; a null argument throws, so callers check for null first.
     */
    static final Vector copyOf(Vector vector)
    {
        Vector vector1 = new Vector();
        for(int i = 0; i < vector.size(); i++)
            vector1.addElement(vector.elementAt(i));

        return vector1;
    }

    // Splits the tiles into sets, trying from the front first and from the back if that fails.
    static final Vector decompose(Vector vector)
    {
        // The descending pass runs only when the ascending pass returns null; an empty or null
        // input gets an empty Vector from the first pass and never reaches the second.
        Vector vector1 = decomposeAscending(vector);
        if(vector1 != null)
            return vector1;
        else
            return decomposeDescending(vector);
    }

    /**
     * Works on a copy and builds the result front to back. While more than four tiles remain, each
     * round removes one group, in this order of preference: a chow starting at a lone tile with no
     * lower neighbour; a chow ending at a lone tile with no higher neighbour; a chow from a
     * doubled pair of neighbours at the front or the back; otherwise copies of the first tile. A
     * chow whose tiles are not all present makes the whole call return null.
     */
    static final Vector decomposeAscending(Vector vector)
    {
        if(vector == null || vector.size() == 0)
            return new Vector();
        Vector vector1 = new Vector();
        Vector vector2 = copyOf(vector);
        // Every round removes at least one tile, so the loop ends, and it stops at four or fewer
        // tiles so the last group can be judged as a whole below; for example, five tiles that
        // lose a chow leave two, which must be a pair.
        while(vector2.size() > 4) 
        {
            // Both ends are looked up each round, but the trailing tile is used only when no
            // leading tile exists.
            Tile tile = findLeadingTile(vector2);
            Tile tile2 = findTrailingTile(vector2);
            // A leading tile occurs once and has nothing one rank below it, so it can only start a
            // chow. Example: from 1,2,3,3,3 this removes 1,2,3 and leaves 3,3, which then passes
            // as a pair.
            if(tile != null)
            {
                Vector vector3 = new Vector();
                for(int i = 0; i < 3; i++)
                {
                    // A null neighbour means the chow cannot be completed, so the whole
                    // decomposition fails rather than leaving a partial group.
                    if(tile == null)
                        return null;
                    // removeElement drops only the first equal tile, so one copy of a repeated
                    // rank is taken and the others stay for later groups.
                    boolean flag = vector2.removeElement(tile);
                    if(flag)
                    {
                        vector3.addElement(tile);
                        tile = tile.next();
                    } else
                    {
                        return null;
                    }
                }

                vector1.addElement(new TileSet(vector3));
                continue;
            }
            // This is the mirror case: the chow is collected downward with previous(), and each
            // tile is inserted at index 0 so the set still reads low to high.
            if(tile2 != null)
            {
                Vector vector4 = new Vector();
                for(int j = 0; j < 3; j++)
                {
                    if(tile2 == null)
                        return null;
                    boolean flag2 = vector2.removeElement(tile2);
                    if(flag2)
                    {
                        vector4.insertElementAt(tile2, 0);
                        tile2 = tile2.previous();
                    } else
                    {
                        return null;
                    }
                }

                vector1.addElement(new TileSet(vector4));
                continue;
            }
            // This case is reached when the front reads t,t,t+1,t+1 and no lone tile exists.
            // Example: 2,2,3,3,4,4 loses 2,3,4 here, and the remainder 2,3,4 then passes as a
            // chow.
            if(isStraightFromFirst(vector2))
            {
                Vector vector5 = new Vector();
                Tile tile3 = (Tile)vector2.firstElement();
                for(int k = 0; k < 3; k++)
                {
                    // shiftUp(k) for k = 0, 1, 2 names the three chow tiles counted upward from
                    // the first tile.
                    Tile tile4 = tile3.shiftUp(k);
                    if(tile4 == null)
                        return null;
                    boolean flag4 = vector2.removeElement(tile4);
                    if(flag4)
                        vector5.addElement(tile4);
                    else
                        return null;
                }

                vector1.addElement(new TileSet(vector5));
                continue;
            }
            // Same idea at the back: when the tail reads t-1,t-1,t,t, the chow t-2,t-1,t is
            // removed and inserted low to high.
            if(isStraightFromLast(vector2))
            {
                Vector vector6 = new Vector();
                Tile tile5 = (Tile)vector2.lastElement();
                for(int l = 0; l < 3; l++)
                {
                    Tile tile6 = tile5.shiftDown(l);
                    if(tile6 == null)
                        return null;
                    boolean flag6 = vector2.removeElement(tile6);
                    if(flag6)
                        vector6.insertElementAt(tile6, 0);
                    else
                        return null;
                }

                vector1.addElement(new TileSet(vector6));
                continue;
            }
            // No chow pattern applies, so the first tile is grouped with its copies, at most
            // three; with fewer copies the set holds only those.
            Vector vector7 = new Vector();
            Tile tile7 = (Tile)vector2.firstElement();
            int i1 = 0;
            do
            {
                if(i1 >= 3)
                    break;
                boolean flag8 = vector2.removeElement(tile7);
                if(flag8)
                    vector7.addElement(tile7);
                else
                    break;
                i1++;
            } while(true);
            vector1.addElement(new TileSet(vector7));
        }
        TileSet tileset = new TileSet(vector2);
        // The remainder of at most four tiles must be a pair, triplet or chow, and when the input
        // had four or fewer tiles this is the whole input. isTriplet also accepts four equal
        // tiles, so quads are rejected explicitly: 5,5,5,5 fails here while 5,5 passes.
        if(!tileset.isValidSet() || tileset.isQuad())
            return null;
        vector1.addElement(tileset);
        return vector1;
    }

    /**
     * Mirrors decomposeAscending: it prefers the trailing-tile chow over the leading one, falls
     * back to copies of the last tile, and inserts each new set, including the final remainder, at
     * index 0 of the result.
     */
    static final Vector decomposeDescending(Vector vector)
    {
        if(vector == null || vector.size() == 0)
            return new Vector();
        Vector vector1 = new Vector();
        Vector vector2 = copyOf(vector);
        while(vector2.size() > 4) 
        {
            Tile tile = findLeadingTile(vector2);
            Tile tile1 = findTrailingTile(vector2);
            if(tile1 != null)
            {
                Vector vector3 = new Vector();
                for(int i = 0; i < 3; i++)
                {
                    if(tile1 == null)
                        return null;
                    boolean flag = vector2.removeElement(tile1);
                    if(flag)
                    {
                        vector3.insertElementAt(tile1, 0);
                        tile1 = tile1.previous();
                    } else
                    {
                        return null;
                    }
                }

                vector1.insertElementAt(new TileSet(vector3), 0);
                continue;
            }
            if(tile != null)
            {
                Vector vector4 = new Vector();
                for(int j = 0; j < 3; j++)
                {
                    if(tile == null)
                        return null;
                    boolean flag2 = vector2.removeElement(tile);
                    if(flag2)
                    {
                        vector4.addElement(tile);
                        tile = tile.next();
                    } else
                    {
                        return null;
                    }
                }

                vector1.insertElementAt(new TileSet(vector4), 0);
                continue;
            }
            if(isStraightFromFirst(vector2))
            {
                Vector vector5 = new Vector();
                Tile tile2 = (Tile)vector2.firstElement();
                for(int k = 0; k < 3; k++)
                {
                    Tile tile3 = tile2.shiftUp(k);
                    if(tile3 == null)
                        return null;
                    boolean flag4 = vector2.removeElement(tile3);
                    if(flag4)
                        vector5.addElement(tile3);
                    else
                        return null;
                }

                vector1.insertElementAt(new TileSet(vector5), 0);
                continue;
            }
            if(isStraightFromLast(vector2))
            {
                Vector vector6 = new Vector();
                Tile tile4 = (Tile)vector2.lastElement();
                for(int l = 0; l < 3; l++)
                {
                    Tile tile5 = tile4.shiftDown(l);
                    if(tile5 == null)
                        return null;
                    boolean flag6 = vector2.removeElement(tile5);
                    if(flag6)
                        vector6.insertElementAt(tile5, 0);
                    else
                        return null;
                }

                vector1.insertElementAt(new TileSet(vector6), 0);
                continue;
            }
            // Falls back to up to three copies of the last tile, found by equality from the front
            // of the vector.
            Vector vector7 = new Vector();
            Tile tile6 = (Tile)vector2.lastElement();
            int i1 = 0;
            do
            {
                if(i1 >= 3)
                    break;
                boolean flag8 = vector2.removeElement(tile6);
                if(flag8)
                    vector7.addElement(tile6);
                else
                    break;
                i1++;
            } while(true);
            vector1.insertElementAt(new TileSet(vector7), 0);
        }
        TileSet tileset = new TileSet(vector2);
        if(!tileset.isValidSet() || tileset.isQuad())
            return null;
        vector1.insertElementAt(tileset, 0);
        return vector1;
    }

    /**
     * Returns the first tile whose last occurrence is exactly three positions after i; with equal
     * tiles adjacent this means four copies starting at i, e.g. 7,7,7,7 gives 3 - 0 = 3 at i = 0.
     * Returns null when no such tile exists.
     */
    static final Tile findQuad(Vector vector)
    {
        for(int i = 0; i < vector.size(); i++)
        {
            Tile tile = (Tile)vector.elementAt(i);
            int j = vector.lastIndexOf(tile);
            if(j - i == 3)
                return tile;
        }

        return null;
    }

    /**
     * Returns the element of vector that equals tile, but only when vector1 holds a set of exactly
     * three equal tiles of that kind; quads fail the size check. The object returned comes from
     * vector, and the result is null if either condition fails.
     */
    static final Tile findPairedTile(Vector vector, Vector vector1, TileSet tileset, Tile tile)
    {
        for(int i = 0; i < vector.size(); i++)
        {
            Tile tile1 = (Tile)vector.elementAt(i);
            for(int j = 0; j < vector1.size(); j++)
            {
                TileSet tileset1 = (TileSet)vector1.elementAt(j);
                if(tileset1.isTriplet() && tileset1.size() == 3)
                {
                    Tile tile2 = tileset1.tileAt(0);
                    if(tile2.equals(tile) && tile2.equals(tile1))
                        return tile1;
                }
            }

        }

        return null;
    }

    /**
     * Takes one rank per set, from each set's first tile, so every set must be non-empty or
     * tileAt(0) throws.
     */
    static final String toLeadCodeString(Vector vector)
    {
        if(vector == null || vector.size() == 0)
            return "";
        StringBuffer stringbuffer = new StringBuffer(vector.size());
        for(int i = 0; i < vector.size(); i++)
        {
            TileSet tileset = (TileSet)vector.elementAt(i);
            stringbuffer.append(tileset.tileAt(0).rank);
        }

        return stringbuffer.toString();
    }

    /**
     * Appends at the end without re-sorting, and the change shows in the Vector the set was built
     * on.
     */
    final void addTile(Tile tile)
    {
        tiles.addElement(tile);
    }

    /**
     * i is the position the tile would hold in a chow: 0 needs tile+1 and tile+2, 1 needs tile-1
     * and tile+1, and 2 needs tile-1 and tile-2. Any other i leaves both neighbours null and
     * returns false, as does a neighbour that next() or previous() cannot supply.
     */
    static final boolean isSequenceAt(Vector vector, Tile tile, int i)
    {
        Tile tile1 = null;
        Tile tile2 = null;
        if(i == 0)
        {
            tile1 = tile.next();
            tile2 = tile.shiftUp(2);
        }
        if(i == 1)
        {
            tile1 = tile.next();
            tile2 = tile.previous();
        }
        if(i == 2)
        {
            tile1 = tile.previous();
            tile2 = tile.shiftDown(2);
        }
        if(tile1 == null || tile2 == null)
            return false;
        return vector.contains(tile1) && vector.contains(tile2);
    }

    /**
     * Finds exactly three copies when equal tiles are adjacent, because the first and last index
     * differ by 2. An absent tile gives -1 and -1, a difference of 0, and four copies give 3, so
     * both return false.
     */
    static final boolean isTripletAt(Vector vector, int i, Tile tile)
    {
        int j = vector.indexOf(tile);
        int k = vector.lastIndexOf(tile);
        return k - j == 2;
    }

    /**
     * Returns true for two or more copies; the second search starts just after the first match, so
     * adjacency is not required.
     */
    static final boolean containsTwice(Vector vector, int i, Tile tile)
    {
        int j = vector.indexOf(tile);
        if(j < 0)
            return false;
        int k = vector.indexOf(tile, j + 1);
        return k >= 0;
    }

    /**
     * Builds a new set in the same order, mapping each tile through withSuit(i); if any tile
     * cannot be mapped the result is null, and the receiver is never changed.
     */
    final TileSet offsetTilesAlt(int i)
    {
        Vector vector = new Vector();
        for(int j = 0; j < size(); j++)
        {
            Tile tile = (Tile)tiles.elementAt(j);
            Tile tile1 = tile.withSuit(i);
            if(tile1 == null)
            {
                return null;
            } else
            {
                vector.addElement(tile1);
                continue;
            }
        }

        return new TileSet(vector);
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for an index outside 0..size()-1.
     */
    final Tile tileAt(int i)
    {
        return(Tile)tiles.elementAt(i);
    }

    /**
     * Compares tiles position by position, so the same tiles in a different order are not equal.
     */
    public final boolean equals(Object obj)
    {
        if(obj == null)
            return false;
        TileSet tileset = (TileSet)obj;
        if(tileset.size() != size())
            return false;
        for(int i = 0; i < size(); i++)
        {
            Tile tile = (Tile)tiles.elementAt(i);
            if(!tile.equals(tileset.tileAt(i)))
                return false;
        }

        return true;
    }

    /**
     * Uses five buckets indexed directly by tile.kind, so every kind must lie in 0..4, and each
     * bucket keeps the input order; for example, kinds 0,2,0 put two tiles in bucket 0 and one in
     * bucket 2.
     */
    static final Vector[] groupBySuit(Vector vector)
    {
        Vector avector[] = new Vector[5];
        for(int i = 0; i < 5; i++)
            avector[i] = new Vector();

        for(int j = 0; j < vector.size(); j++)
        {
            Tile tile = (Tile)vector.elementAt(j);
            avector[tile.kind].addElement(tile);
        }

        return avector;
    }

    /**
     * Four equal tiles also count, so callers that need exactly three also check size() or
     * isQuad().
     */
    final boolean isTriplet()
    {
        if(isQuad())
            return true;
        if(size() != 3)
            return false;
        Tile tile = (Tile)tiles.elementAt(0);
        Tile tile1 = (Tile)tiles.elementAt(1);
        Tile tile2 = (Tile)tiles.elementAt(2);
        return tile.equals(tile1) && tile1.equals(tile2);
    }

    /**
     * Returns the first triplet or quad in vector whose first tile equals tile, skipping chows and
     * pairs, or null if none matches.
     */
    static final TileSet findSetStartingWith(Vector vector, Tile tile)
    {
        for(int i = 0; i < vector.size(); i++)
        {
            TileSet tileset = (TileSet)vector.elementAt(i);
            if(tileset.isTriplet())
            {
                Tile tile1 = tileset.tileAt(0);
                if(tile1.equals(tile))
                    return tileset;
            }
        }

        return null;
    }

    /**
     * Scans from the front for a tile that has no copy next to it, is the first occurrence of its
     * tile, and has no previous() tile present. With equal tiles adjacent, such a tile can only
     * start a chow. The last element is never examined. Example: 1,2,3,3,3 yields 1, while
     * 2,2,3,3,4,4 yields null.
     */
    static final Tile findLeadingTile(Vector vector)
    {
        if(vector == null)
            return null;
        for(int i = 0; i < vector.size() - 1; i++)
        {
            Tile tile = (Tile)vector.elementAt(i);
            Tile tile1 = (Tile)vector.elementAt(i + 1);
            if(tile.equals(tile1))
                continue;
            Tile tile2 = tile.previous();
            if((tile2 == null || vector.indexOf(tile2) < 0) && vector.indexOf(tile) == i)
                return tile;
        }

        return null;
    }

    /**
     * Shifts every tile up by i ranks with shiftUp; if any tile cannot be shifted, the result is
     * null.
     */
    final TileSet offsetTiles(int i)
    {
        Vector vector = new Vector();
        for(int j = 0; j < size(); j++)
        {
            Tile tile = (Tile)tiles.elementAt(j);
            Tile tile1 = tile.shiftUp(i);
            if(tile1 == null)
            {
                return null;
            } else
            {
                vector.addElement(tile1);
                continue;
            }
        }

        return new TileSet(vector);
    }

    /**
     * Mirrors findLeadingTile from the back: it looks for a tile whose next() is null or absent
     * and that has no adjacent copy; the first element is never examined.
     */
    static final Tile findTrailingTile(Vector vector)
    {
        if(vector == null)
            return null;
        for(int i = vector.size() - 1; i > 0; i--)
        {
            Tile tile = (Tile)vector.elementAt(i);
            Tile tile1 = (Tile)vector.elementAt(i - 1);
            if(tile.equals(tile1))
                continue;
            Tile tile2 = tile.next();
            if((tile2 == null || vector.indexOf(tile2) < 0) && vector.lastIndexOf(tile) == i)
                return tile;
        }

        return null;
    }

    /**
     * Inserts before the first element that tile compares less than or equal to, so a sorted
     * vector stays sorted and a new tile goes in front of its equals; a tile larger than every
     * element is appended.
     */
    static final void insertTileSorted(Vector vector, Tile tile)
    {
        for(int i = 0; i < vector.size(); i++)
        {
            Tile tile1 = (Tile)vector.elementAt(i);
            if(tile.compareTo(tile1) <= 0)
            {
                vector.insertElementAt(tile, i);
                return;
            }
        }

        vector.addElement(tile);
    }

    /**
     * Orders sets the same way as insertTileSorted, keyed on each set's first tile, so the
     * inserted set must be non-empty.
     */
    static final void insertSetSorted(Vector vector, TileSet tileset)
    {
        for(int i = 0; i < vector.size(); i++)
        {
            TileSet tileset1 = (TileSet)vector.elementAt(i);
            Tile tile = tileset.tileAt(0);
            if(tile.compareTo(tileset1.tileAt(0)) <= 0)
            {
                vector.insertElementAt(tileset, i);
                return;
            }
        }

        vector.addElement(tileset);
    }

    /**
     * Requires three tiles of one suit with ranks r, r+3 and r+6 where r is 0, i.e. 0,3,6; the
     * Kind1 and Kind2 variants differ only in r, giving 1,4,7 and 2,5,8.
     */
    final boolean isSequenceKind0()
    {
        if(!hasSameSuit())
            return false;
        if(size() != 3)
            return false;
        Tile tile = (Tile)tiles.elementAt(0);
        Tile tile1 = (Tile)tiles.elementAt(1);
        Tile tile2 = (Tile)tiles.elementAt(2);
        return tile.rank == 0 && tile1.equals(tile.shiftUp(3)) && tile2.equals(tile.shiftUp(6));
    }

    final boolean isSequenceKind1()
    {
        if(!hasSameSuit())
            return false;
        if(size() != 3)
            return false;
        Tile tile = (Tile)tiles.elementAt(0);
        Tile tile1 = (Tile)tiles.elementAt(1);
        Tile tile2 = (Tile)tiles.elementAt(2);
        return tile.rank == 1 && tile1.equals(tile.shiftUp(3)) && tile2.equals(tile.shiftUp(6));
    }

    /**
     * Requires two tiles, the first of rank 2 and the second three ranks higher, e.g. 2 and 5.
     */
    final boolean isSpecialPair()
    {
        if(size() != 2)
            return false;
        Tile tile = (Tile)tiles.elementAt(0);
        Tile tile1 = (Tile)tiles.elementAt(1);
        return tile.rank == 2 && tile1.equals(tile.shiftUp(3));
    }

    final boolean isSequenceKind2()
    {
        if(!hasSameSuit())
            return false;
        if(size() != 3)
            return false;
        Tile tile = (Tile)tiles.elementAt(0);
        Tile tile1 = (Tile)tiles.elementAt(1);
        Tile tile2 = (Tile)tiles.elementAt(2);
        return tile.rank == 2 && tile1.equals(tile.shiftUp(3)) && tile2.equals(tile.shiftUp(6));
    }

    /**
     * An empty set passes; allBelowFive below uses the same rule with isBelowFive.
     */
    final boolean allAboveFive()
    {
        for(int i = 0; i < size(); i++)
        {
            Tile tile = (Tile)tiles.elementAt(i);
            if(!tile.isAboveFive())
                return false;
        }

        return true;
    }

    final boolean isQuad()
    {
        if(size() != 4)
            return false;
        Tile tile = (Tile)tiles.elementAt(0);
        Tile tile1 = (Tile)tiles.elementAt(1);
        Tile tile2 = (Tile)tiles.elementAt(2);
        Tile tile3 = (Tile)tiles.elementAt(3);
        return tile.equals(tile1) && tile1.equals(tile2) && tile2.equals(tile3);
    }

    /**
     * Returns true when the front reads t,t,t+1,t+1, meaning the last copy of t sits at index 1
     * and t+1 occupies exactly indexes 2 and 3. It applies only to more than four tiles, matching
     * the decomposer loop. 2,2,3,3,4,4 passes, while 2,2,2,3 fails because lastIndexOf(2) is 2.
     */
    static final boolean isStraightFromFirst(Vector vector)
    {
        if(vector == null || vector.size() <= 4)
            return false;
        Tile tile = (Tile)vector.firstElement();
        Tile tile1 = tile.next();
        if(tile1 == null)
            return false;
        int i = vector.lastIndexOf(tile);
        int j = vector.indexOf(tile1);
        int k = vector.lastIndexOf(tile1);
        if(j < 0)
            return false;
        return i == 1 && j == 2 && k == 3;
    }

    /**
     * Tiles must already be ascending, because each one is compared with next() of the one before;
     * honor tiles never form a chow. For one suit, 3,4,5 passes and 5,4,3 does not.
     */
    final boolean isChow()
    {
        if(size() != 3)
            return false;
        if(!hasSameSuit())
            return false;
        Tile tile = (Tile)tiles.elementAt(0);
        if(tile.isHonor())
            return false;
        Tile tile1 = (Tile)tiles.elementAt(1);
        Tile tile2 = (Tile)tiles.elementAt(2);
        return tile1.equals(tile.next()) && tile2.equals(tile1.next());
    }

    /**
     * Quads pass as well, through isTriplet.
     */
    final boolean isValidSet()
    {
        if(isPair() || isTriplet() || isChow())
            return true;
        else
            return false;
    }

    final boolean isPair()
    {
        if(size() != 2)
            return false;
        Tile tile = (Tile)tiles.elementAt(0);
        Tile tile1 = (Tile)tiles.elementAt(1);
        return tile.equals(tile1);
    }

    /**
     * Mirrors isStraightFromFirst at the back: the tail must read t-1,t-1,t,t, with t first
     * appearing at size-2 and t-1 occupying exactly size-4 and size-3.
     */
    static final boolean isStraightFromLast(Vector vector)
    {
        if(vector == null || vector.size() <= 4)
            return false;
        Tile tile = (Tile)vector.lastElement();
        Tile tile1 = tile.previous();
        if(tile1 == null)
            return false;
        int i = vector.size() - 1;
        int j = vector.indexOf(tile);
        int k = vector.lastIndexOf(tile1);
        int l = vector.indexOf(tile1);
        if(k < 0)
            return false;
        return j == i - 1 && k == i - 2 && l == i - 3;
    }

    /**
     * Null, empty and one-character strings count as all the same; "555" passes and "556" fails.
     */
    static final boolean isAllSame(String s)
    {
        String s1 = s;
        if(s1 != null && s.length() > 1)
        {
            for(int i = 0; i < s.length() - 1; i++)
                if(s1.charAt(i) != s1.charAt(i + 1))
                    return false;

        }
        return true;
    }

    /**
     * Compares each tile's kind with the first tile's kind; null, empty and single-tile vectors
     * return true.
     */
    static final boolean allSameSuit(Vector vector)
    {
        if(vector == null || vector.size() <= 1)
            return true;
        Tile tile = (Tile)vector.elementAt(0);
        int i = tile.kind;
        for(int j = 1; j < vector.size(); j++)
        {
            Tile tile1 = (Tile)vector.elementAt(j);
            if(tile1.kind != i)
                return false;
        }

        return true;
    }

    /**
     * Each character must be exactly one more than the one before: "345" passes and "335" fails,
     * and null or strings shorter than two characters pass.
     */
    static final boolean isConsecutive(String s)
    {
        String s1 = s;
        if(s1 != null && s.length() > 1)
        {
            for(int i = 0; i < s.length() - 1; i++)
                if(s1.charAt(i) + 1 != s1.charAt(i + 1))
                    return false;

        }
        return true;
    }

    /**
     * Requires steps of exactly two, so "135" passes, with short strings treated as in
     * isConsecutive.
     */
    static final boolean isEverySecondStep(String s)
    {
        String s1 = s;
        if(s1 != null && s.length() > 1)
        {
            for(int i = 0; i < s.length() - 1; i++)
                if(s1.charAt(i) + 2 != s1.charAt(i + 1))
                    return false;

        }
        return true;
    }

    final boolean allBelowFive()
    {
        for(int i = 0; i < size(); i++)
        {
            Tile tile = (Tile)tiles.elementAt(i);
            if(!tile.isBelowFive())
                return false;
        }

        return true;
    }

    /**
     * Because && binds tighter than ||, a pair or triplet counts when its first tile is an
     * endpoint, and a chow counts when its first or last tile is. elementAt(0) runs first, so an
     * empty set throws.
     */
    final boolean hasEndpoint()
    {
        Tile tile = (Tile)tiles.elementAt(0);
        Tile tile1 = (Tile)tiles.lastElement();
        return(isTriplet() || isPair()) && tile.isEndpoint() || isChow() && (tile.isEndpoint() || tile1.isEndpoint());
    }

    /**
     * Tiles of kind 3 or higher never count. A pair or triplet must be of rank 4, and a chow
     * counts when its first rank is 2, 3 or 4, the starting ranks whose three tiles include rank
     * 4, e.g. 2,3,4 or 4,5,6.
     */
    final boolean hasFive()
    {
        Tile tile = (Tile)tiles.elementAt(0);
        if(tile.kind >= 3)
            return false;
        return isTriplet() && tile.rank == 4 || isPair() && tile.rank == 4 || isChow() && tile.rank >= 2 && tile.rank <= 4;
    }

    /**
     * Every tile must share one suit and satisfy isMiddleColumn; the Kind0 and Kind2 versions
     * below use isLeftColumn and isRightColumn, and an empty set passes all three.
     */
    final boolean allSequenceKind1()
    {
        if(!hasSameSuit())
            return false;
        for(int i = 0; i < size(); i++)
        {
            Tile tile = (Tile)tiles.elementAt(i);
            if(!tile.isMiddleColumn())
                return false;
        }

        return true;
    }

    final boolean allSequenceKind0()
    {
        if(!hasSameSuit())
            return false;
        for(int i = 0; i < size(); i++)
        {
            Tile tile = (Tile)tiles.elementAt(i);
            if(!tile.isLeftColumn())
                return false;
        }

        return true;
    }

    final boolean allSequenceKind2()
    {
        if(!hasSameSuit())
            return false;
        for(int i = 0; i < size(); i++)
        {
            Tile tile = (Tile)tiles.elementAt(i);
            if(!tile.isRightColumn())
                return false;
        }

        return true;
    }

    final boolean hasSameSuit()
    {
        return allSameSuit(tiles);
    }

    final int size()
    {
        return tiles.size();
    }
}
