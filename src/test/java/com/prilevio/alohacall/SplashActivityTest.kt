/*
 * Tests SplashActivity's permission gate. With READ_CONTACTS and CALL_PHONE already granted, it
 * opens MainActivity after one second and finishes. Without them, it asks for both in one request.
 * Only the first grant result, for READ_CONTACTS, decides what follows: a denial shows a toast and
 * keeps the screen open, and a grant leads on to MainActivity after a second even if CALL_PHONE
 * was denied.
 */
package com.prilevio.alohacall

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_CONTACTS
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun withBothPermissionsOpensMainAfterASecond() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS, CALL_PHONE)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        // Nothing happens before the one-second delay elapses.
        assertFalse(splash.isFinishing)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun asksForBothAndTheFirstResultDecides() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Robolectric records the request instead of showing a dialog, so the test delivers the
        // results itself.
        val request = shadowOf(splash).lastRequestedPermission
        assertArrayEquals(arrayOf(READ_CONTACTS, CALL_PHONE), request.requestedPermissions)

        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED))
        // READ_CONTACTS is denied and CALL_PHONE granted. After two seconds there is only the
        // toast, and the splash is still open.
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals("Permission denied.", ShadowToast.getTextOfLatestToast())
        assertFalse(splash.isFinishing)

        // The same request with the results swapped, delivered to the same still-open screen:
        // MainActivity starts after a second.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
