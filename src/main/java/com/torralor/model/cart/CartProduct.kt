/*
 * Holds a cart response that Gson fills from the keys cart_list, message and status, and copies it
 * through an Android Parcel. The Parcel constructor must read values in the same order
 * writeToParcel writes them: list flag, size and items, then message, then status flag and value.
 */
package com.torralor.model.cart

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class CartProduct (
  @SerializedName("cart_list")
  val cartProductDataList: ArrayList<CartProductData>? = null,

  @SerializedName("message")
  val message: String? = null,

  @SerializedName("status")
  val status: Boolean? = null
) : Parcelable {
  // Nullable values are preceded by a presence flag (1 = present, 0 = null)
  constructor(parcel: Parcel) : this(
      if (parcel.readInt() != 0) {
        // The count comes before the items, so it sizes the list and sets how many CartProductData
        // records to read.
        val size = parcel.readInt()
        ArrayList<CartProductData>(size).apply {
          repeat(size) { add(CartProductData.CREATOR.createFromParcel(parcel)) }
        }
      } else null,
      parcel.readString(),
      if (parcel.readInt() != 0) parcel.readInt() != 0 else null) {
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    val list = cartProductDataList
    if (list != null) {
      parcel.writeInt(1)
      parcel.writeInt(list.size)
      for (data in list) {
        data.writeToParcel(parcel, 0)
      }
    } else {
      parcel.writeInt(0)
    }
    parcel.writeString(message)
    // A status of false is written as the ints 1, 0, while null is a single 0, so the reader takes
    // one or two ints.
    if (status != null) {
      parcel.writeInt(1)
      parcel.writeInt(if (status) 1 else 0)
    } else {
      parcel.writeInt(0)
    }
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<CartProduct> {
    override fun createFromParcel(parcel: Parcel): CartProduct {
      return CartProduct(parcel)
    }

    override fun newArray(size: Int): Array<CartProduct?> {
      return arrayOfNulls(size)
    }
  }
}
