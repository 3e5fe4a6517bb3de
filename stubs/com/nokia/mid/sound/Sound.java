/*
 * Stand-in for the Nokia UI API's tone player, a phone device that is not rebuilt here: it keeps
 * the tone sequence, plays no audio and tells its listener when a play starts and stops.
 */
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;

	private byte[] data;
	private SoundListener listener;
	private boolean playing;

	public Sound( byte[] data, int type )
	{
		this.data = data;
	}

	public void setSoundListener( SoundListener listener )
	{
		this.listener = listener;
	}

	public void play( int loop )
	{
		playing = true;
		if ( listener != null ) listener.soundStateChanged( this, 0 );
	}

	public void stop()
	{
		if ( !playing ) return;
		playing = false;
		if ( listener != null ) listener.soundStateChanged( this, 1 );
	}

	public void release()
	{
		stop();
		data = null;
	}
}
