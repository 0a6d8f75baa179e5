/*
 * Shows a popup that asks for a rating, centered over and sized to a RelativeLayout of the
 * activity, and records the answer in default shared preferences under "askForRatingDate". show
 * stores its arguments in fields, then runs showRunnable once the anchor layout has a size. The
 * "4m" variant also alternates the text view's background image until the popup closes. A first
 * yes swaps to the second button table and a second yes closes. Each closing path writes either
 * today's stamp or "-1", and getDaysSinceRequest turns that stored value back into a day count.
 */
package com.galratix.galratixLib.ColorNo33.rating;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RatingPopup
{
    private PopupWindow popup;
    private Activity activity;
    private TextView textView;
    private String message;
    /**
     * Only the exact value "4m" starts the blinking background.
     */
    private String variant;

    private int textSize;
    private int anchorId;
    private int imageRes;
    /**
     * 0 or 1: which of the two background images the next blink step replaces.
     */
    private int blinkState;
    private int tagValue;

    private TableLayout layoutPrimary;
    private TableLayout layoutSecondary;

    private Handler handler = new Handler();
    /**
     * -1 means no answer yet in this showing; acceptRating sets it to 1 after the first yes.
     */
    private int ratingAnswer = -1;

    private Runnable blinkRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (textView == null) return;
            int delay;
            // Starting from state 0, the first step shows image a1 for 1000 ms, then a2 for 400
            // ms, and so on.
            if (blinkState == 1)
            {
                imageRes = R.drawable.explain999_util_4m_a2;
                blinkState = 0;
                delay = 400;
            }
            else
            {
                imageRes = R.drawable.explain999_util_4m_a1;
                blinkState = 1;
                delay = 1000;
            }

            try
            {
                // Stops the cycle without posting again once the popup is gone or hidden; an
                // exception also ends it, because the repost is skipped.
                if (popup == null || !popup.isShowing()) return;
                textView.setBackgroundResource(imageRes);
                RelativeLayout layout = (RelativeLayout) activity.findViewById(anchorId);
                popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
                // schedule the next blink step
                handler.postDelayed(this, delay);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }


        }
    };

    /**
     * Builds and shows the popup; reads the fields stored by show, so it must run after show has
     * set them.
     */
    private Runnable showRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The anchor may have left the view tree between posting and running; then nothing is
            // shown.
            RelativeLayout layout = (RelativeLayout) activity.findViewById(anchorId);
            if (layout == null) return;

            int width = layout.getWidth();
            int height = layout.getHeight();

            popup = new PopupWindow(activity);

            LayoutInflater inflater = activity.getLayoutInflater();

            View content = inflater.inflate(R.layout.ask_for_rating_popup, null);

            popup.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.nothing, null));

            // Returning false lets every touch go on to the popup's normal handling.
            popup.setTouchInterceptor(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return false;
                }
            });


            imageRes = R.drawable.explain999_util_4m_a1;

            textView = (TextView) content.findViewById(R.id.tx4m);
            textView.setTag(tagValue);
            textView.setTextSize(textSize);

            setMessage(message);

            // blinkRunnable is removed before it is posted again, so repeated shows never leave
            // two blink cycles running.
            if (variant.equals("4m"))
            {
                blinkState = 0;
                handler.removeCallbacks(blinkRunnable);
                handler.postDelayed(blinkRunnable, 100);
            }

            layoutPrimary = (TableLayout) content.findViewById(R.id.tbl1);
            layoutSecondary = (TableLayout) content.findViewById(R.id.tbl2);

            // Every new popup starts on the first table with the yes, later, no and mail buttons.
            toggleLayouts(1);

            Button bYes = (Button) content.findViewById(R.id.bYes);
            bYes.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    acceptRating();

                }
            });

            Button bLater = (Button) content.findViewById(R.id.bLater);
            bLater.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    remindLater();

                }
            });

            Button bNo = (Button) content.findViewById(R.id.bNo);
            bNo.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    declineRating();


                }
            });

            Button bMail = (Button) content.findViewById(R.id.bMail);
            bMail.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    sendMail();

                }
            });


            // The second table's yes button calls acceptRating too; by then ratingAnswer is 1, so
            // it closes the popup.
            Button bYes2 = (Button) content.findViewById(R.id.bYes2);
            bYes2.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    acceptRating();

                }
            });


            popup.setContentView(content);
            // Sized in pixels to the anchor layout measured above, and centered over it below.
            popup.setHeight(height);
            popup.setWidth(width);
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);

            popup.setAnimationStyle(R.style.PopupAnimation);

            popup.showAtLocation(layout, Gravity.CENTER, 0, 0);


        }

    };


    public RatingPopup(Activity activity)
    {
        this.activity = activity;
    }


    /**
     * Uses commit, so the value is written synchronously before the method returns.
     */
    private void saveRatingDate(String value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("askForRatingDate", value);
        editor.commit();

    }

    /**
     * 1 shows the first table; any other number shows the second. The hidden table is INVISIBLE,
     * so it still takes up layout space.
     */
    private void toggleLayouts(int tableNo)
    {
        if (tableNo == 1)
        {
            layoutPrimary.setVisibility(View.VISIBLE);
            layoutSecondary.setVisibility(View.INVISIBLE);
        }
        else
        {
            layoutPrimary.setVisibility(View.INVISIBLE);
            layoutSecondary.setVisibility(View.VISIBLE);

        }
    }

    public void setMessage(String message)
    {
        textView.setText(Html.fromHtml(message));
    }

    /**
     * tagValue is stored as the text view's tag, and textSize is passed to setTextSize in its
     * default unit.
     */
    public void show(String variant, String message, int textSize, int anchorId, int tagValue)
    {
        if (activity == null) return;

        // Resets the answer so the first yes of this showing moves to the second table instead of
        // closing.
        ratingAnswer = -1;


        this.anchorId = anchorId;
        this.message = message;
        this.variant = variant;
        this.textSize = textSize;
        this.tagValue = tagValue;
        RelativeLayout layout = (RelativeLayout) activity.findViewById(anchorId);
        if (layout == null) return;

        // the height and width may not be available immediately, so if the layout
        // has not been laid out yet, wait for its first pre-draw pass, then remove
        // the listener and show the popup

        if (layout.getWidth() != 0 && layout.getHeight() != 0 && layout.isShown())
        {
            // Removing any pending run first keeps at most one showRunnable queued.
            handler.removeCallbacks(showRunnable);
            handler.postDelayed(showRunnable, 0); // do immediately
        }
        else
        {
            ViewTreeObserver vto = layout.getViewTreeObserver();
            // Fires on the next draw pass of the anchor's tree, when its size is known;
            // showRunnable still checks that the anchor exists.
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
            {
                @Override
                public boolean onPreDraw()
                {

                    handler.removeCallbacks(showRunnable);
                    handler.postDelayed(showRunnable, 0); // do immediately

                    RelativeLayout layout = (RelativeLayout) activity.findViewById(anchorId);
                    if (layout == null) return true;

                    ViewTreeObserver vto = layout.getViewTreeObserver();
                    // Unregisters itself so later redraws do not show the popup again; returning
                    // true lets the draw go ahead.
                    vto.removeOnPreDrawListener(this);


                    return true;
                }
            });
        }
    }

    /**
     * Stamps today, so getDaysSinceRequest counts days from now.
     */
    public void remindLater()
    {
        handler.removeCallbacks(blinkRunnable);
        popup.dismiss();

        saveRatingDate(AppUtils.getDateStamp());


    }


    /**
     * Takes the same steps as remindLater: stops blinking, dismisses, and stamps today.
     */
    public void sendMail()
    {
        handler.removeCallbacks(blinkRunnable);
        popup.dismiss();

        saveRatingDate(AppUtils.getDateStamp());


    }

    /**
     * Storing "-1" makes getDaysSinceRequest return -1 from now on.
     */
    public void declineRating()
    {
        handler.removeCallbacks(blinkRunnable);
        popup.dismiss();

        saveRatingDate("-1");


    }

    public void acceptRating()
    {
        // First yes: swaps the message and the tables in the same popup, and does not save
        // anything yet.
        if (ratingAnswer == -1)
        {
            setMessage(activity.getString(R.string.explain_rate_yesNo4m_q_rate2));
            toggleLayouts(2);
            ratingAnswer = 1;
        }
        else
        {
            // Second yes: closes the popup and stores "-1", the same value declineRating stores.
            if (popup.isShowing())
            {
                handler.removeCallbacks(blinkRunnable);
                popup.dismiss();

                saveRatingDate("-1");
            }

        }
    }

    /**
     * Returns 10 if nothing was ever stored, -1 after a decline or an accept, the whole days since
     * the stored stamp otherwise, and -1 if parsing fails.
     */
    public long getDaysSinceRequest()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The "10" default marks a value that was never stored and is reported as 10 days.
        String askForRatingDate = prefs.getString("askForRatingDate", "10");
        long daysSinceRequest = -1;

        // Matches the "-1" written by declineRating and acceptRating.
        if (!askForRatingDate.endsWith("-1"))
        {
            if (askForRatingDate.equals("10"))
            {
                daysSinceRequest = 10;
            }
            else
            {
                // date format must follow format below exactly!
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Date sinceDate;
                try
                {
                    sinceDate = dateFormat.parse(askForRatingDate);
                    // Today's stamp is parsed with the same pattern. For example, a gap of three
                    // days less one hour is 255,600,000 ms, which is 2.96 days and rounds to 3.
                    long diff = dateFormat.parse(AppUtils.getDateStamp()).getTime() - sinceDate.getTime();
                    // Both stamps are local midnights, so across a daylight-saving change the
                    // gap is an hour off whole days; rounding gives the calendar difference.
                    daysSinceRequest = Math.round(diff / (1000.0 * 60 * 60 * 24));
                }
                catch (ParseException e)
                {
                    // On a parse failure the result stays -1, the same as after a decline.
                    e.printStackTrace();
                }
            }
        }
        return daysSinceRequest;
    }

    public int getAnswer()
    {
        return ratingAnswer;
    }

}
