/*
 * Holds one product record read from JSON through Gson field names and carries it between Android
 * components as a Parcelable. writeToParcel and createFromParcel must write and read the fields in
 * exactly the same order, since a Parcel has no field names. The image list gets a presence flag
 * so that null and empty lists survive the round trip. cartQuantity has no serialized name and is
 * the only mutable field.
 */
package com.torralor.model.categoryproducts

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Prices, discounts and limits stay strings as received; every string defaults to null, while
 * quantity and cartQuantity default to 0.
 */
data class CategoryProductsData(

	@field:SerializedName("cat_id")
	val catId: String? = null,

	@field:SerializedName("description")
	val description: String? = null,

	@field:SerializedName("full_image")
	val fullImage: ArrayList<String>? = null,

	@field:SerializedName("max_purchase")
	val maxPurchase: String? = null,

	@field:SerializedName("pro_comp")
	val proComp: String? = null,

	@field:SerializedName("pro_disc")
	val proDisc: String? = null,

	@field:SerializedName("pro_disc_val")
	val proDiscVal: String? = null,

	@field:SerializedName("pro_id")
	val proId: String? = null,

	@field:SerializedName("pro_image")
	val proImage: String? = null,

	@field:SerializedName("pro_mrp")
	val proMrp: String? = null,

	@field:SerializedName("pro_price")
	val proPrice: String? = null,

	@field:SerializedName("pro_size")
	val proSize: String? = null,

	@field:SerializedName("pro_status")
	val proStatus: String? = null,

	@field:SerializedName("purchased_price")
	val purchasedPrice: String? = null,

	@field:SerializedName("quantity")
	val quantity: Int = 0,

	@field:SerializedName("sub_cat_id")
	val subCatId: String? = null,

	@field:SerializedName("title")
	val title: String? = null,

    var cartQuantity: Int=0

):Parcelable {

	/**
	 * Any field added here must be added at the same position in createFromParcel, or every later
	 * read gets shifted data.
	 */
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(catId)
		parcel.writeString(description)
		// presence flag, then size and items
		if (fullImage != null) {
			// For ["a","b"] this writes 1, 2, "a", "b"; an empty list writes 1, 0, and null writes
			// only 0.
			parcel.writeInt(1)
			parcel.writeInt(fullImage.size)
			fullImage.forEach {
				parcel.writeString(it)
			}
		} else {
			parcel.writeInt(0)
		}
		parcel.writeString(maxPurchase)
		parcel.writeString(proComp)
		parcel.writeString(proDisc)
		parcel.writeString(proDiscVal)
		parcel.writeString(proId)
		parcel.writeString(proImage)
		parcel.writeString(proMrp)
		parcel.writeString(proPrice)
		parcel.writeString(proSize)
		parcel.writeString(proStatus)
		parcel.writeString(purchasedPrice)
		parcel.writeInt(quantity)
		parcel.writeString(subCatId)
		parcel.writeString(title)
		parcel.writeInt(cartQuantity)
	}

	override fun describeContents(): Int {
		return 0
	}

	/**
	 * Android finds the creator through a static field called CREATOR, which naming the companion
	 * object provides.
	 */
	companion object CREATOR : Parcelable.Creator<CategoryProductsData> {
		@Suppress("UNCHECKED_CAST")
		override fun createFromParcel(parcel: Parcel): CategoryProductsData {
			val catId = parcel.readString()
			val description = parcel.readString()
			val fullImage: ArrayList<String>?
			if (parcel.readInt() != 0) {
				var size = parcel.readInt()
				val list = ArrayList<String?>(size)
				// Counts down from the stored size, so a size of 0 yields an empty list, not null.
				while (size != 0) {
					list.add(parcel.readString())
					size--
				}
				// The cast is unchecked at runtime because of generic erasure, hence the
				// suppression on this method.
				fullImage = list as ArrayList<String>
			} else {
				fullImage = null
			}
			val maxPurchase = parcel.readString()
			val proComp = parcel.readString()
			val proDisc = parcel.readString()
			val proDiscVal = parcel.readString()
			val proId = parcel.readString()
			val proImage = parcel.readString()
			val proMrp = parcel.readString()
			val proPrice = parcel.readString()
			val proSize = parcel.readString()
			val proStatus = parcel.readString()
			val purchasedPrice = parcel.readString()
			val quantity = parcel.readInt()
			val subCatId = parcel.readString()
			val title = parcel.readString()
			val cartQuantity = parcel.readInt()
			return CategoryProductsData(
				catId,
				description,
				fullImage,
				maxPurchase,
				proComp,
				proDisc,
				proDiscVal,
				proId,
				proImage,
				proMrp,
				proPrice,
				proSize,
				proStatus,
				purchasedPrice,
				quantity,
				subCatId,
				title,
				cartQuantity
			)
		}

		/**
		 * Lets Parcel build typed arrays of this class, with slots filled in later.
		 */
		override fun newArray(size: Int): Array<CategoryProductsData?> {
			return arrayOfNulls(size)
		}
	}
}
