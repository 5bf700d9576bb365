/*
 * Drives RateView under Robolectric through layout attributes, touches and clicks, and checks
 * visibility, icons, texts, started activities and listener calls. Helpers build attribute sets
 * from name and value pairs, find the icon at an index in star_container, send touch events or
 * clicks, and then drain the main looper so that posted work has run before any assertion. Each
 * create attaches a listener that appends rateUs, feedbackSubmit and cancel to calls in order.
 * Show counters and the rated state persist in preferences across creates within one test, so the
 * order of create calls matters. tearDown resets the static RateBolt.isIncrementCounterEnabled so
 * that it cannot carry over into the next test.
 */
package com.ixvofen.ratebolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BlendModeColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvofen.ratebolt.example.ExampleActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RateViewTest {
    /**
     * At 23 characters, this key is longer than the 20-character key that FeedbackServerTest shows
     * being refused.
     */
    static final String KEY = "test-app-key-0123456789";
    Activity activity;
    /**
     * Listener calls in the order they happened, compared as strings such as [rateUs].
     */
    final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        // A device always holds this sticky broadcast; DeviceInfo.isPluggedIn reads it.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
    }

    @After
    public void tearDown() {
        // Static state outlives the test instance, so it is set back here after every test.
        RateBolt.isIncrementCounterEnabled = true;
    }

    /** The attribute set that a layout gives, from attribute name and value pairs. */
    static AttributeSet attributes(String... pairs) {
        AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < pairs.length; i += 2) {
            // getIdentifier turns a name such as frequency into the library's attr id, and gives 0
            // for a name that is not defined. Pairs must come in an even count, because an odd
            // trailing name reads past the array.
            builder.addAttribute(RuntimeEnvironment.getApplication().getResources()
                    .getIdentifier(pairs[i], "attr", "com.ixvofen.ratebolt"), pairs[i + 1]);
        }
        return builder.build();
    }

    RateView create(String... attributes) {
        // Every view made here reports to calls.
        return listen(new RateView(activity, attributes(attributes)));
    }

    RateView listen(RateView view) {
        view.setProcessListener(new RateView.ProcessListener() {
            public void onRateUs() { calls.add("rateUs"); }
            public void onFeedbackSubmit() { calls.add("feedbackSubmit"); }
            public void onCancel() { calls.add("cancel"); }
        });
        return view;
    }

    static ImageView icon(RateView view, int index) {
        // Icon 0 is the first child of star_container and the lowest rating; index 4 is the
        // highest of the five.
        return (ImageView) ((LinearLayout) view.findViewById(R.id.star_container)).getChildAt(index);
    }

    static void touch(RateView view, int index, int... actions) {
        for (int action : actions) {
            // Each action becomes its own event at (0,0), dispatched straight to the icon in the
            // given order.
            icon(view, index).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        }
        // Drained once after all the actions, so that work posted by the touch handlers runs
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void rate(RateView view, int index) {
        // A full tap, meaning DOWN and then UP on the same icon.
        touch(view, index, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    static void click(RateView view, int id) {
        view.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(RateView view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void goOffline() {
        Context context = RuntimeEnvironment.getApplication();
        // With no active network the widget counts as offline. This holds for the rest of the
        // test, so later views in it are offline too.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The colour a drawable is tinted with. */
    static int tint(Drawable drawable) {
        // Reads the drawable's private mBlendModeFilter by reflection. This only works where the
        // tint is stored there as a BlendModeColorFilter; any other kind fails the cast.
        return ((BlendModeColorFilter) ReflectionHelpers.getField(drawable, "mBlendModeFilter")).getColor();
    }

    @Test
    public void exampleLayoutShowsTitleOverFiveIconsWithPanelsHidden() {
        ExampleActivity example = Robolectric.setupActivity(ExampleActivity.class);
        RateView view = example.findViewById(R.id.rate_view);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("How do you like the example?", text(view, R.id.title));
        assertEquals(0xFF000000, ((TextView) view.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(5, ((LinearLayout) view.findViewById(R.id.star_container)).getChildCount());
        // Checks a 40 dp size turned into pixels with the display density and rounded, so a
        // density of 1.5 gives 60 px.
        assertEquals(Math.round(40 * activity.getResources().getDisplayMetrics().density), icon(view, 0).getLayoutParams().width);
        assertEquals(View.VISIBLE, view.findViewById(R.id.main_view).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.feedback_view).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.rate_us_view).getVisibility());
    }

    @Test
    public void attributesReachTheirViews() {
        // Sizes given in px skip density scaling, so 10px and 20px arrive unchanged.
        RateView view = create("feedbackHint", "Tell us", "feedbackSubmitText", "Send", "buttonColor", "#FF0000FF",
                "buttonTextColor", "#FFFFFFFF", "textSize", "10px", "iconSize", "20px");
        assertEquals("Tell us", ((EditText) view.findViewById(R.id.feedback_edittext)).getHint().toString());
        assertEquals("Send", text(view, R.id.feedback_submit));
        // The button colour becomes a ColorDrawable background on the yes button.
        assertEquals(0xFF0000FF, ((ColorDrawable) view.findViewById(R.id.rate_us_yes).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((TextView) view.findViewById(R.id.rate_us_yes)).getCurrentTextColor());
        assertEquals(10f, ((TextView) view.findViewById(R.id.title)).getTextSize(), 0f);
        assertEquals(20, icon(view, 0).getLayoutParams().height);
    }

    @Test
    public void codeBuiltViewHasTheDefaultsOfAnEmptyLayout() {
        // The one-argument constructor has no attribute set, so it must give the same defaults as
        // an empty layout element.
        RateView view = listen(new RateView(activity));
        assertEquals(activity.getString(R.string.default_title), text(view, R.id.title));
        assertEquals(activity.getColor(R.color.default_textColor), ((TextView) view.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(5, ((LinearLayout) view.findViewById(R.id.star_container)).getChildCount());
        // The default icon size of 35 dp is rounded after scaling, so a density of 1.5 gives 52.5,
        // which rounds to 53.
        assertEquals(Math.round(35 * activity.getResources().getDisplayMetrics().density), icon(view, 0).getLayoutParams().height);
        rate(view, 4);
        click(view, R.id.rate_us_yes);
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals("[rateUs]", calls.toString());
    }

    @Test
    public void showsAfterShowAfterCreationsThenEveryFrequencyth() {
        String[] attributes = {"showAfter", "2", "frequency", "3"};
        // Creations 1 and 2 are the showAfter wait and the 3rd shows. After that, every 3rd
        // creation shows, so the 6th shows too.
        int[] expected = {View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.VISIBLE};
        for (int visibility : expected) {
            assertEquals(visibility, create(attributes).getVisibility());
        }
        assertEquals(2, PrefsHelper.getPrefInt("rateshowafter", activity));
    }

    @Test
    public void frequencyZeroShowsEveryTimeUntilRatedOnce() {
        // This first view counts as a creation too. The second is visible because frequency 0
        // shows the view every time.
        RateView view = create("frequency", "0");
        assertEquals(View.VISIBLE, create("frequency", "0").getVisibility());
        rate(view, 4);
        // Accepting the store rating marks the app as rated, so later views under the default
        // rateOnlyOnce stay hidden.
        click(view, R.id.rate_us_yes);
        assertEquals(View.GONE, create("frequency", "0").getVisibility());
        // Without rateOnlyOnce the counter starts again.
        assertEquals(View.VISIBLE, create("frequency", "0", "rateOnlyOnce", "false").getVisibility());
    }

    @Test
    public void withoutAutoIncrementOnlyTheAppAdvancesTheCounter() {
        String[] attributes = {"apiKey", KEY, "showAfter", "1", "disableAutoCounterIncrement", "true"};
        // With auto increment off, creating a view never advances the counter, so creates alone
        // never reach showAfter 1.
        assertEquals(View.GONE, create(attributes).getVisibility());
        assertEquals(View.GONE, create(attributes).getVisibility());
        // One increment by the app reaches showAfter 1, so the next creation shows.
        RateBolt.incrementCounter(activity);
        assertEquals(View.VISIBLE, create(attributes).getVisibility());
    }

    @Test
    public void ratingTypesPickTheirIcons() {
        // Stars are tinted: normal icons with iconColor and pressed icons with iconSelectedColor.
        RateView stars = create("iconColor", "#FF00FF00", "iconSelectedColor", "#FFFF0000");
        assertEquals(0xFF00FF00, tint(icon(stars, 0).getDrawable()));
        assertEquals(0xFFFF0000, tint(stars.icons_pressed[4]));

        RateView smileys = create("frequency", "0", "ratingType", "1");
        for (int i = 0; i < 5; i++) {
            // Smiley icons come from the smilies and smilies_pressed resource arrays, matched by
            // index.
            assertEquals(RateView.smilies[i], shadowOf(icon(smileys, i).getDrawable()).getCreatedFromResId());
            assertEquals(RateView.smilies_pressed[i], shadowOf(smileys.icons_pressed[i]).getCreatedFromResId());
        }

        RateView numbers = create("frequency", "0", "ratingType", "2", "iconColor", "#FF00FF00", "iconSelectedColor", "#FFFF0000");
        // Number icons are TextDrawables whose text is index + 1, so icon 2 reads 3. iconColor and
        // iconSelectedColor become their text colours.
        assertEquals("3", ((TextDrawable) icon(numbers, 2).getDrawable()).text);
        assertEquals(0xFF00FF00, ((TextDrawable) numbers.icons[2]).textPaint.getColor());
        assertEquals(0xFFFF0000, ((TextDrawable) numbers.icons_pressed[2]).textPaint.getColor());

        // Attribute numbers count from 1, so setIcon1 is icon 0 and setIconPressed2 is pressed
        // icon 1. Positions that are not set keep the smiley of the same position: smiley2 for
        // icon 1 and smiley1_pressed for pressed icon 0.
        RateView custom = create("frequency", "0", "ratingType", "3", "setIcon1", "@com.ixvofen.ratebolt:drawable/star",
                "setIconPressed2", "@com.ixvofen.ratebolt:drawable/star_pressed");
        assertEquals(R.drawable.star, shadowOf(icon(custom, 0).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.smiley2, shadowOf(icon(custom, 1).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.star_pressed, shadowOf(custom.icons_pressed[1]).getCreatedFromResId());
        assertEquals(R.drawable.smiley1_pressed, shadowOf(custom.icons_pressed[0]).getCreatedFromResId());
    }

    @Test
    public void touchLightsReleasesAndCancels() {
        RateView view = create();
        final List<String> touches = new ArrayList<>();
        view.setRatingTouchListener(new RateView.RatingTouchListener() {
            public void onPress(int index) { touches.add("press " + index); }
            public void onRelease(int index) { touches.add("release " + index); }
        });
        touch(view, 2, MotionEvent.ACTION_DOWN);
        // DOWN lights only the touched icon and starts its enlarge animation; its neighbours keep
        // their normal drawables.
        assertSame(view.icons_pressed[2], icon(view, 2).getDrawable());
        assertSame(view.icons[1], icon(view, 1).getDrawable());
        assertSame(view.scale_make_larger[2], icon(view, 2).getAnimation());
        // CANCEL puts back the normal drawable and plays the scale-back animation.
        touch(view, 2, MotionEvent.ACTION_CANCEL);
        assertSame(view.icons[2], icon(view, 2).getDrawable());
        assertSame(view.scale_back[2], icon(view, 2).getAnimation());
        touch(view, 1, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        // The cancelled press on icon 2 reports no release; only the full tap on icon 1 does.
        assertEquals("[press 2, press 1, release 1]", touches.toString());
        // Without a key the low rating skips feedback, and without keepVisibleAfterRate the widget
        // hides.
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void selectPreviousLightsAndResetsTheWholeRange() {
        // selectPrevious lights every icon up to the touched one. animationExpand false leaves no
        // animation set on the touched icon.
        RateView view = create("selectPrevious", "true", "animationExpand", "false");
        touch(view, 2, MotionEvent.ACTION_DOWN);
        for (int i = 0; i < 5; i++) {
            assertSame(i <= 2 ? view.icons_pressed[i] : view.icons[i], icon(view, i).getDrawable());
        }
        assertNull(icon(view, 2).getAnimation());
        // Cancel resets the whole lit range, not just the touched icon.
        touch(view, 2, MotionEvent.ACTION_CANCEL);
        for (int i = 0; i < 5; i++) {
            assertSame(view.icons[i], icon(view, i).getDrawable());
        }
    }

    @Test
    public void highRatingAsksForAStoreRating() {
        RateView view = create("rateUsDescription", "Rate us?");
        // Index 4, the highest rating, leads to the rate-us panel.
        rate(view, 4);
        assertEquals(View.VISIBLE, view.findViewById(R.id.rate_us_view).getVisibility());
        assertEquals("Rate us?", text(view, R.id.rate_us_title));
        click(view, R.id.rate_us_yes);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), started.getData());
        // Accepting stores -1 under rate, which is what keeps later views hidden under
        // rateOnlyOnce.
        assertEquals(-1, PrefsHelper.getPrefInt("rate", activity));
        assertEquals("[rateUs]", calls.toString());
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void rateUsBranches() {
        // "No" cancels without opening anything.
        RateView view = create();
        // Index 3 also leads to the rate-us panel, which holds the No button clicked next.
        rate(view, 3);
        click(view, R.id.rate_us_no);
        assertEquals("[cancel]", calls.toString());
        // Choosing No starts no activity and reports only a cancel.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A given link is opened instead of the market.
        view = create("rateUsLink", "https://example.org/rate", "frequency", "0");
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/rate"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // Only the web link has a handler, so the market link has none, and the Toast case below
        // relies on that.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        rate(view, 4);
        click(view, R.id.rate_us_yes);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // No app takes the market link: a Toast says so.
        shadowOf(activity.getApplication()).checkActivities(true);
        // rateOnlyOnce false stops the earlier yes from hiding this view.
        view = create("frequency", "0", "rateOnlyOnce", "false");
        rate(view, 4);
        click(view, R.id.rate_us_yes);
        assertEquals(activity.getString(R.string.unable_to_reach_market), ShadowToast.getTextOfLatestToast());

        // Offline: straight to the after-rating step.
        goOffline();
        // keepVisibleAfterRate keeps the widget on screen so the panels can be checked after
        // rating.
        view = create("frequency", "0", "rateOnlyOnce", "false", "keepVisibleAfterRate", "true");
        rate(view, 4);
        assertEquals(View.GONE, view.findViewById(R.id.rate_us_view).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.main_view).getVisibility());
    }

    @Test
    public void lowRatingAsksForFeedback() {
        // A valid key and a network connection are both needed for the feedback panel to appear.
        RateView view = create("apiKey", KEY, "feedbackDescription", "What went wrong?", "keepVisibleAfterRate", "true");
        rate(view, 0);
        assertEquals(View.VISIBLE, view.findViewById(R.id.feedback_view).getVisibility());
        assertEquals("What went wrong?", text(view, R.id.feedback_title));
        assertEquals(activity.getString(R.string.default_feedback_dialog_hint),
                ((EditText) view.findViewById(R.id.feedback_edittext)).getHint().toString());
        ((EditText) view.findViewById(R.id.feedback_edittext)).setText("old text");
        click(view, R.id.feedback_submit);
        assertEquals("[feedbackSubmit]", calls.toString());
        // Rating again, on a view that stays visible, clears the text left from the earlier
        // feedback.
        rate(view, 2);
        assertEquals("", text(view, R.id.feedback_edittext));
    }

    @Test
    public void lowRatingSkipsFeedbackWithoutKeyOrOffline() {
        // short-key is too short, so feedback is skipped. The array is reused below with KEY for
        // the offline half.
        String[] attributes = {"apiKey", "short-key", "keepVisibleAfterRate", "true", "frequency", "0"};
        RateView view = create(attributes);
        rate(view, 0);
        assertEquals(View.GONE, view.findViewById(R.id.feedback_view).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.main_view).getVisibility());

        goOffline();
        // Replaces the value that follows apiKey, so that the only remaining difference is being
        // offline.
        attributes[1] = KEY;
        view = create(attributes);
        rate(view, 0);
        assertEquals(View.GONE, view.findViewById(R.id.feedback_view).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.main_view).getVisibility());
    }

    @Test
    public void afterRatingHidesOrGoesBackToTheIcons() {
        RateView view = create();
        FrameLayout parent = new FrameLayout(activity);
        // setParentView ties the parent's visibility to the widget's.
        view.setParentView(parent);
        rate(view, 3);
        click(view, R.id.rate_us_no);
        assertEquals(View.GONE, view.getVisibility());
        // Hiding after the rating hides the parent too.
        assertEquals(View.GONE, parent.getVisibility());

        view = create("keepVisibleAfterRate", "true", "frequency", "0");
        rate(view, 3);
        click(view, R.id.rate_us_no);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.main_view).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.rate_us_view).getVisibility());
        // Kept visible without clearAfterRate, the chosen icon stays lit.
        assertSame(view.icons_pressed[3], icon(view, 3).getDrawable());

        view = create("keepVisibleAfterRate", "true", "clearAfterRate", "true", "frequency", "0");
        rate(view, 3);
        click(view, R.id.rate_us_no);
        // clearAfterRate puts the chosen icon back to its normal drawable.
        assertSame(view.icons[3], icon(view, 3).getDrawable());
    }

    @Test
    public void parentFollowsTheWidgetsVisibility() {
        // Created only to advance the shared counter, so that the next view is created hidden.
        create();
        RateView hidden = create();
        FrameLayout parent = new FrameLayout(activity);
        hidden.setParentView(parent);
        // Setting the parent copies the widget's current GONE straight away, and later changes
        // follow.
        assertEquals(View.GONE, parent.getVisibility());
        hidden.setVisibility(View.VISIBLE);
        assertEquals(View.VISIBLE, parent.getVisibility());
    }

}
