/*
 * Tests level objects and enemies on a tiny map, using LevelEntity or MapObject instances. Each
 * test either calls Campaign.update directly or runs whole frames through play. A setup step calls
 * level first, because level rebuilds the map, resets the spawn, timers and counts, and restarts
 * the level. The tests then place the player by writing Campaign's fields. The game is started
 * once for the whole class and left running.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 12 and 13: the level objects and the enemies, played tick by tick through TileMap.advanceFrame
 * on a small map while the running game waits at its name entry.
 */
public class ObjectsTest
{
	/**
	 * Frame counter handed to advanceFrame. It is a byte, so it wraps from 127 to -128 during long
	 * runs such as the 500-frame wait below.
	 */
	private static byte tick;

	@BeforeClass
	public static void start()
	{
		GameDriver.start();
	}

	/** A 16 by 12 map with a wall floor at y 132, the player standing on it at x 20. */
	private static void level( final LevelEntity... entities )
	{
		GameDriver.map( 16, 12 );
		TileMap.entities = entities;
		TileMap.mapObjects = null;
		TileMap.spawnX = 20;
		TileMap.spawnY = 132;
		TileMap.timeLeft = 500;
		// A required count of 1000 keeps collecting from ever finishing the level during these
		// tests.
		TileMap.requiredCount = 1000;
		TileMap.phaseTimer = 0;
		Campaign.prepareLevel();
		Campaign.startLevel();
		// Zeroed after startLevel, so any delay that call sets is replaced.
		Campaign.respawnDelay = 0;
	}

	private static LevelEntity entity( final int index, final int kind, final int x, final int y ) throws Exception
	{
		final LevelEntity e = new LevelEntity();
		e.load( index, kind, ( short ) x, ( short ) y, null );
		return e;
	}

	private static void play( final int ticks )
	{
		for ( int i = 0 ; i < ticks ; ++i ) TileMap.advanceFrame( ++tick );
	}

	@Test
	public void touchesPayHurtAndHold() throws Exception
	{
		final LevelEntity pickup = entity( 0, 12, 20, 126 ), hazard = entity( 1, 6, 42, 132 ), ladder = entity( 3, 0, 90, 102 );
		level( pickup, hazard, entity( 2, 7, 66, 126 ), ladder );
		hazard.flipped = true;
		ladder.bound = 132;

		// The player spawns at x 20, where the pickup lies, so the first update touches it; the
		// second update shows it is not paid again.
		Campaign.update( 1 );
		Campaign.update( 2 );
		assertEquals( "points once", 100, Campaign.score );
		assertFalse( pickup.flipped );

		// A sleeping hazard is harmless, a firing one hurts.
		Campaign.playerX = 42;
		Campaign.update( 3 );
		assertEquals( 0, Campaign.playerAction );
		hazard.flipped = false;
		Campaign.update( 4 );
		assertEquals( 6, Campaign.playerAction );
		assertEquals( 2, Campaign.lives );

		// startLevel brings the player back after the hurt before the next touch is tried.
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
		Campaign.idle();
		assertEquals( 4, Campaign.playerAction );
		assertTrue( Campaign.playerY < 132 );
	}

	@Test
	public void movingPlatformCarriesThePlayer() throws Exception
	{
		final LevelEntity platform = entity( 0, 20, 60, 60 );
		platform.bound = 120;
		platform.velocityX = -2;
		level( platform );
		Campaign.playerX = 60;
		Campaign.playerY = 58;
		Campaign.onGround = false;

		// Two pixels above the platform and airborne, the player drops onto it. After 70 frames he
		// must have the platform's screen position exactly.
		play( 70 );
		assertTrue( Campaign.onMovingPlatform );
		assertTrue( platform.screenX > 60 );
		assertEquals( platform.screenX, Campaign.playerX );
		assertEquals( platform.screenY, Campaign.playerY );
	}

	@Test
	public void fallingPlatformSinksUntilAFloorAndComesBack() throws Exception
	{
		final LevelEntity platform = entity( 0, 1, 60, 60 );
		level( platform );
		Campaign.playerX = 60;
		Campaign.playerY = 59;
		Campaign.onGround = false;

		// Three frames land the player on the falling platform; twenty more let it sink until he
		// is left on the wall floor at 132.
		play( 3 );
		assertTrue( Campaign.onFallingPlatform );
		play( 20 );
		assertEquals( "left on the floor", 132, Campaign.playerY );
		assertTrue( Campaign.onGround );
		play( 500 );
		assertEquals( 60, platform.screenY );
		assertEquals( 0, platform.phase );
	}

	@Test
	public void padsSendThePlayerToTheNextPad() throws Exception
	{
		level( entity( 0, 3, 20, 132 ), entity( 1, 6, 60, 132 ), entity( 2, 3, 150, 132 ) );
		// One frame first settles the player on the pad at x 20, and only then is Up held for two
		// frames.
		play( 1 );
		Campaign.moveUp();
		play( 2 );
		Campaign.idle();
		assertEquals( 150, Campaign.playerX );
		assertEquals( 132, Campaign.playerY );
	}

	@Test
	public void plungerFiresDynamiteThatOpensWalls() throws Exception
	{
		final LevelEntity dynamite = entity( 1, 5, 84, 132 );
		level( entity( 0, 4, 20, 132 ), dynamite );
		// Two wall tiles sit near the dynamite and one lies two columns further; tiles[8][11] is
		// part of the floor row and must survive the blast.
		TileMap.tiles[ 8 ][ 10 ] = TileMap.tiles[ 8 ][ 9 ] = TileMap.tiles[ 10 ][ 10 ] = 1;

		play( 1 );
		// Down on the plunger at the spawn lights the dynamite, which then holds 4 in the high
		// byte of its bound.
		Campaign.moveDown();
		play( 1 );
		Campaign.idle();
		assertEquals( "lit", 4, dynamite.bound >> 8 );
		play( 30 );
		assertEquals( 0, TileMap.tiles[ 8 ][ 10 ] );
		assertEquals( 0, TileMap.tiles[ 8 ][ 9 ] );
		assertEquals( "out of reach", 1, TileMap.tiles[ 10 ][ 10 ] );
		assertEquals( 1, TileMap.tiles[ 8 ][ 11 ] );
		assertEquals( "the player was far away", 0, Campaign.playerAction );
	}

	@Test
	public void columnSlidesThePlayerToItsFoot() throws Exception
	{
		final LevelEntity column = entity( 0, 23, 40, 60 );
		column.rangeEnd = 100;
		column.bound = 132;
		level( column );
		// A wall tile whose top is at y 60 gives the player a place to stand beside the column.
		TileMap.tiles[ 3 ][ 5 ] = 1;
		Campaign.playerX = 40;
		Campaign.playerY = 60;

		play( 1 );
		Campaign.moveDown();
		play( 2 );
		Campaign.idle();
		assertTrue( Campaign.playerY > 60 );
		play( 30 );
		assertEquals( 100, Campaign.playerX );
		assertEquals( 132, Campaign.playerY );
		assertEquals( 0, Campaign.playerAction );
	}

	@Test
	public void enemiesHurtThePlayerOrDieForPointsWhenHeIsPowered()
	{
		final MapObject[] enemies = {
			new Walker( ( short ) 30, ( short ) 132, ( short ) 0, ( short ) 192 ),
			new Portal( ( short ) 22, ( short ) 118, ( short ) 22, ( short ) 22 ),
			new Conveyor( ( short ) 22, ( short ) 132, new int[] { 22 << 16 | 100 } ) };

		// Each enemy runs twice. At its own place it hurts the unpowered player within three
		// frames. Moved onto him at x 20 with power on, it dies for 100 points and goes inactive.
		for ( int i = 0 ; i < enemies.length ; ++i )
		{
			level();
			TileMap.mapObjects = new MapObject[] { enemies[ i ] };
			play( 3 );
			assertEquals( "hurt by " + i, 6, Campaign.playerAction );

			level();
			TileMap.mapObjects = new MapObject[] { enemies[ i ] };
			enemies[ i ].x = 20;
			enemies[ i ].y = i == 1 ? ( short ) 130 : 132;
			Campaign.powered = true;
			play( 2 );
			assertEquals( 0, Campaign.playerAction );
			assertEquals( "points for " + i, 100, Campaign.score );
			play( 20 );
			assertFalse( enemies[ i ].active );
		}

		// A walker's touch reaches as far as its sprite is wide, 10 pixels, so 9 pixels apart misses.
		level();
		TileMap.mapObjects = new MapObject[] { new Walker( ( short ) 29, ( short ) 132, ( short ) 0, ( short ) 192 ) };
		play( 1 );
		assertEquals( 0, Campaign.playerAction );
	}
}
