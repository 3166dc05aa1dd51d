/*
 * Holds one user address as Gson maps it from JSON and writes it to an Android Parcel as twelve
 * strings; its mutable fields let callers change it after creation. Null values need no flag,
 * since Parcel's string calls carry null. createFromParcel passes its reads positionally, so the
 * constructor's parameter order, the write order and the read order must all stay aligned.
 */
package com.torralor.model.user

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

@SuppressLint("ParcelCreator")
data class UserAddress(

	@field:SerializedName("address")
	var address: String? = null,

	@field:SerializedName("address_id")
	var addressId: String? = null,

	@field:SerializedName("flat")
	var flat: String? = null,

	@field:SerializedName("known_name")
	var knownName: String? = null,

	@field:SerializedName("city")
	var city: String? = null,

	@field:SerializedName("country")
	var country: String? = null,

	@field:SerializedName("landmark")
	var landmark: String? = null,

	@field:SerializedName("lattitude")
	var lattitude: String? = null,

	@field:SerializedName("longitude")
	var longitude: String? = null,

	@field:SerializedName("pincode")
	var pincode: String? = null,

	@field:SerializedName("state")
	var state: String? = null,

	@field:SerializedName("user_id")
	var userId: String? = null
):Parcelable {
    /**
     * The write order is the wire format, running from address first to userId last and matching
     * the constructor's parameter order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(address)
        parcel.writeString(addressId)
        parcel.writeString(flat)
        parcel.writeString(knownName)
        parcel.writeString(city)
        parcel.writeString(country)
        parcel.writeString(landmark)
        parcel.writeString(lattitude)
        parcel.writeString(longitude)
        parcel.writeString(pincode)
        parcel.writeString(state)
        parcel.writeString(userId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserAddress> {
        override fun createFromParcel(parcel: Parcel): UserAddress {
            // The arguments are positional, so moving a property in the constructor (for example
            // swapping city and country) silently swaps those values after unparceling instead of
            // failing.
            return UserAddress(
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
        }

        override fun newArray(size: Int): Array<UserAddress?> {
            return arrayOfNulls(size)
        }
    }
}
