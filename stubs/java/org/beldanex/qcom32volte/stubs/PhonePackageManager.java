/*
 * Stand-in for the phone's package manager on Robolectric's side (registered in
 * robolectric.properties): a package that the device state lists is answered from that state, so
 * MainActivity sees what pm install, uninstall, enable and disable-user did; any other package,
 * such as this app, is left to Robolectric.
 */
package org.beldanex.qcom32volte.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PhonePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException {
        String[] installed = Phone.pkg(packageName);
        if (installed == null) {
            return super.getPackageInfo(packageName, flags);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = installed[1];
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = "enabled".equals(installed[0]);
        return info;
    }
}
