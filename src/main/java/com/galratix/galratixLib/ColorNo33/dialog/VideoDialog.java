/*
 * Plays, in a borderless dialog, the video whose file path is stored under "path_mp4" in the
 * default shared preferences, and closes the dialog when the video is touched. The window is left
 * undimmed on API 14 and above and gets its background from the tra color resource. Dismissal is
 * reported to the host activity's onDialogDismissed callback, as in the license dialog.
 */
package com.galratix.galratixLib.ColorNo33.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.VideoView;

import com.galratix.ColorNo33_poupelle.R;

public class VideoDialog extends DialogFragment
{
    private Dialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Returns the cached dialog, so the video is set up and started only on the first call.
        if (dialog != null) return dialog;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // If the key was never stored, the empty default becomes the video path.
        String path_mp4 = prefs.getString("path_mp4", "");

        View v = View.inflate(getActivity(), R.layout.popup_check_video, null);
        VideoView videoView = (VideoView) v.findViewById(R.id.videoView);
        videoView.setVideoPath(path_mp4);
        videoView.setZOrderMediaOverlay(true);
        videoView.start();

        videoView.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Uses the dialog field, which is assigned below before the dialog can be shown
                // and touched; returning false leaves the event unconsumed.
                dialog.dismiss();
                return false;
            }
        });

        dialog = new AlertDialog.Builder(getActivity())
                .setView(v)
                .create();

        // setDimAmount is called only on API 14 and above; an amount of 0 leaves whatever is
        // behind the dialog at full brightness.
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT)
        {
            dialog.getWindow().setDimAmount(0);
        }


        dialog.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.color.tra, null));

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if (getActivity() != null)
        {
            // The host activity must implement ExplainDialogListener, or this cast throws
            // ClassCastException.
            ExplainDialogListener listener = (ExplainDialogListener) getActivity();
            listener.onDialogDismissed();
        }
    }
}
