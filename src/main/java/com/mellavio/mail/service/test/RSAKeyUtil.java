/*
 * Loads the "apps1" entry of a PKCS#12 key store and turns RSA public keys into X.509 encoded
 * bytes and back. Each method opens and loads the store on its own and prints the key it obtains.
 * On any exception it prints the stack trace and returns null instead of throwing. Bytes from
 * loadCert can be passed to recoverCert to rebuild the same PublicKey.
 */
package com.mellavio.mail.service.test;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class RSAKeyUtil {

    /**
     * Key store file read by testKey and loadCert.
     */
    private static String keyfname = "d://tmp/tmp2/apps1.p12";
    /** The password of the key store and of its "apps1" entry, from the setting rsa.key.password. */
    private static String keypass = System.getProperty("rsa.key.password", "");

    public static void testKey() {
        try {

            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream fis = new FileInputStream(keyfname)) {
                ks.load(fis, keypass.toCharArray());
            }
            // getKey gives null for a missing alias, so the toString below then throws, and the
            // catch handles it.
            PrivateKey privKey = (PrivateKey) ks.getKey("apps1", keypass.toCharArray());
            System.out.println(privKey.toString());

            PublicKey pubKey = ks.getCertificate("apps1").getPublicKey();
            System.out.println(pubKey.toString());

            ks.getCertificate("apps1");

        } catch(Exception e){
            e.printStackTrace();
        }

    }
    
public static byte[] loadCert() {
     PublicKey pubKey;
     byte[] ret=null;
        try {

            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream fis = new FileInputStream(keyfname)) {
                ks.load(fis, keypass.toCharArray());
            }
            
            pubKey = ks.getCertificate("apps1").getPublicKey();
            System.out.println(pubKey.toString());
           
            // For an RSA key this is the X.509 SubjectPublicKeyInfo encoding that recoverCert
            // expects.
            ret=pubKey.getEncoded();
        

        } catch(Exception e){
            e.printStackTrace();
        }
        // Null whenever loading or reading the entry failed.
        return ret; 
        }

static public PrivateKey loadPrivKey() {  
        KeyStore ks;
        PrivateKey privKey=null;
        
        try {   
            ks = KeyStore.getInstance("PKCS12");  
        
            // Reads a different fixed file than keyfname, with the same password.
            try (InputStream fis = new FileInputStream("g://Sundev/cas-dev/cas-sms-client/src/main/resources/key/apps1.p12")) {
                ks.load(fis, keypass.toCharArray());
            }

            privKey = (PrivateKey) ks.getKey("apps1",keypass.toCharArray());  
            System.out.println(privKey.toString());
        } catch (Exception ex) {  
            ex.printStackTrace();
        } 
        return privKey;
}  

static public PublicKey recoverCert (byte[] byteKey)   
{  
    PublicKey pk = null;    
    try {  

        // Malformed or non-RSA bytes make generatePublic throw, so null is returned.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(byteKey);  

        KeyFactory kf = KeyFactory.getInstance("RSA");  
        pk = kf.generatePublic(keySpec);  
        System.out.println("Public Key: " + pk);  
    }catch(Exception e){
        e.printStackTrace();
    }  

        return pk;  
} 
 }
