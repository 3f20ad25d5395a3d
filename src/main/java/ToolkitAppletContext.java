import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Applet context that uses Toolkit for getImage() requests.
 */
final class ToolkitAppletContext implements AppletContext {
	private Toolkit toolkit;

	/*-----------------------------------------------------------------------*/
	/**
	 * Constructor.
	 * 
	 * @param toolkit
	 *            The toolkit.
	 */
	ToolkitAppletContext(Toolkit toolkit) {
		this.toolkit = toolkit;
	}

	/*-----------------------------------------------------------------------*/

	/**
	 * Returns an <code>Image</code> object for the given URL, loaded through
	 * the toolkit.
	 *
	 * @param url
	 *            an absolute URL giving the location of the image
	 * @return the image at the specified URL
	 */
	public final Image getImage(URL url) {
		return toolkit.getImage(url);
	}

	/**
	 * Returns a silent <code>AudioClip</code>.
	 *
	 * @param url
	 *            an absolute URL giving the location of the clip.
	 * @return a clip that plays nothing.
	 */
	public final AudioClip getAudioClip(URL url) {
		// A new silent clip each call; the URL is never loaded.
		return new NullAudioClip();
	}

	/**
	 * Returns an applet with the given name, if it exists.
	 * 
	 * @param name
	 * 
	 * @return <code>null</code>.
	 */

	public final Applet getApplet(String name) {
		// Callers get null rather than an empty result and must check for it.
		return null;
	}

	/**
	 * Returns an Enumeration of all the applets currently present in this
	 * context.
	 *
	 * @return <code>null</code>.
	 */
	public final Enumeration getApplets() {
		// Returns null, not an empty Enumeration, so callers must check before iterating.
		return null;
	}

	/**
	 * Does nothing.
	 * 
	 * @param url
	 */
	public final void showDocument(URL url) {
	}

	/**
	 * Does nothing.
	 * 
	 * @param url
	 * @param target
	 */
	public final void showDocument(URL url, String target) {
	}

	/**
	 * Does nothing.
	 *
	 * @param status
	 *            a string representing the status of the applet
	 */
	public final void showStatus(String status) {
	}

	/**
	 * Does nothing.
	 * 
	 * @param key
	 * 
	 * @return null.
	 */
	public final InputStream getStream(String key) {
		return null;
	}

	/**
	 * Returns no stream keys.
	 * 
	 * @return <code>null</code>.
	 */
	public final Iterator getStreamKeys() {
		// Returns null, not an empty Iterator.
		return null;
	}

	/**
	 * Does nothing.
	 * 
	 * @param key
	 * @param stream
	 */
	public final void setStream(String key, InputStream stream) {
	}
}
