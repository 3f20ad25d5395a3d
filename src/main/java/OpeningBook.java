/*
 * A hash table of opening positions keyed by board contents, with loading and saving through Java
 * serialization. Lookups and inserts treat a board, its two mirrors and its 180-degree rotation as
 * the same position. loadOrCreate tries loadFromFile and falls back to an empty table. Loading
 * rehashes the table and checks it when the start position cannot be found. findEntry and addEntry
 * both walk the chain in the bucket chosen by hash & (htSize - 1), so htSize must be a power of
 * two. getBookMove looks up each successor position to choose a move.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URL;

public final class OpeningBook
	implements Serializable {
	private static final long serialVersionUID = 8140495183635111979L;
	/**
	 * Bucket heads. Entries that share a bucket are linked through nextBook.
	 */
	private BookEntry[] book;
    /**
     * Equal to book.length. It is rebuilt after loading because it is transient, and a new table
     * starts at 16384.
     */
    private transient int htSize;
    /**
     * The count of entries inserted by addEntry. loadFromFile compares it with the number of
     * entries found in the chains.
     */
    private int storedPositions = 0;
    /**
     * The best score seen, set from the start entry on load and moved toward the side to move in
     * getBookMove. It serves as the threshold for random picks.
     */
    private transient int best;
    private transient Game game;

    private static int defaultDepth = 15;
    
    /**
     * checklevel is not stored. If Game cannot be instantiated, game stays null and later lookups
     * that decode moves would fail.
     */
    private OpeningBook(Game g,int checklevel) {
        htSize = 16384;
        book = new BookEntry[htSize];
        try {
        	game = g.getClass().newInstance();
        }
        catch (Exception e) {
        	
        }
    }
    

    private OpeningBook() {
    }
    
    public static OpeningBook loadOrCreate(Game gam)
    {
    	OpeningBook openingBook;
    	if((openingBook = loadFromFile(gam))==null)
    		openingBook = new OpeningBook(gam, defaultDepth-1);
    	return openingBook;
    }
    
    @SuppressWarnings("unchecked")
	public static OpeningBook loadFromFile(Game g) {
        OpeningBook openingBook = new OpeningBook();
    	try
    	{
        // A new instance of the caller's game class serves as the book's game.
        openingBook.game = g.getClass().newInstance();
        Game sbe = openingBook.game;
        //read the book from a file, or else from the classpath
        long starttime = System.currentTimeMillis();
        // The name is the game's book name followed by height, "x" and width. For example, with
        // height 8 and width 8 the suffix is 8x8.
        String name = sbe.openingBookName+Board3.height+"x"+Board3.width;
        ObjectInputStream in = null;
        // The working directory is tried first. If opening fails, the same name is looked up as a
        // class resource, and a missing resource means there is no book.
        try {
            in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(name), 4096));
        } catch (Exception e) {
        	URL url;
            if((url=openingBook.getClass().getResource(name)) ==null)
          	  return null;
          	in = new ObjectInputStream(new BufferedInputStream(url.openStream(),4096));
        }
        // Fields are copied by reflection instead of using the deserialized object directly, so
        // the loaded object's transient state (game, htSize) is rebuilt here.
        Object dummy = in.readObject();
        Field[] fields = dummy.getClass().getDeclaredFields();
        Log.debug("Book Time:"+(System.currentTimeMillis()-starttime));
        for(int i=0;i<fields.length;i++) {
            if("book".equals(fields[i].getName())) {
                fields[i].setAccessible(true);
                openingBook.book = (BookEntry[]) fields[i].get(dummy);
            }
            if("storedPositions".equals(fields[i].getName())) {
                fields[i].setAccessible(true);
                openingBook.storedPositions = fields[i].getInt(dummy);
            }
        }
        openingBook.htSize = openingBook.book.length;
        //look for the start position
        //if it is not there or the table has less than 100 slots, rehash the book
        Board3 b = new Board3(sbe.getMoveGenerator(), sbe);
        BookEntry lai;
        
        sbe.searchDepth = 8;
        b.startGame(sbe, sbe);
        // A missing start position, or a table with fewer than 100 slots, triggers a rehash into a
        // new table of 16384 slots.
        if ((lai = openingBook.findEntry(b)) == null || openingBook.book.length<100) {
        	//rebuild the opening book
        	Log.debug("rebuildBook");
            OpeningBook dumbook = new OpeningBook(g,defaultDepth-1);
            int counter = 0;
            int j = openingBook.book.length;
            while (--j >= 0) {
                lai = openingBook.book[j];
                while (lai != null) {
                    counter++;
                    // Each entry is copied, its hash is recomputed, and the copy is pushed onto
                    // the head of its bucket in the new table.
                    BookEntry dummer = BookEntry.copyOf(lai);
                    dummer.computeHash();
                    int plaats = (int) (dummer.hash & (dumbook.htSize - 1));
                    dummer.nextBook = dumbook.book[plaats];
                    dumbook.book[plaats] = dummer;
                    lai = lai.nextBook;
                }
            }
            Log.debug("Number of positions counted: " + counter);
			// If the chains hold a different number of entries than storedPositions records, for
			// example 990 counted against 1000 stored, the file is rejected.
			if (counter != openingBook.storedPositions) {
				Log.debug(counter + " " + openingBook.storedPositions);
				return null;
			}
            openingBook.book = dumbook.book;
            openingBook.htSize = openingBook.book.length;
            lai = openingBook.findEntry(b);
            // The rehashed table is written back, so the next load finds the start position
            // without rebuilding.
            openingBook.save();
        }
        // A book still without the start position after a rebuild is not used.
        if (lai == null)
            return null;
        openingBook.best = lai.score;
        Log.debug("Number of positions: " + openingBook.storedPositions);
        in.close();
    	}
    	catch (IOException e) {
    		return null;
    	} catch (IllegalArgumentException e) {
			return null;
		} catch (IllegalAccessException e) {
			return null;
		} catch (InstantiationException e) {
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		}
        return openingBook;
    }

    /**
     * Find a suitable move in the opening book, normally the one with the
     * highest evaluation. When random book moves are enabled, any move
     * with a value higher than the best minus 15 can be picked at random.
     */
    public final Move2 getBookMove(Board3 b) {
        b.refresh();
        int side = b.sideToMove;
        BookEntry lai = findEntry(b);
        // A depth 0 entry is found but not explored, so it returns null just like a missing
        // position.
        if (lai != null && lai.depth != 0) {
            Move2 best_move = lai.decodeMove(game);
            // best moves toward the side to move. For example, with side -1, best 10 and score -5,
            // -1*-5=5 is greater than -10, so best becomes -5.
            best = (side * lai.score > (side * best)) ? lai.score : best;
            Log.debug(" " + lai.score + " " + lai.depth);
            if (lai.depth == 1) {
                // With depth 1 the decoded move is swapped for the matching generated move, so the
                // caller gets a generator move carrying the entry's score.
                for (Move2 m = game.getMoveGenerator().generateMoves(b,side); m != null; m = m.next) {
                    if (m.sameKey(best_move)) {
                        best_move = m;
                        m.score = lai.score;
                    }
                }
            } else {
            		// In normal mode the start value is the worst score for the side: -10000 for
            		// side 1, and 10000 for side -1, compared as side*max_score = -10000. Random
            		// mode starts at -10000 because it compares raw random draws.
            		int max_score = Game.randomFactor ? -10000 : side * -10000;
            		for (Move2 m = game.getMoveGenerator().generateMoves(b, side); m != null; m = m.next) {
                        m.makeMove(b);
                        BookEntry lai1;
                        if ((lai1 = findEntry(b)) != null && lai1.depth >= 0) {
                            int score = lai1.score;
                            // A successor that ends the game counts as 0, whatever its stored
                            // score.
                            if (b.isOver())
                            	score = 0;
                            if (Game.randomFactor) {
                            	int temp;
                                // Random mode admits moves within 15 of best for the side to move;
                                // for example, side 1 with best 40 admits scores above 25. Among
                                // those, the move drawing the largest number in [-15, 15) wins.
                                if ((score*side > (side*best - 15)) 
                                && (temp = (int) (Math.random() * 30 - 15))> max_score) {
                                    best_move = m;
                                    max_score = temp;
                                    m.score = score;
                                }
                            } else if (score*side > side*max_score) {
                                best_move = m;
                                max_score = score;
                                m.score = score;
                            }
                        }
                        m.undoMove(b);
                }
            }
            Log.debug("Book move: " + best_move + " " + best_move.score);
            return best_move;
        } else {
			if (lai == null)
				Log.debug("Out the book");
			else
				Log.debug("Not an explored position");
            return null;
        }
    }

    
    /**
     * A search for a position with their rotations and reflections in the book.
     */
     public final BookEntry findEntry(Board3 b) {
    	BookEntry lai;
        // The probe is transformed in place step by step. Flipping the columns gives the column
        // mirror. Flipping the columns back and then the rows gives the row mirror, and flipping
        // the columns again gives the 180-degree rotation.
        BookEntry dummy = BookEntry.newEntry(b);
        if ((lai = findMatch(dummy)) != null) {
            return lai;
        }
        dummy.copyFlippedColumns(dummy,game);
        if ((lai = findMatch(dummy)) != null) {
            // The match is a copy, so its board is reset to b and its move is mapped back into b's
            // orientation without touching the stored entry.
            lai.loadFromBoard(b);
            Move2 m = lai.decodeMove(game);
            m.flipColumns();
            lai.setMoveCode(m);
            return lai;
        }
        dummy.copyFlippedColumns(dummy,game);
        dummy.copyFlippedRows(dummy,game);
        if ((lai = findMatch(dummy)) != null) {
            lai.loadFromBoard(b);
            Move2 m = lai.decodeMove(game);
            m.flipRows();
            lai.setMoveCode(m);
            return lai;
        }
        dummy.copyFlippedColumns(dummy,game);
        if ((lai = findMatch(dummy)) != null) {
            lai.loadFromBoard(b);
            Move2 m = lai.decodeMove(game);
            m.rotate180();
            lai.setMoveCode(m);
            return lai;
        }
        return null;
    }

     /**
      * Looks if there is a match with this entry
      */
    private BookEntry findMatch(BookEntry dummy) {
        int plaats = (int) (dummy.hash & (htSize - 1));
        BookEntry lai = book[plaats];
        while (lai != null) {
            if (lai.equalsBoard(dummy)) {
                // A copy is returned, so a caller's edits reach the table only through addEntry.
                return BookEntry.copyOf(lai);
            }
            lai = lai.nextBook;
        }
        return null;
    }
    
    private boolean updateMatch(BookEntry dup) {
        int plaats = (int) (dup.hash & (htSize - 1));
        BookEntry lai = book[plaats];
        while (lai != null) {
            if (dup.equalsBoard(lai)) {
            	// The incoming entry's stats overwrite the stored entry in place. The incoming
            	// object itself is not linked into the table.
            	lai.copyStats(dup);
                return true;
            }
            lai = lai.nextBook;
        }
        return false;
    }
    /**
     * Adds this entry to the book, there can be no duplication of
     * positions because the code looks at eventual rotations or reflections
     * of the boards.
     */
    final public void addEntry(BookEntry lai) {
        BookEntry dummy = null;
        if(updateMatch(lai))
        	return;
        dummy = BookEntry.copyOf(lai);
        // Each variant is built from lai itself rather than from the previous variant. The four
        // checks therefore cover the original, both mirrors and the 180-degree rotation.
        dummy.copyFlippedColumns(lai,game);
        if(updateMatch(dummy))
        	return;
        dummy.copyFlippedRows(lai,game);
        if(updateMatch(dummy))
        	return;       
        dummy.copyRotated180(lai,game);
        if(updateMatch(dummy))
        	return;
        // Only a position matching none of the four is pushed onto its bucket head and counted.
        // lai itself is stored, and its nextBook is overwritten.
        int position = (int) (lai.hash & (htSize - 1));
        lai.nextBook = book[position];
        book[position] = lai;
        storedPositions++;
    }

    public final synchronized void save() {
        String fileName = game.openingBookName+Board3.height+"x"+Board3.width;
        String fileBakName = "bak"+fileName;
        try {
            File file = new File(fileName);
            // An existing book file is first renamed to the name with the bak prefix, and any
            // older backup is deleted.
            if(file.exists())
            {
            	File bakFile = new File(fileBakName);
            	if(bakFile.exists())
            		bakFile.delete();
            	file.renameTo(bakFile);
            }
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
            // Writes book and storedPositions only; htSize, best and game are transient and are
            // rebuilt on load.
            out.writeObject(this);
            out.close();
        } catch (IOException e) {
            // A failed write is only logged, and the in-memory book is left as it was.
            Log.debug("Save Problem of the opening book ");
        }
    }
}
