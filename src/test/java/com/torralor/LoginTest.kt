/*
 * Robolectric tests of phone-number login on SplashActivity: number entry per country, the
 * six-digit code, resending, and where a finished login leads. logIn returns the intent the login
 * starts. Its component shows whether the user goes to the profile, the address or the home
 * screen, depending on what the server holds for them. Codes are read with sentCode, and sends are
 * counted in PhoneAuthProvider log entries. One test puts a local HttpServer relay between the app
 * and the server to see the token the login sends.
 */
package com.torralor

import android.content.Context
import android.view.View
import com.google.firebase.auth.FirebaseAuth
import com.hbb20.CountryCodePicker
import com.sun.net.httpserver.HttpServer
import com.torralor.activity.AddressActivity
import com.torralor.activity.EditProfileActivity
import com.torralor.activity.MainActivity
import com.torralor.activity.SplashActivity
import com.torralor.model.user.UserData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.URLDecoder

class LoginTest : Phone() {
    /**
     * Builds SplashActivity and takes it through create, start and resume.
     */
    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    @Test
    fun aNewNumberLogsInAndGoesOnToTheProfile() {
        val number = newNumber()
        val next = logIn(number)
        // A number the server has no profile for goes on to EditProfileActivity, carrying its
        // UserData under "data".
        assertEquals(EditProfileActivity::class.java.name, next.component!!.className)
        assertEquals(number, next.getParcelableExtra<UserData>("data")!!.mobileNo)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // The saved user id matches the server's id for this number, and the country code is +91.
        assertEquals(serverUser(number)["id"].asString, prefs.getString("USER_ID", null))
        assertEquals("+91", prefs.getString("COUNTRY_CODE", null))
    }

    @Test
    fun emptyNumberToastsAndSendEnablesOnlyAtTheCountrysLength() {
        val splash = splash()
        val picker = splash.findViewById<CountryCodePicker>(R.id.countryPicker)
        val send = splash.findViewById<View>(R.id.btnSendOtp)
        send.performClick()
        assertEquals("Please enter mobile number", ShadowToast.getTextOfLatestToast())
        // Each country maps to the inclusive range of number lengths that should enable Send.
        for ((country, lengths) in listOf("IN" to 10..10, "US" to 10..10, "GB" to 9..10, "AE" to 8..9, "NP" to 8..10, "AU" to 9..9)) {
            picker.setCountryForNameCode(country)
            // Tries one length below and one above the range. For GB that is 8 to 11, with Send
            // enabled only at 9 and 10.
            for (length in lengths.first - 1..lengths.last + 1) {
                type(splash, R.id.etMobileNo, "9".repeat(length))
                assertEquals("$country $length", length in lengths, send.isEnabled)
            }
        }
        type(splash, R.id.etMobileNo, "")
        assertFalse(send.isEnabled)
    }

    @Test
    fun codeMustBeTheSixDigitsSentAndCanBeResentAfterTheTimer() {
        val number = newNumber()
        val splash = splash()
        type(splash, R.id.etMobileNo, number)
        click(splash, R.id.btnSendOtp)
        waitFor { sentCode(number) != null }
        val code = sentCode(number)!!
        // Five digits keep Verify disabled, and clicking it shows the six-digit toast.
        type(splash, R.id.etOtp, code.take(5))
        assertFalse(splash.findViewById<View>(R.id.btnVerify).isEnabled)
        click(splash, R.id.btnVerify)
        assertEquals("OTP must be 6 digits.", ShadowToast.getTextOfLatestToast())
        // A wrong code of the right length: (code + 1) mod 1,000,000, padded to six digits, so
        // 999999 becomes 000000.
        type(splash, R.id.etOtp, "%06d".format((code.toInt() + 1) % 1_000_000))
        assertTrue(splash.findViewById<View>(R.id.btnVerify).isEnabled)
        click(splash, R.id.btnVerify)
        waitFor { ShadowToast.getTextOfLatestToast() == "Invalid Code" }
        // A wrong code starts no activity.
        assertNull(shadowOf(splash).nextStartedActivity)

        val resend = splash.findViewById<View>(R.id.tvResend)
        // Resend cannot be clicked until its timer ends.
        assertFalse(resend.isClickable)
        waitFor { resend.isClickable }
        resend.performClick()
        assertEquals("Code resent successfully.", ShadowToast.getTextOfLatestToast())
        // Resending makes a second send for the same number.
        waitFor { ShadowLog.getLogsForTag("PhoneAuthProvider").count { it.msg.contains(number) } == 2 }
    }

    @Test
    fun loginGoesToAddressUntilTheAddressIsLocatedThenHome() {
        val number = newNumber()
        val user = serverUser(number)
        val ids = user["id"].asString + "/" + user["auth_id"].asString
        // Name and email are set but no address, so login goes to AddressActivity.
        call("user_update_profile/$ids", "name" to "Asha", "email" to "asha@example.com")
        assertEquals(AddressActivity::class.java.name, logIn(number).component!!.className)
        // Once the address has city, pincode and coordinates, login goes straight to MainActivity.
        call("user_update_address/$ids", "city" to "Muzaffarnagar", "pincode" to "251001", "lattitude" to "$LAT", "longitude" to "$LON")
        assertEquals(MainActivity::class.java.name, logIn(number).component!!.className)
    }

    @Test
    fun theLoginSendsTheServerTheSignedInUsersIdToken() {
        val tokens = mutableListOf<String>()
        // Port 0 lets the system choose a free port.
        val relay = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0) // passes the calls on to the server, noting each token
        relay.createContext("/") { ex ->
            val form = String(ex.requestBody.readBytes()).split("&").map { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            form.filter { it.first == "authentication_token" }.forEach { tokens.add(it.second) }
            // Forwards the call to the server under the part of the path after /Admin/api/, with
            // the same fields, and returns its answer unchanged.
            val answer = call(ex.requestURI.path.substringAfter("/Admin/api/"), *form.toTypedArray()).toString().toByteArray()
            ex.sendResponseHeaders(200, answer.size.toLong())
            ex.responseBody.use { it.write(answer) }
        }
        relay.start()
        // Sets the base URL property to the relay, so the login's calls go through it.
        System.setProperty("api.base.url", "http://127.0.0.1:${relay.address.port}/Admin/api/")
        try {
            logIn(newNumber())
        } finally {
            // Stopped in finally, so the relay is shut down even if the login throws.
            relay.stop(0)
        }
        assertEquals(1, tokens.size)
        // The one token sent must start with the signed-in Firebase user's uid followed by a dot.
        assertTrue(tokens[0], tokens[0].startsWith(FirebaseAuth.getInstance().currentUser!!.uid + "."))
    }

    @Test
    fun comingBackToTheCodeScreenAsksForNoNewCode() {
        val number = newNumber()
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        type(controller.get(), R.id.etMobileNo, number)
        click(controller.get(), R.id.btnSendOtp)
        waitFor { sentCode(number) != null }
        controller.pause().stop().restart().start().resume() // as when the user reads the SMS in another app
        // Only the first send is logged for this number, so coming back asks for no new code.
        assertEquals(1, ShadowLog.getLogsForTag("PhoneAuthProvider").count { it.msg.contains(number) })
    }
}
