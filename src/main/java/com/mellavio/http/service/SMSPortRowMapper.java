/*
 * Maps one smscontrol row into an SMSPort.
 */
package com.mellavio.http.service;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class SMSPortRowMapper implements RowMapper{
	
	/**
	 * Reads the id, port and url columns that both selects in SMSPortDAOImpl list. The raw
	 * RowMapper returns Object, so callers cast the result.
	 */
	public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
		SMSPort sport= new SMSPort();
		sport.setPort(rs.getInt("port"));
		sport.setUrl(rs.getString("url"));
		sport.setId(rs.getInt("id"));
		return sport;
	}
}
