package com.veltelix.iam_ok

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/** The Dart page that lists HZ/TZ/KH history and highlights one entry (`highlight_id`/`highlight_type`). */
const val PAGE_REMINDER_HISTORY = "reminder_history"

/**
 * Opens MainActivity on a Dart page: MainActivity forwards `open_page` to Dart. CLEAR_TOP with
 * SINGLE_TOP reuses a running MainActivity and delivers the extra through onNewIntent.
 */
fun mainPageIntent(ctx: Context, page: String): Intent =
    Intent(ctx, MainActivity::class.java).apply {
        action = Intent.ACTION_VIEW
        putExtra("open_page", page)
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }

/**
 * The tap intent of a reminder notification ([kind] "hz", "tz" or "kh"): the history page with
 * entry [id] highlighted. Started from a receiver, so it starts a new task if needed; the data URI
 * keeps each kind's and id's PendingIntent apart.
 */
fun reminderHistoryIntent(ctx: Context, id: Int, kind: String): Intent =
    mainPageIntent(ctx, PAGE_REMINDER_HISTORY).apply {
        data = Uri.parse("iamok://history/$kind/$id")
        putExtra("highlight_id", id)
        putExtra("highlight_type", kind)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

/** Opens the app on [page] and closes [activity] (a quick native screen). */
fun openAppAtPage(activity: Activity, page: String) {
    activity.startActivity(mainPageIntent(activity, page))
    activity.finish()
}

@JvmName("openAppAtPageFrom")
fun Activity.openAppAtPage(page: String) = openAppAtPage(this, page)
