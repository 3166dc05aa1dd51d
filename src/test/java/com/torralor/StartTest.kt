/*
 * Checks the launcher as first built: its intro pager holds three pages, and the phone number
 * field shows its hint.
 */
package com.torralor

import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import com.torralor.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : Phone() {
    @Test
    fun launcherShowsIntroPagesAboveThePhoneNumber() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(3, splash.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        assertEquals("Enter mobile number", splash.findViewById<EditText>(R.id.etMobileNo).hint.toString())
    }
}
