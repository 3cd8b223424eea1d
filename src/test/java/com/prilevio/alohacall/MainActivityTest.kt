/*
 * Tests MainActivity's contact list and its tap-to-call spin. Cached contacts from SPHelper are
 * shown at once; a background AsyncTask then queries the ContactsProvider registered here,
 * replaces the list and writes it back to the cache. The executor is overridden to collect the
 * task's runnables, so each test decides when the query runs. finishQuery() runs them and then
 * idles the main looper, so the result can be delivered.
 */
package com.prilevio.alohacall

import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.ImageView
import com.google.android.gms.ads.AdView
import host.ContactsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Registered under the contacts authority so the activity's queries reach it; contacts added
     * before the activity is built are the ones the query returns.
     */
    private val contacts = Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
    private val background = ArrayList<Runnable>()

    init {
        // Set in init, before any test builds an activity, so no query can run until
        // finishQuery().
        ShadowPausedAsyncTask.overrideExecutor { background.add(it) }
    }

    private fun names(list: List<ContactsData>) = list.map { "${it.name} ${it.number}" }

    /** Runs the background query and hands its result back on the main looper. */
    private fun finishQuery() {
        background.forEach { it.run() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Builds MainActivity and waits until its query has finished and its result has been
     * delivered.
     */
    private fun queried() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { finishQuery() }

    @Test
    fun usesTheCacheAtOnceThenTheQueriedContacts() {
        SPHelper(RuntimeEnvironment.getApplication()).saveContacts(arrayListOf(ContactsData("Old", "111")))
        contacts.add("Ann", "5550100")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Before the query runs, only the cached contact is listed.
        assertEquals(listOf("Old 111"), names(main.allContacts))

        finishQuery()
        assertEquals(listOf("Ann 5550100"), names(main.allContacts))
        // The query result replaces the cache entirely; "Old" is gone from both the list and the
        // stored copy.
        assertEquals(listOf("Ann 5550100"), names(main.spHelper!!.getContacts()!!))
    }

    @Test
    fun normalisesNumbersAndKeepsEachNumberOnceInNameOrder() {
        contacts.add("Zed", "+1 234 567-8901")
        contacts.add("Bob", null)
        contacts.add("Amy", "0012345678901")
        contacts.add("Cat", "(555) 01-01")
        contacts.add("Dan", "0044 20 7946 0018")
        // The provider lists contacts by name: Amy, Bob, Cat, Dan, Zed. Bob has no number and is
        // skipped. Amy's "0012345678901" and Zed's "+1 234 567-8901" both end as 2345678901, so
        // Zed, coming later, is dropped. Cat's "(555) 01-01" becomes 5550101, and Dan's "0044 20
        // 7946 0018" becomes 2079460018.
        assertEquals(
            listOf("Amy 2345678901", "Cat 5550101", "Dan 2079460018"),
            names(queried().allContacts)
        )
    }

    @Test
    fun unreadableCacheReadsAsEmpty() {
        // Writes malformed text straight into the preferences under the key that getContacts
        // reads; the result is an empty list, not null or an exception.
        RuntimeEnvironment.getApplication().getSharedPreferences("Whistle_Pref", 0).edit()
            .putString("SaveContacts", "{not json").commit()
        assertEquals(0, SPHelper(RuntimeEnvironment.getApplication()).getContacts()!!.size)
    }

    @Test
    fun tapSpinsForThreeSecondsThenCallsARandomContact() {
        contacts.add("Ann", "5550100")
        val main = queried()
        val image = main.findViewById<ImageView>(R.id.imgOnTap)
        val spinner = main.findViewById<View>(R.id.spin_kit)

        image.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, spinner.visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.spin_kit1).visibility)
        // Right after the tap, both spinners show and the image is disabled, so it cannot be
        // tapped again during the spin.
        assertFalse(image.isEnabled)

        // After three seconds the spin ends. Ann is the only contact, so the random pick must be
        // her, passed to CallActivity as a serializable extra.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(image.isEnabled)
        assertEquals(View.GONE, spinner.visibility)
        val call = shadowOf(main).nextStartedActivity
        assertEquals(CallActivity::class.java.name, call.component!!.className)
        assertEquals("Ann", (call.getSerializableExtra("randomNumberFromContact") as ContactsData).name)
    }

    @Test
    fun tapWithNoContactsCallsNobody() {
        // With no contacts, the spin still runs, but no CallActivity is started.
        val main = queried()
        main.findViewById<ImageView>(R.id.imgOnTap).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun loadsTheBanner() {
        assertTrue(queried().findViewById<AdView>(R.id.adView).isLoading)
    }
}
