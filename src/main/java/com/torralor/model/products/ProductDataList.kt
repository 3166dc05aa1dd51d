/*
 * Holds one product record that Gson fills from the JSON keys named in each @SerializedName and
 * that Android can pass between components as a Parcelable. writeToParcel writes every field in
 * one fixed order, and Creator.createFromParcel reads them back in exactly that order, so any
 * field added, removed or reordered must change in both places together. cartQuantity is the only
 * mutable field, and it carries no key annotation.
 */
package com.torralor.model.products

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so an instance can be built with no arguments; absent strings and
 * the list stay null, while maxPurchase, quantity and cartQuantity read 0.
 */
data class ProductDataList(
    @SerializedName("cat_id")
    val catId: String? = null,
    @SerializedName("cat_image_url")
    val catImageUrl: String? = null,
    @SerializedName("cat_name")
    val catName: String? = null,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("full_image")
    val fullImage: ArrayList<String>? = null,
    @SerializedName("max_purchase")
    val maxPurchase: Int = 0,
    @SerializedName("pro_comp")
    val proComp: String? = null,
    @SerializedName("pro_disc")
    val proDisc: String? = null,
    @SerializedName("pro_disc_val")
    val proDiscVal: String? = null,
    @SerializedName("pro_id")
    val proId: String? = null,
    @SerializedName("pro_image")
    val proImage: String? = null,
    @SerializedName("pro_mrp")
    val proMrp: String? = null,
    @SerializedName("pro_price")
    val proPrice: String? = null,
    @SerializedName("pro_size")
    val proSize: String? = null,
    @SerializedName("pro_status")
    val proStatus: String? = null,
    @SerializedName("quantity")
    val quantity: Int = 0,
    @SerializedName("sub_cat_id")
    val subCatId: String? = null,
    @SerializedName("sub_cat_image")
    val subCatImage: String? = null,
    @SerializedName("sub_cat_name")
    val subCatName: String? = null,
    @SerializedName("title")
    val title: String? = null,
    var cartQuantity: Int = 0
) : Parcelable {

    /**
     * Field order here is the wire format that createFromParcel depends on; writeString accepts
     * null, so nullable strings need no extra flag.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(catId)
        parcel.writeString(catImageUrl)
        parcel.writeString(catName)
        parcel.writeString(description)
        // Presence flag, then size and elements
        val fullImage = this.fullImage
        // For fullImage = ["a", "b"] this writes 1, 2, "a", "b"; for null it writes only 0, so
        // null and an empty list (1, 0) stay distinct after reading.
        if (fullImage != null) {
            parcel.writeInt(1)
            parcel.writeInt(fullImage.size)
            for (image in fullImage) {
                parcel.writeString(image)
            }
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(maxPurchase)
        parcel.writeString(proComp)
        parcel.writeString(proDisc)
        parcel.writeString(proDiscVal)
        parcel.writeString(proId)
        parcel.writeString(proImage)
        parcel.writeString(proMrp)
        parcel.writeString(proPrice)
        parcel.writeString(proSize)
        parcel.writeString(proStatus)
        parcel.writeInt(quantity)
        parcel.writeString(subCatId)
        parcel.writeString(subCatImage)
        parcel.writeString(subCatName)
        parcel.writeString(title)
        parcel.writeInt(cartQuantity)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Reading out of step with writeToParcel would shift every later value onto the wrong field or
     * type.
     */
    class Creator : Parcelable.Creator<ProductDataList> {
        override fun createFromParcel(parcel: Parcel): ProductDataList {
            val catId = parcel.readString()
            val catImageUrl = parcel.readString()
            val catName = parcel.readString()
            val description = parcel.readString()
            val fullImage: ArrayList<String?>?
            if (parcel.readInt() != 0) {
                var size = parcel.readInt()
                fullImage = ArrayList(size)
                // Counts size down to zero, so a size of 2 reads two strings and a size of 0
                // leaves an empty list.
                while (size != 0) {
                    fullImage.add(parcel.readString())
                    size--
                }
            } else {
                fullImage = null
            }
            val maxPurchase = parcel.readInt()
            val proComp = parcel.readString()
            val proDisc = parcel.readString()
            val proDiscVal = parcel.readString()
            val proId = parcel.readString()
            val proImage = parcel.readString()
            val proMrp = parcel.readString()
            val proPrice = parcel.readString()
            val proSize = parcel.readString()
            val proStatus = parcel.readString()
            val quantity = parcel.readInt()
            val subCatId = parcel.readString()
            val subCatImage = parcel.readString()
            val subCatName = parcel.readString()
            val title = parcel.readString()
            val cartQuantity = parcel.readInt()
            // readString returns String?, so the list is built as ArrayList<String?> and cast to
            // the declared element type.
            @Suppress("UNCHECKED_CAST")
            return ProductDataList(
                catId, catImageUrl, catName, description, fullImage as ArrayList<String>?, maxPurchase,
                proComp, proDisc, proDiscVal, proId, proImage, proMrp, proPrice, proSize, proStatus,
                quantity, subCatId, subCatImage, subCatName, title, cartQuantity
            )
        }

        /**
         * Supplies a typed array of nulls when Android unpacks arrays of this class.
         */
        override fun newArray(size: Int): Array<ProductDataList?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProductDataList> = Creator()
    }
}
