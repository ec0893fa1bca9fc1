/*
 * Runs a single-screen root tool that reports the phone's SIM, network and IMS state, runs a
 * read-only porting check, and launches deploy, upgrade and rollback shell scripts through su.
 * Every slow step runs on one background executor. Each task posts its result back with
 * runOnUiThread, where the busy flag and setBusy stop button taps from starting overlapping work.
 * The romBundledImsDetected flag is shared between the two threads and steers button labels, which
 * root operation kinds are gated, and which confirmation dialog appears. Report text passes
 * through VolteManagerLogic.redactSensitiveDigits before it reaches the log view or the clipboard.
 * Bundled payloads are hash-checked against a manifest before they are written to disk.
 */
package org.beldanex.qcom32volte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Palette shared by every view built in buildResponsiveUi; all styling of the screen comes
     * from these constants.
     */
    private static final int COLOR_CANVAS = Color.parseColor("#F4F5F0");
    private static final int COLOR_SURFACE = Color.parseColor("#FCFCF8");
    private static final int COLOR_TEXT = Color.parseColor("#202923");
    private static final int COLOR_MUTED = Color.parseColor("#657068");
    private static final int COLOR_LINE = Color.parseColor("#D7DDD4");
    private static final int COLOR_ACCENT = Color.parseColor("#2E654D");
    private static final int COLOR_DANGER = Color.parseColor("#984B3E");

    /**
     * A single thread, so every submitted task runs strictly in submission order and two root
     * scripts can never run at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private TextView titleView;
    private TextView subtitleView;
    private Button langButton;

    private TextView statusBadgeView;
    private TextView statusDetailsView;

    private Button refreshButton;
    private Button readinessButton;
    private Button deployButton;
    private Button upgradeButton;
    private Button rollbackButton;
    private Button copyButton;
    private TextView logView;
    private TextView licenseNoteView;

    /**
     * Chosen from the default locale in onCreate and flipped by the language button. Text already
     * placed in the status card or log keeps the language it was built in until the next refresh.
     */
    private boolean englishMode = false;
    /**
     * Written only by setBusy on the UI thread. Each button handler returns early while it is
     * true, so a second tap during a check or root operation is ignored rather than queued.
     */
    private boolean busy = false;

    // 侦测 ROM 内置且启用中的 com.passport.volte
    private volatile boolean romBundledImsDetected = false;

    /**
     * Most recent redacted text shown in the log view, and exactly what copyReportToClipboard
     * copies. Status checks, readiness checks and successful root operations replace it; a failed
     * root operation does not, because its error message goes only to the log view.
     */
    private String lastSanitizedReport = "";

    /** 通过 PackageManager 侦测 ROM 内置 IMS 包是否已安装且启用。 */
    private boolean isRomBundledImsActive() {
        // The package counts as active when it is installed and its application info is either
        // missing or marked enabled. An installed but disabled package reports false, and an
        // absent one reports false through NameNotFoundException.
        try {
            PackageInfo pi =
                    getPackageManager().getPackageInfo("com.passport.volte", 0);
            // The null check means a missing ApplicationInfo is treated as enabled, not disabled.
            if (pi.applicationInfo != null && !pi.applicationInfo.enabled) {
                return false;
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any language code other than one starting with "zh" selects English. For example, "zh"
        // keeps Chinese, while "ja" or "en" switches to English.
        englishMode = !Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT).startsWith("zh");
        // 构建界面前先侦测 ROM 内置 IMS
        romBundledImsDetected = isRomBundledImsActive();
        // buildResponsiveUi ends by calling setBusy, which reads romBundledImsDetected to choose
        // the gated deploy and upgrade kinds, so the detection above must come first.
        // refreshLabels needs the views to exist, so it follows the build.
        buildResponsiveUi();
        refreshLabels();
        // The first status check starts at once on the worker and re-detects the ROM IMS package,
        // updating the shared flag again.
        runCheckStatus();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow drops queued tasks and tries to interrupt the running one, so a task in
        // progress may be cut short when the activity is destroyed.
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Converts density-independent pixels to whole pixels, rounding to the nearest. At a density
     * of 2.0, dp(16) gives 32 px and dp(1) gives 2 px.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    /**
     * Each call returns a new drawable with a 1 dp border in the stroke colour and corners rounded
     * by radiusDp, so no two views share one drawable instance.
     */
    private GradientDrawable roundedBox(int fill, int stroke, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * primary takes precedence over danger if both are true, giving three styles: filled accent,
     * outlined danger and outlined neutral. Buttons fill the width and get a 10 dp bottom gap, so
     * stacking them in the vertical root needs no extra spacing. Callers pass empty text, and
     * refreshLabels fills it in later.
     */
    private Button createActionButton(String text, boolean primary, boolean danger) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setPadding(dp(16), dp(12), dp(16), dp(12));
        if (primary) {
            button.setTextColor(Color.WHITE);
            button.setBackground(roundedBox(COLOR_ACCENT, COLOR_ACCENT, 4));
        } else if (danger) {
            button.setTextColor(COLOR_DANGER);
            button.setBackground(roundedBox(COLOR_SURFACE, COLOR_DANGER, 4));
        } else {
            button.setTextColor(COLOR_TEXT);
            button.setBackground(roundedBox(COLOR_SURFACE, COLOR_LINE, 4));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(10);
        button.setLayoutParams(params);
        button.setText(text);
        return button;
    }

    /**
     * Builds the whole view tree in code: a scroll view holding a vertical column with the header
     * row, the status card, six action buttons, the log view and a licence note. Later code
     * touches only the views kept in fields, and every visible string comes from refreshLabels,
     * not from here.
     */
    private void buildResponsiveUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(COLOR_CANVAS);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(18), dp(18), dp(18));

        // 标题栏 + 中英文切换按钮
        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        
        LinearLayout titleGroup = new LinearLayout(this);
        titleGroup.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives the title group all the space the language button leaves,
        // so long titles wrap instead of pushing the button off screen.
        titleGroup.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        titleView = new TextView(this);
        titleView.setTextColor(COLOR_TEXT);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleGroup.addView(titleView);

        subtitleView = new TextView(this);
        subtitleView.setTextColor(COLOR_MUTED);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        titleGroup.addView(subtitleView);

        langButton = new Button(this);
        langButton.setAllCaps(false);
        langButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        langButton.setTextColor(COLOR_ACCENT);
        langButton.setBackground(roundedBox(COLOR_SURFACE, COLOR_LINE, 4));
        langButton.setPadding(dp(12), dp(6), dp(12), dp(6));
        // Switching language relabels immediately and asks for a fresh status check so the status
        // card is rebuilt in the new language. If a task is running, runCheckStatus returns at
        // once, and the card keeps its old language until the next check.
        langButton.setOnClickListener(v -> {
            englishMode = !englishMode;
            refreshLabels();
            runCheckStatus();
        });

        headerRow.addView(titleGroup);
        headerRow.addView(langButton);
        root.addView(headerRow);

        // 动态状态展示大卡片
        LinearLayout statusCard = new LinearLayout(this);
        statusCard.setOrientation(LinearLayout.VERTICAL);
        statusCard.setBackground(roundedBox(COLOR_SURFACE, COLOR_LINE, 6));
        statusCard.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusLp.topMargin = dp(14);
        statusLp.bottomMargin = dp(14);
        statusCard.setLayoutParams(statusLp);

        statusBadgeView = new TextView(this);
        statusBadgeView.setTextColor(COLOR_ACCENT);
        statusBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        statusBadgeView.setTypeface(Typeface.DEFAULT_BOLD);
        statusCard.addView(statusBadgeView);

        statusDetailsView = new TextView(this);
        statusDetailsView.setTextColor(COLOR_TEXT);
        statusDetailsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        // Monospace keeps the "Label : value" lines of the status report aligned, since
        // runCheckStatus pads every label to the same width.
        statusDetailsView.setTypeface(Typeface.MONOSPACE);
        LinearLayout.LayoutParams detailsLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        detailsLp.topMargin = dp(8);
        statusDetailsView.setLayoutParams(detailsLp);
        statusCard.addView(statusDetailsView);

        root.addView(statusCard);

        // 操作按钮
        refreshButton = createActionButton("", false, false);
        // Each action button is created with empty text; refreshLabels supplies the real label
        // once the whole tree exists.
        refreshButton.setOnClickListener(v -> runCheckStatus());
        root.addView(refreshButton);

        readinessButton = createActionButton("", false, false);
        readinessButton.setOnClickListener(v -> runReadOnlyPortingCheck());
        root.addView(readinessButton);

        // Deploy is the only primary-styled button.
        deployButton = createActionButton("", true, false);
        deployButton.setOnClickListener(v -> confirmAndRunDeploy());
        root.addView(deployButton);

        upgradeButton = createActionButton("", false, false);
        upgradeButton.setOnClickListener(v -> confirmAndRunUpgrade());
        root.addView(upgradeButton);

        // Rollback is the only danger-styled button.
        rollbackButton = createActionButton("", false, true);
        rollbackButton.setOnClickListener(v -> confirmAndRunRollback());
        root.addView(rollbackButton);

        copyButton = createActionButton("", false, false);
        copyButton.setOnClickListener(v -> copyReportToClipboard());
        root.addView(copyButton);

        // 详细日志显示
        logView = new TextView(this);
        logView.setTextColor(COLOR_MUTED);
        logView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        logView.setTypeface(Typeface.MONOSPACE);
        logView.setBackground(roundedBox(COLOR_SURFACE, COLOR_LINE, 6));
        logView.setPadding(dp(14), dp(12), dp(14), dp(12));
        root.addView(logView);

        licenseNoteView = new TextView(this);
        licenseNoteView.setTextColor(COLOR_MUTED);
        licenseNoteView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        LinearLayout.LayoutParams licenseLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        licenseLp.topMargin = dp(10);
        licenseNoteView.setLayoutParams(licenseLp);
        root.addView(licenseNoteView);

        scroll.addView(root);
        setContentView(scroll);

        // Applies the initial enabled states, including the root-operation gate for deploy and
        // upgrade, before any task has run.
        setBusy(false);
    }

    private void refreshLabels() {
        // The identity check combines model, device and SDK level. Its result picks the deploy
        // label only when no ROM IMS package is active, because the ternaries below test the ROM
        // flag first.
        boolean privVenice = VolteManagerLogic.isPrivVeniceIdentity(Build.MODEL, Build.DEVICE, Build.VERSION.SDK_INT);
        if (englishMode) {
            titleView.setText("Qcom VoLTE & IMS Stack");
            subtitleView.setText("ACME · Multi-ABI (ARM32 + ARM64) · Android 11 / 12 · IMS v2.11");
            langButton.setText("中文");
            refreshButton.setText("Check Live VoLTE & SIM Status");
            readinessButton.setText("Multi-Device Identification & AI Porting Check (Read-Only)");
            // Label precedence is: an active ROM-bundled package first, then an
            // isPrivVeniceIdentity match, then the default. The upgrade label depends only on the
            // ROM flag.
            deployButton.setText(romBundledImsDetected ? "Provision / Replace VoLTE (ROM IMS · Root)" : (privVenice ? "Activate VoLTE (Priv venice ARM64 · Root)" : "Activate VoLTE (Passport wolverine · Root)"));
            upgradeButton.setText(romBundledImsDetected ? "Replace ROM IMS with Official APK (Zero EFS)" : "Update Multi-ABI QcomVoLTE IMS Bridge APK (Zero EFS Write)");
            rollbackButton.setText("Run Fixed EFS Cleanup & Uninstall");
            copyButton.setText("Copy Redacted Diagnostic / Porting Report");
            licenseNoteView.setText("Source-available: PolyForm Noncommercial 1.0.0; commercial license available: licensing@vendor.example");
        } else {
            titleView.setText("Qcom VoLTE 通话栈管理端");
            subtitleView.setText("ACME · 32/64 位双架构 · Android 11 / 12 · IMS v2.11");
            langButton.setText("English");
            refreshButton.setText("检查当前 SIM / 4G / VoLTE 状态");
            readinessButton.setText("多机型识别与只读适配体检（AI + GitHub 自助适配）");
            deployButton.setText(romBundledImsDetected ? "配置 / 替换重刷 VoLTE（ROM 内置 IMS · 需 Root）" : (privVenice ? "激活 VoLTE（Priv venice 64位 · 需 Root）" : "激活 VoLTE（Passport wolverine · 需 Root）"));
            upgradeButton.setText(romBundledImsDetected ? "停用内置并替换官方 APK（零 EFS · 需重启）" : "仅原位更新多架构 IMS 桥接 APK（零 EFS 写入）");
            rollbackButton.setText("执行固定基带清理并卸载桥接服务");
            copyButton.setText("复制脱敏诊断 / 适配体检摘要");
            licenseNoteView.setText("源码可见：PolyForm Noncommercial 1.0.0 + 商业授权：licensing@vendor.example");
        }
    }

    /**
     * Beyond the busy flag, deploy and upgrade stay disabled whenever
     * VolteManagerLogic.isRootOperationAllowed rejects the kind this device would actually run.
     * With a ROM IMS active, deploy is checked as deploy_efs_only and upgrade as upgrade_replace;
     * otherwise they are checked as deploy and upgrade. Refresh, readiness, rollback and copy
     * depend only on busy, so rollback is always reachable while idle.
     */
    private void setBusy(boolean value) {
        busy = value;
        refreshButton.setEnabled(!value);
        readinessButton.setEnabled(!value);
        String enforcedDeployKind = romBundledImsDetected ? "deploy_efs_only" : "deploy";
        String enforcedUpgradeKind = romBundledImsDetected ? "upgrade_replace" : "upgrade";
        deployButton.setEnabled(!value && VolteManagerLogic.isRootOperationAllowed(
                enforcedDeployKind, Build.MODEL, Build.DEVICE, Build.VERSION.SDK_INT,
                romBundledImsDetected));
        upgradeButton.setEnabled(!value && VolteManagerLogic.isRootOperationAllowed(
                enforcedUpgradeKind, Build.MODEL, Build.DEVICE, Build.VERSION.SDK_INT,
                romBundledImsDetected));
        rollbackButton.setEnabled(!value);
        copyButton.setEnabled(!value);
    }

    /**
     * Gathers status on the worker from local properties, the package manager, a status provider
     * or su, and builds both the on-screen report and the redacted log.
     */
    private void runCheckStatus() {
        if (busy) {
            return;
        }
        // busy is set on the UI thread before the task is submitted, so a second tap cannot queue
        // a duplicate check. The worker's final runOnUiThread block clears it.
        setBusy(true);
        statusBadgeView.setText(englishMode ? "Checking device & IMS state..." : "正在读取设备与 IMS 状态…");

        // An intent extra switches this check from hash-only verification to staging the payloads
        // on disk. It also adds a STAGED_PAYLOADS_OK line to the sanitized log.
        boolean stageAssetsForTest = getIntent() != null && getIntent().getBooleanExtra("stage_assets_for_test", false);
        worker.execute(() -> {
            String model = Build.MODEL;
            String device = Build.DEVICE;
            int deviceSdk = Build.VERSION.SDK_INT;

            // These local readings come first; the provider branch below may overwrite some of
            // them.
            String operator = readLocalSimOperator();
            String networkType = readSystemProp("gsm.network.type");
            String simState = readSystemProp("gsm.sim.state");
            String baseband = readSystemProp("gsm.version.baseband");
            boolean airplaneMode = false;
            try {
                // Any failure reading the setting leaves airplane mode false.
                airplaneMode = Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            } catch (Exception ignored) {
            }

            // Re-detected on the worker so it reflects the package state at check time. A provider
            // answer from the ROM-bundled authority can still force it true below. It is published
            // to the shared field only after both sources are known.
            boolean romBundledActive = isRomBundledImsActive();

            // 取第一个已安装且未停用的 IMS 包
            boolean imsInstalled = false;
            String imsPackage = "";
            String imsVersion = null;
            // Array order sets priority: the first installed candidate that is not disabled wins.
            // A disabled candidate is skipped and the search continues with the next one.
            String[] imsCandidates = {"org.beldanex.qcom32ims", "org.passport.volteims", "com.passport.volte"};
            for (String candidate : imsCandidates) {
                try {
                    PackageInfo info = getPackageManager().getPackageInfo(candidate, 0);
                    if (info.applicationInfo != null && !info.applicationInfo.enabled) {
                        continue;
                    }
                    imsInstalled = true;
                    imsPackage = candidate;
                    imsVersion = info.versionName;
                    break;
                } catch (PackageManager.NameNotFoundException e) {
                    // Package is not installed.
                }
            }

            boolean assetsVerified = false;
            String assetsLog = "";
            // verifyBundledAssetsOnly either returns true or throws. A hash mismatch, a missing
            // manifest key or an unreadable asset therefore lands in the catch and shows as
            // Unverified, with the exception's simple class name logged, e.g.
            // ASSET_VERIFY_ERR=SecurityException.
            try {
                if (stageAssetsForTest) {
                    assetsVerified = stageVerifiedAssets().isDirectory();
                    assetsLog = "STAGED_PAYLOADS_OK=" + assetsVerified + "\n";
                } else {
                    assetsVerified = verifyBundledAssetsOnly();
                }
            } catch (Exception e) {
                assetsVerified = false;
                assetsLog = "ASSET_VERIFY_ERR=" + e.getClass().getSimpleName() + "\n";
            }

            // su is probed on every check; with no su binary the process fails to start and this
            // is false.
            boolean hasSu = checkSuAvailable();

            // Fallback provider text for when neither the status provider nor su supplies
            // anything. It holds package and version, plus a ROM origin tag for the bundled
            // package, or is empty when no candidate was found.
            String providerOutput = imsInstalled
                    ? "package=" + imsPackage + "\nversion=" + imsVersion
                      + ("com.passport.volte".equals(imsPackage) ? "\nimsOrigin=rom_bundled" : "")
                    : "";
            String probeOutput;
            String localPhoneIms;
            String systemAlerts;
            // Three sources in falling priority: the read-only status provider, then su-based
            // dumpsys and probe, then nothing. Each branch must assign systemAlerts, probeOutput
            // and localPhoneIms.
            ProviderStatusResult result = queryReadOnlyStatusProvider();
            if (result != null && result.bundle != null) {
                Bundle b = result.bundle;
                String notificationKind = b.getString("notification_kind", "");
                // A notification_kind of "" or "NONE" falls back to the default alerts label.
                systemAlerts = !notificationKind.isEmpty() && !"NONE".equals(notificationKind)
                        ? notificationKind : "Auto (Boot / SIM Swap)";
                // The package name comes from whichever authority answered, not from the package
                // scan above, so it can differ from the scanned candidate.
                imsPackage = result.packageName;
                if (result.romBundled) {
                    romBundledActive = true;
                }
                // Provider values replace local ones for version, operator and network type
                // whenever they are non-empty. SIM state and baseband come from the provider only
                // when the local property was empty. For example, a local sim state of LOADED is
                // kept whatever the provider reports.
                String providerVersion = b.getString("version");
                if (providerVersion != null && !providerVersion.isEmpty()) {
                    imsVersion = providerVersion;
                }
                String providerOperator = b.getString("sim_operator", "");
                if (!providerOperator.isEmpty()) {
                    operator = providerOperator;
                }
                String providerNetworkType = b.getString("network_type", "");
                if (!providerNetworkType.isEmpty()) {
                    networkType = providerNetworkType;
                }
                String providerSimState = b.getString("sim_state", "");
                if (simState.isEmpty() && !providerSimState.isEmpty()) {
                    simState = providerSimState;
                }
                String providerBaseband = b.getString("baseband", "");
                if (baseband.isEmpty() && !providerBaseband.isEmpty()) {
                    baseband = providerBaseband;
                }

                boolean rilConnected = b.getBoolean("ril_connected", false);
                boolean voiceImsReady = b.getBoolean("voice_ims_ready", false);
                boolean featureReadyCalled = b.getBoolean("feature_ready", false);
                // -1 marks a key the provider did not send, distinguishing it from a real 0.
                int publishedFrameworkReg = b.getInt("published_framework_reg", -1);

                StringBuilder providerBuilder = new StringBuilder();
                // Rebuilt as a fixed header plus key=value lines and passed to parseStatusSummary
                // as providerOutput, replacing the simpler fallback text.
                providerBuilder.append("QCOM32_VOLTE_IMS_V1\n");
                providerBuilder.append("package=").append(imsPackage).append("\n");
                if (result.romBundled) providerBuilder.append("imsOrigin=rom_bundled\n");
                providerBuilder.append("version=").append(imsVersion != null ? imsVersion : "unknown").append("\n");
                providerBuilder.append("rilConnected=").append(rilConnected).append("\n");
                providerBuilder.append("voiceImsReady=").append(voiceImsReady).append("\n");
                providerBuilder.append("featureReadyCalled=").append(featureReadyCalled).append("\n");
                providerBuilder.append("publishedFrameworkReg=").append(publishedFrameworkReg);
                providerOutput = providerBuilder.toString();

                // Missing keys appear as -1. For example, a bundle with only pdp_connected=1
                // yields "pdp_connected=1 reg_status=-1 legacy_reg=-1 voip=-1 voip_rat=-1
                // test_mode=-1".
                probeOutput = "pdp_connected=" + b.getInt("pdp_connected", -1)
                        + " reg_status=" + b.getInt("reg_status", -1)
                        + " legacy_reg=" + b.getInt("legacy_reg", -1)
                        + " voip=" + b.getInt("voip", -1)
                        + " voip_rat=" + b.getInt("voip_rat", -1)
                        + " test_mode=" + b.getInt("test_mode", -1);

                // The phone-process registration line is produced only when the published
                // framework registration equals 1. Any other value, including -1, gives an empty
                // string, which leaves the Phone line out of the sanitized log.
                localPhoneIms = publishedFrameworkReg == 1 ? "mImsRegistered=true" : "";
            } else if (hasSu) {
                // 无只读 Provider 时用 root 直接读取服务与 QMI 探针
                providerOutput = execRoot("dumpsys activity service org.beldanex.qcom32ims/.Qcom32VolteImsService --qmi-probe || true")
                        + "\n" + providerOutput;
                // Each shell line ends in "|| true", so a missing service or no grep match still
                // exits 0, and execRoot returns the output instead of throwing.
                localPhoneIms = execRoot("dumpsys activity service com.android.phone/.TelephonyDebugService | grep -E 'mImsRegistered=' | head -n 4 || true");
                // The probe needs verified payloads on disk, so staging happens here. One su
                // session copies the probe to a temp path, makes it owner-only executable, runs it
                // and removes it; the rm follows ";" so it runs even when the probe fails. Any
                // exception, including a hash mismatch while staging, becomes a probe_error line
                // instead of ending the check.
                try {
                    File stagedDir = stageVerifiedAssets();
                    probeOutput = execRoot("cp "
                            + VolteManagerLogic.quoteSh(new File(stagedDir, "libimsa_probe.so").getAbsolutePath())
                            + " /data/local/tmp/pp_imsa_probe && chmod 0700 /data/local/tmp/pp_imsa_probe && /data/local/tmp/pp_imsa_probe --probe-all; rm -f /data/local/tmp/pp_imsa_probe");
                } catch (Exception e) {
                    probeOutput = "probe_error=" + e.getMessage();
                }
                systemAlerts = "Auto (Boot / SIM Swap)";
            } else {
                // Without a provider or su there is no telemetry; the empty probe and phone
                // strings keep the QMI and Phone lines out of the sanitized log.
                systemAlerts = "Auto (Boot / SIM Swap)";
                probeOutput = "";
                localPhoneIms = "";
            }
            // Published once, after both the package manager and the provider have been consulted,
            // so refreshLabels and setBusy in the UI block below see the combined result.
            romBundledImsDetected = romBundledActive;

            VolteManagerLogic.StatusSnapshot snapshot = VolteManagerLogic.parseStatusSummary(model, device, deviceSdk, hasSu, providerOutput, probeOutput, localPhoneIms, operator, networkType, simState, airplaneMode);
            String hardwarePlatform = readSystemProp("ro.board.platform");
            // The first supported ABI is the preferred one; Build.CPU_ABI is used only when the
            // array is null or empty.
            String primaryAbi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
            VolteManagerLogic.DeviceCatalogMatch catalogMatch = VolteManagerLogic.identifyDeviceCatalog(
                    Build.BRAND, model, device, hardwarePlatform, primaryAbi, deviceSdk, Build.TAGS);
            String basebandWarning = "";
            // Warns only when every condition holds: an isPassportFamilyIdentity match, airplane
            // mode off, sim state exactly LOADED, an empty baseband property, and a network type
            // that is empty or UNKNOWN in any letter case.
            if (VolteManagerLogic.isPassportFamilyIdentity(model, device, deviceSdk)
                    && !airplaneMode && "LOADED".equals(simState) && baseband.isEmpty()
                    && (networkType.isEmpty() || "UNKNOWN".equalsIgnoreCase(networkType))) {
                basebandWarning = englishMode
                        ? "SIM loaded; runtime baseband missing. Use the desktop read-only radio check.\n"
                        : "SIM 已加载，运行时基带版本为空。请用桌面只读体检确认蜂窝状态。\n";
            }

            // The package and version shown come from the snapshot, not from the local imsPackage
            // and imsVersion variables.
            String imsStatus = !snapshot.imsServicePresent ? "Not installed" : (snapshot.romBundledIms ? "ROM-bundled (" + snapshot.imsPackageName + " · " + snapshot.imsServiceVersion + ")" : "Installed (" + snapshot.imsPackageName + " · " + snapshot.imsServiceVersion + ")");
            String basebandStatus = baseband.isEmpty() ? "unknown" : baseband;
            // Labels are padded to one width so the monospace details view lines up.
            // basebandWarning carries its own trailing newline, or is empty and adds nothing.
            String displayReport = "Model / Device : " + model + " (" + device + ", SDK " + deviceSdk + ")\n"
                    + "Catalog Family : " + (englishMode ? catalogMatch.displayNameEn : catalogMatch.displayNameZh) + "\n"
                    + "Device Profile : " + snapshot.matchedProfileId + "\n"
                    + "Baseband / SIM : " + basebandStatus + " | sim_state=" + (simState.isEmpty() ? "<empty>" : simState) + "\n"
                    + "SIM / Network  : " + snapshot.carrierSummary + "\n"
                    + basebandWarning
                    + "Local Root (su): " + (snapshot.suAvailable ? "YES (UID 0)" : "NO (Use PC ADB Root tool)") + "\n"
                    + "Bundled Assets : " + (assetsVerified ? "Verified (3 payloads SHA-256 OK)" : "Unverified") + "\n"
                    + "ImsService APK : " + imsStatus + "\n"
                    + "rild_ims0 Link : " + (snapshot.telemetryAvailable ? String.valueOf(snapshot.rilConnected) : "Requires su / PC") + "\n"
                    + "QMI_IMSA VoIP  : " + (snapshot.telemetryAvailable ? String.valueOf(snapshot.qmiRegistered) : "Requires su / PC") + "\n"
                    + "Framework IMS  : " + (snapshot.telemetryAvailable ? String.valueOf(snapshot.frameworkRegistered) : "Requires su / PC") + "\n"
                    + "System Alerts  : " + systemAlerts;

            // Redaction runs once over the whole assembled text, so digits in the probe and phone
            // output are covered along with the display report.
            String sanitizedReport = VolteManagerLogic.redactSensitiveDigits("[Sanitized Diagnostic Log]\n"
                    + displayReport + "\n"
                    + assetsLog
                    + (!probeOutput.isEmpty() ? "QMI: " + probeOutput.trim() + "\n" : "")
                    + (!localPhoneIms.isEmpty() ? "Phone: " + localPhoneIms.trim() + "\n" : ""));

            // All view updates happen here on the UI thread. setBusy(false) comes last, so the
            // buttons reopen only after the labels are refreshed with the new ROM flag.
            runOnUiThread(() -> {
                // When isExperimentalPassportEdition matches, the badge always shows the fixed
                // bilingual warning, and the headline is appended only when the radio is reported
                // unavailable.
                boolean experimental = VolteManagerLogic.isExperimentalPassportEdition(model, device, deviceSdk);
                String headline = englishMode ? snapshot.headlineEn : snapshot.headlineZh;
                statusBadgeView.setText(experimental
                        ? "EXPERIMENTAL — NOT VERIFIED ON REAL HARDWARE / 实验性，未经真机验证 · Read-only / 只读"
                          + (snapshot.radioUnavailable ? "\n" + headline : "")
                        : headline);
                // Colour precedence: radio unavailable gives danger; a healthy result gives the
                // accent colour only outside the experimental identity; anything else gives plain
                // text.
                statusBadgeView.setTextColor(snapshot.radioUnavailable ? COLOR_DANGER
                        : (snapshot.volteHealthy && !experimental ? COLOR_ACCENT : COLOR_TEXT));
                statusDetailsView.setText(displayReport);
                logView.setText(sanitizedReport);
                lastSanitizedReport = sanitizedReport;
                refreshLabels();
                setBusy(false);
            });
        });
    }

    /**
     * Gathers device facts without writing anything and hands them to buildReadOnlyPortingReport.
     * Root, when present, is used only for reads.
     */
    private void runReadOnlyPortingCheck() {
        if (busy) {
            return;
        }
        setBusy(true);
        statusBadgeView.setText(englishMode ? "Running 100% read-only 4-Gate readiness check..." : "正在执行 100% 只读四门禁适配体检（零基带写入）…");
        
        worker.execute(() -> {
            String brand = Build.BRAND;
            String model = Build.MODEL;
            String device = Build.DEVICE;
            int deviceSdk = Build.VERSION.SDK_INT;
            String hardwarePlatform = readSystemProp("ro.board.platform");
            String primaryAbi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
            
            String selinuxMode = readSelinuxMode();
            // 普通权限无法确认时，仅在 su 可用的情况下执行只读探针
            boolean hasSu = checkSuAvailable();
            // A plain file check can fail for lack of permission even when the node exists, so
            // with su available the test is repeated as root. -S requires a socket and -c a
            // character device. execRootQuiet returns "" on failure, which counts as absent.
            boolean hasSocket = new File("/dev/socket/qmux_radio/rild_ims0").exists();
            if (!hasSocket && hasSu) {
                hasSocket = execRootQuiet("test -S /dev/socket/qmux_radio/rild_ims0 && echo YES || echo NO").contains("YES");
            }
            boolean hasDiag = new File("/dev/diag").exists();
            if (!hasDiag && hasSu) {
                hasDiag = execRootQuiet("test -c /dev/diag && echo YES || echo NO").contains("YES");
            }
            boolean hasAudioMarkers = readAudioMarkersPresent(hasSu);
            // Three states: null when su is missing and the modem images cannot be searched;
            // otherwise true when grep -l printed a file name, else false.
            Boolean hasQpRegConfig = null;
            if (hasSu) {
                String grepQp = execRootQuiet("grep -a -l 'qp_ims_reg_config' /firmware/image/modem* /vendor/firmware_mnt/image/modem* 2>/dev/null | head -n 1 || true");
                hasQpRegConfig = !grepQp.trim().isEmpty();
            }
            String contentsTxt = "";
            if (hasSu) {
                // Concatenates whichever of the four firmware contents files exist. Missing ones
                // are silenced by 2>/dev/null and "|| true" keeps the exit code 0, so an empty
                // string means none was found or su failed.
                contentsTxt = execRootQuiet("cat /firmware/IMAGE/CONTENTS.TXT /firmware/image/contents.txt /vendor/firmware_mnt/IMAGE/CONTENTS.TXT /vendor/firmware_mnt/image/contents.txt 2>/dev/null || true");
            }

            String baseband = readSystemProp("gsm.version.baseband");
            StringBuilder imsBuilder = new StringBuilder();
            // Each service is listed with whatever init status it has, while the two properties
            // below are listed only when exactly "1". For example, imsqmidaemon running plus a QMI
            // status of 1 yields "imsqmidaemon=running, sys.ims.QMI_DAEMON_STATUS=1".
            String[] imsServices = {"imsqmidaemon", "imsdatadaemon", "ims_rtp_daemon", "imscmservice"};
            for (String sName : imsServices) {
                String status = readSystemProp("init.svc." + sName);
                if (!status.isEmpty()) {
                    if (imsBuilder.length() > 0) imsBuilder.append(", ");
                    imsBuilder.append(sName).append("=").append(status);
                }
            }
            String[] imsProps = {"sys.ims.QMI_DAEMON_STATUS", "sys.ims.DATA_DAEMON_STATUS"};
            for (String prop : imsProps) {
                String status = readSystemProp(prop);
                if ("1".equals(status)) {
                    if (imsBuilder.length() > 0) imsBuilder.append(", ");
                    imsBuilder.append(prop).append("=1");
                }
            }
            String imsDaemons = imsBuilder.toString();

            // ROM 内置 IMS 侦测（未启用时为空）
            String detectedRomIms = isRomBundledImsActive() ? "com.passport.volte" : "";
            // Updates the shared flag as a side effect; setBusy(false) below re-evaluates the
            // deploy and upgrade gates with it.
            romBundledImsDetected = !detectedRomIms.isEmpty();

            String readOnlyReport = VolteManagerLogic.buildReadOnlyPortingReport(brand, model, device, hardwarePlatform, primaryAbi, deviceSdk, Build.TAGS, selinuxMode, hasSu, hasSocket, hasDiag, hasAudioMarkers, hasQpRegConfig, englishMode, baseband, contentsTxt, imsDaemons, detectedRomIms);
            // The report is redacted before it is displayed or stored for copying. The catalog
            // match is computed separately because the badge needs its display names and route.
            String sanitizedReadOnly = VolteManagerLogic.redactSensitiveDigits(readOnlyReport);
            VolteManagerLogic.DeviceCatalogMatch catalogMatch = VolteManagerLogic.identifyDeviceCatalog(brand, model, device, hardwarePlatform, primaryAbi, deviceSdk, Build.TAGS);

            runOnUiThread(() -> {
                statusBadgeView.setText(englishMode ? catalogMatch.displayNameEn + " · " + catalogMatch.route : catalogMatch.displayNameZh + " · " + catalogMatch.route);
                // Only the two verified route values colour the badge with the accent; every other
                // route is shown in plain text.
                statusBadgeView.setTextColor("VERIFIED_PASSPORT_READY".equals(catalogMatch.route)
                        || "VERIFIED_PRIV_READY".equals(catalogMatch.route) ? COLOR_ACCENT : COLOR_TEXT);
                logView.setText(sanitizedReadOnly);
                lastSanitizedReport = sanitizedReadOnly;
                setBusy(false);
                // A check that ends after the activity is destroyed, as on rotation, shows no
                // dialog, since its window is gone.
                if (isFinishing() || isDestroyed()) return;

                // The dialog shows the same redacted report. Its copy button reads
                // lastSanitizedReport, which was set just above, so it copies this report.
                new AlertDialog.Builder(this)
                        .setTitle(englishMode ? "Read-Only Readiness & AI Self-Adaptation" : "多机型只读体检与 AI + GitHub 自助适配")
                        .setMessage(sanitizedReadOnly)
                        .setPositiveButton(englishMode ? "Copy Report & AI Prompt" : "复制报告与 AI 提示词", (d, w) -> copyReportToClipboard())
                        .setNeutralButton(englishMode ? "Open GitHub Repo" : "打开 GitHub 仓库", (d, w) -> {
                            // Any failure to open the view intent, such as no activity to handle
                            // it, is ignored.
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/example-org/qcom-volte")));
                            } catch (Exception ignored) {
                            }
                        })
                        .setNegativeButton(englishMode ? "Close" : "关闭", null)
                        .show();
            });
        });
    }

    /**
     * Shows confirmation only; the real gate is checked again on the worker in
     * executeRootOperation. isEn is captured once, so the whole dialog uses one language.
     */
    private void confirmAndRunDeploy() {
        if (busy) return;
        boolean isEn = englishMode;
        // ROM 内置 com.passport.volte 启用时，让用户选择仅配置 EFS 或替换为官方版
        if (romBundledImsDetected) {
            String title = isEn ? "ROM-Bundled IMS Detected — Choose Mode" : "检出 ROM 内置 IMS — 请选择安全模式";
            String message = isEn
                    ? "Active ROM-bundled com.passport.volte is present. Make an off-device EFS backup first, then choose:\n\n"
                      + "• EFS-Only (Recommended): Provisions Stage 6A modem EFS and reuses the built-in ROM IMS (works on release-keys too).\n\n"
                      + "• Replace with Official Stack: Non-destructively disables ROM IMS + supervisor (zero /system_ext changes), installs official org.beldanex.qcom32ims BEFORE touching EFS (auto-restores on failure), provisions EFS, and reboots (requires test-keys; reversible via rollback)."
                    : "当前 ROM 已内置启用中的 com.passport.volte。请先做好手机外独立 EFS 备份，再选择模式：\n\n"
                      + "· 仅配置基带 EFS（推荐）：不动内置包，只写入 Stage 6A 基带并重启，复用 ROM 自带 IMS（兼容 release-keys）；\n\n"
                      + "· 停用内置并替换官方版（高阶）：不改 /system_ext，停用内置包与内置守护脚本，先验证安装官方 org.beldanex.qcom32ims（失败零 EFS 写入并自动复原），再写 Stage 6A 基带并重启（需 test-keys，回滚可恢复内置包）。";
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(isEn ? "EFS-Only (Reuse ROM IMS)" : "仅配置基带 EFS", (d, w) -> executeRootOperation("deploy_efs_only"))
                    .setNeutralButton(isEn ? "Disable & Replace Official" : "停用内置并替换官方版", (d, w) -> executeRootOperation("deploy_replace"))
                    .setNegativeButton(isEn ? "Cancel" : "取消", null)
                    .show();
            return;
        }
        String title = isEn ? "Activate VoLTE" : "激活 VoLTE";
        String message = isEn
                ? "Only one wolverine unit has been verified. This checks for legacy IMS daemons and AAB982 compatibility, then writes modem EFS. The saved inspection log is not a restorable backup; first make an independent off-device EFS backup. A reboot is required. Proceed at your own risk?"
                : "仅一台 wolverine 已验证。本操作先检查旧 IMS 守护进程和 AAB982 基带，再写入 EFS；自动保存的检查日志并非可还原的完整备份。请先独立备份并保存在手机之外。完成后需重启，风险自负。继续？";
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(isEn ? "Activate" : "确认激活", (d, w) -> executeRootOperation("deploy"))
                .setNegativeButton(isEn ? "Cancel" : "取消", null)
                .show();
    }

    /**
     * Mirrors deploy: with ROM IMS active the only choice offered is upgrade_replace; otherwise it
     * offers a plain in-place upgrade.
     */
    private void confirmAndRunUpgrade() {
        if (busy) {
            return;
        }
        boolean isEn = englishMode;
        if (romBundledImsDetected) {
            String title = isEn ? "Replace ROM IMS with Official APK" : "停用内置并替换官方 APK（零 EFS）";
            String message = isEn
                    ? "Non-destructively disables ROM-bundled com.passport.volte + supervisor (zero /system_ext or modem EFS changes), installs official Qcom32VolteIms.apk v2.11, and requires a reboot. Automatically restores ROM IMS if APK install fails (requires test-keys)."
                    : "以零基带 EFS 写入方式停用 ROM 内置 com.passport.volte 与守护脚本（不改 /system_ext），安装官方 Qcom32VolteIms.apk v2.11 并需重启生效；安装失败将自动复原内置包（需 test-keys，回滚可恢复）。";
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(isEn ? "Replace & Reboot" : "确认替换", (d, w) -> executeRootOperation("upgrade_replace"))
                    .setNegativeButton(isEn ? "Cancel" : "取消", null)
                    .show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(isEn ? "Update Qcom32VolteIms APK" : "更新桥接服务 APK")
                .setMessage(isEn ? "Updates Qcom32VolteIms.apk v2.11 in place without touching modem EFS." : "仅原位更新 Qcom32VolteIms.apk v2.11，不写入任何基带 EFS 项。")
                .setPositiveButton(isEn ? "Update" : "确认更新", (d, w) -> executeRootOperation("upgrade"))
                .setNegativeButton(isEn ? "Cancel" : "取消", null)
                .show();
    }

    /**
     * Rollback has one path whatever the ROM flag. executeRootOperation maps it to a rollback
     * script through its final else branch.
     */
    private void confirmAndRunRollback() {
        if (busy) {
            return;
        }
        boolean isEn = englishMode;
        new AlertDialog.Builder(this)
                .setTitle(isEn ? "Fixed EFS cleanup" : "固定基带清理并卸载")
                .setMessage(isEn
                        ? "Clears CarrierConfig overrides, uninstalls Qcom32VolteIms, re-enables any disabled ROM-bundled IMS, deletes all 52 Stage 6A EFS files, and restores IMS_enable=00 & voice_domain_pref=00."
                        : "将清除 CarrierConfig 持久覆盖、卸载 Qcom32VolteIms、恢复曾停用的 ROM 内置 IMS，删除全部 52 项新建 EFS 文件，并将 IMS_enable 与 voice_domain_pref 恢复为 00。")
                .setPositiveButton(isEn ? "Restore" : "确认恢复", (d, w) -> executeRootOperation("rollback"))
                .setNegativeButton(isEn ? "Cancel" : "取消", null)
                .show();
    }

    /**
     * Sets busy without checking it; its callers are dialog buttons whose openers return early
     * while busy.
     */
    private void executeRootOperation(String kind) {
        setBusy(true);
        statusBadgeView.setText(englishMode ? "Running guarded root operation..." : "正在执行受控 Root 操作，请勿断开电源…");
        
        worker.execute(() -> {
            try {
                // 强制 unit gate（在接入 su 前执行）
                romBundledImsDetected = isRomBundledImsActive();
                // The gate is evaluated again here with a freshly detected ROM flag, so a change
                // since the button was enabled is caught before su or any file is touched. A
                // rejected plain deploy or upgrade on a ROM-IMS device gets its own message; every
                // other rejection gets the locked message.
                if (!VolteManagerLogic.isRootOperationAllowed(kind, Build.MODEL, Build.DEVICE, Build.VERSION.SDK_INT, romBundledImsDetected)) {
                    if (romBundledImsDetected && ("deploy".equals(kind) || "upgrade".equals(kind))) {
                        throw new IllegalStateException(englishMode
                                ? "ROM already bundles active com.passport.volte. Use EFS-Only or Replace-Official mode instead of standalone deploy/upgrade."
                                : "当前 ROM 已内置启用中的 com.passport.volte，请使用「仅配置基带 EFS」或「停用内置并替换官方版」模式。");
                    }
                    throw new IllegalStateException(englishMode
                            ? "EFS write is locked for " + Build.MODEL + " (" + Build.DEVICE + ") to protect your mobile data/MMS PDP slots. Tap '32-Bit Device Identification & AI Porting Check' above and use AI + https://github.com/example-org/qcom-volte (.agents/skills/qcom32-volte/) to adapt your model safely."
                            : "EXPERIMENTAL — NOT VERIFIED ON REAL HARDWARE / 实验性，未经真机验证：当前机型仅允许只读检查和回滚。");
                }
                // su is checked only after the gate, so an unsupported device reports the lock
                // rather than a missing-root message.
                if (!checkSuAvailable()) {
                    throw new IllegalStateException(englishMode
                            ? "Local su (Magisk) is not available. Please connect USB and use the Qcom32 VoLTE Desktop tool via ADB Root."
                            : "当前手机没有本地 su (Magisk) 权限。若是纯净 LineageOS 18.1 / 19.1，请连电脑使用 Qcom32 VoLTE 桌面激活器（走自带 ADB Root）。");
                }

                // Payloads are verified and rewritten before every operation, including rollback.
                // A hash mismatch throws and stops before any script runs.
                File stagedDir = stageVerifiedAssets();
                boolean privVenice = VolteManagerLogic.isPrivVeniceIdentity(
                        Build.MODEL, Build.DEVICE, Build.VERSION.SDK_INT);

                String script;
                // Each deploy kind gets a new backup folder under the app's files directory, named
                // backup- plus a yyyyMMdd-HHmmss stamp. Locale.US keeps ASCII digits so the names
                // sort by time. Two deploys in the same second share one folder.
                if ("deploy".equals(kind) || "deploy_efs_only".equals(kind)
                        || "deploy_replace".equals(kind)) {
                    String stamp = new SimpleDateFormat(
                            "yyyyMMdd-HHmmss", Locale.US).format(new Date());
                    File backupRoot = new File(getFilesDir(), "efs-backups");
                    File backupDir = new File(backupRoot, "backup-" + stamp);
                    backupDir.mkdirs();
                    String bdir = backupDir.getAbsolutePath();
                    // An isPrivVeniceIdentity match takes precedence over the kind: on that
                    // identity, every deploy kind, including deploy_efs_only and deploy_replace,
                    // runs the venice deploy script. Otherwise the kind selects one of three
                    // scripts, with plain deploy as the final default.
                    script = privVenice ? VolteManagerLogic.buildVeniceRootDeployScript(
                            stagedDir.getAbsolutePath(), bdir)
                            : "deploy_efs_only".equals(kind)
                            ? VolteManagerLogic.buildRootDeployEfsOnlyScript(stagedDir.getAbsolutePath(), bdir)
                            : "deploy_replace".equals(kind)
                            ? VolteManagerLogic.buildRootDeployReplaceRomImsScript(stagedDir.getAbsolutePath(), bdir)
                            : VolteManagerLogic.buildRootDeployScript(stagedDir.getAbsolutePath(), bdir);
                } else if ("upgrade_replace".equals(kind)) {
                    // upgrade_replace has no identity-specific variant.
                    script = VolteManagerLogic.buildRootUpgradeReplaceRomImsScript(stagedDir.getAbsolutePath());
                } else if ("upgrade".equals(kind)) {
                    script = privVenice ? VolteManagerLogic.buildVeniceRootUpgradeApkScript(stagedDir.getAbsolutePath())
                            : VolteManagerLogic.buildRootUpgradeApkScript(stagedDir.getAbsolutePath());
                } else {
                    // Any kind not matched above, which here means rollback, runs a rollback
                    // script.
                    script = privVenice ? VolteManagerLogic.buildVeniceRootRollbackScript(stagedDir.getAbsolutePath())
                            : VolteManagerLogic.buildRootRollbackScript(stagedDir.getAbsolutePath());
                }

                // execRoot throws on a non-zero su exit, which sends control to the catch below
                // with the script output in the exception message.
                String rootOutput = execRoot(script);
                String sanitizedLog = VolteManagerLogic.redactSensitiveDigits(rootOutput);
                // 刷入/替换后刷新侦测标记
                romBundledImsDetected = isRomBundledImsActive();

                // Follow-up steps depend on the kind. Rollback posts a reboot notification and
                // then, like the deploy and replace kinds, shows the reboot prompt. A plain
                // upgrade skips the prompt and re-runs the status check.
                runOnUiThread(() -> {
                    logView.setText(sanitizedLog);
                    lastSanitizedReport = sanitizedLog;
                    refreshLabels();
                    setBusy(false);
                    if ("rollback".equals(kind)) {
                        postLocalRollbackRebootNotification();
                    }
                    // Once the activity is destroyed, as on rotation, its worker is shut down and
                    // its window gone, so neither the recheck nor the prompt can follow.
                    if (isFinishing() || isDestroyed()) return;
                    if ("upgrade".equals(kind)) {
                        runCheckStatus();
                    } else {
                        promptNormalReboot();
                    }
                });
            } catch (Exception e) {
                // The exception message may contain script output, so it is redacted too.
                // lastSanitizedReport stays unchanged, so Copy still copies the previous report.
                String msg = VolteManagerLogic.redactSensitiveDigits("ERROR: " + e.getMessage());
                runOnUiThread(() -> {
                    statusBadgeView.setText(englishMode ? "Operation stopped safely" : "操作已安全中止");
                    statusBadgeView.setTextColor(COLOR_DANGER);
                    logView.setText(msg);
                    setBusy(false);
                });
            }
        });
    }

    /**
     * Channel creation repeats on every call; creating a channel whose id already exists updates
     * it instead of adding another. Any failure is swallowed, and the rollback output is still
     * shown in the log view.
     */
    private void postLocalRollbackRebootNotification() {
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager == null) {
                return;
            }
            String channelId = "qcom32_volte_manager_alerts";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    englishMode ? "VoLTE Manager Reboot Alerts" : "VoLTE 管理端重启提醒",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(false);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);

            // CLEAR_TOP with NEW_TASK brings an existing instance of this activity forward rather
            // than stacking a second one when the notification is tapped.
            Intent openIntent = new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_IMMUTABLE fixes the intent's contents; FLAG_UPDATE_CURRENT updates an existing
            // PendingIntent with the same request code 0 instead of creating a new one.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String title = englishMode
                    ? "Fixed EFS Cleanup Completed — Reboot Required"
                    : "已执行固定基带清理 — 请重启手机生效";
            String text = englishMode
                    ? "Stage 6A EFS items removed and IMS_enable restored to 00. Reboot your phone once to complete rollback."
                    : "已完成基带原值恢复并卸载桥接服务；请正常重启一次手机使其完全生效。";

            Notification notification = new Notification.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_stat_volte)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setColor(COLOR_DANGER)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(pendingIntent)
                    .build();
            // A fixed id, so a later rollback replaces this notification rather than adding
            // another.
            manager.notify(32012, notification);
        } catch (Exception ignored) {
            // Notification failures are ignored.
        }
    }

    /**
     * Shown after every successful root operation except a plain upgrade. Choosing Later re-runs
     * the status check instead of rebooting.
     */
    private void promptNormalReboot() {
        new AlertDialog.Builder(this)
                .setTitle(englishMode ? "Completed — Reboot Required" : "已完成 — 请正常重启手机")
                .setMessage(englishMode ?
                        "Operation succeeded and EFS_SYNC completed. Reboot now to apply cleanly?" :
                        "操作与基带 EFS_SYNC 均已核验完成。是否现在正常重启手机使其生效？")
                .setPositiveButton(englishMode ? "Reboot Now" : "立即正常重启", (d, w) -> {
                    // The reboot runs on the worker because execRoot blocks on the su process; it
                    // queues behind any task still running. execRootQuiet swallows a denied or
                    // failed su, whose uncaught throw would kill the app.
                    worker.execute(() -> execRootQuiet("svc power reboot"));
                })
                .setNegativeButton(englishMode ? "Reboot Later" : "稍后手动重启", (d, w) -> runCheckStatus())
                .show();
    }

    private void copyReportToClipboard() {
        // Before the first report exists there is nothing to copy, and the tap is silently
        // ignored.
        if (lastSanitizedReport == null || lastSanitizedReport.isEmpty()) {
            return;
        }
        ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (manager != null) {
            manager.setPrimaryClip(ClipData.newPlainText("Qcom32VoLTE", lastSanitizedReport));
            Toast.makeText(this, englishMode ? "Redacted report copied" : "已复制脱敏诊断摘要", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The official provider is tried first and the ROM-bundled one second. The first authority
     * whose get_status call returns a non-null bundle wins, and the third column only marks
     * whether that answer counts as ROM-bundled. An exception from an unknown authority or a
     * refused call moves on to the next candidate; null means neither answered.
     */
    private ProviderStatusResult queryReadOnlyStatusProvider() {
        String[][] providerCandidates = new String[][]{
                {"org.beldanex.qcom32ims.status", "org.beldanex.qcom32ims", "official"},
                {"com.passport.volte.status", "com.passport.volte", "rom_bundled"},
        };
        for (String[] candidate : providerCandidates) {
            try {
                Uri authority = Uri.parse("content://" + candidate[0]);
                Bundle result = getContentResolver().call(authority, "get_status", null, null);
                if (result != null) {
                    return new ProviderStatusResult(result, candidate[1], "rom_bundled".equals(candidate[2]));
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Prefers the telephony SIM operator. An empty or whitespace value, or any exception, falls
     * back to the property read through getprop, which itself returns "" on failure.
     */
    private String readLocalSimOperator() {
        try {
            TelephonyManager telephonyManager = getSystemService(TelephonyManager.class);
            if (telephonyManager != null) {
                String value = telephonyManager.getSimOperator();
                if (value != null && !value.trim().isEmpty()) {
                    return value.trim();
                }
            }
        } catch (Exception ignored) {
        }
        return readSystemProp("gsm.sim.operator.numeric");
    }

    /**
     * Every name must have a hex SHA-256 entry in payload-manifest.json, or manifest.getString
     * throws. Verify-only and staging use this same list, so adding a payload also needs a
     * manifest entry.
     */
    private static final String[] BUNDLED_ASSET_NAMES = new String[]{
            "pp_regconfig_provision_v6",
            "libimsa_probe.so",
        "venice_efs_provision_arm64",
        "venice_diag_inspect_arm64",
        "venice_qmi_ctl_arm64",
            "libimsa_probe_arm64.so",
        "Qcom32VolteIms.apk"
    };

    // 仅校验内置资产的 SHA-256，不写入磁盘
    private boolean verifyBundledAssetsOnly() throws Exception {
        // Each asset is read whole into memory for hashing; nothing is written to disk.
        AssetManager assets = getAssets();
        JSONObject manifest = new JSONObject(new String(readAssetBytes(assets, "payload-manifest.json"), StandardCharsets.UTF_8));
        for (String name : BUNDLED_ASSET_NAMES) {
            String expected = manifest.getString(name);
            byte[] bytes = readAssetBytes(assets, name);
            // The comparison ignores case, so the manifest may hold upper- or lower-case hex.
            if (!expected.equalsIgnoreCase(VolteManagerLogic.sha256Hex(bytes))) {
                throw new SecurityException("Asset SHA-256 mismatch for " + name);
            }
        }
        return true;
    }

    /**
     * Writes each asset only after its own hash matches, overwriting any earlier copy. If a later
     * asset fails, the earlier ones have already been written; the directory is returned only when
     * all pass.
     */
    private File stageVerifiedAssets() throws Exception {
        AssetManager assets = getAssets();
        JSONObject manifest = new JSONObject(new String(readAssetBytes(assets, "payload-manifest.json"), StandardCharsets.UTF_8));
        File directory = new File(getFilesDir(), "staged-payloads");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Could not create staged-payloads directory");
        }
        for (String name : BUNDLED_ASSET_NAMES) {
            String expected = manifest.getString(name);
            byte[] bytes = readAssetBytes(assets, name);
            if (!expected.equalsIgnoreCase(VolteManagerLogic.sha256Hex(bytes))) {
                throw new SecurityException("Asset SHA-256 mismatch for " + name);
            }
            File staged = new File(directory, name);
            try (FileOutputStream output = new FileOutputStream(staged)) {
                output.write(bytes);
            }
            // Every staged file is made readable by all users, and every file except the APK is
            // made executable by all users.
            staged.setReadable(true, false);
            if (!name.endsWith(".apk")) {
                staged.setExecutable(true, false);
            }
        }
        return directory;
    }

    /**
     * Reads in 16 KiB chunks into a growing buffer, so the whole asset ends up in memory.
     */
    private static byte[] readAssetBytes(AssetManager assets, String name) throws IOException {
        try (InputStream input = assets.open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[16 * 1024];
            int count;
            while ((count = input.read(chunk)) != -1) {
                output.write(chunk, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Uses getenforce output when it is non-empty. If the command fails or prints nothing, it
     * falls back to ro.boot.selinux, and to "Enforcing/Default" when that is empty too.
     */
    private static String readSelinuxMode() {
        try {
            Process process = new ProcessBuilder("getenforce").redirectErrorStream(true).start();
            String result = new String(readStream(process.getInputStream()), StandardCharsets.UTF_8).trim();
            process.waitFor();
            if (!result.isEmpty()) {
                return result;
            }
        } catch (Exception ignored) {
        }
        String enforce = readSystemProp("ro.boot.selinux");
        return enforce.isEmpty() ? "Enforcing/Default" : enforce;
    }

    private static boolean readAudioMarkersPresent(boolean suAvailable) {
        String[] configFiles = new String[]{
                "/vendor/etc/mixer_paths.xml",
                "/vendor/etc/mixer_paths_msm8974.xml",
                "/system/etc/mixer_paths.xml"
        };
        for (String path : configFiles) {
            File file = new File(path);
            // Skips anything that is not a regular, readable file, and any file of 4 MiB
            // (4,194,304 bytes) or larger, since each candidate is read whole into memory.
            if (!file.isFile() || !file.canRead() || file.length() >= 4 * 1024 * 1024) {
                continue;
            }
            try (InputStream stream = new FileInputStream(file)) {
                // The content is lowercased once, so every marker matches regardless of case, and
                // "volte" also covers mixed-case spellings.
                String content = new String(readStream(stream), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
                if (content.contains("voice-mmode1") || content.contains("voice-ims") || content.contains("compress-voip")) {
                    return true;
                }
                if (content.contains("volte")) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        // When no readable file matched, the search runs again as root with case-insensitive grep
        // over every mixer_paths variant; any printed path counts as present.
        if (suAvailable) {
            String res = execRootQuiet("grep -E -i -l 'Voice-MMode1|voice-ims|compress-voip|VoLTE' /vendor/etc/mixer_paths*.xml /system/etc/mixer_paths*.xml 2>/dev/null | head -n 1 || true");
            return !res.trim().isEmpty();
        }
        return false;
    }

    /**
     * Turns any root failure, including a non-zero su exit, into "", so callers treat a failure as
     * an empty result.
     */
    private static String execRootQuiet(String command) {
        try {
            return execRoot(command);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * An unset property prints an empty line, so both unset and failed reads return "".
     */
    private static String readSystemProp(String name) {
        try {
            Process process = new ProcessBuilder("getprop", name).redirectErrorStream(true).start();
            byte[] bytes = readStream(process.getInputStream());
            // The output is read to the end before waiting, so a large output cannot fill the pipe
            // and leave the child blocked.
            process.waitFor();
            return new String(bytes, StandardCharsets.UTF_8).trim();
        } catch (Exception failed) {
            return "";
        }
    }

    /**
     * Root counts as available only when su exits 0 and prints exactly "0" as the uid. A denied
     * request, a non-root uid or a missing su binary gives false.
     */
    private static boolean checkSuAvailable() {
        try {
            Process process = new ProcessBuilder("su", "-c", "id -u").redirectErrorStream(true).start();
            byte[] out = readStream(process.getInputStream());
            String uid = new String(out, StandardCharsets.UTF_8).trim();
            int exitCode = process.waitFor();
            return exitCode == 0 && "0".equals(uid);
        } catch (Exception failed) {
            return false;
        }
    }

    /**
     * Starts a su shell and feeds the command through stdin, followed by exit; closing the stream
     * ends the input. Output and error are merged, so the returned text and any failure message
     * contain both.
     */
    private static String execRoot(String command) {
        try {
            Process process = new ProcessBuilder("su").redirectErrorStream(true).start();
            try (OutputStream input = process.getOutputStream()) {
                input.write(VolteManagerLogic.utf8Bytes(command + "\nexit\n"));
                input.flush();
            }
            String output = new String(readStream(process.getInputStream()), StandardCharsets.UTF_8);
            int exitCode = process.waitFor();
            // A non-zero exit becomes an IllegalStateException carrying the trimmed output.
            // Commands that must tolerate failure append "|| true".
            if (exitCode != 0) {
                throw new IllegalStateException("su exited with code " + exitCode + ": " + output.trim());
            }
            return output;
        } catch (RuntimeException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalStateException("Root execution failed: " + error.getMessage(), error);
        }
    }

    /**
     * Reads into an 8 KiB buffer until end of stream and returns every byte read.
     */
    private static byte[] readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = stream.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Pairs the provider's bundle with the package name and origin taken from the candidate table,
     * since those depend on which authority answered, not on the bundle's contents.
     */
    private static final class ProviderStatusResult {
        final Bundle bundle;
        final String packageName;
        final boolean romBundled;

        ProviderStatusResult(Bundle bundle, String packageName, boolean romBundled) {
            this.bundle = bundle;
            this.packageName = packageName;
            this.romBundled = romBundled;
        }
    }

}
