import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless MIDP, as its host does, and works its keys. */
final class GameDriver
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameCanvas canvas;

	/** Starts the MIDlet once a test JVM, on a first run with no records, and waits until the logo has gone. */
	static synchronized void start()
	{
		if ( canvas != null ) return;

		new File( System.getProperty( "user.home" ), ".microemulator/suite-null/mtm2.rs" ).delete();
		launch();
	}

	/** Ends the game through its own exit and starts it again, as a later run. */
	static void restart()
	{
		final Thread thread = canvas.gameThread;
		canvas.stopGame();
		if ( thread != null ) waitFor( () -> !thread.isAlive(), 5000 );
		launch();
	}

	private static void launch()
	{
		final MTMMidlet old = MTMMidlet.instance;
		// No game thread runs now; the new one leaves 100 once its logo has gone.
		GameCanvas.state = 100;
		// The records are kept in files, so that a later run reads them.
		Headless.main( new String[] { "--rms", "file", "--appclassloader", "system", "MTMMidlet" } );
		waitFor( () -> MTMMidlet.instance != old && Display.getDisplay( MTMMidlet.instance ).getCurrent() != null, 10000 );
		canvas = ( GameCanvas ) Display.getDisplay( MTMMidlet.instance ).getCurrent();
		waitFor( () -> GameCanvas.state != 100, 10000 );
	}

	/** Starts the game and enters a name on the first run, then waits for the main menu. */
	static void toMenu()
	{
		start();
		if ( GameCanvas.state == 0 )
		{
			press( '2' );
			press( FIRE );
		}
		if ( !waitFor( () -> GameCanvas.state == 3 && MenuScreen.mode == 0, 10000 ) ) throw new IllegalStateException( "no menu" );
	}

	/** An empty map of width by height tiles with a wall floor, its buffer built. */
	static void map( final int width, final int height )
	{
		TileMap.tiles = new byte[ width ][ height ];
		for ( int x = 0 ; x < width ; ++x ) TileMap.tiles[ x ][ height - 1 ] = 1;
		TileMap.mapWidth = width * Config.tileSize;
		TileMap.mapHeight = height * Config.tileSize;
		TileMap.cameraX = TileMap.cameraY = 0;
		TileMap.collectedCount = 0;
		TileMap.rebuildBuffer();
	}

	static void press( final int key )
	{
		hold( key, 250 );
	}

	static void hold( final int key, final long millis )
	{
		canvas.keyPressed( key );
		sleep( millis );
		canvas.keyReleased( key );
		sleep( 150 );
	}

	static boolean waitFor( final BooleanSupplier condition, final long millis )
	{
		final long end = System.currentTimeMillis() + millis;
		while ( !condition.getAsBoolean() )
		{
			if ( System.currentTimeMillis() > end ) return false;
			sleep( 20 );
		}
		// Lets the game finish the tick that met the condition, which clears the keys pressed in it.
		sleep( 150 );
		return true;
	}

	static void sleep( final long millis )
	{
		try
		{
			Thread.sleep( millis );
		}
		catch ( final InterruptedException e )
		{
			throw new RuntimeException( e );
		}
	}
}
