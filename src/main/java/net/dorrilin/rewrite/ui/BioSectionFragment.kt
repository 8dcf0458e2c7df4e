/*
 * Shows a superintendent's bio, highlights carousel, message with profile picture and social
 * "follow on" buttons, all filled from one BioGalleryResponse. onAttach keeps the host activity,
 * onCreateView inflates and binds the views, and onViewCreated subscribes to the activity's view
 * model only when the network is on. On a SUCCESS result the response is stored in mBioResponse
 * and four setup methods fill the sections, each hiding its section when its data is empty.
 * setupFollowOnSection fills mFollowOnList, which onClick later reads to open links. mActivity
 * must be set by onAttach before onViewCreated runs, because the observer setup dereferences it
 * with !!.
 */
package net.dorrilin.rewrite.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import coil.load
import coil.transform.CircleCropTransformation
import com.melnofen.community.wcs.R
import com.google.android.material.imageview.ShapeableImageView
import com.innovattic.font.FontTextView
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator
import net.dorrilin.common.PLLog
import net.dorrilin.common.PLUtil
import net.dorrilin.rewrite.adapter.CarouselRVAdapter
import net.dorrilin.rewrite.model.BioGalleryResponse
import net.dorrilin.rewrite.model.HighlightMediaItem
import net.dorrilin.rewrite.model.SuperintendentModel
import net.dorrilin.rewrite.util.DeviceUtil
import net.dorrilin.rewrite.util.Resource
import net.dorrilin.rewrite.util.Status
import net.dorrilin.rewrite.util.setResizableText

class BioSectionFragment : Fragment(), View.OnClickListener {

    lateinit var mView: View
    /**
     * Stays null when the host is not a SuperintendentActivity, because onAttach uses a safe cast;
     * setupBioSectionObserver would then throw on its !!.
     */
    var mActivity: SuperintendentActivity? = null

    lateinit var mViewPager: ViewPager2
    private lateinit var mDotsIndicator: SpringDotsIndicator

    private lateinit var mBioContent: FontTextView
    private lateinit var mBioContainer: ConstraintLayout
    private lateinit var mMessageContent: FontTextView
    private lateinit var mSectionBio: ConstraintLayout
    private lateinit var mSectionHighlights: ConstraintLayout
    private lateinit var mSectionMessage: ConstraintLayout
    private lateinit var mSectionFollowOn: ConstraintLayout

    private lateinit var mBtnTwitter: ImageView
    private lateinit var mBtnRss: ImageView
    private lateinit var mBtnInstagram: ImageView
    private lateinit var mBtnYoutube: ImageView
    private lateinit var mBtnFacebook: ImageView
    private lateinit var mImgProfile: ShapeableImageView
    private lateinit var mCarouselRVAdapter: CarouselRVAdapter
    /**
     * Maps the keys "twitter", "rss", "instagram", "youtube" and "facebook" to URLs. Only
     * setupFollowOnSection writes it and only onClick reads it, so a key exists exactly when its
     * button was made visible.
     */
    private var mFollowOnList: HashMap<String, String> = HashMap()
    private var mHighlightsList: ArrayList<HighlightMediaItem> = ArrayList()

    /**
     * Holds an empty response until the first SUCCESS replaces it; every section setup reads from
     * this field instead of taking a parameter.
     */
    private var mBioResponse: BioGalleryResponse = BioGalleryResponse()

    private lateinit var mProgressLayout: LinearLayout
    private lateinit var mProgressBar: ProgressBar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        this.mView = inflater.inflate(R.layout.rewrite_bio_section_content_layout, container, false)
        initViews()
        return mView
    }


    private fun initViews() {
        mBioContainer = mView.findViewById(R.id.bioContainer)
        mBioContent = mView.findViewById(R.id.txtBioContent)

        mViewPager = mView.findViewById(R.id.highlightsViewPager)
        mDotsIndicator = mView.findViewById(R.id.dots_indicator)

        mImgProfile = mView.findViewById(R.id.imgProfile)
        mMessageContent = mView.findViewById(R.id.messageContent)

        mBtnTwitter = mView.findViewById(R.id.btnTwitter)
        mBtnRss = mView.findViewById(R.id.btnRss)
        mBtnInstagram = mView.findViewById(R.id.btnInstagram)
        mBtnYoutube = mView.findViewById(R.id.btnYoutube)
        mBtnFacebook = mView.findViewById(R.id.btnFacebook)

        mProgressLayout = mView.findViewById(R.id.loading_overlay)
        mProgressBar = mView.findViewById(R.id.progressBar)
        // SRC_IN recolours the spinner's drawable to the district primary colour while keeping its
        // shape.
        mProgressBar.indeterminateDrawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
            ContextCompat.getColor(requireContext(), R.color.district_primary_color),
            BlendModeCompat.SRC_IN
        )
        // On tablets the carousel gets a fixed width from a dimension resource instead of the
        // layout's width.
        if (DeviceUtil.isTablet(requireContext())){
            val topLayoutParams = mViewPager.layoutParams
            topLayoutParams.width = requireActivity().resources.getDimension(R.dimen.sup_high_width).toInt()
            mViewPager.layoutParams = topLayoutParams
        }

        mSectionBio = mView.findViewById(R.id.sectionBio)
        mSectionHighlights= mView.findViewById(R.id.sectionHighlights)
        mSectionMessage = mView.findViewById(R.id.sectionMessage)
        mSectionFollowOn = mView.findViewById(R.id.sectionFollowOn)

        // One listener serves all five buttons; onClick tells them apart by view id.
        mBtnTwitter.setOnClickListener(this)
        mBtnRss.setOnClickListener(this)
        mBtnInstagram.setOnClickListener(this)
        mBtnYoutube.setOnClickListener(this)
        mBtnFacebook.setOnClickListener(this)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
       // When offline no observer is registered, so the loader never shows and no section is
       // filled from data; the views stay as inflated.
       if (PLUtil.isNetworkOn()) {
           setupBioSectionObserver(false,false)
        }
    }

    /**
     * isFromCache is passed through to the view model, and isRefresh only suppresses the loading
     * overlay. The one caller shown passes false for both.
     */
    private fun setupBioSectionObserver(isFromCache: Boolean, isRefresh: Boolean) {
        // The observer is bound to the fragment's view, so it is removed when that view is
        // destroyed.
        mActivity!!.mSuperintendentViewModel.getSuperintendentBioDetails(isFromCache)
            .observe(viewLifecycleOwner, Observer { resource: Resource<SuperintendentModel> ->
                when (resource.status) {
                    Status.SUCCESS -> {
                        Log.e("LiveStatus", "setupBioSectionObserver Success " + resource.message)
                        showLoader(false)
                        // Both data and mBioGalleryResponse are force-unwrapped, so a SUCCESS with
                        // either one null throws here.
                        mBioResponse = resource.data!!.mBioGalleryResponse!!
                        // The section setups read mBioResponse, so the assignment above must run
                        // first.
                        setupBioSection()
                        setupHighlightsSection()
                        setupMessageSection()
                        setupFollowOnSection()
                    }
                    Status.ERROR -> {
                        showLoader(false)
                        Log.e("LiveStatus", "setupSuperintendentObserver Error " + resource.message)
                    }
                    Status.LOADING -> {
                        // On a refresh the overlay is skipped, so content already on screen stays
                        // visible while loading.
                        if (!isRefresh) showLoader(true);
                    }
                    else -> {}
                }
            })
    }

    /**
     * The overlay and the content container are always shown one at a time, never together.
     */
    private fun showLoader(isVisible: Boolean) {
        if (isVisible) {
            mProgressLayout.visibility = View.VISIBLE
            mBioContainer.visibility = View.GONE
        } else {
            mProgressLayout.visibility = View.GONE
            mBioContainer.visibility = View.VISIBLE
        }
    }

    private fun setupBioSection() {
        // A null or empty bio hides the whole section and returns before any text is set.
        if (mBioResponse.plainText.isNullOrEmpty()) {
            mSectionBio.visibility = View.GONE
            return
        }
        mSectionBio.visibility = View.VISIBLE
        mBioContent.setResizableText(mBioResponse.plainText.toString(), 11, true, null,"", true)
    }

    private fun setupMessageSection() {

        // The image is only requested when a URL exists; otherwise the view keeps its layout
        // default. Coil shows the placeholder while loading and crops the result to a circle.
        if (!mBioResponse.profileImage.isNullOrEmpty()) {
            val imageUrl = mBioResponse.profileImage
            mImgProfile.load(imageUrl) {
                placeholder(R.drawable.rewrite_profile_avatar_bg)
                transformations(CircleCropTransformation())
            }
        }
        // The message section's visibility depends only on the message text, not on whether a
        // profile image was loaded.
        if (mBioResponse.messageFromSuperintendent.isNullOrEmpty()) {
            mSectionMessage.visibility = View.GONE
        } else {
            mSectionMessage.visibility = View.VISIBLE
            mMessageContent.text = mBioResponse.messageFromSuperintendent
        }
    }

    private fun setupFollowOnSection() {
        // Starting from a new map each time stops URLs from an earlier response from surviving a
        // later one that lacks them.
        mFollowOnList = HashMap()

        if (mBioResponse.twitterURL.isNullOrEmpty()) {
            mBtnTwitter.visibility = View.GONE
        }else{
            mFollowOnList["twitter"] = mBioResponse.twitterURL!!
            mBtnTwitter.visibility = View.VISIBLE
        }

        if (mBioResponse.rssURL.isNullOrEmpty()) {
            mBtnRss.visibility = View.GONE
        }else{
            mFollowOnList["rss"] = mBioResponse.rssURL!!
            mBtnRss.visibility = View.VISIBLE
        }

        if (mBioResponse.instagramURL.isNullOrEmpty()) {
            mBtnInstagram.visibility = View.GONE
        }else{
            mFollowOnList["instagram"] = mBioResponse.instagramURL!!
            mBtnInstagram.visibility = View.VISIBLE
        }

        if (mBioResponse.youtubeURL.isNullOrEmpty()) {
            mBtnYoutube.visibility = View.GONE
        }else{
            mFollowOnList["youtube"] = mBioResponse.youtubeURL!!
            mBtnYoutube.visibility = View.VISIBLE
        }

        if (mBioResponse.facebookURL.isNullOrEmpty()) {
            mBtnFacebook.visibility = View.GONE
        }else{
            mFollowOnList["facebook"] = mBioResponse.facebookURL!!
            mBtnFacebook.visibility = View.VISIBLE
        }


        // For example, if all five URLs are null or empty the map stays at size 0 and the whole
        // section is hidden; one non-empty URL is enough to show it.
        if (mFollowOnList.size <= 0) {
            mSectionFollowOn.visibility = View.GONE
        } else {
            mSectionFollowOn.visibility = View.VISIBLE
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe cast yields null instead of throwing for any other host type.
        mActivity = context as? SuperintendentActivity
    }


    private fun setupHighlightsSection() {
        // A null highlightMedia throws here; an empty list takes the else branch and hides the
        // section.
        mHighlightsList = mBioResponse.highlightMedia!!
        val size = mHighlightsList.size

        if (size > 0) {
            mSectionHighlights.visibility = View.VISIBLE

            // Turning clipping off lets neighbouring pages show at the edges, and
            // offscreenPageLimit 3 keeps up to three pages on each side laid out. ViewPager2's
            // first child is its internal RecyclerView, whose overscroll glow is then disabled.
            mViewPager.setClipChildren(false)
            mViewPager.setClipToPadding(false)
            mViewPager.offscreenPageLimit = 3
            (mViewPager.getChildAt(0) as RecyclerView).overScrollMode =
                RecyclerView.OVER_SCROLL_NEVER

            val composite = CompositePageTransformer()
            mCarouselRVAdapter = CarouselRVAdapter(requireContext())
            mViewPager.adapter = mCarouselRVAdapter

            // The margin is 1 dp converted to pixels; at density 2.0 it is 2 px between pages.
            composite.addTransformer(MarginPageTransformer((1 * resources.displayMetrics.density).toInt()))

            mViewPager.setPageTransformer(composite)

            // Attaching requires the adapter already set above, since the indicator takes its dot
            // count from the pager.
            mDotsIndicator.attachTo(mViewPager)
            mDotsIndicator.dotIndicatorColor = ContextCompat.getColor(requireContext(),R.color.district_primary_color)
            mCarouselRVAdapter.refreshHighlightsList(mHighlightsList)
            // This is the index of the last page, not the number of pages. With 1 item it is 0, so
            // the dots are hidden; with 3 items it is 2.
            val pageCount = mHighlightsList.size - 1
            if (pageCount == 0) {
                mDotsIndicator.visibility = View.GONE
            } else {
                mDotsIndicator.visibility = View.VISIBLE
            }

            Log.e("LiveStatus", "onPageSelected mHighlightsList size  - " + mHighlightsList.size)
            Log.e("LiveStatus", "onPageSelected pageCount size  - " + pageCount)


            // "highlightMedia" opens the detail screen and "link" opens the item's URL in a
            // browser. Any other type is ignored.
            mCarouselRVAdapter.setHighlightClicklistener(object :
                CarouselRVAdapter.HighlightsClicklistener {
                override fun onHighlightsClick(type: String, bean: HighlightMediaItem) {
                    if (type.equals("highlightMedia")) {
                        navigateToDetailScreen(bean)
                    }
                    if (type.equals("link")) {
                        openExternalBrowser(bean.url.toString())
                    }

                }
            })


            // Adjusts the pager margins depending on whether the first, last or a middle page is shown
            mViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                // With 4 items pageCount is 3. Position 0 gets the default left and regular right
                // margins, position 3 gets regular left and default right, and positions 1 and 2
                // get regular margins on both sides. With 1 item, position 0 matches the first
                // branch before the pageCount check.
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    if (position == 0) {
                        setupLeftMarginDefault()
                        setupRightMargin()
                    } else if (position == pageCount) {
                        setupLeftMargin()
                        setupRightMarginDefault()
                    } else {
                        setupLeftMargin()
                        setupRightMargin()
                    }
                }
            })


        } else {
            mSectionHighlights.visibility = View.GONE
        }
    }

    /**
     * Each margin helper reads a dimension from the common module's resources and truncates it to
     * whole pixels. It changes one side of the pager's MarginLayoutParams and assigns the params
     * back so the pager is laid out again.
     */
    fun setupRightMarginDefault(){
        val rightMarginPx: Int = requireContext().resources.getDimension(net.dorrilin.common.R.dimen.view_pager_right_default_margin).toInt()
        val slParams: ViewGroup.MarginLayoutParams = mViewPager.layoutParams as ViewGroup.MarginLayoutParams
        slParams.rightMargin = rightMarginPx
        mViewPager.layoutParams = slParams

    }
    /**
     * Sets the left margin used when the current page has a page before it.
     */
    fun setupLeftMargin(){
        val leftMarginPx: Int = requireContext().resources.getDimension(net.dorrilin.common.R.dimen.view_pager_left_margin).toInt()
        val slParams: ViewGroup.MarginLayoutParams = mViewPager.layoutParams as ViewGroup.MarginLayoutParams
        slParams.leftMargin = leftMarginPx
        mViewPager.layoutParams = slParams

    }
    /**
     * Sets the left margin used on the first page.
     */
    fun setupLeftMarginDefault(){
        val leftMarginPx: Int = requireContext().resources.getDimension(net.dorrilin.common.R.dimen.view_pager_left_default_margin).toInt()
        val slParams: ViewGroup.MarginLayoutParams = mViewPager.layoutParams as ViewGroup.MarginLayoutParams
        slParams.leftMargin = leftMarginPx
        mViewPager.layoutParams = slParams

    }
    /**
     * Sets the right margin used when the current page has a page after it.
     */
    fun setupRightMargin(){
        val rightMarginPx: Int = requireContext().resources.getDimension(net.dorrilin.common.R.dimen.view_pager_right_margin).toInt()
        val slParams: ViewGroup.MarginLayoutParams = mViewPager.layoutParams as ViewGroup.MarginLayoutParams
        slParams.rightMargin = rightMarginPx
        mViewPager.layoutParams = slParams

    }

    /**
     * The detail activity tells this entry point apart by the "callFrom" extra; passing the bean
     * through putExtra requires HighlightMediaItem to be Parcelable or Serializable.
     */
    private fun navigateToDetailScreen(bean: HighlightMediaItem) {
        val intent = Intent(mActivity, GalleryDetailActivity::class.java)
        intent.putExtra("callFrom", "call_from_highlights")
        intent.putExtra("HighlightsMediaBean", bean)
        startActivity(intent)
    }

    /**
     * Each button is visible only when setupFollowOnSection stored its key, so a click finds that
     * key's URL in mFollowOnList.
     */
    override fun onClick(v: View?) {

        when (v?.id) {

            R.id.btnTwitter -> {
                openExternalBrowser(mFollowOnList["twitter"].toString())
            }
            R.id.btnRss -> {
                openExternalBrowser(mFollowOnList["rss"].toString())
            }
            R.id.btnInstagram -> {
                openExternalBrowser(mFollowOnList["instagram"].toString())
            }
            R.id.btnYoutube -> {
                openExternalBrowser(mFollowOnList["youtube"].toString())
            }
            R.id.btnFacebook -> {
                openExternalBrowser(mFollowOnList["facebook"].toString())
            }
        }
    }

    private fun openExternalBrowser(url: String) {
        try {
            var correctedUrl: Uri? = Uri.parse(url)
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                correctedUrl = Uri.parse("http://$url")
            }
            val intent = Intent(Intent.ACTION_VIEW, correctedUrl)
            startActivity(intent)
        } catch (e: Exception) {
            PLLog.debug("Exception in BioSectionFragment => $e")
        }
    }
}
