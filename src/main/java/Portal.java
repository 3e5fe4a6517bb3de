/**
 * Hangs from a wall ceiling and moves to and fro under it between minX and maxX, one pixel per
 * tick, playing a turn animation at each end. y is kept one sprite height below the ceiling, so
 * the sprite (drawn with (x, y) as its bottom centre) sits under it. States: 0 move, 1 turn,
 * 5 dying.
 */
public final class Portal extends MapObject {
	short minX;
	short maxX;
	private byte direction;

	public Portal(short origX, short origY, short minX, short maxX) {
		super(origX, origY);
		this.minX = minX;
		this.maxX = maxX;
		this.frames = new Sprite[Tables.portalAnimations.length];

		for (int i = 0; i < this.frames.length; ++i) {
			this.frames[i] = new Sprite(Tables.portalAnimations[i]);
		}

		this.direction = 1;
		// -1 matches no animation, so the first playAnimation call always takes effect.
		this.animation = -1;
		this.setState((byte)0);
		this.y = (short)(origY + this.sprite.getHeight());
	}

	public final void update() {
		if (this.active) {
			if (this.state == 0) {
				int halfWidth = this.sprite.getWidth() >> 1;
				if (this.direction == -1 && this.x - halfWidth <= this.minX || this.direction == 1 && this.x + halfWidth >= this.maxX) {
					this.setState((byte)1);
				} else {
					this.x = (short)(this.x + this.direction);
				}
			}

			this.sprite.animate();
			if ((this.sprite.flags & 8) != 0) {
				if (this.state == 1) {
					this.direction = (byte)-this.direction;
					this.setState((byte)0);
				} else if (this.state == 5) {
					this.active = false;
				}
			}

			this.strikePlayer();
		}
	}


	public final void onStateExit(byte state) {}

	public final void onStateEnter(byte state) {
		switch (state) {
			case 0:
				this.playAnimation((byte)(this.direction == -1 ? 0 : 1));
				break;
			case 1:
				this.playAnimation((byte)(this.direction == -1 ? 2 : 3));
				break;
			case 5:
				this.playAnimation((byte)(this.frames.length - 1));
		}
	}
}
