/*
 * Holds the superintendent profile, links, highlights, gallery and tab switches that fromJson
 * parses from one JSON object. Scalars stay null when their key is absent or JSON null, so callers
 * can tell a missing value from an empty or false one; the two lists come back empty instead.
 */
package net.dorrilin.rewrite.model

import org.json.JSONArray
import org.json.JSONObject

/** The server's superintendent response; JSON keys are the property names. */
class BioGalleryResponse {
    var plainText: String? = null
    var profileImage: String? = null
    var coverImage: String? = null
    var personalDetailName: String? = null
    var personalDetailTitle: String? = null
    var messageFromSuperintendent: String? = null
    var twitterURL: String? = null
    var rssURL: String? = null
    var instagramURL: String? = null
    var youtubeURL: String? = null
    var facebookURL: String? = null
    var highlightMedia: ArrayList<HighlightMediaItem>? = null
    var isBioEnabled: Boolean? = null
    var isUpdatesEnabled: Boolean? = null
    var isGalleryEnabled: Boolean? = null
    var galleryImages: ArrayList<String>? = null

    companion object {
        fun fromJson(o: JSONObject) = BioGalleryResponse().apply {
            plainText = o.str("plainText")
            profileImage = o.str("profileImage")
            coverImage = o.str("coverImage")
            personalDetailName = o.str("personalDetailName")
            personalDetailTitle = o.str("personalDetailTitle")
            messageFromSuperintendent = o.str("messageFromSuperintendent")
            twitterURL = o.str("twitterURL")
            rssURL = o.str("rssURL")
            instagramURL = o.str("instagramURL")
            youtubeURL = o.str("youtubeURL")
            facebookURL = o.str("facebookURL")
            // Each highlight element must be an object, or getJSONObject throws and the whole
            // parse fails; its four fields follow the same null rules as the top-level strings.
            highlightMedia = o.list("highlightMedia") { a, i ->
                val m = a.getJSONObject(i)
                HighlightMediaItem(m.str("image"), m.str("title"), m.str("url"), m.str("type"))
            }
            isBioEnabled = o.bool("isBioEnabled")
            isUpdatesEnabled = o.bool("isUpdatesEnabled")
            isGalleryEnabled = o.bool("isGalleryEnabled")
            galleryImages = o.list("galleryImages") { a, i -> a.getString(i) }
        }

        /**
         * isNull is true both for an absent key and for an explicit JSON null; otherwise optString
         * gives the value as text, so the number 5 becomes "5".
         */
        private fun JSONObject.str(k: String) = if (isNull(k)) null else optString(k)

        /**
         * optBoolean gives true only for true or the string "true" in any case, and false for
         * anything else present, such as 1.
         */
        private fun JSONObject.bool(k: String) = if (isNull(k)) null else optBoolean(k)

        // A missing list is an empty one.
        private fun <T> JSONObject.list(k: String, item: (JSONArray, Int) -> T) =
            (optJSONArray(k) ?: JSONArray()).let { a -> ArrayList((0 until a.length()).map { item(a, it) }) }
    }
}
