/*
 * Holds a products response that Gson decodes from JSON keys containing spaces: three optional
 * paged ProductData sections plus a message and a status flag. It also flattens that response into
 * an Android Parcel and rebuilds it from one. Each nullable nested field is written as a 1 or 0
 * presence int, followed by its content only when present. CREATOR must read the fields in exactly
 * the order writeToParcel writes them.
 */
package com.torralor.model.products

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Product(

	@SerializedName("Category Based")
	var categoryBased: ProductData? = null,

	@SerializedName("Sub Category Based")
	var subCategoryBased: ProductData? = null,

	@SerializedName("All Products")
	var productData: ProductData? = null,

	@SerializedName("message")
	val message: String? = null,

	@SerializedName("status")
	val status: Boolean? = null
):Parcelable{
	override fun describeContents() = 0

	override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
		if (categoryBased != null) {
			writeInt(1)
			categoryBased!!.writeToParcel(this, 0)
		} else writeInt(0)

		if (subCategoryBased != null) {
			writeInt(1)
			subCategoryBased!!.writeToParcel(this, 0)
		} else writeInt(0)

		if (productData != null) {
			writeInt(1)
			productData!!.writeToParcel(this, 0)
		} else writeInt(0)

		writeString(message)

		// The nullable Boolean takes a flag int and then a value int, so null, false and true all
		// survive; for example true writes 1,1, false writes 1,0 and null writes only 0.
		if (status != null) {
			writeInt(1)
			writeInt(if (status) 1 else 0)
		} else writeInt(0)
	}

	companion object {
		@JvmField
		val CREATOR = object : Parcelable.Creator<Product> {
			// Kotlin evaluates constructor arguments left to right, so each readInt consumes a
			// presence flag before its nested read; reordering these would misalign every later
			// value.
			override fun createFromParcel(parcel: Parcel) = Product(
					if (parcel.readInt() != 0) ProductData.CREATOR.createFromParcel(parcel) else null,
					if (parcel.readInt() != 0) ProductData.CREATOR.createFromParcel(parcel) else null,
					if (parcel.readInt() != 0) ProductData.CREATOR.createFromParcel(parcel) else null,
					parcel.readString(),
					if (parcel.readInt() != 0) parcel.readInt() != 0 else null
			)


			override fun newArray(size: Int): Array<Product?> = arrayOfNulls(size)
		}
	}
}
