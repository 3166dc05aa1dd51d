/*
 * Holds a Gson-mapped response (message, order detail payload, status) and makes it Parcelable so
 * Android can pass it between components. writeToParcel and the Parcel constructor must handle
 * fields in the same order (message, then the flagged detail, then the flagged status), or reading
 * will misalign.
 */
package com.torralor.model.orderdetails

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class OrderDetails(
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("order_detail")
    val orderDetailsData: OrderDetailsData? = null,
    @SerializedName("status")
    val status: Boolean? = null
) : Parcelable {
    // Nullable fields are preceded by a presence flag (1 = present, 0 = null)
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        if (parcel.readInt() != 0) OrderDetailsData.CREATOR.createFromParcel(parcel) else null,
        if (parcel.readInt() != 0) parcel.readInt() != 0 else null
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(message)
        if (orderDetailsData != null) {
            parcel.writeInt(1)
            // The nested detail is written inline, and OrderDetailsData.CREATOR reads it back from
            // the same position.
            orderDetailsData.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (status != null) {
            parcel.writeInt(1)
            // The Boolean is written as a second int, so true becomes the pair 1,1 and false
            // becomes 1,0.
            parcel.writeInt(if (status) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OrderDetails> {
        override fun createFromParcel(parcel: Parcel): OrderDetails {
            return OrderDetails(parcel)
        }

        override fun newArray(size: Int): Array<OrderDetails?> {
            return arrayOfNulls(size)
        }
    }
}
