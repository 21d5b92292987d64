package com.payu.socketverification.core;

import android.os.AsyncTask;

import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;
import com.payu.socketverification.util.PayULogger;
import com.payu.socketverification.util.PayUNetworkConstant;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * This class is responsible for the verify and finish api calls
 */

public class PayUNetworkAsyncTask extends AsyncTask<PayUNetworkAsyncTaskData, String, String> {

    private PayuNetworkAsyncTaskInterface listener;
    private String webServiceType;

    /**
     * Kept private so every task has a listener and a webServiceType.
     */
    private PayUNetworkAsyncTask() {
    }

    /**
     * PRE-CONFIGURATION FOR PostNetwork
     *
     * @param payuNetworkAsyncTaskInterface CALLBACK
     * @param webserviceType POST from VERIFY And FINISH
     */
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
        PayUNetworkAsyncTaskData payUAsyncTaskdata = params[0];
        HttpsURLConnection conn = null;

        try {
            URL url = new URL(payUAsyncTaskdata.getUrl());
            PayULogger.log("PayU", "URL Verify UPI "+url);
            // The cast needs an https URL; any other scheme throws, and its message is returned
            // like any other failure.
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod(payUAsyncTaskdata.getHttpMethod());

            conn.setSSLSocketFactory(new TlsSocketFactory());

            // This allows two minutes to connect; no read timeout is set.
            conn.setConnectTimeout(PayUNetworkConstant.VERIFY_HTTP_TIMEOUT);
            conn.setRequestProperty("Content-Type", payUAsyncTaskdata.getContentType());
            byte[] outputInBytes = (null != payUAsyncTaskdata.getPostData()) ? payUAsyncTaskdata.getPostData().getBytes() : new byte[0];
            conn.setRequestProperty("Content-Length", outputInBytes.length + "");

            PayULogger.log("PayU","Request Data Verify: "+payUAsyncTaskdata.getPostData());

            if (null != payUAsyncTaskdata.getPostData()) {
                OutputStream os = conn.getOutputStream();
                os.write(outputInBytes);
                os.close();
            }

            InputStream inputStream = conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int c= 0;
            byte[] data = new byte[1024];
            // The body is read in 1024-byte chunks and decoded whole with the default charset.
            while( (c = inputStream.read(data)) != -1){
                buffer.write(data,0,c);
            }
            inputStream.close();
            PayULogger.log("PayU","VPA Verify Response "+buffer.toString());
            return buffer.toString();
        } catch (Exception e) {
            // On any failure the exception message, null when there is none, is returned in place
            // of a body, so the listener can tell errors from replies only by parsing.
            e.printStackTrace();
            PayULogger.log("PayU"," Verify Error "+e.getMessage());
            return e.getMessage();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // This runs on the main thread, and the listener must be non-null.
        listener.onPayuNetworkAsyncTaskResponse(s, webServiceType);
    }

}
