/*
 * Fills one image and one title from the launching intent. When the caller marks itself as the
 * highlights carousel, a serialized highlight item is used in place of the plain extras.
 */
package net.dorrilin.rewrite.ui

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import coil.load
import com.melnofen.community.wcs.R
import net.dorrilin.common.PLActivity
import net.dorrilin.rewrite.model.HighlightMediaItem

/** One full-size picture with its title, from a highlight or from an image URL. */
class GalleryDetailActivity : PLActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rewrite_gallery_detail_activity)
        var imageUrl = intent.getStringExtra("imageUrl")
        var title = intent.getStringExtra("title")
        if (intent.getStringExtra("callFrom") == "call_from_highlights") {
            // With this callFrom value the extra must hold a HighlightMediaItem, or the cast
            // throws; its image and title then replace the plain extras, even when they are null.
            val bean = intent.getSerializableExtra("HighlightsMediaBean") as HighlightMediaItem
            imageUrl = bean.image
            title = bean.title
        }
        findViewById<ImageView>(R.id.galleryImage).load(imageUrl)
        findViewById<TextView>(R.id.galleryTitle).text = title
    }
}
