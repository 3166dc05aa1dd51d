/*
 * Holds one order record as read from JSON through Gson and passed between Android components as a
 * Parcelable. Amounts, quantities and IDs stay as strings, so any arithmetic needs parsing first.
 * Only the order status is numeric.
 */
package com.torralor.model.orders

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@Parcelize
data class AllOrder(

	@field:SerializedName("action_on")
	val actionOn: String? = null,

	@field:SerializedName("address_id")
	val addressId: String? = null,

	@field:SerializedName("cancelled_reason")
	val cancelledReason: String? = null,

	@field:SerializedName("cart_id")
	val cartId: String? = null,

	@field:SerializedName("cart_qty")
	val cartQty: String? = null,

	@field:SerializedName("delivery_fee")
	val deliveryFee: String? = null,

	@field:SerializedName("grand_total")
	val grandTotal: String? = null,

	@field:SerializedName("Items_total")
	val itemsTotal: String? = null,

	@field:SerializedName("order_id")
	val orderId: String? = null,

	@field:SerializedName("order_no")
	val orderNo: String? = null,

	@field:SerializedName("order_status")
	val orderStatus: Int = 0,

	@field:SerializedName("payment_mode")
	val paymentMode: String? = null,

	@field:SerializedName("payment_status")
	val paymentStatus: String? = null,

	@field:SerializedName("paytm_mid")
	val paytmMid: String? = null,

	@field:SerializedName("paytm_order_id")
	val paytmOrderId: String? = null,

	@field:SerializedName("paytm_tax_amount")
	val paytmTaxAmount: String? = null,

	@field:SerializedName("pending_balance")
	val pendingBalance: String? = null,

	@field:SerializedName("product_id")
	val productId: String? = null,

	@field:SerializedName("status_cancel")
	val statusCancel: String? = null,

	@field:SerializedName("status_delivered")
	val statusDelivered: String? = null,

	@field:SerializedName("status_order_confirm")
	val statusOrderConfirm: String? = null,

	@field:SerializedName("status_out_for_delivery")
	val statusOutForDelivery: String? = null,

	@field:SerializedName("status_pending")
	val statusPending: String? = null,

	@field:SerializedName("tip_amount")
	val tipAmount: String? = null,

	@field:SerializedName("updated_on")
	val updatedOn: String? = null,

	@field:SerializedName("user_id")
	val userId: String? = null
) : Parcelable
