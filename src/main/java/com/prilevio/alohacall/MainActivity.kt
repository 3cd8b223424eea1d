/*
 * Picks a random contact from the device address book and opens the call screen for it. On start
 * it loads the contact list cached in preferences, then runs a background query of the device
 * contacts, which replaces the list and refreshes the cache when done. A tap shows spinners for
 * three seconds before the pick, so the pick uses whatever list is present at that moment. The
 * background query also writes the static tempContacts, which the pick falls back to while the
 * instance list is still empty.
 */
package com.prilevio.alohacall

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.ContactsContract
import android.view.View
import android.widget.ImageView
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.gms.ads.AdView
import java.util.ArrayList

class MainActivity : BaseActivity() {
    companion object {
        /**
         * Written on the background thread and read on the main thread, so the new list reference
         * is made visible across threads.
         */
        @Volatile
        var tempContacts: ArrayList<ContactsData> = ArrayList()
    }

    var allContacts: ArrayList<ContactsData> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val mAdView = findViewById<AdView>(R.id.adView)
        loadBannerAds(mAdView)

        // May be null; the list then stays empty until the query finishes.
        val data = spHelper?.getContacts()
        if (data != null) {
            allContacts = data
        }
        loadContacts()
    }

    private fun loadContacts() {
        AsyncTaskContact().apply {
            execute("")
            // Assigned after execute, which still works because onPostExecute runs on the main
            // thread only after this method has returned.
            onExecuteResponse = object : AsyncTaskContact.OnExecuteResponse {
                override fun onSuccess(contacts: ArrayList<ContactsData>) {
                    allContacts = contacts
                    // Cached so the next launch has contacts before its own query finishes.
                    spHelper?.saveContacts(allContacts)
                }
            }
        }
    }

    fun onTap(view: View) {
        object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<SpinKitView>(R.id.spin_kit).visibility = View.VISIBLE
                findViewById<SpinKitView>(R.id.spin_kit1).visibility = View.VISIBLE
                // Disabling the image during the countdown keeps further taps from starting more
                // timers; the same values are set again on each tick.
                findViewById<ImageView>(R.id.imgOnTap).isEnabled = false
            }

            override fun onFinish() {
                findViewById<ImageView>(R.id.imgOnTap).isEnabled = true
                findViewById<SpinKitView>(R.id.spin_kit).visibility = View.GONE
                findViewById<SpinKitView>(R.id.spin_kit1).visibility = View.GONE
                moveToNext()
            }
        }.start()
    }

    private fun moveToNext() {
        // Prefers allContacts. tempContacts is used only while allContacts is empty. With no
        // contact in either, no call is started.
        val randomNumberFromContact =
            (if (allContacts.isEmpty()) getRandomNumberFromContact(tempContacts)
            else getRandomNumberFromContact(allContacts)) ?: return

        val intent = Intent(this, CallActivity::class.java)
        intent.putExtra("randomNumberFromContact", randomNumberFromContact)
        startActivity(intent)

    }

    private fun getRandomNumberFromContact(contacts: ArrayList<ContactsData>): ContactsData? {
        // Index drawn uniformly from [0, size); an empty list gives null.
        return if (contacts.size > 0) contacts[getRandomNumber(0 until contacts.size)] else null
    }

    /**
     * Callers pass only non-empty ranges; random() on an empty range throws.
     */
    private fun getRandomNumber(range: IntRange) = range.random()

    /**
     * Runs the contact query off the main thread, turns the result into JSON, and parses it back
     * into a new list on the main thread for the listener.
     */
    private class AsyncTaskContact : AsyncTask<String, String, String>() {
        var onExecuteResponse: OnExecuteResponse? = null

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: String?): String {
            return ContactsData.toJSON(getContacts())
        }

        override fun onPostExecute(result: String) {
            val contacts = ContactsData.fromJSON(result)
            onExecuteResponse?.onSuccess(contacts)
        }

        interface OnExecuteResponse {
            fun onSuccess(
                contacts: ArrayList<ContactsData>
            )
        }

        private fun getContacts(): ArrayList<ContactsData> {
            // Each query builds a new list and hands it to tempContacts only when complete, so the
            // main thread never reads a list that is being filled.
            val contacts = ArrayList<ContactsData>()
            val contentResolver = activity.contentResolver
            // Sorted by display name. If the query returns no cursor, the result is an empty list.
            val cursor = contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI, null, null, null,
                ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC"
            ) ?: return contacts.also { tempContacts = it }
            if (cursor.count > 0) {
                val numList = ArrayList<String>()
                while (cursor.moveToNext()) {
                    val id = cursor.getString(
                        cursor.getColumnIndex(
                            ContactsContract.Contacts._ID
                        )
                    )
                    val name = cursor.getString(
                        cursor.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME
                        )
                    )
                    val hasPhoneNumber = cursor.getString(
                        cursor.getColumnIndex(
                            ContactsContract.Contacts.HAS_PHONE_NUMBER
                        )
                    )
                    // The flag is "0" or "1"; only contacts with a number get a second query for
                    // their phone rows by contact id.
                    if (hasPhoneNumber.toInt() > 0) {
                        val phoneCursor = contentResolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                            arrayOf(id), null
                        )
                        phoneCursor?.run {

                            if (count > 0) {
                                while (moveToNext()) {
                                    val phoneNumValue = getString(
                                        getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.NUMBER
                                        )
                                    )
                                    val normalizedNumber = normalizePhoneNumber(phoneNumValue)

                                    // numList spans all contacts, so a number stored under two
                                    // names is kept once, under the name that sorts first.
                                    if (!numList.contains(normalizedNumber)) {
                                        contacts.add(
                                            ContactsData(
                                                name, normalizedNumber
                                            )
                                        )
                                        numList.add(normalizedNumber)
                                    }
                                }
                            }
                            phoneCursor.close()
                        }
                    }
                }
            }
            cursor.close()

            tempContacts = contacts
            return contacts
        }

        // Example: "012-345-678-901" becomes "012345678901", then "+12345678901", then its last
        // ten characters "2345678901"; "555-1234" stays "5551234".
        private fun normalizePhoneNumber(mobileNumber: String): String {
            var mobile_number = mobileNumber
            mobile_number = mobile_number.replace("[^+0-9]".toRegex(), "")

            mobile_number = mobile_number.replace("^[0]{1,4}".toRegex(), "+")
            if (mobile_number.length > 10) {
                mobile_number = mobile_number.substring(mobile_number.length - 10)
            }
            return mobile_number
        }
    }
}
