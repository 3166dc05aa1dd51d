/*
 * Robolectric tests of cart changes made from product rows on the home, subcategory and search
 * lists. Each test taps Add, plus or minus on a row, then waits for the server cart or the local
 * shared cart, keyed by product id, to reach an expected map. tapFails does the same with the
 * server down and expects the row to return to its earlier count. Together the tests cover stock
 * limits, the cart badge, failed changes and leaving a list before the server answers.
 */
package com.torralor

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torralor.activity.MainActivity
import com.torralor.fragment.CategoryProductsFragment
import com.torralor.fragment.HomeFragment
import com.torralor.fragment.SearchFragment
import com.torralor.fragment.SubCategoryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class CartChangesTest : Phone() {
    /**
     * Home's product list, obtained through rowsShown with 10 rows expected.
     */
    private fun homeProducts(main: MainActivity) = rowsShown(screenShown(main, HomeFragment::class.java), R.id.recyclerViewProducts, 10)

    /**
     * getBadge returns null when no badge exists, and the tests read that as no badge.
     */
    private fun badge(main: MainActivity) = main.findViewById<BottomNavigationView>(R.id.bottomNavView).getBadge(R.id.navigation_cart)

    /** The count row [i] shows, "0" when it shows Add. */
    private fun shown(list: RecyclerView, i: Int) =
        if (ProductRows.row(list, i).findViewById<View>(R.id.tvAdd).visibility == View.VISIBLE) "0" else ProductRows.text(list, i, R.id.tvCount)

    /** Taps [id] in row [i] with the server down and waits for the row to show its count from before. */
    private fun tapFails(list: RecyclerView, i: Int, id: Int) {
        // The count is captured before the server goes down, so the wait can check that the row
        // went back to it.
        val before = shown(list, i)
        serverDown()
        ProductRows.tap(list, i, id)
        waitFor { shown(list, i) == before }
        // The server is brought back up at once, so later taps in the same test reach it.
        serverUp()
    }

    @Test
    fun addsAndRemovesFromHomeSubcategoryAndSearchListsReachTheServerCart() {
        val main = user(newNumber())
        val home = screenShown(main, HomeFragment::class.java)
        ProductRows.tap(rowsShown(home, R.id.recyclerViewProducts, 10), 0, R.id.tvAdd) // Banana Robusta
        waitFor { ProductRows.serverCart(this, main) == mapOf("1" to 1) }

        ProductRows.row(rowsShown(home, R.id.recyclerViewCategories, 5), 1).performClick() // Dairy & Bakery
        ProductRows.row(rowsShown(screenShown(main, SubCategoryFragment::class.java), R.id.recyclerViewSubCategories, 2), 0).performClick() // Milk & Curd
        ProductRows.tap(rowsShown(screenShown(main, CategoryProductsFragment::class.java), R.id.recyclerViewCategoriesProducts, 3), 1, R.id.tvAdd) // Classic Dahi
        waitFor { ProductRows.serverCart(this, main) == mapOf("1" to 1, "10" to 1) }

        main.findViewById<View>(R.id.navigation_search).performClick()
        val search = screenShown(main, SearchFragment::class.java)
        search.findViewById<EditText>(R.id.etSearch).setText("banana")
        val found = rowsShown(search, R.id.recyclerViewSearch, 1)
        // The search row already shows 1, so a change made on home is seen by the search list.
        assertEquals("1", ProductRows.text(found, 0, R.id.tvCount))
        ProductRows.tap(found, 0, R.id.ivAdd)
        waitFor { ProductRows.serverCart(this, main) == mapOf("1" to 2, "10" to 1) }
        ProductRows.tap(found, 0, R.id.ivRemove)
        ProductRows.tap(found, 0, R.id.ivRemove)
        // Two removes from quantity 2 drop the id from the server cart entirely rather than
        // leaving a 0 entry, and the row shows Add again.
        waitFor { ProductRows.serverCart(this, main) == mapOf("10" to 1) }
        assertEquals(View.VISIBLE, ProductRows.row(found, 0).findViewById<View>(R.id.tvAdd).visibility)
    }

    @Test
    fun addingPastTheStockToastsAndAddsNothing() {
        val main = user(newNumber())
        val list = homeProducts(main)
        ProductRows.tap(list, 2, R.id.tvAdd) // Pomegranate: 3 in stock
        // Add followed by two plus taps makes 3, equal to the stock.
        ProductRows.tap(list, 2, R.id.ivAdd)
        ProductRows.tap(list, 2, R.id.ivAdd)
        waitFor { ProductRows.serverCart(this, main) == mapOf("3" to 3) }
        // The fourth tap must toast and leave both the row and, after pending work runs, the
        // server at 3.
        ProductRows.tap(list, 2, R.id.ivAdd)
        assertEquals("You can't add more then 3 Pomegranate in a cart.", ShadowToast.getTextOfLatestToast())
        assertEquals("3", ProductRows.text(list, 2, R.id.tvCount))
        waitFor { true }
        assertEquals(mapOf("3" to 3), ProductRows.serverCart(this, main))
    }

    @Test
    fun theSharedCartAndTheBadgeFollowEachChange() {
        val main = user(newNumber())
        val list = homeProducts(main)
        fun tap(row: Int, id: Int, cart: Map<String, Int>) {
            ProductRows.tap(list, row, id)
            // Each step waits on the local cart before the badge is checked.
            waitFor { ProductRows.localCart() == cart }
        }
        assertNull(badge(main))
        tap(0, R.id.tvAdd, mapOf("1" to 1))
        tap(0, R.id.ivAdd, mapOf("1" to 2))
        tap(1, R.id.tvAdd, mapOf("1" to 2, "2" to 1))
        // The badge sums quantities: 2 of id 1 plus 1 of id 2 gives 3.
        assertEquals(3, badge(main)!!.number)
        tap(0, R.id.ivRemove, mapOf("1" to 1, "2" to 1))
        assertEquals(2, badge(main)!!.number)
        tap(0, R.id.ivRemove, mapOf("2" to 1))
        tap(1, R.id.ivRemove, mapOf())
        // With the cart empty, the badge is removed rather than shown as 0.
        assertNull(badge(main))
    }

    @Test
    fun aChangeTheServerMissesGoesBackOnTheRowInHomeSubcategoryAndSearchLists() {
        val main = user(newNumber())
        val home = homeProducts(main)
        ProductRows.tap(home, 0, R.id.tvAdd) // Banana Robusta
        waitFor { ProductRows.localCart() == mapOf("1" to 1) }
        tapFails(home, 0, R.id.ivAdd)
        tapFails(home, 0, R.id.ivRemove)

        ProductRows.row(rowsShown(screenShown(main, HomeFragment::class.java), R.id.recyclerViewCategories, 5), 1).performClick() // Dairy & Bakery
        ProductRows.row(rowsShown(screenShown(main, SubCategoryFragment::class.java), R.id.recyclerViewSubCategories, 2), 0).performClick() // Milk & Curd
        val dairy = rowsShown(screenShown(main, CategoryProductsFragment::class.java), R.id.recyclerViewCategoriesProducts, 3)
        // The first Add fails and is undone, so it is the next Add that puts id 10 in the cart.
        tapFails(dairy, 1, R.id.tvAdd) // Classic Dahi
        ProductRows.tap(dairy, 1, R.id.tvAdd)
        waitFor { ProductRows.localCart() == mapOf("1" to 1, "10" to 1) }
        tapFails(dairy, 1, R.id.ivRemove)

        main.findViewById<View>(R.id.navigation_search).performClick()
        val search = screenShown(main, SearchFragment::class.java)
        search.findViewById<EditText>(R.id.etSearch).setText("banana")
        val found = rowsShown(search, R.id.recyclerViewSearch, 1)
        tapFails(found, 0, R.id.ivAdd)
        tapFails(found, 0, R.id.ivRemove)
        // Only the successful taps reached the server. Each failed change was undone, leaving 1 of
        // id 1 and 1 of id 10.
        assertEquals(mapOf("1" to 1, "10" to 1), ProductRows.serverCart(this, main))
    }

    @Test
    fun leavingAListBeforeTheServerAnswersKeepsTheChange() {
        val main = user(newNumber())
        ProductRows.tap(homeProducts(main), 0, R.id.tvAdd)
        // Switching tabs straight after the tap, before any wait, checks that the change still
        // completes once its list is gone.
        main.findViewById<View>(R.id.navigation_search).performClick()
        waitFor { ProductRows.localCart() == mapOf("1" to 1) }

        val search = screenShown(main, SearchFragment::class.java)
        search.findViewById<EditText>(R.id.etSearch).setText("banana")
        ProductRows.tap(rowsShown(search, R.id.recyclerViewSearch, 1), 0, R.id.ivRemove)
        main.findViewById<View>(R.id.navigation_home).performClick()
        waitFor { ProductRows.localCart() == mapOf<String, Int>() }

        ProductRows.row(rowsShown(screenShown(main, HomeFragment::class.java), R.id.recyclerViewCategories, 5), 1).performClick() // Dairy & Bakery
        // Each pass opens Milk & Curd, taps a row and backs out at once. The Add pass must leave
        // id 10 at 1, and the remove pass must then empty the cart.
        for ((id, cart) in listOf(R.id.tvAdd to mapOf("10" to 1), R.id.ivRemove to mapOf())) {
            ProductRows.row(rowsShown(screenShown(main, SubCategoryFragment::class.java), R.id.recyclerViewSubCategories, 2), 0).performClick()
            val dairy = screenShown(main, CategoryProductsFragment::class.java)
            ProductRows.tap(rowsShown(dairy, R.id.recyclerViewCategoriesProducts, 3), 1, id) // Classic Dahi
            dairy.findViewById<View>(R.id.ivBack).performClick()
            waitFor { ProductRows.localCart() == cart }
        }
    }
}
