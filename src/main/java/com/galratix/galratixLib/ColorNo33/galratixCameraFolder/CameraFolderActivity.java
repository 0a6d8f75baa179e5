/*
 * Lets the user load a photo from either the camera or the gallery, chosen by the launching
 * intent's REQUEST_IMAGE extra, and passes the decoded, upright bitmap to the Zoom_preview. The
 * capture target URI is kept in photoUri and saved across recreation, so onActivityResult can find
 * the file when the camera returns no data. onPause stops the preview's tasks and releases the
 * mask view, and onResume restarts both workers and rebuilds the button listeners and panel
 * visibility. When AdPolicy enables mask mode, a toggle switches between the preview's mesh panels
 * and the mask view, sending a grayscale crop one way and the colored mask back.
 */
package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.ToggleButton;

import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.dialog.ExplainDialogOwner;
import com.galratix.galratixLib.ColorNo33.viewer.ImageViewerDialog;
import com.galratix.galratixLib.ColorNo33.policy.AdPolicy;

import java.io.File;
import java.util.ArrayList;

public class CameraFolderActivity extends AppCompatActivity implements ExplainDialogOwner {

    /**
     * Request codes tell onActivityResult which intent returned; onCreate compares the
     * REQUEST_IMAGE extra with the pick code, and any other value opens the camera.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 100;
    private static final int REQUEST_IMAGE_PICK = 101;

    private Zoom_preview previewView;
    private Zoom_view_mask maskView;
    private ImageViewerDialog helpDialog;
    /**
     * Target of the current camera capture, and also the fallback source for any OK result that
     * carries no data URI.
     */
    private Uri photoUri;

    /**
     * The output file is named by the current time in milliseconds inside the public DCIM folder,
     * so each capture writes a new file.
     */
    private void startCameraCapture() {
        File outDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        String fileName = System.currentTimeMillis() + ".jpg";
        File imageFile = new File(outDirectory, fileName);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // From Android N on, a file URI passed to another app raises an exception, so a
        // FileProvider content URI is used and the camera is granted read and write access to it.
        // The authority must match a provider the app declares.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.photoUri = FileProvider.getUriForFile(this,"com.galratix.ColorNo33_poupelle.fileprovider", imageFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            this.photoUri = Uri.fromFile(imageFile);
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, this.photoUri);
        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    /**
     * Opens a chooser over the image pickers; the picked content URI comes back as the result's
     * data.
     */
    private void pickImageFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "Select picture"), REQUEST_IMAGE_PICK);
    }

    @Override
    public ImageViewerDialog getExplainDialog() {
        return this.helpDialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, such as a cancelled picker or camera, closes the activity
        // because it has nothing to show.
        if(Activity.RESULT_OK == resultCode) {
            Uri imageUri = null;
            Bitmap bitmap = null;

            // A gallery pick returns its URI in data; a capture written to EXTRA_OUTPUT usually
            // returns none, so the stored photoUri is used.
            if(null != data && null != data.getData()){
                imageUri = data.getData();
            } else {
                imageUri = this.photoUri;
            }

            if(null == imageUri) {
                // With no URI at all, only a capture can still yield an image: the small bitmap
                // the camera puts in the "data" extra. A pick leaves bitmap null and nothing is
                // loaded.
                if(requestCode == REQUEST_IMAGE_CAPTURE){
                    bitmap = (Bitmap)data.getExtras().get("data");
                }
            } else {
                // The scan registers the file with the media store so it shows up in the gallery.
                // A capture's URI may be a file provider URI, so its file in DCIM is scanned by name.
                String scanPath = imageUri.getPath();
                if(requestCode == REQUEST_IMAGE_CAPTURE && null != this.photoUri) {
                    // For example, a photoUri ending in <millis>.jpg is scanned as
                    // DCIM/<millis>.jpg, the file that startCameraCapture named.
                    scanPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), this.photoUri.getLastPathSegment()).getPath();
                }
                MediaScannerConnection.scanFile(this, new String[] { scanPath }, new String[] { "image/jpeg" }, null);
                bitmap = ImageUtils.loadBitmap(this, imageUri);
                // The rotation stored with the image is applied so the preview is upright. At 90
                // degrees, a 4000 by 3000 bitmap becomes 3000 by 4000, because createBitmap sizes
                // the result to the rotated bounds.
                int rotationDegrees = ImageUtils.getRotationDegrees(imageUri);
                if(0 != rotationDegrees) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotationDegrees);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
            }

            if( null != bitmap) {
                this.previewView.setSourceBitmap(bitmap);
                // The URI is kept with the bitmap; onSaveInstanceState treats a non-null imageUri
                // as an image already loaded.
                this.previewView.imageUri = imageUri;
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_folder);
        previewView = (Zoom_preview) findViewById(R.id.iv);
        maskView = (Zoom_view_mask) findViewById(R.id.ivMask);

        // A missing extra defaults to the gallery.
        int requestCode = this.getIntent().getIntExtra("REQUEST_IMAGE", REQUEST_IMAGE_PICK);
        if(null != savedInstanceState && savedInstanceState.getBoolean("awaitingImage")) {
            // Recreated while the picker or camera was open: its result comes back here, and a
            // capture is read from the stored photoUri.
            this.photoUri = savedInstanceState.getParcelable("photoUri");
        } else if(REQUEST_IMAGE_PICK == requestCode) {
            pickImageFromGallery();
        } else {
            startCameraCapture();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // No image has been loaded yet while the picker or camera is open.
        outState.putBoolean("awaitingImage", null == this.previewView.imageUri);
        // Saved even when null, so a capture started before recreation can still be read
        // afterwards.
        outState.putParcelable("photoUri", this.photoUri);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is passed to both zoom views and super is skipped for it; other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //イベントを横取りする。
            this.previewView.onKeyDown(keyCode, event);
            this.maskView.onKeyDown(keyCode, event);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with onResume: tasks are stopped and both workers are released here, then
        // restarted on resume.
        previewView.stopTasks();
        this.maskView.release();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, so this is where the workers first start as
        // well as where they restart after onPause.
        this.maskView.startWorkerThread();
        this.previewView.startWorkerThread();

        // Listeners and visibility are set again on every resume; each new listener replaces the
        // one set on the previous resume.
        Button cmdExplain = (Button) findViewById(R.id.btnHatena);

        // 説明表示
        cmdExplain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(previewView.isBusy()) {
                    // 処理中は何もしない
                    return;
                }

                // Stored in a field so getExplainDialog returns the dialog shown most recently. It
                // stays null until the first click.
                helpDialog = new ImageViewerDialog();
                ArrayList<Integer> imgIdList = new ArrayList<Integer>();
                // Mesh mode shows the three create pages and any other mode the four clean pages,
                // passed to the dialog under imageIdArray.
                if(previewView.isMeshMode()) {
                    imgIdList.add(R.drawable.explain004_create1);
                    imgIdList.add(R.drawable.explain004_create2);
                    imgIdList.add(R.drawable.explain004_create3);
                }else {
                    imgIdList.add(R.drawable.explain005_clean1);
                    imgIdList.add(R.drawable.explain005_clean2);
                    imgIdList.add(R.drawable.explain005_clean3);
                    imgIdList.add(R.drawable.explain005_clean4);
                }

                Bundle args = new Bundle();
                args.putIntegerArrayList("imageIdArray", imgIdList);
                helpDialog.setArguments(args);
                helpDialog.show(getSupportFragmentManager(), "");
            }
        });

        // The starting layout is the mesh layout. The mask table and mask view are hidden, and the
        // main, mesh and aux tables and the preview are shown. The clean table shows only if the
        // preview is in mesh mode.
        if( AdPolicy.isMaskModeEnabled() ) {
            // マスク機能を表示する
            TableLayout maskTable = (TableLayout) findViewById(R.id.tl11);
            Zoom_view_mask maskViewChk = (Zoom_view_mask) findViewById(R.id.ivMask);
            maskTable.setVisibility(View.INVISIBLE);
            maskViewChk.setVisibility(View.INVISIBLE);

            TableLayout cleanTable = (TableLayout) findViewById(R.id.tl10);
            TableLayout mainTable = (TableLayout) findViewById(R.id.tl0);
            TableLayout meshTable = (TableLayout) findViewById(R.id.tl1);
            TableLayout auxTable = (TableLayout) findViewById(R.id.tl2);
            Zoom_preview preview = (Zoom_preview)findViewById(R.id.iv);

            cleanTable.setVisibility(View.VISIBLE);
            mainTable.setVisibility(View.VISIBLE);
            meshTable.setVisibility(View.VISIBLE);
            auxTable.setVisibility(View.VISIBLE);
            preview.setVisibility(View.VISIBLE);

            if(!previewView.isMeshMode()) {
                cleanTable.setVisibility(View.INVISIBLE);
            }

            ToggleButton modeToggle = (ToggleButton) findViewById(R.id.togModeMeshMask);

            ToggleButton.OnClickListener clickListenerToggle = new ToggleButton.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (previewView.isBusy()) {
                        // 処理中は何もしない
                        ((ToggleButton) v).toggle();
                        return;
                    }

                    if(((ToggleButton) v).isChecked()) {
                        // maskモード
                        TableLayout maskTable = (TableLayout) findViewById(R.id.tl11);
                        TableLayout cleanTable = (TableLayout) findViewById(R.id.tl10);
                        Zoom_view_mask maskViewChk = (Zoom_view_mask) findViewById(R.id.ivMask);
                        maskTable.setVisibility(View.VISIBLE);
                        cleanTable.setVisibility(View.VISIBLE);
                        maskViewChk.setVisibility(View.VISIBLE);

                        TableLayout mainTable = (TableLayout) findViewById(R.id.tl0);
                        TableLayout meshTable = (TableLayout) findViewById(R.id.tl1);
                        TableLayout auxTable = (TableLayout) findViewById(R.id.tl2);
                        Zoom_preview preview = (Zoom_preview)findViewById(R.id.iv);

                        mainTable.setVisibility(View.INVISIBLE);
                        meshTable.setVisibility(View.INVISIBLE);
                        auxTable.setVisibility(View.INVISIBLE);
                        preview.setVisibility(View.INVISIBLE);

                        // The mask view takes the preview's grayscale crop as its source bitmap.
                        maskView.setSourceBitmap(previewView.getGrayscaleCrop());

                    }else {
                        // メッシュモード
                        TableLayout maskTable = (TableLayout) findViewById(R.id.tl11);
                        TableLayout cleanTable = (TableLayout) findViewById(R.id.tl10);
                        Zoom_view_mask maskViewChk = (Zoom_view_mask) findViewById(R.id.ivMask);
                        maskTable.setVisibility(View.INVISIBLE);
                        cleanTable.setVisibility(View.VISIBLE);
                        maskViewChk.setVisibility(View.INVISIBLE);

                        TableLayout mainTable = (TableLayout) findViewById(R.id.tl0);
                        TableLayout meshTable = (TableLayout) findViewById(R.id.tl1);
                        TableLayout auxTable = (TableLayout) findViewById(R.id.tl2);
                        Zoom_preview preview = (Zoom_preview)findViewById(R.id.iv);

                        mainTable.setVisibility(View.VISIBLE);
                        meshTable.setVisibility(View.VISIBLE);
                        auxTable.setVisibility(View.VISIBLE);
                        preview.setVisibility(View.VISIBLE);

                        // Leaving mask mode gives the mask drawn in the mask view back to the
                        // preview as a colored mask.
                        previewView.setColoredMask(maskView.getColoredMask());
                    }
                }
            };
            modeToggle.setOnClickListener(clickListenerToggle);
            // The layout above is mesh mode, so a toggle left in mask mode is switched back as a tap
            // would, which also hands the mask back to the preview.
            if(modeToggle.isChecked()) {
                modeToggle.performClick();
            }


        } else {
            // マスク機能を非表示にする
            TableLayout maskTable = (TableLayout) findViewById(R.id.tl11);
            TableLayout cleanTable = (TableLayout) findViewById(R.id.tl10);
            Zoom_view_mask maskViewChk = (Zoom_view_mask) findViewById(R.id.ivMask);
            maskTable.setVisibility(View.INVISIBLE);
            cleanTable.setVisibility(View.INVISIBLE);
            maskViewChk.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * The null check covers a call made before onCreate has found the mask view.
     */
    public void resetMask() {
        if(null != maskView){
            maskView.resetState();
        }
    }

}
