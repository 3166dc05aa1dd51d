/*
 * Holds the code, message and status strings of a result and parcels them as three consecutive
 * writeString entries, each of which may be null. Body writes an instance inline after its own
 * presence flag.
 */
package com.torralor.model.paytmrequest

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ResultInfo(
    @SerializedName("resultCode")
    val resultCode: String? = null,
    @SerializedName("resultMsg")
    val resultMsg: String? = null,
    @SerializedName("resultStatus")
    val resultStatus: String? = null
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(resultCode)
        parcel.writeString(resultMsg)
        parcel.writeString(resultStatus)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ResultInfo> {
        override fun createFromParcel(parcel: Parcel): ResultInfo {
            // The read order here must match writeToParcel exactly.
            return ResultInfo(
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        /**
         * Returns an array of nulls of the given size, as Parcelable.Creator requires.
         */
        override fun newArray(size: Int): Array<ResultInfo?> {
            return arrayOfNulls(size)
        }
    }
}
