/*
 * Decides which one-off tasks to run after an app update by turning "major.minor" version strings
 * into integer codes and comparing them. getActionsAfterUpdate returns nothing for unparseable,
 * downgraded or identical versions. Otherwise it picks a helper by the old code (below 36, exactly
 * 36, or above), and each helper builds its action list from the new code.
 */
package com.pelsavio.tmmssuite.util

open class VersionUtil {
    enum class ActionsAfterUpdate {
        AUTO_SCAN,
        LICENSE_TRANSITION,
        BASIC_ACTIONS
    }

    companion object {
        /**
         * Parses "major.minor" into major * 10 + minor, or 0 if it can't be parsed
         */
        @JvmStatic
        protected fun parseVersionCode(versionString: String): Int {
            // Traces: "3.6" gives 36, and "3.7.1" gives 37 because parts after the second are
            // ignored. "3" or "3.x" throw inside the try and give 0. The minor part is not
            // bounded, so "3.12" gives 42.
            val words = versionString.split(".")
            var versionCount = 0
            try {
                versionCount = 10 * words[0].toInt() + words[1].toInt()
            }
            catch (e: Exception) {
            }
            return versionCount
        }

        fun getActionsAfterUpdate(oldVersion: String, newVersion: String): List<ActionsAfterUpdate> {
            val lastVersionInt = parseVersionCode(oldVersion)
            val newVersionInt = parseVersionCode(newVersion)
            // Order matters here. An unparseable old version returns before any comparison. An
            // unparseable new version becomes 0, so any parseable old version counts as a
            // downgrade and also returns empty. The string check only catches textually identical
            // versions.
            if (lastVersionInt == 0) {
                return emptyList()
            } else if (lastVersionInt > newVersionInt) {
                return emptyList()
            } else if (oldVersion == newVersion) {
                return emptyList()
            } else if (lastVersionInt < 36) {
                // For example, "3.5" to "3.7" yields BASIC_ACTIONS, AUTO_SCAN and
                // LICENSE_TRANSITION, while "3.6" to "3.7" yields BASIC_ACTIONS and
                // LICENSE_TRANSITION.
                return getActionsFromOlder(newVersionInt)
            } else if (lastVersionInt == 36) {
                return getActionsFrom36(newVersionInt)
            } else {
                return getBasicActions(newVersionInt)
            }
        }

        /**
         * Basic Actions
         *
         * If new version >= v3.7, it will do License Transition Logic
         */
        @JvmStatic
        protected fun getActionsFrom36(newVersionInt: Int): List<ActionsAfterUpdate> {
            val actions = mutableListOf(ActionsAfterUpdate.BASIC_ACTIONS)
            if (newVersionInt >= 37) {
                actions.add(ActionsAfterUpdate.LICENSE_TRANSITION)
            }
            return actions
        }

        @JvmStatic
        protected fun getBasicActions(newVersionInt: Int): List<ActionsAfterUpdate> {
            // newVersionInt is not read. The result is always the single BASIC_ACTIONS, in a
            // read-only list unlike the other helpers.
            val actions = listOf(ActionsAfterUpdate.BASIC_ACTIONS)
            return actions
        }

        /**
         * New version >= v3.6, it will do Auto Scan.
         * If new version >= v3.7, it will do License Transition Logic
         */
        @JvmStatic
        protected fun getActionsFromOlder(newVersionInt: Int): List<ActionsAfterUpdate> {
            val actions = mutableListOf(ActionsAfterUpdate.BASIC_ACTIONS)
            if (newVersionInt >= 36) {
                actions.add(ActionsAfterUpdate.AUTO_SCAN)
            }
            if (newVersionInt >= 37) {
                actions.add(ActionsAfterUpdate.LICENSE_TRANSITION)
            }
            return actions
        }
    }
}
