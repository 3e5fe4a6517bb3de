import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, run on the game's own classes inside the running MIDlet. */
public class RulesTest
{
	private static final int BLOCKED = -252645136;

	@BeforeClass
	public static void start()
	{
		GameDriver.start();
	}

	/** An empty 8 by 6 map with a wall floor, its buffer built. */
	private static void map()
	{
		TileMap.tiles = new byte[ 8 ][ 6 ];
		for ( int x = 0 ; x < 8 ; ++x ) TileMap.tiles[ x ][ 5 ] = 1;
		TileMap.mapWidth = 8 * Config.tileSize;
		TileMap.mapHeight = 6 * Config.tileSize;
		TileMap.cameraX = TileMap.cameraY = 0;
		TileMap.collectedCount = 0;
		TileMap.rebuildBuffer();
	}

	@Test
	public void floorsAreStoodOnAndCollectedOnce()
	{
		map();
		TileMap.tiles[ 2 ][ 3 ] = 2;
		TileMap.tiles[ 2 ][ 4 ] = 4;
		Campaign.score = 0;

		assertNotEquals( 0, TileMap.findTileReach( 20, 22, 27, 36, true, false, true, false ) );
		assertEquals( 0, TileMap.findTileReach( 20, 22, 27, 35, true, false, true, false ) );
		assertEquals( 0, TileMap.findTileReach( 20, 22, 27, 38, true, false, true, false ) );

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
		map();
		TileMap.tiles[ 4 ][ 3 ] = 1;
		TileMap.tiles[ 1 ][ 3 ] = 6;

		assertEquals( BLOCKED, TileMap.findTileReach( 41, 34, 48, 47, false, true, false, false ) );
		assertEquals( 0, TileMap.findTileReach( 30, 34, 37, 47, false, true, false, false ) );
		assertEquals( BLOCKED, TileMap.findTileReach( 48, 36, 55, 47, true, false, false, false ) );
		// Feet on the floor below, the slope's low end two pixels up.
		assertEquals( -2, TileMap.findTileReach( 5, 33, 12, 47, false, true, false, false ) );
	}

	@Test
	public void groundAndSegmentsAreFound()
	{
		map();
		TileMap.tiles[ 1 ][ 3 ] = 6;
		TileMap.tiles[ 2 ][ 3 ] = 2;
		TileMap.tiles[ 4 ][ 3 ] = 1;
		TileMap.tiles[ 5 ][ 3 ] = 12;
		TileMap.tiles[ 6 ][ 3 ] = 12;
		for ( int x = 0 ; x < 8 ; ++x ) TileMap.tiles[ x ][ 0 ] = 1;
		TileMap.tiles[ 3 ][ 1 ] = 1;

		assertEquals( 36 + 4, TileMap.findGroundY( 18, 20 ) );
		assertEquals( 36, TileMap.findGroundY( 30, 20 ) );
		assertEquals( 60, TileMap.findGroundY( 90, 20 ) );
		assertEquals( 72, TileMap.findGroundY( 200, 20 ) );

		// A walker's floor: the wall and the walker floors beside it, up to the plain floor.
		assertEquals( ( 48 << 16 ) | 84, TileMap.findSegmentBounds( ( short ) 66, ( short ) 36, ( byte ) 0 ) );
		assertEquals( -1, TileMap.findSegmentBounds( ( short ) 30, ( short ) 24, ( byte ) 0 ) );
		// A portal's ceiling stops where a wall hangs below it.
		assertEquals( ( 48 << 16 ) | 96, TileMap.findSegmentBounds( ( short ) 66, ( short ) 12, ( byte ) 1 ) );

		assertFalse( TileMap.isLineClear( 20, 18, 60, 18 ) );
		assertTrue( TileMap.isLineClear( 50, 30, 90, 30 ) );
	}

	@Test
	public void touchesPayHurtAndHold() throws Exception
	{
		map();
		TileMap.entities = new LevelEntity[ 4 ];
		final int[] kinds = { 12, 6, 7, 0 };
		for ( int i = 0 ; i < kinds.length ; ++i )
		{
			TileMap.entities[ i ] = new LevelEntity();
			TileMap.entities[ i ].load( i, kinds[ i ], ( short ) ( 18 + 24 * i ), ( short ) ( i % 2 == 0 ? 54 : 60 ), null );
		}
		TileMap.entities[ 1 ].flipped = true;
		TileMap.entities[ 3 ].originY = 30;
		TileMap.entities[ 3 ].bound = 60;
		TileMap.spawnCount = 18;
		TileMap.frameCount = 60;
		TileMap.remainingMoves = 50;
		Campaign.prepareLevel();
		Campaign.startLevel();
		Campaign.respawnDelay = 0;

		Campaign.update( 1 );
		Campaign.update( 2 );
		assertEquals( "points once", 100, Campaign.score );
		assertFalse( TileMap.entities[ 0 ].flipped );

		// A sleeping hazard is harmless, a firing one hurts.
		Campaign.playerX = 42;
		Campaign.update( 3 );
		assertEquals( 0, Campaign.playerAction );
		TileMap.entities[ 1 ].flipped = false;
		Campaign.update( 4 );
		assertEquals( 6, Campaign.playerAction );
		assertEquals( 2, Campaign.lives );

		Campaign.startLevel();
		Campaign.respawnDelay = 0;
		Campaign.playerX = 66;
		Campaign.update( 5 );
		assertTrue( Campaign.powerTimer > 0 );

		// On a ladder Up climbs, and the ladder holds the player.
		Campaign.playerX = 90;
		Campaign.update( 6 );
		Campaign.moveUp();
		Campaign.update( 7 );
		Campaign.update( 8 );
		assertEquals( 4, Campaign.playerAction );
		assertTrue( Campaign.playerY < 60 );
		Campaign.idle();
		TileMap.entities = null;
	}

	@Test
	public void textWrapsAtBarsAndCutsLongWords()
	{
		final Vector lines = new Vector();
		TextHelper.wrapText( lines, "ab|cd ef", 0, 1000 );
		assertEquals( 2, lines.size() );
		assertEquals( "ab", lines.elementAt( 0 ) );
		assertEquals( "cd ef", lines.elementAt( 1 ) );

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
		for ( int score = 10 ; score <= 120 ; score += 10 ) TextHelper.addHighScore( score == 50 ? 5 : score );
		TextHelper.listHighScores( list );

		assertEquals( 20, list.size() );
		assertEquals( "120", list.elementAt( 10 ) );
		assertEquals( "20", list.elementAt( 19 ) );
	}
}
