/*
 * Checks the PID XML and the auth data that the wrapper builds from a template, using the JDK's
 * own RSA, AES-GCM and XML code. setUp starts the shared certificate server and gives each test a
 * fresh wrapper and a random 32-byte template. The signing test fetches the served keystore itself
 * to get the device public key, then RSA-decrypts each bs attribute with it.
 */
package com.jalvivo.andriodwrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.util.Base64;


import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class PidTest {

	JalviVoWrapper wrapper;
	byte[] template = new byte[32];

	@Before
	public void setUp() throws Exception {
		Host.certificateServer();
		wrapper = new JalviVoWrapper(Robolectric.buildActivity(Host.class).setup().get());
		new Random().nextBytes(template);
	}

	@Test
	public void pidIsSignedWithTheDeviceKeyOnEveryCall() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream served = new URL(Host.certificateServer().url()).openStream()) {
			keyStore.load(served, "KEYSTORE_PASSWORD".toCharArray());
		}
		PublicKey deviceKey = keyStore.getCertificate("jalvivo_device").getPublicKey();
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(template);

		for (int call = 0; call < 2; call++) {
			// Truncated to whole seconds because the signed timestamp has second precision; for
			// example, 12345678 ms becomes 12345000 ms, so a signature made in that same second
			// still passes.
			long before = System.currentTimeMillis() / 1000 * 1000;
			String xml = wrapper.get_PID_xml("xyz", true, false, template, "FMR");
			Element pid = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			assertEquals("Pid", pid.getTagName());
			assertEquals("2.0", pid.getAttribute("ver"));
			Element bio = (Element) pid.getElementsByTagName("Bios").item(0).getFirstChild();
			assertEquals("Bio", bio.getTagName());
			assertEquals("FMR", bio.getAttribute("type"));
			assertEquals("LEFT_INDEX", bio.getAttribute("posh"));
			assertArrayEquals(template, Base64.decode(bio.getTextContent(), Base64.DEFAULT));

			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, deviceKey);
			// Decrypting with the public key recovers the signed bytes: the 32-byte SHA-256 of the
			// template, then the timestamp text, then a 2-byte trailer.
			byte[] signed = cipher.doFinal(Base64.decode(bio.getAttribute("bs"), Base64.DEFAULT));
			assertArrayEquals(hash, Arrays.copyOf(signed, 32));
			// The timestamp lies between the 32-byte hash and the last two bytes, hence length
			// minus 34; a 19-character yyyy-MM-ddTHH:mm:ss stamp gives a 53-byte payload.
			String timestamp = new String(signed, 32, signed.length - 34, StandardCharsets.UTF_8);
			SimpleDateFormat ist = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			ist.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
			long signedAt = ist.parse(timestamp).getTime();
			assertTrue(timestamp, signedAt >= before && signedAt <= System.currentTimeMillis());
			assertEquals("NC", new String(signed, signed.length - 2, 2, StandardCharsets.UTF_8));
		}
	}

	@Test
	public void pidAskedForBeforeTheCertificateArrivesIsSigned() throws Exception {
		CountDownLatch downloadMayStart = new CountDownLatch(1);
		// Holds AsyncTask's serial executor until the latch opens, so any task that the new
		// wrapper queues there waits about 500 ms. get_PID_xml is therefore called before such a
		// download can run, and it must still return a signed Bio.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				downloadMayStart.await();
			} catch (InterruptedException e) {
			}
		});
		wrapper = new JalviVoWrapper(Robolectric.buildActivity(Host.class).setup().get());
		CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS).execute(downloadMayStart::countDown);
		assertTrue(wrapper.get_PID_xml("xyz", true, false, template, "FMR").contains("<Bio bs="));
	}

	@Test
	public void authXmlEncryptsThePidUnderTheSessionKey() throws Exception {
		String pid = wrapper.get_PID_xml("xyz", true, false, template, "FMR");
		wrapper.generateAuthXmlInit(pid);

		byte[] ts = wrapper.get_PID_timestamp().getBytes(StandardCharsets.UTF_8);
		byte[] block = wrapper.get_encrypted_PID_Block();
		// The block is the timestamp's UTF-8 bytes followed by the GCM cipher text, and open()
		// needs that same timestamp for the IV and the AAD.
		assertArrayEquals(ts, Arrays.copyOf(block, ts.length));
		byte[] encryptedPid = Arrays.copyOfRange(block, ts.length, block.length);
		assertEquals(pid, new String(open(ts, encryptedPid), StandardCharsets.UTF_8));
		// The HMAC is the SHA-256 of the PID XML, sealed under the same session key, IV and AAD.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(pid.getBytes(StandardCharsets.UTF_8)),
				open(ts, wrapper.get_PID_HMAC()));

		// 256 bytes is one RSA-2048 block: the session key encrypted under a 2048-bit public key.
		assertEquals(256, wrapper.get_encrypted_session_key().length);
		assertFalse(Arrays.equals(wrapper.sessionKey, wrapper.get_encrypted_session_key()));
		assertEquals("103", wrapper.get_fpmi());
		// This only has to parse: fpmc must be a Base64 X.509 certificate, or the call throws
		// CertificateException.
		CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.decode(wrapper.get_fpmc(), Base64.DEFAULT)));
	}

	/** AES-GCM decryption with the JDK, under the wrapper's session key and the IV and AAD from ts. */
	private byte[] open(byte[] ts, byte[] sealed) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// For a 19-byte timestamp, the IV is bytes 7 to 18 and the AAD is bytes 3 to 18.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(wrapper.sessionKey, "AES"),
				new GCMParameterSpec(128, Arrays.copyOfRange(ts, ts.length - 12, ts.length)));
		cipher.updateAAD(Arrays.copyOfRange(ts, ts.length - 16, ts.length));
		return cipher.doFinal(sealed);
	}
}
