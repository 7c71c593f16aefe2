// Stand-in for VasDolly's channel reader (com.tencent.vasdolly): the library is not served by
// Maven Central. VasDolly writes a channel into a signed APK when it is packaged for a store; this
// build's package has not been through it, so it carries no channel and none is read.
package com.tencent.vasdolly.helper;

import android.content.Context;

public final class ChannelReaderUtil {
    private ChannelReaderUtil() {
    }

    public static String getChannel(Context context) {
        return null;
    }
}
