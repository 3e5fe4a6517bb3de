/*
 * Reads the tile table from a bundled binary resource into static fields and draws single tiles
 * through Layout's sprite frames. init must run before drawCell, which reads tileTypes.length, and
 * Layout.init must run before drawing, since each tile's frame is an id into Layout.frames.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Config
{
	public static TileType[] tileTypes;
	public static int tileSize,
						slopeStep;

	public static void init( )
	{
		try
		{
			DataInputStream dis = new DataInputStream( MTMMidlet.instance.getResourceAsStream( "/res/tiles.dat" ) );

			int tileCount = dis.readInt( );
			tileSize = dis.readInt( );

			// Integer division, so a tile size of 24 gives 4 and a size of 20 gives 3.
			slopeStep = tileSize / 6;

			tileTypes = new TileType[tileCount];

			for( int i = 0; i < tileCount; ++i )
			{
				TileType tile = tileTypes[i] = new TileType( );
				// Each record is a short frame id, a flags byte and six height bytes, read in this
				// order.
				tile.frame = dis.readShort( );
				tile.flags = dis.readByte( );
				tile.heights[0] = dis.readByte( );
				tile.heights[1] = dis.readByte( );
				tile.heights[2] = dis.readByte( );
				tile.heights[3] = dis.readByte( );
				tile.heights[4] = dis.readByte( );
				tile.heights[5] = dis.readByte( );

				int type = TileMap.getTileGroup( tileTypes[i].frame );

				// tile types 36 and 40 get every value raised by one
				if( type == 36 || type == 40 )
				{
					++tileTypes[i].heights[0];
					++tileTypes[i].heights[1];
					++tileTypes[i].heights[2];
					++tileTypes[i].heights[3];
					++tileTypes[i].heights[4];
					++tileTypes[i].heights[5];
				}
			}

			dis.close( );
		}
		catch( Exception e ){ }
		finally
		{
			System.gc( );
		}
	}

	public static void drawCell( Graphics gfx, int x, int y, int tile )
	{
		// Negative or too-large indices draw nothing.
		if( tile >= 0 && tile < tileTypes.length )
			Layout.drawFrame( gfx, x, y, tileTypes[tile].frame, Graphics.TOP|Graphics.LEFT );
	}
}
