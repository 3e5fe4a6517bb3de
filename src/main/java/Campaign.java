import javax.microedition.lcdui.Graphics;

/**
 * The player and the run: lives, score and the level played, the player's moves through the tile
 * map and his touches with the level objects. playerX is the centre and playerY the feet.
 */
public final class Campaign
{
	/* Player actions; each shows the animation of the same id. 0 is free: standing, walking or in the air. */
	private static final int CLIMB = 4, DEAD = 6, SLIDE = 21, WON = 22;

	/* Animations of the free player */
	private static final int STAND = 0, WALK_RIGHT = 1, WALK_LEFT = 2, JUMP = 3;

	/* Moves asked for by GameCanvas.pollInput, one a tick */
	private static final int NONE = 0, UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, LEAP = 5, LEAP_LEFT = 6, LEAP_RIGHT = 7;

	/** findTileReach's answer for a wall. */
	private static final int BLOCKED = -252645136;

	private static final int WALK_SPEED = 2, JUMP_SPEED = 6, FALL_SPEED = 6;
	private static final int POWER_TICKS = 100, FUSE_STEP = 4, SLIDE_SPEED = 3;

	public static int levelIndex, maxLevel, score, lives;
	public static int startX, startY;

	public static int playerX, playerY;
	public static Sprite playerSprite;
	public static int playerAction;
	/** Ticks after a start in which nothing hurts the player. */
	public static int respawnDelay;
	/** Ticks since a jump began; 0 while not jumping. */
	public static int jumpPhase;
	public static boolean onGround;
	public static boolean powered;
	public static int powerTimer;

	public static boolean onPlatform, onMovingPlatform, onFallingPlatform;
	public static int platformIndex;
	/** Set by TileMap when the player leaves a platform: a fixed point speed, direction 1 left, 2 right, 4 up, 8 down. */
	public static int launchSpeed, launchDirection;

	public static int endTimer, failReason;
	public static boolean lowTimeWarning, inputEnabled, levelFinished;

	private static final Sprite[] looks = new Sprite[ WON + 1 ];
	private static int request, lastRequest;
	private static int speedX, speedY;
	/* Level objects touched this tick, or -1 */
	private static int ladder, pad, plunger, column;
	/** The ladder climbed or the column slid down */
	private static int held;
	private static int slideStep, slideSteps;
	private static int fuseTimer;

	/** A new game. */
	public static void prepareLevel()
	{
		score = 0;
		lives = 3;
	}

	/** Puts the player at the level's start, standing on the ground below it. */
	public static void startLevel()
	{
		startX = playerX = TileMap.spawnX;
		startY = TileMap.spawnY;
		playerY = TileMap.findGroundY( startX, startY - 1 );
		speedX = speedY = 0;
		jumpPhase = 0;
		onGround = true;
		onPlatform = onMovingPlatform = onFallingPlatform = false;
		platformIndex = -1;
		launchSpeed = launchDirection = 0;
		powered = false;
		powerTimer = 0;
		respawnDelay = 20;
		endTimer = failReason = 0;
		lowTimeWarning = levelFinished = false;
		inputEnabled = true;
		request = lastRequest = NONE;
		ladder = pad = plunger = column = -1;
		TileMap.stepIndexX = TileMap.stepIndexY = 10;
		setState( 0 );
	}

	/** Puts the player into a state: 0 free, or an action with its animation. A death costs a life. */
	public static void setState( final int state )
	{
		// Only the first death costs a life: the time can still run out while the player lies dead.
		if ( state == DEAD && playerAction != DEAD ) --lives;
		playerAction = state;
		show( state == 0 ? STAND : state );

		if ( state == DEAD )
		{
			speedX = speedY = 0;
			powered = false;
			powerTimer = 0;
			onPlatform = onMovingPlatform = onFallingPlatform = false;
			// Running out of time fails the level; a lost last life shows the game over text first.
			if ( TileMap.timeLeft <= 0 ) failReason = 1;
			if ( lives < 0 ) endTimer = 30;
		}
	}

	private static void show( final int look )
	{
		if ( looks[ look ] == null ) looks[ look ] = new Sprite( look );
		if ( playerSprite != looks[ look ] )
		{
			playerSprite = looks[ look ];
			playerSprite.reset();
		}
	}

	public static void moveUp()
	{
		request = UP;
	}

	public static void moveDown()
	{
		request = DOWN;
	}

	public static void moveLeft()
	{
		request = LEFT;
	}

	public static void moveRight()
	{
		request = RIGHT;
	}

	public static void fire()
	{
		request = LEAP;
	}

	public static void idle()
	{
		request = NONE;
	}

	/** A jump to the left or right (keys 1 and 3), or steering while in the air. */
	public static void steer( final boolean left, final boolean right )
	{
		request = left ? LEAP_LEFT : right ? LEAP_RIGHT : LEAP;
	}

	/** The player loses a life and plays the animation kind, unless something keeps him from harm. */
	public static void hurtPlayer( final int kind )
	{
		if ( playerAction == DEAD || playerAction == WON || respawnDelay > 0 || levelFinished ) return;

		setState( kind );
	}

	public static void scoreKill( final byte count )
	{
		score += 100 * count;
	}

	public static void finishLevel()
	{
		speedX = 0;
		setState( WON );
	}

	/** One tick. Returns 1 once the player's death is over. */
	public static int update( final int tick )
	{
		if ( respawnDelay > 0 ) --respawnDelay;
		if ( powerTimer > 0 ) --powerTimer;
		if ( endTimer > 0 ) --endTimer;

		playerSprite.animate();
		burnFuses();

		if ( playerAction == DEAD )
			return ( ( playerSprite.flags & 8 ) != 0 && endTimer == 0 && failReason == 0 ) ? 1 : 0;

		final int move = inputEnabled && playerAction != WON ? request : NONE;

		if ( playerAction == CLIMB ) climb( move );
		else if ( playerAction == SLIDE ) slide();
		else if ( playerAction == 0 ) play( move );

		touch();
		lastRequest = move;
		return 0;
	}

	private static void play( final int move )
	{
		if ( onPlatform ) ride();
		if ( launchDirection != 0 ) launch();

		switch ( move )
		{
			case LEFT:
			case RIGHT:
				speedX = move == LEFT ? -WALK_SPEED : WALK_SPEED;
				break;

			case LEAP:
			case LEAP_LEFT:
			case LEAP_RIGHT:
				if ( move != LEAP ) speedX = move == LEAP_LEFT ? -WALK_SPEED : WALK_SPEED;
				if ( onGround )
				{
					if ( move == LEAP ) speedX = 0;
					speedY = -JUMP_SPEED;
					jumpPhase = 1;
					leaveGround();
				}
				break;

			case UP:
				if ( onGround ) speedX = 0;
				if ( ladder >= 0 && playerY > TileMap.entities[ ladder ].originY )
				{
					grab( ladder );
					return;
				}
				if ( pad >= 0 && onGround && lastRequest != UP )
				{
					final LevelEntity target = TileMap.entities[ TileMap.findNextPad( pad ) ];
					leaveGround();
					playerX = target.originX;
					playerY = target.originY;
					onGround = true;
					return;
				}
				look( -40 );
				break;

			case DOWN:
				if ( onGround ) speedX = 0;
				if ( ladder >= 0 && playerY < TileMap.entities[ ladder ].bound )
				{
					grab( ladder );
					return;
				}
				if ( plunger >= 0 && onGround && TileMap.entities[ plunger ].bound == 0 )
				{
					pushPlunger( TileMap.entities[ plunger ] );
					break;
				}
				if ( column >= 0 && onGround )
				{
					final LevelEntity c = TileMap.entities[ held = column ];
					leaveGround();
					slideStep = 0;
					slideSteps = Math.max( 1, ( c.bound - c.originY ) / SLIDE_SPEED );
					setState( SLIDE );
					return;
				}
				look( 40 );
				break;

			default:
				if ( onGround ) speedX = 0;
		}

		moveAcross();

		if ( onGround && !onPlatform )
		{
			// Steps down a slope, or walks off an edge and falls.
			int drop = 0;
			while ( drop <= 3 && !standing( playerY + drop, false ) ) ++drop;

			if ( drop <= 3 ) playerY += drop;
			else leaveGround();
		}
		else if ( !onGround )
		{
			fall();
		}

		if ( onGround ) show( speedX > 0 ? WALK_RIGHT : speedX < 0 ? WALK_LEFT : STAND );
		else show( JUMP );
	}

	/** Moves the player with the platform he stands on, as far as the platform moves this tick. */
	private static void ride()
	{
		final LevelEntity platform = TileMap.entities[ platformIndex ];
		final int top = platformTop( platform );

		if ( platform.type != 1 && platform.phase == 1 ) playerX += platform.velocityX;

		// A sinking platform leaves the player on the first floor it passes.
		while ( playerY < top && !standing( playerY, false ) ) ++playerY;
		if ( playerY > top ) playerY = top;
	}

	/** True when the feet touch a platform's top, which the touches at the end of the tick then board. */
	private static boolean platformUnder()
	{
		final int half = playerSprite.getWidth() >> 1;

		for ( int i = 0 ; TileMap.entities != null && i < TileMap.entities.length ; ++i )
		{
			final LevelEntity e = TileMap.entities[ i ];
			if ( ( e.type == 1 || e.type >= 20 && e.type <= 22 ) && e.overlaps( playerX - half, playerY - 1, playerX + half - 1, playerY ) ) return true;
		}
		return false;
	}

	/** The platform's top after its next update, the span that LevelEntity.overlaps tests. */
	private static int platformTop( final LevelEntity platform )
	{
		if ( platform.type == 1 ) return platform.screenY + ( platform.phase != 4 && platform.phase != 0 ? platform.velocityY / 4 : 0 );

		return platform.screenY + ( platform.phase != 0 ? platform.velocityY : 0 );
	}

	/** Carries on the platform's motion after the player left it. */
	private static void launch()
	{
		final int speed = FixedMath.toInt( launchSpeed );

		if ( ( launchDirection & 1 ) != 0 ) speedX = -speed;
		if ( ( launchDirection & 2 ) != 0 ) speedX = speed;
		if ( jumpPhase == 0 )
		{
			if ( ( launchDirection & 4 ) != 0 ) speedY = -speed;
			if ( ( launchDirection & 8 ) != 0 ) speedY = speed;
		}

		launchDirection = 0;
		onGround = false;
	}

	private static void leaveGround()
	{
		onGround = false;
		onPlatform = false;
	}

	/** Camera offset while Up or Down looks around. */
	private static void look( final int offset )
	{
		TileMap.lookOffsetY = offset;
		TileMap.stepIndexY = 0;
	}

	private static void moveAcross()
	{
		final int step = speedX > 0 ? 1 : -1;

		for ( int i = Math.abs( speedX ) ; i > 0 ; --i )
		{
			final int reach = sideReach( playerX + step, step > 0 );

			if ( reach == BLOCKED )
			{
				speedX = 0;
				break;
			}

			playerX += step;
			playerY += reach;
		}
	}

	private static void fall()
	{
		if ( jumpPhase > 0 ) ++jumpPhase;

		if ( speedY < 0 )
		{
			for ( int i = speedY ; i < 0 ; ++i )
			{
				if ( headReach( playerY - 1 ) )
				{
					speedY = 0;
					break;
				}
				--playerY;
			}
		}
		else
		{
			for ( int i = speedY ; i >= 0 ; --i )
			{
				if ( standing( playerY, false ) )
				{
					onGround = true;
					jumpPhase = 0;
					speedX = speedY = 0;
					return;
				}
				if ( platformUnder() )
				{
					speedY = 0;
					return;
				}
				if ( i > 0 ) ++playerY;
			}
		}

		if ( speedY < FALL_SPEED ) ++speedY;
	}

	private static void grab( final int index )
	{
		leaveGround();
		speedX = speedY = 0;
		jumpPhase = 0;
		held = index;
		playerX = TileMap.entities[ index ].originX;
		setState( CLIMB );
	}

	private static void climb( final int move )
	{
		final LevelEntity l = TileMap.entities[ held ];

		if ( move == UP || move == DOWN ) playerY += move == UP ? -WALK_SPEED : WALK_SPEED;

		// Off at either end, or sideways or with a jump where a floor is under the feet.
		if ( playerY <= l.originY || playerY >= l.bound || ( move >= LEFT && standing( playerY, false ) ) )
		{
			playerY = Math.max( l.originY, Math.min( l.bound, playerY ) );
			onGround = true;
			setState( 0 );
			if ( move >= LEFT ) play( move );
		}
	}

	private static void slide()
	{
		final LevelEntity c = TileMap.entities[ held ];

		++slideStep;
		playerX = c.originX + ( c.rangeEnd - c.originX ) * slideStep / slideSteps;
		playerY = c.originY + ( c.bound - c.originY ) * slideStep / slideSteps;

		if ( slideStep >= slideSteps )
		{
			onGround = true;
			setState( 0 );
		}
	}

	private static void pushPlunger( final LevelEntity p )
	{
		p.bound = 1;
		p.sprite.flags |= 4;
		p.sprite.applyFlags();

		// Lights every dynamite: its fuse burns down in five steps.
		for ( int i = 0 ; i < TileMap.entities.length ; ++i )
		{
			final LevelEntity d = TileMap.entities[ i ];
			if ( d.type == 5 && d.bound == 0 )
			{
				d.bound = ( 4 << 8 ) | 5;
				d.flipped = true;
			}
		}
		fuseTimer = 0;
	}

	private static void burnFuses()
	{
		if ( TileMap.entities == null || ++fuseTimer < FUSE_STEP ) return;

		fuseTimer = 0;

		for ( int i = 0 ; i < TileMap.entities.length ; ++i )
		{
			final LevelEntity d = TileMap.entities[ i ];
			if ( d.type != 5 || ( d.bound >> 8 ) != 4 ) continue;

			if ( ( --d.bound & 0xff ) == 0 ) explode( d );
		}
	}

	/** Blows the walls in the 3 by 3 tiles around the one above the dynamite's floor, and hurts a player close by. */
	private static void explode( final LevelEntity d )
	{
		d.bound = 1 << 8;
		d.flipped = false;
		d.sprite = d.sprites[ 2 ];
		d.sprite.reset();

		final int size = Config.tileSize, col = d.originX / size, row = d.originY / size - 1;

		for ( int x = Math.max( 1, col - 1 ) ; x <= col + 1 && x < TileMap.tiles.length - 1 ; ++x )
			for ( int y = Math.max( 1, row - 1 ) ; y <= row + 1 && y < TileMap.tiles[ 0 ].length - 1 ; ++y )
				if ( TileMap.tiles[ x ][ y ] == 1 ) TileMap.tiles[ x ][ y ] = 0;

		TileMap.rebuildBuffer();

		if ( Math.abs( playerX - d.originX ) < 2 * size && Math.abs( playerY - d.originY ) < 2 * size
				&& TileMap.isLineClear( d.originX, d.originY - 1, playerX, playerY - 1 ) )
			hurtPlayer( DEAD );
	}

	/** Touches the level objects under the player's box, then collects the tiles under his feet. */
	private static void touch()
	{
		ladder = pad = plunger = column = -1;
		final int half = playerSprite.getWidth() >> 1;

		TileMap.checkEntityCollisions( playerX - half, playerY - playerSprite.getHeight(), playerX + half - 1, playerY, false, false, true );

		if ( onGround && !onPlatform && playerAction != DEAD ) standing( playerY, true );
	}

	/** What touching level object index does to the player. Returns 1 while a ladder holds him. */
	public static int touchEntity( final int index, final boolean isPlayer )
	{
		final LevelEntity e = TileMap.entities[ index ];

		switch ( e.type )
		{
			case 0:
				ladder = index;
				return playerAction == CLIMB ? 1 : 0;

			case 1:
			case 20:
			case 21:
			case 22:
				// Boarded from above, or stepped on at rest: one passing a standing player leaves him.
				if ( !onPlatform && playerAction == 0 && speedY >= 0 && ( !onGround || e.phase == 0 ) )
				{
					onPlatform = onGround = true;
					onFallingPlatform = e.type == 1;
					onMovingPlatform = !onFallingPlatform;
					platformIndex = index;
					playerY = platformTop( e );
					speedY = 0;
					jumpPhase = 0;
				}
				// A falling platform at rest sinks under the player, also when it comes back with him on it.
				if ( onPlatform && platformIndex == index && e.type == 1 && e.phase == 0 ) e.phase = 1;
				break;

			case 3:
				pad = index;
				break;

			case 4:
				plunger = index;
				break;

			case 6:
				// A hazard hurts only while it fires.
				if ( !e.flipped ) hurtPlayer( DEAD );
				break;

			case 9:
				e.flipped = false;
				if ( e.bound == -1 ) powerTimer = POWER_TICKS;
				else if ( e.bound == -2 ) powered = true;
				else if ( e.bound == 0 ) ++lives;
				else score += e.bound;
				break;

			case 23:
				column = index;
				break;
		}

		return 0;
	}

	/** True when the feet at y stand on a wall or reach a surface; collect takes the tiles there. */
	private static boolean standing( final int y, final boolean collect )
	{
		final int half = playerSprite.getWidth() >> 1;

		return TileMap.findTileReach( playerX - half, y - playerSprite.getHeight(), playerX + half - 1, y, true, false, true, collect ) != 0;
	}

	/** BLOCKED when a wall is in the way at x, else how far up (0 to -2) a slope lifts the feet. */
	private static int sideReach( final int x, final boolean right )
	{
		final int half = playerSprite.getWidth() >> 1;

		return TileMap.findTileReach( x - half, playerY - playerSprite.getHeight(), x + half - 1, playerY - 1, false, right, false, false );
	}

	private static boolean headReach( final int y )
	{
		final int half = playerSprite.getWidth() >> 1;

		return TileMap.findTileReach( playerX - half, y - playerSprite.getHeight(), playerX + half - 1, y - 1, true, false, false, false ) != 0;
	}

	public static void draw( final Graphics g, final int left, final int top )
	{
		playerSprite.draw( g, playerX - left, playerY - top );
	}
}
