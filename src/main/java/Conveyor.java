/**
 * Flies from its start through its waypoints in order and back to the start, in a loop, at a
 * steady SPEED pixels per tick. Each point is packed as x << 16 | y. States: 0 fly, 5 dying.
 */
public final class Conveyor extends MapObject {
	private static final int SPEED = 2;
	/** The start followed by the waypoints, packed like them. */
	private int[] path;
	private int target;
	private int fromX;
	private int fromY;
	private int toX;
	private int toY;
	private int step;
	private int stepCount;

	public Conveyor(short origX, short origY, int[] points) {
		super(origX, origY);
		this.path = new int[points.length + 1];
		this.path[0] = origX << 16 | origY & 0xffff;
		System.arraycopy(points, 0, this.path, 1, points.length);
		this.frames = new Sprite[Tables.cycleD.length];

		for (int i = 0; i < this.frames.length; ++i) {
			this.frames[i] = new Sprite(Tables.cycleD[i]);
		}

		// -1 matches no animation, so the first setAnimation call always takes effect.
		this.flags = -1;
		this.setAnimation((byte)1);
		this.nextLeg();
		this.setState((byte)0);
	}

	public final void update() {
		if (this.active) {
			if (this.state == 0) {
				// Positions are interpolated along the leg, so diagonals keep the same speed.
				if (this.step < this.stepCount) {
					++this.step;
					this.x = (short)(this.fromX + (this.toX - this.fromX) * this.step / this.stepCount);
					this.y = (short)(this.fromY + (this.toY - this.fromY) * this.step / this.stepCount);
				}

				if (this.step >= this.stepCount) {
					this.nextLeg();
				}
			}

			this.sprite.animate();
			if (this.state == 5 && (this.sprite.flags & 8) != 0) {
				this.active = false;
			}

			this.checkAttack();
		}
	}

	/** Starts the leg from the current position to the next point of the path, wrapping. */
	private void nextLeg() {
		this.target = (this.target + 1) % this.path.length;
		this.fromX = this.x;
		this.fromY = this.y;
		this.toX = (short)(this.path[this.target] >> 16);
		this.toY = (short)this.path[this.target];
		this.step = 0;
		this.stepCount = (length(this.toX - this.fromX, this.toY - this.fromY) + SPEED - 1) / SPEED;
		if (this.toX < this.fromX) {
			this.setAnimation((byte)0);
		} else if (this.toX > this.fromX) {
			this.setAnimation((byte)1);
		}
	}

	/** Integer square root of dx^2 + dy^2 (Newton's method). */
	private static int length(int dx, int dy) {
		int n = dx * dx + dy * dy;
		int r = n;
		int s;
		while (r > 0 && (s = (r + n / r) >> 1) < r) {
			r = s;
		}
		return r;
	}

	/**
     * Ids 0 and 1 fly left and right; the last one is the death.
     */
	private void setAnimation(byte id) {
		if (this.flags != id) {
			this.flags = id;
			this.sprite = this.frames[id];
			this.sprite.reset();
		}
	}

	public final void onStateExit(byte state) {}

	public final void onStateEnter(byte state) {
		if (state == 5) {
			this.setAnimation((byte)(this.frames.length - 1));
		}
	}

	private void checkAttack() {
		if (this.state != 5 && Campaign.playerAction == 0 && Campaign.respawnDelay == 0) {
			int halfWidth = this.sprite.getWidth() >> 1;
			int playerHalf = Campaign.playerSprite.getWidth() >> 1;
			if (MapObject.overlaps(this.x - halfWidth, this.y - this.sprite.getHeight(), this.x + halfWidth, this.y, Campaign.playerX - playerHalf, Campaign.playerY - Campaign.playerSprite.getHeight(), Campaign.playerX + playerHalf, Campaign.playerY)) {
				// Touched while powered it dies and scores; otherwise the player is hurt.
				if (Campaign.powered || Campaign.powerTimer > 0) {
					this.setState((byte)5);
					Campaign.scoreKill((byte)1);
				} else {
					Campaign.hurtPlayer(6);
				}
			}
		}
	}
}
