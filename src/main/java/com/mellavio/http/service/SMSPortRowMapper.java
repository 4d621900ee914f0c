package com.mellavio.http.service;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class SMSPortRowMapper implements RowMapper{
	
	public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
		SMSPort js= new SMSPort();
		js.setPort(rs.getInt("port"));
		js.setUrl(rs.getString("url"));
		js.setId(rs.getInt("id"));
		return js;
	}
}
