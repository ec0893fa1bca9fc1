/*
 * Stand-in for an IMS app's read-only status provider (content://PACKAGE.status, method
 * get_status). It answers only while its package is installed and enabled on the device state,
 * from that app's dumpsys and the phone's properties, as the shell stand-ins compute them.
 */
package org.beldanex.qcom32volte.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class StatusProvider extends ContentProvider {
    private final String packageName;

    public StatusProvider(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        String[] installed = Phone.pkg(packageName);
        if (installed == null || !"enabled".equals(installed[0])) {
            throw new IllegalArgumentException("Unknown authority " + packageName + ".status");
        }
        if (!"get_status".equals(method)) {
            throw new UnsupportedOperationException(method);
        }
        try {
            Map<String, String> dump = new HashMap<>();
            for (String pair : Phone.sh("dumpsys", "activity", "service",
                    packageName + "/.Qcom32VolteImsService", "--qmi-probe").split("\\s+")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    dump.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            Bundle status = new Bundle();
            status.putString("notification_kind", "NONE");
            status.putString("version", dump.get("version"));
            status.putString("sim_operator", Phone.prop("gsm.sim.operator.numeric"));
            status.putString("network_type", Phone.prop("gsm.network.type"));
            status.putString("sim_state", Phone.prop("gsm.sim.state"));
            status.putString("baseband", Phone.prop("gsm.version.baseband"));
            status.putBoolean("ril_connected", Boolean.parseBoolean(dump.get("rilConnected")));
            status.putBoolean("voice_ims_ready", Boolean.parseBoolean(dump.get("voiceImsReady")));
            status.putBoolean("feature_ready", Boolean.parseBoolean(dump.get("featureReadyCalled")));
            status.putInt("published_framework_reg", Integer.parseInt(dump.get("publishedFrameworkReg")));
            for (String key : new String[]{"pdp_connected", "reg_status", "legacy_reg", "voip", "voip_rat", "test_mode"}) {
                status.putInt(key, Integer.parseInt(dump.get(key)));
            }
            return status;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
