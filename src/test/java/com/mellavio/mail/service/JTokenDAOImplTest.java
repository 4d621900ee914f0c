/*
 * Tests JTokenDAOImpl directly on a reset database, with no Spring context: how token finds use up
 * uses, how expiry and the use address work, and how save and satitize update the row.
 */
package com.mellavio.mail.service;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.mellavio.TestDb;
import com.mellavio.login.auth.entity.JToken;

public class JTokenDAOImplTest {
	private JdbcTemplate jdbc;
	private JTokenDAOImpl dao;

	@Before
	public void setUp() {
		jdbc = TestDb.reset();
		dao = new JTokenDAOImpl();
		dao.setDataSource(TestDb.dataSource());
		// Token lifetime is set as a time string of ten minutes.
		dao.setTokenlifetime("00:10:00");
	}

	/**
	 * Saves an email-mode token with a fixed mobile hash, which the first test passes back as the
	 * hash to look up.
	 */
	private JToken token(String npp, String emailhash) {
		JToken jt = new JToken();
		jt.setNpp(npp);
		jt.setMode("email");
		jt.setEmailhash(emailhash);
		jt.setMobileHash("123456");
		dao.save(jt);
		return jt;
	}

	@Test
	public void eachFindSpendsOneUseAndSpentOrExpiredTokensAreNotFound() {
		token("20001", "hashA");
		// With minLife 0 the lookup only peeks; the two finds that follow use up the token's
		// default life of 2, so the third find returns null.
		assertNotNull("a peek with minLife 0 spends nothing", dao.findByNppAppsFhash("20001", null, "hashA", "123456", 0));
		assertEquals("20001", dao.findByEmailHash("hashA").getNpp());
		assertNotNull(dao.findByNpp("20001"));
		assertNull("life of 2 is spent", dao.findByEmailHash("hashA"));

		token("20001", "hashB");
		// Moving the expiry one second into the past hides the token from every find.
		jdbc.update("update tokenrepo set expired = addtime(now(), '-00:00:01')");
		assertNull(dao.findByEmailHash("hashB"));
	}

	@Test
	public void findForFlagRefusesATokenUsedFromAnotherAddressUnlessDetectIpIsOff() {
		dao.setLife(5);
		token("20002", "flag");
		assertNotNull(dao.findForFlag("flag", "10.0.0.1"));
		assertNull(dao.findForFlag("flag", "10.0.0.2"));
		dao.setDetectIp(false);
		assertNotNull(dao.findForFlag("flag", "10.0.0.2"));
	}

	@Test
	public void saveInsertsThenUpdatesTheSameNppAndSatitizeClearsTheHashes() {
		// Saving twice for the same npp updates the one row, and the later emailhash wins.
		token("20003", "first");
		JToken jt = token("20003", "second");
		assertEquals(1, jdbc.queryForInt("select count(*) from tokenrepo where npp='20003'"));
		assertEquals("second", jdbc.queryForObject("select emailhash from tokenrepo where npp='20003'", String.class));

		jt.setApps("banc");
		dao.save(jt);
		dao.satitize(jt);
		assertEquals(0, jdbc.queryForInt(
				"select count(*) from tokenrepo where npp='20003' and (emailhash is not null or mobilehash is not null)"));
	}
}
