/*
 * Holds one placed level object. Its kind, read by load from a level stream, decides how update,
 * overlaps and draw treat it through parallel switches on type. load must run first: it fixes the
 * type, reads any extra fields from the stream and creates the sprites that update and draw use
 * directly. update advances per-type state once per tick, overlaps tests a rectangle against the
 * object's current box, and draw culls against the view and paints in view-relative coordinates.
 * originX, originY, bound and rangeEnd mean different things per type, so a change to one branch
 * usually needs matching changes in the other methods.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class LevelEntity
{

		/**
		 * Chooses the branch in every switch; load sets it from kind, except that kinds 7, 8 and
		 * 10 to 15 collapse to 9.
		 */
		public byte type = 0;
		/**
		 * Meaning depends on type. For 0, bound is the bottom y of a column rising to originY. For
		 * 20 and 21, bound is the far x or y endpoint. For 22 and 23, (rangeEnd, bound) is the far
		 * end. For 6, bound is the length of the sprites[2] stretch and rangeEnd its countdown.
		 * For 3 and 5, bound packs two bytes.
		 */
		public short originX = 0, originY = 0, bound = 0, rangeEnd = 0;
		/**
		 * Current position of the moving types 1, 20, 21 and 22; other types draw at originX,
		 * originY.
		 */
		public short screenX, screenY;
		/**
		 * Per-tick step: type 1 moves by a quarter of velocityY, while types 20 to 22 add
		 * velocityX and velocityY whole.
		 */
		public byte velocityX, velocityY;
		/**
		 * State of the small machines in update for type 1 and types 20 to 22.
		 */
		public byte phase;
		/**
		 * Tick counter for those machines, set back to 0 when they change phase.
		 */
		private int timer;
		/**
		 * The sprite drawn and animated; for types 5 and 6 it points into sprites, which holds
		 * three alternatives created by load.
		 */
		public Sprite sprite = null;
		public Sprite[] sprites;
		/**
		 * Per-type flag: it gates animation and drawing for type 9, selects the countdown mode for
		 * type 6, and turns on the image 34 bar for type 5.
		 */
		public boolean flipped;
		public static byte padsDrawn = 0;

		/**
		 * in may be null, and then the stream-read fields keep their prior values. The per-kind
		 * stream order is fixed: a short for 0, a boolean for 3, a byte for 6, rangeEnd then bound
		 * for 22 and 23, and one short for 20 and 21.
		 */
		public final void load(final int index, final int kind, final short px, final short py, final DataInputStream in) throws IOException
		{
				type = (byte)kind;
				originX = px;
				originY = py;
				// Default for kinds that don't override it, so type 9 objects animate and draw
				// from the start.
				flipped = true;

				switch (kind)
				{
						case 0:
								if (in != null)
								{
										bound = in.readShort();
								}
								flipped = false;
								break;
						case 1:
								sprite = new Sprite (10);

								timer = 0;
								screenX = originX;
								screenY = originY;
								phase = 0;
								break;
						case 3:
								if (in != null)
								{
										// The low byte is 0 when the stream holds true and 1 when
										// it holds false; the high byte is index. Example: index 2
										// with false gives 0x0201.
										bound = (short)((in.readBoolean() ? 0 : 1) | ( (index<<8) & 0xff00 ) );
								}
								sprite = new Sprite (36);
								break;

						case 4:
								sprite = new Sprite (9);

								flipped = false;
								bound = 0;
								break;
						case 5:
								sprites = new Sprite[3];
								sprites[0] = new Sprite(20);
								sprites[1] = new Sprite(24);
								sprites[2] = new Sprite(5);

								sprite = sprites[0];

								flipped = false;
								break;
						case 6:
								sprites = new Sprite[3];
								sprites[0] = new Sprite(45);
								sprites[1] = new Sprite(8);
								sprites[2] = new Sprite(47);
								sprites[2].setAttribute(0, 0, (byte)3, 0);

								if (in != null)
								{
										bound = in.readByte();
								}
								sprite = sprites[0];
								// Number of sprites[0]/sprites[1] animation cycles before the
								// first switch to sprites[2]; update counts it down.
								rangeEnd = (short)(3 + FixedMath.scale(TileMap.random.nextInt() & 3));
								flipped = true;

								break;
						case 7:
								// Kinds 7, 8 and 10 to 15 share type 9 and differ only in bound
								// and sprite id.
								type = 9;
								bound = -1;
								sprite = new Sprite(33);
								break;
						case 8:
								type = 9;
								bound = -2;
								sprite = new Sprite(32);
								break;
						case 10:
								type = 9;
								bound = 0x32;
								sprite = new Sprite(27);
								break;
						case 11:
								type = 9;
								bound = 75;
								sprite = new Sprite(28);
								break;
						case 12:
								type = 9;
								bound = 100;
								sprite = new Sprite(29);
								break;
						case 13:
								type = 9;
								bound = 125;
								sprite = new Sprite(30);
								break;
						case 14:
								type = 9;
								bound = 200;
								sprite = new Sprite(31);
								break;
						case 15:
								type = 9;
								bound = 0;
								sprite = new Sprite(34);
								break;
						// No break: kind 22 reads rangeEnd first, then falls through to read bound
						// and share the setup of 20 and 21.
						case 22:
								if (in != null)
								{
										rangeEnd = in.readShort();
								}
						case 20:
						case 21:
								if (in != null)
								{
										bound = in.readShort();
								}
								sprite = new Sprite (11);

								phase = 0;
								timer = 0;
								// The start position is copied before any endpoint swap, so kind
								// 22 with originY > bound starts at what becomes (rangeEnd,
								// bound).
								screenX = originX;
								screenY = originY;

								switch (type)
								{
										case 20:
												// The sign is set opposite to the first move because
												// update negates it after the first wait. Example:
												// originX 100 and bound 40 give +2; after 51 ticks
												// it becomes -2, and the object moves left from 100
												// to 40.
												if (originX > bound) velocityX = 2;
												else
												{
														velocityX = -2;
												}
												velocityY = 0;
												break;
										case 21:
												velocityX = 0;
												// Same rule on y: the first move after the wait
												// heads from originY toward bound.
												if (originY > bound) velocityY = 2;
												else
												{
														velocityY = -2;
												}
												break;
										case 22:
												// velocityX is chosen from the unswapped endpoints;
												// after the swap and update's first negation it
												// still points from the start position toward the
												// other corner.
												if (originX > rangeEnd) velocityX = 2;
												else
												{
														velocityX = -2;
												}
												if (originY > bound) 
												{
														velocityY = 2;
														// keep the lower end as origin by swapping both endpoints
														int tmp = originX;
														originX = rangeEnd;
														rangeEnd = (short)tmp;

														tmp = originY;
														originY = bound;
														bound = (short)tmp;
												}
												else
												{
														velocityY = -2;
												}
												break;
								}
								break;
						// No sprite: type 23 is drawn from Layout images only, and rangeEnd
						// against originX chooses a straight or slanted column.
						case 23:
								if (in != null)
								{
										rangeEnd = in.readShort();
										bound = in.readShort();
								}
								break;
				}
		}

		/**
		 * Advances one tick of per-type state and returns 0 on every path. Types 0, 3, 4 and 23 do
		 * nothing here.
		 */
		public final int update()
		{
				switch (type)
				{
						case 1:
								switch (phase)
								{
										// Phase 0 idles and phase 3 is entered elsewhere. Phase 1
										// lasts one tick, since timer goes from 0 to 1 and passes
										// the test at once.
										case 1:
												timer++;
												if (timer > 0)
												{
														timer = 0;
														phase = 2;
														sprite.animate();

														velocityY = 8;
												}
												break;
										case 2:
												// Accelerating move: starting at velocityY 8, the
												// steps are 2, 3, 4 and so on pixels. Phase 2 has no
												// exit in this method.
												screenY += velocityY / 4;
												velocityY += 4;
												break;
										case 3:
												// Moves down by a shrinking velocityY/4 until
												// velocityY drops below 0, then phase 4 returns
												// upward 2 pixels a tick and snaps to originY.
												if (velocityY >= 0)
												{
														screenY += velocityY >> 2;

														velocityY--;
												}
												else
												{
														velocityY = -2;
														phase = 4;
												}
												break;
										case 4:
												if (screenY <= originY)
												{
														screenY = originY;
														phase = 0;
														timer = 0;
												}
												else
												{
														screenY += velocityY;
												}
												break;
								}
								break;
						case 5:
								// The high byte of bound picks the behaviour here; draw uses the
								// low byte.
								switch(bound >> 8)
								{
										case 1:
										case 5:
												sprite.animate();

												// Only for high bytes 1 and 5: once the sprite shows
												// flag 8, flag 4 is added and applied.
												if ((sprite.flags & 8) != 0)
												{
														sprite.flags |= 4;
														sprite.applyFlags();
												}
												break;
										case 3:
												sprite.animate();
												break;
										// Only the overlay animates here; with high byte 4, draw
										// paints it over sprite.
										case 4:
												sprites[1].animate();
												break;
								}

								break;
						case 6:
								sprite.animate();

								// Counts animation cycles. Each time the sprite sets flag 8, the
								// next cycle uses sprites[1] while more than 2 remain and
								// sprites[0] otherwise. Example: rangeEnd 4 plays sprites[0],
								// sprites[1], sprites[1] and sprites[0], then switches to
								// sprites[2].
								if (flipped)
								{
										if ((sprite.flags & 8) != 0)
										{
												if (rangeEnd <= 2)
														sprite = sprites[0];
												else
												{
														sprite = sprites[1];
												}
												sprite.reset();
												rangeEnd--;
										}
								}
								else
								{
										// This mode counts ticks instead, looping sprites[2] until
										// the counter loaded from bound reaches 0.
										if ((sprite.flags & 8) != 0)
										{
												sprite.reset();
										}
										rangeEnd--;
								}

								// Toggles between the two modes and reloads the counter for the
								// new one.
								if (rangeEnd <= 0)
								{
										flipped = !flipped;
										if (flipped)
										{
												sprite = sprites[0];
												sprite.reset();
												rangeEnd = (short)(3 + FixedMath.scale(TileMap.random.nextInt() & 3));
										}
										else
										{
												sprite = sprites[2];
												sprite.reset();
												rangeEnd = bound;
										}
								}
								break;
						case 9:
								// Only type 9 objects with flipped set animate; draw applies the
								// same gate, and overlaps does not.
								if (flipped)
								{
										sprite.animate();
								}
								break;
						case 20:
						case 21:
						case 22:
								sprite.animate();

								switch (phase)
								{
										// Waits 51 ticks at an end, then reverses direction so the
										// next phase 1 heads to the other endpoint.
										case 0:
												timer++;
												if (timer > 50)
												{
														timer = 0;
														phase = 1;

														switch (type)
														{
																case 20:
																		velocityX *= -1;
																		break;
																case 21:
																		velocityY *= -1;
																		break;
																case 22:
																		velocityX *= -1;
																		velocityY *= -1;
																		break;
														}
												}
												break;
										case 1:
												screenX += velocityX;
												screenY += velocityY;

												switch(type)
												{
														case 20:
																// The endpoints may lie either way round, so each
																// branch clamps at whichever end is passed and
																// returns to waiting.
																if (originX < bound)
																{
																		if (screenX <= originX)
																		{
																				screenX = originX;
																				phase = 0;
																		}
																		else
																		{
																				if (screenX >= bound)
																				{
																						screenX = bound;
																						phase = 0;
																				}
																		}
																}
																else if (originX > bound)
																{
																		if (screenX <= bound)
																		{
																				screenX = bound;
																				phase = 0;
																		}
																		else
																		{
																				if (screenX >= originX)
																				{
																						screenX = originX;
																						phase = 0;
																				}
																		}
																}
																break;
														case 21:
																if (originY < bound)
																{
																		if (screenY >= bound)
																		{
																				screenY = bound;
																				phase = 0;
																		}
																		else
																		{
																				if (screenY <= originY)
																				{
																						screenY = originY;
																						phase = 0;
																				}
																		}
																}
																else if (originY > bound)
																{
																		if (screenY >= originY)
																		{
																				screenY = originY;
																				phase = 0;
																		}
																		else
																		{
																				if (screenY <= bound)
																				{
																						screenY = bound;
																						phase = 0;
																				}
																		}
																}
																break;
														case 22:
																// Diagonal move between (originX, originY) and
																// (rangeEnd, bound), where load's swap keeps originY
																// the smaller y. The two branches cover a path going
																// right or left, and overshooting either coordinate
																// snaps to that corner.
																if (originX < rangeEnd && originY < bound)
																{
																		if (screenX < originX || screenY < originY)
																		{
																				screenX = originX;
																				screenY = originY;
																				phase = 0;
																		}
																		else if (screenX > rangeEnd || screenY > bound)
																		{
																				screenX = rangeEnd;
																				screenY = bound;
																				phase = 0;
																		}
																}
																else if (originX > rangeEnd && originY < bound)
																{
																		if (screenX > originX || screenY < originY)
																		{
																				screenX = originX;
																				screenY = originY;
																				phase = 0;
																		}
																		else if (screenX < rangeEnd || screenY > bound)
																		{
																				screenX = rangeEnd;
																				screenY = bound;
																				phase = 0;
																		}
																}
																break;
												}
												break;
								}
								break;
				}
				return 0;
		}

		/**
		 * Tests the rectangle x1..x2, y1..y2 with inclusive interval checks of the form left <= x2
		 * && x1 <= right; types without a case return false.
		 */
		public final boolean overlaps(final int x1, final int y1, final int x2, final int y2)
		{
				switch (type)
				{
						case 0:
								// The box spans half image 65's width on each side of originX,
								// from one pixel above originY down to bound.
								int w = Layout.getWidth(65) >> 1;
								int left = originX - w;
								int right = originX + w;
								int top = originY - 1;
								if (left <= x2 && x1 <= right && top <= y2 && y1 <= bound)
								{
										return true;
								}
								return false;
						case 1:
								w = Layout.getWidth(44) >> 1;
								int h = Layout.getHeight(44);
								left = screenX - w;
								right = screenX + w;
								// While moving, the box shifts by the next phase 2 step,
								// velocityY/4. Only the rectangle's bottom y2 is checked against
								// the box's vertical span.
								if (phase != 4 && phase != 0)
								{
										final int dy = velocityY / 4;
										if (left <= x2 && x1 <= right && screenY + dy <= y2 && y2 <= screenY + h + dy)
										{
												return true;
										}
										return false;
								}
								if (left <= x2 && x1 <= right && screenY <= y2 && y2 <= screenY + h)
								{
										return true;
								}
								return false;
						case 3:
								// Width(64) >> 3 per side gives a quarter of the image width in
								// total. Example: a 64-wide image gives originX-8..originX+8.
								w = Layout.getWidth(64) >> 3;
								h = Layout.getHeight(64);
								left = originX - w;
								right = originX + w;
								top = originY - h;
								if (left <= x2 && x1 <= right && top <= y2 && y1 <= originY)
								{
										return true;
								}
								return false;
						case 4:
						case 6:
								w = sprite.getWidth() >> 1;
								h = sprite.getHeight();
								left = originX - w;
								right = originX + w;
								top = originY - h;
								if (left <= x2 && x1 <= right && top <= y2 && y1 <= originY)
								{
										return true;
								}
								return false;
						case 5:
								w = sprite.getWidth() >> 1;
								left = originX - w;
								right = originX + w;
								// A zero-height box: the rectangle must straddle the line y =
								// originY.
								if (left <= x2 && x1 <= right && originY <= y2 && y1 <= originY)
								{
										return true;
								}
								return false;
						case 9:
								w = sprite.getWidth() >> 1;
								// A box centred on the origin, unlike the bottom-anchored boxes of
								// types 4 and 6.
								h = sprite.getHeight() >> 1;
								left = originX - w;
								right = originX + w;
								top = originY - h;
								if (left <= x2 && x1 <= right && top <= y2 && y1 <= originY + h)
								{
										return true;
								}
								return false;
						case 20:
						case 21:
						case 22:
								w = Layout.getWidth(92) >> 1;
								h = Layout.getHeight(92);
								left = screenX - w;
								right = screenX + w;
								// While moving, the box shifts by the full velocityY; as with type
								// 1, only y2 is checked.
								if (phase != 0)
								{
										if (left <= x2 && x1 <= right && screenY + velocityY <= y2 && y2 <= screenY + h + velocityY)
												return true;
										else
												return false;
								}
								if (left <= x2 && x1 <= right && screenY <= y2 && y2 <= screenY + h)
								{
										return true;
								}
								return false;
						case 23:
								// A 3-pixel-wide strip as tall as image 93, standing on originY.
								// When the column leans, its x moves right of originX by half
								// image 55's width less inset, or left by half image 63's width
								// less inset.
								final int inset = (Layout.getWidth(74) >> 1) - 2;
								int offset;
								if (rangeEnd == originX)
								{
										offset = originX;
								}
								else if (rangeEnd < originX)
								{
										offset = originX + (Layout.getWidth(55)>>1) - inset;
								}
								else
								{
										offset = originX - (Layout.getWidth(63)>>1) + inset;
								}
								left = offset - 1;
								right = offset + 1;
								top = originY - Layout.getHeight(93);
								if (left <= x2 && x1 <= right && top <= y2 && y1 <= originY)
								{
										return true;
								}
								return false;
				}
				return false;
		}

		/**
		 * Paints at world position minus (xView, yView) and skips anything whose box lies fully
		 * outside the screen-sized view.
		 */
		public final void draw(final Graphics g, final int xView, final int yView)
		{
				int xRight = xView + GameCanvas.screenWidth;
				int yBottom = yView + GameCanvas.screenHeight;

				switch (type)
				{
						case 0:
								// Tiles image 65 upward from bound to originY, using the image
								// height as the step. Example: originY 100, bound 200 and tile 30
								// draw 170..200, 140..170 and 110..140, then a 10-pixel tile at
								// 100..110.
								int tileSize = Layout.getHeight(65);
								int w = Layout.getWidth(65);
								int w2 = w >> 1;
								int col = originX;
								int row = bound;

								int left = originX - w2;
								int right_ = originX + w2;
								int top = row - tileSize;

								if (right_ >= xView && left <= xRight && row >= yView && top <= yBottom)
								{
										Layout.drawImage(g, col - xView, row - yView, w, tileSize, 65, Graphics.BOTTOM | Graphics.HCENTER);
								}

								for (row = row - tileSize; row > this.originY; row -= tileSize)
								{
										if (!(right_ < xView || left > xRight || row < yView || row - tileSize > yBottom)) 
										{
												if (row - tileSize < this.originY)
												{
														// clip the last tile so it ends at originY
														tileSize = row - this.originY;
														row -= tileSize;
														Layout.drawImage(g, col - xView, row - yView, w, tileSize, 65, Graphics.TOP | Graphics.HCENTER);
												}
												else
												{
														Layout.drawImage(g, col - xView, row - yView, w, tileSize, 65, Graphics.BOTTOM | Graphics.HCENTER);
												}
										}
								}
								return;
						case 1:
						case 20:
						case 21:
						case 22:
								w = sprite.getWidth() >> 1;
								left = screenX - w;
								right_ = screenX + w;
								int bottom = screenY + sprite.getHeight();
								if (!(right_ < xView || left > xRight || bottom < yView || screenY > yBottom)) 
								{
										sprite.draw(g, screenX - xView, screenY - yView);
								}
								return;
						case 3:
								// padsDrawn is static and a byte, so every drawn type-3 entity
								// advances one shared counter, and it wraps past 127.
								int imageId = Layout.getImageId(padsDrawn);
								sprite.setAttribute(0, 1, (byte)0, imageId);
								sprite.setAttribute(0, 1, (byte)1, -(Layout.getWidth(imageId)>>1));
								padsDrawn++;
						// Type 3 has no return above, so it falls into this bottom-anchored draw
						// after setting its attributes.
						case 4:
						case 6:
								w = sprite.getWidth() >> 1;
								left = originX - w;
								right_ = originX + w;
								final int top1 = originY - sprite.getHeight();
								if (!(right_ < xView || left > xRight || originY < yView || top1 > yBottom))
								{
										sprite.draw(g, originX - xView, originY - yView);
								}
								return;
						case 5:
								// Culling uses the frame size of sprites[2], whichever sprite is
								// current.
								int h = sprites[2].getFrameWidth() >> 1;
								left = originX - h;
								right_ = originX + h;
								top = originY - sprites[2].getFrameHeight();
								if (right_ >= xView && left <= xRight && originY >= yView && top <= yBottom) 
								{
										if (flipped)
										{
												//chieu cao dynamite
												final int dynamiteHeight = bound & 0xff;
												row = Layout.getHeight(34);
												w = Layout.getWidth(34);
												col = originX + h - xView;
												// The bar sits at the right edge of that box, with
												// its bottom on originY and height (low byte)/5 of
												// the image. Example: image height 40 and low byte 2
												// give 16 pixels, plus one because the byte isn't 5.
												top = (originY - (row * dynamiteHeight / 5)) - yView;
												if (dynamiteHeight != 5) top--;
												Layout.drawImage(g, col, top, w, originY - yView - top, 34, Graphics.TOP | Graphics.LEFT);
										}

										// High byte 4 draws sprites[1], which update animates in
										// that case, over sprite.
										if ((bound >> 8) == 4)
										{
												sprite.drawWithOverlay(g, originX - xView, originY - yView, sprites[1], null);
										}
										else
										{
												sprite.draw(g, originX - xView, originY - yView);
										}
								}

								return;
						case 9:
								if (flipped)
								{
										w = sprite.getWidth() >> 1;
										h = sprite.getHeight() >> 1;
										left = originX - w;
										right_ = originX + w;
										top = originY - h;
										bottom = originY + h;
										if (!(right_ < xView || left > xRight || bottom < yView || top > yBottom))
										{
												sprite.draw(g, originX - xView, originY - yView);
										}
								}
								return;
						case 23:
								// Image 93's height and width set the end-cap size. The body image
								// depends on rangeEnd against originX: 74 when equal, 55 when
								// less, 63 when greater.
								final int blockSize = Layout.getHeight(93);
								final int blockEndSize = Layout.getWidth(93);
								int dx = 0;
								int dy = 0;

								final int blockBeginSize;

								if (rangeEnd == originX) blockBeginSize = 74;
								else if (rangeEnd < originX) blockBeginSize = 55;
								else blockBeginSize = 63;

								w = Layout.getWidth(blockBeginSize);
								h = Layout.getHeight(blockBeginSize);

								// dx is the per-block x shift, one less than half the body width,
								// so blocks step diagonally toward rangeEnd. dy is one less than
								// half image 74's width and offsets the caps.
								if (rangeEnd < originX)
								{
										dx = -( (w>>1) - 1);
										dy = -( (Layout.getWidth(74) >> 1) - 1);
								}
								else if (rangeEnd > originX)
								{
										dx = (w>>1) - 1;
										dy = (Layout.getWidth(74) >> 1) - 1;
								}

								col = originX;
								row = originY;
								// Stacks body blocks downward from originY while row < bound, so
								// nothing is stacked when bound <= originY.
								while (true)
								{
										if (row >= bound) break;
										if (!(col + w < xView || col - w > xRight || row + h < yView || row > yBottom))
										{
												Layout.drawImage(g, col - xView, row - yView, w, h, blockBeginSize, Graphics.TOP | Graphics.HCENTER);
										}
										row += h;
										col += dx;
								}

								// The top cap stands on originY, shifted back by one step and by
								// dy; in a straight column both are 0 and it sits at originX.
								col = (originX - dx) + dy;
								row = originY;

								if (!(col + blockEndSize < xView || col - blockEndSize > xRight || row < yView || row - blockSize > yBottom))
								{
										Layout.drawImage(g, col - xView, row - yView, blockEndSize, blockSize, 93, Graphics.BOTTOM | Graphics.HCENTER);
								}

								// The bottom cap hangs below bound at rangeEnd, shifted the
								// opposite way from the top cap.
								col = (rangeEnd + dx) - dy;
								row = bound;

								if (!(col + blockEndSize < xView || col - blockEndSize > xRight || row + blockSize < yView || row > yBottom))
								{
										Layout.drawImage(g, col - xView, row - yView, blockEndSize, blockSize, 93, Graphics.TOP | Graphics.HCENTER);
								}
								break;
				}
		}
}
