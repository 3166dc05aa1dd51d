/*
 * Holds one order record, parsed from JSON by Gson using the serialized key names, and lets
 * Android pass it between components as a Parcelable. writeToParcel flattens the properties into a
 * Parcel in declaration order. The Parcel constructor, reached through CREATOR, reads them back in
 * that same order. The reads and writes must stay in lockstep: adding, removing or reordering a
 * property means editing both, or every later field comes from the wrong position. The product
 * list is the only nested value, and it is handled by ProductDetails's own parcel methods.
 */
package com.torralor.model.orderdetails

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Amounts, ids and status fields are nullable strings. orderStatus, paymentMode, pendingBalance
 * and tipAmount are Ints that default to 0 when left out of the constructor call.
 */
data class OrderDetailsData(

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
    val orderId: String? = null,

    @SerializedName("order_no")
    val orderNo: String? = null,

    @SerializedName("order_status")
    val orderStatus: Int = 0,

    @SerializedName("payment_mode")
    val paymentMode: Int = 0,

    @SerializedName("payment_status")
    val paymentStatus: String? = null,

    @SerializedName("paytm_mid")
    val paytmMid: String? = null,

    @SerializedName("paytm_order_id")
    val paytmOrderId: String? = null,

    @SerializedName("paytm_tax_amount")
    val paytmTaxAmount: String? = null,

    @SerializedName("pending_balance")
    val pendingBalance: Int = 0,

    @SerializedName("product_details")
    val productDetails: ArrayList<ProductDetails>? = null,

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
    val tipAmount: Int = 0,

    @SerializedName("updated_on")
    val updatedOn: String? = null,

    @SerializedName("user_id")
    val userId: String? = null
) : Parcelable {
    // Arguments are positional, so each read must match the type and order of the corresponding
    // write. For example, the 11th and 12th reads are readInt for orderStatus and paymentMode,
    // matching the two writeInt calls after orderNo.
    constructor(parcel: Parcel) : this(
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
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        // Presence flag, then size, then each item without per-item markers
        if (parcel.readInt() != 0) {
            // Counting down from size reads exactly that many items. A size of 0 yields an empty
            // but non-null list, unlike a flag of 0, which yields null.
            var size = parcel.readInt()
            val list = ArrayList<ProductDetails>(size)
            while (size != 0) {
                // Each item consumes its own fields from the shared parcel position, so
                // ProductDetails's read and write must also stay matched.
                list.add(ProductDetails.CREATOR.createFromParcel(parcel))
                size--
            }
            list
        } else {
            null
        },
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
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
        parcel.writeString(orderId)
        parcel.writeString(orderNo)
        parcel.writeInt(orderStatus)
        parcel.writeInt(paymentMode)
        parcel.writeString(paymentStatus)
        parcel.writeString(paytmMid)
        parcel.writeString(paytmOrderId)
        parcel.writeString(paytmTaxAmount)
        parcel.writeInt(pendingBalance)
        val details = productDetails
        if (details != null) {
            // The 1 marks the list as present, so an empty list writes 1 then 0, while a null list
            // writes only 0.
            parcel.writeInt(1)
            parcel.writeInt(details.size)
            for (item in details) {
                // Nested items always get flags 0 rather than the flags passed in.
                item.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(productId)
        parcel.writeString(statusCancel)
        parcel.writeString(statusDelivered)
        parcel.writeString(statusOrderConfirm)
        parcel.writeString(statusOutForDelivery)
        parcel.writeString(statusPending)
        parcel.writeInt(tipAmount)
        parcel.writeString(updatedOn)
        parcel.writeString(userId)
    }

    // Returning 0 declares no special contents such as file descriptors in the parcel.
    override fun describeContents(): Int {
        return 0
    }

    // The companion is named CREATOR so the framework finds the static creator field that
    // Parcelable requires. createFromParcel simply defers to the Parcel constructor.
    companion object CREATOR : Parcelable.Creator<OrderDetailsData> {
        override fun createFromParcel(parcel: Parcel): OrderDetailsData {
            return OrderDetailsData(parcel)
        }

        /**
         * The framework uses this to build typed arrays, and every slot starts as null.
         */
        override fun newArray(size: Int): Array<OrderDetailsData?> {
            return arrayOfNulls(size)
        }
    }
}
