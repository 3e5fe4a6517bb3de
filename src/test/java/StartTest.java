/*
 * Covers the game's first run and the records kept for the next one, driven by keypad presses
 * through GameDriver. The tests run in name order and carry state forward: job02 leaves the name
 * "wn" and the title screen that job03 waits on. job19 then expects that name after a restart.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 to 3 and 19: the first run, name entry, the title, and the records a later run reads. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class StartTest
{
	@Test
	public void job01FirstRunAsksForAName()
	{
		GameDriver.start();
		assertEquals( 0, GameCanvas.state );
		assertEquals( "name entry", 3, MenuScreen.mode );
	}

	@Test
	public void job02NameEntryTypesDeletesAndRefusesAnEmptyName()
	{
		GameDriver.start();
		// Keys work by repeated presses, so two 2s give b and a 3 gives d; soft right deletes one
		// letter.
		GameDriver.press( '2' );
		GameDriver.press( '2' );
		GameDriver.press( '3' );
		assertEquals( "bd", name() );

		GameDriver.press( GameDriver.SOFT_RIGHT );
		GameDriver.press( GameDriver.SOFT_RIGHT );
		assertEquals( "", name() );
		GameDriver.press( GameDriver.FIRE );
		assertEquals( "refused with a message", 4, MenuScreen.mode );
		GameDriver.press( GameDriver.SOFT_RIGHT );
		assertEquals( 3, MenuScreen.mode );

		GameDriver.press( '9' );
		GameDriver.sleep( 800 );
		GameDriver.press( '6' );
		GameDriver.press( '6' );
		GameDriver.press( GameDriver.FIRE );
		assertTrue( GameDriver.waitFor( () -> GameCanvas.state == 2, 2000 ) );
		assertEquals( "wn", name() );
	}

	@Test
	public void job03TitleCountsDownToTheMainMenu()
	{
		assertTrue( GameDriver.waitFor( () -> GameCanvas.state == 3, 6000 ) );
		assertEquals( "menu", 0, MenuScreen.mode );
	}

	@Test
	public void job19RecordsAreKeptForTheNextRun()
	{
		Campaign.maxLevel = 4;
		TextHelper.saveRecords();
		Campaign.score = 777;
		TextHelper.addHighScore( Campaign.score );

		GameDriver.restart();
		assertEquals( "a later run opens on the title", 2, GameCanvas.state );
		assertEquals( "wn", name() );
		assertEquals( 4, Campaign.maxLevel );
		final java.util.Vector list = new java.util.Vector();
		TextHelper.listHighScores( list );
		assertEquals( "wn", list.elementAt( 0 ) );
		// The score sits at index 1, so the table holds one row, with names first and then scores.
		assertEquals( "777", list.elementAt( 1 ) );
	}

	private static String name()
	{
		return MenuScreen.textBuffer.toString().substring( 0, MenuScreen.textLength );
	}
}
