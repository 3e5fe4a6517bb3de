import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

/** The start: the MIDlet that the host runs. It holds the one instance the game reads its files through. */
public final class MTMMidlet extends MIDlet
{
	public static MTMMidlet instance;

	private GameCanvas canvas;

	public MTMMidlet()
	{
		instance = this;
	}

	protected final void startApp()
	{
		if ( canvas == null ) canvas = new GameCanvas( this );

		canvas.startGame();
	}

	protected final void pauseApp()
	{
	}

	protected final void destroyApp( final boolean unconditional )
	{
		if ( canvas != null ) canvas.stopGame();
	}

	public final InputStream getResourceAsStream( final String name )
	{
		return getClass().getResourceAsStream( name );
	}

	/** Ends the MIDlet. */
	public final void quit()
	{
		destroyApp( true );
		notifyDestroyed();
	}
}
