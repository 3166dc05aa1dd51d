/*
 * Holds one page of a paginated product listing decoded by Gson: page numbers, page URLs, the item
 * range, the total and the items themselves. It also writes that page to a Parcel and reads it
 * back. Parcel values are read by position, so writeToParcel and CREATOR.createFromParcel must
 * keep the same field order.
 */
package com.torralor.model.products

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ProductData(

	@SerializedName("current_page")
	val currentPage: Int = 0,

	@SerializedName("data")
	val productDataList: ArrayList<ProductDataList>? = null,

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
):Parcelable{
	override fun describeContents() = 0

	override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
		writeInt(currentPage)
		// The list is written as a presence flag, then its size, then each item; two items give
		// 1,2,item,item, a null list gives just 0, and an empty list gives 1,0, which reads back
		// as empty rather than null.
		if (productDataList != null) {
			writeInt(1)
			writeInt(productDataList.size)
			productDataList.forEach {
				it.writeToParcel(this, 0)
			}
		} else writeInt(0)
		writeString(firstPageUrl)
		writeInt(from)
		writeInt(lastPage)
		writeString(lastPageUrl)
		writeString(nextPageUrl)
		writeString(path)
		// perPage is a String, unlike the other count fields, so it goes through writeString.
		writeString(perPage)
		writeString(prevPageUrl)
		writeInt(to)
		writeInt(total)
	}

	companion object {
		@JvmField
		val CREATOR = object : Parcelable.Creator<ProductData> {
			// Arguments are evaluated in declaration order, mirroring the writes from currentPage
			// through total.
			override fun createFromParcel(parcel: Parcel) = ProductData(
					parcel.readInt(),
					if (parcel.readInt() != 0) arrayListOf<ProductDataList>().apply {
							// Reads the size written after the flag and parses that many items,
							// which relies on ProductDataList reading exactly what its own
							// writeToParcel wrote.
							repeat(parcel.readInt()){
								add(ProductDataList.CREATOR.createFromParcel(parcel))
							}
					} else null,
					parcel.readString(),
					parcel.readInt(),
					parcel.readInt(),
					parcel.readString(),
					parcel.readString(),
					parcel.readString(),
					parcel.readString(),
					parcel.readString(),
					parcel.readInt(),
					parcel.readInt()
			)


			override fun newArray(size: Int): Array<ProductData?> = arrayOfNulls(size)
		}
	}
}
