package com.aadhaar.auth;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;

/**
 * Replacement for the auth client's helper: parses the authority's X.509 certificate and encrypts
 * under its public key (RSA/ECB/PKCS1Padding) through the static encrypter.
 */
public class UidaiAuthHelper {

	public static UidaiAuthHelper encrypter;

	private final PublicKey publicKey;

	public UidaiAuthHelper(byte[] certificate) throws CertificateException, NoSuchProviderException {
		CertificateFactory factory = CertificateFactory.getInstance("X.509", "BC");
		publicKey = factory.generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey();
		encrypter = this;
	}

	public byte[] encryptUsingPublicKey(byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return cipher.doFinal(data);
	}

	public class HashGenerator {
	}
}
