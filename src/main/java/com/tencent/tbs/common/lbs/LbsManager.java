/*
 * Reports a position once, without subscribing to updates: it reads LocationManager's cached fix
 * and calls exactly one of the two callbacks, synchronously on the calling thread. The error
 * reasons are "no context", "no fix" and "no permission".
 */
package com.tencent.tbs.common.lbs;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.webkit.ValueCallback;

import com.tencent.tbs.common.baseinfo.TbsBaseModuleShell;

/**
 * Hands on the device's last known fix from the LocationManager.
 */
public class LbsManager {
    private static final LbsManager instance = new LbsManager();

    public static LbsManager getInstance() {
        return instance;
    }

    /**
     * Asks the given context, or the host's when it is null, for the last known fix: GPS with
     * highAccuracy, else the network provider. Without a fix onError gets a Bundle whose "reason"
     * says why.
     */
    public void startGeolocationTask(Context context, ValueCallback<Location> onLocation, ValueCallback<Bundle> onError, boolean highAccuracy) {
        Context ctx = context != null ? context : TbsBaseModuleShell.getCallerContext();
        String reason;
        if (ctx == null) {
            reason = "no context";
        } else {
            try {
                LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                // Only one provider is asked: with highAccuracy a missing GPS fix does not fall
                // back to the network provider.
                Location location = locationManager.getLastKnownLocation(highAccuracy ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    onLocation.onReceiveValue(location);
                    return;
                }
                reason = "no fix";
            } catch (SecurityException e) {
                reason = "no permission";
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("reason", reason);
        onError.onReceiveValue(bundle);
    }
}
