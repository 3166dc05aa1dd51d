/*
 * Robolectric tests of the cart tab. Each test starts a fresh user with user(newNumber()), puts
 * products in the cart with add, and opens the tab through openCart. Assertions read the rupee
 * labels on screen and compare them with sums worked from the product prices. Some tests also
 * check the shared CommonData.cartArray and the server's own cart, fetched through call. Before
 * waiting on CommonData.cartArray, a test sets it to null, so the wait can only pass once the
 * tap's work writes a new list.
 */
package com.torralor

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torralor.activity.MainActivity
import com.torralor.adapter.CartProductsAdapter
import com.torralor.fragment.CartFragment
import com.torralor.model.cart.CartProduct
import com.torralor.model.cart.CartProductData
import com.torralor.utils.CommonData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class CartScreenTest : Phone() {
    private val storeLat = 29.454236
    private val storeLon = 77.705941

    @Test
    fun cartTabShowsItemsWithTotalSavingAndDeliveryCharge() {
        val main = user(newNumber())
        add(main, "1", 2) // Banana Robusta 54, MRP 60
        add(main, "5") // Tomato Hybrid 30, MRP 40
        openCart(main)
        val list = main.findViewById<RecyclerView>(R.id.recyclerViewProducts)
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("Banana Robusta", row(main, 0).findViewById<TextView>(R.id.tvTitle).text.toString())
        // A row's total is quantity times price: 2 × 54 = 108.
        assertEquals("₹108.0", row(main, 0).findViewById<TextView>(R.id.tvTotal).text.toString())
        // Item total is 108 + 30 = 138. Saving is MRP less price: 2 × (60 − 54) + (40 − 30) = 22.
        // Payable adds the ₹15 delivery charge: 138 + 15 = 153.
        assertEquals("₹138.0", text(main, R.id.tvItemTotal))
        assertEquals("₹22.0", text(main, R.id.tvTotalSaving))
        assertEquals("₹15", text(main, R.id.tvDeliveryCharge))
        assertEquals("₹153.0", text(main, R.id.tvPayableAmount))
        // Cleared so the wait below can only pass on the list written after the removal, not on
        // the two-item list already there.
        CommonData.cartArray = null
        // Row 1 is Tomato Hybrid, so only Banana Robusta, pro_id "1", should stay on the server
        // and on screen.
        row(main, 1).findViewById<View>(R.id.ivRemove).performClick()
        waitFor { CommonData.cartArray?.size == 1 }
        assertEquals(listOf("1"), call("get_cart_list/${ids(main)}").getAsJsonArray("cart_list").map { it.asJsonObject["pro_id"].asString })
        assertEquals(1, list.adapter!!.itemCount)
        // With Tomato gone, the item total falls to Banana's 2 × 54 = 108.
        assertEquals("₹108.0", text(main, R.id.tvItemTotal))
    }

    @Test
    fun deliveryChargeFollowsDistanceBandAndAmount() {
        // km from the store -> (cart amount -> charge); 54 is one Banana Robusta, 270 five, 540 ten, 1080 twenty
        val bands = listOf(
            0.5 to listOf(54 to 15, 270 to 0),
            1.5 to listOf(54 to 15, 270 to 10, 540 to 0),
            2.5 to listOf(54 to 20, 540 to 0),
            3.5 to listOf(54 to 25, 540 to 0),
            4.5 to listOf(54 to 30, 270 to 25, 540 to 0),
            6.0 to listOf(540 to 30, 1080 to 0))
        // A degree of latitude is about 111.195 km, so moving the user north by 6 / 111.195
        // degrees puts them 6 km from the store.
        val far = user(newNumber(), lat = storeLat + 6.0 / 111.195, lon = storeLon)
        // 8 × 125 = 1000, so this far cart is checked at the amount where the charge becomes ₹0.
        add(far, "15", 8) // Basmati Rice 125: 1000, where free delivery starts
        openCart(far)
        assertEquals("₹0", text(far, R.id.tvDeliveryCharge))
        for ((km, cases) in bands) {
            // Each band gets a new user placed km north of the store, so carts and distances from
            // one band do not carry into the next.
            val main = user(newNumber(), lat = storeLat + km / 111.195, lon = storeLon)
            // inCart counts the bananas already added, so each step adds only the difference. At
            // 1.5 km the steps add 1, then 4, then 5 bananas, reaching 54, 270 and 540.
            var inCart = 0
            for ((amount, charge) in cases) {
                add(main, "1", amount / 54 - inCart)
                inCart = amount / 54
                openCart(main)
                // The first argument labels a failure with the band and amount being checked.
                assertEquals("$km km, ₹$amount", "₹$charge", text(main, R.id.tvDeliveryCharge))
                // Payable is the amount plus the charge, for example 54 + 15 shown as "₹69.0".
                assertEquals("₹${amount + charge}.0", text(main, R.id.tvPayableAmount))
                // The delivery-charge message shows only while a charge is being made.
                assertEquals(charge > 0, main.findViewById<View>(R.id.tvDeliveryChargeMsg).visibility == View.VISIBLE)
            }
        }
    }

    @Test
    fun tipsToggleOneAnotherAndPendingBalanceIsAddedToPayable() {
        val main = user(newNumber())
        // The pending balance is put into the shared MainActivity.userData before the cart opens,
        // so the opened cart includes it.
        MainActivity.userData = MainActivity.userData!!.copy(pendingBalance = 20)
        add(main, "1")
        openCart(main)
        assertEquals("₹20.0", text(main, R.id.tvCharges))
        assertEquals("₹89.0", text(main, R.id.tvPayableAmount)) // 54 + 15 delivery + 20 pending
        val white = ContextCompat.getColor(main, R.color.white)
        val plain = ContextCompat.getColor(main, R.color.colorText)
        // Reports which of the three tip labels is white, the colour the test expects for the
        // selected one.
        fun tips() = listOf(R.id.tv10, R.id.tv25, R.id.tv50).map { main.findViewById<TextView>(it).currentTextColor == white }
        click(main, R.id.mcv10)
        assertEquals("₹10", text(main, R.id.tvTip))
        assertEquals(listOf(true, false, false), tips())
        // 89 + 10 tip = 99.
        assertEquals("₹99.0", text(main, R.id.tvPayableAmount))
        // Picking ₹50 clears ₹10, so only one tip is selected at a time.
        click(main, R.id.mcv50)
        assertEquals("₹50", text(main, R.id.tvTip))
        assertEquals(listOf(false, false, true), tips())
        click(main, R.id.mcv25)
        assertEquals(listOf(false, true, false), tips())
        // 89 + 25 tip = 114.
        assertEquals("₹114.0", text(main, R.id.tvGrandTotal))
        // Tapping the selected tip again removes it: the tip label hides, the text returns to the
        // plain colour and payable goes back to 89.
        click(main, R.id.mcv25)
        assertEquals(View.GONE, main.findViewById<View>(R.id.tvTip).visibility)
        assertEquals(plain, main.findViewById<TextView>(R.id.tv25).currentTextColor)
        assertEquals("₹89.0", text(main, R.id.tvPayableAmount))
    }

    @Test
    fun deliveryNotAvailableOutsideThePincodesOrWhenTheShopSaysSo() {
        // A pincode outside the delivery area, while the location is left at the default.
        val far = user(newNumber(), pincode = "110001")
        add(far, "1")
        openCart(far)
        assertEquals(View.VISIBLE, far.findViewById<View>(R.id.layoutNotAvailable).visibility)
        assertEquals(View.GONE, far.findViewById<View>(R.id.layoutCheckOut).visibility)
        assertEquals("Delivery is not available.", text(far, R.id.tv1))

        val near = user(newNumber())
        // The shop turns delivery off with a reason. The standard string goes in tv1 and the
        // reason in tv2.
        MainActivity.userData = MainActivity.userData!!.copy(deliveryStatus = 0, deliveryReason = "Closed for Holi")
        add(near, "1")
        openCart(near)
        assertEquals(View.GONE, near.findViewById<View>(R.id.layoutCheckOut).visibility)
        assertEquals(near.getString(R.string.delivery_not_available), text(near, R.id.tv1))
        assertEquals("Closed for Holi", text(near, R.id.tv2))
    }

    @Test
    fun plusStopsAtTheStockWithAToastAndChangesReachTheSharedCartAndServer() {
        val main = user(newNumber())
        add(main, "3") // Pomegranate, 3 in stock
        openCart(main)
        // Cleared so the wait below sees only lists written after the taps.
        CommonData.cartArray = null
        repeat(2) { row(main, 0).findViewById<View>(R.id.ivAdd).performClick(); waitFor { true } }
        // Two taps on top of the one already added make 3, the stock.
        waitFor { CommonData.cartArray?.firstOrNull()?.cartQty == 3 }
        assertEquals("3", row(main, 0).findViewById<TextView>(R.id.tvCount).text.toString())
        // The server's cart agrees with the screen at 3.
        assertEquals(3, ProductRows.serverCart(this, main)["3"])
        // A fourth unit would pass the stock, so the tap only shows the toast.
        row(main, 0).findViewById<View>(R.id.ivAdd).performClick()
        assertEquals("You can't add more then 3 Pomegranate in a cart.", ShadowToast.getTextOfLatestToast())
        // The refused tap leaves the server's quantity unchanged.
        assertEquals(3, ProductRows.serverCart(this, main)["3"])
        // 360 is 3 × 120 for three Pomegranates.
        assertEquals("₹360.0", text(main, R.id.tvItemTotal))
    }

    @Test
    fun aFailedPlusOrMinusIsUndone() {
        val main = user(newNumber())
        add(main, "1", 2) // 2 x 54
        add(main, "5") // 30
        openCart(main)
        // From here on, server calls fail.
        serverDown()
        row(main, 0).findViewById<View>(R.id.ivAdd).performClick()
        // The tap shows its change before the server answers: 3 × 54 + 30 = 192. When the call
        // fails, the total returns to 138.
        assertEquals("₹192.0", text(main, R.id.tvItemTotal))
        waitFor { text(main, R.id.tvItemTotal) == "₹138.0" }
        // Removing Tomato first shows 108. The failed call then restores the row and the 138
        // total.
        row(main, 1).findViewById<View>(R.id.ivRemove).performClick()
        assertEquals("₹108.0", text(main, R.id.tvItemTotal))
        waitFor { text(main, R.id.tvItemTotal) == "₹138.0" }
        // row() throws if the position has no laid-out holder, so the test waits for the restored
        // row to be bound first.
        waitFor { main.findViewById<RecyclerView>(R.id.recyclerViewProducts).findViewHolderForAdapterPosition(1) != null }
        assertEquals("Tomato Hybrid", row(main, 1).findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("2", row(main, 0).findViewById<TextView>(R.id.tvCount).text.toString())
    }

    @Test
    fun anItemWithoutMrpShowsNoSaving() {
        val main = user(newNumber())
        // An item with no MRP given, so there is nothing to subtract a saving from.
        val item = CartProductData(cartQty = 1, quantity = 5, proPrice = "54", proMrp = "", fullImage = listOf(""), title = "Loose Rice")
        // The adapter is built directly, without the server or the cart tab.
        val adapter = CartProductsAdapter(main, CartProduct(arrayListOf(item)), CartFragment())
        // The RecyclerView serves only as the parent for onCreateViewHolder.
        val holder = adapter.onCreateViewHolder(RecyclerView(main).apply { layoutManager = LinearLayoutManager(main) }, 0)
        adapter.onBindViewHolder(holder, 0)
        assertEquals(View.GONE, holder.tvSaving.visibility)
        // 1 × 54 shown as "₹54.0".
        assertEquals("₹54.0", holder.tvTotal.text.toString())
    }

    @Test
    fun leavingTheCartBeforeItsItemsArriveIsSafe() {
        val main = user(newNumber())
        add(main, "1")
        val bar = main.findViewById<BottomNavigationView>(R.id.bottomNavView)
        synchronized(server) { // the server answers the cart's call only once the Account tab shows
            bar.selectedItemId = R.id.navigation_cart
            // Waits only for the cart's layout, not its items, so the tab is left while its call
            // is still unanswered.
            waitFor { main.findViewById<View>(R.id.layoutCart) != null }
            bar.selectedItemId = R.id.navigation_account
            waitFor { main.findViewById<View>(R.id.tvLogOut) != null }
        }
        // One second by the wall clock gives the held answer time to reach a cart screen that is
        // no longer shown.
        val end = System.currentTimeMillis() + 1000
        waitFor { System.currentTimeMillis() > end }
        // The Account screen must still show the user's name after the late answer.
        assertEquals("Asha", text(main, R.id.tvName))
    }

    /**
     * Returns the item view at an adapter position. It throws when that position has no laid-out
     * view holder, so callers wait for the row where the list may change.
     */
    private fun row(main: MainActivity, position: Int) =
        main.findViewById<RecyclerView>(R.id.recyclerViewProducts).findViewHolderForAdapterPosition(position)!!.itemView

    /** Opens the Cart tab from another tab and waits for the server's cart to show. */
    private fun openCart(main: MainActivity) {
        val bar = main.findViewById<BottomNavigationView>(R.id.bottomNavView)
        // Going to Account first makes selecting Cart a real tab change, even when Cart was
        // already the selected tab.
        bar.selectedItemId = R.id.navigation_account
        waitFor { main.findViewById<View>(R.id.tvLogOut) != null }
        bar.selectedItemId = R.id.navigation_cart
        // Either the bottom totals or the "no items" message marks the cart's answer as shown.
        waitFor { main.findViewById<View>(R.id.layoutBottom)?.visibility == View.VISIBLE || main.findViewById<View>(R.id.tvNoItems)?.visibility == View.VISIBLE }
    }
}
