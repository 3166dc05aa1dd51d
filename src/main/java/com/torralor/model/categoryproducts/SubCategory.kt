/*
 * Holds one page of a paginated category-product response, with Gson mapping the JSON keys onto
 * the fields and Parcelable support so the page can be passed between Android components.
 * writeToParcel writes every field in a fixed order, and Creator.createFromParcel reads them back
 * in that same order. The product list is encoded as a presence flag, then a count, then each
 * CategoryProductsData written by its own writeToParcel and read back through its CREATOR. The
 * companion CREATOR is the entry point Android uses to rebuild the object.
 */
package com.torralor.model.categoryproducts

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class SubCategory(
        @SerializedName("current_page")
        val currentPage: Int = 0,
        @SerializedName("data")
        val categoryProductsData: ArrayList<CategoryProductsData>? = null,
        @SerializedName("first_page_url")
        val firstPageUrl: String? = null,
        @SerializedName("from")
        val from: Int = 0,
        @SerializedName("last_page")
        val lastPage: Int = 0,
        @SerializedName("last_page_url")
        val lastPageUrl: String? = null,
        @SerializedName("next_page_url")
        val nextPageUrl: String? = null,
        @SerializedName("path")
        val path: String? = null,
        @SerializedName("per_page")
        val perPage: String? = null,
        @SerializedName("prev_page_url")
        val prevPageUrl: String? = null,
        @SerializedName("to")
        val to: Int = 0,
        @SerializedName("total")
        val total: Int = 0
) : Parcelable {

    /**
     * This field order is the wire format: createFromParcel must read the same types in the same
     * sequence, so adding, removing or reordering a field means changing both methods together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(currentPage)
        // The null check on this local lets the loop below use the list as non-null.
        val categoryProductsData = this.categoryProductsData
        // 1 marks a present list, followed by its size and items; 0 marks null
        if (categoryProductsData != null) {
            parcel.writeInt(1)
            parcel.writeInt(categoryProductsData.size)
            for (data in categoryProductsData) {
                // Items are written inline with no per-item marker, so the reader must call
                // CategoryProductsData.CREATOR exactly size times to stay aligned.
                data.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        // Parcel.writeString accepts null, and readString returns it as null, so absent URLs
        // round-trip unchanged.
        parcel.writeString(firstPageUrl)
        parcel.writeInt(from)
        parcel.writeInt(lastPage)
        parcel.writeString(lastPageUrl)
        parcel.writeString(nextPageUrl)
        parcel.writeString(path)
        parcel.writeString(perPage)
        parcel.writeString(prevPageUrl)
        parcel.writeInt(to)
        parcel.writeInt(total)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<SubCategory> {
        override fun createFromParcel(parcel: Parcel): SubCategory {
            val currentPage = parcel.readInt()
            val categoryProductsData: ArrayList<CategoryProductsData>?
            if (parcel.readInt() != 0) {
                var size = parcel.readInt()
                categoryProductsData = ArrayList(size)
                // A size of 0 skips the loop and yields an empty list rather than null, keeping an
                // empty list distinct from a missing one.
                while (size != 0) {
                    categoryProductsData.add(CategoryProductsData.CREATOR.createFromParcel(parcel))
                    size--
                }
            } else {
                categoryProductsData = null
            }
            // Kotlin evaluates arguments left to right, so these reads follow the parameter order
            // firstPageUrl, from, lastPage and onward, matching the write order.
            return SubCategory(
                    currentPage,
                    categoryProductsData,
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readInt())
        }

        override fun newArray(size: Int): Array<SubCategory?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SubCategory> = Creator()
    }
}
