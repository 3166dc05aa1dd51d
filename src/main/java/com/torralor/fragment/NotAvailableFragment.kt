/*
 * Shows a full-screen notice when the app cannot serve the user, and picks one of two messages
 * from the first saved address in the shared user data. onViewCreated hides the bottom navigation
 * and checks that address. If it has both coordinates, the screen shows the address with an
 * out-of-area message; otherwise the address line is hidden and the user is asked to set a
 * location. In both cases the one button leads to the address screen through onClick.
 */
package com.torralor.fragment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton
import com.torralor.R
import com.torralor.activity.AddressActivity
import com.torralor.activity.MainActivity.Companion.bottomNavView
import com.torralor.activity.MainActivity.Companion.userData

class NotAvailableFragment : Fragment(), View.OnClickListener {

    private val TAG = NotAvailableFragment::class.java.simpleName
    private var root: View? = null
    private var sharedPreferences: SharedPreferences? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_not_available, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // bottomNavView and userData are companion-level values on the main activity, so both must
        // be set before this view is created or the !! operators throw.
        bottomNavView!!.visibility = View.GONE

        sharedPreferences = requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // Only the first entry of addressList is checked: a null or empty list, or an empty or
        // missing latitude or longitude, sends control to the else branch.
        if (userData!!.addressList!=null && userData!!.addressList!!.isNotEmpty()
            && !userData!!.addressList!![0].lattitude.isNullOrEmpty()
            && !userData!!.addressList!![0].longitude.isNullOrEmpty()){
            // an address is set, but it lies outside the delivery area
            requireView().findViewById<TextView>(R.id.tvAddress).text="${userData!!.addressList!![0].address}, ${userData!!.addressList!![0].landmark}, ${userData!!.addressList!![0].city}, ${userData!!.addressList!![0].state}, ${userData!!.addressList!![0].country}"
            requireView().findViewById<TextView>(R.id.tvMsgHeader).text="Sorry, we don't deliver on this locality"
            requireView().findViewById<TextView>(R.id.tvMsg).text="Currently we are delivering in Muzaffarnagar, Uttar Pradesh, India.\nPlease keep in touch with us we'll let you know when we are available on you location."
            requireView().findViewById<MaterialButton>(R.id.btnChange).text="Change Location"
            requireView().findViewById<MaterialButton>(R.id.btnChange).setOnClickListener(this)

        }else{
            // no address with coordinates has been selected yet
            requireView().findViewById<TextView>(R.id.tvAddress).visibility=View.GONE
            // The address line stays hidden in this branch, so only the greeting, the prompt and
            // the button text are filled in.
            requireView().findViewById<TextView>(R.id.tvMsgHeader).text="Hi, nice to meet you?"
            requireView().findViewById<TextView>(R.id.tvMsg).text="Set your location to start exploring daily need products."
            requireView().findViewById<MaterialButton>(R.id.btnChange).text="Set your Location"
            requireView().findViewById<MaterialButton>(R.id.btnChange).setOnClickListener(this)
        }
    }

    /**
     * Both branches register this fragment as the button's listener, so btnChange is the only id
     * handled here.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.btnChange) {
            // The address screen is started as a new activity, and this fragment does not finish
            // or remove itself.
            startActivity(Intent(activity,AddressActivity::class.java))
        }
    }
}
