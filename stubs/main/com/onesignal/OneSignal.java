// Stand-in for the push service's set-up (no push service is rebuilt here): the calls do nothing.
package com.onesignal;

import android.content.Context;

public class OneSignal
{
    public enum OSInFocusDisplayOption { Notification }

    public static Builder startInit(Context context)
    {
        return new Builder();
    }

    public static class Builder
    {
        public Builder inFocusDisplaying(OSInFocusDisplayOption option)
        {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe)
        {
            return this;
        }

        public void init() {}
    }
}
