/*
 * Verifies a phone number with Firebase phone authentication, then logs the user in to the app's
 * own server and opens the next screen. onResume calls sendVerificationCode the first time the
 * screen shows. That call starts a 30-second Resend lockout, builds the Firebase callbacks and
 * asks Firebase to send the SMS. onCodeSent stores the verification id that Verify needs. Both the
 * typed code (via authenticate) and automatic verification lead to signInWithPhoneAuthCredential.
 * From there the flow fetches an ID token, posts it in addUpdateUser, and getStarted saves the
 * profile and routes the user. One progressDialog is shown at each network step, and most outcomes
 * dismiss it.
 */
package com.torralor.fragment.login

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alakh.expensemanager.util.VolleySingleton
import com.google.android.material.button.MaterialButton
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.PhoneAuthProvider.ForceResendingToken
import com.google.firebase.auth.PhoneAuthProvider.OnVerificationStateChangedCallbacks
import com.google.gson.Gson
import com.torralor.R
import com.torralor.activity.AddressActivity
import com.torralor.activity.EditProfileActivity
import com.torralor.activity.MainActivity
import com.torralor.model.user.User
import com.torralor.model.user.UserData
import com.torralor.utils.CommonData
import com.torralor.utils.Utils

import java.util.HashMap
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class VerifyNumberFragment : Fragment(), View.OnClickListener {
    private val TAG: String = VerifyNumberFragment::class.java.simpleName
    /**
     * Read from the fragment arguments. It is joined with mobileNumber, with no separator, to form
     * the number Firebase dials and the server receives.
     */
    private var countryCode: String? = null
    private var mobileNumber: String? = null
    /**
     * Holds the string form of the ForceResendingToken delivered to onCodeSent.
     */
    private var resendToken: String? = null
    /**
     * Stays null until onCodeSent delivers it. onClick refuses to authenticate while it is null or
     * empty.
     */
    private var verificationId: String? = null
    /**
     * The trimmed text of the OTP field, captured when Verify is tapped and turned into a
     * credential by authenticate.
     */
    private var verificationCode: String? = null
    private var firebaseAuth: FirebaseAuth? = null
    /**
     * Set only when automatic verification supplies a six-character SMS code.
     */
    private var smsCode: String? = null
    /**
     * The Firebase ID token, sent to the server as authentication_token.
     */
    private var tokenId: String? = null
    private var currentUserId: String? = null
    private lateinit var progressDialog: Dialog
    private lateinit var sharedPreferences: SharedPreferences
    private var clipboardManager: ClipboardManager? = null
    /**
     * Null until sendVerificationCode first runs, so onResume uses null to mean the code has not
     * been requested yet.
     */
    private var callbacks: OnVerificationStateChangedCallbacks? = null
    /**
     * Kept so onDestroyView can cancel the countdown before its callbacks reach a destroyed view.
     */
    private var timer: CountDownTimer? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_verify_number, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the keys are absent, both fields stay null and are concatenated into the message
        // and phone number as-is.
        if (arguments != null) {
            countryCode = requireArguments().getString("CountryCode")
            mobileNumber = requireArguments().getString("MobileNumber")
        }
        // The same preferences file that getStarted later fills with the logged-in user's details.
        sharedPreferences = requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(requireActivity())

        val tvMsg = requireView().findViewById<TextView>(R.id.textView)
        tvMsg.text =
            getString(R.string.verification_msg) + " " + countryCode + "-" + mobileNumber
        firebaseAuth = FirebaseAuth.getInstance()

        clipboardManager =
            requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // Enables Verify only when the field holds exactly 6 characters. For example, typing the
        // fifth digit leaves it disabled and the sixth enables it.
        requireView().findViewById<EditText>(R.id.etOtp).addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isNotEmpty()){
                    requireView().findViewById<MaterialButton>(R.id.btnVerify).isEnabled = requireView().findViewById<EditText>(R.id.etOtp).text!!.length == 6
                }
                else{
                    requireView().findViewById<MaterialButton>(R.id.btnVerify).isEnabled = false

                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        // The fragment is the single click listener, and onClick dispatches on the view id.
        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvResend).setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.btnVerify).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // The code is asked for once, when the screen first shows; Resend asks for a new one.
        if (callbacks == null) sendVerificationCode()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnVerify -> {
                // These checks mirror the text watcher's six-character rule, so they only matter
                // if the button is enabled some other way.
                verificationCode = requireView().findViewById<EditText>(R.id.etOtp).text.toString().trim()
                if (verificationCode!!.isEmpty()) {
                    Toast.makeText(requireActivity(), "Please enter OTP", Toast.LENGTH_SHORT)
                        .show()
                } else if (verificationCode!!.length < 6) {
                    Toast.makeText(requireActivity(), "OTP must be 6 digits.", Toast.LENGTH_SHORT).show()
                } else {
                    hideKeyBoard()
                    if (Utils().verifyAvailableNetwork(requireActivity())) {
                        // Tapping Verify before onCodeSent has run lands here, because no
                        // verification id exists yet.
                        if (verificationId == null || verificationId!!.isEmpty()) {
                            Toast.makeText(
                                requireActivity(),
                                "Unable to login, Please try after some time",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            // The dialog stays up until the sign-in, token or server step reports
                            // back.
                            progressDialog.show()
                            authenticate()
                        }
                    } else {
                        progressDialog.dismiss()
                        Toast.makeText(
                            requireActivity(),
                            getString(R.string.no_internet),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                }
            }
            R.id.ivBack -> requireActivity().onBackPressed()
            // Resend reruns the whole request: a new timer, new callbacks and a new
            // verifyPhoneNumber call. The success toast appears before Firebase answers.
            R.id.tvResend -> {
                hideKeyBoard()
                if (Utils().verifyAvailableNetwork(requireActivity())) {
                    Toast.makeText(requireActivity(), "Code resent successfully.", Toast.LENGTH_SHORT)
                        .show()
                    sendVerificationCode()
                } else {
                    progressDialog.dismiss()
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Order matters here. verifyCallbacks must run before verifyPhoneNumber, because callbacks is
     * dereferenced with !!. Firebase gets a 60-second timeout, while the on-screen lockout lasts
     * 30 seconds.
     */
    private fun sendVerificationCode() {
        progressDialog.show()
        // Resend stays unclickable until the timer's onFinish re-enables it.
        requireView().findViewById<TextView>(R.id.tvResend).isClickable = false
        // Only the "Resend Now" substring of the string resource is recoloured. If the resource
        // lacks that text, the label is shown unchanged.
        requireView().findViewById<TextView>(R.id.tvResend).text = Html.fromHtml(getString(R.string.resend).replace("Resend Now","<font color='#c5c5c5'>Resend Now</font>"))
        startTimer()
        verifyCallbacks()
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
            countryCode + mobileNumber, 60, TimeUnit.SECONDS,
            requireActivity(), callbacks!!
        )
    }

    private fun startTimer(){
        requireView().findViewById<TextView>(R.id.tvTimer).visibility = View.VISIBLE
        // time is decremented before each display, so the first tick shows 00:29 and later ticks
        // count down from there.
        var time = 30
        timer = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                time -= 1
                // view can be null once the view is destroyed, and requireView would then throw.
                // This check skips the update in that case.
                if (view?.findViewById<TextView>(R.id.tvTimer) != null) {
                    requireView().findViewById<TextView>(R.id.tvTimer).text = "00:$time"
                }
            }
            // Re-enables Resend and hides the countdown. This is the only place the lockout ends.
            override fun onFinish() {
                if (view?.findViewById<TextView>(R.id.tvTimer) != null) {
                    requireView().findViewById<TextView>(R.id.tvResend).text = Html.fromHtml(
                        getString(R.string.resend).replace("Resend Now","<font color='#D32F2F'>Resend Now</font>")
                    );
                    requireView().findViewById<TextView>(R.id.tvResend).isClickable = true
                    requireView().findViewById<TextView>(R.id.tvTimer).visibility = View.GONE
                }
            }
        }.start()
    }

    /**
     * Recreated on every send, so only the callbacks from the latest request update
     * verificationId.
     */
    private fun verifyCallbacks() {
        callbacks = object : OnVerificationStateChangedCallbacks() {
            // Firebase calls this when it verifies without manual entry. The sign-in then proceeds
            // without a tap on Verify, and the OTP field is filled only when a six-character SMS
            // code is present.
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                progressDialog.dismiss()
                Toast.makeText(requireActivity(), "Verified device", Toast.LENGTH_LONG)
                    .show()
                if (credential.smsCode != null && credential.smsCode!!.isNotEmpty() && credential.smsCode!!.length == 6) {
                    smsCode = credential.smsCode
                    requireView().findViewById<EditText>(R.id.etOtp)
                        .setText(Editable.Factory.getInstance().newEditable(credential.smsCode.toString()))
                }
                signInWithPhoneAuthCredential(credential)
            }

            // verificationId keeps any earlier value, so a code from a previous send can still be
            // submitted.
            override fun onVerificationFailed(e: FirebaseException) {
                progressDialog.dismiss()
                Toast.makeText(requireActivity(), e.message, Toast.LENGTH_LONG)
                    .show()
            }

            // The id stored here is what authenticate pairs with the typed code.
            override fun onCodeSent(id: String, token: ForceResendingToken) {
                super.onCodeSent(id, token)
                progressDialog.dismiss()
                verificationId = id
                resendToken = token.toString()
            }
        }
    }

    /**
     * Both values are non-null here, because onClick checks the code length and the verification
     * id before calling this.
     */
    private fun authenticate() {
        val credential = PhoneAuthProvider.getCredential(verificationId!!, verificationCode!!)
        signInWithPhoneAuthCredential(credential)
    }

    /**
     * Shared by manual entry and automatic verification. Failures end here with a toast, and an
     * invalid credential gets its own message.
     */
    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        firebaseAuth!!.signInWithCredential(credential).addOnCompleteListener(
            requireActivity()
        ) { task ->
            if (task.isSuccessful) {
                // Passing true forces a fresh ID token instead of a cached one before it is sent
                // to the server.
                firebaseAuth!!.currentUser!!.getIdToken(true)
                    .addOnSuccessListener { result ->
                        tokenId = result.token.toString()
                        currentUserId = firebaseAuth!!.currentUser!!.uid
                        addUpdateUser()
                    }
                    .addOnFailureListener { e ->
                        progressDialog.dismiss()
                        Toast.makeText(requireActivity(), e.message, Toast.LENGTH_LONG).show()
                    }
            } else {
                if (task.exception is FirebaseAuthInvalidCredentialsException) {
                    progressDialog.dismiss()
                    Toast.makeText(
                        requireActivity(),
                        "Invalid Code",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    progressDialog.dismiss()
                    Toast.makeText(requireActivity(), task.exception?.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    //Login Otp
    internal fun addUpdateUser() {
        // POSTs form parameters to user_login. The body is read twice: as a JSONObject for status
        // and message, and through Gson into User for the profile.
        val request: StringRequest = object : StringRequest(
            Request.Method.POST,
            CommonData.baseUrl + "user_login", Response.Listener<String> { response ->
                val obj = JSONObject(response)
                progressDialog.dismiss()
                if (obj.getBoolean("status")) {
                    val data: User = Gson().fromJson(response, User::class.java)
                    getStarted(data.userData)
                } else {
                    Toast.makeText(activity, obj.getString("message"), Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener { error ->
                if (view?.findViewById<MaterialButton>(R.id.btnVerify) != null) {
                    progressDialog.dismiss()
                    Toast.makeText(requireActivity(), error.toString(), Toast.LENGTH_LONG)
                        .show()
                }
            }) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> =
                    HashMap()
                // toString on a null field sends the text "null", so these values depend on the
                // arguments and token being set first.
                params["country_code"] = countryCode.toString()
                params["mobile_no"] = mobileNumber.toString()
                params["authentication_token"] = tokenId.toString()
                params["authentication_using"] = "Firebase"
                // Sends the device's zone id, such as "Europe/London".
                params["time_zone"] = TimeZone.getDefault().id
                return params
            }
        }
        // 50,000 ms timeout, 1 retry, backoff multiplier 1.0. Volley adds timeout × multiplier on
        // retry, so the second attempt waits 100,000 ms.
        request.retryPolicy = DefaultRetryPolicy(
            50000,
            1,
            1.0f
        )
        VolleySingleton.getInstance(requireActivity()).addToRequestQueue(request)
    }

    /**
     * apply writes the preferences asynchronously, so the next activity may start before the write
     * reaches disk.
     */
    private fun getStarted(userDetail: UserData?) {
        //Store the user details in shared preferences
        val edit = sharedPreferences.edit()
        edit.putString("USER_ID", userDetail!!.id)
        edit.putString("COUNTRY_CODE", userDetail.countryCode)
        edit.putString("MOBILE_NO", userDetail.mobileNo)
        edit.putString("AUTH_ID", userDetail.authId)
        edit.putString("NAME", userDetail.name)
        edit.putString("EMAIL", userDetail.email)
        edit.putString("DEFAULT_PICTURE_URL", userDetail.defaultPictureUrl)
        edit.apply()
        // Throws if the server sends no cart list, because of the !!.
        CommonData.cartArray = userDetail.cartList!!

        progressDialog.dismiss()
        // Routing order: a missing name or email opens EditProfileActivity. Otherwise, an empty
        // address list, or a first address with no latitude or longitude, opens AddressActivity.
        // Otherwise MainActivity opens. For example, a user with a name and email but no addresses
        // goes to AddressActivity.
        if (userDetail.name.isNullOrEmpty()||userDetail.email.isNullOrEmpty()||userDetail.addressList.isNullOrEmpty()
            ||userDetail.addressList!![0].lattitude.isNullOrEmpty()
            ||userDetail.addressList!![0].longitude.isNullOrEmpty()){
            if (userDetail.name.isNullOrEmpty()||userDetail.email.isNullOrEmpty()){
                startActivity(
                    Intent(requireActivity(), EditProfileActivity::class.java)
                        .putExtra("data", userDetail)
                )
                // Finishing the host activity keeps Back from returning to the login flow.
                requireActivity().finish()
            }
            else{
                startActivity(
                    Intent(requireActivity(), AddressActivity::class.java)
                        .putExtra("data", userDetail)
                )
                requireActivity().finish()
            }

        }
        else{
            startActivity(
                Intent(requireActivity(), MainActivity::class.java)
                    .putExtra("data", userDetail)
            )
            requireActivity().finish()
        }
    }

    /**
     * Uses the nullable context and view, so calling it after the fragment detaches does nothing
     * instead of throwing.
     */
    @SuppressLint("WrongConstant")
    private fun hideKeyBoard() {
        val imm: InputMethodManager? =
            context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /**
     * Stops the countdown so onTick and onFinish no longer run against a view that is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        timer?.cancel()
    }
}
