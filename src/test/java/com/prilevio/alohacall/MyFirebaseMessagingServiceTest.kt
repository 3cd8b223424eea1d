/*
 * Tests the messaging service by calling onMessageReceived and onNewToken directly on a created
 * service, then reading the posted notifications from the NotificationManager shadow. message()
 * builds a RemoteMessage from string pairs put into a Bundle. A message that carries a
 * notification body is posted under the app's name and default channel, and its tap opens
 * MainActivity. A message without one posts nothing.
 */
package com.prilevio.alohacall

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
    private val notifications = shadowOf(service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun message(vararg pairs: Pair<String, String>) =
        RemoteMessage(Bundle().apply { pairs.forEach { putString(it.first, it.second) } })

    @Test
    fun postsTheBodyAsANotificationThatOpensMain() {
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.body" to "Aloha!"))
        // single() fails if zero or more than one notification was posted.
        val posted = notifications.allNotifications.single()
        assertEquals("Aloha!", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(service.getString(R.string.app_name), posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(service.getString(R.string.default_notification_channel_id), posted.channelId)
        assertEquals(R.mipmap.ic_launcher, posted.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)

        // A new token is only logged, under the "MyFirebaseMsgService" tag, with the token in the
        // message.
        service.onNewToken("token-1")
        assertTrue(ShadowLog.getLogsForTag("MyFirebaseMsgService").any { "token-1" in it.msg })
    }

    @Test
    fun aDataOnlyMessagePostsNothing() {
        service.onMessageReceived(message("greeting" to "Aloha!"))
        // A message holding only a plain data key gives no notification.
        assertEquals(0, notifications.size())
    }
}
