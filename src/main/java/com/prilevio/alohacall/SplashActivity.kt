/*
 * Splash screen that checks the contacts-reading and phone-calling permissions, asks for both
 * together if either is missing, and opens MainActivity one second after a grant. onCreate starts
 * the check, the system's result callback either schedules the launch or shows a denial toast, and
 * one shared Handler holds the delayed launch so onDestroy can cancel it.
 */
package com.prilevio.alohacall

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.google.android.gms.ads.MobileAds

class SplashActivity : BaseActivity() {

    companion object {
        /**
         * Matched in onRequestPermissionsResult to recognise this screen's own request.
         */
        private val RequestPermissionCode = 1  //Permission code
    }

    /**
     * The no-argument Handler binds to the creating thread's looper, here the main thread.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        enableRuntimePermission()

        //init ad
        MobileAds.initialize(this)

    }

    private fun enableRuntimePermission() {
        // When both are already granted, no dialog appears; otherwise the outcome arrives later in
        // onRequestPermissionsResult.
        if (checkPermissionsAllowed()){
            moveToNextActivity()

        }else{
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE), RequestPermissionCode)
        }
    }

    private fun checkPermissionsAllowed(): Boolean {
        val readContacts = checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS)
        val callPhone = checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE)
        return (readContacts == PackageManager.PERMISSION_GRANTED && callPhone == PackageManager.PERMISSION_GRANTED)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when(requestCode){
            RequestPermissionCode -> {
                // An empty grantResults, as when the request is interrupted, counts as denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    moveToNextActivity()
                }else{
                    Toast.makeText(this, "Permission denied.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun moveToNextActivity() {
        // The 1000 ms delay keeps the splash visible, and finish keeps Back from returning here.
        handler.postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }, 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Left or recreated before the delay ends: this screen no longer opens MainActivity.
        handler.removeCallbacksAndMessages(null)
    }
}
