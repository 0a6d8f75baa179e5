/*
 * Robolectric tests, with native graphics so real pixels are read back, that turn a generated
 * 16x16 picture into a colour-by-number puzzle through CameraFolderActivity and check what gets
 * saved. Most tests follow one path. openWithPhoto starts the screen in gallery mode and answers
 * its chooser with the picture. toColorMode picks 16 px, 4 colours and colour mode. The test then
 * recolours, cleans, merges or masks, and save names the result and decodes the written file.
 * Every action that starts rendering must be followed by settle, which pumps the main looper until
 * Zoom_preview.isBusy stays false. The fields controller, activity and preview are set by
 * openWithPhoto or by the test itself, and the helpers read them.
 */
package com.galratix.galratixLib.ColorNo33;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.galratixCameraFolder.BitmapSaver;
import com.galratix.galratixLib.ColorNo33.galratixCameraFolder.CameraFolderActivity;
import com.galratix.galratixLib.ColorNo33.galratixCameraFolder.Zoom_preview;
import com.galratix.galratixLib.ColorNo33.galratixCameraFolder.Zoom_view_mask;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.Zoom_view;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** Photo to puzzle, driven through CameraFolderActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    /**
     * Pure colours let the pixel set of a saved puzzle be compared exactly; GREEN is used for one
     * lone pixel, the dot that cleaning is expected to remove.
     */
    private static final int RED = Color.rgb(255, 0, 0);
    private static final int BLUE = Color.rgb(0, 0, 255);
    private static final int GREEN = Color.rgb(0, 255, 0);

    /**
     * Kept so tests can pause, resume or recreate the same activity instance.
     */
    private ActivityController<CameraFolderActivity> controller;
    private CameraFolderActivity activity;
    /**
     * The R.id.iv view; settle reads it, so settle and click can only run after openWithPhoto or a
     * test has set it.
     */
    private Zoom_preview preview;

    /** 16x16 photo: left half red, right half blue, one green dot in the red half. */
    private File photo() throws Exception {
        // ARGB_8888 holds each colour exactly, and PNG is lossless, so the decoded file has the
        // same three pixel values.
        Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // Columns 0 to 7 are red and columns 8 to 15 blue, in every row.
                b.setPixel(x, y, x < 8 ? RED : BLUE);
            }
        }
        // Cell (3, 8) lies in the red half, so the green dot is one isolated pixel surrounded by
        // red.
        b.setPixel(3, 8, GREEN);
        // The same cache file name is used on every call, so a second call in one test overwrites
        // the first picture.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    /** Opens the activity as the folder button does and returns the picture as the gallery result. */
    private void openWithPhoto() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraFolderActivity.class);
        // Request code 101 makes the screen open a chooser, as asserted below; the capture test
        // passes 100 and gets a camera intent instead.
        intent.putExtra("REQUEST_IMAGE", 101);
        // setup() runs the activity through create, start and resume, so the pick has already been
        // started when the next line reads it.
        controller = Robolectric.buildActivity(CameraFolderActivity.class, intent).setup();
        activity = controller.get();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        // Delivers RESULT_OK with a file Uri of the generated picture, as a gallery would, to the
        // activity's result handling.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        preview = (Zoom_preview) activity.findViewById(R.id.iv);
        // The load must finish before the draw below; the preview must also have a non-zero size
        // here, because createBitmap rejects a width or height of 0.
        settle();
        // the first draw binds the buttons
        preview.draw(new Canvas(Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888)));
        // The draw may start more work, so the worker is settled again before any button is used.
        settle();
    }

    /** Lets the render/clean worker and the posts back to the main thread finish. */
    private void settle() throws Exception {
        // quiet counts consecutive rounds that read not busy; any busy reading sets it back to 0,
        // and four quiet rounds in a row are needed before returning, within at most 300 rounds.
        int quiet = 0;
        for (int i = 0; i < 300 && quiet < 4; i++) {
            // idleFor advances the paused looper 150 ms and runs due posts; the real sleep gives
            // the background worker thread time; idle() then runs whatever the worker posted
            // meanwhile.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            quiet = preview.isBusy() ? 0 : quiet + 1;
        }
        // Fails with "still busy" if 300 rounds passed without four quiet readings in a row.
        assertFalse("still busy", preview.isBusy());
    }

    /**
     * For buttons whose click starts rendering; the settle makes the next assertion see the
     * finished result.
     */
    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    /** 16 px, 4 colours, colour mode. */
    private LinearLayout toColorMode() throws Exception {
        // The picture has only three colours, so 4 colours yields three palette buttons, as the
        // first test asserts.
        click(R.id.btn_pixel016);
        click(R.id.btn_color004);
        click(R.id.togModeColorMesh);
        // The click toggles the state, so this check also fails if colour mode was already on
        // before the click.
        assertTrue(((ToggleButton) activity.findViewById(R.id.togModeColorMesh)).isChecked());
        // llBtn holds the palette buttons; in the first test child 0 recolours red and child 1
        // recolours blue.
        return (LinearLayout) activity.findViewById(R.id.llBtn);
    }

    /**
     * Expects the name to be free: OK opens an AlertDialog whose view is an EditText, the positive
     * button writes user/<name>_colBN33 under the storage path and finishes the screen, and the
     * file is decoded with BitmapSaver.
     */
    private Bitmap save(String name) throws Exception {
        activity.findViewById(R.id.btn_ok).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive click posted before the file and finishing checks.
        shadowOf(Looper.getMainLooper()).idle();
        File file = new File(AppUtils.getStoragePath() + "user/" + name + "_colBN33");
        assertTrue(file.isFile());
        assertTrue(activity.isFinishing());
        return BitmapSaver.decodeFile(file.getAbsolutePath());
    }

    /**
     * Distinct ARGB values of the whole bitmap, compared against expected sets so any extra or
     * missing colour fails.
     */
    private static Set<Integer> colors(Bitmap b) {
        Set<Integer> set = new HashSet<>();
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                set.add(b.getPixel(x, y));
            }
        }
        return set;
    }

    /**
     * Idling first lets a popup posted by the last click be shown before the most recently shown
     * one is read.
     */
    private PopupWindow latestPopup() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void photoBecomesPuzzleRecolouredSavedAndOpenedForColouring() throws Exception {
        openWithPhoto();
        LinearLayout buttons = toColorMode();
        // One button per colour of the picture: red, blue and green.
        assertEquals(3, buttons.getChildCount());

        // OK on the red button's picker without moving a slider keeps red
        buttons.getChildAt(0).performClick();
        // OK with the sliders untouched; the saved result below still contains RED, so this click
        // leaves that colour unchanged.
        ShadowDialog.getLatestDialog().findViewById(R.id.colorPickerOk).performClick();
        settle();

        // tap the blue button, pick a new colour
        buttons.getChildAt(1).performClick();
        // The assertions below show child 1 is the blue button: no BLUE pixel remains after this
        // picker's OK.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((SeekBar) picker.findViewById(R.id.colorPickerRed)).setProgress(10);
        ((SeekBar) picker.findViewById(R.id.colorPickerGreen)).setProgress(20);
        ((SeekBar) picker.findViewById(R.id.colorPickerBlue)).setProgress(30);
        // Confirms R=10, G=20, B=30, so every former blue pixel is expected as Color.rgb(10, 20,
        // 30).
        picker.findViewById(R.id.colorPickerOk).performClick();
        settle();

        Bitmap puzzle = save("mypic");
        // With 16 px chosen, the 16x16 picture keeps one puzzle cell per pixel.
        assertEquals(16, puzzle.getWidth());
        assertEquals(16, puzzle.getHeight());
        Set<Integer> expected = new HashSet<>();
        expected.add(RED);
        expected.add(GREEN);
        expected.add(Color.rgb(10, 20, 30));
        // Exactly three colours: red, the lone green dot and the new colour, with no blue left.
        assertEquals(expected, colors(puzzle));
        // Without a clean, the green dot stays at its own cell.
        assertEquals(GREEN, puzzle.getPixel(3, 8));

        // the user category opens it as image id -2
        Bitmap opened = Zoom_view.loadFigureBitmap(-2, AppUtils.getStoragePath() + "user/mypic_colBN33", "099_user__100_mypic_colBN33");
        assertTrue(opened.sameAs(puzzle));
    }

    @Test
    public void cleanRemovesTheDot() throws Exception {
        openWithPhoto();
        toColorMode();
        // A short click on btn_clean shows the cleaner popup; its without-outline button runs the
        // clean.
        click(R.id.btn_clean);
        latestPopup().getContentView().findViewById(R.id.btnPopupCleanerWithoutOutline).performClick();
        settle();

        // a name already taken keeps the screen open
        new File(AppUtils.getStoragePath() + "user").mkdirs();
        assertTrue(new File(AppUtils.getStoragePath() + "user/taken_colBN33").createNewFile());
        activity.findViewById(R.id.btn_ok).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("taken");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A taken name leaves the screen open, so save() below can still run on it with a free
        // name.
        assertFalse(activity.isFinishing());

        Bitmap puzzle = save("clean");
        Set<Integer> expected = new HashSet<>();
        expected.add(RED);
        expected.add(BLUE);
        // Only red and blue remain: the clean removed the one green pixel.
        assertEquals(expected, colors(puzzle));
    }

    @Test
    public void longPressMergesColourAndUndoBringsItBack() throws Exception {
        openWithPhoto();
        LinearLayout buttons = toColorMode();
        // A long click on child 2 opens its popup; btnRemove takes that colour off the palette,
        // leaving two buttons.
        buttons.getChildAt(2).performLongClick();
        latestPopup().getContentView().findViewById(R.id.btnRemove).performClick();
        settle();
        assertEquals(2, buttons.getChildCount());
        // Undo brings the third button back and redo removes it again; each click settles the
        // render first.
        click(R.id.btn_undo);
        assertEquals(3, buttons.getChildCount());
        click(R.id.btn_redo);
        assertEquals(2, buttons.getChildCount());
    }

    @Test
    public void denoiseChoiceIsMatchedByLabelAndKept() throws Exception {
        openWithPhoto();
        toColorMode();
        // A long click on btn_clean, unlike the short one, leads through the with-outline button
        // to the denoise options popup.
        activity.findViewById(R.id.btn_clean).performLongClick();
        latestPopup().getContentView().findViewById(R.id.btnPopupCleanerWithOutline).performClick();
        View denoise = latestPopup().getContentView();
        // Four-direction lump detection is the choice shown when nothing has been picked yet.
        assertTrue(((RadioButton) denoise.findViewById(R.id.rad_01noise_lump_detection_4_direction)).isChecked());
        ((RadioButton) denoise.findViewById(R.id.rad_01noise_lump_detection_8_direction)).performClick();
        ((RadioButton) denoise.findViewById(R.id.rad_04small_noise_size_3)).performClick();

        // Opening the options again must show the choices made above still checked, not the
        // defaults.
        activity.findViewById(R.id.btn_clean).performLongClick();
        latestPopup().getContentView().findViewById(R.id.btnPopupCleanerWithOutline).performClick();
        View again = latestPopup().getContentView();
        assertTrue(((RadioButton) again.findViewById(R.id.rad_01noise_lump_detection_8_direction)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.rad_04small_noise_size_3)).isChecked());
    }

    @Test
    public void dotsOfTheColoursChosenInTheListAreRemoved() throws Exception {
        openWithPhoto();
        toColorMode();
        activity.findViewById(R.id.btn_clean).performLongClick();
        latestPopup().getContentView().findViewById(R.id.btnPopupCleanerWithoutOutline).performClick();
        View popup = latestPopup().getContentView();
        // Selecting last-clicked-button mode, then long-clicking it, opens a list dialog with one
        // entry per palette colour.
        RadioButton lastClicked = (RadioButton) popup.findViewById(R.id.rad_05remove_dots_color_last_clicked_button);
        lastClicked.performClick();
        lastClicked.performLongClick();
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(3, list.getListView().getAdapter().getCount());
        // Checks entry 2, the third colour; the positive button confirms, and the label beside the
        // radio button changes to the checked text.
        list.getListView().performItemClick(null, 2, 2);
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.alertDialog_common_checked),
                ((TextView) popup.findViewById(R.id.txt_05remove_dots_color_last_clicked_button)).getText().toString());
        // btnRemoveDots removes the dots of the chosen colour, so the green pixel goes and only
        // red and blue are saved.
        popup.findViewById(R.id.btnRemoveDots).performClick();
        settle();
        Set<Integer> expected = new HashSet<>();
        expected.add(RED);
        expected.add(BLUE);
        assertEquals(expected, colors(save("dots")));
    }

    @Test
    public void helpShowsTheCreatePages() {
        // No picture is returned here; the help button works while the pick is still open.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraFolderActivity.class);
        intent.putExtra("REQUEST_IMAGE", 101);
        activity = Robolectric.buildActivity(CameraFolderActivity.class, intent).setup().get();
        activity.findViewById(R.id.btnHatena).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getExplainDialog());
        // The explain dialog receives three image ids for the create pages.
        assertEquals(3, activity.getExplainDialog().getArguments().getIntegerArrayList("imageIdArray").size());
    }

    @Test
    public void cellMaskedWithThePenIsKeptByTheClean() throws Exception {
        openWithPhoto();
        click(R.id.btn_pixel016);
        click(R.id.btn_color004);
        // Mesh mask mode shows ivMask; colour mode is not turned on in this test until later.
        click(R.id.togModeMeshMask);
        View mask = activity.findViewById(R.id.ivMask);
        assertEquals(View.VISIBLE, mask.getVisibility());
        // Drawn, settled, then drawn again so the mask has drawn its grid once its work is done.
        Bitmap screen = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        mask.draw(new Canvas(screen));
        settle();
        mask.draw(new Canvas(screen));
        // the 16x16 grid is drawn view-wide and vertically centred: tap cell (3, 8), the green dot
        float w = mask.getWidth();
        // Centre of column 3 and row 8; for example with a 320 px wide view: x = 320 * 3.5 / 16 =
        // 70 and y = (height - 320) / 2 + 170.
        float x = w * 3.5f / 16;
        float y = (mask.getHeight() - w) / 2 + w * 8.5f / 16;
        // A down and up at one point form a tap; this first tap marks the cell, which the eraser
        // below unmarks.
        mask.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        mask.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // the eraser unmarks that same cell, and the pen marks it again
        click(R.id.btnMaskEraser);
        // Event times rise from gesture to gesture (0, 20, 40, 60) so each pair reads as a
        // separate tap.
        mask.dispatchTouchEvent(android.view.MotionEvent.obtain(20, 20, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        mask.dispatchTouchEvent(android.view.MotionEvent.obtain(20, 30, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // getColoredMask is indexed [x][y], so [3][8] is the tapped cell.
        assertFalse(((Zoom_view_mask) mask).getColoredMask()[3][8]);
        click(R.id.btnMaskPen);
        mask.dispatchTouchEvent(android.view.MotionEvent.obtain(40, 40, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        mask.dispatchTouchEvent(android.view.MotionEvent.obtain(40, 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // ink tapped on that marked cell is bounded by it and fills no other cell
        click(R.id.btnMaskInk);
        mask.dispatchTouchEvent(android.view.MotionEvent.obtain(60, 60, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        mask.dispatchTouchEvent(android.view.MotionEvent.obtain(60, 70, android.view.MotionEvent.ACTION_UP, x, y, 0));
        settle();
        // Counting every marked cell: exactly 1 shows the ink fill stayed inside the pen-marked
        // cell.
        int marked = 0;
        for (boolean[] column : ((Zoom_view_mask) mask).getColoredMask()) {
            for (boolean cell : column) {
                marked += cell ? 1 : 0;
            }
        }
        assertEquals(1, marked);
        // Toggling the mask mode off hides the view again.
        click(R.id.togModeMeshMask);
        assertEquals(View.INVISIBLE, mask.getVisibility());

        click(R.id.togModeColorMesh);
        click(R.id.btn_clean);
        latestPopup().getContentView().findViewById(R.id.btnPopupCleanerWithoutOutline).performClick();
        settle();
        // After the same clean that removed the dot in cleanRemovesTheDot, the masked cell still
        // holds GREEN.
        assertTrue(colors(save("masked")).contains(GREEN));
    }

    @Test
    public void cancelledPickClosesTheScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraFolderActivity.class);
        intent.putExtra("REQUEST_IMAGE", 101);
        activity = Robolectric.buildActivity(CameraFolderActivity.class, intent).setup().get();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled pick with no data closes the screen.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sizeTappedAfterAPauseMidRenderIsRendered() throws Exception {
        openWithPhoto();
        // No settle here, so the 16 px render is still running when the activity pauses and
        // resumes.
        activity.findViewById(R.id.btn_pixel016).performClick();
        controller.pause().resume();
        // settles only if the render runs
        click(R.id.btn_pixel032);
    }

    @Test
    public void captureReachesTheScreenRecreatedWhileTheCameraIsOpen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraFolderActivity.class);
        intent.putExtra("REQUEST_IMAGE", 100);
        // DCIM under external storage, as on a device, so the file provider can serve it
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        controller = Robolectric.buildActivity(CameraFolderActivity.class, intent).setup();
        Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // The Uri the camera was told to write to; the recreated screen must keep using it.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Recreation while the camera is open must not launch the camera a second time.
        activity = controller.recreate().get();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // the camera writes to the uri it was given and returns no data
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        // Writes the picture where the Uri points: DCIM, under the Uri's last path segment.
        Files.copy(photo().toPath(), new File(dcim, out.getLastPathSegment()).toPath());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // With null result data, the recreated screen must still load the Uri it handed to the
        // camera.
        assertEquals(out, ((Zoom_preview) activity.findViewById(R.id.iv)).imageUri);
    }
}
