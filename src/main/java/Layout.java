import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteBank
{
	public static Image[] images;
	public static SpriteInfo[] sprites;

	/**
	 * pic.ndx holds the image and sprite counts, then for each image a count and four shorts per
	 * sprite. Ids run on across images, so the counts must sum to spriteCount.
	 */
	public static void loadSprites( )
	{
		try
		{
			DataInputStream dis = new DataInputStream( MTMMidlet.midlet.getResourceAsStream( "/res/pic.ndx" ) );

			int imageCount = dis.readInt( );
			int spriteCount = dis.readInt( );

			images = new Image[imageCount];
			sprites = new SpriteInfo[spriteCount];

			int offset = 0;

			for( int i = 0; i < imageCount; ++i )
			{
				// Only image 0 is loaded here.
				if( i == 0 )
					images[i] = Resources.loadImage( "/res/p" + i );

				int count = dis.readInt( );

				for( int j = 0; j < count; ++j )
				{
					SpriteInfo info = sprites[offset++] = new SpriteInfo( );
					info.imageIndex = ( short ) i;
					info.offsetX = dis.readShort( );
					info.offsetY = dis.readShort( );
					info.width = dis.readShort( );
					info.height = dis.readShort( );
				}
			}

			dis.close( );
		}
		catch( Exception e ) { }

		// This runs even when reading failed, since errors are swallowed above.
		System.gc( );
	}

	public static int getSpriteWidth( int id )
	{
		return ( id >= 0 && id < sprites.length ) ? sprites[id].width : 0;
	}

	public static int getSpriteHeight( int id )
	{
		return ( id >= 0 && id < sprites.length ) ? sprites[id].height : 0;
	}

	public static void drawSpriteFlags( Graphics gfx, int x, int y, int clipWidth, int clipHeight, int id, int flags )
	{
		if( id >= 0 && id < sprites.length )
		{
			// These flags equal the Graphics anchor values, so Graphics constants can be passed.
			// LEFT and TOP leave x and y unchanged.
			if( ( flags & FontRenderer.BOTTOM ) != 0 )
				y -= sprites[id].height;
			if( ( flags & FontRenderer.RIGHT ) != 0 )
				x -= sprites[id].width;
			if( ( flags & FontRenderer.HCENTER ) != 0 )
				x -= ( sprites[id].width >> 1 );
			if( ( flags & FontRenderer.VCENTER ) != 0 )
				y -= ( sprites[id].height >> 1 );

			// The sheet is shifted by the offset so the sprite's sub-rectangle lands at (x, y).
			if( GameScreen.applyClip( gfx, x, y, clipWidth, clipHeight, false ) )
				gfx.drawImage( images[sprites[id].imageIndex],
						x - sprites[id].offsetX,
							y - sprites[id].offsetY, Graphics.LEFT|Graphics.TOP );
		}
	}

	public static void drawSprite( Graphics gfx, int x, int y, int id, int flags )
	{
		if( id >= 0 && id < sprites.length )
			drawSpriteFlags( gfx, x, y, sprites[id].width,
								sprites[id].height, id, flags );
	}

	public static int mapIndex( int input )
	{
		// Inputs outside frameIds map to frame 0x75.
		return ( input >= 0 && input < Clips.frameIds.length ) ? Clips.frameIds[input] : 0x75;
	}
}
