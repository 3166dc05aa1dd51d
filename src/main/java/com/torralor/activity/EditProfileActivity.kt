/*
 * Lets the user edit their name and email and posts them to the profile update endpoint. onCreate
 * fills both fields from a UserData passed as the "data" extra, or else from the USER_DATA
 * preferences. onClick checks the two fields and hands off to updateProfile, which sends the
 * request through the shared Volley queue. On a true status the new values are written back to
 * preferences, and when the screen came with UserData it routes on to the address or main screen
 * before finishing.
 */
package com.torralor.activity

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.alakh.expensemanager.util.VolleySingleton
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.torralor.R
import com.torralor.model.user.UserData
import com.torralor.utils.CommonData
import com.torralor.utils.Utils

import org.json.JSONObject

class EditProfileActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Set only when the screen was opened with a UserData extra; whether it is set decides if a
     * successful save goes on to another screen or just closes this one.
     */
    private var data: UserData? = null
    /**
     * Non-cancelable spinner, shown before the request and dismissed in both Volley callbacks.
     */
    private lateinit var progressDialog: Dialog
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        sharedPreferences = getSharedPreferences("USER_DATA", MODE_PRIVATE)
        progressDialog = Utils.progressDialog(this)
        data = intent?.getParcelableExtra("data")
        if (data != null) {
            findViewById<TextInputEditText>(R.id.etName).setText(data!!.name)
            findViewById<TextInputEditText>(R.id.etEmail).setText(data!!.email)
        } else {
            findViewById<TextInputEditText>(R.id.etName).setText(sharedPreferences.getString("NAME", null))
            findViewById<TextInputEditText>(R.id.etEmail).setText(sharedPreferences.getString("EMAIL", null))
        }
        findViewById<MaterialButton>(R.id.btnSave).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.btnSave) {
            // Both fields are checked after trimming, so whitespace alone counts as empty; name is
            // checked before email, so each tap shows at most one toast.
            if (findViewById<TextInputEditText>(R.id.etName).text!!.trim().toString().isEmpty()) {
                Toast.makeText(applicationContext, "Please enter name", Toast.LENGTH_SHORT).show()
            } else if (findViewById<TextInputEditText>(R.id.etEmail).text!!.trim().toString().isEmpty()) {
                Toast.makeText(applicationContext, "Please enter email", Toast.LENGTH_SHORT).show()
            } else {
                progressDialog.show()
                updateProfile()
            }
        }
    }

    private fun updateProfile() {
        // The values are read once here and captured by the callbacks, so what is saved to
        // preferences on success is exactly what was sent, even if the fields change in the
        // meantime.
        val name = findViewById<TextInputEditText>(R.id.etName).text!!.trim().toString()
        val email = findViewById<TextInputEditText>(R.id.etEmail).text!!.trim().toString()
        // The user id and auth id from preferences form the last two path segments; name and email
        // travel as form fields through getParams, which Volley uses as the POST body.
        val request: StringRequest =
            object : StringRequest(
                Request.Method.POST,
                CommonData.baseUrl + "user_update_profile/" + sharedPreferences.getString(
                    "USER_ID",
                    null
                ) + "/" + sharedPreferences.getString("AUTH_ID", null),
                { response: String ->
                    val jsonObject = JSONObject(response)
                    progressDialog.dismiss()
                    // On a false status nothing is saved and the screen stays open, but the server
                    // message is still toasted below.
                    if (jsonObject.getBoolean("status")) {
                        val edit = sharedPreferences.edit()
                        edit.putString("NAME", name)
                        edit.putString("EMAIL", email)
                        edit.apply()
                        // a new user from login goes on as VerifyNumberFragment.getStarted does
                        if (data != null) {
                            // Example: an address list whose first entry has a latitude but an
                            // empty longitude still goes to AddressActivity; only a first address
                            // with both values set goes to MainActivity.
                            if (data!!.addressList.isNullOrEmpty()
                                || data!!.addressList!![0].lattitude.isNullOrEmpty()
                                || data!!.addressList!![0].longitude.isNullOrEmpty()) {
                                startActivity(
                                    Intent(this@EditProfileActivity, AddressActivity::class.java)
                                        .putExtra("data", data)
                                )
                            } else {
                                startActivity(
                                    Intent(this@EditProfileActivity, MainActivity::class.java)
                                        .putExtra("data", data)
                                )
                            }
                        }
                        finish()
                    }
                    Toast.makeText(this@EditProfileActivity, jsonObject.getString("message"), Toast.LENGTH_SHORT)
                        .show()
                },
                { error: VolleyError ->
                    progressDialog.dismiss()
                    // Network and HTTP failures show only the error's text, and preferences are
                    // left untouched.
                    Toast.makeText(this@EditProfileActivity, error.toString(), Toast.LENGTH_LONG).show()
                }) {
                override fun getParams(): MutableMap<String, String> {
                    val params: MutableMap<String, String> = HashMap()
                    params["name"] = name
                    params["email"] = email
                    return params
                }
            }
        VolleySingleton.getInstance(this).addToRequestQueue(request)
    }
}
