import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One animation playing. Its frames are drawn from Layout frames; (x, y) is the sprite's bottom
 * centre. flags: bit 8 is set when a play ends, bit 4 holds the last frame instead of starting over.
 */
public final class Sprite
{
	/** Per animation: width, height and starting flags. */
	private static byte[][] boxes;
	/** Per animation and frame: ticks the frame is shown. */
	private static byte[][] durations;
	/** Per animation, frame and part: attribute 0 image id, 1 x, 2 y, 3 anchor. */
	private static short[][][][] parts;

	private final int id;
	private int frame;
	private int tick;
	public byte flags;

	/** The animation is read when the sprite is first played or drawn, so a sprite may be made before loadAnimations. */
	public Sprite( final int id )
	{
		this.id = id;
	}

	/**
	 * anim.ani holds a short count, then per animation a byte width, height, starting flags and
	 * frame count, and per frame a byte duration and part count, then per part a short image id
	 * (-1 draws nothing), byte x, byte y and byte anchor.
	 */
	public static void loadAnimations( final String name )
	{
		try
		{
			final DataInputStream input = new DataInputStream( MTMMidlet.instance.getResourceAsStream( name ) );
			final int count = input.readShort();
			boxes = new byte[ count ][ 3 ];
			durations = new byte[ count ][];
			parts = new short[ count ][][][];

			for ( int a = 0 ; a < count ; ++a )
			{
				input.readFully( boxes[ a ] );
				durations[ a ] = new byte[ input.readByte() ];
				parts[ a ] = new short[ durations[ a ].length ][][];

				for ( int f = 0 ; f < durations[ a ].length ; ++f )
				{
					durations[ a ][ f ] = input.readByte();
					parts[ a ][ f ] = new short[ input.readByte() ][ 4 ];

					for ( int p = 0 ; p < parts[ a ][ f ].length ; ++p )
					{
						parts[ a ][ f ][ p ][ 0 ] = input.readShort();
						parts[ a ][ f ][ p ][ 1 ] = input.readByte();
						parts[ a ][ f ][ p ][ 2 ] = input.readByte();
						parts[ a ][ f ][ p ][ 3 ] = input.readByte();
					}
				}
			}

			input.close();
		}
		catch ( final Exception ex )
		{
		}
	}

	/** One tick of the animation. */
	public final void animate()
	{
		if ( ++tick < durations[ id ][ frame ] ) return;

		tick = 0;

		if ( frame < durations[ id ].length - 1 )
		{
			++frame;
		}
		else
		{
			flags |= 8;
			if ( ( flags & 4 ) == 0 ) frame = 0;
		}
	}

	/** Puts the sprite on its last frame when bit 4 is set. */
	public final void applyFlags()
	{
		if ( ( flags & 4 ) != 0 ) frame = durations[ id ].length - 1;
	}

	/** Starts the animation over with its starting flags. */
	public final void reset()
	{
		stop();
		flags = boxes[ id ][ 2 ];
	}

	/** Goes back to the first frame. */
	public final void stop()
	{
		frame = 0;
		tick = 0;
	}

	public final int getWidth()
	{
		return boxes[ id ][ 0 ];
	}

	public final int getHeight()
	{
		return boxes[ id ][ 1 ];
	}

	public final int getFrameWidth()
	{
		return Layout.getWidth( parts[ id ][ frame ][ 0 ][ 0 ] );
	}

	public final int getFrameHeight()
	{
		return Layout.getHeight( parts[ id ][ frame ][ 0 ][ 0 ] );
	}

	/** The side of the square box used to cull the sprite. */
	public final int hitSize()
	{
		return Math.max( getWidth(), getHeight() );
	}

	public final void draw( final Graphics g, final int x, final int y )
	{
		final short[][] frameParts = parts[ id ][ frame ];

		for ( int p = 0 ; p < frameParts.length ; ++p )
			Layout.drawFrame( g, x + frameParts[ p ][ 1 ], y + frameParts[ p ][ 2 ], frameParts[ p ][ 0 ], frameParts[ p ][ 3 ] );
	}

	/** Draws this sprite, then overlay and other on top of it where they are given. */
	public final void drawWithOverlay( final Graphics g, final int x, final int y, final Sprite overlay, final Sprite other )
	{
		draw( g, x, y );
		if ( overlay != null ) overlay.draw( g, x, y );
		if ( other != null ) other.draw( g, x, y );
	}

	/** Sets attribute attr (0 image id, 1 x, 2 y, 3 anchor) of a part of a frame, for every sprite of this animation. */
	public final void setAttribute( final int frameIndex, final int part, final byte attr, final int value )
	{
		parts[ id ][ frameIndex ][ part ][ attr ] = ( short ) value;
	}

	/** Attribute attr of a part of the frame shown now. */
	public final short offsetAt( final int part, final byte attr )
	{
		return parts[ id ][ frame ][ part ][ attr ];
	}
}
