/*
 * Decides which device profile a phone matches and which root operations it may run, builds a
 * read-only readiness report, and turns raw status text into display summaries, all from plain
 * strings and ints with no Android runtime. Identity checks (matchVerifiedDeviceProfile and its
 * helpers) feed three consumers: isRootOperationAllowed, identifyDeviceCatalog with the report
 * built on it, and parseStatusSummary with its StatusSnapshot. The build*Script methods emit sh
 * text that repeats the device, SIM, baseband and build-tag checks on the phone itself. Each guard
 * exits with its own code before any copy, install or EFS step runs. No state is shared between
 * calls: every member is static and both nested classes are immutable holders.
 */
package org.beldanex.qcom32volte;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure, Android-free decision logic (device matching, 64-bit read-only lock, the 4-Gate
 * readiness report, status parsing).
 */
public final class VolteManagerLogic {
    /**
     * The class holds only static members, so it is never instantiated.
     */
    private VolteManagerLogic() {}

    /**
     * Profile ids returned by matchVerifiedDeviceProfile and stored in DeviceCatalogMatch.familyId
     * and StatusSnapshot.matchedProfileId; callers compare against these exact strings.
     */
    public static final String PROFILE_WOLVERINE_ID = "blackberry-passport-wolverine";
    public static final String PROFILE_VENICE_ID = "blackberry-priv-venice";
    /**
     * IMS_PKG is the package the generated scripts install, broadcast to and uninstall;
     * LEGACY_IMS_PKG is only cleared and uninstalled, by legacyCleanupLines, never installed.
     */
    public static final String IMS_PKG = "org.beldanex.qcom32ims";
    public static final String LEGACY_IMS_PKG = "org.passport.volteims";
    /**
     * The rollback script calls this authority with the clear_override method through `content
     * call`.
     */
    public static final String STATUS_AUTHORITY = "org.beldanex.qcom32ims.status";
    public static final String STATUS_METHOD = "get_status";

    public static final String EXPECTED_MODEL = "Passport";
    public static final String EXPECTED_DEVICE = "wolverine";
    public static final int EXPECTED_SDK = 30; // Android 11
    public static final String VENICE_DEVICE = "venice";

    /**
     * Inclusive range checked by isSupportedAndroidSdk: 30, 31 and 32 pass, while 29 and 33 fail.
     */
    public static final int MIN_SUPPORTED_SDK = 30;
    public static final int MAX_SUPPORTED_SDK = 32;

    /**
     * Printed as it stands in step 1 of the readiness report.
     */
    public static final String GITHUB_REPO_URL = "https://github.com/example/qcom-volte";

    // BlackBerry Passport W-series device codenames.
    private static final String[] PASSPORT_WSERIES_DEVICES = {
        "wolverine", "oslo", "wichita", "keian", "wseries", "windermere"
    };

    /**
     * Matched as lowercase substrings of the model, so "SQW100-1" matches through "sqw100"; unlike
     * the exact codename list above, partial matches count.
     */
    private static final String[] PASSPORT_MODEL_TOKENS = {
        "passport", "sqw100", "oslo", "wichita", "keian", "windermere"
    };
    /**
     * Same substring rule for the venice identity; a model containing "stv100" in any case
     * matches.
     */
    private static final String[] PRIV_MODEL_TOKENS = { "priv", "stv100", "venice" };
    /**
     * Whole-word runs of 11 to 20 digits. Digits glued to letters, as in "abc12345678901", have no
     * word boundary before them and do not match. A run of 21 or more digits has no boundary
     * inside it and is left whole.
     */
    private static final Pattern PII_DIGITS = Pattern.compile("\\b\\d{11,20}\\b");

    /**
     * An IMS app that may already ship inside the ROM. parseStatusSummary flags it, the plain
     * deploy and upgrade scripts refuse to run while it is enabled, and the replace scripts
     * disable it before installing IMS_PKG.
     */
    public static final String ROM_BUNDLED_STATUS_AUTHORITY = "com.passport.volte.status";
    public static final String ROM_BUNDLED_IMS_PKG = "com.passport.volte";

    /**
     * replaceRomBundledPreambleLines stops this init service and writes the disable flag with the
     * marker line. restore_bundled and the rollback script delete the flag only when it contains
     * "Qcom32 VoLTE", which the marker includes, so a flag written by anything else is kept.
     */
    public static final String ROM_IMS_SUPERVISOR_SERVICE = "vendor.passport_ims_v165_supervisor";
    public static final String ROM_IMS_SUPERVISOR_DISABLE_FLAG = "/data/local/tmp/volte-dual-v6.disabled";
    public static final String ROM_IMS_SUPERVISOR_MARKER = "# Managed by Qcom32 VoLTE replace-rom-bundled-ims";

    /**
     * Exact match after trimming and lowercasing: " Wolverine " matches, null becomes "" and
     * matches nothing. The shell case list in passportDeviceGuardLines holds the same codenames
     * but compares case-sensitively.
     */
    public static boolean isPassportWseriesCodename(String d) {
        String dev = d == null ? "" : d.trim().toLowerCase(Locale.ROOT);
        for (String x : PASSPORT_WSERIES_DEVICES) {
            if (x.equals(dev)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any token occurs anywhere in the trimmed, lowercased model; null or blank never
     * matches because every token is non-empty.
     */
    private static boolean matchesPassportModelToken(String model) {
        String m = model == null ? "" : model.trim().toLowerCase(Locale.ROOT);
        for (String t : PASSPORT_MODEL_TOKENS) {
            if (m.contains(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared SDK gate for the wolverine profile, the family check, the report's Gate 1 and the
     * generic catalog route.
     */
    public static boolean isSupportedAndroidSdk(int sdk) {
        return sdk >= MIN_SUPPORTED_SDK && sdk <= MAX_SUPPORTED_SDK;
    }

    /**
     * Same substring rule as the Passport tokens, applied to the venice token list.
     */
    private static boolean matchesPrivModelToken(String model) {
        String m = model == null ? "" : model.trim().toLowerCase(Locale.ROOT);
        for (String t : PRIV_MODEL_TOKENS) {
            if (m.contains(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Venice is accepted only on SDK 30, while wolverine accepts 30 to 32. The device must equal
     * "venice" ignoring case and surrounding spaces, and the model must contain a venice token.
     */
    public static boolean isPrivVeniceIdentity(String model, String device, int sdk) {
        String d = device == null ? "" : device.trim();
        return sdk == 30
            && VENICE_DEVICE.equalsIgnoreCase(d)
            && matchesPrivModelToken(model);
    }

    /**
     * Wolverine is tried before venice, and null means no verified profile. Example: model
     * "SQW100-1", device "wolverine", sdk 31 gives PROFILE_WOLVERINE_ID; the same input with
     * device "oslo" gives null.
     */
    public static String matchVerifiedDeviceProfile(String model, String device, int sdk) {
        if (isSupportedAndroidSdk(sdk)
            && "wolverine".equalsIgnoreCase(device == null ? "" : device.trim())
            && matchesPassportModelToken(model)) {
            return PROFILE_WOLVERINE_ID;
        }
        if (isPrivVeniceIdentity(model, device, sdk)) {
            return PROFILE_VENICE_ID;
        }
        return null;
    }

    /**
     * True only for the wolverine profile; a venice match returns false here.
     */
    public static boolean verifyPassportIdentity(String model, String device, int sdk) {
        return PROFILE_WOLVERINE_ID.equals(matchVerifiedDeviceProfile(model, device, sdk));
    }

    /**
     * Wider than verifyPassportIdentity because any listed W-series codename passes, not just
     * wolverine. It gates rollback and picks out unverified editions.
     */
    public static boolean isPassportFamilyIdentity(String model, String device, int sdk) {
        return isSupportedAndroidSdk(sdk)
            && isPassportWseriesCodename(device)
            && matchesPassportModelToken(model);
    }

    /**
     * Family members other than the verified wolverine. Example: device "oslo" with a "passport"
     * model on SDK 30 is experimental, while "wolverine" with the same model is not.
     */
    public static boolean isExperimentalPassportEdition(String model, String device, int sdk) {
        return isPassportFamilyIdentity(model, device, sdk)
            && !verifyPassportIdentity(model, device, sdk);
    }

    /**
     * Four-argument form, which assumes no active ROM-bundled IMS.
     */
    public static boolean isRootOperationAllowed(
        String operation,
        String model,
        String device,
        int sdk
    ) {
        return isRootOperationAllowed(operation, model, device, sdk, false);
    }

    // When an active ROM-bundled IMS is present, plain deploy/upgrade is refused.
    public static boolean isRootOperationAllowed(
        String operation,
        String model,
        String device,
        int sdk,
        boolean romBundledImsActive
    ) {
        // Rollback is the widest permission: any family codename on SDK 30–32, or venice on SDK
        // 30.
        if ("rollback".equals(operation)) {
            return isPassportFamilyIdentity(model, device, sdk)
                || isPrivVeniceIdentity(model, device, sdk);
        }
        // The EFS-only and replace modes are wolverine-only. They are checked before
        // romBundledImsActive, so they stay allowed when a ROM-bundled IMS is active, the case
        // they exist for.
        if ("deploy_efs_only".equals(operation)
            || "deploy_replace".equals(operation)
            || "upgrade_replace".equals(operation)) {
            return verifyPassportIdentity(model, device, sdk);
        }
        // Reached only by operations other than rollback and the three wolverine-only modes. With
        // an active ROM-bundled IMS, every such operation is refused, including unknown names.
        if (romBundledImsActive) {
            return false;
        }
        // Any name other than deploy or upgrade is refused. Example: "deploy" on venice SDK 30
        // with no ROM-bundled IMS gives true, while "deploy_replace" on venice gives false at the
        // earlier check.
        if (!"deploy".equals(operation) && !"upgrade".equals(operation)) {
            return false;
        }
        return verifyPassportIdentity(model, device, sdk)
            || isPrivVeniceIdentity(model, device, sdk);
    }

    /**
     * The first matching branch wins, so the order of the checks is the routing policy, and a
     * result is always returned. dev, manu, plat and abi are lowercased and mod is uppercased to
     * meet the uppercase model literals, while messages still embed the raw arguments.
     */
    public static DeviceCatalogMatch identifyDeviceCatalog(
        String manufacturer,
        String model,
        String device,
        String board,
        String primaryAbi,
        int sdk,
        String buildTags
    ) {
        String dev = device == null ? "" : device.trim().toLowerCase(Locale.ROOT);
        String mod = model == null ? "" : model.trim().toUpperCase(Locale.ROOT);
        String manu = manufacturer == null ? "" : manufacturer.trim().toLowerCase(Locale.ROOT);
        String plat = board == null ? "" : board.trim().toLowerCase(Locale.ROOT);
        String abi = primaryAbi == null ? "" : primaryAbi.trim().toLowerCase(Locale.ROOT);
        String tags = buildTags == null ? "" : buildTags.trim().toLowerCase(Locale.ROOT);
        // The test-keys flag becomes prebuiltApkCompatible on every result, and Gate 1 of the
        // report reads it.
        boolean testKeys = tags.contains("test-keys");

        // Checked before the arm64 rule so that the one verified 64-bit identity is not caught by
        // the 64-bit read-only lock below.
        if (isPrivVeniceIdentity(model, device, sdk)) {
            return new DeviceCatalogMatch(
                "VERIFIED_PRIV_READY",
                PROFILE_VENICE_ID,
                "黑莓 Priv venice（ARM64 · 一台 STV100 联通/电信通话已验证）",
                "BlackBerry Priv venice (ARM64 · one STV100 verified on Unicom & Telecom)",
                "已在 LineageOS 18.1（Android 11 / AAQ289 MPSS.BO.2.6）验证一台联通 46001 与电信 46003/46011 主被叫通话、冷重启与 5.1 秒飞行模式自恢复；移动 46000 待实卡复核。",
                "Verified on one LineageOS 18.1 (Android 11 / AAQ289 MPSS.BO.2.6) unit with Unicom 46001 & Telecom 46003/46011 MO/MT calls, cold reboot, and 5.1s airplane recovery; China Mobile 46000 pending live check.",
                testKeys
            );
        }

        // Every other arm64 ABI stops here, including a wolverine identity reporting arm64,
        // because the verified-wolverine branch comes later.
        if (abi.startsWith("arm64")) {
            return new DeviceCatalogMatch(
                "UNSUPPORTED_64BIT_PLATFORM",
                "unsupported-64bit",
                "未建档 64 位平台（仅只读体检）",
                "Unverified 64-Bit Platform (Read-Only)",
                "检测到 64 位 ABI (" + primaryAbi + ")；当前仅验证了 BlackBerry Priv (venice / MSM8992)，其他 64 位机型保持只读锁定以防破坏基带。",
                "Detected 64-bit ABI (" + primaryAbi + "); only BlackBerry Priv (venice / MSM8992) is verified for 64-bit writes; other 64-bit devices remain read-only.",
                testKeys
            );
        }

        // Non-Qualcomm platforms (Exynos S5 variants, MediaTek, Kirin)
        if (dev.equals("k3gxx") || dev.equals("k3g") || mod.contains("G900H") || plat.contains("exynos") || plat.contains("universal5422")
            || plat.contains("mt6") || plat.contains("mt8") || plat.contains("kirin") || plat.contains("hi36")) {
            // Board tests use contains, so any board containing "mt6", "exynos" or "kirin" stops
            // here, while a board such as "msm8974" falls through.
            return new DeviceCatalogMatch(
                "UNSUPPORTED_NON_QUALCOMM",
                "unsupported-non-qualcomm",
                "非高通骁龙平台（硬件不支持）",
                "Non-Qualcomm Platform (Unsupported)",
                "当前设备平台 (" + board + " / " + model + ") 并非高通骁龙基带，无法使用 QMI/EFS2 通话栈。",
                "Board platform (" + board + " / " + model + ") is not Qualcomm Snapdragon.",
                testKeys
            );
        }

        // Xiaomi 3G-only variants
        if (dev.equals("pisces") || mod.equals("MI 4W") || mod.equals("MI 3W") || mod.equals("MI 4C")) {
            // Model tests here use equals on the uppercased model, so only these exact names
            // match. A name such as "MI 4LTE" falls through to the generic family branch through
            // contains("MI 4").
            return new DeviceCatalogMatch(
                "UNSUPPORTED_HARDWARE_VARIANT",
                "xiaomi-3g-only-variant",
                "小米 3G 硬件版本（无 4G LTE 基带）",
                "Xiaomi 3G-Only Variant (No LTE Baseband)",
                model + " (" + device + ") 为联通/电信 3G 硬件版，无 4G LTE 基带，硬件上无法支持 VoLTE。",
                model + " (" + device + ") is a 3G-only hardware edition without a 4G LTE modem.",
                testKeys
            );
        }

        // Samsung US carrier S5 models with locked bootloaders
        if (mod.contains("G900A") || mod.contains("G900V")) {
            // G900A or G900V anywhere in the model; other SM-G900 models fall through to the
            // generic klte family branch.
            return new DeviceCatalogMatch(
                "UNSUPPORTED_HARDWARE_VARIANT",
                "samsung-s5-locked-bl",
                "美版锁 Bootloader 变体（SM-G900A/V）",
                "Locked-Bootloader Carrier S5 Variant",
                "美版定制款 " + model + " 存在 Bootloader 签名锁限制，请注意刷机风险。",
                model + " has carrier bootloader restrictions; verify unlock status carefully.",
                testKeys
            );
        }

        // Nexus 5 stock modem omits qipcall IMS engine
        if (dev.equals("hammerhead") || mod.equals("NEXUS 5") || mod.contains("LG-D820") || mod.contains("LG-D821")) {
            // "NEXUS 5" must match exactly, so "NEXUS 5X" is not caught here.
            return new DeviceCatalogMatch(
                "MODEM_LACKS_IMS_ENGINE",
                "google-nexus-5-hammerhead",
                "Google Nexus 5（原厂基带缺失 qipcall IMS 引擎）",
                "Google Nexus 5 (Modem Lacks qipcall IMS Engine)",
                "Nexus 5 (hammerhead) 原厂高通基带裁剪了 Hexagon qipcall VoLTE 引擎，需先核查基带符号。",
                "Stock Nexus 5 (hammerhead) baseband omits the Hexagon qipcall IMS engine.",
                testKeys
            );
        }

        // Verified Passport wolverine
        if (verifyPassportIdentity(model, device, sdk)) {
            // SDK 31 and 32 share the Android 12 texts; SDK 30 gets the other pair.
            String supportedZh = sdk >= 31
                ? "已在社区 LineageOS 19.1（Android 12）验证一台联通 46001 通过 ROM 内置 com.passport.volte 完成主被叫通话；无内置 IMS 的纯净 Android 12 独立部署尚未真机验证。"
                : "联通 46001 已实测通话；电信仅验证 LTE 与 IMS 注册，通话未测。";
            String supportedEn = sdk >= 31
                ? "Android 12 (LineageOS 19.1) calls verified on one 46001 unit with ROM-bundled com.passport.volte; standalone deploy on clean Android 12 ROMs is not yet live-verified."
                : "46001 calls verified on one unit; Telecom LTE and IMS registration only, calls untested.";
            return new DeviceCatalogMatch(
                "VERIFIED_PASSPORT_READY",
                PROFILE_WOLVERINE_ID,
                sdk >= 31 ? "黑莓 Passport wolverine（Android 12 · 仅一台 SQW100-1 ROM 内置通话已验证）" : "黑莓 Passport wolverine（仅一台 SQW100-1 已验证）",
                sdk >= 31 ? "BlackBerry Passport wolverine (Android 12 · ROM-bundled calls verified on one SQW100-1)" : "BlackBerry Passport wolverine (one SQW100-1 verified)",
                supportedZh,
                supportedEn,
                testKeys
            );
        }

        // Keeps the wolverine familyId even for unverified editions so the report still names the
        // family. Its detail text says read-only and rollback, matching isRootOperationAllowed,
        // which grants these identities only rollback.
        if (isExperimentalPassportEdition(model, device, sdk)) {
            return new DeviceCatalogMatch(
                "EXPERIMENTAL_UNVERIFIED_EDITION",
                PROFILE_WOLVERINE_ID,
                "Passport 未经真机验证版本（只读）",
                "Passport unverified edition (read-only)",
                "EXPERIMENTAL — NOT VERIFIED ON REAL HARDWARE / 实验性，未经真机验证；仅只读与回滚。",
                "EXPERIMENTAL — NOT VERIFIED ON REAL HARDWARE / 实验性，未经真机验证; read-only and rollback only.",
                testKeys
            );
        }

        // Any other Passport identity needs a supported Android ROM first
        if (isPassportWseriesCodename(dev) || matchesPassportModelToken(mod)) {
            // Uses OR, so a codename alone or a model token alone is enough here, while the
            // branches above needed both plus a supported SDK. A family hit that failed those
            // branches therefore lands here even on SDK 30.
            return new DeviceCatalogMatch(
                "NEEDS_ANDROID11_ROM_FIRST",
                PROFILE_WOLVERINE_ID,
                "黑莓 Passport 系列（需先运行 Android 11 / 12 · API 30–32）",
                "BlackBerry Passport Family (Requires Android 11 / 12 · API 30–32)",
                "检测到 Passport 机型但系统为 SDK " + sdk + "；若为原厂 BB10 系统请访问 bb10-volte.example，Android 请刷 LineageOS 18.1 或 19.1。",
                "Passport detected on SDK " + sdk + "; use bb10-volte.example for BB10 OS or LineageOS 18.1 / 19.1 for Android 11 / 12.",
                testKeys
            );
        }

        // Generic Qualcomm 32-bit legacy candidates suitable for porting
        String familyId = "generic-qcom32-candidate";
        // The fallback display name uses the model when it is non-empty, else the normalised
        // device. Any family branch below overwrites both names.
        String nameZh = "高通 32 位候选机型（" + (model != null && !model.isEmpty() ? model : dev) + "）";
        String nameEn = "32-Bit Qualcomm Candidate (" + (model != null && !model.isEmpty() ? model : dev) + ")";

        // Families are tested in order and only the first hit sets familyId. Example: device
        // "klte" with an SM-G900 model that no earlier branch caught gets the klte family.
        if (dev.startsWith("klte") || mod.contains("SM-G900") || mod.contains("SCL23") || mod.contains("SC-04F")) {
            // Samsung Galaxy S5
            familyId = "samsung-galaxy-s5-klte";
            nameZh = "三星 Galaxy S5 系列 (klte / MSM8974AC)";
            nameEn = "Samsung Galaxy S5 Family (klte / MSM8974AC)";
        } else if (dev.equals("cancro") || dev.equals("virgo") || mod.contains("MI 4") || mod.contains("MI NOTE")) {
            // Xiaomi Mi 4 / Mi Note
            familyId = "xiaomi-mi4-cancro";
            nameZh = "小米 4 LTE / 小米 Note 系列 (cancro / virgo / MSM8974AC)";
            nameEn = "Xiaomi Mi 4 LTE / Mi Note Family (cancro / virgo / MSM8974AC)";
        } else if (dev.equals("bacon") || dev.startsWith("find7") || mod.contains("A0001") || mod.contains("ONEPLUS") || mod.contains("X900") || mod.contains("X907")) {
            // OnePlus One / Find 7
            familyId = "oneplus-one-bacon";
            nameZh = "一加 1 / OPPO Find 7 系列 (bacon / find7 / MSM8974AC)";
            nameEn = "OnePlus One / OPPO Find 7 Family (bacon / find7 / MSM8974AC)";
        } else if (dev.equals("sirius") || dev.equals("leo") || dev.equals("z3") ||
                   dev.equals("aries") || dev.equals("z3c") || dev.equals("honami") || dev.equals("amami") || dev.equals("castor") ||
                   manu.equals("sony") || mod.contains("XPERIA") || mod.startsWith("D65") || mod.startsWith("D66") || mod.startsWith("D58")) {
            // Sony Xperia Z1 / Z2 / Z3 Series
            familyId = "sony-xperia-z1-z2-z3";
            // Also reached by manufacturer alone: any device whose manufacturer is exactly "sony"
            // gets this family unless an earlier family matched.
            nameZh = "索尼 Xperia Z1 / Z2 / Z3 系列 (Shinano / Rhine MSM8974)";
            nameEn = "Sony Xperia Z1 / Z2 / Z3 Family (Shinano / Rhine MSM8974)";
        } else if (dev.equals("d855") || dev.startsWith("d85") || dev.startsWith("f400") || dev.equals("ls990") || dev.equals("vs985") || dev.startsWith("d80") || dev.equals("g3") || dev.equals("g2") || mod.contains("LG-D85") || mod.contains("LG-D80") || mod.contains("LG-F400")) {
            // LG G3 / G2 Series
            familyId = "lg-g3-g2-msm8974";
            nameZh = "LG G3 / G2 系列 (d855 / d802 / MSM8974)";
            nameEn = "LG G3 / G2 Family (d855 / d802 / MSM8974)";
        } else if (dev.startsWith("m8") || dev.equals("b2ul") || mod.contains("ONE M8") || mod.contains("HTC_M8")) {
            // HTC One M8 Series
            familyId = "htc-one-m8";
            nameZh = "HTC One M8 系列 (m8 / MSM8974AB/AC)";
            nameEn = "HTC One M8 Family (m8 / MSM8974AB/AC)";
        } else if (dev.equals("victara") || dev.equals("shamu") || dev.equals("quark") ||
                   mod.contains("NEXUS 6") || mod.contains("XT109") || mod.contains("XT1225") || mod.contains("XT1254")) {
            // Motorola Moto X / Nexus 6
            familyId = "motorola-victara-shamu";
            nameZh = "Moto X 2014 / Droid Turbo / Nexus 6 系列 (victara / shamu)";
            nameEn = "Moto X 2014 / Droid Turbo / Nexus 6 Family (victara / shamu)";
        } else if (dev.startsWith("hlte") || dev.startsWith("trlte") || dev.startsWith("ks01lte") || mod.contains("SM-N9005") || mod.contains("SM-N910") || mod.contains("GT-I9506")) {
            // Samsung Galaxy Note 3 / Note 4 / S4 LTE-A
            familyId = "samsung-note3-note4-s4ltea";
            nameZh = "三星 Note 3 / Note 4 / S4 LTE-A 骁龙版 (hlte / trlte / ks01lte)";
            nameEn = "Samsung Note 3 / Note 4 / S4 LTE-A Snapdragon (hlte / trlte / ks01lte)";
        }

        // The SDK check comes after family detection so that the result carries the specific
        // familyId. Example: klte on SDK 25 names its family but routes to
        // NEEDS_ANDROID11_ROM_FIRST.
        if (!isSupportedAndroidSdk(sdk)) {
            return new DeviceCatalogMatch(
                "NEEDS_ANDROID11_ROM_FIRST",
                familyId,
                nameZh,
                nameEn,
                "当前系统为 Android SDK " + sdk + "，需先刷入 LineageOS 18.1 / 19.1 (Android 11 / 12, API 30–32) 再进行 4-Gate 适配。",
                "Running Android SDK " + sdk + "; flash LineageOS 18.1 / 19.1 (Android 11 / 12, API 30–32) first before 4-Gate porting.",
                testKeys
            );
        }

        // Route for a device that passed every earlier check and runs SDK 30–32.
        return new DeviceCatalogMatch(
            "CANDIDATE_MSM8974_PORTING",
            familyId,
            nameZh,
            nameEn,
            "通用 Android 11 / 12 通话栈 Qcom32VolteIms 可复用；基带 EFS 槽位需使用 AI + GitHub 仓库内置 Skill 按 4-Gate 只读审计后建档。",
            "Generic Qcom32VolteIms stack is reusable on Android 11 / 12; use AI + the GitHub repo built-in Skill to run 4-Gate read-only PDP slot discovery.",
            testKeys
        );
    }

    /**
     * Uppercases, then requires both DI.4.0.1 and AAAAANAZM anywhere in the string, in either
     * order. It rejects DI.2.0.1 or AAAAANPZM even when the required tokens are also present. A
     * null or blank value fails because the required tokens are absent.
     */
    public static boolean isPassportBasebandPropCompatible(String baseband) {
        String b = baseband == null ? "" : baseband.trim().toUpperCase(Locale.ROOT);
        return b.contains("DI.4.0.1")
            && b.contains("AAAAANAZM")
            && !b.contains("DI.2.0.1")
            && !b.contains("AAAAANPZM");
    }

    /**
     * The contents text is uppercased, so "build_id: aab982" counts, and (?m) lets ^ match at each
     * line start. Only the first BUILD_ID line is read, and its value must be exactly AAB982:
     * "AAB982X" fails. Null contents fail.
     */
    public static boolean isPassportBasebandCompatible(String baseband, String contentsTxt) {
        if (!isPassportBasebandPropCompatible(baseband)) {
            return false;
        }
        String raw = contentsTxt == null ? "" : contentsTxt.toUpperCase(Locale.ROOT);
        Matcher m = Pattern.compile("(?m)^\\s*BUILD_ID\\s*:\\s*([A-Z0-9_.-]+)").matcher(raw);
        return m.find() && "AAB982".equals(m.group(1));
    }

    /**
     * Any "=running" or "=restarting" substring counts, so the status line of any init service
     * triggers it, for example "init.svc.imsqmidaemon=running". Null or blank input never does.
     */
    public static boolean hasConflictingLegacyImsDaemon(String statusText) {
        if (statusText == null || statusText.trim().isEmpty()) {
            return false;
        }
        String raw = statusText.toLowerCase(Locale.ROOT);
        return raw.contains("=running")
            || raw.contains("=restarting")
            || raw.contains("qmi_daemon_status=1")
            || raw.contains("data_daemon_status=1");
    }

    /**
     * Fourteen-argument form: baseband, contents and daemon status are empty, so the wolverine
     * checks in Gate 3 see an empty baseband.
     */
    public static String buildReadOnlyPortingReport(
        String manufacturer,
        String model,
        String device,
        String board,
        String primaryAbi,
        int sdk,
        String buildTags,
        String selinux,
        boolean suAvailable,
        boolean rildPresent,
        boolean diagPresent,
        boolean mixerVoicePresent,
        Boolean engineSymbolPresent,
        boolean english
    ) {
        return buildReadOnlyPortingReport(
            manufacturer,
            model,
            device,
            board,
            primaryAbi,
            sdk,
            buildTags,
            selinux,
            suAvailable,
            rildPresent,
            diagPresent,
            mixerVoicePresent,
            engineSymbolPresent,
            english,
            "",
            "",
            ""
        );
    }

    /**
     * Adds baseband, firmware contents and legacy daemon status but reports no ROM-bundled
     * authority.
     */
    public static String buildReadOnlyPortingReport(
        String manufacturer,
        String model,
        String device,
        String board,
        String primaryAbi,
        int sdk,
        String buildTags,
        String selinux,
        boolean suAvailable,
        boolean rildPresent,
        boolean diagPresent,
        boolean mixerVoicePresent,
        Boolean engineSymbolPresent,
        boolean english,
        String baseband,
        String contentsTxt,
        String legacyDaemonStatus
    ) {
        return buildReadOnlyPortingReport(
            manufacturer,
            model,
            device,
            board,
            primaryAbi,
            sdk,
            buildTags,
            selinux,
            suAvailable,
            rildPresent,
            diagPresent,
            mixerVoicePresent,
            engineSymbolPresent,
            english,
            baseband,
            contentsTxt,
            legacyDaemonStatus,
            ""
        );
    }

    // romBundledAuthority: non-empty when an active ROM-bundled IMS was detected.
    public static String buildReadOnlyPortingReport(
        String manufacturer,
        String model,
        String device,
        String board,
        String primaryAbi,
        int sdk,
        String buildTags,
        String selinux,
        boolean suAvailable,
        boolean rildPresent,
        boolean diagPresent,
        boolean mixerVoicePresent,
        Boolean engineSymbolPresent,
        boolean english,
        String baseband,
        String contentsTxt,
        String legacyDaemonStatus,
        String romBundledAuthority
    ) {
        // The catalog route decides whether Gate 3 runs the wolverine baseband checks, through
        // romAware, and the display fields fill the header.
        DeviceCatalogMatch match = identifyDeviceCatalog(
            manufacturer, model, device, board, primaryAbi, sdk, buildTags
        );
        boolean legacyDaemonConflict = hasConflictingLegacyImsDaemon(legacyDaemonStatus);
        String basebandTrim = baseband == null ? "" : baseband.trim();
        String romBundled = romBundledAuthority == null ? "" : romBundledAuthority.trim();
        // Only the verified wolverine route gets baseband version checks and the Android 12 note;
        // experimental, venice and generic routes do not.
        boolean romAware = "VERIFIED_PASSPORT_READY".equals(match.route);

        String basebandRes;
        // The boxed Boolean gives three states: null means the modem image was not scanned, which
        // differs from false, meaning it was scanned and the symbols were absent.
        if (engineSymbolPresent == null) {
            basebandRes = english
                ? "UNCHECKED (Requires Root / ADB Root to scan /firmware/image/modem*)"
                : "待用电脑开启 ADB Root 或本地 su 只读扫描 /firmware/image/modem*";
        } else if (engineSymbolPresent) {
            basebandRes = english
                ? "PASS (qp_ims_reg_config / qipcall found)"
                : "通过（检出 qp_ims_reg_config / qipcall 引擎符号）";
        } else {
            basebandRes = english
                ? "FAIL (No qipcall IMS symbol in modem firmware)"
                : "未检出（当前基带镜像不含 qipcall IMS 引擎）";
        }
        // Four cases for wolverine. A set but incompatible baseband prop replaces the result with
        // FAIL. With no su and no contents, a note is appended only if the prop is non-empty. A
        // compatible prop plus AAB982 contents appends PASS, and anything else replaces the result
        // with FAIL. Example: an empty baseband with su available skips the first two cases, fails
        // the compatibility check because the prop lacks the tokens, and ends in FAIL showing
        // 'unknown'.
        if (romAware) {
            if (!basebandTrim.isEmpty() && !isPassportBasebandPropCompatible(basebandTrim)) {
                basebandRes = english
                    ? "FAIL (Incompatible Passport modem '" + safeText(basebandTrim) + "' — flash BlackBerry Android AAB982 NON-HLOS.bin first)"
                    : "不兼容（当前基带 '" + safeText(basebandTrim) + "' 非 AAB982 DI.4.0.1-00158 正式版，请先刷入 AAB982 NON-HLOS.bin）";
            } else if (!suAvailable && (contentsTxt == null || contentsTxt.trim().isEmpty())) {
                if (!basebandTrim.isEmpty()) {
                    basebandRes += english
                        ? " | Baseband prop OK (" + safeText(basebandTrim) + "; connect PC ADB Root to verify AAB982)"
                        : " | 基带属性匹配 (" + safeText(basebandTrim) + "，连电脑 ADB Root 核验 AAB982 容器)";
                }
            } else if (isPassportBasebandCompatible(basebandTrim, contentsTxt)) {
                basebandRes += english
                    ? " | Baseband PASS (" + safeText(basebandTrim) + " / AAB982)"
                    : " | 基带版本通过 (" + safeText(basebandTrim) + " / AAB982)";
            } else {
                basebandRes = english
                    ? "FAIL (Incompatible Passport modem '" + safeText(basebandTrim) + "' or missing build_id:AAB982 — flash BlackBerry Android AAB982 NON-HLOS.bin first)"
                    : "不兼容（当前基带 '" + safeText(basebandTrim) + "' 或缺少 build_id:AAB982 正式版容器，请先刷入 AAB982 NON-HLOS.bin）";
            }
        }

        // Read only inside the supported-SDK branch, where sdk is 30, 31 or 32, so the last label
        // stands for 32.
        String sdkLabel = sdk == 30 ? "Android 11" : (sdk == 31 ? "Android 12" : "Android 12.1");
        String romRes;
        if (isSupportedAndroidSdk(sdk)) {
            // prebuiltApkCompatible mirrors test-keys in the build tags, and release-keys builds
            // get WARN rather than FAIL.
            if (match.prebuiltApkCompatible) {
                romRes = english
                    ? "PASS (" + sdkLabel + " SDK " + sdk + " + test-keys; prebuilt APK installs directly)"
                    : "通过（" + sdkLabel + " SDK " + sdk + " + test-keys，可直接安装预编译 APK）";
            } else {
                romRes = english
                    ? "WARN (" + sdkLabel + " SDK " + sdk + " + release-keys; sign with ROM platform key or use rom-integration/)"
                    : "注意（" + sdkLabel + " SDK " + sdk + " + release-keys 官方签名，需用 ROM 平台密钥重签或放入 priv-app）";
            }
            // A non-empty ROM-bundled authority takes precedence over the Android 12 note; at most
            // one suffix is appended.
            if (!romBundled.isEmpty()) {
                romRes += english
                    ? " | Active ROM-bundled IMS detected (" + safeText(romBundled) + "); supports EFS-Only (reuse built-in) or Replace with official org.beldanex.qcom32ims (test-keys, reversible)"
                    : " | 检出启用中的 ROM 内置 IMS（" + safeText(romBundled) + "），支持「仅配置基带 EFS（复用内置）」或「停用内置并替换重刷官方版（需 test-keys，可回滚）」";
            } else if (sdk >= 31 && romAware) {
                romRes += english
                    ? " | Standalone Android 12 deploy on clean ROMs is not yet live-verified"
                    : " | 无内置 IMS 的纯净 Android 12 独立部署尚未真机验证";
            }
        } else {
            romRes = english
                ? "FAIL (SDK " + sdk + ", requires Android 11 / 12 SDK 30-32)"
                : "未满足（当前 SDK " + sdk + "，需 Android 11 / 12 · LineageOS 18.1 / 19.1）";
        }

        // Replaces Gate 1 entirely, whatever the SDK or key result, just as the deploy safety
        // guard exits 23 on a running legacy daemon.
        if (legacyDaemonConflict) {
            romRes = english
                ? "FAIL (Legacy vendor imsqmidaemon active [" + safeText(legacyDaemonStatus) + "] — upgrade to Enforcing LineageOS 18.1 20260129+)"
                : "冲突拦截（检出旧版 ROM 残留 imsqmidaemon 运行中 [" + safeText(legacyDaemonStatus) + "]，开启 IMS_enable=01 会导致重启无信号；请先升级 Enforcing 版 LineageOS 18.1）";
        }

        String rildRes;
        // Without su, a missing socket is only INFO because an unprivileged app may not see it
        // under SELinux; with su, a miss is WARN.
        if (rildPresent) {
            rildRes = english ? "PASS (/dev/socket/qmux_radio/rild_ims0 present)" : "已检出 (/dev/socket/qmux_radio/rild_ims0)";
        } else if (suAvailable) {
            rildRes = english ? "WARN (rild_ims0 not found)" : "未发现 rild_ims0 套接字";
        } else {
            rildRes = english
                ? "INFO (Connect PC ADB Root or su to verify /dev/socket/qmux_radio/rild_ims0)"
                : "待核验（普通应用权限受 SELinux 限制，连电脑点「只读体检」可精确核验）";
        }

        String diagRes;
        // Same three-level scheme as the rild socket: present, missing with su, unverifiable
        // without su.
        if (diagPresent) {
            diagRes = english ? "PASS (/dev/diag character node present)" : "已检出 (/dev/diag 诊断节点)";
        } else if (suAvailable) {
            diagRes = english ? "WARN (/dev/diag not found)" : "未发现 /dev/diag 节点";
        } else {
            diagRes = english
                ? "INFO (Verify via PC Read-Only Check)"
                : "待核验（连电脑桌面端一键只读体检可精确核验）";
        }

        String mixerRes;
        // Gate 4 never fails; a missing voice route is only WARN.
        if (mixerVoicePresent) {
            mixerRes = english ? "PASS (Voice-MMode1 / voice-ims found in mixer_paths)" : "通过（mixer_paths 检出 Voice-MMode1 / voice-ims 通话路由）";
        } else {
            mixerRes = english ? "WARN (Check /vendor/etc/mixer_paths.xml for Voice-MMode1)" : "待核查（建议检查 /vendor/etc/mixer_paths.xml 是否含 Voice-MMode1）";
        }

        // Device-supplied strings go through safeText, while catalog fields are appended as they
        // stand, although some detail texts embed the raw model, board or ABI.
        StringBuilder sb = new StringBuilder();
        if (english) {
            sb.append("=== Qcom VoLTE Read-Only Readiness & AI Porting Report ===\n");
            sb.append("Device       : ").append(safeText(manufacturer)).append(" ").append(safeText(model)).append(" (").append(safeText(device)).append(")\n");
            sb.append("SoC / ABI    : ").append(safeText(board)).append(" / ").append(safeText(primaryAbi)).append(" | SDK ").append(sdk).append(" | SELinux=").append(safeText(selinux)).append("\n");
            sb.append("Catalog Match: ").append(match.displayNameEn).append(" [").append(match.familyId).append("]\n");
            sb.append("Route        : ").append(match.route).append("\n");
            sb.append("Summary      : ").append(match.detailEn).append("\n\n");
            sb.append("[4-Gate Read-Only Check (Zero EFS Writes)]\n");
            sb.append("  Gate 1 (ROM & Key)   : ").append(romRes).append("\n");
            sb.append("  Gate 2 (RIL & Diag)  : ").append(rildRes).append(" | ").append(diagRes).append("\n");
            sb.append("  Gate 3 (Modem IMS)   : ").append(basebandRes).append("\n");
            sb.append("  Gate 4 (Audio HAL)   : ").append(mixerRes).append("\n\n");
            sb.append("[How to Adapt Your Phone Yourself with AI + GitHub]\n");
            sb.append("  Why EFS write is locked: Passport's IMS APN is /pdp_profiles/profile4, Priv uses WDS profile3 +\n");
            sb.append("  QMI_DSD + Standalone DCM, whereas Samsung/Xiaomi/OnePlus/Sony may use those slots for data/MMS.\n");
            sb.append("  1. Clone the source-available repo (PolyForm Noncommercial 1.0.0; commercial license available): ").append(GITHUB_REPO_URL).append("\n");
            sb.append("  2. Open the repo folder in Claude Code, Cursor, Codex, Gemini CLI, or Antigravity\n");
            sb.append("     (it includes the built-in `.agents/skills/qcom-volte/` & `.claude/skills/qcom-volte/` AI Skill!).\n");
            sb.append("  3. Connect USB, paste this report, and tell your AI assistant:\n");
            sb.append("     \"Run the qcom-volte 4-Gate read-only inspection on my connected ").append(safeText(model)).append(" (").append(safeText(device)).append("),\n");
            sb.append("      decode /pdp_profiles/ safely without overwriting data/MMS slots, and help me build its profile.json.\"\n");
        } else {
            sb.append("=== Qcom VoLTE 多机型只读适配体检与 AI 自助适配报告 ===\n");
            sb.append("当前设备   : ").append(safeText(manufacturer)).append(" ").append(safeText(model)).append(" (").append(safeText(device)).append(")\n");
            sb.append("平台与系统 : ").append(safeText(board)).append(" / ").append(safeText(primaryAbi)).append(" | SDK ").append(sdk).append(" | SELinux=").append(safeText(selinux)).append("\n");
            sb.append("识别机系   : ").append(match.displayNameZh).append(" [").append(match.familyId).append("]\n");
            sb.append("当前路由   : ").append(match.route).append("\n");
            sb.append("评估结论   : ").append(match.detailZh).append("\n\n");
            sb.append("【四门禁 100% 只读体检（零基带写入）】\n");
            sb.append("  Gate 1 (ROM 与签名) : ").append(romRes).append("\n");
            sb.append("  Gate 2 (RIL 与诊断) : ").append(rildRes).append(" | ").append(diagRes).append("\n");
            sb.append("  Gate 3 (基带引擎)   : ").append(basebandRes).append("\n");
            sb.append("  Gate 4 (音频通路)   : ").append(mixerRes).append("\n\n");
            sb.append("【如何使用 AI + GitHub 项目自行适配本机型？】\n");
            sb.append("  为什么默认锁定写基带：Passport 的 IMS 槽位是 /pdp_profiles/profile4，Priv 为 WDS profile3 + QMI_DSD + Standalone DCM；\n");
            sb.append("  而三星 S5、小米 4、一加 1、索尼 Z2/Z3、LG G3 等机型的槽位可能是彩信或上网配置，盲写会破坏移动数据。\n");
            sb.append("  项目已在 GitHub 内置多智能体 AI Skill，您可以用 AI 助手安全自助对应：\n");
            sb.append("  1. 在电脑克隆源码可见仓库（PolyForm Noncommercial 1.0.0 + 商业授权）：").append(GITHUB_REPO_URL).append("\n");
            sb.append("  2. 用 Claude Code、Cursor、Codex、Gemini CLI 或 Antigravity 打开仓库目录\n");
            sb.append("     （会自动加载仓库内置的 `.agents/skills/qcom-volte/` 与 `.claude/skills/qcom-volte/` 适配技能）；\n");
            sb.append("  3. 手机连上电脑 USB，复制本报告发给 AI 并输入：\n");
            sb.append("     「请按仓库内置 qcom-volte 技能对这台 ").append(safeText(model)).append(" (").append(safeText(device)).append(") 执行只读 4-Gate 体检，\n");
            sb.append("      只读解码 /pdp_profiles/ 找出安全的 IMS 槽位并生成专属 profile.json 完成适配。」\n");
        }
        return sb.toString();
    }

    /**
     * Null or blank becomes "unknown"; other values are trimmed, then long digit runs are replaced
     * by redactSensitiveDigits.
     */
    private static String safeText(String value) {
        return value == null || value.trim().isEmpty() ? "unknown" : redactSensitiveDigits(value.trim());
    }

    /**
     * 32 digest bytes give 64 lowercase hex characters. Masking with 0xff yields 0–255, so each
     * byte prints as exactly two digits. A missing algorithm is rethrown as an unchecked
     * exception.
     */
    public static String sha256Hex(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data);
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 unavailable", ex);
        }
    }

    /** Replaces runs of 11 to 20 digits with a redaction placeholder. */
    public static String redactSensitiveDigits(String value) {
        // Null or empty returns "" rather than null. Example: "id 12345678901 x" becomes "id
        // <REDACTED_DIGITS> x", while a 10-digit run is kept.
        if (value == null || value.isEmpty()) {
            return "";
        }
        return PII_DIGITS.matcher(value).replaceAll("<REDACTED_DIGITS>");
    }

    /**
     * Only the first comma-separated entry of each argument is used. Example: numeric
     * "46001,46011" with operator "A,B" gives the 46001 group label followed by " · A". A blank
     * operator becomes "UNKNOWN", a blank code becomes "No SIM / Unknown", and unlisted codes show
     * as "PLMN " plus the code.
     */
    public static String formatCarrierLabel(String numeric, String operatorName) {
        String code = numeric == null ? "" : numeric.trim();
        if (code.contains(",")) {
            code = code.split(",", 2)[0].trim();
        }
        String name = operatorName == null || operatorName.trim().isEmpty()
            ? "UNKNOWN"
            : operatorName.trim();
        if (name.contains(",")) {
            name = name.split(",", 2)[0].trim();
        }
        String carrier;
        // A String switch compares with equals, so the code must be exactly one of these
        // five-digit strings; the trim above lets " 46001" match.
        switch (code) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                carrier = "China Mobile (" + code + ")";
                break;
            case "46001":
            case "46006":
            case "46009":
                carrier = "China Unicom (" + code + ")";
                break;
            case "46003":
            case "46005":
            case "46011":
            case "46012":
                carrier = "China Telecom (" + code + ")";
                break;
            case "46015":
            case "46020":
                carrier = "China Broadnet (" + code + ")";
                break;
            default:
                if (code.isEmpty()) {
                    carrier = "No SIM / Unknown";
                } else {
                    carrier = "PLMN " + code;
                }
        }
        return carrier + " · " + name;
    }

    /**
     * Nine-argument form passes a null simState, so simAbsent is always false through this
     * overload.
     */
    public static StatusSnapshot parseStatusSummary(
        String model,
        String device,
        int sdk,
        boolean suAvailable,
        String coreStatusText,
        String runtimeMetricsJson,
        String rawTelemetry,
        String simPlmn,
        String simOperatorName
    ) {
        return parseStatusSummary(
            model,
            device,
            sdk,
            suAvailable,
            coreStatusText,
            runtimeMetricsJson,
            rawTelemetry,
            simPlmn,
            simOperatorName,
            null,
            false
        );
    }

    public static StatusSnapshot parseStatusSummary(
        String model,
        String device,
        int sdk,
        boolean suAvailable,
        String coreStatusText,
        String runtimeMetricsJson,
        String rawTelemetry,
        String simPlmn,
        String simOperatorName,
        String simState,
        boolean serviceStateUnknown
    ) {
        // verifiedProfile follows matchVerifiedDeviceProfile, so venice on SDK 30 counts as
        // verified here as well as wolverine.
        String profileId = matchVerifiedDeviceProfile(model, device, sdk);
        boolean verifiedProfile = profileId != null;
        String core = coreStatusText == null ? "" : coreStatusText;
        String metrics = runtimeMetricsJson == null ? "" : runtimeMetricsJson;
        String raw = rawTelemetry == null ? "" : rawTelemetry;

        // Either marker in the core status marks the IMS service as active.
        boolean imsActivated =
            core.contains("QCOM32_VOLTE_IMS_V1") || core.contains("PASSPORT_VOLTE_IMS_V1");
        // Telemetry counts as available when su exists, the service reported its marker, or any
        // metrics text was supplied.
        boolean privilegedMetrics = suAvailable || imsActivated || !metrics.trim().isEmpty();
        // Takes the first "package=" token up to whitespace, or null when there is none.
        String imsPkg = extractValue(core, "package=([^\\s]+)");
        // ROM-bundled if the reported package is exactly ROM_BUNDLED_IMS_PKG or the status says
        // imsOrigin=rom_bundled.
        boolean romBundled = ROM_BUNDLED_IMS_PKG.equals(imsPkg)
            || core.contains("imsOrigin=rom_bundled");
        boolean imsInstalled = imsActivated
            || core.contains("package=" + IMS_PKG)
            || core.contains("package=" + LEGACY_IMS_PKG)
            || romBundled;

        // Fills a missing package name: the ROM-bundled package if that was flagged, IMS_PKG when
        // anything else showed an install, else "".
        if (imsPkg == null) {
            if (romBundled) {
                imsPkg = ROM_BUNDLED_IMS_PKG;
            } else if (imsInstalled) {
                imsPkg = IMS_PKG;
            } else {
                imsPkg = "";
            }
        }
        String version = extractValue(core, "version=([^\\s]+)");

        boolean rilConnected = core.contains("rilConnected=true");
        Integer pdpConnected = extractMetric(metrics, "pdp_connected");
        Integer regStatus = extractMetric(metrics, "reg_status");
        Integer volteStatus = extractMetric(metrics, "voip");
        // All three metrics must be present with these exact values: pdp_connected 1, reg_status
        // 2, voip 2. Example: {"pdp_connected":1,"reg_status":2,"voip":1} gives false, and a
        // missing key also gives false.
        boolean qmiRegistered =
            pdpConnected != null
                && pdpConnected == 1
                && regStatus != null
                && regStatus == 2
                && volteStatus != null
                && volteStatus == 2;
        // Either the framework dump shows mImsRegistered=true or the service published its own
        // registration flag.
        boolean frameworkRegistered =
            raw.contains("mImsRegistered=true") || core.contains("publishedFrameworkReg=1");

        String plmn = simPlmn == null ? "" : simPlmn.trim();
        // The SIM counts as absent only when simState was supplied but blank, no PLMN is known and
        // the service state is not unknown. The result becomes radioUnavailable in the snapshot.
        boolean simAbsent = simState != null
            && simState.trim().isEmpty()
            && plmn.isEmpty()
            && !serviceStateUnknown;
        // A null profile id becomes the generic read-only id; the carrier label is built from the
        // untrimmed inputs, which formatCarrierLabel trims itself.
        return new StatusSnapshot(
            profileId == null ? "generic-qcom32-readonly" : profileId,
            verifiedProfile,
            suAvailable,
            privilegedMetrics,
            imsInstalled,
            imsPkg,
            romBundled,
            version,
            rilConnected,
            qmiRegistered,
            frameworkRegistered,
            formatCarrierLabel(simPlmn, simOperatorName),
            simAbsent
        );
    }

    /**
     * Compiles the pattern on every call and returns group 1 of the first match, or null.
     */
    private static String extractValue(String raw, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(raw);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Tries the JSON form first, then key=value, and Pattern.quote makes the key literal. Example:
     * "\"reg_status\": 2" and "reg_status=2" both give 2, while "xreg_status=2" gives null because
     * \b needs a boundary before the key. A value beyond int range makes parseInt throw and gives
     * null, and null or empty inputs give null.
     */
    public static Integer extractMetric(String raw, String key) {
        if (raw == null || key == null || raw.isEmpty() || key.isEmpty()) {
            return null;
        }
        String quotedKey = Pattern.quote(key);
        String value = extractValue(raw, "\"" + quotedKey + "\"\\s*:\\s*(-?\\d+)");
        if (value == null) {
            value = extractValue(raw, "\\b" + quotedKey + "=(-?\\d+)");
        }
        if (value == null) {
            return null;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Single quotes stop sh from expanding anything inside. Rejecting quote, CR and LF means the
     * value cannot close the quoting or begin a new command line. Example: /data/x y becomes
     * '/data/x y'. Null or empty throws IllegalArgumentException.
     */
    public static String quoteSh(String path) {
        if (path == null || path.isEmpty() || path.contains("'") || path.contains("\n") || path.contains("\r")) {
            throw new IllegalArgumentException("Unsafe shell path: " + path);
        }
        return "'" + path + "'";
    }

    /**
     * Rollback guard: any family codename passes, and anything else prints
     * ERR_UNVERIFIED_EFS_PROFILE and exits 21.
     */
    private static String passportDeviceGuardLines() {
        return "DEV=$(getprop ro.product.device)\n"
            + "case \"$DEV\" in\n"
            + "  wolverine|oslo|wichita|keian|wseries|windermere) ;;\n"
            + "  *) echo \"ERR_UNVERIFIED_EFS_PROFILE:$DEV\"; exit 21 ;;\n"
            + "esac\n";
    }

    /**
     * Deploy and upgrade guard: only exactly "wolverine" passes, matching verifyPassportIdentity;
     * anything else exits 21.
     */
    private static String verifiedDeployGuardLines() {
        return "DEV=$(getprop ro.product.device)\n"
            + "case \"$DEV\" in\n"
            + "  wolverine) ;;\n"
            + "  *) echo \"ERR_UNVERIFIED_EFS_PROFILE:$DEV\"; exit 21 ;;\n"
            + "esac\n";
    }

    /**
     * Runs only when pm path finds the legacy package: it clears overrides, then uninstalls. Every
     * step ends in || true, so an absent or failing legacy app never aborts a set -e script.
     */
    private static String legacyCleanupLines() {
        return "if pm path " + LEGACY_IMS_PKG + " >/dev/null 2>&1; then\n"
            + "  am broadcast -n " + LEGACY_IMS_PKG + "/.VolteAdminReceiver -a "
            + LEGACY_IMS_PKG + ".ACTION_ADMIN --es op clear_override --es cmd clear_override"
            + " --include-stopped-packages || true\n"
            + "  pm uninstall " + LEGACY_IMS_PKG + " || true\n"
            + "fi\n";
    }

    /**
     * Checks in order: SIM loaded (exit 22), legacy init services running or restarting (23),
     * legacy sys.ims status props (23), baseband prop (24), firmware contents (25). The rejected
     * baseband tokens come first because sh case takes the first matching arm, and the accepted
     * arm needs DI.4.0.1 before AAAAANAZM. Firmware text is read from four paths: any build_id
     * starting AAA fails first, then a case-insensitive build_id AAB982 line is required.
     */
    private static String passportDeploySafetyGuardLines() {
        return "SIM_ST=$(getprop gsm.sim.state)\n"
            + "case \"$SIM_ST\" in\n"
            + "  *LOADED*) ;;\n"
            + "  *) echo \"ERR_SIM_NOT_LOADED:gsm.sim.state=$SIM_ST (Insert active 4G USIM and disable Airplane Mode first)\"; exit 22 ;;\n"
            + "esac\n"
            + "for SVC in imsqmidaemon imsdatadaemon ims_rtp_daemon imscmservice; do\n"
            + "  ST=$(getprop init.svc.$SVC)\n"
            + "  case \"$ST\" in\n"
            + "    running|restarting)\n"
            + "      echo \"ERR_LEGACY_IMS_DAEMON_CONFLICT:$SVC=$ST (Older Permissive ROM runs legacy vendor imsqmidaemon which collides with Stage 6A IMS_enable=01 after reboot; upgrade to Enforcing LineageOS 18.1 20260129+ first)\"; exit 23 ;;\n"
            + "  esac\n"
            + "done\n"
            + "if [ \"$(getprop sys.ims.QMI_DAEMON_STATUS)\" = \"1\" ] || [ \"$(getprop sys.ims.DATA_DAEMON_STATUS)\" = \"1\" ]; then\n"
            + "  echo \"ERR_LEGACY_IMS_DAEMON_CONFLICT:sys.ims_active=1 (Upgrade to Enforcing LineageOS 18.1 20260129+ without legacy vendor imsqmidaemon)\"; exit 23\n"
            + "fi\n"
            + "BB_VER=$(getprop gsm.version.baseband)\n"
            + "case \"$BB_VER\" in\n"
            + "  *DI.2.0.1*|*AAAAANPZM*) echo \"ERR_INCOMPATIBLE_PASSPORT_BASEBAND:baseband=$BB_VER\"; exit 24 ;;\n"
            + "  *DI.4.0.1*AAAAANAZM*) ;;\n"
            + "  *) echo \"ERR_INCOMPATIBLE_PASSPORT_BASEBAND:baseband=$BB_VER (Expected BlackBerry Android AAB982 .DI.4.0.1-00158-M8974AAAAANAZM-1)\"; exit 24 ;;\n"
            + "esac\n"
            + "FW_TXT=$(cat /firmware/IMAGE/CONTENTS.TXT /firmware/image/contents.txt /vendor/firmware_mnt/IMAGE/CONTENTS.TXT /vendor/firmware_mnt/image/contents.txt 2>/dev/null || true)\n"
            + "case \"$FW_TXT\" in\n"
            + "  *build_id:AAA*|*BUILD_ID:AAA*)\n"
            + "    echo \"ERR_LEGACY_AAA_BASEBAND:Older engineering AAA* NON-HLOS.bin detected; flash BlackBerry Android AAB982 NON-HLOS.bin first\"; exit 25 ;;\n"
            + "esac\n"
            + "if ! printf '%s\\n' \"$FW_TXT\" | grep -iqE '^[[:space:]]*build_id[[:space:]]*:[[:space:]]*AAB982([[:space:]]|$)'; then\n"
            + "  echo \"ERR_UNVERIFIED_FIRMWARE_BUILD_ID:AAB982 is required\"; exit 25\n"
            + "fi\n";
    }

    // Best-effort live stop of the legacy vendor IMS daemons after clearing their status props.
    private static String stopLegacyVendorImsDaemonsLines() {
        // Stops the services in the reverse order of the deploy guard's list; every step ends in
        // || true, so missing props or services never abort rollback.
        return "setprop sys.ims.DATA_DAEMON_STATUS 0 2>/dev/null || true\n"
            + "setprop sys.ims.QMI_DAEMON_STATUS 0 2>/dev/null || true\n"
            + "for SVC in imscmservice ims_rtp_daemon imsdatadaemon imsqmidaemon; do\n"
            + "  stop \"$SVC\" 2>/dev/null || true\n"
            + "done\n";
    }

    /**
     * An installed package counts as active unless its exact "package:<name>" line appears in the
     * disabled list. An active package exits 26. Only the plain deploy and upgrade scripts include
     * this guard.
     */
    private static String romBundledImsConflictGuardLines() {
        return "DIS_PKGS=$(pm list packages -d 2>/dev/null || true)\n"
            + "for RPKG in " + ROM_BUNDLED_IMS_PKG + "; do\n"
            + "  if pm path \"$RPKG\" >/dev/null 2>&1 && ! printf '%s\\n' \"$DIS_PKGS\" | grep -qx \"package:$RPKG\"; then\n"
            + "    echo \"ERR_ROM_BUNDLED_IMS_PRESENT:$RPKG (Active ROM-bundled IMS detected; use EFS-only or Replace-ROM-IMS mode instead)\"\n"
            + "    exit 26\n"
            + "  fi\n"
            + "done\n";
    }

    /**
     * Exits 27 unless ro.build.tags contains test-keys; used by both replace scripts and both
     * venice install scripts.
     */
    private static String testKeysGuardLines() {
        return "BUILD_TAGS=$(getprop ro.build.tags)\n"
            + "case \"$BUILD_TAGS\" in\n"
            + "  *test-keys*) ;;\n"
            + "  *) echo \"ERR_RELEASE_KEYS_INCOMPATIBLE:ro.build.tags=$BUILD_TAGS (Use EFS-only mode on non-test-keys ROMs)\"; exit 27 ;;\n"
            + "esac\n";
    }

    /**
     * Defines restore_bundled for later failure paths, then disables every enabled ROM-bundled
     * package. CREATED_SUP_FLAG and DISABLED_BUNDLED record what this run did, so restore_bundled
     * undoes only that. The flush wait polls the restrictions file's mtime every 0.5 s, 24 times
     * (about 12 s), for a change, then syncs. The flag is written only if none exists, before the
     * supervisor is stopped, and a failed disable-user restores and exits 28.
     */
    private static String replaceRomBundledPreambleLines() {
        return "CREATED_SUP_FLAG=0\n"
            + "DISABLED_BUNDLED=''\n"
            + "wait_pkg_restrictions_flush() {\n"
            + "  OLD_MT=\"$1\"\n"
            + "  if [ -z \"$OLD_MT\" ]; then sync || true; return 0; fi\n"
            + "  I=0\n"
            + "  while [ \"$I\" -lt 24 ]; do\n"
            + "    CUR_MT=$(stat -c %Y /data/system/users/0/package-restrictions.xml 2>/dev/null || true)\n"
            + "    if [ -n \"$CUR_MT\" ] && [ \"$CUR_MT\" != \"$OLD_MT\" ]; then break; fi\n"
            + "    sleep 0.5\n"
            + "    I=$((I + 1))\n"
            + "  done\n"
            + "  sync || true\n"
            + "}\n"
            + "restore_bundled() {\n"
            + "  OLD_PR=$(stat -c %Y /data/system/users/0/package-restrictions.xml 2>/dev/null || true)\n"
            + "  for RPKG in $DISABLED_BUNDLED; do\n"
            + "    pm enable --user 0 \"$RPKG\" >/dev/null 2>&1 || pm enable \"$RPKG\" >/dev/null 2>&1 || true\n"
            + "  done\n"
            + "  if [ -n \"$DISABLED_BUNDLED\" ]; then wait_pkg_restrictions_flush \"$OLD_PR\"; fi\n"
            + "  if [ \"$CREATED_SUP_FLAG\" = \"1\" ] && [ -f " + ROM_IMS_SUPERVISOR_DISABLE_FLAG + " ] && grep -q 'Qcom32 VoLTE' " + ROM_IMS_SUPERVISOR_DISABLE_FLAG + " 2>/dev/null; then\n"
            + "    rm -f " + ROM_IMS_SUPERVISOR_DISABLE_FLAG + " && sync || true\n"
            + "  fi\n"
            + "}\n"
            + "DIS_PKGS=$(pm list packages -d 2>/dev/null || true)\n"
            + "ACTIVE_BUNDLED=''\n"
            + "for RPKG in " + ROM_BUNDLED_IMS_PKG + "; do\n"
            + "  if pm path \"$RPKG\" >/dev/null 2>&1 && ! printf '%s\\n' \"$DIS_PKGS\" | grep -qx \"package:$RPKG\"; then\n"
            + "    ACTIVE_BUNDLED=\"$ACTIVE_BUNDLED $RPKG\"\n"
            + "  fi\n"
            + "done\n"
            + "if [ -n \"$ACTIVE_BUNDLED\" ]; then\n"
            + "  if [ ! -e " + ROM_IMS_SUPERVISOR_DISABLE_FLAG + " ]; then\n"
            + "    printf '%s\\n' '" + ROM_IMS_SUPERVISOR_MARKER + "' > " + ROM_IMS_SUPERVISOR_DISABLE_FLAG + "\n"
            + "    chmod 0644 " + ROM_IMS_SUPERVISOR_DISABLE_FLAG + " && sync\n"
            + "    CREATED_SUP_FLAG=1\n"
            + "  fi\n"
            + "  stop " + ROM_IMS_SUPERVISOR_SERVICE + " 2>/dev/null || true\n"
            + "  OLD_PR=$(stat -c %Y /data/system/users/0/package-restrictions.xml 2>/dev/null || true)\n"
            + "  for RPKG in $ACTIVE_BUNDLED; do\n"
            + "    am broadcast -n \"$RPKG/.VolteAdminReceiver\" -a \"$RPKG.ACTION_ADMIN\" --es op clear_override --es cmd clear_override"
            + " --include-stopped-packages >/dev/null 2>&1 || true\n"
            + "    rm -f \"/data/user_de/0/com.android.phone/files/carrierconfig-$RPKG-\"*.xml /data/user_de/0/com.android.phone/files/*override*.xml || true\n"
            + "    if ! pm disable-user --user 0 \"$RPKG\"; then restore_bundled; exit 28; fi\n"
            + "    DISABLED_BUNDLED=\"$DISABLED_BUNDLED $RPKG\"\n"
            + "  done\n"
            + "  wait_pkg_restrictions_flush \"$OLD_PR\"\n"
            + "fi\n";
    }

    /**
     * Order: wolverine guard, ROM-bundled guard, safety guard, temp copies, inspect, stage-6A
     * provisioning, APK install, apply_override. Under set -e any unguarded failure stops the
     * script, so an install failure happens after EFS was already provisioned. The trap removes
     * the temp copies on every exit, and only a full run prints the final marker.
     */
    public static String buildRootDeployScript(String sourceDir, String targetDir) {
        String src = quoteSh(sourceDir);
        String out = quoteSh(targetDir);
        return "set -e\n"
            + verifiedDeployGuardLines()
            + romBundledImsConflictGuardLines()
            + passportDeploySafetyGuardLines()
            + "TMP_PROV='/data/local/tmp/pp_regconfig_provision_v6'\n"
            + "TMP_APK='/data/local/tmp/Qcom32VolteIms.apk'\n"
            + "trap 'rm -f /data/local/tmp/pp_regconfig_provision_v6 /data/local/tmp/Qcom32VolteIms.apk' EXIT\n"
            + legacyCleanupLines()
            + "mkdir -p " + out + "\n"
            + "cp " + src + "/pp_regconfig_provision_v6 \"$TMP_PROV\"\n"
            + "cp " + src + "/Qcom32VolteIms.apk \"$TMP_APK\"\n"
            + "chmod 0700 \"$TMP_PROV\"\n"
            + "chmod 0644 \"$TMP_APK\"\n"
            + "\"$TMP_PROV\" --inspect-state > " + out + "/efs-inspect-before.txt\n"
            + "\"$TMP_PROV\" --provision-stage6a > " + out + "/efs-provision-stage6a.txt\n"
            + "cat " + out + "/efs-provision-stage6a.txt\n"
            + "pm install -r \"$TMP_APK\"\n"
            + "am broadcast -n " + IMS_PKG + "/.VolteAdminReceiver -a "
            + IMS_PKG + ".ACTION_ADMIN --es op apply_override --es cmd apply_override --ez reboot_required true --include-stopped-packages\n"
            + "echo 'DEPLOY_STAGE6A_AND_APK_OK'\n";
    }

    /**
     * No ROM-bundled guard, APK install or override broadcast: any IMS app already present,
     * including a ROM-bundled one, is left in place.
     */
    public static String buildRootDeployEfsOnlyScript(String sourceDir, String targetDir) {
        String src = quoteSh(sourceDir);
        String out = quoteSh(targetDir);
        return "set -e\n"
            + verifiedDeployGuardLines()
            + passportDeploySafetyGuardLines()
            + "TMP_PROV='/data/local/tmp/pp_regconfig_provision_v6'\n"
            + "trap 'rm -f /data/local/tmp/pp_regconfig_provision_v6' EXIT\n"
            + "mkdir -p " + out + "\n"
            + "cp " + src + "/pp_regconfig_provision_v6 \"$TMP_PROV\"\n"
            + "chmod 0700 \"$TMP_PROV\"\n"
            + "\"$TMP_PROV\" --inspect-state > " + out + "/efs-inspect-before.txt\n"
            + "\"$TMP_PROV\" --provision-stage6a > " + out + "/efs-provision-stage6a.txt\n"
            + "cat " + out + "/efs-provision-stage6a.txt\n"
            + "echo 'DEPLOY_STAGE6A_EFS_ONLY_OK'\n";
    }

    // Replace a ROM-bundled IMS with the official org.beldanex.qcom32ims APK.
    public static String buildRootDeployReplaceRomImsScript(String sourceDir, String targetDir) {
        // Unlike plain deploy, the APK is installed before any EFS write. If the install fails,
        // restore_bundled re-enables the ROM package and removes a flag it created, and the script
        // exits 29 with the zero-EFS marker. test-keys are required, and there is no ROM-bundled
        // guard because disabling that package is the point.
        String src = quoteSh(sourceDir);
        String out = quoteSh(targetDir);
        return "set -e\n"
            + verifiedDeployGuardLines()
            + testKeysGuardLines()
            + passportDeploySafetyGuardLines()
            + "TMP_PROV='/data/local/tmp/pp_regconfig_provision_v6'\n"
            + "TMP_APK='/data/local/tmp/Qcom32VolteIms.apk'\n"
            + "trap 'rm -f /data/local/tmp/pp_regconfig_provision_v6 /data/local/tmp/Qcom32VolteIms.apk' EXIT\n"
            + legacyCleanupLines()
            + "mkdir -p " + out + "\n"
            + "cp " + src + "/pp_regconfig_provision_v6 \"$TMP_PROV\"\n"
            + "cp " + src + "/Qcom32VolteIms.apk \"$TMP_APK\"\n"
            + "chmod 0700 \"$TMP_PROV\"\n"
            + "chmod 0644 \"$TMP_APK\"\n"
            + replaceRomBundledPreambleLines()
            + "if ! pm install -r \"$TMP_APK\"; then restore_bundled; echo 'ERR_OFFICIAL_APK_INSTALL_FAILED_ZERO_EFS'; exit 29; fi\n"
            + "\"$TMP_PROV\" --inspect-state > " + out + "/efs-inspect-before.txt\n"
            + "\"$TMP_PROV\" --provision-stage6a > " + out + "/efs-provision-stage6a.txt\n"
            + "cat " + out + "/efs-provision-stage6a.txt\n"
            + "am broadcast -n " + IMS_PKG + "/.VolteAdminReceiver -a "
            + IMS_PKG + ".ACTION_ADMIN --es op apply_override --es cmd apply_override --ez reboot_required true --include-stopped-packages\n"
            + "echo 'DEPLOY_STAGE6A_AND_REPLACE_ROM_IMS_OK'\n";
    }

    /**
     * APK-only upgrade: no SIM or baseband guard and no EFS step, and the override broadcast omits
     * reboot_required.
     */
    public static String buildRootUpgradeApkScript(String sourceDir) {
        String src = quoteSh(sourceDir);
        return "set -e\n"
            + verifiedDeployGuardLines()
            + romBundledImsConflictGuardLines()
            + "TMP_APK='/data/local/tmp/Qcom32VolteIms.apk'\n"
            + "trap 'rm -f /data/local/tmp/Qcom32VolteIms.apk' EXIT\n"
            + legacyCleanupLines()
            + "cp " + src + "/Qcom32VolteIms.apk \"$TMP_APK\"\n"
            + "chmod 0644 \"$TMP_APK\"\n"
            + "pm install -r \"$TMP_APK\"\n"
            + "am broadcast -n " + IMS_PKG + "/.VolteAdminReceiver -a "
            + IMS_PKG + ".ACTION_ADMIN --es op apply_override --es cmd apply_override --include-stopped-packages\n"
            + "echo 'UPGRADE_APK_OK'\n";
    }

    /**
     * Same install-first restore on failure as the replace deploy, without any EFS step; the
     * override broadcast asks for a reboot.
     */
    public static String buildRootUpgradeReplaceRomImsScript(String sourceDir) {
        String src = quoteSh(sourceDir);
        return "set -e\n"
            + verifiedDeployGuardLines()
            + testKeysGuardLines()
            + "TMP_APK='/data/local/tmp/Qcom32VolteIms.apk'\n"
            + "trap 'rm -f /data/local/tmp/Qcom32VolteIms.apk' EXIT\n"
            + legacyCleanupLines()
            + "cp " + src + "/Qcom32VolteIms.apk \"$TMP_APK\"\n"
            + "chmod 0644 \"$TMP_APK\"\n"
            + replaceRomBundledPreambleLines()
            + "if ! pm install -r \"$TMP_APK\"; then restore_bundled; echo 'ERR_OFFICIAL_APK_INSTALL_FAILED_ZERO_EFS'; exit 29; fi\n"
            + "am broadcast -n " + IMS_PKG + "/.VolteAdminReceiver -a "
            + IMS_PKG + ".ACTION_ADMIN --es op apply_override --es cmd apply_override --ez reboot_required true --include-stopped-packages\n"
            + "echo 'UPGRADE_REPLACE_ROM_IMS_OK'\n";
    }

    /**
     * Accepts any family codename. Steps before the provisioner copy end in || true, but the copy,
     * chmod and --rollback-all do not, so ROLLBACK_OK means those succeeded. The re-enable wait
     * repeats the mtime polling inline because the preamble's functions are not defined in this
     * script. The supervisor flag is removed only when it carries the marker text.
     */
    public static String buildRootRollbackScript(String extractedPayloadDir) {
        String src = quoteSh(extractedPayloadDir);
        return "set -e\n"
            + passportDeviceGuardLines()
            + "TMP_PROV='/data/local/tmp/pp_regconfig_provision_v6'\n"
            + "trap 'rm -f /data/local/tmp/pp_regconfig_provision_v6' EXIT\n"
            // Stop the legacy vendor IMS daemons first (best-effort).
            + stopLegacyVendorImsDaemonsLines()
            + legacyCleanupLines()
            // Best-effort clear of the IMS overrides and the carrierconfig copies.
            + "(timeout 8 content call --uri content://" + STATUS_AUTHORITY + " --method clear_override || true) >/dev/null 2>&1 || true\n"
            + "am broadcast -n " + IMS_PKG + "/.VolteAdminReceiver -a "
            + IMS_PKG + ".ACTION_ADMIN --es op clear_override --es cmd clear_override --include-stopped-packages || true\n"
            + "rm -f /data/user_de/0/com.android.phone/files/carrierconfig-" + IMS_PKG + "-*.xml"
            + " /data/user_de/0/com.android.phone/files/carrierconfig-" + ROM_BUNDLED_IMS_PKG + "-*.xml"
            + " /data/user_de/0/com.android.phone/files/*override*.xml"
            + " || true\n"
            // Flush, then uninstall the IMS APK.
            + "sync || true\n"
            + "sleep 1\n"
            + "pm uninstall " + IMS_PKG + " || true\n"
            // Re-enable a ROM-bundled IMS disabled under Replace-ROM-IMS.
            + "OLD_PR=$(stat -c %Y /data/system/users/0/package-restrictions.xml 2>/dev/null || true)\n"
            + "RESTORED_ANY=0\n"
            + "for RPKG in " + ROM_BUNDLED_IMS_PKG + "; do\n"
            + "  if pm path \"$RPKG\" >/dev/null 2>&1; then\n"
            + "    pm enable --user 0 \"$RPKG\" >/dev/null 2>&1 || pm enable \"$RPKG\" >/dev/null 2>&1 || true\n"
            + "    RESTORED_ANY=1\n"
            + "  fi\n"
            + "done\n"
            + "if [ \"$RESTORED_ANY\" = \"1\" ] && [ -n \"$OLD_PR\" ]; then\n"
            + "  I=0\n"
            + "  while [ \"$I\" -lt 24 ]; do\n"
            + "    CUR_PR=$(stat -c %Y /data/system/users/0/package-restrictions.xml 2>/dev/null || true)\n"
            + "    if [ -n \"$CUR_PR\" ] && [ \"$CUR_PR\" != \"$OLD_PR\" ]; then break; fi\n"
            + "    sleep 0.5\n"
            + "    I=$((I + 1))\n"
            + "  done\n"
            + "  sync || true\n"
            + "fi\n"
            // Remove the Replace-ROM-IMS supervisor disable flag, but only one carrying our marker.
            + "if [ -f " + ROM_IMS_SUPERVISOR_DISABLE_FLAG + " ] && grep -q 'Qcom32 VoLTE' " + ROM_IMS_SUPERVISOR_DISABLE_FLAG + " 2>/dev/null; then\n"
            + "  rm -f " + ROM_IMS_SUPERVISOR_DISABLE_FLAG + " && sync || true\n"
            + "fi\n"
            + "setprop persist.radio.fallbackmode '' || true\n"
            + "cp " + src + "/pp_regconfig_provision_v6 \"$TMP_PROV\"\n"
            + "chmod 0700 \"$TMP_PROV\"\n"
            + "\"$TMP_PROV\" --rollback-all\n"
            + "echo 'ROLLBACK_OK'\n";
    }

    /**
     * Venice counterpart of verifiedDeployGuardLines, with its own error text and the same exit
     * 21.
     */
    private static String veniceDeviceGuardLines() {
        return "DEV=$(getprop ro.product.device)\n"
            + "case \"$DEV\" in\n"
            + "  venice) ;;\n"
            + "  *) echo \"ERR_UNVERIFIED_VENICE_DEVICE:$DEV\"; exit 21 ;;\n"
            + "esac\n";
    }

    /**
     * SIM loaded (22), a baseband prop containing either accepted token (24), and a build_id
     * AAQ289 line in one of three contents paths (25); there are no legacy daemon checks.
     */
    private static String veniceDeploySafetyGuardLines() {
        return "SIM_ST=$(getprop gsm.sim.state)\n"
            + "case \"$SIM_ST\" in\n"
            + "  *LOADED*) ;;\n"
            + "  *) echo \"ERR_SIM_NOT_LOADED:gsm.sim.state=$SIM_ST\"; exit 22 ;;\n"
            + "esac\n"
            + "BB_VER=$(getprop gsm.version.baseband)\n"
            + "case \"$BB_VER\" in\n"
            + "  *M8994FAAAANAZM*|*BO.2.6*) ;;\n"
            + "  *) echo \"ERR_INCOMPATIBLE_PRIV_BASEBAND:baseband=$BB_VER (Expected AAQ289 MPSS.BO.2.6 / M8994FAAAANAZM)\"; exit 24 ;;\n"
            + "esac\n"
            + "FW_TXT=$(cat /firmware/image/contents.txt /firmware/IMAGE/CONTENTS.TXT /vendor/firmware_mnt/image/contents.txt 2>/dev/null || true)\n"
            + "if ! printf '%s\\n' \"$FW_TXT\" | grep -iqE '^[[:space:]]*build_id[[:space:]]*:[[:space:]]*AAQ289([[:space:]]|$)'; then\n"
            + "  echo \"ERR_UNVERIFIED_PRIV_FIRMWARE_BUILD_ID:AAQ289 is required\"; exit 25\n"
            + "fi\n";
    }

    // venice (BlackBerry Priv) Root deploy: installs the 64-bit EFS provisioner + QMI ctl + APK.
    public static String buildVeniceRootDeployScript(String sourceDir, String targetDir) {
        // Order: venice guard, test-keys, safety guard, copies of two binaries and the APK,
        // inspect, IMS profile creation and DSD APN setup with the QMI tool, EFS provisioning,
        // install, apply_override. Each tool's output is saved under the target directory, and the
        // trap removes all three temp files on exit.
        String src = quoteSh(sourceDir);
        String out = quoteSh(targetDir);
        return "set -e\n"
            + veniceDeviceGuardLines()
            + testKeysGuardLines()
            + veniceDeploySafetyGuardLines()
            + "TMP_PROV='/data/local/tmp/venice_efs_provision_arm64'\n"
            + "TMP_QMI='/data/local/tmp/venice_qmi_ctl_arm64'\n"
            + "TMP_APK='/data/local/tmp/Qcom32VolteIms.apk'\n"
            + "trap 'rm -f /data/local/tmp/venice_efs_provision_arm64 /data/local/tmp/venice_qmi_ctl_arm64 /data/local/tmp/Qcom32VolteIms.apk' EXIT\n"
            + "mkdir -p " + out + "\n"
            + "cp " + src + "/venice_efs_provision_arm64 \"$TMP_PROV\"\n"
            + "cp " + src + "/venice_qmi_ctl_arm64 \"$TMP_QMI\"\n"
            + "cp " + src + "/Qcom32VolteIms.apk \"$TMP_APK\"\n"
            + "chmod 0700 \"$TMP_PROV\" \"$TMP_QMI\"\n"
            + "chmod 0644 \"$TMP_APK\"\n"
            + "\"$TMP_PROV\" --inspect-state > " + out + "/venice-efs-inspect-before.txt\n"
            + "\"$TMP_QMI\" --create-ims-profile > " + out + "/venice-wds-profile.txt\n"
            + "\"$TMP_QMI\" --dsd-set-ims-apn > " + out + "/venice-dsd-apn.txt\n"
            + "\"$TMP_PROV\" --provision-venice-volte > " + out + "/venice-efs-provision.txt\n"
            + "cat " + out + "/venice-efs-provision.txt\n"
            + "pm install -r \"$TMP_APK\"\n"
            + "am broadcast -n " + IMS_PKG + "/.VolteAdminReceiver -a "
            + IMS_PKG + ".ACTION_ADMIN --es op apply_override --es cmd apply_override --ez reboot_required true --include-stopped-packages\n"
            + "echo 'DEPLOY_VENICE_VOLTE_AND_APK_OK'\n";
    }

    /**
     * Venice APK upgrade with only the device and test-keys guards, no SIM or baseband checks and
     * no reboot_required.
     */
    public static String buildVeniceRootUpgradeApkScript(String sourceDir) {
        String src = quoteSh(sourceDir);
        return "set -e\n"
            + veniceDeviceGuardLines()
            + testKeysGuardLines()
            + "TMP_APK='/data/local/tmp/Qcom32VolteIms.apk'\n"
            + "trap 'rm -f /data/local/tmp/Qcom32VolteIms.apk' EXIT\n"
            + "cp " + src + "/Qcom32VolteIms.apk \"$TMP_APK\"\n"
            + "chmod 0644 \"$TMP_APK\"\n"
            + "pm install -r \"$TMP_APK\"\n"
            + "am broadcast -n " + IMS_PKG + "/.VolteAdminReceiver -a "
            + IMS_PKG + ".ACTION_ADMIN --es op apply_override --es cmd apply_override --include-stopped-packages\n"
            + "echo 'UPGRADE_VENICE_APK_OK'\n";
    }

    /**
     * Reverses the venice deploy: clears overrides, removes carrierconfig copies, uninstalls the
     * APK, then runs --rollback-venice-volte, which is not || true and so aborts before
     * ROLLBACK_VENICE_OK on failure. Deleting profile 3 afterwards is best effort.
     */
    public static String buildVeniceRootRollbackScript(String extractedPayloadDir) {
        String src = quoteSh(extractedPayloadDir);
        return "set -e\n"
            + veniceDeviceGuardLines()
            + "TMP_PROV='/data/local/tmp/venice_efs_provision_arm64'\n"
            + "TMP_QMI='/data/local/tmp/venice_qmi_ctl_arm64'\n"
            + "trap 'rm -f /data/local/tmp/venice_efs_provision_arm64 /data/local/tmp/venice_qmi_ctl_arm64' EXIT\n"
            + "am broadcast -n " + IMS_PKG + "/.VolteAdminReceiver -a "
            + IMS_PKG + ".ACTION_ADMIN --es op clear_override --es cmd clear_override --include-stopped-packages || true\n"
            + "rm -f /data/user_de/0/com.android.phone/files/carrierconfig-" + IMS_PKG + "-*.xml"
            + " /data/user_de/0/com.android.phone/files/*override*.xml || true\n"
            + "sync || true\n"
            + "pm uninstall " + IMS_PKG + " || true\n"
            + "cp " + src + "/venice_efs_provision_arm64 \"$TMP_PROV\"\n"
            + "cp " + src + "/venice_qmi_ctl_arm64 \"$TMP_QMI\"\n"
            + "chmod 0700 \"$TMP_PROV\" \"$TMP_QMI\"\n"
            + "\"$TMP_PROV\" --rollback-venice-volte\n"
            + "\"$TMP_QMI\" --delete-profile 3 || true\n"
            + "echo 'ROLLBACK_VENICE_OK'\n";
    }

    /**
     * Encodes with UTF-8 through String.getBytes, so null throws NullPointerException; the bytes
     * can be passed to sha256Hex.
     */
    public static byte[] utf8Bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Immutable status for display. volteHealthy, radioUnavailable and both headlines are derived
     * once, in the thirteen-argument constructor.
     */
    public static final class StatusSnapshot {
        public final String matchedProfileId;
        public final boolean isVerifiedEfsProfile;
        public final boolean suAvailable;
        public final boolean telemetryAvailable;
        public final boolean imsServicePresent;
        public final String imsPackageName;
        public final boolean romBundledIms;
        public final String imsServiceVersion;
        public final boolean rilConnected;
        public final boolean qmiRegistered;
        public final boolean frameworkRegistered;
        public final boolean volteHealthy;
        public final boolean radioUnavailable;
        public final String carrierSummary;
        public final String headlineZh;
        public final String headlineEn;

        /**
         * Ten-argument form: the package name follows imsServicePresent, ROM-bundled is false and
         * the radio is assumed available.
         */
        public StatusSnapshot(
            String matchedProfileId,
            boolean isVerifiedEfsProfile,
            boolean suAvailable,
            boolean telemetryAvailable,
            boolean imsServicePresent,
            String imsServiceVersion,
            boolean rilConnected,
            boolean qmiRegistered,
            boolean frameworkRegistered,
            String carrierSummary
        ) {
            this(
                matchedProfileId,
                isVerifiedEfsProfile,
                suAvailable,
                telemetryAvailable,
                imsServicePresent,
                imsServicePresent ? IMS_PKG : "",
                false,
                imsServiceVersion,
                rilConnected,
                qmiRegistered,
                frameworkRegistered,
                carrierSummary,
                false
            );
        }

        /**
         * As the ten-argument form, with radioUnavailable passed through.
         */
        public StatusSnapshot(
            String matchedProfileId,
            boolean isVerifiedEfsProfile,
            boolean suAvailable,
            boolean telemetryAvailable,
            boolean imsServicePresent,
            String imsServiceVersion,
            boolean rilConnected,
            boolean qmiRegistered,
            boolean frameworkRegistered,
            String carrierSummary,
            boolean radioUnavailable
        ) {
            this(
                matchedProfileId,
                isVerifiedEfsProfile,
                suAvailable,
                telemetryAvailable,
                imsServicePresent,
                imsServicePresent ? IMS_PKG : "",
                false,
                imsServiceVersion,
                rilConnected,
                qmiRegistered,
                frameworkRegistered,
                carrierSummary,
                radioUnavailable
            );
        }

        /**
         * Null defaults: profile id becomes the generic read-only id, package "", version "—" and
         * carrier "UNKNOWN".
         */
        public StatusSnapshot(
            String matchedProfileId,
            boolean isVerifiedEfsProfile,
            boolean suAvailable,
            boolean telemetryAvailable,
            boolean imsServicePresent,
            String imsPackageName,
            boolean romBundledIms,
            String imsServiceVersion,
            boolean rilConnected,
            boolean qmiRegistered,
            boolean frameworkRegistered,
            String carrierSummary,
            boolean radioUnavailable
        ) {
            this.matchedProfileId =
                matchedProfileId == null ? "generic-qcom32-readonly" : matchedProfileId;
            this.isVerifiedEfsProfile = isVerifiedEfsProfile;
            this.suAvailable = suAvailable;
            this.telemetryAvailable = telemetryAvailable;
            this.imsServicePresent = imsServicePresent;
            this.imsPackageName = imsPackageName == null ? "" : imsPackageName;
            this.romBundledIms = romBundledIms;
            this.imsServiceVersion = imsServiceVersion == null ? "—" : imsServiceVersion;
            this.rilConnected = rilConnected;
            this.qmiRegistered = qmiRegistered;
            this.frameworkRegistered = frameworkRegistered;
            // Healthy only when all four signals hold: service present, RIL connected, QMI
            // registered and framework registered.
            this.volteHealthy = imsServicePresent && rilConnected && qmiRegistered && frameworkRegistered;
            // A healthy stack never reports the radio as unavailable, whatever value was passed.
            this.radioUnavailable = radioUnavailable && !this.volteHealthy;
            this.carrierSummary = carrierSummary == null ? "UNKNOWN" : carrierSummary;
            // The first matching case picks the headline, so order sets priority: healthy
            // ROM-bundled, healthy, radio down with the service present, ROM-bundled unregistered,
            // unverified profile, service with telemetry, service without su, no su, then the
            // activate prompt. Example: an unverified device with an unregistered ROM-bundled IMS
            // gets the ROM-bundled headline.
            if (volteHealthy && this.romBundledIms) {
                this.headlineZh =
                    "VoLTE 通话栈已激活并注册就绪（ROM 已内置 " + this.imsPackageName
                        + "；可直接使用，或按需替换重刷官方版）";
                this.headlineEn =
                    "VoLTE stack active & IMS registered (ROM-bundled " + this.imsPackageName
                        + "; ready to use or replace with official stack)";
            } else if (volteHealthy) {
                this.headlineZh = "VoLTE 通话栈已激活并注册就绪（请用系统拨号器实测通话与 4G 保持）";
                this.headlineEn = "VoLTE stack active & IMS registered (verify with native Dialer call + LTE)";
            } else if (this.radioUnavailable && imsServicePresent) {
                this.headlineZh =
                    "检测到基带/SIM 未就绪（无信号）— 可执行固定基带清理，再核查 ROM 与 AAB982 基带；不保证原值或信号恢复";
                this.headlineEn =
                    "Modem/SIM unavailable — Run fixed EFS cleanup and check ROM and AAB982 modem; original values and signal recovery are not guaranteed";
            } else if (this.romBundledIms) {
                this.headlineZh =
                    "检测到 ROM 已内置 IMS 服务（" + this.imsPackageName
                        + "），尚未注册：可选择「仅写基带 EFS（复用内置）」或「替换重刷官方版」";
                this.headlineEn =
                    "ROM-bundled IMS (" + this.imsPackageName
                        + ") detected, not yet registered: choose EFS-Only or Official Replace below";
            } else if (!isVerifiedEfsProfile) {
                this.headlineZh =
                    "未建档机型（EFS 写入已保护锁定；请点下方「多机型只读适配体检」并用 AI + GitHub 自助适配）";
                this.headlineEn =
                    "Unverified EFS profile (EFS write locked; tap '32-Bit Readiness Check' & self-adapt via AI + GitHub)";
            } else if (imsServicePresent && telemetryAvailable) {
                this.headlineZh =
                    "IMS 桥接服务已运行，当前 SIM 尚未完成 4G/IMS 注册（请确认 4G 信号与卡侧 VoLTE）";
                this.headlineEn = "IMS bridge active, awaiting 4G LTE + IMS registration for current SIM";
            } else if (imsServicePresent && !suAvailable) {
                this.headlineZh =
                    "IMS 桥接服务已安装（当前无本地 su，请直接拨号实测或用电脑端检测）";
                this.headlineEn = "IMS bridge installed (no local su; test a native call or check via PC)";
            } else if (!suAvailable) {
                this.headlineZh = "未检测到本地 Root (su)：请连接电脑使用 Qcom32 VoLTE 桌面激活器（走 ADB Root）";
                this.headlineEn =
                    "No local su found: connect USB and use the Qcom32 VoLTE Desktop Activator (ADB Root)";
            } else {
                this.headlineZh = "尚未完成 VoLTE 注册：可点击下方「激活 VoLTE」或重启后复查";
                this.headlineEn = "VoLTE not yet registered: tap 'Activate VoLTE' or reboot to recheck";
            }
        }
    }

    /**
     * Result of identifyDeviceCatalog. route holds one of the uppercase route names chosen there,
     * and the report enables wolverine baseband checks only for VERIFIED_PASSPORT_READY;
     * prebuiltApkCompatible carries the test-keys flag.
     */
    public static final class DeviceCatalogMatch {
        public final String route;
        public final String familyId;
        public final String displayNameZh;
        public final String displayNameEn;
        public final String detailZh;
        public final String detailEn;
        public final boolean prebuiltApkCompatible;

        public DeviceCatalogMatch(
            String route,
            String familyId,
            String displayNameZh,
            String displayNameEn,
            String detailZh,
            String detailEn,
            boolean prebuiltApkCompatible
        ) {
            this.route = route;
            this.familyId = familyId;
            this.displayNameZh = displayNameZh;
            this.displayNameEn = displayNameEn;
            this.detailZh = detailZh;
            this.detailEn = detailEn;
            this.prebuiltApkCompatible = prebuiltApkCompatible;
        }
    }
}
