/*
 * Loads the min-sms-context Spring configuration and then sleeps forever. This keeps the JVM and
 * the context's beans, such as the SMS worker thread, alive until the process is killed.
 */
package com.mellavio.http.sms.test;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class MainInvoker {
	private static Logger log = Logger.getLogger(MainInvoker.class);
	
	AbstractApplicationContext context = null;
	
	@Before
	public void setUp() {
		
		context = new ClassPathXmlApplicationContext(
			"com/mellavio/http/test/config/min-sms-context.xml");
	}
	
	@Test
	public void loop() {
		// to start 
		while (true) {
			try {
			
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	@After
	public void tearDown() {
		context.registerShutdownHook();
		context.close();
	}
}
