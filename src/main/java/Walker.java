/**
 * An enemy that paces between minX and maxX and reacts to the player on each update. update runs a
 * state machine (0 walking, 1 a 30-tick pause, 2 heading toward a nearby player, 3 moving away
 * while the player is powered, 5 dying) that only chooses a moveMode. step then turns that mode
 * into eased horizontal motion in fixed point and picks the animation. checkAttack resolves
 * contact, killing the walker when the player is powered or hurting the player otherwise.
 * onStateEnter sets each state's timer and direction, and distance keeps the travel that braking
 * still needs, so edge checks fire early enough.
 */
public final class Walker extends MapObject {
	/**
	 * Patrol bounds in pixels; canEnterState clamps its detection window to them.
	 */
	short minX;
	short maxX;
	/**
	 * Wanted motion read by step: 0 walks left, 1 walks right, 4 and 5 brake to a stop that ends
	 * on animation 4 or 5; within this class it is set only through moveLeft, moveRight,
	 * stopFacingLeft and stopFacingRight.
	 */
	public byte moveMode;
	/**
	 * Full speed in fixed point, ±3 units per tick once a walk starts, scaled by accelTable while
	 * the ramp runs.
	 */
	private long velocity;
	/**
	 * Per-tick change of posX; it keeps its last value after the ramp ends, so the walker either
	 * cruises at full velocity or stays still.
	 */
	private long speed = 0L;
	private long posX;
	/**
	 * Its value equals the travel that a full slow-down would still cover, and the edge checks
	 * pull minX and maxX inward by its integer part.
	 */
	private long distance;
	private long[] accelTable;
	private boolean moving;
	/**
	 * Ramp position from 0 to 4; direction +1 speeds up and -1 slows down.
	 */
	private byte stepIndex;
	private byte direction;
	/**
	 * Countdown for the pause in state 1.
	 */
	private int frameTimer;

	public Walker(short origX, short origY, short minX, short maxX) {
		super(origX, origY);
		this.posX = FixedMath.toFixed(origX);
		this.distance = 0L;
		this.minX = minX;
		this.maxX = maxX;
		this.accelTable = new long[4];

		// ease-out ramp: 2t - t^2 for t = i / 3
		int i;
		for (i = 0; i <= 3; ++i) {
			long ratio = FixedMath.div(FixedMath.toFixed(i), FixedMath.toFixed(3));
			long remainder = FixedMath.toFixed(1) - ratio;
			// The entries come out as 0, 5/9, 8/9 and 1 in fixed point for i = 0 to 3.
			this.accelTable[i] = FixedMath.div(FixedMath.mul(FixedMath.toFixed(2), FixedMath.mul(FixedMath.toFixed(3), FixedMath.mul(remainder, ratio))) + FixedMath.mul(FixedMath.toFixed(3), FixedMath.mul(ratio, ratio)), FixedMath.toFixed(3));
		}

		this.moving = false;
		this.stepIndex = 0;
		this.frames = new Sprite[Tables.walkerAnimations.length];

		for (i = 0; i < this.frames.length; ++i) {
			this.frames[i] = new Sprite(Tables.walkerAnimations[i]);
		}

		// Starting at -1 makes setAnimation(0) see a change and load frames[0].
		this.animation = -1;
		this.setAnimation((byte)0);
		// The walker starts in the paused state.
		this.setState((byte)1);
	}

	public final void update() {
		if (this.active) {
			int halfWidth;
			switch (this.state) {
				case 0:
					// Each state tests the away-from-player condition first, so a powered player
					// in range overrides every other state.
					if (this.canEnterState((byte)3) && (Campaign.powered || Campaign.powerTimer > 0)) {
						this.setState((byte)3);
					} else if (this.canEnterState((byte)2)) {
						this.setState((byte)2);
					} else {
						halfWidth = this.sprite.getWidth() >> 1;
						// Pauses to turn once the edge it faces, pulled in by the braking
						// distance, is reached; animation 0 faces left and checks minX, animation
						// 1 checks maxX.
						if (this.animation == 0 && this.x - halfWidth <= this.minX + FixedMath.toInt(this.distance) || this.animation == 1 && this.x + halfWidth >= this.maxX - FixedMath.toInt(this.distance)) {
							this.setState((byte)1);
						}
					}
					break;
				case 1:
					if (this.canEnterState((byte)3) && (Campaign.powered || Campaign.powerTimer > 0)) {
						this.setState((byte)3);
					} else if (this.canEnterState((byte)2)) {
						this.setState((byte)2);
					} else if (--this.frameTimer == 0) {
						this.setState((byte)0);
						if (this.animation == 4) {
							this.moveRight();
						} else if (this.animation == 5) {
							this.moveLeft();
						}
					}
					break;
				case 2:
					if (this.canEnterState((byte)3) && (Campaign.powered || Campaign.powerTimer > 0)) {
						this.setState((byte)3);
					} else if (this.canEnterState((byte)2)) {
						halfWidth = this.sprite.getWidth() >> 1;
						if (this.animation == 0 && this.x - halfWidth <= this.minX + FixedMath.toInt(this.distance) || this.animation == 1 && this.x + halfWidth >= this.maxX - FixedMath.toInt(this.distance)) {
							this.setState((byte)1);
						} else if (Campaign.playerX < this.x) {
							this.moveLeft();
						} else if (Campaign.playerX > this.x) {
							this.moveRight();
						}
					} else {
						this.setState((byte)0);
					}
					break;
				case 3:
					if (this.canEnterState((byte)3) && (Campaign.powered || Campaign.powerTimer > 0)) {
						halfWidth = this.sprite.getWidth() >> 1;
						// Moves away from the player, or brakes while facing the player once the
						// far edge is reached.
						if (Campaign.playerX < this.x) {
							if (this.x + halfWidth >= this.maxX - FixedMath.toInt(this.distance)) {
								this.stopFacingLeft();
							} else if (this.animation != 4) {
								this.moveRight();
							}
						} else if (Campaign.playerX > this.x) {
							if (this.x - halfWidth <= this.minX + FixedMath.toInt(this.distance)) {
								this.stopFacingRight();
							} else if (this.animation != 5) {
								this.moveLeft();
							}
						}
					} else if (this.canEnterState((byte)2)) {
						this.setState((byte)2);
					} else {
						this.setState((byte)0);
					}
			}

			this.step();
			this.checkAttack();
		}
	}

	/**
	 * Advances the speed ramp, moves posX, then reconciles moveMode with the current animation,
	 * braking before any turn, and finally advances the sprite.
	 */
	private void step() {
		// Speeding up reads entries 0 to 3 and then increments; slowing down decrements first
		// and reads 3 down to 0. So index 4 is never read, and reaching 0 or 4 ends the ramp.
		if (this.moving) {
			if (this.direction == -1) {
				this.stepIndex = (byte)(this.stepIndex + this.direction);
			}

			// With velocity -3, speeding up gives speeds 0, -5/3, -8/3, -3, and slowing down gives
			// -3, -8/3, -5/3, 0.
			this.speed = FixedMath.mul(this.velocity, this.accelTable[this.stepIndex]);
			// A full speed-up adds 3 × (0 + 5/9 + 8/9 + 1) = 22/3 to distance.
			this.distance += FixedMath.mul(FixedMath.toFixed(3), this.accelTable[this.stepIndex]) * this.direction;
			if (this.direction == 1) {
				this.stepIndex = (byte)(this.stepIndex + this.direction);
			}

			if (this.stepIndex == 0 || this.stepIndex == 4) {
				this.moving = false;
			}
		}

		// Applied every tick, so the speed persists after the ramp has finished.
		this.posX += this.speed;
		if (this.moveMode == 0) {
			if (this.animation == 0) {
				if (this.speed == 0L) {
					// From rest facing left: shift 5 units left and start the speed-up at velocity
					// -3.
					this.posX -= FixedMath.toFixed(5);
					this.velocity = -FixedMath.toFixed(3);
					this.speedUp();
				}
			} else if (this.animation != 1 && this.animation != 3 && this.animation != 5) {
				if (this.animation == 4) {
					this.setAnimation((byte)0);
				}
			} else if (!this.moving && this.speed == 0L) {
				this.posX -= FixedMath.toFixed(5);
				this.setAnimation((byte)2);
			} else {
				this.slowDown();
			}
		} else if (this.moveMode == 1) {
			if (this.animation == 1) {
				if (this.speed == 0L) {
					this.posX += FixedMath.toFixed(5);
					this.velocity = FixedMath.toFixed(3);
					this.speedUp();
				}
			} else if (this.animation != 0 && this.animation != 2 && this.animation != 4) {
				if (this.animation == 5) {
					this.setAnimation((byte)1);
				}
			} else if (!this.moving && this.speed == 0L) {
				this.posX += FixedMath.toFixed(5);
				this.setAnimation((byte)3);
			} else {
				this.slowDown();
			}
		} else if (this.moveMode == 4) {
			// Both branches brake first; a walker facing right turns to animation 0 and then
			// reaches animation 4 on a later tick.
			if (this.animation == 0) {
				if (!this.moving && this.speed == 0L) {
					this.setAnimation((byte)4);
				} else {
					this.slowDown();
				}
			} else if (this.animation == 1 || this.animation == 5) {
				if (!this.moving && this.speed == 0L) {
					this.setAnimation((byte)2);
				} else {
					this.slowDown();
				}
			}
		} else if (this.moveMode == 5) {
			if (this.animation == 1) {
				if (!this.moving && this.speed == 0L) {
					this.setAnimation((byte)5);
				} else {
					this.slowDown();
				}
			} else if (this.animation == 0 || this.animation == 4) {
				if (!this.moving && this.speed == 0L) {
					this.setAnimation((byte)3);
				} else {
					this.slowDown();
				}
			}
		}

		this.x = FixedMath.toInt(this.posX);
		this.sprite.animate();
		// Reacts to bit 8 of the sprite flags after animate has run; animations 4 and 5 then get
		// bit 4 set and applied to the sprite.
		if ((this.sprite.flags & 8) == 8) {
			if (this.animation == 2) {
				this.setAnimation((byte)0);
			} else if (this.animation == 3) {
				this.setAnimation((byte)1);
			} else if (this.animation == 6) {
				// Animation 6 is set on entering state 5; the walker is deactivated once that
				// animation sets the sprite's flags bit 8.
				this.active = false;
			} else if (this.animation == 4 || this.animation == 5) {
				this.sprite.flags |= 4;
				this.sprite.applyFlags();
			}
		}

	}

	private void speedUp() {
		this.direction = 1;
		// A ramp that is already running keeps its step and only flips direction, so speeding up
		// resumes from where slowing down left off.
		if (!this.moving) {
			this.stepIndex = 0;
			this.moving = true;
		}

	}

	private void slowDown() {
		this.direction = -1;
		// A fresh slow-down starts from index 4 so that the first step reads entry 3, which is
		// full speed.
		if (!this.moving) {
			this.stepIndex = 4;
			this.moving = true;
		}

	}

	/**
	 * Ids 2 and 3 redirect to 0 and 1, so animation never stays at 2 or 3 after this call.
	 */
	private void setAnimation(byte id) {
		if (this.animation != id) {
			this.animation = id;
			switch (this.animation) {
				case 0:
					this.sprite = this.frames[0];
					this.sprite.reset();
					break;
				case 1:
					this.sprite = this.frames[1];
					this.sprite.reset();
					break;
				case 2:
					this.setAnimation((byte)0);
					break;
				case 3:
					this.setAnimation((byte)1);
					break;
				case 4:
					this.sprite = this.frames[2];
					this.sprite.reset();
					break;
				case 5:
					this.sprite = this.frames[3];
					this.sprite.reset();
					break;
				case 6:
					this.sprite = this.frames[4];
					this.sprite.reset();
			}
		}

	}

	private void moveLeft() {
		// Only records the wanted mode; step carries out the motion.
		if (this.moveMode != 0) {
			this.moveMode = 0;
		}

	}

	private void moveRight() {
		if (this.moveMode != 1) {
			this.moveMode = 1;
		}

	}

	private void stopFacingLeft() {
		if (this.moveMode != 4) {
			this.moveMode = 4;
		}

	}

	private void stopFacingRight() {
		if (this.moveMode != 5) {
			this.moveMode = 5;
		}

	}

	public final void onStateExit(byte state) {}

	public final void onStateEnter(byte state) {
		int halfWidth;
		switch (state) {
			case 0:
				this.frameTimer = 0;
				halfWidth = this.sprite.getWidth() >> 1;
				// On leaving a stop, the walker picks the direction away from the edge it stands
				// at, so one that braked facing left near minX walks right.
				if (this.animation == 4 || this.moveMode == 4) {
					if (this.x - halfWidth <= this.minX + FixedMath.toInt(this.distance)) {
						this.moveRight();
					} else {
						this.moveLeft();
					}
				} else if (this.animation == 5 || this.moveMode == 5) {
					if (this.x + halfWidth >= this.maxX - FixedMath.toInt(this.distance)) {
						this.moveLeft();
					} else {
						this.moveRight();
					}
				}
				break;
			case 1:
				// Waits 30 updates and brakes while facing the way the walker already looks.
				this.frameTimer = 30;
				if (this.animation == 2 || this.animation == 0) {
					this.stopFacingLeft();
				} else if (this.animation == 3 || this.animation == 1) {
					this.stopFacingRight();
				}
				break;
			case 2:
				return;
			case 3:
				return;
			case 5:
				// Zeroing velocity makes any later ramp step give speed 0.
				this.velocity = 0L;
				this.setAnimation((byte)6);
		}

	}

	/**
	 * Tests whether the player is in range for state 2 (47 pixels each side) or state 3 (73), with
	 * the window clamped to the patrol bounds; any other state returns false. Both require the
	 * player to be idle, not respawning and not jumping.
	 */
	private boolean canEnterState(byte state) {
		int range;
		switch (state) {
			case 2:
				range = 47;
				break;
			case 3:
				range = 73;
				break;
			default:
				range = 0;
		}

		int leftX;
		if ((leftX = this.x - range) < this.minX) {
			leftX = this.minX;
		}

		int topY = this.y - this.sprite.getHeight();
		int rightX;
		if ((rightX = this.x + range) > this.maxX) {
			rightX = this.maxX;
		}

		short bottomY = this.y;
		int playerLeft = Campaign.playerX - (Campaign.playerSprite.getWidth() >> 1);
		int playerTop = Campaign.playerY - 1;
		int playerRight = Campaign.playerX + (Campaign.playerSprite.getWidth() >> 1);
		int playerY = Campaign.playerY;
		switch (state) {
			case 2:
				// Also needs the player to overlap the patrol span and the walker's y to lie
				// between the player's y and 2 below it.
				return Campaign.playerAction == 0 && Campaign.respawnDelay == 0 && Campaign.jumpPhase == 0 && this.minX < playerRight && playerLeft < this.maxX && playerLeft < rightX && playerRight > leftX && this.y >= playerY && this.y <= playerY + 2;
			case 3:
				// Overlaps the walker's sprite box with a one-pixel-tall strip at the player's
				// feet.
				return Campaign.playerAction == 0 && Campaign.respawnDelay == 0 && Campaign.jumpPhase == 0 && playerLeft < rightX && playerRight > leftX && playerTop < bottomY && playerY > topY;
			default:
				return false;
		}
	}

	private void checkAttack() {
		// Skipped while dying, so one contact scores only once.
		if (this.state != 5) {
			int leftX = this.x - (this.sprite.getWidth() >> 1);
			int rightX = this.x + (this.sprite.getWidth() >> 1);
			int playerLeft = Campaign.playerX - (Campaign.playerSprite.getWidth() >> 1);
			int playerRight = Campaign.playerX + (Campaign.playerSprite.getWidth() >> 1);
			int playerY = Campaign.playerY;
			boolean touching;
			if (touching = Campaign.playerAction == 0 && Campaign.respawnDelay == 0 && this.minX < playerRight && playerLeft < this.maxX) {
				// Uses the same level test as state 2 and also needs the player on the ground.
				touching = Campaign.onGround && Campaign.jumpPhase == 0 && playerLeft < rightX && playerRight > leftX && this.y >= playerY && this.y <= playerY + 2;
			}

			if (touching) {
				// A powered player kills the walker and scores; otherwise hurtPlayer is called
				// with 6 and the walker pauses.
				if (Campaign.powered || Campaign.powerTimer > 0) {
					this.setState((byte)5);
					Campaign.scoreKill((byte)1);
				} else {
					Campaign.hurtPlayer(6);
					this.setState((byte)1);
				}

			}
		}
	}
}
