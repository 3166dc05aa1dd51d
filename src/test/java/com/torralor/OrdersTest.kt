/*
 * Tests the account's order list and the order details screen against the loopback server. order()
 * places orders by posting straight to the server with the ids the logged-in app keeps. The app
 * sees them only when openOrders() switches to Account, taps Orders and waits for the expected row
 * count. row() reads a view holder, which exists only for a bound row, so it can give null; tests
 * scroll and wait before using a row.
 */
package com.torralor

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import com.torralor.activity.MainActivity
import com.torralor.fragment.OrderDetailsFragment
import com.torralor.fragment.OrdersFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class OrdersTest : Phone() {
    @Test
    fun accountOrdersListsThemNewestFirstAndOneOpensItsDetails() {
        val main = user(newNumber())
        val first = order(main, 1, "1")
        // The second order holds products 5 and 9, which gives the "2 Items" below, and as the
        // newer order it takes row 0.
        val second = order(main, 3, "5", "9")
        openOrders(main, 2)
        assertEquals("Order #" + second["order_no"].asString, rowText(main, 0, R.id.tvOrder))
        assertEquals("2 Items", rowText(main, 0, R.id.tvQty))
        assertEquals("Pending", rowText(main, 0, R.id.tvOrderStatus))
        assertEquals("Order #" + first["order_no"].asString, rowText(main, 1, R.id.tvOrder))
        row(main, 1)!!.performClick()
        waitFor { screen(main) is OrderDetailsFragment && text(main, R.id.tvTitle) == "Order #" + first["order_no"].asString }
        assertEquals(1, main.findViewById<RecyclerView>(R.id.recyclerViewOrderItems).adapter!!.itemCount)
        assertEquals("₹54.0", text(main, R.id.tvItemTotal))
        assertEquals("4B, 12, Muzaffarnagar", text(main, R.id.tvAddressDetails))
    }

    @Test
    fun detailsTimelineFollowsTheStatusAndNamesThePaymentMode() {
        val main = user(newNumber())
        val modes = listOf(1, 2, 3, 1, 3)
        // The i-th order is then set to status i + 1, so the order for status k is placed[k - 1]
        // and has payment mode modes[k - 1].
        val placed = modes.map { order(main, it, "1") }
        placed.forEachIndexed { i, o -> server.setOrderStatus(o["order_id"].asInt, i + 1) }
        val steps = listOf(R.id.layoutPending, R.id.layoutConfirm, R.id.layoutDelivery, R.id.layoutDelivered, R.id.layoutCancel)
        // Indexes into steps that should be visible for each status: status 5, cancelled, shows
        // pending, confirm and delivery but not delivered.
        val shown = mapOf(1 to listOf(0), 2 to listOf(0, 1), 3 to listOf(0, 1, 2), 4 to listOf(0, 1, 2, 3), 5 to listOf(0, 1, 2, 4))
        val paid = mapOf(1 to "Cash on delivery", 2 to "Paid: Using Paytm", 3 to "Paid: Using UPI")
        // A two-digit day, three-letter month and four-digit year, then a 12-hour time with AM or
        // PM.
        val date = Regex("\\d{2} \\w{3} \\d{4}, \\d{2}:\\d{2} [AP]M")
        openOrders(main, 5)
        for (status in 1..5) {
            // Newest first puts status 1 at row 4 and status 5 at row 0. Scrolling lets the row
            // get bound, so row() stops giving null.
            main.findViewById<RecyclerView>(R.id.recyclerViewOrders).scrollToPosition(5 - status) // newest first
            waitFor { row(main, 5 - status) != null }
            row(main, 5 - status)!!.performClick()
            waitFor { screen(main) is OrderDetailsFragment && text(main, R.id.tvTitle) == "Order #" + placed[status - 1]["order_no"].asString }
            assertEquals("status $status", shown[status]!!.map { steps[it] }, steps.filter { main.findViewById<View>(it).visibility == View.VISIBLE })
            assertEquals(paid[modes[status - 1]], text(main, R.id.tvPaidVia))
            // The timeline step for the current status is the last one shown, and its time must
            // hold a formatted date.
            val lastTime = listOf(R.id.tvPendingTime, R.id.tvConfirmTime, R.id.tvDeliveryTime, R.id.tvDeliveredTime, R.id.tvCancelTime)[status - 1]
            assertTrue(text(main, lastTime), text(main, lastTime).matches(date))
            click(main, R.id.ivBack)
            // The wait also covers the list being attached again, so the next row lookup can find
            // bound view holders.
            waitFor { screen(main) is OrdersFragment && main.findViewById<View>(R.id.recyclerViewOrders)?.isAttachedToWindow == true }
        }
    }

    @Test
    fun backingOutOfAnOrderBeforeItsDetailsArriveIsSafe() {
        val main = user(newNumber())
        order(main, 1, "1")
        openOrders(main, 1)
        synchronized(server) { // the server answers the details' call only once the list shows again
            row(main, 0)!!.performClick()
            waitFor { screen(main) is OrderDetailsFragment }
            click(main, R.id.ivBack)
            waitFor { screen(main) is OrdersFragment }
        }
        // The loop runs the main looper for about a second after leaving, so a late details answer
        // can arrive. The list must still hold its one order.
        val end = System.currentTimeMillis() + 1000
        waitFor { System.currentTimeMillis() > end }
        assertEquals(1, main.findViewById<RecyclerView>(R.id.recyclerViewOrders).adapter!!.itemCount)
    }

    @Test
    fun aFailedLoadEndsTheShimmerOfTheListAndTheDetails() {
        val main = user(newNumber())
        order(main, 1, "1")
        openOrders(main, 1)
        // Every later request goes to a port where nothing listens, so the details load and the
        // reopened list load both fail.
        serverDown()
        row(main, 0)!!.performClick()
        waitFor { screen(main) is OrderDetailsFragment && main.findViewById<View>(R.id.shimmerLayoutOrder).visibility == View.GONE }
        assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        click(main, R.id.ivBack)
        waitFor { screen(main) is OrdersFragment }
        // A second back leaves the list for Account. Reopening Orders while the server is down
        // must show the no-result text with the list's shimmer hidden.
        click(main, R.id.ivBack)
        waitFor { main.findViewById<View>(R.id.tvOrders) != null }
        click(main, R.id.tvOrders)
        waitFor { main.findViewById<View>(R.id.tvNoResult)?.visibility == View.VISIBLE }
        assertEquals(View.GONE, main.findViewById<View>(R.id.shimmerLayoutOrders).visibility)
    }

    /** Places an order of [proIds] (one each) with the given payment mode, as the cart screen posts it. */
    private fun order(main: MainActivity, mode: Int, vararg proIds: String): JsonObject {
        val ids = ids(main)
        proIds.forEach { call("add_to_cart/$ids/$it") }
        // The server takes product ids and quantities as comma-separated lists in matching order,
        // here a quantity of 1 for each product.
        return call("make_order/$ids", "product_id" to proIds.joinToString(", "), "cart_qty" to proIds.joinToString(", ") { "1" },
            "payment_mode" to mode.toString()).getAsJsonObject("recent_order")
    }

    private fun openOrders(main: MainActivity, count: Int) {
        main.findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId = R.id.navigation_account
        waitFor { main.findViewById<View>(R.id.tvOrders) != null }
        click(main, R.id.tvOrders)
        // The count alone is not enough: row 0 must also be bound before callers read rows.
        waitFor { main.findViewById<RecyclerView>(R.id.recyclerViewOrders)?.adapter?.itemCount == count && row(main, 0) != null }
    }

    private fun row(main: MainActivity, position: Int) =
        main.findViewById<RecyclerView>(R.id.recyclerViewOrders).findViewHolderForAdapterPosition(position)?.itemView

    private fun rowText(main: MainActivity, position: Int, id: Int) = row(main, position)!!.findViewById<TextView>(id).text.toString()
}
