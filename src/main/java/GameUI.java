/*
 * Builds a Swing applet front end for a board-game engine. init lays out a toolbar, a board panel
 * and a side panel holding a state field, two clock labels and a move table. It wires each button
 * and menu item to a public method of this class by name through ReflectiveActionListener, then
 * reads settings from an XML resource and loads the first listed game. game() builds the engine
 * and display classes whose names come from the game name, swaps the display into the board panel
 * and resets the controls through restart(). Replay uses loadedMoves together with the board's
 * historyIndex, while printMoves keeps moveList and the table in step.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * User interface of GameMaster. Derived from class JApplet.
 */
public class GameUI extends JApplet {

  private static final long serialVersionUID = -7782162572719354985L;

  private static final String EMPTY = ""; // empty string

  /**
   * Shared zero margin for every toolbar button, so icons sit tight against the button border.
   */
  private static final Insets NO_INSETS = new Insets(0, 0, 0, 0);

  /**
   * Header row of the move table; game() swaps the Black and White order to match the side to
   * move, and printMoves reuses whatever is current on every refresh.
   */
  private String[] columnNames = { "No.", "Black", "White" };

  private static final String copyrightText = "Alex Sample " + '\u00a9' + " 2015";

  /**
   * Null until game() first runs, and replaced each time a game or board size is chosen.
   */
  private BoardDisplay boardDisplay;

  private JTextField stateField;

  private JButton newGameButton, nextButton, undoButton, lastButton, beginButton, settingsButton,
      setupButton, playButton, switchButton, computerButton, humansButton;

  private JMenuItem checkerPiecesItem, sizeMenu, forceMoveItem;

  private final JToolBar toolBar = new JToolBar();

  private JScrollPane movesScrollPane;

  /**
   * loadedMoves holds moves read from a file for replay and is null outside replay; moveList is
   * the latest copy handed to printMoves and is what saveMatch writes. Being transient, neither is
   * written by Java serialization.
   */
  private transient Move2[] loadedMoves, moveList;

  /**
   * Row data backing movesTable: each row is a move number, the first move and the second move, so
   * clearing this vector empties the table.
   */
  private final Vector<Vector<String>> movelistRows = new Vector<Vector<String>>();

  private JTable movesTable;

  public JLabel statusLabel, resultLabel, myTimeValue, yourTimeValue;

  private JCheckBoxMenuItem mirrorBoardItem, serverItem, rotateBoardItem;

  /**
   * When false, printMoves still records the list but skips the table rebuild; the fast rewind and
   * forward loops clear it while they step.
   */
  private boolean updateMoveList = true;

  /**
   * BorderLayout panel: the side panel is added on the east here, and game() adds the board
   * display on the west.
   */
  private JPanel boardPanel;

  /**
   * Parsed settings document exposed by getIniFile; it stays null if parsing fails.
   */
  private transient Document iniDocument;

  @Override
  public void init() {
    // Start time for the startup duration logged at the end of init.
    long starttime = System.currentTimeMillis();

    GridBagLayout gridbag = new GridBagLayout();
    this.setLayout(gridbag);
    GridBagConstraints gc = new GridBagConstraints();

    this.toolBar.setFloatable(false);
    this.toolBar.setMargin(new Insets(0, 2, 0, 2));
    // The toolbar spans the full row (REMAINDER) and is anchored top-left, so later components
    // start on the next row.
    gc.anchor = GridBagConstraints.NORTHWEST;
    gc.gridwidth = GridBagConstraints.REMAINDER;
    gc.insets = new Insets(0, 3, 3, 3);
    gc.weightx = 1;
    gridbag.setConstraints(this.toolBar, gc);
    this.add(this.toolBar);

    this.boardPanel = new JPanel();
    // Reusing the toolbar's constraints places the board panel alone on the row beneath it.
    gridbag.setConstraints(this.boardPanel, gc);
    this.add(this.boardPanel);
    this.boardPanel.setLayout(new BorderLayout());
    JPanel panel1 = new JPanel();
    // The side panel gets its own layout and constraints, kept separate from the applet's outer
    // grid.
    gridbag = new GridBagLayout();
    gc = new GridBagConstraints();
    gc.insets = new Insets(1, 1, 1, 1);
    panel1.setLayout(gridbag);
    this.boardPanel.add(panel1, BorderLayout.EAST);
    this.setFont(new Font("times", Font.PLAIN, 14));
    this.stateField = new JTextField();
    this.stateField.setEditable(false);
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(this.stateField, gc);
    panel1.add(this.stateField);

    JLabel tijdLabel = new JLabel("My Time: ");
    gc.fill = GridBagConstraints.HORIZONTAL;
    // Each label has width 1 and its value ends the row with REMAINDER, so label and value share
    // one line.
    gc.gridwidth = 1;
    gridbag.setConstraints(tijdLabel, gc);
    panel1.add(tijdLabel);
    this.myTimeValue = new JLabel(EMPTY);
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(this.myTimeValue, gc);
    panel1.add(this.myTimeValue);

    JLabel tijdHLabel = new JLabel("Your Time: ");
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.gridwidth = 1;
    gridbag.setConstraints(tijdHLabel, gc);
    panel1.add(tijdHLabel);
    this.yourTimeValue = new JLabel(EMPTY);
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(this.yourTimeValue, gc);
    panel1.add(this.yourTimeValue);

    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.gridwidth = GridBagConstraints.REMAINDER;
    this.resultLabel = new JLabel();
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(this.resultLabel, gc);
    panel1.add(this.resultLabel);

    this.statusLabel = new JLabel();
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(this.statusLabel, gc);
    panel1.add(this.statusLabel);
    this.setBackground(panel1.getBackground());

    // The table is built on movelistRows, so changes to that vector are what the table shows.
    this.movesTable = new JTable(this.movelistRows, new Vector(Arrays.asList(this.columnNames)));

    this.movesTable.setRowSelectionAllowed(false);
    this.movesTable.setColumnSelectionAllowed(false);
    // Disabled and without selection, the table is view-only.
    this.movesTable.setEnabled(false);
    this.movesTable.getColumnModel().getColumn(0).setPreferredWidth(35);
    this.movesScrollPane = new JScrollPane(this.movesTable);
    this.movesScrollPane.setPreferredSize(new Dimension(180, 280));
    gc.fill = GridBagConstraints.VERTICAL;
    gc.gridheight = GridBagConstraints.RELATIVE;
    gc.gridwidth = GridBagConstraints.REMAINDER;

    gridbag.setConstraints(this.movesScrollPane, gc);
    panel1.add(this.movesScrollPane);
    JLabel copyLabel = new JLabel(copyrightText, SwingConstants.RIGHT);

    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.gridwidth = GridBagConstraints.REMAINDER;

    gc.gridheight = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(copyLabel, gc);
    panel1.add(copyLabel);

    // Each listener is made once and shared by a toolbar button and a menu item, so both run the
    // same method; the string must match a public method of this class exactly.
    ActionListener restartListener = new ReflectiveActionListener(this, "restart");
    ActionListener openGameListener = new ReflectiveActionListener(this, "openGame"), saveGameListener = new ReflectiveActionListener(
        this, "saveGame");
    ActionListener setUpListener = new ReflectiveActionListener(this, "setUp");
    ActionListener openBoardListener = new ReflectiveActionListener(this, "openBoard"),
        saveBoardListener = new ReflectiveActionListener(this, "saveBoard");
    ActionListener fastRewindMovesListener = new ReflectiveActionListener(this, "fastRewindMoves");
    ActionListener undoMoveListener = new ReflectiveActionListener(this, "undoMove");
    ActionListener playListener = new ReflectiveActionListener(this, "play");
    ActionListener forwardMovesListener = new ReflectiveActionListener(this, "forwardMoves");
    ActionListener fastForwardMovesListener = new ReflectiveActionListener(this, "fastForwardMoves");
    ActionListener flipListener = new ReflectiveActionListener(this, "flip");
    ActionListener humanvsHumanListener = new ReflectiveActionListener(this, "humanvsHuman");
    ActionListener computervsComputerListener = new ReflectiveActionListener(this,
        "computervsComputer");
    ActionListener playerOptionsListener = new ReflectiveActionListener(this, "playerOptions");

    // createButton appends to the toolbar in call order, so the order of these calls sets the
    // toolbar order; buttons not stored in a field are still added and wired.
    this.newGameButton = this.createButton("loa.gif", "New Game", restartListener);
    this.createButton("opengame.png", "Open Game", openGameListener);
    this.createButton("savegame.gif", "Save Game", saveGameListener);
    this.toolBar.addSeparator();
    this.setupButton = this.createButton("cons.gif", "Setup Position", setUpListener);
    this.createButton("openboard.png", "Open Board", openBoardListener);
    this.createButton("saveboard.png", "Save Board", saveBoardListener);
    this.toolBar.addSeparator();
    this.beginButton = this.createButton("begin.png", "Begin", fastRewindMovesListener);
    this.undoButton = this.createButton("back.png", "Undo/Back", undoMoveListener);
    this.playButton = this.createButton("play.png", "Play", playListener);
    this.nextButton = this.createButton("next.png", "Next", forwardMovesListener);
    this.lastButton = this.createButton("last.png", "Last", fastForwardMovesListener);
    this.toolBar.addSeparator();
    this.switchButton = this.createButton("switch.png", "Switch Player", flipListener);
    this.humansButton = this
        .createButton("human.png", "Humans vs. Human", humanvsHumanListener);
    this.computerButton = this.createButton("computer.png", "Computer vs. Computer",
        computervsComputerListener);
    this.toolBar.addSeparator();
    this.settingsButton = this.createButton("settings.png", "Settings", playerOptionsListener);

    // Set up menu bar.
    JMenuBar menubar = new JMenuBar();
    this.setJMenuBar(menubar);
    JMenu file = new JMenu("File");
    file.setMnemonic('F');
    JMenu moves = new JMenu("Moves");
    moves.setMnemonic('M');
    JMenu optionsMenu = new JMenu("Options");
    optionsMenu.setMnemonic('O');
    JMenu gameMenu;
    JMenu view = new JMenu("View");
    view.setMnemonic('V');
    JMenu help = new JMenu("Help");
    help.setMnemonic('H');

    JMenuItem gameMenuItem, openboardMenuItem, opengameMenuItem, savegameMenuItem, saveboardMenuItem, quit, undoMenuItem, defermove, tradeMenuItem, setbookvalue, ttime, settingsMenuItem, evaluaterootMenuItem, rulesMenuItem, aboutMenuItem;

    // Only New Game has a keyboard accelerator (Ctrl+N); the rest use mnemonics.
    gameMenuItem = new JMenuItem("New Game", KeyEvent.VK_N);
    gameMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
        java.awt.Event.CTRL_MASK));
    openboardMenuItem = new JMenuItem("Open Board...", KeyEvent.VK_B);
    opengameMenuItem = new JMenuItem("Open Game...", KeyEvent.VK_O);
    savegameMenuItem = new JMenuItem("Save Game As...", KeyEvent.VK_S);
    saveboardMenuItem = new JMenuItem("Save Board As...", KeyEvent.VK_A);
    quit = new JMenuItem("Quit", KeyEvent.VK_Q);
    undoMenuItem = new JMenuItem("Undo Move", KeyEvent.VK_U);
    forceMoveItem = new JMenuItem("Force Move", KeyEvent.VK_F);
    defermove = new JMenuItem("Illegal Pass", KeyEvent.VK_P);
    tradeMenuItem = new JMenuItem("Switch Player", KeyEvent.VK_S);
    setbookvalue = new JMenuItem("Open Book...", KeyEvent.VK_B);
    ttime = new JMenuItem("Tournament Time...", KeyEvent.VK_T);
    settingsMenuItem = new JMenuItem("Settings...", KeyEvent.VK_S);
    // setNetWork reads this check box's selection each time it is toggled.
    this.serverItem = new JCheckBoxMenuItem("Server");
    this.serverItem.setMnemonic('S');
    gameMenu = new JMenu("Game");
    gameMenu.setMnemonic('G');
    // Left empty here; createSizeGroup fills it each time game() loads a game.
    this.sizeMenu = new JMenu("Size");
    this.sizeMenu.setMnemonic('S');
    // showDifferentPieces uses this item's label text as its on/off state.
    this.checkerPiecesItem = new JMenuItem("Checker Pieces", KeyEvent.VK_P);
    this.mirrorBoardItem = new JCheckBoxMenuItem("Mirror Board", false);
    this.mirrorBoardItem.setMnemonic('M');
    this.rotateBoardItem = new JCheckBoxMenuItem("Rotate Board", false);
    this.rotateBoardItem.setMnemonic('R');
    evaluaterootMenuItem = new JMenuItem("Root Evaluation", KeyEvent.VK_R);
    rulesMenuItem = new JMenuItem("Rules...", KeyEvent.VK_R);
    aboutMenuItem = new JMenuItem("About...", KeyEvent.VK_A);

    menubar.add(file);
    menubar.add(moves);
    menubar.add(optionsMenu);
    menubar.add(view);
    menubar.add(help);
    file.add(gameMenuItem);
    file.addSeparator();
    file.add(openboardMenuItem);
    file.add(opengameMenuItem);
    file.add(saveboardMenuItem);
    file.add(savegameMenuItem);
    file.addSeparator();
    file.add(quit);

    moves.add(undoMenuItem);
    moves.add(this.forceMoveItem);
    moves.add(defermove);
    moves.add(tradeMenuItem);

    optionsMenu.add(ttime);
    // Filled after the XML is read, by createGameGroup.
    optionsMenu.add(gameMenu);
    optionsMenu.add(this.sizeMenu);
    optionsMenu.addSeparator();
    optionsMenu.add(settingsMenuItem);
    optionsMenu.add(setbookvalue);
    optionsMenu.add(this.serverItem);

    view.add(evaluaterootMenuItem);
    view.add(this.checkerPiecesItem);
    view.add(this.mirrorBoardItem);
    view.add(this.rotateBoardItem);

    help.add(rulesMenuItem);
    help.addSeparator();
    help.add(aboutMenuItem);

    gameMenuItem.addActionListener(restartListener);
    openboardMenuItem.addActionListener(openBoardListener);
    opengameMenuItem.addActionListener(openGameListener);
    savegameMenuItem.addActionListener(saveGameListener);
    saveboardMenuItem.addActionListener(saveBoardListener);
    quit.addActionListener(new ReflectiveActionListener(this, "quit"));
    undoMenuItem.addActionListener(undoMoveListener);
    this.forceMoveItem.addActionListener(new ReflectiveActionListener(this, "forceMove"));
    tradeMenuItem.addActionListener(flipListener);
    settingsMenuItem.addActionListener(playerOptionsListener);
    this.checkerPiecesItem.addActionListener(new ReflectiveActionListener(this,
        "showDifferentPieces"));
    defermove.addActionListener(new ReflectiveActionListener(this, "deferMove"));
    this.serverItem.addActionListener(new ReflectiveActionListener(this, "setNetWork"));
    setbookvalue.addActionListener(new ReflectiveActionListener(this, "setBookValue"));
    ttime.addActionListener(new ReflectiveActionListener(this, "showTournamentTime"));
    evaluaterootMenuItem.addActionListener(new ReflectiveActionListener(this, "displayRootValue"));
    this.mirrorBoardItem.addActionListener(new ReflectiveActionListener(this, "mirrorY"));
    this.rotateBoardItem.addActionListener(new ReflectiveActionListener(this, "rotate"));

    rulesMenuItem.addActionListener(new ReflectiveActionListener(this, "showRules"));
    aboutMenuItem.addActionListener(new ReflectiveActionListener(this, "showAbout"));

    // Names of the Game elements in the XML, or the single name "Loa" when reading fails.
    String[] games;

    try {
      // The resource is looked up relative to this class's package.
      final URL url = GameUI.class.getResource("GameMaster.xml");
      final DocumentBuilder build = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      this.iniDocument = build.parse(url.openStream());
      final NodeList list = this.iniDocument.getElementsByTagName("Game");
      games = new String[list.getLength()];
      final Node root = this.iniDocument.getDocumentElement();

      // Boolean.valueOf gives true only for the text true in any case; any other value gives
      // false.
      Game.randomFactor = Boolean.valueOf(root.getAttributes().getNamedItem("random")
          .getNodeValue());
      Game.bookEnabled = Boolean.valueOf(root.getAttributes().getNamedItem("book").getNodeValue());
      Game.setTableSize(Integer.parseInt(root.getAttributes().getNamedItem("sizeTT").getNodeValue()));
      // Values below 1 are a fraction of the available cores
      final double cores = Double.parseDouble(root.getAttributes().getNamedItem("cores")
          .getNodeValue());
      if (cores < 1) {
        // Example: if Game.getCores returns 8 and cores is 0.5, round(4.0) gives 4 threads; with
        // 0.05, round(0.4) gives 0, so the count is left unchanged.
        final int fracThreads = (int) Math.round(Game.getCores() * cores);
        if (fracThreads > 0) {
          Game.setCores(fracThreads);
        }
      } else {
        // Values of 1 or more are truncated, so 2.7 sets 2.
        Game.setCores((int) cores);
      }
      // A sizeTT below 16 is raised to 16; a larger one is kept.
      if (Game.getTTSize() < 16) {
        Game.setTableSize(16);
      }
      // The time attribute is in seconds; "5" gives 5000 ms.
      Board3.timeoutMillis = 1000 * Integer.parseInt(root.getAttributes().getNamedItem("time")
          .getNodeValue());
      Board3.tournamentMode = Boolean.valueOf(root.getAttributes().getNamedItem("tournament")
          .getNodeValue());
      for (int i = 0; i < games.length; i++) {
        // Each Game element must carry a name attribute, which becomes a menu entry.
        games[i] = list.item(i).getAttributes().getNamedItem("name").getNodeValue();
      }
    } catch (ParserConfigurationException | SAXException | IOException e) {
      // Only parser, SAX and I/O failures fall back here; settings already assigned before the
      // failure keep their new values.
      games = new String[] { "Loa" };
    }

    // createGameGroup loads the first game, so boardDisplay exists by the next line, which reads
    // its height.
    this.createGameGroup(gameMenu, games);
    panel1.setPreferredSize(new Dimension(220, this.boardDisplay.getHeight()));
    Log.log("Starting time: " + (System.currentTimeMillis() - starttime));

    this.validate();

  }

  /**
   * Returns the UI to normal play: drops replayed moves, leaves setup mode, enables the play and
   * mode controls, disables replay navigation and clears the labels and the move table; the board
   * display itself is restarted last.
   */
  public void restart() {
    this.boardDisplay.setSetup(false);
    this.loadedMoves = null;
    this.setupButton.setEnabled(true);
    this.newGameButton.setEnabled(true);
    this.settingsButton.setEnabled(true);
    this.undoButton.setEnabled(true);
    // Navigation stays off because loadedMoves was just cleared and forwardMoves needs it.
    this.nextButton.setEnabled(false);
    this.beginButton.setEnabled(false);
    this.lastButton.setEnabled(false);
    this.playButton.setEnabled(false);
    this.boardDisplay.setNoComputer(false);
    this.statusLabel.setText(EMPTY);
    this.resultLabel.setText(EMPTY);
    this.clearMovelist();
    this.humansButton.setEnabled(true);
    this.switchButton.setEnabled(true);
    this.computerButton.setEnabled(true);
    this.humansButton.setEnabled(true);
    // Force Move is only useful while the computer thinks; setComputerToMove turns it back on.
    this.forceMoveItem.setEnabled(false);
    this.repaint();
    this.boardDisplay.restart();
  }

  /**
   * Builds a game by name via reflection; for "Loa" the classes are LoaGame and LoaBoardDisplay.
   */
  public void game(final String gameName) {
    try {
      // On the first call there is no display yet; later calls restart and remove the old one
      // before building its replacement.
      if (this.boardDisplay != null) {
        this.boardDisplay.restart();
        this.boardPanel.remove(this.boardDisplay);
      }

      // The first instance is passed to Board3.loadFromGame, then a second instance of the same
      // class is built for the new board.
      Game sbe = (Game) Class.forName(gameName + "Game").newInstance();
      Board3.loadFromGame(sbe);
      sbe = (Game) sbe.getClass().newInstance();
      Board3 myBoard = new Board3(sbe);
      final Object[] args = { myBoard, this };
      // getConstructor needs an exact match, so the display class must declare a public
      // constructor taking exactly these two runtime classes.
      final Class[] argTypes = { myBoard.getClass(), this.getClass() };
      this.boardDisplay = (BoardDisplay) Class.forName(gameName + "BoardDisplay").getConstructor(
          argTypes).newInstance(args);
      // Rebuilt on each load so the checked size follows Board3.width for the new game.
      this.createSizeGroup(this.sizeMenu, 16);
      this.restart();
      // A positive sideToMove puts Black in the first move column; otherwise White comes first.
      if (this.boardDisplay.getBoard().sideToMove > 0) {
        this.columnNames = new String[] { "No.", "Black", "White" };
      } else {
        this.columnNames = new String[] { "No.", "White", "Black" };
      }
      ((DefaultTableModel) this.movesTable.getModel()).setDataVector(this.movelistRows, new Vector(
          Arrays.asList(this.columnNames)));
      this.boardPanel.add(this.boardDisplay, BorderLayout.WEST);
      this.boardPanel.revalidate();
    } catch (IllegalAccessException | InstantiationException | IllegalArgumentException
        | InvocationTargetException | NoSuchMethodException | SecurityException
        | ClassNotFoundException e) {
      // Any reflection failure while building the engine or display is reported with the game
      // name.
      JOptionPane.showMessageDialog(this, "Game not found: " + gameName, "Error",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Adds one radio item per name to the menu, the first one selected, each calling game(name) with
   * a String argument so the lookup finds game(String); games must hold at least one name, since
   * games[0] is loaded at the end.
   */
  private void createGameGroup(final JMenuItem item, final String[] games) {
    final ButtonGroup group = new ButtonGroup();
    for (int i = 0; i < games.length; i++) {
      final JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(games[i], i == 0);
      group.add(menuItem);
      item.add(menuItem);
      final String[] args = { games[i] };
      menuItem.addActionListener(this.new ReflectiveActionListener(this, "game", args));
    }
    this.game(games[0]);
  }

  /**
   * Rebuilds the size menu with even widths from 4 to n; n = 16 gives 4, 6, 8, 10, 12, 14 and 16,
   * seven items. removeAll keeps repeated loads from stacking entries, and an item is checked only
   * if it equals Board3.width.
   */
  private void createSizeGroup(final JMenuItem item, final int n) {
    final ButtonGroup group = new ButtonGroup();
    item.removeAll();
    for (int i = 4; i <= n; i += 2) {
      final JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(i + "" + '\u00d7' + i,
          Board3.width == i);
      group.add(menuItem);
      item.add(menuItem);
      // Boxed as Integer so the listener's argument type matches setSize(Integer).
      final Object[] args = { new Integer(i) };
      menuItem.addActionListener(this.new ReflectiveActionListener(this, "setSize", args));
    }
  }

  /**
   * Sets the width on the current game's object, then reloads the same game by name so a fresh
   * board and display are built, and resets the controls.
   */
  public void setSize(final Integer width) {
    this.boardDisplay.getBoard().getGame().setBoardSize(width);
    this.game(this.boardDisplay.getGameName());
    this.restart();
  }

  /**
   * Scales the toolbar icon to 20×20 or, when no image loads, falls back to a text button in an
   * 8-point font; the button is appended to the toolbar, gets its tooltip and listener, and is
   * returned.
   */
  private JButton createButton(final String file, final String name, final ActionListener listener) {
    Image im = GameMaster.loadImage(file);
    JButton button;
    if (im != null) {
      im = im.getScaledInstance(20, 20, Image.SCALE_SMOOTH);
      button = new JButton(new ImageIcon(im));
    } else {
      button = new JButton(name);
      button.setFont(new Font("times", Font.PLAIN, 8));
    }
    button.setToolTipText(name);
    button.setMargin(NO_INSETS);
    this.toolBar.add(button);
    button.addActionListener(listener);

    return button;
  }

  public void setStateMessage(final String str) {
    this.stateField.setText(str);
  }

  /**
   * restart runs first, so a failed read leaves normal play; a SecurityException returns without a
   * message. On success the UI enters replay: navigation on, board in setup and no-computer mode,
   * game and mode controls off.
   */
  public void loadMoves(final String fileName) {
    this.restart();
    try {
      // The moves are parsed by the engine returned by getSBE(1).
      this.loadedMoves = this.boardDisplay.getSBE(1).readMoves(fileName);
    } catch (final IOException e) {
      JOptionPane.showMessageDialog(this, "Cannot read file", "Error", JOptionPane.ERROR_MESSAGE);
      return;
    } catch (final SecurityException e) {
      return;
    }
    this.nextButton.setEnabled(true);
    this.lastButton.setEnabled(true);
    this.undoButton.setEnabled(true);
    this.beginButton.setEnabled(true);
    this.boardDisplay.setSetup(true);
    this.boardDisplay.setNoComputer(true);
    this.setupButton.setEnabled(false);
    this.playButton.setEnabled(true);
    this.switchButton.setEnabled(false);
    this.computerButton.setEnabled(false);
    this.humansButton.setEnabled(false);
    this.newGameButton.setEnabled(false);
    this.switchButton.setEnabled(false);
    this.settingsButton.setEnabled(false);
  }

  /**
   * historyIndex is the index of the next move to apply; with 3 loaded moves and index 3 it
   * returns false, which ends the fastForwardMoves loop. loadedMoves must be set, as it is after
   * loadMoves.
   */
  public boolean forwardMoves() {
    final Board3 ld = this.boardDisplay.getBoard();
    if (ld.historyIndex < this.loadedMoves.length) {
      this.boardDisplay.applyMove(this.loadedMoves[ld.historyIndex]);

      return true;
    }
    return false;
  }

  public void fastRewindMoves() {
    // Pausing updates means any printMoves call during the loop only records the list; the final
    // call rebuilds the table once.
    this.updateMoveList = false;
    while (this.undoMove())
      ;
    this.updateMoveList = true;
    this.printMoves(this.moveList);
  }

  public void fastForwardMoves() {
    this.updateMoveList = false;
    while (this.forwardMoves())
      ;
    this.updateMoveList = true;
    this.printMoves(this.moveList);

  }

  public boolean undoMove() {
    final Board3 ld = this.boardDisplay.getBoard();
    // Returns false once the board is back at its first position, which ends the fastRewindMoves
    // loop.
    if (ld.historyIndex > 0) {
      this.boardDisplay.undoMove();
      return true;
    }
    return false;
  }

  public void displayRootValue() {
    this.boardDisplay.evaluateRoot();
  }

  public void forceMove() {
    this.boardDisplay.forceMove();
  }

  public void setGif(final boolean b) {
    BoardDisplay.setGifImages(b);
    this.boardDisplay.repaint();
  }

  public void openGame() {

    // The chooser opens in the relative directory "Matches"; only a cancel stops the load.
    final JFileChooser chooser = new JFileChooser("Matches");

    chooser.setDialogTitle("Open game...");
    if (chooser.showOpenDialog(this) == JFileChooser.CANCEL_OPTION) {
      return;
    }

    this.loadMoves(chooser.getSelectedFile().getPath());

  }

  public void saveGame() {
    final JFileChooser chooser = new JFileChooser("Matches");
    // Suggests ".txt" as the file name; only an approved dialog leads to a save.
    chooser.setSelectedFile(new File(".txt"));
    chooser.setDialogTitle("Save game...");
    if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
      try {
        this.saveMatch(chooser.getSelectedFile().getPath());
      } catch (final IOException e) {
        JOptionPane.showMessageDialog(this, "Cannot save game file", "Error",
            JOptionPane.ERROR_MESSAGE);
        return;
      }
    }
  }

  /**
   * Overwrites the file with a "Moves" line and then one line per move pair, stopping at the first
   * null. Example: moves a, b, c give "1\ta\tb\r\n2\tc", and println adds the final line end. A
   * SecurityException returns silently; I/O errors go to the caller.
   */
  public void saveMatch(final String name) throws IOException {
    // false opens the file for overwriting rather than appending; try-with-resources closes the
    // writer on every path.
    try (final PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(name, false)))) {
      out.println("Moves");

      final StringBuffer sb = new StringBuffer();
      for (int i = 0; (i < this.moveList.length) && (this.moveList[i] != null); i = i + 2) {
        sb.append((i / 2 + 1) + "\t" + this.moveList[i]);
        if (i + 1 < this.moveList.length && this.moveList[i + 1] != null) {
          sb.append("\t" + this.moveList[i + 1] + "\r\n");
        }
      }
      out.println(sb.toString());

    } catch (final SecurityException e) {
      return;
    }
  }

  public void saveBoard() {
    // Positions live in the relative "Positions" directory; the display chooses the file format.
    final JFileChooser chooser = new JFileChooser("Positions");
    chooser.setDialogTitle("Save board...");
    if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
      try {
        this.boardDisplay.saveBoard(chooser.getSelectedFile().getPath());
      } catch (final IOException e) {
        JOptionPane.showMessageDialog(this, "Cannot save board file", "Error",
            JOptionPane.ERROR_MESSAGE);
        return;
      }
    }
  }

  public void openBoard() {
    final JFileChooser chooser = new JFileChooser("Positions");
    chooser.setDialogTitle("Open board...");
    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
      try {
        // The display reads and applies the position; an I/O failure is shown in a dialog.
        this.boardDisplay.openBoard(chooser.getSelectedFile().getPath());
      } catch (final IOException e) {
        JOptionPane.showMessageDialog(this, "Cannot open board file", "Error",
            JOptionPane.ERROR_MESSAGE);
        return;
      }
    }
  }

  public void deferMove() {
    this.boardDisplay.pass();
  }

  public void flip() {
    // Computer play is re-enabled before the sides are switched.
    this.boardDisplay.setNoComputer(false);
    this.boardDisplay.flip();
  }

  public void playerOptions() {
    final SettingsDialog options = SettingsDialog.getInstance();
    // The dialog is handed this UI before it is shown.
    options.setGame(this);
    options.setVisible(true);
  }

  public BoardDisplay getDisplay() {
    return this.boardDisplay;
  }

  public void showTournamentTime() {
    final TournamentTimeDialog frame = TournamentTimeDialog.getInstance();
    frame.showCentered(this);
    frame.setVisible(true);
  }

  public void setBookValue() {
    // The book is loaded, or created, for the engine returned by getSBE(1) and opened in the
    // viewer.
    final OpeningBook book = OpeningBook.loadOrCreate(this.boardDisplay.getSBE(1));
    final BookViewer frame = BookViewer.getInstance();
    frame.open(book, this);
    frame.setVisible(true);
  }

  public void setNetWork() {
    this.boardDisplay.setNetwork(this.serverItem.isSelected());
  }

  public void printMoves(final Move2[] move_lijst) {
    // The array is copied, so later changes the caller makes to its array do not reach the table.
    // The copy is taken even when updates are paused, which lets the rewind and forward methods
    // print the final list afterwards.
    // The queued update reads this copy, not the field, which a later call may replace.
    final Move2[] moves = this.moveList = move_lijst.clone();
    if (this.updateMoveList) {
      // The table rebuild is queued on the Swing event thread.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public final void run() {
          GameUI.this.movelistRows.clear();
          // Moves are paired per row and the loop stops at the first null; with 5 moves there are
          // 3 rows, the last being 3, the fifth move and a blank second cell.
          for (int i = 0; i < moves.length && moves[i] != null; i = i + 2) {
            final Vector<String> col = new Vector<String>(3);
            GameUI.this.movelistRows.add(col);
            col.add(String.valueOf((i / 2 + 1)));
            col.add(moves[i].toString());
            if (i + 1 < moves.length && moves[i + 1] != null) {
              col.add(moves[i + 1].toString());
            } else {
              col.add("   ");
            }
          }
          final DefaultTableModel model = (DefaultTableModel) GameUI.this.movesTable.getModel();
          // Passing the current columnNames applies the header order chosen by game().
          model.setDataVector(GameUI.this.movelistRows, new Vector(Arrays
              .asList(GameUI.this.columnNames)));
          GameUI.this.movesTable.repaint();
          // The target y is the row height times half the array length; with 16-pixel rows and
          // length 10 it is y = 80.
          GameUI.this.movesTable.scrollRectToVisible(new Rectangle(0, GameUI.this.movesTable
              .getRowHeight() * (moves.length / 2), 1, 1));
        }
      });
    }
  }

  /**
   * Empties the shared row vector directly and repaints, without any other change to the model.
   */
  public void clearMovelist() {
    this.movelistRows.clear();
    this.movesTable.repaint();
  }

  /**
   * true shows the thinking message and allows Force Move; false asks the human to move and
   * disables it.
   */
  public void setComputerToMove(final boolean b) {
    if (b) {
      this.setStateMessage("Computer is thinking.");
      this.forceMoveItem.setEnabled(true);
    } else {
      this.setStateMessage("Select your move.");
      this.forceMoveItem.setEnabled(false);
    }

  }

  public void humanvsHuman() {
    // The mode buttons stay disabled until restart or play turns them back on.
    this.boardDisplay.setNoComputer(true);
    this.switchButton.setEnabled(false);
    this.computerButton.setEnabled(false);
    this.humansButton.setEnabled(false);
  }

  public void computervsComputer() {
    // Sides are switched before humans are excluded, and setup is locked as well.
    this.boardDisplay.flip();
    this.boardDisplay.setNoHuman(true);
    this.switchButton.setEnabled(false);
    this.computerButton.setEnabled(false);
    this.setupButton.setEnabled(false);
    this.humansButton.setEnabled(false);
  }

  public void showRules() {
    // Opens rules.html scrolled to the anchor named after the current game.
    new HelpFrame("rules", this.boardDisplay.getGameName()).setVisible(true);
  }

  public void showDifferentPieces() {
    // While the label reads "Checker Pieces", clicking turns GIF images off and swaps the label;
    // the next click reverses both.
    if (this.checkerPiecesItem.getText().equals("Checker Pieces")) {
      this.checkerPiecesItem.setText("Gif Pieces");
      this.setGif(false);
    } else {
      this.checkerPiecesItem.setText("Checker Pieces");
      this.setGif(true);
    }
  }

  public void showAbout() {
    new HelpFrame("about").setVisible(true);
  }

  public void quit() {
    // Ends the JVM with status 0.
    Runtime.getRuntime().exit(0);
  }

  public void setUp() {
    // Restarts, empties the board and enters setup mode, in that order.
    this.restart();
    this.boardDisplay.clearBoard();
    this.doSetup(true);
  }

  public void mirrorY() {
    this.boardDisplay.mirrorY(this.mirrorBoardItem.isSelected());
  }

  public void rotate() {
    this.boardDisplay.rotate(this.rotateBoardItem.isSelected());
  }

  public void play() {
    // Leaves replay or setup: loaded moves are dropped, computer play is allowed and the normal
    // controls return.
    this.loadedMoves = null;
    this.boardDisplay.setNoComputer(false);
    this.doSetup(false);
  }

  /**
   * true enters setup, where only Play is enabled; false restores the normal play controls. Replay
   * navigation is off in both cases.
   */
  private void doSetup(final boolean b) {
    this.playButton.setEnabled(b);
    this.setupButton.setEnabled(!b);
    this.boardDisplay.setSetup(b);
    this.switchButton.setEnabled(!b);
    this.computerButton.setEnabled(!b);
    this.humansButton.setEnabled(!b);
    this.newGameButton.setEnabled(!b);
    this.switchButton.setEnabled(!b);
    this.settingsButton.setEnabled(!b);
    this.undoButton.setEnabled(!b);
    this.nextButton.setEnabled(false);
    this.lastButton.setEnabled(false);
    this.beginButton.setEnabled(false);
  }

  public Document getIniFile() {
    return this.iniDocument;
  }

  /**
   * <code>ActionListener</code> that invokes a named method on a target object via reflection.
   */
  final class ReflectiveActionListener implements ActionListener {
    private final String methodName;
    private final Object target;
    private final Object[] arguments;
    /**
     * Built from the runtime classes of the arguments, so a declared parameter type must equal
     * each argument's class exactly.
     */
    private final Class[] argumentTypes;
    private GameUI owner;

    /**
     * arguments and each of its elements must be non-null, because the class of each element is
     * read here.
     */
    public ReflectiveActionListener(final Object tar, final String mName, final Object[] arguments) {
      this.target = tar;
      this.methodName = mName;
      this.arguments = arguments;
      this.argumentTypes = new Class[this.arguments.length];

      // Counts down from the last index to 0, filling one type per argument.
      for (int i = this.argumentTypes.length; --i >= 0;) {
        this.argumentTypes[i] = this.arguments[i].getClass();
      }
    }

    public ReflectiveActionListener(final Object tar, final String mName) {
      this(tar, mName, new Object[0]);
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
      try {
        // The method is looked up on every action event and must be public, since getMethod only
        // finds public members. A wrong name or wrong parameter types only shows up when the item
        // is clicked, and it is then reported by the catch below.
        final Method method = this.target.getClass().getMethod(this.methodName, this.argumentTypes);
        // Any exception thrown inside the invoked handler arrives wrapped in
        // InvocationTargetException and is shown by the catch below.
        method.invoke(this.target, this.arguments);
      } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
          | InvocationTargetException e1) {
        // failed invocations are shown to the user
        JOptionPane.showMessageDialog(GameUI.this, String.valueOf(e1 instanceof InvocationTargetException
            ? e1.getCause() : e1), "Error", JOptionPane.ERROR_MESSAGE);
        return;
      }
    }
  }

  @Override
  public String getAppletInfo() {
    return "GameMaster by Alex Sample";
  }

  /**
   * Window displaying a help page.
   */
  static final class HelpFrame extends JFrame {

    private static final long serialVersionUID = -7700471054488678048L;
    private String section;
    private JEditorPane editorPane;

    /**
     * No section is given, so the page is not scrolled after painting.
     */
    public HelpFrame(final String title) {
      this(title, null);
    }

    public HelpFrame(final String title, final String sec) {
      this.section = sec;
      // Capitalises the first letter, so "rules" becomes the title "Rules"; a one-character name
      // leaves the frame untitled.
      if (title.length() > 1) {
        this.setTitle(title.substring(0, 1).toUpperCase() + title.substring(1));
      }
      // The page is the resource named title plus ".html", found relative to this frame's class.
      final String url = title + ".html";
      this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      try {
        this.editorPane = new JEditorPane();
        this.editorPane.setEditable(false);
        this.editorPane.setPage(this.getClass().getResource(url));
        this.add(new JScrollPane(this.editorPane), BorderLayout.CENTER);

        final Dimension screenSize = this.getToolkit().getScreenSize();
        // Shifting left by 3 and dividing by 10 gives 80% of the screen; 1920×1080 gives 1536×864,
        // placed at 192 from the left and 108 from the top.
        final int width = (screenSize.width << 3) / 10;
        final int height = (screenSize.height << 3) / 10;

        this.setBounds(width / 8, height / 8, width, height);
      } catch (final IOException e) {
        JOptionPane.showMessageDialog(this, "Error displaying " + url, "Error",
            JOptionPane.ERROR_MESSAGE);
      }

    }

    @Override
    public final void paint(final Graphics graphics) {
      super.paint(graphics);
      // After each paint, the jump to the section anchor is queued on the event thread so the page
      // is laid out before it scrolls; nothing is queued when no section was given.
      final Runnable runnie = new Runnable() {
        @Override
        public final void run() {
          HelpFrame.this.editorPane.scrollToReference(HelpFrame.this.section);
        }
      };
      if (this.section != null) {
        SwingUtilities.invokeLater(runnie);
      }
    }
  }

}
