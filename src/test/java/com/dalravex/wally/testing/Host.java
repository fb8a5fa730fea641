package com.dalravex.wally.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part that a phone would do for the app under Robolectric: it starts the activities the
 * app asks for (one task, with CLEAR_TASK and results), runs the main looper, and reads and touches
 * what the top window shows, as a user would.
 */
public class Host {
    static {
        standin.AndroidKeyStore.install(); // the phone's key store, which Robolectric lacks
    }

    private final Deque<Entry> stack = new ArrayDeque<>();
    /** Intents for outside apps (browser, store, mail, settings) that the app started. */
    public final List<Intent> outside = new ArrayList<>();

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller, Intent intent) {
            this.controller = controller;
            this.intent = intent;
        }
    }

    /** Starts the app as the launcher does. */
    public Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        launcher.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0)
                .activityInfo.getComponentName());
        return start(launcher);
    }

    /** Starts an activity from outside the app (a link, a tapped notification). */
    public Activity start(Intent intent) {
        open(intent);
        follow();
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T current(Class<T> type) {
        await(type.getSimpleName(), () -> type.isInstance(current()));
        return (T) current();
    }

    /** Runs the main looper and the activity changes the app asked for, once. */
    public void follow() {
        for (int changes = 0; changes < 20; changes++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                open(next);
            } else if (!stack.isEmpty() && current().isFinishing()) {
                close();
            } else {
                return;
            }
        }
    }

    private void open(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            outside.add(intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                destroy(stack.pop());
            }
        } else if (!stack.isEmpty() && current().isFinishing()) {
            destroy(stack.pop()); // it finished as it started this one
        } else if (!stack.isEmpty()) {
            stack.peek().controller.pause().stop();
            stack.peek().stopped = true;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.push(new Entry(controller, intent));
        controller.setup();
    }

    private void close() {
        Entry top = stack.pop();
        Activity finished = top.controller.get();
        destroy(top);
        if (!stack.isEmpty()) {
            Activity below = current();
            shadowOf(below).receiveResult(top.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            stack.peek().controller.restart().resume();
            stack.peek().stopped = false;
        }
    }

    private void destroy(Entry entry) {
        ActivityController<? extends Activity> c = entry.controller;
        try {
            // an activity below another one is already stopped: pausing it again would fail before its destroy
            (entry.stopped ? c : c.pause().stop()).destroy();
        } catch (RuntimeException alreadyDone) {
            // an activity may already be past one of these states
        }
    }

    /** Recreates the top activity from its saved state, as a rotation or the system's restore does. */
    public void recreate() {
        stack.peek().controller.recreate();
        follow();
    }

    /** Ends every activity, as the system does when the app's task goes away. */
    public void finishAll() {
        while (!stack.isEmpty()) {
            destroy(stack.pop());
        }
    }

    /** Waits, running the app, until the condition holds; fails after 30 seconds. */
    public void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            follow();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for " + what + "; the screen shows " + texts());
            }
            pause();
        }
    }

    /** Lets the app run for the given time (requests, timers). */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            follow();
            pause();
        }
        follow();
    }

    /** Lets 20 ms pass, for the app's threads and for its timers on the main looper alike. */
    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The windows a user sees, the top one first: shown dialogs, then the activity. */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).getWindow() != null) {
                roots.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        if (current() != null) {
            roots.add(current().getWindow().getDecorView());
        }
        return roots;
    }

    /** The texts the windows show, the top one first; a web view shows as the address it loaded. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : windows()) {
            collect(root, texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            texts.add("[web " + (url != null ? url : "page") + "]");
        } else if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = tv.getText().toString();
            if (text.isEmpty() && tv.getHint() != null) {
                text = "(" + tv.getHint() + ")";
            }
            if (view instanceof CompoundButton) {
                text = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
            }
            if (!text.trim().isEmpty()) {
                texts.add(text.trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    public boolean shows(String text) {
        for (String shown : texts()) {
            if (shown.toLowerCase().contains(text.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /** The shown view whose text or hint is the given words (ignoring case), top window first. */
    public View find(String text) {
        for (View root : windows()) {
            View found = find(root, text);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no \"" + text + "\" on the screen: " + texts());
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (tv.getText().toString().trim().equalsIgnoreCase(text)
                    || (tv.getText().length() == 0 && tv.getHint() != null && tv.getHint().toString().trim().equalsIgnoreCase(text))) {
                return view;
            }
        }
        if (view.getContentDescription() != null && view.getContentDescription().toString().equalsIgnoreCase(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps what shows the given words (or the nearest tappable view around it). */
    public void tap(String text) {
        tap(find(text));
    }

    public void tap(View view) {
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        if (!target.isEnabled()) {
            throw new AssertionError("\"" + describe(view) + "\" is disabled");
        }
        target.performClick();
        follow();
    }

    /** Types into the field showing the given hint or text, as the keyboard does. */
    public void type(String field, String value) {
        type((EditText) find(field), value);
    }

    public void type(EditText field, String value) {
        field.requestFocus();
        field.setText(value);
        follow();
    }

    /** Picks the entry showing the given text in the current activity's spinner. */
    public void choose(int spinnerId, String entry) {
        android.widget.Spinner spinner = current().findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (entry.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                follow();
                return;
            }
        }
        throw new AssertionError("no " + entry + " to choose");
    }

    /** Taps an item of the top activity's options menu. */
    public void menu(int itemId) {
        shadowOf(current()).clickMenuItem(itemId);
        follow();
    }

    /** The back key. */
    public void back() {
        Activity top = current();
        top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        follow();
    }

    private static String describe(View view) {
        return view instanceof TextView ? ((TextView) view).getText().toString() : view.toString();
    }

    /** The user leaves the app for the given time, as the home key does, and comes back to it. */
    public void leave(long millis) {
        ActivityController<? extends Activity> top = stack.peek().controller;
        top.pause().saveInstanceState(new android.os.Bundle()).stop();
        run(millis);
        top.restart().resume();
        follow();
    }
}
