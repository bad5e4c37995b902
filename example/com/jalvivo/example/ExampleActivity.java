/*
 * Runs one finger capture from an Activity and prints every report it gets. onCreate hands the
 * wrapper this Activity as both callback and context, initialises the device and begins capturing,
 * and the wrapper then calls handlerFunction. A final successful report also prints the PID XML,
 * the sizes of the encrypted data and a check of the template against itself. The latch lets a
 * waiting launcher return.
 */
package com.jalvivo.example;

import android.app.Activity;
import android.os.Bundle;

import com.aadhar.commonapi.HelperInterface;
import com.jalvivo.andriodwrapper.JalviVoWrapper;

import java.util.concurrent.CountDownLatch;

/** The example caller: a "common API" app's Activity that captures a finger and prints what it gets. */
public class ExampleActivity extends Activity implements HelperInterface {

	JalviVoWrapper wrapper;
	final CountDownLatch finished = new CountDownLatch(1);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wrapper = new JalviVoWrapper(this);
		wrapper.SetApplicationContext(this);
		System.out.println("InitDevice: " + wrapper.InitDevice(0));
		wrapper.BeginCapture();
	}

	@Override
	public void handlerFunction(byte[] rawImage, int imageHeight, int imageWidth, int status, String errorMessage,
			boolean complete, byte[] isoData, int quality, int finalNFIQ) {
		System.out.println("status " + status + " \"" + errorMessage + "\", image " + imageWidth + " x " + imageHeight
				+ ", quality " + quality + ", NFIQ " + finalNFIQ + ", template "
				+ (isoData == null ? 0 : isoData.length) + " bytes");
		if (complete && status == 0) {
			System.out.println("PID XML: " + wrapper.plain_pid_xml);
			System.out.println("encrypted PID block: " + wrapper.get_encrypted_PID_Block().length + " bytes, HMAC: "
					+ wrapper.get_PID_HMAC().length + " bytes, encrypted session key: "
					+ wrapper.get_encrypted_session_key().length + " bytes");
			System.out.println("verify(template, template): " + wrapper.verify(isoData, isoData));
		}
		// A nonzero status also ends the wait, so a failed capture doesn't leave the launcher
		// blocked; status 0 without complete is an intermediate frame.
		if (complete || status != 0) {
			finished.countDown();
		}
	}
}
