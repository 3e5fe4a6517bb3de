/** Lookup tables shared by the game classes. */
interface Tables
{
	public static final short[] cycleA = { 0x002b, 0x0064, 0x006d, 0x0023 };

	/**
	 * cycleB, cycleC and cycleD all end in 0x07.
	 */
	public static final byte[] cycleB = { 0x0e, 0x0f, 0x29, 0x2a, 0x07 };
	public static final byte[] cycleC = { 0x0c, 0x0d, 0x2b, 0x2c, 0x07 };
	public static final byte[] cycleD = { 0x10, 0x11, 0x2e, 0x12, 0x13, 0x07 };
}
