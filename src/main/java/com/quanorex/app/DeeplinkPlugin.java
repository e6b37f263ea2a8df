package com.quanorex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Deeplink")
public class DeeplinkPlugin extends Plugin {

    private SharedPreferences preferences;
    private SharedPreferences.OnSharedPreferenceChangeListener deepLinkListener;

    private String link;

    private DeepLinkReceivedListener getListener;

    @Override
    public void load() {
        this.preferences = getContext().getSharedPreferences("google.analytics.deferred.deeplink.prefs", Context.MODE_PRIVATE);

        // Fires only for the "deeplink" key; a removed value yields null and is still passed to a
        // waiting call.
        this.deepLinkListener = (preferences, key) -> {
            if ("deeplink".equals(key)) {
                link = preferences.getString(key, null);
                if (getListener != null) {
                    getListener.onDeepLinkReceived(link);
                }
            }
        };
    }

    @Override
    protected void handleOnStart() {
        super.handleOnStart();
        // The deep link already stored, even before the first start, is read here; later changes
        // are seen only between start and stop, so one written while stopped does not reach a
        // waiting call.
        link = preferences.getString("deeplink", null);
        preferences.registerOnSharedPreferenceChangeListener(deepLinkListener);
    }

    @Override
    protected void handleOnStop() {
        super.handleOnStop();
        preferences.unregisterOnSharedPreferenceChangeListener(deepLinkListener);
    }

    /**
     * Resolves the call with the deep link right away when it is already known,
     * otherwise resolves it once a deep link is stored in the preferences.
     */
    @PluginMethod
    public void get(final PluginCall call) {
        // A stored link is answered at once.
        if (this.link != null) {
            Log.d("DEMO_CREW", "Returning sync: " + link);
            JSObject ret = new JSObject();
            ret.put("value", link);
            call.resolve(ret);
        } else {
            // A second get before any link arrives keeps the earlier call waiting too: its listener
            // is called first.
            final DeepLinkReceivedListener earlier = this.getListener;
            this.getListener = deepLink -> {
                if (earlier != null) {
                    earlier.onDeepLinkReceived(deepLink);
                }
                Log.d("DEMO_CREW", "Returning async: " + deepLink);
                JSObject ret = new JSObject();
                ret.put("value", deepLink);
                call.resolve(ret);
            };
        }
    }

    public interface DeepLinkReceivedListener {
        void onDeepLinkReceived(String deepLink);
    }
}
