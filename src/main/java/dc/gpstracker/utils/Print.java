/*
 * Gives static debug, info and error logging methods whose bodies are all empty, so every call
 * does nothing and the TAG constant is never read.
 */
package dc.gpstracker.utils;

public class Print {
    final  private static  String TAG = "PRINTING";
    
    public static void debug(String message) {
    }
    
    public static void debug(String subTag, String message) {
    }

    public static void error(String message) {
    }
    
    public static void info(String message) {
    }
    
    
    public static void info(String subTag, String message) {
    }

    public static void error(String subtag, String message) {
    }
}
