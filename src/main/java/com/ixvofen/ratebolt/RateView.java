/*
 * Builds a five-icon rating widget inside a RelativeLayout and leads the user from a rating to
 * either a store prompt or a feedback form. The constructor reads styled attributes into fields.
 * If RateBolt.apiKeyCorrect accepts the key, it also creates a RateBolt client. init then builds
 * the icon drawables and, only if RateBolt.canShowWithFrequency allows it, inflates the layout,
 * styles it and attaches a touch listener to each icon. Releasing icon index i goes through
 * setRating, which reports i + 1 and switches to the rate-us or feedback panel via setState; their
 * buttons end in processDone, which hides or resets the view. Visibility changes are mirrored onto
 * the optional parentView.
 */
package com.ixvofen.ratebolt;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Call order matters here: the constructor must fill the attribute fields before init reads them,
 * and the panel methods need the views that init looks up after inflation.
 */
public class RateView extends RelativeLayout {
    //View states
    static final int STATE_MAIN = 0;
    /**
     * Values passed to setState; each one makes exactly one of the three panels VISIBLE and hides
     * the other two.
     */
    static final int STATE_FEEDBACK = 1;
    static final int STATE_RATEUS = 2;
    /**
     * Compared with the textGravity attribute value in init; any other value leaves each title's
     * gravity as the inflated layout defines it.
     */
    static final int CENTER = 0;
    static final int LEFT = 1;
    static final int RIGHT = 2;
    //Number of stars
    static final int NumberOfStars = 5;
    //Star icons
    static final int[] stars = {R.drawable.star, R.drawable.star, R.drawable.star, R.drawable.star, R.drawable.star};
    //Pressed star icons
    static final int[] stars_pressed = {R.drawable.star_pressed, R.drawable.star_pressed, R.drawable.star_pressed, R.drawable.star_pressed, R.drawable.star_pressed};
    //Emoji (Smiley) icons
    static final int[] smilies = {R.drawable.smiley1, R.drawable.smiley2, R.drawable.smiley3, R.drawable.smiley4, R.drawable.smiley5};
    //Pressed Emoji (Smiley) icons
    static final int[] smilies_pressed = {R.drawable.smiley1_pressed, R.drawable.smiley2_pressed, R.drawable.smiley3_pressed, R.drawable.smiley4_pressed, R.drawable.smiley5_pressed};
    /**
     * Set by init from the inflated layout and used for every findViewById; stays null when the
     * frequency check hides the view before inflation.
     */
    View rootView;
    //parent view (optional)
    View parentView;
    /**
     * Stays null unless the apiKey attribute passes RateBolt.apiKeyCorrect; every RateBolt
     * instance call below is guarded by a null check, and without a client low ratings skip the
     * feedback panel.
     */
    RateBolt ratebolt = null;

    //Ratings UI attribute
    int iconColor;
    int iconSelectedColor;
    boolean keepVisibleAfterRate;
    boolean clearAfterRate;
    /**
     * 0 gives tinted stars, 1 smilies, 2 number drawables, 3 custom attribute drawables with
     * smiley fallback; see initIcons.
     */
    int ratingDialogType;
    int textSize;
    int textColor;
    int textGravity = CENTER;
    int buttonColor;
    int buttonTextColor;
    //UI elements
    LinearLayout mainView;
    LinearLayout feedbackView;
    LinearLayout rateUsView;
    Button feedbackSubmitBtn;
    EditText feedbackEdittext;
    TextView feedbackTitle;
    TextView rateUsTitle;
    Button rateUsYes;
    Button rateUsNo;
    /**
     * Records the panel last chosen by setState.
     */
    int state = STATE_MAIN;
    //UI text attribute
    String title;
    String feedbackDialogTitle;
    String feedbackDialogDesc;
    String feedbackDialogHint;
    String feedbackSubmitText;
    String rateUsDialogTitle;
    String rateUsDialogDesc;
    /**
     * Empty means openGooglePlayPage opens this app's Play Store entry instead of a web link.
     */
    String rateUsDialogLink;
    //how often to show the rating dialog
    int rateDialogFrequency;
    // should user rate only once?
    boolean rateDialogRateOnce;
    //show rating view after this many app opens
    int rateShowAfter;
    //disables incrementing the app counter
    boolean disableAutoCounterIncrement = false;
    //enable logging to console
    boolean log = false;
    // should stars expand on touch?
    boolean animationExpand = true;
    //should a higher rating select previous ratings as well?
    boolean selectPrevious = false;
    //disable sending analytics data
    boolean disableAnalytics;
    //Star icon size (defalut: 35dp)
    int iconSize;
    //Images used for the 5 select stars
    ImageView[] starViews = new ImageView[NumberOfStars];
    //Context
    Context context;
    //Animations
    Animation[] scale_back = new Animation[NumberOfStars];
    /**
     * One Animation of each direction per icon, loaded in init, so every icon runs its own
     * instance.
     */
    Animation[] scale_make_larger = new Animation[NumberOfStars];
    //Icons
    final Drawable icons[] = new Drawable[NumberOfStars];
    /**
     * The arrays are final but their entries are replaced, first by the constructor from
     * attributes, then by initIcons according to ratingDialogType. Index i holds the icon for
     * rating i + 1.
     */
    final Drawable icons_pressed[] = new Drawable[NumberOfStars];
    //Process listener
    ProcessListener processListener;
    /**
     * Both listeners are optional; every call on them is guarded by a null check.
     */
    RatingTouchListener ratingTouchListener;

    public RateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //set default icon size
        int defaultIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, context.getResources().getDisplayMetrics());
        //set default text size
        int defaultTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 21, context.getResources().getDisplayMetrics());

        // The defaults above are converted to pixels with the screen metrics: at density 2.0, 35dp
        // becomes 70 px, and the text size uses sp, so the user's font scale also applies.
        TypedArray t = context.obtainStyledAttributes(attrs,
                R.styleable.RateView, 0, 0
        );
        // Recycling in the finally block hands the TypedArray back even when reading an attribute
        // throws.
        try {
            iconColor = t.getColor(R.styleable.RateView_iconColor,
                    ContextCompat.getColor(context, R.color.default_iconColor));
            iconSelectedColor = t.getColor(R.styleable.RateView_iconSelectedColor,
                    ContextCompat.getColor(context, R.color.default_iconSelectedColor));
            textColor = t.getColor(R.styleable.RateView_textColor,
                    ContextCompat.getColor(context, R.color.default_textColor));
            buttonColor = t.getColor(R.styleable.RateView_buttonColor,
                    ContextCompat.getColor(context, R.color.default_buttonColor));
            buttonTextColor = t.getColor(R.styleable.RateView_buttonTextColor,
                    ContextCompat.getColor(context, R.color.default_textColor));
            // getDimensionPixelSize yields whole pixels; both sizes are later applied with
            // COMPLEX_UNIT_PX, so no second conversion takes place.
            iconSize = t.getDimensionPixelSize(R.styleable.RateView_iconSize, defaultIconSize);
            textSize = t.getDimensionPixelSize(R.styleable.RateView_textSize, defaultTextSize);
            // These attribute drawables are kept only for rating type 3 or a type outside 0 to 3;
            // types 0 to 2 overwrite every entry in initIcons.
            icons[0] = t.getDrawable(R.styleable.RateView_setIcon1);
            icons[1] = t.getDrawable(R.styleable.RateView_setIcon2);
            icons[2] = t.getDrawable(R.styleable.RateView_setIcon3);
            icons[3] = t.getDrawable(R.styleable.RateView_setIcon4);
            icons[4] = t.getDrawable(R.styleable.RateView_setIcon5);
            icons_pressed[0] = t.getDrawable(R.styleable.RateView_setIconPressed1);
            icons_pressed[1] = t.getDrawable(R.styleable.RateView_setIconPressed2);
            icons_pressed[2] = t.getDrawable(R.styleable.RateView_setIconPressed3);
            icons_pressed[3] = t.getDrawable(R.styleable.RateView_setIconPressed4);
            icons_pressed[4] = t.getDrawable(R.styleable.RateView_setIconPressed5);

            // Each text falls back to a string resource when its attribute is absent, so none of
            // these fields is null afterwards; the link alone falls back to an empty string.
            title = t.getString(R.styleable.RateView_title);
            if (title == null) {
                title = context.getString(R.string.default_title);
            }

            feedbackDialogTitle = t.getString(R.styleable.RateView_feedbackTitle);
            if (feedbackDialogTitle == null) {
                feedbackDialogTitle = context.getString(R.string.default_feedback_dialog_title);
            }
            feedbackDialogDesc = t.getString(R.styleable.RateView_feedbackDescription);
            if (feedbackDialogDesc == null) {
                feedbackDialogDesc = context.getString(R.string.default_feedback_dialog_desc);
            }
            feedbackDialogHint = t.getString(R.styleable.RateView_feedbackHint);
            if (feedbackDialogHint == null) {
                feedbackDialogHint = context.getString(R.string.default_feedback_dialog_hint);
            }
            feedbackSubmitText = t.getString(R.styleable.RateView_feedbackSubmitText);
            if (feedbackSubmitText == null) {
                feedbackSubmitText = context.getString(R.string.default_feedback_dialog_submit);
            }
            rateUsDialogTitle = t.getString(R.styleable.RateView_rateUsTitle);
            if (rateUsDialogTitle == null) {
                rateUsDialogTitle = context.getString(R.string.default_rate_us_dialog_title);
            }
            rateUsDialogDesc = t.getString(R.styleable.RateView_rateUsDescription);
            if (rateUsDialogDesc == null) {
                rateUsDialogDesc = context.getString(R.string.default_rate_us_dialog_desc);
            }
            rateUsDialogLink = t.getString(R.styleable.RateView_rateUsLink);
            if (rateUsDialogLink == null)
                rateUsDialogLink = "";

            // The show-after count, frequency and rate-once flag are passed unchanged to
            // RateBolt.canShowWithFrequency in init.
            rateShowAfter = t.getInteger(R.styleable.RateView_showAfter, 0);
            rateDialogFrequency = t.getInteger(R.styleable.RateView_frequency, 5);
            rateDialogRateOnce = t.getBoolean(R.styleable.RateView_rateOnlyOnce, true);


            keepVisibleAfterRate = t.getBoolean(R.styleable.RateView_keepVisibleAfterRate, false);
            clearAfterRate = t.getBoolean(R.styleable.RateView_clearAfterRate, false);
            ratingDialogType = t.getInteger(R.styleable.RateView_ratingType, 0);
            textGravity = t.getInteger(R.styleable.RateView_textGravity, CENTER);
            animationExpand = t.getBoolean(R.styleable.RateView_animationExpand, true);
            selectPrevious = t.getBoolean(R.styleable.RateView_selectPrevious, false);

            log = t.getBoolean(R.styleable.RateView_log, false);
            disableAutoCounterIncrement = t.getBoolean(R.styleable.RateView_disableAutoCounterIncrement, false);
            disableAnalytics = t.getBoolean(R.styleable.RateView_disableAnalytics, false);
            // The client is created here, before init, so the rating request and later sends all
            // use this one instance; log and the two disable flags are applied right after
            // creation.
            String apiKey = t.getString(R.styleable.RateView_apiKey);
            if (RateBolt.apiKeyCorrect(apiKey)) {
                ratebolt = new RateBolt(context, apiKey);
                ratebolt.setLog(log);
                // disableAutoCounterIncrement is a static RateBolt call, unlike disableAnalytics,
                // which targets this instance.
                if (disableAutoCounterIncrement)
                    RateBolt.disableAutoCounterIncrement();
                if (disableAnalytics)
                    ratebolt.disableAnalytics();
            }
        } finally {

            t.recycle();
        }
        // Runs after recycle, so init works only from the fields read above.
        init(context);
    }

    public RateView(Context context) {
        // The same defaults as a layout that gives no attributes.
        this(context, null);
    }

    private void init(Context context) {
        this.context = context;
        // initIcons needs the context field, so the assignment above must come first.
        initIcons();
        //check if the rating dialog can be shown
        if (!RateBolt.canShowWithFrequency(context, rateShowAfter, rateDialogFrequency, rateDialogRateOnce, log)) {
            // When the check fails, the view hides and returns before inflation, so the panels,
            // buttons and icon views are never created.
            setVisibility(View.GONE);
            return;
        }

        //Load rateview layout
        rootView = RelativeLayout.inflate(context, R.layout.rate_view_root, this);

        //Initialize animation
        for (int i = 0; i < NumberOfStars; i++) {

            // Each icon gets fresh instances of both animations from the same resources.
            scale_back[i] = AnimationUtils.loadAnimation(context, R.anim.scale_back);
            scale_make_larger[i] = AnimationUtils.loadAnimation(context, R.anim.scale_make_larger);
        }

        //load ui elements
        TextView title = rootView.findViewById(R.id.title);
        // This local TextView named title shadows the String field title; the field is reached as
        // this.title further down.
        title.setTextColor(textColor);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // The same three-way gravity choice is repeated for rateUsTitle and feedbackTitle; LEFT
        // and RIGHT combine the absolute and the relative constants.
        if (this.textGravity == CENTER) {
            title.setGravity(Gravity.CENTER_HORIZONTAL);
        } else if (this.textGravity == LEFT) {
            title.setGravity(Gravity.START | Gravity.LEFT);
        } else if (this.textGravity == RIGHT) {
            title.setGravity(Gravity.RIGHT | Gravity.END);
        }

        mainView = rootView.findViewById(R.id.main_view);
        feedbackView = rootView.findViewById(R.id.feedback_view);
        rateUsView = rootView.findViewById(R.id.rate_us_view);
        rateUsYes = rootView.findViewById(R.id.rate_us_yes);
        // The yes and no buttons share one background and text color pair, also used for the
        // feedback submit button.
        rateUsYes.setBackgroundColor(buttonColor);
        rateUsYes.setTextColor(buttonTextColor);
        rateUsNo = rootView.findViewById(R.id.rate_us_no);
        rateUsNo.setBackgroundColor(buttonColor);
        rateUsNo.setTextColor(buttonTextColor);
        rateUsTitle = rootView.findViewById(R.id.rate_us_title);
        rateUsTitle.setTextColor(textColor);
        rateUsTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        if (this.textGravity == CENTER) {
            rateUsTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        } else if (this.textGravity == LEFT) {
            rateUsTitle.setGravity(Gravity.START | Gravity.LEFT);
        } else if (this.textGravity == RIGHT) {
            rateUsTitle.setGravity(Gravity.RIGHT | Gravity.END);
        }
        feedbackSubmitBtn = rootView.findViewById(R.id.feedback_submit);
        feedbackSubmitBtn.setBackgroundColor(buttonColor);
        feedbackSubmitBtn.setTextColor(buttonTextColor);

        feedbackEdittext = rootView.findViewById(R.id.feedback_edittext);
        feedbackEdittext.setTextColor(textColor);
        // Keeps the RGB part of textColor and sets alpha to 0x60: for example 0xFF112233 becomes
        // 0x60112233, a faded hint in the text's own color.
        feedbackEdittext.setHintTextColor(textColor & 0xffffff | 0x60000000);
        feedbackEdittext.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        feedbackTitle = rootView.findViewById(R.id.feedback_title);
        feedbackTitle.setTextColor(textColor);
        feedbackTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        if (this.textGravity == CENTER) {
            feedbackTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        } else if (this.textGravity == LEFT) {
            feedbackTitle.setGravity(Gravity.START | Gravity.LEFT);
        } else if (this.textGravity == RIGHT) {
            feedbackTitle.setGravity(Gravity.RIGHT | Gravity.END);
        }

        //set ui elements used
        if (this.title != null)
            title.setText(this.title);
        if (feedbackDialogDesc != null)
            feedbackTitle.setText(this.feedbackDialogDesc);
        if (feedbackDialogHint != null)
            feedbackEdittext.setHint(this.feedbackDialogHint);
        if (rateUsDialogDesc != null)
            rateUsTitle.setText(this.rateUsDialogDesc);

        if (feedbackSubmitText != null)
            feedbackSubmitBtn.setText(this.feedbackSubmitText);

        //Add and initialize star click listeners
        LinearLayout starContainer = rootView.findViewById(R.id.star_container);
        // Needs the icons built by initIcons and the iconSize read in the constructor; starViews
        // is filled inside this call.
        setStarContainer(context, starContainer, starViews);
        //show the UI
        setVisibility(View.VISIBLE);
    }

    /**
     * Sets all icons based on rating type
     */
    private void initIcons() {
        // Types 0 to 2 replace every entry, type 3 fills only entries the attributes left null,
        // and any other value keeps the attribute drawables, possibly null, as they are.
        switch (ratingDialogType) {
            case 0:
                for (int i = 0; i < NumberOfStars; i++) {
                    //set the tint of icons based on user color choiches
                    icons[i] = RateView.setTint(ContextCompat.getDrawable(context, stars[i]), iconColor);
                    icons_pressed[i] = RateView.setTint(ContextCompat.getDrawable(context, stars_pressed[i]), iconSelectedColor);
                }
                break;
            case 1:
                for (int i = 0; i < NumberOfStars; i++) {
                    //leave the icons as it is for set types
                    icons[i] = ContextCompat.getDrawable(context, smilies[i]);
                    icons_pressed[i] = ContextCompat.getDrawable(context, smilies_pressed[i]);
                }
                break;
            case 2:
                for (int i = 0; i < NumberOfStars; i++) {
                    //Create text drawable to use as number icon from 1 - 5
                    TextDrawable.Builder builder_normal = TextDrawable.builder();
                    builder_normal.textColor(iconColor);
                    // Produces a text drawable showing the digits 1 to 5; the normal and pressed
                    // builders differ only in text color.
                    icons[i] = builder_normal.build((i + 1) + "", 0);

                    TextDrawable.Builder builder_pressed = TextDrawable.builder();
                    builder_pressed.textColor(iconSelectedColor);
                    icons_pressed[i] = builder_pressed.build((i + 1) + "", 0);
                }
                break;
            case 3:
                for (int i = 0; i < NumberOfStars; i++) {
                    //leave default icons for ones not set
                    if (icons[i] == null) {
                        icons[i] = ContextCompat.getDrawable(context, smilies[i]);
                    }
                    if (icons_pressed[i] == null) {
                        icons_pressed[i] = ContextCompat.getDrawable(context, smilies_pressed[i]);
                    }
                }
                break;
        }
    }

    /**
     * change which view is visible based on state
     * @param s state
     */
    private void setState(int s) {

        // Any other value changes no visibility but is still stored in state.
        switch (s) {
            case STATE_MAIN:
                mainView.setVisibility(VISIBLE);
                feedbackView.setVisibility(GONE);
                rateUsView.setVisibility(GONE);
                break;
            case STATE_FEEDBACK:
                // Clears earlier text each time the feedback panel opens.
                feedbackEdittext.setText("");
                mainView.setVisibility(GONE);
                feedbackView.setVisibility(VISIBLE);
                rateUsView.setVisibility(GONE);
                break;
            case STATE_RATEUS:
                mainView.setVisibility(GONE);
                feedbackView.setVisibility(GONE);
                rateUsView.setVisibility(VISIBLE);
                break;
        }
        this.state = s;
    }

    /**
     * sets a colortint/filter on a drawable
     * @param drawable
     * @param color
     * @return
     */
    public static Drawable setTint(Drawable drawable, int color) {
        // DrawableCompat.wrap returns a drawable that accepts the compat tint call; callers must
        // keep using the returned object.
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrappedDrawable, color);
        return wrappedDrawable;
    }

    /**
     * Initializes star container to display stars
     * @param context
     * @param starContainer
     * @param starViews
     */
    private void setStarContainer(final Context context, LinearLayout starContainer, final ImageView[] starViews) {

        //add images to UI
        addImages(context, starViews, starContainer, icons);
        //add logic to handle touches
        for (int i = 0; i < NumberOfStars; i++) {

            // The tag carries the 0-based index so the shared listener logic can tell which icon
            // was touched.
            starViews[i].setTag(i);
            starViews[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int index = (Integer) v.getTag();
                    // Returning true for every action claims the gesture, which is what makes
                    // Android deliver the later UP or CANCEL events to this icon.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:

                            setUIRatingTouchDown(index, starViews);
                            if(ratingTouchListener != null){
                                ratingTouchListener.onPress(index);
                            }

                            break;

                        // The pressed look stays after release; only processDone with
                        // clearAfterRate, or hiding the view, resets it. onRelease runs before
                        // setRating changes panels.
                        case MotionEvent.ACTION_UP:
                            //notify click
                            setUIRatingTouchUp(index, starViews);
                            if(ratingTouchListener != null){
                                ratingTouchListener.onRelease(index);
                            }
                            setRating(index, context);

                            break;
                        // CANCEL, for example when a parent view takes over the gesture, restores
                        // the normal icons and records no rating.
                        case MotionEvent.ACTION_CANCEL:
                            //release click
                            setUIRatingTouchCancel(index, starViews);
                            break;
                    }
                    return true;
                }
            });

        }

        // Sent once during view setup, after the icons are wired, and only when a client exists.
        if (this.ratebolt != null)
            this.ratebolt.sendRatingReq();
    }

    /**
     * Adds star icons to UI
     * @param context
     * @param starViews
     * @param starContainer
     * @param icons
     */
    private void addImages(Context context, ImageView[] starViews, LinearLayout starContainer, Drawable[] icons) {
        //set margin in pixels
        int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
        //set size in pixels (default 35)
        int size = iconSize;

        //create LinearLayout params
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size, 1);
        // One LayoutParams object is shared by all five icons: size by size pixels, weight 1, and
        // 4dp margins on each side, which is 8 px at density 2.0.
        params.setMargins(margins, margins, margins, margins);
        for (int i = 0; i < NumberOfStars; i++) {
            starViews[i] = new ImageView(context);
            starViews[i].setImageDrawable(icons[i]);
            starViews[i].setLayoutParams(params);

            //add ImageView to UI
            starContainer.addView(starViews[i]);
        }
    }

    /**
     * Sets the rating and calls manager on what to do when it's changed
     * @param rating
     * @param context
     */
    private void setRating(int rating, Context context) {

        //save values
        if (this.ratebolt != null) {
            // The index is 0-based while the reported rating runs from 1 to 5, so the fourth icon
            // (index 3) sends 4.
            this.ratebolt.sendRating(rating + 1);
        }
        //if the user rated from 4 - 5 then ask them to rate on Google Play
        //if less then show feedback dialog
        if (rating >= 3) {
            // Index 3 or 4 (ratings 4 or 5) leads to the rate-us panel when
            // RateBolt.isInternetAvailable is true; otherwise the flow ends at once in
            // processDone, with no ProcessListener callback.
            if (RateBolt.isInternetAvailable(context))
                showRateUsOnMarketDialog(context);
            else
                processDone();
        } else {
            // Low ratings also need a client, since feedback text is sent only through ratebolt;
            // if either condition fails, the flow ends in processDone.
            if (RateBolt.isInternetAvailable(context) && this.ratebolt != null) {
                showFeedbackDialog(context);
            } else
                processDone();
        }
    }

    /**
     * Colors star icons from 0 to index
     * @param index
     * @param starViews
     */
    private void setUIRatingTouchDown(int index, ImageView[] starViews) {
        // With selectPrevious, touching index 2 lights icons 0, 1 and 2; otherwise only icon 2
        // changes. Icons lit by an earlier touch are not turned off here.
        if (selectPrevious) {
            //lit previous stars
            for (int i = 0; i <= index; i++) {
                starViews[i].setImageDrawable(icons_pressed[i]);
            }
        } else {
            //lit only the selected star
            starViews[index].setImageDrawable(icons_pressed[index]);
        }

        //start animations
        if (animationExpand) {
            // Only the touched icon is animated, even when earlier icons are lit as well.
            starViews[index].startAnimation(scale_make_larger[index]);
        }

    }

    /**
     * Plays back animation for the touched index when released
     * @param index
     * @param starViews
     */
    private void setUIRatingTouchUp(int index, ImageView[] starViews) {
        if (animationExpand) {
            // scale_back plays after scale_make_larger from the same touch; without
            // animationExpand neither runs.
            starViews[index].startAnimation(scale_back[index]);
        }
    }

    /**
     * Resets all stars icons to default, and plays back animation used
     * @param index
     * @param starViews
     */
    private void setUIRatingTouchCancel(int index, ImageView[] starViews) {
        if (animationExpand) {
            starViews[index].startAnimation(scale_back[index]);
        }
        // Mirrors setUIRatingTouchDown, so the icons lit on press are the ones restored here.
        if (selectPrevious) {
            for (int i = 0; i <= index; i++) {
                starViews[i].setImageDrawable(icons[i]);

            }
        } else {
            starViews[index].setImageDrawable(icons[index]);

        }
    }

    /**
     * opens link to access the RateUs web page
     * @param url
     */
    private void openWebPage(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // resolveActivity checks for a handler first; if none matches, nothing opens and no
        // message is shown.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Resets the view based on ui settings (rating aftercare)
     */
    private void processDone() {

        //is set to hide after rating
        if (!keepVisibleAfterRate) {
            // Goes through the overridden setVisibility, so parentView hides too.
            setVisibility(View.GONE);
        } else {
            //clear the stars' visuals if set
            setState(STATE_MAIN);
            // Only reached when keepVisibleAfterRate is true; every branch restores the unpressed
            // drawables on all five icons, whatever the rating type.
            if(clearAfterRate){
                switch (ratingDialogType) {
                    case 1:
                        //reset smiley select visuals
                        for (int i = 0; i < NumberOfStars; i++) {
                            starViews[i].setImageDrawable(icons[i]);
                        }
                        break;
                    case 2:
                        //reset numbers  select visuals
                        for (int i = 0; i < NumberOfStars; i++) {
                            starViews[i].setImageDrawable(icons[i]);
                        }
                        break;
                    default:
                        //reset star select visuals
                        for (int i = 0; i < NumberOfStars; i++) {
                            starViews[i].setImageDrawable(icons[i]);
                        }
                        break;
                }
            }

        }

    }

    public void setProcessListener(ProcessListener processListener) {
        this.processListener = processListener;
    }

    public void setRatingTouchListener(RatingTouchListener ratingTouchListener) {
        this.ratingTouchListener = ratingTouchListener;
    }

    public void setParentView(View parentView) {
        // Applies this view's current visibility to the parent at once, so a view already hidden
        // by the frequency check hides its parent as soon as it is attached.
        this.parentView = parentView;
        if (parentView != null) {
            parentView.setVisibility(getVisibility());
        }
    }

    /**
     * Shows rate us with google play dialog
     * @param context
     */
    public void showRateUsOnMarketDialog(final Context context) {
        setState(STATE_RATEUS);

        // Both listeners are set anew on each call, replacing those from an earlier rating;
        // processDone runs before the callback, so the listener sees the view already hidden or
        // reset.
        rateUsYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openGooglePlayPage(context);
                processDone();
                if (processListener != null)
                    processListener.onRateUs();
            }
        });

        rateUsNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                processDone();
                if (processListener != null)
                    processListener.onCancel();
            }
        });

    }

    /**
     * opens Google Play page
     * @param context
     */
    public void openGooglePlayPage(Context context) {
        // The -1 under the "rate" key is written before any page opens, whether or not opening
        // succeeds.
        if (rateDialogRateOnce) {
            PrefsHelper.setPrefInt(-1, "rate", context);
        }
        // A non-empty link from the rateUsLink attribute takes priority over the Play Store.
        if (rateUsDialogLink.length() > 0) {
            openWebPage(rateUsDialogLink);
            return;
        }

        // The market scheme needs an app that handles it; without one, startActivity throws
        // ActivityNotFoundException, which is turned into a long toast.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.unable_to_reach_market), Toast.LENGTH_LONG).show();

        }
    }

    /**
     * shows the feedback dialog
     * @param context
     */
    public void showFeedbackDialog(final Context context) {
        setState(STATE_FEEDBACK);

        // Sends the text as typed, empty text included; the submit listener is replaced each time
        // the panel opens.
        feedbackSubmitBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ratebolt != null)
                    ratebolt.sendFeedback(feedbackEdittext.getText().toString());
                processDone();
                if (processListener != null)
                    processListener.onFeedbackSubmit();
            }
        });
        // Sent when the feedback panel appears, before any text is submitted.
        if (ratebolt != null)
            ratebolt.sendFeedbackReq();
    }

    /**
     * handles touch events for when user hovers over an item
     */
    public interface RatingTouchListener {
        /**
         * index is the 0-based position of the touched icon.
         */
        void onPress(int index);
        /**
         * Called on ACTION_UP, after the scale-back animation starts and before setRating switches
         * panels.
         */
        void onRelease(int index);
    }

    /**
     * handles state changes
     */
    public interface ProcessListener {
        /**
         * onRateUs follows the yes button, onCancel the no button and onFeedbackSubmit the submit
         * button; none fires when the no-internet path ends the flow.
         */
        void onRateUs();

        void onFeedbackSubmit();

        void onCancel();
    }

    @Override
    public void setVisibility(int visibility) {
        // Every caller, including init and processDone, passes through this override, so once set,
        // the parent view follows each visibility change of this view.
        super.setVisibility(visibility);
        if (parentView != null) {
            parentView.setVisibility(visibility);
        }
    }
}
