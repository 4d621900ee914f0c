/*
 * Points at a MariaDB test database that db.url, db.user and db.password can override, and
 * rebuilds it from schema.sql and then data.sql.
 */
package com.mellavio;

import javax.sql.DataSource;

import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/** The test database (MariaDB, database test), laid anew from schema.sql and data.sql. */
public class TestDb {
	public static final String URL = System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/test");

	public static DataSource dataSource() {
		// A DriverManagerDataSource opens a fresh connection for each use, with no pool.
		return new DriverManagerDataSource(URL, System.getProperty("db.user", "root"), System.getProperty("db.password", ""));
	}

	public static JdbcTemplate reset() {
		DataSource ds = dataSource();
		// Runs the two scripts, in this order, on every call.
		new ResourceDatabasePopulator(new ClassPathResource("schema.sql"), new ClassPathResource("data.sql")).execute(ds);
		return new JdbcTemplate(ds);
	}
}
