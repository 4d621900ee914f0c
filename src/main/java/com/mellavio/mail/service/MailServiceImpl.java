/*
 * Builds and sends HTML emails through Spring's JavaMailSender by rendering Velocity templates
 * under a fixed prefix into a "related" multipart with inline images. Each send method wraps its
 * work in a MimeMessagePreparator, so the message is only filled in when mailSender.send calls
 * prepare, and an exception rethrown there stops that message. The logo bytes are read once by
 * init and reused by attachLogo for every message that adds them. Public keys stored as Base64
 * user attributes through JLoginDAO are rebuilt to RSA-encrypt a token, and the ciphertext is also
 * drawn as a QR image. JMX operations expose test and key-maintenance helpers.
 */
package com.mellavio.mail.service;

import com.mellavio.cas.webflow.helper.SpringContextUtil;
import com.mellavio.idm.object.PasswordDelivery;
import com.mellavio.login.auth.entity.JLogin;
import com.mellavio.login.auth.entity.JLoginDAO;
import com.mellavio.login.auth.entity.JToken;
import com.mellavio.login.auth.entity.MailService;
import com.mellavio.mail.service.test.RSAKeyUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataHandler;
import javax.annotation.PostConstruct;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.mail.BodyPart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.io.Resource;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.mail.javamail.MimeMessagePreparator;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.stereotype.Component;
import org.springframework.ui.velocity.VelocityEngineUtils;

@ManagedResource(objectName = "mbeans.sms:name=mailService", description = "Mail Service.")
@Component
@DependsOn("springContext")
public class MailServiceImpl implements MailService {

    /** Logger service. */
    private final Log logger = LogFactory.getLog(getClass());
    /**
     * Prepended to every template name, so "user_sendqr.vm" is looked up as
     * "velocity/template/user_sendqr.vm".
     */
    private String templatePrefix = "velocity/template/";
    /**
     * These formatters are shared statics, and SimpleDateFormat is not thread-safe, so each use
     * below clones the instance before formatting.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    public static SimpleDateFormat sdf_second = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");


    /** URL for update password. */
    @Value("${cas.reset.URL}")
    private String casResetUrl;
    /** URL for RETRIEVE GENERAL REQUEST PASSWORD. */
    @Value("${cas.token.retrieve.url}")
    private String generalTokenUrl;
    /**
     * The display name and the address are combined into the From header of every message.
     */
    @Value("${cas.token.email.display}")
    private String fromEmailDisplayName;
    @Value("${cas.token.email.address}")
    private String fromEmail;
    /**
     * Given to templates as "envname", but only when sendEmail receives a JToken.
     */
    @Value("${cas.env.name}")
    private String casEnvName;

    @Autowired
    private JavaMailSender mailSender;

    @Autowired
    private VelocityEngine velocityEngine;

    @Autowired
    private JLoginDAO jlogindao;

    @Value("${server.prefix}")
    private String casServerPrefix;

    /**
     * Filled once by init and shared by every attachLogo call; it stays null if loading fails.
     */
    private byte[] byteLogo = null;

    /**
     * Sends a QR mail for a fixed test user with a fresh 20-character random token through sendQr.
     * It needs a "pubkey" attribute stored for user 10001, which insertKey can provide.
     */
    @ManagedOperation
    public void sendQrTest() {
        Map map = new HashMap();
        map.put("username", "10001");
        map.put("token", MailUtils.getRandom(20));
        map.put("email", "10001@mail.example");
        sendQr(map, "user_sendqr.vm");
    }

    /**
     * Runs after injection and reads the logo image into memory once. The stream is closed only on
     * success; any failure is logged and swallowed, so startup continues without the logo.
     */
    @PostConstruct
    public void init() {
        logger.debug("Mail Service is ready");
        try {
            Resource rsc = SpringContextUtil.getApplicationContext().getResource(
                "images/app/Logobni.jpg");
            InputStream inputStream = rsc.getInputStream();
            byteLogo = IOUtils.toByteArray(inputStream);
            inputStream.close();

        } catch (Exception e) {
            logger.error("examplecorp logo can not be loaded to mem");
        }
    }

    /**
     * Looks up the user's attribute map with false as the first argument and returns the named
     * entry cast to String. Returns null when the map is null or lacks the key, and throws
     * ClassCastException if the value is not a String.
     */
    @ManagedOperation
    public String getAttrs(String npp, String name) {
        String ret = null;
        Map<String, Object> res = jlogindao.getAttrsMap(false, npp);
        if (res != null) {
            ret = (String) res.get(name);
        }
        return ret;
    }

    @ManagedOperation
    public void testLoadKey() {
        RSAKeyUtil.testKey();
    }

    /**
     * Base64-encodes the certificate bytes from RSAKeyUtil.loadCert and stores them as the user's
     * "pubkey" attribute, which is the form getPubKey decodes.
     */
    @ManagedOperation
    public void insertKey(String userid) {
        byte[] b = RSAKeyUtil.loadCert();
        byte[] e64 = Base64.encode(b);
        this.jlogindao.updateAttrs(true, userid, "pubkey", new String(e64));
    }

    /**
     * Reverses insertKey: it Base64-decodes the stored "pubkey" string and lets RSAKeyUtil rebuild
     * the PublicKey. If no attribute is stored, pkeyStr is null and getBytes throws
     * NullPointerException.
     */
    public PublicKey getPubKey(String userid) {
        String pkeyStr = (String) this.jlogindao.getAttr(true, userid, "pubkey");
        byte[] b = Base64.decode(pkeyStr.getBytes());
        PublicKey pk = RSAKeyUtil.recoverCert(b);
        return pk;
    }

    /**
     * Round-trip check that encrypts a fixed string with user 10001's stored public key, decrypts
     * it with RSAKeyUtil's private key and prints the result to stdout. The original text comes
     * back only when the stored key matches that private key.
     */
    @ManagedOperation
    public void testKey() throws InvalidKeyException {
        String test = "this is a test";
        String encPub = encryptPublic("10001", test);

        PrivateKey pkey = RSAKeyUtil.loadPrivKey();

        try {
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, pkey);
            byte[] res = cipher.doFinal(Base64.decode(encPub.getBytes()));
            String sres = new String(res);
            System.out.println(sres);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
            | BadPaddingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Encrypts the UTF-8 bytes of str with the user's public key in a single RSA operation and
     * returns the ciphertext as a Base64 string. Input longer than one RSA block fails. Checked
     * crypto and encoding errors are printed and yield null instead of an exception.
     */
    private String encryptPublic(String userid, String str) {
        String ret = null;
        try {
            Cipher pubcipher = Cipher.getInstance("RSA");
            PublicKey pkey = getPubKey(userid);
            pubcipher.init(Cipher.ENCRYPT_MODE, pkey);
            byte[] bencoded = pubcipher.doFinal(str.getBytes("UTF-8"));
            ret = new String(Base64.encode(bencoded));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
            | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Needs "username", "email" and "token" in map. The token is encrypted for the username's key,
     * and the ciphertext goes to the template as "encryptedStr" and is also encoded as the inline
     * QR image.
     */
    public void sendQr(final Map map, final String template) {

        MimeMessagePreparator preparator = new MimeMessagePreparator() {

            public void prepare(MimeMessage mimeMessage) throws Exception {

                try {
                    MimeMessageHelper message = new MimeMessageHelper(mimeMessage);
                    // The "related" subtype lets the HTML part reference the inline image parts by
                    // their Content-ID.
                    MimeMultipart multipart = new MimeMultipart("related");

                    String username = (String) map.get("username");
                    message.setTo((String) map.get("email"));
                    message.setFrom(new InternetAddress(fromEmail, fromEmailDisplayName));

                    message.setSubject("QR Code for " + username);

                    Map model = new HashMap();
                    model.put("user", "test");

                    String encStr = (String) map.get("token");
                    String encPub = encryptPublic(username, encStr);
                    model.put("encryptedStr", encPub);

                    // Passed to the template and used as the image part's Content-ID, so the HTML
                    // can point at the QR image by this id.
                    String imageid = "this_is_image_id.jpg";
                    model.put("imageid", imageid);

                    String text = VelocityEngineUtils.mergeTemplateIntoString(velocityEngine,
                        templatePrefix + template, model);

                    // add the text in the MimeMultipart
                    BodyPart messageBodyPart = new MimeBodyPart();
                    messageBodyPart.setContent(text, "text/html");
                    multipart.addBodyPart(messageBodyPart);

                    messageBodyPart = new MimeBodyPart();

                    // A failure while drawing or attaching the QR is printed and skipped, so the
                    // mail still goes out with the HTML and logo parts only.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        QRUtils.createQr(encPub, baos);
                        byte[] bs = baos.toByteArray();
                        // attach the file to the message
                        ByteArrayDataSource bads = new ByteArrayDataSource(bs, "image/jpg");
                        messageBodyPart.setDataHandler(new DataHandler(bads));
                        messageBodyPart.setHeader("Content-ID", String.format("<%s>", imageid));
                        messageBodyPart.setFileName(imageid);
                        messageBodyPart.setDisposition("inline");
                        baos.close();
                        multipart.addBodyPart(messageBodyPart);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Added after the QR part, so on success the parts are HTML, QR image and
                    // logo, in that order.
                    attachLogo(multipart);
                    mimeMessage.setContent(multipart);
                } catch (Exception e) {
                    // Rethrown so the send fails instead of delivering a half-built message.
                    throw e;
                }

            }
        };

        // send it
        mailSender.send(preparator);
    }

    private void attachLogo(MimeMultipart multipart) {
        ByteArrayDataSource bads = new ByteArrayDataSource(byteLogo, "image/jpg");
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        try {
            messageBodyPart.setDataHandler(new DataHandler(bads));
            messageBodyPart.setHeader("Content-ID", String.format("<%s>", "bnilogo.jpg"));
            messageBodyPart.setFileName("bnilogo.jpg");
            messageBodyPart.setDisposition("inline");
            multipart.addBodyPart(messageBodyPart);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when "reqtype" is "not_chg_pass". The recipient, npp and name come from the JLogin
     * found by the integer "loginid". The model holds all of map's entries plus npp, username and
     * a timestamp, and "subject" sets the subject. For any other reqtype, prepare leaves the
     * message untouched.
     */
    public void sendMapEmail(final Map map, final String template) {

        MimeMessagePreparator preparator = new MimeMessagePreparator() {

            public void prepare(MimeMessage mimeMessage) throws Exception {

                try {
                    String reqtype = (String) map.get("reqtype");
                    if ("not_chg_pass".equals(reqtype)) {
                        String loginid = (String) map.get("loginid");
                        // If "loginid" is not an integer, parseInt throws, and the catch below
                        // prints the trace and passes it on, so nothing is sent.
                        JLogin jl = jlogindao.findById(Integer.parseInt(loginid));

                        MimeMessageHelper message = new MimeMessageHelper(mimeMessage);
                        MimeMultipart multipart = new MimeMultipart("related");
                        message.setTo(jl.getEmail());
                        message.setFrom(new InternetAddress(fromEmail, fromEmailDisplayName));
                        message.setSubject((String) map.get("subject"));
                        Map model = new HashMap();
                        model.putAll(map);
                        model.put("npp", jl.getNpp());
                        model.put("username", jl.getName());
                        // The clone is used so concurrent sends never format on the shared
                        // instance; the output is day-month-year with 24-hour time.
                        model.put("date", ((SimpleDateFormat) sdf_second.clone()).format(Calendar.getInstance().getTime()));

                        String text = VelocityEngineUtils.mergeTemplateIntoString(velocityEngine,
                            templatePrefix + template, model);

                        // add the text in the MimeMultipart
                        BodyPart messageBodyPart = new MimeBodyPart();
                        messageBodyPart.setContent(text, "text/html");
                        multipart.addBodyPart(messageBodyPart);
                        // setContent runs before the logo is added, but the message keeps this
                        // same multipart object, so the logo part added next is still sent.
                        mimeMessage.setContent(multipart);

                        attachLogo(multipart);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }

            }
        };

        // send it
        mailSender.send(preparator);
    }

    /**
     * Mails jl's address. With a "jtoken" entry, the model gets the token's hashes, npp, name,
     * date and a link, and the QR encodes that link, or a token prompt when "mailTokenSeal" is
     * present. Without a token, the QR encodes a prompt built from map's "mobilehash".
     */
    public void sendEmail(final JLogin jl, final Map map, final String template) {

        MimeMessagePreparator preparator = new MimeMessagePreparator() {

            public void prepare(MimeMessage mimeMessage) throws Exception {

                try {
                    MimeMessageHelper message = new MimeMessageHelper(mimeMessage);
                    MimeMultipart multipart = new MimeMultipart("related");

                    message.setTo(jl.getEmail());
                    message.setFrom(new InternetAddress(fromEmail, fromEmailDisplayName));

                    // An explicit "subject" entry wins; otherwise the subject is built from jl's
                    // name and npp.
                    if (map.containsKey("subject")) {
                        message.setSubject((String) map.get("subject"));

                    } else {
                        message.setSubject(String.format(" Token Request Code for %s - Id %s ", jl.getName(), jl.getNpp()));
                    }

                    Map model = new HashMap();
                    // Copying the caller's entries first lets the values put below override
                    // same-named entries from map.
                    model.putAll(map);

                    JToken jt = (JToken) map.get("jtoken");
                    String qrlink = null;
                    if (jt != null) {
                        model.put("envname", casEnvName);
                        model.put("emailhash", jt.getEmailhash());
                        model.put("mobilehash", jt.getMobileHash());
                        model.put("npp", jt.getNpp());
                        model.put("name", jl.getName());
                        model.put("date", ((SimpleDateFormat) MailServiceImpl.sdf.clone()).format(Calendar.getInstance().getTime()));

                        // A caller-supplied "url_link" is kept as is. Otherwise casResetUrl serves
                        // as a MessageFormat pattern with {0} as the token mode and {1} as the
                        // email hash: "r?m={0}&h={1}" with mode "e" and hash "ab12" gives
                        // "r?m=e&h=ab12".
                        String url_link = (String) map.get("url_link");
                        if (url_link == null) {
                            url_link = MessageFormat.format(casResetUrl, jt.getMode(), jt.getEmailhash());
                        }
                        model.put("url_link", url_link);
                        qrlink = url_link;

                        // Only the QR content changes; the model's url_link still holds the link.
                        if (map.containsKey("mailTokenSeal")) {
                            qrlink = String.format("Silahkan input token (%s) pada sistem pengambilan password",
                                map.get("mailTokenSeal"));
                        }
                    } else {
                        qrlink = String.format("Silahkan input - %s - para layar verifikasi IDS", map.get("mobilehash"));
                    }

                    // Same Content-ID scheme as sendQr, so the template can embed the QR image
                    // through this id.
                    String imageid = "this_is_image_id.jpg";
                    model.put("imageid", imageid);

                    String text = VelocityEngineUtils.mergeTemplateIntoString(velocityEngine,
                        templatePrefix + template, model);

                    // add the text in the MimeMultipart
                    BodyPart messageBodyPart = new MimeBodyPart();
                    messageBodyPart.setContent(text, "text/html");
                    multipart.addBodyPart(messageBodyPart);

                    // add the QR Code as the last
                    messageBodyPart = new MimeBodyPart();

                    // QR failures are printed and skipped, leaving an HTML-and-logo mail.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        QRUtils.createQr(qrlink, baos);
                        byte[] bs = baos.toByteArray();
                        // attach the file to the message
                        ByteArrayDataSource bads = new ByteArrayDataSource(bs, "image/jpg");
                        messageBodyPart.setDataHandler(new DataHandler(bads));
                        messageBodyPart.setHeader("Content-ID", String.format("<%s>", imageid));
                        messageBodyPart.setFileName(imageid);
                        messageBodyPart.setDisposition("inline");
                        baos.close();
                        multipart.addBodyPart(messageBodyPart);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // As in sendMapEmail, the logo attached after setContent still lands in this
                    // same multipart.
                    mimeMessage.setContent(multipart);

                    attachLogo(multipart);

                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }

            }
        };

        // send it
        mailSender.send(preparator);
    }

    /**
     * Handles only PasswordDelivery objects. The whole object reaches the template as "mail", its
     * apps value fills the subject, and the message carries just the HTML part, with no QR or
     * logo. Any other object leaves the message unpopulated.
     */
    @Override
    public void sendNotificationEmail(final Object obj, final String template) {

        MimeMessagePreparator preparator = new MimeMessagePreparator() {

            public void prepare(MimeMessage mimeMessage) throws Exception {

                try {

                    MimeMessageHelper message = new MimeMessageHelper(mimeMessage);
                    MimeMultipart multipart = new MimeMultipart("related");

                    if (obj instanceof PasswordDelivery){
                        PasswordDelivery pd = (PasswordDelivery) obj;

                        message.setTo(pd.getEmail());
                        message.setFrom(new InternetAddress(fromEmail, fromEmailDisplayName));
                        message.setSubject(String.format(" Konfirmasi Perubahan Aplikasi %s", pd.getApps()));

                        Map model = new HashMap();
                        model.put("mail", pd);

                        String text = VelocityEngineUtils.mergeTemplateIntoString(velocityEngine,
                            templatePrefix + template, model);

                        BodyPart messageBodyPart = new MimeBodyPart();
                        messageBodyPart.setContent(text, "text/html");
                        multipart.addBodyPart(messageBodyPart);

                        mimeMessage.setContent(multipart);
                    }                

                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }

            }
        };

        // send it
        mailSender.send(preparator);

    }
}
