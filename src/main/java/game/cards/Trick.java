/*
 * Holds one play of cards in the order given, taking card objects as they are or building a
 * PokerCard from each text element.
 */
package game.cards;

import java.util.Vector;

/**
 * 一手出的牌。牌按给出的顺序保存，不排序。
 */
public final class Trick
{
	public Vector cards = new Vector();

	/**
	 * fromText为true时元素是牌的文字，否则是PokerCard
	 */
	public Trick( Vector v, boolean fromText )
	{
		for ( int i = 0; i < v.size(); i++ )
		{
			if ( fromText )
			{
				cards.addElement( new PokerCard( ( String ) v.elementAt( i ) ) );
			}
			else
			{
				cards.addElement( v.elementAt( i ) );
			}
		}
	}

	public final int size()
	{
		return cards.size();
	}
}
