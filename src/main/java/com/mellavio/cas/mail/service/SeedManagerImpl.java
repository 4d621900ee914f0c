/*
 * Stores a device's seed and FCM id as attributes of the login named in the device attributes.
 * Nothing is written when any of the three values is missing.
 */
package com.mellavio.cas.mail.service;

import com.mellavio.login.auth.entity.JLoginDAO;

import java.util.Map;

import javax.inject.Named;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Keeps a device's seed and FCM id as attributes of the login it names. */
@Named("targetManager")
@Component
public class SeedManagerImpl implements SeedManager {

	@Autowired
	private JLoginDAO jlogindao;

	@Override
	public boolean updateSeed(String cover, Map<String, String> devAttrs, String fcmid) {
		String loginid = devAttrs.get("loginid");
		String seed = devAttrs.get("seed");
		// If any one of these is null, the method returns false before either attribute is
		// written.
		if (loginid == null || seed == null || fcmid == null) {
			return false;
		}
		// With byId false, loginid is taken as the npp under which the attributes are kept, not as
		// a numeric id.
		jlogindao.updateAttrs(false, loginid, "seed", seed);
		jlogindao.updateAttrs(false, loginid, "fcmid", fcmid);
		return true;
	}
}
