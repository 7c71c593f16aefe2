/*
 * Classifies an app installation as new, existing or unknown from its install, update and current
 * times in milliseconds, and reports its age in whole days.
 */
package com.elrirel.analytics

data class AnalyticsInstallation(val kind: String, val ageDays: Long) {
    companion object {
        fun create(firstInstallTime: Long, lastUpdateTime: Long, now: Long): AnalyticsInstallation {
            // Inconsistent timestamps give "unknown" with age 0.
            if (firstInstallTime <= 0L || lastUpdateTime < firstInstallTime || now < firstInstallTime) {
                return AnalyticsInstallation("unknown", 0L)
            }
            // Integer division floors, so 1.5 days gives 1.
            val ageDays = (now - firstInstallTime) / 86_400_000L
            val kind = if (lastUpdateTime == firstInstallTime && ageDays == 0L) "new_install" else "existing_install"
            return AnalyticsInstallation(kind, ageDays)
        }
    }
}
