/*
 * Android logger that writes through one shared instance and one tag, and only while the static
 * enabled flag is true, so nothing is written until setEnabled(true). Each message gets a prefix
 * naming the current thread and the first stack frame outside Thread and this class, which is the
 * code that called the logger. The static helpers forward to the matching instance methods.
 */
package com.brinotor.http.util;

import android.util.Log;

/**
 * Http 日志.
 */
public class HttpLogger {
	/**
	 * Static and shared by every caller; false by default.
	 */
	public static boolean enabled;
	/**
	 * Created eagerly; every static helper routes through it, so setTag on it changes all later
	 * output.
	 */
	private static HttpLogger instance = new HttpLogger();
	private String tag;

	private HttpLogger() {
		this.tag = "MangaFoxLog";
	}

	/**
	 * Falls back to the bare message when no caller frame is found.
	 */
	private String buildMessage(String message) {
		String caller = callerLocation();
		if (caller != null)
			return caller + " - " + message;
		return message;
	}

	public static void debugException(Exception e) {
		// A null exception logs the literal text "null" rather than failing.
		instance.logDebug(e != null ? e.toString() : "null");
	}

	public static void debug(String msg) {
		instance.logDebug(msg);
	}

	public static void error(String msg) {
		instance.logError(msg);
	}

	public static void errorThrowable(Throwable t) {
		// Logs only the message, which may be null, and no stack trace; t must be non-null.
		instance.logError(t.getMessage());
	}

	/**
	 * 拿到顶级的调用堆栈.
	 */
	private String callerLocation() {
		// Walks frames from the top and skips native frames, Thread's own frames and this class's
		// frames. For example, FastJsonTools calling debugException yields "[name(id):
		// FastJsonTools.java:138]".
		StackTraceElement[] callStack = Thread.currentThread().getStackTrace();

		if (callStack == null)
			return null;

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
			Log.d(this.tag, buildMessage(message));
		}
	}

	public void logException(Exception e) {
		if (enabled) {
			// Writes a header line holding the caller and e.toString, then one "[ file:line ]"
			// line per frame, joined with CRLF and logged at error level; e must be non-null.
			StringBuffer buffer = new StringBuffer();
			String caller = callerLocation();
			StackTraceElement[] stackTrace = e.getStackTrace();
			if (caller != null)
				buffer.append(caller + " - " + e + "\r\n");
			else
				buffer.append(e + "\r\n");
			if ((stackTrace != null)
					&& (stackTrace.length > 0)) {
				for (int i = 0; i < stackTrace.length; i++) {
					StackTraceElement element = stackTrace[i];
					if (element != null)
						buffer.append("[ "
								+ element.getFileName() + ":"
								+ element.getLineNumber()
								+ " ]\r\n");
				}
			}
			Log.e(this.tag, buffer.toString());
		}
	}

	public void logError(String message) {
		if (enabled) {
			Log.e(this.tag, buildMessage(message));
		}
	}

	public void logInfo(String message) {
		if (enabled) {
			Log.i(this.tag, buildMessage(message));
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
		// Despite being instance methods, both forwarders use the shared instance, so they act
		// like calling logVerbose on it.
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
			Log.v(this.tag, buildMessage(message));
		}
	}

	public void logWarn(String message) {
		if (enabled) {
			Log.w(this.tag, buildMessage(message));
		}
	}
}
