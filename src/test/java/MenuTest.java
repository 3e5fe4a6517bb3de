import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5 to 10: the main menu's items, each opened and closed again. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MenuTest
{
	@Before
	public void toMenu()
	{
		GameDriver.toMenu();
	}

	/** Opens the main menu item at index, counted from New game. */
	private static void choose( final int index )
	{
		for ( int i = 0 ; i < index ; ++i ) GameDriver.press( GameDriver.DOWN );
		GameDriver.press( GameDriver.FIRE );
	}

	@Test
	public void job05SelectLevelListsOnlyUnlockedLevels()
	{
		Campaign.maxLevel = 2;
		choose( 1 );
		assertEquals( "level list", 2, MenuScreen.mode );
		for ( int i = 0 ; i < 4 ; ++i ) GameDriver.press( GameDriver.DOWN );
		assertEquals( 2, MenuScreen.cursor );

		GameDriver.press( GameDriver.FIRE );
		assertTrue( GameDriver.waitFor( () -> GameCanvas.state == 5, 5000 ) );
		assertEquals( 2, Campaign.levelIndex );
		assertEquals( "Level 3", TileMap.message );

		GameDriver.press( GameDriver.SOFT_LEFT );
		choose( 0 );
		assertTrue( GameDriver.waitFor( () -> GameCanvas.state == 8 || GameCanvas.state == 3, 3000 ) );
	}

	@Test
	public void job06HighScoresShowNamesAndScores()
	{
		choose( 2 );
		assertEquals( "two columns", 5, MenuScreen.mode );
		GameDriver.press( GameDriver.SOFT_RIGHT );
		assertEquals( 0, MenuScreen.mode );
	}

	@Test
	public void job07SettingsChangeTheName()
	{
		choose( 3 );
		GameDriver.press( GameDriver.FIRE );
		assertEquals( "name entry", 3, MenuScreen.mode );
		GameDriver.press( GameDriver.SOFT_RIGHT );
		GameDriver.press( '5' );
		GameDriver.press( GameDriver.FIRE );
		assertEquals( 0, MenuScreen.mode );
		assertEquals( "j", MenuScreen.textBuffer.toString().substring( 0, MenuScreen.textLength ) );

		MenuScreen.textBuffer.setLength( 0 );
		TextHelper.loadRecords();
		assertEquals( "saved", "j", MenuScreen.textBuffer.toString() );
		GameDriver.press( GameDriver.SOFT_RIGHT );
	}

	@Test
	public void job08HelpShowsItsTwoTextsScrolled()
	{
		choose( 4 );
		GameDriver.press( GameDriver.FIRE );
		assertEquals( "controls text", 1, MenuScreen.mode );
		GameDriver.press( GameDriver.DOWN );
		GameDriver.press( GameDriver.SOFT_RIGHT );
		GameDriver.press( GameDriver.DOWN );
		GameDriver.press( GameDriver.FIRE );
		assertEquals( "rules text", 1, MenuScreen.mode );
		GameDriver.press( GameDriver.SOFT_RIGHT );
		GameDriver.press( GameDriver.SOFT_RIGHT );
		assertEquals( 0, MenuScreen.mode );
	}

	@Test
	public void job09AboutShowsItsText()
	{
		choose( 5 );
		assertEquals( 1, MenuScreen.mode );
		GameDriver.press( GameDriver.SOFT_RIGHT );
		assertEquals( 0, MenuScreen.mode );
	}

	@Test
	public void job10ExitEndsTheGame()
	{
		final Thread thread = GameDriver.canvas.gameThread;
		GameDriver.press( GameDriver.SOFT_RIGHT );
		assertTrue( GameDriver.waitFor( () -> !thread.isAlive(), 3000 ) );
		assertEquals( 99, GameCanvas.state );
	}
}
