import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * Standard implementation of AppletStub.
 */
final class AppletStubImpl implements AppletStub {
	private Hashtable<String, String> params;

	private AppletContext appContext;

	private URL codeBase, documentBase;

	/*-----------------------------------------------------------------------*/
	/**
	 * Constructor.
	 * 
	 * @param appContext
	 *            The applet context.
	 * @param params
	 *            The paramters.
	 */
	AppletStubImpl(AppletContext appContext, Hashtable<String, String> params) {
		this.appContext = appContext;
		this.params = params;
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * Returns true; the applet is always active.
	 * 
	 * @return <code>true</code>.
	 */
	public final boolean isActive() {
		return true;
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * Returns a file <code>URL</code> for the current working directory,
	 * created on first use.
	 *
	 * @return the document base, or <code>null</code> if it could not be
	 *         built.
	 * @see java.applet.AppletStub#getDocumentBase()
	 */
	public final URL getDocumentBase() {
		if (documentBase == null) {
			try {
				final File file = new File("");
				// new File("") resolves to the current working directory, so both bases point
				// there; if the URL cannot be built, null is returned and the next call tries
				// again.
				documentBase = new URL("file", "", file.getAbsolutePath());
			} catch (MalformedURLException malformedurlexception) {
			}
		}
		return documentBase;
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * Returns a file <code>URL</code> for the current working directory,
	 * created on first use.
	 * 
	 * @return the code base, or <code>null</code> if it could not be built.
	 * @see java.applet.AppletStub#getCodeBase()
	 */
	public final URL getCodeBase() {
		if (codeBase == null) {
			try {
				final File file = new File("");
				codeBase = new URL("file", "", file.getAbsolutePath());
			} catch (MalformedURLException malformedurlexception) {
			}
		}
		return codeBase;
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * Returns the value of the named parameter. The name is upper-cased
	 * before the lookup.
	 *
	 * @param name
	 *            a parameter name.
	 * @return the value of the named parameter, or <code>null</code> if not
	 *         set.
	 * @see java.applet.AppletStub#getParameter(String)
	 */
	public final String getParameter(String name) {
		// Keys in params must be stored upper-case, since every lookup is upper-cased; a null name
		// throws NullPointerException.
		return params.get(name.toUpperCase());
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * Returns this applet's context. The applet context allows the applet to
	 * query information about its execution environment. This is a <i>DUMMY</i>
	 * primitive implementation.
	 * 
	 * @return the applet's context.
	 * @see java.applet.AppletContext
	 * @see java.applet.AudioClip
	 * @see java.applet.Applet#getAppletContext
	 * @see java.applet.AppletStub#getAppletContext
	 */
	public final AppletContext getAppletContext() {
		return appContext;
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * Called when the applet wants to be resized. Does nothing.
	 *
	 * @param width
	 *            the new requested width for the applet.
	 * @param height
	 *            the new requested height for the applet.
	 * @see java.applet.AppletStub#appletResize(int, int)
	 */
	public final void appletResize(int width, int height) {
	}
}
