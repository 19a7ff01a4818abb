/*
 * Robolectric tests that drive a test app and an activity with five widgets. Setup finds the text
 * property's key, starts the app with metadata that binds the label with id name text1 to "Hi",
 * and launches the activity. The tests publish new metadata, refresh and wait for the views to
 * change. Others check the event worker and timer threads across background and foreground, the
 * JSON view dump, and how a view tracker skips bad bindings.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityViewTrackerTest {
    /**
     * Only the label has an id, so it is the only view a binding can target until a test gives
     * another view one.
     */
    public static class Screen extends Activity {
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout root = new LinearLayout(this);
            TextView label = new TextView(this);
            label.setId(android.R.id.text1);
            label.setText("Hello");
            root.addView(label);
            root.addView(new AutoCompleteTextView(this));
            root.addView(new CheckBox(this));
            root.addView(new ImageView(this));
            root.addView(new RatingBar(this));
            setContentView(root);
        }
    }

    private TestApp app;
    private ActivityController<Screen> screen;
    private TextView label;
    private String textKey;

    // metadata with an always-active record whose bindings apply to views by id name
    static String metadata(int id, JSONObject... bindings) throws Exception {
        // The test app's base metadata gets the given id, so each published version can be told
        // apart. metadata(2) with no bindings gives a record that binds nothing.
        return new JSONObject(TestApp.METADATA).put("id", id).put("events", new JSONArray().put(new JSONObject()
                .put("record", new JSONObject().put("id", 5).put("bindings", new JSONArray(Arrays.asList(bindings)))))).toString();
    }

    static JSONObject binding(String target, String key, Object value) throws Exception {
        return new JSONObject().put("target", target).put("key", key).put("value", value);
    }

    @Before
    public void setUp() throws Exception {
        PropertyRegistry registry = new PropertyRegistry();
        TextViewBindings.register(registry);
        // Keeps the name of the last registered text view property whose kind is text.
        for (PropertyKey key : registry.propertiesOf(new TextView(org.robolectric.RuntimeEnvironment.getApplication()))) {
            textKey = key.kind == ValueHolder.TEXT ? key.name : textKey;
        }
        app = TestApp.start(metadata(1, binding("text1", textKey, "Hi")));
        screen = Robolectric.buildActivity(Screen.class).setup();
        label = screen.get().findViewById(android.R.id.text1);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void variantTextReachesTheResumedActivityAndTheOriginalReturnsWhenTheRecordEnds() throws Exception {
        // The first record turns Hello into Hi; metadata without bindings must bring Hello back.
        TestApp.await(() -> "Hi".contentEquals(label.getText()));
        app.server.publish(TestApp.APP_KEY, metadata(2));
        app.manager.refreshAll(true);
        TestApp.await(() -> "Hello".contentEquals(label.getText()));
    }

    @Test
    public void anImageThatFailsToLoadLeavesTheViewAsItWasAndTheActivityResumes() throws Exception {
        // Child 3 is the image view; the icon id makes it a possible target.
        ImageView image = (ImageView) ((LinearLayout) label.getParent()).getChildAt(3);
        image.setId(android.R.id.icon);
        Drawable own = new ColorDrawable();
        image.setImageDrawable(own);
        AtomicInteger layouts = new AtomicInteger();
        // Fails if layout passes reach 50, which catches a view that keeps relaying out after the
        // failed load.
        image.getViewTreeObserver().addOnGlobalLayoutListener(() -> assertTrue(layouts.incrementAndGet() < 50));
        // The metadata is published while the activity is stopped, and its id 2 is awaited before
        // the activity resumes, so the new bindings must reach the views on resume.
        screen.pause().stop();
        // The icon binding pairs the first known key with a server image URL that is expected to
        // fail to load.
        app.server.publish(TestApp.APP_KEY, metadata(2, binding("text1", textKey, "Bye"),
                binding("icon", new KnownKeySet().iterator().next(), app.server.url() + "metadata/none.png")));
        app.manager.refreshAll(true);
        TestApp.await(() -> app.manager.getState().getMetadata().getId() == 2);
        screen.restart().resume();
        TestApp.await(() -> "Bye".contentEquals(label.getText()));
        // The failed image binding must leave the original drawable, while the text binding still
        // applies.
        assertSame(own, image.getDrawable());
    }

    @Test
    public void backgroundHoldsTheEventWorkerAndStopsTheTimerUntilForeground() throws Exception {
        // In the background, a task queued on the event executor must not run yet. The live timer
        // threads are recorded for comparison.
        screen.pause().stop();
        AtomicBoolean ran = new AtomicBoolean();
        app.manager.eventTracker.executor.execute(() -> ran.set(true));
        List<Thread> before = timers();
        assertFalse(ran.get());
        screen.restart().resume();
        TestApp.await(ran::get);
        // Coming to the foreground runs the held task and starts exactly one new timer thread,
        // which must end within 5 seconds of going back to the background.
        List<Thread> started = timers();
        started.removeAll(before);
        assertEquals(1, started.size());
        screen.pause().stop();
        started.get(0).join(5000);
        assertFalse(started.get(0).isAlive());
    }

    @Test
    public void anotherActivityOfTheAppKeepsItInTheForeground() throws Exception {
        // A second activity stays resumed, so stopping the first must not hold the event worker.
        Robolectric.buildActivity(Screen.class).setup();
        screen.pause().stop();
        AtomicBoolean ran = new AtomicBoolean();
        app.manager.eventTracker.executor.execute(() -> ran.set(true));
        TestApp.await(ran::get);
    }

    private ActivityViewTracker tracker() {
        // Builds a separate tracker on the running app's manager, with a fresh dispatcher and an
        // image loader bound to the screen.
        ApptimizeConfig config = new ApptimizeConfig(new ApptimizeOptions(), new UserIdentity(null, "u"), "1", true);
        EventDispatcher main = new EventDispatcher();
        return new ActivityViewTracker(getClass().getClassLoader(), null, null, config, app.manager, main,
                new ImageLoader(screen.get(), main, ExecutorHolder.threadPool, new UiHandler(), config), false);
    }

    @Test
    public void viewDataDescribesEveryViewOfTheActivity() {
        // Every widget's full class name, the label's id name and its text must appear in the
        // dump.
        String json = tracker().collectViewData(screen.get()).toString();
        for (String name : Arrays.asList("TextView", "AutoCompleteTextView", "CheckBox", "ImageView", "RatingBar")) {
            assertTrue(name, json.contains("\"android.widget." + name + "\""));
        }
        assertTrue(json.contains("\"id\":\"text1\""));
        assertTrue(json.contains("\"value\":\"" + label.getText() + "\""));
    }

    @Test
    public void wrongTypedAndUnknownBindingsAreSkipped() {
        TextView view = new TextView(screen.get());
        ViewTracker viewTracker = new ViewTracker(view, tracker().registry);
        // An unknown key, the text key with a number, and the text key with a string: only the
        // last one applies.
        viewTracker.state = ViewState.create(Arrays.asList(new BindingSnapshot(null, "?", "x"),
                new BindingSnapshot(null, textKey, 5), new BindingSnapshot(null, textKey, "Hi")));
        // The refresh task runs directly rather than being posted, so the result can be checked at
        // once.
        new RefreshTask(viewTracker, view).run();
        assertEquals("Hi", view.getText().toString());
    }

    private static List<Thread> timers() {
        List<Thread> found = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof TimerThread && t.isAlive()) {
                found.add(t);
            }
        }
        return found;
    }
}
