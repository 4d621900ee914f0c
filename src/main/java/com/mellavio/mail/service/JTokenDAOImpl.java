/*
 * Stores login tokens in the tokenrepo table through Spring JDBC, looking them up by npp, apps and
 * hashes while counting down each row's remaining uses in its life column. A token's TokenStore
 * map is serialized to JSON and encrypted via secretRepo into the tdetail column on save
 * (prepareTokenForSave), and enrichToken reverses this after a lookup. findForFlag adds a
 * per-address usage log in tokenlog to refuse tokens seen from more than one address. The class
 * also does insert-or-update writes on the attrs and transitRepo tables. Every lookup and write
 * builds a new JdbcTemplate from dataSource, so setDataSource must be called first.
 */
package com.mellavio.mail.service;

import com.mellavio.hub.service.SecretRepoService;
import com.mellavio.login.auth.entity.JToken;
import com.mellavio.login.auth.entity.JTokenDAO;
import com.mellavio.login.auth.token.TokenStore;

import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class JTokenDAOImpl implements JTokenDAO{
	private final Log logger = LogFactory.getLog(this.getClass());
	private static ObjectMapper mapper = new ObjectMapper();
	
    private DataSource dataSource;
    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private String tokenlifetime;
    /**
     * Written into the life column on every save, so a freshly saved token passes this many
     * life-decrementing lookups; with 2, the third lookup sees life 0 and finds nothing.
     */
    private int life=2;
    private boolean detectIp=true;
    Map <String, Map<String, String>> tokenAuthMap;
    private SecretRepoService secretRepo;
    
    public void setDataSource(DataSource dataSource) {
        this.dataSource= dataSource;
    }
    
    /**
     * Only acts when tdetail has not been built yet and the store is flagged for update. On
     * failure the error is only logged, and the token keeps a null tdetail.
     */
    private void prepareTokenForSave(JToken jt) {
    	String tss= jt.getTokenStoreStr();
    	TokenStore ts= jt.getTokenStore();
    	
    	if (tss ==null && ts!=null && ts.isUpdate() && ts.getMap() != null) {
    		try {
				String mapString= mapper.writeValueAsString(ts.getMap());
				String encodedString= secretRepo.encrypt(mapString);
				ts.setEncodedString(encodedString);
				tss= mapper.writeValueAsString(ts);
				// Clearing the flag stops a later save from encrypting the same map again.
				ts.setUpdate(false);
				jt.setTokenStoreStr(tss);
			} catch (Exception e) {
				logger.error(e.getMessage());				
			}
    		
    	}
    }

    /**
     * Does nothing if the token already holds a TokenStore, so an already decoded map is never
     * overwritten.
     */
    public void enrichToken(JToken jt) {
    	TokenStore ts= jt.getTokenStore();
    	
    	try {
    		if (ts == null && jt.getTokenStoreStr()!= null) {
    			ts= mapper.readValue(jt.getTokenStoreStr(), TokenStore.class);
    			
    			String decodedString= secretRepo.decrypt(ts.getEncodedString());
    			// The decrypted text is the JSON map that prepareTokenForSave encrypted.
    			ts.setMap(mapper.readValue(decodedString, Map.class) );
    			ts.setDecrypted(true);
    			ts.setUpdate(false);
    			
    			jt.setTokenStore(ts);
    		}			
		} catch (Exception e) {
			logger.error(e.getMessage());							
		}
    }
    
    public JToken findByEmailHash(String emailHash){
		JToken jt=null;

		try {
	  		jdbcTemplate = new JdbcTemplate(dataSource);
	  		String sql= "select id, npp, "		
	  				+ "mode, email, mobilehash, passHash, apps, iphash, emailhash, ttype, tdetail" + 
	  				" from tokenrepo where life > 0 " +
	  				" and emailhash=? and expired > now()";
	  		
	  		// Spring's queryForObject throws when zero or several rows match; the catch below logs
	  		// it and null is returned.
	  		jt=(JToken) jdbcTemplate.queryForObject(sql, new Object[] { emailHash } , new JTokenRowMapper());
	  		
	  		if (jt != null) {
	  			jt.setEmailhash(emailHash);	  			
	  			// Each successful lookup uses up one of the token's remaining lives.
	  			jdbcTemplate.update("update tokenrepo set life=life-1 where id=?", new Object[] { jt.getId() });	  			
	  		}
		} catch(Exception e) {
			logger.error(e.getMessage());								
		}
		
		return jt;		
	}

	public JToken findByNpp(String npp, String apps) {
		return findByNpp(npp, apps, 1);
	}
	
	public JToken findByNppAppsFhash(String npp, String apps, String ehash, String mobileHash, Integer minLife){
		JToken jt=null;
		try {
			jdbcTemplate = new JdbcTemplate(dataSource);
			String fieldSql= "select id, npp, "
					+ " mode, email, emailhash, mobilehash, apps, passHash, iphash, ttype, tdetail" + 
					" from tokenrepo ";
			String sql= null;
			// A null apps needs its own branch, because apps=? with a null value matches no row.
			if (apps == null) {
				sql= fieldSql + "where life >= ? and apps is ? "
					+ "and npp=? and emailhash=? and mobilehash=? and expired > now()";
			}else {
				sql= fieldSql + "where life >= ? and apps=?  "
					+ "and npp=? and emailhash=? and mobilehash=? and expired > now()";
			}
			jt=(JToken) jdbcTemplate.queryForObject(sql, new Object[] { minLife, apps, npp, ehash, mobileHash  }, new JTokenRowMapper());
			// A minLife of 0 lets a row with no lives left be found and leaves its life unchanged.
			if (jt != null && minLife > 0) {
				jdbcTemplate.update("update tokenrepo set life=life-1 where id=?", new Object[] { jt.getId() });  			
			}
		} catch(Exception e) {
			logger.error(e.getMessage());											
		}
		
		return jt;		
	}
	
	public JToken findByNpp(String npp, String apps, Integer minLife){
		JToken jt=null;
		try {
	  		jdbcTemplate = new JdbcTemplate(dataSource);
	  		String sql= "select id, npp, "
	  				+ " mode, email, emailhash, mobilehash, apps, passHash, iphash, ttype, tdetail" + 
	  				" from tokenrepo where life >= ? and apps=? "
	  				+ "and npp=? and expired > now()";
	  		
	  		jt=(JToken) jdbcTemplate.queryForObject(sql, new Object[] { minLife, apps, npp }, new JTokenRowMapper());
	  		
	  		if (jt != null && minLife > 0) {
	  			jdbcTemplate.update("update tokenrepo set life=life-1 where id=?", new Object[] { jt.getId() });
	  		}
		} catch(Exception e) {
			logger.error(e.getMessage());							
		}
		
		return jt;		
	}
	
	public JToken findByNpp(String npp){
		JToken jt=null;
		try {
	  		jdbcTemplate = new JdbcTemplate(dataSource);
	  		String sql= "select id, npp, "
	  				+ " mode, email, emailhash, mobilehash, apps, passHash, iphash, ttype, tdetail" + 
	  				" from tokenrepo where life > 0 "
	  				+ "and apps is null and npp=? and expired > now()";
	  		
	  		jt=(JToken) jdbcTemplate.queryForObject(sql, new Object[] { npp }, new JTokenRowMapper());
	  		
	  		if (jt != null) {
	  			jdbcTemplate.update("update tokenrepo set life=life-1 where id=?", new Object[] { jt.getId() });
	  		}
		} catch(Exception e) {
			logger.error(e.getMessage());							
		}
		
		return jt;		
	}
	
	public void save(JToken jt) {
		try {
			jdbcTemplate = new JdbcTemplate(dataSource);		  	
			prepareTokenForSave(jt);
		  	// The update matches by npp alone and resets life and the expiry, which is now() plus
		  	// tokenlifetime. The insert below only runs when no row has that npp.
		  	String sql= "update tokenrepo set life=?, mode=?, email=?, mobilehash=?, emailhash=?, expired=addtime(now(), ? ), apps=?, passHash=?, iphash=?, tdetail=? where npp=? ";
		  	int nrecord= jdbcTemplate.update(sql, new Object[] { life, jt.getMode(), jt.getEmail(), jt.getMobileHash(), jt.getEmailhash(), tokenlifetime, jt.getApps(), jt.getPassHash(), jt.getIphash(), jt.getTokenStoreStr(), jt.getNpp()});
		  	if (nrecord < 1) {
		  		sql= "insert into tokenrepo(npp, life, mode, email, mobilehash, emailhash, apps, passHash, iphash, tdetail, expired)  values(?,?,?,?,?,?,?,?, ?,?,addtime(now(), ? ))";
			  	jdbcTemplate.update(sql, new Object[] { jt.getNpp(), life, jt.getMode(), jt.getEmail(), jt.getMobileHash(), jt.getEmailhash(), jt.getApps(), jt.getPassHash(), jt.getIphash(), jt.getTokenStoreStr(), tokenlifetime });			  	
		  	}
		} catch(Exception e) {
			logger.error(e.getMessage());	
			// Unlike the lookups, save passes failures on to the caller.
			throw e;
		}
	}

	public void setTokenlifetime(String tokenlifetime) {
		this.tokenlifetime = tokenlifetime;
	}

	public void satitize(JToken jt) {
		try {
			jdbcTemplate = new JdbcTemplate(dataSource);			
		  	// Clears only the hash columns and leaves the row, life and expiry as they are.
		  	String sql= "update tokenrepo set mobilehash=null, emailhash=null, passHash=null where npp=? and apps=?";
		  	jdbcTemplate.update(sql, new Object[] { jt.getNpp(), jt.getApps()});		  	
		} catch(Exception e) {
			logger.error(e.getMessage());	
			throw e;
		}		
	}
	

	public JToken findForFlag(String emailHash, String ipaddress) {
		JToken ret=null;		
		// This lookup already uses up one life, even when the address check below refuses the
		// token.
		JToken jt= findByEmailHash(emailHash);

		if (jt != null) {
			jdbcTemplate = new JdbcTemplate(dataSource);					
			
			String sql= "insert into tokenlog(tokenid, ipaddress, udate) values(?,?,now())";
			// The current use is logged before counting, so the count below covers only other
			// addresses.
			jdbcTemplate.update(sql, new Object[] { jt.getId(), ipaddress	});
			
			// the token is refused if it was also used from another address, unless detection is off
			sql= "select count(*) from tokenlog where tokenid=? and ipaddress <> ?";
		  	int usedByOther= jdbcTemplate.queryForInt(sql, new Object[] { jt.getId(), ipaddress	});		  	
		  	
		  	// For example, a token used from address A and then from address B counts 1 on the B
		  	// call and returns null there, unless detectIp is false.
		  	if (usedByOther < 1 || !detectIp) {
		  		ret= jt;
		  	}		
		}
		
		return ret;
	}

	public void setLife(int life) {
		this.life = life;
	}

	public void setDetectIp(boolean detectIp) {
		this.detectIp = detectIp;
	}
	
	public void updateAttrsValue(String npp, String name, String value) {
		try {
			jdbcTemplate = new JdbcTemplate(dataSource);		  	
		  	String sql= "update attrs set value=? where npp=? and name=?";
		  	int nrecord= jdbcTemplate.update(sql, new Object[] { value, npp, name});
		  	// A count of 0 means no attrs row with this npp and name exists yet, so one is
		  	// inserted. Errors here are logged and not passed on.
		  	if (nrecord < 1) {
		  		sql= "insert into attrs(npp, name, value)  values(?,?,?)";
			  	jdbcTemplate.update(sql, new Object[] { npp, name, value });			  	
		  	}
		} catch(Exception e) {
			logger.error(e.getMessage());	
		}
	}
	
	@Override
	public void setTransitRepo(String npp, String target, String hashPass){		
		jdbcTemplate = new JdbcTemplate(dataSource);		  	
		 // Re-setting the hash also resets the retry count, lock and done state. Errors are not
		 // caught here.
		 String sql= "update transitRepo set hashPass=?, lastRetry=null, retryNum=0, locked=null, done=0 where userid=? and target=?";
		 int nrecord= jdbcTemplate.update(sql, new Object[] { hashPass, npp, target});
		 if (nrecord < 1) {
			 sql= "insert into transitRepo(userid, target, hashPass)  values(?,?,?)";
			 jdbcTemplate.update(sql, new Object[] { npp, target, hashPass });			  	
		  	}		
	}

	public void setTokenAuthMap(Map<String, Map<String,String>> tokenAuthMap) {
		this.tokenAuthMap= tokenAuthMap;
		
	}

	public void setSecretRepo(SecretRepoService secretRepo) {
		this.secretRepo = secretRepo;
	}

}
