/** Fixed point numbers held in a long, with 16 bits after the point. */
final class FixedMath
{
	private static final int SHIFT = 16;

	static long toFixed( final int value )
	{
		return ( long ) value << SHIFT;
	}

	/** The whole part, rounded down. */
	static short toInt( final long value )
	{
		return ( short ) ( value >> SHIFT );
	}

	static long mul( final long a, final long b )
	{
		return ( a * b ) >> SHIFT;
	}

	static long div( final long a, final long b )
	{
		return ( a << SHIFT ) / b;
	}

	/** The number of plays a count of whole plays stands for: a whole count stays as it is. */
	static int scale( final int count )
	{
		return count;
	}
}
