/*
 * Plays one game from the main menu with a player's keys: walking, collecting, jumping, climbing,
 * winning a level, dying, timing out, game over, pause and the last level. The jobs share one
 * running game: job04 starts it and each later job carries on from where the one before left it,
 * so the name order matters. By that order job15DeathAs runs before job15TimeOut. Only job17 and
 * job18 start games of their own through newGame, and job18 restarts the MIDlet first.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 4 and 11 to 18: a game played from the menu, with the keys a player uses. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class PlayTest
{
	private static void newGame()
	{
		GameDriver.toMenu();
		GameDriver.press( GameDriver.FIRE );
		// Fire on New game goes through the intro, state 9 as job04 shows, before play in state 5.
		assertTrue( GameDriver.waitFor( () -> GameCanvas.state == 5, 6000 ) );
	}

	@Test
	public void job04NewGameShowsTheIntroThenPlays()
	{
		GameDriver.toMenu();
		GameDriver.press( GameDriver.FIRE );
		assertTrue( GameDriver.waitFor( () -> GameCanvas.state == 9, 3000 ) );
		assertEquals( "Level 1", TileMap.message );
		assertEquals( 0, Campaign.levelIndex );
		assertTrue( GameDriver.waitFor( () -> GameCanvas.state == 5, 4000 ) );
	}

	@Test
	public void job11PlayWalksJumpsClimbsAndCollects()
	{
		final int x = Campaign.playerX, y = Campaign.playerY, time = TileMap.timeLeft;
		GameDriver.hold( GameDriver.RIGHT, 600 );
		assertTrue( "walked", Campaign.playerX > x );
		assertTrue( "collected", TileMap.collectedCount > 0 );
		// Fifteen points per collected item, so nothing else may have scored during the walk.
		assertEquals( 15 * TileMap.collectedCount, Campaign.score );

		GameDriver.press( GameDriver.FIRE );
		assertTrue( "jumped", Campaign.playerY < y );
		assertTrue( "landed", GameDriver.waitFor( () -> Campaign.onGround, 3000 ) );
		final int before = Campaign.playerX;
		// Key 3 must jump to the right: right after the press x has grown and the player is off
		// the ground.
		GameDriver.press( '3' );
		assertTrue( "jumped right", Campaign.playerX > before && !Campaign.onGround );
		GameDriver.waitFor( () -> Campaign.onGround, 3000 );

		LevelEntity ladder = null;
		// The loop has no bound, so the level must hold an entity of type 0. The player is then
		// put at that ladder's x and at the height stored in its bound.
		for ( int i = 0 ; ladder == null ; ++i ) if ( TileMap.entities[ i ].type == 0 ) ladder = TileMap.entities[ i ];
		Campaign.playerX = ladder.originX;
		Campaign.playerY = ladder.bound;
		GameDriver.hold( GameDriver.UP, 500 );
		assertEquals( "climbing", 4, Campaign.playerAction );
		assertTrue( Campaign.playerY < ladder.bound );
		assertTrue( "time runs", GameDriver.waitFor( () -> TileMap.timeLeft < time, 3000 ) );
	}

	@Test
	public void job14LevelWonAddsTheTimeAndUnlocksTheNext()
	{
		final int score = Campaign.score;
		// Reaching the required count finishes the level. The time read right after the finish
		// must be added to the score by the time the next intro shows.
		TileMap.collectedCount = TileMap.requiredCount;
		assertTrue( GameDriver.waitFor( () -> Campaign.levelFinished, 2000 ) );
		final int time = TileMap.timeLeft;
		assertTrue( GameDriver.waitFor( () -> GameCanvas.state == 9, 20000 ) );
		assertTrue( "time bonus", Campaign.score >= score + time );
		assertEquals( 1, Campaign.levelIndex );
		assertEquals( 1, Campaign.maxLevel );
		// Clearing maxLevel and then reloading the records shows that the unlock was saved.
		Campaign.maxLevel = 0;
		TextHelper.loadRecords();
		assertEquals( "saved", 1, Campaign.maxLevel );
	}

	@Test
	public void job15DeathAsTheTimeEndsCostsOneLife()
	{
		assertTrue( GameDriver.waitFor( () -> GameCanvas.state == 5, 4000 ) );
		final int lives = Campaign.lives;
		Campaign.respawnDelay = 0;
		TileMap.timeLeft = 1;
		Campaign.hurtPlayer( 6 );
		// The time runs out while the player lies dead: the level fails, and the death took its one life.
		assertTrue( GameDriver.waitFor( () -> GameCanvas.state == 9, 10000 ) );
		assertEquals( lives - 1, Campaign.lives );
	}

	@Test
	public void job15TimeOutLosesALifeAndRestartsTheLevel()
	{
		assertTrue( GameDriver.waitFor( () -> GameCanvas.state == 5, 4000 ) );
		final int lives = Campaign.lives;
		TileMap.timeLeft = 1;
		assertTrue( GameDriver.waitFor( () -> Campaign.failReason > 0, 3000 ) );
		assertTrue( GameDriver.waitFor( () -> GameCanvas.state == 9, 6000 ) );
		assertEquals( lives - 1, Campaign.lives );
		// The restarted level begins again with its full time and on the same level index.
		assertEquals( TileMap.levelTime, TileMap.timeLeft );
		assertEquals( 1, Campaign.levelIndex );
	}

	@Test
	public void job16GameOverTakesTheScoreToTheTable()
	{
		assertTrue( GameDriver.waitFor( () -> GameCanvas.state == 5, 4000 ) );
		Campaign.lives = 0;
		final int score = Campaign.score;
		TileMap.timeLeft = 1;
		// With no lives left, the time-out ends the game and returns to the menu. The table lists
		// names then scores, so index size/2 holds the best score, which must be this game's.
		assertTrue( GameDriver.waitFor( () -> GameCanvas.state == 3, 10000 ) );
		final java.util.Vector list = new java.util.Vector();
		TextHelper.listHighScores( list );
		assertEquals( String.valueOf( score ), list.elementAt( list.size() / 2 ) );
	}

	@Test
	public void job17PauseResumesLeavesOrExits()
	{
		newGame();
		// hideNotify must pause a running game into state 6, and soft right then resumes it.
		GameDriver.canvas.hideNotify();
		assertEquals( "paused when hidden", 6, GameCanvas.state );
		GameDriver.canvas.showNotify();
		GameDriver.press( GameDriver.SOFT_RIGHT );
		assertEquals( "resumed", 5, GameCanvas.state );

		GameDriver.press( GameDriver.SOFT_LEFT );
		assertEquals( 6, GameCanvas.state );
		GameDriver.press( GameDriver.FIRE );
		assertTrue( "main menu", GameDriver.waitFor( () -> GameCanvas.state == 3, 2000 ) );

		newGame();
		final Thread thread = GameDriver.canvas.gameThread;
		GameDriver.press( GameDriver.SOFT_LEFT );
		// Down then Fire takes the pause menu's second item, which ends the game thread.
		GameDriver.press( GameDriver.DOWN );
		GameDriver.press( GameDriver.FIRE );
		assertTrue( "exit game", GameDriver.waitFor( () -> !thread.isAlive(), 3000 ) );
	}

	@Test
	public void job18AllLevelsWonShowTheClosingTextThenTheTable()
	{
		GameDriver.restart();
		newGame();
		// Winning from level index 30 must lead to state 7 and the closing text instead of to
		// another level.
		Campaign.levelIndex = 30;
		Campaign.score = 5000;
		TileMap.collectedCount = TileMap.requiredCount;
		assertTrue( GameDriver.waitFor( () -> GameCanvas.state == 7, 20000 ) );
		assertEquals( "closing text", 6, MenuScreen.mode );
		GameDriver.press( GameDriver.FIRE );
		assertTrue( GameDriver.waitFor( () -> GameCanvas.state == 3, 2000 ) );
		final java.util.Vector list = new java.util.Vector();
		TextHelper.listHighScores( list );
		assertTrue( list.contains( String.valueOf( Campaign.score ) ) );
	}
}
