/*
 * Robolectric tests of the account tab, each using a MainActivity built for a new number. They
 * check the shown name, number and version. They also check that log-out asks first, and that only
 * the positive answer clears USER_DATA and returns to SplashActivity. A last test checks that
 * rating the app without an app store toasts instead of failing.
 */
package com.torralor

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torralor.activity.MainActivity
import com.torralor.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AccountTest : Phone() {
    @Test
    fun accountTabShowsNameNumberAndVersion() {
        val number = newNumber()
        val main = user(number)
        openAccount(main)
        assertEquals("Asha", text(main, R.id.tvName))
        assertEquals("+91-$number", text(main, R.id.tvMobileNumber))
        assertEquals("v1.0.4", text(main, R.id.tvVersion))
    }

    @Test
    fun logOutAsksFirstThenClearsUserDataAndReturnsToTheStart() {
        val main = user(newNumber())
        val prefs = main.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        openAccount(main)
        click(main, R.id.tvLogOut)
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.logout_message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The negative button must only close the dialog: preferences keep USER_ID and no activity
        // is started.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { !dialog.isShowing }
        assertTrue(prefs.contains("USER_ID"))
        assertNull(shadowOf(main).nextStartedActivity)

        click(main, R.id.tvLogOut)
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // After the positive button the whole preference file is empty and SplashActivity is the
        // next start; reading nextStartedActivity also consumes that intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { main.isFinishing }
        assertTrue(prefs.all.isEmpty())
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun rateUsWithoutAnAppStoreSaysSo() {
        val main = user(newNumber())
        openAccount(main)
        // With activity checks on, starting an intent that no installed activity handles throws,
        // as on a device with no store.
        shadowOf(main.application).checkActivities(true)
        click(main, R.id.tvRateUs)
        assertEquals("No app store installed.", ShadowToast.getTextOfLatestToast())
    }

    private fun openAccount(main: MainActivity) {
        main.findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId = R.id.navigation_account
        // Setting the item runs the bar's listener, but the fragment commit is asynchronous, so
        // the test waits for the log-out view.
        waitFor { main.findViewById<View>(R.id.tvLogOut) != null }
    }
}
