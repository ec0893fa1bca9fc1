/*
 * Stand-in for the phone (test scope), Robolectric's side of stubs/: lays a fresh device state
 * from a profile in stubs/profiles, and shows MainActivity the same phone that the shell
 * stand-ins in stubs/bin serve: the Build fields from its properties, its packages through
 * PhonePackageManager and the IMS apps' status providers through StatusProvider.
 */
package org.beldanex.qcom32volte.stubs;

import android.os.Build;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

public final class Phone {
    /** The state folder of this run, the same one the shell stand-ins read and change. */
    public static final File STATE = new File(System.getenv("DEVICE_STATE"));

    private Phone() {
    }

    /** Lays the profile's state anew and sets Robolectric's Build fields and providers from it. */
    public static void boot(String profile) throws Exception {
        sh("stubs/device-init", profile, STATE.getPath());
        ShadowBuild.setBrand(prop("ro.product.brand"));
        ShadowBuild.setModel(prop("ro.product.model"));
        ShadowBuild.setDevice(prop("ro.product.device"));
        ShadowBuild.setTags(prop("ro.build.tags"));
        ShadowBuild.setSupportedAbis(prop("ro.product.cpu.abilist").split(","));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT",
                Integer.parseInt(prop("ro.build.version.sdk")));
        for (String packageName : new String[]{"org.beldanex.qcom32ims", "com.passport.volte"}) {
            ShadowContentResolver.registerProviderInternal(packageName + ".status", new StatusProvider(packageName));
        }
    }

    /** Runs a command of the stand-in and returns its output; a non-zero exit throws. */
    public static String sh(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + output);
        }
        return output;
    }

    public static String prop(String key) throws Exception {
        return sh("getprop", key).trim();
    }

    /** State, version and certificate of a package installed on the phone, or null. */
    public static String[] pkg(String packageName) {
        try {
            for (String line : Files.readAllLines(new File(STATE, "packages").toPath())) {
                String[] fields = line.split(" ");
                if (fields[0].equals(packageName)) {
                    return new String[]{fields[1], fields[2], fields[3]};
                }
            }
        } catch (Exception noState) {
            // No phone has been laid yet.
        }
        return null;
    }
}
