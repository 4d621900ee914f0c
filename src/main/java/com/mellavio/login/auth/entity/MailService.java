/*
 * Sends templated mails to a login, or notification mails for any object.
 */
package com.mellavio.login.auth.entity;

import java.util.Map;

public interface MailService {
	void sendEmail(JLogin jl, Map map, String template);

	void sendNotificationEmail(Object obj, String template);
}
