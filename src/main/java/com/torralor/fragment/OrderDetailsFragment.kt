/*
 * Shows one order's details. On the first view creation it requests the order by the id in its
 * arguments through Volley, with a shimmer placeholder shown while waiting. When the response
 * status is true, it parses the body with Gson and fills a status timeline, the product list, the
 * savings and the price lines. The inflated root view and the apiDataReceived flag are kept on the
 * instance, so returning to this fragment reuses the filled screen instead of fetching again, and
 * only swipe-to-refresh asks again. Back, by key or by the back icon, either pops normally or,
 * when the shared goBackToHome flag is set, replaces the content with HomeFragment.
 */
package com.torralor.fragment

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alakh.expensemanager.util.VolleySingleton
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.gson.Gson
import com.torralor.R
import com.torralor.activity.MainActivity
import com.torralor.adapter.OrderProductsAdapter
import com.torralor.model.orderdetails.OrderDetails
import com.torralor.utils.CommonData
import com.torralor.utils.Utils

import java.math.BigDecimal
import java.math.RoundingMode

import org.json.JSONObject

/**
 * Implements View.OnClickListener only to route the back icon through onClick.
 */
class OrderDetailsFragment : Fragment(), View.OnClickListener {

    /**
     * Set only by a successful response in getOrderDetails and read by updateDetails, which runs
     * right after, so it is non-null whenever updateDetails runs.
     */
    private var orderDetails: OrderDetails? = null
    /**
     * Taken from the "id" argument in onViewCreated and used as the last path segment of the
     * request URL.
     */
    private var orderId: Int = 0

    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Cached so onCreateView inflates at most once per instance; onResume attaches the back key
     * listener to it.
     */
    private var root: View? = null
    /**
     * Set to true before the first request is even sent, including when offline, so later
     * onViewCreated calls on the same instance do not fetch.
     */
    private var apiDataReceived: Boolean = false
    private val TAG = OrderDetailsFragment::class.java.simpleName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // When the fragment comes back from the back stack its view is asked for again, and
        // returning the same root keeps the filled-in details and visibilities from before.
        if (root == null)
            root = inflater.inflate(R.layout.fragment_order_details, container, false)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Throws if the fragment was created without arguments; a Bundle without "id" yields 0.
        orderId = arguments!!.getInt("id")

        // Hides the activity's bottom navigation; nothing in this class shows it again.
        MainActivity.bottomNavView!!.visibility = View.GONE

        // Supplies USER_ID and AUTH_ID for the request URL in getOrderDetails, so it must be set
        // before any request is built.
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        if (!apiDataReceived) {
            apiDataReceived = true
            val utils = Utils()
            if (utils.verifyAvailableNetwork(activity!!)) {
                // The details layout is hidden and the shimmer shown until a response arrives; the
                // listeners in getOrderDetails undo this.
                requireView().findViewById<ConstraintLayout>(R.id.layoutOrderDetails).visibility = View.GONE
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutOrder).visibility = View.VISIBLE
                getOrderDetails()
            } else {
                Toast.makeText(
                    activity!!,
                    activity!!.getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }

        // Each pull runs the same network check and request as the first load, whatever
        // apiDataReceived holds.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            val utils = Utils()
            if (utils.verifyAvailableNetwork(activity!!)) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutOrderDetails).visibility = View.GONE
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutOrder).visibility = View.VISIBLE
                getOrderDetails()
            } else {
                Toast.makeText(
                    activity!!,
                    activity!!.getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }

            // The refresh spinner is stopped at once, right after the request is queued; from then
            // on the shimmer is what shows loading.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }

        // Only the back icon is registered, so onClick handles just that id.
        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
    }

    companion object{
        /**
         * Shared by every instance as a static flag and never reset here; while true, both back
         * paths go to HomeFragment instead of popping.
         */
        var goBackToHome: Boolean = false
    }

    override fun onResume() {
        super.onResume()

        // A view gets key events only while it holds focus, so the root is made focusable and
        // focused each time the fragment resumes, before the listener is set.
        root!!.isFocusableInTouchMode = true
        root!!.requestFocus()
        // Only the ACTION_UP of the back key is consumed by returning true; the down event and all
        // other keys return false and pass on.
        root!!.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                if (goBackToHome){
                    val fragment = HomeFragment()
                    val fragmentManager: FragmentManager = activity!!.supportFragmentManager
                    val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
                    // HomeFragment replaces whatever is in frameLayout and the transaction is
                    // added to the back stack; in the same commit any OrderSuccessFragment the
                    // manager still holds is removed.
                    fragmentTransaction.replace(R.id.frameLayout,fragment)
                    fragmentTransaction.addToBackStack(null)
                    fragmentManager.fragments.filterIsInstance<OrderSuccessFragment>().forEach { fragmentTransaction.remove(it) }
                    fragmentTransaction.commit()
                }else
                    activity!!.onBackPressed()

                true
            } else false
        }
    }

    override fun onClick(v: View?) {
        // Throws on a null view; the back icon path repeats the back key logic in onResume, so a
        // change to one belongs in the other too.
        when (v!!.id) {
            R.id.ivBack -> {
                if (goBackToHome){
                    val fragment = HomeFragment()
                    val fragmentManager: FragmentManager = activity!!.supportFragmentManager
                    val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
                    fragmentTransaction.replace(R.id.frameLayout,fragment)
                    fragmentTransaction.addToBackStack(null)
                    fragmentManager.fragments.filterIsInstance<OrderSuccessFragment>().forEach { fragmentTransaction.remove(it) }
                    fragmentTransaction.commit()
                }else
                    activity!!.onBackPressed()
            }
        }
    }

    /**
     * Fetches the order for orderId and fills the screen on success. The listeners run after the
     * response arrives and do nothing once the view is gone.
     */
    private fun getOrderDetails() {

        // Built as baseUrl + user_order_details/USER_ID/AUTH_ID/orderId; a missing preference is
        // concatenated as the text null.
        val url =
            CommonData.baseUrl + "user_order_details/" + sharedPreferences.getString("USER_ID", null) + "/" + sharedPreferences.getString(
                "AUTH_ID",
                null
            ) + "/" + orderId

        val request = StringRequest(Request.Method.GET, url, Response.Listener {

            if (view?.findViewById<ConstraintLayout>(R.id.layoutOrderDetails) != null) {

                // The body is parsed twice: first as a JSONObject just to read the boolean status,
                // then fully by Gson into OrderDetails.
                val jsonObject = JSONObject(it)
                val status = jsonObject.getBoolean("status")

                if (status) {
                    orderDetails = Gson().fromJson(it, OrderDetails::class.java)

                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutOrder).visibility = View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.layoutOrderDetails).visibility = View.VISIBLE

                    updateDetails()
                }

                // Runs for both outcomes; when status is false the shimmer is hidden and the
                // details layout stays hidden, so neither is shown.
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutOrder).visibility = View.GONE

            }
        }, Response.ErrorListener {
            // On any error, the shimmer is hidden and a toast tells of it; a swipe-to-refresh asks
            // again.
            if (view?.findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutOrder) != null) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutOrderDetails).visibility = View.GONE
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutOrder).visibility = View.GONE
                Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        })

        // 10000 ms initial timeout with 2 retries, so up to 3 attempts; Volley grows the timeout
        // by the default backoff multiplier on each retry.
        request.retryPolicy = DefaultRetryPolicy(10000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Queued on the app-wide Volley queue; Volley delivers responses on the main thread, so
        // the listeners can touch views directly.
        VolleySingleton.getInstance(activity!!).addToRequestQueue(request)
    }

    /**
     * Fills every part of the screen from orderDetails; it assumes orderDetailsData and
     * productDetails are non-null and throws otherwise.
     */
    private fun updateDetails() {

        // The title reads Order # followed by orderNo as the server returned it.
        requireView().findViewById<TextView>(R.id.tvTitle).text = "Order #" + orderDetails!!.orderDetailsData!!.orderNo

        // Each status code reveals its own step and all steps before it, with the connector view
        // under each earlier step; for example 3 shows pending, confirm and delivery with their
        // times. Views are only made visible here, never hidden, so a refresh keeps steps shown
        // earlier, and a code outside 1 to 5 shows no step.
        when (orderDetails!!.orderDetailsData!!.orderStatus) {
            1 -> {
                requireView().findViewById<ImageView>(R.id.ivPending).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutPending).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvPendingTime).text = Utils().changeDate(orderDetails!!.orderDetailsData!!.statusPending.toString())
            }
            2 -> {
                requireView().findViewById<ImageView>(R.id.ivPending).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutPending).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.viewPending).visibility = View.VISIBLE

                requireView().findViewById<ImageView>(R.id.ivConfirm).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutConfirm).visibility = View.VISIBLE

                requireView().findViewById<TextView>(R.id.tvPendingTime).text = Utils().changeDate(orderDetails!!.orderDetailsData!!.statusPending.toString())

                requireView().findViewById<TextView>(R.id.tvConfirmTime).text = Utils().changeDate(orderDetails!!.orderDetailsData!!.statusOrderConfirm.toString())
            }

            3 -> {
                requireView().findViewById<ImageView>(R.id.ivPending).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutPending).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.viewPending).visibility = View.VISIBLE

                requireView().findViewById<ImageView>(R.id.ivConfirm).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutConfirm).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.viewConfirm).visibility = View.VISIBLE

                requireView().findViewById<ImageView>(R.id.ivDelivery).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutDelivery).visibility = View.VISIBLE

                requireView().findViewById<TextView>(R.id.tvPendingTime).text = Utils().changeDate(orderDetails!!.orderDetailsData!!.statusPending.toString())
                requireView().findViewById<TextView>(R.id.tvConfirmTime).text = Utils().changeDate(orderDetails!!.orderDetailsData!!.statusOrderConfirm.toString())
                requireView().findViewById<TextView>(R.id.tvDeliveryTime).text = Utils().changeDate(orderDetails!!.orderDetailsData!!.statusOutForDelivery.toString())
            }

            4 -> {
                requireView().findViewById<ImageView>(R.id.ivPending).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutPending).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.viewPending).visibility = View.VISIBLE

                requireView().findViewById<ImageView>(R.id.ivConfirm).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutConfirm).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.viewConfirm).visibility = View.VISIBLE

                requireView().findViewById<ImageView>(R.id.ivDelivery).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutDelivery).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.viewDelivery).visibility = View.VISIBLE

                requireView().findViewById<ImageView>(R.id.ivDelivered).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutDelivered).visibility = View.VISIBLE

                requireView().findViewById<TextView>(R.id.tvPendingTime).text = Utils().changeDate(orderDetails!!.orderDetailsData!!.statusPending.toString())
                requireView().findViewById<TextView>(R.id.tvConfirmTime).text = Utils().changeDate(orderDetails!!.orderDetailsData!!.statusOrderConfirm.toString())
                requireView().findViewById<TextView>(R.id.tvDeliveryTime).text = Utils().changeDate(orderDetails!!.orderDetailsData!!.statusOutForDelivery.toString())
                requireView().findViewById<TextView>(R.id.tvDeliveredTime).text = Utils().changeDate(orderDetails!!.orderDetailsData!!.statusDelivered.toString())
            }

            // The cancelled case shows the pending, confirm and delivery steps with their times
            // whatever point the order reached, then the cancel step with its time and reason.
            5 -> {
                requireView().findViewById<ImageView>(R.id.ivPending).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutPending).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.viewPending).visibility = View.VISIBLE

                requireView().findViewById<ImageView>(R.id.ivConfirm).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutConfirm).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.viewConfirm).visibility = View.VISIBLE

                requireView().findViewById<ImageView>(R.id.ivDelivery).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutDelivery).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.viewDelivery).visibility = View.VISIBLE

                requireView().findViewById<ImageView>(R.id.ivCancel).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutCancel).visibility = View.VISIBLE

                requireView().findViewById<TextView>(R.id.tvPendingTime).text = Utils().changeDate(orderDetails!!.orderDetailsData!!.statusPending.toString())
                requireView().findViewById<TextView>(R.id.tvConfirmTime).text = Utils().changeDate(orderDetails!!.orderDetailsData!!.statusOrderConfirm.toString())
                requireView().findViewById<TextView>(R.id.tvDeliveryTime).text = Utils().changeDate(orderDetails!!.orderDetailsData!!.statusOutForDelivery.toString())
                requireView().findViewById<TextView>(R.id.tvCancelTime).text = Utils().changeDate(orderDetails!!.orderDetailsData!!.statusCancel.toString())
                requireView().findViewById<TextView>(R.id.tvCancelReason).text = orderDetails!!.orderDetailsData!!.cancelledReason.toString()
            }
        }

        // The address is the first entry of the user data's address list in MainActivity, joined
        // as flat, known name and city with commas; it throws if that list is null or empty.
        requireView().findViewById<TextView>(R.id.tvAddressDetails).text = MainActivity.userData!!.addressList!![0].flat + ", " + MainActivity.userData!!.addressList!![0].knownName + ", " + MainActivity.userData!!.addressList!![0].city

        val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrderItems).layoutManager = layoutManager

        // The adapter gets the product list from the response; a new adapter and layout manager
        // are set on every refresh.
        val orderProductsAdapter = OrderProductsAdapter(activity!!, orderDetails!!.orderDetailsData!!.productDetails!!)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrderItems).adapter = orderProductsAdapter

        // Savings are MRP minus price times quantity for each product, each rounded half-up to two
        // places and then summed as doubles; for example MRP 50, price 45 and quantity 3 give
        // 15.0, shown as ₹15.0. Passing the double's text into BigDecimal turns a product like
        // 4.979999... into 4.98.
        var saving = 0.0

        for (i in 0 until orderDetails!!.orderDetailsData!!.productDetails!!.size) {
            saving += BigDecimal(((orderDetails!!.orderDetailsData!!.productDetails!![i].proMrp!!.toDouble() - orderDetails!!.orderDetailsData!!.productDetails!![i].proPrice!!.toDouble()) * orderDetails!!.orderDetailsData!!.productDetails!![i].cartQuantity).toString()).setScale(2, RoundingMode.HALF_UP).toDouble()
        }

        requireView().findViewById<TextView>(R.id.tvTotalSaving).text = "\u20B9$saving"

        // Both the label and the value are set visible or gone on each call, since the reused root
        // can carry visibility from an earlier response.
        if (orderDetails!!.orderDetailsData!!.tipAmount > 0) {
            requireView().findViewById<TextView>(R.id.tvTipText).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvTip).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvTip).text = "\u20B9" + orderDetails!!.orderDetailsData!!.tipAmount
        } else {
            requireView().findViewById<TextView>(R.id.tvTipText).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvTip).visibility = View.GONE
        }

        if (orderDetails!!.orderDetailsData!!.pendingBalance > 0) {
            requireView().findViewById<TextView>(R.id.tvChargesText).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvCharges).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvCharges).text = "\u20B9" + orderDetails!!.orderDetailsData!!.pendingBalance.toDouble()
        } else {
            requireView().findViewById<TextView>(R.id.tvChargesText).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvCharges).visibility = View.GONE
        }

        requireView().findViewById<TextView>(R.id.tvDeliveryCharge).text = "\u20B9" + orderDetails!!.orderDetailsData!!.deliveryFee
        requireView().findViewById<TextView>(R.id.tvItemTotal).text = "\u20B9" + orderDetails!!.orderDetailsData!!.itemsTotal!!.toDouble()
        // The grand total shown adds the pending balance to grandTotal, so 250 and 20 show as
        // ₹270.0.
        requireView().findViewById<TextView>(R.id.tvGrandTotal).text = "\u20B9" + (orderDetails!!.orderDetailsData!!.grandTotal!!.toDouble() + orderDetails!!.orderDetailsData!!.pendingBalance.toDouble())

        // Codes 1 to 3 set the payment text; any other value leaves tvPaidVia as it was.
        when (orderDetails!!.orderDetailsData!!.paymentMode) {
            1 -> {
                requireView().findViewById<TextView>(R.id.tvPaidVia).text = "Cash on delivery"
            }
            2 -> {
                requireView().findViewById<TextView>(R.id.tvPaidVia).text = "Paid: Using Paytm"
            }
            3 -> {
                requireView().findViewById<TextView>(R.id.tvPaidVia).text = "Paid: Using UPI"
            }
        }
    }
}
