package com.melnofen.community.wcs

// The superintendent corner and the stream, under the names ActivityClassMap uses.
typealias SuperCorner = net.dorrilin.rewrite.ui.SuperintendentActivity
typealias CommunityStream = com.melnofen.community.wcs.bottombar.StreamActivity
