/** Lookup tables shared by the game classes. */
interface Tables
{
	public static final short[] cycleA = { 0x002b, 0x0064, 0x006d, 0x0023 };

	/**
	 * The animations of Portal, Walker and Conveyor; each set ends in 0x07, the dying one.
	 */
	public static final byte[] portalAnimations = { 0x0e, 0x0f, 0x29, 0x2a, 0x07 };
	public static final byte[] walkerAnimations = { 0x0c, 0x0d, 0x2b, 0x2c, 0x07 };
	public static final byte[] conveyorAnimations = { 0x10, 0x11, 0x2e, 0x12, 0x13, 0x07 };
}
