/*
 * Reads logins by numeric id with Spring JDBC and reads their name/value attributes from the attrs
 * table by npp, while attribute writes go to the token DAO. Both setters must be called before
 * use.
 */
package com.mellavio.mail.service;

import com.mellavio.login.auth.entity.JLogin;
import com.mellavio.login.auth.entity.JLoginDAO;
import com.mellavio.login.auth.entity.JTokenDAO;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Logins from the login table and their attributes from attrs, kept by npp; a login's numeric id
 * (byId) is first turned into its npp.
 */
public class JLoginDAOImpl implements JLoginDAO {
	private JdbcTemplate jdbcTemplate;
	private JTokenDAO jtokenDao;

	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	public void setJtokenDao(JTokenDAO jtokenDao) {
		this.jtokenDao = jtokenDao;
	}

	@Override
	public JLogin findById(int id) {
		// queryForObject throws EmptyResultDataAccessException when no login has that id.
		return jdbcTemplate.queryForObject("select id, npp, name, email, phone from login where id=?",
				new BeanPropertyRowMapper<JLogin>(JLogin.class), id);
	}

	private String npp(boolean byId, String id) {
		// With byId true, the login is loaded only to get its npp; otherwise id already is the
		// npp.
		return byId ? findById(Integer.parseInt(id)).getNpp() : id;
	}

	@Override
	public void updateAttrs(boolean byId, String id, String name, String value) {
		jtokenDao.updateAttrsValue(npp(byId, id), name, value);
	}

	@Override
	public Map<String, Object> getAttrsMap(boolean byId, String id) {
		Map<String, Object> ret = new HashMap<String, Object>();
		// If a name appears in several rows, the last row read wins.
		for (Map<String, Object> row : jdbcTemplate.queryForList("select name, value from attrs where npp=?", npp(byId, id))) {
			ret.put((String) row.get("name"), row.get("value"));
		}
		return ret;
	}

	@Override
	public Object getAttr(boolean byId, String id, String name) {
		// Loads every attribute of the login to return one of them; a name that is absent gives
		// null.
		return getAttrsMap(byId, id).get(name);
	}
}
