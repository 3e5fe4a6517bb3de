/*
 * Stand-in for the Nokia UI API's sound listener, which no package registry serves.
 */
package com.nokia.mid.sound;

public interface SoundListener
{
	/** event is 0 when the sound starts playing and 1 when it stops. */
	void soundStateChanged( Sound sound, int event );
}
