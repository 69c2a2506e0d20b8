/*
 * Names the app's resources for code outside the app package: each property is an R id.
 */
package app.cleaner

import pro.lanrovo.lanrovo_cleaner.R

internal object StringIds {
    val sizeInGigabytes = R.string.size_in_gigabytes
    val sizeInMegabytes = R.string.size_in_megabytes
    val scanChannelName = R.string.scan_channel_name
    val scanChannelDescription = R.string.scan_channel_description
    val reclaimableSpaceMessage = R.string.reclaimable_space_message
    val storageUsageMessage = R.string.storage_usage_message
}

internal object DrawableIds {
    val notificationIcon = R.drawable.notification_icon
}
