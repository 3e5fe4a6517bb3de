import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileBank
{
	public static TileInfo[] tiles;
	public static int tileSize,
						tileStride;

	public static void loadTiles( )
	{
		try
		{
			// tiles.dat holds the count and size, then for each tile a sprite id, an attribute and
			// six value bytes.
			DataInputStream dis = new DataInputStream( MTMMidlet.midlet.getResourceAsStream( "/res/tiles.dat" ) );

			int tileCount = dis.readInt( );
			tileSize = dis.readInt( );

			// This is integer division: size 24 gives stride 4, and size 20 gives 3.
			tileStride = tileSize / 6;

			tiles = new TileInfo[tileCount];

			for( int i = 0; i < tileCount; ++i )
			{
				TileInfo tile = tiles[i] = new TileInfo( );
				tile.sprite = dis.readShort( );
				tile.attribute = dis.readByte( );
				tile.values[0] = dis.readByte( );
				tile.values[1] = dis.readByte( );
				tile.values[2] = dis.readByte( );
				tile.values[3] = dis.readByte( );
				tile.values[4] = dis.readByte( );
				tile.values[5] = dis.readByte( );

				int type = Level.getTileType( tiles[i].sprite );

				// tile types 36 and 40 get every value raised by one
				if( type == 36 || type == 40 )
				{
					++tiles[i].values[0];
					++tiles[i].values[1];
					++tiles[i].values[2];
					++tiles[i].values[3];
					++tiles[i].values[4];
					++tiles[i].values[5];
				}
			}

			dis.close( );
		}
		catch( Exception e ){ }
		finally
		{
			// This runs even when reading fails.
			System.gc( );
		}
	}

	public static void drawTile( Graphics gfx, int x, int y, int tile )
	{
		if( tile >= 0 && tile < tiles.length )
			SpriteBank.drawSprite( gfx, x, y, tiles[tile].sprite, Graphics.TOP|Graphics.LEFT );
	}
}
