/*
 * Holds the sprite table. init reads an index resource that lists, for each image, the rectangles
 * (frames) cut from it. The draw methods place a frame by anchor flags, clip to its rectangle and
 * draw the whole image offset so only that frame shows. Frames are numbered in one sequence across
 * all images, and each one records its image index. Other classes pass frame ids here, such as
 * Config tiles and ids looked up through getImageId.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Layout
{
	public static Image[] images;
	public static SpriteFrame[] frames;

	public static void init( )
	{
		try
		{
			DataInputStream dis = new DataInputStream( MTMMidlet.instance.getResourceAsStream( "/res/pic.ndx" ) );

			int imageCount = dis.readInt( );
			int spriteCount = dis.readInt( );

			images = new Image[imageCount];
			frames = new SpriteFrame[spriteCount];

			// offset runs across all images: with counts 3 and 2, frames 0–2 belong to image 0 and
			// frames 3–4 to image 1.
			int offset = 0;

			for( int i = 0; i < imageCount; ++i )
			{
				if( i == 0 )
					images[i] = TextHelper.loadImage( "/res/p" + i );

				int count = dis.readInt( );

				for( int j = 0; j < count; ++j )
				{
					SpriteFrame info = frames[offset++] = new SpriteFrame( );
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

		System.gc( );
	}

	public static int getWidth( int id )
	{
		// Ids outside the table report a size of 0.
		return ( id >= 0 && id < frames.length ) ? frames[id].width : 0;
	}

	public static int getHeight( int id )
	{
		return ( id >= 0 && id < frames.length ) ? frames[id].height : 0;
	}

	public static void drawImage( Graphics gfx, int x, int y, int clipWidth, int clipHeight, int id, int flags )
	{
		if( id >= 0 && id < frames.length )
		{
			// Anchor bits reuse FontRenderer's constants. With BOTTOM and a height of 16, y moves
			// up by 16.
			if( ( flags & FontRenderer.BOTTOM ) != 0 )
				y -= frames[id].height;
			if( ( flags & FontRenderer.RIGHT ) != 0 )
				x -= frames[id].width;
			if( ( flags & FontRenderer.HCENTER ) != 0 )
				x -= ( frames[id].width >> 1 );
			if( ( flags & FontRenderer.VCENTER ) != 0 )
				y -= ( frames[id].height >> 1 );

			if( GameCanvas.clipRect( gfx, x, y, clipWidth, clipHeight, false ) )
				gfx.drawImage( images[frames[id].imageIndex],
						x - frames[id].offsetX,
							y - frames[id].offsetY, Graphics.LEFT|Graphics.TOP );
		}
	}

	public static void drawFrame( Graphics gfx, int x, int y, int id, int flags )
	{
		if( id >= 0 && id < frames.length )
			drawImage( gfx, x, y, frames[id].width,
								frames[id].height, id, flags );
	}

	public static int getImageId( int input )
	{
		// Inputs outside Clips.frameIds fall back to a fixed id.
		return ( input >= 0 && input < Clips.frameIds.length ) ? Clips.frameIds[input] : 0x75;
	}
}
