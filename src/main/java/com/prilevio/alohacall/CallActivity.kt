/*
 * Shows the name of a contact handed over by the launching screen, counts down four seconds, then
 * places a phone call to that contact's number. The countdown's finish drives the rest: it records
 * connection data, steps the stored counter that decides when an interstitial ad appears, and
 * starts the call, after which the screen closes. Leaving by the back key or the cancel handler
 * stops the timer first, so no call is placed.
 */
package com.prilevio.alohacall

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.google.android.gms.ads.AdView

class CallActivity : BaseActivity() {
    /**
     * Set in onCreate before the timer starts, and read by onCall when the timer ends.
     */
    lateinit var randomNumberFromContact: ContactsData
    private lateinit var timer: CountDownTimer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)

        val mAdView = findViewById<AdView>(R.id.adView)
        loadBannerAds(mAdView)

        // The cast throws if the extra is absent or of another type, so this screen needs a
        // ContactsData under this key.
        randomNumberFromContact =
            intent.getSerializableExtra("randomNumberFromContact") as ContactsData
        findViewById<TextView>(R.id.tvContactName).text = randomNumberFromContact.name
        startTimer()
    }

    /**
     * Each call counts down a stored counter, which starts at 3 when none is saved: 3 → 2 → 1 → 0.
     * When it reaches 0 or below and an interstitial is loaded, the ad is shown and the counter
     * goes back to 3.
     */
    private fun showAdsOn3rdCall() {
        var callCount: Int = spHelper?.get("callCount")!!
        callCount--
        if (callCount <= 0) {
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
                callCount = 3
            }
        }
        spHelper?.save("callCount", callCount)
    }

    private fun startTimer() {
        timer = object : CountDownTimer(4000, 1000) {
            override fun onFinish() {
                setTotalConnectionData()
                showAdsOn3rdCall()
                onCall()
            }

            override fun onTick(millisUntilFinished: Long) {
                // Integer division drops the remainder, so 2500 ms left shows 2; under one second
                // gives 0, which is skipped, so the label is not set to 0.
                val sec = millisUntilFinished / 1000
                if (sec > 0) {
                    findViewById<TextView>(R.id.tvTime).text = " $sec"
                }
            }
        }
        timer.start()
    }

    fun onCall() {
        val intent = Intent(Intent.ACTION_CALL)
        // Without CALL_PHONE the call intent is not sent, and the screen stays open after the
        // message.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show()
            return
        } else {
            intent.data = Uri.parse("tel:" + randomNumberFromContact.number)
            startActivity(intent)
            // Finishing removes the countdown screen, so returning from the dialer does not land
            // on it.
            finish()
        }
    }

    fun onCancel(view: View) {
        onBackPressed()
    }

    override fun onBackPressed() {
        // The timer is cancelled as well, so onFinish cannot dial after the screen has been left.
        super.onBackPressed()
        timer.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A recreated screen starts its own timer, so this one must not place a second call.
        timer.cancel()
    }
}
