/*
 * Builds a five-entry help menu from decoded bitmaps and string resources and shows it through
 * ManualItemAdapter. Each tap first removes tagged hint views, then runs the action for that
 * entry. The first two entries open an ImageViewerDialog whose drawable ids are passed in its
 * arguments, the next two show an ExplainHint over the root layout, and the last opens a license
 * dialog. After any tap, the tapped row's title turns gray. explainFragment keeps the latest image
 * dialog so it can be returned through ExplainDialogOwner.
 */
package com.galratix.galratixLib.ColorNo33.galratixManual;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.explain.ExplainHint;
import com.galratix.galratixLib.ColorNo33.dialog.ExplainDialogOwner;
import com.galratix.galratixLib.ColorNo33.viewer.ImageViewerDialog;

import java.util.ArrayList;
import java.util.List;

public class manual_list extends FragmentActivity implements ExplainDialogOwner {

	private Activity activity;
    private Bitmap colorIcon;
    private Bitmap makeIcon;
    private Bitmap commentIcon;
    private Bitmap noCommentIcon;
    private Bitmap aboutIcon;
    /**
     * Replaced on each tap of entry 1 or 2, and null until one of them is tapped.
     */
    private ImageViewerDialog explainFragment;

	/**
	 * Returns the dialog from the latest tap of entry 1 or 2, or null if neither has been tapped
	 * since this activity was created.
	 */
	@Override
	public ImageViewerDialog getExplainDialog() {		return explainFragment;
	}
	
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    protected void onCreate(Bundle icicle){
        super.onCreate(icicle);
        setContentView(R.layout.my_list_item_single_choice);
        ListView list = (ListView)findViewById(R.id.listView);
        list.setClickable(true);
        
        // Each bitmap is decoded once here and becomes the image of one menu item below.
        colorIcon = BitmapFactory.decodeResource(getResources(), R.drawable.comp_btn_manual_color);
        makeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.comp_btn_manual_make);
        commentIcon = BitmapFactory.decodeResource(getResources(), R.drawable.manual008_comment);
        noCommentIcon = BitmapFactory.decodeResource(getResources(), R.drawable.manual009_no_comment);
        aboutIcon = BitmapFactory.decodeResource(getResources(), R.drawable.nothing);

        List<ManualItem> items = new ArrayList<ManualItem>();
        ManualItem item001 = new ManualItem();
        item001.setImage(colorIcon);
        item001.setTitle(getString(R.string.manual001_cloring_and_share));
        ManualItem item002 = new ManualItem();
        item002.setImage(makeIcon);
        item002.setTitle(getString(R.string.manual002_make_and_share));
        ManualItem item011_comment = new ManualItem();
        item011_comment.setImage(commentIcon);
        item011_comment.setTitle(getString(R.string.manual011_comment));
        ManualItem item012_noComment = new ManualItem();
        item012_noComment.setImage(noCommentIcon);
        item012_noComment.setTitle(getString(R.string.manual012_no_comment));
        ManualItem item013_about = new ManualItem();
        item013_about.setImage(aboutIcon);
        item013_about.setTitle(getString(R.string.manual013_about_this_app));
        // The order of these adds fixes the list positions that the click switch depends on:
        // position 0 is coloring and position 4 is about.
        items.add(item001);
        items.add(item002);
        items.add(item011_comment);
        items.add(item012_noComment);
        items.add(item013_about);


        ManualItemAdapter adapter = new ManualItemAdapter(this, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }
        };
        activity = this;
        list = (ListView)findViewById(R.id.listView);
        list.setAdapter(adapter);
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		        // The tag 100 used for removal is the same value passed as the last argument to
		        // showHint in entries 3 and 4.
		        dismissHints();
		        
				// menu entries are numbered from 1
				switch(++position)
				{
				case 1:
			        // A new dialog is created on each tap and replaces the stored one; its pages
			        // travel in the arguments bundle under the key imageIdArray.
			        explainFragment=new ImageViewerDialog();
			        ArrayList<Integer> array = new ArrayList<Integer>();
			        array.add(R.drawable.explain001_coloring1);
			        array.add(R.drawable.explain001_coloring2);
			        array.add(R.drawable.explain001_coloring3);
			        array.add(R.drawable.explain006_coloring7);
			        Bundle args = new Bundle();
			        args.putIntegerArrayList("imageIdArray", array) ;
			        explainFragment.setArguments(args);
			        // The dialog is shown with an empty fragment tag.
			        explainFragment.show(getSupportFragmentManager(), "");
					break;
					
				case 2:
			        // Same pattern as entry 1, but with ten pages.
			        explainFragment=new ImageViewerDialog();
			        array = new ArrayList<Integer>();
			        array.add(R.drawable.explain003_main3);
			        array.add(R.drawable.explain004_create1);
			        array.add(R.drawable.explain004_create2);
			        array.add(R.drawable.explain004_create3);
			        array.add(R.drawable.explain005_clean1);
			        array.add(R.drawable.explain005_clean2);
			        array.add(R.drawable.explain005_clean3);
			        array.add(R.drawable.explain005_clean4);
			        array.add(R.drawable.explain002_share2);
			        array.add(R.drawable.explain003_main4);
			        args = new Bundle();
			        args.putIntegerArrayList("imageIdArray", array) ;
			        explainFragment.setArguments(args);
			        explainFragment.show(getSupportFragmentManager(), "");
					break;
					
				case 3:
					// Uses the saved activity field because inside the listener, this refers to
					// the anonymous listener and not the activity.
					ExplainHint explainHint01 = new ExplainHint(activity);
					// The two hint entries differ only in their text and in the call made after
					// showHint: entry 3 calls resetFlags and entry 4 calls disableAllHints.
					explainHint01.showHint("4m", "center", getString(R.string.manual011_comment1), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
					explainHint01.resetFlags();
					break;
				case 4:
					ExplainHint explainHint01_b = new ExplainHint(activity);
					explainHint01_b.showHint("4m", "center", getString(R.string.manual012_comment1), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
					explainHint01_b.disableAllHints();
					break;
                case 5:
                    // The fragment is tagged with its simple class name.
                    DialogFragment df = new LicenseDialogFragment();
                    df.show(getSupportFragmentManager(), LicenseDialogFragment.class.getSimpleName());
                    break;
				// Any other position does nothing beyond removing hints and graying the row.
				default:
					break;
				}
		        // Runs for every tap, default included, and looks up the title by the same id that
		        // ManualItemAdapter fills.
		        TextView textView = (TextView)itemView.findViewById(R.id.txt);
		        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray));
			}
        });
    }
    
    /**
     * Both calls target views tagged 100 under rlRoot.
     */
    private void dismissHints() {
    	ExplainHint.removeTaggedView(this, R.id.rlRoot, 100);
    	ExplainHint.removeTaggedView(this, R.id.rlRoot, 100);
	}

    /**
     * Static and nested, so the fragment framework can recreate it without an instance of the
     * outer activity.
     */
    public static class LicenseDialogFragment extends DialogFragment {

        /**
         * Cached so that repeated onCreateDialog calls on the same fragment instance return one
         * dialog; it is cleared in onDestroy.
         */
        private Dialog dialog = null;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (dialog != null) return dialog;

            View v = View.inflate(getActivity(), R.layout.dialog_license, null);
            WebView webView = (WebView)v.findViewById(R.id.web);
            // Loads license.html from the app's assets folder.
            webView.loadUrl("file:///android_asset/license.html");

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.license));
            builder.setView(v);

            dialog = builder.create();
            return dialog;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Drops the dialog, which was built with this fragment's activity as its context.
            dialog = null;
        }

    }

}
