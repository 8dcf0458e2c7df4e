/*
 * Builds its grid in code from the gallery list of the model held by the hosting
 * SuperintendentActivity's view model. It therefore works only inside that activity, and it shows
 * nothing when no model has been handed over by the time the view is created.
 */
package net.dorrilin.rewrite.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import coil.load

/** Gallery tab: the bio model's gallery images in three columns; a tap opens the full picture. */
class GalleryFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val grid = GridLayout(requireContext())
        grid.columnCount = 3
        val bio = (requireActivity() as SuperintendentActivity).mSuperintendentViewModel
            .bioModelData?.mBioGalleryResponse
        // Each cell is a square one third of the screen width, so three fit across: on a screen
        // 1080 pixels wide, every image is 360 by 360.
        val size = resources.displayMetrics.widthPixels / 3
        bio?.galleryImages?.forEach { url ->
            val image = ImageView(grid.context)
            image.layoutParams = ViewGroup.LayoutParams(size, size)
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            image.load(url)
            image.setOnClickListener {
                startActivity(
                    Intent(context, GalleryDetailActivity::class.java)
                        .putExtra("imageUrl", url)
                        .putExtra("title", bio?.personalDetailName ?: "")
                )
            }
            grid.addView(image)
        }
        return grid
    }
}
