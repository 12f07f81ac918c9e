/*
 * Shows detected URLs grouped by chat room in a list. addUrlForPackage files each URL under its
 * room in roomUrls and, when something new arrives, rebuilds the inherited items list from that
 * map. The custom SimpleAdapter reads the same items list and styles each row by an ItemType
 * stored in the row map. Rooms keep first-detection order because mutableMapOf preserves insertion
 * order.
 */
package com.pelsavio.tmmssuite.wtp.common

import android.graphics.Typeface
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SimpleAdapter
import android.widget.TextView
import resources.LayoutIds
import resources.ViewIds
import app.util2.LogTag

class RealtimeAlert4Line : RealtimeAlert4Url() {
    private val logTag = LogTag.buildTag(RealtimeAlert4Line::class.java)
    private enum class ItemType {
        ROOM_NAME,
        URL_IN_ROOM,
        URL_NOT_IN_ROOM
    }

    // URLs of the same room name will be stored together
    private var roomUrls: MutableMap<String/*roomName*/, MutableList<String>> =
        mutableMapOf()

    /**
     * Example: roomUrls {"A": [u1, u2], "": [u3]} gives A as ROOM_NAME, then u1 and u2 as
     * URL_IN_ROOM, then u3 as URL_NOT_IN_ROOM. URLs with no room get no header row.
     */
    private fun buildItems(): MutableList<MutableMap<String, Any>> {
        val items: MutableList<MutableMap<String, Any>> =
            arrayListOf()

        roomUrls.forEach { (roomName, urls) ->
            var urlItems: List<MutableMap<String, Any>>
            if (TextUtils.isEmpty(roomName)) {
                urlItems = urls.map { mutableMapOf<String, Any>("item_name" to it,
                    "type" to ItemType.URL_NOT_IN_ROOM) }
            } else {
                items.add(mutableMapOf("item_name" to roomName,
                    "type" to ItemType.ROOM_NAME))
                urlItems = urls.map { mutableMapOf<String, Any>("item_name" to it,
                    "type" to ItemType.URL_IN_ROOM) }
            }
            items.addAll(urlItems)
        }

        return items
    }

    override fun createAdapter(): SimpleAdapter {
        return object : SimpleAdapter(this,
            items,
            LayoutIds.list_item,
            arrayOf("item_name"),
            intArrayOf(ViewIds.item_text)) {
            /**
             * With three view types, ListView only recycles a convertView into a row of the same
             * type. Bold headers and padded URLs therefore never pass their typeface or padding to
             * another kind of row, which getView relies on because it never resets them.
             */
            override fun getViewTypeCount(): Int {
                return ItemType.values().size
            }

            override fun getItemViewType(position: Int): Int {
                // Requires every row map's "type" entry to be an ItemType, which buildItems always
                // stores.
                return (items[position]["type"] as ItemType).ordinal
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                var modifiedView: View? = convertView
                val inflater = LayoutInflater.from(this@RealtimeAlert4Line)
                val type = ItemType.values()[getItemViewType(position)]
                val item = items[position]

                if (modifiedView == null) {
                    modifiedView = inflater.inflate(LayoutIds.list_item, parent, false)
                }

                val textView = modifiedView!!.findViewById<TextView>(ViewIds.item_text)!!
                textView.text = item["item_name"].toString()

                when (type) {
                    ItemType.ROOM_NAME -> {
                        textView.setTypeface(null, Typeface.BOLD)
                    }
                    ItemType.URL_IN_ROOM -> {
                        // The 50-pixel left padding indents URLs under their room header.
                        textView.setPadding(50, 0, 0, 0)
                    }
                    else -> {}
                }

                return modifiedView
            }
        }
    }

    override fun addUrlForPackage(strPkg: String?, strUrl: String,
                                  chatRoom: String?): Boolean {
        var bUpdate: Boolean = true
        Log.d(logTag, "updateDetectionsList")

        var chatRoomName = chatRoom
        // A null room is filed under the empty name, which buildItems renders without a header.
        if (chatRoomName == null)
            chatRoomName = ""

        var urls = roomUrls.get(chatRoomName)
        if (urls == null) {
            // Never detect URL in this room before, create a new map
            urls = mutableListOf(strUrl)
            roomUrls.put(chatRoomName, urls)
        } else {
            // Duplicates are checked per room only, so the same URL seen in two rooms appears
            // twice.
            if (urls.contains(strUrl) == false)
                urls.add(strUrl)
            else
                bUpdate = false // Same URL text as the previous one, no need to update
        }

        if (bUpdate) {
            // Clears and refills items in place so the adapter, which holds this same list, sees
            // the new rows. When nothing changed, the list is left alone and false is returned.
            items.clear()
            items.addAll(buildItems())
        }

        return bUpdate
    }

    override fun onDestroy() {
        roomUrls.clear()
        super.onDestroy()
    }
}
