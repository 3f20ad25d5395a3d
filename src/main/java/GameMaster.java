import java.applet.Applet;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Toolkit;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Master class for the Games project; shows a splash screen and the main GUI.
 */
public class GameMaster extends JFrame {

	private static final long serialVersionUID = 8146795183635111979L;

  /**
   * Launch applet from class name and launch frame
   */
	private static void launchApplet(final String className, final String title) {
	  Applet applet;
		try {
			// If the class is missing or cannot be instantiated, the method returns silently and
			// no frame is shown.
			applet = (Applet)Class.forName(className).newInstance();
		} catch (ClassNotFoundException E) { return; }
		  catch (InstantiationException E1) { return; }
			catch (IllegalAccessException E1) { return; }

		  launch( applet, title, new Hashtable<String,String>(), 200,200 );
	}


	/**
	 Invokes new main frame to run the selected application.
	 @param applet
	 @param title
	 @param params
	 @param width
	 @param height
	 */
	private static void launch(final Applet applet, final String title,
			final Hashtable<String,String> params, final int width, final int height) {
		 try {
			// The system look and feel is set before any component is created; a failure is only
			// logged and the default look is used.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e) {
			Log.error("Error setting NimbusLookAndFeel LAF: " + e);
		} catch (InstantiationException e) {
      Log.error( "Error setting NimbusLookAndFeel LAF: "+e );
		} catch (IllegalAccessException e) {
      Log.error( "Error setting NimbusLookAndFeel LAF: "+e );
		} catch (UnsupportedLookAndFeelException e) {
      Log.error( "Error setting NimbusLookAndFeel LAF: "+e );
		}
		 final ToolkitAppletContext newAppletContext = new ToolkitAppletContext(applet.getToolkit());
		 final AppletStubImpl newAppletStub = new AppletStubImpl(newAppletContext, params);
		// The stub must be attached before init so the applet can read its parameters.
		applet.setStub(newAppletStub);

		GameMaster frame = new GameMaster(
	                title);
		 frame.add(applet, "Center");
		 final Image icon = loadImage("loa.gif");
		 frame.setIconImage(icon);
	      frame.pack();
	      // pack is followed by setSize, so the fixed size overrides the packed size.
	      frame.setSize(width, height);
	      applet.setSize(width, height);
	      applet.init();
	      applet.start();

	      // With a null argument the frame is centred on the screen.
	      frame.setLocationRelativeTo(null);

	      frame.setVisible(true);
	}

  private GameMaster(final String name) {
    super(name);
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE );
  }


  /**
   * Return image based on location
   * @param name
   * @return image
   *
   */
  public static Image loadImage(final String name) {
		// getResource returns null for a missing image, and the frame is then shown without an
		// icon.
		return Toolkit.getDefaultToolkit().getImage(GameMaster.class.getResource("images/"+name));
	}

	/**
	 * Starts MAIN program (stand-alone, not applet)
	 * @param args (unused)
	 */
	public static void main(final String[] args) {
		final Hashtable<String,String> params = new Hashtable<String,String>();
		params.put("MYTEXT", "This applet is run as an application");
		final SplashScreen fSplashScreen = new SplashScreen("splash.gif");
	  fSplashScreen.display();
	  launch( new GameUI(), "GameMaster 2.02", params, 715, 535 );
    // close the splash screen on the event thread
    EventQueue.invokeLater(new SplashCloser(fSplashScreen));
	}

  static final class SplashCloser implements Runnable {
    private final SplashScreen splash;

    public SplashCloser(final SplashScreen splash) {
      this.splash = splash;
    }

    @Override
	public final void run() {
      splash.dispose();
    }
  }
}
