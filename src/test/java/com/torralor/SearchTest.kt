/*
 * Tests the search screen opened from the bottom bar. It covers the start prompt, results for
 * words that match product, category or subcategory names, the three-letter minimum, and answers
 * to older queries arriving late. The type() helper waits until the shimmer is hidden and, when
 * rows are expected, until the list's adapter object has been replaced, which marks new results.
 */
package com.torralor

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.torralor.fragment.SearchFragment
import org.junit.Assert.assertEquals
import org.junit.Test

class SearchTest : Phone() {
    /** Opens Search from the bottom bar and returns its screen. */
    private fun search(): View {
        val main = user(newNumber())
        main.findViewById<View>(R.id.navigation_search).performClick()
        return screenShown(main, SearchFragment::class.java)
    }

    private fun titles(screen: View): List<String> {
        val list = screen.findViewById<RecyclerView>(R.id.recyclerViewSearch)
        return (0 until ProductRows.count(list)).map { ProductRows.text(list, it, R.id.tvTitle) }
    }

    /** Types [text] and waits for the results, or for the search to settle without any. */
    private fun type(screen: View, text: String, rows: Int) {
        // The old adapter is kept only to recognise a replaced one. When no rows are expected, the
        // hidden shimmer alone ends the wait.
        val before = screen.findViewById<RecyclerView>(R.id.recyclerViewSearch).adapter
        screen.findViewById<EditText>(R.id.etSearch).setText(text)
        waitFor { screen.findViewById<View>(R.id.shimmerLayoutSearch).visibility == View.GONE &&
            (rows == 0 || screen.findViewById<RecyclerView>(R.id.recyclerViewSearch).adapter !== before) }
        // A hidden list counts as zero rows, whatever its adapter still holds.
        assertEquals(rows, if (screen.findViewById<View>(R.id.recyclerViewSearch).visibility == View.VISIBLE) titles(screen).size else 0)
    }

    private fun startShown(screen: View) = listOf(R.id.lottieAnimation, R.id.tvSearchMsg, R.id.recyclerViewSearch, R.id.ivClear)
        .map { screen.findViewById<View>(it).visibility } == listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE)

    @Test
    fun searchListsMatchesAndClearingRestoresTheStart() {
        val screen = search()
        assertEquals(true, startShown(screen))
        type(screen, "amul", 3)
        assertEquals(listOf("Taaza Toned Milk", "Salted Butter", "Pure Ghee"), titles(screen))
        screen.findViewById<View>(R.id.ivClear).performClick()
        assertEquals("", screen.findViewById<EditText>(R.id.etSearch).text.toString())
        assertEquals(true, startShown(screen))
    }

    @Test
    fun twoLettersDoNotSearchAndCategorySubcategoryAndNoMatchAnswersShow() {
        val screen = search()
        // Two letters start no search, so the list never gets an adapter and the message stays.
        type(screen, "te", 0)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvSearchMsg).visibility)
        assertEquals(null, screen.findViewById<RecyclerView>(R.id.recyclerViewSearch).adapter)
        type(screen, "tea", 2) // the subcategory Tea & Coffee
        assertEquals(listOf("Tea Gold", "Classic Instant Coffee"), titles(screen))
        type(screen, "dairy", 5) // the category Dairy & Bakery
        assertEquals("Taaza Toned Milk", titles(screen)[0])
        type(screen, "xyz", 0)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvSearchMsg).visibility)
    }

    @Test
    fun anAnswerToAnEarlierQueryReplacesNeitherTheClearedFieldNorTheLatestSearch() {
        val screen = search()
        screen.findViewById<EditText>(R.id.etSearch).setText("amul")
        screen.findViewById<View>(R.id.ivClear).performClick() // before the answer
        // Twenty rounds of a 20 ms sleep and a main-looper idle give the "amul" answer time to
        // arrive after the field was cleared. The start state must still show.
        repeat(20) { Thread.sleep(20); waitFor { true } } // the answer comes in
        assertEquals(true, startShown(screen))

        screen.findViewById<EditText>(R.id.etSearch).setText("amul")
        // "amul" is in the field and its search may still be out. The "amulx" search then fails,
        // and the list must stay hidden even if the "amul" answer comes late.
        serverDown() // the next letter's search fails at once
        type(screen, "amulx", 0)
        repeat(20) { Thread.sleep(20); waitFor { true } }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.recyclerViewSearch).visibility)
    }
}
