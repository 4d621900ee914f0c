/*
 * Checks the mail service end to end against the captured inbox in BackEnd.mail: template mails
 * with the inline logo, the key MBean operations and the QR mail, a failed QR preparation, and the
 * encrypted storage of token details. Each test starts from BackEnd.fresh(), so the inbox starts
 * empty.
 */
package com.mellavio.mail.service;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Before;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mail.MailPreparationException;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.mellavio.BackEnd;
import com.mellavio.TestDb;
import com.mellavio.login.auth.entity.JToken;
import com.mellavio.login.auth.token.TokenStore;

public class MailJobsTest {
	private static final MBeanServer JMX = ManagementFactory.getPlatformMBeanServer();
	private ApplicationContext context;

	@Before
	public void setUp() throws Exception {
		context = BackEnd.fresh();
	}

	/**
	 * Waits up to 10 s for one mail and requires it to be addressed to user 10001.
	 */
	private static MimeMessage oneMail() throws Exception {
		assertTrue(BackEnd.mail.waitForIncomingEmail(10000, 1));
		MimeMessage m = BackEnd.mail.getReceivedMessages()[0];
		assertEquals("10001@mail.example", m.getAllRecipients()[0].toString());
		return m;
	}

	@Test
	public void sendMapEmailMailsTheLoginWithTheLogo() throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("reqtype", "not_chg_pass");
		map.put("loginid", "10001");
		map.put("subject", "Password not changed");
		// Only the loginid is given, yet the body must show the user's display name, and body part
		// 1 must be the logo referenced by its Content-ID.
		context.getBean(MailServiceImpl.class).sendMapEmail(map, "not_chg_pass.vm");
		MimeMessage m = oneMail();
		assertEquals("Password not changed", m.getSubject());
		assertTrue(GreenMailUtil.getBody(m).contains("Sample User (10001)"));
		assertEquals("<bnilogo.jpg>", ((MimeMultipart) m.getContent()).getBodyPart(1).getHeader("Content-ID")[0]);
	}

	@Test
	public void keysRoundTripAndSendQrTestMailsTheQrOfTheEncryptedToken() throws Exception {
		// The keystore is rebuilt with the JDK's keytool as an RSA key pair under alias apps1, and
		// keytool must exit with 0. The copy is placed at a second path so that the key can be
		// loaded from there as well.
		File store = new File("d:/tmp/tmp2/apps1.p12");
		store.getParentFile().mkdirs();
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "apps1",
				"-keyalg", "RSA", "-dname", "CN=apps1", "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", "passw0rd", "-keypass", "passw0rd").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		File copy = new File("g:/Sundev/cas-dev/cas-sms-client/src/main/resources/key/apps1.p12");
		copy.getParentFile().mkdirs();
		Files.copy(store.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);

		ObjectName mailService = new ObjectName("mbeans.sms:name=mailService");
		JMX.invoke(mailService, "insertKey", new Object[] { "10001" }, new String[] { String.class.getName() });
		// testKey and testLoadKey print their result, so System.out is captured and then restored
		// in finally even if an operation throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			JMX.invoke(mailService, "testKey", null, null);
			JMX.invoke(mailService, "testLoadKey", null, null);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("this is a test"));

		JMX.invoke(mailService, "sendQrTest", null, null);
		MimeMultipart parts = (MimeMultipart) oneMail().getContent();
		// The QR mail has three parts: the body, the QR image and the logo, in that order.
		assertEquals(3, parts.getCount());
		assertEquals("<this_is_image_id.jpg>", parts.getBodyPart(1).getHeader("Content-ID")[0]);
		assertEquals("<bnilogo.jpg>", parts.getBodyPart(2).getHeader("Content-ID")[0]);
	}

	@Test
	public void aQrMailThatCannotBePreparedFailsAndIsNotSent() throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("username", "10001");
		map.put("email", "10001@mail.example");
		try {
			// A missing template must throw MailPreparationException before anything is sent.
			// fail() throws AssertionError, which this catch does not handle.
			context.getBean(MailServiceImpl.class).sendQr(map, "no_such_template.vm");
			fail();
		} catch (MailPreparationException e) {
			assertEquals(0, BackEnd.mail.getReceivedMessages().length);
		}
	}

	@Test
	public void aTokenStoreIsSavedEncryptedAndEnrichedBack() throws Exception {
		JTokenDAOImpl dao = context.getBean(JTokenDAOImpl.class);
		JToken jt = new JToken();
		jt.setNpp("10001");
		jt.setApps("banc");
		TokenStore ts = new TokenStore();
		Map<String, String> values = new HashMap<String, String>();
		values.put("device", "plain-device-name");
		ts.setMap(values);
		// The update flag set here is what makes save write the token details. The stored tdetail
		// must not contain the plain value, and enrichToken must restore the same map and mark it
		// decrypted.
		ts.setUpdate(true);
		jt.setTokenStore(ts);
		dao.save(jt);
		assertFalse(new JdbcTemplate(TestDb.dataSource()).queryForObject("select tdetail from tokenrepo", String.class).contains("plain-device-name"));

		JToken found = dao.findByNpp("10001", "banc");
		dao.enrichToken(found);
		assertEquals(values, found.getTokenStore().getMap());
		assertTrue(found.getTokenStore().isDecrypted());
	}
}
