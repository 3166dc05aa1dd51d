/*
 * Hosts the bottom-navigation shell and keeps user and location state in companion fields that
 * other screens read and change. On create it takes the UserData extra, wires each navigation item
 * to a fresh fragment, and picks the first screen from the user's first address. A located address
 * whose pincode is one of the two listed values opens HomeFragment, and any other case opens
 * NotAvailableFragment. onResume repeats that choice when loadPage is set.
 */
package com.torralor.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torralor.R
import com.torralor.fragment.AccountFragment
import com.torralor.fragment.CartFragment
import com.torralor.fragment.HomeFragment
import com.torralor.fragment.NotAvailableFragment
import com.torralor.fragment.SearchFragment
import com.torralor.model.user.UserData
import com.torralor.utils.CommonData

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * These fields outlive any one MainActivity instance, and userData keeps its old value
         * when a later launch has no extra.
         */
        var bottomNavView: BottomNavigationView? = null
        var userData: UserData? = null
        var loadPage: Boolean = false
        var latitude: Double = 0.0
        var longitude: Double = 0.0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val data: UserData? = intent?.getParcelableExtra("data")
        if (data != null) {
            userData = data
        }
        bottomNavView = findViewById(R.id.bottomNavView)
        bottomNavView!!.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_home -> openFragment(HomeFragment())
                R.id.navigation_search -> openFragment(SearchFragment())
                R.id.navigation_cart -> openFragment(CartFragment())
                R.id.navigation_account -> openFragment(AccountFragment())
            }
            // Returning true marks the tapped item as selected in the bar.
            true
        }
        openFirstScreen()
    }

    override fun onResume() {
        super.onResume()
        // a saved address takes effect here
        if (loadPage) {
            openFirstScreen()
        }
    }

    private fun openFirstScreen() {
        // Cleared first, so one setting of loadPage causes only one reload in onResume.
        loadPage = false
        val addressList = userData!!.addressList
        if (addressList.isNullOrEmpty() || addressList[0].lattitude.isNullOrEmpty() || addressList[0].longitude.isNullOrEmpty()) {
            openFragment(NotAvailableFragment())
        } else {
            // The stored strings are parsed into the shared coordinates only for a located
            // address; otherwise latitude and longitude keep their earlier values.
            latitude = addressList[0].lattitude!!.toDouble()
            longitude = addressList[0].longitude!!.toDouble()
            if (addressList[0].pincode == "251001" || addressList[0].pincode == "251002") {
                bottomNavView!!.menu.findItem(R.id.navigation_home).isChecked = true
                openFragment(HomeFragment())
            } else {
                openFragment(NotAvailableFragment())
            }
        }
    }

    private fun openFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        // replace is used without addToBackStack, so Back leaves the activity rather than stepping
        // through earlier tabs.
        transaction.replace(R.id.frameLayout, fragment)
        transaction.commit()
    }

    fun setBadge(show: Boolean) {
        // The badge shows total quantity, not the number of lines: cartQty values 2 and 1 give 3.
        // A false show or a total of 0 removes the badge.
        var count = 0
        if (CommonData.cartArray != null) {
            for (cartProductData in CommonData.cartArray!!) {
                count += cartProductData.cartQty
            }
        }
        if (show && count > 0) {
            bottomNavView!!.getOrCreateBadge(R.id.navigation_cart).number = count
        } else {
            bottomNavView!!.removeBadge(R.id.navigation_cart)
        }
    }
}
