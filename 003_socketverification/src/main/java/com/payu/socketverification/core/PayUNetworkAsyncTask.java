/*
 * Sends one HTTPS request described by a PayUNetworkAsyncTaskData on BaseAsyncTask's background
 * thread. It hands the response text, together with the webServiceType given at construction, to
 * the listener on the main thread. doInBackground opens the connection through TlsSocketFactory,
 * writes the post data if there is any, and reads the whole body. onPostExecute then marks the
 * task FINISHED and calls the listener. The Object overloads adapt BaseAsyncTask's untyped hooks
 * to these typed ones. Failures are not thrown: the listener receives the exception's message in
 * place of a body.
 */
package com.payu.socketverification.core;

import android.util.Log;

import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.core.base.BaseAsyncTask;
import com.payu.socketverification.core.base.TaskStatus;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;
import com.payu.socketverification.util.DebugLogger;
import com.payu.socketverification.util.PayUNetworkConstant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class PayUNetworkAsyncTask extends BaseAsyncTask {

    public final PayuNetworkAsyncTaskInterface listener;
    public final String webServiceType;

    public PayUNetworkAsyncTask(PayuNetworkAsyncTaskInterface payuNetworkAsyncTaskInterface, String webserviceType) {
        listener = payuNetworkAsyncTaskInterface;
        this.webServiceType = webserviceType;
    }

    @Override
    public void onPreExecute() {
    }

    public String doInBackground(PayUNetworkAsyncTaskData... params) {
        InputStream is = null;
        HttpsURLConnection urlConnection = null;
        String result = "";
        // Only the first item is used, and an empty array throws here, outside the try.
        PayUNetworkAsyncTaskData payUAsyncTaskData = params[0];
        try {
            URL url = new URL(payUAsyncTaskData.getUrl());
            DebugLogger.log("URL Verify UPI "  + url);
            // The cast needs an https URL; an http URL makes it throw ClassCastException, which
            // the catch below turns into the result string.
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod(payUAsyncTaskData.getHttpMethod());
            // The body below is written only when output is on; the JVM's connection refuses it
            // otherwise. A request without post data, such as a GET, sends no body.
            urlConnection.setDoOutput(payUAsyncTaskData.getPostData() != null);
            urlConnection.setSSLSocketFactory(new TlsSocketFactory());
            // This bounds only connecting; no read timeout is set, so reading waits as long as the
            // connection's default allows.
            urlConnection.setConnectTimeout(PayUNetworkConstant.VERIFY_HTTP_TIMEOUT);
            urlConnection.setRequestProperty("Content-Type",payUAsyncTaskData.getContentType());
            // getBytes() uses the platform default charset, so Content-Length counts bytes in that
            // charset; with no post data it is 0.
            byte[] outputInBytes = (payUAsyncTaskData.getPostData()==null)? new byte[0] : payUAsyncTaskData.getPostData().getBytes();
            urlConnection.setRequestProperty("Content-Length","" + outputInBytes.length);
            DebugLogger.log("Request Data Verify: " + payUAsyncTaskData.getPostData());
            if (urlConnection.getDoOutput()) {
                OutputStream os = urlConnection.getOutputStream();
                os.write(outputInBytes);
                os.close();
            }
            is = urlConnection.getInputStream();
            ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
            byte[] byteArray = new byte[1024];
            int size;
            // Reads in 1024-byte chunks until end of stream, and decodes the whole body at once.
            while((size = is.read(byteArray))!=-1){
                responseBytes.write(byteArray,0,size);
            }

            DebugLogger.log("VPA Verify Response "+responseBytes.toString());
            // This is reached only for a status below 400; for 400 or more HttpURLConnection's
            // getInputStream throws, so the result is the exception's message instead of the error
            // body. The body is decoded with the platform default charset.
            result = responseBytes.toString();
        } catch (Exception e) {
            // The message can be null, and the listener then receives null.
            result = e.getMessage();
            DebugLogger.log(" Verify Error " + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                    Log.d("b", "Exception: " + e1.getMessage());
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    public void onPostExecute(String result) {
        // This runs on the main thread through BaseAsyncTask.postResult, so getStatus already
        // reports FINISHED while the listener runs.
        this.status = TaskStatus.FINISHED;
        listener.onPayuNetworkAsyncTaskResponse(result,webServiceType);
    }

    @Override
    public void onPostExecute(Object result) {
        onPostExecute((String) result);
    }

    @Override
    public Object doInBackground(Object... params) {
        // The array cast succeeds only when the caller passes a PayUNetworkAsyncTaskData[] itself
        // as the varargs array, as every caller does.
        return doInBackground((PayUNetworkAsyncTaskData[]) params);
    }
}
