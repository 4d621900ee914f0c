/*
 * Checks the security rules for OTPs, GSM challenges and externally created tokens against a fresh
 * context. hotp and totp compute codes the same way the server is expected to, and QueueJobsTest
 * also uses them. Seeds go straight into the attrs table, and codes sent by SMS are read back
 * through BackEnd.smsCode().
 */
package com.mellavio.hub.service;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.mellavio.BackEnd;
import com.mellavio.TestDb;
import com.mellavio.login.auth.entity.JToken;
import com.mellavio.login.auth.entity.SecurityTokenService;

public class SecurityRulesTest {
	private ApplicationContext context;
	private SecurityTokenService tokens;
	private PriviledgeHandler challenges;

	@Before
	public void setUp() throws Exception {
		context = BackEnd.fresh();
		tokens = context.getBean("securityTokenHandlerAction", SecurityTokenService.class);
		challenges = context.getBean("priviledgeHandler", PriviledgeHandler.class);
	}

	/**
	 * HMAC-SHA1 gives 20 bytes. The low 4 bits of the last byte pick an offset from 0 to 15, and
	 * four bytes from that offset form a 31-bit number with the top bit masked off. Taking it mod
	 * 1000000 leaves six digits; for example, a last byte of 0x5a gives offset 10.
	 */
	static int hotp(String seed, byte[] msg) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(seed.getBytes("UTF-8"), "HmacSHA1"));
		byte[] h = mac.doFinal(msg);
		int o = h[19] & 0xf;
		return ((h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff)) % 1000000;
	}

	/**
	 * The step is encoded as an 8-byte big-endian long, which is ByteBuffer's default order.
	 */
	static int totp(String seed, long step) throws Exception {
		return hotp(seed, ByteBuffer.allocate(8).putLong(step).array());
	}

	@Test
	public void otpIsCheckedAgainstTheSeedInTimeStepsAndOverAChallenge() throws Exception {
		new JdbcTemplate(TestDb.dataSource()).update("insert into attrs(npp, name, value) values('10001', 'seed', 'seed-of-10001-abcdef')");
		// Waits while fewer than 2 s are left in the current 30-second step, so that the step read
		// below does not roll over during the checks.
		while (System.currentTimeMillis() % 30000 > 28000) {
			Thread.sleep(500);
		}
		long step = System.currentTimeMillis() / 30000;
		// The server must accept the steps one before and one after the current one, refuse two
		// steps ahead, and refuse a code from another seed.
		for (long s = step - 1; s <= step + 1; s++) {
			assertTrue(tokens.isOtpValid("10001", totp("seed-of-10001-abcdef", s)));
		}
		assertFalse(tokens.isOtpValid("10001", totp("seed-of-10001-abcdef", step + 2)));
		assertFalse(tokens.isOtpValid("10001", totp("another-seed-abcdef", step)));

		// A challenge code matches only the challenge it was made for. A user without a seed gets
		// false instead of an error.
		assertTrue(tokens.isOtpValid("10001", "challenge-1", hotp("seed-of-10001-abcdef", "challenge-1".getBytes())));
		assertFalse(tokens.isOtpValid("10001", "challenge-2", hotp("seed-of-10001-abcdef", "challenge-1".getBytes())));
		assertFalse("no seed", tokens.isOtpValid("10002", 0));
	}

	@Test
	public void aGsmChallengeMatchesOnceForItsLoginCodeAndPurposeWhileLive() throws Exception {
		assertNotNull(challenges.createGsmChallenge("10001", "fp-1"));
		String code = BackEnd.smsCode();
		// The wrong code is chosen so that it can never equal the real one.
		String wrong = code.equals("000000") ? "000001" : "000000";
		assertFalse(challenges.isMatchChallenge("10001", wrong, "fp-1"));
		assertFalse(challenges.isMatchChallenge("10001", code, "fp-2"));
		assertFalse(challenges.isMatchChallenge("10002", code, "fp-1"));
		// The match needs the right login, code and fingerprint. Once it succeeds it is spent, so
		// repeating it fails.
		assertTrue(challenges.isMatchChallenge("10001", code, "fp-1"));
		assertFalse("spent", challenges.isMatchChallenge("10001", code, "fp-1"));

		// The SMS is still sent for this challenge, but its code must already count as expired.
		challenges.createChallenge("10001", 0, 6, -1, "gsm", null);
		String expired = BackEnd.smsCode();
		assertNotNull(expired);
		assertFalse("expired", challenges.isMatchChallenge("10001", expired, null));
	}

	@Test
	public void createTokenExternalSavesTheTokenAndSendsItBySmsOrMail() throws Exception {
		JToken jt = tokens.createTokenExternal("sms", "10001", "banc", "secret-pass");
		// The SMS text carries the token's mobile hash, the row is stored under its emailhash with
		// the app name, and passHash decrypts back to the password.
		assertTrue(BackEnd.nextSms().contains("dest=6281200000001&text=Token " + jt.getMobileHash()));
		JdbcTemplate jdbc = new JdbcTemplate(TestDb.dataSource());
		assertEquals("banc", jdbc.queryForObject("select apps from tokenrepo where emailhash=?", String.class, jt.getEmailhash()));
		assertEquals("secret-pass", context.getBean(SecretRepoService.class).decrypt(jt.getPassHash()));

		jt = tokens.createTokenExternal("email", "10001");
		assertTrue(BackEnd.mail.waitForIncomingEmail(10000, 1));
		assertEquals("10001@mail.example", BackEnd.mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
		assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getBody(BackEnd.mail.getReceivedMessages()[0]).contains(jt.getEmailhash()));
	}
}
