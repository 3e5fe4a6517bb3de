/*
 * Runs the game on one thread: run shows a splash image, loads text and records, then loops at
 * least every 110 ms, calling updateState and then repainting synchronously. The byte field state
 * selects both what updateState does and what paint draws, from the menu, countdown, loading,
 * gameplay, pause, high score and level transition screens to 99, which ends the loop and quits
 * the MIDlet. Key events arrive on the UI thread as bit masks in the static keysPressed, keysHeld
 * and keysReleased fields, which the loop reads once per frame and then partly clears. loadLevel
 * parses a level resource into TileMap's static fields and object arrays before play starts, and
 * the static clip helpers keep a cached clip rectangle for drawing code.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The main game canvas. Handles the game loop, screen transitions,
 *  input events, and level loading. */
public final class GameCanvas extends FullCanvas implements Runnable, Tables
{
	/**
	 * Used to get the Display in startGame and to quit once the loop ends.
	 */
	private final MTMMidlet midlet;

	/**
	 * Set to 128 by 128 in run; MapObject.draw and the clip helpers read them as the viewport
	 * bounds.
	 */
	public static int screenHeight, screenWidth;
	/**
	 * 0 waits for input 0x1d, 2 for a countdown, 3 is the menu, 4 loading, 5 gameplay, 6 the pause
	 * menu, 7 all levels complete, 8 high score, 9 level transition, 99 quit and 100 the splash.
	 */
	public static byte state;
	/**
	 * Incremented before each updateState and wraps from 127 to -128 as a byte; reset to 0 on
	 * loads and transitions so state 9 can count 20 frames.
	 */
	public static byte frame;

	/**
	 * Volatile so run's loop sees stopGame clearing it; the loop continues only while this still
	 * refers to its own thread.
	 */
	public volatile Thread gameThread;
	/**
	 * Guards paint against reentry; static, so shared by every instance.
	 */
	private static boolean painting;
	private Image logoImage;
	private long frameStartTime;

	/* Clipping region, cached to avoid redundant clip calls */
	static int clipX, clipY, clipRight, clipBottom;

	/* Input state */
	public static int keysPressed;
	/**
	 * Bits of keys currently down; unlike keysPressed and keysReleased it survives the per-frame
	 * reset.
	 */
	public static int keysHeld;
	public static int keysReleased;

	/**
	 * Set when a menu returns 0x0d; the leave branch and state 8 then go to 99 instead of the
	 * menu. Only run clears it.
	 */
	private boolean exitRequested;

	/** @param midlet the parent MIDlet */
	public GameCanvas( final MTMMidlet midlet )
	{
		this.midlet = midlet;
		painting = false;
	}

	/**
	 * Sets this canvas as the current display and starts the game thread.
	 */
	final void startGame()
	{
		if ( midlet != null )
		{
			Display.getDisplay( midlet ).setCurrent( this );

			// A second call while the thread runs only brings the canvas to the front.
			if ( gameThread == null )
			{
				gameThread = new Thread( this );
				gameThread.start();
			}
		}
	}

	final void stopGame()
	{
		// run leaves its loop once this no longer refers to the running thread, and then still
		// calls midlet.quit.
		gameThread = null;
	}

	protected final void hideNotify()
	{
		// Losing the display during gameplay switches to the pause menu, since only state 5
		// advances the map.
		if ( state == 5 )
		{
			state = 6;
			MenuScreen.active = false;
		}
	}

	protected final void showNotify()
	{
		// Coming back while paused drops key bits recorded before the canvas was hidden and
		// redraws the pause screen.
		if ( state == 6 )
		{
			clearKeys();
			MenuScreen.resetScreen();
		}
	}

	/**
	 * The main game loop. Runs on a separate thread. Targets a 100ms frame time.
	 */
	public final void run()
	{
		final Thread thread = Thread.currentThread();

		try
		{
			exitRequested = false;
			// The screen size is fixed here instead of read from the canvas, and the clip cache
			// starts as the whole screen.
			screenWidth = screenHeight = 128;
			clipX = 0;
			clipY = 0;
			clipRight = screenWidth;
			clipBottom = screenHeight;

			/* Show splash screen first */
			logoImage = TextHelper.loadImage( "/res/logo" );
			// The splash stays up at least 2000 ms counted from here, so loading strings and the
			// menu grid happens inside that time.
			final long startTime = System.currentTimeMillis();
			state = 100;
			refresh();

			TextHelper.loadStrings();
			TextHelper.loadMenuGrid();
			waitFrame( startTime, 2000 );
			logoImage = null;
			System.gc();

			TextHelper.loadRecords();
			// Countdown state 2 when MenuScreen.textLength is nonzero, else state 0.
			state = ( MenuScreen.textLength == 0 ) ? ( byte ) 0 : 2;
			MenuScreen.resetScreen();
			frame = 0;

			while ( ( thread == gameThread ) && ( state != 99 ) )
			{
				frameStartTime = System.currentTimeMillis();

				updateState( ++frame );

				// Cleared after the update so a press or release is seen by one updateState call;
				// keysHeld stays until release.
				keysPressed = 0;
				keysReleased = 0;
				refresh();

				/* Busy-wait to fill remaining frame time */
				while ( ( System.currentTimeMillis() - frameStartTime ) < 100L ) { /* spin */ }

				// The spin fills each frame to 100 ms and this sleep adds 10 ms, so a frame takes
				// at least 110 ms; sleep and yield let other threads run.
				try
				{
					Thread.sleep( 10L );
				}
				catch ( final Exception ignored ) { }

				Thread.yield();
			}

			// Reached when state becomes 99 or stopGame clears gameThread; an exception in run
			// ends the thread without this call.
			midlet.quit();
		}
		catch ( final Exception error )
		{
		}
	}

	public final void paint( final Graphics graphics )
	{
		if ( painting ) return;

		painting = true;

		if ( state == 5 )
		{
			TileMap.render( graphics );

		}
		else if ( state == 9 )
		{
			// Level transition: the map with the level message above the centre and text 43 below
			// it.
			TileMap.render( graphics );
			final int cx = screenWidth >> 1, cy = screenHeight >> 1;
			TextHelper.drawText( graphics, TileMap.message, cx, cy - 5, Graphics.BOTTOM | Graphics.HCENTER, 2 );
			TextHelper.drawStringAt( graphics, 43, cx, cy + 5, Graphics.TOP | Graphics.HCENTER, 2 );

		}
		else if ( state == 100 )
		{
			// 0x00FFFFFF is white.
			fillArea( graphics, 0, 0, screenWidth, screenHeight, 0x00FFFFFF );
			if ( logoImage != null ) graphics.drawImage( logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );

		}
		else
		{
			MenuScreen.paintScreen( graphics );
		}

		painting = false;
	}

	private void refresh()
	{
		// serviceRepaints blocks until paint has run, so each loop pass and each loadLevel stage
		// is drawn before work continues.
		repaint();
		serviceRepaints();
	}

	public static boolean clipRect( final Graphics graphics, int x, int y, int width, int height, final boolean cached )
	{
		// Returns false when nothing of the rectangle is on screen; a width or height of 0 means
		// the full screen size. Example: x = -5 with width 20 becomes x = 0, width 15.
		if ( x >= screenWidth || y >= screenHeight ) return false;

		if ( width == 0 ) width = screenWidth;
		if ( height == 0 ) height = screenHeight;

		if ( x < 0 )
		{
			width += x;
			if ( width <= 0 ) return false;
			x = 0;
		}

		if ( y < 0 )
		{
			height += y;
			if ( height <= 0 ) return false;
			y = 0;
		}

		if ( x + width > screenWidth ) width = screenWidth - x;
		if ( y + height > screenHeight ) height = screenHeight - y;

		// setClip runs only when the clamped rectangle reaches outside the cached clip or cached
		// is false. Example: with the cached clip at 0,0 to 128,128, a request for 10,10,20,20
		// keeps the whole-screen clip.
		if ( x < clipX || x + width > clipRight || y < clipY || y + height > clipBottom || !cached )
		{
			graphics.setClip( x, y, width, height );

			clipX = x;
			clipY = y;
			clipRight = x + width;
			clipBottom = y + height;
		}

		return true;
	}

	public static void fillArea( final Graphics graphics, final int x, final int y, final int width, final int height, final int color )
	{
		if ( clipRect( graphics, x, y, width, height, true ) )
		{
			graphics.setColor( color );
			graphics.fillRect( x, y, width, height );
		}
	}

	public static void drawArea( final Graphics graphics, final int x, final int y, final int width, final int height, final int color )
	{
		// drawRect covers width + 1 by height + 1 pixels.
		if ( clipRect( graphics, x, y, width + 1, height + 1, true ) )
		{
			graphics.setColor( color );
			graphics.drawRect( x, y, width, height );
		}
	}

	/** Reads level data. */
	private boolean loadLevel( final int levelNumber )
	{
		DataInputStream stream = null;
		// Seeding with the frame count reached before loading makes the random sequence depend on
		// how long the previous screen ran.
		TileMap.random.setSeed( frame );
		frame = 0;
		TileMap.phaseTimer = 0;

		try
		{
			// Text 19 then the level number counted from 1, so index 0 shows 1; state 9 paints it.
			TileMap.message = new StringBuffer().append( TextHelper.getString( 19 ) ).append( " " ).append( levelNumber + 1 ).toString();

			stream = new DataInputStream( MTMMidlet.instance.getResourceAsStream(
					new StringBuffer( "/res/lvl" ).append( levelNumber ).append( ".m2l" ).toString() ) );

			byte entityCount;
			// Completing level index 30 finishes the game.
			TileMap.levelCount = 31;

			{
				/* Header with the offset of the level data */
				stream.skipBytes( 4 );
				// The offset counts from the stream start; 8 bytes are already read, so skipping
				// offset minus 8 lands on the level data.
				final int sectionOffset = stream.readInt();

				stream.skipBytes( sectionOffset - 8 );
				// The first short is kept in levelTime so a restart after death can restore
				// timeLeft.
				TileMap.levelTime = TileMap.timeLeft = stream.readShort();
				TileMap.spawnX = stream.readShort();
				TileMap.spawnY = stream.readShort();

				/* Section with tiles data */
				final byte width = stream.readByte();
				final byte height = stream.readByte();
				byte x, y, tile;

				// Map size in pixels; the tile array is indexed [column][row] in tile units.
				TileMap.mapWidth = width * Config.tileSize;
				TileMap.mapHeight = height * Config.tileSize;
				TileMap.tiles = new byte[width][height];
				TileMap.collectedCount = TileMap.requiredCount = 0;

				for ( x = 0 ; x < width ; ++x )
				{
					for ( y = 0 ; y < height ; ++y )
					{
						/* Write a tile */
						TileMap.tiles[x][y] = tile = stream.readByte();

						/* Even tiles in this range have to be collected */
						if ( tile < 0x1e && tile > 0x01 )
						{
							// Example: tiles 2, 4 and 28 count; 1, 3, 29 and 30 do not.
							if ( ( tile & 0x01 ) == 0x00 )
							{
								++TileMap.requiredCount;
							}
						}
					}
				}

				// Repaints between sections keep the loading screen drawn while parsing.
				refresh();

				/* Skip an unused byte */
				stream.readByte();

				refresh();

				/* Section with mobiles */
				if ( ( entityCount = stream.readByte() ) > 0 )
				{
					TileMap.entities = new LevelEntity[ entityCount ];

					for ( int i = 0 ; i < entityCount ; ++i )
					{
						final byte type = stream.readByte();
						final short positionX = stream.readShort();
						final short positionY = stream.readShort();

						TileMap.entities[ i ] = new LevelEntity();
						// load receives the stream, so any extra bytes it reads are consumed
						// before the next record's type byte.
						TileMap.entities[ i ].load( i, type, positionX, positionY, stream );
					}
				}

				refresh();

				/* Section with map objects */
				if ( ( entityCount = stream.readByte() ) > 0 )
				{
					TileMap.mapObjects = new MapObject[ entityCount ];

					for ( int i = 0 ; i < entityCount ; ++i )
					{
						final byte type = stream.readByte();
						final short positionX = stream.readShort(), positionY = stream.readShort();

						// Any other type leaves its slot in mapObjects null.
						switch ( type )
						{
							case 17:
								// A point count, then that many pairs of shorts, each packed into
								// one int with the first in the high half. Masking the low short
								// stops sign extension overwriting the high half: 3 and -1 give
								// 0x0003FFFF.
								final int[] points = new int[ stream.readByte() ];

								for ( byte e = 0 ; e < points.length ; e++ )
									points[ e ] = ( stream.readShort() << 16 ) & 0xffff0000 | stream.readShort() & 0x0000ffff;

								TileMap.mapObjects[ i ] = new Conveyor( positionX, positionY, points );
								System.gc();
								break;

							case 16:
								// -1 means no result; otherwise two shorts packed high and low
								// become the portal's range. Without a result both ends are
								// positionX.
								final int reach = TileMap.findSegmentBounds( positionX, positionY, ( byte ) 1 );

								TileMap.mapObjects[ i ] = reach != -1
								? new Portal( positionX, positionY, ( short ) ( ( reach >> 16 ) & 0xffff ), ( short ) ( reach & 0x0000ffff ) )
								: new Portal( positionX, positionY, positionX, positionX );

								break;

							case 18:
								// Same unpacking as the portal, with 0 as the last argument.
								final int range = TileMap.findSegmentBounds( positionX, positionY, ( byte ) 0 );

								TileMap.mapObjects[ i ] = range != -1
								? new Walker( positionX, positionY, ( short ) ( ( range >> 16 ) & 0xffff ), ( short ) ( range & 0x0000ffff ) )
								: new Walker( positionX, positionY, positionX, positionX );

								break;
						}
					}
				}

				refresh();

				TileMap.cameraX = TileMap.spawnX;
				TileMap.cameraY = TileMap.spawnY;
				Campaign.startLevel();
				TileMap.rebuildBuffer();
			}
		}
		catch ( final Exception error )
		{
			// The finally block still closes the stream; updateState then leaves state at 4.
			return false;
		}
		finally
		{
			/* Release stream and return result */
			try
			{
				if ( stream != null ) stream.close();
			}
			catch ( final Exception ignored ) { }
			stream = null;
			System.gc();
		}

		return true;
	}

	/**
	 * Processes player input and updates the current game state each frame.
	 * @param step the current frame number
	 */
	private void updateState( final byte step )
	{
		int result;

		switch ( state )
		{
			case 0:
				// Leaves only when handleInput returns 0x1d, moving to countdown state 2.
				if ( ( result = MenuScreen.handleInput() ) == 0x1d )
				{
					clearKeys();
					MenuScreen.releaseImages();
					state = 2;
					MenuScreen.resetScreen();
				}
				break;

			case 2: /* Waiting for the countdown */
				if ( MenuScreen.countdownDone() )
				{
					MenuScreen.releaseImages();
					state = 3;
					MenuScreen.resetScreen();
				}
				break;

			case 3: /* Menu */
			case 6: /* Pause menu */
				result = MenuScreen.handleInput();
				clearKeys();

				switch ( result )
				{
					case 0x01: /* Start the level at the cursor */
						// Falls through into case 0x00, whose check keeps this cursor index.
						Campaign.levelIndex = MenuScreen.cursor;

					case 0x00: /* Start from the first level */
						if ( result != 0x01 ) Campaign.levelIndex = 0;

						Campaign.prepareLevel();
						MenuScreen.releaseImages();
						// Menu graphics are swapped for game images before state 4 is painted and
						// the level read.
						TileMap.releaseBuffers();
						TextHelper.clearMenuGrid();
						TextHelper.loadImages();
						state = 4;
						MenuScreen.resetScreen();
						refresh();

						if ( loadLevel( Campaign.levelIndex ) )
						{
							frame = 0;
							state = 9;
							MenuScreen.releaseImages();
						}
						break;

					case 0x08: /* Exit */
						state = 99;
						break;

					case 0x0b: /* Resume game */
						MenuScreen.releaseImages();
						state = 5;
						break;

					case 0x0d: /* Leave the game and exit afterwards */
						// Falls through. After any high score entry, state 8 then ends the game
						// because exitRequested is set.
						exitRequested = true;
					case 0x0c: /* Leave the game */
						TileMap.releaseTiles();
						MenuScreen.releaseImages();
						TextHelper.unloadImages();
						TextHelper.loadMenuGrid();
						// With a score, high score entry comes first; state 8 then honours
						// exitRequested.
						if ( Campaign.score > 0 ) state = 8;
						else if ( exitRequested ) state = 99;
						else
						{
							state = 3;
							MenuScreen.resetScreen();
						}
						break;
				}
				break;

			case 5: /* Gameplay */
				pollInput();

				if ( ( result = TileMap.advanceFrame( step ) ) == 1 || result == 256 ) /* died */
				{
					clearKeys();

					// With lives zero or more the level restarts from Campaign.startX and startY
					// with time restored from levelTime; otherwise the game is left.
					if ( Campaign.lives >= 0 )
					{
						TileMap.timeLeft = TileMap.levelTime;

						if ( TileMap.entities != null )
						{
							for ( int i = 0 ; i < TileMap.entities.length ; ++i )
								if ( TileMap.entities[ i ].type == 9 && ( TileMap.entities[ i ].bound == -2 || TileMap.entities[ i ].bound == -1 ) )
									TileMap.entities[ i ].flipped = true;
						}

						Campaign.startLevel();
						TileMap.cameraX = Campaign.startX;
						TileMap.cameraY = Campaign.startY;
						TileMap.rebuildBuffer();
						frame = 0;
						state = 9;
					}
					else
					{
						TileMap.releaseTiles();
						TextHelper.unloadImages();
						TextHelper.loadMenuGrid();

						if ( Campaign.score > 0 ) state = 8;
						else
						{
							state = 3;
							MenuScreen.resetScreen();
						}
					}
				}

				// Checked even after a death was handled; result holds one value, so at most one
				// branch runs.
				if ( result == 257 ) /* level complete */
				{
					clearKeys();
					TileMap.releaseTiles();
					++Campaign.levelIndex;

					// With levelCount 31, completing index 30 makes levelIndex 31 and ends the
					// campaign in state 7.
					if ( Campaign.levelIndex >= TileMap.levelCount ) /* all levels completed */
					{
						TextHelper.unloadImages();
						TextHelper.loadMenuGrid();
						state = 7;
						MenuScreen.resetScreen();

					}
					else
					{
						// Grows only when the level just finished was the highest unlocked.
						// Example: maxLevel 3, finishing index 3 gives maxLevel 4, saved;
						// replaying index 1 changes nothing.
						if ( ( Campaign.levelIndex - 1 ) == Campaign.maxLevel )
						{
							++Campaign.maxLevel;
							TextHelper.saveRecords();
						}

						state = 4;
						MenuScreen.resetScreen();
						refresh();
						TileMap.releaseBuffers();

						if ( loadLevel( Campaign.levelIndex ) )
						{
							frame = 0;
							state = 9;
						}
					}
				}

				// keyToMask gives 0x00020000 for key code -6.
				if ( isPressed( 0x00020000 ) ) /* Pause pressed */
				{
					clearKeys();
					state = 6;
					MenuScreen.resetScreen();
				}
				break;

			case 7: /* All levels complete */
				if ( ( result = MenuScreen.handleInput() ) == 0x1d )
				{
					clearKeys();
					MenuScreen.releaseImages();
					if ( Campaign.score > 0 ) state = 8;
					else
					{
						state = 3;
						MenuScreen.resetScreen();
					}
				}
				break;

			case 8: /* High score entry */
				// Runs once on entering state 8, then leaves at once for 99 or the menu.
				TextHelper.addHighScore( Campaign.score );

				if ( exitRequested )
				{
					state = 99;
					break;
				}

				clearKeys();
				MenuScreen.releaseImages();
				state = 3;
				MenuScreen.resetScreen();
				break;

			case 9: /* Level transition */
				// frame was reset to 0 on entry, so play starts after 20 frames, at least 2.2 s at
				// 110 ms each.
				if ( frame == 20 )
				{
					state = 5;
				}
				break;
		}
	}

	private static void pollInput() /* Polls the gameplay buttons and delivers them to Campaign class. */
	{
		// Each mask joins a number key with a key code from keyToMask: 0x81 is 2 or -1, 0x2002 is
		// 8 or -2, 0x208 is 4 or -3, 0x804 is 6 or -4, 0x410 is 5 or -5. The first match wins, so
		// one action per frame, and fire needs a fresh press.
		if ( isPressed( 0x00000081 ) || isHeld( 0x00000081 ) )
		{
			Campaign.moveUp();
		}
		else if ( isPressed( 0x00002002 ) || isHeld( 0x00002002 ) )
		{
			Campaign.moveDown();
		}
		else if ( isPressed( 0x00000040 ) || isHeld( 0x00000040 ) )
		{
			Campaign.steer( true, false );
		}
		else if ( isPressed( 0x00000100 ) || isHeld( 0x00000100 ) )
		{
			Campaign.steer( false, true );
		}
		else if ( isPressed( 0x00000208 ) || isHeld( 0x00000208 ) )
		{
			Campaign.moveLeft();
		}
		else if ( isPressed( 0x00000804 ) || isHeld( 0x00000804 ) )
		{
			Campaign.moveRight();
		}
		else if ( isPressed( 0x00000410 ) )
		{
			Campaign.fire();
		}
		else
		{
			Campaign.idle();
		}
	}

	public final void keyPressed( final int keyCode ) /* Keypad listener */
	{
		// Assigned, not ORed, so of several presses in one frame only the last counts as pressed;
		// all stay in keysHeld.
		keysPressed = keyToMask( keyCode );
		keysHeld |= keysPressed;
	}

	public final void keyReleased( final int keyCode ) /* Keypad listener */
	{
		keysReleased = keyToMask( keyCode );
		// Clears this key's bits and bit 31, leaving other keys' bits held.
		keysHeld &= ~keysReleased;
	}

	private static int keyToMask( final int keyCode ) /* Maps key code to its bit mask. */
	{
		int mask = 0;

		switch ( keyCode )
		{
			case Canvas.KEY_NUM1: /* 49 */
				mask = 0x40;
				break;
			case Canvas.KEY_NUM2: /* 50 */
				mask = 0x80;
				break;
			case Canvas.KEY_NUM3: /* 51 */
				mask = 0x100;
				break;
			case Canvas.KEY_NUM4: /* 52 */
				mask = 0x200;
				break;
			case Canvas.KEY_NUM5: /* 53 */
				mask = 0x400;
				break;
			case Canvas.KEY_NUM6: /* 54 */
				mask = 0x800;
				break;
			case Canvas.KEY_NUM7: /* 55 */
				mask = 0x1000;
				break;
			case Canvas.KEY_NUM8: /* 56 */
				mask = 0x2000;
				break;
			case Canvas.KEY_NUM9: /* 57 */
				mask = 0x4000;
				break;
			case Canvas.KEY_STAR: /* 42 */
				mask = 0x8000;
				break;
			case Canvas.KEY_NUM0: /* 48 */
				mask = 0x20;
				break;
			case Canvas.KEY_POUND: /* 35 */
				mask = 0x10000;
				break;
			case -5:
				mask = 0x10;
				break;
			case -3:
				mask = 0x8;
				break;
			case -4:
				mask = 0x4;
				break;
			case -1:
				mask = 0x1;
				break;
			case -2:
				mask = 0x2;
				break;
			case -6:
				mask = 0x20000;
				break;
			case -7:
				mask = 0x40000;
				break;
		}

		// Bit 31 is set on every result, so even an unmapped key makes keysPressed nonzero while
		// matching none of the action masks.
		return 0x80000000 | mask;
	}

	/** @return true if any of the given button masks are held */
	public static boolean isHeld( final int mask )
	{
		return ( ( keysHeld & mask ) != 0 );
	}

	/** @return true if any of the given button masks were just pressed */
	public static boolean isPressed( final int mask )
	{
		return ( ( keysPressed & mask ) != 0 );
	}

	/** Resets all key input state. */
	private static void clearKeys()
	{
		keysPressed = 0;
		keysHeld = 0;
		keysReleased = 0;
	}

	/** Delays execution until the specified frame time has elapsed. */
	private void waitFrame( long startTime, final int duration )
	{
		// startTime is reused as elapsed time; the sleep covers only what remains of duration, and
		// none happens once it has passed.
		startTime = System.currentTimeMillis() - startTime;

		if ( startTime < duration )
		{
			try
			{
				Thread.sleep( duration - startTime );
			}
			catch ( final Exception ignored ) { }
		}
	}
}
