package com.veltelix.iam_ok

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/*
 * The pieces the native card screens (KhListView, StepStats, FavoriteLocationsView, KhRearm, QuickKh,
 * CalendarView, HzHistory, StickyNotes, QuickReminder) build their UI from. What differs between the
 * screens (colours, paddings, the ActivityViewClickListener kind) comes in as arguments.
 */

internal fun Context.dp(value: Float): Float = value * resources.displayMetrics.density
internal fun Context.dpI(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/** The rounded light card a screen puts its content in. */
internal fun screenCard(ctx: Context) = LinearLayout(ctx).apply {
    orientation = LinearLayout.VERTICAL
    background = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(Color.parseColor("#FAFAFA")); cornerRadius = ctx.dp(20f)
    }
    elevation = ctx.dp(16f)
    setPadding(ctx.dpI(18), ctx.dpI(18), ctx.dpI(18), ctx.dpI(16))
}

/** The card's bold centred title, [bottomDp] above what follows. */
internal fun screenHeading(ctx: Context, text: String, color: Int, bottomDp: Int) = TextView(ctx).apply {
    this.text = text; textSize = 16f; setTextColor(color)
    typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
    setPadding(0, 0, 0, ctx.dpI(bottomDp))
}

/** A card's message line (message cards, error card). */
internal fun screenMessage(ctx: Context, text: String) = TextView(ctx).apply {
    this.text = text; textSize = 13f; setTextColor(Color.parseColor("#616161"))
    gravity = Gravity.CENTER; setPadding(0, 0, 0, ctx.dpI(16))
}

/** The grey line a list shows when it has nothing to list. */
internal fun screenEmptyText(ctx: Context, text: String) = TextView(ctx).apply {
    this.text = text; textSize = 13f; setTextColor(Color.parseColor("#757575")); gravity = Gravity.CENTER
    setPadding(0, ctx.dpI(16), 0, ctx.dpI(16))
}

/** Rounded background: [fill] inside when [filled], else transparent inside a [stroke] rim. */
internal fun screenPill(ctx: Context, filled: Boolean, fill: Int, stroke: Int, radiusDp: Float) = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE; cornerRadius = ctx.dp(radiusDp)
    if (filled) setColor(fill) else { setColor(Color.TRANSPARENT); setStroke(ctx.dpI(1), stroke) }
}

/**
 * A card button sharing its row's width: white on [fill] when [filled], else [ink] text in an [ink]
 * rim. A tap runs [action] through ActivityViewClickListener [kind] (the screen's click handler).
 */
internal fun screenButton(
    ctx: Context, label: String, filled: Boolean, fill: Int, ink: Int, kind: Int, action: () -> Any?, size: Float = 14f,
) = TextView(ctx).apply {
    text = label; textSize = size; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
    setTextColor(if (filled) Color.WHITE else ink)
    background = screenPill(ctx, filled, fill, ink, 12f)
    setPadding(0, ctx.dpI(12), 0, ctx.dpI(12))
    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
    setOnClickListener(ActivityViewClickListener(action, kind))
}

/** Marks a toggle or chip: white on [color] when [on], else [color] text in a [color] rim. */
internal fun styleScreenToggle(ctx: Context, view: TextView, on: Boolean, color: Int, radiusDp: Float) {
    view.setTextColor(if (on) Color.WHITE else color)
    view.background = screenPill(ctx, on, color, color, radiusDp)
}

internal fun screenSpacer(ctx: Context, widthDp: Int = 10) =
    View(ctx).apply { layoutParams = LinearLayout.LayoutParams(ctx.dpI(widthDp), 1) }

/** A horizontal row of [views] with a [gapDp] spacer between each two. */
internal fun screenRow(ctx: Context, vararg views: View, topDp: Int = 0, bottomDp: Int = 0, gapDp: Int = 10) =
    LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, ctx.dpI(topDp), 0, ctx.dpI(bottomDp))
        views.forEachIndexed { i, v ->
            if (i > 0) addView(screenSpacer(ctx, gapDp))
            addView(v)
        }
    }

/** The grey-rimmed rounded box inputs and list entries sit in. */
internal fun screenBox(ctx: Context, fill: Int = Color.WHITE) = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE; setColor(fill)
    cornerRadius = ctx.dp(10f); setStroke(ctx.dpI(1), Color.parseColor("#E0E0E0"))
}

/** A one-line text input with [hint]. */
internal fun screenInput(ctx: Context, hint: String) = EditText(ctx).apply {
    this.hint = hint; textSize = 14f; setTextColor(Color.parseColor("#212121"))
    setHintTextColor(Color.parseColor("#9E9E9E"))
    background = screenBox(ctx)
    setPadding(ctx.dpI(12), ctx.dpI(11), ctx.dpI(12), ctx.dpI(11)); maxLines = 1
    layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { setMargins(0, ctx.dpI(4), 0, ctx.dpI(4)) }
}

/** One entry of a list: a vertical [screenBox] of [fill] with a little space above and below. */
internal fun screenListItem(ctx: Context, fill: Int) = LinearLayout(ctx).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(ctx.dpI(12), ctx.dpI(10), ctx.dpI(12), ctx.dpI(10))
    background = screenBox(ctx, fill)
    layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { setMargins(0, ctx.dpI(3), 0, ctx.dpI(3)) }
}

/** [content] scrolling in the height the card has left. */
internal fun screenFillScroll(ctx: Context, content: View) = ScrollView(ctx).apply {
    addView(content)
    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
}

/** The screen's root: [content] centred, 20 dp at the sides and [vPadDp] above and below. */
internal fun screenRoot(ctx: Context, content: View, vPadDp: Int) = FrameLayout(ctx).apply {
    setPadding(ctx.dpI(20), ctx.dpI(vPadDp), ctx.dpI(20), ctx.dpI(vPadDp))
    addView(content, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
}
