/*
 * Drives the Settings and Tournament Time dialogs of one launched main window and checks that
 * pressing Ok changes the static search settings and the displayed game's per-side objects. The
 * static values captured at class load are put back after all tests, so later test classes see the
 * original timeout, clock, k-best, random factor and draw rule. Components are picked by their
 * position in a depth-first walk of each dialog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Options > Settings and Options > Tournament Time reach the game being played. */
public class SettingsDialogTest {

	private static GameUI ui;
	/**
	 * These are read when the class initialises, before any test changes them, and close restores
	 * them.
	 */
	private static final int timeout = Board3.timeoutMillis, kBest = SearchEngine.getKBest();
	private static final long clock = Board3.maxTimeMillis;
	private static final boolean random = Game.randomFactor, drawRule = LoaGame.isDrawRule();

	@AfterClass
	public static void close() {
		Board3.timeoutMillis = timeout;
		Board3.maxTimeMillis = clock;
		SearchEngine.setKBest(kBest);
		Game.randomFactor = random;
		LoaGame.setDrawRule(drawRule);
		SwingUtilities.getWindowAncestor(ui).dispose();
	}

	@BeforeClass
	public static void launch() throws Exception {
		ui = TestBoards.launch();
	}

	/**
	 * Collects every descendant of the given type into found, in container order, recursing into
	 * each child container (matches included), and returns that same list.
	 */
	private static <T extends Component> List<T> find(final Container c, final Class<T> type, final List<T> found) {
		for (final Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				find((Container) child, type, found);
		}
		return found;
	}

	/**
	 * Returns the first button in depth-first order whose text equals text exactly, and fails the
	 * test when none matches. OpeningBookTest also uses it to press buttons in the book viewer and
	 * its dialogs.
	 */
	static AbstractButton button(final Container c, final String text) {
		for (final AbstractButton b : find(c, AbstractButton.class, new ArrayList<>()))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no " + text);
	}

	@Test
	public void okAppliesEachSidesEvaluatorSearchAndOptions() throws Exception {
		final BoardDisplay d = ui.getDisplay();
		// Dialog set-up and Ok run on the event thread, and invokeAndWait makes the assertions
		// below see the applied settings.
		SwingUtilities.invokeAndWait(() -> {
			ui.playerOptions();
			final SettingsDialog s = SettingsDialog.getInstance();
			final List<SettingsDialog.EvaluatorPanel> sides = find(s, SettingsDialog.EvaluatorPanel.class, new ArrayList<>());
			// The first evaluator panel found is taken as black (side 1) and the second as white
			// (side -1), matching getSBE(1) and getSBE(-1) below.
			final SettingsDialog.EvaluatorPanel black = sides.get(0), white = sides.get(1);
			final List<JComboBox> blackBoxes = find(black, JComboBox.class, new ArrayList<>());
			blackBoxes.get(0).setSelectedItem("Material");
			blackBoxes.get(1).setSelectedItem(Game.Algorithm.AB.toString());
			button(black, "Null Move").setSelected(false);
			button(black, "LMR").setSelected(true);
			find(white, JComboBox.class, new ArrayList<>()).get(1).setSelectedItem(Game.Algorithm.PAMC.toString());
			button(white, "Greedy").setSelected(true);
			final List<JComboBox> all = find(s, JComboBox.class, new ArrayList<>());
			all.get(all.size() - 2).setSelectedItem("1"); // time (s)
			all.get(all.size() - 1).setSelectedIndex(1); // k-best 2
			button(s, "Random Factor").setSelected(true);
			button(s, "Win For Moving Player").setSelected(true);
			button(s, "Ok").doClick();
		});
		// Choosing AB is expected to give black a SearchEngine player, and choosing PAMC to give
		// white an MctsParallelPlayer.
		final Game black = d.getSBE(1), white = d.getSBE(-1);
		assertEquals(DumbPlayer.class, black.getEvaluator().getClass());
		assertEquals(Game.Algorithm.AB, black.algorithm);
		assertFalse(black.nullMove);
		assertTrue(black.lmr);
		assertEquals(Game.Algorithm.PAMC, white.algorithm);
		assertTrue(white.greedy);
		assertTrue(player(d.getBoard(), 1) instanceof SearchEngine);
		assertTrue(player(d.getBoard(), -1) instanceof MctsParallelPlayer);
		assertEquals(black, d.getBoard().getSideGame(1));
		// The time choice of "1" second reads back as 1000 milliseconds.
		assertEquals(1000, Board3.timeoutMillis);
		assertEquals(1, SearchEngine.getKBest());
		assertTrue(Game.randomFactor);
		assertFalse(LoaGame.isDrawRule());
	}

	/**
	 * Reads the board's private player field by reflection: side 1 reads player1 and any other
	 * side reads player2.
	 */
	private static Object player(final Board3 b, final int side) throws Exception {
		final Field f = Board3.class.getDeclaredField(side == 1 ? "player1" : "player2");
		f.setAccessible(true);
		return f.get(b);
	}

	@Test
	public void tournamentTimeSetsTheClock() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			ui.showTournamentTime();
			final TournamentTimeDialog t = TournamentTimeDialog.getInstance();
			final List<JTextField> fields = find(t, JTextField.class, new ArrayList<>());
			assertEquals(String.valueOf(Board3.maxTimeMillis / 60000), fields.get(0).getText());
			fields.get(0).setText("2");
			fields.get(1).setText("30");
			button(t, "Ok").doClick();
		});
		// 2 minutes and 30 seconds give 2 * 60000 + 30 * 1000 = 150000 milliseconds.
		assertEquals(150000, Board3.maxTimeMillis);
	}
}
