/*
 * Shows a PopupWindow over a RelativeLayout that is looked up by id in the given activity, sized
 * as a fraction of that layout's measured width and height. Which pair of ratios applies depends
 * on whether the layout is taller than it is wide. showAt stores the id and posts a single show
 * runnable, either at once if the layout already has a size and is shown, or from the next
 * pre-draw pass. The dismiss listener can hand off to an AlertDialog when the dialogOnDismiss flag
 * is set, then always calls the overridable onDismissed hook. setContentView must come before the
 * runnable runs, because the runnable reads contentView when it shows the popup.
 */
package com.galratix.galratixLib.ColorNo33.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.galratix.ColorNo33_poupelle.R;

public class AnchoredPopup {

    /**
     * Static, so it is shared by every instance. Only the dismiss listener resets it, during a
     * dialog handoff.
     */
    public static boolean wasShowing = false;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the show runnable runs
     * on that thread.
     */
    private Handler handler = new Handler();
    private Activity activity;
    private PopupWindow popup;
    private AlertDialog dialog;
    private int gravity = Gravity.BOTTOM;
    private double portraitHeightRatio = 0.9;
    private double landscapeHeightRatio = 0.9;
    private double portraitWidthRatio = 0.9;
    private double landscapeWidthRatio = 0.9;
    private boolean focusable = false;
    private boolean dialogOnDismiss = false;
    private int layoutId;
    private View contentView;

    /**
     * With a null activity, popup stays null and showAt returns at once.
     */
    public AnchoredPopup(Activity activity) {

        super();

        this.activity = activity;
        if (this.activity == null) {
            return;
        }

        dismiss();
        dialogOnDismiss = false;

        popup = new PopupWindow(this.activity);

        // Fires on every popup close, including outside-touch dismissal when the popup is
        // focusable.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {

                if (dialogOnDismiss) {
                    showDialog();
                    AnchoredPopup.wasShowing = false;
                    dialogOnDismiss = false;
                }

                onDismissed();
            }
        });

    }

    /**
     * Clearing the flag stops a pending handoff, so a later popup close does not open the dialog.
     */
    public void dismiss() {

        if (popup != null) {
            popup.dismiss();
        }

        if (dialog != null) {
            dialog.dismiss();
        }

        dialogOnDismiss = false;

    }

    public PopupWindow getPopup() {
        return popup;
    }

    /**
     * Closes the popup before showing the dialog, then clears the handoff flag.
     */
    public void showDialog() {

        if (popup != null) {
            popup.dismiss();
        }

        if (dialog != null) {
            dialog.show();
        }

        dialogOnDismiss = false;

    }

    /**
     * Empty hook for subclasses, called after each popup dismissal.
     */
    public void onDismissed() {
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setPortraitHeightRatio(double value) {
        this.portraitHeightRatio = value;
    }

    /**
     * Needs a non-null popup, so the object must have been built with a non-null activity.
     */
    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
        if (focusable) {
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);
        } else {
            popup.setOutsideTouchable(false);
            popup.setFocusable(false);
        }
    }

    private Runnable showPopupRunnable = new Runnable() {

        @Override
        public void run() {

            // Looks the layout up again when run, because the run can happen after the layout
            // changed or disappeared.
            RelativeLayout layout = (RelativeLayout) activity.findViewById(layoutId);
            if (layout == null) {
                return;
            }

            int width = layout.getWidth();
            int height = layout.getHeight();
            popup.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.nothing, null));
            popup.setContentView(contentView);
            // All four ratios must be positive. If any one is zero or negative, both dimensions
            // fall back to wrap content.
            if (0 < landscapeHeightRatio && 0 < landscapeWidthRatio
                    && 0 < portraitHeightRatio && 0 < portraitWidthRatio) {
                // A square layout counts as landscape. With the 0.9 defaults, a 1080x1920 layout
                // gives a 972x1728 popup.
                if (width < height) {
                    popup.setHeight((int) (height * portraitHeightRatio));
                    popup.setWidth((int) (width * portraitWidthRatio));
                } else {
                    popup.setHeight((int) (height * landscapeHeightRatio));
                    popup.setWidth((int) (width * landscapeWidthRatio));
                }
            } else {
                popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Zero offsets leave placement to gravity alone, relative to the layout's window.
            popup.showAtLocation(layout, gravity, 0, 0);
        }
    };

    public void showAt(int layoutId) {

        if (activity == null) {
            return;
        }

        this.layoutId = layoutId;

        RelativeLayout layout = (RelativeLayout) activity.findViewById(layoutId);
        if (layout == null) {
            return;
        }

        // A zero size or a hidden layout means it has not been laid out yet, so sizing now would
        // give a 0x0 popup.
        if (layout.getWidth() != 0 && layout.getHeight() != 0 && layout.isShown()) {

            // Removing the callbacks first keeps at most one show pending when showAt is called
            // repeatedly.
            handler.removeCallbacks(showPopupRunnable);
            handler.postDelayed(showPopupRunnable, 0);

        } else {

            // Wait until the layout has been measured before showing the popup
            ViewTreeObserver vto = layout.getViewTreeObserver();
            // The listener keeps firing on every pre-draw until it removes itself, and it does
            // that only once the layout is found.
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {

                    handler.removeCallbacks(showPopupRunnable);
                    handler.postDelayed(showPopupRunnable, 0);

                    // Reads the current layoutId, which a later showAt call may have changed.
                    RelativeLayout layout = (RelativeLayout) activity.findViewById(AnchoredPopup.this.layoutId);
                    if (layout == null) {
                        // Returning true lets the current draw go ahead.
                        return true;
                    }

                    layout.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            });
        }

    }

    public void setContentView(View view) {
        this.contentView = view;
    }
}
