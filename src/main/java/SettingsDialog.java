/*
 * Builds a single Swing settings window that edits global search settings, each side's evaluator
 * and search options, and an optional game-specific panel. getInstance creates the frame once, and
 * setGame must run before it is used: it rebuilds every tab from the current values held by the
 * board display, Board3, Game and SearchEngine. Ok parses the numeric fields, writes all values
 * back and asks each EvaluatorPanel to apply its side, while Cancel or closing the window only
 * disposes it. Each EvaluatorPanel swaps its lower options panel when the search algorithm
 * changes, treating names containing "αβ" as alpha-beta and names containing "MC" as Monte-Carlo.
 * Choosing DP also opens PlyRatioDialog when settings are applied.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Settings dialog.
 */
public final class SettingsDialog extends JFrame implements ActionListener,
		ItemListener {
	private static final long serialVersionUID = 8140435183635111979L;

	/**
	 * Table-size choices 1, 2, 4 … 256, shared by every alpha-beta panel; the choice at position i
	 * stands for 2^i MB and becomes tableSize 15 + i in applyToGame.
	 */
	private static final Integer[] powersOfTwo = new Integer[9];

	static {
		for (int i = 0; i < 9; i++)
			powersOfTwo[i] = 1 << i;
	}

	/**
	 * Set by setGame; actionPerformed and EvaluatorPanel.applyToGame reach the display through it,
	 * so setGame must run before any button is pressed.
	 */
	private GameUI gameUI;

	final private JButton okButton, cancelButton;

	private JTextField gamesField;
	private JComboBox<String> timeBox;
	private JComboBox<String> kBestBox;

	private EvaluatorPanel blackPanel, whitePanel;

	private JCheckBox randomFactorBox;
	private JCheckBox tournamentBox, openingBookBox;

	/**
	 * Assigned by each EvaluatorPanel constructor. Because the dialog owns the one field, the
	 * white panel, built second, leaves its list here, and both panels' applyToGame index into it.
	 * Column 0 of a row is the label shown, column 1 a class name.
	 */
	private String[][] evalNames;

	/**
	 * Stays null when no game-specific panel class could be built; Ok calls apply only when it is
	 * set.
	 */
	private JPanel gamePanel = null;

	private static SettingsDialog instance;

	final private JTabbedPane tabs = new JTabbedPane();

	/**
	 * Lazy creation under the class lock, so concurrent first calls still build only one frame.
	 * The constructor makes only the tab holder and buttons; the tab contents come from setGame.
	 */
	public static synchronized SettingsDialog getInstance() {
		if (instance == null)
			instance = new SettingsDialog();
		return instance;
	}

	private SettingsDialog() {
		/* main panel */
		setTitle("Settings");

		// The frame's grid places the tab pane on its own full-width row, with Ok and Cancel on
		// the row below.
		final GridBagLayout gridbag = new GridBagLayout();
		final GridBagConstraints gc = new GridBagConstraints();
		gc.insets = new Insets(1, 1, 1, 1);
		gc.weightx = 1.0;

		setLayout(gridbag);

		/* tabbed pane */
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(tabs, gc);
		add(tabs);

		/* buttons */
		okButton = new JButton("Ok");
		// VK_UNDEFINED leaves the button without a keyboard mnemonic.
		okButton.setMnemonic(KeyEvent.VK_UNDEFINED);
		gc.fill = GridBagConstraints.NONE;
		// RELATIVE makes Ok the next-to-last cell, so Cancel, with REMAINDER, closes the same row.
		gc.gridwidth = GridBagConstraints.RELATIVE;
		gridbag.setConstraints(okButton, gc);
		add(okButton);
		okButton.addActionListener(this);

		cancelButton = new JButton("Cancel");
		cancelButton.setMnemonic(KeyEvent.VK_UNDEFINED);
		gc.fill = GridBagConstraints.NONE;
		gc.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(cancelButton, gc);
		add(cancelButton);
		cancelButton.addActionListener(this);
		// make ok and cancel buttons have equal size
		okButton.setPreferredSize(cancelButton.getPreferredSize());

		// DISPOSE_ON_CLOSE is the same as pressing Cancel, which also only disposes.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		setIconImage(null);
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * Prepare dialog for display.
	 * 
	 * @param frame
	 *            The GameUI.
	 */
	public final void setGame(GameUI frame) {
		// Every control is rebuilt from the stored values on each call, so reopening the dialog
		// shows what was last applied rather than earlier unsaved edits.
		gameUI = frame;
		BoardDisplay myboardDisplay = frame.getDisplay();

		/* ai panel */
		final JPanel aiPanel = new JPanel();

		JPanel otherspanel;
		JPanel timerpanel;
		JLabel lab;
		GridBagLayout main, gb;
		GridBagConstraints gc, gc1;

		main = new GridBagLayout();
		aiPanel.setLayout(main);
		gc = new GridBagConstraints();
		gc.insets = new Insets(1, 1, 1, 1);
		// Black is side 1 and white side -1 in the getSBE calls below; applyToGame maps the panel
		// names back to the same codes.
		gc.weightx = 1.0;

		/* evaluation black */
		blackPanel = new EvaluatorPanel("Black", myboardDisplay.getSBE(1));
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridwidth = 1;
		main.setConstraints(blackPanel, gc);
		aiPanel.add(blackPanel);

		/* evaluation white */
		whitePanel = new EvaluatorPanel("White", myboardDisplay.getSBE(-1));
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridwidth = GridBagConstraints.REMAINDER;
		main.setConstraints(whitePanel, gc);
		aiPanel.add(whitePanel);

		/* timer panel */
		timerpanel = new JPanel();
		gb = new GridBagLayout();
		gc1 = new GridBagConstraints();

		timerpanel.setLayout(gb);
		gc1.insets = new Insets(1, 1, 1, 1);

		/* time field */
		lab = new JLabel("Time (s): ");
		gc1.gridwidth = 1;
		gc1.fill = GridBagConstraints.HORIZONTAL;
		gb.setConstraints(lab, gc1);
		timerpanel.add(lab);

		// The first entry is the current timeout in whole seconds; integer division turns 7500 ms
		// into "7". The box is editable, so any text may be typed, and Ok parses it as a double.
		final String[] timeValues = {
				Integer.toString(Board3.timeoutMillis / 1000), "10", "20",
				"30", "60", "120" };
		timeBox = new JComboBox<String>(timeValues);
		timeBox.setEditable(true);
		gc1.fill = GridBagConstraints.NONE;
		gc1.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(timeBox, gc1);
		timerpanel.add(timeBox);

		/* tourney games */
		final JLabel tourlabel = new JLabel("Games:");
		gc1.gridwidth = 1;
		gc1.fill = GridBagConstraints.HORIZONTAL;
		gb.setConstraints(tourlabel, gc1);
		timerpanel.add(tourlabel);

		gamesField = new JTextField(Integer
				.toString(myboardDisplay.numberOfGames), 4);
		gamesField.setEditable(true);
		gc1.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(gamesField, gc1);
		timerpanel.add(gamesField);

		/* kbest */
		final JLabel modeLabel = new JLabel("<html><em>k</em>-best-mode</html>");
		gc1.gridwidth = 1;
		gc1.fill = GridBagConstraints.NONE;
		gb.setConstraints(modeLabel, gc1);
		timerpanel.add(modeLabel);

		final String[] hulp = { "1", "2", "3" };
		kBestBox = new JComboBox<String>(hulp);
		gc1.gridwidth = GridBagConstraints.REMAINDER;
		gc1.fill = GridBagConstraints.HORIZONTAL;
		gb.setConstraints(kBestBox, gc1);
		// The stored k-best value is used directly as the list index, so 0 shows "1", and Ok
		// writes back the selected index, not the label.
		kBestBox.setSelectedIndex(SearchEngine.getKBest());
		timerpanel.add(kBestBox);

		/* place timer panel */
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridwidth = 1;
		main.setConstraints(timerpanel, gc);
		aiPanel.add(timerpanel);

		otherspanel = new JPanel();
		otherspanel.setLayout(gb);

		/* tournamentPlay */
		tournamentBox = new JCheckBox("Tournament Play", Board3.tournamentMode);
		gc1.fill = GridBagConstraints.HORIZONTAL;
		gc1.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(tournamentBox, gc1);
		otherspanel.add(tournamentBox);
		// Only the tournament box gets a listener, because it alone changes the state of another
		// control.
		tournamentBox.addItemListener(this);

		/* randomfactor */
		randomFactorBox = new JCheckBox("Random Factor", Game.randomFactor);
		gc1.gridwidth = GridBagConstraints.REMAINDER;
		gc1.fill = GridBagConstraints.HORIZONTAL;
		gb.setConstraints(randomFactorBox, gc1);
		otherspanel.add(randomFactorBox);

		/* openingBook */
		openingBookBox = new JCheckBox("Opening Book", Game.bookEnabled);
		gc1.gridwidth = GridBagConstraints.REMAINDER;
		gc1.fill = GridBagConstraints.HORIZONTAL;
		gb.setConstraints(openingBookBox, gc1);
		otherspanel.add(openingBookBox);

		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridwidth = GridBagConstraints.REMAINDER;
		main.setConstraints(otherspanel, gc);
		aiPanel.add(otherspanel);

		/* tabbed pane */
		if (tabs.getTabRunCount() > 0)
			tabs.removeAll();

		// After any earlier tabs are cleared, the AI tab goes first and the optional game tab
		// after it, so repeated setGame calls do not stack duplicates.
		tabs.addTab("AI", aiPanel);

		/* game panel */
		final String name = myboardDisplay.getGameName();
		try {
			// Looks for a class named after the game plus "Panel"; if it is missing or cannot be
			// built the game tab is left out and gamePanel stays null, which the Ok handler
			// checks.
			gamePanel = (JPanel) Class.forName(name + "Panel").newInstance();

			// The class must also implement ApplyListener, because the Ok handler casts the panel
			// to that type.
			tabs.addTab(name, gamePanel);
		} catch (final ClassNotFoundException classnotfoundexception) {
			gamePanel = null;
		} catch (final InstantiationException instantiationexception) {
			gamePanel = null;
		} catch (final IllegalAccessException illegalaccessexception) {
			gamePanel = null;
		}

		// Runs after both the time box and the tournament box exist, so the time box starts in the
		// right enabled state.
		updateTimeEnabled();
		// The width is the tab pane's preferred width plus 10; the height adds 45 to the preferred
		// heights of the tab pane and the button row.
		setSize((int) tabs.getPreferredSize().getWidth() + 10, 45
				+ ((int) (tabs.getPreferredSize().getHeight() + cancelButton
						.getPreferredSize().getHeight())));
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * Handle check boxes.
	 */
	@Override
	public final void itemStateChanged(ItemEvent e) {
		if (e.getSource() == tournamentBox) {
			updateTimeEnabled();
			return;
		}
	}

	/**
	 * Update time box enabled state.
	 */
	private void updateTimeEnabled() {
		// In tournament mode the time box is greyed out, but Ok still parses and stores its value.
		timeBox.setEnabled(!tournamentBox.isSelected());
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * Handle buttons.
	 * 
	 * @param actionevent
	 *            The actionEvent.
	 */
	@Override
	public final void actionPerformed(ActionEvent actionevent) {
		// Read before the source is checked, so even Cancel needs gameUI to have been set by
		// setGame.
		final BoardDisplay myboardDisplay = gameUI.getDisplay();

		if (actionevent.getSource() == okButton) {
			final double time;
			final int games;
			// Both numbers are parsed before any setting is stored, so bad input leaves
			// everything unchanged.
			try {
				games = Integer.parseInt(gamesField
						.getText().trim());
				// "2.5" gives 2500.0 and is stored as 2500 ms; text that is not a number throws
				// NumberFormatException, handled below.
				time = 1000.0 * new Double(timeBox.getSelectedItem().toString().trim())
						.doubleValue();
				Board3.timeoutMillis = (int) time;
				myboardDisplay.numberOfGames = games;
			} catch (final NumberFormatException numberformatexception) {
				JOptionPane.showMessageDialog(this, "Not a number", "Error",
						JOptionPane.ERROR_MESSAGE);
				// Returning before dispose keeps the window open, so the user can correct the
				// field.
				return;
			}
			// The check boxes need no parsing and are stored directly.
			Board3.tournamentMode = tournamentBox.isSelected();
			Game.randomFactor = randomFactorBox.isSelected();
			
			if( null != gamePanel )
				((ApplyListener) gamePanel).apply();
			
			Game.bookEnabled = openingBookBox.isSelected();

			// Each side's panel writes its options into its own Game and installs a new evaluator;
			// for DP a ply and ratio dialog opens per side.
			blackPanel.applyToGame();
			whitePanel.applyToGame();
			// Stores the index 0..2, matching the index-based read in setGame.
			SearchEngine.setKBest(kBestBox.getSelectedIndex());
		}
		// Reached on Cancel and after a successful Ok.
		dispose();
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * Dialog for prompted settings.
	 */
	static final class PlyRatioDialog extends JFrame implements ActionListener {
		private static final long serialVersionUID = -8022329927004691206L;

		final private JTextField ratioField, plyField;

		final private JButton okButton, cancelButton;

		/**
		 * Shows TimedSearchPlayer's current ply border and time ratio in a two-by-two grid of
		 * labels and fields, with Ok and Cancel on the row below.
		 */
		public PlyRatioDialog() {
			final GridBagLayout gb = new GridBagLayout();
			final GridBagConstraints gc = new GridBagConstraints();

			setLayout(gb);

			/* top panel */
			JPanel Top = new JPanel(new GridLayout(2, 2, 1, 1));

			Top.add(new JLabel("Ply"));
			plyField = new JTextField(String.valueOf(TimedSearchPlayer
					.getPlyBorder()));
			Top.add(plyField);
			Top.add(new JLabel("Ratio PN/\u03b1\u03b2"));
			ratioField = new JTextField(String.valueOf(TimedSearchPlayer
					.getTimeRatio()));
			Top.add(ratioField);
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.gridwidth = GridBagConstraints.REMAINDER;
			gb.setConstraints(Top, gc);
			add(Top);

			okButton = new JButton("Ok");
			gc.gridwidth = GridBagConstraints.RELATIVE;
			gb.setConstraints(okButton, gc);
			add(okButton);
			okButton.addActionListener(this);

			cancelButton = new JButton("Cancel");
			gc.gridwidth = GridBagConstraints.REMAINDER;
			gb.setConstraints(cancelButton, gc);
			add(cancelButton);
			cancelButton.addActionListener(this);

			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			setSize(150, 100);
		}

		/*-------------------------------------------------------------------*/
		/**
		 * Action listener.
		 *
		 * @param e
		 *            The listened-for action event.
		 */
		@Override
		public final void actionPerformed(ActionEvent e) {
			if (e.getSource() == okButton) {
				try {
					// The ply is stored before the ratio is parsed, so a bad ratio leaves the new
					// ply in effect while the error shows and the window stays open.
					TimedSearchPlayer.setPlyBorder(Integer
							.parseInt(plyField.getText().trim()));
					TimedSearchPlayer.setTimeRatio(Double.valueOf(
							ratioField.getText().trim()).doubleValue());
				} catch (final NumberFormatException numberformatexception) {
					JOptionPane.showMessageDialog(this, "Not a number",
							"Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			// Cancel, closing, or a successful Ok all end here.
			dispose();
		}
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * Panel with evaluation settings.
	 */
	final class EvaluatorPanel extends JPanel implements ItemListener {
		private static final long serialVersionUID = -6907284285066078105L;
		/**
		 * The Game this panel edits; the controls start from its fields and applyToGame writes
		 * them back.
		 */
		private final Game game;
		private final String sideName;
		private final JComboBox<String> evalBox, searchBox;
		private JComboBox<Integer> tableSizeBox, threadsBox;
		/**
		 * These controls are created by createAlphaBetaPanel or createMonteCarloPanel, so they
		 * stay null until the matching options panel is built, and each rebuild replaces them with
		 * fresh ones.
		 */
		private JCheckBox mcCutBox, transpositionBox, rpsBox, rhhBox,
				lmrBox, qSearchBox, nullMoveBox, mcAllBox, futilityBox, egdbBox,
				cutOffBox, greedyBox, alphaBetaPlayoutBox;
		/**
		 * The options panel currently in the SOUTH slot, or null when the starting algorithm is
		 * neither alpha-beta nor Monte-Carlo.
		 */
		private JPanel searchOptionsPanel = null;
		private SettingsDialog settings;

		public EvaluatorPanel(String name, Game game) {
			super();
			// The enclosing dialog, kept so the panel can re-pack it and reach gameUI.
			settings = SettingsDialog.this;
			this.game = game;
			setLayout(new BorderLayout());
			sideName = name;
			setBorder(new TitledBorder(new EtchedBorder(), sideName));
			final GridBagLayout gb = new GridBagLayout();
			final GridBagConstraints gc;
			(gc = new GridBagConstraints()).insets = new Insets(2, 2, 2, 2);
			gc.anchor = GridBagConstraints.WEST;
			final JPanel eval = new JPanel(gb);
			int index = 0;
			// The current evaluator's full class name is matched against column 1; index stays 0
			// when no row matches.
			final String evalName = this.game.getEvaluator().getClass()
					.getName();
			evalNames = this.game.getEvaluatorNames();
			final String[] hulp = new String[evalNames.length];
			for (int i = 0; i < hulp.length; ++i) {
				hulp[i] = evalNames[i][0];
				if (evalName.equals(evalNames[i][1]))
					index = i;
			}
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.gridwidth = GridBagConstraints.RELATIVE;
			JLabel lab = new JLabel("Evaluation");
			gb.setConstraints(lab, gc);
			eval.add(lab);

			evalBox = new JComboBox<String>(hulp);
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.gridwidth = GridBagConstraints.REMAINDER;
			gb.setConstraints(evalBox, gc);
			eval.add(evalBox);
			evalBox.setSelectedIndex(index);
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.gridwidth = GridBagConstraints.RELATIVE;
			lab = new JLabel("Search");
			gb.setConstraints(lab, gc);
			eval.add(lab);
			searchBox = new JComboBox<String>();
			// Each name is inserted at its ordinal, so list index equals ordinal, which
			// applyToGame relies on with values()[index].
			for (final Game.Algorithm e : Game.Algorithm.values())
				searchBox.insertItemAt(e.toString(), e.ordinal());
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.gridwidth = GridBagConstraints.REMAINDER;
			gb.setConstraints(searchBox, gc);
			eval.add(searchBox);
			searchBox.setSelectedIndex(this.game.algorithm.ordinal());
			// Added after the initial selection, so setting that selection does not trigger a
			// rebuild.
			searchBox.addItemListener(this);
			add(eval, BorderLayout.NORTH);
			// "αβ" is checked first, so a name containing both markers gets the alpha-beta panel;
			// other algorithms get no options panel.
			if (this.game.algorithm.toString().indexOf("\u03b1\u03b2") >= 0) {
				searchOptionsPanel = createAlphaBetaPanel();
				add(searchOptionsPanel, BorderLayout.SOUTH);

				// Must follow createAlphaBetaPanel, which creates the two boxes this reads.
				updateTableSizeEnabled();
				// Goes through the overridden setEnabled, which also sets every text field and
				// check box below this panel.
				setEnabled(((String) searchBox.getSelectedItem())
						.indexOf("\u03b1\u03b2") >= 0);
			} else if (this.game.algorithm.toString().indexOf("MC") >= 0) {
				searchOptionsPanel = createMonteCarloPanel();
				add(searchOptionsPanel, BorderLayout.SOUTH);
			}
		}

		/*-------------------------------------------------------------------*/
		/**
		 * Create the options panel for alpha-beta search.
		 * 
		 * @return The panel.
		 */
		private JPanel createAlphaBetaPanel() {
			final JPanel main = new JPanel(new BorderLayout());
			JPanel search;

			/* search options */
			search = new JPanel(new GridLayout(4, 2, 0, 0));

			/* qSearch */
			qSearchBox = new JCheckBox("Q-Search", game.useQuiescence);
			search.add(qSearchBox);

			/* nullMove */
			nullMoveBox = new JCheckBox("Null Move", game.nullMove);
			search.add(nullMoveBox);

			/* LMR */
			lmrBox = new JCheckBox("LMR", game.lmr);
			lmrBox.setToolTipText("Late Move Reductions");
			search.add(lmrBox);

			/* RPS */
			rpsBox = new JCheckBox("RPS", game.rps);
			rpsBox.setToolTipText("Realization Probability Search");
			search.add(rpsBox);

			/* futility */
			futilityBox = new JCheckBox("Futility", game.futility);
			search.add(futilityBox);

			/* RHH */
			rhhBox = new JCheckBox("RHH", game.rhh);
			rhhBox.setToolTipText("Relative History Heuristisc");
			search.add(rhhBox);

			/* egdb */
			egdbBox = new JCheckBox("EGDB", game.egdb);
			egdbBox.setToolTipText("Endgame Database");
			search.add(egdbBox);

			main.add(search, BorderLayout.NORTH);

			/* multi-cut and transposition options */
			mcCutBox = new JCheckBox("MC-C", game.mcCut);
			mcCutBox.setToolTipText("Multi-Cut for CUT Nodes");

			transpositionBox = new JCheckBox("Transposition Table",
					game.hashEnabled);
			// Toggling the table switches the size box on or off through itemStateChanged.
			transpositionBox.addItemListener(this);

			mcAllBox = new JCheckBox("MC-A", game.mcAll);
			mcAllBox.setToolTipText("Multi-Cut for ALL Nodes");

			tableSizeBox = new JComboBox<Integer>(powersOfTwo);
			tableSizeBox.setEditable(false);
			tableSizeBox.setToolTipText("Table size (MB)");
			// Inverts tableSize = 15 + index: for tableSize 17, 1 << 22 bytes divided by 1 MB is
			// 4, and log2(4) gives index 2, which shows "4".
			tableSizeBox.setSelectedIndex((int) ((Math.log((1 << (game.tableSize + 5)) / (1024 * 1024)) / Math.log(2.0))));

			final GridBagLayout gb = new GridBagLayout();
			final GridBagConstraints gc;
			(gc = new GridBagConstraints()).insets = new Insets(1, 1, 1, 1);

			search = new JPanel(gb);

			/* first row */
			gc.gridwidth = 1;
			gc.fill = GridBagConstraints.HORIZONTAL;
			gb.setConstraints(mcCutBox, gc);
			search.add(mcCutBox);
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.gridwidth = GridBagConstraints.REMAINDER;
			gb.setConstraints(mcAllBox, gc);
			search.add(mcAllBox);

			/* second row */
			gc.gridwidth = 1;
			gc.fill = GridBagConstraints.NONE;
			gb.setConstraints(transpositionBox, gc);
			search.add(transpositionBox);

			gc.fill = GridBagConstraints.NONE;
			gc.gridwidth = GridBagConstraints.REMAINDER;
			gc.anchor = GridBagConstraints.WEST;
			gb.setConstraints(tableSizeBox, gc);
			search.add(tableSizeBox);

			main.add(search, BorderLayout.SOUTH);

			return main;
		}

		/*-------------------------------------------------------------------*/
		/**
		 * Create the options panel for Monte-Carlo search.
		 * 
		 * @return The panel.
		 */
		private JPanel createMonteCarloPanel() {
			final JPanel main = new JPanel(new BorderLayout());
			JPanel search;

			// Three rows of two: the thread label and box, then the three check boxes in order.
			search = new JPanel(new GridLayout(3, 2, 0, 0));

			final JLabel textlabel = new JLabel("No. Threads");
			search.add(textlabel);

			final Vector<Integer> threads = new Vector<Integer>(Arrays
					.asList(1, 2, 4, 6, 8, 16));
			int index;
			// If the game's thread count is not a preset, it is inserted in sorted position; for 3
			// the list becomes 1, 2, 3, 4, 6, 8, 16 and index is 2.
			if ((index = threads.indexOf(game.threadCount)) < 0) {
				threads.add(game.threadCount);
				Collections.sort(threads);
				index = threads.indexOf(game.threadCount);
			}

			threadsBox = new JComboBox<Integer>(threads);
			threadsBox.setSelectedIndex(index);
			search.add(threadsBox);

			/* cutOff */
			cutOffBox = new JCheckBox("Cut Off", game.cutOff);
			search.add(cutOffBox);

			/* greedy */
			greedyBox = new JCheckBox("Greedy", game.greedy);
			greedyBox.setToolTipText("Greedy Playout");
			search.add(greedyBox);

			/* alphaBetaPlayout */
			alphaBetaPlayoutBox = new JCheckBox("\u03b1\u03b2 Playout",
					game.alphaBetaPlayout);
			search.add(alphaBetaPlayoutBox);

			main.add(search, BorderLayout.NORTH);

			return main;
		}

		/*-------------------------------------------------------------------*/
		/**
		 * Handle the transposition check box and the search selection.
		 */
		@Override
		public final void itemStateChanged(ItemEvent e) {
			final Object component;
			// Events from the transposition box only ever change the enabled state of the size
			// box.
			if ((component = e.getSource()) == transpositionBox) {
				updateTableSizeEnabled();
				return;
			}

			// A combo box reports both the deselected and the selected item, so this can run twice
			// per change. Removing the old panel first keeps only one options panel in the
			// container.
			if (component == searchBox) {
				if (searchOptionsPanel != null) {
					remove(searchOptionsPanel);
					revalidate();
				}
				if (((String) searchBox.getSelectedItem()).indexOf("\u03b1\u03b2") >= 0) {
					searchOptionsPanel = createAlphaBetaPanel();
					add(searchOptionsPanel, BorderLayout.SOUTH);
					updateTableSizeEnabled();
					revalidate();
					repaint();
				} else if (((String) searchBox.getSelectedItem()).indexOf("MC") >= 0) {
					searchOptionsPanel = createMonteCarloPanel();
					add(searchOptionsPanel, BorderLayout.SOUTH);
					revalidate();
					repaint();
				}

				// pack resizes the outer window to fit the new options panel.
				this.settings.revalidate();
				settings.pack();
				settings.repaint();

				return;
			}
		}

		/*-------------------------------------------------------------------*/
		/**
		 * Enable or disable children.
		 * 
		 * @param enabled
		 *            Enabled if <code>true</code>.
		 */
		@Override
		public final void setEnabled(boolean enabled) {
			super.setEnabled(enabled);

			// Needed because disabling a JPanel alone does not disable the components inside it.
			setSubtreeEnabled(this, enabled);
		}

		/*-------------------------------------------------------------------*/
		/**
		 * Enable or disable text fields and check boxes in the entire subtree
		 * with <code>container</code> as root.
		 * 
		 * @param container
		 *            The container.
		 * @param enabled
		 *            Enabled if <code>true</code>.
		 */
		private void setSubtreeEnabled(Container container, boolean enabled) {
			// Only text fields and check boxes change state; combo boxes and labels keep theirs.
			// The recursion still walks into every nested container.
			Component component;
			for (int i = 0; i < container.getComponentCount(); ++i) {
				if (((component = container.getComponent(i)) instanceof JTextField)
						|| (component instanceof JCheckBox))
					component.setEnabled(enabled);
				if (component instanceof Container)
					setSubtreeEnabled((Container) component, enabled);
			}
		}

		/*-------------------------------------------------------------------*/
		/**
		 * Enable the panel if an alpha-beta search is selected.
		 */
		private void updateAlphaBetaEnabled() {
			setEnabled(((String) searchBox.getSelectedItem()).indexOf("\u03b1\u03b2") >= 0);
		}

		/*-------------------------------------------------------------------*/
		/**
		 * Update table size enabled state.
		 */
		private void updateTableSizeEnabled() {
			// The size box is usable only while the transposition table is selected.
			tableSizeBox.setEnabled(transpositionBox.isSelected());
		}

		/*-------------------------------------------------------------------*/
		/**
		 * Update game with current settings.
		 */
		public final void applyToGame() {
			final int side;
			final Evaluator eval;

			// Any name other than "White" counts as black, side 1.
			side = "White".equals(sideName) ? -1 : 1;

			// If the evaluator class cannot be loaded or built, the method returns before anything
			// is changed for this side.
			try {
				eval = (Evaluator) Class.forName(
						evalNames[evalBox.getSelectedIndex()][1])
						.newInstance();
			} catch (final ClassNotFoundException classnotfoundexception) {
				return;
			} catch (final InstantiationException instantiationexception) {
				return;
			} catch (final IllegalAccessException illegalaccessexception) {
				return;
			}

			// The selected index is the ordinal, as arranged when the list was filled.
			game.algorithm = Game.Algorithm.values()[searchBox
					.getSelectedIndex()];

			// The alpha-beta boxes are read only when the chosen algorithm is alpha-beta, which is
			// when that options panel and its boxes were built.
			if (game.algorithm.toString().indexOf("\u03b1\u03b2") >= 0) {
				game.useQuiescence = qSearchBox.isSelected();
				game.nullMove = nullMoveBox.isSelected();
				game.rhh = rhhBox.isSelected();
				game.mcCut = mcCutBox.isSelected();
				game.hashEnabled = transpositionBox.isSelected();
				// Index 3, shown as 8 MB, gives 18, matching 1 << 23 bytes in the constructor's
				// inverse formula.
				game.tableSize = 15 + tableSizeBox.getSelectedIndex();
				game.rps = rpsBox.isSelected();
				game.mcAll = mcAllBox.isSelected();
				game.futility = futilityBox.isSelected();
				game.lmr = lmrBox.isSelected();
				game.egdb = egdbBox.isSelected();
			}

			if (game.algorithm.toString().indexOf("MC") >= 0) {
				game.cutOff = cutOffBox.isSelected();
				game.greedy = greedyBox.isSelected();
				game.alphaBetaPlayout = alphaBetaPlayoutBox.isSelected();
				// The box holds Integer items, so the cast unboxes the chosen count.
				game.threadCount = (Integer) threadsBox.getSelectedItem();
			}

			final BoardDisplay display = settings.gameUI.getDisplay();

			// Installs the new evaluator and the updated game settings for this side on the
			// display.
			display.setEvaluator(side, game, eval);

			/* prompt for ply and ratio settings if DP is selected */
			if (searchBox.getSelectedIndex() == Game.Algorithm.DP.ordinal()) {
				final PlyRatioDialog dialog = new PlyRatioDialog();
				dialog.setVisible(true);
			}

		}
	}
}
