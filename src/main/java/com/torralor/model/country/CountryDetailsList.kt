/*
 * Holds one country's dialing details, mapped by Gson from JSON keys that contain spaces and
 * parentheses, and makes them Parcelable. writeToParcel writes the strings and ints in declaration
 * order. The Creator reads them back positionally into the constructor, so the two methods must
 * stay in step. CountryDetails parcels a list of these by calling writeToParcel on each entry and
 * reading them back through CREATOR.
 */
package com.torralor.model.country

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class CountryDetailsList(@field:SerializedName("Country Code") val countryCode : String? = null,
                              @field:SerializedName("Country Name") val countryName : String? = null,
                              @field:SerializedName("International Prefix") val internationalPrefix : String? = null,
                              @field:SerializedName("Maximum Numbers") val maximumNumbers : Int = 0,
                              @field:SerializedName("Minimum Numbers") val minimumNumbers : Int = 0,
                              @field:SerializedName("National Prefix") val nationalPrefix : String? = null,
                              @field:SerializedName("National (Significant) Number") val nationalSignificantNumber : String? = null,
                              @field:SerializedName("CountryId") val countryId : String? = null) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(countryCode)
        parcel.writeString(countryName)
        parcel.writeString(internationalPrefix)
        // The two counts are ints placed between the prefix strings; reading either one with the
        // wrong type would shift every later field.
        parcel.writeInt(maximumNumbers)
        parcel.writeInt(minimumNumbers)
        parcel.writeString(nationalPrefix)
        parcel.writeString(nationalSignificantNumber)
        parcel.writeString(countryId)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<CountryDetailsList> {
        override fun createFromParcel(parcel: Parcel): CountryDetailsList {
            // Arguments are evaluated left to right, so each read lands on the constructor
            // parameter with the same position in the write order.
            return CountryDetailsList(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

      override fun newArray(size: Int): Array<CountryDetailsList?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CountryDetailsList> = Creator()
    }
}
