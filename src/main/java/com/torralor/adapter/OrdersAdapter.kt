/*
 * Lists the orders in Orders.ordersData, one row each with order number, grand total, status, item
 * count and date, and opens OrderDetailsFragment for the tapped order. Rows are inflated from
 * custom_orders_layout and bound by position against the same list getItemCount measures, with a
 * null list meaning no rows. Navigation passes only the order id, under the key "id", and relies
 * on the context being a FragmentActivity.
 */
package com.torralor.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.torralor.R
import com.torralor.fragment.OrderDetailsFragment
import com.torralor.model.orders.Orders
import com.torralor.utils.Utils

class OrdersAdapter(private var context: Context, private var orders: Orders) : RecyclerView.Adapter<OrdersAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvOrder: TextView = view.findViewById(R.id.tvOrder)
        val tvOrderStatus: TextView = view.findViewById(R.id.tvOrderStatus)
        val ivOrderStatus: ImageView = view.findViewById(R.id.ivOrderStatus)
        val tvQty: TextView = view.findViewById(R.id.tvQty)
        val tvAmount: TextView = view.findViewById(R.id.tvAmount)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.custom_orders_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return orders?.ordersData?.size?:0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.tvOrder.text = "Order #" + orders.ordersData!![position].orderNo
        holder.tvAmount.text = "₹" + orders.ordersData!![position].grandTotal

        // orderStatus codes 1 to 5 each map to a label and an icon, from Pending through Order
        // Cancel; any other value sets neither view, so both keep what they showed before.
        when (orders.ordersData!![position].orderStatus) {
            1 -> {
                holder.tvOrderStatus.text = "Pending"
                holder.ivOrderStatus.setImageResource(R.drawable.ic_order_pending)
            }
            2 ->{
                holder.tvOrderStatus.text = "Order Confirmed"
                holder.ivOrderStatus.setImageResource(R.drawable.ic_order_confirm)
            }
            3 -> {
                holder.tvOrderStatus.text = "Out for Delivery"
                holder.ivOrderStatus.setImageResource(R.drawable.ic_order_out_for_delivery)
            }
            4 -> {
                holder.tvOrderStatus.text = "Order Delivered"
                holder.ivOrderStatus.setImageResource(R.drawable.ic_order_delivered)
            }
            5 -> {
                holder.tvOrderStatus.text = "Order Cancel"
                holder.ivOrderStatus.setImageResource(R.drawable.ic_order_rejected)
            }
        }

        // The item count is the number of comma-separated ids after trimming the ends, so
        // "12,15,20" gives "3 Items"; an empty productId still splits into one part.
        holder.tvQty.text = orders.ordersData!![position].productId!!.trim().split(",").size.toString() + " Items"
        holder.tvDate.text = Utils().changeDate(orders.ordersData!![position].actionOn.toString())

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // Clears the class-level flag on OrderDetailsFragment before opening it; being
                // shared rather than per instance, a true value left by an earlier navigation
                // would otherwise still be in place.
                OrderDetailsFragment.goBackToHome = false
                val fragment = OrderDetailsFragment()
                val fragmentManager = (context as FragmentActivity).supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()

                // here we are setting data as Arguments
                val bundle = Bundle()

                // orderId must be non-null here; it is converted to Int for the argument that the
                // details screen reads under "id".
                bundle.putInt("id", orders.ordersData!![position].orderId!!.toInt())

                // now set arguments
                fragment.setArguments(bundle)

                fragmentTransaction.replace(R.id.frameLayout, fragment)
                // Kept on the back stack so the back button returns to the orders list.
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()

            }
        })

    }

}
