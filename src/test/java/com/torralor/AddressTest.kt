package com.torralor

import android.widget.TextView
import com.torralor.activity.AddressActivity
import com.torralor.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AddressTest : Phone() {
    private fun serverAddress(number: String) = serverUser(number)["address_list"].asJsonArray[0].asJsonObject

    /** A named user without a located address logs in; the login opens AddressActivity. */
    private fun addressScreen(number: String): AddressActivity {
        val user = serverUser(number)
        call("user_update_profile/${user["id"].asString}/${user["auth_id"].asString}", "name" to "Asha", "email" to "asha@example.com")
        val address = Robolectric.buildActivity(AddressActivity::class.java, logIn(number)).setup().get()
        waitFor { address.findViewById<TextView>(R.id.tvAddress).text.toString() == "12 Station Road, Muzaffarnagar" }
        return address
    }

    @Test
    fun theLocatedAddressIsSavedAndHomeOpens() {
        val number = newNumber()
        val address = addressScreen(number)
        type(address, R.id.etFlat, "4B")
        type(address, R.id.etLandmark, "Clock Tower")
        click(address, R.id.btnSave)
        waitFor { shadowOf(address).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(address).nextStartedActivity.component!!.className)
        val saved = serverAddress(number)
        for ((key, value) in listOf("address" to "12 Station Road, Muzaffarnagar", "known_name" to "12", "flat" to "4B",
                "landmark" to "Clock Tower", "city" to "Muzaffarnagar", "state" to "Uttar Pradesh", "country" to "India",
                "pincode" to "251001", "lattitude" to "$LAT", "longitude" to "$LON"))
            assertEquals(key, value, saved[key].asString)
    }

    @Test
    fun flatAndLandmarkAreRequired() {
        val number = newNumber()
        val address = addressScreen(number)
        click(address, R.id.btnSave)
        assertEquals("Please enter Home/ Flat No./ Block No.", ShadowToast.getTextOfLatestToast())
        type(address, R.id.etFlat, "4B")
        type(address, R.id.etLandmark, "  ")
        click(address, R.id.btnSave)
        assertEquals("Please enter landmark", ShadowToast.getTextOfLatestToast())
        Thread.sleep(500)
        assertEquals("", serverAddress(number)["lattitude"].asString)
    }
}
