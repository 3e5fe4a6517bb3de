/*
 * Renders text from bitmap fonts. loadFont reads a font image into a static slot and appends that
 * font's character ranges to this instance's glyph table. drawText and getTextWidth then scan the
 * table for each character's range to get its width and source x. Each range is one row: spacing,
 * first char, last char, image index, then width/x pairs. Characters outside every range add
 * nothing to width or position. getFontHeight reads image 0, so font 0 must be loaded first.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer
{
	public final static int RIGHT			= 0x0008;	// Anchor: Right
	public final static int HCENTER			= 0x0001;	// Anchor: Horizontal Center
	public final static int BOTTOM			= 0x0020;	// Anchor: Bottom
	public final static int VCENTER			= 0x0002;	// Anchor: Vertical Center
	public final static int BASELINE		= 0x0040;	// Anchor: Baseline

	private static Image[] images	= new Image[3];
	private int[][] glyphs	= new int[8][];
	private int glyphCount	= 0;


	public final boolean loadFont( int index )
	{
		// The range table is read only when this index's image slot was empty and the image has
		// just loaded.
		if( images[index] == null && ( images[index] = TextHelper.loadImage( "/res/f" + index ) ) != null )
		{
			DataInputStream dis = null;
			try
			{
				int space = ( dis = new DataInputStream(
										MTMMidlet.instance.getResourceAsStream(
											"/res/f" + index + ".fdt" ) ) ).readByte( );

				byte ranges = dis.readByte( );

				for( byte i = 0; i < ranges; ++i )
				{
					int id = dis.readInt( );
					byte count = dis.readByte( );
					int max = id + count - 1;

					// Two ints per glyph plus four header ints, so a count of 3 gives a row of 10.
					int size = ( count << 1 ) + 4;
					glyphs[glyphCount] = new int[size];

					glyphs[glyphCount][0] = space;
					glyphs[glyphCount][1] = id;
					glyphs[glyphCount][2] = max;
					glyphs[glyphCount][3] = index;

					for( int j = 4; j < size; j += 2 )
					{
						short x = dis.readShort( );
						short width = dis.readShort( );

						glyphs[glyphCount][j] = width;
						// Width is stored before x, so glyph k of a row has its width at 4+2k and
						// its x at 5+2k.
						glyphs[glyphCount][j + 1] = x;
					}

					++glyphCount;
				}

				return true;
			}
			catch( Exception e ){ }
			finally
			{
				try { dis.close( ); } catch( Exception e ){ }
			}

		}

		return true;
	}

	public final void drawText( Graphics g, String text, int x, int y, int style )
	{
		// HCENTER shifts left by half the measured width, for example 25 pixels for a width of 50.
		if( ( style & HCENTER ) == HCENTER )
			x -= ( getTextWidth( text ) >> 1 );
		if( ( style & RIGHT ) == RIGHT )
		{
			x -= getTextWidth( text );
		}

		if( ( style & BASELINE ) == BASELINE )
		{
			y -= ( getFontHeight()  >> 1 );
		}

		if( ( style & BOTTOM ) == BOTTOM )
		{
			y -= getFontHeight();
		}

		if ( ( style & VCENTER ) == VCENTER ) {

			y -= ( getFontHeight()  >> 1 );

		}


		int ox = x;

		for( int i = 0; i < text.length( ); ++i )
		{
			char ch = text.charAt( i );

			boolean find = true;
			for( int j = 0; find && j < glyphCount; ++j )
			{
				int py;
				// A row matches when first <= ch <= last. With first 65, 'C' gives py 2, which
				// maps to index 8.
				if( ( py = ( ch - glyphs[j][1] ) ) >= 0 && ch <= glyphs[j][2] )
				{
					py = ( py << 1 ) + 4;

					Image curFont = images[glyphs[j][3]];

					int glyphWidth = glyphs[j][py];
					if( GameCanvas.clipRect( g, ox, y, glyphWidth, curFont.getHeight( ), false ) )
						g.drawImage( curFont, ox - glyphs[j][py + 1], y, Graphics.LEFT | Graphics.TOP );

					// The advance is the glyph width plus the font's spacing byte.
					ox += glyphWidth + glyphs[j][0];
					find = false;
				}
			}

		}

	}

	public static int getFontHeight( )
	{
		return images[0].getHeight( );
	}

	public final int getTextWidth( String txt )
	{
		if( txt == null )
			return 0;

		int width = 0;

		for( int i = 0; i < txt.length( ); ++i )
		{
			char ch = txt.charAt( i );

			boolean find = true;
			for( int j = 0; find && j < glyphCount; ++j )
			{
				int px;
				if( ( px = ( ch - glyphs[j][1] ) ) >= 0 && ch <= glyphs[j][2] )
				{


					width += glyphs[j][( px << 1 ) + 4] + glyphs[j][0];
					find = false;
				}
			}

		}

		return width;
	}
}
