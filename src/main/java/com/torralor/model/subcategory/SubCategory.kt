/*
 * Carries a Gson-mapped sub-category response (message, status, list of SubCategoryDataList)
 * across an Android Parcel. createFromParcel must read exactly what writeToParcel wrote, in the
 * same order. List entries are nested using SubCategoryDataList's own layout.
 */
package com.torralor.model.subcategory

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

@SuppressLint("ParcelCreator")
data class SubCategory(

	@field:SerializedName("message")
	val message: String? = null,

	@field:SerializedName("status")
	val status: Boolean? = null,

	@field:SerializedName("Sub Category")
	val subCategoryDataList: ArrayList<SubCategoryDataList>? = null
): Parcelable {

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(message)
		// Nullable values are preceded by a presence flag (1 = present, 0 = null)
		if (status != null) {
			parcel.writeInt(1)
			parcel.writeInt(if (status) 1 else 0)
		} else {
			parcel.writeInt(0)
		}
		if (subCategoryDataList != null) {
			parcel.writeInt(1)
			// The size comes before the items so the reader knows how many to read. An empty list
			// writes 1 then 0 and comes back as an empty list, not null.
			parcel.writeInt(subCategoryDataList.size)
			for (item in subCategoryDataList) {
				item.writeToParcel(parcel, 0)
			}
		} else {
			parcel.writeInt(0)
		}
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<SubCategory> {
		override fun createFromParcel(parcel: Parcel): SubCategory {
			val message = parcel.readString()
			// Reads the flag, then reads the value only if the flag was set: a written 1,0 comes
			// back as false, and a lone 0 comes back as null.
			val status = if (parcel.readInt() != 0) parcel.readInt() != 0 else null
			var list: ArrayList<SubCategoryDataList>? = null
			if (parcel.readInt() != 0) {
				var size = parcel.readInt()
				list = ArrayList(size)
				while (size != 0) {
					list.add(SubCategoryDataList.CREATOR.createFromParcel(parcel))
					size--
				}
			}
			return SubCategory(
					message = message,
					status = status,
					subCategoryDataList = list
			)
		}

		override fun newArray(size: Int): Array<SubCategory?> {
			return arrayOfNulls(size)
		}
	}
}
