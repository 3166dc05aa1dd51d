/*
 * Wraps the country entries found under the "Countries" key and makes the list Parcelable. The
 * list is written as its size followed by each entry, and the Creator reads that count back and
 * rebuilds each entry through CountryDetailsList.CREATOR.
 */
package com.torralor.model.country

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class CountryDetails(
	@SerializedName("Countries")
	var countryDetailsList: ArrayList<CountryDetailsList> = arrayListOf()
) : Parcelable {

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		// No null flag is needed because the list property is non-null; an empty list writes only
		// the size 0.
		parcel.writeInt(countryDetailsList.size)
		for (country in countryDetailsList) {
			country.writeToParcel(parcel, 0)
		}
	}

	override fun describeContents(): Int {
		return 0
	}

	class Creator : Parcelable.Creator<CountryDetails> {
		override fun createFromParcel(parcel: Parcel): CountryDetails {
			var size = parcel.readInt()
			val list = ArrayList<CountryDetailsList>(size)
			while (size != 0) {
				list.add(CountryDetailsList.CREATOR.createFromParcel(parcel))
				size--
			}
			return CountryDetails(list)
		}

		override fun newArray(size: Int): Array<CountryDetails?> {
			return arrayOfNulls(size)
		}
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<CountryDetails> = Creator()
	}
}
