/*
 * Holds one category entry from a Gson-parsed response and makes it Parcelable so Category can
 * carry it inside its list. All seven fields are nullable strings. Parcel.writeString handles null
 * itself, so no presence flags are needed. The Parcel constructor reads the strings back in
 * exactly the order writeToParcel writes them.
 */
package com.torralor.model.category

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class CategoryDataList(
    @SerializedName("available")
    val available: String? = null,
    @SerializedName("cat_id")
    val catId: String? = null,
    @SerializedName("cat_image_url")
    val catImageUrl: String? = null,
    @SerializedName("cat_name")
    val catName: String? = null,
    @SerializedName("create_on")
    val createOn: String? = null,
    @SerializedName("image")
    val image: String? = null,
    @SerializedName("updated_on")
    val updatedOn: String? = null
) : Parcelable {
    /**
     * The read order must match writeToParcel field for field. Swapping any two reads would put
     * strings into the wrong fields without any error.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(available)
        parcel.writeString(catId)
        parcel.writeString(catImageUrl)
        parcel.writeString(catName)
        parcel.writeString(createOn)
        parcel.writeString(image)
        parcel.writeString(updatedOn)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Category's Parcel constructor uses this creator to rebuild each list item in sequence from
     * the shared parcel.
     */
    companion object CREATOR : Parcelable.Creator<CategoryDataList> {
        override fun createFromParcel(parcel: Parcel): CategoryDataList {
            return CategoryDataList(parcel)
        }

        override fun newArray(size: Int): Array<CategoryDataList?> {
            return arrayOfNulls(size)
        }
    }
}
