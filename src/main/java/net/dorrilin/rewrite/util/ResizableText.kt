package net.dorrilin.rewrite.util

import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.melnofen.community.wcs.R

/**
 * Shows fullText; when viewMore is set and it needs more than maxLines lines, only those lines
 * show, ending in expandText ("View more" when empty), which expands to the whole text when
 * viewMoreSpan makes it tappable. highlight may restyle the shown text.
 */
fun TextView.setResizableText(
    fullText: String,
    maxLines: Int,
    viewMore: Boolean,
    highlight: ((Spannable) -> Spannable)?,
    expandText: String,
    viewMoreSpan: Boolean
) {
    val show = { s: Spannable -> text = highlight?.invoke(s) ?: s }
    show(SpannableString(fullText))
    if (!viewMore) return
    post {
        val l = layout ?: return@post
        if (l.lineCount <= maxLines) return@post
        val label = expandText.ifEmpty { context.getString(R.string.sup_view_more) }
        val end = (l.getLineEnd(maxLines - 1) - label.length - 2).coerceAtLeast(0)
        val s = SpannableStringBuilder(fullText.substring(0, end).trimEnd()).append("… ")
        val start = s.length
        s.append(label)
        if (viewMoreSpan) {
            s.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    setResizableText(fullText, maxLines, false, highlight, expandText, viewMoreSpan)
                }
            }, start, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            movementMethod = LinkMovementMethod.getInstance()
        }
        show(s)
    }
}
