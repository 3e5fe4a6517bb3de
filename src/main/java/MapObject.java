import javax.microedition.lcdui.Graphics;

public abstract class MapObject
{
	public short x, y;
	public boolean active;
	public byte animation, state;
	public Sprite[] frames;
	public Sprite sprite;

	public MapObject( final short x, final short y )
	{
		this.x = x;
		this.y = y;
		active = true;
	}

	public abstract void update();

	public static boolean overlaps( final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4 )
	{
		// Strict comparisons, so boxes that only touch edges do not overlap.
		return ( x1 < x4 && x2 > x3 && y1 < y4 && y2 > y3 );
	}

	public final void draw( final Graphics graphics, final int cameraX, final int cameraY )
	{
		if ( !active ) return;

		final int screenTop = cameraY, screenBottom = cameraY + GameCanvas.screenHeight;
		// The box is centred on x with its bottom at y. For example, hitSize 16 at (40, 100) spans
		// 32 to 48 and 84 to 100.
		final int boxLeft = x - ( sprite.hitSize() >> 1 ), boxTop = y - sprite.hitSize();
		final int boxRight = x + ( sprite.hitSize() >> 1 ), boxBottom = y;

		/* Only render if the bounding box overlaps the camera viewport */
		if ( overlaps( cameraX, screenTop, cameraX + GameCanvas.screenWidth, screenBottom, boxLeft, boxTop, boxRight, boxBottom ) )
		{
			sprite.draw( graphics, x - cameraX, y - cameraY );
		}
	}

	public final void setState( final byte newState )
	{
		// The exit hook sees the old state and the enter hook the new one. Both run even when the
		// state does not change.
		onStateExit( state );
		state = newState;
		onStateEnter( state );
	}

	/** Shows animation id of frames from its start, unless it is shown already; animation holds the id shown. */
	protected final void playAnimation( final byte id )
	{
		if ( animation != id )
		{
			animation = id;
			sprite = frames[ id ];
			sprite.reset();
		}
	}

	/**
	 * A touch with a free player hurts him, or kills this object for points while he is powered:
	 * state 5 is the dying state.
	 */
	protected final void strikePlayer()
	{
		if ( state == 5 || Campaign.playerAction != 0 || Campaign.respawnDelay != 0 ) return;

		final int half = sprite.getWidth() >> 1, playerHalf = Campaign.playerSprite.getWidth() >> 1;

		if ( overlaps( x - half, y - sprite.getHeight(), x + half, y, Campaign.playerX - playerHalf, Campaign.playerY - Campaign.playerSprite.getHeight(), Campaign.playerX + playerHalf, Campaign.playerY ) )
		{
			if ( Campaign.powered || Campaign.powerTimer > 0 )
			{
				setState( ( byte ) 5 );
				Campaign.scoreKill( ( byte ) 1 );
			}
			else
			{
				Campaign.hurtPlayer( 6 );
			}
		}
	}

	public abstract void onStateExit( final byte oldState );
	public abstract void onStateEnter( final byte newState );
}
