/*
 * Picks the active smscontrol row that was used least recently, preferring rows with quota left,
 * then records the use and checks the row before returning it. Repeated calls rotate through the
 * ports because each pick stamps lastused.
 */
package com.mellavio.http.service;

import javax.sql.DataSource;

import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class SMSPortDAOImpl implements SMSPortDAO {
	private DataSource dataSource;
	private JdbcTemplate jdbcTemplate;
	
	/* (non-Javadoc)
	 * @see com.mellavio.http.service.SMSPortDAO#getSMSPort()
	 */
	@Override
	public SMSPort getSMSPort() throws SMSPortException {
		SMSPort sport = null;
		String sql = "select id,port,url from smscontrol where quota > 0 and status = '1' order by lastused asc limit 1";
		
		// A new JdbcTemplate is built on every call from the injected DataSource, so setDataSource
		// must be called first.
		jdbcTemplate = new JdbcTemplate(dataSource);
		// singleResult gives null for an empty result, and limit 1 keeps it from ever seeing two
		// rows.
		sport = (SMSPort)DataAccessUtils.singleResult(jdbcTemplate.query(sql,
			new SMSPortRowMapper()));
        
		if (sport == null ) {
	        // This fallback ignores quota, so an active port is still returned after every quota
	        // is spent.
	        sql = "select id,port,url from smscontrol where status = '1' order by lastused asc limit 1";
	        sport = (SMSPort)DataAccessUtils.singleResult(jdbcTemplate.query(sql,
	    			new SMSPortRowMapper()));		
		}
		if (sport != null) {
			// On the fallback path quota can drop below zero, for example from 0 to -1. The row
			// still stays out of the first query.
			sql = "update smscontrol set lastused=now(), quota = quota -1 where id = ?";
			jdbcTemplate.update(sql, new Object[] {sport.getId()});
		}
		if (sport == null) {
			throw new SMSPortException("No SMS port available");
		}
		// These checks run after the update, so an invalid row still has its use and quota
		// recorded.
		if ((sport.getPort() <= 0) || (sport.getUrl() == null)) {
			throw new SMSPortException(
				String.format("Invalid SMS port(%d) url(%s)", sport.getPort(), sport.getUrl()));
		}
		return sport;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

}
