/*
 * Drives a freshly started back end through its JMS queues and JMX beans and checks what each
 * request leaves behind in replies, database rows, mails and SMS messages. Each test gets a new
 * context from BackEnd.fresh() and reads tables through its own JdbcTemplate. The helpers turn
 * test data into queue messages. order sends PropSysOrder objects to toCasQueue, fcm wraps JSON
 * for fcmQueueIn, and otpBytes sends raw JSON to toOtpQueue. awaitAttr and the polling loops wait
 * for work that the back end finishes on its own after a message is sent.
 */
package com.mellavio.hub.service;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.google.gson.Gson;
import com.mellavio.BackEnd;
import com.mellavio.TestDb;
import com.mellavio.http.service.HubService;
import com.mellavio.idm.job.PropSysOrder;
import com.mellavio.idm.job.PropSysResponse;
import com.mellavio.login.auth.entity.JToken;
import com.mellavio.login.auth.entity.JTokenDAO;
import com.mellavio.login.auth.entity.SecurityTokenService;

import standin.IdentityBackend;

public class QueueJobsTest {
	/**
	 * The platform MBean server is where the back end's beans are reached under the "mbeans.sms"
	 * domain.
	 */
	private static final MBeanServer JMX = ManagementFactory.getPlatformMBeanServer();
	private static final String SEED = "seed-of-10001-abcdef";
	private ApplicationContext context;
	private JdbcTemplate jdbc;

	@Before
	public void setUp() throws Exception {
		context = BackEnd.fresh();
		jdbc = new JdbcTemplate(TestDb.dataSource());
	}

	@Test
	public void theStartReadiesEveryQueueService() throws Exception {
		assertTrue(BackEnd.awaitQueues(true));
	}

	/**
	 * keyValues alternates property names and values, so an odd count throws
	 * ArrayIndexOutOfBoundsException at keyValues[i + 1]. The reply is unwrapped as an
	 * ObjectMessage that holds a PropSysResponse, and any other reply type fails with
	 * ClassCastException.
	 */
	private PropSysResponse order(String reqtype, String... keyValues) throws Exception {
		final PropSysOrder pso = new PropSysOrder();
		pso.setReqtype(reqtype);
		for (int i = 0; i < keyValues.length; i += 2) {
			pso.getProp().setProperty(keyValues[i], keyValues[i + 1]);
		}
		return (PropSysResponse) ((ObjectMessage) BackEnd.ask("toCasQueue", s -> s.createObjectMessage(pso))).getObject();
	}

	@Test
	public void casOrdersCreateAndVerifyTokens() throws Exception {
		// Each CAS order is answered with its outcome in the cmdList prop. Creating a token by
		// email must also deliver one mail, and the password variant must store a passHash row for
		// target banc and send an SMS.
		assertEquals("[ok - create token]", order("createToken", "mode", "email", "npp", "10001").getProp().get("cmdList").toString());
		assertTrue(BackEnd.mail.waitForIncomingEmail(10000, 1));
		assertEquals("[ok - create token pass]", order("createTokenPass", "mode", "sms", "npp", "10001", "target", "banc", "password", "p").getProp().get("cmdList").toString());
		assertEquals(1, jdbc.queryForInt("select count(*) from tokenrepo where npp='10001' and apps='banc' and passHash is not null"));
		assertNotNull(BackEnd.nextSms());
		assertNotNull(order("verifyToken", "npp", "10001").getProp().get("cmdList"));

		// The OPD reply echoes the fingerprint and adds a tokenid. The OTP texted by SMS is
		// accepted once and then refused on reuse with the same fingerprint.
		PropSysResponse created = order("createTokenOPD", "loginid", "10001", "fingerprint", "fp-9");
		assertEquals("createOPD_reply", created.getReqtype());
		assertEquals("fp-9", created.getProp().get("fingerprint"));
		assertNotNull(created.getProp().get("tokenid"));
		String code = BackEnd.smsCode();
		assertEquals("ok", order("verifyTokenOPD", "loginid", "10001", "otp", code, "fingerprint", "fp-9").getProp().get("result"));
		assertEquals("error", order("verifyTokenOPD", "loginid", "10001", "otp", code, "fingerprint", "fp-9").getProp().get("result"));
	}

	/**
	 * The JDK's plain "AES" transformation is used with the key text's UTF-8 bytes, so keys must
	 * be 16, 24 or 32 bytes long. The Base64 output is what Crypto.decryptEncodedStringWithKey
	 * reverses.
	 */
	private static String encrypt(String key, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
	}

	/**
	 * Every message gets "from":"fcm-1", which the back end later stores as the fcmid attribute.
	 * The connection is opened per send and closed after it.
	 */
	private void fcm(String data) throws Exception {
		Connection c = BackEnd.connect();
		Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		s.createProducer(s.createQueue("fcmQueueIn")).send(s.createTextMessage("{\"from\":\"fcm-1\",\"data\":" + data + "}"));
		c.close();
	}

	/**
	 * Polls the mailService getAttrs operation for user 10001 up to 100 times, 100 ms apart (about
	 * 10 s), and returns null if the attribute never appears. The sleep sits in the loop's update
	 * clause, so it also runs once after a successful read.
	 */
	private Object awaitAttr(String name) throws Exception {
		Object value = null;
		for (int i = 0; i < 100 && value == null; i++, Thread.sleep(100)) {
			value = JMX.invoke(new ObjectName("mbeans.sms:name=mailService"), "getAttrs", new Object[] { "10001", name },
					new String[] { String.class.getName(), String.class.getName() });
		}
		return value;
	}

	@Test
	public void fcmMessagesStoreTheSeedAndDevmodeConfirmQrLoginsAndForwardConfirmations() throws Exception {
		// The sdACK payload is encrypted under a 16-character key made of "SACK", six spaces and
		// the cover value "abc123" sent beside it. Decrypting it must store both the seed and the
		// sender id.
		fcm("{\"type\":\"sdACK\",\"cover\":\"abc123\",\"edata\":\"" + encrypt("SACK      abc123", "{\"loginid\":\"10001\",\"seed\":\"" + SEED + "\"}") + "\"}");
		assertEquals(SEED, awaitAttr("seed"));
		assertEquals("fcm-1", awaitAttr("fcmid"));

		// token_sec_control data is encrypted with the last 16 characters of the seed stored just
		// before, so this step depends on the sdACK step having completed. The secoption value
		// becomes the devmode attribute.
		fcm("{\"type\":\"token_sec_control\",\"loginid\":\"10001\",\"edata\":\"" + encrypt(SEED.substring(SEED.length() - 16), "{\"secoption\":\"2\"}") + "\"}");
		assertEquals("2", awaitAttr("devmode"));

		JToken jt = context.getBean(SecurityTokenService.class).createTokenExternal("sms", "10001", "banc", "p");
		// A qrlogin carries the token's emailhash. The loop waits up to about 10 s for the back
		// end to write tdetail, and only then are the stored token details read back and decrypted
		// by enrichToken.
		fcm("{\"type\":\"qrlogin\",\"loginid\":\"10001\",\"token\":\"" + jt.getEmailhash() + "\",\"service\":\"banc\"}");
		for (int i = 0; i < 100 && jdbc.queryForInt("select count(*) from tokenrepo where tdetail is not null") == 0; i++) {
			Thread.sleep(100);
		}
		JTokenDAO dao = context.getBean(JTokenDAO.class);
		jt = dao.findByNpp("10001", "banc");
		dao.enrichToken(jt);
		assertEquals("confirmed", jt.getTokenStore().getMap().get("qrlogin"));

		// The consumer on casQueueLogin is created before the confirmation is sent, and receive
		// waits up to 10 s. The msgid of the incoming message must come back as the forwarded
		// message's JMS correlation ID.
		Connection c = BackEnd.connect();
		Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		fcm("{\"type\":\"loginConfirmation\",\"msgid\":\"msg-7\"}");
		Message forwarded = s.createConsumer(s.createQueue("casQueueLogin")).receive(10000);
		c.close();
		assertEquals("msg-7", forwarded.getJMSCorrelationID());
	}

	/**
	 * Sends the JSON as a BytesMessage using the platform default charset, and expects a
	 * TextMessage in reply.
	 */
	private String otpBytes(final String json) throws Exception {
		return ((TextMessage) BackEnd.ask("toOtpQueue", s -> {
			BytesMessage m = s.createBytesMessage();
			m.writeBytes(json.getBytes());
			return m;
		})).getText();
	}

	/**
	 * Parses replies into maps so that the comparisons ignore key order and spacing.
	 */
	private static Map<?, ?> json(String text) {
		return new Gson().fromJson(text, Map.class);
	}

	@Test
	public void otpMessagesAreAnsweredInJson() throws Exception {
		jdbc.update("insert into attrs(npp, name, value) values('10001', 'seed', ?)", SEED);
		// This is the code for the current 30-second step, computed the same way as in
		// SecurityRulesTest.
		final int otp = SecurityRulesTest.totp(SEED, System.currentTimeMillis() / 30000);
		Message reply = BackEnd.ask("toOtpQueue", s -> s.createTextMessage("{\"userid\":\"10001\",\"otp\":\"" + otp + "\"}"));
		// A plain text request is answered with its own JMS correlation ID echoed as "msgid".
		assertEquals(json("{\"msgid\":\"" + reply.getJMSCorrelationID() + "\",\"result\":\"true\"}"), json(((TextMessage) reply).getText()));
		// With a "ch" field the code is checked as an HMAC over the challenge bytes instead of
		// over the time step.
		int ch = SecurityRulesTest.hotp(SEED, "ch-1".getBytes());
		assertTrue(((TextMessage) BackEnd.ask("toOtpQueue", s -> s.createTextMessage("{\"userid\":\"10001\",\"otp\":\"" + ch + "\",\"ch\":\"ch-1\"}"))).getText().contains("\"result\":\"true\""));

		assertTrue(otpBytes("{\"reqtype\":\"validate\",\"userid\":\"10001\",\"otp\":\"" + otp + "\"}").contains("\"result\":\"true\""));
		// Adding 1 modulo 1000000 keeps the wrong code within six digits, so 999999 wraps to 0.
		assertTrue("an otp that does not match", otpBytes("{\"reqtype\":\"validate\",\"userid\":\"10001\",\"otp\":\"" + (otp + 1) % 1000000 + "\"}").contains("\"result\":\"false\""));
		assertEquals(json("{\"result\":\"true\",\"userid\":\"10001\"}"), json(otpBytes("{\"reqtype\":\"create\",\"userid\":\"10001\"}")));
		// The create order above is followed by validateGsm using the code that BackEnd.smsCode()
		// returns.
		assertTrue(otpBytes("{\"reqtype\":\"validateGsm\",\"userid\":\"10001\",\"otp\":\"" + BackEnd.smsCode() + "\"}").contains("\"result\":\"true\""));

		// A request without an otp, and one with a non-numeric otp, are both answered with result
		// false rather than left without a reply.
		assertEquals("false", json(((TextMessage) BackEnd.ask("toOtpQueue", s -> s.createTextMessage("{\"userid\":\"10001\"}"))).getText()).get("result"));
		assertTrue("an otp that is no number", otpBytes("{\"reqtype\":\"validate\",\"userid\":\"10001\",\"otp\":\"abc\"}").contains("\"result\":\"false\""));
	}

	@Test
	public void targetPasswordsGoOnlineThroughTheIdentityBackEndOrManuallyByMail() throws Exception {
		HubService hub = context.getBean(HubService.class);
		// The identity back end answers orders on fromCasQueue, so the online path gets a reply.
		// The finally block closes its connection even when an assertion fails.
		Connection identity = IdentityBackend.start(BackEnd.BROKER, "fromCasQueue");
		try {
			assertTrue(hub.setTargetPassword("banc", "10001", "online-pass"));
			Destination replies = BackEnd.broker.getDestination(new ActiveMQQueue("gqueue"));
			// Waits up to 5 s (50 × 100 ms) until no consumer is left on gqueue. The assertion
			// below then requires every temporary reply consumer to have been closed.
			for (int i = 0; i < 50 && !replies.getConsumers().isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertEquals("reply consumers left open", 0, replies.getConsumers().size());
		} finally {
			identity.close();
		}

		// The Properties form with target "mail" keeps the password encrypted in transitRepo.
		// SecretRepoService must decrypt it back to the plain text, and a mail naming the target
		// must be sent.
		Properties p = new Properties();
		p.setProperty("target", "mail");
		p.setProperty("username", "10001");
		p.setProperty("password", "manual-pass");
		assertTrue(hub.setTargetPassword(p));
		String hashPass = jdbc.queryForObject("select hashPass from transitRepo where userid='10001' and target='mail'", String.class);
		assertEquals("manual-pass", context.getBean(SecretRepoService.class).decrypt(hashPass));
		assertTrue(BackEnd.mail.waitForIncomingEmail(10000, 1));
		assertTrue(BackEnd.mail.getReceivedMessages()[0].getSubject().contains("mail"));

		// A target with no delivery mode makes setTargetPassword return false.
		assertFalse("a target with no delivery mode", hub.setTargetPassword("unknown", "10001", "x"));
	}

	@Test
	public void theMonitorReconnectsAfterABrokerLossWhileRetryIsOn() throws Exception {
		// Retry starts true. It is toggled twice so that it is back on before the broker stops;
		// awaitQueues(false) then waits for the queue services to drop, and awaitQueues(true)
		// waits for them to reconnect after the restart.
		ObjectName monitor = new ObjectName("mbeans.sms:name=queueMonitor");
		assertEquals(true, JMX.getAttribute(monitor, "Retry"));
		JMX.invoke(monitor, "toggleRetry", null, null);
		assertEquals(false, JMX.getAttribute(monitor, "Retry"));
		JMX.invoke(monitor, "toggleRetry", null, null);

		BackEnd.broker.stop();
		BackEnd.broker.waitUntilStopped();
		assertTrue(BackEnd.awaitQueues(false));
		BackEnd.startBroker();
		assertTrue(BackEnd.awaitQueues(true));
	}
}
