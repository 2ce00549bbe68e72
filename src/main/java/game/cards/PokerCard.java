package game.cards;

/**
 * Text is one suit digit followed by a rank number. RANKS repeats A and 2 at 14 and 15, so they
 * order above K.
 */
public final class PokerCard
{
	private static final String SUITS[] = 
	{
		"黑桃",
		"红桃",
		"梅花",
		"方块",
	};
	private static final String RANKS[] = 
	{
		"",
		"A",
		"2",
		"3",
		"4",
		"5",
		"6",
		"7",
		"8",
		"9",
		"10",
		"J",
		"Q",
		"K", "A", "2"
	};

	public int suit;
	public int rank;
	public boolean selected;
	private String text;

	/**
	 * Constructs a new card instance from the specified string
	 */
	public PokerCard( String text )
	{
		suit = -1;
		rank = -1;
		selected = false;
		this.text = text;
		parse();
	}

	/**
	 * Parses the text data into suit and rank.
	 * "26" => SUITS[2]="梅花",RANKS[6]="6"
	 */
	final void parse()
	{
		// parse suit
		try
		{
			int suit = Integer.parseInt( text.substring( 0, 1 ) );
			// A suit digit outside 0..3, or text that fails to parse, leaves suit at -1. Rank gets
			// no range check.
			this.suit = ( suit < 0 || suit > 3 ) ? -1 : suit;
		}
		catch ( Exception e )
		{
			this.suit = -1;
		}
		// parse rank
		try
		{
			rank = Integer.parseInt( text.substring( 1 ) );
		}
		catch ( Exception e )
		{
			rank = -1;
		}
	}

	/**
	 * Compares this card to another
	 */
	public final int compareTo( PokerCard card )
	{
		if ( this.rank == card.rank )
		{
			// Equal ranks are split by suit, with the lower suit index winning: suit 0 beats suit
			// 3 of the same rank.
			return card.suit - this.suit;	// then compare the suits
		}
		return this.rank - card.rank;
	}

	/**
	 * Checks if two cards are the same
	 */
	public final boolean equals( Object o )
	{
		if ( null == o )
		{
			return false;
		}
		PokerCard card = ( PokerCard )o;
		if ( this.suit != card.suit || this.rank != card.rank )
		{
			return false;
		}
		return true;
	}

	/**
	 * Same suit and rank give the same hash, as equals needs
	 */
	public final int hashCode()
	{
		return this.suit * 16 + this.rank;
	}

	/**
	 * Gets the text description of this card
	 */
	public final String getText()
	{
		return text;
	}
}
