import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * This class is for managing log messages as they are produced by the program.
 *
 * Log messages are saved to a file and optionally displayed on the screen.
 */
public final class Log {

	/**
	 * The name is fixed at class load, so one run appends to one file.
	 */
	private static String logFileName = (new SimpleDateFormat("yyMMddHHmmss")).format(new Date())+"_log.txt";
	
  // Controls printing to the console.
  private static boolean printToScreen = true;

  // Controleerd het opslaan van logs
  private static boolean logEnabled = true;

  // Buffers text until it is written to the log file.
  private static StringBuffer logBuffer = new StringBuffer();
  
	/**
	 * This method sends String s to the console output and to the log buffer.
   */
  public static final void log(String s){
  	if (printToScreen) System.out.print(s);
	  // Console output does not depend on tournamentMode, but buffering for the file needs both flags.
	  if (logEnabled && Board3.tournamentMode) logBuffer.append(s);
  } // log

  public static final void print(String s){ log(s); }
  public static final void write(String s){ log(s); }
  public static final void trace(String s){ log(s); }

  public static void flush() {
      if (logEnabled) {
          try {
              // The true argument appends, so repeated flushes add to the same file.
              FileWriter fileout = new FileWriter(logFileName, true);
              PrintWriter out = new PrintWriter(fileout);
              out.println(logBuffer);
              out.flush();
              out.close();
              fileout.close();
              // The buffer is cleared only after a successful write, so a failed flush keeps the
              // text for the next try. The new buffer's capacity is the old length.
              logBuffer = new StringBuffer(logBuffer.length());
          }
          catch (IOException e) {
              // This message goes through log, so it reaches the console and possibly the
              // unflushed buffer, not the file.
              logLine("Log Log.print Error");
          }
      }
  }

	/**
	 * Appends one line, a String s, to the log.
   */
  public static final void logLine(String string){
    log(string+"\r\n");
  } // logLine

  public static final void println(String s){ logLine(s); }
  public static final void info(String s){ logLine(s); }
  public static final void debug(String s){ logLine(s); }
  public static final void error(String s){ logLine(s); }
  public static final void println(){ newLine(); }

  /**
   * Append a Newline Character.
   */
  public static final void newLine(){
    log("\r\n");
  } // newLine

  /**
   * Enable or disable writing text to a log file.
   *	@param	enabled	true to enable logging
   */
  private static void setLogEnabled(boolean enabled){
    logEnabled = enabled;
  } // setLogEnabled

  /**
   * Returns whether logging, i.e. writing to a log file, is enabled.
   *
   * @return      A boolean representing whether logging is enabled
   */
  private static boolean isLogEnabled(){
    return logEnabled;
  } // isLogEnabled

  /**
   * Sets whether to output information to the console.
   *
   * @param       echo   A boolean value indicating whether to print to the console.
   */
  public static void setEcho(boolean echo){
    printToScreen = echo;
  } // setEcho

  /**
   *
   * @return      A boolean value indicating whether printToScreen is on.
   */
  private static boolean isPrintToScreen(){
    return printToScreen;
  } // isPrintToScreen
}
