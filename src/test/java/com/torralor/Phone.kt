package com.torralor

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.torralor.activity.MainActivity
import com.torralor.activity.SplashActivity
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import shopserver.ShopServer
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.util.Locale

/**
 * The host's part, for the tests and the start: the shop's server replacement on loopback with the app
 * pointed at it, and what a phone has (network, a location fix near the store, a Geocoder answer).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneGeocoder::class])
abstract class Phone {
    companion object {
        val server: ShopServer by lazy { ShopServer.start() }
        const val LAT = 29.4545
        const val LON = 77.7065
        private var lastNumber = 9876500000L
    }

    @Before
    fun phone() {
        serverUp()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = LAT
            longitude = LON
        })
    }

    /** Runs the main looper, with time going on, until [done] holds. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    fun newNumber() = (++lastNumber).toString()

    /** Points the app at a loopback port where nothing listens, so each request fails as when the server is down. */
    fun serverDown() = System.setProperty("api.base.url", "http://127.0.0.1:1/")

    fun serverUp() = System.setProperty("api.base.url", server.baseUrl())

    fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    fun screen(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.frameLayout)

    /** The user id and auth id the app keeps, for calling the server as that user. */
    fun ids(activity: Activity) = activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        .let { it.getString("USER_ID", null) + "/" + it.getString("AUTH_ID", null) }

    fun add(activity: Activity, proId: String, times: Int = 1) = repeat(times) { call("add_to_cart/${ids(activity)}/$proId") }

    /** The code the sign-in stand-in sent to [number], read from its log line. */
    fun sentCode(number: String): String? = ShadowLog.getLogsForTag("PhoneAuthProvider")
        .lastOrNull { it.msg.contains(number) }?.let { Regex(": (\\d{6}) ").find(it.msg)?.groupValues?.get(1) }

    /** Logs in on the launcher's screens and returns the intent of the screen the login opens. */
    fun logIn(number: String): Intent {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val splash = controller.get()
        type(splash, R.id.etMobileNo, number)
        click(splash, R.id.btnSendOtp)
        waitFor { sentCode(number) != null }
        type(splash, R.id.etOtp, sentCode(number)!!)
        click(splash, R.id.btnVerify)
        waitFor { shadowOf(splash).peekNextStartedActivity() != null }
        if (splash.isFinishing) controller.pause().stop().destroy() // as the phone does with a finished screen
        return shadowOf(splash).nextStartedActivity
    }

    /** Calls the server as the app does; for setting up a user. */
    fun call(path: String, vararg form: Pair<String, String>): JsonObject {
        val connection = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        if (form.isNotEmpty()) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.write(form.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray())
        }
        return InputStreamReader(connection.inputStream).use { JsonParser.parseReader(it).asJsonObject }
    }

    /** The user as the server now holds it (user_login answers with it). */
    fun serverUser(number: String) = call("user_login", "country_code" to "+91", "mobile_no" to number,
        "authentication_token" to "t", "authentication_using" to "Firebase", "time_zone" to "UTC").getAsJsonObject("user")

    /** A user with a name and an address at [lat], [lon] in [pincode], logged in on the app's screens. */
    fun user(number: String, pincode: String = "251001", lat: Double = LAT, lon: Double = LON): MainActivity {
        val user = serverUser(number)
        val ids = user["id"].asString + "/" + user["auth_id"].asString
        call("user_update_profile/$ids", "name" to "Asha", "email" to "asha@example.com")
        call("user_update_address/$ids", "address_id" to user["address_list"].asJsonArray[0].asJsonObject["address_id"].asString,
            "address_status" to "1", "user_id" to user["id"].asString, "address" to "12 Station Road", "known_name" to "12",
            "flat" to "4B", "landmark" to "Clock Tower", "city" to "Muzaffarnagar", "state" to "Uttar Pradesh",
            "country" to "India", "pincode" to pincode, "longitude" to lon.toString(), "lattitude" to lat.toString())
        val main = Robolectric.buildActivity(MainActivity::class.java, logIn(number)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }
}

/** Every Geocoder's answer, an address near the store (Robolectric's own keeps one per Geocoder). */
@Implements(Geocoder::class)
class PhoneGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = listOf(Address(Locale.ENGLISH).apply {
        setAddressLine(0, "12 Station Road, Muzaffarnagar")
        featureName = "12"
        locality = "Muzaffarnagar"
        adminArea = "Uttar Pradesh"
        countryName = "India"
        postalCode = "251001"
    })
}
