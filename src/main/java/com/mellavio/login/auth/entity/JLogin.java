/*
 * A row of the login table, filled by BeanPropertyRowMapper from the columns id, npp, name, email
 * and phone through these setters.
 */
package com.mellavio.login.auth.entity;

public class JLogin {
	/**
	 * Has a setter but no getter.
	 */
	private int id;
	private String npp;
	private String name;
	private String email;
	private String phone;

	public void setId(int id) {
		this.id = id;
	}

	public String getNpp() {
		return npp;
	}

	public void setNpp(String npp) {
		this.npp = npp;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
