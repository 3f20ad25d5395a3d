/*
 * STAND-IN for the Clobber game server. It is not part of GameMaster and not the real server: it
 * only lets Options > Server (ClobberBoardDisplay) be played on one machine.
 *
 * Run without a build:   java stubs/ClobberServer.java PORT [SIZE [SIDE]]
 *   PORT  the port in GameMaster.xml (<Game name="Clobber"><Server host="localhost" port="6000"/>)
 *   SIZE  the board size the client plays (default 8)
 *   SIDE  the side given to the client: 1 = the client moves first (default), 2 = the stand-in does
 *
 * It listens on localhost only and serves one client at a time. Protocol (one line each):
 *   client: play clobber NAME          stand-in: start clobber SIDE
 *   then moves both ways as "c 3 d 3" (file letter and rank counted from the bottom, from then to);
 *   the stand-in answers an illegal move with "error"; when the side to move has no move, the game
 *   is over for both sides and the stand-in starts the next game with a new "start clobber SIDE" line.
 * The stand-in plays a random legal move and prints every move to the console. The start position
 * is the one ClobberGame sets up: rows counted from the top, (row + col) even holds -1, odd holds
 * +1, and +1 moves first.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class ClobberServer {

	private static final int[][] STEPS = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };

	private final int size;
	private final int clientSide;
	private final Random random = new Random();
	private byte[][] cells;
	private int toMove;

	private ClobberServer(final int size, final int clientSide) {
		this.size = size;
		this.clientSide = clientSide;
	}

	public static void main(final String[] args) throws IOException {
		final int port = Integer.parseInt(args[0]);
		final int size = args.length > 1 ? Integer.parseInt(args[1]) : 8;
		final int side = args.length > 2 ? Integer.parseInt(args[2]) : 1;
		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			System.out.println("Clobber stand-in listening on localhost:" + port);
			while (true) {
				try (Socket socket = server.accept()) {
					new ClobberServer(size, side).serve(socket);
				} catch (final IOException e) {
					System.out.println("connection closed: " + e.getMessage());
				}
			}
		}
	}

	private void serve(final Socket socket) throws IOException {
		final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		final PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		final String hello = in.readLine();
		if (hello == null || !hello.trim().startsWith("play")) {
			out.println("error");
			return;
		}
		// The client's side 1 is +1, the side that moves first.
		final int client = clientSide == 1 ? 1 : -1;
		while (true) {
			newGame();
			out.println("start clobber " + clientSide);
			System.out.println("game started, client plays " + (client == 1 ? "first" : "second"));
			while (true) {
				final List<int[]> moves = legalMoves(toMove);
				if (moves.isEmpty()) {
					System.out.println("end: " + (toMove == client ? "stand-in" : "client") + " wins");
					break;
				}
				if (toMove == client) {
					final String line = in.readLine();
					if (line == null)
						return;
					final int[] m = parse(line);
					if (m == null || !contains(moves, m)) {
						System.out.println("client: " + line + " -> error");
						out.println("error");
						continue;
					}
					System.out.println("client: " + line);
					play(m);
				} else {
					final int[] m = moves.get(random.nextInt(moves.size()));
					play(m);
					System.out.println("stand-in: " + format(m));
					out.println(format(m));
				}
			}
		}
	}

	private void newGame() {
		cells = new byte[size][size];
		for (int row = 0; row < size; row++)
			for (int col = 0; col < size; col++)
				cells[row][col] = ((row + col) & 1) == 0 ? (byte) -1 : (byte) 1;
		toMove = 1;
	}

	/** Moves as {fromRow, fromCol, toRow, toCol}: a piece onto an orthogonally adjacent opponent. */
	private List<int[]> legalMoves(final int side) {
		final List<int[]> moves = new ArrayList<>();
		for (int row = 0; row < size; row++)
			for (int col = 0; col < size; col++)
				if (cells[row][col] == side)
					for (final int[] d : STEPS) {
						final int r = row + d[0], c = col + d[1];
						if (r >= 0 && r < size && c >= 0 && c < size && cells[r][c] == -side)
							moves.add(new int[] { row, col, r, c });
					}
		return moves;
	}

	private void play(final int[] m) {
		cells[m[2]][m[3]] = cells[m[0]][m[1]];
		cells[m[0]][m[1]] = 0;
		toMove = -toMove;
	}

	private static boolean contains(final List<int[]> moves, final int[] m) {
		for (final int[] x : moves)
			if (x[0] == m[0] && x[1] == m[1] && x[2] == m[2] && x[3] == m[3])
				return true;
		return false;
	}

	/** "c 3 d 3" to {fromRow, fromCol, toRow, toCol}, or null. */
	private int[] parse(final String line) {
		final String[] t = line.trim().split("\\s+");
		if (t.length != 4)
			return null;
		try {
			return new int[] { size - Integer.parseInt(t[1]), t[0].charAt(0) - 'a',
					size - Integer.parseInt(t[3]), t[2].charAt(0) - 'a' };
		} catch (final NumberFormatException e) {
			return null;
		}
	}

	private String format(final int[] m) {
		return (char) ('a' + m[1]) + " " + (size - m[0]) + " " + (char) ('a' + m[3]) + " " + (size - m[2]);
	}
}
