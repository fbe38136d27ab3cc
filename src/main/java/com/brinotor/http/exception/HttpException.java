/*
 * Checked exception describing a failed HTTP call with an int category, an optional status code,
 * an optional error code and a message. Each constructor passes the message both to Exception and
 * to errorMessage, so getMessage and toString agree until setErrorMessage changes only the latter.
 */
package com.brinotor.http.exception;

/**
 * HTTP异常.
 */
public class HttpException extends Exception {
	/**
	 * Only setException fills this, so it stays null after any constructor.
	 */
	private Exception exception;
	/**
	 * Has no setter, so it stays fixed after construction.
	 */
	private int exceptionType;
	/**
	 * Stays 0 unless the int-status constructor or setStatusCode sets it.
	 */
	private int statusCode;
	private String errorMessage;
	private String errorCode;

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Exception getException() {
		return exception;
	}

	public int getExceptionType() {
		return exceptionType;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	@Override
	public String toString() {
		// Returns the bare message with no class name, and null if the message was null.
		return this.errorMessage;
	}

	public HttpException(int exType, String msg) {
		super(msg);
		this.exceptionType = exType;
		this.errorMessage = msg;
	}

	public HttpException(int exType, int statusCode, String msg) {
		super(msg);
		this.exceptionType = exType;
		this.statusCode = statusCode;
		this.errorMessage = msg;
	}

	/**
	 * Differs from the status-code constructor only by taking a String second argument, so a
	 * call's argument types choose the overload.
	 */
	public HttpException(int exType, String code, String msg) {
		super(msg);
		this.exceptionType = exType;
		this.errorCode = code;
		this.errorMessage = msg;
	}

	/**
	 * 通用的几个HTTP异常类型.
	 */
	public interface HttpExceptionType {
		/**
		 * Plain int values 0 to 12; nothing here attaches a meaning to them.
		 */
		public static final int TYPE_0 = 0;
		public static final int TYPE_1 = 1;
		public static final int TYPE_2 = 2;
		public static final int TYPE_3 = 3;
		public static final int TYPE_4 = 4;
		public static final int TYPE_5 = 5;
		public static final int TYPE_6 = 6;
		public static final int TYPE_7 = 7;
		public static final int TYPE_8 = 8;
		public static final int TYPE_9 = 9;
		public static final int TYPE_10 = 10;
		public static final int TYPE_11 = 11;
		public static final int TYPE_12 = 12;
	}
}
