/*
 * Holds two optional flags, a nested ResultInfo and a txnToken string, filled by Gson under the
 * SerializedName keys and made Parcelable. writeToParcel and CREATOR.createFromParcel must handle
 * the fields in the same order, because the parcel carries no field names.
 */
package com.torralor.model.paytmrequest

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Body(
    @SerializedName("authenticated")
    val authenticated: Boolean? = null,
    @SerializedName("isPromoCodeValid")
    val isPromoCodeValid: Boolean? = null,
    @SerializedName("resultInfo")
    val resultInfo: ResultInfo? = null,
    @SerializedName("txnToken")
    val txnToken: String? = null
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Nullable non-string values are preceded by a presence flag (1 = present, 0 = null)
        if (authenticated != null) {
            parcel.writeInt(1)
            // The Boolean itself is stored as an int, so authenticated = false writes the pair 1,
            // 0.
            parcel.writeInt(if(authenticated) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        if (isPromoCodeValid != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (isPromoCodeValid) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        if (resultInfo != null) {
            parcel.writeInt(1)
            // ResultInfo writes its strings inline after the flag, so the reader must call
            // ResultInfo.createFromParcel directly rather than a generic parcelable read.
            resultInfo.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        // No flag is needed here because writeString encodes null itself.
        parcel.writeString(txnToken)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Body> {
        override fun createFromParcel(parcel: Parcel): Body {
            // Arguments are evaluated in order, so the parcel is consumed in write order. A flag
            // of 0 gives null without reading further; otherwise the next int is read, and any
            // nonzero value means true.
            return Body(
                parcel.readInt().let { if(it==0) null else parcel.readInt() != 0 },
                parcel.readInt().let { if(it==0) null else parcel.readInt() != 0 },
                parcel.readInt().let { if(it==0) null else ResultInfo.createFromParcel(parcel) },
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Body?> {
            return arrayOfNulls(size)
        }
    }
}
