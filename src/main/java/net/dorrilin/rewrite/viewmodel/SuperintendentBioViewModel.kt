package net.dorrilin.rewrite.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.JsonObjectRequest
import net.dorrilin.common.PLUtil
import net.dorrilin.common.Setting
import net.dorrilin.common.SettingsManager
import net.dorrilin.rewrite.model.BioGalleryResponse
import net.dorrilin.rewrite.model.SuperintendentModel
import net.dorrilin.rewrite.util.Resource
import org.json.JSONObject

/** Loads the superintendent details from the backend (saving the raw JSON) or from that saved copy. */
class SuperintendentBioViewModel : ViewModel() {

    private lateinit var mUrl: String
    private var mBioModel: SuperintendentModel? = null

    /** The model last handed over by the activity, for the tab fragments. */
    val bioModelData: SuperintendentModel? get() = mBioModel

    fun setDataProvider() {
        mUrl = PLUtil.getServerUrl() + "superintendent"
    }

    fun setBioModelData(model: SuperintendentModel) {
        mBioModel = model
    }

    /** A new LiveData per call: LOADING, then SUCCESS with the model or ERROR. */
    fun getSuperintendentBioDetails(isFromCache: Boolean): LiveData<Resource<SuperintendentModel>> {
        val result = MutableLiveData<Resource<SuperintendentModel>>(Resource.loading(null))
        if (isFromCache) {
            val json = SettingsManager.getString(Setting.SuperintendentResponse, null)
            result.value = if (json == null) Resource.error("No saved superintendent data", null)
            else Resource.success(toModel(JSONObject(json)))
        } else {
            PLUtil.getRequestQueue().add(JsonObjectRequest(mUrl, { response ->
                SettingsManager.setString(Setting.SuperintendentResponse, response.toString())
                result.value = Resource.success(toModel(response))
            }, { error -> result.value = Resource.error(error.message ?: error.toString(), null) }))
        }
        return result
    }

    private fun toModel(json: JSONObject) = SuperintendentModel(BioGalleryResponse.fromJson(json))
}
