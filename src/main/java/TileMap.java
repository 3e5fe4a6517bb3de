/*
 * Holds one loaded level in static state and runs its per-tick logic, collision queries and
 * drawing. advanceFrame moves the camera, runs the level clock, calls Campaign and the entity and
 * map object updates, and returns an outcome once the end countdown finishes. render keeps a
 * tile-aligned off-screen buffer a few tiles larger than the screen, scrolls it in whole-tile
 * strips, paints only newly exposed tiles, then overlays entities, the player, map objects and the
 * HUD. rebuildBuffer must run after tiles, map size and camera are set and before render or coin
 * collection in findTileReach, since both draw into bufferGraphics.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static: one loaded map with its entities and mapObjects, the level counters, and a
 * tile-aligned image buffer that render scrolls rather than redrawing whole.
 */
public final class TileMap 
{
	public static Random random = new Random();
	/**
	 * Tile values indexed [column][row], so tiles.length is the column count and tiles[0].length
	 * the row count; each value indexes Config.tileTypes.
	 */
	public static byte[][] tiles;
	public static LevelEntity[] entities;
	public static MapObject[] mapObjects;
	public static int spawnX;
	public static int spawnY;

	/**
	 * Point the view is centred on; advanceFrame resets it to the player position each tick.
	 */
	public static int cameraX = 0;
	public static int cameraY = 0;
	
	/**
	 * Map size in pixels; render and rebuildBuffer clamp the view and the buffer so they stay
	 * inside it.
	 */
	public static int mapWidth;
	public static int mapHeight;
	
	/**
	 * Off-screen copy of the tiles under and around the view; null until rebuildBuffer runs and
	 * again after releaseBuffers.
	 */
	private static Image buffer = null;
	private static Graphics bufferGraphics = null;
	/**
	 * Map pixel position of the buffer's top-left corner, kept a multiple of Config.tileSize so
	 * buffer columns and rows line up with tiles.
	 */
	private static int viewOffsetX, viewOffsetY;
	private static int viewWidth, viewHeight;

	/**
	 * advanceFrame ends the level once collectedCount reaches requiredCount; findTileReach raises
	 * collectedCount as coin tiles are taken.
	 */
	public static int requiredCount = 0;
	public static int collectedCount = 0;

	/**
	 * Zero during play; a positive value is the end countdown in ticks, and the tick on which it
	 * is 1 reports the outcome.
	 */
	public static int phaseTimer = 0;

	public static int timeLeft = 0;
	
	public static int levelTime = 0;
	public static int levelCount = 0;
	
	public static String message;
	
	/**
	 * Extra camera shift used by advanceFrame; a step index of 10 or more means no shift, and
	 * setting it to 0 starts a ten-tick fade through stepTable.
	 */
	public static int lookOffsetX = 0;
	public static int lookOffsetY = 0;
	public static int stepIndexX = 10;
	public static int stepIndexY = 10;
	private static long[] stepTable = new long[10];
	
	public static final long checksum;
	
	/**
	 * With the zero term dropped, each entry is (1 - i/10) squared in FixedMath form: entry 0 is
	 * 1, entry 5 is 0.25, entry 9 is 0.01.
	 */
	static
	{
		for ( int i = 0 ; i < 10 ; i++ )
		{
			long t = FixedMath.div ( FixedMath.toFixed( i ) , FixedMath.toFixed( 10 ) );
			long t2 = FixedMath.toFixed( 1 ) - t;
			stepTable[i] = FixedMath.div ( FixedMath.mul ( FixedMath.toFixed( 2 ) , FixedMath.mul ( FixedMath.toFixed( 0 ) , FixedMath.mul ( t , t2 ) ) ) + FixedMath.mul ( FixedMath.toFixed( 10 ) , FixedMath.mul ( t2 , t2 ) ) , FixedMath.toFixed( 10 ) );
		}
		checksum = FixedMath.div ( 25L , 18L );
	}
	
	/**
	 * Drops the level arrays and requests a collection. The entity and map object loops check for
	 * null, but the tile queries index tiles directly and must not run until a map is loaded
	 * again.
	 */
	public static void releaseTiles()
	{
		tiles = null;
		mapObjects = null;
		entities = null;

		System.gc();
	}

	/**
	 * Searches forward from startFrom, wrapping to 0 after the last entity, for the next entity of
	 * type 3. The start index is reached last, so when no other entity has type 3 the result is
	 * startFrom, whatever its type.
	 */
	public static int findNextPad(int startFrom)
	{
		int i = startFrom;
		do
		{
			if(i < entities.length - 1)
				i++;
			else
				i = 0;
		}
		while(i != startFrom && entities[i].type != 3);

		if(i < 0 || i >= entities.length)
			return -1;

		return i;
	}

	/**
	 * Tests the box l,t,r,b against each entity and passes hits to Campaign.touchEntity. The scan
	 * stops as soon as a result is 1; otherwise a later hit overwrites an earlier one. Returns 0
	 * with no entities or no touch.
	 */
	public static int checkEntityCollisions ( int l , int t , int r , int b , boolean debug , boolean stomp , boolean isPlayer )
	{
		int result = 0 ;

		if ( entities == null )
			return result ;

		for ( int i = 0 ; i < entities.length && result != 1 ; ++i )
		{
			LevelEntity entity = entities[i] ;

			switch ( entity.type )
			{
				case 0:
					// For these types only the one-pixel strip at the box's bottom edge counts, so
					// they are touched from above. With debug set, a player whose Y is at or above
					// originY gets 2 instead of the touch result.
					if ( entity.overlaps ( l , b - 1 , r , b ) )
					{
						result = Campaign.touchEntity ( i , isPlayer ) ;
						if ( debug && isPlayer && Campaign.playerY <= entity.originY )
							result = 2 ;
					}

					break ;

				case 6:
				case 3:
				case 4:
				case 5:
				case 23:
					if ( entity.overlaps ( l , b - 1 , r , b ) )
						result = Campaign.touchEntity ( i , isPlayer ) ;

					break ;
					
				case 9:
					// Only a flipped entity of this type reacts, and its touch result is not
					// returned.
					if ( entity.flipped && entity.overlaps ( l , t , r , b ) )
						Campaign.touchEntity( i , isPlayer );
					
					break;

				case 1:
					if ( entity.overlaps ( l , t , r , b ) )
						result = Campaign.touchEntity ( i , isPlayer ) ;
					else if ( Campaign.onFallingPlatform && Campaign.platformIndex == i )
					{
						// The player was riding this falling platform and no longer overlaps it:
						// the platform goes to phase 3, stopping its sprite if it was in phase 2,
						// and the player is launched with direction bit 8 at a quarter of its
						// velocityY capped at 8, so 40 gives 10, cut to 8.
						if ( entity.phase == 2 )
						{
							entity.phase = 3 ;
							entity.sprite.stop() ;
						}
						else if ( entity.phase == 1 )
							entity.phase = 3 ;

						Campaign.onFallingPlatform = false;
						Campaign.onPlatform = false;
						
						int velQ = entity.velocityY / 4;
						Campaign.launchSpeed = (int) FixedMath.toFixed ( velQ > 8 ? 8 : velQ );
						Campaign.launchDirection = 8 ;
					}
					
					break ;
					
				case 20: case 21: case 22:
					if ( entity.overlaps ( l , t , r , b ) )
					{
						result = Campaign.touchEntity ( i , isPlayer ) ;
					}
					else if ( Campaign.onMovingPlatform && Campaign.platformIndex == i )
					{
						Campaign.onMovingPlatform = false ;
						Campaign.onPlatform = false ;

						// Leaving a moving platform in a non-zero phase launches the player at
						// speed 3 with bits from the velocity signs: 2 for positive X, 1 for
						// negative X, 8 for positive Y, 4 for negative Y; positive X with negative
						// Y gives 6.
						if ( entity.phase != 0 )
						{
							Campaign.launchSpeed = (int) FixedMath.toFixed ( 3 ) ;
							Campaign.launchDirection = 0;
							if ( entity.velocityX > 0 )
								Campaign.launchDirection = 2;
							else if ( entity.velocityX < 0 )
								Campaign.launchDirection = 1;
							
							if ( entity.velocityY > 0 )
								Campaign.launchDirection |= 8;
							else if ( entity.velocityY < 0 )
								Campaign.launchDirection |= 4;
						}
					}

					break ;
			}

		}

		return result ;
	}

	/**
	 * Tests the tile cells under the box. 0 means no contact; the fixed negative constant means a
	 * blocking or matched tile; in the horizontal case a small non-positive value gives how far a
	 * slope surface sits above the box bottom. Negative left or top, or a box past the last column
	 * or row, returns 0.
	 */
	public static int findTileReach ( int left , int top , int right , int bottom , boolean verticalReach , boolean horizontalReach , boolean extended , boolean collectCoins )
	{
		if ( left < 0 || top < 0 )
			return 0 ;

		int leftTile = left / Config.tileSize;
		int rightTile = right / Config.tileSize;
		int topTile = top / Config.tileSize ;
		int bottomTile = bottom / Config.tileSize ;

		if ( rightTile >= tiles.length || bottomTile >= tiles[0].length )
			return 0 ;

		// adjustedReach is 1 plus the bottom edge's pixel offset inside its row; with 16-pixel
		// tiles a bottom of 37 lies in row 2 and gives 6. The column offsets pick the heights
		// entry under each box edge.
		int adjustedReach = 1 + bottom - ( bottomTile * Config.tileSize ) ;
		int leftColOffset = ( left - ( leftTile * Config.tileSize ) ) / Config.slopeStep ;
		int rightColOffset = ( right - ( rightTile * Config.tileSize ) ) / Config.slopeStep ;
		boolean noCollection = true ;
		byte tileValue ;
		TileType def ;
		int slopeIdx ;

		// Vertical mode checks one row across every spanned column: the bottom row when extended,
		// else the top row. Flag 0x1 without 0x2 blocks at once; with both flags the tile is a
		// slope whose heights are checked only when extended.
		if ( verticalReach )
		{
			for ( int x = leftTile ; x <= rightTile ; ++x )
			{
				if ( extended )
					tileValue = tiles[x][bottomTile] ;
				else
				{
					if ( top == 0 )
						return -252645136 ;
					tileValue = tiles[x][topTile] ;
				}
				if ( ( ( def = Config.tileTypes[tileValue] ).flags & 0x1 ) != 0 )
				{
					if ( ( def.flags & 0x2 ) == 0 )
						return -252645136 ;
					else if ( extended )
					{
						// When heights fall from left to right the right-hand surface matters,
						// else the left. A single tile uses the box's right or left offset; across
						// several tiles the leftmost uses its last column when falling or the left
						// offset when rising, the others the right offset when falling or column 0
						// when rising.
						if ( leftTile == rightTile )
						{
							if ( def.heights[0] > def.heights[def.heights.length - 1] )
								slopeIdx = rightColOffset ;
							else
								slopeIdx = leftColOffset ;
						}
						else if ( x == leftTile )
						{
							if ( def.heights[0] > def.heights[def.heights.length - 1] )
								slopeIdx = def.heights.length - 1 ;
							else
								slopeIdx = leftColOffset ;
						}
						else if ( def.heights[0] > def.heights[def.heights.length - 1] )
							slopeIdx = rightColOffset ;
						else
							slopeIdx = 0 ;

						// A match needs a frame classifyTile reports as other than 65 and a
						// surface at most 1 pixel above the reach point: with adjustedReach 6,
						// heights 5 and 6 match, 4 and 7 do not.
						if ( classifyTile ( def.frame , false ) != 65 && def.heights[slopeIdx] <= adjustedReach && ( adjustedReach - def.heights[slopeIdx] ) <= 1 )
						{
							if ( collectCoins )
							{
								// even tile values 2..28 turn into their odd, collected variant
								if ( tileValue < 30 && tileValue > 1 && ( tileValue & 1 ) == 0 )
								{
									tiles[x][bottomTile] += 1;
									++collectedCount;
									Campaign.score += 15;
									// The changed tile is painted straight into the scroll buffer
									// relative to viewOffsetX and viewOffsetY, because render only
									// repaints tiles newly scrolled into view.
									int destX = x * Config.tileSize - viewOffsetX;
									int destY = bottomTile * Config.tileSize - viewOffsetY;
									SpriteFrame frame = Layout.frames[Config.tileTypes[tiles[x][bottomTile]].frame];
									bufferGraphics.setClip ( destX , destY , frame.width , frame.height );
									bufferGraphics.drawImage ( Layout.images[frame.imageIndex] , destX - frame.offsetX , destY - frame.offsetY , Graphics.TOP | Graphics.LEFT );
								}
								
								// The tile directly below is also collected when it is an even
								// value in the same range whose frame classifyTile reports as 65;
								// it raises collectedCount but adds no score.
								int extendedIdx = bottomTile + 1;
								if ( extendedIdx < tiles[0].length && (tileValue = tiles[x][extendedIdx]) < 30 && tileValue > 1 && classifyTile ( Config.tileTypes[tileValue].frame , false ) == 65 && ( tileValue & 1 ) == 0 )
								{
									tiles[x][extendedIdx] += 1;
									++collectedCount;
									int destX = x * Config.tileSize - viewOffsetX;
									int destY = extendedIdx * Config.tileSize - viewOffsetY;
									SpriteFrame frame = Layout.frames[Config.tileTypes[tiles[x][extendedIdx]].frame];
									bufferGraphics.setClip ( destX , destY , frame.width , frame.height );
									bufferGraphics.drawImage ( Layout.images[frame.imageIndex] , destX - frame.offsetX , destY - frame.offsetY , Graphics.TOP | Graphics.LEFT );
								}
							}
							noCollection = false ;
						}
					}
				}
			}
			// Any slope match in the scanned row gives the constant, even when no coin was taken.
			return noCollection ? 0 : -252645136;
		}

		// Horizontal mode scans one column from the bottom row up: the left edge's column, or the
		// right edge's when horizontalReach is set. A slope counts only in the bottom row, when
		// not flat and its surface lies within 2 pixels above the reach.
		for ( int y = bottomTile ; y >= topTile ; --y )
		{
			int x = leftTile ;
			int colOffset = leftColOffset ;

			if ( horizontalReach )
			{
				x = rightTile ;
				colOffset = rightColOffset ;
			}
			tileValue = tiles[x][y] ;

			if ( ( ( def = Config.tileTypes[tileValue] ).flags & 0x1 ) != 0 )
			{
				if ( ( def.flags & 0x2 ) == 0 )
					return -252645136 ;
				else
				{
					// slopeIdx here holds a height, not an index; height 4 with adjustedReach 6
					// returns -2.
					slopeIdx = def.heights[colOffset];
					if ( slopeIdx <= adjustedReach && ( adjustedReach - slopeIdx ) <= 2 && y == bottomTile && def.heights[0] != def.heights[def.heights.length - 1] )
						return slopeIdx - adjustedReach ;
				}
			}
		}

		return 0 ;
	}
	
	/**
	 * Runs one tick. The time counts down only on ticks where none of the low four tick bits is
	 * set, and the warning turns on when 9 remain. Once collectedCount reaches requiredCount,
	 * phaseTimer runs for the time left, with a minimum of 30 ticks. Each of those ticks turns
	 * one unit of time into one score point. On the last tick any remainder is added and the method
	 * returns 257 if failReason is 0, else 256; entities and mapObjects are not updated on that tick.
	 * Running out of time sets state 6 with a 30-tick timer.
	 */
	public static int advanceFrame( byte tick )
	{
		// The camera restarts at the player every tick, so the look offset never accumulates.
		cameraX = Campaign.playerX;
		cameraY = Campaign.playerY;
		
		// The camera follows the player, plus a decaying offset while a step index is below 10.
		// Each tick multiplies the look offset by the next stepTable entry, so an offset of 20
		// gives 20 on the first tick and 5 on the sixth.
		if ( stepIndexX < 10 )
		{
			cameraX += FixedMath.toInt ( lookOffsetX * stepTable[stepIndexX++] );
		}
		if ( stepIndexY < 10 )
		{
			cameraY += FixedMath.toInt ( lookOffsetY * stepTable[stepIndexY++] );
		}

		int res = 0;
		
		// During play the clock runs, Campaign.update supplies the return value, and reaching the
		// collection target starts the end countdown; with no time left the level fails instead.
		if ( phaseTimer == 0 )
		{
			if ( timeLeft > 0 )
			{
				if ( ( tick & 15 ) == 0 )
				{
					--timeLeft ;
					if ( timeLeft == 9)
						Campaign.lowTimeWarning = true ;
				}
				res = Campaign.update ( tick );
				if ( collectedCount >= requiredCount )
				{
					// The countdown block below also runs on this tick. With 50 units left,
					// phaseTimer values 50 down to 2 move one unit each to the score, 49 in all,
					// and the tick at 1 adds the last unit.
					phaseTimer = timeLeft ;
					if ( phaseTimer < 30 )
						phaseTimer = 30 ;
					Campaign.finishLevel();
					Campaign.inputEnabled = false ;
					Campaign.endTimer = phaseTimer + 1;
					Campaign.failReason = 0 ;
					Campaign.levelFinished = true ;
					MenuScreen.loadTextItems ( 20 , false );
				}
			}
			else
			{
				// Failure reuses phaseTimer, so the outcome comes through the same branch below,
				// its value chosen by failReason.
				Campaign.setState ( 6 );
				phaseTimer = 30 ;
			}
		}

		if ( phaseTimer > 1 )
		{
			Campaign.update ( tick );
			--phaseTimer ;
			if ( timeLeft > 0 )
			{
				++Campaign.score;
				timeLeft--;
			}
		}
		else if ( phaseTimer == 1 )
		{
			phaseTimer = 0 ;
			if ( timeLeft >= 1 )
				Campaign.score += timeLeft;
			if ( Campaign.failReason == 0 )
				return 257;
			else
				return 256;
		}
		
		// Entities and map objects update on every tick that does not return an outcome, countdown
		// ticks included.
		if ( entities != null )
			for ( int i = 0 ; i < entities.length ; ++i )
				entities[i].update ( );
		if ( mapObjects != null )
			for ( int i = 0 ; i < mapObjects.length ; ++i )
				mapObjects[i].update ( );
		
		return res;
	}

	/**
	 * Centres the view on the camera, scrolls the tile buffer to cover it, blits it, then draws
	 * entities, the player through Campaign.draw and map objects in that order, later ones over
	 * earlier ones, and finally the HUD.
	 */
	public static void render(Graphics g)
	{
		int destX = 0, destY = 0;
		int left = 0, top = 0, right, bottom ;
		int centerX, centerY;
		boolean redraw = false;
		
		int col = 0, row = 0;
		int count = 0;
		int eastWest = 0, northSouth = 0;
		SpriteFrame frame = null;
		byte mapTile ;
		
		centerX = GameCanvas.screenWidth >> 1;
		centerY = GameCanvas.screenHeight >> 1;
	
		left = cameraX - centerX;
		top = cameraY - centerY;

		// Near the right or bottom edge the view is pulled back a full screen from the map's last
		// pixel.
		if ( left < 0 )
		{
			left = 0 ;
			right = GameCanvas.screenWidth ;
		}
		else if ( ( right = left + GameCanvas.screenWidth ) >= mapWidth )
		{
			right = mapWidth - 1 ;
			left = right - GameCanvas.screenWidth ;
		}
		
		if ( top < 0 )
		{
			top = 0 ;
			bottom = GameCanvas.screenHeight ;
		}
		else if ( ( bottom = top + GameCanvas.screenHeight ) >= mapHeight )
		{
			bottom = mapHeight - 1 ;
			top = bottom - GameCanvas.screenHeight ;
		}
		
		// The buffer moves by whole tiles, one more than the gap: with 16-pixel tiles, viewOffsetX
		// 64 and left 50, count is 1 and the offset becomes 48. At the map edge the shift is cut
		// short.
		if ( left < viewOffsetX )
		{
			redraw = true ;
			count = ( viewOffsetX - left ) / Config.tileSize + 1 ;
			eastWest = count * Config.tileSize ;
			viewOffsetX -= eastWest ;
			
			if ( viewOffsetX < 0 )
			{
				eastWest += viewOffsetX ;
				viewOffsetX = 0 ;
				count = eastWest / Config.tileSize ;
			}
			
			// shift the buffer contents right to make room for the new columns
			for ( int dx = viewWidth - eastWest ; dx >= 0 ; dx -= eastWest )
			{
				// Each copy reads the strip left of its destination, so going right to left reads
				// every strip before it is overwritten.
				bufferGraphics.setClip ( dx , 0 , eastWest , viewHeight ) ;
				bufferGraphics.drawImage( buffer , eastWest , 0 , Graphics.LEFT | Graphics.TOP ) ;
			}
			
			destX = 0 ;
			// New columns fill the buffer's left edge from the first column of the new offset.
			col = viewOffsetX / Config.tileSize ;
		}
		else if ( right > viewOffsetX + viewWidth )
		{
			redraw = true ;
			count = ( right - ( viewOffsetX + viewWidth ) ) / Config.tileSize + 1 ;
			eastWest = count * Config.tileSize ;
			viewOffsetX += eastWest ;
			
			if ( viewOffsetX + viewWidth > mapWidth )
			{
				eastWest -= ( viewOffsetX + viewWidth ) - mapWidth ;
				viewOffsetX = mapWidth - viewWidth ;
				count = eastWest / Config.tileSize ;
			}
			
			// shift the buffer contents left to make room for the new columns
			for ( int dx = 0 ; dx < viewWidth ; dx += eastWest )
			{
				// Each copy reads the strip right of its destination, so going left to right reads
				// every strip before it is overwritten.
				bufferGraphics.setClip ( dx , 0 , eastWest , viewHeight ) ;
				bufferGraphics.drawImage ( buffer , -eastWest , 0 , Graphics.LEFT | Graphics.TOP ) ;
			}
			
			destX = viewWidth - eastWest ;
			// New columns fill the right edge; col is the first of count columns ending at the
			// buffer's last column.
			col = ( viewOffsetX + viewWidth - 1 ) / Config.tileSize - count + 1 ;
		}
		
		// Tile values outside Config.tileTypes are skipped, so those cells keep whatever pixels
		// the shift left there.
		if ( redraw )
		{
			redraw = false ;
		
			int firstRow = viewOffsetY / Config.tileSize ;
			int lastRow = ( viewOffsetY + viewHeight ) / Config.tileSize ;
			
			for ( int x = col ; x < col + count ; x++ )
			{
				destY = 0 ;
				for ( int y = firstRow ; y < lastRow ; y++, destY += Config.tileSize )
				{
					if ( ( mapTile = tiles[x][y] ) < 0 || mapTile >= Config.tileTypes.length )
						continue ;
						
					frame = Layout.frames[Config.tileTypes[mapTile].frame] ;
					bufferGraphics.setClip ( destX , destY , frame.width , frame.height ) ;
					bufferGraphics.drawImage ( Layout.images[frame.imageIndex] , destX - frame.offsetX , destY - frame.offsetY , Graphics.LEFT | Graphics.TOP ) ;
				}
				
				destX += Config.tileSize ;
			}
		}

		// Rows scroll the same way, after the column pass, so freshly painted columns move with
		// the rest of the buffer.
		if ( top < viewOffsetY )
		{
			redraw = true ;
			count = ( viewOffsetY - top ) / Config.tileSize + 1 ;
			northSouth = count * Config.tileSize ;
			viewOffsetY -= northSouth ;
			
			if ( viewOffsetY < 0 )
			{
				northSouth += viewOffsetY ;
				viewOffsetY = 0 ;
				count = northSouth / Config.tileSize ;
			}
			
			// shift the buffer contents down to make room for the new rows
			for ( int dy = viewHeight - northSouth ; dy >= 0 ; dy -= northSouth )
			{
				bufferGraphics.setClip ( 0 , dy , viewWidth , northSouth ) ;
				bufferGraphics.drawImage ( buffer , 0 , northSouth , Graphics.LEFT | Graphics.TOP ) ;
			}
			
			destY = 0 ;
			row = viewOffsetY / Config.tileSize ;
		}
		else if ( bottom > viewOffsetY + viewHeight )
		{
			redraw = true ;
			count = ( bottom - ( viewOffsetY + viewHeight ) ) / Config.tileSize + 1 ;
			northSouth = count * Config.tileSize ;
			viewOffsetY += northSouth ;
			
			if ( viewOffsetY + viewHeight > mapHeight )
			{
				northSouth -= ( viewOffsetY + viewHeight ) - mapHeight ;
				viewOffsetY = mapHeight - viewHeight ;
				count = northSouth / Config.tileSize ;
			}
			
			// shift the buffer contents up to make room for the new rows
			for ( int dy = 0 ; dy < viewHeight ; dy += northSouth )
			{
				bufferGraphics.setClip ( 0 , dy , viewWidth , northSouth ) ;
				bufferGraphics.drawImage ( buffer , 0 , -northSouth , Graphics.LEFT | Graphics.TOP ) ;
			}
			
			destY = viewHeight - northSouth ;
			row = ( viewOffsetY + viewHeight - 1 ) / Config.tileSize - count + 1 ;
		}

		if ( redraw )
		{
			redraw = false;

			int firstCol = viewOffsetX / Config.tileSize ;
			int lastCol = ( viewOffsetX + viewWidth ) / Config.tileSize ;
			
			for ( int y = row ; y < row + count ; y++ )
			{
				for ( int x = firstCol, dx = 0 ; x < lastCol ; x++, dx += Config.tileSize )
				{
					if ( ( mapTile = tiles[x][y] ) < 0 || mapTile >= Config.tileTypes.length )
						continue ;
						
					frame = Layout.frames[Config.tileTypes[mapTile].frame] ;
					bufferGraphics.setClip ( dx , destY , frame.width , frame.height ) ;
					bufferGraphics.drawImage ( Layout.images[frame.imageIndex] , dx - frame.offsetX , destY - frame.offsetY , Graphics.LEFT | Graphics.TOP ) ;
				}
				
				destY += Config.tileSize ;
			}
		}

		
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.drawImage(buffer, viewOffsetX - left, viewOffsetY - top, Graphics.LEFT|Graphics.TOP);
		
		LevelEntity.padsDrawn = 0;
		
		if ( entities != null )
			for ( int i = 0 ; i < entities.length ; ++i )
				entities[i].draw( g , left , top );
		
		Campaign.draw( g , left , top );
		
		if ( mapObjects != null )
			for ( int i = 0 ; i < mapObjects.length ; ++i )
				mapObjects[i].draw ( g , left , top );
		
		int x = 0;
		int y = 0;
		
		int nh = TextHelper.digitHeight();
		
		// While the low-time warning is on, a red box sized for three digits sits behind the time,
		// drawn only when GameCanvas.clipRect returns true for that area.
		if ( Campaign.lowTimeWarning )
		{
			int nw = 0;
			nw += TextHelper.numberWidth ( "000" );
	
			if ( GameCanvas.clipRect ( g , x + 3 , y + 1 , nw + 10, nh + 4, true ) )
			{
				g.setColor ( 0xff0000 );
				g.fillRoundRect ( x + 3 , y + 1 , nw + 9 , nh + 3 , 9 , 9 );
				g.setColor ( 0xffffff );
				g.drawRoundRect( x + 3 , y + 1 , nw + 9 , nh + 3 , 9 , 9 );
			}
		}
		
		y += 3 + ( ( nh - TextHelper.digitHeight() ) >> 1 );
		
		TextHelper.drawNumber ( g , x + 10 , y , timeLeft , true , Graphics.TOP | Graphics.LEFT );
		
		TextHelper.drawNumber ( g , GameCanvas.screenWidth - 5, y , Campaign.score, false, Graphics.TOP | Graphics.RIGHT );
		
		x = 1;
		// Lives are frame 71 icons along the bottom-left, each one frame width plus 1 pixel apart.
		y = GameCanvas.screenHeight - Layout.getHeight ( 71 ) - 1;
		
		int sw = Layout.getWidth( 71 ) + 1;
		for ( int i = 0; i < Campaign.lives; i++)
		{
			Layout.drawFrame ( g , x , y , 71 , Graphics.TOP | Graphics.LEFT );
			x += sw;
		}
		// During the countdown a failure shows string 21, otherwise the lines loaded by
		// MenuScreen.loadTextItems; afterwards string 53 shows while endTimer runs and lives is
		// negative.
		if(phaseTimer > 0)
		{
			if(Campaign.failReason > 0)
			{
				TextHelper.drawStringAt ( g , 21 , centerX , centerY - 20 , Graphics.TOP | Graphics.HCENTER , 2 );
			}
			else
			{
				MenuScreen.drawTextLines( g , centerX , centerY , Graphics.HCENTER | Graphics.VCENTER );
			}
		}
		else if ( Campaign.endTimer > 0 && Campaign.lives < 0 )
		{
			TextHelper.drawStringAt ( g , 53 , centerX , centerY , Graphics.TOP | Graphics.HCENTER , 2 );
		}
	}

	/**
	 * rebuildBuffer must run again before render or coin collection.
	 */
	public static void releaseBuffers()
	{
		buffer = null;
    	bufferGraphics = null;
    	System.gc();
	}
	
	/**
	 * The buffer is two tiles wider and taller than the screen rounded down to tiles, capped at
	 * the map: a 176-pixel screen with 16-pixel tiles gives 13 tiles, 208 pixels. Offsets are
	 * rounded down to a tile and clamped as render clamps the view.
	 */
	public static void rebuildBuffer()
	{
		int startCol, endCol;
		int startRow, endRow;
		int tileID;
		
		viewWidth = ( ( GameCanvas.screenWidth / Config.tileSize ) + 2 ) * Config.tileSize ;
		if ( viewWidth > mapWidth )
			viewWidth = mapWidth;
		
		viewHeight = ( ( GameCanvas.screenHeight / Config.tileSize ) + 2 ) * Config.tileSize ;
		if ( viewHeight > mapHeight )
			viewHeight = mapHeight;
			
		viewOffsetX = ( ( cameraX - ( GameCanvas.screenWidth >> 1 ) ) / Config.tileSize ) * Config.tileSize;
		viewOffsetY = ( ( cameraY - ( GameCanvas.screenHeight >> 1 ) ) / Config.tileSize ) * Config.tileSize;

		if ( viewOffsetX < 0 )
		{
			viewOffsetX = 0 ;
			endCol = viewWidth ;
		}
		else if ( ( endCol = viewOffsetX + viewWidth ) >= mapWidth )
		{
			endCol = mapWidth ;
			viewOffsetX = endCol - viewWidth ;
		}
		
		if ( viewOffsetY < 0 )
		{
			viewOffsetY = 0 ;
			endRow = viewHeight ;
		}
		else if ( ( endRow = viewOffsetY + viewHeight ) >= mapHeight )
		{
			endRow = mapHeight ;
			viewOffsetY = endRow - viewHeight ;
		}
			
		startCol = viewOffsetX / Config.tileSize;
		endCol = endCol / Config.tileSize;
		startRow = viewOffsetY / Config.tileSize;
		endRow = endRow / Config.tileSize;

		// The old image is dropped and a collection requested before allocating, so it can be
		// reclaimed before the new image is created.
		buffer = null;
		bufferGraphics = null;
		System.gc();

		buffer = Image.createImage ( viewWidth , viewHeight );
		bufferGraphics = buffer.getGraphics();
		
		for ( int x = startCol, dx = 0 ; x < endCol ; x++, dx += Config.tileSize)
			for ( int y = startRow, dy = 0; y < endRow ; y++, dy += Config.tileSize)
				if ( ( tileID = tiles[x][y] ) < 0 || tileID >= Config.tileTypes.length )
					continue;
				else
				{
					SpriteFrame frame = Layout.frames [ Config.tileTypes[tileID].frame ];
					bufferGraphics.setClip ( dx , dy , frame.width , frame.height );
					bufferGraphics.drawImage( Layout.images[frame.imageIndex] , dx - frame.offsetX , dy - frame.offsetY , Graphics.LEFT | Graphics.TOP);
				}
	}
	
	/**
	 * With customCheck false, as both calls here pass, frames 2, 3, 6, 7, 10 to 15, 18 to 21, 24,
	 * 25, 28 and 29 give -66 and others 65; with true, only the first two lists give -66.
	 */
	private static int classifyTile ( int type , boolean customCheck )
	{
		switch ( type )
		{
			case 2: case 3: case 6: case 7: case 10: case 11:
				if ( customCheck )
					return -66 ;
				// falls through
			
			case 20: case 21: case 24: case 25: case 28: case 29:
				if ( customCheck )
					return -66 ;
				break ;
			
			case 12: case 13: case 14: case 15: case 18: case 19:
				break ;
			
			default:
				return  65 ;
		}

		return customCheck ? 65 : -66 ;
	}
	
	/**
	 * Walks the tile cells between the two pixel points with Bresenham's algorithm along the
	 * longer axis and returns false at the first cell, start included, whose frame is in group 0.
	 * A negative start or either point past the last column or row gives true.
	 */
	public static boolean isLineClear ( int x1 , int y1 , int x2 , int y2 )
	{
		if ( x1 < 0 || y1 < 0 )
			return true ;
			
		int stepX  = x1 / Config.tileSize;
		int stepY  = y1 / Config.tileSize;
		int destX  = x2 / Config.tileSize;
		int destY  = y2 / Config.tileSize;
		
		if ( destX >= tiles.length || destY >= tiles[0].length || stepX >= tiles.length || stepY >= tiles[0].length )
			return true;

		boolean steep = false;
		int dir1 = 0 ;
		int dir2 = 0 ;
		int deltaX ;
		int deltaY ;

		if ( ( deltaX = destX - stepX ) < 0 )
		{
			deltaX = -deltaX ;
			dir1-- ;
		}
		else if ( deltaX > 0 )
			dir1++ ;

		if ( ( deltaY = destY - stepY ) < 0 )
		{
			deltaY = -deltaY ;
			dir2-- ;
		}
		else if ( deltaY > 0 )
			dir2++ ;

		// Bresenham walk along the longer axis
		int steps = deltaX ;
		if ( deltaX < deltaY )
		{
			deltaX = deltaY ;
			deltaY = steps ;
			steps = deltaX ;
			steep = true ;
		}
		
		// error decides when the minor axis steps: going 4 across and 2 down, the cells after the
		// start are (1,1), (2,1), (3,2), (4,2) relative to it.
		int twoMinor = deltaY << 1 ;
		int error = twoMinor - deltaX ;
		int twoMajor = deltaX << 1 ;
        
		if ( stepX > -1 && stepX < tiles.length && stepY > -1 && stepY < tiles[stepX].length )
			if ( getTileGroup ( Config.tileTypes[tiles[stepX][stepY]].frame ) == 0 )
				return false;		

		while ( --steps >= 0 )
		{
			if ( error >= 0 )
			{
				if ( steep )
					stepX += dir1;
				else
					stepY += dir2;

				error -= twoMajor ;
			}
			 
			if ( steep )
				stepY += dir2;
			else
				stepX += dir1;

			error += twoMinor; 
			if ( stepX > -1 && stepX < tiles.length && stepY > -1 && stepY < tiles[stepX].length && getTileGroup ( Config.tileTypes[tiles[stepX][stepY]].frame ) == 0 )
				return false;
		}

		return true;
	}
	
	/**
	 * Returns the group to continue a segment with, or -1 to stop. A different group ends it,
	 * except the switch between groups 0 and 12 when movement is 0, or 0 and 14 when movement is
	 * 1. The cell above for movement 0, or below for 1, must not be group 0; at the map edge or
	 * other movements that check passes.
	 */
	private static int walkTile( int at , int y , int id , byte movement)
	{
		byte tvA = tiles[at][y];
		int ats = getTileGroup( Config.tileTypes[tvA].frame );
		if (ats != id)
		{
			if (ats == 0)
			{
				if (movement == 0 && id == 12 || movement == 1 && id == 14)
				{
					id = 0;
				}
				else
				{
					return -1;
				}
			}
			else if (id == 0)
			{
				if (movement == 0 && ats == 12)
				{
					id = 12;
				}
				else if (movement == 1 && ats == 14)
				{
					id = 14;
				}
				else
				{
					return -1;
				}
			}
			else
			{
				return -1;
			}
		}
		
		if ( movement == 0 && y - 1 >= 0 )
		{
			byte tv = tiles[at][y - 1];
			ats = getTileGroup ( Config.tileTypes[tv].frame );
		}
		else if ( movement == 1 && y + 1 < tiles[0].length )
		{
			byte tv = tiles[at][y + 1];
			ats = getTileGroup ( Config.tileTypes[tv].frame );
		}
		else
		{
			ats = 1;
		}
		
		
		if ( ats == 0 )
			return -1;
		else
			return id;
	}

	/**
	 * Frames 12 to 19 pair up to their even member, frames 0 and 1 are their own group, and any
	 * other frame gives -1.
	 */
	public static int getTileGroup( int id )
	{
		switch ( id )
		{
			case 12: case 13: return 12 ;
			case 14: case 15: return 14 ;
			case 16: case 17: return 16 ;
			case 18: case 19: return 18 ;
		}
		
		if ( id == 0 )
			return 0 ;
		else if ( id == 1 )
			return 1 ;
		else
			return -1 ;
	}
	
	/**
	 * Finds the run of walkable cells holding reachLeft's column in reachTop's row for direction
	 * 0, or the row of the pixel above reachTop otherwise. The start cell must be in group 0, 12,
	 * 14, 16 or 18, and each walk restarts from its group. With 16-pixel tiles and columns 3 to 5,
	 * the result holds 48 high and 96 low.
	 */
	public static int findSegmentBounds (short reachLeft, short reachTop , byte direction)
	{
		 if (reachLeft < 0 || reachTop < 0)
			return -1;
		 int atx = reachLeft/Config.tileSize;
		 int aty;
		 if ( direction == 0 )
		 	aty = reachTop/Config.tileSize;
		 else
		 	aty = (reachTop-1)/Config.tileSize;
		if ( atx >= tiles.length || aty >= tiles[0].length )
			return -1;
		int leftX = atx;
		int rightX = atx;	
		byte tileVal = tiles[atx][aty];
		int onTile = getTileGroup ( Config.tileTypes[tileVal].frame );
		if (onTile == -1 || onTile == 1)
			return -1;
		
		//Check if there's segment to the left
		boolean canWalk = true;
		for (int nwt = atx - 1; nwt >= 0 && canWalk; nwt--)
		{
			onTile = walkTile(nwt, aty, onTile, direction);
			if (onTile == -1)
				canWalk = false;
			else
				leftX = nwt;
		}
		tileVal = tiles[atx][aty];
		onTile = getTileGroup ( Config.tileTypes[tileVal].frame );
	
		//Check if there's segment to the right
		canWalk = true;
		for (int nwt = atx + 1; nwt < tiles.length && canWalk; nwt++)
		{
			onTile = walkTile(nwt, aty, onTile, direction);
			if (onTile == -1)
				canWalk = false;
			else
				rightX = nwt;
		}
		
		// left edge in the high 16 bits, right edge in the low 16 bits
		return (Config.tileSize * leftX << 16) & 0xFFFF0000 | ((Config.tileSize * rightX + Config.tileSize) & 0x0000FFFF);
	}

	/**
	 * Searches px's column from the row below py's row downward: a flag-0x1 tile without 0x2 gives
	 * its top edge, a slope its top plus the height under px. No ground, negative input or an
	 * off-map cell gives the map's pixel height; with 16-pixel tiles and py 40 the search starts
	 * at row 3.
	 */
	public static short findGroundY(int px, int py)
	{
		if (px < 0 || py < 0)
			return (short) ( tiles[0].length * Config.tileSize );
		int atx = px / Config.tileSize;
		int aty = py / Config.tileSize + 1;
		if (atx >= tiles.length || aty >= tiles[0].length)
			return (short) ( tiles[0].length * Config.tileSize );
		
		int nwy;
		for ( nwy = aty; nwy < tiles[0].length; nwy++)
		{
			TileType t = Config.tileTypes [ tiles[atx][nwy] ];
			if ( ( t.flags & 1 ) != 0)
			{
				if ( ( t.flags & 2 ) == 0)
				{
					return (short) (nwy*Config.tileSize) ;
				}
				else
				{
					int xc = (px - atx*Config.tileSize)/Config.slopeStep;
					int lvl = t.heights[xc];
					return (short) (nwy*Config.tileSize + lvl);
				}
			}
		}
		return (short) ( tiles[0].length * Config.tileSize );
	}
}
