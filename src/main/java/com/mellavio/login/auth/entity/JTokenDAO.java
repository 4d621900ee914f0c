/*
 * Token storage by npp and target, plus the attribute writes used by the login DAO.
 */
package com.mellavio.login.auth.entity;

public interface JTokenDAO {
	void save(JToken jt);

	JToken findByNpp(String npp, String apps);

	void enrichToken(JToken jt);

	void updateAttrsValue(String npp, String name, String value);

	void setTransitRepo(String npp, String target, String hashPass);
}
