package com.nitgen.SDK.AndroidBSP;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Plain stand-in for the fingerprint reader's vendor SDK (native code driving a USB device).
 * The reader is the USB device 2694:1616 that the activity's UsbManager lists; the finger on it
 * is the static {@link #finger} image. Quality is the image's contrast on 0-100, the template a
 * SHA-256 digest of the gray image, and two templates match when they are equal.
 */
public class NBioBSPJNI {

	public static int CURRENT_PRODUCT_ID;

	/** The finger on the reader, or null when no finger is on it. */
	public static volatile Bitmap finger;

	public static final int ERROR_DEVICE_NOT_FOUND = 0x0101;
	private static final int ERROR_CAPTURE_TIMEOUT = 515;
	private static final int CAPTURE_DONE = 513;
	private static final int VENDOR_ID = 2694;
	private static final int PRODUCT_ID = 1616;
	private static final int FRAME_MILLIS = 100;

	private final Activity activity;
	private final CAPTURE_CALLBACK callback;
	private volatile UsbDevice device;
	private int errorCode;
	INIT_INFO_0 initInfo;

	private final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (device != null && device.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {
				callback.OnDisConnected();
			}
		}
	};

	public NBioBSPJNI(String key, Activity activity, CAPTURE_CALLBACK callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void OpenDevice() {
		UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
		for (UsbDevice attached : manager.getDeviceList().values()) {
			if (attached.getVendorId() == VENDOR_ID && attached.getProductId() == PRODUCT_ID) {
				device = attached;
			}
		}
		if (device == null) {
			errorCode = ERROR_DEVICE_NOT_FOUND;
			return;
		}
		errorCode = 0;
		activity.registerReceiver(detachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
		callback.OnConnected();
	}

	public void CloseDevice() {
		if (device != null) {
			device = null;
			activity.unregisterReceiver(detachReceiver);
		}
		errorCode = 0;
	}

	public void dispose() {
		CloseDevice();
	}

	public boolean IsErrorOccured() {
		return errorCode != 0;
	}

	public int GetErrorCode() {
		return errorCode;
	}

	public String GetVersion() {
		return "1.0 (stand-in)";
	}

	public void getValue(byte[] value) {
		UsbDevice open = device;
		if (open == null) {
			errorCode = ERROR_DEVICE_NOT_FOUND;
			return;
		}
		byte[] serial = open.getSerialNumber().getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(serial, 0, value, 0, Math.min(serial.length, value.length));
		errorCode = 0;
	}

	public void SetInitInfo(INIT_INFO_0 info) {
		initInfo = info;
		errorCode = 0;
	}

	public void Capture(int purpose, FIR_HANDLE hCapturedFIR, int timeout, FIR_HANDLE hAuditFIR,
			CAPTURED_DATA capturedData, CAPTURE_CALLBACK captureCallback, int captureOption, Object windowOption) {
		long end = System.currentTimeMillis() + timeout;
		errorCode = ERROR_CAPTURE_TIMEOUT;
		while (device != null && System.currentTimeMillis() < end) {
			Bitmap image = finger;
			if (image != null) {
				byte[] gray = gray(image);
				capturedData.image = image;
				// Quality in this stub is only the spread of gray values scaled to 0-100, not a
				// fingerprint measure, so a real reader's quality for the same finger will differ.
				capturedData.imageQuality = contrast(gray);
				int answer = captureCallback.OnCaptured(capturedData);
				if (answer == CAPTURE_DONE) {
					hAuditFIR.set(gray, image.getWidth(), image.getHeight());
					// The template in this stub is the 32-byte SHA-256 of the gray image, so it
					// changes with any pixel; a real fingerprint template encodes the finger's
					// features instead.
					hCapturedFIR.set(digest(gray), 0, 0);
					errorCode = 0;
					return;
				} else if (answer != 0) {
					errorCode = answer;
					return;
				}
			}
			try {
				Thread.sleep(FRAME_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void VerifyMatch(INPUT_FIR input1, INPUT_FIR input2, Boolean result, Object payload) {
		try {
			// the native SDK writes its answer into the caller's Boolean object
			Field value = Boolean.class.getDeclaredField("value");
			value.setAccessible(true);
			// In this stub a match means byte-equal template data, and a null first handle never
			// matches, whereas a real fingerprint matcher accepts two different captures of the
			// same finger.
			value.setBoolean(result, input1.handle.data != null && Arrays.equals(input1.handle.data, input2.handle.data));
			errorCode = 0;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 8-bit gray value of each pixel, row by row: the mean of its red, green and blue. */
	private static byte[] gray(Bitmap image) {
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		byte[] gray = new byte[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			gray[i] = (byte) ((((pixels[i] >> 16) & 0xff) + ((pixels[i] >> 8) & 0xff) + (pixels[i] & 0xff)) / 3);
		}
		return gray;
	}

	/** Standard deviation of the gray values, scaled so that black and white halves give 100. */
	private static int contrast(byte[] gray) {
		double sum = 0, squares = 0;
		for (byte g : gray) {
			sum += g & 0xff;
			squares += (g & 0xff) * (g & 0xff);
		}
		double mean = sum / gray.length;
		double deviation = Math.sqrt(Math.max(0, squares / gray.length - mean * mean));
		return (int) Math.min(100, Math.round(deviation * 100 / 127.5));
	}

	private static byte[] digest(byte[] gray) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(gray);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public interface CAPTURE_CALLBACK {
		void OnConnected();

		void OnDisConnected();

		int OnCaptured(CAPTURED_DATA capturedData);
	}

	public class FIR_HANDLE {
		byte[] data;
		int width;
		int height;

		void set(byte[] data, int width, int height) {
			this.data = data;
			this.width = width;
			this.height = height;
		}

		public void dispose() {
			data = null;
		}
	}

	public class INPUT_FIR {
		FIR_HANDLE handle;

		public void SetFIRHandle(FIR_HANDLE handle) {
			this.handle = handle;
		}
	}

	public class CAPTURED_DATA {
		Bitmap image;
		int imageQuality;

		public Bitmap getImage() {
			return image;
		}

		public int getImageQuality() {
			return imageQuality;
		}

		/** The stand-in's reader reports no device errors. */
		public int getDeviceError() {
			return 0;
		}
	}

	public class INIT_INFO_0 {
		public int VerifyImageQuality;
		public int EnrollImageQuality;
		public int IdentifyImageQuality;
		public int SecurityLevel;
		public int DefaultTimeout;
	}

	public class DEVICE_INFO_EX {
	}

	public class NFIQInfo {
		public byte[] pRawImage;
		public int nImgWidth;
		public int nImgHeight;
		public int pNFIQ;
	}

	public class Export {

		public class TEMPLATE_DATA {
			public byte[] Data;
		}

		public class FINGER_DATA {
			public TEMPLATE_DATA[] Template = { new TEMPLATE_DATA() };
		}

		public class DATA {
			public FINGER_DATA[] FingerData = { new FINGER_DATA() };
		}

		public class AUDIT {
			public FINGER_DATA[] FingerData = { new FINGER_DATA() };
			public int ImageWidth;
			public int ImageHeight;
		}

		public void ExportAudit(INPUT_FIR inputFIR, AUDIT audit) {
			audit.FingerData[0].Template[0].Data = inputFIR.handle.data;
			audit.ImageWidth = inputFIR.handle.width;
			audit.ImageHeight = inputFIR.handle.height;
			errorCode = 0;
		}

		public void ExportFIR(INPUT_FIR inputFIR, DATA data, int format) {
			data.FingerData[0].Template[0].Data = inputFIR.handle.data;
			errorCode = 0;
		}

		public void ImportFIR(byte[] template, int length, int format, FIR_HANDLE handle) {
			handle.set(Arrays.copyOf(template, length), 0, 0);
			errorCode = 0;
		}
	}
}
