import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;

/**
 * Shared board rendering for two-colour square boards; subclasses supply game rules and
 * networking, while this class draws cells, pieces, the side-to-move marker, selection, last move
 * and legal targets.
 */
public
abstract
class CheckerLikeBoardDisplay extends BoardDisplay {

	private static final long serialVersionUID = -514049406507724594L;

	private static final Image redPieceImage = GameMaster.loadImage("rrpiece.gif");
    private static final Image redBluePieceImage = GameMaster.loadImage("rbpiece.gif");
    private static final Image blueRedPieceImage = GameMaster.loadImage("brpiece.gif");
    private static final Image bluePieceImage = GameMaster.loadImage("bbpiece.gif");
    
    protected final static Image emptyRedSquareImage = GameMaster.loadImage("rempty.gif");
    protected final static Image emptyBlueSquareImage = GameMaster.loadImage("bempty.gif");

    /**
     * Scaled copies are made once per display because the cell size squareWidth and squareHeight are only
     * known per instance, while the source images are shared statically.
     */
    private final Image scaledRrPieceImage;
    private final Image scaledRbPieceImage;
    private final Image scaledBrPieceImage;
    private final Image scaledBbPieceImage;
    private final Image scaledEmptyRedImage;
    private final Image scaledEmptyBlueImage;

    /**
     * Font size equals the cell width squareWidth, so rank numbers and column letters scale with the board.
     */
    private final Font font = new Font("Serif", Font.BOLD, squareWidth);
    private final Rectangle cellRect = new Rectangle(0, 0, squareWidth, squareHeight);
    private final Ellipse2D.Float pieceEllipse = new Ellipse2D.Float(0, 0, squareWidth-10, squareHeight-10);
    private final Ellipse2D.Float markerEllipse = new Ellipse2D.Float(0, 0, squareWidth/3f, squareHeight/3f);
    /**
     * Cyclic gradient repeating every half cell, so each cell shows the same shading pattern in
     * the fallback (non-image) drawing mode.
     */
    private final GradientPaint cellPaint = new GradientPaint(0, 0, new Color(220, 160, 5), squareWidth/2f, squareHeight/2f, new Color(255, 220, 200), true);

    private static final BasicStroke thinStroke = new BasicStroke();
    private static final BasicStroke thickStroke = new BasicStroke(2);

    public CheckerLikeBoardDisplay(Board3 board, GameUI appl) {
        super(board, appl);

        scaledRrPieceImage = redPieceImage.getScaledInstance(squareWidth,squareHeight,Image.SCALE_SMOOTH);
        scaledRbPieceImage = redBluePieceImage.getScaledInstance(squareWidth,squareHeight,Image.SCALE_SMOOTH);
        scaledBrPieceImage = blueRedPieceImage.getScaledInstance(squareWidth,squareHeight,Image.SCALE_SMOOTH);
        scaledBbPieceImage = bluePieceImage.getScaledInstance(squareWidth,squareHeight,Image.SCALE_SMOOTH);
        scaledEmptyRedImage =  emptyRedSquareImage.getScaledInstance(squareWidth,squareHeight,Image.SCALE_SMOOTH);
        scaledEmptyBlueImage =  emptyBlueSquareImage.getScaledInstance(squareWidth,squareHeight,Image.SCALE_SMOOTH);

        // The constructor blocks until all six scaled images finish loading; drawing before that
        // would show partly rendered or blank cells.
        MediaTracker tracker = new MediaTracker(appl);
        tracker.addImage (scaledRrPieceImage, 0);
        tracker.addImage (scaledRbPieceImage, 0);
        tracker.addImage (scaledBrPieceImage, 0);
        tracker.addImage (scaledBbPieceImage, 0);
        tracker.addImage (scaledEmptyRedImage, 0);
        tracker.addImage (scaledEmptyBlueImage, 0);
        // waitForAll can be interrupted, so the wait repeats until checkAll reports every image
        // done, whether loaded or errored.
        do {
            try {
                tracker.waitForAll();
            }
            catch (InterruptedException e) {}
        } while (!tracker.checkAll(true));

        // Falls back to painted shapes when no empty-square image is available.
        if (scaledEmptyBlueImage == null)
            setGifImages (false);
        
        // Clicks are mapped with a horizontal offset of one cell, squareWidth, matching the rank label
        // column drawn at x = 0.
        addMouseListener(new BoardClickListener(squareWidth, 0));
    }

    @Override
    public
    void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        int x, y = 0, lim, row;
        byte b;
        Image img;

        g2d.setFont(font);

        // Columns start at x = squareWidth because the first cell column is reserved for the rank number.
        for (row=0 ; row<Board3.height ; row++) {
        	// Draw marker indicating the rank of each row
            g2d.setPaint(Color.black);
            // When mirrored, ranks count upward from the top so labels stay attached to their
            // board rows after flipping.
            if (mirrored != rotated)
                g2d.drawString( "" + (row+1), 0, y+squareWidth);
            else
                g2d.drawString( "" + (Board3.height-row), 0, y+squareWidth);
            
            // Draw the row
            x = squareWidth;
            for (int col=0 ; col<Board3.width ; col++) {
            	// Determine the piece that needs to be drawn on this position
            	// by the color and position
	            if (mirrored)
	                b = board.cells[Board3.height-1-row][col];
	            else
	                b = board.cells[row][col];
	            if (rotated)
	                b = board.cells[mirrored ? row : Board3.height-1-row][Board3.width-1-col];
	            if (isGifImages()) {
	                if (b == -1) {
	                    // Square colour follows (row + col) parity, giving the checker pattern;
	                    // piece value -1 and 1 pick the two piece colours, anything else an empty
	                    // square.
	                    if( (row+col ) % 2 == 0) img = scaledRrPieceImage;
	                    else img = scaledRbPieceImage;
	                } else if (b == 1) {
	                    if( (row+col  ) % 2 == 0) img = scaledBrPieceImage;
	                    else img = scaledBbPieceImage;
	                } else {
	                    if( ( row+col ) % 2 == 0) img = scaledEmptyRedImage;
	                    else img = scaledEmptyBlueImage;
	                }
	                g2d.drawImage(img, x, y, gameUI);   // draw as image
	            } else {
	                g2d.setPaint(cellPaint);
	                cellRect.setLocation(x, y);
	                g2d.fill( cellRect );
	                g2d.setPaint(Color.black);
	                g2d.draw( cellRect );
	                pieceEllipse.x = x + 5;
	                pieceEllipse.y = y + 5;
	                if (b == 1) {
	                    g2d.draw(pieceEllipse);
	                    g2d.fill(pieceEllipse);
	                }
	                else if (b == -1) { // white piece
	                    g2d.setPaint(Color.white);
	                    g2d.fill(pieceEllipse);
	                    g2d.setPaint(Color.black);
	                    g2d.draw(pieceEllipse);
	                }
	            }
	            x += squareWidth;
            }
            
            // Draw the marker at the right side that indicates the color to move 
            g2d.setPaint(turnColor);
            // The side-to-move marker sits half a cell right of the last column, in every row.
            markerEllipse.x = x + squareWidth / 2;
            markerEllipse.y = y + squareHeight / 2;
            g2d.fill(markerEllipse);
            g2d.setPaint(Color.black);
            g2d.draw(markerEllipse);
            y += squareHeight;	// Proceed to the next row
        }

        // draw column letters below the board
        lim = Board3.width;
        // Letters are placed under column lim at x = (lim + 1) * squareWidth; for lim = 0 that is x = squareWidth, the
        // first board column.
        while (--lim >= 0) {
            g2d.drawString( "" + (char)((rotated ? Board3.width-1-lim : lim)+'A'), (lim+1)*squareWidth, (Board3.height+1)*squareHeight);
        }
        
        // Draw some shading on the cell selected by the user
        Composite originalComposite = g2d.getComposite();
        // Selected row and column are screen coordinates, so no mirroring is applied here.
        if (selectedRow >= 0 && selectedCol >= 0) {
            g2d.setStroke(thickStroke);
            g2d.setPaint(Color.green);
            cellRect.setLocation( (selectedCol+1)*squareWidth, selectedRow*squareHeight);
            g2d.draw( cellRect );
            // Highlights are filled at 30% opacity and the composite is restored immediately so
            // later drawing stays opaque.
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.3f));
            g2d.fill(cellRect);
            g2d.setComposite(originalComposite);
        }

        if (lastMove != null) {
            Move2 zet;
            if (mirrored || rotated) {
                // lastMove is cloned before flipping so the stored move keeps board coordinates.
                zet = (Move2) lastMove.clone();
                if (mirrored) zet.flipRows();
                if (rotated) zet.rotate180();
            }
            else {
                zet = lastMove;
            }
            g2d.setStroke(thickStroke);
            g2d.setPaint(Color.blue);                // draw the TO-cell
            cellRect.setLocation( (zet.toCol+1)*squareWidth, zet.toRow*squareHeight);
            g2d.draw( cellRect );
            g2d.setStroke(thinStroke);
            markerEllipse.x = (zet.fromCol+1)*squareWidth+squareWidth/3;  // draw the FROM-cell as small circle
            markerEllipse.y = zet.fromRow*squareHeight+squareHeight/3;
            g2d.fill(markerEllipse);                 // draw line from the TO-cell to the FROM-cell
            g2d.drawLine((zet.toCol+1)*squareWidth+squareWidth/2, zet.toRow*squareHeight+squareHeight/2,
                         (zet.fromCol+1)*squareWidth+squareWidth/2, zet.fromRow*squareHeight+squareHeight/2);
        }
            
        // only generate all moves for this square if the
        // user has selected a square
        Move2 move = null;
        // Move generation needs board coordinates, so the selected screen row is unmirrored first;
        // e.g. with height 8, screen row 0 becomes board row 7.
        if (selectedRow >= 0) {
            if (mirrored != rotated) {
                move = moveGenerator.addPieceMoves(null, board, board.sideToMove, Board3.height-1-selectedRow, rotated ? Board3.width-1-selectedCol : selectedCol);
            }
            else {
                move = moveGenerator.addPieceMoves(null, board, board.sideToMove, selectedRow, rotated ? Board3.width-1-selectedCol : selectedCol);
            }
        }
        for ( ; move != null ; move = move.next ) {
            if (mirrored) {
                // Generated moves are fresh objects, so they are flipped in place to screen
                // coordinates.
                move.flipRows();
            }
            if (rotated)
                move.rotate180();
            g2d.setPaint(Color.yellow);
            g2d.setStroke(thickStroke);
            cellRect.setLocation( (move.toCol+1)*squareWidth, move.toRow*squareHeight);
            g2d.draw( cellRect );
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.3f));
            g2d.fill(cellRect);
            g2d.setComposite(originalComposite);
        }
    }
}
