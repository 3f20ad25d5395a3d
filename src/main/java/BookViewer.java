/*
 * A Swing window for browsing an opening book as a tree of positions, changing the score of a leaf
 * entry, or extending the book by training. It also copies the selected position onto the main
 * game board. open takes the book and the game window, builds a root node from a copy of the
 * current board, and installs a fresh JTree. The BookNode children of that tree are read from the
 * book only when Swing first counts them. All three buttons share one actionPerformed that
 * dispatches on the event source, and score edits are written back into the book and saved to
 * disk.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * One shared frame is obtained through getInstance. open must be called before the listeners run,
 * because they all read the tree, game, book and ui fields that open sets.
 */
public final class BookViewer extends JFrame
    implements ActionListener, TreeSelectionListener {
	private static final long serialVersionUID = -4220317788839887487L;
	/**
	 * The evaluator taken from the display in open, used to build scratch boards and move
	 * generators for book lookups. It is transient, so it is skipped when the frame is serialized.
	 */
	private transient Game game;
    private OpeningBook book;
    private GameUI ui;
    /**
     * Replaced by a new JTree on every open call, which also replaces the scroll pane's view.
     */
    private JTree tree;
    private final JButton changeButton;
    private final JButton closeButton;
    private final JButton expandButton;
    private final JScrollPane scrollPane = new JScrollPane();

    private static BookViewer instance;

    /**
     * @return the singleton instance of the book viewer
     */
    public static synchronized BookViewer getInstance() {
        if (instance == null) {
            instance = new BookViewer();
        }
        return instance;
    }
    private BookViewer() {
    	super("View opening book");
        this.add(scrollPane, BorderLayout.NORTH);
        JPanel buttonPanel = new JPanel();
        GridBagConstraints gc = new GridBagConstraints();
        GridBagLayout gridbag = new GridBagLayout();
        changeButton = new JButton("Change Value");
        changeButton.addActionListener(this);
        gc.gridwidth = 1;
        gc.fill = GridBagConstraints.NONE;
        gridbag.setConstraints(changeButton, gc);
        buttonPanel.add(changeButton);
        expandButton = new JButton("Expand");
        // Expand and Close copy the preferred size of the Change Value button, so all three
        // buttons have the same size.
        expandButton.setPreferredSize(changeButton.getPreferredSize());
        expandButton.addActionListener(this);
        gc.gridwidth = GridBagConstraints.REMAINDER; //end row
        gridbag.setConstraints(expandButton, gc);
        buttonPanel.add(expandButton);
        closeButton = new JButton("Close");
        closeButton.setPreferredSize(changeButton.getPreferredSize());
        closeButton.addActionListener(this);
        gc.gridwidth = GridBagConstraints.REMAINDER; //end row
        gridbag.setConstraints(changeButton, gc);
        buttonPanel.add(closeButton);
        add(buttonPanel, BorderLayout.SOUTH);
        // Closing disposes the frame but keeps the singleton, so getInstance returns the same
        // frame and a later open can show it again.
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }

    public final void open(OpeningBook boek, GameUI fram) {
        this.ui = fram;
        BoardDisplay display = fram.getDisplay();
        // The display's evaluator for index 1 becomes the game used for every lookup in the viewer
        // and its nodes, and the display is told not to use the computer.
        game = display.getSBE(1);
        display.setNoComputer(true);
        this.book = boek;
        // The live board is copied, so restarting it with game for both sides leaves the displayed
        // board untouched.
        Board3 altb = display.getBoard().copy();
        altb.startGame(game, game);
        BookEntry rootEntry = boek.findEntry(altb);
        // A position missing from the book gets 0 as the root value, which is what the tooltip
        // then shows.
        int value = (rootEntry != null) ? rootEntry.score : 0;
        DefaultMutableTreeNode root = new BookNode(altb, "Root Node", value);
        tree = new JTree(root);
        scrollPane.setViewportView(tree);
        // Tooltips only appear once the tree is registered here, so the renderer's value text
        // depends on this call.
        ToolTipManager.sharedInstance().registerComponent(tree);
        DefaultTreeCellRenderer renderer = new BookCellRenderer();
        tree.setCellRenderer(renderer);
        tree.addTreeSelectionListener(this);
        // The width is fixed at 460. The height is the scroll pane's preferred height plus the
        // Close button's height plus 40 pixels.
        this.setSize(460, 30 + (int) (10+scrollPane.getPreferredSize().
                                            getHeight() +
                                            closeButton.getPreferredSize().getHeight()));
    }

    @Override
    public final void valueChanged(TreeSelectionEvent event) {
        BookNode node;
        // A null selection, as when the selection is cleared, is ignored.
        if ((node = (BookNode) tree.getLastSelectedPathComponent()) != null) {
            BoardDisplay display = ui.getDisplay();
            Board3 board = display.getBoard();
            // The node's snapshot of cells and side replaces the contents of the live board, then
            // repaint shows that position.
            board.loadCells(node.squares);
            board.reset(node.side);
            display.repaint();
        }
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        Object component = e.getSource();
        if (component == changeButton) {
            Object lastSelectedPathComponent = tree.getLastSelectedPathComponent();
            if (lastSelectedPathComponent != null) {
                BookNode node = (BookNode) lastSelectedPathComponent;
                Object input;
                // The dialog starts with the node's current value. Cancel returns null and leaves
                // the book unchanged.
                if ((input = JOptionPane.showInputDialog(this,
                                                     "Give me the value?",
                                                     "Book Value",
                                                     JOptionPane.QUESTION_MESSAGE,
                                                     null,
                                                     null,
                                                     new Integer(node.value))) != null) {
                    // The scratch board is rebuilt from the node's snapshot, so the lookup does
                    // not depend on what the display currently shows.
                    Board3 ld = new Board3(game.getMoveGenerator(), game);
                    ld.loadCells(node.squares);
                    ld.reset(node.side);
                    BookEntry lai;
                    // Only entries with depth 0 or 1 may be edited. A position that is absent from
                    // the book, or that has depth 2 or more, is refused.
                    if ((lai = book.findEntry(ld)) == null ||
                        lai.depth > 1) {
                        JOptionPane.showMessageDialog(this,
                                                      "Select a leaf node",
                                                      "Error",
                                                      JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    
                    // Non-numeric input or a value outside the short range is reported and
                    // leaves the book unchanged.
                    try {
                        lai.score = Short.parseShort(input.toString().trim());
                    } catch (NumberFormatException e1) {
                        JOptionPane.showMessageDialog(this, "Not a number", "Error",
                                                      JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    // findEntry hands back a copy, so the new score only reaches the stored entry
                    // through addEntry. addEntry finds the matching symmetric entry and copies the
                    // stats into it.
                    book.addEntry(lai);
                    ld.startGame(game, game);
                    long currentTimeMillis = System.currentTimeMillis();
                    Log.debug("Start consistency");
                    // The change is propagated through the book starting from ld, and the whole
                    // book is then written to disk. The elapsed milliseconds are logged around the
                    // update.
                    BookBuilder.updateBook(ld, book);
                    Log.debug("Minimax time: " + (System.currentTimeMillis() - currentTimeMillis));
                    book.save();
                }
            } else {
                JOptionPane.showMessageDialog(this, "Select a node", "Error",
                                              JOptionPane.WARNING_MESSAGE);
            }
        
        } else if(component == expandButton) {
        	String input;
        	int depth;
        	// Cancel returns null. Integer.parseInt rejects null with NumberFormatException, so a
        	// cancel is reported as Not a number.
        	input = JOptionPane.showInputDialog(this,"Analyse Depth:","2");
        	try {
        	    // A depth of 1 or less, for example 1, is refused before any training starts.
        	    if((depth = Integer.parseInt(input))<2) {
                    JOptionPane.showMessageDialog(this, "Should be bigger than 1", "Error",
                    		JOptionPane.ERROR_MESSAGE);
        	    	return;
        	    }
    			BookBuilder.trainBook(ui.getDisplay().getSBE(1),depth);
    			// The tree is rebuilt from the book freshly loaded from disk, so positions added
    			// by training become visible. The previous book object is replaced.
    			open(OpeningBook.loadOrCreate(game), ui);
        	}
        	catch(NumberFormatException e1) {
                JOptionPane.showMessageDialog(this, "Not a number", "Error",
                		JOptionPane.ERROR_MESSAGE);
        		return;
        	}
        } else if(component == closeButton) {
            this.dispose();
        }
    }

	@SuppressWarnings("unused")
	private void changeValue() {
        Object node;
        if ((node = tree.getLastSelectedPathComponent()) != null) {
            BookNode knoop = (BookNode) node;
            Object input;
            if ((input = JOptionPane.showInputDialog(this,
                                                     "Give me the value?",
                                                     "Book Value",
                                                     JOptionPane.QUESTION_MESSAGE,
                                                     null,
                                                     null,
                                                     new Integer(knoop.value))) != null) {
                Board3 my_board = new Board3(game.getMoveGenerator(), game);
               	my_board.loadCells(knoop.squares);
                my_board.reset(knoop.side);
                BookEntry entry;
                if ((entry = book.findEntry(my_board)) == null ||
                    entry.depth > 1) {
                    JOptionPane.showMessageDialog(this, "Select a leaf node", "Error",
                                                  JOptionPane.WARNING_MESSAGE);
                    return;
                }

                entry.score = Short.parseShort(input.toString().trim());
                book.addEntry(entry);
                my_board.startGame(game, game);
                long hulp = System.currentTimeMillis();
                Log.debug("Start consistency");
                BookBuilder.updateBook(my_board, book);

                Log.debug("Minimax time: " + (System.currentTimeMillis() - hulp));
                book.save();
            }
        } else {
            JOptionPane.showMessageDialog(this, "Select a node", "Error", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * A tree node that holds a snapshot of one position: its cells, the side to move and the book
     * score shown in the tooltip. No children are built when the node is created.
     */
    final class BookNode
        extends DefaultMutableTreeNode {
    	private static final long serialVersionUID = -30907779139553267L;
    	private boolean childrenLoaded = false;
        public int value;
        private final byte[][] squares;
        private final int side;
        /**
         * The enclosing viewer, whose game and book are read when the children are built.
         */
        private BookViewer owner;

        public BookNode(Board3 b, String info, int value) {
            super();
            owner = BookViewer.this;
            // The cells are copied one by one, so later moves on the source board do not change
            // this node.
            squares = new byte[Board3.height][Board3.width];
            for(int x=Board3.width;--x>=0;)
                for(int y=Board3.height;--y>=0;)
                    this.squares[x][y] = b.cells[x][y];
            side = b.sideToMove;
            this.value = value;
            setUserObject(info);
        }

        @Override
        public final boolean isLeaf() {
            // Every node reports itself as non-leaf, so the tree always offers an expand handle. A
            // position without book continuations simply expands to nothing.
            return false;
        }

        // children are created lazily from the book the first time they are counted
        @Override
        public final int getChildCount() {
            if (childrenLoaded == false) {
            		// The flag is set before building, so a failed lookup is not repeated and
            		// children are added only once.
            		childrenLoaded = true;
                Board3 ld = new Board3(owner.game.getMoveGenerator(), owner.game);
                ld.loadCells(squares);
                ld.reset(side);
                BookEntry lai;
                if ((lai = owner.book.findEntry(ld)) == null) {
                    return super.getChildCount();
                }
                // Depth 0 marks a position with no explored continuations, so it gets no children.
                if (lai.depth == 0) {
                    return super.getChildCount();
                }
                if (lai.depth == 1) {
                    // Depth 1 has a single book move. Its child is the position after that move,
                    // labelled with the move and carrying the parent entry's score.
                    Move2 lag = owner.book.getBookMove(ld);
                    lag.makeMove(ld);
                    BookNode node1 = owner.new
                        BookNode(ld, lag.
                                 toString(),
                                 lai.score);
                    add(node1);
                    // Undoing the move puts ld back at this node's position. The child already
                    // holds its own copy of the cells.
                    lag.undoMove(ld);
                } else {
                    // For deeper entries every generated move is tried. Moves that lead to a book
                    // position take that entry's score, so sortList can order them for the side to
                    // move.
                    Move2 lag = owner.game.getMoveGenerator().generateMoves(ld,ld.sideToMove);
                    for (Move2 m = lag; m != null; m = m.next) {
                        m.makeMove(ld);
                        BookEntry lai1;
                        if ((lai1 = owner.book.findEntry(ld)) != null) {
                            if (lai1.depth >= 0) {
                                m.score = lai1.score;
                            }
                        }
                        m.undoMove(ld);
                    }
                    Move2 lag1 = Move2.sortList(lag,ld.sideToMove);
                    // A second pass walks the sorted list and adds a child only for moves that
                    // reach a book position. Each move is undone before the next one is tried.
                    for (Move2 m = lag1; m != null; m = m.next) {
                        m.makeMove(ld);
                        BookEntry lai1;
                        if ((lai1 = owner.book.findEntry(ld)) != null) {
                            if (lai1.depth >= 0) {
                                BookNode node1 = owner.
                                    new BookNode(ld,
                                                 m.toString(),
                                                 lai1.score);
                                add(node1);
                            }
                        }
                        m.undoMove(ld);
                    }
                }
            }
            // Later calls skip the building and only count the children already added.
            return super.getChildCount();
        }

        private void loadChildren() {
        	childrenLoaded = true;
            Board3 board = new Board3(owner.game.getMoveGenerator(), owner.game);
            board.loadCells(squares);
            board.reset(side);
            BookEntry entry;
            if ((entry = owner.book.findEntry(board)) == null) {
                return;
            }
            if (entry.depth == 0) {
                return;
            }
            if (entry.depth == 1) {
                Move2 lag = owner.book.getBookMove(board);
                lag.makeMove(board);
                BookNode node1 = owner.
                    new BookNode(board, lag.toString(),
                                 entry.score);
                add(node1);
                lag.undoMove(board);
            } else {
                Move2 movelist = owner.game.getMoveGenerator().generateMoves(board,board.sideToMove);
                for (Move2 m = movelist; m != null; m = m.next) {
                    m.makeMove(board);
                    if ((entry = owner.book.findEntry(board)) != null) {
                        if (entry.depth >= 0) {
                            m.score = entry.score;
                        }
                    }
                    m.undoMove(board);
                }
                Move2 lag1 = Move2.sortList(movelist,board.sideToMove);
                for (Move2 m = lag1; m != null; m = m.next) {
                    m.makeMove(board);
                    if ((entry = owner.book.findEntry(board)) != null) {
                        if (entry.depth >= 0) {
                            BookNode node = owner.
                                new BookNode(board,
                                             m.toString(),
                                             entry.score);
                            add(node);
                        }
                    }
                    m.undoMove(board);
                }
                return;
            }
        }
    }

    static final class BookCellRenderer
        extends DefaultTreeCellRenderer {
    	private static final long serialVersionUID = -838197617493752738L;
    	/**
    	 * The icons are loaded once, when the class is initialised, and are shared by every
    	 * renderer.
    	 */
    	private static final ImageIcon whiteBullet;
        private static final ImageIcon blackBullet;
        static {
            whiteBullet = new ImageIcon(GameMaster.loadImage("white_bullet.gif"));
            blackBullet = new ImageIcon(GameMaster.loadImage("black_bullet.gif"));
        }

        private BookCellRenderer() {
        }

        @Override
        public final Component getTreeCellRendererComponent(JTree tree,
        		Object value, boolean sel,
        		boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            BookNode knoop = (BookNode) value;
            // Side 1 is drawn with the black bullet, and any other value with the white one.
            if (knoop.side == 1) {
                setIcon(blackBullet);
            } else {
                setIcon(whiteBullet);
            }
            this.setToolTipText("Value: "+knoop.value);
            return this;
        }

    }
}
