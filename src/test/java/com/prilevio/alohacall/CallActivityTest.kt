/*
 * Robolectric tests that drive CallActivity through its countdown on the paused main looper,
 * moving virtual time in whole seconds and checking the shown views, started intents, toasts and
 * stored counters. Each test builds the activity through calling(), with one ContactsData as the
 * "randomNumberFromContact" extra. Tests that expect a call grant CALL_PHONE on the application
 * before the activity is built. Counters are read through an SPHelper on the same application, so
 * they carry over between the activities built within one test.
 */
package com.prilevio.alohacall

import android.Manifest.permission.CALL_PHONE
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val prefs = SPHelper(app)

    /**
     * Returns the controller rather than the activity so that a test can recreate it; setup()
     * takes the activity through create, start and resume.
     */
    private fun calling() = Robolectric.buildActivity(
        CallActivity::class.java,
        Intent(app, CallActivity::class.java).putExtra("randomNumberFromContact", ContactsData("Ann", "5550100"))
    ).setup()

    private fun call(): CallActivity = calling().get()

    @Test
    fun countsDownThenCallsTheContact() {
        shadowOf(app).grantPermissions(CALL_PHONE)
        val activity = call()
        assertEquals("Ann", activity.findViewById<TextView>(R.id.tvContactName).text)
        assertTrue(activity.findViewById<AdView>(R.id.adView).isLoading)
        val time = activity.findViewById<TextView>(R.id.tvTime)
        // The label carries a leading space and changes once a second; after three seconds nothing
        // has been started, and the call comes in the fourth second.
        for (label in listOf(" 3", " 2", " 1")) {
            assertEquals(label, time.text)
            looper.idleFor(Duration.ofSeconds(1))
        }
        assertNull(shadowOf(activity).nextStartedActivity)

        looper.idleFor(Duration.ofSeconds(1))
        val placed = shadowOf(activity).nextStartedActivity
        // The call uses the "tel:" scheme with the contact's number as given, and the screen
        // finishes itself once the call is placed.
        assertEquals(Intent.ACTION_CALL, placed.action)
        assertEquals("tel:5550100", placed.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutCallPermissionPlacesNoCall() {
        val activity = call()
        // Four seconds cover the whole countdown. Without the permission, a toast appears in place
        // of the call.
        looper.idleFor(Duration.ofSeconds(4))
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun cancelStopsTheCountdown() {
        shadowOf(app).grantPermissions(CALL_PHONE)
        val activity = call()
        // The cancel button is looked up by position, as the child at index 2 of the layout
        // holding tvTime, so reordering that layout breaks this test.
        val layout = activity.findViewById<TextView>(R.id.tvTime).parent as LinearLayout
        (layout.getChildAt(2) as Button).performClick()
        // Five seconds is past the point where a call would have started, so a missing start means
        // the countdown really stopped.
        looper.idleFor(Duration.ofSeconds(5))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rotatingDuringTheCountdownPlacesOneCall() {
        shadowOf(app).grantPermissions(CALL_PHONE)
        // recreate() destroys and rebuilds the activity mid-countdown; a total of 1 after four
        // seconds shows that only one of the two instances placed a call.
        calling().recreate()
        looper.idleFor(Duration.ofSeconds(4))
        assertEquals(1, prefs.get("totalConnection", 0))
    }

    @Test
    fun eachCallCountsAndTheThirdShowsALoadedInterstitial() {
        shadowOf(app).grantPermissions(CALL_PHONE)
        // Traced: after calls 1, 2 and 3, totalConnection reads 1, 2, 3 and callCount reads 2, 1,
        // 0.
        for (placed in 1..3) {
            call()
            looper.idleFor(Duration.ofSeconds(4))
            assertEquals(placed, prefs.get("totalConnection", 0))
            assertEquals(3 - placed, prefs.get("callCount"))
        }

        // The third call found no loaded ad; the next one shows it.
        val ad = mock(InterstitialAd::class.java)
        `when`(ad.isLoaded).thenReturn(true)
        // The mock replaces the ad after setup; it is read only when the call is placed four
        // seconds later, so this call, starting from callCount 0, shows it.
        call().mInterstitialAd = ad
        looper.idleFor(Duration.ofSeconds(4))
        prefs.save("callCount", 1)
        call().mInterstitialAd = ad
        looper.idleFor(Duration.ofSeconds(4))
        // Shown twice: once by the fourth call and once by the fifth, which started at callCount 1
        // and left the count reset to 3.
        verify(ad, times(2)).show()
        assertEquals(3, prefs.get("callCount"))
    }
}
