package com.torralor

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.torralor.activity.MainActivity
import com.torralor.fragment.HomeFragment
import com.torralor.utils.CommonData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Waits for a screen of [type] above the bottom bar and returns its view. */
internal fun Phone.screenShown(main: MainActivity, type: Class<out Fragment>): View {
    waitFor { main.supportFragmentManager.findFragmentById(R.id.frameLayout).let { type.isInstance(it) && it!!.view != null } }
    return ProductRows.screen(main)
}

/** Waits for the list [id] on [screen] to hold [n] rows and returns it. */
internal fun Phone.rowsShown(screen: View, id: Int, n: Int): RecyclerView {
    waitFor { ProductRows.count(screen.findViewById(id)) == n }
    return screen.findViewById(id)
}

/** What a user does with a product list: find a row on screen, read it, tap in it, scroll to the end. */
internal object ProductRows {
    /** The view of the screen shown above the bottom bar. */
    fun screen(main: MainActivity): View = main.supportFragmentManager.findFragmentById(R.id.frameLayout)!!.requireView()

    fun count(list: RecyclerView?) = list?.adapter?.itemCount ?: 0

    /** Scrolls [i] into view and lays the list out, as the screen would, and returns its row. */
    fun row(list: RecyclerView, i: Int): View {
        list.scrollToPosition(i)
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun text(list: RecyclerView, i: Int, id: Int) = row(list, i).findViewById<TextView>(id).text.toString()

    fun tap(list: RecyclerView, i: Int, id: Int) = row(list, i).findViewById<View>(id).performClick()

    /** A downward fling to the end of the list. */
    fun scrollToEnd(list: RecyclerView) = list.scrollBy(0, 100_000)

    /** The cart the server holds for the logged-in user: pro_id to quantity. */
    fun serverCart(phone: Phone, activity: Activity): Map<String, Int> = phone.call("get_cart_list/${phone.ids(activity)}")
        .getAsJsonArray("cart_list").associate { it.asJsonObject["pro_id"].asString to it.asJsonObject["cart_qty"].asInt }

    fun localCart() = CommonData.cartArray!!.associate { it.proId!! to it.cartQty }
}

class HomeTest : Phone() {
    private fun products(main: MainActivity) = main.findViewById<RecyclerView>(R.id.recyclerViewProducts)

    /**
     * A finger dragged down the screen, as for pull-to-refresh. The refresh starts when the spinner's
     * animation ends, which a device's drawing reports and Robolectric's does not; that call is made here.
     */
    private fun pullDown(swipe: ViewGroup) {
        val t = SystemClock.uptimeMillis()
        for ((action, y) in listOf(ACTION_DOWN to 10f, ACTION_MOVE to 40f, ACTION_MOVE to 250f, ACTION_MOVE to 450f, ACTION_UP to 450f))
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        val spinner = (0 until swipe.childCount).map { swipe.getChildAt(it) }.single { it.animation != null }
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }

    @Test
    fun homeShowsAddressCategoriesAndFirstPageOfProducts() {
        val main = user(newNumber())
        val categories = main.findViewById<RecyclerView>(R.id.recyclerViewCategories)
        waitFor { ProductRows.count(categories) == 5 && ProductRows.count(products(main)) == 10 }
        assertEquals("4B, 12, Muzaffarnagar", main.findViewById<TextView>(R.id.tvAddressDetails).text.toString())
        assertEquals("Fruits & Vegetables", ProductRows.text(categories, 0, R.id.tvTitle))
        assertEquals("Banana Robusta", ProductRows.text(products(main), 0, R.id.tvTitle))
        assertEquals("10% OFF", ProductRows.text(products(main), 0, R.id.tvDiscount))
    }

    @Test
    fun scrollingAppendsPagesWithCartQuantitiesUntilTheLastAndPullingRestarts() {
        val main = user(newNumber())
        waitFor { ProductRows.count(products(main)) == 10 }
        ProductRows.scrollToEnd(products(main))
        waitFor { ProductRows.count(products(main)) == 20 }
        ProductRows.tap(products(main), 11, R.id.tvAdd) // Brown Bread, on page 2
        waitFor { ProductRows.localCart() == mapOf("12" to 1) }

        pullDown(main.findViewById(R.id.swipeRefreshLayout))
        waitFor { ProductRows.count(products(main)) == 10 }
        ProductRows.scrollToEnd(products(main))
        waitFor { ProductRows.count(products(main)) == 20 }
        assertEquals("1", ProductRows.text(products(main), 11, R.id.tvCount))

        ProductRows.scrollToEnd(products(main))
        waitFor { ProductRows.count(products(main)) == 25 }
        ProductRows.scrollToEnd(products(main))
        assertEquals(View.GONE, main.findViewById<View>(R.id.progressBar).visibility)
        waitFor { true }
        assertEquals(25, ProductRows.count(products(main)))
    }

    @Test
    fun aFailedPageIsAskedForAgainAndWithTheServerDownTheLoadingEnds() {
        val main = user(newNumber())
        waitFor { ProductRows.count(products(main)) == 10 }
        val home = screen(main) as HomeFragment
        val next = home.loadMoreUrl!!
        home.loadMoreUrl = next.replace(server.baseUrl(), "http://127.0.0.1:1/") // the server is gone when page 2 is asked for
        ProductRows.scrollToEnd(products(main))
        waitFor { main.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        home.loadMoreUrl = next // and back for the next try
        ProductRows.row(products(main), 0)
        ProductRows.scrollToEnd(products(main))
        waitFor { ProductRows.count(products(main)) == 20 }

        serverDown()
        main.findViewById<View>(R.id.navigation_search).performClick()
        main.findViewById<View>(R.id.navigation_home).performClick()
        val screen = screenShown(main, HomeFragment::class.java)
        waitFor { listOf(R.id.shimmerLayoutCategories, R.id.shimmerLayoutProducts).all { screen.findViewById<View>(it).visibility == View.GONE } }
        assertEquals("No internet connection. Please try again.", ShadowToast.getTextOfLatestToast())
    }
}
