/*
 * Receives the progress and result of one submitFormFiles call, made on the loader's calling
 * thread.
 */
package com.raldetix.http;

/**
 * Hears how an upload through HttpSocketConnectionLoader goes. Callbacks come from the loader's
 * thread: startUpload, uploading..., uploadFilish, startReceive, receiving..., receiveFilish; or
 * a single onError that ends the exchange.
 */
public interface HttpConnectionListener {

	void onError(Exception e, String simpleMessage, int code);

	void progress(int percent);

	/** The request head about to be sent, and the size of the body. */
	void startUpload(HttpMessageHeader header, int size);

	/**
	 * The loader passes the body length, the bytes written so far, the percent from 0 to 100, and
	 * the milliseconds since writing began.
	 */
	void uploading(int dataLength, int uploadingDataLen, float percent, int usedMillisecond);

	void uploadFilish();

	/** The reply's head, and its Content-Length (-1 when not given). */
	void startReceive(HttpMessageHeader header, int size);

	/**
	 * When the reply has no Content-Length, dataLength equals loadingDataLen, so percent stays at
	 * 100.
	 */
	void receiving(int dataLength, int loadingDataLen, float percent, int usedMillisecond);

	/**
	 * Gets the whole reply body and its byte count.
	 */
	void receiveFilish(byte[] data, int size);
}
