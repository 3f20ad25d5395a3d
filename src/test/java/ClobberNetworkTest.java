import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

/** Options > Server: a Clobber game through ClobberBoardDisplay's socket path against the stand-in in stubs/. */
public class ClobberNetworkTest {

	private Process server;
	private GameUI ui;
	/**
	 * Saved when the test is built and put back in stop, since the test lowers it.
	 */
	private final int timeout = Board3.timeoutMillis;

	@After
	public void stop() throws Exception {
		// The server goes first, so the display sees the socket close; its error dialogs are then
		// closed for up to about 1 s.
		if (server != null)
			server.destroy();
		// The display ends a network game by reading the next start line, which the closed socket
		// answers with an error dialog.
		for (int i = 0; i < 20; i++, Thread.sleep(50))
			for (final Window w : Window.getWindows())
				if (w instanceof JDialog)
					w.dispose();
		Board3.timeoutMillis = timeout;
		if (ui != null)
			SwingUtilities.getWindowAncestor(ui).dispose();
	}

	@Test(timeout = 150000)
	public void playsTwoGamesInARowAgainstTheServer() throws Exception {
		final int port;
		// Port 0 asks the system for a free port, and the socket is closed so the server process
		// can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Falls back to the working folder when basedir is unset.
		final File stub = new File(System.getProperty("basedir", System.getProperty("user.dir")),
				"stubs/ClobberServer.java");
		// Runs the source file directly with the same JDK as the test.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", stub.getPath(),
				String.valueOf(port)).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String line;
		// Waiting for "listening" means the port is bound before the display is switched to the
		// server.
		while ((line = out.readLine()) != null && !line.contains("listening"))
			;
		// A null line means the process ended before it began listening.
		assertTrue(line != null);
		final List<String> log = new CopyOnWriteArrayList<>();
		// The rest of the output is drained on its own thread, so the pipe never fills; the list
		// is read from the test thread at the same time.
		new Thread(() -> out.lines().forEach(log::add)).start();

		ui = TestBoards.launch();
		// A short search per move lets both games finish inside the test's time limit.
		Board3.timeoutMillis = 100;
		((Element) ui.getIniFile().getElementsByTagName("Server").item(0)).setAttribute("port", "" + port);
		// Menu work runs on the event dispatch thread.
		SwingUtilities.invokeAndWait(() -> {
			ui.game("Clobber");
			final JMenu options = ui.getJMenuBar().getMenu(2);
			for (int i = 0; i < options.getItemCount(); i++)
				if (options.getItem(i) instanceof JCheckBoxMenuItem && "Server".equals(options.getItem(i).getText()))
					options.getItem(i).doClick();
		});

		// The stand-in logs "end: " where the side to move has no move. A second one means the display
		// played its first game to that end, started the next from the stand-in's start line and played it out.
		final long until = System.currentTimeMillis() + 100000;
		while (System.currentTimeMillis() < until && log.stream().filter(l -> l.startsWith("end: ")).count() < 2)
			Thread.sleep(5);
		assertTrue(log.toString(), log.stream().filter(l -> l.startsWith("end: ")).count() >= 2);
		long sent = log.stream().filter(l -> l.startsWith("client: ")).count();
		assertTrue(log.toString(), sent >= 1);
		assertEquals(log.toString(), 0, log.stream().filter(l -> l.endsWith("error")).count());
		assertTrue(log.toString(), log.stream().anyMatch(l -> l.startsWith("stand-in: ")));
	}
}
