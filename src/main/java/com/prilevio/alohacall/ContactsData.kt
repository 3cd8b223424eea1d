/*
 * Holds one contact's name and number, serializable so it can travel in an Intent, with helpers
 * that turn a list of them into Gson JSON text and back.
 */
package com.prilevio.alohacall

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.util.ArrayList

class ContactsData(var name: String, var number: String) : Serializable {
    companion object {
        fun toJSON(contacts: ArrayList<ContactsData>): String {
            val gson = Gson()
            return gson.toJson(contacts)
        }

        fun fromJSON(json: String): ArrayList<ContactsData> {
            val gson = Gson()
            return gson.fromJson(
                json,
                object : TypeToken<ArrayList<ContactsData>>() {}.type
            )
        }
    }
}
