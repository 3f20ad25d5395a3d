import java.awt.BorderLayout;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * Undecorated window that shows an image from the images folder while the main frame is built.
 */
final class SplashScreen extends JWindow {

	private static final long serialVersionUID = 2413582093568171520L;

	private final String imageName;

	SplashScreen(final String imageName) {
		this.imageName = imageName;
	}

	/**
	 * Shows the image centred on the screen and returns at once; dispose() closes it.
	 */
	void display() {
		// Nothing is added to the window until display is called, so each call adds another label
		// to the content pane.
		final Image image = GameMaster.loadImage(imageName);
		getContentPane().add(new JLabel(new ImageIcon(image)), BorderLayout.CENTER);
		// The window is sized to the image first, so that centring uses the image's size rather
		// than an empty window's.
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
