/*
 * Declares one operation that updates a seed from a cover value, device attributes and an FCM id,
 * and reports success.
 */
package com.mellavio.cas.mail.service;

import java.util.Map;

public interface SeedManager  {
	public boolean updateSeed(String cover, Map<String, String> devAttrs, String fcmid);
}
