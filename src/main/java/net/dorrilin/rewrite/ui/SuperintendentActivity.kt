/*
 * Shows a profile screen for one person: a header with a cover picture, a round profile picture, a
 * name and a title, and three tabs (Bio, Updates, Gallery) whose content is hosted by a navigation
 * container. onCreate builds the view model, then initViews wires the views and starts observing
 * the view model's LiveData, reading from cache when the network is off. Each SUCCESS stores the
 * returned model in mSuperintendentModel, hands it to the view model and redraws the header and
 * tabs through updateProfileDetails; taps in onClick read that same stored model. Which tab is
 * selected lives in the isSelected flags of the three tab buttons, which setTabColorSelection
 * clears before one is set again. Pull to refresh reruns the observer with isRefresh true, so the
 * open tab is reloaded instead of Bio.
 */
package net.dorrilin.rewrite.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment

import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation

import com.melnofen.community.wcs.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.imageview.ShapeableImageView
import com.innovattic.font.FontTextView

import net.dorrilin.common.PLActivity
import net.dorrilin.common.PLUtil
import net.dorrilin.rewrite.model.BioGalleryResponse
import net.dorrilin.rewrite.model.SuperintendentModel
import net.dorrilin.rewrite.util.OnlyVerticalSwipeRefreshLayout
import net.dorrilin.rewrite.util.Status
import net.dorrilin.rewrite.viewmodel.SuperintendentBioViewModel

/**
 * Handles clicks from the six tab views and both pictures itself; onClick dispatches by view id.
 */
class SuperintendentActivity : PLActivity(), View.OnClickListener {

    /**
     * Set to this in onCreate; initToolBar reads the launching intent through it, and
     * navigateToDetailScreen uses it as the context for its intent.
     */
    var mActivity: PLActivity? = null
    private var mSuperintendentModel = SuperintendentModel(null)
    /**
     * Nullable but assigned in initViews before the app bar listener that dereferences it with !!
     * is added.
     */
    var mPullToRefresh: OnlyVerticalSwipeRefreshLayout? = null
    private lateinit var mBioBtn: ImageView
    private lateinit var mUpdatesBtn: ImageView
    private lateinit var mGalleryBtn: ImageView
    private lateinit var mBioText: TextView
    private lateinit var mUpdatesText: TextView
    private lateinit var mGalleryText: TextView
    private lateinit var mTabContainer: FragmentContainerView
    private lateinit var mAppbarLayout: AppBarLayout
    private lateinit var mBioBg: ShapeableImageView
    private lateinit var mUpdatesBg: ShapeableImageView
    private lateinit var mGalleryBg: ShapeableImageView
    private lateinit var mCoverPicture: ImageView
    private lateinit var mProfilePicture: ShapeableImageView
    private lateinit var mGreenTick: ShapeableImageView
    private lateinit var mName: FontTextView
    private lateinit var mTitle: FontTextView
    private lateinit var mTabSelectionContainer: ConstraintLayout
    private lateinit var mToolbarTitle: FontTextView
    private lateinit var mToolbar: View
    private lateinit var mToolbarBackNav: ImageView
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mProgressLayout: LinearLayout
    private lateinit var mZeroStateContainer: LinearLayout
    private lateinit var mHeaderLayout: ConstraintLayout
    /**
     * Created in initViewModel before initViews runs, because initViews already starts observing
     * it.
     */
    lateinit var mSuperintendentViewModel: SuperintendentBioViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rewrite_superintendent_bio_activity)
        mActivity = this
        // Order matters: initViews calls setupSuperintendentObserver, which needs the view model
        // that initViewModel assigns.
        initViewModel()
        initViews()
    }

    private fun initViewModel() {
        mSuperintendentViewModel = ViewModelProvider(this)[SuperintendentBioViewModel::class.java]
        // Called once, before initViews makes any getSuperintendentBioDetails request.
        mSuperintendentViewModel.setDataProvider()
    }

    private fun initViews() {
        mToolbar = findViewById(R.id.toolbar)
        mToolbarTitle = findViewById(R.id.toolbar_title)
        mToolbarBackNav = findViewById(R.id.toolbar_back_arrow)
        // Runs right after the three toolbar views are found, since it uses only those lateinit
        // fields.
        initToolBar()
        mPullToRefresh = findViewById(R.id.swipeContainer)
        mUpdatesBtn = findViewById(R.id.btnUpdates)
        mBioBtn = findViewById(R.id.btnBio)
        mGalleryBtn = findViewById(R.id.btnGallery)
        mBioText = findViewById(R.id.txtBio)
        mUpdatesText = findViewById(R.id.txtUpdates)
        mGalleryText = findViewById(R.id.txtGallery)
        mTabContainer = findViewById(R.id.tabContainer)
        mAppbarLayout = findViewById(R.id.appbarLayout)
        mBioBg = findViewById(R.id.bio_bg)
        mUpdatesBg = findViewById(R.id.updates_bg)
        mGalleryBg = findViewById(R.id.gallery_bg)
        mCoverPicture = findViewById(R.id.coverPicture)
        mProfilePicture = findViewById(R.id.profileImage)
        mGreenTick = findViewById(R.id.greenTick)
        mName = findViewById(R.id.txtName)
        mTitle = findViewById(R.id.txtTitle)
        mTabSelectionContainer = findViewById(R.id.tabSelectionContainer)
        mProgressLayout = findViewById(R.id.loading_overlay)
        mZeroStateContainer = findViewById(R.id.zeroStateContainer)
        mHeaderLayout = findViewById(R.id.header_layout)

        // pull to refresh only while the app bar is fully expanded
        mAppbarLayout.addOnOffsetChangedListener { _, verticalOffset ->
            mPullToRefresh!!.isEnabled = verticalOffset == 0
        }

        mProgressBar = findViewById(R.id.progressBar)
        // SRC_IN keeps the spinner's shape but paints it entirely in the district primary color.
        mProgressBar.indeterminateDrawable.colorFilter =
            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                ContextCompat.getColor(this, R.color.district_primary_color), BlendModeCompat.SRC_IN
            )

        // All eight views route to onClick, and each tab's icon and label lead to the same branch
        // there.
        mUpdatesBtn.setOnClickListener(this)
        mBioBtn.setOnClickListener(this)
        mGalleryBtn.setOnClickListener(this)
        mBioText.setOnClickListener(this)
        mUpdatesText.setOnClickListener(this)
        mGalleryText.setOnClickListener(this)
        mCoverPicture.setOnClickListener(this)
        mProfilePicture.setOnClickListener(this)
        // Online, the first load asks for fresh data; offline, the alert is shown and the cached
        // copy is read instead. Both calls pass isRefresh false, so the overlay loader shows and a
        // success opens Bio.
        if (PLUtil.isNetworkOn()) {
            setupSuperintendentObserver(false, false)
        } else {
            showInternetAlert()
            setupSuperintendentObserver(true, false)
        }
        setupPullToRefresh()
    }

    private fun initToolBar() {
        // The title comes from the launching intent's "title" extra; without it the text is set to
        // null, which a TextView shows as empty.
        if (mActivity?.intent != null) mToolbarTitle.text = mActivity?.intent?.extras?.getString(
            "title"
        )
        // The toolbar uses the default color when defaults are enabled, otherwise the district
        // primary color.
        if (PLUtil.isUseDefaultsEnabled()) {
            mToolbar.background = ColorDrawable(
                ContextCompat.getColor(this, R.color.toolbar_default_color)
            )
        } else {
            mToolbar.background = ColorDrawable(
                ContextCompat.getColor(
                    this, R.color.district_primary_color
                )
            )
        }
        // Read from the app's assets on every call; createFromAsset throws if the font file is
        // missing.
        val tf = Typeface.createFromAsset(assets, "fonts/OpenSans-Semibold.ttf")
        mToolbarTitle.typeface = tf
        mToolbarTitle.setTextColor(
            ContextCompat.getColor(
                this, R.color.org_splash_text_color
            )
        )
        // Plain setTextSize takes scaled pixels, so this is 17sp.
        mToolbarTitle.textSize = 17f
        mToolbarBackNav.setColorFilter(
            ResourcesCompat.getColor(
                resources, R.color.org_splash_text_color, null
            )
        )
        mToolbarBackNav.visibility = View.VISIBLE
        mToolbarBackNav.setOnClickListener { onBackPressed() }
    }

    /**
     * Each call asks the view model for a LiveData and adds a new observer bound to this
     * activity's lifecycle. isFromCache picks the data source; isRefresh decides whether the
     * overlay loader shows and which tab updateProfileDetails reopens.
     */
    private fun setupSuperintendentObserver(isFromCache: Boolean, isRefresh: Boolean) {
        val superintendentViewModel = mSuperintendentViewModel
        superintendentViewModel.getSuperintendentBioDetails(isFromCache)
            .observe(this@SuperintendentActivity) { resource ->
                when (resource.status) {
                    Status.SUCCESS -> {
                        Log.e("LiveStatus", "setupSuperintendentObserver Success ${resource.message}")
                        showLoader(false)
                        stopRefresh()
                        // Throws if a SUCCESS arrives with null data; the stored model is what
                        // onClick reads from then on.
                        mSuperintendentModel = resource.data!!
                        val superintendentBioGalleryResponse =
                            mSuperintendentModel.mBioGalleryResponse
                        // Passed to the view model before updateProfileDetails opens any tab
                        // fragment.
                        superintendentViewModel.setBioModelData(mSuperintendentModel)
                        updateProfileDetails(superintendentBioGalleryResponse, isRefresh)

                    }

                    // A failure only hides the loader and the pull spinner; the header and tabs
                    // keep whatever an earlier success showed.
                    Status.ERROR -> {
                        showLoader(false)
                        stopRefresh()
                        Log.e("LiveStatus", "setupSuperintendentObserver Error ${resource.message}")

                    }

                    // A refresh already shows the pull spinner, so the overlay is skipped; on a
                    // first load the overlay replaces the swipe layout until SUCCESS or ERROR.
                    Status.LOADING -> if (!isRefresh) {
                        showLoader(true)
                    }

                    else -> {}
                }
            }
    }

    private fun stopRefresh() {
        mPullToRefresh?.setRefreshing(false)
    }

    /**
     * The overlay and the swipe layout are never visible together: one is shown while the other is
     * gone.
     */
    private fun showLoader(isShow: Boolean) {
        if (isShow) {
            mProgressLayout.visibility = View.VISIBLE
            mPullToRefresh?.visibility = View.GONE
        } else {
            mProgressLayout.visibility = View.GONE
            mPullToRefresh?.visibility = View.VISIBLE
        }
    }

    /**
     * Redraws the header and the tab area from one response. A null response leaves both pictures
     * unchanged, hides the name and title, and on a first load opens Bio.
     */
    private fun updateProfileDetails(
        mBioGalleryResponse: BioGalleryResponse?,
        isRefresh: Boolean
    ) {
        // A null or empty URL starts no request, so the view keeps what it already shows,
        // including an image from an earlier success.
        if (!mBioGalleryResponse?.coverImage.isNullOrEmpty()) {
            val url: String? = mBioGalleryResponse?.coverImage
            val context: Context = mCoverPicture.context
            val loader = Coil.imageLoader(context)
            // The placeholder shows while Coil fetches the image into mCoverPicture.
            val request = ImageRequest.Builder(context).data(url).target(mCoverPicture).apply {
                placeholder(R.drawable.rewrite_superintendent_banner_bg)
            }.build()

            loader.enqueue(request)
        }

        if (!mBioGalleryResponse?.profileImage.isNullOrEmpty()) {
            val url: String? = mBioGalleryResponse?.profileImage
            val context: Context = mProfilePicture.context
            val loader = Coil.imageLoader(context)
            val request = ImageRequest.Builder(context).data(url).target(mProfilePicture).apply {
                placeholder(R.drawable.rewrite_profile_avatar_bg)
                // Crops the loaded profile image to a circle.
                transformations(CircleCropTransformation())
            }.build()

            loader.enqueue(request)
        }

        // With both fields empty, both lines are hidden. Otherwise each line shows only when its
        // own field has text; for example, a name with a null title shows just the name.
        if (mBioGalleryResponse?.personalDetailName.isNullOrEmpty() && mBioGalleryResponse?.personalDetailTitle.isNullOrEmpty()) {
            mName.visibility = View.GONE
            mTitle.visibility = View.GONE
        } else {
            if (!mBioGalleryResponse?.personalDetailName.isNullOrEmpty()) {
                mName.visibility = View.VISIBLE
                mName.text = mBioGalleryResponse?.personalDetailName
            } else {
                mName.visibility = View.GONE
            }

            if (!mBioGalleryResponse?.personalDetailTitle.isNullOrEmpty()) {
                mTitle.visibility = View.VISIBLE
                mTitle.text = mBioGalleryResponse?.personalDetailTitle
            } else {
                mTitle.visibility = View.GONE
            }
        }

        // The zero state needs a response with all three flags exactly false; a null response or
        // any null flag falls through to the tab branch.
        if (mBioGalleryResponse != null && mBioGalleryResponse.isBioEnabled == false && mBioGalleryResponse.isUpdatesEnabled == false && mBioGalleryResponse.isGalleryEnabled == false) {
            // hide tab selection container and tab container and show zero state container
            mTabSelectionContainer.visibility = View.GONE
            mTabContainer.visibility = View.GONE
            mZeroStateContainer.visibility = View.VISIBLE
            // The header turns light gray in the zero state and white when the tabs show.
            mHeaderLayout.setBackgroundColor(
                ContextCompat.getColor(
                    this, net.dorrilin.common.R.color.LightWhiteGray
                )
            )
        } else {
            mTabSelectionContainer.visibility = View.VISIBLE
            mTabContainer.visibility = View.VISIBLE
            mZeroStateContainer.visibility = View.GONE
            mHeaderLayout.setBackgroundColor(
                ContextCompat.getColor(
                    this, R.color.White
                )
            )
            // On refresh the tab the user had open is reloaded if it is still enabled. If it is
            // now disabled, the zero state is shown but the tab stays marked selected. A refresh
            // with no tab selected yet, after a failed first load, opens Bio as a first load does.
            if (isRefresh && (mBioBtn.isSelected || mUpdatesBtn.isSelected || mGalleryBtn.isSelected)) {
                // Each flag must be exactly true here, so on refresh a null flag counts as
                // disabled, whereas onClick treats null as enabled.
                if (mBioBtn.isSelected && mBioGalleryResponse?.isBioEnabled == true) {
                    toggleFragments(1, true)
                } else if (mUpdatesBtn.isSelected && mBioGalleryResponse?.isUpdatesEnabled == true) {
                    // Only tab 2 uses the refresh flag, which adds newSuperRefresh to its
                    // arguments.
                    toggleFragments(2, true)
                } else if (mGalleryBtn.isSelected && mBioGalleryResponse?.isGalleryEnabled == true) {
                    toggleFragments(3, true)
                } else {
                    mTabContainer.visibility = View.GONE
                    mZeroStateContainer.visibility = View.VISIBLE
                }
            } else {
                // The first load, or such a refresh, opens Bio. The Bio flag is not checked here,
                // unlike in onClick.
                toggleFragments(1, false)
                // setTabColorSelection clears every tab flag and tint, so Bio must be marked and
                // tinted after it.
                setTabColorSelection()
                mBioBtn.isSelected = true
                mBioBg.setColorFilter(
                    ResourcesCompat.getColor(
                        resources, R.color.district_primary_color, null
                    )
                )
            }
        }
    }

    /**
     * Checks the network again and shows a one-button error dialog only when it is off; touching
     * outside the dialog does not close it.
     */
    private fun showInternetAlert() {
        if (!PLUtil.isNetworkOn()) {
            val alertDialog =
                com.melnofen.community.wcs.PLUtil.getAlertDialogBuilder(this).setTitle(R.string.error)
                    .setMessage(getString(net.dorrilin.common.R.string.internet_not_available))
                    .setNeutralButton(R.string.ok, null).show()
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.setOnDismissListener { alertDialog.dismiss() }
        }
    }

    private fun setupPullToRefresh() {
        mPullToRefresh?.setOnRefreshListener {
            // Offline pulls start no request and stop the spinner at once.
            if (PLUtil.isNetworkOn()) {
                setupSuperintendentObserver(false, true)
            } else {
                stopRefresh()
            }
        }
        // The pull spinner uses the district primary color, matching the loader tint.
        mPullToRefresh?.setColorSchemeResources(R.color.district_primary_color)
    }

    /**
     * Tab and picture taps read mSuperintendentModel. Before the first SUCCESS it holds no response,
     * so every tab counts as enabled and the pictures open nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnBio, R.id.txtBio -> {
                // A tap on the tab that is already open returns at once, so that tab is not
                // navigated to again.
                if (mBioBtn.isSelected) return
                val mBioGalleryResponse = mSuperintendentModel.mBioGalleryResponse
                // Only an explicit false shows the zero state; a null flag is treated the same as
                // true.
                if (mBioGalleryResponse?.isBioEnabled == false) {
                    mTabContainer.visibility = View.GONE
                    mZeroStateContainer.visibility = View.VISIBLE
                } else {
                    mTabContainer.visibility = View.VISIBLE
                    mZeroStateContainer.visibility = View.GONE
                    toggleFragments(1, false)
                }
                // Clears all three selections and tints before this tab is marked, so after the
                // tap only this tab is selected.
                setTabColorSelection()
                mBioBtn.isSelected = true
                mBioBg.setColorFilter(
                    ResourcesCompat.getColor(
                        resources, R.color.district_primary_color, null
                    )
                )
            }

            // Same steps as the Bio branch, using the Updates flag and tab 2.
            R.id.btnUpdates, R.id.txtUpdates -> {
                if (mUpdatesBtn.isSelected) return
                val mBioGalleryResponse = mSuperintendentModel.mBioGalleryResponse
                if (mBioGalleryResponse?.isUpdatesEnabled == false) {
                    mTabContainer.visibility = View.GONE
                    mZeroStateContainer.visibility = View.VISIBLE
                } else {
                    mTabContainer.visibility = View.VISIBLE
                    mZeroStateContainer.visibility = View.GONE
                    toggleFragments(2, false)
                }
                setTabColorSelection()
                mUpdatesBtn.isSelected = true
                mUpdatesBg.setColorFilter(
                    ResourcesCompat.getColor(
                        resources, R.color.district_primary_color, null
                    )
                )
            }

            // Same steps as the Bio branch, using the Gallery flag and tab 3.
            R.id.btnGallery, R.id.txtGallery -> {
                if (mGalleryBtn.isSelected) return
                val mBioGalleryResponse = mSuperintendentModel.mBioGalleryResponse
                if (mBioGalleryResponse?.isGalleryEnabled == false) {
                    mTabContainer.visibility = View.GONE
                    mZeroStateContainer.visibility = View.VISIBLE
                } else {
                    mTabContainer.visibility = View.VISIBLE
                    mZeroStateContainer.visibility = View.GONE
                    toggleFragments(3, false)
                }
                setTabColorSelection()
                mGalleryBtn.isSelected = true
                mGalleryBg.setColorFilter(
                    ResourcesCompat.getColor(
                        resources, R.color.district_primary_color, null
                    )
                )
            }

            // toString turns a null name into "null", which navigateToDetailScreen replaces with
            // an empty title.
            R.id.coverPicture -> {
                val mBioGalleryResponse = mSuperintendentModel.mBioGalleryResponse
                if (!mBioGalleryResponse?.coverImage.isNullOrEmpty()) {
                    navigateToDetailScreen(
                        mBioGalleryResponse?.coverImage.toString(),
                        mBioGalleryResponse?.personalDetailName.toString()
                    )
                }
            }

            // Same as the cover tap, but passes the profile image URL.
            R.id.profileImage -> {
                val mBioGalleryResponse = mSuperintendentModel.mBioGalleryResponse
                if (!mBioGalleryResponse?.profileImage.isNullOrEmpty()) {
                    navigateToDetailScreen(
                        mBioGalleryResponse?.profileImage.toString(),
                        mBioGalleryResponse?.personalDetailName.toString()
                    )
                }
            }
        }
    }

    /**
     * Opens the image detail screen with the URL, a title and a fixed callFrom value.
     */
    private fun navigateToDetailScreen(imageUrl: String, personName: String) {
        val intent = Intent(mActivity, GalleryDetailActivity::class.java)
        intent.putExtra("callFrom", "call_from_superintendent_home")
        intent.putExtra("imageUrl", imageUrl)
        // Matches the "null" that toString produces from a missing name, and also a real name
        // spelled null in any letter case.
        if (personName.equals("null", ignoreCase = true)) {
            intent.putExtra("title", "")
        } else {
            intent.putExtra("title", personName)
        }

        startActivity(intent)

    }

    /**
     * Resets all three tab backgrounds to the unselected tab color and clears every selection
     * flag; callers then mark and tint the one tab they open.
     */
    private fun setTabColorSelection() {
        mBioBg.setColorFilter(
            ResourcesCompat.getColor(
                resources, R.color.rewrite_superintendent_tab_color, null
            )
        )
        mUpdatesBg.setColorFilter(
            ResourcesCompat.getColor(
                resources, R.color.rewrite_superintendent_tab_color, null
            )
        )
        mGalleryBg.setColorFilter(
            ResourcesCompat.getColor(
                resources, R.color.rewrite_superintendent_tab_color, null
            )
        )
        mBioBtn.isSelected = false
        mUpdatesBtn.isSelected = false
        mGalleryBtn.isSelected = false
    }

    /**
     * Looks up the NavHostFragment in tabContainer and navigates to the tab's destination: 1 is
     * Bio, 2 is Updates, 3 is Gallery, and any other id does nothing.
     */
    private fun toggleFragments(tabId: Int, isFromRefresh: Boolean) {
        val fragmentContainer =
            supportFragmentManager.findFragmentById(R.id.tabContainer) as NavHostFragment
        val navController = fragmentContainer.navController
        when (tabId) {
            1 -> navController.navigate(R.id.fragment_bio)
            2 -> {
                // Only the Updates destination gets arguments, and newSuperRefresh is added only
                // when the call comes from a refresh.
                val bundle = Bundle()
                bundle.putInt("mash", 3)
                bundle.putString("fromSuperintendent", "Updates")
                if (isFromRefresh) bundle.putBoolean("newSuperRefresh", true)
                navController.navigate(R.id.fragment_news, bundle)
            }

            3 -> navController.navigate(R.id.fragment_gallery)
        }
    }
}
