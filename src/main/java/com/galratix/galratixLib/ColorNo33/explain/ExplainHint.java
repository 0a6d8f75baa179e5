/*
 * Shows one-time help hints: a bubble TextView placed next to an anchor view inside a
 * RelativeLayout container, or an image popup sized to fit that container, each gated by one
 * character of the "strFlagExplain" preference string. showHint and showPopup first check the
 * guide-hidden setting and consume the hint's flag, then store their arguments in fields and post
 * repositionTask or popupTask on the handler once the target view has a size. repositionTask reads
 * those fields to set margins for hintView, while blinkTask swaps the centered hint's background
 * for as long as hintView is non-null. Static helpers read, mark or reset the flag string without
 * an instance, and every dismissal path calls onDismissed.
 */
package com.galratix.galratixLib.ColorNo33.explain;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;


/**
 * One instance holds at most one live hintView; a second showHint call replaces the field, and the
 * tasks then act on the new view only.
 */
public class ExplainHint
{
	private String hintText;
	/**
	 * One of "4m", "lt", "tl", "tr", "rt", "rb", "br", "bl", "lb"; showHint rejects other values,
	 * and repositionTask picks its margins from it.
	 */
	private String anchorPosition;
	private int anchorViewId;
	private int containerId;
	private int hintTextSize;

	private TextView hintView;
	private int hintBackground;
	/**
	 * Which blink frame comes next: 0 puts up the first frame, 1 the second; showHint resets it to
	 * 0 so each blink starts the same way.
	 */
	private int frameToggle;
	private Activity activity;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds this object, and all three tasks run there.
	 */
	private Handler handler = new Handler();

	private Runnable repositionTask = new Runnable()
	{

		@Override
		public void run()
		{
			RelativeLayout layout = (RelativeLayout) activity.findViewById(containerId);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			View anchorView = activity.findViewById(anchorViewId);

			if (anchorView != null && hintView != null && layout != null)
			{
				int[] anchorPos = { 0, 0 };
				int[] layoutPos = { 0, 0 };

				anchorView.getLocationOnScreen(anchorPos);
				layout.getLocationOnScreen(layoutPos);

				// Turns screen coordinates into container-relative ones, since the margins are
				// measured from the container's edges.
				anchorPos[0] -= layoutPos[0];
				anchorPos[1] -= layoutPos[1];

				// "4m" just centers the bubble; every other case pins it to two parent edges and
				// offsets it by margins so it sits beside the anchor, 30% of the way along the
				// anchor's side.
				if (anchorPosition.equals("4m"))
				{
					layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				}
				else if (anchorPosition.equals("lt"))
				{
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					// Example: anchor at (100, 200) in the container, 50 wide and 40 high, gives a
					// left margin of 150 and a top margin of 200 + 12 = 212.
					layoutParams.setMargins(anchorPos[0] + anchorView.getWidth(),
							anchorPos[1] + (int) (anchorView.getHeight() * 0.3), 0, 0);
				}
				else if (anchorPosition.equals("tl"))
				{
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					layoutParams.setMargins(anchorPos[0] + (int) (anchorView.getWidth() * 0.3),
							anchorPos[1] + anchorView.getHeight(), 0, 0);
				}
				else if (anchorPosition.equals("tr"))
				{
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					// Right-aligned, so the right margin is the gap from the anchor's right edge
					// to the container's right edge plus 30% of its width; container 1000 wide,
					// anchor at x 800 and 100 wide gives 1000 - 800 - 100 + 30 = 130.
					layoutParams.setMargins(0, anchorPos[1] + anchorView.getHeight(),
							layout.getWidth() - anchorPos[0] - anchorView.getWidth()
									+ (int) (anchorView.getWidth() * 0.3),
							0);

				}
				else if (anchorPosition.equals("rt"))
				{
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					layoutParams.setMargins(0, anchorPos[1] + (int) (anchorView.getHeight() * 0.3),
							layout.getWidth() - anchorPos[0], 0);
				}
				else if (anchorPosition.equals("rb"))
				{
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					// Bottom-aligned: the bottom margin is the gap below the anchor plus 30% of
					// its height, so the bubble's bottom sits 30% of the way down the anchor's
					// right side.
					layoutParams.setMargins(0, 0, layout.getWidth() - anchorPos[0], layout.getHeight() - anchorPos[1]
							- anchorView.getHeight() + (int) (anchorView.getHeight() * 0.3));
				}
				else if (anchorPosition.equals("br"))
				{
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					layoutParams.setMargins(0, 0,
							layout.getWidth() - anchorPos[0] - anchorView.getWidth()
									+ (int) (anchorView.getWidth() * 0.3),
							layout.getHeight() - anchorPos[1]);
				}
				else if (anchorPosition.equals("bl"))
				{
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					layoutParams.setMargins(anchorPos[0] + (int) (anchorView.getWidth() * 0.3), 0, 0,
							layout.getHeight() - anchorPos[1]);
				}
				else if (anchorPosition.equals("lb"))
				{
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					layoutParams.setMargins(anchorPos[0] + anchorView.getWidth(), 0, 0,
							layout.getHeight() - anchorPos[1] - anchorView.getHeight()
									+ (int) (anchorView.getHeight() * 0.3));
				}

				// Removing first makes the add work when the view is already in the layout, which
				// lets this task run again with fresh params on each layout pass.
				layout.removeView(hintView);
				layout.addView(hintView, layoutParams);

			}
			else
			{
				// When the container, anchor or hint is gone, blinking stops and the hint is
				// dropped, which also makes blinkTask stop rescheduling itself.
				handler.removeCallbacks(blinkTask);
				hintView = null;
			}
		}
	};

	/**
	 * Reschedules itself until hintView becomes null, showing the second frame for 400 ms and the
	 * first for 1000 ms in turn.
	 */
	private Runnable blinkTask = new Runnable()
	{
		@Override
		public void run()
		{
			int nextFrameInterval = 0;
			if (hintView != null)
			{
				if ((frameToggle == 1))
				{
					hintBackground = R.drawable.explain999_util_4m_a2;
					frameToggle = 0;
					nextFrameInterval = 400;
				}
				else
				{
					hintBackground = R.drawable.explain999_util_4m_a1;
					frameToggle = 1;
					nextFrameInterval = 1000;
				}
				try
				{
					// Errors while setting the background are printed rather than thrown, so the
					// loop keeps going.
					hintView.setBackgroundResource(hintBackground);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				handler.postDelayed(this, nextFrameInterval);
			}
		}
	};

	private PopupWindow popupWindow;
	private int landscapeImageRes;
	private int portraitImageRes;
	/**
	 * Needs containerId and both image resources set by showPopup before it runs; it creates a
	 * fresh PopupWindow on every run.
	 */
	private Runnable popupTask = new Runnable()
	{

		@Override
		public void run()
		{
			RelativeLayout layout = (RelativeLayout) activity.findViewById(containerId);

			if (layout == null)
			{
				return;
			}

			int scrWidth = layout.getWidth();
			int scrHeight = layout.getHeight();

			popupWindow = new PopupWindow(activity);
			View popupView = activity.getLayoutInflater().inflate(R.layout.util_explain_popup, null);
			popupWindow.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(),
					R.drawable.nothing, null));
			// Any touch the popup receives while showing closes it and calls onDismissed;
			// returning true consumes the event.
			popupWindow.setTouchInterceptor(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (popupWindow.isShowing())
					{
						popupWindow.dismiss();
						onDismissed();
					}
					return true;
				}
			});

			int imageRes;
			BitmapFactory.Options option = new BitmapFactory.Options();
			// Only the image's width and height are read into option; no bitmap is allocated.
			option.inJustDecodeBounds = true;

			if (scrWidth < scrHeight)
			{
				imageRes = portraitImageRes;
				BitmapFactory.decodeResource(activity.getResources(),
						portraitImageRes, option);

				// Shrinks one side so the popup keeps the image's aspect ratio. Example: a
				// 1080x1920 container (ratio 1.78) with a 720x1440 image (ratio 2.0) takes the
				// else branch, giving width 1920 * 720 / 1440 = 960, so the popup is 960x1920.
				if (((double) scrHeight / (double) scrWidth) > ((double) option.outHeight / (double) option.outWidth))
				{
					scrHeight = (int) ((double) scrWidth
							* (double) option.outHeight / (double) option.outWidth);
				}
				else
				{
					scrWidth = (int) ((double) scrHeight
							* (double) option.outWidth / (double) option.outHeight);
				}
			}
			else
			{
				imageRes = landscapeImageRes;
				BitmapFactory.decodeResource(activity.getResources(),
						landscapeImageRes, option);

				if (((double) scrHeight / (double) scrWidth) > ((double) option.outHeight / (double) option.outWidth))
				{
					scrHeight = (int) ((double) scrWidth
							* (double) option.outHeight / (double) option.outWidth);
				}
				else
				{
					scrWidth = (int) ((double) scrHeight
							* (double) option.outWidth / (double) option.outHeight);
				}
			}

			Button btnOK = (Button) popupView.findViewById(R.id.bPopupExplain);
			// The button shows the image and fills the popup, so tapping the image dismisses it;
			// onDismissed runs even if the popup was already closed.
			btnOK.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (popupWindow.isShowing())
					{
						popupWindow.dismiss();
					}
					onDismissed();
				}
			});

			popupWindow.setContentView(popupView);
			popupWindow.setHeight(scrHeight);
			popupWindow.setWidth(scrWidth);
			btnOK.setBackgroundResource(imageRes);
			LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			btnOK.setLayoutParams(layoutParams);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);

			popupWindow.setAnimationStyle(R.style.PopupAnimation);
			// The popup is centered over the container and uses the container's window token, so
			// the container must be attached.
			popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
		}
	};


	public ExplainHint(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Index i of this string is the flag of hint number i; a stored string replaces it once
	 * anything has been written.
	 */
	private static String defaultFlags = "TTTTTTTTTTTT5TT1T2TTTTTTTTTTTTT2TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT";
	private static String allDoneFlags = "DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD";

	/**
	 * True when the hint's flag is anything but "D". An index past the end of the string gives
	 * false, unlike consumeFlag, which then returns true.
	 */
	public static boolean isFlagPending(int hintNo, Activity activity)
	{
		if (activity == null)
		{
			return false;
		}

		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(activity);
		String flagString = setting.getString("strFlagExplain", defaultFlags);

		if (flagString.length() <= hintNo)
		{
			return false;
		}
		String flagChar = flagString.substring(hintNo, (hintNo + 1));

		return !flagChar.equals("D");
	}

	/**
	 * Finds a view by tag inside the container, so a hint can be removed by its hint number,
	 * because showHint tags hintView with that number.
	 */
	public static boolean removeTaggedView(Activity activity, int containerId, int tag)
	{
		RelativeLayout container = (RelativeLayout) activity.findViewById(containerId);

		if (container == null)
		{
			return false;
		}

		View deleteItem = container.findViewWithTag(tag);
		if (deleteItem == null)
		{
			return false;
		}
		else
		{
			container.removeView(deleteItem);
			return true;
		}
	}

	/**
	 * Sets the hint's flag to "D" so consumeFlag never shows it again; indexes past the end and
	 * flags already "D" leave the preference untouched.
	 */
	public static void markShown(int hintNo, Activity activity)
	{
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(activity);
		String flagString = setting.getString("strFlagExplain", defaultFlags);

		if (flagString.length() <= hintNo)
		{
			return;
		}
		String flagChar = flagString.substring(hintNo, (hintNo + 1));

		if (flagChar.equals("D"))
		{
			return;
		}

		Editor editor = setting.edit();
		editor.putString("strFlagExplain",
				flagString.substring(0, hintNo) + "D" + flagString.substring(hintNo + 1));
		editor.commit();
	}

	// Each hint has one flag character: "D" = done, "T" = show once more,
	// "1".."5" = count down before the hint is shown.
	private boolean consumeFlag(int hintNo)
	{
		if (activity == null)
		{
			return false;
		}

		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(activity);
		String flagString = setting.getString("strFlagExplain", defaultFlags);

		// A hint number past the end is shown every time, since nothing is written for it.
		if (flagString.length() <= hintNo)
		{
			return true;
		}
		String flagChar = flagString.substring(hintNo, (hintNo + 1));

		if (flagChar.equals("D"))
		{
			return false;
		}

		Editor editor = setting.edit();

		// "T" is shown this once and becomes "D"; the call returns true.
		if (flagChar.equals("T"))
		{
			editor.putString("strFlagExplain",
					flagString.substring(0, hintNo) + "D" + flagString.substring(hintNo + 1));
			editor.commit();
			return true;
		}
		else if (flagChar.equals("2") || flagChar.equals("3") || flagChar.equals("4") || flagChar.equals("5"))
		{
			// The digit branches never show the hint. Tracing "2": the first call stores "1", the
			// second turns "1" into "T", and the third shows it and stores "D", so the digit n
			// shows on call n + 1.
			int decremented = AppUtils.parseIntOrDefault(flagChar, 2) - 1;
			String decrementedString = String.valueOf(decremented);
			editor.putString("strFlagExplain",
					flagString.substring(0, hintNo) + decrementedString + flagString.substring(hintNo + 1));
			editor.commit();
			return false;
		}
		else if (flagChar.equals("1"))
		{
			editor.putString("strFlagExplain",
					flagString.substring(0, hintNo) + "T" + flagString.substring(hintNo + 1));
			editor.commit();
		}
		// Other characters, and the "1" case after its write, show nothing.
		return false;
	}

	/**
	 * The "flagAudio" setting picks which of the two hide keys applies; either key defaults to
	 * false.
	 */
	private boolean isGuideHidden(Activity activity)
	{
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(activity);
		String prefKey = setting.getBoolean("flagAudio", false) ?
				"hideGuideAudio"
				: "hideGuideVideo";

		return setting.getBoolean(prefKey, false);
	}

	/**
	 * Writes the default string back, so hints already marked done show again under their starting
	 * flags.
	 */
	public void resetFlags()
	{
		if (activity == null)
		{
			return;
		}

		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(activity);
		Editor e = setting.edit();
		e.putString("strFlagExplain", defaultFlags);
		e.commit();
	}

	/**
	 * Writes the all-"D" string, so consumeFlag returns false for every index inside it; an index
	 * past its end still returns true.
	 */
	public void disableAllHints()
	{
		if (activity == null)
		{
			return;
		}

		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(activity);
		Editor editor = setting.edit();
		editor.putString("strFlagExplain", allDoneFlags);
		editor.commit();
	}


	/**
	 * Needs an earlier showHint call that created hintView.
	 */
	public void setHintText(String text)
	{
		hintView.setText(text);
	}

	/**
	 * Unless displayAlways is set, this call uses up one step of the hint's flag even when nothing
	 * ends up on screen.
	 */
	public void showHint(String position, String align, String hintText,
			int containerId, int anchorViewId, int hintTextSize, boolean displayAlways, int hintNo)
	{
		if (activity == null)
		{
			return;
		}

		if (isGuideHidden(activity))
		{
			return;
		}

		if (!displayAlways)
		{
			if (!consumeFlag(hintNo))
			{
				return;
			}
		}

		// The tasks and listeners read these fields later, so they must be set before anything is
		// posted.
		this.hintText = hintText;
		anchorPosition = position;
		this.anchorViewId = anchorViewId;
		this.containerId = containerId;
		this.hintTextSize = hintTextSize;

		if (position.equals("4m"))
		{
			hintBackground = R.drawable.explain999_util_4m_a1;
		}
		else if (anchorPosition.equals("lt"))
		{
			hintBackground = R.drawable.explain999_util_lt;
		}
		else if (anchorPosition.equals("tl"))
		{
			hintBackground = R.drawable.explain999_util_tl;
		}
		else if (anchorPosition.equals("tr"))
		{
			hintBackground = R.drawable.explain999_util_tr;
		}
		else if (anchorPosition.equals("rt"))
		{
			hintBackground = R.drawable.explain999_util_rt;
		}
		else if (anchorPosition.equals("rb"))
		{
			hintBackground = R.drawable.explain999_util_rb;
		}
		else if (anchorPosition.equals("br"))
		{
			hintBackground = R.drawable.explain999_util_br;
		}
		else if (anchorPosition.equals("bl"))
		{
			hintBackground = R.drawable.explain999_util_bl;
		}
		else if (anchorPosition.equals("lb"))
		{
			hintBackground = R.drawable.explain999_util_lb;
		}
		else
		{
			// An unknown position removes any current hint instead of showing a new one.
			if (hintView != null)
			{
				RelativeLayout layout = (RelativeLayout) activity.findViewById(containerId);
				layout.removeView(hintView);
			}
			return;
		}

		hintView = new TextView(activity);

		// The tag is the hint number, so removeTaggedView can find this bubble later.
		hintView.setTag(hintNo);

		hintView.setTextSize(hintTextSize);
		hintView.setText(hintText);

		if (align.equals("center"))
		{
			hintView.setGravity(Gravity.CENTER);
		}
		else if (align.equals("left"))
		{
			hintView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
		}

		hintView.setTextColor(ContextCompat.getColor(activity, R.color.black));

		hintView.setBackgroundResource(hintBackground);
		hintView.setClickable(true);

		// Tapping the bubble removes it from the container stored in the field at tap time.
		hintView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RelativeLayout layout = (RelativeLayout) activity.findViewById(ExplainHint.this.containerId);
				layout.removeView(hintView);
				// The dismissed hint blinks no more.
				handler.removeCallbacks(blinkTask);

				ExplainHint.this.onDismissed();
			}
		});

		// Only the centered hint blinks; its first frame change comes 100 ms after this call.
		if (anchorPosition.equals("4m"))
		{
			frameToggle = 0;
			handler.removeCallbacks(blinkTask);
			handler.postDelayed(blinkTask, 100);
		}
		else
		{
			handler.removeCallbacks(blinkTask);
		}

		View anchorView = activity.findViewById(anchorViewId);
		// Before layout the anchor has no size, so positioning waits for the next pre-draw pass.
		if (anchorView.getWidth() == 0 || anchorView.getHeight() == 0 || !anchorView.isShown())
		{
			anchorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
			{
				@Override
				public boolean onPreDraw()
				{

					// Posting rather than running now lets the pass finish first; removing any
					// pending copy keeps one reposition queued.
					handler.removeCallbacks(repositionTask);
					handler.postDelayed(repositionTask, 0);

					View anchorView = activity.findViewById(ExplainHint.this.anchorViewId);

					if (anchorView == null || hintView == null)
					{
						handler.removeCallbacks(blinkTask);
						hintView = null;
						return true;
					}
					else
					{
						// The listener removes itself once the anchor is found, so later frames
						// don't keep moving the bubble.
						anchorView.getViewTreeObserver().removeOnPreDrawListener(this);
						return true;
					}
				}
			});
		}
		else
		{
			handler.removeCallbacks(repositionTask);
			handler.postDelayed(repositionTask, 0);
		}
	}


	public void showPopup(int containerId, int portraitRes, int landscapeRes, boolean displayAlways, int hintNo)
	{

		if (activity == null)
		{
			return;
		}

		if (isGuideHidden(activity))
		{
			return;
		}

		if (!displayAlways)
		{
			if (!consumeFlag(hintNo))
			{
				return;
			}
		}

		this.containerId = containerId;
		// popupTask picks portraitImageRes for a taller-than-wide container.
		portraitImageRes = portraitRes;
		landscapeImageRes = landscapeRes;

		RelativeLayout layout = (RelativeLayout) activity.findViewById(containerId);

		if (layout == null)
		{
			return;
		}

		// An unmeasured or hidden container would give popupTask a zero size, so the popup waits
		// for the next pre-draw pass.
		if (layout.getWidth() == 0 || layout.getHeight() == 0 || !layout.isShown())
		{
			layout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
			{
				@Override
				public boolean onPreDraw()
				{

					handler.removeCallbacks(popupTask);
					handler.postDelayed(popupTask, 0);

					RelativeLayout layout = (RelativeLayout) activity.findViewById(ExplainHint.this.containerId);

					if (layout == null)
					{
						return true;
					}
					else
					{
						layout.getViewTreeObserver().removeOnPreDrawListener(this);
						return true;
					}
				}
			});
		}
		else
		{
			handler.removeCallbacks(popupTask);
			handler.postDelayed(popupTask, 0);
		}
	}

	/**
	 * Called after a hint bubble or popup is dismissed; it does nothing here, so a subclass can
	 * override it to react.
	 */
	public void onDismissed()
	{
	}
}
