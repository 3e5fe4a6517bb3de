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
		this.frames = new Sprite[Tables.conveyorAnimations.length];

		for (int i = 0; i < this.frames.length; ++i) {
			this.frames[i] = new Sprite(Tables.conveyorAnimations[i]);
		}

		// -1 matches no animation, so the first playAnimation call always takes effect.
		this.animation = -1;
		this.playAnimation((byte)1);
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

			this.strikePlayer();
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
			this.playAnimation((byte)0);
		} else if (this.toX > this.fromX) {
			this.playAnimation((byte)1);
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


	public final void onStateExit(byte state) {}

	public final void onStateEnter(byte state) {
		if (state == 5) {
			this.playAnimation((byte)(this.frames.length - 1));
		}
	}
}
