/*
 * Holds an order-list response (orders, message, status) that Gson fills by the JSON keys in the
 * annotations, and lets it be passed between Android components as a Parcel. The Parcel
 * constructor must read the fields in exactly the order writeToParcel writes them: list, then
 * message, then status.
 */
package com.torralor.model.orders

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Orders(
    @SerializedName("all_orders")
    val ordersData: ArrayList<AllOrder>? = null,

    @SerializedName("message")
    val message: String? = null,

    @SerializedName("status")
    val status: Boolean? = null
) : Parcelable {
    // Nullable values are prefixed with a presence flag (0 = null)
    constructor(parcel: Parcel) : this(
        parcel.readInt().run {
            // A flag of 0 means the list is null. Otherwise a count follows, then that many
            // orders, so an empty list is written as 1, 0 and reads back as empty rather than
            // null.
            if (equals(0)) null else {
                val size = parcel.readInt()
                ArrayList<AllOrder>(size).apply {
                    repeat(size) { add(kotlinx.parcelize.parcelableCreator<AllOrder>().createFromParcel(parcel)) }
                }
            }
        },
        parcel.readString(),
        parcel.readInt().run { if (equals(0)) null else  parcel.readInt() != 0 }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (ordersData != null) {
            parcel.writeInt(1)
            parcel.writeInt(ordersData.size)
            for (order in ordersData) {
                order.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(message)
        // A present status takes two ints: flag 1, then 1 for true or 0 for false. A null status
        // writes only the flag 0, which the constructor checks before reading a second int.
        if (status != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (status) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Orders> {
        override fun createFromParcel(parcel: Parcel): Orders {
            return Orders(parcel)
        }

        override fun newArray(size: Int): Array<Orders?> {
            return arrayOfNulls(size)
        }
    }
}
