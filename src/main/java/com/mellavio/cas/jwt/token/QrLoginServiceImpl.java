package com.mellavio.cas.jwt.token;

import com.mellavio.login.auth.entity.JToken;
import com.mellavio.login.auth.entity.JTokenDAO;
import com.mellavio.login.auth.token.TokenStore;

import java.util.HashMap;

import javax.inject.Named;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import edu.usf.cims.cas.support.token.authentication.principal.TokenCredentials;

/**
 * A QR login: the token shown by the QR must be the emailhash of the live token of the user for
 * that service; the confirmation is then kept in the token's store.
 */
@Named("qrloginController")
@Component
public class QrLoginServiceImpl implements QrLoginService {

	@Autowired
	private JTokenDAO jtokenDao;

	@Override
	public void verifyQrToken(TokenCredentials credential) throws Exception {
		// The username is looked up as an npp, together with the service; a missing token counts
		// as a mismatch.
		JToken jt = jtokenDao.findByNpp(credential.getUsername(), credential.getService());
		if (jt == null || !credential.getToken().equals(jt.getEmailhash())) {
			throw new Exception("QR token does not match for " + credential.getUsername());
		}
		jtokenDao.enrichToken(jt);
		TokenStore ts = jt.getTokenStore();
		// A token without a store gets an empty one so the confirmation has somewhere to go.
		if (ts == null) {
			ts = new TokenStore();
			ts.setMap(new HashMap<String, Object>());
			jt.setTokenStore(ts);
		}
		ts.getMap().put("qrlogin", "confirmed");
		// update tells the save that map changed; the old saved JSON is cleared next.
		ts.setUpdate(true);
		jt.setTokenStoreStr(null);
		jtokenDao.save(jt);
	}
}
