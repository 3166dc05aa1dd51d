/*
 * Checks the bottom bar of a newly set-up user's main screen. It starts on Home, and each item
 * clicked in turn shows its fragment, becomes the selected item and leaves the bar visible.
 */
package com.torralor

import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torralor.fragment.AccountFragment
import com.torralor.fragment.CartFragment
import com.torralor.fragment.HomeFragment
import com.torralor.fragment.SearchFragment
import org.junit.Assert.assertEquals
import org.junit.Test

class NavigationTest : Phone() {
    @Test
    fun bottomBarOpensHomeSearchCartAndAccount() {
        val main = user(newNumber())
        val bar = main.findViewById<BottomNavigationView>(R.id.bottomNavView)
        assertEquals(R.id.navigation_home, bar.selectedItemId)
        // Home comes last, so the loop also checks the return to Home, and Home is showing for the
        // address check below.
        for ((item, screen) in listOf(R.id.navigation_search to SearchFragment::class.java, R.id.navigation_cart to CartFragment::class.java,
                R.id.navigation_account to AccountFragment::class.java, R.id.navigation_home to HomeFragment::class.java)) {
            main.findViewById<View>(item).performClick()
            screenShown(main, screen)
            assertEquals(item, bar.selectedItemId)
            assertEquals(View.VISIBLE, bar.visibility)
        }
        // The expected text joins the flat "4B", the known name "12" and the city "Muzaffarnagar"
        // that user() saves on the server.
        assertEquals("4B, 12, Muzaffarnagar", ProductRows.screen(main).findViewById<TextView>(R.id.tvAddressDetails).text.toString())
    }
}
