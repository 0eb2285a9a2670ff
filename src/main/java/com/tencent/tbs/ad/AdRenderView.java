/*
 * Base frame for ad views that can remove themselves from whatever holds them.
 */
package com.tencent.tbs.ad;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AdRenderView extends FrameLayout {
    public AdRenderView(Context context) {
        super(context);
    }

    /**
     * Takes the view out of its parent.
     */
    public void release() {
        // A view with no parent, or one whose parent is not a ViewGroup, is left alone, so calling
        // this twice is harmless.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
