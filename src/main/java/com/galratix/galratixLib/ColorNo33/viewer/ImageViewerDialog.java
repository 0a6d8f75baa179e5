/*
 * Shows a full-screen dialog with a ViewPager of drawable images whose resource ids come from the
 * "imageIdArray" argument, one ImagePageFragment per id. Left and right text buttons page back and
 * forward, and they dismiss the dialog at either end. A row of dots below marks the current page
 * and is rebuilt whenever the pager's scroll state changes. Each page waits until its container
 * has a size, then adds an ImageView fitted to the container with the image's aspect ratio kept.
 * Tapping a page goes to the next page, or dismisses the dialog on the last page, through the
 * activity's getExplainDialog.
 */
package com.galratix.galratixLib.ColorNo33.viewer;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.dialog.ExplainDialogOwner;

import java.util.ArrayList;
import java.util.List;

public class ImageViewerDialog extends DialogFragment implements ViewPager.OnPageChangeListener, OnClickListener
{
    private ViewPager pager;
    private TextView prevButton;
    private TextView nextButton;
    private View rootView;

    /**
     * The id travels in the fragment's arguments under "imageId", which ImagePageFragment reads
     * back in its onCreateView.
     */
    private Fragment createPageFragment(final int imageId)
    {
        final Fragment fragment = new ImagePageFragment();
        Bundle args = new Bundle();
        args.putInt("imageId", imageId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Rebuilds the indicators from the pager's current item and ignores state.
     */
    @Override
    public void onPageScrollStateChanged(int state)
    {
        if (pager != null) updateIndicator(pager.getCurrentItem());
    }

    /**
     * Relabels the buttons for position. At 0 the left one reads close, and at the last page
     * the right one does. With a single page both read close.
     */
    @Override
    public void onPageSelected(int position)
    {
        // Skips relabeling if the fragment is detached, because getString needs an attached
        // context.
        if (getActivity() == null || !isAdded()) return;

        if (position == 0)
        {
            prevButton.setText(getString(R.string.view_indicator_close));
        }
        else
        {
            prevButton.setText(getString(R.string.view_indicator_back));
        }
        // Checked separately from the position 0 test, so with one page both buttons get the close
        // label.
        if (position == pager.getAdapter().getCount() - 1)
        {
            nextButton.setText(getString(R.string.view_indicator_close));
        }
        else
        {
            nextButton.setText(getString(R.string.view_indicator_next));
        }
    }

    /**
     * Adds size equal-weight ImageViews with the indicator drawable: 20 px square at selectPos and
     * 7 px elsewhere. The weight of 1 shares any leftover width of the holder evenly among them. A
     * selectPos outside 0 to size-1 leaves every dot small.
     */
    public void populateIndicators(Context context, LinearLayout layout, int selectPos, int size)
    {
        for (int i = 0; i < size; ++i)
        {
            ImageView imageView = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            imageView.setLayoutParams(params);
            if (i == selectPos)
                try
                {
                    // The empty catch leaves the selected dot at its weighted size if setting the
                    // size or image fails.
                    imageView.getLayoutParams().width = 20;
                    imageView.getLayoutParams().height = 20;
                    imageView.setImageResource(R.drawable.indicator);
                }
                catch (Exception e1)
                {
                }
            else
            {
                imageView.getLayoutParams().width = 7;
                imageView.getLayoutParams().height = 7;
                imageView.setImageResource(R.drawable.indicator);
            }
            layout.addView(imageView);
        }
        layout.invalidate();
    }

    public ViewPager getPager()
    {
        return pager;
    }

    /**
     * Clears and rebuilds every dot instead of updating two of them; it needs rootView and pager,
     * so it only works after onCreateView.
     */
    public void updateIndicator(int currentPosition)
    {
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.ll_indicator_holder);
        linearLayout.removeAllViews();
        // Allows 30 px per page, for example 4 pages give a 120 px holder.
        linearLayout.getLayoutParams().width = pager.getAdapter().getCount() * 30;
        populateIndicators(getActivity(), linearLayout, currentPosition, pager.getAdapter().getCount());
    }

    /**
     * Matches the labels set in onPageSelected: stepping past either end dismisses instead.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.text_left:
                // Goes back on any page but the first; on the first page, the close label there
                // means dismiss.
                if (pager.getCurrentItem() != 0)
                    pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                else
                    dismiss();
                break;

            case R.id.text_right:
                // The last index is getCount() - 1, so with 3 pages the right button dismisses at
                // index 2.
                if (pager.getCurrentItem() != pager.getAdapter().getCount() - 1)
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                else
                    dismiss();
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle bundle = getArguments();
        // The argument list must be present; each Integer is a drawable resource id.
        ArrayList<Integer> imageIds = bundle.getIntegerArrayList("imageIdArray");

        rootView = inflater.inflate(R.layout.util_dialog_viewpager_manual, container);
        List<Fragment> fragments = new ArrayList<>();

        for (int i = 0; i < imageIds.size(); i++)
        {
            fragments.add(createPageFragment(imageIds.get(i)));
        }

        pager = (ViewPager) rootView.findViewById(R.id.viewpager);
        ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(getChildFragmentManager(), fragments);

        // The dialog listens to its own pager so that onPageSelected and onPageScrollStateChanged
        // keep the labels and dots current.
        pager.setAdapter(imagePagerAdapter);
        pager.addOnPageChangeListener(this);

        prevButton = (TextView) rootView.findViewById(R.id.text_left);
        prevButton.setOnClickListener(this);
        nextButton = (TextView) rootView.findViewById(R.id.text_right);
        nextButton.setOnClickListener(this);

        // Draws the dots once for the starting item, since no scroll event has happened yet.
        updateIndicator(pager.getCurrentItem());


        // The window is changed here, before the fragment framework sets the returned view as the
        // dialog content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE); //this should be called before own content view is set
        getDialog().getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.color.tra, null));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // On API 14 and above, things behind the dialog are dimmed to 80 percent.
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT)
        {
            getDialog().getWindow().setDimAmount(0.80f);
        }

        return rootView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    /**
     * A public static fragment with no arguments in its constructor, so the framework can
     * re-create it; its state comes only from its arguments.
     */
    public static class ImagePageFragment extends Fragment
    {
        private ImageView imageView;
        private Handler handler = new Handler();
        private int imageResId;
        private RelativeLayout container;

        /**
         * Run after the container has a size: sets the tap to advance and adds a fitted ImageView.
         */
        private Runnable loadImageRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (container == null) return;
                container.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The host activity must implement ExplainDialogOwner or this cast throws;
                        // if getExplainDialog returns null, the tap does nothing.
                        ImageViewerDialog dialog = ((ExplainDialogOwner) getActivity()).getExplainDialog();
                        ViewPager pager = null;
                        if (dialog != null)
                        {
                            pager = dialog.getPager();
                            if (pager.getCurrentItem() != pager.getAdapter().getCount() - 1)
                                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                            else
                                dialog.dismiss();
                        }
                    }
                });

                int containerWidth = container.getWidth();
                int containerHeight = container.getHeight();


                // Compares the width-to-height ratios of the container and the image to pick which
                // side is bound by the container.
                double screenAreaRatio = (containerWidth / (double) containerHeight);
                BitmapFactory.Options bitmapOptionsOut = new BitmapFactory.Options();
                bitmapOptionsOut.inJustDecodeBounds = true;
                // With inJustDecodeBounds, only outWidth and outHeight are filled and no bitmap is
                // allocated.
                BitmapFactory.decodeResource(getResources(), imageResId, bitmapOptionsOut);

                int outHeight = bitmapOptionsOut.outHeight;
                int outWidth = bitmapOptionsOut.outWidth;
                double imageViewAreaRatio = outWidth / (double) outHeight;

                int imageViewWidth = 0;
                int imageViewHeight = 0;

                // The image is wider than the container, so width is bound. Example: a 1080x1920
                // container and an 800x600 image give 1080 wide and 1080 / 1.333 = 810 high.
                if (screenAreaRatio < imageViewAreaRatio)
                {
                    imageViewWidth = containerWidth;
                    imageViewHeight = (int) (containerWidth / imageViewAreaRatio);

                }
                else
                {
                    // The container is relatively wider, so height is bound. Example: a 1920x1080
                    // container and an 800x600 image give 1080 x 1.333 = 1440 wide and 1080 high.
                    imageViewWidth = (int) (containerHeight * imageViewAreaRatio);
                    imageViewHeight = containerHeight;
                }


                imageView = new ImageView(getActivity());
                imageView.setImageResource(imageResId);
                // The centering rules position the view once the full-size parameters are replaced
                // by the computed width and height.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                imageView.setLayoutParams(params);
                imageView.getLayoutParams().width = imageViewWidth;
                imageView.getLayoutParams().height = imageViewHeight;

                container.addView(imageView);
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            Bundle args = getArguments();
            // -1 marks a missing id; onResume then never loads an image.
            imageResId = args.getInt("imageId", -1);

            // The bare container is the page's view; the image is added later, once the container
            // has been measured.
            this.container = new RelativeLayout(getActivity());

            return this.container;
        }

        @Override
        public void onPause()
        {
            super.onPause();
            // Drops a pending load so it cannot run while the fragment is paused.
            handler.removeCallbacks(loadImageRunnable);
        }

        @Override
        public void onResume()
        {
            super.onResume();
            if (imageResId != -1)
            {
                // Already measured and visible: loads on the next message-loop pass; otherwise it
                // waits for the first pre-draw.
                if (container.getWidth() != 0 && container.getHeight() != 0 && container.isShown())
                {
                    handler.removeCallbacks(loadImageRunnable);
                    handler.postDelayed(loadImageRunnable, 0); // do immediately
                }
                else
                {
                    ViewTreeObserver vto = container.getViewTreeObserver();
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
                    {
                        @Override
                        public boolean onPreDraw()
                        {

                            handler.removeCallbacks(loadImageRunnable);
                            handler.postDelayed(loadImageRunnable, 0); // do immediately

                            // The listener removes itself after posting the load, so a later draw
                            // does not queue the load again.
                            if (container == null) return true;

                            ViewTreeObserver vto = container.getViewTreeObserver();
                            vto.removeOnPreDrawListener(this);


                            return true;
                        }
                    });
                }
            }
        }
    }


    /**
     * A FragmentPagerAdapter over fragments built beforehand; every position maps to its prebuilt
     * fragment by index.
     */
    private class ImagePagerAdapter extends FragmentPagerAdapter
    {
        List<Fragment> fragments;

        ImagePagerAdapter(FragmentManager fm, List<Fragment> fragments)
        {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position)
        {
            // Returns the same prebuilt instance for a position each time it is asked.
            return fragments.get(position);
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }
    }
}
