// The start: plays the phone's part under Robolectric. It serves the contacts given as
// -Dcontacts=name=number,... from the contacts stand-in, launches the manifest's launcher
// activity, grants what the app asks as a user who allows it, and prints the screen that shows.
package host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.prilevio.alohacall.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val contacts = Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        System.getProperty("contacts", "").split(",").filter { "=" in it }
            .forEach { contacts.add(it.substringBefore("="), it.substringAfter("=")) }
        // Background work runs at once; its results still come back through the main looper.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }

        val app = RuntimeEnvironment.getApplication()
        var next: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        lateinit var activity: Activity
        while (next != null) {
            activity = Robolectric.buildActivity(
                Class.forName(next.resolveActivity(app.packageManager).className).asSubclass(Activity::class.java), next
            ).setup().get()
            shadowOf(activity).lastRequestedPermission?.run {
                shadowOf(app).grantPermissions(*requestedPermissions)
                activity.onRequestPermissionsResult(requestCode, requestedPermissions, IntArray(requestedPermissions.size))
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // The newest start is the app's; the permission dialog's is older.
            next = shadowOf(activity).nextStartedActivity
            shadowOf(activity).clearNextStartedActivities()
        }

        println("Screen: ${activity.javaClass.simpleName}")
        printTexts(activity.window.decorView)
        (activity as? MainActivity)?.allContacts?.forEach { println("Contact: ${it.name} ${it.number}") }
    }

    private fun printTexts(view: View) {
        if (view.isShown && view is TextView) println("Text: ${view.text}")
        if (view.isShown && view.contentDescription != null) println("Button: ${view.contentDescription}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
