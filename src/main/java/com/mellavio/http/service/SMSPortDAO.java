/*
 * Supplies the SMS port for the next send, or fails with SMSPortException.
 */
package com.mellavio.http.service;

public interface SMSPortDAO {

	SMSPort getSMSPort() throws SMSPortException;
}
