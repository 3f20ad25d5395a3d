/*
 * Draws the board as a grid of scaled tile images, with row numbers down the left, column letters
 * along the bottom and a turn-colored dot after each row. It then overlays highlights for the
 * selected square, the last move and the selected piece's moves. The constructor scales four
 * static piece images and the two inherited empty-square images to one square size, and blocks
 * until a MediaTracker reports all six finished, so paintComponent can draw them at once.
 * paintComponent maps each screen row and column to a board cell through the mirrored and rotated
 * flags, and picks each image from the cell value and the square's parity. resetState also sets
 * the shared Board3.maxTimeMillis.
 */
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;

public class KnightThroughBoardDisplay extends CheckerLikeBoardDisplay {
	private static final long serialVersionUID = 156091758220558424L;

	/**
	 * Loaded once in the static block and shared by all instances; each instance keeps its own
	 * scaled copies below.
	 */
	private static final Image redKnightImage, blueKnightImage;
	private static final Image redBlueKnightImage, blueRedKnightImage;

	private final Image scaledRedKnightImage, scaledBlueKnightImage;
	private final Image scaledRedBlueKnightImage, scaledBlueRedKnightImage;
	private final Image scaledWhiteSquareImage, scaledBlackSquareImage;

	/**
	 * The font size equals squareWidth, so a label is about one square tall; row labels are drawn
	 * with their baseline at y + squareWidth.
	 */
	private final Font labelFont = new Font("Serif", Font.BOLD, squareWidth);
	/**
	 * Reused for every outlined square; each highlight moves it with setLocation instead of
	 * allocating a new rectangle.
	 */
	private final Rectangle cellRect = new Rectangle(0, 0, squareWidth, squareHeight);
	/**
	 * A third of a square in each dimension; x and y are overwritten before each fill, both for
	 * the turn dot and for the last move's origin.
	 */
	private final Ellipse2D.Float dotEllipse = new Ellipse2D.Float(0.0f, 0.0f, squareWidth / 3.0f, squareHeight / 3.0f);

	/**
	 * thinStroke is the default one-pixel stroke used for the last move's dot and line;
	 * thickStroke outlines the highlighted squares.
	 */
	private static final BasicStroke thinStroke = new BasicStroke();
	private static final BasicStroke thickStroke = new BasicStroke(2.0f);

	static {
		redKnightImage = GameMaster.loadImage("rrknight.gif");
		blueKnightImage = GameMaster.loadImage("rbknight.gif");
		redBlueKnightImage = GameMaster.loadImage("brknight.gif");
		blueRedKnightImage = GameMaster.loadImage("bbknight.gif");
	}

	/**
	 * getScaledInstance may produce its image asynchronously, so all six scaled images go under
	 * tracker id 0 and the loop below waits for them before painting can use them.
	 */
	public KnightThroughBoardDisplay(Board3 board, GameUI appl) {
		super(board, appl);
		scaledRedKnightImage = redKnightImage.getScaledInstance(squareWidth, squareHeight, Image.SCALE_SMOOTH);
		scaledBlueKnightImage = blueKnightImage.getScaledInstance(squareWidth, squareHeight, Image.SCALE_SMOOTH);
		scaledRedBlueKnightImage = redBlueKnightImage.getScaledInstance(squareWidth, squareHeight, Image.SCALE_SMOOTH);
		scaledBlueRedKnightImage = blueRedKnightImage.getScaledInstance(squareWidth, squareHeight, Image.SCALE_SMOOTH);
		// The empty-square images come from the superclass; the white one is drawn on even
		// (row+col) squares and the black one on odd squares.
		scaledWhiteSquareImage = emptyRedSquareImage.getScaledInstance(squareWidth, squareHeight, Image.SCALE_SMOOTH);
		scaledBlackSquareImage = emptyBlueSquareImage.getScaledInstance(squareWidth, squareHeight, Image.SCALE_SMOOTH);

		MediaTracker tracker = new MediaTracker(appl);
		tracker.addImage(scaledRedKnightImage, 0);
		tracker.addImage(scaledBlueKnightImage, 0);
		tracker.addImage(scaledRedBlueKnightImage, 0);
		tracker.addImage(scaledBlueRedKnightImage, 0);
		tracker.addImage(scaledWhiteSquareImage, 0);
		tracker.addImage(scaledBlackSquareImage, 0);
		// waitForAll can return early on interruption, which is swallowed, so the loop repeats
		// until checkAll(true) reports every image finished, aborted or errored.
		do {
			try {
				tracker.waitForAll();
			} catch (InterruptedException e) {
			}
		} while (!tracker.checkAll(true));
	}

	@Override
	public void paintComponent(Graphics g) {
		// Lets the UI delegate paint the background on a separate Graphics from g.create(), so its
		// settings do not carry into the drawing below.
		if (ui != null) {
			Graphics scratchGraphics = (g == null) ? null : g.create();
			try {
				ui.update(scratchGraphics, this);
			} finally {
				scratchGraphics.dispose();
			}
		}

		final Graphics2D g2d = (Graphics2D) g;
		int y = 0;

		g2d.setFont(labelFont);

		// y is the top of the current screen row, with screen row 0 at the top.
		for (int row = 0; row < Board3.height; row++) {
			g2d.setPaint(Color.black);
			// Labels use the same row flip as the cell lookup: with height 8, the top row reads 8
			// when mirrored and rotated agree and 1 when exactly one of them is set.
			if (mirrored != rotated)
				g2d.drawString(new StringBuilder().append(row + 1).toString(), 0, y + squareWidth);
			else
				g2d.drawString(new StringBuilder().append(Board3.height - row).toString(), 0, y + squareWidth);

			// Cells start one square in from the left, leaving the first square of each row for
			// the label.
			int x = squareWidth;
			for (int col = 0; col < Board3.width; col++) {
				byte cell;
				Image img;

				// Screen row maps to board row height-1-row when exactly one of mirrored and
				// rotated is set, and screen column to width-1-col when rotated; with width 8 and
				// rotated, screen column 0 shows board column 7. A cell of -1 and a cell of 1 each
				// have a pair of images, and any other value shows an empty square. Even screen
				// (row+col) picks the first image of the pair.
				if ((cell = board.cells[mirrored != rotated ? Board3.height - 1 - row : row][rotated ? Board3.width - 1 - col : col]) == -1) {
					if (((row + col) & 1) == 0)
						img = scaledRedKnightImage;
					else
						img = scaledBlueKnightImage;
				} else if (cell == 1) {
					if (((row + col) & 1) == 0)
						img = scaledRedBlueKnightImage;
					else
						img = scaledBlueRedKnightImage;
				} else if (((row + col) & 1) == 0)
					img = scaledWhiteSquareImage;
				else
					img = scaledBlackSquareImage;

				g2d.drawImage(img, x, y, gameUI);
				x += squareWidth;
			}

			// After the last column, x is one square past the board; the dot sits half a square in
			// from there, filled with turnColor and outlined in black.
			g2d.setPaint(turnColor);
			dotEllipse.x = x + squareWidth / 2;
			dotEllipse.y = y + squareHeight / 2;
			g2d.fill(dotEllipse);
			g2d.setPaint(Color.black);
			g2d.draw(dotEllipse);
			y += squareHeight; // next row on Y axis
		}

		// Column letters go on the line below the board, at baseline (height+1)*squareHeight;
		// rotation reverses them, so with width 8 screen column 0 is labeled H.
		for (int i = Board3.width; --i >= 0;) {
			g2d.drawString(new StringBuilder().append((char) ((rotated ? Board3.width - 1 - i : i) + 'A')).toString(), 
					(i + 1) * squareWidth, (Board3.height + 1) * squareHeight);
		}

		// Saved so each 30% translucent fill can be followed by a return to the original
		// composite.
		final Composite originalComposite = g2d.getComposite();
		Move2 move = null;

		// selectedRow and selectedCol are screen positions used without flipping, and a negative
		// value means no selection; the square gets a green outline and a translucent green fill.
		if (selectedRow >= 0 && selectedCol >= 0) {
			g2d.setStroke(thickStroke);
			g2d.setPaint(Color.green);
			cellRect.setLocation((selectedCol + 1) * squareWidth, selectedRow * squareHeight);
			g2d.draw(cellRect);
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
			g2d.fill(cellRect);
			g2d.setComposite(originalComposite);
		}

		// lastMove holds board coordinates; when the view is flipped, a clone is converted to
		// screen coordinates, and otherwise lastMove is drawn as it is.
		if (lastMove != null) {
			Move2 zet;
			if (mirrored || rotated) {
				zet = (Move2) lastMove.clone();
				if (mirrored) zet.flipRows();
				if (rotated) zet.rotate180();
			} else
				zet = lastMove;

			g2d.setStroke(thickStroke);
			g2d.setPaint(Color.blue);
			// The destination gets a blue outline; the origin gets a blue dot offset by a third of
			// a square, and a line joins the centres of the two squares.
			cellRect.setLocation((zet.toCol + 1) * squareWidth, zet.toRow * squareHeight);
			g2d.draw(cellRect);

			g2d.setStroke(thinStroke);
			dotEllipse.x = ((zet.fromCol + 1) * squareWidth) + (squareWidth / 3);
			dotEllipse.y = (zet.fromRow * squareHeight) + (squareHeight / 3);
			g2d.fill(dotEllipse);
			g2d.drawLine((zet.toCol + 1) * squareWidth + squareWidth / 2, zet.toRow * squareHeight + squareHeight / 2,
					(zet.fromCol + 1) * squareWidth + squareWidth / 2, zet.fromRow * squareHeight + squareHeight / 2);
		}

		// The selection is mapped back to a board square (row flipped when exactly one of mirrored
		// and rotated is set, column flipped when rotated), and moves from there are generated for
		// board.sideToMove.
		if (selectedRow >= 0) {
			if (mirrored != rotated) {
				move = moveGenerator.addPieceMoves(null, board, board.sideToMove, Board3.height - 1 - selectedRow, rotated ? Board3.width - 1 - selectedCol : selectedCol);
			} else
				move = moveGenerator.addPieceMoves(null, board, board.sideToMove, selectedRow, rotated ? Board3.width - 1 - selectedCol : selectedCol);
		}

		// Generated moves form a list linked through next; each one is changed in place to screen
		// coordinates and drawn with a yellow outline and a translucent yellow fill.
		while (move != null) {
			if (mirrored) move.flipRows();
			if (rotated) move.rotate180();

			g2d.setPaint(Color.yellow);
			g2d.setStroke(thickStroke);
			cellRect.setLocation((move.toCol + 1) * squareWidth, move.toRow * squareHeight);
			g2d.draw(cellRect);
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
			g2d.fill(cellRect);
			g2d.setComposite(originalComposite);
			move = move.next;
		}
	}

	@Override
	protected final void resetState() {
		super.resetState();
		// After the inherited reset, the shared time limit is set to 15 minutes, which is 900000
		// ms.
		Board3.maxTimeMillis = 15 * 60 * 1000;
	}
}
