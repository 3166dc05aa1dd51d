/*
 * Lets the user choose and save one address, kept as element 0 of the shared userData's
 * addressList. On start it either shows the stored entry's coordinates and fields, or fetches the
 * device position through a runtime permission request, a location settings check and a Play
 * services fused location update. Coordinates become address fields by reverse geocoding, first
 * from the fix and then from the map center each time the camera stops moving. The coordinate and
 * address fields are shared state: onCreate, onLocationChanged and the camera idle listener write
 * them, and addUpdateAddress reads them, posts them with Volley and merges the server reply into
 * userData. The available flag, set once in onCreate, decides how closing and a successful save
 * leave the screen.
 */
package com.torralor.activity

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.app.Dialog
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.text.Editable.Factory
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.alakh.expensemanager.util.VolleySingleton
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener
import com.google.android.gms.common.api.ResultCallback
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
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.torralor.R
import com.torralor.activity.MainActivity.Companion.loadPage
import com.torralor.activity.MainActivity.Companion.userData
import com.torralor.model.user.UserData
import com.torralor.utils.CommonData
import com.torralor.utils.Utils
import org.json.JSONObject

/**
 * The activity is its own click listener, map-ready callback, connection callback for the first
 * GoogleApiClient and fused location listener, so location and map events all come back into
 * methods of this class.
 */
class AddressActivity : AppCompatActivity(), View.OnClickListener,
    OnMapReadyCallback, ConnectionCallbacks, OnConnectionFailedListener, LocationListener {
    private val TAG = AddressActivity::class.java.simpleName

    /**
     * Request code of the runtime location permission request; onRequestPermissionsResult acts
     * only on this code.
     */
    private val REQUEST_CODE = 101
    /**
     * Request code passed to startResolutionForResult for the location settings dialog;
     * onActivityResult acts only on this code.
     */
    private val REQUEST_LOCATION = 102

    /**
     * Filled from the "data" intent extra; when present it replaces the companion userData that
     * the rest of the class reads.
     */
    private var data: UserData? = null

    /**
     * Used only to ask whether the GPS provider is enabled.
     */
    private var locationManager: LocationManager? = null
    /**
     * Replaced in openGPS and onActivityResult, so connect and disconnect calls always act on the
     * newest instance stored here.
     */
    private var mGoogleApiClient: GoogleApiClient? = null
    private var location: Location? = null
    /**
     * Set by startLocationUpdates and handed to the fused location updates.
     */
    private var locationRequest: LocationRequest? = null

    /**
     * Shown while connecting for a fix or sending the save request; dismissed in
     * onLocationChanged, onConnectionSuspended, onConnectionFailed and both Volley callbacks.
     */
    private lateinit var progressDialog: Dialog
    /**
     * Supplies USER_ID and AUTH_ID for the save request URL and body.
     */
    private lateinit var sharedPreferences: SharedPreferences

    private var geoCoder: Geocoder? = null

    /**
     * Result of the latest reverse geocode; only element 0 is ever read.
     */
    private var addresses: List<Address>? = null
    /**
     * Filled from the stored entry or from a geocoder result. A lookup overwrites a field only
     * when its new value is non-null and non-empty, so a value from an earlier lookup or from the
     * stored entry can remain next to newer ones.
     */
    private var address: String? = null
    private var city: String? = null
    private var state: String? = null
    private var country: String? = null
    private var postalCode: String? = null
    private var knownName: String? = null

    /**
     * Both start at 0.0 and are then set from the stored entry, a location fix or the map center;
     * the map is only requested after one of the first two has set them.
     */
    private var latitude = 0.0
    private var longitude = 0.0

    private var mapFragment: SupportMapFragment? = null
    private var mMap: GoogleMap? = null

    /**
     * True only when element 0 of the stored list has non-empty latitude and longitude. In that
     * case close and back return to the caller and a save just finishes; otherwise both ask to
     * exit and a save restarts MainActivity.
     */
    private var available: Boolean = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address)
        data = intent?.getParcelableExtra("data")
        if (data != null) {
            // When the extra is missing, userData must already be non-null, because the lines
            // below dereference it with !!.
            userData = data
        }
        sharedPreferences = getSharedPreferences("USER_DATA", MODE_PRIVATE)
        progressDialog = Utils.progressDialog(this)
        geoCoder = Geocoder(this)
        // This first client reports to this activity's onConnected, which starts location updates.
        // It is only connected later, from openGPS or onActivityResult.
        mGoogleApiClient =
            GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build()
        // The layout must hold a SupportMapFragment with id map, or the cast throws.
        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        if (userData!!.addressList != null && userData!!.addressList!!.isNotEmpty()) {
            if (userData!!.addressList!![0].lattitude != null && userData!!.addressList!![0].lattitude!!.isNotEmpty() && userData!!.addressList!![0].longitude != null && userData!!.addressList!![0].longitude!!.isNotEmpty()) {
                available = true
                latitude = userData!!.addressList!![0].lattitude!!.toDouble()
                longitude = userData!!.addressList!![0].longitude!!.toDouble()
                // Each stored text field is copied only when non-empty; an empty one leaves the
                // matching field null.
                if (userData!!.addressList!![0].address != null && userData!!.addressList!![0].address!!.isNotEmpty()) {
                    findViewById<TextView>(R.id.tvAddress).text = userData!!.addressList!![0].address!!
                    address = userData!!.addressList!![0].address!!
                }
                if (userData!!.addressList!![0].knownName != null && userData!!.addressList!![0].knownName!!.isNotEmpty()) {
                    knownName = userData!!.addressList!![0].knownName!!
                }
                if (userData!!.addressList!![0].city != null && userData!!.addressList!![0].city!!.isNotEmpty()) {
                    city = userData!!.addressList!![0].city!!
                }
                if (userData!!.addressList!![0].state != null && userData!!.addressList!![0].state!!.isNotEmpty()) {
                    state = userData!!.addressList!![0].state!!
                }
                if (userData!!.addressList!![0].country != null && userData!!.addressList!![0].country!!.isNotEmpty()) {
                    country = userData!!.addressList!![0].country!!
                }
                if (userData!!.addressList!![0].pincode != null && userData!!.addressList!![0].pincode!!.isNotEmpty()) {
                    postalCode = userData!!.addressList!![0].pincode!!
                }
                // Flat and landmark go straight into the input fields, and addUpdateAddress reads
                // them back from there on save.
                if (userData!!.addressList!![0].flat != null && userData!!.addressList!![0].flat!!.isNotEmpty()) {
                    findViewById<TextInputEditText>(R.id.etFlat).text =
                        Factory.getInstance().newEditable(userData!!.addressList!![0].flat!!)
                }
                if (userData!!.addressList!![0].landmark != null && userData!!.addressList!![0].landmark!!.isNotEmpty()) {
                    findViewById<TextInputEditText>(R.id.etLandmark).text =
                        Factory.getInstance().newEditable(userData!!.addressList!![0].landmark!!)
                }
                // With stored coordinates no location is fetched; the map opens on them and the
                // user can pan from there.
                mapFragment!!.getMapAsync(this)
            } else {
                // Without usable stored coordinates the device location is fetched at once.
                available = false
                fetchLocation()
            }
        } else {
            available = false
            fetchLocation()
        }
        findViewById<TextView>(R.id.ivAutoDetectMSG).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivAutoDetect).setOnClickListener(this)
        findViewById<MaterialButton>(R.id.btnSave).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivClose).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Auto-detect reruns the whole permission, settings and fix sequence. It overwrites
            // the coordinates and any geocoded fields that come back non-empty.
            R.id.ivAutoDetectMSG, R.id.ivAutoDetect -> fetchLocation()
            R.id.ivClose -> {
                if (available) {
                    onBackPressed()
                } else {
                    exitFromApp()
                }
            }
            R.id.btnSave -> {
                // Flat is checked before landmark, both after trimming. A value of "  " counts as
                // empty, and only the first missing field is reported.
                if (findViewById<TextInputEditText>(R.id.etFlat).text!!.trim().toString().isEmpty()) {
                    Toast.makeText(
                        applicationContext,
                        "Please enter Home/ Flat No./ Block No.",
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (findViewById<TextInputEditText>(R.id.etLandmark).text!!.trim().toString().isEmpty()) {
                    Toast.makeText(applicationContext, "Please enter landmark", Toast.LENGTH_SHORT).show()
                } else {
                    // The dialog is shown before the request is queued, and whichever Volley
                    // callback runs dismisses it.
                    progressDialog.show()
                    addUpdateAddress()
                }
            }
        }
    }

    /**
     * Only coarse permission is checked, so holding it alone skips the request; both permissions
     * are asked for, and the answer goes to onRequestPermissionsResult. Below Android 6.0
     * permissions are granted at install time, so openGPS runs directly.
     */
    private fun fetchLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ), REQUEST_CODE
                )
            } else {
                openGPS()
            }
        } else {
            openGPS()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE) {
            // Either permission is enough: a grant of approximate location alone still fetches it.
            // An empty array means the request was interrupted, and it is treated like a denial.
            if (grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
                openGPS()
            } else {
                // A denial shows a dialog that cannot be cancelled and whose only button asks
                // again, so the cycle repeats until some location permission is granted.
                MaterialAlertDialogBuilder(this@AddressActivity).setTitle("Location Permission")
                    .setMessage("The app needs location permissions. Please grant this permission to continue using the features of the app.")
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes) { _: DialogInterface?, _: Int ->
                        ActivityCompat.requestPermissions(
                            this@AddressActivity,
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ), REQUEST_CODE
                        )
                    }.show()
            }
        }
    }

    /**
     * With GPS enabled, it reconnects the client built in onCreate so that onConnected asks for
     * updates, and the progress dialog stays up until a fix or a connection problem. With GPS
     * disabled, it runs a location settings check instead and requests no fix on this path.
     */
    private fun openGPS() {
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        if (locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // connect on a client that is already connected gives no new onConnected, so the
            // client is disconnected first to make onConnected run again.
            if (mGoogleApiClient!!.isConnected) {
                mGoogleApiClient!!.disconnect()
            }
            mGoogleApiClient!!.connect()
            progressDialog.show()
        } else {
            mGoogleApiClient?.disconnect()
            // This replacement client has an empty onConnected, so it only serves the settings
            // check. onActivityResult later builds a client that reports to the activity again.
            mGoogleApiClient =
                GoogleApiClient.Builder(this@AddressActivity).addApi(LocationServices.API).addConnectionCallbacks(
                    object : ConnectionCallbacks {
                        override fun onConnected(bundle: Bundle?) {}
                        override fun onConnectionSuspended(i: Int) {
                            mGoogleApiClient?.connect()
                        }
                    }).addOnConnectionFailedListener { }.build()
            mGoogleApiClient!!.connect()
            // The settings check asks for high accuracy with one-second intervals, and
            // setAlwaysShow asks for the dialog to be shown.
            val locationRequest = LocationRequest.create()
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            locationRequest.setInterval(1000)
            locationRequest.setFastestInterval(1000)
            val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
            builder.setAlwaysShow(true)
            val result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build())
            result.setResultCallback(object : ResultCallback<LocationSettingsResult> {
                override fun onResult(result: LocationSettingsResult) {
                    val status = result.status
                    // Only RESOLUTION_REQUIRED leads anywhere: the system dialog opens and its
                    // answer comes to onActivityResult with REQUEST_LOCATION. For any other status
                    // code nothing more happens here.
                    if (status.statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                        try {
                            status.startResolutionForResult(this@AddressActivity, REQUEST_LOCATION)
                        } catch (e: IntentSender.SendIntentException) { //failed to show dialog
                        }
                    }
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_LOCATION) {
            // A cancelled settings dialog leads to a dialog that repeats the runtime permission
            // request. Once that is granted, onRequestPermissionsResult calls openGPS, which
            // checks settings again if GPS is still off.
            if (resultCode == RESULT_CANCELED) {
                MaterialAlertDialogBuilder(this@AddressActivity).setTitle("Location Permission")
                    .setMessage("The app needs location permissions. Please grant this permission to continue using the features of the app.")
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes) { _: DialogInterface?, _: Int ->
                        ActivityCompat.requestPermissions(
                            this@AddressActivity,
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ), REQUEST_CODE
                        )
                    }.show()
            } else {
                // Otherwise a client that reports to this activity replaces the settings-only one,
                // so connecting it reaches onConnected and starts updates.
                mGoogleApiClient?.disconnect()
                mGoogleApiClient =
                    GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API).build()
                if (mGoogleApiClient!!.isConnected) {
                    mGoogleApiClient!!.disconnect()
                }
                mGoogleApiClient!!.connect()
                progressDialog.show()
            }
        }
    }

    /**
     * Either fine or coarse permission is enough. The last known location is kept in location, but
     * latitude and longitude are only taken from updates in onLocationChanged.
     */
    override fun onConnected(bundle: Bundle?) {
        val permissionLocation =
            ContextCompat.checkSelfPermission(this@AddressActivity, Manifest.permission.ACCESS_FINE_LOCATION)
        if (permissionLocation == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                this@AddressActivity, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            if (mGoogleApiClient != null) {
                location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
            }
            startLocationUpdates()
        } else {
            return
        }
    }

    private fun startLocationUpdates() {
        // No interval is set here, so the library defaults govern timing. Each update reaches
        // onLocationChanged because this activity is the listener.
        locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        // The permission check runs before requestLocationUpdates, which needs one of the two
        // permissions.
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this)
    }

    /**
     * Reconnecting leads to a new onConnected, which requests updates again; the dialog is
     * dismissed in the meantime.
     */
    override fun onConnectionSuspended(cause: Int) {
        Log.d("TAG", "Connection Suspended" + "  " + cause)
        mGoogleApiClient!!.connect()
        progressDialog.dismiss()
    }

    /**
     * On failure the dialog is dismissed and the coordinates keep their earlier values.
     */
    override fun onConnectionFailed(result: ConnectionResult) {
        Log.d("TAG", "Connection failed. Error: " + result.errorCode)
        progressDialog.dismiss()
    }

    /**
     * The first fix is taken and then the client is disconnected, which ends the updates, so each
     * fetch yields one position.
     */
    override fun onLocationChanged(newLocation: Location) {
        location = newLocation
        Log.d("requestMain1", "--->>>>    " + newLocation.latitude + ", " + newLocation.longitude)
        latitude = newLocation.latitude
        longitude = newLocation.longitude
        if (mGoogleApiClient!!.isConnected) {
            mGoogleApiClient!!.disconnect()
        }
        try {
            // Three results are asked for, but only the first result is used. A failed lookup
            // (no network, say) gives none.
            addresses = geoCoder!!.getFromLocation(latitude, longitude, 3)
        } catch (ex: Exception) {
            addresses = null
        }
        if (addresses != null && addresses!!.isNotEmpty()) {
            val fetchedAddress = addresses!![0]
            address = fetchedAddress.getAddressLine(0)
            if (fetchedAddress.locality != null && fetchedAddress.locality.isNotEmpty()) {
                city = fetchedAddress.locality
            }
            if (fetchedAddress.adminArea != null && fetchedAddress.adminArea.isNotEmpty()) {
                state = fetchedAddress.adminArea
            }
            if (fetchedAddress.countryName != null && fetchedAddress.countryName.isNotEmpty()) {
                country = fetchedAddress.countryName
            }
            if (fetchedAddress.postalCode != null && fetchedAddress.postalCode.isNotEmpty()) {
                postalCode = fetchedAddress.postalCode
            }
            if (fetchedAddress.featureName != null && fetchedAddress.featureName.isNotEmpty()) {
                knownName = fetchedAddress.featureName
            }
            findViewById<TextView>(R.id.tvAddress).text = address.toString()
        }
        // The map is requested after every fix, so onMapReady runs again and recenters on the new
        // coordinates.
        progressDialog.dismiss()
        mapFragment!!.getMapAsync(this)
    }

    /**
     * Each call clears the map, centers at zoom 16 on latitude and longitude and installs fresh
     * listeners, so a later fix replaces the earlier setup.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap!!.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) {
            }

            override fun onMarkerDragEnd(marker: Marker) {
                // Ending a marker drag moves the camera to the marker, and the camera idle
                // listener then geocodes that point.
                mMap!!.animateCamera(CameraUpdateFactory.newLatLng(marker.position))
            }

            override fun onMarkerDrag(marker: Marker) {}
        })
        mMap!!.clear()
        val coordinate = LatLng(latitude, longitude)
        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 16f))
        // The map center is the chosen point: whenever the camera stops, its target becomes
        // latitude and longitude and is reverse geocoded with the same field rules as
        // onLocationChanged.
        mMap!!.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
            override fun onCameraIdle() {
                val center = mMap!!.cameraPosition.target
                try {
                    latitude = center.latitude
                    longitude = center.longitude
                    addresses = geoCoder!!.getFromLocation(latitude, longitude, 3)
                } catch (ex: Exception) {
                    latitude = center.latitude
                    longitude = center.longitude
                    addresses = null
                }
                if (addresses != null && addresses!!.isNotEmpty()) {
                    val fetchedAddress = addresses!![0]
                    address = fetchedAddress.getAddressLine(0)
                    if (fetchedAddress.locality != null && fetchedAddress.locality.isNotEmpty()) {
                        city = fetchedAddress.locality
                    }
                    if (fetchedAddress.adminArea != null && fetchedAddress.adminArea.isNotEmpty()) {
                        state = fetchedAddress.adminArea
                    }
                    if (fetchedAddress.countryName != null && fetchedAddress.countryName.isNotEmpty()) {
                        country = fetchedAddress.countryName
                    }
                    if (fetchedAddress.postalCode != null && fetchedAddress.postalCode.isNotEmpty()) {
                        postalCode = fetchedAddress.postalCode
                    }
                    if (fetchedAddress.featureName != null && fetchedAddress.featureName.isNotEmpty()) {
                        knownName = fetchedAddress.featureName
                    }
                    findViewById<TextView>(R.id.tvAddress).text = address.toString()
                }
            }
        })
    }

    /**
     * Element 0 of addressList, when there is one, is written before the request is sent. These
     * local edits stay in userData even when the server rejects the save or the request fails.
     */
    private fun addUpdateAddress() {
        // Sets MainActivity's loadPage flag before the request, whatever its outcome.
        loadPage = true
        if (!userData!!.addressList.isNullOrEmpty()) {
            userData!!.addressList!![0].address = address
            userData!!.addressList!![0].knownName = knownName
            userData!!.addressList!![0].city = city
            userData!!.addressList!![0].state = state
            userData!!.addressList!![0].country = country
            userData!!.addressList!![0].pincode = postalCode
            // The local copy stores flat and landmark untrimmed, while the request body sends them
            // trimmed.
            userData!!.addressList!![0].landmark =
                findViewById<TextInputEditText>(R.id.etLandmark).text.toString()
            userData!!.addressList!![0].flat =
                findViewById<TextInputEditText>(R.id.etFlat).text.toString()
            userData!!.addressList!![0].lattitude = latitude.toString()
            userData!!.addressList!![0].longitude = longitude.toString()
        }
        // MainActivity's companion coordinates are set to the chosen point before the request, so
        // they change even when the save does not succeed.
        MainActivity.latitude = latitude
        MainActivity.longitude = longitude
        // The URL ends with USER_ID and AUTH_ID from preferences; a missing value is concatenated
        // as the text "null".
        val request: StringRequest =
            object : StringRequest(
                Request.Method.POST,
                CommonData.baseUrl + "user_update_address/" + sharedPreferences.getString(
                    "USER_ID",
                    null
                ) + "/" + sharedPreferences.getString("AUTH_ID", null),
                { response: String ->
                    val jsonObject = JSONObject(response)
                    // On success the server's userAddress replaces element 0, or becomes the only
                    // entry of an empty list, and the !! requires that field in the response. The
                    // message toast is shown whether status is true or false.
                    if (jsonObject.getBoolean("status")) {
                        // The whole response is parsed a second time with Gson into the address
                        // model to get userAddress.
                        val addres =
                            Gson().fromJson(response, com.torralor.model.address.Address::class.java)
                        // With no list, userData becomes a copy holding a new empty list, so any
                        // holder of the old object does not see the new entry.
                        if (userData!!.addressList.isNullOrEmpty()) userData = userData!!.copy(addressList = ArrayList())
                        else userData!!.addressList!!.removeAt(0)
                        userData!!.addressList!!.add(0, addres.userAddress!!)
                        // A screen that started with a stored address just closes. Otherwise
                        // MainActivity starts in a new, cleared task with the updated userData,
                        // and this activity finishes.
                        if (available) {
                            finish()
                        } else {
                            val intent = Intent(this@AddressActivity, MainActivity::class.java)
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            intent.putExtra("data", userData)
                            startActivity(intent)
                            finish()
                        }
                    }
                    // The toast uses the message field, which must be present or getString throws,
                    // and it is shown after finish has been called.
                    Toast.makeText(this@AddressActivity, jsonObject.getString("message"), Toast.LENGTH_SHORT)
                        .show()
                    progressDialog.dismiss()
                },
                { error: VolleyError ->
                    progressDialog.dismiss()
                    // Network or HTTP errors dismiss the dialog and show the error's text in a
                    // long toast.
                    Toast.makeText(this@AddressActivity, error.toString(), Toast.LENGTH_LONG).show()
                }) {
                // Volley reads this form body when it sends the request, after addUpdateAddress
                // has already written element 0. address_status is "1" together with that entry's
                // id when the list has an entry, and "0" with no id when it is empty.
                @Throws(AuthFailureError::class)
                override fun getParams(): MutableMap<String, String> {
                    val params: MutableMap<String, String> = HashMap()
                    if (userData!!.addressList != null && userData!!.addressList!!.size > 0) {
                        params["address_id"] = userData!!.addressList!![0].addressId.toString()
                        params["address_status"] = "1"
                    } else {
                        params["address_status"] = "0"
                    }
                    // String.valueOf turns a missing USER_ID into the text "null". Likewise,
                    // toString on the nullable fields below sends "null" for any field still
                    // unset.
                    params["user_id"] = java.lang.String.valueOf(sharedPreferences.getString("USER_ID", null))
                    params["address"] = address.toString()
                    params["known_name"] = knownName.toString()
                    params["flat"] = findViewById<TextInputEditText>(R.id.etFlat).text!!.trim().toString()
                    params["landmark"] = findViewById<TextInputEditText>(R.id.etLandmark).text!!.trim().toString()
                    params["city"] = city.toString()
                    params["state"] = state.toString()
                    params["country"] = country.toString()
                    params["pincode"] = postalCode.toString()
                    // Coordinates are sent as Double text; for example, 12.9716 becomes "12.9716".
                    params["longitude"] = longitude.toString()
                    params["lattitude"] = latitude.toString()
                    return params
                }
            }
        // The request runs on Volley's queue, and its callbacks come back on the main thread,
        // where they touch views and finish the activity.
        VolleySingleton.getInstance(this).addToRequestQueue(request)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disconnecting here ends any updates still pending from the current client.
        mGoogleApiClient?.disconnect()
    }

    /**
     * Without a stored location, back does not return to the caller but opens the exit dialog.
     */
    override fun onBackPressed() {
        if (available) {
            super.onBackPressed()
        } else {
            exitFromApp()
        }
    }

    /**
     * The dialog cannot be cancelled. Yes finishes only this activity, and No closes the dialog
     * and keeps the screen open.
     */
    private fun exitFromApp() {
        MaterialAlertDialogBuilder(this@AddressActivity).setTitle(R.string.exit).setMessage(R.string.exit_message)
            .setCancelable(false).setPositiveButton(R.string.yes) { _: DialogInterface?, _: Int ->
                finish()
            }.setNegativeButton(R.string.no) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }.show()
    }
}
