/*
 * Robolectric tests that walk from the home category list into a category's subcategory grid, and
 * on to a subcategory's product list. screenShown waits for each screen's fragment, and rowsShown
 * waits for a list's row count. Rows are tapped by index through ProductRows.row, which first lays
 * the list out so the row exists. The back arrow or back press returns one level. Empty answers
 * and a stopped server are checked by waiting for the loading shimmer to hide, then reading what
 * is left on screen.
 */
package com.torralor

import android.view.View
import android.widget.TextView
import com.torralor.fragment.CategoryProductsFragment
import com.torralor.fragment.HomeFragment
import com.torralor.fragment.SubCategoryFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class CategoryTest : Phone() {
    /**
     * Reads the title label of the given screen.
     */
    private fun title(screen: View) = screen.findViewById<TextView>(R.id.tvTitle).text.toString()

    @Test
    fun categoryOpensItsSubcategoriesAndASubcategoryItsProducts() {
        val main = user(newNumber())
        // Home shows five categories; index 0 is Fruits & Vegetables.
        ProductRows.row(rowsShown(screenShown(main, HomeFragment::class.java), R.id.recyclerViewCategories, 5), 0).performClick()
        val subcategories = screenShown(main, SubCategoryFragment::class.java)
        val grid = rowsShown(subcategories, R.id.recyclerViewSubCategories, 2)
        assertEquals("Fruits & Vegetables", title(subcategories))
        assertEquals(listOf("Fresh Fruits", "Fresh Vegetables"), (0..1).map { ProductRows.text(grid, it, R.id.tvTitle) })

        // Subcategory 1, Fresh Vegetables, opens its four products.
        ProductRows.row(grid, 1).performClick()
        val products = screenShown(main, CategoryProductsFragment::class.java)
        val rows = rowsShown(products, R.id.recyclerViewCategoriesProducts, 4)
        assertEquals("Fresh Vegetables", title(products))
        assertEquals(listOf("Tomato Hybrid", "Onion", "Potato", "Spinach"), (0..3).map { ProductRows.text(rows, it, R.id.tvTitle) })

        // Back returns to the same category's subcategories, title kept.
        products.findViewById<View>(R.id.ivBack).performClick()
        assertEquals("Fruits & Vegetables", title(screenShown(main, SubCategoryFragment::class.java)))
    }

    @Test
    fun categoryWithoutSubcategoriesShowsAnEmptyGridAndSubcategoryWithoutProductsNoData() {
        val main = user(newNumber())
        ProductRows.row(rowsShown(screenShown(main, HomeFragment::class.java), R.id.recyclerViewCategories, 5), 4).performClick() // Personal Care
        val empty = screenShown(main, SubCategoryFragment::class.java)
        // Waiting for the shimmer to hide means loading has ended, so the hidden grid is the final
        // state and not a grid still loading.
        waitFor { empty.findViewById<View>(R.id.shimmerLayoutSubCategories).visibility == View.GONE }
        assertEquals("Personal Care", title(empty))
        assertEquals(View.GONE, empty.findViewById<View>(R.id.recyclerViewSubCategories).visibility)

        empty.findViewById<View>(R.id.ivBack).performClick()
        ProductRows.row(rowsShown(screenShown(main, HomeFragment::class.java), R.id.recyclerViewCategories, 5), 3).performClick() // Snacks & Beverages
        ProductRows.row(rowsShown(screenShown(main, SubCategoryFragment::class.java), R.id.recyclerViewSubCategories, 3), 2).performClick() // Cold Drinks
        val products = screenShown(main, CategoryProductsFragment::class.java)
        // A subcategory with no products shows the "No data" label in place of the list.
        waitFor { products.findViewById<View>(R.id.tvNoData).visibility == View.VISIBLE }
        assertEquals("No data", products.findViewById<TextView>(R.id.tvNoData).text.toString())
        assertEquals(View.GONE, products.findViewById<View>(R.id.recyclerViewCategoriesProducts).visibility)
    }

    @Test
    fun withTheServerDownProductsShowNoDataSubcategoriesStopLoadingAndLeavingFirstIsSafe() {
        val main = user(newNumber())
        // Held so the home list can be tapped again after backing out of the screens above it.
        val categories = rowsShown(screenShown(main, HomeFragment::class.java), R.id.recyclerViewCategories, 5)
        ProductRows.row(categories, 0).performClick()
        val grid = rowsShown(screenShown(main, SubCategoryFragment::class.java), R.id.recyclerViewSubCategories, 2)
        // Stopped only after the grid has loaded, so the failure falls on the product list.
        serverDown()
        ProductRows.row(grid, 1).performClick()
        val products = screenShown(main, CategoryProductsFragment::class.java)
        waitFor { products.findViewById<View>(R.id.shimmerLayoutCategoriesProducts).visibility == View.GONE }
        assertEquals(View.VISIBLE, products.findViewById<View>(R.id.tvNoData).visibility)

        products.findViewById<View>(R.id.ivBack).performClick()
        screenShown(main, SubCategoryFragment::class.java).findViewById<View>(R.id.ivBack).performClick()
        ProductRows.row(categories, 1).performClick()
        val subcategories = screenShown(main, SubCategoryFragment::class.java)
        waitFor { subcategories.findViewById<View>(R.id.shimmerLayoutSubCategories).visibility == View.GONE }
        // A failed subcategory load ends its shimmer and shows this toast.
        assertEquals("No internet connection. Please try again.", ShadowToast.getTextOfLatestToast())

        subcategories.findViewById<View>(R.id.ivBack).performClick()
        ProductRows.row(categories, 2).performClick()
        // Leaves the subcategory screen while its call is still pending.
        main.onBackPressed() // before the server's answer
        // Twenty short sleeps, each followed by a wait, give the late answer time to arrive. Home
        // must still be the screen shown.
        repeat(20) { Thread.sleep(20); waitFor { true } }
        assertEquals(true, screen(main) is HomeFragment)
    }
}
