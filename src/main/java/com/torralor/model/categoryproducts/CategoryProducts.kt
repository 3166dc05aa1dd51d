/*
 * Holds a response made of a message, a status and a nested SubCategory, and makes it Parcelable.
 * Gson reads these from the keys message, status and Sub Category. The Parcel constructor mirrors
 * writeToParcel: the message string, then the status flag and value, then the subCategory flag
 * followed by its own data.
 */
package com.torralor.model.categoryproducts

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class CategoryProducts(
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("status")
    val status: Boolean? = null,
    @SerializedName("Sub Category")
    val subCategory: SubCategory? = null
) : Parcelable {
    // Nullable values are written as a presence flag followed by the value itself.
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
        if (parcel.readInt() != 0) SubCategory.CREATOR.createFromParcel(parcel) else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(message)
        if (status != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (status) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        // The nested object writes its fields inline into the same parcel. SubCategory.CREATOR
        // must read back exactly what its writeToParcel writes, or every later read from this
        // parcel shifts.
        if (subCategory != null) {
            parcel.writeInt(1)
            subCategory.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CategoryProducts> {
        override fun createFromParcel(parcel: Parcel): CategoryProducts {
            return CategoryProducts(parcel)
        }

        override fun newArray(size: Int): Array<CategoryProducts?> {
            return arrayOfNulls(size)
        }
    }
}
