/*
 * Shows a titled alert dialog whose body is a WebView loading the URL passed in the "uri"
 * argument. When the dialog is dismissed, the host activity's onDialogDismissed callback is
 * called.
 */
package com.galratix.galratixLib.ColorNo33.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;

import com.galratix.ColorNo33_poupelle.R;

public class LicenseDialog extends DialogFragment
{
    private Dialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Returns the dialog built on the first call, so the layout is inflated and the URL loaded
        // only once per fragment instance.
        if (dialog != null) return dialog;

        View v = View.inflate(getActivity(), R.layout.dialog_license, null);
        WebView webView = (WebView) v.findViewById(R.id.web);
        Bundle bundle = getArguments();
        webView.loadUrl(bundle.getString("uri"));

        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.license))
                .setView(v)
                .create();

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if (getActivity() != null)
        {
            // The host activity must implement ExplainDialogListener; any other activity makes
            // this cast throw ClassCastException.
            ExplainDialogListener listener = (ExplainDialogListener) getActivity();
            listener.onDialogDismissed();
        }
    }
}
