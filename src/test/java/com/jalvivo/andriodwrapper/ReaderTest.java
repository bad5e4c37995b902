/*
 * Drives the wrapper through the reader side under Robolectric. The Host activity is the callback,
 * Host.attachReader puts the reader on the USB bus, and NBioBSPJNI.finger is the image the reader
 * sees. begin() advances the main looper 4 s and then waits for the first report, and capture()
 * keeps reading reports until one is complete or fails. tearDown disconnects and lifts the finger,
 * so no state carries over to the next test.
 */
package com.jalvivo.andriodwrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.nitgen.SDK.AndroidBSP.NBioBSPJNI;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	Host host;
	JalviVoWrapper wrapper;

	@Before
	public void setUp() throws Exception {
		Host.certificateServer();
		host = Robolectric.buildActivity(Host.class).setup().get();
		wrapper = new JalviVoWrapper(host);
		wrapper.SetApplicationContext(host);
	}

	@After
	public void tearDown() {
		wrapper.DisconnectDevice();
		NBioBSPJNI.finger = null;
	}

	/** A finger of vertical ridges, two pixels dark and two light. */
	static Bitmap finger(int dark, int light, int width, int height) {
		Bitmap finger = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Columns alternate in pairs (x = 0,1 dark, 2,3 light), so when the width is a
				// multiple of 4 each row is half dark and half light.
				int gray = x % 4 < 2 ? dark : light;
				finger.setPixel(x, y, 0xff000000 | gray << 16 | gray << 8 | gray);
			}
		}
		return finger;
	}

	/** Places the finger, begins a capture and lets its 4 s pass: the first handlerFunction call. */
	Host.Call begin(Bitmap finger) throws InterruptedException {
		NBioBSPJNI.finger = finger;
		wrapper.BeginCapture();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		return host.next();
	}

	/** The call that ends a capture. */
	Host.Call capture(Bitmap finger) throws InterruptedException {
		Host.Call call = begin(finger);
		// Intermediate reports have status 0 and complete false, so the loop stops at the final
		// success or at the first nonzero status.
		while (!call.complete && call.status == 0) {
			call = host.next();
		}
		return call;
	}

	@Test
	public void initDeviceAnswersOnlyWithTheReaderAttached() throws Exception {
		// A wrapper whose callback is a lambda rather than an Activity answers -1, while the
		// Activity-backed wrapper reports device-not-found while no reader is attached.
		assertEquals(-1, new JalviVoWrapper((image, height, width, status, message, complete, iso, quality, nfiq) -> {
		}).InitDevice(0));
		assertEquals(NBioBSPJNI.ERROR_DEVICE_NOT_FOUND, wrapper.InitDevice(0));
		assertEquals(NBioBSPJNI.ERROR_DEVICE_NOT_FOUND, wrapper.CheckError());
		Host.Call call = begin(null);
		assertEquals(-1, call.status);
		assertEquals("Rescan finger", call.errorMessage);

		Host.attachReader(true);
		assertEquals(0, wrapper.InitDevice(0));
		assertEquals(0, wrapper.CheckError());
	}

	@Test
	public void readerInformation() {
		Host.attachReader(true);
		wrapper.InitDevice(0);
		assertEquals(1616, wrapper.GetAttachedDeviceID());
		assertEquals(2694, wrapper.GetAttachedDeviceVendorID());
		assertEquals("Nitgen", wrapper.GetDeviceMake());
		assertEquals("HFDU08", wrapper.GetDeviceModel());
		assertTrue(wrapper.GetDeviceSerialNumber().startsWith(Host.SERIAL));
		assertEquals(0, wrapper.GetDeviceType());
		assertEquals("1.0 (stand-in)", wrapper.GetVersion());
	}

	@Test
	public void captureHandsBackImageTemplateQualityAndPid() throws Exception {
		Host.attachReader(true);
		wrapper.InitDevice(0);
		Bitmap finger = finger(0, 255, 40, 30);

		Host.Call call = capture(finger);
		assertEquals(0, call.status);
		assertTrue(call.complete);
		assertEquals(40, call.imageWidth);
		assertEquals(30, call.imageHeight);
		// rawImage is the wrapper's own gray conversion of the bitmap, so the expected bytes come
		// from ARGB2Gray.
		assertArrayEquals(JalviVoWrapper.ARGB2Gray(finger), call.rawImage);
		assertEquals(32, call.isoData.length);
		// Black and white halves give the widest spread of gray values, hence quality 100 and the
		// best NFIQ, 1.
		assertEquals(100, call.quality);
		assertEquals(1, call.finalNFIQ);
		assertTrue(wrapper.plain_pid_xml, wrapper.plain_pid_xml.contains("<Bio bs="));
	}

	@Test
	public void captureWhosePidCannotBeSignedFails() throws Exception {
		Host.attachReader(true);
		wrapper.InitDevice(0);
		// A wrong keystore password makes PID signing fail, which turns the end of the capture
		// into status -2 "PID Error"; the finally clears the property so later tests can sign
		// again.
		System.setProperty("jalvivo.keystore.password", "not the keystore password");
		try {
			Host.Call call = capture(finger(0, 255, 40, 30));
			assertEquals(-2, call.status);
			assertEquals("PID Error", call.errorMessage);
			assertFalse(call.complete);
		} finally {
			System.clearProperty("jalvivo.keystore.password");
		}
	}

	@Test
	public void framesBelowTheThresholdTimeOut() throws Exception {
		Host.attachReader(true);
		wrapper.InitDevice(0);
		wrapper.SetCaptureTimeout(300);
		// Gray halves of 64 and 192 have a deviation of 64, which scales to quality 50 (64 × 100 /
		// 127.5 ≈ 50.2). That is below the default threshold, so frames are refused until the 300
		// ms timeout.
		Bitmap finger = finger(64, 192, 40, 30);

		Host.Call call = begin(finger);
		assertEquals("less image quality", call.errorMessage);
		assertEquals(50, call.quality);
		assertFalse(call.complete);
		while (call.status == 0) {
			call = host.next();
		}
		assertEquals(-2, call.status);
		assertEquals("Capture Timeout", call.errorMessage);

		wrapper.SetThresholdQuality(50);
		call = capture(finger);
		assertEquals(0, call.status);
		assertEquals(3, call.finalNFIQ);
	}

	@Test
	public void verifyMatchesTheSameFingerOnly() throws Exception {
		Host.attachReader(true);
		wrapper.InitDevice(0);
		byte[] first = capture(finger(0, 255, 40, 30)).isoData;
		byte[] again = capture(finger(0, 255, 40, 30)).isoData;
		byte[] other = capture(finger(0, 255, 44, 30)).isoData;

		assertTrue(wrapper.verify(first, again));
		assertFalse(wrapper.verify(first, other));
		assertFalse(wrapper.verify(first, null));
		// Checks the shared Boolean.FALSE constant: the matcher writes its answer into the Boolean
		// object it is given, so a constant passed to it must not have been changed.
		assertFalse(Boolean.FALSE);
	}

	@Test
	public void unpluggedOrDisconnectedReaderAsksToRescan() throws Exception {
		UsbDevice reader = Host.attachReader(true);
		wrapper.InitDevice(0);
		// Removes the device and sends the detach broadcast as Android would on unplugging; idling
		// delivers the broadcast before the capture starts.
		shadowOf(Host.usbManager()).removeUsbDevice(reader);
		host.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Rescan finger", capture(finger(0, 255, 40, 30)).errorMessage);

		Host.attachReader(true);
		wrapper.InitDevice(0);
		wrapper.DisconnectDevice();
		assertEquals("Rescan finger", capture(finger(0, 255, 40, 30)).errorMessage);
	}

	@Test
	public void grayValuesAndInfoDialog() {
		Bitmap pixels = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
		pixels.setPixel(0, 0, 0xffff0000);
		pixels.setPixel(1, 0, 0xff00ff00);
		pixels.setPixel(2, 0, 0xff0000ff);
		// Pure red, green and blue give 76, 149 and 29, which matches 0.299, 0.587 and 0.114 of
		// 255 truncated (149.7 becomes 149). ARGB2Gray therefore weights the channels, unlike the
		// plain mean used on the reader side.
		assertArrayEquals(new byte[] { 76, (byte) 149, 29 }, JalviVoWrapper.ARGB2Gray(pixels));

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		wrapper.showInfoDialog("Place your finger");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Information", shadowOf(dialog).getTitle());
		assertEquals("Place your finger", shadowOf(dialog).getMessage());
	}
}
