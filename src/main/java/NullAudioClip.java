import java.applet.AudioClip;

/**
 * <code>AudioClip</code> that does no sound.
 */
final class NullAudioClip implements AudioClip {

	public NullAudioClip() {
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * Does nothing.
	 */
	public final void loop() {
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * Does nothing.
	 */
	public final void play() {
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * Does nothing.
	 */
	public final void stop() {
	}
}
