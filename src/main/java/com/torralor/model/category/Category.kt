/*
 * Holds a category list response and lets it travel through an Android Parcel. Gson fills the
 * fields from the keys category, message and status. The Parcel constructor must read in the same
 * order writeToParcel writes: list flag, list size and items, then message, then status flag and
 * value.
 */
package com.torralor.model.category

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Category(
    @SerializedName("category")
    val categoryDataList: ArrayList<CategoryDataList>? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("status")
    val status: Boolean? = null
) : Parcelable {
    // Nullable values are written as a presence flag followed by the value itself.
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() != 0) {
            // The size was written just before the items, so exactly that many CategoryDataList
            // entries are rebuilt. An empty list comes back as an empty list, not null.
            val size = parcel.readInt()
            ArrayList<CategoryDataList>(size).apply {
                repeat(size) { add(CategoryDataList.CREATOR.createFromParcel(parcel)) }
            }
        } else null,
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readInt() != 0 else null
    )

    /**
     * A non-null status is written as flag 1 and then 1 or 0, so false comes back as false. A
     * missing status is only flag 0 and comes back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val list = categoryDataList
        if (list != null) {
            parcel.writeInt(1)
            parcel.writeInt(list.size)
            for (item in list) {
                item.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(message)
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

    companion object CREATOR : Parcelable.Creator<Category> {
        override fun createFromParcel(parcel: Parcel): Category {
            return Category(parcel)
        }

        override fun newArray(size: Int): Array<Category?> {
            return arrayOfNulls(size)
        }
    }
}
