/*
 * Robolectric tests of checkout from the cart. The Checkout button opens a payment dialog, and
 * placing the order with cash or through a UPI app is checked against the orders and cart the
 * server keeps. Orders are read back through orders, and the screens that follow,
 * OrderSuccessFragment then OrderDetailsFragment, are awaited with screen. UPI payment is
 * exercised by registering activities in Robolectric's package manager through install and handing
 * results back with receiveResult.
 */
package com.torralor

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torralor.activity.MainActivity
import com.torralor.fragment.HomeFragment
import com.torralor.fragment.OrderDetailsFragment
import com.torralor.fragment.OrderSuccessFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class CheckoutTest : Phone() {
    @Test
    fun cashOnDeliveryPlacesTheOrderAndTheSuccessScreenEndsInItsDetails() {
        val main = user(newNumber())
        ShadowChoreographer.setPaused(true) // frames follow the clock, so the success animation lasts its second
        add(main, "1", 2) // 2 x 54, MRP 60
        openCart(main)
        click(main, R.id.btnCheckout)
        val dialog = ShadowDialog.getLatestDialog()
        // Placing the order before a payment method is chosen only shows a toast.
        dialog.findViewById<View>(R.id.btnPlaceOrder).performClick()
        assertEquals("Please choose payment method", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<View>(R.id.clCash).performClick()
        dialog.findViewById<View>(R.id.btnPlaceOrder).performClick()
        waitFor { screen(main) is OrderSuccessFragment }
        // Saving is 2 × (60 − 54) = 12.
        assertEquals("₹12.0", text(main, R.id.tvSaving))
        val order = orders(main)!![0].asJsonObject
        // Payment mode 1 is the one recorded for cash on delivery.
        assertEquals(1, order["payment_mode"].asInt)
        assertEquals("123.0", order["grand_total"].asString) // 108 + 15 delivery
        // Placing the order empties the server's cart.
        assertEquals(0, call("get_cart_list/${ids(main)}").getAsJsonArray("cart_list").size())
        // The success screen moves on by itself to the details of the new order, titled with its
        // number.
        waitFor { screen(main) is OrderDetailsFragment && text(main, R.id.tvTitle) == "Order #" + order["order_no"].asString }
        assertEquals("Cash on delivery", text(main, R.id.tvPaidVia))
        click(main, R.id.ivBack)
        waitFor { screen(main) is HomeFragment }
        // Back from home must not bring the success screen back.
        main.onBackPressed()
        waitFor { true }
        assertFalse(screen(main) is OrderSuccessFragment)
    }

    @Test
    fun upiAppAnswerPlacesTheOrderOnlyOnSuccess() {
        val main = user(newNumber())
        install(main, "android", "com.android.internal.app.ChooserActivity", IntentFilter(Intent.ACTION_CHOOSER)) // every phone has it
        add(main, "5") // 30
        openCart(main)
        while (shadowOf(main).nextStartedActivityForResult != null) Unit // drops the log-in's start of MainActivity
        payByUpi(main)
        // With only the chooser installed, no app handles upi: links, so nothing is started.
        assertEquals("No UPI app found, please install one to continue", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivityForResult)

        // Registers an activity that handles the upi: scheme, so the payment can start.
        install(main, "in.example.upi", "in.example.upi.Pay", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("upi") })
        val answers = listOf(
            Triple(Activity.RESULT_CANCELED, null, "Payment cancelled"),
            Triple(Activity.RESULT_OK, "txnId=1&responseCode=ZD&Status=FAILURE&txnRef=42", "Transaction failed. Please try again"),
            Triple(Activity.RESULT_OK, "txnId=1&responseCode=00&Status=SUCCESS&txnRef=42", "Transaction successful."))
        // The answers come in order: cancelled, failed, then successful. No order exists on the
        // server until the successful one.
        for ((code, response, toast) in answers) {
            payByUpi(main)
            // The started intent is a chooser, and the payment intent sits inside it under
            // EXTRA_INTENT.
            val started = shadowOf(main).nextStartedActivityForResult.intent
            val pay = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("45.0", pay.data!!.getQueryParameter("am")) // 30 + 15 delivery, the payable amount
            // The app's reply text goes under the "response" extra; a cancelled payment returns no
            // data.
            shadowOf(main).receiveResult(started, code, response?.let { Intent().putExtra("response", it) })
            waitFor { true }
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            if (response?.contains("SUCCESS") != true) assertNull(orders(main))
        }
        waitFor { screen(main) is OrderDetailsFragment && text(main, R.id.tvPaidVia) == "Paid: Using UPI" }
        // Payment mode 3 is the one recorded for UPI.
        assertEquals(3, orders(main)!![0].asJsonObject["payment_mode"].asInt)
    }

    /**
     * Chooses UPI in the checkout dialog and places the order. The dialog must close once the
     * payment is handed off.
     */
    private fun payByUpi(main: MainActivity) {
        click(main, R.id.btnCheckout)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.clUpi).performClick()
        dialog.findViewById<View>(R.id.btnPlaceOrder).performClick()
        assertFalse(dialog.isShowing)
    }

    private fun install(main: MainActivity, pkg: String, activity: String, filter: IntentFilter) {
        val component = ComponentName(pkg, activity)
        shadowOf(main.packageManager).addActivityIfNotPresent(component)
        // Implicit intents sent to startActivity resolve only to activities whose filter has
        // CATEGORY_DEFAULT, so it is added to every filter.
        shadowOf(main.packageManager).addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /**
     * Gson's getAsJsonArray returns null when "all_orders" is absent, which the UPI test relies on
     * before a successful payment.
     */
    private fun orders(main: MainActivity) = call("user_all_order_list/${ids(main)}").getAsJsonArray("all_orders")

    /**
     * Only selects the Cart tab and waits for the checkout bar, which appears only when delivery
     * is available.
     */
    private fun openCart(main: MainActivity) {
        main.findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId = R.id.navigation_cart
        waitFor { main.findViewById<View>(R.id.layoutCheckOut)?.visibility == View.VISIBLE }
    }
}
