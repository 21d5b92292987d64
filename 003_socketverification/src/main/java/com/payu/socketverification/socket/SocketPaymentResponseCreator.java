/*
 * A Parcelable creator that rebuilds SocketPaymentResponse objects from a Parcel and allocates
 * typed arrays for them.
 */
package com.payu.socketverification.socket;

import android.os.Parcel;
import android.os.Parcelable;

public final class SocketPaymentResponseCreator implements Parcelable.Creator {

    public final Object createFromParcel(Parcel parcel) {
        return new SocketPaymentResponse(parcel);
    }

    public final Object[] newArray(int size) {
        return new SocketPaymentResponse[size];
    }
}
