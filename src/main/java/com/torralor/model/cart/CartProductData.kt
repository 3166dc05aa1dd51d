/*
 * Describes one cart line item from the server, with ids, prices and sizes kept as strings and
 * quantities as ints, and moves it through an Android Parcel. CartProduct writes these records
 * back to back inside its own parcel, so each record must read exactly the values it wrote, or
 * every later record is misread.
 */
package com.torralor.model.cart

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class CartProductData (
  @SerializedName("cart_id")
  val cartId: String? = null,

  @SerializedName("cart_qty")
  var cartQty: Int = 0,

  @SerializedName("cat_id")
  val catId: String? = null,

  @SerializedName("created_on")
  val createdOn: String? = null,

  @SerializedName("description")
  val description: String? = null,

  @SerializedName("full_image")
  val fullImage: List<String>? = null,

  @SerializedName("max_purchase")
  val maxPurchase: String? = null,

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
  val quantity: Int = 0,

  @SerializedName("sub_cat_id")
  val subCatId: String? = null,

  @SerializedName("title")
  val title: String? = null,

  @SerializedName("user_id")
  val userId: String? = null,

  var cartQuantity: Int = 0
): Parcelable {
  /**
   * Reads the 22 values by position in writeToParcel's order, so adding, removing or reordering a
   * property means changing both methods together.
   */
  constructor(parcel: Parcel) : this(
      parcel.readString(),
      parcel.readInt(),
      parcel.readString(),
      parcel.readString(),
      parcel.readString(),
      parcel.createStringArrayList(),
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
      parcel.readInt(),
      parcel.readString(),
      parcel.readString(),
      parcel.readString(),
      parcel.readInt()) {
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(cartId)
    parcel.writeInt(cartQty)
    parcel.writeString(catId)
    parcel.writeString(createdOn)
    parcel.writeString(description)
    // writeStringList stores a null list as a -1 length, and createStringArrayList turns that back
    // into null, so fullImage needs no separate presence flag.
    parcel.writeStringList(fullImage)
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
    // The ints carry no null state, so a key missing from the JSON reaches the parcel as 0.
    parcel.writeInt(quantity)
    parcel.writeString(subCatId)
    parcel.writeString(title)
    parcel.writeString(userId)
    // cartQuantity has no @SerializedName, so under Gson's default naming it matches a key with
    // its own field name. Like cartQty it is a var, so it can change after parsing, and the
    // current value is what gets parcelled.
    parcel.writeInt(cartQuantity)
  }

  /**
   * 0 means the parcel holds no file descriptors.
   */
  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<CartProductData> {
    override fun createFromParcel(parcel: Parcel): CartProductData {
      return CartProductData(parcel)
    }

    override fun newArray(size: Int): Array<CartProductData?> {
      return arrayOfNulls(size)
    }
  }
}
