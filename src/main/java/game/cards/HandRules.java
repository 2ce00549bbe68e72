/*
 * Judges plays in a poker-style card game held as Vectors of PokerCard. It decides whether a set
 * of cards is a legal play, which five-card kind it forms, and whether one play beats another of
 * the same size. Callers share one object obtained through getInstance. The five-card checks and
 * beats first sort the given vector in place with sortCards, ascending by PokerCard.compareTo, so
 * callers see their vector reordered. Their slot-based tests rely on that order. beats picks a
 * branch by the kind of cards2, then tests cards1 against it, using getKeyCard for straights and
 * flushes.
 */
package game.cards;

import java.util.Vector;

public final class HandRules
{

	/**
	 * Created by getInstance on its first call and returned by every later call.
	 */
	private static HandRules instance = null;

	/**
	 * Private, so instances come only from getInstance.
	 */
	private HandRules()
	{
	}

	/**
	 * Checks if the specified hand is a full house
	 */
	public final boolean isFullHouse( Vector cards )
	{
		// Sorting first leaves two layouts to test: triple in slots 0-2 with pair in 3-4 (such as
		// 777 KK), or pair in 0-1 with triple in 2-4 (such as 44 999). Any size other than five
		// gives false before an element is read.
		sortCards( cards );
		return cards.size() == 5 && ( ( ( PokerCard )cards.elementAt( 0 ) ).rank == ( ( PokerCard ) cards.elementAt( 1 ) ).rank && ( ( PokerCard ) cards.elementAt( 1 ) ).rank == ( ( PokerCard ) cards.elementAt( 2 ) ).rank && ( ( PokerCard ) cards.elementAt( 3 ) ).rank == ( ( PokerCard ) cards.elementAt( 4 ) ).rank || ( ( PokerCard ) cards.elementAt( 0 ) ).rank == ( ( PokerCard ) cards.elementAt( 1 ) ).rank && ( ( PokerCard ) cards.elementAt( 2 ) ).rank == ( ( PokerCard ) cards.elementAt( 3 ) ).rank && ( ( PokerCard ) cards.elementAt( 3 ) ).rank == ( ( PokerCard ) cards.elementAt( 4 ) ).rank );
	}

	/**
	 * Checks if the specified hand is a bomb ("炸弹")
	 */
	public final boolean isBomb( Vector cards )
	{
		// After sorting, four equal ranks sit in slots 0-3 or 1-4, so the fifth card is either the
		// lowest or the highest; e.g. 6 9 9 9 9 matches the second layout.
		sortCards( cards );
		return cards.size() == 5 && ( ( ( PokerCard )cards.elementAt( 0 ) ).rank == ( ( PokerCard ) cards.elementAt( 1 ) ).rank && ( ( PokerCard ) cards.elementAt( 1 ) ).rank == ( ( PokerCard ) cards.elementAt( 2 ) ).rank && ( ( PokerCard ) cards.elementAt( 2 ) ).rank == ( ( PokerCard ) cards.elementAt( 3 ) ).rank || ( ( PokerCard ) cards.elementAt( 4 ) ).rank == ( ( PokerCard ) cards.elementAt( 3 ) ).rank && ( ( PokerCard ) cards.elementAt( 3 ) ).rank == ( ( PokerCard ) cards.elementAt( 2 ) ).rank && ( ( PokerCard ) cards.elementAt( 2 ) ).rank == ( ( PokerCard ) cards.elementAt( 1 ) ).rank );
	}

	/**
	 * Checks if the hand is a flush
	 */
	public final boolean isFlush( Vector cards )
	{
		sortCards( cards );
		// Only suits are compared, so five cards of one suit give true whatever their ranks; beats
		// therefore tests straight flush before flush.
		boolean flush = false;
		if ( cards.size() == 5 && ( ( PokerCard ) cards.elementAt( 0 ) ).suit == ( ( PokerCard ) cards.elementAt( 1 ) ).suit && ( ( PokerCard ) cards.elementAt( 1 ) ).suit == ( ( PokerCard ) cards.elementAt( 2 ) ).suit && ( ( PokerCard ) cards.elementAt( 2 ) ).suit == ( ( PokerCard ) cards.elementAt( 3 ) ).suit && ( ( PokerCard ) cards.elementAt( 3 ) ).suit == ( ( PokerCard ) cards.elementAt( 4 ) ).suit )
		{
			flush = true;
		}
		return flush;
	}

	/**
	 * Checks if the hand is a straight flush ("同花顺")
	 */
	public final boolean isStraightFlush( Vector cards )
	{
		// Both checks need exactly five cards, so any other size gives false.
		return isStraight( cards ) && isFlush( cards );
	}

	/**
	 * Returns true if cards are four cards of the same rank.
	 */
	private final boolean isFourOfAKind( Vector cards )
	{
		// No sort is needed: all four ranks must equal one another, so card order makes no
		// difference.
		return cards.size() == 4 && ( ( ( PokerCard ) cards.elementAt( 0 ) ).rank == ( ( PokerCard ) cards.elementAt( 1 ) ).rank && ( ( PokerCard ) cards.elementAt( 1 ) ).rank == ( ( PokerCard ) cards.elementAt( 2 ) ).rank && ( ( PokerCard ) cards.elementAt( 1 ) ).rank == ( ( PokerCard ) cards.elementAt( 3 ) ).rank );
	}

	/**
	 * Checks if the specified cards are straight ("顺子")
	 */
	public final boolean isStraight( Vector cards )
	{
		// Returns before sorting, so a vector of another size keeps its order.
		if ( cards.size() != 5 )
		{
			return false;
		}
		sortCards( cards );
		// normal cases
		if ( ( ( PokerCard )cards.elementAt( 0 ) ).rank + 1 == ( ( PokerCard ) cards.elementAt( 1 ) ).rank && ( ( PokerCard ) cards.elementAt( 1 ) ).rank + 1 == ( ( PokerCard ) cards.elementAt( 2 ) ).rank && ( ( PokerCard ) cards.elementAt( 2 ) ).rank + 1 == ( ( PokerCard ) cards.elementAt( 3 ) ).rank && ( ( PokerCard ) cards.elementAt( 3 ) ).rank + 1 == ( ( PokerCard ) cards.elementAt( 4 ) ).rank && ( ( PokerCard ) cards.elementAt( 4 ) ).rank <= 14 )
		{
			// Reached for five consecutive ranks whose top is at most 14, e.g. 10 11 12 13 14; a
			// run topped by 15, such as 11 to 15, fails the last test.
			return true;
		}
		// special cases: A2345 or 23456
		if ( ( ( PokerCard ) cards.elementAt( 0 ) ).rank == 3 && ( ( PokerCard ) cards.elementAt( 1 ) ).rank == 4 && ( ( PokerCard ) cards.elementAt( 2 ) ).rank == 5 && ( ( PokerCard ) cards.elementAt( 3 ) ).rank == 14 && ( ( PokerCard ) cards.elementAt( 4 ) ).rank == 15 )
		{
			// Sorted ranks 3 4 5 14 15 are the A2345 case, because the A and 2 sort last as 14 and
			// 15.
			return true;
		}
		if ( ( ( PokerCard ) cards.elementAt( 0 ) ).rank == 3 && ( ( PokerCard ) cards.elementAt( 1 ) ).rank == 4 && ( ( PokerCard ) cards.elementAt( 2 ) ).rank == 5 && ( ( PokerCard ) cards.elementAt( 3 ) ).rank == 6 && ( ( PokerCard ) cards.elementAt( 4 ) ).rank == 15 )
		{
			// Sorted 3 4 5 6 15 is the 23456 case, with the 2 sorted last.
			return true;
		}
		return false;
	}

	/**
	 * Returns true if cards contain "3-3-3".
	 */
	private final boolean isTriple( Vector cards )
	{
		// Order-free like isFourOfAKind; any size but three gives false.
		return cards.size() == 3 && ( ( PokerCard ) cards.elementAt( 0 ) ).rank == ( ( PokerCard ) cards.elementAt( 1 ) ).rank && ( ( PokerCard ) cards.elementAt( 1 ) ).rank == ( ( PokerCard ) cards.elementAt( 2 ) ).rank;
	}

	/**
	 * Returns true if cards contains a "33".
	 */
	private final boolean isPair( Vector cards )
	{
		return cards.size() == 2 && ( ( PokerCard ) cards.elementAt( 0 ) ).rank == ( ( PokerCard ) cards.elementAt( 1 ) ).rank;
	}

	/**
	 * Checks if cards1 beats cards2
	 * Condition: throw some same count cards
	 */
	public final boolean beats( Vector cards1, Vector cards2 )
	{
		// Plays of different sizes never beat each other, so this returns false before either
		// vector is sorted.
		if ( cards1.size() != cards2.size() )
		{
			return false;
		}
		// Both vectors are sorted in place, so each case can read the highest card at the last
		// index and the middle card at index 2.
		sortCards( cards1 );
		sortCards( cards2 );
		switch ( cards1.size() )
		{
			case 1:	// singles
				// Singles compare by rank, then by suit on a tie, where the lower suit number wins
				// because PokerCard.compareTo returns card.suit - this.suit.
				if ( ( ( PokerCard ) cards1.elementAt( 0 ) ).compareTo( ( PokerCard ) cards2.elementAt( 0 ) ) > 0 )
				{
					return true;
				}
				break;
			case 2:	// pairs
				// After sorting, the pair's last card is its stronger one, so pairs of equal rank
				// are decided by that card's suit; only cards1 is tested for being a pair.
				if ( ( ( PokerCard ) cards1.elementAt( 1 ) ).compareTo( ( PokerCard ) cards2.elementAt( 1 ) ) > 0 && isPair( cards1 ) )
				{
					return true;
				}
				break;
			case 3:	// triples
				if ( ( ( PokerCard ) cards1.elementAt( 2 ) ).compareTo( ( PokerCard ) cards2.elementAt( 2 ) ) > 0 && isTriple( cards1 ) )
				{
					return true;
				}
				break;
			case 4:	// four of a kind
				if ( ( ( PokerCard ) cards1.elementAt( 3 ) ).compareTo( ( PokerCard ) cards2.elementAt( 3 ) ) > 0 && isFourOfAKind( cards1 ) )
				{
					return true;
				}
				break;
			// Five-card kinds rank straight flush over bomb over full house over flush over
			// straight. The branches test cards2 strongest first, so a straight flush is never
			// taken for a plain flush or straight.
			case 5: // chain, houses, bombs, straight-flushes
				// if the cards2 is straight-flush
				if ( isStraightFlush( cards2 ) )
				{
					if ( !isStraightFlush( cards1 ) )
					{
						break;
					}
					// Equal kinds compare by key card, so a straight flush 3 4 5 14 15 counts by
					// its 5 and loses to 3 4 5 6 15, which counts by its 6.
					if ( getKeyCard( cards1 ).compareTo( getKeyCard( cards2 ) ) > 0 )
					{
						return true;
					}
					break;
				}
				// if the cards2 is a bomb
				else if ( isBomb( cards2 ) )
				{
					// Only a straight flush or a higher bomb beats a bomb. Index 2 lies inside the
					// four in either sorted layout, so comparing it compares the quartets; e.g. 3
					// 9999 beats 6666 K.
					if ( isStraightFlush( cards1 ) )
					{
						return true;
					}
					else if ( isBomb( cards1 ) && ( ( PokerCard ) cards1.elementAt( 2 ) ).compareTo( ( PokerCard ) cards2.elementAt( 2 ) ) > 0 )
					{
						return true;
					}
					break;
				}
				// if the cards2 is a full-house
				else if ( isFullHouse( cards2 ) )
				{
					// Index 2 always falls in the triple of a sorted full house (777 KK or 44
					// 999), so the triples decide between two full houses.
					if ( isBomb( cards1 ) || isStraightFlush( cards1 ) )
					{
						return true;
					}
					else if ( isFullHouse( cards1 ) && ( ( PokerCard ) cards1.elementAt( 2 ) ).compareTo( ( PokerCard ) cards2.elementAt( 2 ) ) > 0 )
					{
						return true;
					}
					break;
				}
				// if the cards2 is a flush
				else if ( isFlush( cards2 ) )
				{
					// Any stronger five-card kind beats a flush; between two flushes the key card,
					// here the top card, decides.
					if ( isBomb( cards1 ) || isStraightFlush( cards1 ) || isFullHouse( cards1 ) )
					{
						return true;
					}
					else if ( isFlush( cards1 ) && getKeyCard( cards1 ).compareTo( getKeyCard( cards2 ) ) > 0 )
					{
						return true;
					}
					break;
				}
				// if the cards2 is a straight
				else if ( isStraight( cards2 ) )
				{
					// A straight loses to every other five-card kind; two straights compare by key
					// card, so A2345 (key 5) loses to 34567 (key 7).
					if ( isBomb( cards1 ) || isStraightFlush( cards1 ) || isFullHouse( cards1 ) || isFlush( cards1 ) )
					{
						return true;
					}
					else if ( isStraight( cards1 ) && getKeyCard( cards1 ).compareTo( getKeyCard( cards2 ) ) > 0 )
					{
						return true;
					}
					break;
				}
				// A five-card cards2 that matches none of the kinds is never beaten.
				break;
		}
		return false;
	}

	/**
	 * Gets the HandRules singleton
	 */
	public static final HandRules getInstance()
	{
		if ( instance == null )
		{
			instance = new HandRules();
		}
		return instance;
	}

	/**
	 * Gets the key card of the given cards
	 */
	private final PokerCard getKeyCard( Vector cards )
	{
		// Expects five cards already sorted by the caller. For A2345 the 5 at index 2 is the top
		// card, since the A and 2 sort as 14 and 15.
		if ( ( ( PokerCard ) cards.elementAt( 0 ) ).rank == 3 && ( ( PokerCard ) cards.elementAt( 1 ) ).rank == 4 && ( ( PokerCard ) cards.elementAt( 2 ) ).rank == 5 && ( ( PokerCard ) cards.elementAt( 3 ) ).rank == 14 && ( ( PokerCard ) cards.elementAt( 4 ) ).rank == 15 )
		{
			return ( PokerCard ) cards.elementAt( 2 );
		}
		if ( ( ( PokerCard ) cards.elementAt( 0 ) ).rank == 3 && ( ( PokerCard ) cards.elementAt( 1 ) ).rank == 4 && ( ( PokerCard ) cards.elementAt( 2 ) ).rank == 5 && ( ( PokerCard ) cards.elementAt( 3 ) ).rank == 6 && ( ( PokerCard ) cards.elementAt( 4 ) ).rank == 15 )
		{
			// For 23456 the 6 at index 3 is the top card.
			return ( PokerCard ) cards.elementAt( 3 );
		}
		// In every other case the highest sorted card is the key.
		return ( PokerCard ) cards.elementAt( 4 );
	}

	/**
	 * Checks if the given cards contains Red ♦-3
	 */
	public final boolean containsDiamondThree( Vector cards )
	{
		for ( int i = 0; i < cards.size(); i++ )
		{
			PokerCard c = ( PokerCard ) cards.elementAt( i );
			// Matches only a card with suit 3 and rank 3; an empty vector gives false.
			if ( c.suit == 3 && c.rank == 3 )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if the given cards can be played
	 */
	public final boolean isValid( Vector cards )
	{
		// Checks only the shape of one play, not whether it beats anything; sizes above five give
		// false.
		switch ( cards.size() )
		{
			case 0: // passed
				return true; // you can pass
			case 1:	// singles
				return true;
			case 2:	// pairs
				return isPair( cards );
			case 3:	// triples
				return isTriple( cards );
			case 4:	// four of a kind
				return isFourOfAKind( cards );
			case 5:	// chain, houses, bombs
				// A straight flush passes as a flush or a straight, so it needs no separate test
				// here.
				if ( isFullHouse( cards ) || isBomb( cards ) || isFlush( cards ) || isStraight( cards ) )
				{
					return true;
				}
		}
		return false;
	}

	/**
	 * Sorts the specified cards
	 */
	final void sortCards( Vector cards )
	{
		// Selection sort in place: each pass finds the smallest remaining card by
		// PokerCard.compareTo and swaps it into slot i. The result is ascending rank, with ties
		// ordered from higher suit number to lower. Vectors of 0 or 1 cards skip the loop.
		int i = 0;
		while ( i < cards.size() - 1 )
		{
			int smallest = i;
			for ( int j = i + 1; j < cards.size(); j++ )
			{
				if ( ( ( PokerCard )cards.elementAt( smallest ) ).compareTo( ( PokerCard )cards.elementAt( j ) ) > 0 )
				{
					smallest = j;
				}
			}
			// Swaps only when a smaller card was found later in the vector.
			if ( smallest != i )
			{
				PokerCard temp = ( PokerCard )cards.elementAt( i );
				cards.setElementAt( cards.elementAt( smallest ), i );
				cards.setElementAt( temp, smallest );
			}
			i++;
		}
	}

}
