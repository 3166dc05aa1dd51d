/*
 * Shows the signed-in user's profile and a menu of account actions, reading profile values from
 * the private "USER_DATA" shared preferences. onViewCreated shows MainActivity's bottom bar, sets
 * up the preferences handle and routes every menu view's clicks to the single onClick. onClick
 * dispatches by view id to activities, a fragment swap, external intents or the logout dialog.
 * onResume refills the name, phone number and picture each time the fragment returns to the
 * foreground, so profile edits appear without recreating the view. Logout clears the same
 * preferences and moves to the splash screen.
 */
package com.torralor.fragment

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseAuth
import com.torralor.R
import com.torralor.activity.AddressActivity
import com.torralor.activity.EditProfileActivity
import com.torralor.activity.MainActivity
import com.torralor.activity.SplashActivity
import androidx.fragment.app.Fragment
import kotlinx.android.synthetic.main.fragment_account.*

class AccountFragment : Fragment(), View.OnClickListener {

    private var root: View? = null

    private lateinit var sharedPreferences: SharedPreferences

    private var apiDataReceived = false

    private val TAG = AccountFragment::class.java.simpleName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        MainActivity.loadPage = false
        // The !! requires MainActivity to have set its bottom navigation view before this screen
        // is shown; the bar is forced back into view here.
        MainActivity.bottomNavView!!.visibility = View.VISIBLE

        // Must be assigned here because onResume, which always runs after onViewCreated, reads it;
        // logOut clears this same file.
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (activity as MainActivity).setBadge(true)
        }

        tvVersion.text = "v1.0.4"
        // All menu items share this fragment as their listener, and onClick tells them apart by
        // view id.
        tvEdit.setOnClickListener(this)
        tvManageAddresses.setOnClickListener(this)
        tvOrders.setOnClickListener(this)
        tvAbout.setOnClickListener(this)
        tvShare.setOnClickListener(this)
        tvRateUs.setOnClickListener(this)
        tvSendEmail.setOnClickListener(this)
        tvLogOut.setOnClickListener(this)
    }

    @SuppressLint("SetTextI18n")
    override fun onResume() {
        super.onResume()
        // getString returns null for a missing key, and a null text leaves the view empty, but the
        // phone line concatenates strings, so with both keys absent it reads "null-null".
        tvName.text = sharedPreferences.getString("NAME", null)
        tvMobileNumber.text =
            sharedPreferences.getString("COUNTRY_CODE", null) + "-" + sharedPreferences.getString(
                "MOBILE_NO",
                null
            )
        Glide.with(activity!!)
            .load(sharedPreferences.getString("DEFAULT_PICTURE_URL", null))
            .placeholder(R.drawable.ic_profile_placeholder).into(ivProfilePic)
    }

    // view!! relies on the listener being attached only to the real menu views set up in
    // onViewCreated.
    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.tvEdit -> startActivity(Intent(activity, EditProfileActivity::class.java))
            // Swaps the orders list into the activity's frame container and records the change on
            // the back stack so Back returns here.
            R.id.tvOrders -> {
                val fragment: Fragment = OrdersFragment()
                val transaction = activity!!.supportFragmentManager.beginTransaction()
                transaction.replace(R.id.frameLayout, fragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }
            R.id.tvAbout -> startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://grocery-shop.example/")
                )
            )
            R.id.tvShare -> {
                // The invitation text starts with the stored user name, followed by fixed
                // promotional text and a store link.
                val message =
                    sharedPreferences.getString("NAME", null) + " invited you to Download 'Torralor - Online Grocery Shopping App'.\nShop from 10,000+ products across 500+ brands and get them delivered to your doorstep in a hour.\nhttps://play.google.com/store/apps/details?id=com.torralor"
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    putExtra(Intent.EXTRA_TEXT, message)
                    type = "text/plain"
                }
                // A chooser lets the user pick which app receives the plain-text share.
                startActivity(Intent.createChooser(sendIntent, "Share"))
            }
            // Starting a market: URI throws ActivityNotFoundException when no installed app
            // handles it, and the catch turns that into a toast.
            R.id.tvRateUs -> try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.torralor")
                    )
                )
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(activity!!, "No app store installed.", Toast.LENGTH_SHORT).show()
            }
            R.id.tvSendEmail -> {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("info@grocery-shop.example"))
                // setPackage restricts delivery to a single package; any ActivityNotFoundException
                // from starting the chooser is reported by the toast below.
                intent.setPackage("com.google.android.gm")
                try {
                    startActivity(
                        Intent.createChooser(
                            intent,
                            "Send email using..."
                        )
                    )
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(activity!!, "No email clients installed.", Toast.LENGTH_SHORT).show()
                }
            }
            R.id.tvManageAddresses -> startActivity(
                Intent(
                    activity,
                    AddressActivity::class.java
                )
            )
            R.id.tvLogOut -> logOut()
        }
    }

    /*
    * Log out from account
    * */
    private fun logOut() {
        // The dialog is not cancelable, so it closes only through Yes or No.
        MaterialAlertDialogBuilder(activity!!)
            .setTitle(R.string.exit)
            .setMessage(R.string.logout_message)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { dialog: DialogInterface, _: Int ->
                FirebaseAuth.getInstance().signOut()
                dialog.dismiss()

                // commit writes synchronously, so every stored profile value is gone before the
                // splash screen starts and reads them.
                val editor: SharedPreferences.Editor = sharedPreferences.edit()
                editor.clear()
                editor.commit()

                val intent = Intent(activity!!, SplashActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                // finish() ends the hosting activity so it does not remain behind the splash
                // screen.
                activity!!.finish()
            }.setNegativeButton(R.string.no) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
            .show()
    }
}
