/*
 * Tests the profile edit screen from two entries: from Account for a user that user() set up, and
 * straight after login for a user with no name. After each save the test reads the server's copy
 * through serverUser(), which logs in again and returns the stored user.
 */
package com.torralor

import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torralor.activity.AddressActivity
import com.torralor.activity.EditProfileActivity
import com.torralor.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ProfileTest : Phone() {
    @Test
    fun editedProfileIsSavedAndShownOnAccount() {
        val number = newNumber()
        // A second main screen is built from user()'s intent through a kept controller, so it can
        // be paused and resumed after the edit.
        val home = Robolectric.buildActivity(MainActivity::class.java, user(number).intent).setup()
        val main = home.get()
        main.findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId = R.id.navigation_account
        waitFor { main.findViewById<TextView>(R.id.tvName)?.text?.toString() == "Asha" }
        click(main, R.id.tvEdit)
        // Robolectric only records a started activity, so the edit screen is built by hand from
        // the intent Account started.
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("asha@example.com", edit.findViewById<TextView>(R.id.etEmail).text.toString())
        type(edit, R.id.etName, "Ravi Kumar")
        type(edit, R.id.etEmail, "ravi@example.com")
        click(edit, R.id.btnSave)
        waitFor { edit.isFinishing }
        assertEquals("Ravi Kumar", serverUser(number)["name"].asString)
        assertEquals("ravi@example.com", serverUser(number)["email"].asString)
        // The resume is what lets Account show the saved name. The assert that follows has no
        // wait.
        home.pause().resume()
        assertEquals("Ravi Kumar", main.findViewById<TextView>(R.id.tvName).text.toString())
    }

    @Test
    fun nameAndEmailAreRequiredBeforeANewUserGoesOn() {
        val number = newNumber()
        // logIn() alone leaves the server's name empty, unlike user(), and the intent its login
        // started builds this edit screen.
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java, logIn(number)).setup().get()
        click(edit, R.id.btnSave)
        assertEquals("Please enter name", ShadowToast.getTextOfLatestToast())
        type(edit, R.id.etName, "Asha")
        click(edit, R.id.btnSave)
        assertEquals("Please enter email", ShadowToast.getTextOfLatestToast())
        // Neither rejected save reached the server, which still holds an empty name.
        assertEquals("", serverUser(number)["name"].asString)
        type(edit, R.id.etEmail, "asha@example.com")
        click(edit, R.id.btnSave)
        waitFor { shadowOf(edit).peekNextStartedActivity() != null }
        // Once both fields are filled and saved, the new user is sent on to the address screen.
        assertEquals(AddressActivity::class.java.name, shadowOf(edit).nextStartedActivity.component!!.className)
        assertEquals("Asha", serverUser(number)["name"].asString)
    }
}
