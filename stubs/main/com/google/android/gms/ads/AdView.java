// Stand-in for the ad network's banner: no ad network answers here, so every load reports
// onAdFailedToLoad to the listener set at that time, after the calls in progress, as a real load does.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener)
    {
        this.listener = listener;
    }

    public void loadAd(AdRequest request)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
