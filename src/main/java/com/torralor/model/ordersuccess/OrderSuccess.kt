/*
 * Carries an order-placement response (message, optional recent order, status) that Gson fills by
 * the JSON keys, and passes it between Android components as a Parcel written and read in the same
 * field order.
 */
package com.torralor.model.ordersuccess

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class OrderSuccess(
    @SerializedName("message")
    val message: String? = null,

    @SerializedName("recent_order")
    val recentOrder: RecentOrder? = null,

    @SerializedName("status")
    val status: Boolean = false
) : Parcelable {
    /**
     * Reads the message, then a presence flag, then the recent order only when that flag is
     * nonzero, then the status as an int, mirroring writeToParcel step by step.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        if (parcel.readInt() != 0) RecentOrder.CREATOR.createFromParcel(parcel) else null,
        parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(message)
        if (recentOrder != null) {
            parcel.writeInt(1)
            recentOrder.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        // Status is non-null with a false default, so it is written as one int with no presence
        // flag.
        parcel.writeInt(if (status) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OrderSuccess> {
        override fun createFromParcel(parcel: Parcel): OrderSuccess {
            return OrderSuccess(parcel)
        }

        override fun newArray(size: Int): Array<OrderSuccess?> {
            return arrayOfNulls(size)
        }
    }
}
