/*
 * Stateless helpers. The network check, asset reading, date reformatting and distance are instance
 * methods, so callers need a Utils object, while progressDialog lives in the companion and needs
 * none.
 */
package com.torralor.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.view.Window
import android.widget.ProgressBar

import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class Utils {

    fun verifyAvailableNetwork(activity: Activity): Boolean {
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // When there is no active network the info is null and the result is false; otherwise the
        // result is whether that network is connected.
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    fun assetsJsonFile(fileName: String, context: Context): String {
        // Reads the whole asset as text. use closes the reader even when reading throws, and a
        // missing file throws from open.
        return context.assets.open(fileName).bufferedReader().use { it.readText() }
    }

    // "yyyy-MM-dd HH:mm:ss" as "dd MMM yyyy, hh:mm a"; other text comes back unchanged
    fun changeDate(date: String): String {
        return try {
            // Both formatters are built on each call, so no SimpleDateFormat is shared across
            // threads; month names and AM/PM follow the device locale.
            val input = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val output = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
            output.format(input.parse(date)!!)
        } catch (e: Exception) {
            date
        }
    }

    // great-circle distance in km
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        // 6371 is the Earth's mean radius in km. Points one degree of latitude apart on the same
        // meridian come out near 111.2 km.
        return 6371.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    companion object {
        fun progressDialog(context: Context): Dialog {
            val dialog = Dialog(context)
            // The title feature must be requested before setContentView. Because the dialog is
            // non-cancelable, it stays up until the caller dismisses it.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(ProgressBar(context))
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setCancelable(false)
            return dialog
        }
    }
}
