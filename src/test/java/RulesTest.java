/*
 * Checks the rules the play tests rest on by calling TileMap and TextHelper directly on small maps
 * built by GameDriver.map. It covers standing and collecting, walls and slopes, ground height,
 * walker and portal segments, line of sight, text wrapping and the high-score table. Tile rows
 * here are 12 pixels tall, so a floor in row 3 has its top at y 36.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, run on the game's own classes inside the running MIDlet. */
public class RulesTest
{
	/**
	 * The value findTileReach returns when a wall blocks the box; the tests compare against it as
	 * it stands.
	 */
	private static final int BLOCKED = -252645136;

	@BeforeClass
	public static void start()
	{
		GameDriver.start();
	}

	@Test
	public void floorsAreStoodOnAndCollectedOnce()
	{
		GameDriver.map( 8, 6 );
		TileMap.tiles[ 2 ][ 3 ] = 2;
		TileMap.tiles[ 2 ][ 4 ] = 4;
		Campaign.score = 0;

		// Only feet exactly at the floor's top, 36, stand on it; one pixel above or two below
		// finds nothing.
		assertNotEquals( 0, TileMap.findTileReach( 20, 22, 27, 36, true, false, true, false ) );
		assertEquals( 0, TileMap.findTileReach( 20, 22, 27, 35, true, false, true, false ) );
		assertEquals( 0, TileMap.findTileReach( 20, 22, 27, 38, true, false, true, false ) );

		// With the last flag set the floors are collected: each becomes the next tile number, so
		// the second call pays nothing more, leaving two items and 15 points.
		TileMap.findTileReach( 20, 22, 27, 36, true, false, true, true );
		TileMap.findTileReach( 20, 22, 27, 36, true, false, true, true );
		assertEquals( 3, TileMap.tiles[ 2 ][ 3 ] );
		assertEquals( 5, TileMap.tiles[ 2 ][ 4 ] );
		assertEquals( 2, TileMap.collectedCount );
		assertEquals( 15, Campaign.score );
	}

	@Test
	public void wallsBlockAndSlopesLift()
	{
		GameDriver.map( 8, 6 );
		TileMap.tiles[ 4 ][ 3 ] = 1;
		TileMap.tiles[ 1 ][ 3 ] = 6;

		// The wall covers x 48 to 59. A box reaching 48 is blocked and one ending at 37 is clear;
		// with the other flag pair, a box starting at 48 is blocked too.
		assertEquals( BLOCKED, TileMap.findTileReach( 41, 34, 48, 47, false, true, false, false ) );
		assertEquals( 0, TileMap.findTileReach( 30, 34, 37, 47, false, true, false, false ) );
		assertEquals( BLOCKED, TileMap.findTileReach( 48, 36, 55, 47, true, false, false, false ) );
		// Feet on the floor below, the slope's low end two pixels up.
		assertEquals( -2, TileMap.findTileReach( 5, 33, 12, 47, false, true, false, false ) );
	}

	@Test
	public void groundAndSegmentsAreFound()
	{
		GameDriver.map( 8, 6 );
		TileMap.tiles[ 1 ][ 3 ] = 6;
		TileMap.tiles[ 2 ][ 3 ] = 2;
		TileMap.tiles[ 4 ][ 3 ] = 1;
		TileMap.tiles[ 5 ][ 3 ] = 12;
		TileMap.tiles[ 6 ][ 3 ] = 12;
		for ( int x = 0 ; x < 8 ; ++x ) TileMap.tiles[ x ][ 0 ] = 1;
		TileMap.tiles[ 3 ][ 1 ] = 1;

		// Searching from y 20 down: the slope in column 1 gives 40 and the floor in column 2 gives
		// 36. Empty column 7 reaches 60, and x 200, past the 96-pixel map, gives its 72-pixel
		// height.
		assertEquals( 36 + 4, TileMap.findGroundY( 18, 20 ) );
		assertEquals( 36, TileMap.findGroundY( 30, 20 ) );
		assertEquals( 60, TileMap.findGroundY( 90, 20 ) );
		assertEquals( 72, TileMap.findGroundY( 200, 20 ) );

		// A walker's floor: the wall and the walker floors beside it, up to the plain floor.
		assertEquals( ( 48 << 16 ) | 84, TileMap.findSegmentBounds( ( short ) 66, ( short ) 36, ( byte ) 0 ) );
		assertEquals( -1, TileMap.findSegmentBounds( ( short ) 30, ( short ) 24, ( byte ) 0 ) );
		// A portal's ceiling stops where a wall hangs below it.
		assertEquals( ( 48 << 16 ) | 96, TileMap.findSegmentBounds( ( short ) 66, ( short ) 12, ( byte ) 1 ) );

		// The wall in row 1, x 36 to 47, cuts the line at y 18, while row 2 is open from x 50 to
		// 90.
		assertFalse( TileMap.isLineClear( 20, 18, 60, 18 ) );
		assertTrue( TileMap.isLineClear( 50, 30, 90, 30 ) );
	}

	@Test
	public void textWrapsAtBarsAndCutsLongWords()
	{
		final Vector lines = new Vector();
		TextHelper.wrapText( lines, "ab|cd ef", 0, 1000 );
		assertEquals( 2, lines.size() );
		assertEquals( "ab", lines.elementAt( 0 ) );
		assertEquals( "cd ef", lines.elementAt( 1 ) );

		// A bar after a wrapped word, and a bar with no space after it.
		lines.removeAllElements();
		TextHelper.wrapText( lines, "ab cd ef|ab cd|ef", 0, TextHelper.textWidth( "ab cd", 0 ) );
		assertEquals( "[ab cd, ef, ab cd, ef]", lines.toString() );

		lines.removeAllElements();
		final int width = TextHelper.textWidth( "mmmm", 0 );
		TextHelper.wrapText( lines, "mmmmmmmmmm xx", 0, width );
		assertTrue( lines.size() >= 3 );
		for ( int i = 0 ; i < lines.size() ; ++i )
			assertTrue( TextHelper.textWidth( ( String ) lines.elementAt( i ), 0 ) <= width );
		assertEquals( "mm xx", lines.lastElement() );
	}

	@Test
	public void highScoresKeepTheBestTenInOrder()
	{
		final Vector list = new Vector();
		// Twelve scores, with 50 replaced by 5. The table keeps 120 down to 60 and then 40, 30 and
		// 20, dropping 10 and 5.
		for ( int score = 10 ; score <= 120 ; score += 10 ) TextHelper.addHighScore( score == 50 ? 5 : score );
		TextHelper.listHighScores( list );

		assertEquals( 20, list.size() );
		assertEquals( "120", list.elementAt( 10 ) );
		assertEquals( "20", list.elementAt( 19 ) );
	}
}
