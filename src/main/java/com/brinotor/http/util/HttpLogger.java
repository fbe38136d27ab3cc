package com.brinotor.http.util;

import android.util.Log;

/**
 * Http 日志.
 */
public class HttpLogger {
	/**
	 * Off by default. Every log method is a no-op until setEnabled(true).
	 */
	public static boolean enabled;
	/**
	 * The single instance, created eagerly. All static helpers and setTag share it, so a tag
	 * change affects every later log line.
	 */
	private static HttpLogger instance = new HttpLogger();
	private String tag;

	private HttpLogger() {
		this.tag = "MangaFoxLog";
	}

	/**
	 * Prefixes the caller location, e.g. "[main(1): Foo.java:42] - msg". If no caller frame is
	 * found, the bare message is used.
	 */
	private String buildMessage(String message) {
		String caller = callerLocation();
		if (caller != null)
			return caller + " - " + message;
		return message;
	}

	public static void debugException(Exception e) {
		instance.logDebug(e != null ? e.toString() : "null");
	}

	public static void debug(String msg) {
		instance.logDebug(msg);
	}

	public static void error(String msg) {
		instance.logError(msg);
	}

	public static void errorThrowable(Throwable t) {
		// Unlike the *Exception helpers, this has no null guard, so a null t throws
		// NullPointerException.
		instance.logError(t.getMessage());
	}

	/**
	 * 拿到顶级的调用堆栈.
	 */
	private String callerLocation() {
		StackTraceElement[] callStack = Thread.currentThread().getStackTrace();

		if (callStack == null)
			return null;

		// Skips native frames, Thread frames such as getStackTrace itself, and this class's own
		// frames. The first frame left is the code that called the logger.
		for (StackTraceElement location : callStack) {
			if (location.isNativeMethod()
					|| location.getClassName().equals(Thread.class.getName())
					|| location.getClassName().equals(getClass().getName()))
				continue;

			return "["
					+ Thread.currentThread().getName()
					+ "("
					+ Thread.currentThread().getId()
					+ "): "
					+ location.getFileName()
					+ ":"
					+ location.getLineNumber() + "]";
		}

		// Reached only when every frame was filtered out.
		return null;
	}

	public static HttpLogger getInstance() {
		return instance;
	}

	public static void infoException(Exception e) {
		instance.logInfo(e != null ? e.toString() : "null");
	}

	public static void info(String msg) {
		instance.logInfo(msg);
	}

	public static void setEnabled(boolean flag) {
		enabled = flag;
	}

	public static void warnException(Exception e) {
		instance.logWarn(e != null ? e.toString() : "null");
	}

	public static void warn(String msg) {
		instance.logWarn(msg);
	}

	public void logDebug(String message) {
		if (enabled) {
			String debugMessage = buildMessage(message);
			Log.d(this.tag, debugMessage);
		}
	}

	public void logException(Exception e) {
		if (enabled) {
			// Builds a single error entry. It holds the caller prefix and the exception, then one
			// "[ file:line ]" line per frame, joined with CRLF. e must be non-null when logging is
			// enabled.
			StringBuffer localStringBuffer = new StringBuffer();
			String caller = callerLocation();
			StackTraceElement[] arrayOfStackTraceElement = e.getStackTrace();
			if (caller != null)
				localStringBuffer.append(caller + " - " + e + "\r\n");
			else
				localStringBuffer.append(e + "\r\n");
			if ((arrayOfStackTraceElement != null)
					&& (arrayOfStackTraceElement.length > 0)) {
				StackTraceElement[] arrayOfElement = arrayOfStackTraceElement;
				for (int i = 0; i < arrayOfElement.length; i++) {
					StackTraceElement localStackTraceElement = arrayOfElement[i];
					if (localStackTraceElement != null)
						localStringBuffer.append("[ "
								+ localStackTraceElement.getFileName() + ":"
								+ localStackTraceElement.getLineNumber()
								+ " ]\r\n");
				}
			}
			Log.e(this.tag, localStringBuffer.toString());
		}
	}

	public void logError(String message) {
		if (enabled) {
			String errorMessage = buildMessage(message);
			Log.e(this.tag, errorMessage);
		}
	}

	public void logInfo(String message) {
		if (enabled) {
			String elseMessage = buildMessage(message);
			Log.i(this.tag, elseMessage);
		}
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * 最详细打印 VERBOSE
	 * 
	 * @param e
	 *            异常信息
	 */
	public void forwardVerboseException(Exception e) {
		// Goes through the shared instance at verbose level; a null exception is logged as the
		// text "null".
		instance.logVerbose(e != null ? e.toString() : "null");
	}

	/**
	 * 最详细打印 VERBOSE
	 * 
	 * @param msg
	 *            打印的信息
	 */
	public void forwardVerbose(String msg) {
		instance.logVerbose(msg);
	}

	public void logVerbose(String message) {
		if (enabled) {
			String elseMessage = buildMessage(message);
			Log.v(this.tag, elseMessage);
		}
	}

	public void logWarn(String message) {
		if (enabled) {
			String warnMessage = buildMessage(message);
			Log.w(this.tag, warnMessage);
		}
	}
}
