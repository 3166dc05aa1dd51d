package com.torralor

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torralor.activity.SplashActivity
import org.junit.Test
import org.robolectric.Robolectric

/** The start (README): launches the app as its launcher does and prints the texts the first screen shows. */
class AppStart : Phone() {
    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { true }
        println(texts(splash.window.decorView).joinToString("\n"))
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString()).filter { it.isNotEmpty() }
        else -> emptyList()
    }
}
