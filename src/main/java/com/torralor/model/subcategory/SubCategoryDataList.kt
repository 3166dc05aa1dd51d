/*
 * Holds one sub-category record as Gson maps it from JSON and flattens it to an Android Parcel as
 * seven strings. No field has a presence flag, because Parcel's writeString and readString carry
 * null themselves. The read order in createFromParcel must mirror the write order exactly, since
 * SubCategory embeds these records in its own parcel and any mismatch shifts every later value.
 */
package com.torralor.model.subcategory

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

@SuppressLint("ParcelCreator")
data class SubCategoryDataList(

        @field:SerializedName("created_on")
        val createdOn: String? = null,

        @field:SerializedName("full_image")
        val fullImage: String? = null,

        @field:SerializedName("main_cat_id")
        val mainCatId: String? = null,

        @field:SerializedName("status")
        val status: String? = null,

        @field:SerializedName("sub_cat_id")
        val subCatId: String? = null,

        @field:SerializedName("sub_cat_image")
        val subCatImage: String? = null,

        @field:SerializedName("sub_cat_name")
        val subCatName: String? = null
) : Parcelable {
    /**
     * The field order here is the wire format, so a new field must be added at the same position
     * in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(createdOn)
        parcel.writeString(fullImage)
        parcel.writeString(mainCatId)
        parcel.writeString(status)
        parcel.writeString(subCatId)
        parcel.writeString(subCatImage)
        parcel.writeString(subCatName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SubCategoryDataList> {
        override fun createFromParcel(parcel: Parcel): SubCategoryDataList {
            return SubCategoryDataList(
                    createdOn = parcel.readString(),
                    fullImage = parcel.readString(),
                    mainCatId = parcel.readString(),
                    status = parcel.readString(),
                    subCatId = parcel.readString(),
                    subCatImage = parcel.readString(),
                    subCatName = parcel.readString()
            )
        }

        /**
         * The framework calls this when it needs a typed array; every slot starts as null.
         */
        override fun newArray(size: Int): Array<SubCategoryDataList?> {
            return arrayOfNulls(size)
        }
    }


}
