/*
 * Collects a country code and a mobile number and opens VerifyNumberFragment with both. The Send
 * OTP button is enabled only while the typed length lies within the selected country's minimum and
 * maximum, read from the bundled country.json. Changing the country clears the number, and the
 * text watcher disables the button again. A click checks for empty input and network access, hides
 * the keyboard and replaces the frame with the verification screen on the back stack.
 */
package com.torralor.fragment.login

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.hbb20.CountryCodePicker
import com.torralor.R
import com.torralor.model.country.CountryDetails
import com.torralor.utils.Utils

class MobileNumberFragment : Fragment(), View.OnClickListener {
    /**
     * Updated on each country change, but goToOtpScreen reads the picker directly rather than this
     * field.
     */
    private var countryCode = "+91"

    private var progressDialog: Dialog? = null
    private lateinit var sharedPreferences: SharedPreferences

    private var countryDetails: CountryDetails? = null
    private val TAG = MobileNumberFragment::class.java.simpleName

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mobile_number, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(activity!!)
        // Parsed each time the view is created; the watcher below looks up per-country length
        // limits in this list.
        val country = Utils().assetsJsonFile("country.json", activity!!)
        countryDetails = Gson().fromJson(country, CountryDetails::class.java)
        requireView().findViewById<CountryCodePicker>(R.id.countryPicker)
                .setOnCountryChangeListener(object : CountryCodePicker.OnCountryChangeListener {
                    override fun onCountrySelected() {
                        countryCode =
                                "+" + requireView().findViewById<CountryCodePicker>(R.id.countryPicker).selectedCountryCode
                        // Clearing a non-empty field fires onTextChanged with empty text, which
                        // disables the button, so an old number cannot be sent with the new code.
                        requireView().findViewById<EditText>(R.id.etMobileNo).text.clear()
                    }
                })

        requireView().findViewById<EditText>(R.id.etMobileNo).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {

            }

            override fun beforeTextChanged(
                    charSequence: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
            ) {

            }

            override fun onTextChanged(
                    charSequence: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
            ) {
                if (charSequence!!.isNotEmpty()) {
                    // The picker's code is matched to a country.json entry. If no entry matches,
                    // indexOfFirst returns -1 and the indexing below throws.
                    val countryCodeIndex =
                            countryDetails!!.countryDetailsList.indexOfFirst {
                                it.countryCode == requireView().findViewById<CountryCodePicker>(
                                        R.id.countryPicker
                                ).selectedCountryCode
                            }
                    // For an entry with minimum 8 and maximum 10, lengths 8, 9 and 10 enable the
                    // button, while 7 or 11 disable it.
                    requireView().findViewById<MaterialButton>(R.id.btnSendOtp).isEnabled =
                            requireView().findViewById<EditText>(R.id.etMobileNo).text!!.length >= countryDetails!!.countryDetailsList[countryCodeIndex].minimumNumbers &&
                                    requireView().findViewById<EditText>(R.id.etMobileNo).text!!.length <= countryDetails!!.countryDetailsList[countryCodeIndex].maximumNumbers
                } else {
                    requireView().findViewById<MaterialButton>(R.id.btnSendOtp).isEnabled = false
                }
            }
        })

        // Hides the soft keyboard whenever the number field loses focus.
        requireView().findViewById<EditText>(R.id.etMobileNo).onFocusChangeListener =
                View.OnFocusChangeListener { _, hasFocus ->
                    if (!hasFocus) {
                        hideKeyBoard()
                    }
                }

        requireView().findViewById<MaterialButton>(R.id.btnSendOtp).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Empty input is rejected first. The network check then keeps the user on this screen
        // while offline.
        if (requireView().findViewById<EditText>(R.id.etMobileNo).text.isEmpty()) {
            Toast.makeText(
                    activity!!,
                    "Please enter mobile number",
                    Toast.LENGTH_SHORT
            ).show()
        } else if (Utils().verifyAvailableNetwork(activity!!)) {
            hideKeyBoard()
            goToOtpScreen()
        } else {
            Toast.makeText(
                    activity,
                    getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun goToOtpScreen() {
        val fragment = VerifyNumberFragment()
        val transaction = activity!!.supportFragmentManager.beginTransaction()
        // VerifyNumberFragment receives the code with a leading "+" under "CountryCode" and the
        // trimmed number under "MobileNumber".
        val bundle = Bundle()
        bundle.putString(
                "CountryCode",
                "+" + requireView().findViewById<CountryCodePicker>(R.id.countryPicker).selectedCountryCode
        )
        bundle.putString(
                "MobileNumber",
                requireView().findViewById<EditText>(R.id.etMobileNo).text.trim().toString()
        )
        fragment.arguments = bundle
        transaction.replace(R.id.frameLayout, fragment)
        // Adding the transaction to the back stack lets Back return to this screen with its state.
        transaction.addToBackStack(null)
        transaction.commit()
    }

    private fun hideKeyBoard() {
        // If the fragment has no context or view, the null-safe calls make this do nothing.
        val imm =
                context?.getSystemService(
                        Context.INPUT_METHOD_SERVICE
                ) as InputMethodManager?
        imm?.hideSoftInputFromWindow(view?.windowToken, 0)
    }

}
