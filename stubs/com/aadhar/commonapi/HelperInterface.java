package com.aadhar.commonapi;

/**
 * Stand-in for the caller's callback interface: the "common API" app's Activity implements it
 * and hands itself to JalviVoWrapper, which reports each capture through handlerFunction.
 */
public interface HelperInterface {

	void handlerFunction(byte[] rawImage, int imageHeight, int imageWidth, int status, String errorMessage,
			boolean complete, byte[] isoData, int quality, int finalNFIQ);
}
