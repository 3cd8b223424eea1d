/*
 * Stores app data in one private SharedPreferences file: the contact list as Gson JSON under a
 * single key, and integer values such as the call counter. Every read and write opens the file by
 * name, and writes go through apply, which saves in the background.
 */
package com.prilevio.alohacall

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

class SPHelper(mContext: Context) {
    private val sp = SharedPreferences(mContext)

    fun saveContacts(contacts: ArrayList<ContactsData>) {
        val gson = Gson()
        val json = gson.toJson(contacts)
        sp.save("SaveContacts", json)
    }
    fun save(key:String,value: Int){
        sp.save(key = key, value = value)
    }

    /**
     * The default of 3 is the starting value of the call counter when none is saved.
     */
    fun get(key: String, defValue: Int = 3): Int {
        return sp.read(key = key, defValue = defValue)
    }

    fun getContacts(): ArrayList<ContactsData>? {
        val gson = Gson()
        val json = sp.read("SaveContacts", "")
        // Unparseable text gives an empty list; the result can also be null.
        return try {
            gson.fromJson(json, object : TypeToken<ArrayList<ContactsData>>() {}.type)
        } catch (e: Exception) {
            ArrayList()
        }
    }

    private inner class SharedPreferences(private val mContext: Context) {
        /**
         * File name shared by every read and write in this helper.
         */
        val mPREFERENCES = "Whistle_Pref"

        fun save(key: String, value: String) {
            val preferences = mContext.getSharedPreferences(mPREFERENCES, Context.MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putString(key, value)
            editor.apply()
        }

        fun read(key: String, defValue: String): String? {
            val preferences = mContext.getSharedPreferences(mPREFERENCES, Context.MODE_PRIVATE)
            return preferences.getString(key, defValue)
        }

        fun save(key: String, value: Int) {
            val preferences = mContext.getSharedPreferences(mPREFERENCES, Context.MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putInt(key, value)
            editor.apply()
        }

        fun read(key: String, defValue: Int): Int {
            val preferences = mContext.getSharedPreferences(mPREFERENCES, Context.MODE_PRIVATE)
            return preferences.getInt(key, defValue)
        }

    }

}
