/*
 * Holds one order record parsed from JSON by Gson and lets it pass between Android components as a
 * Parcelable. Gson fills the properties through their SerializedName keys. writeToParcel flattens
 * them in a fixed order, and CREATOR rebuilds an object through the Parcel constructor, which
 * reads them back in that same order.
 */
package com.torralor.model.ordersuccess

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Every amount, quantity and status is kept as a nullable String, so no numeric parsing happens
 * here; only orderId is an Int, defaulting to 0. The JSON key for itemsTotal is spelled
 * Items_total with a capital I, so changing it to match the other keys would stop that value from
 * being read.
 */
data class RecentOrder(
    @SerializedName("action_on")
    val actionOn: String? = null,
    @SerializedName("address_id")
    val addressId: String? = null,
    @SerializedName("cancelled_reason")
    val cancelledReason: String? = null,
    @SerializedName("cart_id")
    val cartId: String? = null,
    @SerializedName("cart_qty")
    val cartQty: String? = null,
    @SerializedName("delivery_fee")
    val deliveryFee: String? = null,
    @SerializedName("grand_total")
    val grandTotal: String? = null,
    @SerializedName("Items_total")
    val itemsTotal: String? = null,
    @SerializedName("order_id")
    val orderId: Int = 0,
    @SerializedName("order_no")
    val orderNo: String? = null,
    @SerializedName("order_status")
    val orderStatus: String? = null,
    @SerializedName("payment_mode")
    val paymentMode: String? = null,
    @SerializedName("payment_status")
    val paymentStatus: String? = null,
    @SerializedName("paytm_mid")
    val paytmMid: String? = null,
    @SerializedName("paytm_order_id")
    val paytmOrderId: String? = null,
    @SerializedName("paytm_tax_amount")
    val paytmTaxAmount: String? = null,
    @SerializedName("pending_balance")
    val pendingBalance: String? = null,
    @SerializedName("product_id")
    val productId: String? = null,
    @SerializedName("status_cancel")
    val statusCancel: String? = null,
    @SerializedName("status_delivered")
    val statusDelivered: String? = null,
    @SerializedName("status_order_confirm")
    val statusOrderConfirm: String? = null,
    @SerializedName("status_out_for_delivery")
    val statusOutForDelivery: String? = null,
    @SerializedName("status_pending")
    val statusPending: String? = null,
    @SerializedName("tip_amount")
    val tipAmount: String? = null,
    @SerializedName("updated_on")
    val updatedOn: String? = null,
    @SerializedName("user_id")
    val userId: String? = null
): Parcelable {
    // Arguments follow the primary constructor's parameter order, which must also match the write
    // order in writeToParcel. The ninth value is read with readInt because orderId is an Int.
    // Adding, removing or reordering a property without changing both places shifts every later
    // field.
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(actionOn)
        parcel.writeString(addressId)
        parcel.writeString(cancelledReason)
        parcel.writeString(cartId)
        parcel.writeString(cartQty)
        parcel.writeString(deliveryFee)
        parcel.writeString(grandTotal)
        parcel.writeString(itemsTotal)
        // Written as an int to match the readInt in the Parcel constructor; writing a String here
        // would misalign every following read.
        parcel.writeInt(orderId)
        parcel.writeString(orderNo)
        parcel.writeString(orderStatus)
        parcel.writeString(paymentMode)
        parcel.writeString(paymentStatus)
        parcel.writeString(paytmMid)
        parcel.writeString(paytmOrderId)
        parcel.writeString(paytmTaxAmount)
        parcel.writeString(pendingBalance)
        parcel.writeString(productId)
        parcel.writeString(statusCancel)
        parcel.writeString(statusDelivered)
        parcel.writeString(statusOrderConfirm)
        parcel.writeString(statusOutForDelivery)
        parcel.writeString(statusPending)
        parcel.writeString(tipAmount)
        parcel.writeString(updatedOn)
        parcel.writeString(userId)
    }

    // Returns 0 because no file descriptors are written into the parcel.
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RecentOrder> {
        override fun createFromParcel(parcel: Parcel): RecentOrder {
            return RecentOrder(parcel)
        }

        /**
         * Returns an array of the requested size with every slot null, for Android to fill when it
         * unparcels a list of orders.
         */
        override fun newArray(size: Int): Array<RecentOrder?> {
            return arrayOfNulls(size)
        }
    }
}
