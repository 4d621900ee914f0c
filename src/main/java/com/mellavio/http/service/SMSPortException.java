/*
 * Checked exception raised when no usable SMS port can be obtained.
 */
package com.mellavio.http.service;

public class SMSPortException extends Exception {
	
	public SMSPortException(String msg) {
		super(msg);
	}
}
