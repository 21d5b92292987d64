/*
 * Carries the push service URL, the reference id and three timing strings from the host app into
 * SocketHandler, across a Parcel when needed. The parcel constructor reads the five strings in
 * exactly the order writeToParcel writes them, so adding or moving a field means changing both.
 * Timings stay text until something reads them. ExampleRun passes system properties straight in,
 * so a timing it was not given is null here.
 */
package com.payu.socketverification.socket;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The part of the payment response that the host app hands to SocketHandler: where the push
 * service is, the payment's reference id, and the timings in seconds, as strings.
 */
public class SocketPaymentResponse implements Parcelable {

    /**
     * Android finds this field by name to rebuild instances from a Parcel, as when ExampleActivity
     * reads its intent extra.
     */
    public static final Parcelable.Creator CREATOR = new SocketPaymentResponseCreator();

    private String pushServiceUrl;
    private String referenceId;
    /**
     * The three timings are numbers written as text, for instance "120". Nothing here checks that
     * they parse.
     */
    private String sdkUpiPushExpiry;
    private String sdkUpiVerificationInterval;
    private String upiServicePollInterval;

    public SocketPaymentResponse() {
    }

    /**
     * The five reads follow the same order as writeToParcel. All are strings, so a mismatch would
     * not throw; it would only put values in the wrong fields.
     */
    public SocketPaymentResponse(Parcel parcel) {
        pushServiceUrl = parcel.readString();
        referenceId = parcel.readString();
        sdkUpiPushExpiry = parcel.readString();
        sdkUpiVerificationInterval = parcel.readString();
        upiServicePollInterval = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(pushServiceUrl);
        parcel.writeString(referenceId);
        parcel.writeString(sdkUpiPushExpiry);
        parcel.writeString(sdkUpiVerificationInterval);
        parcel.writeString(upiServicePollInterval);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPushServiceUrl() {
        return pushServiceUrl;
    }

    public void setPushServiceUrl(String pushServiceUrl) {
        this.pushServiceUrl = pushServiceUrl;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getSdkUpiPushExpiry() {
        return sdkUpiPushExpiry;
    }

    public void setSdkUpiPushExpiry(String sdkUpiPushExpiry) {
        this.sdkUpiPushExpiry = sdkUpiPushExpiry;
    }

    public String getSdkUpiVerificationInterval() {
        return sdkUpiVerificationInterval;
    }

    public void setSdkUpiVerificationInterval(String sdkUpiVerificationInterval) {
        this.sdkUpiVerificationInterval = sdkUpiVerificationInterval;
    }

    public String getUpiServicePollInterval() {
        return upiServicePollInterval;
    }

    public void setUpiServicePollInterval(String upiServicePollInterval) {
        this.upiServicePollInterval = upiServicePollInterval;
    }
}
