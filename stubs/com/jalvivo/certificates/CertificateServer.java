package com.jalvivo.certificates;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Local replacement for the device-certificate server: on 127.0.0.1 it serves, at {@link #PATH},
 * a PKCS#12 keystore made with the JDK's keytool when it starts (an RSA 2048 key and self-signed
 * certificate under the alias jalvivo_device, protected by the wrapper's default keystore password).
 * Point JalviVoWrapper at it with the system property jalvivo.certificate.url = {@link #url()}.
 */
public class CertificateServer {

	public static final String PATH = "/certificate/device.p12";
	private static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD";

	private final HttpServer server;

	public CertificateServer() throws IOException, InterruptedException {
		byte[] keyStore = makeKeyStore();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(PATH, exchange -> {
			exchange.sendResponseHeaders(200, keyStore.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(keyStore);
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}

	private static byte[] makeKeyStore() throws IOException, InterruptedException {
		Path dir = Files.createTempDirectory("certificate");
		File file = dir.resolve("device.p12").toFile();
		try {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "jalvivo_device", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
					"-dname", "CN=jalvivo_device", "-storetype", "PKCS12", "-keystore", file.getPath(),
					"-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
					.redirectErrorStream(true).start();
			String output = new String(keytool.getInputStream().readAllBytes());
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed: " + output);
			}
			return Files.readAllBytes(file.toPath());
		} finally {
			file.delete();
			dir.toFile().delete();
		}
	}
}
