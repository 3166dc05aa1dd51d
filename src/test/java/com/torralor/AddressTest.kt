/*
 * Robolectric tests of address capture on two screens. AddressActivity is reached after login when
 * the first address has no coordinates, and AddressFragment is placed over MainActivity. The tests
 * check that the located address and the typed flat and landmark reach the server record, and that
 * flat and landmark are required. They also check that coarse location alone is enough, that
 * leaving before any location arrives stops location updates, and that saving replaces only the
 * first address. A failing geocoder must leave both screens open with an empty address.
 */
package com.torralor

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.os.Looper
import android.widget.TextView
import com.torralor.activity.AddressActivity
import com.torralor.activity.MainActivity
import com.torralor.fragment.AddressFragment
import com.torralor.model.user.UserData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.IOException

class AddressTest : Phone() {
    /**
     * The first entry of the user's server-side address_list, read fresh on each call.
     */
    private fun serverAddress(number: String) = serverUser(number)["address_list"].asJsonArray[0].asJsonObject

    /** A named user without a located address logs in; the login opens AddressActivity, given [data] made of the user. */
    private fun opened(number: String, data: (UserData) -> UserData = { it }): AddressActivity {
        val user = serverUser(number)
        // The user id and auth id from the server record form the path, the same way
        // EditProfileActivity builds it.
        call("user_update_profile/${user["id"].asString}/${user["auth_id"].asString}", "name" to "Asha", "email" to "asha@example.com")
        val intent = logIn(number)
        // The login intent's UserData passes through data before AddressActivity is built, so a
        // test can change what the screen receives, such as an empty address list.
        return Robolectric.buildActivity(AddressActivity::class.java, intent.putExtra("data", data(intent.getParcelableExtra("data")!!))).setup().get()
    }

    /**
     * Waits until the geocoded text is shown, so saves in the tests below carry a resolved
     * address.
     */
    private fun addressScreen(number: String, data: (UserData) -> UserData = { it }) = opened(number, data).also { address ->
        waitFor { address.findViewById<TextView>(R.id.tvAddress).text.toString() == "12 Station Road, Muzaffarnagar" }
    }

    private fun locationManager() = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)

    /**
     * The fragment is pushed on the back stack so a test can pop back out; idling the main looper
     * runs the commit at once.
     */
    private fun addressFragment(main: MainActivity) = AddressFragment().also {
        main.supportFragmentManager.beginTransaction().replace(R.id.frameLayout, it).addToBackStack(null).commit()
        shadowOf(Looper.getMainLooper()).idle()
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
        // Each value is checked with its key as the message, so a failure names the field.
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
        // A landmark made only of spaces counts as empty, so the second toast asks for the
        // landmark.
        type(address, R.id.etLandmark, "  ")
        click(address, R.id.btnSave)
        assertEquals("Please enter landmark", ShadowToast.getTextOfLatestToast())
        // The pause gives any stray save time to reach the server; the latitude still being empty
        // shows that neither tap saved.
        Thread.sleep(500)
        assertEquals("", serverAddress(number)["lattitude"].asString)
    }

    @Test
    fun aUserWithNoAddressAtAllSavesTheLocatedOne() {
        val number = newNumber()
        // The user is given an empty address list, so saving must add the located address rather
        // than replace one.
        val address = addressScreen(number) { it.copy(addressList = ArrayList()) }
        type(address, R.id.etFlat, "4B")
        type(address, R.id.etLandmark, "Clock Tower")
        click(address, R.id.btnSave)
        waitFor { shadowOf(address).peekNextStartedActivity() != null }
        assertEquals("251001", serverAddress(number)["pincode"].asString)
        assertEquals(1, MainActivity.userData!!.addressList!!.size)
    }

    @Test
    fun approximateLocationAloneIsEnoughAndLeavingTheMapStopsTheLocationRequest() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val address = opened(newNumber())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION)
        // Fine location is denied but coarse is granted after the request, and the screen must
        // still resolve the address.
        address.onRequestPermissionsResult(101, arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED))
        waitFor { address.findViewById<TextView>(R.id.tvAddress).text.toString() == "12 Station Road, Muzaffarnagar" }

        val main = user(newNumber())
        MainActivity.userData!!.addressList!![0].lattitude = "" // not located: the map screen looks for the device
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, null) // no fix yet
        val map = addressFragment(main)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION)
        map.onRequestPermissionsResult(101, arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED))
        // The map screen must have registered for updates before it is left, so it is the pop
        // below that must remove the listener.
        waitFor { shadowOf(locationManager()).locationUpdateListeners.isNotEmpty() }
        main.supportFragmentManager.popBackStack() // left before the first fix: nothing listens on
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(locationManager()).locationUpdateListeners.isEmpty())
    }

    @Test
    fun savingOnTheMapScreenReplacesTheFirstAddressOnly() {
        val main = user(newNumber())
        // A second address with a different id and city shows whether saving touches more than
        // index 0.
        val other = MainActivity.userData!!.addressList!![0].copy(addressId = "0", city = "Meerut")
        MainActivity.userData!!.addressList!!.add(other)
        addressFragment(main)
        click(main, R.id.btnSave)
        waitFor { ShadowToast.getTextOfLatestToast() == "Address saved" }
        // The first address stays Muzaffarnagar and the added Meerut entry is untouched, in the
        // same order.
        assertEquals(listOf("Muzaffarnagar", "Meerut"), MainActivity.userData!!.addressList!!.map { it.city })
        MainActivity.userData = MainActivity.userData!!.copy(addressList = ArrayList())
        // Clearing old toasts makes the next wait see this save's toast, not the first one.
        ShadowToast.reset()
        addressFragment(main)
        click(main, R.id.btnSave)
        waitFor { ShadowToast.getTextOfLatestToast() == "Address saved" }
        // With no address to replace, the save leaves exactly one.
        assertEquals(1, MainActivity.userData!!.addressList!!.size)
    }

    @Test
    @Config(shadows = [OfflineGeocoder::class])
    fun anAddressLookupWithoutNetworkLeavesTheScreensOpen() {
        val address = opened(newNumber())
        // Waits until the latest dialog has closed; the address text must still be empty
        // afterwards.
        waitFor { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals("", address.findViewById<TextView>(R.id.tvAddress).text.toString())
        val main = user(newNumber())
        addressFragment(main)
        assertEquals("", main.findViewById<TextView>(R.id.tvAddress).text.toString())
    }
}

/** A Geocoder without network: each lookup fails. */
@Implements(Geocoder::class)
class OfflineGeocoder {
    /**
     * Replaces only the three-argument getFromLocation, the overload this shadow declares.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = throw IOException("no network")
}
