/*
 * Parcelable.Creator for PayUNetworkAsyncTaskData that rebuilds one through its Parcel constructor
 * and allocates typed arrays of the requested size.
 */
package com.payu.socketverification.bean;

import android.os.Parcel;
import android.os.Parcelable;

public final class PayUNetworkAsyncTaskDataCreator implements Parcelable.Creator {
    public final Object[] newArray(int size) {
        return new PayUNetworkAsyncTaskData[size];
    }

    public final Object createFromParcel(Parcel parcel) {
        return new PayUNetworkAsyncTaskData(parcel);
    }
}
