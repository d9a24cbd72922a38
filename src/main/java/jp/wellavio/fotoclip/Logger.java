/*
 * Prefixes each message with the caller's file name, method and line, then passes it to Timber at
 * debug, error or verbose level.
 */
package jp.wellavio.fotoclip;

import timber.log.Timber;

/**
 * デバッグ用のロガークラス.
 * 
 */
public class Logger {

    /**
     * Stack-trace index the getters read as the frame of whoever called d, e or v; an extra method
     * between them would shift it.
     */
    private static final int STACK_TRACE_LEVELS_UP = 4;
    
	private static final boolean DEBUG = true;
	private static final String TAG = "PhotoUpload";
	
	private static String getClassName() {
		String fileName = Thread.currentThread().getStackTrace()[STACK_TRACE_LEVELS_UP].getFileName();
        // Cuts the last five characters, the ".java" suffix: "MainActivity.java" gives
        // "MainActivity".
        return fileName.substring(0, fileName.length() -5);
	}

	private static String getMethodName() {
		return Thread.currentThread().getStackTrace()[STACK_TRACE_LEVELS_UP].getMethodName();
	}
	
	private static int getLineNumber() {
		return Thread.currentThread().getStackTrace()[STACK_TRACE_LEVELS_UP].getLineNumber();
	}
	
	
	public static void d(String message){
		if(DEBUG){
			// Class and method are padded to 20 characters and the line to 5 so log columns line
			// up.
			Timber.d(String.format("%-20s : %-20s : %-5s : ", getClassName(), getMethodName(), 
					getLineNumber()) + message);
		}
	}
	
	public static void e(String message) {
		if (DEBUG) {
			Timber.e(String.format("%-20s : %-20s : %-5s : ", getClassName(), getMethodName(), getLineNumber()) + message);
		}
	}

	public static void v(String message) {
		if (DEBUG) {
			Timber.v(String.format("%-20s : %-20s : %-5s : ", getClassName(), getMethodName(), getLineNumber()) + message);
		}
	}
}
