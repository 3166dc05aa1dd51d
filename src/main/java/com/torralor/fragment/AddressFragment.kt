/*
 * Lets the user pick a delivery address on a map and saves it to the server. The start point is
 * the first saved address's coordinates, or else a device fix: fetchLocation checks permission,
 * openGPS connects the GoogleApiClient, onConnected starts fused updates, and onLocationChanged
 * loads the map. Each time the camera stops, onMapReady's idle listener rounds the centre,
 * reverse-geocodes it into the address fields and shows the address line. Save posts those shared
 * fields plus the typed flat and landmark through Volley, puts the returned address in userData
 * and goes back.
 */
package com.torralor.fragment

import android.Manifest
import android.content.Context
import android.app.Dialog
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.alakh.expensemanager.util.VolleySingleton
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.torralor.R
import com.torralor.activity.MainActivity.Companion.bottomNavView
import com.torralor.activity.MainActivity.Companion.userData
import com.torralor.interfaces.LocationEvents
import com.torralor.utils.CommonData
import com.torralor.utils.Utils

import java.io.IOException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import org.json.JSONObject

/**
 * Acts as its own connection, location, map and click listener, so every callback reads and writes
 * the same latitude, longitude and address fields.
 */
class AddressFragment : Fragment(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback,
    LocationEvents, OnClickListener {

    companion object {
        /**
         * Request code passed to startResolutionForResult when the location settings check asks
         * the user to turn location on.
         */
        val REQUEST_LOCATION = 102
    }

    private val TAG = CartFragment::class.java.simpleName

    /**
     * Request code for the runtime permission requests; onRequestPermissionsResult ignores results
     * for any other code.
     */
    private val REQUEST_CODE: Int = 101
    /**
     * These stay 0.0 until a saved address, a location fix or the map's camera centre sets them.
     * getParams sends whatever they hold at that moment.
     */
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0

    private var locationRequest: LocationRequest? = null
    private var mGoogleApiClient: GoogleApiClient? = null
    private var mapFragment: SupportMapFragment? = null
    private var mMap: GoogleMap? = null
    private var locationManager: LocationManager? = null
    private var location: Location? = null
    /**
     * The geocoded parts keep their last non-empty value, so a later lookup that lacks a field
     * leaves the earlier one. getParams sends them through toString(), so one never set goes out
     * as the text null.
     */
    private var knownName: String? = null
    private var address: String? = null
    private var city: String? = null
    private var state: String? = null
    private var country: String? = null
    private var postalCode: String? = null
    /**
     * Kept across view recreation, so a return to this fragment reuses the inflated layout instead
     * of inflating it again.
     */
    private var root: View? = null
    private var update: Boolean = false
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var progressDialog: Dialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Only the first call inflates. Later calls return the same view, which keeps the typed
        // flat and landmark text.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_address, container, false)
        }

        return root
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Hides the shared bottom navigation while this screen is shown.
        bottomNavView!!.visibility = View.GONE
        // USER_DATA holds the USER_ID and AUTH_ID that addUpdateAddress puts into the request URL.
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(activity!!)

        // Built but not connected here. openGPS or allow connects it, and onConnected is the next
        // step.
        mGoogleApiClient = GoogleApiClient.Builder(activity!!)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this).addApi(LocationServices.API).build()

        if (userData!!.addressList != null) {

            if (userData!!.addressList!!.size > 0) {

                if (!userData!!.addressList!![0].lattitude.isNullOrEmpty()) {

                    if (!userData!!.addressList!![0].longitude.isNullOrEmpty()) {
                        update = true
                        latitude = userData!!.addressList!![0].lattitude!!.toDouble()
                        longitude = userData!!.addressList!![0].longitude!!.toDouble()
                        mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
                        mapFragment!!.getMapAsync(this)
                    } else {
                        update = false
                        fetchLocation()
                    }
                } else {
                    update = false
                    fetchLocation()
                }
            } else {
                update = false
                fetchLocation()
            }
        } else {
            update = false
            fetchLocation()
        }

        // The dialog opened by a click is closed by both the success listener and the error
        // listener of the request.
        this.view!!.findViewById<MaterialButton>(R.id.btnSave).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.btnSave -> {
                progressDialog.show()
                addUpdateAddress()
            }
        }
    }

    /**
     * Only the coarse grant is checked, but both permissions are asked for. Below Android M,
     * permissions are granted at install, so it goes straight to openGPS.
     */
    private fun fetchLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity!!.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    activity!!, arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ), REQUEST_CODE
                )
            } else
                openGPS()
        } else
            openGPS()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_CODE) {
            // Either permission is enough: a grant of approximate location alone still fetches it.
            if (grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
                openGPS()
            } else {
                // The dialog can't be dismissed, and its only button asks again, so each denial
                // brings the dialog back.
                MaterialAlertDialogBuilder(activity!!)
                    .setTitle("Location Permission")
                    .setMessage("The app needs location permissions. Please grant this permission to continue using the features of the app.")
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes) { di, i ->
                        ActivityCompat.requestPermissions(
                            activity!!,
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ),
                            REQUEST_CODE
                        )
                    }
                    .show()
            }
        }

    }

    /**
     * When GPS is on, it reconnects the shared client so onConnected starts updates. When GPS is
     * off, it replaces the client with one whose callbacks fetch nothing, then asks the user to
     * turn location on.
     */
    private fun openGPS() {
        locationManager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (mGoogleApiClient!!.isConnected) {
                // Disconnecting first makes connect() start a fresh connection, so onConnected
                // runs again and not just once per client.
                mGoogleApiClient!!.disconnect()
            }

            mGoogleApiClient!!.connect()
        } else {
            // This replaces mGoogleApiClient. Its own onConnected is empty, so connecting it
            // doesn't start location updates.
            mGoogleApiClient = GoogleApiClient
                .Builder(activity!!)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                    override fun onConnected(bundle: Bundle?) {
                    }

                    override fun onConnectionSuspended(i: Int) {
                        if (mGoogleApiClient != null) {
                            mGoogleApiClient!!.connect()
                        }
                    }
                })
                .addOnConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener {
                    // onConnectionFailed
                })
                .build()

            mGoogleApiClient?.connect()

            // This request only describes what the settings check must support. No updates are
            // requested with it.
            val locationRequest = LocationRequest.create()
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            locationRequest.interval = 1000L
            locationRequest.fastestInterval = 1000L
            val builder =
                LocationSettingsRequest.Builder().addLocationRequest(locationRequest)

            // setAlwaysShow(true) asks for the enable-location dialog without the option to never
            // show it again.
            builder.setAlwaysShow(true)
            val result: PendingResult<LocationSettingsResult> =
                LocationServices.SettingsApi.checkLocationSettings(
                    mGoogleApiClient,
                    builder.build()
                )

            result.setResultCallback(object : ResultCallback<LocationSettingsResult> {
                override fun onResult(result: LocationSettingsResult) {
                    val status: Status = result.status
                    when (status.statusCode) {
                        // Only RESOLUTION_REQUIRED opens the system dialog. Every other status
                        // code leaves the screen without a fix.
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                            status.startResolutionForResult(
                                activity!!,
                                REQUEST_LOCATION
                            ) // REQUEST_LOCATION is request code
                        } catch (e: IntentSender.SendIntentException) {
                        }
                    }
                }
            });
        }
    }

    /**
     * It returns quietly unless at least one location permission is held. Otherwise it stores the
     * last known location and starts updates, and the first update is what moves the map.
     */
    override fun onConnected(bundle: Bundle?) {

        if (ActivityCompat.checkSelfPermission(
                activity!!,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                activity!!,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        if (mGoogleApiClient != null)
            location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)

        startLocationUpdates()
    }

    override fun onConnectionSuspended(i: Int) {
        Log.d("TAG", "Connection Suspended  $i")
        // A suspended connection is retried right away on the same client.
        mGoogleApiClient!!.connect()
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Log.d("TAG", "Connection failed. Error: " + connectionResult.errorCode)
    }


    /**
     * loc is assumed non-null. Disconnecting the client stops the updates, so the map loads from
     * this fix and is not re-centred by later ones.
     */
    override fun onLocationChanged(loc: Location?) {

        location = loc!!
        Log.d("requestMain1", "--->>>>    " + loc.latitude + ", " + loc.longitude)
        latitude = loc.latitude
        longitude = loc.longitude

        if (mGoogleApiClient!!.isConnected) mGoogleApiClient!!.disconnect()

        mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment!!.getMapAsync(this)
    }

    /**
     * Runs for both start paths and centres the camera on the shared coordinates at zoom 14. After
     * that, the camera centre, not the device, sets the coordinates.
     */
    override fun onMapReady(googleMap: GoogleMap?) {

        mMap = googleMap
        mMap!!.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDragEnd(marker: Marker) {
                // Dragging a marker moves the camera to it, which triggers the idle listener and
                // so a new lookup for the marker's spot.
                mMap!!.animateCamera(CameraUpdateFactory.newLatLng(marker.position))
            }

            override fun onMarkerDrag(marker: Marker) {
            }

            override fun onMarkerDragStart(marker: Marker) {
            }
        })

        // Removes any earlier markers when the map is delivered again after a new fix.
        mMap!!.clear()
        val latLng = LatLng(latitude, longitude)

        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14f))

        // Set after moveCamera, so the idle event that follows the first move also runs it, and
        // the start point is geocoded without user action.
        mMap!!.setOnCameraIdleListener {
            val cameraPosition: CameraPosition = mMap!!.cameraPosition
            val centerLatLng = cameraPosition.target
            val df = DecimalFormat("0.#####", DecimalFormatSymbols(Locale.US))
            df.maximumFractionDigits = 5

            latitude = df.format(centerLatLng.latitude).toDouble()
            longitude = df.format(centerLatLng.longitude).toDouble()

            val gcd = Geocoder(activity, Locale.getDefault())
            // Asks for at most one result. The lookup runs inside the camera-idle callback; a failed
            // lookup (no network, say) gives none.
            val addresses: List<Address>? = try { gcd.getFromLocation(latitude, longitude, 1) } catch (e: IOException) { null }

            // With no result, the coordinates already hold the new centre but the address fields
            // and label keep the previous place, and a save sends that mix.
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0).getAddressLine(0)

                if (!addresses.get(0).locality.isNullOrEmpty())
                    city = addresses.get(0).locality

                if (!addresses.get(0).adminArea.isNullOrEmpty())
                    state = addresses.get(0).adminArea

                if (!addresses.get(0).countryName.isNullOrEmpty())
                    country = addresses.get(0).countryName

                if (!addresses.get(0).postalCode.isNullOrEmpty())
                    postalCode = addresses.get(0).postalCode

                if (!addresses.get(0).featureName.isNullOrEmpty())
                    knownName = addresses.get(0).featureName

                // Only the label changes; nothing is sent until the user taps Save.
                view!!.findViewById<TextView>(R.id.tvAddress).text = address.toString()
            }
        }
    }

    /**
     * Uses the default intervals at high accuracy, with this fragment as the listener, so each fix
     * goes to onLocationChanged.
     */
    private fun startLocationUpdates() {
        locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

        if (ActivityCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The permission check repeats here because requestLocationUpdates needs a grant to be
            // held at the moment it is called.
            return
        }

        LocationServices.FusedLocationApi.requestLocationUpdates(
            mGoogleApiClient,
            locationRequest, this
        )
    }

    /**
     * Rebuilds the client with this fragment as its callbacks and connects it, which leads to
     * onConnected and then to location updates.
     */
    override fun allow() {
        mGoogleApiClient = GoogleApiClient.Builder(activity!!)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build()


        if (mGoogleApiClient!!.isConnected) mGoogleApiClient!!.disconnect()

        mGoogleApiClient!!.connect()
    }

    /**
     * Same non-dismissable prompt as a denied runtime request; its button asks for both
     * permissions again.
     */
    override fun deny() {
        MaterialAlertDialogBuilder(activity!!)
            .setTitle("Location Permission")
            .setMessage("The app needs location permissions. Please grant this permission to continue using the features of the app.")
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { di, i ->
                ActivityCompat.requestPermissions(
                    activity!!, arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
                    ), REQUEST_CODE
                )
            }
            .show()
    }

    /**
     * The URL carries the stored user and auth ids as path segments. For example, USER_ID 7 and
     * AUTH_ID abc end in user_update_address/7/abc. A missing preference puts the text null into
     * the path.
     */
    private fun addUpdateAddress() {
        val url: String =
            CommonData.baseUrl + "user_update_address/" + sharedPreferences.getString(
                "USER_ID",
                null
            ) + "/" + sharedPreferences.getString("AUTH_ID", null)

        val stringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                val msg: String?
                val jsonObject = JSONObject(response)
                // The response must be JSON with a boolean status and a message string in both
                // branches. Without them, JSONObject or getBoolean throws inside the listener and
                // the dialog stays open.
                val status = jsonObject.getBoolean("status")
                if (status) {
                    msg = jsonObject.getString("message")

                    val address: com.torralor.model.address.Address? = Gson().fromJson(
                        response,
                        com.torralor.model.address.Address::class.java
                    )
                    // The returned address replaces the first entry, whose id was sent, or becomes
                    // the only one. A null address or userAddress throws here.
                    if (userData!!.addressList.isNullOrEmpty()) userData = userData!!.copy(addressList = arrayListOf(address!!.userAddress!!))
                    else userData!!.addressList!![0] = address!!.userAddress!!

                    // Leaves this screen before the toast, so the toast uses root's context, as
                    // noted below.
                    activity!!.onBackPressed()
                } else
                    msg = jsonObject.getString("message")

                // root's context is the activity's, still there once the back press has detached this fragment.
                Toast.makeText(root!!.context, msg, Toast.LENGTH_SHORT).show()
                progressDialog.dismiss()
            },
            Response.ErrorListener { error: VolleyError ->
                progressDialog.dismiss()
                // The toast shows the error text from Volley as it is. The dialog is closed first
                // so the screen can be used again.
                Toast.makeText(
                    activity!!,
                    error.toString(),
                    Toast.LENGTH_LONG
                ).show()
            }) {
            // Volley calls this when it builds the body, so it reads the fields and the two text
            // inputs as they are then, not as they were at the click.
            override fun getParams(): Map<String, String>? {
                val params: MutableMap<String, String> = HashMap()

                // With a saved first address, its id goes with status 1, which matches the success
                // branch replacing entry 0. With a missing or empty list, status is 0 and the
                // success branch creates the list.
                if (userData!!.addressList != null) {
                    if (userData!!.addressList!!.size > 0) {
                        params["address_id"] = userData!!.addressList!![0].addressId.toString()
                        params["address_status"] = "1"
                    } else
                        params["address_status"] = "0"
                } else {
                    params["address_status"] = "0"
                }

                params["user_id"] = sharedPreferences.getString("USER_ID", null).toString()
                params["address"] = address.toString()
                params["known_name"] = knownName.toString()
                params["flat"] = view!!.findViewById<TextInputEditText>(R.id.etFlat).text!!.trim().toString()
                params["landmark"] = view!!.findViewById<TextInputEditText>(R.id.etLandmark).text!!.trim().toString()
                params["city"] = city.toString()
                params["state"] = state.toString()
                params["country"] = country.toString()
                params["pincode"] = postalCode.toString()
                params["longitude"] = longitude.toString()
                // The coordinates sent are the rounded camera centre from the last idle event, or
                // the start point if the camera never went idle.
                params["lattitude"] = latitude.toString()

                return params
            }
        }
        VolleySingleton.getInstance(activity!!).addToRequestQueue(stringRequest)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the connection with the view, whichever client is current. root stays cached for
        // the next onCreateView.
        mGoogleApiClient?.disconnect()
    }
}
