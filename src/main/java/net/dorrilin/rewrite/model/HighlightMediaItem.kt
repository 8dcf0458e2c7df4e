package net.dorrilin.rewrite.model

import java.io.Serializable

/** One carousel item; type "link" opens url in a browser, anything else is media. */
class HighlightMediaItem(
    var image: String? = null,
    var title: String? = null,
    var url: String? = null,
    var type: String? = null
) : Serializable
