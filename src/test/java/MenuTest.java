/*
 * Checks each main-menu item by pressing keys through GameDriver and then reading the static state
 * of MenuScreen, GameCanvas, Campaign and TileMap. Every test starts from the main menu and
 * reaches its item with choose, which counts Down presses from the first item. The job numbers in
 * the names set the run order, and job10 must run last because it ends the game thread that the
 * others drive.
 */
import static org.junit.Assert.*;

import java.util.Vector;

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
		// The tests below use this menu order: New game 0, Select level 1, High scores 2, Settings
		// 3, Help 4 and About 5.
		for ( int i = 0 ; i < index ; ++i ) GameDriver.press( GameDriver.DOWN );
		GameDriver.press( GameDriver.FIRE );
	}

	/** The lines the menu shows now: a text, or the high-score table's names, then its scores. */
	private static Vector shownLines() throws Exception
	{
		// The field is read with a null owner, so it must be static; setAccessible lets the test
		// read it even if it is not visible from here.
		final java.lang.reflect.Field field = MenuScreen.class.getDeclaredField( "textLines" );
		field.setAccessible( true );
		return ( Vector ) field.get( null );
	}

	/** Every word of string id is shown in order, and each '|' in it starts a new line. */
	private static void assertShowsText( final int id ) throws Exception
	{
		final Vector lines = shownLines();
		int next = 0;
		for ( final String piece : TextHelper.getString( id ).split( "\\|" ) )
		{
			// Shown lines are joined with single spaces until the result is at least as long as
			// the piece. For the piece "ab cd" shown as "ab" and "cd", the loop stops at "ab cd",
			// and the two must match exactly.
			String shown = "";
			while ( shown.length() < piece.length() && next < lines.size() ) shown = ( shown + " " + lines.elementAt( next++ ) ).trim();
			assertEquals( piece, shown );
		}
		// Every shown line must have been used, so extra lines after the text fail.
		assertEquals( lines.size(), next );
	}

	@Test
	public void job05SelectLevelListsOnlyUnlockedLevels()
	{
		Campaign.maxLevel = 2;
		choose( 1 );
		assertEquals( "level list", 2, MenuScreen.mode );
		// With only levels 0 to 2 unlocked, four Down presses must leave the cursor at 2, so the
		// list never reaches a locked level.
		for ( int i = 0 ; i < 4 ; ++i ) GameDriver.press( GameDriver.DOWN );
		assertEquals( 2, MenuScreen.cursor );

		GameDriver.press( GameDriver.FIRE );
		assertTrue( GameDriver.waitFor( () -> GameCanvas.state == 5, 5000 ) );
		assertEquals( 2, Campaign.levelIndex );
		assertEquals( "Level 3", TileMap.message );

		// Soft left pauses the level, and the pause menu's first item leaves it, as PlayTest also
		// does; state 8 or the menu's state 3 is accepted as the way out.
		GameDriver.press( GameDriver.SOFT_LEFT );
		choose( 0 );
		assertTrue( GameDriver.waitFor( () -> GameCanvas.state == 8 || GameCanvas.state == 3, 3000 ) );
	}

	@Test
	public void job06HighScoresShowNamesAndScores() throws Exception
	{
		Campaign.score = 4321;
		TextHelper.addHighScore( Campaign.score );
		choose( 2 );
		assertEquals( "two columns", 5, MenuScreen.mode );
		// Names, then scores: the best row holds the name entered and its score.
		final Vector lines = shownLines();
		assertEquals( "a", lines.elementAt( 0 ) );
		assertEquals( "4321", lines.elementAt( lines.size() / 2 ) );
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
	public void job08HelpShowsItsTwoTextsScrolled() throws Exception
	{
		choose( 4 );
		GameDriver.press( GameDriver.FIRE );
		assertEquals( "controls text", 1, MenuScreen.mode );
		assertShowsText( 30 );
		GameDriver.press( GameDriver.DOWN );
		GameDriver.press( GameDriver.SOFT_RIGHT );
		GameDriver.press( GameDriver.DOWN );
		GameDriver.press( GameDriver.FIRE );
		assertEquals( "rules text", 1, MenuScreen.mode );
		assertShowsText( 31 );
		GameDriver.press( GameDriver.SOFT_RIGHT );
		GameDriver.press( GameDriver.SOFT_RIGHT );
		assertEquals( 0, MenuScreen.mode );
	}

	@Test
	public void job09AboutShowsItsText() throws Exception
	{
		choose( 5 );
		assertEquals( 1, MenuScreen.mode );
		assertShowsText( 32 );
		GameDriver.press( GameDriver.SOFT_RIGHT );
		assertEquals( 0, MenuScreen.mode );
	}

	@Test
	public void job10ExitEndsTheGame()
	{
		// The thread is taken before the press, so the wait watches the same thread that the exit
		// stops.
		final Thread thread = GameDriver.canvas.gameThread;
		GameDriver.press( GameDriver.SOFT_RIGHT );
		assertTrue( GameDriver.waitFor( () -> !thread.isAlive(), 3000 ) );
		assertEquals( 99, GameCanvas.state );
	}
}
