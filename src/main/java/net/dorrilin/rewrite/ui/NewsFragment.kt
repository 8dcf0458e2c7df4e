/*
 * Requests the news list for the id in argument "mash" each time the view is created. When the
 * Volley response arrives on the main thread, it appends a title and a body TextView for each
 * item; a failed request is only logged, and the list stays empty.
 */
package net.dorrilin.rewrite.ui

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.android.volley.toolbox.JsonArrayRequest
import net.dorrilin.common.PLLog
import net.dorrilin.common.PLUtil

/** Updates tab: the news of argument "mash", each as a bold title over its body. */
class NewsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val list = LinearLayout(requireContext())
        list.orientation = LinearLayout.VERTICAL
        // 16 dp converted to pixels, used both around the list and above each title; at density
        // 2.0 it is 32 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        list.setPadding(pad, pad, pad, pad)
        // requireArguments throws if the fragment was created without arguments, and an absent
        // "mash" key gives 0.
        val url = PLUtil.getServerUrl() + "news/" + requireArguments().getInt("mash")
        PLUtil.getRequestQueue().add(JsonArrayRequest(url, { news ->
            for (i in 0 until news.length()) {
                val item = news.getJSONObject(i)
                val title = TextView(list.context)
                title.text = item.optString("title")
                title.setTypeface(null, Typeface.BOLD)
                title.setPadding(0, pad, 0, 0)
                list.addView(title)
                val body = TextView(list.context)
                body.text = item.optString("body")
                list.addView(body)
            }
        }, { error -> PLLog.error("NewsFragment", error.toString()) }))
        return list
    }
}
