/*
 * Maps a Gson user response (two Boolean flags and a nested UserData) and moves it through an
 * Android Parcel. Each nullable value is written as a presence flag followed by its data, and
 * createFromParcel reads the three values in the same order. The nested UserData is written and
 * read by UserData's own methods, so its layout sits inside this one.
 */
package com.torralor.model.user

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

@SuppressLint("ParcelCreator")
data class User(

	@field:SerializedName("message")
	val message: Boolean? = null,

	@field:SerializedName("status")
	val status: Boolean? = null,

	@field:SerializedName("user")
	val userData: UserData? = null
):Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Nullable values are preceded by a presence flag (1 = present, 0 = null)
        if (message != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (message) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        if (status != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (status) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        // After a 1 flag, UserData's own fields follow directly with no length prefix, so its
        // reader must consume exactly what its writer produced.
        if (userData != null) {
            parcel.writeInt(1)
            userData.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User {
            return User(
                    message = if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                    status = if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                    userData = if (parcel.readInt() != 0) UserData.CREATOR.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }
}
