/*
 * Issues numeric challenges held in memory under a random UUID, each tied to a login, a purpose
 * and an expiry time, and sends GSM ones to the login's phone by SMS. A check scans every held
 * challenge, drops expired ones on the way and removes the one that matches, so a code works once.
 * Challenges live only in this bean's map, so a restart loses them.
 */
package com.mellavio.hub.service;

import com.mellavio.http.service.SmsObject;
import com.mellavio.http.service.SmsService;
import com.mellavio.login.auth.entity.JLoginDAO;
import com.mellavio.mail.service.MailUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Named;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Challenges: a numeric code kept for a login with its purpose until it expires, sent by SMS on
 * the "gsm" channel. A matched code is spent.
 */
@Named("priviledgeHandler")
@Component
public class PriviledgeHandlerImpl implements PriviledgeHandler {

	@Autowired
	@Qualifier("smsService")
	private SmsService smsService;
	@Autowired
	private JLoginDAO jlogindao;

	/** Seconds a GSM challenge lives. */
	@Value("${otp.challenge.expiry}")
	private int challengeExpiry;

	/**
	 * Keyed by challenge id; a concurrent map lets creation and matching run on different threads,
	 * and its iterator's remove works during the scan.
	 */
	private final Map<String, Challenge> challenges = new ConcurrentHashMap<String, Challenge>();

	private static class Challenge {
		String userId;
		String code;
		String purpose;
		long expires;
	}

	@Override
	public String createGsmChallenge(String userId, String purpose) {
		return createChallenge(userId, 0, 6, challengeExpiry, "gsm", purpose);
	}

	@Override
	public String createChallenge(String userId, int tag, int length, int timeout, String channel, String purpose) {
		Challenge c = new Challenge();
		c.userId = userId;
		c.code = MailUtils.getRandomNum(length);
		c.purpose = purpose;
		// The 1000L makes the product a long, so a 300 s timeout gives now + 300000 ms with no int
		// overflow.
		c.expires = System.currentTimeMillis() + timeout * 1000L;
		String challengeId = UUID.randomUUID().toString();
		challenges.put(challengeId, c);
		if ("gsm".equals(channel)) {
			// For the gsm channel, userId must be a numeric login id or parseInt throws; the
			// challenge is already stored by then.
			String phone = jlogindao.findById(Integer.parseInt(userId)).getPhone();
			smsService.sendMessage(new SmsObject(phone, "Kode OTP " + c.code));
		}
		return challengeId;
	}

	@Override
	public boolean isMatchChallenge(String userId, String challenge, String fingerprint) {
		long now = System.currentTimeMillis();
		for (Iterator<Challenge> it = challenges.values().iterator(); it.hasNext();) {
			Challenge c = it.next();
			// Expired entries are pruned as they are met; a match returns at once, so entries
			// after it wait for a later scan. A null fingerprint matches any purpose; otherwise it
			// must equal the purpose given at creation.
			if (c.expires < now) {
				it.remove();
			} else if (c.userId.equals(userId) && c.code.equals(challenge)
					&& (fingerprint == null || fingerprint.equals(c.purpose))) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isValidPriviledge(String columnName, int ptag) {
		throw new UnsupportedOperationException("isValidPriviledge");
	}

	@Override
	public void createPriviledge(String introspect, int tag, int i, int j, String purpose) {
		throw new UnsupportedOperationException("createPriviledge");
	}
}
