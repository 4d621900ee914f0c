/*
 * Creates a login token with a random 20-character email hash and a 6-digit mobile code, saves it,
 * then sends the code by SMS or the token by mail. It also checks one-time passwords computed from
 * a login's seed attribute, either over a challenge text or over the current 30-second time step
 * and its two neighbours. Both checks share one HMAC-SHA1 truncation.
 */
package com.mellavio.hub.service;

import com.mellavio.http.service.SmsObject;
import com.mellavio.http.service.SmsService;
import com.mellavio.login.auth.entity.JLogin;
import com.mellavio.login.auth.entity.JLoginDAO;
import com.mellavio.login.auth.entity.JToken;
import com.mellavio.login.auth.entity.JTokenDAO;
import com.mellavio.login.auth.entity.MailService;
import com.mellavio.login.auth.entity.SecurityTokenService;
import com.mellavio.mail.service.MailUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Named;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Makes login tokens and sends them by SMS or mail, and checks one-time passwords made from the
 * login's seed: time based (30 s steps, one step either side) or over a challenge text.
 */
@Named("securityTokenHandlerAction")
@Component
public class SecurityTokenServiceImpl implements SecurityTokenService {
	private static final long STEP_MILLIS = 30000L;

	@Autowired
	private JLoginDAO jlogindao;
	@Autowired
	private JTokenDAO jtokenDao;
	@Autowired
	private MailService mailService;
	@Autowired
	@Qualifier("smsService")
	private SmsService smsService;
	@Autowired
	@Qualifier("secretRepo")
	private SecretRepoService secretRepo;

	@Value("${cas.token.template}")
	private String tokenTemplate;

	@Override
	public JToken createTokenExternal(String mode, String npp) {
		return createTokenExternal(mode, npp, null, null);
	}

	@Override
	public JToken createTokenExternal(String mode, String npp, String target, String password) {
		// The npp argument is parsed as the numeric login id; the token then gets the login's real
		// npp.
		JLogin jl = jlogindao.findById(Integer.parseInt(npp));
		JToken jt = new JToken();
		jt.setNpp(jl.getNpp());
		jt.setMode(mode);
		jt.setEmail(jl.getEmail());
		jt.setEmailhash(MailUtils.getRandom(20));
		jt.setMobileHash(MailUtils.getRandomNum(6));
		jt.setApps(target);
		if (password != null) {
			// The password is kept encrypted, not hashed, so the secret repo can decrypt it again.
			jt.setPassHash(secretRepo.encrypt(password));
		}
		// The token is saved before sending, so it exists even if delivery throws.
		jtokenDao.save(jt);

		// Any mode other than sms, null included, goes by mail, with the token under the key
		// jtoken for the template.
		if ("sms".equals(mode)) {
			smsService.sendMessage(new SmsObject(jl.getPhone(), "Token " + jt.getMobileHash()));
		} else {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("jtoken", jt);
			mailService.sendEmail(jl, map, tokenTemplate);
		}
		return jt;
	}

	@Override
	public String getSeed(String loginid) {
		// Here loginid is looked up as an npp, because byId is false.
		return (String) jlogindao.getAttr(false, loginid, "seed");
	}

	@Override
	public boolean isOtpValid(String userid, String challenge, int otp) {
		String seed = getSeed(userid);
		// challenge.getBytes uses the platform charset; a missing seed gives false.
		return seed != null && code(seed, challenge.getBytes()) == otp;
	}

	@Override
	public boolean isOtpValid(String userid, int otp) {
		String seed = getSeed(userid);
		long step = System.currentTimeMillis() / STEP_MILLIS;
		// Accepts steps s-1 to s+1. At 1,000,000,000 ms the step is 33333, so codes for 33332 to
		// 33334 pass, a window of about 90 s; each step is fed to the MAC as 8 big-endian bytes.
		for (long s = step - 1; seed != null && s <= step + 1; s++) {
			if (code(seed, ByteBuffer.allocate(8).putLong(s).array()) == otp) {
				return true;
			}
		}
		return false;
	}

	/** HMAC-SHA1 of msg keyed by the seed, truncated to 6 digits. */
	private int code(String seed, byte[] msg) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(seed.getBytes(), "HmacSHA1"));
			byte[] h = mac.doFinal(msg);
			// The offset is the low nibble of the last byte, 0 to 15; a SHA-1 result has 20 bytes,
			// so h[o+3] stays in range.
			int o = h[h.length - 1] & 0xf;
			// Masking the top bit keeps bin a non-negative 31-bit value.
			int bin = (h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff);
			// Leading zeros are lost, so a code shown as 012345 compares as the int 12345.
			return bin % 1000000;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
