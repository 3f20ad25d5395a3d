/*
 * Paints the board into a Swing panel: two colours of loops at the four corners with their circuit
 * lines, a gradient square, the pieces, row and column labels, a turn marker beside each row, the
 * selected piece, the last move and the moves generated for the selected piece. Board positions
 * map to pixels as offset plus index times squareWidth, so pieces sit on line crossings, six of
 * them spanning five squares. The base class flags mirrored and rotated decide which cell is read
 * for each screen position and transform moves before they are drawn. Drawing order matters: loops
 * come first so the filled board square covers their inner quarters.
 */
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;

public class SurakartaBoardDisplay extends BoardDisplay {

	private static final long serialVersionUID = 3251171504086625133L;
	/**
	 * Default one-pixel stroke for outlines; the thick stroke is 8 pixels wide for loops and
	 * lines.
	 */
	private static final BasicStroke thinStroke = new BasicStroke();
	private static final BasicStroke thickStroke = new BasicStroke(8f);
	
	public SurakartaBoardDisplay() {
		super();
	}

	/**
	 * Board squares shrink to two thirds of the base width to leave room for the loops; the click
	 * listener is given 2.5 squares each way, close to the 2.65-square offset used when painting.
	 */
	public SurakartaBoardDisplay(Board3 board, GameUI gameUI) {
		super(board, gameUI);
		//smaller squares leave room for the loops around the board
		squareWidth = 2*squareWidth/3;
		squareHeight = squareWidth;
		addMouseListener(new BoardClickListener((int)(2.5*squareWidth), (int)(2.5*squareHeight)));
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		
		// Pieces are two thirds of a square wide, e.g. 20 pixels when squareWidth is 30.
		int checkerWidth = 4*squareWidth/6;
		Font coordinateFont = new Font( "Serif", Font.BOLD, squareWidth);
		
		Ellipse2D.Float checkerShape = new Ellipse2D.Float(0, 0, checkerWidth, checkerWidth);
		Ellipse2D.Float smallCircle = new Ellipse2D.Float(0, 0, (float)squareWidth/3, (float)squareWidth/3);
		
		// The gradient repeats, since its last argument makes it cyclic, every half square.
		GradientPaint backgroundPaint = new GradientPaint(0, 0, new Color(220, 160, 5), squareWidth/2f, squareHeight/2f, new Color(255, 220, 200), true);
		
		//offset of the board from the top left corner of the panel
		int offset;
		// y starts at the board's top edge and moves down one square per row in the loop below.
		int y = offset = (int)(2.65*squareWidth);
		
		//inner loops at the four corners
		Ellipse2D.Float ellipse = new Ellipse2D.Float(offset-squareWidth, offset-squareWidth, 2*squareWidth, 2*squareWidth);
		g2d.setStroke(thickStroke);
		g2d.setPaint(Color.BLUE);
		g2d.draw(ellipse);
		ellipse = new Ellipse2D.Float(offset-squareWidth, offset-squareWidth+5*squareWidth,
		2*squareWidth, 2*squareWidth);
		g2d.draw(ellipse);
		ellipse = new Ellipse2D.Float(offset-squareWidth+5*squareWidth, offset-squareWidth+5*squareWidth,
		2*squareWidth, 2*squareWidth);
		g2d.draw(ellipse);
		ellipse = new Ellipse2D.Float(offset-squareWidth+5*squareWidth, offset-squareWidth,
		2*squareWidth, 2*squareWidth);
		g2d.draw(ellipse);
		
		//outer loops at the four corners
		ellipse = new Ellipse2D.Float(offset-2*squareWidth, offset-2*squareWidth,
		4*squareWidth, 4*squareWidth);
		g2d.setStroke(thickStroke);
		g2d.setPaint(Color.GREEN);
		g2d.draw(ellipse);
		ellipse = new Ellipse2D.Float(offset-2*squareWidth, offset-2*squareWidth+5*squareWidth,
		4*squareWidth, 4*squareWidth);
		g2d.draw(ellipse);
		ellipse = new Ellipse2D.Float(offset-2*squareWidth+5*squareWidth, offset-2*squareWidth+5*squareWidth,
		4*squareWidth, 4*squareWidth);
		g2d.draw(ellipse);
		ellipse = new Ellipse2D.Float(offset-2*squareWidth+5*squareWidth, offset-2*squareWidth,
		4*squareWidth, 4*squareWidth);
		g2d.draw(ellipse);

		//background
		g2d.setStroke(thinStroke);
		g2d.setPaint(backgroundPaint);
		// The board is five squares on a side, placed at offset in both directions.
		Rectangle boardRectangle = new Rectangle(0, 0, squareWidth*5, squareWidth*5);
		boardRectangle.setLocation(offset, offset);
		g2d.fill(boardRectangle);

		g2d.setFont(coordinateFont);
		
		//draw outer lines
		g2d.setStroke(thickStroke);
		g2d.setPaint(Color.YELLOW);
		g2d.drawLine(offset, offset, offset, offset+squareWidth*5);
		g2d.drawLine(offset, offset, offset+squareWidth*5, offset);
		g2d.drawLine(offset, offset+squareWidth*5, offset+squareWidth*5, offset+squareWidth*5);
		g2d.drawLine(offset+squareWidth*5, offset, offset+squareWidth*5, offset+squareWidth*5);
		
		//inner circuit lines
		g2d.setStroke(thickStroke);
		g2d.setPaint(Color.BLUE);
		// Inner circuit lines run one square in from each edge (at 1 and 4 squares), matching the
		// blue loops.
		g2d.drawLine(offset+squareWidth, offset, offset+squareWidth, offset+squareWidth*5);
		g2d.drawLine(offset, offset+squareWidth, offset+squareWidth*5, offset+squareWidth);

		g2d.drawLine(offset, offset+(squareWidth<<2), offset+squareWidth*5, offset+(squareWidth<<2));
		g2d.drawLine(offset+(squareWidth<<2), offset, offset+(squareWidth<<2), offset+squareWidth*5);

		//outer circuit lines
		g2d.setPaint(Color.GREEN);
		// Outer circuit lines run at 2 and 3 squares, matching the green loops.
		g2d.drawLine(offset+2*squareWidth, offset, offset+2*squareWidth, offset+squareWidth*5);
		g2d.drawLine(offset, offset+2*squareWidth, offset+squareWidth*5, offset+2*squareWidth);
		
		g2d.drawLine(offset, offset+squareWidth*3, offset+squareWidth*5, offset+squareWidth*3);
		g2d.drawLine(offset+squareWidth*3, offset, offset+squareWidth*3, offset+squareWidth*5);

		//row numbers, pieces and the side-to-move marker of each row
		g2d.setStroke(thinStroke);
		for (int i = 0; i<board.height; ++i, y += squareWidth) {
			g2d.setPaint(Color.black);
			// With exactly one of mirrored and rotated set, rows are numbered from 1 at the top;
			// otherwise numbering counts down from board.height.
			if (mirrored != rotated) g2d.drawString(""+ (i + 1), 0, y+(squareWidth>>1));
			else g2d.drawString(""+(board.height-i), 0, y+(squareWidth>>1));
			int x = offset;
			for (int j = 0; j<board.width; ++j, x += squareWidth) {
				int checker = mirrored ? board.cells[board.height-1-i][j] : 
					board.cells[i][j];
				// When rotated, this replaces the choice above, also reversing the column.
				if (rotated) checker = board.cells[mirrored ? i : board.height-1-i][board.width-1-j];

				// Centres the piece on the crossing at (x, y).
				checkerShape.x = x-(checkerWidth>>1);
				checkerShape.y = y-(checkerWidth>>1);
				// Side -1 is drawn white with a black outline; side 1 is drawn solid in the black
				// paint set earlier.
				if (checker == -1) {
					g2d.setPaint(Color.white);
					g2d.fill(checkerShape);
					g2d.setPaint(Color.black);
					g2d.draw(checkerShape);
				}
				else if (checker == 1) {
					g2d.draw(checkerShape);
					g2d.fill(checkerShape);
				}
			}
			g2d.setPaint(turnColor);
			
			// After the inner loop x lies one square past the last column, so each row's marker
			// sits 1.5 squares further right, in turnColor.
			smallCircle.x = (int)(x+1.5*squareWidth);
			smallCircle.y = y;
			g2d.fill(smallCircle);
			g2d.setPaint(Color.black);
			g2d.draw(smallCircle);
		}
		
		//column letters
		for (int i = board.width; --i >= 0; ) {
			// Letters start at 'A' (code 65) and are set half a square left of each column line,
			// two squares below the last row.
			g2d.drawString(""+(char)((rotated ? board.width-1-i : i)+65), 
					       (int)((i-.5)*squareWidth+offset), 
					       (board.height+2)*squareWidth+offset);
		}
		
		//draw selected piece
		Composite oldComposite = g2d.getComposite();
		// The selection is already in screen coordinates, so it is drawn without transformation.
		if (selectedRow >= 0 && selectedCol >= 0) {
			g2d.setStroke(thinStroke);
			g2d.setPaint(Color.ORANGE);
			//need to offset to board coordinates
			checkerShape.x = offset+selectedCol*squareWidth-(checkerWidth>>1);
			checkerShape.y = offset+selectedRow*squareWidth-(checkerWidth>>1);
			g2d.draw(checkerShape);
			// A 30% alpha fill shades the piece, then the previous composite is restored so later
			// drawing is opaque.
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
			g2d.fill(checkerShape);
			g2d.setComposite(oldComposite);
		}
		
		//last move: circle on its target square and a line back to its origin
		if (lastMove != null) {
			Move2 newlastmove;
			// A clone is transformed, so the stored lastMove stays in board coordinates.
			if (mirrored || rotated) {
				newlastmove = (Move2)lastMove.clone();
				if (mirrored) newlastmove.flipRows();
				if (rotated) newlastmove.rotate180();
			}
			else newlastmove = lastMove;

			g2d.setStroke(thinStroke);
			g2d.setPaint(Color.RED);
			checkerShape.x = offset+newlastmove.toCol*squareWidth-(checkerWidth>>1);
			checkerShape.y = offset+newlastmove.toRow*squareWidth-(checkerWidth>>1);
			g2d.draw(checkerShape);

			//draw line indicating direction of last move
			g2d.setStroke(thinStroke);
			g2d.drawLine(offset+(newlastmove.toCol*squareWidth),
					offset+(newlastmove.toRow*squareWidth),
					offset+(newlastmove.fromCol*squareWidth),
					offset+(newlastmove.fromRow*squareWidth));
		}

		//possible moves of the selected piece
		Move2 moves = null;
		if (selectedRow >= 0) {
			// Converts the screen selection back to board coordinates for the generator, using the
			// same row and column rules as the piece loop.
			if (mirrored != rotated) moves = 
				moveGenerator.addPieceMoves(null, board, board.sideToMove, board.height-1-selectedRow, rotated ? board.width-1-selectedCol : selectedCol);
			else moves = moveGenerator.addPieceMoves(null, board, board.sideToMove, selectedRow, rotated ? board.width-1-selectedCol : selectedCol);
		}
		// Each generated move is transformed in place into screen coordinates before its target is
		// shaded.
		for (Move2 nm = moves; nm != null; nm = nm.next) {
			if (mirrored) nm.flipRows();
			if (rotated) nm.rotate180();
			g2d.setPaint(Color.YELLOW);

			g2d.setStroke(thinStroke);
			checkerShape.x = offset+nm.toCol*squareWidth-(checkerWidth>>1);
			checkerShape.y = offset+nm.toRow*squareWidth-(checkerWidth>>1);
			
			g2d.draw(checkerShape);
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
			g2d.fill(checkerShape);
			g2d.setComposite(oldComposite);
		}
	}
}
