/*
 * Robolectric tests drive the real MainActivity from its first status check through deploy,
 * upgrade, rollback, copy and staging. Each test boots a phone profile with Phone.boot, opens the
 * activity through AppStart.open, taps by label or number with AppStart.tap (which waits for the
 * worker after each tap) and reads private views with AppStart.text. Phone state lives in files
 * under Phone.STATE, so later steps and assertions see what earlier root work changed, such as the
 * reboots file or efs/IMS_enable. dialogTitle and nextStarted read Robolectric's shadows, and
 * destroyBeforeResult covers a screen destroyed while a worker result is pending.
 */
package org.beldanex.qcom32volte;

import static org.beldanex.qcom32volte.AppStart.notifications;
import static org.beldanex.qcom32volte.AppStart.open;
import static org.beldanex.qcom32volte.AppStart.tap;
import static org.beldanex.qcom32volte.AppStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.beldanex.qcom32volte.stubs.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Boots the profile first so the activity's first check sees it, then opens in English without
     * staging; the English labels the tests tap rely on this.
     */
    private static MainActivity start(String profile) throws Exception {
        Phone.boot(profile);
        return open("en", false);
    }

    /**
     * Returns null when no dialog was shown or the latest one is closed, so
     * assertNull(dialogTitle()) checks that no dialog is open; only the latest dialog is looked
     * at.
     */
    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getTitle()) : null;
    }

    /**
     * Each call removes the intent it returns from Robolectric's queue of started activities, so a
     * second call gives the next one or null.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Clicks a button and destroys the screen, as rotation does, before the worker's result arrives. */
    private static void destroyBeforeResult(ActivityController<MainActivity> screen, Button button) throws Exception {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.<ExecutorService>getField(screen.get(), "worker").submit(() -> { }).get();
        screen.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startRunsTheFirstStatusCheckThroughRootInEnglishOrChinese() throws Exception {
        // The default profile is expected to show an unregistered badge, root as UID 0, verified
        // assets, network details, and QMI and framework lines in the log.
        MainActivity activity = start("wolverine");
        assertEquals("VoLTE not yet registered: tap 'Activate VoLTE' or reboot to recheck", text(activity, "statusBadgeView"));
        String details = text(activity, "statusDetailsView");
        assertTrue(details, details.contains("Local Root (su): YES (UID 0)"));
        assertTrue(details, details.contains("Bundled Assets : Verified"));
        assertTrue(details, details.contains("SIM / Network  : PLMN 310260 · LTE"));
        String log = text(activity, "logView");
        assertTrue(log, log.contains("QMI: pdp_connected=0 reg_status=0"));
        assertTrue(log, log.contains("Phone: mImsRegistered=false"));

        // Opening a second activity in zh without rebooting reuses the same phone state, so only
        // the language differs.
        MainActivity chinese = open("zh", false);
        assertEquals("Qcom VoLTE 通话栈管理端", text(chinese, "titleView"));
        assertEquals("尚未完成 VoLTE 注册：可点击下方「激活 VoLTE」或重启后复查", text(chinese, "statusBadgeView"));
    }

    @Test
    public void languageToggleRelabelsAndRechecksInTheOtherLanguage() throws Exception {
        MainActivity activity = start("wolverine");
        // "中文" is the language button's label in English mode; after the toggle the same button
        // reads "English", which the second tap matches exactly.
        tap(activity, "中文");
        assertEquals("English", text(activity, "langButton"));
        assertEquals("检查当前 SIM / 4G / VoLTE 状态", text(activity, "refreshButton"));
        assertEquals("尚未完成 VoLTE 注册：可点击下方「激活 VoLTE」或重启后复查", text(activity, "statusBadgeView"));
        tap(activity, "English");
        assertEquals("Check Live VoLTE & SIM Status", text(activity, "refreshButton"));
    }

    @Test
    public void statusCheckUsesTheProviderWithoutRootAndFallsBackToNothing() throws Exception {
        // The file named root under Phone.STATE is removed after boot and before open. The test
        // then expects no local root to be reported, while ROM IMS and QMI values are still read
        // without su.
        Phone.boot("wolverine-romims");
        Files.delete(new File(Phone.STATE, "root").toPath());
        MainActivity activity = open("en", false);
        String details = text(activity, "statusDetailsView");
        assertTrue(details, details.contains("Local Root (su): NO"));
        assertTrue(details, details.contains("ImsService APK : ROM-bundled (com.passport.volte · 1.65)"));
        assertTrue(details, details.contains("rild_ims0 Link : false"));
        assertTrue(text(activity, "logView").contains("QMI: pdp_connected=0 reg_status=0 legacy_reg=0 voip=0 voip_rat=0 test_mode=0"));

        // The noroot profile gets neither: no QMI line, a link field asking for su or a PC, and a
        // badge about missing su.
        MainActivity bare = start("noroot");
        assertTrue(text(bare, "statusDetailsView").contains("rild_ims0 Link : Requires su / PC"));
        assertFalse(text(bare, "logView").contains("QMI:"));
        assertTrue(text(bare, "statusBadgeView").startsWith("No local su found"));
    }

    @Test
    public void readinessCheckShowsTheReportCopiesItAndOpensTheRepo() throws Exception {
        MainActivity activity = start("wolverine");
        // "Multi-Device" reaches the readiness button by substring; the report it writes to the
        // log is what the copy tap must put on the clipboard verbatim.
        tap(activity, "Multi-Device");
        assertEquals("Read-Only Readiness & AI Self-Adaptation", dialogTitle());
        assertTrue(text(activity, "statusBadgeView").endsWith(" · VERIFIED_PASSPORT_READY"));
        String report = text(activity, "logView");
        assertTrue(report, report.contains("Route        : VERIFIED_PASSPORT_READY"));
        assertTrue(report, report.contains("Gate 2 (RIL & Diag)  : WARN (rild_ims0 not found) | PASS (/dev/diag character node present)"));
        tap(activity, "Copy Report & AI Prompt");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // "3" taps the third screen button by layout order, so reordering the layout changes what
        // this step presses; the repo button is expected to be reachable after it.
        tap(activity, "3");
        tap(activity, "Open GitHub Repo");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://github.com/example-org/qcom-volte", view.getDataString());

        // A second activity, built without extras and settled, is destroyed right after the
        // readiness tap; no dialog may be open once its pending result is delivered.
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
        AppStart.settle(rotated.get());
        destroyBeforeResult(rotated, ReflectionHelpers.getField(rotated.get(), "readinessButton"));
        assertNull(dialogTitle());
    }

    @Test
    public void deployOnWolverineThenRebootNowRegistersIms() throws Exception {
        MainActivity activity = start("wolverine");
        // With no dialog open, "Activate VoLTE" matches the screen button; the next tap's
        // "Activate" is tried on an open dialog's buttons before the screen.
        tap(activity, "Activate VoLTE");
        tap(activity, "Activate");
        assertTrue(text(activity, "logView").contains("DEPLOY_STAGE6A_AND_APK_OK"));
        assertEquals("Completed — Reboot Required", dialogTitle());
        // Reboot Now is checked through the reboots file it leaves under Phone.STATE; the recheck
        // after it expects registration and the installed IMS package.
        tap(activity, "Reboot Now");
        assertTrue(new File(Phone.STATE, "reboots").exists());
        tap(activity, "Check Live");
        assertEquals("VoLTE stack active & IMS registered (verify with native Dialer call + LTE)", text(activity, "statusBadgeView"));
        assertTrue(text(activity, "statusDetailsView").contains("ImsService APK : Installed (org.beldanex.qcom32ims · 2.11)"));
    }

    @Test
    public void deployWithRomImsOffersEfsOnlyAndReplace() throws Exception {
        MainActivity activity = start("wolverine-romims");
        // With ROM-bundled IMS the deploy button has a different label and leads to EFS-only or
        // replace; after the replace run the test expects the label to return to the plain
        // activate form.
        assertEquals("Provision / Replace VoLTE (ROM IMS · Root)", text(activity, "deployButton"));
        tap(activity, "Provision");
        tap(activity, "EFS-Only (Reuse ROM IMS)");
        assertTrue(text(activity, "logView").contains("DEPLOY_STAGE6A_EFS_ONLY_OK"));
        tap(activity, "Reboot Later");
        assertTrue(text(activity, "statusDetailsView").contains("ROM-bundled (com.passport.volte"));
        tap(activity, "Provision");
        tap(activity, "Disable & Replace Official");
        assertTrue(text(activity, "logView").contains("DEPLOY_STAGE6A_AND_REPLACE_ROM_IMS_OK"));
        assertEquals("Activate VoLTE (Passport wolverine · Root)", text(activity, "deployButton"));
    }

    @Test
    public void deployOnVeniceRunsTheVeniceScript() throws Exception {
        MainActivity activity = start("venice");
        tap(activity, "Activate VoLTE (Priv venice ARM64 · Root)");
        tap(activity, "Activate");
        assertTrue(text(activity, "logView").contains("DEPLOY_VENICE_VOLTE_AND_APK_OK"));
    }

    @Test
    public void rootWorkIsRefusedOnAnUnsupportedPhoneAndWithoutRoot() throws Exception {
        MainActivity activity = start("unsupported");
        // The deploy button is read directly, because tap throws on a disabled button; cleanup and
        // restore still run and must stop with the EFS-lock error as the first log line.
        assertFalse(((Button) ReflectionHelpers.getField(activity, "deployButton")).isEnabled());
        tap(activity, "Cleanup");
        tap(activity, "Restore");
        assertEquals("Operation stopped safely", text(activity, "statusBadgeView"));
        assertTrue(text(activity, "logView").startsWith("ERROR: EFS write is locked for Pixel 5 (redfin)"));

        MainActivity noRoot = start("noroot");
        // Without su, activating must fail at the su check and leave efs/IMS_enable at 00.
        tap(noRoot, "Activate VoLTE");
        tap(noRoot, "Activate");
        assertTrue(text(noRoot, "logView").startsWith("ERROR: Local su (Magisk) is not available."));
        assertEquals("00", Files.readString(new File(Phone.STATE, "efs/IMS_enable").toPath()).trim());
    }

    @Test
    public void upgradeInstallsTheBridgeOrReplacesTheRomIms() throws Exception {
        MainActivity activity = start("wolverine");
        tap(activity, "Update Multi-ABI");
        tap(activity, "Update");
        assertNull(dialogTitle());
        assertTrue(text(activity, "statusDetailsView").contains("Installed (org.beldanex.qcom32ims · 2.11)"));
        // On a second activity the confirm dialog's positive button is clicked and the screen
        // destroyed before the result arrives; the destroyed activity's log view must still show
        // UPGRADE_APK_OK.
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
        AppStart.settle(rotated.get());
        tap(rotated.get(), "Update Multi-ABI");
        destroyBeforeResult(rotated, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(text(rotated.get(), "logView").contains("UPGRADE_APK_OK"));

        MainActivity rom = start("wolverine-romims");
        tap(rom, "Replace ROM IMS with Official APK");
        tap(rom, "Replace & Reboot");
        assertTrue(text(rom, "logView").contains("UPGRADE_REPLACE_ROM_IMS_OK"));
        assertEquals("Completed — Reboot Required", dialogTitle());
        // The first field Phone.pkg reports for the ROM IMS package must read disabled after the
        // replace.
        assertEquals("disabled", Phone.pkg("com.passport.volte")[0]);
    }

    @Test
    public void rollbackUndoesDeployNotifiesAndRechecksLater() throws Exception {
        MainActivity activity = start("wolverine");
        tap(activity, "Activate VoLTE");
        tap(activity, "Activate");
        tap(activity, "Reboot Later");
        tap(activity, "Cleanup");
        tap(activity, "Restore");
        assertTrue(text(activity, "logView").contains("ROLLBACK_OK"));
        // The rollback notification is looked up by the id it is posted under; its title carries
        // the reboot notice.
        Notification notification = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(android.app.NotificationManager.class)).getNotification(32012);
        assertEquals("Fixed EFS Cleanup Completed — Reboot Required", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Completed — Reboot Required", dialogTitle());
        tap(activity, "Reboot Later");
        assertTrue(text(activity, "statusDetailsView").contains("ImsService APK : Not installed"));
        assertNull(Phone.pkg("org.beldanex.qcom32ims"));

        // Tapping the notification sends its content intent; the started intent must name
        // MainActivity and resolve through the package manager.
        tap(activity, "notification");
        Intent opened = nextStarted();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertNotNull(activity.getPackageManager().resolveActivity(opened, 0));
    }

    @Test
    public void copyPutsTheRedactedReportOnTheClipboardButNotAnEmptyOne() throws Exception {
        Phone.boot("wolverine");
        // Without settle the first check is still pending, and copying then must leave the
        // clipboard empty; settle lets that check finish before the next activity opens.
        MainActivity early = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Button) ReflectionHelpers.getField(early, "copyButton")).performClick();
        ClipboardManager clipboard = (ClipboardManager) early.getSystemService(Context.CLIPBOARD_SERVICE);
        assertNull(clipboard.getPrimaryClip());
        AppStart.settle(early);

        // A 17-digit operator number makes the PLMN line carry a long digit run, which the copied
        // report must replace with <REDACTED_DIGITS>; the copied text must equal the log.
        Phone.sh("setprop", "gsm.sim.operator.numeric", "31026012345678901");
        MainActivity activity = open("en", false);
        tap(activity, "Copy Redacted");
        assertEquals("Redacted report copied", ShadowToast.getTextOfLatestToast());
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(text(activity, "logView"), copied);
        assertTrue(copied, copied.contains("PLMN <REDACTED_DIGITS>") && !copied.contains("12345678901"));
    }

    @Test
    public void stagingPassesAndAPayloadEditedByOneByteIsRefused() throws Exception {
        Phone.boot("wolverine");
        // Opening with staging on expects a staging success line and seven staged files.
        MainActivity activity = open("en", true);
        assertTrue(text(activity, "logView").contains("STAGED_PAYLOADS_OK=true"));
        File staged = new File(activity.getFilesDir(), "staged-payloads");
        assertEquals(7, staged.list().length);

        // Flipping the lowest bit of the probe's last byte changes exactly one byte. The edited
        // copy is zipped as an asset and added to the AssetManager by reflection. The recheck is
        // expected to refuse it with a SecurityException and to mark the assets unverified.
        byte[] probe = Files.readAllBytes(Path.of("src/main/assets/libimsa_probe.so"));
        probe[probe.length - 1] ^= 1;
        File edited = File.createTempFile("edited", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(edited))) {
            zip.putNextEntry(new ZipEntry("assets/libimsa_probe.so"));
            zip.write(probe);
        }
        AssetManager assets = activity.getAssets();
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath",
                ReflectionHelpers.ClassParameter.from(String.class, edited.getPath()));
        tap(activity, "Check Live");
        assertTrue(text(activity, "logView").contains("ASSET_VERIFY_ERR=SecurityException"));
        assertTrue(text(activity, "statusDetailsView").contains("Bundled Assets : Unverified"));
    }
}
