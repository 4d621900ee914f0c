/*
 * Tests the SMS service against BackEnd's stub gateway: phone number forms sent through JMX, the
 * choice of gateway port from the smscontrol table, the REST test class, shutdown of the sender
 * thread, and JMX notifications from the monitor. Each test starts from a freshly reset database
 * and an empty SMS record.
 */
package com.mellavio.http.service;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.mellavio.BackEnd;
import com.mellavio.TestDb;
import com.mellavio.http.client.RESTTest;

public class SmsJobsTest {
	private static final MBeanServer JMX = ManagementFactory.getPlatformMBeanServer();
	private ApplicationContext context;
	private JdbcTemplate jdbc;

	@Before
	public void setUp() throws Exception {
		context = BackEnd.fresh();
		jdbc = new JdbcTemplate(TestDb.dataSource());
	}

	@Test
	public void sendMessageThroughJmxReachesTheGatewayWithTheNumberIn62Form() throws Exception {
		ObjectName smsService = new ObjectName("mbeans.sms:name=smsService");
		for (String phone : new String[] { "081234", "81234", "6281234" }) {
			JMX.invoke(smsService, "sendMessage", new Object[] { new SmsObject(phone, "hello") }, new String[] { SmsObject.class.getName() });
			// The forms 081234, 81234 and 6281234 all reach the gateway as 6281234.
			assertEquals("/sendsms?dest=6281234&text=hello&port=1&mode=sendsms", BackEnd.nextSms());
		}
	}

	@Test
	public void theLeastRecentlyUsedPortWithQuotaIsChosenThenAnyActivePortThenNone() throws Exception {
		jdbc.update("delete from smscontrol");
		// Ports 11 and 12 are active with quota, and 12 was used longest ago; port 13 is inactive
		// although it is the oldest.
		jdbc.update("insert into smscontrol(id, port, url, quota, status, lastused) values"
				+ " (1, 11, 'http://localhost:9090/a', 1, '1', '2020-01-01'), (2, 12, 'http://localhost:9090/b', 5, '1', '2019-01-01'),"
				+ " (3, 13, 'http://localhost:9090/c', 9, '0', '2018-01-01')");
		SmsService sms = context.getBean("smsService", SmsService.class);
		sms.dispatchMsg(new SmsObject("6281", "one"));
		// The inactive port 13 is skipped, so port 12 wins.
		assertTrue(BackEnd.nextSms().startsWith("/b?dest=6281&text=one&port=12"));
		// Each send takes one from the chosen port's quota.
		assertEquals(4, jdbc.queryForInt("select quota from smscontrol where id=2"));
		sms.dispatchMsg(new SmsObject("6281", "two"));
		// Port 12 was just used, so port 11 is now the least recently used.
		assertTrue(BackEnd.nextSms().startsWith("/a?"));

		// All quotas become 0, and lastused becomes 2020-01-03, 2020-01-02 and 2020-01-01 for ids
		// 1, 2 and 3, so among the active ports id 2 is the oldest.
		jdbc.update("update smscontrol set quota=0, lastused=concat('2020-01-0', 4 - id)");
		sms.dispatchMsg(new SmsObject("6281", "three"));
		assertTrue("fallback to the least recently used active port", BackEnd.nextSms().startsWith("/b?"));

		final List<String> errors = new CopyOnWriteArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				errors.add(e.getRenderedMessage());
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		};
		// Collects the messages that SmsServiceImpl logs; it is removed right after the send, so
		// it catches only this case.
		Logger.getLogger(SmsServiceImpl.class).addAppender(appender);
		jdbc.update("update smscontrol set status='0'");
		sms.dispatchMsg(new SmsObject("6281", "four"));
		Logger.getLogger(SmsServiceImpl.class).removeAppender(appender);
		assertTrue(errors.toString(), errors.get(0).endsWith(">No SMS port available"));
		// No request must have reached the gateway.
		assertTrue(BackEnd.sms.isEmpty());
	}

	@Test
	public void restTestGetsFromTheGateway() throws Exception {
		// Makes sure the SMS service exists before RESTTest runs.
		context.getBean(SmsService.class);
		assertTrue(JUnitCore.runClasses(RESTTest.class).wasSuccessful());
		assertEquals("/sendsms?phone=08120000000&text=Message-batchMsg", BackEnd.nextSms());
	}

	@Test
	public void closingTheContextEndsTheSenderThread() throws Exception {
		AnnotationConfigApplicationContext c = new AnnotationConfigApplicationContext();
		// Only the port DAO and the service are registered, so the test depends on no other bean.
		c.getBeanFactory().registerSingleton("smsPortDAO", new SMSPortDAOImpl());
		c.register(SmsServiceImpl.class);
		c.refresh();
		// The service's sender thread, read from its field.
		Thread sender = c.getBean(SmsServiceImpl.class).thisThread;
		c.close();
		// Waits up to 10 s for the thread to end after close.
		sender.join(10000);
		assertFalse(sender.isAlive());
	}

	@Test
	public void publishSendsAJmxNotification() throws Exception {
		final List<Notification> got = new CopyOnWriteArrayList<Notification>();
		ObjectName name = new ObjectName("mbeans.sms:name=smsMonitor");
		NotificationListener listener = (n, handback) -> got.add(n);
		// The listener is removed before the checks, so got must already hold the notification
		// when publish returns.
		JMX.addNotificationListener(name, listener, null, null);
		context.getBean(SmsMonitor.class).publish("sent", new SmsObject("6281", "hi"), "done");
		JMX.removeNotificationListener(name, listener);
		assertEquals("sent", got.get(0).getType());
		// The message ends with the text given as publish's last argument.
		assertTrue(got.get(0).getMessage().endsWith(">done"));
	}
}
