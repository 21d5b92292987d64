/*
 * Sends one HTTPS request off the UI thread and returns the response body, as text, to a listener.
 * The caller fills a PayUNetworkAsyncTaskData with URL, method, content type and optional body. It
 * passes the listener and a service type tag to the constructor. doInBackground performs the
 * request, and onPostExecute hands the result and the tag back to that listener.
 */
package com.payu.socketverification.core;

import android.os.AsyncTask;

import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;
import com.payu.socketverification.util.DebugLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class PayUNetworkAsyncTask extends AsyncTask<PayUNetworkAsyncTaskData, String, String> {

	private PayuNetworkAsyncTaskInterface listener;

	private String webServiceType;

	private PayUNetworkAsyncTask() {

	}

	public PayUNetworkAsyncTask(PayuNetworkAsyncTaskInterface payuNetworkAsyncTaskInterface, String webserviceType) {
		this.listener = payuNetworkAsyncTaskInterface;
		this.webServiceType = webserviceType;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected String doInBackground(PayUNetworkAsyncTaskData... params) {

		// Only the first data object is used, so calling execute with no arguments throws
		// ArrayIndexOutOfBoundsException.
		PayUNetworkAsyncTaskData getData = params[0];
		HttpsURLConnection conn = null;
		try {

			URL url = new URL(getData.getUrl());

			DebugLogger.logWithTag("PayU", "URL Verify UPI " + url);

			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod(getData.getHttpMethod());
				conn.setSSLSocketFactory(new TlsSocketFactory());
			// Only the connect timeout is set (120000 ms); no read timeout is set here.
			conn.setConnectTimeout(2 * 60 * 1000);

			conn.setRequestProperty("Content-Type", getData.getContentType());

			// Null post data gives Content-Length 0 and no body is written.
			byte[] bytesData = (null != getData.getPostData()) ? getData.getPostData().getBytes() : new byte[0];

			conn.setRequestProperty("Content-Length", "" + bytesData.length);

			DebugLogger.logWithTag("PayU", "Request Data Verify: " + getData.getPostData());
			if (null != getData.getPostData()) {
				OutputStream os = conn.getOutputStream();
				os.write(bytesData);
				os.close();
			}

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] inputBuffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = in.read(inputBuffer)) != -1) {
				buffer.write(inputBuffer, 0, bytesRead);
			}
			in.close();

			DebugLogger.logWithTag("PayU", "VPA Verify Response " + buffer.toString());
			return buffer.toString();

		} catch (Exception e) {
			e.printStackTrace();
			DebugLogger.logWithTag("PayU", " Verify Error " + e.getMessage());
			// Any failure, including an HTTP error status that makes getInputStream throw, yields
			// the exception message (possibly null) in place of a body.
			return e.getMessage();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

			// Runs on the UI thread; the tag lets one listener tell verify replies from finish
			// replies.
			listener.onPayuNetworkAsyncTaskResponse(result, webServiceType);

	}

}
