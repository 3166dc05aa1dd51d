/*
 * Checks how the main screen treats the pincode of the user's saved address. Pincode 110001 shows
 * the not-available screen with the bottom bar hidden. Its change button opens the address screen,
 * which fills in the Geocoder shadow's address and saves it. After that, resuming the main screen
 * shows Home and the bar. Pincode 251002 opens Home straight away.
 */
package com.torralor

import android.view.View
import android.widget.TextView
import com.torralor.activity.AddressActivity
import com.torralor.activity.MainActivity
import com.torralor.fragment.HomeFragment
import com.torralor.fragment.NotAvailableFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotAvailableTest : Phone() {
    @Test
    fun outsideTheAreaTheButtonLeadsToAnAddressThatHomeAccepts() {
        // The controller is kept, not just the activity, so this main screen can be paused and
        // resumed once the address is saved.
        val home = Robolectric.buildActivity(MainActivity::class.java, user(newNumber(), pincode = "110001").intent).setup()
        val main = home.get()
        assertEquals(NotAvailableFragment::class.java, screen(main)?.javaClass)
        assertEquals("Sorry, we don't deliver on this locality", main.findViewById<TextView>(R.id.tvMsgHeader).text.toString())
        assertEquals(View.GONE, main.findViewById<View>(R.id.bottomNavView).visibility)
        click(main, R.id.btnChange)
        val address = Robolectric.buildActivity(AddressActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitFor { address.findViewById<TextView>(R.id.tvAddress).text.toString() == "12 Station Road, Muzaffarnagar" }
        click(address, R.id.btnSave)
        waitFor { address.isFinishing }
        // Pausing and resuming plays the return from the finished address screen, so the main
        // screen gets its resume call.
        home.pause().resume()
        waitFor { screen(main) is HomeFragment }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.bottomNavView).visibility)
    }

    @Test
    fun theStoresSecondPincodeOpensHomeToo() {
        assertEquals(HomeFragment::class.java, screen(user(newNumber(), pincode = "251002"))?.javaClass)
    }
}
