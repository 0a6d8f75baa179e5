/*
 * Turns a colouring of a picture into a numbered series of square PNG frames under files/tmp, and
 * builds the popup that sets the frame options and starts a video. createFrames replays
 * black-and-white step images that saveBitonal writes under files/bitonal_i/<name>, while
 * createTimedFrames replays a packed coordinate array; both build each frame through saveFrame.
 * saveFrame composes into the static maskBitmap, maskPixels and composedBitmap, which are reused
 * from frame to frame and released at the end of each builder, so two builds running at once would
 * share them. The frame colour, pen, gray and frame options live in default SharedPreferences: the
 * popup's toggles and colour buttons write them, and the builders and composePreview read them.
 * The popup also shares or plays an existing mp4 from the storage share folder.
 */
package com.galratix.galratixLib.ColorNo33.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.dialog.VideoDialog;
import com.galratix.galratixLib.ColorNo33.popup.AnchoredPopup;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;
import com.galratix.galratixLib.ColorNo33.util.ShareHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;

public class PenVideoMaker {

    /**
     * Reused w-by-h ARGB buffer holding the painted area of the current frame; saveFrame recreates
     * it only when the picture size changes, and the builders recycle it and set it to null when
     * they finish.
     */
    public static Bitmap maskBitmap;
    /**
     * Pixel array pushed into maskBitmap each frame; reallocated only when its length differs from
     * w*h, and set to null by the builders at the end.
     */
    public static int[] maskPixels;
    /**
     * Square output frame that saveFrame draws into and compresses; kept while its side length
     * matches, recycled and nulled at the end of each builder.
     */
    public static Bitmap composedBitmap;
    /**
     * Preview image owned by this instance; recycled when the popup is dismissed and before each
     * refreshPreview replaces it.
     */
    private Bitmap previewBitmap = null;
    /**
     * Set by the x3 checkbox: 300 when checked, 100 when not.
     */
    int videoSpeed = 100;
    /**
     * Title text that the x3 checkbox switches between the normal and the x3 string resources.
     */
    String popupTitle = "";

    /**
     * Composes one square frame from the painted part of the picture and writes it as PNG to
     * files/tmp/filename. maskMap and colorMap are indexed [x][y] and must cover at least w by h.
     * penBitmap is drawn at (penX, penY). A non-null logoBitmap switches to the closing logo
     * layout. Returns true only when the PNG was written.
     */
    public static boolean saveFrame(
            String filename,
            Bitmap srcBitmap,
            boolean[][] maskMap,
            int[][] colorMap,
            Bitmap penBitmap,
            int penX,
            int penY,
            int flagColor,
            Bitmap logoBitmap,
            boolean flagGray,
            boolean flagFrame,
            Context context
    ) {

        // A null source returns before any shared buffer is touched or created.
        if( srcBitmap == null ) return false;

        // The source size fixes the mask size, so maskMap and colorMap must reach at least w in x
        // and h in y or the loop below throws, which the surrounding catch swallows.
        final int h = srcBitmap.getHeight();
        final int w = srcBitmap.getWidth();

        // Reusing the buffer across frames of one picture avoids a new w-by-h allocation per
        // frame; only a size change forces a new bitmap.
        if( maskBitmap==null ||
                maskBitmap.getWidth()!=w ||
                maskBitmap.getHeight()!=h
                ) {
            maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }

        // Fully transparent, so wherever nothing is painted the gray source or the flagColor
        // background shows through.
        int TRANS = Color.argb(0, 0, 0, 0);

        float ratio;
        float border;


        try {
            // The seed from maskBitmap only matters for the allocation; the loop below overwrites
            // every entry, so stale contents from an earlier frame never survive.
            if (maskPixels == null ||
                    maskPixels.length != w * h) {
                maskPixels = new int[w * h];
                maskBitmap.getPixels(maskPixels, 0, w, 0, 0, w, h);
            }

            // 描いてある部分にはcolorを設定
            for (int x = 0; x < w; x++) {
                // maskMap and colorMap are indexed [x][y], while the flat pixel array is
                // row-major, hence y * w + x; for w 300 the point (5, 2) is entry 605.
                for (int y = 0; y < h; y++) {
                    // Each pixel is either its final colour or transparent, so the mask shows
                    // exactly the area painted so far.
                    if (maskMap[x][y]) {
                        maskPixels[y * w + x] = colorMap[x][y];
                    } else {
                        maskPixels[y * w + x] = TRANS;
                    }
                }
            }

            // The whole array is written back once after the loop rather than pixel by pixel.
            maskBitmap.setPixels(maskPixels, 0, w, 0, 0, w, h);

            //logoの場合----------
            if (logoBitmap != null) {

                // The logo layout always works on a 480 base, whatever the picture width; a
                // 240-wide picture gets ratio 2 and a 600-wide one gets 0.8.
                float base = 480;
                ratio = base / w;

                // With the frame on, 480 * 1.1 gives 528 and a border of 24 on each side; with the
                // frame off, size stays 480 and the border is 0.
                int size = (int) (base * 1.1);
                if (flagFrame == false) {
                    size = (int) base;
                }
                border = (size - base) * 0.5f; // 正方形拡張時のベース

                //transparent
                if (composedBitmap == null ||
                        composedBitmap.getWidth() != size ||
                        composedBitmap.getHeight() != size) {
                    // Switching between the logo layout and the normal layout changes the side
                    // length, so composedBitmap is reallocated whenever the two sizes differ.
                    composedBitmap = Bitmap.createBitmap(size, size, maskBitmap.getConfig());
                }
                // Filling with flagColor both clears the previous frame and paints the band around
                // the scaled picture.
                composedBitmap.eraseColor(flagColor);


                // 描くための紙を用意
                Canvas canvas = new Canvas(composedBitmap);
                // 拡大縮小のための行列を用意
                Matrix mtx = new Matrix();

                // 拡大
                mtx.postScale(ratio, ratio);

                // The translation is added after the scale, so the border offset is in output
                // pixels and is not itself scaled.
                mtx.postTranslate(border, border);
                // This layout draws only the mask; flagGray, penBitmap and the pen position are
                // not used on the logo frame.
                canvas.drawBitmap(maskBitmap, mtx, null);

                Matrix logoMatrix = new Matrix();
                //logo追加
                logoMatrix.postTranslate(border, border);
                // The logo is drawn at its own pixel size, offset by the border only, on top of
                // the painted picture.
                canvas.drawBitmap(logoBitmap, logoMatrix, null);




            } else {
                //通常の場合

                // 幅が240に満たない場合は、240幅まで拡大
                float base = Math.max(w, 240);
                // Narrow pictures are enlarged to 240 but wide ones are never shrunk: w 200 gives
                // base 240 and ratio 1.2, while w 600 gives base 600 and ratio 1.
                ratio = base / w;

                // For base 600 with the frame on, size is 660 and the border is 30; with the frame
                // off, size equals base and no band is left.
                int size = (int) (base * 1.1);
                if (flagFrame == false) {
                    size = (int) base;
                }
                border = (size - base) * 0.5f; // 正方形拡張時のベース

                // Same reuse rule as the logo layout; consecutive normal frames of one picture
                // share one bitmap.
                if (composedBitmap == null ||
                        composedBitmap.getWidth() != size ||
                        composedBitmap.getHeight() != size) {
                    composedBitmap = Bitmap.createBitmap(size, size, maskBitmap.getConfig());
                }
                composedBitmap.eraseColor(flagColor);


                // 描くための紙を用意
                Canvas canvas = new Canvas(composedBitmap);

                // 拡大縮小のための行列を用意
                Matrix mtx = new Matrix();


                // 拡大
                mtx.postScale(ratio, ratio);
                // 移動
                mtx.postTranslate(border, border);

                // 元画像をグレーで描画
                if (flagGray == true) {
                    // The source is drawn before the mask so painted pixels cover it; with
                    // flagGray false the unpainted area shows only the flagColor fill.
                    canvas.drawBitmap(srcBitmap, mtx, null);
                }

                // 現在描いているcompose画像Bitmapに、maskBitmapを描く
                canvas.drawBitmap(maskBitmap, mtx, null);


                // ペンを描いている位置に表示
                if (penBitmap != null) {

                    // The pen images are drawn for a 240 base, so they grow with base: base 480
                    // gives a pen scale of 2, base 240 leaves them at native size.
                    float penScale = base / 240;
                    Matrix penMatrix = new Matrix();
                    penMatrix.postScale(penScale, penScale);
                    // The pen's top-left corner goes through the same mapping as the picture: penX
                    // 100 with ratio 2 and border 24 lands at x 224.
                    penMatrix.postTranslate(penX * ratio + border, border + penY * ratio);
                    canvas.drawBitmap(penBitmap, penMatrix, null);
                }

            }
        }catch (Exception e){
        }


        // Set only once compress and flush have run without throwing, so any failure leaves it
        // false.
        boolean written = false;
        if( composedBitmap != null && maskBitmap != null ){

            // The external storage folder is created here even though this frame is written to the
            // internal files/tmp folder.
            File dir = new File( AppUtils.getStoragePath() );
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Frames go to files/tmp/<filename>; a single mkdir is enough because getFilesDir()
            // returns an existing folder.
            File dirin = new File(context.getFilesDir().getPath() + "/tmp");
            if( !dirin.exists() ){
                dirin.mkdir();
            }

            File output = new File( dirin, filename );
            try {
                /*
                 * 保存
                 */
                try (OutputStream out = new FileOutputStream(output)) {
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    composedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

                    out.flush();
                    out.close();

                    written = true;
                }
            }catch( Exception e ){
            }
        }



        //logoBitmapの場合は、ロゴのフレームを複製して後ろに追加
        if( logoBitmap != null ){
            // A logo frame is copied nine more times, so the closing logo is held on screen for
            // ten frames in all.
            File input_last = new File(context.getFilesDir().getPath() + "/tmp/" + filename);
            if( input_last.exists() ) {
                // Keeps the text after the last underscore without ".png", so the name must end in
                // _NNN.png or parseInt throws; "pic_012.png" gives 12.
                String fnumb = filename.replaceAll(".*_", "").replace(".png", "");

                int fn = Integer.parseInt(fnumb);
                // Runs from fn + 1 to fn + 9: for fn 12 the copies are _013.png to _021.png, each
                // a byte copy of the logo frame.
                for (int i = fn + 1; i < fn + 10; i++) {
                    String filename_tmp = filename.replaceAll("_[0-9][0-9][0-9].png", String.format("_%03d.png", i));
                    File input_tmp = new File(context.getFilesDir().getPath() + "/tmp/" + filename_tmp);
                    copyFile(input_last, input_tmp);
                }
            }
        }

        // Reports only whether this frame's PNG was written; the logo copies do not affect the
        // result.
        return written;
    }


    /**
     * Writes b_<filename>.png into files/bitonal_i/<basedir> as a black-and-white image in which
     * white marks painted pixels of maskMap and black marks everything else. When compareWithLast
     * finds b_last.png in that folder, pixels already white there are turned black, so the file
     * holds only the newly painted pixels, which createFrames later adds up step by step.
     */
    public static boolean saveBitonal(
            String basedir,
            String filename,
            Bitmap srcBitmap,
            boolean[][] maskMap,
            boolean compareWithLast,
            Context context
    ) {

        if( srcBitmap == null ) return false;

        Bitmap oldTmp = null;
        //前回の画像
        if( compareWithLast ) {
            // Each level is created separately with mkdir, because the parent folder may not exist
            // yet on first use.
            File input_last = new File(context.getFilesDir().getPath() + "/bitonal_i/");
            if( !input_last.exists() ){
                input_last.mkdir();
            }

            input_last = new File(context.getFilesDir().getPath() + "/bitonal_i/" + basedir);
            if( !input_last.exists() ){
                input_last.mkdir();
            }

            // With compareWithLast false, or with no b_last.png, every painted pixel comes out
            // white.
            input_last = new File( input_last, "b_last.png" );
            if(input_last.exists()) {
                InputStream is;
                try {
                    is = new FileInputStream(input_last.getAbsolutePath());
                    // A file that cannot be decoded gives null here, which is handled the same as
                    // having no previous image.
                    oldTmp = BitmapFactory.decodeStream(is);
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        // b_last.png is read row by row with width w, so it must be at least w by h.
        int h = srcBitmap.getHeight();
        int w = srcBitmap.getWidth();

        //2つの描画量を調べて、今回の方が少ない場合は前回の画像を使わない
        int[] pixels = new int[w];
        // One row buffer each for the new and the previous image, reused for every row.
        int[] pixelsOld = new int[w];


        // sumA counts the previous image's white pixels and sumB the pixels painted now; with 500
        // before and 300 now, the previous image is dropped and all 300 painted pixels come out
        // white.
        if( oldTmp != null ) {
            int sumA = 0;
            int sumB = 0;

            for (int y = 0; y < h; y++) {
                oldTmp.getPixels(pixelsOld, 0, w, 0, y, w, 1);

                for (int x = 0; x < w; x++) {
                    // Only the low (blue) byte is tested; in these black-and-white images any
                    // nonzero blue means white.
                    if ((pixelsOld[x] & 0xff) != 0) {
                        sumA++;
                    }
                    if (maskMap[x][y]) {
                        sumB++;
                    }
                }
            }

            // Equal counts keep the previous image, so an unchanged painting produces an all-black
            // step.
            if(sumB < sumA){
                if( oldTmp != null ) {
                    oldTmp.recycle();
                    oldTmp = null;
                }
            }

        }

        // RGB_565 has no alpha, which is enough for an image that only holds black and white.
        Bitmap compBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

        int black = Color.rgb(0,0,0);
        for (int y = 0; y < h; y++) {
            // The row read here is fully overwritten by the loop below.
            compBitmap.getPixels(pixels, 0, w, 0, y, w, 1);

            if( oldTmp != null ) {
                oldTmp.getPixels(pixelsOld, 0, w, 0, y, w, 1);
            }

            for (int x = 0; x < w; x++) {
                if ( maskMap[x][y] ) {

                    if( oldTmp != null && (pixelsOld[x] & 0xff) != 0 ){
                        // Painted now and already white last time, so it is black here and is not
                        // counted again as new.
                        pixels[x] = black;
                    }else {
                        // Opaque white marks a pixel painted since the previous image.
                        pixels[x] = 0xffffffff;
                    }
                }else {
                    pixels[x] = black;
                }
            }
            compBitmap.setPixels(pixels, 0, w, 0, y, w, 1);
        }


        if(compBitmap != null){
            // ディレクトリがない場合は作成

            File dir = new File( context.getFilesDir().getPath() + "/bitonal_i/" + basedir );
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // The b_ prefix is what countBitonalFiles and createFrames look for when they list
            // this folder.
            File output = new File( dir, "b_" + filename + ".png" );

            try {
                /*
                 * 保存
                 */
                try (OutputStream out = new FileOutputStream(output)) {

                    compBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                }



            }catch( Exception e ){
            }
        }


        // Both bitmaps are recycled before returning, so the written file is the only output.
        if( compBitmap != null ) {
            compBitmap.recycle();
            compBitmap = null;
        }
        if( oldTmp != null ) {
            oldTmp.recycle();
            oldTmp = null;
        }

        // Returns true even when the folder or the file could not be written; only a null source
        // gives false.
        return true;
    }

    /**
     * Stores the frame colour name that getColorFlag reads; "yellow", "pink" and "blue" have their
     * own colours, and any other value is treated as black. commit writes to disk before
     * returning.
     */
    public static void saveColorFlag(Context context, String flagColor){
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = data.edit();
        e.putString("strFlagColor", flagColor);
        e.commit();
    }

    /**
     * Shares AppUtils.getStoragePath()/share/strfilename as mp4 video when the file exists, otherwise
     * as text only. The text is also handed to ShareHelper before sharing.
     */
    private static void shareVideo(String strfilename, Activity act){

        // The app name serves as the share subject and as part of the chooser title.
        String title = act.getString(R.string.app_name);
        String hashTag = AppUtils.buildHashtags(act);
        // The shared text is the hashtags from AppUtils followed by a fixed line.
        String content = hashTag +
                "\nhttps://play.google.com/store/apps/details?id=com.galratix.ColorNo33_poupelle";

        ShareCompat.IntentBuilder builder =
                ShareCompat.IntentBuilder.from(act);
        builder.setChooserTitle(act.getString(R.string.setting_share)+":"+act.getString(R.string.app_name));
        builder.setSubject(title);
        builder.setText(content);

        // The same text goes to the clipboard with a null label before the chooser opens.
        ShareHelper sh = new ShareHelper(act);
        sh.copyToClipboard(null, content);


        // "share/" is joined directly to AppUtils.getStoragePath(), so that path must end with a
        // separator.
        File filein = new File( AppUtils.getStoragePath() + "share/" + strfilename );

        String type = null;
        if( filein.exists() ){

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri fileuri = FileProvider.getUriForFile(act, "com.galratix.ColorNo33_poupelle.fileprovider", filein);
                builder.setStream(fileuri);
                builder.setType("video/mp4");
                Intent shareintent = builder.createChooserIntent();
                // setFlags replaces the chooser's flags with the read grant that the receiving app
                // needs to open the content URI.
                shareintent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                act.startActivity(shareintent);
                // Returns here so the shared setType and startChooser calls below do not open a
                // second chooser.
                return;

            } else {
                // Before API 24 the plain file URI is shared as the stream.
                Uri filepathimg = Uri.fromFile(filein);
                builder.setStream(filepathimg);
                type = "video/mp4";
            }
        }else{
            // With no video file, only the subject and text are shared.
            type = "text/plain";
        }

        builder.setType(type);
        builder.startChooser();
    }

    /**
     * Counts the files whose name contains "b_" in files/bitonal_i/<name without .png>; "pic.png"
     * looks in bitonal_i/pic. Unlike createFrames, this count includes b_last.png.
     */
    public static int countBitonalFiles(String filename, Context context){
        File dir = new File( context.getFilesDir().getPath() + "/bitonal_i/" + filename.replace(".png", "") );
        File[] flist = dir.listFiles();

        // listFiles returns null for a missing folder, which counts as zero step files.
        if( flist == null ) return 0;

        int sum = 0;
        for( int i = 0; i < flist.length; i++ ){
            if( flist[i].isFile() && flist[i].getName().contains("b_") ){
                sum++;
            }
        }


        return sum;

    }

    /**
     * Replays the step images of files/bitonal_i/<name>: frame 000 has nothing painted, each step
     * adds one frame, then come a fully painted frame and the logo frame. With 5 steps, frames 000
     * to 005 are the replay, 006 is complete, 007 is the logo and saveFrame copies it to 008
     * through 016. Returns false for a missing or recycled base, for no colour source, or when the
     * step folder is missing or cannot be listed.
     */
    public static boolean createFrames(String filename, Bitmap baseBitmap, int[][] colorMap, Bitmap colorMapTemp, Context context, ProgressListener listener) {

        if( baseBitmap==null || baseBitmap.isRecycled() ){
            return false;
        }

        if( colorMap == null && colorMapTemp == null ){
            return false;
        }

        // Works on a mutable ARGB copy so baseBitmap is left as it is; the copy is recycled before
        // every return that follows.
        Bitmap resultBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);

        // The colour map built here takes its size from colorMapTemp, while saveFrame indexes it
        // with resultBitmap's size, so the two must match.
        if( colorMap == null && colorMapTemp != null ){// Bitmapから色マップを作る
            int[] pixels1;
            int w = colorMapTemp.getWidth();
            int h = colorMapTemp.getHeight();

            colorMap = new int[w][h];

            try {
                pixels1 = new int[w];
                for (int y = 0; y < h; y++) {
                    colorMapTemp.getPixels(pixels1, 0, w, 0, y, w, 1);
                    for (int x = 0; x < w; x++) {
                        // Stored [x][y] to match the indexing used by saveFrame.
                        colorMap[x][y] = pixels1[x];
                    }
                }
            }catch (Exception e){}
        }

        //フォルダがあること
        File dir = new File( context.getFilesDir().getPath() + "/bitonal_i" );
        if( !dir.exists() ){
            dir.mkdir();
        }
        // A picture with no step folder has nothing to replay, so the copy is released and false
        // is returned.
        dir = new File( context.getFilesDir().getPath() + "/bitonal_i/" + filename.replace(".png", "" ) );
        if( !dir.exists() ){
            if( resultBitmap!=null ) {
                resultBitmap.recycle();
                resultBitmap = null;
            }
            return false;
        }

        // ディレクトリ内のbファイルリスト
        ArrayList<String> allFiles = new ArrayList<String>();
        {
            File[] flist = dir.listFiles();
            if (flist == null) {
                if (resultBitmap != null) {
                    resultBitmap.recycle();
                    resultBitmap = null;
                }
                return false;
            }

            // Keeps PNG files with b_ in the name but skips b_last.png; the paths are then sorted
            // as strings, so step names must sort in painting order, for example with zero-padded
            // numbers, since b_10 would come before b_2.
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isFile()) {
                    if (flist[i].getName().contains("b_")
                            && !flist[i].getName().contains("_last.png")
                            && flist[i].getName().contains(".png")
                            ) {
                        allFiles.add(flist[i].getAbsolutePath());
                    }
                }
            }

            // ソートして、順番に並べる
            Collections.sort(allFiles);
        }

        final BitmapFactory.Options opts = new BitmapFactory.Options();
        // inScaled false decodes the resources at their own pixel size without density scaling,
        // which the 240-base pen and 480-base logo maths in saveFrame rely on.
        opts.inScaled = false;



        // The options are read once, so changes made while the frames are being built are not
        // seen.
        String strFlagColor = getColorFlag(context);
        Boolean flagFrame = getFrameFlag(context);
        Boolean flagPen = getPenFlag(context);
        Boolean flagGray = getGrayFlag(context);



        int flagColor;
        Bitmap penBitmap = null;
        // The colour name selects both the background colour and the matching pen art; an unknown
        // name falls back to black, and the pen art is decoded only when the pen option is on,
        // otherwise saveFrame draws no pen.
        if( strFlagColor.equals("pink") ){
            flagColor = Color.rgb(255, 167, 255);
            if( flagPen == true ){
                penBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_pink_for240, opts);
            }
        }else if( strFlagColor.equals("blue") ){
            flagColor = Color.rgb(0, 112, 192);
            if( flagPen == true ) {
                penBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_blue_for240, opts);
            }
        }else if( strFlagColor.equals("yellow") ){
            flagColor = Color.rgb(204, 204, 0);
            if( flagPen == true ) {
                penBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_yellow_for240, opts);
            }
        }else{
            flagColor = Color.rgb(0, 0, 0);
            if( flagPen == true ) {
                penBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_black_for240, opts);
            }
        }
        // With the frame off the background is always white, whatever colour was chosen.
        if( flagFrame == false ){
            flagColor = Color.rgb(255, 255, 255);
        }

        //最後のフレーム用のlogo
        Bitmap logoBitmap;
        {
            // Loaded for the closing logo frame whether or not the pen or frame options are on.
            logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo480, opts);
        }


        //描写データを初期化
        int w = resultBitmap.getWidth();
        int h = resultBitmap.getHeight();

        // Starts all false and only ever gains true values, so each frame shows everything painted
        // up to its step.
        boolean[][] maskMap = new boolean[w][h];

        // 最初の画像を保存
        int fn = 0;
        int px = 0;
        int py = 0;
        // Frame 000 shows no painting and no pen; with the gray option on it shows the source
        // picture only.
        saveFrame(filename.replace(".png", "") + String.format("_%03d.png", fn), resultBitmap, maskMap, colorMap, null, px, py, flagColor, null, flagGray, flagFrame, context);

        //各画像のロード----
        for( int i = 0; i < allFiles.size(); i++ ){

            // Reports 0 to 50 over this loop; a single step image reports 0.
            listener.onProgress(i * 100 / Math.max(allFiles.size() - 1, 1) / 2);

            //各画像
            Bitmap stepBitmap = null;
            { // 画像を取得
                InputStream is;
                try {
                    is = new FileInputStream(allFiles.get(i));
                    // A file that cannot be decoded leaves stepBitmap null, but the frame below is
                    // still written with the previous mask, so frame numbers stay contiguous.
                    stepBitmap = BitmapFactory.decodeStream(is);
                    is.close();
                } catch (IOException e) {
                }
            }


            if (stepBitmap != null) {

                // 描かれている部分をマスクに追加
                int[] pixelsOld = new int[w];

                // Collects this step's painted coordinates for placing the pen.
                ArrayList<Integer> listX =
                        new ArrayList<Integer>();
                ArrayList<Integer> listY =
                        new ArrayList<Integer>();

                for (int y = 0; y < h; y++) {
                    stepBitmap.getPixels(pixelsOld, 0, w, 0, y, w, 1);

                    for (int x = 0; x < w; x++) {
                        // A nonzero blue byte marks a white, newly painted pixel in the step
                        // images that saveBitonal writes.
                        if( (pixelsOld[x]&0xff) != 0){
                            maskMap[x][y] = true;

                            listX.add(x);
                            listY.add(y);
                        }
                    }
                }

                // Per-axis medians of this step's pixels place the pen near the middle of the
                // stroke. The resulting point need not be a painted pixel itself. A step that
                // added no pixel leaves the pen where it was.
                Collections.sort(listX);
                Collections.sort(listY);
                if (!listX.isEmpty()) {
                    // size/2 picks the upper middle for even counts: sorted x values 3, 5, 9, 10
                    // give 9.
                    px = listX.get(listX.size()/2);
                    py = listY.get(listY.size()/2);
                }
            }

            // The pen art goes in the pen slot. The logo slot stays null until the last frame.
            saveFrame(filename.replace(".png", "") + String.format("_%03d.png", i + 1), resultBitmap, maskMap, colorMap, penBitmap, px, py, flagColor, null, flagGray, flagFrame, context);

            // Each step image is recycled once its pixels are in the mask.
            if( stepBitmap != null ) {
                stepBitmap.recycle();
            }
        }

        //完成後----

        // 全面描き
        for(int x = 0; x < w; x++ ){
            // Marks every pixel so the last two frames show the whole colour map.
            for(int y = 0; y < h; y++ ){
                maskMap[x][y] = true;
            }
        }
        // The complete picture, without the pen, is numbered right after the last step.
        saveFrame(filename.replace(".png", "") + String.format("_%03d.png", allFiles.size()+1), resultBitmap, maskMap, colorMap, null, px, py, flagColor, null, flagGray, flagFrame, context);
        // The logo frame comes last; saveFrame adds its nine copies after it.
        saveFrame(filename.replace(".png", "") + String.format("_%03d.png", allFiles.size()+2), resultBitmap, maskMap, colorMap, null, px, py, flagColor, logoBitmap, flagGray, flagFrame, context);

        // The shared buffers are recycled and set to null so the next build starts fresh instead
        // of reusing a recycled bitmap.
        if( maskBitmap != null ){
            maskBitmap.recycle();
            maskBitmap = null;
        }
        if( maskPixels != null ){
            maskPixels = null;
        }
        if( composedBitmap != null ){
            composedBitmap.recycle();
            composedBitmap = null;
        }

        if( penBitmap != null ) {
            penBitmap.recycle();
            penBitmap = null;
        }
        if( logoBitmap != null ) {
            logoBitmap.recycle();
            logoBitmap = null;
        }
        if( resultBitmap != null ) {
            resultBitmap.recycle();
            resultBitmap = null;
        }

        // Returns true even if single frames failed to write.
        return true;
    }

    /**
     * Builds frames from the painting order in coordinateArray, aiming at about frameTarget frames
     * over the normal-speed stretches. speedlist holds triples of (speed, first index, last index).
     * Within each range only one frame in speed is written, which speeds that stretch up. Triples
     * are consumed in sequence, so they must be in increasing index order.
     */
    public static boolean createTimedFrames(String filename, Bitmap baseBitmap, int[][] colorMap, int[] coordinateArray, Context context, ProgressListener listener, int frameTarget, ArrayList<Integer> speedlist) {
        if( baseBitmap==null || baseBitmap.isRecycled() ){
            return false;
        }

        if( colorMap == null ){
            return false;
        }

        // Same mutable working copy as in createFrames, recycled at the end.
        Bitmap resultBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);

        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;

        String strFlagColor = getColorFlag(context);
        Boolean flagFrame = getFrameFlag(context);
        Boolean flagPen = getPenFlag(context);
        Boolean flagGray = getGrayFlag(context);

        int flagColor;
        Bitmap penBitmap = null;
        // Same colour-to-background and pen-art mapping as createFrames, with black as the
        // fallback.
        if( strFlagColor.equals("pink") ){
            flagColor = Color.rgb(255, 167, 255);
            if( flagPen == true ){
                penBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_pink_for240, opts);
            }
        }else if( strFlagColor.equals("blue") ){
            flagColor = Color.rgb(0, 112, 192);
            if( flagPen == true ) {
                penBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_blue_for240, opts);
            }
        }else if( strFlagColor.equals("yellow") ){
            flagColor = Color.rgb(204, 204, 0);
            if( flagPen == true ) {
                penBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_yellow_for240, opts);
            }
        }else{
            flagColor = Color.rgb(0, 0, 0);
            if( flagPen == true ) {
                penBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_black_for240, opts);
            }
        }
        if( flagFrame == false ){
            flagColor = Color.rgb(255, 255, 255);
        }


        //最後のフレーム用のlogo
        Bitmap logoBitmap;
        {
            logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo480, opts);
        }

        //描写データを初期化
        int w = resultBitmap.getWidth();
        int h = resultBitmap.getHeight();


        //総枚数調整 ----
        int pointBudget = w * h;
        // Starts from w*h points and removes the points that fast ranges skip, so framePoint is
        // computed as if each range were shortened by its speed; the triple (3, 1000, 4000)
        // removes 3000 * 2 / 3 = 2000 points.
        for( int i = 0; i < speedlist.size()/3; i++ ){
            int speed = speedlist.get(i*3+0);
            int start = speedlist.get(i*3+1);
            int end = speedlist.get(i*3+2);

            int diff = (end - start) * (speed - 1) / speed;
            pointBudget -= diff;
        }
        Log.i("hogehoge", "w*h:" + w * h + " :" + pointBudget);
        //進行

        // nextset
        int rangeEnd = w*h*2;
        int rangeStart = rangeEnd;
        int countPt = 0;
        // Speed divisor currently applied at checkpoints; 1 means every checkpoint writes a frame.
        int ratio = 1;
        int rangeIndex = 0;

        // The first triple is loaded only when there are at least three entries. countPt starts at
        // speed - 1, so the first checkpoint inside a speed 3 range raises it to 3 and writes, the
        // next two are skipped and the one after writes again.
        if( 2 < speedlist.size()){
            int speed = speedlist.get(0);
            rangeStart = speedlist.get(1);
            rangeEnd = speedlist.get(2);
            countPt = speed - 1;
        }



        // Points per frame. frameTarget must be positive and no larger than pointBudget, or the
        // modulo below divides by zero. Example: pointBudget 100000 and frameTarget 200 give a frame
        // every 500 points.
        int framePoint = pointBudget / frameTarget;
        // Grows as points are replayed and is never cleared during the loop.
        boolean[][] maskMap = new boolean[w][h];

        // 最初の画像を保存
        int fn = 0;
        int px = 0;
        int py = 0;

        // Points added since the last written frame; their medians place the pen.
        ArrayList<Integer> listX =
                new ArrayList<Integer>();
        ArrayList<Integer> listY =
                new ArrayList<Integer>();

        // Frame 000 shows nothing painted yet and no pen.
        saveFrame(filename.replace(".png", "") + String.format("_%03d.png", fn), resultBitmap, maskMap, colorMap, null, px, py, flagColor, null, flagGray, flagFrame, context);

        // Number of the next frame to write; frame 000 is already written.
        int sumFrame = 1;
        for(int i = 0; i < coordinateArray.length; i++ ) {

            // 座標は x * 10000 + y で保存されている
            int tmpx = coordinateArray[i] / (10000);
            // With this packing, 1230045 gives x 123 and y 45; y must stay below 10000 for the
            // split to hold.
            int tmpy = coordinateArray[i] % (10000);

            // Points are added to the mask even at skipped checkpoints, so the next written frame
            // includes them all.
            maskMap[tmpx][tmpy] = true;
            listX.add(tmpx);
            listY.add(tmpy);

            // A checkpoint falls every framePoint points, including index 0, so frame 001 already
            // shows the first point.
            if( i % framePoint == 0 ) {

                //閾値上昇
                if( rangeStart < i ){
                    // Once the index has passed rangeStart, the range's speed applies and every
                    // checkpoint advances the counter.
                    ratio = speedlist.get(rangeIndex*3 + 0);

                    countPt++;
                }

                // Outside a range ratio is 1 and every checkpoint writes; inside one, only every
                // ratio-th checkpoint writes.
                if( ratio == 1 || countPt % ratio == 0 ) {

                    // Reports 0 to 50 across the coordinate array.
                    listener.onProgress(i * 100 / (coordinateArray.length - 1) / 2);

                    // 描画---以下描写---

                    Collections.sort(listX);
                    Collections.sort(listY);
                    // The current point was just added, so the lists are not empty here.
                    px = listX.get(listX.size() / 2);
                    py = listY.get(listY.size() / 2);

                    saveFrame(filename.replace(".png", "") + String.format("_%03d.png", sumFrame), resultBitmap, maskMap, colorMap, penBitmap, px, py, flagColor, null, flagGray, flagFrame, context);

                    sumFrame++;
                    // The lists are reset only after a written frame, so the pen median of a fast
                    // range covers every point since the previous written frame.
                    listX =
                            new ArrayList<Integer>();
                    listY =
                            new ArrayList<Integer>();
                }

                //通常状態に戻す
                if( rangeEnd < i) {
                    rangeIndex++;
                    if( (rangeIndex*3 + 2) < speedlist.size()){
                        ratio = speedlist.get(rangeIndex*3 + 0);
                        rangeStart = speedlist.get(rangeIndex*3 + 1);
                        rangeEnd = speedlist.get(rangeIndex*3 + 2);
                    }else{
                        rangeEnd = w * h * 2;
                        rangeStart = rangeEnd;
                    }
                    countPt = ratio - 1;

                    ratio = 1;
                }
            }
        }

        // 全面描き
        for(int x = 0; x < w; x++ ){
            for(int y = 0; y < h; y++ ){
                maskMap[x][y] = true;
            }
        }
        // The complete picture, without the pen, follows the last replay frame.
        saveFrame(filename.replace(".png", "") + String.format("_%03d.png", sumFrame), resultBitmap, maskMap, colorMap, null, px, py, flagColor, null, flagGray, flagFrame, context);
        sumFrame++;

        // The logo frame comes last; saveFrame adds nine copies numbered after it.
        saveFrame(filename.replace(".png", "") + String.format("_%03d.png", sumFrame), resultBitmap, maskMap, colorMap, null, px, py, flagColor, logoBitmap, flagGray, flagFrame, context);

        // The shared buffers are released and set to null just as at the end of createFrames.
        if( maskBitmap != null ){
            maskBitmap.recycle();
            maskBitmap = null;
        }
        if( maskPixels != null ){
            maskPixels = null;
        }
        if( composedBitmap != null ){
            composedBitmap.recycle();
            composedBitmap = null;
        }

        if( penBitmap != null ) {
            penBitmap.recycle();
            penBitmap = null;
        }
        if( logoBitmap != null ) {
            logoBitmap.recycle();
            logoBitmap = null;
        }
        if( resultBitmap != null ) {
            resultBitmap.recycle();
            resultBitmap = null;
        }

        // Returns true whether or not every frame was written.
        return true;
    }

    /**
     * Copies the bytes of srcFile into dstFile through file channels, replacing any existing
     * dstFile. An IOException is only printed and the method returns normally.
     */
    public static void copyFile(File srcFile, File dstFile) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(srcFile).getChannel();
            outChannel = new FileOutputStream(dstFile).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                }
            }
            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The frame option defaults to on when it has never been saved.
     */
    public static Boolean getFrameFlag(Context context){
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);

        return data.getBoolean("flagFrame", true );
    }

    /**
     * The gray option defaults to on when it has never been saved.
     */
    public static Boolean getGrayFlag(Context context){
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);

        return data.getBoolean("flagGray", true );
    }

    /**
     * The pen option defaults to on when it has never been saved.
     */
    public static Boolean getPenFlag(Context context){
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);

        return data.getBoolean("flagPen", true );
    }

    /**
     * The colour name defaults to "black" when none has been saved.
     */
    public static String getColorFlag(Context context){
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);

        return data.getString("strFlagColor", "black");
    }

    /**
     * Builds the video-making popup and returns it without showing it.
     */
    private AnchoredPopup buildPopup(final AppCompatActivity act,
                                     Bitmap baseBitmap,
                                     int[][] colorMap,
                                     Bitmap overlayTemp,
                                     final String shareName,
                                     boolean isTimedMode,
                                     final int[] coordinateArray,
                                     final ArrayList<Integer> speedlist) {

        // The anonymous subclass recycles the preview when the popup is dismissed, so the preview
        // bitmap lives only as long as the popup.
        final AnchoredPopup popupMaker =
                new AnchoredPopup(act) {
                    @Override
                    public void onDismissed() {
                        if (previewBitmap != null) {
                            previewBitmap.recycle();
                            previewBitmap = null;
                        }
                    }
                };

        // A Handler created without arguments is bound to the Looper of the thread calling
        // buildPopup; it is handed to MakeVideoClickListener.
        final Handler handler = new Handler();
        View layout = act.getLayoutInflater().inflate(R.layout.popup_make_video, null);

        final ImageView ivPreview = (ImageView) layout.findViewById(R.id.ivPreview);

        // The first preview reflects the options stored at the moment the popup is built.
        previewBitmap = composePreview(baseBitmap, colorMap, overlayTemp, act);
        ivPreview.setImageBitmap(previewBitmap);

        final LinearLayout shareRow = (LinearLayout) layout.findViewById(R.id.ll1);
        final LinearLayout checkRow = (LinearLayout) layout.findViewById(R.id.ll2);
        Button idBtnShare = (Button) layout.findViewById(R.id.btnShare);
        Button idBtnMake = (Button) layout.findViewById(R.id.btnMakeVideo);
        Button idBtnCheck = (Button) layout.findViewById(R.id.btnCheck);

        ToggleButton togPen = (ToggleButton) layout.findViewById(R.id.togVideoPen);
        ToggleButton togGray = (ToggleButton) layout.findViewById(R.id.togVideoGray);
        ToggleButton togFrame = (ToggleButton) layout.findViewById(R.id.togVideoFrame);

        final Button idBtnColorY = (Button) layout.findViewById(R.id.btnVideoYellow);
        final Button idBtnColorP = (Button) layout.findViewById(R.id.btnVideoPink);
        final Button idBtnColorB = (Button) layout.findViewById(R.id.btnVideoBlue);
        final Button idBtnColorBlack = (Button) layout.findViewById(R.id.btnVideoBlack);

        final CheckBox idChbX3 = (CheckBox) layout.findViewById(R.id.chbX3);

        // Starts with the normal title; the x3 checkbox switches it.
        popupTitle = act.getString(R.string.view_popup_long_click_making_video);

        // INVISIBLE rather than GONE keeps the checkbox's space in the layout in the ordinary
        // mode.
        if (isTimedMode) idChbX3.setVisibility(View.VISIBLE);
        else idChbX3.setVisibility(View.INVISIBLE);

        idChbX3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (idChbX3.isChecked()) {
                    idChbX3.setTextColor(Color.BLACK);
                    videoSpeed = 300;
                    popupTitle = act.getString(R.string.view_popup_long_click_making_video_x3);
                } else {
                    idChbX3.setTextColor(Color.GRAY);
                    videoSpeed = 100;
                    popupTitle = act.getString(R.string.view_popup_long_click_making_video);
                }
            }
        });

        // Timed videos use the "_s.mp4" suffix, so each mode has its own file; the share and check
        // rows appear only when that mode's file already exists.
        String speedSuffix = isTimedMode ? "_s.mp4" : ".mp4";
        File mp4check = new File(AppUtils.getStoragePath() + "share/" + shareName + speedSuffix);
        if (mp4check.exists()) {
            shareRow.setVisibility(View.VISIBLE);
            checkRow.setVisibility(View.VISIBLE);
        } else {
            shareRow.setVisibility(View.GONE);
            checkRow.setVisibility(View.GONE);
        }

        Boolean flagPen = getPenFlag(act);
        Boolean flagGray = getGrayFlag(act);
        Boolean flagFrame = getFrameFlag(act);

        // The toggles are inverted: a checked toggle means the option is off, matching the
        // listeners below that store the opposite of isChecked.
        if (flagPen) togPen.setChecked(false);
        else togPen.setChecked(true);

        if (flagGray) togGray.setChecked(false);
        else togGray.setChecked(true);

        if (flagFrame) togFrame.setChecked(false);
        else togFrame.setChecked(true);

        // Every colour button starts off and only the stored colour is lit; an unknown name lights
        // black, matching the fallback used when frames are built.
        idBtnColorY.setBackgroundResource(R.drawable.comp_video_color_yellow_off);
        idBtnColorP.setBackgroundResource(R.drawable.comp_video_color_pink_off);
        idBtnColorB.setBackgroundResource(R.drawable.comp_video_color_blue_off);
        idBtnColorBlack.setBackgroundResource(R.drawable.comp_video_color_black_off);

        String strFlagColor = getColorFlag(act);
        if (strFlagColor.equals("yellow")) {
            idBtnColorY.setBackgroundResource(R.drawable.comp_video_color_yellow_on);
        } else if (strFlagColor.equals("pink")) {
            idBtnColorP.setBackgroundResource(R.drawable.comp_video_color_pink_on);
        } else if (strFlagColor.equals("blue")) {
            idBtnColorB.setBackgroundResource(R.drawable.comp_video_color_blue_on);
        } else {
            idBtnColorBlack.setBackgroundResource(R.drawable.comp_video_color_black_on);
        }

        Button idBtnBack = (Button) layout.findViewById(R.id.btnBack);
        Button idBtnClose = (Button) layout.findViewById(R.id.btnClose);

        // Share closes the popup first and works out the same file suffix as the existence check
        // above.
        idBtnShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupMaker.getPopup().isShowing()) popupMaker.getPopup().dismiss();
                String speedSuffix = isTimedMode ? "_s.mp4" : ".mp4";
                shareVideo(shareName + speedSuffix, act);
            }
        });
        // The video path reaches VideoDialog through the path_mp4 preference, written with commit
        // before the dialog is shown.
        idBtnCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupMaker.getPopup().isShowing()) popupMaker.getPopup().dismiss();
                String speedSuffix = isTimedMode ? "_s.mp4" : ".mp4";
                File fileMp4 = new File(AppUtils.getStoragePath() + "share/" + shareName + speedSuffix);
                SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(act).edit();
                ed.putString("path_mp4", fileMp4.getAbsolutePath());
                ed.commit();
                VideoDialog videoDialog = new VideoDialog();
                videoDialog.show(act.getSupportFragmentManager(),
                        DialogFragment.class.getSimpleName());
            }
        });
        // Making the video is handled by MakeVideoClickListener, which receives this maker, the
        // popup, the handler and both rows.
        idBtnMake.setOnClickListener(new MakeVideoClickListener(
                this, baseBitmap, popupMaker, act, isTimedMode, shareName,
                colorMap, coordinateArray, speedlist, overlayTemp, handler,
                shareRow, checkRow));
        // Back closes the popup before calling goBack.
        idBtnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupMaker.getPopup().isShowing()) popupMaker.getPopup().dismiss();
                goBack();
            }
        });
        idBtnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popupMaker.getPopup().isShowing()) popupMaker.getPopup().dismiss();
            }
        });

        // Each option toggle stores the inverse of its checked state and then rebuilds the preview
        // from the updated preferences.
        togPen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ToggleButton d = (ToggleButton) v;
                if (d.isChecked()) savePenFlag(act, false);
                else savePenFlag(act, true);
                refreshPreview(ivPreview, baseBitmap, colorMap, overlayTemp, act);
            }
        });
        togGray.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ToggleButton d = (ToggleButton) v;
                if (d.isChecked()) saveGrayFlag(act, false);
                else saveGrayFlag(act, true);
                refreshPreview(ivPreview, baseBitmap, colorMap, overlayTemp, act);
            }
        });
        togFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ToggleButton d = (ToggleButton) v;
                if (d.isChecked()) saveFrameFlag(act, false);
                else saveFrameFlag(act, true);
                refreshPreview(ivPreview, baseBitmap, colorMap, overlayTemp, act);
            }
        });
        // The four colour buttons act as one radio group: each lights itself, turns the other
        // three off, stores its colour name and rebuilds the preview.
        idBtnColorY.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                idBtnColorY.setBackgroundResource(R.drawable.comp_video_color_yellow_on);
                idBtnColorP.setBackgroundResource(R.drawable.comp_video_color_pink_off);
                idBtnColorB.setBackgroundResource(R.drawable.comp_video_color_blue_off);
                idBtnColorBlack.setBackgroundResource(R.drawable.comp_video_color_black_off);
                saveColorFlag(act, "yellow");
                refreshPreview(ivPreview, baseBitmap, colorMap, overlayTemp, act);
            }
        });
        idBtnColorP.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                idBtnColorY.setBackgroundResource(R.drawable.comp_video_color_yellow_off);
                idBtnColorP.setBackgroundResource(R.drawable.comp_video_color_pink_on);
                idBtnColorB.setBackgroundResource(R.drawable.comp_video_color_blue_off);
                idBtnColorBlack.setBackgroundResource(R.drawable.comp_video_color_black_off);
                saveColorFlag(act, "pink");
                refreshPreview(ivPreview, baseBitmap, colorMap, overlayTemp, act);
            }
        });
        idBtnColorB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                idBtnColorY.setBackgroundResource(R.drawable.comp_video_color_yellow_off);
                idBtnColorP.setBackgroundResource(R.drawable.comp_video_color_pink_off);
                idBtnColorB.setBackgroundResource(R.drawable.comp_video_color_blue_on);
                idBtnColorBlack.setBackgroundResource(R.drawable.comp_video_color_black_off);
                saveColorFlag(act, "blue");
                refreshPreview(ivPreview, baseBitmap, colorMap, overlayTemp, act);
            }
        });
        idBtnColorBlack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                idBtnColorY.setBackgroundResource(R.drawable.comp_video_color_yellow_off);
                idBtnColorP.setBackgroundResource(R.drawable.comp_video_color_pink_off);
                idBtnColorB.setBackgroundResource(R.drawable.comp_video_color_blue_off);
                idBtnColorBlack.setBackgroundResource(R.drawable.comp_video_color_black_on);
                saveColorFlag(act, "black");
                refreshPreview(ivPreview, baseBitmap, colorMap, overlayTemp, act);
            }
        });

        popupMaker.setContentView(layout);
        popupMaker.setGravity(Gravity.CENTER);
        popupMaker.setPortraitHeightRatio(-1.0);
        popupMaker.setFocusable(true);
        // The popup is returned without being shown.
        return popupMaker;
    }

    /**
     * Composes the small preview image shown in the popup.
     */
    public static Bitmap composePreview(Bitmap baseBitmap, int[][] colorMap, Bitmap overlayTemp, Context context) {

        // The options are read before the null checks, so the preview always reflects the stored
        // options.
        String strFlagColor = getColorFlag(context);
        Boolean flagPen = getPenFlag(context);
        Boolean flagGray = getGrayFlag(context);
        Boolean flagFrame = getFrameFlag(context);

        // A null base gives no preview, and refreshPreview then leaves the ImageView empty.
        if (baseBitmap == null) return null;

        int[][] colorMapOut = colorMap;
        int w = baseBitmap.getWidth();
        int h = baseBitmap.getHeight();

        // colorMap is used as given; only when it is null is a map built from overlayTemp, and
        // with neither there is no preview.
        if (colorMap == null && overlayTemp == null) {
            return null;

        } else if (colorMap == null && overlayTemp != null) {
            colorMapOut = new int[w][h];

            try {
                int[] pixels1 = new int[w];
                for (int y = 0; y < h; y++) {
                    overlayTemp.getPixels(pixels1, 0, w, 0, y, w, 1);
                    for (int x = 0; x < w; x++) {
                        colorMapOut[x][y] = pixels1[x];
                    }
                }
            } catch (Exception e) {
            }
        }

        // Painted only in the upper-left triangle, so the preview looks half coloured.
        Bitmap triangleBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int TRANS = Color.argb(0, 0, 0, 0);

        try {
            int[] pixels = new int[w * h];
            triangleBitmap.getPixels(pixels, 0, w, 0, 0, w, h);

            // 左上の三角部分だけ色を付ける
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    // For a 100-by-100 picture, column 0 is coloured in all 100 rows, column 50 in
                    // rows 0 to 49 and column 99 only in row 0.
                    if (y < h - x) {
                        pixels[y * w + x] = colorMapOut[x][y];
                    } else {
                        pixels[y * w + x] = TRANS;
                    }
                }
            }
            triangleBitmap.setPixels(pixels, 0, w, 0, 0, w, h);

        } catch (Exception e) {
        }

        int flagColor;
        Bitmap penBitmap = null;
        //カラーフラグの取得
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        if (strFlagColor.equals("pink")) {
            flagColor = Color.rgb(255, 167, 255);
            if (flagPen == true) {
                penBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_pink_for240, opts);
            }
        } else if (strFlagColor.equals("blue")) {
            flagColor = Color.rgb(0, 112, 192);
            if (flagPen == true) {
                penBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_blue_for240, opts);
            }
        } else if (strFlagColor.equals("yellow")) {
            flagColor = Color.rgb(204, 204, 0);
            if (flagPen == true) {
                penBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_yellow_for240, opts);
            }
        } else {
            flagColor = Color.rgb(0, 0, 0);
            if (flagPen == true) {
                penBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_black_for240, opts);
            }
        }
        if (flagFrame == false) {
            flagColor = Color.rgb(255, 255, 255);
        }

        // Both choices yield a 110-pixel preview: with the frame on, base 100 gives size 110 and a
        // border of 5; with it off, base 110 gives size 110 and no border.
        float base = 100;
        if (flagFrame == false) {
            base = 110;
        }

        // The scale comes from overlayTemp's width, not baseBitmap's, so overlayTemp must be
        // non-null here even when colorMap is supplied; a width of 400 gives ratio 0.25.
        float ratio = base / overlayTemp.getWidth();
        int size = (int) (base * 1.1);
        if (flagFrame == false) {
            size = (int) base;
        }
        float border = (size - base) * 0.5f; // 正方形拡張時のベース

        //transparent
        Bitmap compBitmap = null;
        // Takes its bitmap config from overlayTemp; a new bitmap is made on every call and the
        // caller owns it.
        compBitmap = Bitmap.createBitmap(size, size, overlayTemp.getConfig());
        compBitmap.eraseColor(flagColor);
        // 描くための紙を用意
        Canvas canvas = new Canvas(compBitmap);

        // 拡大縮小のための行列を用意
        Matrix mtx = new Matrix();

        // 拡大
        mtx.postScale(ratio, ratio);
        // 移動
        mtx.postTranslate(border, border);

        // 現在描いているcompose画像Bitmapに、maskBitmapを描く
        if (flagGray == true) {
            // The base picture sits under the triangle only when the gray option is on.
            canvas.drawBitmap(baseBitmap, mtx, null);
        }
        canvas.drawBitmap(triangleBitmap, mtx, null);


        // ペンを表示
        if (penBitmap != null) {
            // The pen is drawn twice as large, relative to base, as in the video frames: base 100
            // gives about 0.83. It is placed at picture point (60, 60), so ratio 0.25 with border
            // 5 puts it at 20.
            float penScale = base / 240 * 2;
            Matrix penMatrix = new Matrix();
            penMatrix.postScale(penScale, penScale);
            float penPos = border + 60 * ratio;
            penMatrix.postTranslate(penPos, penPos);
            canvas.drawBitmap(penBitmap, penMatrix, null);
        }

        // The pen and triangle bitmaps are used only here and are recycled before returning; only
        // compBitmap survives.
        if( penBitmap != null ) {
            penBitmap.recycle();
            penBitmap = null;
        }
        if( triangleBitmap != null ) {
            triangleBitmap.recycle();
            triangleBitmap = null;
        }

        return compBitmap;
    }

    /**
     * Repaints the preview ImageView with a new composite bitmap. Recycles
     * the previous one first so the ImageView doesn't hold on to a reference
     * we're about to drop.
     */
    private void refreshPreview(ImageView iv, Bitmap baseBitmap, int[][] colorMap, Bitmap overlayTemp, Context ctx) {
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
            iv.setImageBitmap(null); // drop reference held by ImageView
        }
        previewBitmap = composePreview(baseBitmap, colorMap, overlayTemp, ctx);
        // A null preview leaves the ImageView empty.
        if (previewBitmap != null) {
            iv.setImageBitmap(previewBitmap);
        }
    }

    /**
     * Stores the frame option that getFrameFlag reads; the popup stores true when its toggle is
     * unchecked.
     */
    public static void saveFrameFlag(Context context, Boolean flag){

        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = data.edit();

        e.putBoolean("flagFrame", flag);
        e.commit();
    }

    /**
     * Stores the gray option that getGrayFlag reads, written with commit.
     */
    public static void saveGrayFlag(Context context, Boolean flag){

        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = data.edit();

        e.putBoolean("flagGray",flag);
        e.commit();
    }

    /**
     * Stores the pen option that getPenFlag reads, written with commit.
     */
    public static void savePenFlag(Context context, Boolean flag){

        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = data.edit();

        e.putBoolean("flagPen",flag);
        e.commit();
    }

    /**
     * Builds the ordinary video popup.
     */
    public AnchoredPopup showPopup(AppCompatActivity act,
                                   Bitmap baseBitmap,
                                   int[][] colorMap,
                                   Bitmap overlayTemp,
                                   String shareName) {
        // The ordinary mode passes no coordinates or speed list, hides the x3 checkbox and looks
        // for "<shareName>.mp4".
        return buildPopup(act, baseBitmap, colorMap, overlayTemp, shareName,
                false, null, null);
    }

    /**
     * Builds the timed-video popup. Enables the x3 speed checkbox and passes
     * the coordinate array and speed list on.
     */
    public AnchoredPopup showTimedPopup(AppCompatActivity act,
                                        Bitmap baseBitmap,
                                        int[][] colorMap,
                                        Bitmap overlayTemp,
                                        String shareName,
                                        int[] coordinateArray,
                                        ArrayList<Integer> speedlist) {
        // The timed mode looks for "<shareName>_s.mp4" when deciding whether to show the share and
        // check rows.
        return buildPopup(act, baseBitmap, colorMap, overlayTemp, shareName,
                true, coordinateArray, speedlist);
    }

    /**
     * Called from the popup's back button.
     */
    public void goBack() {
        throw null;
    }

}
