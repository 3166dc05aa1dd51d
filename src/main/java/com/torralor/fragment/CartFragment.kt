/*
 * Shows the signed-in user's cart, works out the bill and places the order, paying by cash on
 * delivery or through an installed UPI app. getCartItems loads the cart from the server into
 * cartProduct, and every later change goes through updateAmount, which recomputes item total,
 * saving, delivery charge, tip and pending balance and redraws the screen. Quantity changes are
 * applied on screen first and undone if the server call fails. Checkout opens a payment dialog:
 * cash goes straight to makeOrder, while UPI goes through another app, onActivityResult and
 * upiPaymentDataOperation before makeOrder runs. The totals that makeOrder sends are the fields
 * updateAmount left behind, so it must have run after the last change.
 */
package com.torralor.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alakh.expensemanager.util.VolleySingleton
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.gson.Gson
import com.torralor.R
import com.torralor.activity.MainActivity
import com.torralor.adapter.CartProductsAdapter
import com.torralor.model.cart.CartProduct
import com.torralor.model.ordersuccess.OrderSuccess
import com.torralor.utils.CommonData
import com.torralor.utils.Utils

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

import org.json.JSONObject

/**
 * Serves as the adapter's callback for the plus and minus buttons and as the click handler for the
 * tip cards, the bill links and the checkout button.
 */
class CartFragment : Fragment(), CartProductsAdapter.UpdateProducts, View.OnClickListener {
    /**
     * Kept between onCreateView calls so that the same inflated view is handed back when the
     * fragment's view is created again.
     */
    private var root: View? = null
    private var sharedPreferences: SharedPreferences? = null
    private var cartProductsAdapter: CartProductsAdapter? = null
    private var cartProduct: CartProduct? = null
    /**
     * Item total and total saving in rupees, set from scratch on each updateAmount call and read
     * by the UPI link and makeOrder.
     */
    private var amount = 0.0
    private var saving = 0.0
    /**
     * Whole-rupee delivery fee chosen in updateAmount from the distance band and the item total.
     */
    private var deliveryCharge = 0
    /**
     * At most one of these three flags is true once updateTip has run, because selecting one card
     * clears the other two.
     */
    private var tip10 = false
    private var tip25 = false
    private var tip50 = false
    /**
     * Which tip card was tapped last: 1 for the 10 card, 2 for the 25 card, 3 for the 50 card;
     * updateTip reads it to decide which flag to act on.
     */
    private var tipType = 0
    /**
     * 10, 25 or 50 when a card is selected, otherwise 0; added to the payable total.
     */
    private var tipAmount = 0
    /**
     * Copy of the user's pending balance when it is above zero, otherwise 0, set by updateAmount.
     */
    private var pendingCharges = 0
    private var txtToken: String? = null
    /**
     * Set in the payment dialog; 0 means no option is ticked, and the place-order button then only
     * shows a toast.
     */
    private var paymentMode = 0 // 1= Cash on delivery, 2= Paytm, 3=UPI
    private var orderId: String? = null
    /**
     * Shown before makeOrder starts and dismissed in both its success and error callbacks.
     */
    private var progressDialog: Dialog? = null
    private var paymentDialog: Dialog? = null
    private val TAG = CartFragment::class.java.simpleName
    private var PaymentRequestCode = 111
    /**
     * Request code passed to startActivityForResult for the UPI chooser and matched in
     * onActivityResult.
     */
    private val UPI_PAYMENT = 111
    /**
     * Filled from the UPI app's response text and sent with UPI orders as upi_ref_id and
     * upi_txn_id.
     */
    private var approvalRefNo: String = ""
    private var txnId: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        if (root == null) {
            // Inflated only the first time; later calls return the view that was kept.
            root = inflater.inflate(R.layout.fragment_cart, container, false)
        }
        return root
    }

    /**
     * Runs each time the view is created: it fills in the user's name, number and first address,
     * shows the loading shimmer, starts the cart request and wires up the click listeners.
     */
    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Cleared here, in the shared MainActivity state, each time the cart view is created.
        MainActivity.loadPage = false

        MainActivity.bottomNavView!!.visibility = View.VISIBLE

        // The same USER_DATA preferences supply USER_ID and AUTH_ID for every server URL built in
        // this fragment.
        sharedPreferences =
            requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        // Created once per view and reused by both payment paths before makeOrder.
        progressDialog = Utils.progressDialog(requireActivity())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (activity as MainActivity).setBadge(false)
        }

        // Each missing preference comes back as null and appears as the text "null" when joined
        // into the string.
        requireView().findViewById<TextView>(R.id.tvNameNumber).text =
            "" + sharedPreferences!!.getString(
                "NAME",
                null
            ) + ", " + sharedPreferences!!.getString(
                "COUNTRY_CODE", null
            ) + "-" + sharedPreferences!!.getString("MOBILE_NO", null)

        // Needs userData and at least one saved address; only the first address in the list is
        // shown, and it is also the one the order is sent to.
        requireView().findViewById<TextView>(R.id.tvAddressDetails).text =
            MainActivity.userData!!.addressList!![0].flat + ", " +
                    MainActivity.userData!!.addressList!![0].knownName + ", " +
                    MainActivity.userData!!.addressList!![0].city

        val utils = Utils()
        // With a network, the empty, cart and bottom layouts are hidden and the shimmer shown
        // until getCartItems answers; without one, only a toast appears and no request is made.
        if (utils.verifyAvailableNetwork(requireActivity())) {
            requireView().findViewById<ImageView>(R.id.ivEmptyCart).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvNoItems).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.layoutCart).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility = View.GONE
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutProducts).visibility =
                View.VISIBLE
            getCartItems()
        } else {
            Toast.makeText(
                requireActivity(),
                getString(R.string.no_internet),
                Toast.LENGTH_SHORT
            ).show()
        }

        // Listeners are set whether or not the cart request was sent.
        requireView().findViewById<MaterialCardView>(R.id.mcv10).setOnClickListener(this)
        requireView().findViewById<MaterialCardView>(R.id.mcv25).setOnClickListener(this)
        requireView().findViewById<MaterialCardView>(R.id.mcv50).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvPayableAmount).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvViewBill).setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.btnCheckout).setOnClickListener(this)

    }

    override fun onClick(v: View) {
        when (v.id) {
            // Both the payable amount and the view-bill link scroll the page to its bottom.
            R.id.tvPayableAmount, R.id.tvViewBill -> requireView().findViewById<NestedScrollView>(R.id.nestedScrollView)
                .fullScroll(NestedScrollView.FOCUS_DOWN)

            R.id.btnCheckout -> makePayment()

            // Each tap flips the card's own flag, so a second tap on the same card removes the
            // tip.
            R.id.mcv10 -> {
                tipType = 1
                tip10 = !tip10
                updateTip()
            }
            R.id.mcv25 -> {
                tipType = 2
                tip25 = !tip25
                updateTip()
            }
            R.id.mcv50 -> {
                tipType = 3
                tip50 = !tip50
                updateTip()
            }

        }
    }

    /**
     * Turns the flag of the tapped card into tipAmount, highlights that card with primary colours,
     * resets the other two, and clears the other flags so only one tip can be active; then
     * updateAmount redraws the bill. Example: tapping 25 sets tipAmount to 25, tapping 10 next
     * sets it to 10 and clears tip25, and tapping 10 again sets it to 0 and clears all three
     * flags.
     */
    private fun updateTip() {
        when (tipType) {
            // Selected: only the 10 card gets the primary colours.
            1 -> if (tip10) {
                tipAmount = 10
                requireView().findViewById<TextView>(R.id.tv10)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.white))
                requireView().findViewById<TextView>(R.id.tv10)
                    .setBackgroundResource(R.color.colorPrimary)
                requireView().findViewById<TextView>(R.id.tv25)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorText))
                requireView().findViewById<TextView>(R.id.tv25)
                    .setBackgroundResource(R.color.colorBG)
                requireView().findViewById<TextView>(R.id.tv50)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorText))
                requireView().findViewById<TextView>(R.id.tv50)
                    .setBackgroundResource(R.color.colorBG)
                tip25 = false
                tip50 = false
            } else {
                // Deselected: no tip, all three cards reset and all flags cleared.
                tipAmount = 0
                requireView().findViewById<TextView>(R.id.tv10)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorText))
                requireView().findViewById<TextView>(R.id.tv10)
                    .setBackgroundResource(R.color.colorBG)
                requireView().findViewById<TextView>(R.id.tv25)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorText))
                requireView().findViewById<TextView>(R.id.tv25)
                    .setBackgroundResource(R.color.colorBG)
                requireView().findViewById<TextView>(R.id.tv50)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorText))
                requireView().findViewById<TextView>(R.id.tv50)
                    .setBackgroundResource(R.color.colorBG)
                tip10 = false
                tip25 = false
                tip50 = false
            }
            2 -> if (tip25) {
                tipAmount = 25
                requireView().findViewById<TextView>(R.id.tv10)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorText))
                requireView().findViewById<TextView>(R.id.tv10)
                    .setBackgroundResource(R.color.colorBG)
                requireView().findViewById<TextView>(R.id.tv25)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.white))
                requireView().findViewById<TextView>(R.id.tv25)
                    .setBackgroundResource(R.color.colorPrimary)
                requireView().findViewById<TextView>(R.id.tv50)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorText))
                requireView().findViewById<TextView>(R.id.tv50)
                    .setBackgroundResource(R.color.colorBG)
                tip10 = false
                tip50 = false
            } else {
                tipAmount = 0
                requireView().findViewById<TextView>(R.id.tv10)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorText))
                requireView().findViewById<TextView>(R.id.tv10)
                    .setBackgroundResource(R.color.colorBG)
                requireView().findViewById<TextView>(R.id.tv25)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorText))
                requireView().findViewById<TextView>(R.id.tv25)
                    .setBackgroundResource(R.color.colorBG)
                requireView().findViewById<TextView>(R.id.tv50)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorText))
                requireView().findViewById<TextView>(R.id.tv50)
                    .setBackgroundResource(R.color.colorBG)
                tip10 = false
                tip25 = false
                tip50 = false
            }
            3 -> if (tip50) {
                tipAmount = 50
                requireView().findViewById<TextView>(R.id.tv10)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorText))
                requireView().findViewById<TextView>(R.id.tv10)
                    .setBackgroundResource(R.color.colorBG)
                requireView().findViewById<TextView>(R.id.tv25)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorText))
                requireView().findViewById<TextView>(R.id.tv25)
                    .setBackgroundResource(R.color.colorBG)
                requireView().findViewById<TextView>(R.id.tv50)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.white))
                requireView().findViewById<TextView>(R.id.tv50)
                    .setBackgroundResource(R.color.colorPrimary)
                tip10 = false
                tip25 = false
            } else {
                tipAmount = 0
                requireView().findViewById<TextView>(R.id.tv10)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorText))
                requireView().findViewById<TextView>(R.id.tv10)
                    .setBackgroundResource(R.color.colorBG)
                requireView().findViewById<TextView>(R.id.tv25)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorText))
                requireView().findViewById<TextView>(R.id.tv25)
                    .setBackgroundResource(R.color.colorBG)
                requireView().findViewById<TextView>(R.id.tv50)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorText))
                requireView().findViewById<TextView>(R.id.tv50)
                    .setBackgroundResource(R.color.colorBG)
                tip10 = false
                tip25 = false
                tip50 = false
            }
        }
        // Called in every branch so the totals always match the new tip.
        updateAmount()
    }

    /**
     * Loads the cart with GET baseUrl/get_cart_list/USER_ID/AUTH_ID, parses it into cartProduct
     * with Gson and builds the adapter; an empty list, a false status or a network error each show
     * the empty-cart state instead.
     */
    private fun getCartItems() {
        val userId = sharedPreferences!!.getString("USER_ID", null)
        val authId = sharedPreferences!!.getString("AUTH_ID", null)
        val url = StringBuilder()
        url.append(CommonData.baseUrl)
        url.append("get_cart_list/")
        url.append(userId)
        url.append('/')
        url.append(authId)

        // Volley may answer after the user has left the screen, so the response is handled only
        // while the fragment still has a view holding layoutCart.
        val stringRequest = StringRequest(Request.Method.GET, url.toString(), { response ->
            if (view?.findViewById<ConstraintLayout>(R.id.layoutCart) != null) {
                val jObject = JSONObject(response)
                // A false status is shown the same way as an empty cart.
                if (jObject.getBoolean("status")) {
                    val gson = Gson()
                    cartProduct = gson.fromJson(response, CartProduct::class.java)
                    // A cart with items gets a vertical list, and the adapter is given this
                    // fragment so that its buttons call addItem and removeItem.
                    if (cartProduct!!.cartProductDataList!!.size > 0) {
                        requireView().findViewById<ImageView>(R.id.ivEmptyCart).visibility =
                            View.GONE
                        requireView().findViewById<TextView>(R.id.tvNoItems).visibility = View.GONE
                        requireView().findViewById<ConstraintLayout>(R.id.layoutCart).visibility =
                            View.VISIBLE
                        val linearLayoutManager =
                            LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewProducts)
                            .layoutManager = linearLayoutManager
                        // The adapter holds the same CartProduct object, so changes made to the
                        // list in addItem and removeItem are what it draws after notify calls.
                        cartProductsAdapter = CartProductsAdapter(
                            requireActivity(),
                            cartProduct!!,
                            this@CartFragment
                        )
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewProducts).adapter =
                            cartProductsAdapter
                        // The bottom bar is shown here by updateAmount, not by this callback.
                        updateAmount()
                    } else {
                        requireView().findViewById<ImageView>(R.id.ivEmptyCart).visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvNoItems).visibility =
                            View.VISIBLE
                        requireView().findViewById<ConstraintLayout>(R.id.layoutCart).visibility =
                            View.GONE
                        requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility =
                            View.GONE
                    }
                } else {
                    requireView().findViewById<ImageView>(R.id.ivEmptyCart).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvNoItems).visibility = View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.layoutCart).visibility =
                        View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility =
                        View.GONE
                }
                // The shimmer is hidden after either outcome.
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutProducts).visibility =
                    View.GONE
            }
        }) { error ->
            if (view?.findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutProducts) != null) {
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutProducts).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.ivEmptyCart).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvNoItems).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutCart).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility =
                    View.GONE
            }

        }
        // Each try waits 10 seconds, is retried up to 2 more times, and the timeout does not grow
        // between tries.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            2,
            1.0f
        )
        VolleySingleton.getInstance(requireActivity()).addToRequestQueue(stringRequest)
    }

    /**
     * Adds one unit of the product at the given position: the request is queued, then the quantity
     * is raised on screen at once. Volley delivers callbacks on the main thread, so the local
     * increase always runs before the error callback can lower it again. Example: quantity 2 shows
     * 3, and goes back to 2 if the request fails.
     */
    override fun addItem(position: Int) {
        val userId = sharedPreferences!!.getString("USER_ID", null)
        val authId = sharedPreferences!!.getString("AUTH_ID", null)
        // The product object is kept so the error callback can still reach it if rows move before
        // the answer arrives.
        val product = cartProduct!!.cartProductDataList!![position]
        val proId = product.proId
        val url = StringBuilder()
        url.append(CommonData.baseUrl)
        url.append("add_to_cart/")
        url.append(userId)
        url.append('/')
        url.append(authId)
        url.append('/')
        url.append(proId)
        // CartAddItemResponseListener handles the reply; only the error case is handled in this
        // method.
        val stringRequest = StringRequest(Request.Method.GET, url.toString(), CartAddItemResponseListener) {
            // The server's cart is unchanged, so the quantity goes back while the screen is there
            if (view != null) {
                product.cartQty = product.cartQty - 1
                cartProductsAdapter!!.notifyItemChanged(position)
                updateAmount()
            }
        }
        stringRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            2,
            1.0f
        )
        VolleySingleton.getInstance(requireActivity()).addToRequestQueue(stringRequest)
        // Same object as product, so the error callback's decrement applies to this change.
        cartProduct!!.cartProductDataList!![position].cartQty = product.cartQty + 1
        cartProductsAdapter!!.notifyItemChanged(position)
        updateAmount()
    }

    /**
     * Removes one unit of the product at the given position, updating the screen at once and
     * undoing the change if the request fails. Dropping to 0 removes the row entirely, and the
     * whole list is refreshed because the rows after it shift up. Example: quantity 1 becomes 0
     * and the row disappears; on failure it goes back to 1 and is put back into the list.
     */
    override fun removeItem(position: Int) {
        val userId = sharedPreferences!!.getString("USER_ID", null)
        val authId = sharedPreferences!!.getString("AUTH_ID", null)
        val pro = cartProduct!!.cartProductDataList!![position]
        val proId = pro.proId
        val url = StringBuilder()
        url.append(CommonData.baseUrl)
        url.append("remove_from_cart/")
        url.append(userId)
        url.append('/')
        url.append(authId)
        url.append('/')
        url.append(proId)
        // CartRemoveItemResponseListener handles the reply; a quantity of 1 after the undo means
        // the row had been removed and has to be put back.
        val stringRequest = StringRequest(Request.Method.GET, url.toString(), CartRemoveItemResponseListener) {
            // The server's cart is unchanged, so the item comes back while the screen is there
            if (view != null) {
                pro.cartQty = pro.cartQty + 1
                if (pro.cartQty == 1) {
                    // back in its place, or last if rows were removed since
                    cartProduct!!.cartProductDataList!!.add(minOf(position, cartProduct!!.cartProductDataList!!.size), pro)
                    cartProductsAdapter!!.notifyDataSetChanged()
                } else {
                    cartProductsAdapter!!.notifyItemChanged(position)
                }
                updateAmount()
            }
        }
        stringRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            2,
            1.0f
        )
        VolleySingleton.getInstance(requireActivity()).addToRequestQueue(stringRequest)
        // Applied after queuing; as in addItem, the error callback cannot run until this method
        // returns.
        cartProduct!!.cartProductDataList!![position].cartQty = pro.cartQty - 1
        if (cartProduct!!.cartProductDataList!![position].cartQty == 0) {
            cartProduct!!.cartProductDataList!!.removeAt(position)
            cartProductsAdapter!!.notifyDataSetChanged()
        } else {
            cartProductsAdapter!!.notifyItemChanged(position)
        }
        // Also switches to the empty-cart layout when the last row was removed.
        updateAmount()
    }

    /**
     * Redraws the layouts, then recomputes and shows every bill line from cartProduct, tipAmount
     * and the user data. Needs cartProduct to have been set by getCartItems. It is the only place
     * that sets amount, saving, deliveryCharge and pendingCharges, which payUsingUPI and makeOrder
     * read.
     */
    @SuppressLint("SetTextI18n")
    private fun updateAmount() {
        val products = cartProduct!!.cartProductDataList!!
        // A non-empty cart shows the cart and bottom bar; checkout is offered only when delivery
        // status is 1 and the first address's pincode is one of the two listed.
        if (products.size > 0) {
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutProducts).visibility =
                View.GONE
            requireView().findViewById<ImageView>(R.id.ivEmptyCart).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvNoItems).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.layoutCart).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility =
                View.VISIBLE
            // Any other delivery status shows the server's deliveryReason instead of checkout.
            if (MainActivity.userData!!.deliveryStatus == 1) {
                if (MainActivity.userData!!.addressList!![0].pincode == "251001" || MainActivity.userData!!.addressList!![0].pincode == "251002") {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutNotAvailable).visibility =
                        View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.layoutCheckOut).visibility =
                        View.VISIBLE
                } else {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutNotAvailable).visibility =
                        View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.layoutCheckOut).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(R.id.tv1).text = "Delivery is not available."
                    requireView().findViewById<TextView>(R.id.tv2).text =
                        "Currently we are delivering on selected location, please keep in touch " +
                                "with us we'll let you know when we are available on you location."
                }
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.layoutNotAvailable).visibility =
                    View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutCheckOut).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.tv1).text =
                    getString(R.string.delivery_not_available)
                requireView().findViewById<TextView>(R.id.tv2).text =
                    MainActivity.userData!!.deliveryReason
            }
        } else {
            // An empty cart also hides checkout, so no payment can start.
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutProducts).visibility =
                View.GONE
            requireView().findViewById<ImageView>(R.id.ivEmptyCart).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvNoItems).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.layoutCart).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.layoutCheckOut).visibility = View.GONE
        }

        amount = 0.0
        saving = 0.0
        // Each line's price times quantity is rounded to 2 decimals, half up, before it is added.
        // Example: 33.33 × 3 may come out as 99.99000000000001 in double arithmetic and is rounded
        // to 99.99. Saving adds (MRP − price) × quantity in the same way, only for items with a
        // non-empty MRP; MRP 50, price 45, quantity 2 adds 10.0.
        for (i in 0 until products.size) {
            // amount
            amount += BigDecimal(
                (products[i].proPrice!!.toDouble() * products[i].cartQty).toString()
            ).setScale(2, RoundingMode.HALF_UP).toDouble()
            // saving, for items that have an MRP
            if (!products[i].proMrp.isNullOrEmpty()) saving += BigDecimal(
                ((products[i].proMrp!!.toDouble() - products[i].proPrice!!.toDouble()) * products[i].cartQty).toString()
            ).setScale(2, RoundingMode.HALF_UP).toDouble()
        }
        // The saving row appears only when the total saving is positive.
        if (saving > 0) {
            requireView().findViewById<ConstraintLayout>(R.id.layoutSaving).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvTotalSaving).text = "₹$saving"
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.layoutSaving).visibility = View.GONE
        }
        // distance from the store to the user's location
        val distanceInKm = Utils().distance(
            29.454236, 77.705941,
            MainActivity.latitude, MainActivity.longitude
        )
        // Fee bands by distance, with a higher fee below a ₹200 item total. Under 1 km: 15 below
        // ₹200, otherwise free. From 1 km up to 5 km the base fee goes 10, 15, 20, 25 for each
        // further km, plus 5 below ₹200, and it is free from ₹500. From 5 km: 30, free from ₹1000.
        // Example: 2.5 km and ₹350 gives 15, and ₹150 gives 20.
        if (distanceInKm < 1) {
            deliveryCharge = 0
            if (amount < 200) {
                deliveryCharge += 15
                requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).text =
                    "Minimum order should be ₹200 to get free delivery."
                requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).visibility =
                    View.GONE
            }
        } else if (distanceInKm < 2) {
            // Amounts from 200 up to 500 keep the base fee of 10, with the free-delivery message
            // shown.
            deliveryCharge = 10
            if (amount < 200) {
                deliveryCharge += 5
                requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).text =
                    "Minimum order should be ₹500 to get free delivery."
                requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).visibility =
                    View.VISIBLE
            } else if (amount >= 200 && amount < 500) {
                requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).text =
                    "Minimum order should be ₹500 to get free delivery."
                requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).visibility =
                    View.VISIBLE
            } else if (amount >= 500) {
                deliveryCharge = 0
                requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).visibility =
                    View.GONE
            }
        } else if (distanceInKm < 3) {
            deliveryCharge = 15
            if (amount < 200) {
                deliveryCharge += 5
                requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).text =
                    "Minimum order should be ₹500 to get free delivery."
                requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).visibility =
                    View.VISIBLE
            } else if (amount >= 200 && amount < 500) {
                requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).text =
                    "Minimum order should be ₹500 to get free delivery."
                requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).visibility =
                    View.VISIBLE
            } else if (amount >= 500) {
                deliveryCharge = 0
                requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).visibility =
                    View.GONE
            }
        } else if (distanceInKm < 4) {
            deliveryCharge = 20
            if (amount < 200) {
                deliveryCharge += 5
                requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).text =
                    "Minimum order should be ₹500 to get free delivery."
                requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).visibility =
                    View.VISIBLE
            } else if (amount >= 200 && amount < 500) {
                requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).text =
                    "Minimum order should be ₹500 to get free delivery."
                requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).visibility =
                    View.VISIBLE
            } else if (amount >= 500) {
                deliveryCharge = 0
                requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).visibility =
                    View.GONE
            }
        } else if (distanceInKm < 5) {
            deliveryCharge = 25
            if (amount < 200) {
                deliveryCharge += 5
                requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).text =
                    "Minimum order should be ₹500 to get free delivery."
                requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).visibility =
                    View.VISIBLE
            } else if (amount >= 200 && amount < 500) {
                requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).text =
                    "Minimum order should be ₹500 to get free delivery."
                requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).visibility =
                    View.VISIBLE
            } else if (amount >= 500) {
                deliveryCharge = 0
                requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).visibility =
                    View.GONE
            }
        } else {
            // The message is set first and hidden again only when the ₹1000 threshold is reached.
            deliveryCharge = 30
            requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).text =
                "Minimum order should be ₹1000 to get free delivery."
            requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).visibility = View.VISIBLE
            if (amount >= 1000) {
                deliveryCharge = 0
                requireView().findViewById<TextView>(R.id.tvDeliveryChargeMsg).visibility =
                    View.GONE
            }
        }
        // The tip row is shown only when a tip card is selected.
        if (tipAmount > 0) {
            requireView().findViewById<TextView>(R.id.tvTipText).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvTip).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvTip).text = "₹$tipAmount"
        } else {
            requireView().findViewById<TextView>(R.id.tvTipText).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvTip).visibility = View.GONE
        }
        // A positive pending balance from the user data is shown as a bill line and kept in
        // pendingCharges so that it is added to the payable total.
        if (MainActivity.userData!!.pendingBalance > 0) {
            requireView().findViewById<TextView>(R.id.tvChargesText).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvCharges).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvCharges).text =
                "₹" + MainActivity.userData!!.pendingBalance.toDouble().toString()
            pendingCharges = MainActivity.userData!!.pendingBalance
        } else {
            requireView().findViewById<TextView>(R.id.tvChargesText).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvCharges).visibility = View.GONE
            pendingCharges = 0
        }
        // The Double values print with their decimal part, so an item total of 350 shows as
        // "₹350.0".
        requireView().findViewById<TextView>(R.id.tvDeliveryCharge).text = "₹$deliveryCharge"
        requireView().findViewById<TextView>(R.id.tvItemTotal).text = "₹$amount"

        // Payable = items + tip + delivery + pending. Example: 350.0 + 10 + 15 + 0 shows "₹375.0";
        // the same sum is used as the UPI amount.
        requireView().findViewById<TextView>(R.id.tvPayableAmount).text =
            "₹" + (amount + tipAmount + deliveryCharge + pendingCharges).toString()
        requireView().findViewById<TextView>(R.id.tvGrandTotal).text =
            "₹" + (amount + tipAmount + deliveryCharge + pendingCharges).toString()
    }

    /**
     * Builds a new bottom-aligned payment dialog on each checkout tap. Ticking UPI or cash sets
     * paymentMode and clears the other tick, and tapping a ticked option again clears both ticks
     * and sets the mode back to 0.
     */
    private fun makePayment() {
        paymentDialog = Dialog(requireActivity())
        paymentDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        paymentDialog!!.setContentView(R.layout.dialog_payment_mode)
        paymentDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        paymentDialog!!.window!!.setGravity(Gravity.BOTTOM)
        paymentDialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val clUpi = paymentDialog!!.findViewById<ConstraintLayout>(R.id.clUpi)
        val clCash = paymentDialog!!.findViewById<ConstraintLayout>(R.id.clCash)
        val ivCheck1 = paymentDialog!!.findViewById<ImageView>(R.id.ivCheck1)
        val ivCheck2 = paymentDialog!!.findViewById<ImageView>(R.id.ivCheck2)
        val btnPlaceOrder = paymentDialog!!.findViewById<MaterialButton>(R.id.btnPlaceOrder)
        // The ticks are read from the dialog's views, so the dialog's layout decides which option
        // starts ticked.
        clUpi.setOnClickListener {
            if (ivCheck1.visibility == View.GONE) {
                ivCheck1.visibility = View.VISIBLE
                ivCheck2.visibility = View.GONE
                paymentMode = 3
            } else {
                ivCheck1.visibility = View.GONE
                ivCheck2.visibility = View.GONE
                paymentMode = 0
            }
        }
        clCash.setOnClickListener {
            if (ivCheck2.visibility == View.GONE) {
                ivCheck2.visibility = View.VISIBLE
                ivCheck1.visibility = View.GONE
                paymentMode = 1
            } else {
                ivCheck1.visibility = View.GONE
                ivCheck2.visibility = View.GONE
                paymentMode = 0
            }
        }
        // Cash shows the progress dialog and calls makeOrder right away; UPI only launches the
        // payment app, and the order is placed later from upiPaymentDataOperation.
        btnPlaceOrder.setOnClickListener {
            when (paymentMode) {
                1 -> {
                    paymentDialog!!.dismiss()
                    progressDialog!!.show()
                    makeOrder()
                }
                2 -> {
                }
                3 -> {
                    paymentDialog!!.dismiss()
                    payUsingUPI()
                }
                else -> Toast.makeText(
                    requireActivity(),
                    "Please choose payment method",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // The dialog is not dismissed when no option is chosen, so the user can pick one and tap
        // again.
        paymentDialog!!.show()
    }

    private fun payUsingUPI() {
        val uri = Uri.parse("upi://pay").buildUpon()
            .appendQueryParameter("pa", "merchant@paytm")
            .appendQueryParameter("pn", "STOREFRONT")
            .appendQueryParameter("tn", "STOREFRONT order payment")
            .appendQueryParameter("am", (amount + tipAmount + deliveryCharge + pendingCharges).toString())
            .appendQueryParameter("cu", "INR")
            .build()
        // ACTION_VIEW on the upi URI lets any installed app that handles that scheme take the
        // payment.
        val upiPayIntent = Intent(Intent.ACTION_VIEW)
        upiPayIntent.data = uri

        // will always show a dialog to user to choose an app
        val chooser = Intent.createChooser(upiPayIntent, "Pay with")
        // check if a UPI app takes the payment (the chooser itself always resolves)
        if (upiPayIntent.resolveActivity(requireActivity().packageManager) != null) {
            // Only an app that handles the link itself counts; the chooser intent is what gets
            // started.
            startActivityForResult(chooser, UPI_PAYMENT)
        } else {
            Toast.makeText(
                requireActivity(),
                "No UPI app found, please install one to continue",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Turns every UPI result into a one-item list for upiPaymentDataOperation, using the
     * placeholder text "nothing" when there is no data or the result code is neither RESULT_OK nor
     * 11.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The app's reply is the "response" extra, which may be null; the parser handles that
            // case.
            UPI_PAYMENT -> if (Activity.RESULT_OK == resultCode || resultCode == 11) {
                if (data != null) {
                    val trxt = data.getStringExtra("response")
                    val dataList = ArrayList<String?>()
                    dataList.add(trxt)
                    upiPaymentDataOperation(dataList)
                } else {
                    val dataList = ArrayList<String?>()
                    dataList.add("nothing")
                    upiPaymentDataOperation(dataList)
                }
            } else {
                val dataList = ArrayList<String?>()
                dataList.add("nothing")
                upiPaymentDataOperation(dataList)
            }
        }
    }

    /**
     * Reads the UPI app's reply as key=value pairs joined by '&', matching keys without regard to
     * case. A "Status" of success places the order; a pair without a value marks the payment as
     * cancelled; anything else is reported as failed. Example: "txnId=T1&Status=SUCCESS&txnRef=R1"
     * gives status "success", txnId "T1" and approvalRefNo "R1", and then calls makeOrder.
     */
    private fun upiPaymentDataOperation(data: ArrayList<String?>) {
        // With no network, only a toast appears: no order is placed, even after a successful
        // payment.
        if (isConnectionAvailable(requireActivity())) {
            var str = data[0]
            Log.d(TAG, "upiPaymentDataOperation: $str")
            var paymentCancel = ""
            // A null reply becomes "discard", which has no '=' and so ends up reported as
            // cancelled, as does the "nothing" placeholder.
            if (str == null) str = "discard"
            var status = ""
            // trailing empty parts are dropped, as with Java's String.split
            val response = str.split("&").dropLastWhile { it.isEmpty() }.toTypedArray()
            for (i in response.indices) {
                // A pair such as "Status=" splits to just ["Status"] once empty trailing parts are
                // dropped, so it falls into the cancelled branch below.
                val equalStr = response[i].split("=").dropLastWhile { it.isEmpty() }.toTypedArray()
                if (equalStr.size >= 2) {
                    // Only the value of a Status key is lowercased; the reference values are kept
                    // as sent.
                    if (equalStr[0].lowercase(Locale.getDefault()) == ("Status").lowercase(Locale.getDefault())) {
                        status = equalStr[1].lowercase(Locale.getDefault())
                    } else if (equalStr[0].lowercase(Locale.getDefault()) == ("ApprovalRefNo").lowercase(
                            Locale.getDefault()
                        )
                    ) {
                        approvalRefNo = equalStr[1]
                    } else if (equalStr[0].lowercase(Locale.getDefault()) == ("txnRef").lowercase(
                            Locale.getDefault()
                        )
                    ) {
                        approvalRefNo = equalStr[1]
                    }
                    // txnId takes the value of whichever pair comes first, whatever its key.
                    if (i == 0) {
                        txnId = equalStr[1]
                    }
                } else {
                    // Set by any malformed pair, but it is only acted on when the status is not
                    // success.
                    paymentCancel = "Payment cancelled by user."
                }
            }
            // Success is checked first, so a reply with a success status places the order even if
            // it also had malformed pairs.
            if (status == "success") {
                Toast.makeText(requireActivity(), "Transaction successful.", Toast.LENGTH_SHORT)
                    .show()
                Log.d("UPI", "responseStr: $approvalRefNo       $txnId")
                // makeOrder dismisses this progress dialog in both of its callbacks.
                progressDialog!!.show()
                makeOrder()
            } else if ("Payment cancelled by user." == paymentCancel) {
                Toast.makeText(requireActivity(), "Payment cancelled", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(
                    requireActivity(),
                    "Transaction failed. Please try again",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            Toast.makeText(
                requireActivity(),
                "Internet connection is not available. Please check and try again.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * POSTs the order to baseUrl/make_order/USER_ID/AUTH_ID as form fields. On a true status it
     * clears CommonData.cartArray and replaces this screen with OrderSuccessFragment, passing the
     * order id and the saving; on false it shows the server's message. The caller must show
     * progressDialog before calling, because both callbacks dismiss it.
     */
    private fun makeOrder() {
        var productId = ""
        var cartId = ""
        var cartQty = ""
        // Product ids, cart ids and quantities are joined with ", " in the same order, so the i-th
        // entry of each string belongs to the same cart line. Example: two lines give cart_qty "2,
        // 1".
        for (i in 0 until cartProduct!!.cartProductDataList!!.size) {
            if (i == 0) {
                productId += cartProduct!!.cartProductDataList!![i].proId
                cartId += cartProduct!!.cartProductDataList!![i].cartId
                cartQty += cartProduct!!.cartProductDataList!![i].cartQty
            } else {
                productId = productId + ", " + cartProduct!!.cartProductDataList!![i].proId
                cartId = cartId + ", " + cartProduct!!.cartProductDataList!![i].cartId
                cartQty = cartQty + ", " + cartProduct!!.cartProductDataList!![i].cartQty
            }
        }
        val url = StringBuilder()
        url.append(CommonData.baseUrl)
        url.append("make_order/")
        url.append(sharedPreferences!!.getString("USER_ID", null))
        url.append('/')
        url.append(sharedPreferences!!.getString("AUTH_ID", null))

        // Volley calls getParams when it builds the body, so the totals and payment fields are
        // read as they are at send time.
        val stringRequest: StringRequest = object : StringRequest(Method.POST, url.toString(),
            { response ->
                val jObject = JSONObject(response)
                // The response is parsed twice: once as JSONObject for the status flag and
                // message, and once with Gson for the order details.
                if (jObject.getBoolean("status")) {
                    val gson = Gson()
                    val orderSuccess = gson.fromJson(response, OrderSuccess::class.java)
                    CommonData.cartArray = null
                    val fragment = OrderSuccessFragment()
                    val fragmentManager: FragmentManager? =
                        requireActivity().supportFragmentManager
                    val fragmentTransaction = fragmentManager!!.beginTransaction()
                    val mBundle = Bundle()
                    // recentOrder must be present in a success response.
                    mBundle.putInt("orderId", orderSuccess.recentOrder!!.orderId)
                    mBundle.putDouble("saving", saving)
                    fragment.arguments = mBundle
                    fragmentTransaction.replace(R.id.frameLayout, fragment)
                    // Added to the back stack, so Back from the success screen returns here.
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    fragmentTransaction.commit()
                } else {
                    Toast.makeText(
                        requireActivity(),
                        jObject.getString("message"),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                progressDialog!!.dismiss()
            }, { error ->
                progressDialog!!.dismiss()
                Toast.makeText(requireActivity(), error.toString(), Toast.LENGTH_LONG).show()
            }) {
            override fun getParams(): Map<String, String>? {
                val params: MutableMap<String, String> =
                    HashMap()
                params["order_id"] = "0"
                params["user_id"] = sharedPreferences!!.getString("USER_ID", null).toString()
                params["address_id"] =
                    MainActivity.userData!!.addressList!![0].addressId.toString()
                // These amounts are the fields last set by updateAmount.
                params["Items_total"] = amount.toString()
                params["delivery_fee"] = deliveryCharge.toString()
                params["tip_amount"] = tipAmount.toString()
                params["pending_balance"] = pendingCharges.toString()
                params["grand_total"] = (amount + tipAmount + deliveryCharge).toString()
                params["payment_mode"] = paymentMode.toString()
                // UPI orders also carry the reference and transaction id taken from the payment
                // app's reply.
                when (paymentMode) {
                    1 -> {
                        params["payment_method"] = "COD"
                    }
                    2 -> {
                        params["payment_method"] = "PAYTM"
                    }
                    3 -> {
                        params["payment_method"] = "UPI"
                        params["upi_ref_id"] = approvalRefNo
                        params["upi_txn_id"] = txnId
                    }
                }
                params["product_id"] = productId
                params["cart_id"] = cartId
                params["cart_qty"] = cartQty
                return params
            }
        }

        // One retry after a 10 second timeout.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            1, 1.0f
        )
        VolleySingleton.getInstance(requireActivity()).addToRequestQueue(stringRequest)

    }

    companion object {
        /**
         * Needs an active network that reports both connected and available; with no active
         * network it returns false. Placed in the companion object so it can be called without an
         * instance.
         */
        fun isConnectionAvailable(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val ni = cm.activeNetworkInfo
            return ni != null && ni.isConnected && ni.isConnectedOrConnecting && ni.isAvailable
        }
    }
}
