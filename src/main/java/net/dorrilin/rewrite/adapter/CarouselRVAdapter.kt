/*
 * Binds a list of highlight items to carousel pages, each with an image loaded by Coil and a
 * title, and reports taps to one optional listener. The owner replaces the whole list through
 * refreshHighlightsList and registers the listener separately; a tap with no listener set does
 * nothing.
 */
package net.dorrilin.rewrite.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.melnofen.community.wcs.R
import net.dorrilin.rewrite.model.HighlightMediaItem

/** Pages of the highlights carousel (ViewPager2). */
class CarouselRVAdapter(private val context: Context) :
    RecyclerView.Adapter<CarouselRVAdapter.ViewHolder>() {

    interface HighlightsClicklistener {
        fun onHighlightsClick(type: String, bean: HighlightMediaItem)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.highlightImage)
        val title: TextView = view.findViewById(R.id.highlightTitle)
    }

    /**
     * refreshHighlightsList copies the given items in, so later changes to the caller's list do
     * not reach the adapter until that list is passed in again.
     */
    private val mItems = ArrayList<HighlightMediaItem>()
    private var mListener: HighlightsClicklistener? = null

    fun refreshHighlightsList(list: ArrayList<HighlightMediaItem>) {
        mItems.clear()
        mItems.addAll(list)
        notifyDataSetChanged()
    }

    fun setHighlightClicklistener(l: HighlightsClicklistener) {
        mListener = l
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.rewrite_highlight_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mItems[position]
        holder.image.load(item.image)
        holder.title.text = item.title
        holder.itemView.setOnClickListener {
            // Only type "link" passes through as it is; any other type, null included, is reported
            // as "highlightMedia".
            mListener?.onHighlightsClick(if (item.type == "link") "link" else "highlightMedia", item)
        }
    }

    override fun getItemCount() = mItems.size
}
