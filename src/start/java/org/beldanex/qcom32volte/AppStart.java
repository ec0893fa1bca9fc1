/*
 * The start (README): opens the real MainActivity under Robolectric on a phone of the device
 * stand-in (stubs/), performs the taps named by -Dtaps, separated by ';' (a button's label or
 * its order on the screen, 1 being the language button; a dialog's button by its label;
 * "notification" for the posted notification), prints the screen after each step and saves a
 * PNG of the window. -Dprofile picks the phone, -Dlocale en or zh, -Dstage=true passes
 * stage_assets_for_test. Its name keeps it out of the normal test run.
 */
package org.beldanex.qcom32volte;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.beldanex.qcom32volte.stubs.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode makes Robolectric draw real pixels, which the PNG written at the end of
 * start depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Number of toasts already printed; print compares it with the shadow's growing toast list, so
     * a [toast] line appears only in the step that showed a new toast.
     */
    private int toastsShown;

    @Test
    public void start() throws Exception {
        // The phone is booted before the activity opens so that the first status check, which open
        // waits for, runs against the chosen profile.
        Phone.boot(System.getProperty("start.profile", "wolverine"));
        // Boolean.getBoolean is true only when start.stage is set to "true", ignoring case; any
        // other value, or none, stages nothing.
        MainActivity activity = open(System.getProperty("start.locale", "en"), Boolean.getBoolean("start.stage"));
        print("start", activity);
        // An unset start.taps splits to one empty string, which the blank check skips; "Activate
        // VoLTE; Activate;;3" gives three taps, each trimmed and printed under its own heading.
        for (String tap : System.getProperty("start.taps", "").split(";")) {
            if (!tap.isBlank()) {
                tap(activity, tap.trim());
                print(tap.trim(), activity);
            }
        }
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // start.screenshot must name the output file: when it is unset the stream constructor gets
        // null and throws NullPointerException after all taps have run.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("start.screenshot"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + System.getProperty("start.screenshot"));
    }

    /** Starts MainActivity as the launcher does, in the given language, and waits for its first check. */
    public static MainActivity open(String language, boolean stageAssets) throws Exception {
        // Setting the default locale before the activity is built makes its labels resolve in that
        // language, as the Chinese checks in MainActivityTest show.
        Locale.setDefault(Locale.forLanguageTag(language));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("stage_assets_for_test", stageAssets);
        // setup() takes the activity through create, start and resume as a launch would; settle
        // then waits for the work it started on the worker.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle(activity);
        return activity;
    }

    /** Lets the activity's worker and the main looper run until both are idle. */
    public static void settle(Activity activity) throws Exception {
        // Reads the activity's private ExecutorService named worker by reflection, so any activity
        // passed here must have that field. Each round submits an empty task and, until it
        // completes, idles the main looper every 5 ms so that messages the worker posts are
        // handled meanwhile. Four rounds let a result handled on the main thread submit more
        // worker jobs and still be waited for; a longer chain is left running.
        ExecutorService worker = ReflectionHelpers.getField(activity, "worker");
        for (int round = 0; round < 4; round++) {
            Future<?> done = worker.submit(() -> { });
            while (!done.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            // A last idle after the marker task completes delivers anything the worker posted just
            // before it.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps a showing dialog's button or a screen button by label or order, or the notification. */
    public static void tap(Activity activity, String name) throws Exception {
        if ("notification".equalsIgnoreCase(name)) {
            // Sends the content intent of the first notification in the shadow's list; with no
            // notification posted, get(0) throws IndexOutOfBoundsException.
            notifications().get(0).contentIntent.send();
        } else {
            List<Button> dialog = new ArrayList<>();
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            if (shown != null && shown.isShowing()) {
                // Dialog buttons go in positive, neutral, negative order, which is the order label
                // matching tries them in.
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                    dialog.add(shown.getButton(which));
                }
            }
            List<Button> screen = new ArrayList<>();
            collectButtons(activity.getWindow().getDecorView(), screen);
            // A number picks a screen button by its 1-based place in collectButtons order, the
            // numbering print shows, with hidden buttons counted: "3" is screen.get(2). A number
            // never picks a dialog button, and 0 or a number past the end throws.
            Button target = name.matches("\\d+") ? screen.get(Integer.parseInt(name) - 1) : null;
            // Dialog buttons are searched before screen buttons. Within each list an exact
            // case-insensitive match (pass 0) is tried before a substring match (pass 1); only
            // visible buttons count, and the first hit wins. So with a dialog showing "Activate",
            // tapping "Activate" picks it over the screen's "Activate VoLTE", and a dialog
            // substring match beats an exact screen match.
            for (List<Button> buttons : List.of(dialog, screen)) {
                for (int pass = 0; pass < 2 && target == null; pass++) {
                    for (Button button : buttons) {
                        String label = button.getText().toString().toLowerCase(Locale.ROOT);
                        if (button.getVisibility() == View.VISIBLE && target == null && (pass == 0
                                ? label.equals(name.toLowerCase(Locale.ROOT)) : label.contains(name.toLowerCase(Locale.ROOT)))) {
                            target = button;
                        }
                    }
                }
            }
            if (target == null) {
                throw new IllegalArgumentException("No button to tap: " + name);
            }
            // performClick does not check the enabled state itself, so this check refuses a tap a
            // user could not make and reports it.
            if (!target.isEnabled()) {
                throw new IllegalArgumentException("Button is disabled: " + target.getText());
            }
            target.performClick();
        }
        // Every tap, the notification included, waits for the work it triggers before the caller
        // reads the screen.
        settle(activity);
    }

    /**
     * Depth-first walk in child order. A Button is collected without looking inside it, and views
     * that are neither buttons nor groups are skipped. Invisible buttons are kept, so the
     * numbering stays the same across steps.
     */
    private static void collectButtons(View view, List<Button> buttons) {
        if (view instanceof Button) {
            buttons.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }

    public static List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Reads a private view field of the activity by name and returns its text; buttons work too
     * because Button extends TextView, and a field of any other type fails the cast.
     */
    public static String text(Activity activity, String view) {
        return ((TextView) ReflectionHelpers.getField(activity, view)).getText().toString();
    }

    private void print(String step, Activity activity) {
        StringBuilder out = new StringBuilder("===== after: " + step + " =====\n");
        out.append("[badge] ").append(text(activity, "statusBadgeView")).append('\n');
        out.append("[details]\n").append(text(activity, "statusDetailsView")).append('\n');
        out.append("[log]\n").append(text(activity, "logView")).append('\n');
        List<Button> screen = new ArrayList<>();
        collectButtons(activity.getWindow().getDecorView(), screen);
        for (int i = 0; i < screen.size(); i++) {
            // These numbers are the ones tap accepts, and disabled buttons are marked, so a reader
            // can see why a tap would be refused.
            out.append("[button ").append(i + 1).append(screen.get(i).isEnabled() ? "] " : ", disabled] ")
                    .append(screen.get(i).getText()).append('\n');
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("[dialog] ").append(shadowOf(dialog).getTitle()).append('\n')
                    .append(shadowOf(dialog).getMessage()).append('\n');
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    out.append("[dialog button] ").append(button.getText()).append('\n');
                }
            }
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        if (toastsShown < toasts.size()) {
            toastsShown = toasts.size();
            out.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        ClipData clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        if (clip != null) {
            out.append("[clipboard] ").append(clip.getItemAt(0).getText()).append('\n');
        }
        for (Notification notification : notifications()) {
            out.append("[notification] ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" — ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        // getNextStartedActivity removes each intent it returns, so this loop drains the queue and
        // prints each started activity once, with its data URI when it has one.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            out.append("[started] ").append(started).append(started.getData() != null ? " " + started.getData() : "").append('\n');
        }
        System.out.println(out);
    }
}
