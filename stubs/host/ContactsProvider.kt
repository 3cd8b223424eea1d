// Stand-in for Android's contacts provider, which Robolectric lacks: it holds the contacts put
// into it (a name and a number each) and answers the contacts and phone queries from them.
package host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import java.text.Collator

class ContactsProvider : ContentProvider() {
    private val names = ArrayList<String>()
    private val numbers = ArrayList<String?>()

    /** Adds a contact; its _ID is its position from 1. A null number is a contact without one. */
    fun add(name: String, number: String?) {
        names.add(name)
        numbers.add(number)
    }

    override fun onCreate() = true

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor {
        if (uri == Phone.CONTENT_URI) {
            val cursor = MatrixCursor(arrayOf(Phone.NUMBER))
            numbers[selectionArgs!![0].toInt() - 1]?.let { cursor.addRow(arrayOf(it)) }
            return cursor
        }
        val cursor = MatrixCursor(arrayOf(Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER))
        val collator = Collator.getInstance()
        for (i in names.indices.sortedWith { a, b -> collator.compare(names[a], names[b]) }) {
            cursor.addRow(arrayOf(i + 1, names[i], if (numbers[i] == null) 0 else 1))
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?
    ) = 0
}
