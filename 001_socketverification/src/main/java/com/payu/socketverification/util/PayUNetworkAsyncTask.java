/*
 * Runs one HTTPS request on a background thread and hands the response text to a callback.
 * doInBackground takes the URL, HTTP method, content type and optional post data from the first
 * task argument. It opens the connection with a TlsSocketFactory and a connect timeout, sends the
 * body, and reads the whole reply into memory. onPostExecute then passes that string, together
 * with the webserviceType given at construction, to the callback on the main thread.
 */
package com.payu.socketverification.util;

import android.os.AsyncTask;

import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.core.TlsSocketFactory;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Network call implementation
 */
public class PayUNetworkAsyncTask extends AsyncTask<PayUNetworkAsyncTaskData, String, String> {
    /**
     * Receives every outcome, whether a body or an error message, so callers tell results apart by
     * the webserviceType tag.
     */
    private PayuNetworkAsyncTaskInterface callback;
    private String webserviceType;

    private PayUNetworkAsyncTask() {
    }

    public PayUNetworkAsyncTask(PayuNetworkAsyncTaskInterface callback, String webserviceType) {
        this.callback = callback;
        this.webserviceType = webserviceType;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(PayUNetworkAsyncTaskData... params) {
        // Only the first argument is used. An empty argument array throws here, before the try, so
        // the catch does not handle it.
        PayUNetworkAsyncTaskData payUNetworkAsyncTaskData = params[0];
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(payUNetworkAsyncTaskData.getUrl());
            DebugLogger.logWithTag("PayU", "URL Verify UPI " + url);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod(payUNetworkAsyncTaskData.getHttpMethod());
            // The body below is written only when output is on, and only when there is post data.
            connection.setDoOutput(null != payUNetworkAsyncTaskData.getPostData());
            connection.setSSLSocketFactory(new TlsSocketFactory());
            connection.setConnectTimeout(PayUNetworkConstant.VERIFY_HTTP_TIMEOUT);
            connection.setRequestProperty("Content-Type", payUNetworkAsyncTaskData.getContentType());
            // Uses the platform default charset, so Content-Length counts bytes rather than
            // characters; post data "a=1" gives 3, and no post data gives 0.
            byte[] outputInBytes = (null != payUNetworkAsyncTaskData.getPostData()) ? payUNetworkAsyncTaskData.getPostData().getBytes() : new byte[0];
            connection.setRequestProperty("Content-Length", "" + outputInBytes.length);
            DebugLogger.logWithTag("PayU", "Request Data Verify: " + payUNetworkAsyncTaskData.getPostData());
            if (connection.getDoOutput()) {
                OutputStream os = connection.getOutputStream();
                os.write(outputInBytes);
                os.close();
            }
            // A reply with an HTTP error status makes this throw, so such replies end in the catch
            // rather than being read as a body.
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int noBytesRead;
            // Copies at most 1024 bytes per read until the stream reports -1, so a reply of any
            // length is buffered whole.
            while ((noBytesRead = inputStream.read(data)) != -1) {
                buffer.write(data, 0, noBytesRead);
            }
            inputStream.close();
            DebugLogger.logWithTag("PayU", "VPA Verify Response " + buffer.toString());
            return buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            DebugLogger.logWithTag("PayU", " Verify Error " + e.getMessage());
            // Any failure returns the exception message, null when there is none, instead of a
            // body, and the callback receives it as the response.
            return e.getMessage();
        } finally {
            // Runs after either return statement, closing the connection on both success and
            // failure.
            if (connection != null) {
                connection.disconnect();
            }
        }

    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        // Runs on the main thread, so the callback can update the UI directly.
        callback.onPayuNetworkAsyncTaskResponse(response, webserviceType);
    }
}
