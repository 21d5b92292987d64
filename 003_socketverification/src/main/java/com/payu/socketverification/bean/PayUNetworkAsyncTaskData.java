/*
 * Carries one request's four strings between components and across a Parcel. The parcel
 * constructor reads url, method, post data and content type in exactly the order writeToParcel
 * writes them, so the two must always change together. A request built with the no-argument
 * constructor and the setters leaves unset fields null, and Parcel's writeString and readString
 * carry null through unchanged.
 */
package com.payu.socketverification.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One HTTP request for PayUNetworkAsyncTask: url, method, body and its content type.
 */
public class PayUNetworkAsyncTaskData implements Parcelable {

    /**
     * Android looks up a public static field with exactly this name to rebuild the object from a
     * Parcel. It is declared without a type argument.
     */
    public static final Parcelable.Creator CREATOR = new PayUNetworkAsyncTaskDataCreator();

    private String url;
    private String httpMethod;
    private String postData;
    private String contentType;

    public PayUNetworkAsyncTaskData() {
    }

    /**
     * All four fields are strings, so swapping two reads would not fail; it would quietly put one
     * value in another field.
     */
    public PayUNetworkAsyncTaskData(Parcel parcel) {
        url = parcel.readString();
        httpMethod = parcel.readString();
        postData = parcel.readString();
        contentType = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(url);
        parcel.writeString(httpMethod);
        parcel.writeString(postData);
        parcel.writeString(contentType);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getPostData() {
        return postData;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
