/*
 * Keeps alarm info records in one private SharedPreferences file, one JSON string per tag, through
 * a single shared instance. Gson turns each AlarmBroadcastWork.AlarmInfo into JSON and back.
 */
package com.pelsavio.tmmssuite.background.work

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

class AlarmWorkStore(
    private val mPrefs: SharedPreferences
) {
    companion object AlarmWorkStoreHolder {
        private lateinit var instance: AlarmWorkStore

        @JvmStatic
        fun fromContext(context: Context) : AlarmWorkStore {
            if (!this::instance.isInitialized) {
                synchronized(this) {
                    if (!this::instance.isInitialized) {
                        instance = AlarmWorkStore(
                            context.getSharedPreferences(
                                "ALARM_WORK_PREF",
                                Context.MODE_PRIVATE
                            )
                        )
                    }
                }
            }
            return instance
        }
    }

    fun loadAlarmInfo(tag: String) : AlarmBroadcastWork.AlarmInfo? {
        // A missing tag gives null here, and Gson turns a null string into a null result, so
        // unknown tags load as null.
        val jsonStr = mPrefs.getString(tag, null)
        return Gson().fromJson(jsonStr, AlarmBroadcastWork.AlarmInfo::class.java)
    }

    @SuppressLint("ApplySharedPref")
    fun removeAlarmInfo(tag: String) {
        // commit writes the change synchronously, so a load right after this call already sees it.
        mPrefs.edit().remove(tag).commit()
    }

    @SuppressLint("ApplySharedPref")
    fun saveAlarmInfo(tag: String, info: AlarmBroadcastWork.AlarmInfo) {
        mPrefs.edit().putString(tag, Gson().toJson(info)).commit()
    }
}
