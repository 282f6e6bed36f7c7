/*
 * Stand-in for the AMap SDK (it cannot be had here): a failed search.
 */
package com.amap.api.search.core;

public class AMapException extends Exception {
	private static final long serialVersionUID = 1L;

	public AMapException(String message) {
		super(message);
	}

	public String getErrorMessage() {
		return getMessage();
	}
}
