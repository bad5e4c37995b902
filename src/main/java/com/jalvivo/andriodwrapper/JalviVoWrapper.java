/*
 * Drives a USB fingerprint reader through the NBioBSPJNI SDK and turns each accepted capture into
 * an encrypted PID block for an authentication request. The usual order is: construct (which
 * starts downloading a PKCS12 keystore), SetApplicationContext (which asks for USB permission),
 * InitDevice (which opens the reader and sets stat to 1), then BeginCapture. BeginCapture hands
 * off to BeginCapture1 on a worker thread, which exports the image and ISO template, calls
 * get_PID_xml and then generateAuthXmlInit. The outcome of every capture goes to
 * HelperInterface.handlerFunction, and the encrypted pieces are read back through the get_
 * methods. Capture results, the static USB handles and the connection flags are fields shared by
 * the callbacks, the worker thread and the public methods.
 */
package com.jalvivo.andriodwrapper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.aadhaar.auth.AESCipher;
import com.aadhaar.auth.UidaiAuthHelper;
import com.aadhar.commonapi.HelperInterface;
import com.nitgen.SDK.AndroidBSP.NBioBSPJNI;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.util.io.Streams;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class JalviVoWrapper extends Activity {
	
	/**
	 * Downloads the keystore bytes from the URL in the jalvivo.certificate.url system property, or
	 * the default URL, and stores them in mainActivity.inputStream. get_PID_xml blocks on this
	 * task before it loads the keystore.
	 */
	class CertificateAsync extends AsyncTask<Void, Void, Void>
	{

		JalviVoWrapper mainActivity;
		
		public CertificateAsync(JalviVoWrapper act)
		{
			mainActivity = act;
		}

		@Override
		protected Void doInBackground(Void... params) {
			 try
			    {
				 	// If any step fails, inputStream stays null. The reset() call in get_PID_xml
				 	// then throws, and that method returns null, which BeginCapture1 reports as
				 	// "PID Error".
				 	String urldisplay = System.getProperty("jalvivo.certificate.url", "https://certificates.vendor.example/certificate/device.p12");
			        URL u = new URL(urldisplay);
					// The whole body is buffered in a ByteArrayInputStream so that get_PID_xml can
					// rewind it with reset() and load the keystore again on every capture. A
					// network stream could not be rewound.
					mainActivity.inputStream = new ByteArrayInputStream(Streams.readAll(u.openStream()));
			    }
			    catch( Exception e)
			    {
			    	
			    }
			return null;
		}
		
	}

    /**
     * These defaults are copied into INIT_INFO_0 by SetThresholdQuality and SetCaptureTimeout.
     * DEFAULT_TIMEOUT is also the timeout given to Capture in BeginCapture1.
     */
    int SECURITY_LEVEL = 5;
    int VERIFY_IMAGE_QUALITY = 50;
    int ENROLL_IMAGE_QUALITY = 50;
    int IDENTIFY_IMAGE_QUALITY = 50;
    int DEFAULT_TIMEOUT = 5000;
    
    /**
     * Action of the permission PendingIntent. mUsbReceiver is registered for this action, and its
     * permission branch matches on it.
     */
    public static final String ACTION_USB_PERMISSION = "com.aadhaar.commonapitester.USB_PERMISSION";

    /**
     * These are static, so every instance shares the manager and the connection opened by the
     * receiver's permission branch.
     */
    public static UsbManager mManager;
    public static UsbDevice mDevice;
    public static UsbDeviceConnection mDeviceConnection;
    public static UsbInterface mInterface;
    public static PendingIntent mPermissionIntent = null;
    Activity context;

    byte[] rawImage = null;
    int imageHeight = 0;
    int imageWidth = 0;
    /**
     * Status code handed to handlerFunction after a successful capture. It stays 0 unless an
     * export step records an SDK error code, or the PID build fails and sets -2.
     */
    int status = 0;
    String errorMessage = "";
    /**
     * Set to false when an export or the PID build fails. handlerFunction receives it as its
     * completion flag.
     */
    boolean complete = true;
    byte[] isoData = null;
    int quality = 0;
    int finalNFIQ = 0;
    static int beginCaptureResult = 0;
    static int capturedimagequality = 30;
    NBioBSPJNI.INIT_INFO_0 initInfo;

    private NBioBSPJNI objBioBSP;
    NBioBSPJNI.FIR_HANDLE hNewFIR;

    NBioBSPJNI.FIR_HANDLE hAuditFIR;
    NBioBSPJNI.INPUT_FIR inputFIRExportAudit;
    NBioBSPJNI.INPUT_FIR inputFIRExportFIR;
    NBioBSPJNI.Export objExportEngine;
    NBioBSPJNI.Export.AUDIT exportAudit;
    NBioBSPJNI.Export.DATA exportData;
    NBioBSPJNI.DEVICE_INFO_EX deviceEnumInfo;

    DialogFragment sampleDialogFragment;
    Activity test2 = null;
    byte[] isoFeatureSet;
    int nfiqQuality;
    int deviceid1;
    int devicevid1;
    /**
     * Set to 1 only by a successful InitDevice. It is cleared by the first BeginCapture1 run, by
     * DisconnectDevice and by OnDisConnected. BeginCapture reads it to decide whether to wait 4000
     * ms first.
     */
    int stat;
    /**
     * OnCaptured accepts a frame once its quality reaches this value. SetThresholdQuality updates
     * it.
     */
    int thresholdquality = 60;
	
	/**
	 * Written by the SDK callbacks OnConnected and OnDisConnected. BeginCapture only starts a
	 * capture while it is true.
	 */
	static boolean deviceconnected = false;
	static Object syncObject = null;
	HelperInterface helperInterface;
	String pidTimeStamp;
	public String authXML = null;
	/**
	 * This field and the three after it are filled by generateAuthXmlInit and returned as they are
	 * by the get_ methods.
	 */
	byte[] encryptedHmac = null;
	byte[] encdata = null;
	byte[] encryptedSessionKey;
	byte[] sessionKey;
	String fpmc;
	  /**
	   * Plain PID XML from the last successful capture, or null when get_PID_xml failed.
	   */
	  public String plain_pid_xml;
	  String pid_ts;
	  String publicKeyPath = null;
	InputStream inputStream = null;
	InputStream inpubkey;
	CertificateAsync certificateTask;
	  
	/**
	 * Resets the template state and starts the keystore download at once, so the bytes are usually
	 * ready before the first capture reaches get_PID_xml.
	 */
	public JalviVoWrapper(HelperInterface helperInterface)
	{
		  isoFeatureSet = null;
	      nfiqQuality = -1;
	      NBioBSPJNI.CURRENT_PRODUCT_ID = 0;
	      this.helperInterface = helperInterface;
	
	      certificateTask = new CertificateAsync(this);
	      certificateTask.execute();
	}
	
	/**
	 * Returns false if context is not an Activity (the cast throws) or if registration fails. It
	 * returns true even when Finddevice finds no reader, because that result is ignored. The
	 * reader may still be attached later and is then handled by mUsbReceiver.
	 */
	public boolean SetApplicationContext(Context context) {
		boolean rv=false;
		try {
			this.context = (Activity)context;
			mManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			context.registerReceiver(mUsbReceiver, filter);
			// Finddevice receives 0x0650 and 0x0A86, the same ids that the receiver compares in
			// decimal as 1616 and 2694.
			Finddevice(GetAttachedDeviceID(), GetAttachedDeviceVendorID());
			rv=true;
		} catch (Exception e) {
			rv = false;
		}
		return rv;
	}

	@SuppressLint("NewApi")
	public String get_PID_xml(String uname, boolean bio, boolean pi,byte[] isotemplate,String bioType) {
		String pidXMLBlock = "";
		SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		Date date = new Date(now);
		Calendar localCalendar = GregorianCalendar.getInstance();
		localCalendar.setTime(date);
		// Each field is zero-padded to two digits. For example, month index 0 becomes "01" and
		// hour 7 becomes "07", which gives yyyy-MM-ddTHH:mm:ss in the device's default time zone.
		// The value is only stored in pidTimeStamp and printed.
		pidTimeStamp = String.valueOf(localCalendar.get(Calendar.YEAR)) + "-"
				+ (String.valueOf(localCalendar.get(Calendar.MONTH) + 1).length() < 2 ? "0"+ String.valueOf(localCalendar.get(Calendar.MONTH) + 1): String.valueOf(localCalendar.get(Calendar.MONTH) + 1))
				+ "-"
				+ (String.valueOf(localCalendar.get(Calendar.DAY_OF_MONTH)).length() < 2 ? "0"+ String.valueOf(localCalendar.get(Calendar.DAY_OF_MONTH)): String.valueOf(localCalendar.get(Calendar.DAY_OF_MONTH)))
				+ "T"
				+ (String.valueOf(localCalendar.get(Calendar.HOUR_OF_DAY)).length() < 2 ? "0"+ String.valueOf(localCalendar.get(Calendar.HOUR_OF_DAY)): String.valueOf(localCalendar.get(Calendar.HOUR_OF_DAY)))
				+ ":"
				+ (String.valueOf(localCalendar.get(Calendar.MINUTE)).length() < 2 ? "0"+ String.valueOf(localCalendar.get(Calendar.MINUTE)): String.valueOf(localCalendar.get(Calendar.MINUTE)))
				+ ":"
				+ (String.valueOf(localCalendar.get(Calendar.SECOND)).length() < 2 ? "0"
						+ String.valueOf(localCalendar.get(Calendar.SECOND)): String.valueOf(localCalendar.get(Calendar.SECOND)));
		System.out.println("PID TIME STAMP:" + pidTimeStamp);
		// Produces the same pattern by replacing the space from dfm with T. This value becomes the
		// ts attribute.
		String ctime = dfm.format(date).replace(" ", "T");

		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// root elements
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("Pid");
			doc.appendChild(rootElement);
			Attr attr = doc.createAttribute("ts");
			attr.setValue(ctime);
			rootElement.setAttributeNode(attr);
			attr = doc.createAttribute("ver");
			attr.setValue("2.0");
			rootElement.setAttributeNode(attr);
			attr = doc.createAttribute("xmlns");
			attr.setValue("http://www.uidai.gov.in/authentication/uid-auth-request-data/1.0");
			rootElement.setAttributeNode(attr);
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// digest(null) throws, so a missing template ends in the null return.
			byte[] hash = digest.digest(isotemplate);
			
		    long today = System.currentTimeMillis();
		
	    	DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
			// The signed timestamp uses the fixed Asia/Kolkata zone, while the ts attribute uses
			// the default zone. The two can therefore differ by the zone offset.
			sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
			String timestamp = sdf.format(new Date(today));
			byte[] timestampBytes = timestamp.getBytes(StandardCharsets.UTF_8);
			
			byte[] devicecode = "NC".getBytes(StandardCharsets.UTF_8);
			
			// hash of the template, followed by the timestamp and the device code
			byte[] message = new byte[hash.length + timestampBytes.length + devicecode.length];
		    System.arraycopy(hash, 0, message, 0, hash.length);
		    System.arraycopy(timestampBytes, 0, message, hash.length, timestampBytes.length);
		    System.arraycopy(devicecode, 0, message, hash.length + timestampBytes.length, devicecode.length);
		
		    getClass().getResource("/assets/certificate/jalvivo_device.p12");
			// The same password unlocks both the keystore and the jalvivo_device entry.
			String keyStorePassword = System.getProperty("jalvivo.keystore.password", "KEYSTORE_PASSWORD");
			
			publicKeyPath = "/storage/sdcard0/jalvivo_device.p12"; 
		
			String jhkPubKey = "MIIDvjCCAqagAwIBAgIEWH97pjANBgkqhkiG9w0BAQsFADCBlzESMBAGA1UEAxMJQmlvZW5hYmxlMRIwEAYDVQQLEwlCaW9lbmFibGUxEjAQBgNVBAoTCUJpb2VuYWJsZTENMAsGA1UEBxMEUHVuZTEUMBIGA1UECBMLTWFoYXJhc2h0cmExCzAJBgNVBAYTAklOMScwJQYJKoZIhvcNAQkBFhhrdXNoYWxAYmlvZW5hYmxldGVjaC5jb20wHhcNMTcwMTE4MTQzMDA2WhcNMTgwMTE4MTQzMDA2WjCBlzEnMCUGCSqGSIb3DQEJARYYa3VzaGFsQGJpb2VuYWJsZXRlY2guY29tMQswCQYDVQQGEwJJTjEUMBIGA1UECAwLTWFoYXJhc2h0cmExDTALBgNVBAcMBFB1bmUxEjAQBgNVBAoMCUJpb2VuYWJsZTESMBAGA1UECwwJQmlvRU5hYmxlMRIwEAYDVQQDDAlCaW9FbmFibGUwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDT0gNOoVVT850AzB87jKG/6MbdlCQQCxNxEgOGR2I89mqyU7dxOJ6/ZBjEQybbz8NEe2fdbz8QgkvpQTcYSokYr2RokvT28ZBNb46dKK4y1Gn/br/rocWXC2z8u20dlPXDbtInh8zEYgMK6LYQGg1JRz+x5BlH06xoeIOrUz+QX1BPmPePM+WemnRbMkjgU8vMi/yZVV60pHXO28cXogV7zl8UdoZ9nIQSpEVQE5A3lT//ydSk721Eit0tQUbIVIHlc9J814agtkJOfiCWbGsFapJGjdA/uMnZV0hjZmf4Aju4LI/QCICSj98YVcHMKhR01nfN+Gd1C6NtB0TXIDn1AgMBAAGjEDAOMAwGA1UdDwQFAwMHhYAwDQYJKoZIhvcNAQELBQADggEBAEAFhKZoWvphKqUEAmDzP9ZfqOJUyUsjsjcc522M45yUI6wkq3nCtuxIPhg0XMtkMF3qqGe8UQZEsD96NTWjl1UfBI2RzePeYy19M2yc1chxwvitk7256yCuWt064u4uG0QAq3a+Nto/3z4cFCmRFFWNvY21Ll6cJs1iX0qMKhLsOJD+i8ULkLmiwgNVOoMAjRmoA5F7SUgc0Gpwl/wN3dJKHbW+l4BCXxN34atYkfjosxHlOpNhHKkDf9I4E9TWrRpqg2SeVstPjwMBoeGnCj1ZaecaVdcJmY4ZrBZ3aGw4JzDF4E1+AVJ22eJ01CJ5r36FOKFM2Zc8SaZFKJR2JkA=";
			byte[] certificateBytes = Base64.decode(jhkPubKey, Base64.DEFAULT);
			// The "BC" provider must be registered. Otherwise getInstance throws
			// NoSuchProviderException and the method returns null.
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509", "BC");
			ByteArrayInputStream is = new ByteArrayInputStream(certificateBytes);
			X509Certificate cert = (X509Certificate) certFactory.generateCertificate(is);
			is.close();
			cert.getPublicKey();
			cert.getNotAfter();
			
			KeyStore ks = KeyStore.getInstance("PKCS12");
			// Because CertificateAsync catches its own exceptions, get() normally returns. A
			// failed download shows up one line later as a null inputStream.
			certificateTask.get();
			// Rewinds the buffered bytes so a second capture loads the same keystore again.
			inputStream.reset();
			ks.load(inputStream, keyStorePassword.toCharArray());
			// If the alias is absent, getEntry returns null, getPrivateKey throws, and the method
			// returns null.
			KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) ks.getEntry("jalvivo_device",
					new KeyStore.PasswordProtection(keyStorePassword.toCharArray()));
			PrivateKey privateKey = entry.getPrivateKey();
		
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, privateKey);
			// The input is the fixed-size message built above, so its length does not depend on
			// the template size.
			byte[] encrypted = cipher.doFinal(message);
			String base64Encoded=Base64.encodeToString(encrypted, Base64.NO_WRAP);
			Element bios = doc.createElement("Bios");
			rootElement.appendChild(bios);
			Element bioElement = doc.createElement("Bio");
			attr = doc.createAttribute("type");
			attr.setValue(bioType);
			bioElement.setAttributeNode(attr);
			attr = doc.createAttribute("bs");
			attr.setValue(base64Encoded);
			bioElement.setAttributeNode(attr);
			attr = doc.createAttribute("posh");
			attr.setValue("LEFT_INDEX");
			bioElement.setAttributeNode(attr);
			// Base64.DEFAULT inserts line breaks. The replaceAll below removes every \n and \r,
			// including the ones inside this text node.
			bioElement.appendChild(doc.createTextNode(Base64.encodeToString(isotemplate, Base64.DEFAULT)));
			bios.appendChild(bioElement);

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			transformer.transform(source, result);
			// The whole document is turned into a single line by stripping all CR and LF
			// characters.
			pidXMLBlock = writer.getBuffer().toString().replaceAll("\n|\r", "");
			

		} catch (Exception ex) {
			System.out.println("Error:" + ex.getMessage());
			pidXMLBlock = null;
		}
		return pidXMLBlock;
}


	
	
	/**
	 * Returns a fixed value on every call.
	 */
	public String get_fpmi() {
		String fpmi = "103";
		return fpmi;
	}


	/**
	 * Null until generateAuthXmlInit has reached the step that assigns it.
	 */
	public String get_fpmc() {
		return fpmc;
	}
	
	public String get_PID_timestamp() {
		return pid_ts;
	}

	public byte[] get_encrypted_session_key() {
		return encryptedSessionKey;
	}

	public byte[] get_PID_HMAC() {
		return encryptedHmac;
	}

	public byte[] get_encrypted_PID_Block() {
		return encdata;
	}
	
	/**
	 * Generates a session key and a timestamp, derives the IV and AAD from that timestamp, and
	 * encrypts the session key with the embedded certificate through UidaiAuthHelper. It then
	 * encrypts the PID bytes with the session key, and hashes the PID and encrypts the hash with
	 * the session key, IV and AAD. Results go into fields. If a step throws, fields set before it
	 * hold new values while later ones keep those of the previous call.
	 */
	public void generateAuthXmlInit(String pidxml) {

		String jhkPubKey = "MIIDBjCCAe6gAwIBAgIEATMzfzANBgkqhkiG9w0BAQUFADA7MQswCQYDVQQGEwJJTjEOMAwGA1UEChMFVUlEQUkxHDAaBgNVBAMTE0F1dGhTdGFnaW5nMTYwOTIwMjAwHhcNMTUwOTE2MDAwMDAwWhcNMjAwOTE2MDAwMDAwWjA7MQswCQYDVQQGEwJJTjEOMAwGA1UEChMFVUlEQUkxHDAaBgNVBAMTE0F1dGhTdGFnaW5nMTYwOTIwMjAwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDGBWEdlnBNuIExu7rM/Ok1F9WnuV25tm+o+4pZPvtSFHylRSIFbt/X0/47HoSvoroX+GgxbPPaTyB5USoWhFtVRVN/HGjEGSKxDzZYKlsbQqQ80bJn2L/noCyWr9vB9JvIfqt+kCouMW70FfDhb5JjXNMoiOTEKNOHgVuqDOkWQZWVXcCX3w4OuVLu67Jf6p6qO8NncdD4zN6Ots2fpNBEEtpqoJWWRLOvN6NfISpqqWLBU5Wo0jdg917syOXinrIYn1PlnhIZdJBdc/njaRvFuVxaf6KdC8SYsKzedrzjUp+UVGcVwzDbs0MfUpAvwhlkHK7nooToE4iJ1yqgUXZpAgMBAAGjEjAQMA4GA1UdDwEB/wQEAwIFoDANBgkqhkiG9w0BAQUFAAOCAQEAT3l/ShgP46+Ctqrp/WIzheslpxvsSWpD2jwWvinXujXY6Vsc77gPQUsQawKNY0p4h9j8MDSNb8oYY8i7NxxH6kPuIjzoRNJtA1jiKANdFNuEPK9h4wETBlEfgU0yOdWer7inQO3S6pH8eGChhOHxmIqBGIfnjoWq8RbIdRrj4E/xkvvZpVj2Vp1MPyQoVJSQ+tZIAwLHtzcs7UUJUoGyII8egKDX1NFdvRM62wzfCyx5J1wSSaCZ2V/lr7CmTmHcbC04K3BNN5Yby7FxmU5NNrTvW1ZPLVXpvo9hBfnRc+L75PPpoBV9V54wSzsn0rDKjYcpniYTcpm09Ae8SAS0vg==";
		
		// Uses the platform default charset to turn the XML into bytes.
		byte[] xmlPidBytes = pidxml.getBytes();
		AESCipher aesCipher = new AESCipher();
		
		try {
			sessionKey = aesCipher.generateSessionKey();
			pid_ts = aesCipher.getCurrentISOTimeInUTF8();
			
			byte[] iv = aesCipher.generateIv(pid_ts);
			byte[] aad = aesCipher.generateAad(pid_ts);
			
			byte[] publicKey = Base64.decode(jhkPubKey, Base64.DEFAULT);
			UidaiAuthHelper helper = new UidaiAuthHelper(publicKey);
			
			// The encrypted session key is read from the static encrypter field right after the
			// helper is built from the certificate bytes.
			encryptedSessionKey = UidaiAuthHelper.encrypter.encryptUsingPublicKey(sessionKey);
			
			helper.new HashGenerator();
			byte[] hmac = aesCipher.generateHash(xmlPidBytes);
			
			// encrypt receives pid_ts, the same timestamp that produced iv and aad above.
			encdata = aesCipher.encrypt(xmlPidBytes, sessionKey, pid_ts);
			encryptedHmac = aesCipher.encryptDecryptUsingSessionKey(true, sessionKey, iv, aad, hmac);
			
			String jhkPubKeyBase64 = "MIIDvjCCAqagAwIBAgIEWH97pjANBgkqhkiG9w0BAQsFADCBlzESMBAGA1UEAxMJQmlvZW5hYmxlMRIwEAYDVQQLEwlCaW9lbmFibGUxEjAQBgNVBAoTCUJpb2VuYWJsZTENMAsGA1UEBxMEUHVuZTEUMBIGA1UECBMLTWFoYXJhc2h0cmExCzAJBgNVBAYTAklOMScwJQYJKoZIhvcNAQkBFhhrdXNoYWxAYmlvZW5hYmxldGVjaC5jb20wHhcNMTcwMTE4MTQzMDA2WhcNMTgwMTE4MTQzMDA2WjCBlzEnMCUGCSqGSIb3DQEJARYYa3VzaGFsQGJpb2VuYWJsZXRlY2guY29tMQswCQYDVQQGEwJJTjEUMBIGA1UECAwLTWFoYXJhc2h0cmExDTALBgNVBAcMBFB1bmUxEjAQBgNVBAoMCUJpb2VuYWJsZTESMBAGA1UECwwJQmlvRU5hYmxlMRIwEAYDVQQDDAlCaW9FbmFibGUwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDT0gNOoVVT850AzB87jKG/6MbdlCQQCxNxEgOGR2I89mqyU7dxOJ6/ZBjEQybbz8NEe2fdbz8QgkvpQTcYSokYr2RokvT28ZBNb46dKK4y1Gn/br/rocWXC2z8u20dlPXDbtInh8zEYgMK6LYQGg1JRz+x5BlH06xoeIOrUz+QX1BPmPePM+WemnRbMkjgU8vMi/yZVV60pHXO28cXogV7zl8UdoZ9nIQSpEVQE5A3lT//ydSk721Eit0tQUbIVIHlc9J814agtkJOfiCWbGsFapJGjdA/uMnZV0hjZmf4Aju4LI/QCICSj98YVcHMKhR01nfN+Gd1C6NtB0TXIDn1AgMBAAGjEDAOMAwGA1UdDwQFAwMHhYAwDQYJKoZIhvcNAQELBQADggEBAEAFhKZoWvphKqUEAmDzP9ZfqOJUyUsjsjcc522M45yUI6wkq3nCtuxIPhg0XMtkMF3qqGe8UQZEsD96NTWjl1UfBI2RzePeYy19M2yc1chxwvitk7256yCuWt064u4uG0QAq3a+Nto/3z4cFCmRFFWNvY21Ll6cJs1iX0qMKhLsOJD+i8ULkLmiwgNVOoMAjRmoA5F7SUgc0Gpwl/wN3dJKHbW+l4BCXxN34atYkfjosxHlOpNhHKkDf9I4E9TWrRpqg2SeVstPjwMBoeGnCj1ZaecaVdcJmY4ZrBZ3aGw4JzDF4E1+AVJ22eJ01CJ5r36FOKFM2Zc8SaZFKJR2JkA=";
			byte[] pubKeyBytes = Base64.decode(jhkPubKeyBase64, Base64.DEFAULT);
			 // fpmc is the certificate bytes encoded again with Base64.DEFAULT, so it contains
			 // line breaks.
			 fpmc = Base64.encodeToString(pubKeyBytes, Base64.DEFAULT);
			
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (InvalidCipherTextException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * When a device is attached, this asks for permission on the first device whose product id is
	 * 1616 and vendor id is 2694. When permission is granted, it opens that device and keeps its
	 * first interface in the static fields. The detach branch does nothing.
	 */
	BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
				Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
				while (deviceIterator.hasNext()) {
					UsbDevice device = deviceIterator.next();
					long productid = device.getProductId();
					long vendorid = device.getVendorId();
					// 1616 and 2694 are the decimal forms of 0x0650 and 0x0A86, the values
					// returned by GetAttachedDeviceID and GetAttachedDeviceVendorID.
					if ((productid == 1616) && (vendorid == 2694)) {
						mPermissionIntent = null;
						mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
						mManager.requestPermission(device, mPermissionIntent);
						return;
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

			} else if (ACTION_USB_PERMISSION.equals(action)) {
				// Synchronizes on the receiver object, so overlapping deliveries on it cannot open
				// the connection at the same time.
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							// Only the product id is checked here. The vendor was already filtered
							// when permission was requested.
							if (device.getProductId() == 1616) {
								mDeviceConnection = mManager.openDevice(device);
								mInterface = device.getInterface(0);
								return;
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Does the same three steps as the inline attribute code in get_PID_xml. setAttributeNode
	 * replaces any existing attribute of the same name.
	 */
	private void addXmlElementAttribute(String attributeName, String attributeValue, Document doc, Element rootElement) {
		Attr attr = doc.createAttribute(attributeName);
		attr.setValue(attributeValue);
		rootElement.setAttributeNode(attr);
	}

	/**
	 * Needs context from SetApplicationContext. The OK button only dismisses the dialog, and
	 * setCancelable(false) means the back key cannot close it.
	 */
	public void showInfoDialog(String message) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);

		dlgAlert.setMessage(message);
		dlgAlert.setTitle("Information");
		dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		dlgAlert.setCancelable(false);

		dlgAlert.create().show();
	}

	/**
	 * Returns 0 after requesting permission for the first matching device. It returns -1 if no
	 * device matches or if anything throws, for example when mManager is null.
	 */
	private int Finddevice(int PID, int VID) {
		try {
			HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			while (deviceIterator.hasNext()) {
				UsbDevice device = deviceIterator.next();
				long productid = device.getProductId();
				long vendorid = device.getVendorId();
				if ((productid == PID) && (vendorid == VID)) {
					mPermissionIntent = null;
					mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
					mManager.requestPermission(device, mPermissionIntent);
					return 0;
				}
			}
			return -1;
		} catch (Exception e) {
			return -1;
		}
	}

	public void registerCallback(HelperInterface helperInterface) {
		this.helperInterface = helperInterface;
	}

	/**
	 * The flags are cleared before closing, so a later BeginCapture reports "Rescan finger" even
	 * if CloseDevice throws. A null objBioBSP, when InitDevice never ran, ends in the logged
	 * exception.
	 */
	public void DisconnectDevice() {
		try {
			deviceconnected = false;
			stat = 0;
			objBioBSP.CloseDevice();
			objBioBSP.dispose();
			Log.e("Jalvivo", "Uninit device");
		} catch (Exception ex) {
			Log.e("Jalvivo", "Exception during UNINIT : " + ex.getMessage());
		} 
	}

	/**
	 * 0x0650 equals 1616, the product id that mUsbReceiver compares.
	 */
	public int GetAttachedDeviceID() {
		int deviceid = 0x0650;
		return deviceid;
	}

	public String GetVersion() {
		return objBioBSP.GetVersion();
	}

	/**
	 * 0x0A86 equals 2694, the vendor id that mUsbReceiver compares.
	 */
	public int GetAttachedDeviceVendorID() {
		int devicevid = 0x0A86;
		return devicevid;
	}
	/**
	 * Resets all capture state and creates the SDK object with mCallback. helperInterface must be
	 * an Activity, otherwise the cast throws and the method returns -1. It then builds the export
	 * engine and opens the device. The return value is the SDK error code, 0 with stat set to 1,
	 * or -1 on an exception.
	 */
	public int InitDevice(int id) {
		int result = 0;
		try {

			Log.e("Jalvivo", "INITDEVICE, starting initializing..."); 
			rawImage = null;
			imageHeight = 0;
			imageWidth = 0;
			status = 0;
			errorMessage = "";
			complete = true;
			isoData = null;
			quality = 0;
			finalNFIQ = 0;
			stat = 0;
			isoFeatureSet = null;
			nfiqQuality = -1;
			NBioBSPJNI.CURRENT_PRODUCT_ID = 0;
			// mCallback is an instance-field initializer, so it is already set when this
			// constructor body runs and the SDK receives a live callback.
			objBioBSP = new NBioBSPJNI("NBIOBSP_LICENSE_KEY",(Activity)helperInterface, mCallback);
			Log.e("Jalvivo", "objBioBSP  in completed");

			objExportEngine = objBioBSP.new Export();

			exportAudit = objExportEngine.new AUDIT();
			exportData = objExportEngine.new DATA();

			objBioBSP.OpenDevice();
			Log.e("Jalvivo", "OpenDevice, waiting for device to get initialized...");

			if (objBioBSP.IsErrorOccured()) {
				Log.e("Jalvivo", "try again, Error NBioBSP  in DeviceIoControl :" + objBioBSP.GetErrorCode());
				result = objBioBSP.GetErrorCode();

			} else {
				stat = 1;
				
				Log.e("Jalvivo", "INIT FUnction ended ");
				result = 0;
			}
		} catch (Exception ex) {
			Log.e("Jalvivo", "eroorL :" + ex.getMessage());
			result = -1;
			if (objBioBSP != null)
				Log.e("Jalvivo", "objBioBSP :" + objBioBSP.GetErrorCode());
		}
		return result;
	}

	/**
	 * Returns a fixed string. It needs objBioBSP to exist, because it builds a DEVICE_INFO_EX
	 * first.
	 */
	public String GetDeviceMake() {
		deviceEnumInfo = objBioBSP.new DEVICE_INFO_EX();
		String make = "Nitgen";
		return make;
	}

	public String GetDeviceModel() {
		String model = "HFDU08";
		return model;
	}

	/**
	 * Reads 64 bytes from the SDK. On an SDK error it returns a message that contains the error
	 * code. Otherwise all 64 bytes are decoded as ASCII, so the result is always 64 characters
	 * long, with any unused trailing zero bytes kept as NUL characters.
	 */
	public String GetDeviceSerialNumber() {
			String serialno = "";

			ByteBuffer serialBuffer = ByteBuffer.allocate(64);
			serialBuffer.order(ByteOrder.BIG_ENDIAN);
			objBioBSP.getValue(serialBuffer.array());

			if (objBioBSP.IsErrorOccured()) {
				serialno = "NBioBSP  GetValue Error: " + objBioBSP.GetErrorCode();
				return serialno;
			}

			String serialText = "";
			try {
				serialText = new String(serialBuffer.array(), "ASCII");
				Log.e("Jalvivo", "Serial No :" + serialText);

			} catch (Exception ex) {
				Log.e("Jalvivo", "On getserialno event : " + ex.getMessage());
			}
			System.out.println(serialText);
			serialno = serialText; 

		return serialno;
	}

	public int GetDeviceType() {
		int type = 0;
		return type;
	}

	/**
	 * SDK callbacks. They keep deviceconnected and stat in step with the reader, and they decide
	 * during Capture whether a frame is good enough.
	 */
	NBioBSPJNI.CAPTURE_CALLBACK mCallback = new NBioBSPJNI.CAPTURE_CALLBACK() {

		@Override
		public void OnDisConnected() {
			long disconnectedAt = System.currentTimeMillis();
			deviceconnected = false;
            stat=0;
			try {
				objBioBSP.CloseDevice();
				objBioBSP.dispose();
				// objBioBSP has already been disposed when GetErrorCode is called for this log
				// line. Any exception from these calls is only logged.
				Log.e("Jalvivo", disconnectedAt + ": OnDisconnected :" + objBioBSP.GetErrorCode());
			} catch (Exception ex) {
				Log.e("Jalvivo", "On DisConnected event : " + ex.getMessage());
			}
			Log.e("Jalvivo", "On DisConnected event :" +"OnDisConnected");

		}

		@Override
		public void OnConnected() {
			deviceconnected=true;
			Log.e("Jalvivo", "On connected event :" +"deviceconnected");
			// The serial number is read here only so it gets logged. The returned value is
			// discarded.
			GetDeviceSerialNumber();
		}

		@Override
		public int OnCaptured(NBioBSPJNI.CAPTURED_DATA capturedData) {
			if (capturedData.getImage() != null) {
				Bitmap bitmap = capturedData.getImage();
				rawImage = ARGB2Gray(bitmap);
				imageHeight = bitmap.getHeight();
				imageWidth = bitmap.getWidth();
			}
			quality = capturedData.getImageQuality();
			if (capturedData.getImageQuality() >= thresholdquality) {
				return 513;
			} else {
				if(capturedData.getDeviceError()!=0){
					return capturedData.getDeviceError();
				}else{
					helperInterface.handlerFunction( rawImage,  imageHeight,  imageWidth,  0,  "less image quality",  false,  isoData,  quality,  finalNFIQ);
				return 0;
				}
			}
		}
	}; 
	
	/**
	 * Does nothing. The data type is fixed by the "FMR" argument in BeginCapture1.
	 */
	public void SetFingerprintBiometricDataType(String bioDataType) {
		
	}
	
	/**
	 * Requires objBioBSP, so it must be called after InitDevice or it throws. The same threshold
	 * goes into all three quality fields, together with the stored security level and timeout.
	 */
	public void SetThresholdQuality(int thresholdQuality){
		VERIFY_IMAGE_QUALITY = thresholdQuality;
		thresholdquality = thresholdQuality;
		NBioBSPJNI.INIT_INFO_0 initInfo = objBioBSP.new INIT_INFO_0();
		initInfo.VerifyImageQuality = thresholdquality;
		initInfo.EnrollImageQuality = thresholdquality;
		initInfo.IdentifyImageQuality = thresholdquality;
		initInfo.SecurityLevel = SECURITY_LEVEL;
		initInfo.DefaultTimeout = DEFAULT_TIMEOUT;
		objBioBSP.SetInitInfo(initInfo);	
	}
	
	/**
	 * Only DefaultTimeout is set on this new INIT_INFO_0. The stored field is also what
	 * BeginCapture1 passes to Capture.
	 */
	public void SetCaptureTimeout(int captureTimeOut) {
		NBioBSPJNI.INIT_INFO_0 initInfo = objBioBSP.new INIT_INFO_0();
		initInfo.DefaultTimeout = captureTimeOut;
		DEFAULT_TIMEOUT = captureTimeOut;
		objBioBSP.SetInitInfo(initInfo);
	}

	
 
	/**
	 * Always returns 0. The capture outcome arrives later through handlerFunction. A "Rescan
	 * finger" report with status -1 means that deviceconnected was false.
	 */
	public int BeginCapture() {
    	beginCaptureResult =0;
			try {
				Log.e("Jalvivo", "BeginCapture starts :");
				capturedimagequality = 30;
				// stat is 1 only on the first capture after InitDevice. In that case the check is
				// delayed 4000 ms so OnConnected can set deviceconnected. new Handler() needs a
				// Looper on the calling thread, otherwise it throws into the catch and nothing is
				// reported.
				if (stat == 1) {
					// right after initialization, give the device time to report its connection
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (deviceconnected) {
								Log.e("Jalvivo", "deviceconnected" );
								BeginCapture1();
							} else {
								helperInterface.handlerFunction( rawImage,  imageHeight,  imageWidth,  -1,  "Rescan finger",  false,  isoData,  quality,  finalNFIQ);
								Log.e("Jalvivo", "device disconnected");
							}
						}
					}, 4000);
				} else {
					if (deviceconnected) {
						Log.e("Jalvivo", "deviceconnected" );
						BeginCapture1();
						beginCaptureResult=0;
					} else {
						helperInterface.handlerFunction( rawImage,  imageHeight,  imageWidth,  -1,  "Rescan finger",  false,  isoData,  quality,  finalNFIQ);
						Log.e("Jalvivo", "device dis connected");
						beginCaptureResult=300;
					}
				}
			} catch (Exception ex) {
				Log.e("Jalvivo", "Exception at capture :" + ex.getMessage());
			}

		
		return 0;
	}

	/**
	 * Runs the blocking Capture on a new thread and reports exactly once per call. A failed
	 * capture reports status -2 with the error text. A successful one reports the gray image, the
	 * ISO template, the quality and the derived NFIQ level.
	 */
	public void BeginCapture1() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				rawImage = null;
				imageHeight = 0;
				imageWidth = 0;
				status = 0;
				errorMessage = "";
				complete = true;
				isoData = null;
				quality = 0;
				finalNFIQ = 0;
				// Clearing stat means later BeginCapture calls skip the 4000 ms wait.
				if (stat == 1) {
					stat = 0;
				}
				NBioBSPJNI.FIR_HANDLE hCapturedFIR = objBioBSP.new FIR_HANDLE();
				NBioBSPJNI.FIR_HANDLE hAuditFIR = objBioBSP.new FIR_HANDLE();
				NBioBSPJNI.CAPTURED_DATA capturedData = objBioBSP.new CAPTURED_DATA();

				// Capture consults mCallback.OnCaptured for each frame, so thresholdquality
				// decides when a frame is accepted.
				objBioBSP.Capture(1, hCapturedFIR, DEFAULT_TIMEOUT, hAuditFIR, capturedData, mCallback, 0, null);
				if (objBioBSP.IsErrorOccured()) {
					Log.e("Jalvivo", "NBioBSP Capture Error: :" + objBioBSP.GetErrorCode());
					String captureError = "NBioBSP Capture Error: " + objBioBSP.GetErrorCode();
					status = objBioBSP.GetErrorCode();
					
					// After error 271 the device is closed and reopened. The failure is still
					// reported to the handler below.
					if(status == 271){
						Log.e("Jalvivo", "enters devce fail with 271 error .....");
						objBioBSP.CloseDevice();
						objBioBSP.OpenDevice();
					}
										
					// The handler always receives -2 as its status. The SDK code appears only in
					// the message, except for 515, whose message is replaced with "Capture
					// Timeout".
					if (status == 515)
						captureError = "Capture Timeout";
					helperInterface.handlerFunction(rawImage,  imageHeight,  imageWidth,  -2,  captureError,  complete,  isoData,  quality,  finalNFIQ);
				} else {
					NBioBSPJNI.INPUT_FIR inputFIR = objBioBSP.new INPUT_FIR();
					
					inputFIR.SetFIRHandle(hAuditFIR);
					
					NBioBSPJNI.Export.AUDIT exportAudit = objExportEngine.new AUDIT();
					objExportEngine.ExportAudit(inputFIR, exportAudit);
					if (objBioBSP.IsErrorOccured()) {
						status = objBioBSP.GetErrorCode();
						complete = false;
					}
					//	Get Raw Data
					rawImage = new byte[exportAudit.FingerData[0].Template[0].Data.length];
					rawImage = exportAudit.FingerData[0].Template[0].Data;
					
					NBioBSPJNI.NFIQInfo info = objBioBSP.new NFIQInfo();
					 info.pRawImage = rawImage;
					 info.nImgWidth =  exportAudit.ImageWidth;
					 info.nImgHeight = exportAudit.ImageHeight;
					 	Log.e("Jalvivo", "NBioBSP getNFIQInfoFromRaw  :" + info.pNFIQ);
		                    try {
								if (objBioBSP.IsErrorOccured())
								{
									Log.e("Jalvivo", "NBioBSP getNFIQInfoFromRaw Error:" + objBioBSP.GetErrorCode());
								}
		                        int pNFIQ = info.pNFIQ;
		                    } catch (Exception ex) {
		                        Log.e("Jalvivo", "NBioBSP getNFIQInfoFromRaw exception :" + ex.getMessage());

		                    }
				 	Log.e("Jalvivo", "NBioBSP getNFIQInfoFromRaw  :" + info.pNFIQ);
					Bitmap bitmap = capturedData.getImage();
					rawImage = ARGB2Gray(bitmap);
					imageHeight = bitmap.getHeight();
					imageWidth = bitmap.getWidth();
					inputFIR.SetFIRHandle(hCapturedFIR);
					NBioBSPJNI.Export.DATA exportData = objExportEngine.new DATA();
					// Format 36 is the same one verify passes to ImportFIR, so templates produced
					// here can be compared there.
					objExportEngine.ExportFIR(inputFIR, exportData, 36);
					if (objBioBSP.IsErrorOccured()) {
						status = objBioBSP.GetErrorCode();
						complete = false;
					}
					//	iso template
					isoData = new byte[exportData.FingerData[0].Template[0].Data.length];
					isoData = exportData.FingerData[0].Template[0].Data;
					quality = capturedData.getImageQuality();
					capturedimagequality=capturedData.getImageQuality();
					// map the image quality onto an NFIQ level (1 best, 5 worst)
					if(quality>=0&&quality<=20){
						finalNFIQ=5;
					}
						else if(quality>20&&quality<=40){
								finalNFIQ=4;
					
					}
						else if(quality >40&&quality<=60){
							finalNFIQ=3;
				
				}
									
					else if(quality>60&&quality<=80){
						finalNFIQ=2;
					}else{
						finalNFIQ=1;
					}
					 Log.e("Jalvivo","NBioBSP Capture "); 

					// If building the PID fails, status is -2, errorMessage is "PID Error" and the
					// encryption step is skipped. In both cases the handler below receives the
					// final state.
					plain_pid_xml = get_PID_xml("xyz", true, false, isoData,"FMR"); 
					if (plain_pid_xml == null) {
						status = -2;
						errorMessage = "PID Error";
						complete = false;
					} else {
						generateAuthXmlInit(plain_pid_xml);
					}
					helperInterface.handlerFunction( rawImage,  imageHeight,  imageWidth,  status,  errorMessage,  complete,  isoData,  quality,  finalNFIQ);
				}
			}
		}).start();
	} 
	
	/**
	 * Converts row-major ARGB pixels to luminance and ignores alpha. For example, 0xFF808080 gives
	 * 128 × 0.9999 = 127.99, truncated to 127. Values above 127 wrap when cast to byte: white
	 * gives 254, stored as -2.
	 */
	public static byte[] ARGB2Gray(Bitmap img) {

		int width = img.getWidth();
		int height = img.getHeight();
		int[] pixels = new int[width * height];
		byte[] grayIm = new byte[width * height];

		img.getPixels(pixels, 0, width, 0, 0, width, height);
		double r, g, b;
		int inVal;
		int outVal;
		int pixel = 0;
		int count = width * height;

		while (count-- > 0) {
			inVal = pixels[pixel];
			r = (inVal & 0xff0000) >> 16;
			g = (inVal & 0xff00) >> 8;
			b = (inVal & 0xff);
			outVal = (int) ((0.2989 * r) + (0.5870 * g) + (0.1140 * b));
			grayIm[pixel++] = (byte) outVal;
		}

		return grayIm;
	}

	/**
	 * Returns the SDK's last error code, or 0 when none is flagged.
	 */
	public int CheckError() {
		int error = 0;
		if (objBioBSP.IsErrorOccured()) {
			error = objBioBSP.GetErrorCode();
			return error;
		} else {
			return error;
		}

	}

	/**
	 * Returns false for a null template or any import error, and disposes the first handle if only
	 * the second import fails. It returns true only when VerifyMatch reports no error and bResult
	 * reads true afterwards. Both handles are disposed on that path.
	 */
	public boolean verify(byte[] byTemplate1, byte[] byTemplate2) {
		boolean result;
		if (byTemplate1 == null || byTemplate2 == null) {
			result = false;
		} else {

			NBioBSPJNI.FIR_HANDLE hLoadFIR1 = objBioBSP.new FIR_HANDLE();
			objExportEngine.ImportFIR(byTemplate1, byTemplate1.length, 36, hLoadFIR1);
			if (objBioBSP.IsErrorOccured()) {
				return false;
			}
			NBioBSPJNI.FIR_HANDLE hLoadFIR2 = objBioBSP.new FIR_HANDLE();
			objExportEngine.ImportFIR(byTemplate2, byTemplate2.length, 36, hLoadFIR2);
			if (objBioBSP.IsErrorOccured()) {
				hLoadFIR1.dispose();
				return false;
			}
			Boolean bResult = new Boolean(false);

			NBioBSPJNI.INPUT_FIR inputFIR1 = objBioBSP.new INPUT_FIR();// Object for
																// Input_FIR
			NBioBSPJNI.INPUT_FIR inputFIR2 = objBioBSP.new INPUT_FIR();// Object for
																// Input_FIR

			inputFIR1.SetFIRHandle(hLoadFIR1);
			inputFIR2.SetFIRHandle(hLoadFIR2);
			objBioBSP.VerifyMatch(inputFIR1, inputFIR2, bResult, null);
			if (objBioBSP.IsErrorOccured()) {
				result = false;
			} else if (bResult) {
				result = true;
			} else {
				result = false;
			}

			hLoadFIR1.dispose();
			hLoadFIR2.dispose();

		}
		return result;
	}


}
