/*
 * Stand-in for the Android device that hosts the app: under Robolectric it does what the system would do and no
 * more. It mounts external storage, grants the manifest's permissions as at install, creates the Application from
 * the manifest, launches the launcher activity, starts and finishes activities (delivering their results), runs the
 * app's services (Services), plays the WebView's part for pages the app loads, and shows
 * what is on the screen. The person (or a test) drives it with click, type, menu and back.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

public class Device {
    /** One activity on the back stack, with the request it was started for. */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        final Intent external;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Intent external) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
            this.external = external;
        }

        Activity activity() {
            return controller == null ? null : controller.get();
        }
    }

    private final Deque<Entry> mStack = new ArrayDeque<>();
    private final List<Intent> mExternalIntents = new ArrayList<>();
    private final WebPages mWeb = new WebPages();
    private android.location.Location mFix;
    private int mFixListeners;
    private Application mApp;
    private int mToastsBefore;

    /** Boots the device: storage, permissions, the Application, then the launcher. */
    public static Device start() {
        Device device = new Device();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        device.mApp = RuntimeEnvironment.getApplication();
        // Every permission the manifest requests is granted at boot, so checks for them pass from
        // the start. A real device from Android 6.0 on grants dangerous permissions only after the
        // user accepts a runtime prompt.
        device.grantManifestPermissions();
        MediaStoreProvider media = new MediaStoreProvider();
        android.content.pm.ProviderInfo mediaInfo = new android.content.pm.ProviderInfo();
        mediaInfo.authority = "media";
        media.attachInfo(device.mApp, mediaInfo);
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", media);
        device.putPicture("DCIM/Camera/farm.png");
        // the device has an e-mail app, a print app and a map app
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        device.install(new ComponentName("com.example.mail", "com.example.mail.Compose"), mailto);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_SEND);
        try {
            pdf.addDataType("application/pdf");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        device.install(new ComponentName("com.dynamixsoftware.printhand", "com.dynamixsoftware.printhand.Print"), pdf);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        device.install(new ComponentName("com.example.maps", "com.example.maps.Show"), geo);
        Intent launcher = device.mApp.getPackageManager().getLaunchIntentForPackage(device.mApp.getPackageName());
        device.launch(launcher, -1);
        device.settle();
        return device;
    }

    /** Another app, whose screen takes the intents that the filter matches. */
    private void install(ComponentName activity, IntentFilter filter) {
        // Other apps are only registered with the package manager so that intents resolve to them.
        // None of their code ever runs here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(activity).taskAffinity = activity.getPackageName();
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** A photo in the device's storage: a copy of the sample image. */
    private void putPicture(String path) {
        java.io.File picture = new java.io.File(Environment.getExternalStorageDirectory(), path);
        picture.getParentFile().mkdirs();
        try {
            java.nio.file.Files.copy(java.nio.file.Paths.get("stubs/server/data/resources/RES-IMG-001.png"),
                    picture.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public Application app() {
        return mApp;
    }

    public Activity top() {
        for (Entry entry : mStack) {
            if (entry.activity() != null) {
                return entry.activity();
            }
        }
        return null;
    }

    /**
     * The device's GPS has a position fix from now on: it reports it at once and to each listener that asks for
     * updates later (Robolectric's location manager delivers it).
     */
    public void location(double latitude, double longitude) {
        mFix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        mFix.setLatitude(latitude);
        mFix.setLongitude(longitude);
        mFix.setAccuracy(5);
        mFixListeners = -1;
        settle();
    }

    /** The user turns the device's location off. */
    public void locationOff() {
        shadowOf((android.location.LocationManager) mApp.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLocationEnabled(false);
        settle();
    }

    private boolean reportFix() {
        org.robolectric.shadows.ShadowLocationManager gps = shadowOf(
                (android.location.LocationManager) mApp.getSystemService(android.content.Context.LOCATION_SERVICE));
        int listeners = gps.getLocationUpdateListeners(android.location.LocationManager.GPS_PROVIDER).size();
        // A fix is delivered only when the number of GPS listeners has grown since the last step,
        // so each listener gets it once. A real device keeps sending updates at the requested
        // interval. Setting mFixListeners to -1 in location() makes the next step report even with
        // zero listeners.
        boolean report = mFix != null && listeners > mFixListeners;
        mFixListeners = listeners;
        if (report) {
            mFix.setTime(System.currentTimeMillis());
            gps.simulateLocation(new android.location.Location(mFix));
        }
        return report;
    }

    /** Intents the app sent to other apps (map, settings, chooser...), oldest first. */
    public List<Intent> externalIntents() {
        return mExternalIntents;
    }

    public WebPages web() {
        return mWeb;
    }

    private void grantManifestPermissions() {
        try {
            PackageInfo info = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                shadowOf(mApp).grantPermissions(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void launch(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo != null
                    && mApp.getPackageName().equals(info.activityInfo.packageName)) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        Entry current = mStack.peek();
        if (current != null && current.controller != null && !current.activity().isFinishing()
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_NO_USER_ACTION) == 0) {
            // the user's own action takes the current screen to the background
            current.controller.userLeaving();
        }
        // Unlike a real device, this never creates the other app's activity. It records the intent
        // and pushes a placeholder entry with no controller. That entry leaves only through
        // back(), which returns RESULT_CANCELED with no data.
        if (component == null || !mApp.getPackageName().equals(component.getPackageName())) {
            // another app's screen: it covers ours until the user comes back
            mExternalIntents.add(intent);
            pause(current);
            mStack.push(new Entry(null, intent, requestCode, intent));
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            pause(current);
            // Every start pushes a new instance. Intent flags such as FLAG_ACTIVITY_CLEAR_TOP,
            // SINGLE_TOP or NEW_TASK, and manifest launch modes, never reuse or clear activities
            // the way Android does. Only FLAG_ACTIVITY_NO_USER_ACTION is looked at.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            mStack.push(new Entry(controller, intent, requestCode, null));
            controller.setup();
            if (current != null && current.controller != null && !current.activity().isFinishing()) {
                current.controller.stop();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pause(Entry entry) {
        if (entry != null && entry.controller != null && !entry.activity().isFinishing()) {
            entry.controller.pause();
        }
    }

    /** Takes the finished entry off the stack and brings back the one below, with the result. */
    private void finishTop(int resultCode, Intent data) {
        Entry done = mStack.pop();
        if (done.controller != null) {
            done.controller.pause();
        }
        Entry below = mStack.peek();
        if (below != null && below.controller != null) {
            below.controller.restart();
            if (done.requestCode >= 0) {
                shadowOf(below.activity()).callOnActivityResult(done.requestCode, resultCode, data);
            }
            below.controller.resume();
        }
        if (done.controller != null) {
            done.controller.stop().destroy();
        }
    }

    /** Runs the app until nothing is left to do: looper tasks, started activities and services, finishes. */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            boolean busy = step();
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 400) {
                return;
            }
            sleep(20);
        }
    }

    /** Settles until the condition holds, or fails after the timeout. */
    public void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what + "\n" + screen());
            }
            step();
            sleep(20);
        }
        settle();
    }

    /** The app's own background work (its threads and tasks) still running, as a device's CPU would show it. */
    private static boolean appWorkRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = thread.getKey().getState();
            if (thread.getKey() == Thread.currentThread() || state == Thread.State.WAITING
                    || state == Thread.State.NEW || state == Thread.State.TERMINATED) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                if (name.startsWith("org.aldevan.") || name.startsWith("org.raltalor.")
                        || name.startsWith("org.syterio.") || name.startsWith("org.javarosa.")) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean step() {
        boolean busy = appWorkRunning();
        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        if (!main.isIdle()) {
            main.idle();
            busy = true;
        }
        ShadowApplication shadowApp = shadowOf(mApp);
        ShadowActivity.IntentForResult started;
        while ((started = shadowApp.getNextStartedActivityForResult()) != null) {
            shadowApp.getNextStartedActivity();
            launch(started.intent, started.requestCode);
            busy = true;
        }
        Entry top = mStack.peek();
        if (top != null && top.controller != null && top.activity().isFinishing()) {
            ShadowActivity shadow = shadowOf(top.activity());
            finishTop(shadow.getResultCode(), shadow.getResultIntent());
            busy = true;
        }
        if (top != null && top.controller != null) {
            busy |= mWeb.step(top.activity());
            busy |= Media.step(top.activity().getWindow().getDecorView());
            busy |= reportFix();
        }
        Duration next = main.getNextScheduledTaskTime();
        if (!busy && next != null && !next.isZero()) {
            // the device's clock goes on while the user waits
            long delay = next.toMillis() - android.os.SystemClock.uptimeMillis();
            if (delay <= 5_000) {
                // The main looper's clock moves only here, by at most 5 s toward the next task,
                // and in userPause. Tasks posted further ahead are not reached by settle, unlike
                // on a device whose clock keeps running.
                main.idleFor(Math.max(delay, 1), java.util.concurrent.TimeUnit.MILLISECONDS);
                busy = true;
            }
        }
        return busy;
    }

    /** A person takes a moment between two actions; the device's clock goes on meanwhile. */
    private void userPause() {
        mToastsBefore = ShadowToast.shownToastCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- what the user sees and does ----

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        Activity top = top();
        if (top != null) {
            roots.add(top.getWindow().getDecorView());
        }
        return roots;
    }

    /** The screen as text: dialogs first (they are on top), then the activity. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Entry entry = mStack.peek();
        if (entry != null && entry.external != null) {
            return "[another app] " + entry.external + "\n";
        }
        Activity top = top();
        out.append("== ").append(top == null ? "(no activity)" : top.getClass().getSimpleName())
                .append(top != null && top.getTitle() != null ? " - " + top.getTitle() : "").append('\n');
        if (ShadowToast.shownToastCount() > mToastsBefore) {
            // a toast shown since the user's last action is still up, over the screen
            String text = ShadowToast.getTextOfLatestToast();
            if (text == null && ShadowToast.getLatestToast().getView() != null) {
                StringBuilder custom = new StringBuilder();
                dump(ShadowToast.getLatestToast().getView(), custom, "");
                text = custom.toString().trim().replace("\n", " | ");
            }
            out.append("  [toast] ").append(text).append('\n');
        }
        for (View root : roots()) {
            dump(root, out, "  ");
            out.append("  --\n");
        }
        return out.toString();
    }

    private void dump(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            out.append(indent).append("[web] ").append(mWeb.describe((WebView) view)).append('\n');
            return;
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            android.widget.Adapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                // Every adapter row is built and dumped, not only the rows a real list would show
                // on screen.
                dump(adapter.getView(i, null, list), row, "");
                out.append(indent).append("* ").append(row.toString().trim().replace("\n", " | ")).append('\n');
            }
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = view instanceof EditText ? "[input " + inputName((EditText) view) + "] "
                    : view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ")
                    : view.isClickable() && view instanceof android.widget.Button ? "[button] " : "";
            String shown = text.getText().toString();
            if (shown.isEmpty() && view instanceof EditText && text.getHint() != null) {
                shown = "(" + text.getHint() + ")";
            }
            if (!shown.isEmpty() || !kind.isEmpty()) {
                out.append(indent).append(kind).append(shown).append(view.isEnabled() ? "" : " (disabled)")
                        .append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), out, indent);
            }
        }
    }

    /** The input's id name, with "#n" for the n-th shown input of that id (n > 1), as type takes it. */
    private String inputName(EditText input) {
        List<EditText> same = new ArrayList<>();
        inputs(input.getRootView(), input.getId(), same);
        int nth = same.indexOf(input) + 1;
        return idName(input) + (nth > 1 ? "#" + nth : "");
    }

    private static void inputs(View view, int id, List<EditText> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText && view.getId() == id) {
            found.add((EditText) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                inputs(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Clicks the first shown view (dialogs first) whose text is the label, or the list row that shows it; on each
     * screen a button with the label comes before other text.
     */
    public void click(String label) {
        userPause();
        for (View root : roots()) {
            View button = buttonIn(root, label);
            if (button != null) {
                button.performClick();
                settle();
                return;
            }
            if (clickIn(root, label)) {
                settle();
                return;
            }
        }
        throw new AssertionError("nothing to click named '" + label + "'\n" + screen());
    }

    private static View buttonIn(View view, String label) {
        if (view.getVisibility() != View.VISIBLE || view instanceof AdapterView) {
            return null;
        }
        if (view instanceof android.widget.Button && view.isClickable() && view.isEnabled()
                && label.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = buttonIn(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private boolean clickIn(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            android.widget.Adapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                View shown = adapter.getView(i, null, list);
                dump(shown, row, "");
                if (row.toString().contains(label)) {
                    View button = tappedIn(shown, shown, label);
                    if (button != null) {
                        // a clickable view inside the row takes the tap, not the row
                        button.performClick();
                    } else {
                        list.performItemClick(shown, i, adapter.getItemId(i));
                    }
                    return true;
                }
            }
            return false;
        }
        if (view.isClickable() && view.isEnabled() && label.equalsIgnoreCase(String.valueOf(view.getContentDescription()))) {
            // an icon button, found by the label it is described by
            view.performClick();
            return true;
        }
        if (view instanceof TextView && label.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            // a clickable row that does nothing (a dialog title) is not what a person taps
            if (target.isClickable() && target.isEnabled() && (target == view || target.hasOnClickListeners())) {
                target.performClick();
                return true;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (clickIn(group.getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static View tappedIn(View row, View view, String label) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && label.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            for (View target = view; target != row && target != null; target = (View) target.getParent()) {
                if (target.isClickable()) {
                    return target.isEnabled() ? target : null;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tappedIn(row, ((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Types into the input with this id name, "name#n" for the n-th shown one of that id (or, for a web page, the
     * form field with this id).
     */
    public void type(String idName, String text) {
        userPause();
        Activity top = top();
        String[] name = idName.split("#", 2);
        int nth = name.length > 1 ? Integer.parseInt(name[1]) : 1;
        int id = top.getResources().getIdentifier(name[0], "id", top.getPackageName());
        for (View root : roots()) {
            List<EditText> inputs = new ArrayList<>();
            if (id != 0) {
                inputs(root, id, inputs);
            }
            if (inputs.size() >= nth) {
                // The text is set in one call with no key events, so OnKeyListener callbacks never
                // run. TextWatchers still see the change.
                inputs.get(nth - 1).setText(text);
                settle();
                return;
            }
        }
        if (mWeb.type(top, idName, text)) {
            return;
        }
        throw new AssertionError("no input '" + idName + "'\n" + screen());
    }

    /** Settings › Apps › this app › Manage space: opens the manifest's manageSpaceActivity. */
    public void manageSpace() {
        userPause();
        launch(new Intent().setClassName(mApp, mApp.getApplicationInfo().manageSpaceActivityName), -1);
        settle();
    }

    /** Chooses the option-menu item with this title. */
    public void menu(String title) {
        userPause();
        Activity top = top();
        android.view.Menu menu = shadowOf(top).getOptionsMenu();
        if (menu == null) {
            menu = new org.robolectric.fakes.RoboMenu(top);
            top.onCreateOptionsMenu(menu);
        }
        top.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                // Calling onOptionsItemSelected directly skips the item's own
                // OnMenuItemClickListener and attached intent. Android tries those before the
                // activity's handler.
                top.onOptionsItemSelected(item);
                settle();
                return;
            }
        }
        throw new AssertionError("no menu item '" + title + "'\n" + screen());
    }

    /** The back key: closes another app's screen, a shown dialog, or goes back from the activity. */
    public void back() {
        userPause();
        Entry entry = mStack.peek();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        Dialog dialog = dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
        if (entry != null && entry.external != null) {
            finishTop(Activity.RESULT_CANCELED, null);
        } else if (dialog != null && dialog.isShowing()) {
            // The dialog's onBackPressed is called directly, so a dialog OnKeyListener never sees
            // the back key, unlike Android, where key dispatch consults that listener first.
            dialog.onBackPressed();
        } else {
            // the key goes through the activity's key handling, which ends in onBackPressed
            long now = android.os.SystemClock.uptimeMillis();
            top().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
            top().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        }
        settle();
    }

    /** Submits the shown web page's form, as a browser would. */
    public void submit() {
        userPause();
        mWeb.submit(top());
        settle();
    }
}
