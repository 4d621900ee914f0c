/*
 * Builds one JToken from a tokenrepo row. Every column read here must be in the query's select
 * list, or the read fails. tdetail stays as encrypted JSON until enrichToken decodes it.
 */
package com.mellavio.mail.service;

import com.mellavio.login.auth.entity.JToken;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class JTokenRowMapper  implements RowMapper {

	public Object mapRow(ResultSet rs, int rowNum) throws SQLException {		
		JToken jt = new JToken();
		jt.setId(rs.getInt("id"));
		jt.setNpp(rs.getString("npp"));			
		jt.setMode(rs.getString("mode"));
		jt.setMobileHash(rs.getString("mobilehash"));
		jt.setEmailhash(rs.getString("emailhash"));
		jt.setEmail(rs.getString("email"));
		jt.setPassHash(rs.getString("passHash"));
		jt.setApps(rs.getString("apps"));
		jt.setIphash(rs.getString("iphash"));
		jt.setTtype(rs.getString("ttype"));
		jt.setTokenStoreStr(rs.getString("tdetail"));			
		return jt; 
	}
}
