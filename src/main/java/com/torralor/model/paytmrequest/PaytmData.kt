/*
 * Pairs an optional Body with an optional Head, filled by Gson from the body and head keys. Each
 * child is parcelled inline as a presence int followed by the child's own fields. createFromParcel
 * delegates to a child's CREATOR only when its flag is nonzero.
 */
package com.torralor.model.paytmrequest

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class PaytmData(
    @SerializedName("body")
    val body: Body? = null,
    @SerializedName("head")
    val head: Head? = null
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Body is written before head, and createFromParcel reads them in that same order;
        // changing one side alone would misread the other's fields.
        if (body != null) {
            parcel.writeInt(1)
            body.writeToParcel(parcel, 0);
        } else {
            parcel.writeInt(0);
        }
        if (head != null) {
            parcel.writeInt(1);
            head.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0);
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PaytmData> {
        override fun createFromParcel(parcel: Parcel): PaytmData {
            return PaytmData(
                parcel.readInt().let { if (it !=0) Body.createFromParcel(parcel) else null },
                parcel.readInt().let { if (it!=0) Head.createFromParcel(parcel) else null }
            )
        }

        override fun newArray(size: Int): Array<PaytmData?> {
            return arrayOfNulls(size)
        }
    }
}
