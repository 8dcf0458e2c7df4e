/*
 * Builds a lookup table from fixed uppercase string keys to Class objects. It is filled in the
 * constructor, so each new instance starts with the same 29 entries. Lookups are exact and
 * case-sensitive, and a key that is not listed gets null from get. Several keys share one target
 * class, so a class cannot be mapped back to a single key.
 */
package com.melnofen.community.wcs.bottombar

import com.melnofen.community.wcs.BusinessTypes
import com.melnofen.community.wcs.CafeteriaMenus
import com.melnofen.community.wcs.Calendar
import com.melnofen.community.wcs.CalendarTracks
import com.melnofen.community.wcs.CommunityStream
import com.melnofen.community.wcs.Directory
import com.melnofen.community.wcs.Flyers
import com.melnofen.community.wcs.Inbox
import com.melnofen.community.wcs.Login
import com.melnofen.community.wcs.Marketplace
import com.melnofen.community.wcs.Media
import com.melnofen.community.wcs.NewsMash
import com.melnofen.community.wcs.ReachParentActivity
import com.melnofen.community.wcs.Resources
import com.melnofen.community.wcs.SchoolFinder
import com.melnofen.community.wcs.Settings
import com.melnofen.community.wcs.SocialMedia
import com.melnofen.community.wcs.Sports
import com.melnofen.community.wcs.SuperCorner
import com.melnofen.community.wcs.TipLine

import net.dorrilin.common.AccountInfo
import net.dorrilin.common.CustomLink

/**
 * It extends HashMap directly, so callers can also put or remove entries after construction, and
 * that changes only the one instance.
 */
class ActivityClassMap : HashMap<String,Class<*>>() {
    init {
        this["NEWS"] = NewsMash::class.java
        this["SPORTS"] = Sports::class.java
        this["CALENDAR"] = Calendar::class.java
        this["CALENDARTRACKS"] = CalendarTracks::class.java
        this["CAFETERIA"] = CafeteriaMenus::class.java
        this["NOTIFICATIONS"] = Inbox::class.java
        this["TIPLINE"] = TipLine::class.java
        // SERVICEREQUEST resolves to the same class as TIPLINE, so the class alone does not show
        // which of the two keys was used.
        this["SERVICEREQUEST"] = TipLine::class.java
        this["SUPERCORNER"] = SuperCorner::class.java
        // SUPERCORNER, MAYORCORNER and PRINCIPALCORNER all resolve to SuperCorner.
        this["MAYORCORNER"] = SuperCorner::class.java
        this["PRINCIPALCORNER"] = SuperCorner::class.java
        // YOUTUBE, FACEBOOK and TWITTER all resolve to SocialMedia.
        this["YOUTUBE"] = SocialMedia::class.java
        this["FACEBOOK"] = SocialMedia::class.java
        this["TWITTER"] = SocialMedia::class.java
        this["DIRECTORY"] = Directory::class.java
        this["BUSINESSES"] = BusinessTypes::class.java
        this["SETTINGS"] = Settings::class.java
        // MYACCOUNT and ACCOUNT are two keys for the same class. Together with CUSTOM, they point
        // to classes from net.dorrilin.common rather than this app's package.
        this["MYACCOUNT"] = AccountInfo::class.java
        this["ACCOUNT"] = AccountInfo::class.java
        this["LOGIN"] = Login::class.java
        this["CUSTOM"] = CustomLink::class.java
        this["RESOURCES"] = Resources::class.java
        this["MEDIA"] = Media::class.java
        this["ORGFINDER"] = SchoolFinder::class.java
        this["STREAM"] = CommunityStream::class.java
        this["FLYERS"] = Flyers::class.java
        this["MARKETPLACE"] = Marketplace::class.java
        // MENUS is a second key for CafeteriaMenus, which CAFETERIA also uses.
        this["MENUS"] = CafeteriaMenus::class.java
        this["REACH"] = ReachParentActivity::class.java
    }
}
