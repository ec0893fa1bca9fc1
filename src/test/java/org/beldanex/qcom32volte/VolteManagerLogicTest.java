/*
 * Plain JUnit tests, without Robolectric, of VolteManagerLogic's static rules and the root scripts
 * it builds. The first tests feed fixed model, device, SDK and text inputs to the gate, status
 * parser, redactor, device catalog and baseband checks and compare the results. The script tests
 * copy the bundled assets to a temp directory with staged, then run the built deploy and replace
 * scripts through run. run resets the phone state under Phone.STATE, applies setprop overrides and
 * pipes the script to an external su, returning the exit code and the output.
 */
package org.beldanex.qcom32volte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.beldanex.qcom32volte.VolteManagerLogic.StatusSnapshot;
import org.beldanex.qcom32volte.stubs.Phone;
import org.junit.Test;

public class VolteManagerLogicTest {
    /**
     * Model name for most gate and parser cases; other models are expected to be refused.
     */
    private static final String P = "Passport";

    @Test
    public void rootOperationGates() {
        // Deploy on wolverine passes at SDK 32 and fails at 33, and oslo may only roll back. With
        // a fifth argument of true, plain deploy is refused while deploy_efs_only and
        // upgrade_replace pass, even for " Wolverine " with spaces and a capital. An unknown
        // operation such as format is refused.
        assertTrue(VolteManagerLogic.isRootOperationAllowed("deploy", P, "wolverine", 32));
        assertFalse(VolteManagerLogic.isRootOperationAllowed("deploy", P, "wolverine", 33));
        assertFalse(VolteManagerLogic.isRootOperationAllowed("deploy", "Pixel 5", "wolverine", 30));
        assertFalse("family editions may only roll back", VolteManagerLogic.isRootOperationAllowed("deploy", P, "oslo", 30));
        assertTrue(VolteManagerLogic.isRootOperationAllowed("rollback", P, "oslo", 30));
        assertTrue(VolteManagerLogic.isExperimentalPassportEdition(P, "oslo", 30));
        assertTrue(VolteManagerLogic.isRootOperationAllowed("upgrade", "STV100-1", "venice", 30));
        assertFalse(VolteManagerLogic.isRootOperationAllowed("upgrade", "STV100-1", "venice", 31));
        assertFalse(VolteManagerLogic.isRootOperationAllowed("deploy_replace", "STV100-1", "venice", 30));
        assertFalse(VolteManagerLogic.isRootOperationAllowed("deploy", P, "wolverine", 30, true));
        assertTrue(VolteManagerLogic.isRootOperationAllowed("deploy_efs_only", P, "wolverine", 30, true));
        assertTrue(VolteManagerLogic.isRootOperationAllowed("upgrade_replace", P, " Wolverine ", 30, true));
        assertFalse(VolteManagerLogic.isRootOperationAllowed("format", P, "wolverine", 30));
        assertFalse(VolteManagerLogic.isRootOperationAllowed("rollback", "Pixel 5", "redfin", 31));
    }

    @Test
    public void statusSummaryParsing() {
        // Metrics here come from JSON, and the carrier summary takes the first entry of each comma
        // list, 46001 and A.
        StatusSnapshot healthy = VolteManagerLogic.parseStatusSummary(P, "wolverine", 30, false,
                "QCOM32_VOLTE_IMS_V1\npackage=org.beldanex.qcom32ims\nversion=2.11\nrilConnected=true\npublishedFrameworkReg=1",
                "{\"pdp_connected\":1,\"reg_status\":2,\"voip\":2}", "", "46001,46011", "A,B", "LOADED", false);
        assertTrue(healthy.volteHealthy);
        assertEquals("2.11", healthy.imsServiceVersion);
        assertEquals("China Unicom (46001) · A", healthy.carrierSummary);

        // Compared with the healthy case only voip changes, from 2 to 1, and that alone must clear
        // qmiRegistered, while the framework line still counts as registered. A null SIM state
        // gives the UNKNOWN summary.
        StatusSnapshot notRegistered = VolteManagerLogic.parseStatusSummary(P, "wolverine", 30, true,
                "package=com.passport.volte", "pdp_connected=1 reg_status=2 voip=1", "mImsRegistered=true", "", "", null, false);
        assertFalse(notRegistered.qmiRegistered);
        assertTrue(notRegistered.frameworkRegistered);
        assertTrue(notRegistered.romBundledIms);
        assertEquals("No SIM / Unknown · UNKNOWN", notRegistered.carrierSummary);

        // All-empty inputs mean no radio, no telemetry and the read-only generic profile; a last
        // argument of true clears radioUnavailable.
        StatusSnapshot noSim = VolteManagerLogic.parseStatusSummary("Pixel 5", "redfin", 31, false,
                "", "", "", "", "", "", false);
        assertTrue(noSim.radioUnavailable);
        assertFalse(noSim.telemetryAvailable);
        assertEquals("generic-qcom32-readonly", noSim.matchedProfileId);
        assertFalse(VolteManagerLogic.parseStatusSummary("Pixel 5", "redfin", 31, false,
                "", "", "", "", "", "", true).radioUnavailable);

        // extractMetric does not match a key that has a letter before it, returns null for a value
        // past the int range, and accepts a quoted JSON key with spaces around the colon and a
        // minus sign.
        assertNull(VolteManagerLogic.extractMetric("xreg_status=2", "reg_status"));
        assertNull(VolteManagerLogic.extractMetric("reg_status=99999999999", "reg_status"));
        assertEquals(Integer.valueOf(-1), VolteManagerLogic.extractMetric("\"reg_status\" : -1", "reg_status"));
    }

    @Test
    public void reportRedaction() {
        // An 11-digit run is redacted but a 10-digit run is kept, digits joined to letters are
        // kept, and null gives an empty string.
        assertEquals("id <REDACTED_DIGITS> x 1234567890", VolteManagerLogic.redactSensitiveDigits("id 12345678901 x 1234567890"));
        assertEquals("abc12345678901", VolteManagerLogic.redactSensitiveDigits("abc12345678901"));
        assertEquals("", VolteManagerLogic.redactSensitiveDigits(null));
    }

    @Test
    public void deviceCatalogAndPortingRules() {
        // A 64-bit ABI or an unlisted chipset gives an unsupported route, and SDK 25 on a
        // candidate phone asks for an Android 11 ROM first.
        assertEquals("VERIFIED_PRIV_READY", VolteManagerLogic.identifyDeviceCatalog("BlackBerry", "STV100-1", "venice", "msm8992", "arm64-v8a", 30, "test-keys").route);
        assertEquals("UNSUPPORTED_64BIT_PLATFORM", VolteManagerLogic.identifyDeviceCatalog("BlackBerry", P, "wolverine", "msm8974", "arm64-v8a", 30, "").route);
        assertEquals("UNSUPPORTED_NON_QUALCOMM", VolteManagerLogic.identifyDeviceCatalog("samsung", "SM-G900H", "k3g", "universal5422", "armeabi-v7a", 30, "").route);
        VolteManagerLogic.DeviceCatalogMatch passport = VolteManagerLogic.identifyDeviceCatalog("BlackBerry", P, "wolverine", "msm8974", "armeabi-v7a", 30, "release-keys");
        assertEquals("VERIFIED_PASSPORT_READY", passport.route);
        assertFalse(passport.prebuiltApkCompatible);
        assertEquals("EXPERIMENTAL_UNVERIFIED_EDITION", VolteManagerLogic.identifyDeviceCatalog("BlackBerry", P, "oslo", "msm8974", "armeabi-v7a", 30, "").route);
        VolteManagerLogic.DeviceCatalogMatch klte = VolteManagerLogic.identifyDeviceCatalog("samsung", "SM-G900F", "klte", "msm8974", "armeabi-v7a", 25, "");
        assertEquals("NEEDS_ANDROID11_ROM_FIRST", klte.route);
        assertEquals("CANDIDATE_MSM8974_PORTING", VolteManagerLogic.identifyDeviceCatalog("samsung", "SM-G900F", "klte", "msm8974", "armeabi-v7a", 30, "").route);

        assertTrue(VolteManagerLogic.isPassportBasebandCompatible("AAAAANAZM DI.4.0.1", "x\n build_id: aab982\n"));
        assertFalse(VolteManagerLogic.isPassportBasebandCompatible("DI.4.0.1-AAAAANAZM DI.2.0.1", "build_id: AAB982"));
        assertFalse(VolteManagerLogic.isPassportBasebandCompatible("DI.4.0.1-AAAAANAZM", "BUILD_ID: AAB982X"));
        assertTrue(VolteManagerLogic.hasConflictingLegacyImsDaemon("sys.ims.QMI_DAEMON_STATUS=1"));
        assertFalse(VolteManagerLogic.hasConflictingLegacyImsDaemon("imsqmidaemon=stopped"));
    }

    /** Runs a script through the stand-in's su on a fresh phone changed by the given setprop pairs. */
    private static String run(String profile, String script, String... props) throws Exception {
        // device-init resets the state before each script, then the setprop pairs apply in order,
        // so props must have even length. su is whatever the PATH supplies, stderr joins stdout,
        // and closing stdin ends the script. Output is read in full before waitFor, so a full pipe
        // cannot stall the child; the result is the exit code, a space and the output, such as "22
        // ERR_SIM_NOT_LOADED…".
        Phone.sh("stubs/device-init", profile, Phone.STATE.getPath());
        for (int i = 0; i < props.length; i += 2) {
            Phone.sh("setprop", props[i], props[i + 1]);
        }
        Process su = new ProcessBuilder("su").redirectErrorStream(true).start();
        su.getOutputStream().write(script.getBytes(StandardCharsets.UTF_8));
        su.getOutputStream().close();
        String out = new String(su.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return su.waitFor() + " " + out;
    }

    /**
     * Copies each top-level entry of src/main/assets into a fresh temp directory, keeping file
     * attributes.
     */
    private static String staged() throws Exception {
        Path dir = Files.createTempDirectory("staged");
        for (File asset : new File("src/main/assets").listFiles()) {
            Files.copy(asset.toPath(), dir.resolve(asset.getName()), StandardCopyOption.COPY_ATTRIBUTES);
        }
        return dir.toString();
    }

    @Test
    public void deployGuardsStopWithTheirExitCodes() throws Exception {
        String src = staged();
        String deploy = VolteManagerLogic.buildRootDeployScript(src, src + "/backup");
        // Each guard is triggered by one property or firmware change on an otherwise passing
        // profile and must stop the script with its own exit code.
        assertTrue(run("wolverine", deploy, "ro.product.device", "oslo").startsWith("21 ERR_UNVERIFIED_EFS_PROFILE:oslo"));
        assertTrue(run("wolverine-romims", deploy).startsWith("26 ERR_ROM_BUNDLED_IMS_PRESENT"));
        assertTrue(run("wolverine", deploy, "gsm.sim.state", "ABSENT").startsWith("22 ERR_SIM_NOT_LOADED"));
        assertTrue(run("wolverine", deploy, "init.svc.imsqmidaemon", "restarting").startsWith("23 ERR_LEGACY_IMS_DAEMON_CONFLICT:imsqmidaemon"));
        assertTrue(run("wolverine", deploy, "sys.ims.DATA_DAEMON_STATUS", "1").startsWith("23 ERR_LEGACY_IMS_DAEMON_CONFLICT:sys.ims_active"));
        assertTrue(run("wolverine", deploy, "gsm.version.baseband", "AAB982.DI.2.0.1-M8974AAAAANAZM").startsWith("24 ERR_INCOMPATIBLE_PASSPORT_BASEBAND"));
        // The prepended lines set $1 with set -- and write build_id:<value> into the firmware
        // contents file that the deploy script reads next.
        String firmware = "printf 'build_id:%s\\n' \"$1\" > /firmware/image/contents.txt\n";
        assertTrue(run("wolverine", "set -- AAA123\n" + firmware + deploy).startsWith("25 ERR_LEGACY_AAA_BASEBAND"));
        assertTrue(run("wolverine", "set -- AAB983\n" + firmware + deploy).startsWith("25 ERR_UNVERIFIED_FIRMWARE_BUILD_ID"));
        // run resets the state each time, so this checks that the last refused run left the EFS
        // flag at 00.
        assertEquals("00", Files.readString(new File(Phone.STATE, "efs/IMS_enable").toPath()).trim());

        // Replacing the ROM IMS is refused with exit code 27 when the build tags read
        // release-keys.
        assertTrue(run("wolverine-romims", VolteManagerLogic.buildRootDeployReplaceRomImsScript(src, src + "/b"),
                "ro.build.tags", "release-keys").startsWith("27 ERR_RELEASE_KEYS_INCOMPATIBLE"));
        String veniceDeploy = VolteManagerLogic.buildVeniceRootDeployScript(src, src + "/v");
        assertTrue(run("venice", veniceDeploy, "gsm.version.baseband", "AAB982.DI.4.0.1").startsWith("24 ERR_INCOMPATIBLE_PRIV_BASEBAND"));
        assertTrue(run("venice", "echo 'build_id: AAQ288' > /firmware/image/contents.txt\n" + veniceDeploy).startsWith("25 ERR_UNVERIFIED_PRIV_FIRMWARE_BUILD_ID"));
    }

    @Test
    public void replaceRestoresTheRomImsWhenTheOfficialApkFailsToInstall() throws Exception {
        String src = staged();
        // The official APK is installed first, then the recorded package list is edited with sed
        // so that the replace script's own install fails. Exit code 29 must follow, with the ROM
        // IMS enabled again and no .disabled marker left.
        String out = run("wolverine-romims", "pm install " + src + "/Qcom32VolteIms.apk >/dev/null\n"
                + "sed -i 's/beldanex-release/other/' " + Phone.STATE + "/packages\n"
                + VolteManagerLogic.buildRootUpgradeReplaceRomImsScript(src));
        assertTrue(out, out.startsWith("29 ") && out.contains("ERR_OFFICIAL_APK_INSTALL_FAILED_ZERO_EFS"));
        assertEquals("enabled", Phone.pkg("com.passport.volte")[0]);
        assertFalse(new File(Phone.STATE, "fs/data/local/tmp/volte-dual-v6.disabled").exists());
    }
}
