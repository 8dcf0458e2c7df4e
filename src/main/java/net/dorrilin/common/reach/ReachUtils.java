package net.dorrilin.common.reach;

import net.dorrilin.common.PLUtil;

public class ReachUtils {
    /** The reach web page's full address for a redirect path on the server; null stays null. */
    public static String getTwoWayCommsWebUrl(String redirectUrl) {
        if (redirectUrl == null)
            return null;
        return PLUtil.getServerUrl() + (redirectUrl.startsWith("/") ? redirectUrl.substring(1) : redirectUrl);
    }
}
