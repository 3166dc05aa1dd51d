/*
 * Holds a user's profile as parsed by Gson and moves it between screens as a Parcelable.
 * writeToParcel and CREATOR.createFromParcel share one hand-written format: seven strings, the
 * cart list, the address list, two ints and a final string. Each list is written in its items' own
 * parcel format. Reading must take the fields in exactly the writing order, because a parcel
 * carries no field names.
 */
package com.torralor.model.user

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.torralor.model.cart.CartProductData

@SuppressLint("ParcelCreator")
data class UserData(

	@field:SerializedName("id")
	val id: String? = null,

	@field:SerializedName("country_code")
	val countryCode: String? = null,

	@field:SerializedName("mobile_no")
	val mobileNo: String? = null,

	@field:SerializedName("auth_id")
	val authId: String? = null,

	@field:SerializedName("name")
	val name: String? = null,

	@field:SerializedName("email")
	val email: String? = null,

	@field:SerializedName("default_picture_url")
	val defaultPictureUrl: String? = null,

	@field:SerializedName("cart_list")
	val cartList: ArrayList<CartProductData>? = null,

	@field:SerializedName("address_list")
	val addressList: ArrayList<UserAddress>? = null,

	@field:SerializedName("pending_balance")
	val pendingBalance: Int = 0,

	@field:SerializedName("delivery_status")
	val deliveryStatus: Int = 0,

	@field:SerializedName("delivery_reason")
	val deliveryReason: String? = null
):Parcelable {
    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(countryCode)
        parcel.writeString(mobileNo)
        parcel.writeString(authId)
        parcel.writeString(name)
        parcel.writeString(email)
        parcel.writeString(defaultPictureUrl)
        // Lists are preceded by a presence flag (1 = present, 0 = null), then their size
        if (cartList != null) {
            parcel.writeInt(1)
            parcel.writeInt(cartList.size)
            for (item in cartList) {
                // Each item uses its own writer, which must match the CREATOR that reads it back
                // below; flags is passed as 0 in both lists.
                item.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        if (addressList != null) {
            parcel.writeInt(1)
            parcel.writeInt(addressList.size)
            for (item in addressList) {
                item.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        // pendingBalance and deliveryStatus are non-null ints, so they need no presence flag.
        parcel.writeInt(pendingBalance)
        parcel.writeInt(deliveryStatus)
        parcel.writeString(deliveryReason)
    }

    /**
     * A companion named CREATOR is stored as a static field of that name, which is where Android
     * looks for a Parcelable's creator.
     */
    companion object CREATOR : Parcelable.Creator<UserData> {
        override fun createFromParcel(parcel: Parcel): UserData {
            return UserData(
                    id = parcel.readString(),
                    countryCode = parcel.readString(),
                    mobileNo = parcel.readString(),
                    authId = parcel.readString(),
                    name = parcel.readString(),
                    email = parcel.readString(),
                    defaultPictureUrl = parcel.readString(),
                    cartList = if (parcel.readInt() != 0) {
                        // The size read here is also the list's initial capacity. Exactly that
                        // many items are read, so the next read lands on the address list's flag.
                        val size = parcel.readInt()
                        ArrayList<CartProductData>(size).apply {
                            repeat(size) { add(CartProductData.CREATOR.createFromParcel(parcel)) }
                        }
                    } else null,
                    addressList = if (parcel.readInt() != 0) {
                        val size = parcel.readInt()
                        ArrayList<UserAddress>(size).apply {
                            repeat(size) { add(UserAddress.CREATOR.createFromParcel(parcel)) }
                        }
                    } else null,
                    pendingBalance = parcel.readInt(),
                    deliveryStatus = parcel.readInt(),
                    deliveryReason = parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<UserData?> {
            return arrayOfNulls(size)
        }
    }
}
