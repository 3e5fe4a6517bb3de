/**
 * A cropped frame: drawn at the destination minus its offsets and clipped to width by height.
 */
final class SpriteFrame 
{
	/**
	 * image index
	 */
	short imageIndex;
	/**
	 * left offset
	 */
	short offsetX;
	/**
	 * top offset
	 */
	short offsetY;
	/**
	 * cropped frame width
	 */
	short width;
	/**
	 * cropped frame height
	 */
	short height;
}
