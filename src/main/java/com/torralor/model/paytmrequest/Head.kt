/*
 * Carries three optional strings mapped from JSON by Gson and made Parcelable so that PaytmData
 * can write it inline.
 */
package com.torralor.model.paytmrequest

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Head(
    @SerializedName("responseTimestamp")
    val responseTimestamp: String? = null,
    @SerializedName("signature")
    val signature: String? = null,
    @SerializedName("version")
    val version: String? = null
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeString also encodes null, so no presence flags are needed and the three reads in
        // createFromParcel mirror these writes.
        parcel.writeString(responseTimestamp)
        parcel.writeString(signature)
        parcel.writeString(version)
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Head> {
        override fun createFromParcel(parcel: Parcel): Head {
            return Head(
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Head?> {
            return arrayOfNulls(size)
        }
    }
}
