/*
 * Plays this board game against a remote server over a line-based text protocol on top of the
 * checker-like board drawing. The constructor takes host and port from the ini document.
 * requestNetworkMove opens the socket and reader/writer, and onMoveApplied and fetchNetworkMove
 * reuse them, so it must run first. User moves go out as four tokens, and opponent moves come back
 * in the same format and are applied to the board.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ClobberBoardDisplay extends CheckerLikeBoardDisplay {
    private static final long serialVersionUID = 4376241550089270098L;
    private int port;
    private String host;
    /**
     * Transient, so not serialized, and created only in requestNetworkMove.
     */
    private transient Socket socket;
    private transient BufferedReader reader;
    private transient PrintWriter writer;

    /*
     *  Port and host are initialized from Ini file
     */
    public ClobberBoardDisplay(Board3 board, GameUI appl) {
        super(board, appl);
        Document iniFile = appl.getIniFile();
        Node parent, item;
        String gameName, nodeGameName;

        gameName = getGameName();
        NodeList serverNodes = iniFile.getElementsByTagName("Server");
        // Walks the Server elements from last to first and stops at the first match, so the last
        // matching element in document order wins; if none matches, port stays 0 and host stays
        // null.
        for (int i = serverNodes.getLength(); --i >= 0; ) {
            item = serverNodes.item(i);
            parent = item.getParentNode();
            // The game name is taken from the parent element's name attribute and compared
            // ignoring case.
            nodeGameName = parent.getAttributes().getNamedItem("name").getNodeValue();
            if (gameName.equalsIgnoreCase(nodeGameName)) {
                port = Integer.parseInt(item.getAttributes().getNamedItem("port").getNodeValue());
                host = item.getAttributes().getNamedItem("host").getNodeValue();
                break;
            }
        }
    }

    /**
     * Connects to the server if needed and reads the side to play.
     */
    @Override
    protected final void requestNetworkMove() {
        String message = null;
        try {
            // An existing connected socket is reused, so the play request is sent only once per
            // connection.
            if (socket == null || !socket.isConnected()) {
                socket = new Socket(host, port);
                gameUI.setStateMessage("Trying to connect...");
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                writer = new PrintWriter(socket.getOutputStream());
                writer.write("play clobber MilaIIIa \n");
                writer.flush();
            }
            message = reader.readLine();
            StringTokenizer parser = new StringTokenizer(message);

            // the third token of the initial server message holds the side
            int side;

            // The first two tokens are skipped and the third is read as the side; for example "a b
            // 1" gives side 1.
            parser.nextToken();
            parser.nextToken();
            side = Integer.parseInt(parser.nextToken());
            // On side 1 the network plays -1 and the view is flipped; otherwise the network plays
            // 1 and is asked for its move.
            if (side == 1) {
                networkSide = -1;
                flip();
            } else {
                networkSide = 1;
                requestServerMove();
            }
        }
        catch (IOException io) {
            JOptionPane.showMessageDialog(this, "Connection error", "Error", JOptionPane.ERROR_MESSAGE);
        }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage() + "\n" + message, "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Write the applied move from the user to the server
     */
    @Override
    protected final void onMoveApplied(Move2 m) {
        // Columns are sent as letters from 'a' and rows are counted from the bottom starting at 1;
        // with Board3.height 8, fromCol 1 and fromRow 7 give "b 1".
        String s =	(char) (m.fromCol + 'a') + " " + ( Board3.height-m.fromRow ) + " " +
			(char) (m.toCol + 'a') + " " + ( Board3.height-m.toRow ) + "\n";
        writer.write(s);
        writer.flush();
    }

    /**
     * Reads the opponent's move from the server and applies it.
     */
    @Override
    protected final void fetchNetworkMove() {
        try {
            // a new move received hand it over to the game engine
            String message;

            message = reader.readLine();
            if( message == null){
                gameUI.setStateMessage("No input received");
                return;
            }
            StringTokenizer parser = new StringTokenizer(message);

            if( message.equals("end") ){
                gameUI.setStateMessage("The game has ended");
                return;
            }
            else if( message.equals("error") ){
                gameUI.setStateMessage("The opponent has made an illegal move");
                return;
            }
            
            Move2 m = moveGenerator.newMove();
            // Decodes the reverse of the onMoveApplied format; row text "1" becomes internal row
            // Board3.height-1.
            int from_col = Move2.columnIndex(parser.nextToken().charAt(0));
            int from_row = Board3.height - Integer.parseInt(parser.nextToken());
            int to_col = Move2.columnIndex(parser.nextToken().charAt(0));
            int to_row = Board3.height - Integer.parseInt(parser.nextToken());
            // Rejects out-of-range coordinates before a move is built, so no invalid index reaches
            // applyMove.
            if (!isOnBoard(from_row, from_col) || !isOnBoard(to_row, to_col)) {
                gameUI.setStateMessage("The opponent has made an illegal move");
                return;
            }
            m.setFromTo(from_row, from_col, to_row, to_col);
            applyMove(m);
        }
        catch( SocketException e ){
            JOptionPane.showMessageDialog(this, "Connection has been reset", "Error", JOptionPane.ERROR_MESSAGE);
        }
        catch( Exception e ){
            gameUI.setStateMessage("The opponent has made an illegal move");
        }
    }

    private static boolean isOnBoard(int row, int col) {
        return row >= 0 && row < Board3.height && col >= 0 && col < Board3.width;
    }
    
    
    @Override
    public void setNetwork(boolean isNetwork) {
    	// Sets the flag before restarting, so the new game starts in the chosen mode.
    	networked = isNetwork;
    	restart();
    }

}
