/*
 * Lists the products of one order, one row per ProductDetails, showing a running number, the
 * title, unit price times quantity and the rounded line total.
 */
package com.torralor.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torralor.R
import com.torralor.model.orderdetails.ProductDetails
import java.math.BigDecimal
import java.math.RoundingMode

class OrderProductsAdapter(private var context: Context, private var productDetails: ArrayList<ProductDetails>) : RecyclerView.Adapter<OrderProductsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNumber: TextView = view.findViewById(R.id.tvNumber)
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvQty: TextView = view.findViewById(R.id.tvQty)
        val tvAmount: TextView = view.findViewById(R.id.tvAmount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.custom_order_products_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return productDetails!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Positions start at 0, so the first row reads "1. ".
        holder.tvNumber.text = "${position+1}. "
        holder.tvName.text = productDetails[position].title.toString()
        holder.tvQty.text = "${productDetails[position].proPrice} x ${productDetails[position].cartQuantity}"
        holder.tvAmount.text = "₹" + BigDecimal((productDetails[position].proPrice!!.toDouble() * productDetails[position].cartQuantity.toDouble()).toString()).setScale(2, RoundingMode.HALF_UP).toDouble()
    }
}
