package com.torralor.model.orderdetails

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Product details model, parcelable for passing between Android components.
 *
 * @property cartQuantity The quantity of this product in cart
 * @property description Product description text
 * @property fullImage List of full product images
 * @property id Identifier of this entry
 * @property maxPurchase Maximum purchase quantity
 * @property orderId Order identifier this product belongs to
 * @property proComp Product company value
 * @property proDisc Product discount
 * @property proDiscVal Product discount value
 * @property proId Product identifier
 * @property proImage Product image
 * @property proMrp Product maximum retail price
 * @property proPrice Product selling price
 * @property proSize Product size
 * @property proStatus Product status
 * @property purchasedPrice Price at which the product was purchased
 * @property quantity Product quantity ordered
 * @property title Product title
 */
data class ProductDetails(
    @SerializedName("cart_quantity")
    val cartQuantity: Int = 0,

    @SerializedName("description")
    val description: String? = null,

    @SerializedName("full_image")
    val fullImage: ArrayList<String>? = null,

    @SerializedName("id")
    val id: String? = null,

    @SerializedName("max_purchase")
    val maxPurchase: String? = null,

    @SerializedName("order_id")
    val orderId: String? = null,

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

    @SerializedName("purchased_price")
    val purchasedPrice: String? = null,

    @SerializedName("quantity")
    val quantity: String? = null,

    @SerializedName("title")
    val title: String? = null
) : Parcelable {

    /**
     * Parcelable constructor for deserializing from Parcel
     */
    @Suppress("UNCHECKED_CAST")
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        if (parcel.readInt() != 0) {
            // Element count is written once, followed by the elements
            val count = parcel.readInt()
            // The count is used as the initial capacity. The cast lets the nullable result of
            // readString be added without a check, so the elements come back exactly as they were
            // read.
            ArrayList<String>(count).apply {
                repeat(count) { (this as MutableList<String?>).add(parcel.readString()) }
            }
        } else {
            // A flag of 0 restores null, not an empty list, so callers see the same nullness the
            // writer had.
            null
        },
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * Write this object to a Parcel
     * @param parcel The Parcel to write to
     * @param flags Optional flags for parceling (see Parcelable constants)
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Fields are read back by position, so this write order must match the Parcel
        // constructor's read order exactly. Adding, removing or reordering a field on one side
        // only shifts every later value.
        parcel.writeInt(cartQuantity)
        parcel.writeString(description)
        // A presence flag keeps a null list apart from an empty one. A list of two images writes
        // 1, 2, then both strings, while an empty list writes 1, 0 and a null list writes only 0.
        if (fullImage != null) {
            parcel.writeInt(1)
            parcel.writeInt(fullImage.size)
            fullImage.forEach { parcel.writeString(it) }
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(id)
        parcel.writeString(maxPurchase)
        parcel.writeString(orderId)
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
        parcel.writeString(quantity)
        parcel.writeString(title)
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable
     * @return 0, no special objects
     */
    override fun describeContents(): Int = 0

    companion object {
        /**
         * CREATOR field required for Parcelable implementation,
         * used to create instances of this class from a Parcel
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<ProductDetails> {
            // Reading is left to the secondary constructor, which keeps the read order in one
            // place.
            override fun createFromParcel(parcel: Parcel): ProductDetails = ProductDetails(parcel)
            // The returned slots are all null until the caller fills them.
            override fun newArray(size: Int): Array<ProductDetails?> = arrayOfNulls(size)
        }
    }
}
