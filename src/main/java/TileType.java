/** One kind of map tile, as tiles.dat describes it. */
final class TileType
{
	/** Layout frame drawn for the tile. */
	short frame;
	/** Bit 1 solid, bit 2 a surface whose top is given by heights. */
	byte flags;
	/** Surface top per column of Config.slopeStep pixels, counted down from the tile's top. */
	byte[] heights = new byte[ 6 ];
}
