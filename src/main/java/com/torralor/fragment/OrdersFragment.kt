/*
 * Shows the signed-in user's order list, fetched once from the server with Volley and rebuilt on
 * pull-to-refresh. onViewCreated reads the user and auth ids from the "USER_DATA" preferences,
 * swaps the list and empty text for a shimmer placeholder, and calls getOrders. The response
 * callback parses the body with Gson into Orders and fills the RecyclerView, or shows the empty
 * message. The inflated root and the apiDataReceived flag live on the fragment instance, so they
 * outlast view recreation from the back stack.
 */
package com.torralor.fragment

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alakh.expensemanager.util.VolleySingleton
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.torralor.R
import com.torralor.activity.MainActivity
import com.torralor.adapter.OrdersAdapter
import com.torralor.model.orders.Orders
import com.torralor.utils.CommonData
import com.torralor.utils.Utils
import kotlinx.android.synthetic.main.fragment_orders.view.*
import org.json.JSONObject

class OrdersFragment : Fragment() , View.OnClickListener {
    private val TAG = CategoryProductsFragment::class.java.simpleName
    private var root: View? = null
    private lateinit var sharedPreferences: SharedPreferences
    private var apiDataReceived = false
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated only once; later calls return the same view, so its list and
        // visibility state come back intact.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_orders, container, false)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Needs MainActivity.bottomNavView to be set already, or the !! throws.
        MainActivity.bottomNavView!!.visibility = View.GONE
        sharedPreferences =
                requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        if (!apiDataReceived) {
            // The flag is set before the network check, so the automatic load is tried only on the
            // first onViewCreated; after that only a swipe fetches again.
            apiDataReceived = true
            if (Utils().verifyAvailableNetwork(requireActivity())) {
                requireView().recyclerViewOrders.visibility = View.GONE
                requireView().tvNoResult.visibility = View.GONE
                requireView().shimmerLayoutOrders.visibility = View.VISIBLE
                getOrders()
            } else {
                Toast.makeText(
                        requireActivity(),
                        requireActivity().getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                ).show()
            }


        }
        // Refresh repeats the first-load steps each time the user pulls down.
        requireView().swipeRefreshLayout.setOnRefreshListener {
            if (Utils().verifyAvailableNetwork(requireActivity())) {
                requireView().recyclerViewOrders.visibility = View.GONE
                requireView().tvNoResult.visibility = View.GONE
                requireView().shimmerLayoutOrders.visibility = View.VISIBLE
                getOrders()
            } else {
                Toast.makeText(
                        requireActivity(),
                        requireActivity().getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                ).show()
            }
            // The swipe spinner stops at once; while the request runs, the shimmer layout is the
            // only loading sign.
            requireView().swipeRefreshLayout.isRefreshing = false
        }
        requireView().ivBack.setOnClickListener(this)

    }

    private fun getOrders() {
        // In Kotlin, a missing preference concatenates as the text "null", so the path still gets
        // built.
        val url =
                CommonData.baseUrl + "user_all_order_list/" + sharedPreferences.getString("USER_ID", null) + "/" + sharedPreferences.getString("AUTH_ID", null)
        val stringRequest = StringRequest(
                Request.Method.GET,
                url,
                Response.Listener<String> { response ->
                    if (view?.recyclerViewOrders != null) {
                        // A body that is not JSON, or has no boolean "status", makes this throw.
                        if (JSONObject(response).getBoolean("status")) {
                            val orders = Gson().fromJson(response, Orders::class.java)
                            if (orders?.ordersData!!.size > 0) {
                                requireView().recyclerViewOrders.visibility = View.VISIBLE
                                requireView().tvNoResult.visibility = View.GONE
                                // A fresh adapter and layout manager are set on each load instead
                                // of updating the old ones.
                                val ordersAdapter = OrdersAdapter(requireActivity(), orders)
                                val mLayoutManager =
                                        LinearLayoutManager(
                                                requireActivity(),
                                                RecyclerView.VERTICAL,
                                                false
                                        )
                                view?.recyclerViewOrders?.layoutManager = mLayoutManager
                                view?.recyclerViewOrders?.adapter = ordersAdapter
                                // Removing earlier listeners keeps repeated refreshes from
                                // stacking one header listener per load.
                                requireView().recyclerViewOrders.clearOnScrollListeners()
                                requireView().recyclerViewOrders.addOnScrollListener(object :
                                        RecyclerView.OnScrollListener() {
                                    override fun onScrolled(
                                            recyclerView: RecyclerView,
                                            dx: Int,
                                            dy: Int
                                    ) {
                                        super.onScrolled(recyclerView, dx, dy)
                                        // Header is hidden while the list is at its top
                                        if (!recyclerView.canScrollVertically(-1)) {
                                            requireView().viewHeader.visibility = View.GONE
                                        } else {
                                            requireView().viewHeader.visibility = View.VISIBLE
                                        }
                                    }
                                })
                            } else {
                                // A true status with zero orders shows the same empty message as a
                                // false status.
                                requireView().recyclerViewOrders.visibility = View.GONE
                                requireView().tvNoResult.visibility = View.VISIBLE
                            }
                        } else {
                            requireView().recyclerViewOrders.visibility = View.GONE
                            requireView().tvNoResult.visibility = View.VISIBLE
                        }
                        // Reached after every successful parse, so the shimmer ends whichever
                        // branch ran.
                        requireView().shimmerLayoutOrders.visibility = View.GONE
                    }


                },
                Response.ErrorListener { e ->
                    // Show the empty message, as a false "status" does, as long as the view is
                    // still there
                    if (view?.shimmerLayoutOrders != null) {
                        requireView().recyclerViewOrders.visibility = View.GONE
                        requireView().tvNoResult.visibility = View.VISIBLE
                        requireView().shimmerLayoutOrders.visibility = View.GONE
                    }

                })
        // Volley's timeout is 10000 ms with 2 retries; a multiplier of 1 doubles it each retry,
        // giving 10 s, 20 s, then 40 s over up to three attempts.
        stringRequest.retryPolicy = DefaultRetryPolicy(
                10000,
                2,
                1f
        )
        VolleySingleton.getInstance(requireActivity()).addToRequestQueue(stringRequest)
    }

    override fun onClick(v: View?) {
        // Only ivBack is handled; any other id does nothing, and a null view throws.
        when (v!!.id) {
            R.id.ivBack -> requireActivity().onBackPressed()
        }
    }

}
