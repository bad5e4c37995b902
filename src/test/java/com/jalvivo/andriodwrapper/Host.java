/*
 * Test fixture that plays both the calling app and the USB side of the reader. Each
 * handlerFunction call is copied into a Call and queued, and next() takes the calls out in order,
 * failing the test if none arrives within 20 s. attachReader and grant work through Robolectric's
 * UsbManager shadow. certificateServer starts one shared key server per JVM and publishes its URL
 * in a system property.
 */
package com.jalvivo.andriodwrapper;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.aadhar.commonapi.HelperInterface;
import com.jalvivo.certificates.CertificateServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** The caller app's Activity, recording each handlerFunction call, and the reader on the host's USB bus. */
public class Host extends Activity implements HelperInterface {

	/**
	 * The device returns this serial both from the builder and from its serial reader, and
	 * ReaderTest expects the wrapper's serial number to start with it.
	 */
	static final String SERIAL = "HF08-0042";
	private static CertificateServer certificateServer;

	static class Call {
		byte[] rawImage;
		int imageHeight, imageWidth, status, quality, finalNFIQ;
		String errorMessage;
		boolean complete;
		byte[] isoData;
	}

	/**
	 * Unbounded and thread-safe, so reports can be added from any thread while the test thread
	 * blocks in next().
	 */
	final BlockingQueue<Call> calls = new LinkedBlockingQueue<>();

	@Override
	public void handlerFunction(byte[] rawImage, int imageHeight, int imageWidth, int status, String errorMessage,
			boolean complete, byte[] isoData, int quality, int finalNFIQ) {
		Call call = new Call();
		call.rawImage = rawImage;
		call.imageHeight = imageHeight;
		call.imageWidth = imageWidth;
		call.status = status;
		call.errorMessage = errorMessage;
		call.complete = complete;
		call.isoData = isoData;
		call.quality = quality;
		call.finalNFIQ = finalNFIQ;
		calls.add(call);
	}

	Call next() throws InterruptedException {
		Call call = calls.poll(20, TimeUnit.SECONDS);
		assertNotNull("no handlerFunction call", call);
		return call;
	}

	/** Puts the HFDU08 reader (one interface) on Robolectric's USB bus. */
	public static UsbDevice attachReader(boolean permission) {
		UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 0);
		// One vendor-specific interface (class 0xff), which UsbPermissionTest expects the wrapper
		// to take as its interface once permission arrives.
		configuration.setInterfaces(new UsbInterface[] { new UsbInterface(0, 0, "reader", 0xff, 0, 0) });
		UsbDevice reader = new UsbDevice.Builder("/dev/bus/usb/001/002", 2694, 1616, 0, 0, 0, "Nitgen", "HFDU08",
				"1.0", new UsbConfiguration[] { configuration }, SERIAL, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return SERIAL;
					}
				});
		// With permission false, the device is listed but not yet allowed, as when the user has
		// not answered the permission dialog.
		shadowOf(usbManager()).addOrUpdateUsbDevice(reader, permission);
		return reader;
	}

	/** The user's "allow" answer to the wrapper's permission request for the reader. */
	public static void grant(Context context, UsbDevice reader) throws Exception {
		shadowOf(usbManager()).addOrUpdateUsbDevice(reader, true);
		// Fires the PendingIntent that the wrapper made for its permission request, so a request
		// must come first; while mPermissionIntent is null this throws NullPointerException.
		JalviVoWrapper.mPermissionIntent.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, reader)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the certificate server replacement once and points the wrapper's URL setting at it. */
	public static synchronized CertificateServer certificateServer() throws Exception {
		if (certificateServer == null) {
			certificateServer = new CertificateServer();
			System.setProperty("jalvivo.certificate.url", certificateServer.url());
		}
		return certificateServer;
	}

	static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}
}
