package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.preference.PreferenceManager;

import com.caverock.androidsvg.SVG;
import com.galratix.galratixLib.ColorNo33.ondemand.PixelPackLoader;
import com.galratix.galratixLib.ColorNo33.policy.AdPolicy;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;
import com.galratix.galratixLib.ColorNo33.util.MediaStoreSaver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * The SVG colouring engine of panel mode. Every filled shape (path, rect, circle, ellipse, polygon,
 * polyline) of the figure is one region; strokes are the line art. The region map is an index
 * render of the figure (each shape filled with a colour coding its index); pixels outside every
 * shape hold NONE (16777215, white). The static side answers the other screens.
 */
public class ColorByNumberFeatures {
    public static final int NONE = 16777215;
    private static final String[] SHAPES = {"path", "rect", "circle", "ellipse", "polygon", "polyline"};
    private static final String[] HIDDEN = {"defs", "clipPath", "mask", "symbol", "pattern", "marker"};
    private static final int MODE_INDEX = 1, MODE_LINES = 2, MODE_WHITE = 3;

    public Bitmap bitmap;
    public int size;
    public int[] regionMap;
    public int[] regionColors;
    public boolean[] filled;
    public boolean[] skipped;
    /** Three floats per region: label x, label baseline y and text size, in canvas units (bitmap px * scale). */
    public float[] labels;
    public HashMap<Integer, Integer> colorIndexMap;
    public ArrayList<Integer> palette;
    public ArrayList<Integer> filledCounts;
    public ArrayList<Integer> totalCounts;
    public ArrayList<Boolean> darkColors;
    /** Small regions filled together with the region they are listed under. */
    public HashMap<Integer, ArrayList<Integer>> smallRegions;
    /** Region indices in the order they were filled. */
    public ArrayList<Integer> history = new ArrayList<Integer>();
    // The five values PenVideoMaker.showTimedPopup takes, made by prepareVideo: the uncoloured
    // picture, the final colours [x][y], the coloured picture, the painting order (x * 10000 + y)
    // and the speed triples.
    public Bitmap videoBase;
    public int[][] videoColors;
    public Bitmap videoColored;
    public int[] videoPoints;
    public ArrayList<Integer> videoSpeeds;

    private final Context context;
    private final float scale;
    private String svgName;
    private String svgText;
    private int[] pixels;
    private int[] linePixels;
    private int[] regionStart;
    private int[] regionPixels;
    private int[] regionBox;
    private int patternIndex = -1;

    public ColorByNumberFeatures(Activity activity, int size, float scale) {
        this((Context) activity, size, scale);
    }

    private ColorByNumberFeatures(Context context, int size, float scale) {
        this.context = context;
        this.size = size;
        this.scale = scale;
    }

    // ---------------------------------------------------------------- instance side

    /** Reads and renders the figure: the completed picture for a completed figure, else the bare line art; reads the saved history. */
    public void loadSvg(String name) {
        svgName = name;
        svgText = readSvgText(name, context);
        bitmap = null;
        if (svgText == null) {
            return;
        }
        // The saved fills, as the completion menu and the video read them; buildRegionMap refills them.
        history = new ArrayList<Integer>(readHistory(baseName(name)));
        // This decides between the completed picture and the bare lines.
        boolean done = CompletedPuzzles.getCompletedList().contains(baseName(name));
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        // A completed figure shows in full colour. Otherwise only the line art shows, over white.
        renderText(done ? svgText : variant(MODE_LINES), b, true);
        bitmap = b;
    }

    /** Builds the region map, palette, counts, labels and small-region links, then restores the saved fills. */
    public void buildRegionMap() {
        buildRegionMap(true);
    }

    private void buildRegionMap(boolean restore) {
        if (svgText == null) {
            return;
        }
        // On the first build the count comes from parsing the figure, which also sets
        // regionColors. A rebuild reuses regionColors, so the indices stay the same.
        int n = regionColors == null ? countRegions() : regionColors.length;
        int total = size * size;
        Bitmap index = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        index.eraseColor(Color.WHITE);
        // The index render is not smoothed, so most pixels keep exact index colours. decodeIndex
        // handles the blends that remain.
        renderText(variant(MODE_INDEX), index, false);
        regionMap = new int[total];
        index.getPixels(regionMap, 0, size, 0, 0, size, size);
        index.recycle();
        decodeIndex(n);
        int[] area = new int[n];
        for (int p = 0; p < total; p++) {
            if (regionMap[p] != NONE) {
                area[regionMap[p]]++;
            }
        }
        // Pixels of each region, grouped by region (counting sort), and each region's bounding box.
        regionStart = new int[n + 1];
        for (int i = 0; i < n; i++) {
            regionStart[i + 1] = regionStart[i] + area[i];
        }
        regionPixels = new int[regionStart[n]];
        regionBox = new int[n * 4];
        int[] fillPos = new int[n];
        for (int i = 0; i < n; i++) {
            fillPos[i] = regionStart[i];
            // The box starts inverted (min at size, max at -1) so the first pixel sets it. A
            // region with no pixels keeps the inverted box, and paintRegion returns early for it.
            regionBox[i * 4] = size;
            regionBox[i * 4 + 1] = size;
            regionBox[i * 4 + 2] = -1;
            regionBox[i * 4 + 3] = -1;
        }
        for (int p = 0; p < total; p++) {
            int r = regionMap[p];
            if (r == NONE) {
                continue;
            }
            regionPixels[fillPos[r]++] = p;
            int x = p % size, y = p / size;
            regionBox[r * 4] = Math.min(regionBox[r * 4], x);
            regionBox[r * 4 + 1] = Math.min(regionBox[r * 4 + 1], y);
            regionBox[r * 4 + 2] = Math.max(regionBox[r * 4 + 2], x);
            regionBox[r * 4 + 3] = Math.max(regionBox[r * 4 + 3], y);
        }

        // Palette in order of first appearance.
        palette = new ArrayList<Integer>();
        colorIndexMap = new HashMap<Integer, Integer>();
        filledCounts = new ArrayList<Integer>();
        totalCounts = new ArrayList<Integer>();
        darkColors = new ArrayList<Boolean>();
        for (int i = 0; i < n; i++) {
            int c = regionColors[i];
            if (!colorIndexMap.containsKey(c)) {
                colorIndexMap.put(c, palette.size());
                palette.add(c);
                filledCounts.add(0);
                totalCounts.add(0);
                // This is luma with weights 299/587/114, on a 0 to 255 scale. Pure red gives 255 *
                // 299 / 1000 = 76, which is below 128, so red is dark.
                darkColors.add((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000 < 128);
            }
        }
        filled = new boolean[n];
        skipped = new boolean[n];
        smallRegions = new HashMap<Integer, ArrayList<Integer>>();
        // Shapes that cover no pixel at this size cannot be tapped: they count as done and are not counted.
        for (int i = 0; i < n; i++) {
            if (area[i] == 0) {
                filled[i] = true;
                skipped[i] = true;
            } else {
                int ci = colorIndexMap.get(regionColors[i]);
                totalCounts.set(ci, totalCounts.get(ci) + 1);
            }
        }
        // Labels read colorIndexMap and the pixel groups, so they must come after both are built.
        buildLabels(n);
        linkSmallRegions(n, area);

        // Display pixels: the line layer over the fills.
        Bitmap lines = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        renderText(variant(MODE_LINES), lines, true);
        linePixels = new int[total];
        lines.getPixels(linePixels, 0, size, 0, 0, size, size);
        lines.recycle();
        pixels = new int[total];
        // The history is rebuilt from scratch because fillRegion appends each restored fill to it.
        history = new ArrayList<Integer>();
        // setPixels needs a mutable bitmap, so an immutable or missing one is replaced.
        if (bitmap == null || !bitmap.isMutable()) {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }
        repaintAll();
        if (restore) {
            for (Integer r : readHistory(baseName(svgName))) {
                // Indices out of range are dropped, and so are regions already filled. This means
                // duplicates in the saved file count only once.
                if (0 <= r && r < n && !filled[r]) {
                    fillRegion(r);
                }
            }
        }
    }

    /** The colour a region is drawn with in the index render: its index in red and green, a check byte in blue. */
    private static String indexColor(int i) {
        // Red carries the low byte of the index and green the high byte, so up to 65536 regions
        // can be told apart. For example, index 300 gives red 0x2C and green 0x01, with the check
        // byte in blue.
        return String.format("#%02X%02X%02X", i & 0xFF, (i >> 8) & 0xFF, indexCheck(i));
    }

    private static int indexCheck(int i) {
        // The product is a long, so it cannot overflow int. Bits 24 to 31 of (i + 1) times the
        // constant become the check byte, which decodeIndex compares against.
        return (int) (((i + 1) * 2654435761L) >>> 24) & 0xFF;
    }

    /**
     * Index colours back to region indices. Where the renderer smoothed an edge, the pixel is a
     * blend that fails the check byte; it takes the region of a neighbour (white is NONE).
     */
    private void decodeIndex(int n) {
        int total = size * size;
        for (int p = 0; p < total; p++) {
            int c = regionMap[p] & 0xFFFFFF;
            int i = ((c >> 16) & 0xFF) | (((c >> 8) & 0xFF) << 8);
            if (c == 0xFFFFFF) {
                regionMap[p] = NONE;
            } else if (i < n && (c & 0xFF) == indexCheck(i)) {
                regionMap[p] = i;
            } else {
                regionMap[p] = -1;
            }
        }
        // There are at most four passes. Each pass scans in pixel order, so a pixel resolved early
        // in a pass can feed later pixels of the same pass. A blend more than about four pixels
        // from any clean pixel stays -1 and becomes NONE below.
        for (int pass = 0; pass < 4; pass++) {
            boolean open = false;
            for (int p = 0; p < total; p++) {
                if (regionMap[p] != -1) continue;
                int x = p % size;
                // Left and right are guarded by x so they cannot wrap to the next row. Up and down
                // are checked against the array range in the test below.
                int[] near = {x > 0 ? p - 1 : -1, x < size - 1 ? p + 1 : -1, p - size, p + size};
                for (int q : near) {
                    if (q >= 0 && q < total && regionMap[q] >= 0 && regionMap[q] != NONE) {
                        regionMap[p] = regionMap[q];
                        break;
                    }
                }
                open |= regionMap[p] == -1;
            }
            if (!open) break;
        }
        for (int p = 0; p < total; p++) {
            if (regionMap[p] == -1) regionMap[p] = NONE;
        }
    }

    /** Distance to the region border (chamfer 3-4); each region's label sits at its deepest pixel. */
    private void buildLabels(int n) {
        int total = size * size;
        int[] dist = new int[total];
        for (int p = 0; p < total; p++) {
            int x = p % size, y = p / size;
            int r = regionMap[p];
            boolean edge = x == 0 || y == 0 || x == size - 1 || y == size - 1
                    || regionMap[p - 1] != r || regionMap[p + 1] != r || regionMap[p - size] != r || regionMap[p + size] != r;
            // Pixels on the picture edge or next to another region start at 0. The others start at
            // MAX_VALUE / 2 so that adding 3 or 4 cannot overflow.
            dist[p] = edge ? 0 : Integer.MAX_VALUE / 2;
        }
        for (int y = 1; y < size; y++) {
            for (int x = 1; x < size - 1; x++) {
                int p = y * size + x;
                // This is the forward pass, using left, up, up-left and up-right. Straight steps
                // cost 3 and diagonal steps cost 4, so the distance divided by 3 is roughly in
                // pixels.
                int d = Math.min(Math.min(dist[p - 1] + 3, dist[p - size] + 3), Math.min(dist[p - size - 1] + 4, dist[p - size + 1] + 4));
                if (d < dist[p]) dist[p] = d;
            }
        }
        for (int y = size - 2; y >= 0; y--) {
            for (int x = size - 2; x >= 1; x--) {
                int p = y * size + x;
                int d = Math.min(Math.min(dist[p + 1] + 3, dist[p + size] + 3), Math.min(dist[p + size + 1] + 4, dist[p + size - 1] + 4));
                if (d < dist[p]) dist[p] = d;
            }
        }
        labels = new float[n * 3];
        int[] best = new int[n];
        for (int i = 0; i < n; i++) {
            best[i] = -1;
        }
        for (int i = 0; i < n; i++) {
            for (int k = regionStart[i]; k < regionStart[i + 1]; k++) {
                int p = regionPixels[k];
                if (best[i] < 0 || dist[p] > dist[best[i]]) {
                    best[i] = p;
                }
            }
            // A region with no pixels has no label, and its three floats stay 0.
            if (best[i] < 0) {
                continue;
            }
            // As an example, a depth of 30 gives a radius of 10. A two-digit palette number
            // divides by 1.4, so the text is 10 * 1.6 / 1.4, about 11.4 px before scale.
            float radius = Math.max(1, dist[best[i]] / 3f);
            // The digits counted are those of the 0-based palette index, not of the region index.
            int digits = String.valueOf(colorIndexMap.get(regionColors[i])).length();
            float text = Math.max(2f, radius * 1.6f / Math.max(1f, digits * 0.7f));
            labels[i * 3] = (best[i] % size + 0.5f) * scale;
            // The baseline is moved down by 0.35 of the text size so the digits sit about centred
            // on the deepest pixel.
            labels[i * 3 + 1] = (best[i] / size + 0.5f + text * 0.35f) * scale;
            labels[i * 3 + 2] = text * scale;
        }
    }

    /** A region under 1/4000 of the picture is listed under its largest neighbour (same colour first) and skipped. */
    private void linkSmallRegions(int n, int[] area) {
        // The threshold is 1/4000 of the picture, with a floor of 4 px. A size of 1024 gives
        // 1048576 / 4000 = 262 px, and a size of 100 gives 4 px.
        int minArea = Math.max(4, size * size / 4000);
        for (int i = 0; i < n; i++) {
            if (area[i] == 0 || area[i] >= minArea) {
                continue;
            }
            HashMap<Integer, Integer> border = new HashMap<Integer, Integer>();
            for (int k = regionStart[i]; k < regionStart[i + 1]; k++) {
                int p = regionPixels[k];
                int x = p % size, y = p / size;
                int[] near = {x > 0 ? p - 1 : -1, x < size - 1 ? p + 1 : -1, y > 0 ? p - size : -1, y < size - 1 ? p + size : -1};
                for (int q : near) {
                    if (q < 0) continue;
                    int r = regionMap[q];
                    // Only regions that are large enough can be hosts, so a small region is never
                    // listed under another small one.
                    if (r == NONE || r == i || area[r] < minArea) continue;
                    Integer c = border.get(r);
                    border.put(r, c == null ? 1 : c + 1);
                }
            }
            int host = -1;
            for (Integer r : border.keySet()) {
                if (host < 0) {
                    host = r;
                    continue;
                }
                boolean same = regionColors[r] == regionColors[i], hostSame = regionColors[host] == regionColors[i];
                // A neighbour with the same colour beats one with another colour. Between two of
                // the same kind, the larger area wins.
                if (same && !hostSame || same == hostSame && area[r] > area[host]) {
                    host = r;
                }
            }
            // A small region with no large neighbour is not listed and is not skipped.
            if (host < 0) {
                continue;
            }
            skipped[i] = true;
            if (!smallRegions.containsKey(host)) {
                smallRegions.put(host, new ArrayList<Integer>());
            }
            smallRegions.get(host).add(i);
        }
    }

    /** Fills one region with its colour, counts it and records it in the history. */
    public void fillRegion(int index) {
        // A region already filled is not counted or recorded again, so a second tap changes
        // nothing.
        if (filled == null || index < 0 || index >= filled.length || filled[index]) {
            return;
        }
        filled[index] = true;
        history.add(index);
        int ci = colorIndexMap.get(regionColors[index]);
        filledCounts.set(ci, filledCounts.get(ci) + 1);
        paintRegion(index);
    }

    /** Hatches the unfilled regions of one palette colour; -1 clears the pattern. */
    public void showPattern(int colorIndex) {
        patternIndex = colorIndex;
        if (pixels != null) {
            repaintAll();
        }
    }

    private int pixelColor(int p) {
        int r = regionMap[p];
        int base = Color.WHITE;
        if (r != NONE) {
            if (filled[r]) {
                base = regionColors[r];
            } else if (patternIndex >= 0 && colorIndexMap.get(regionColors[r]) == patternIndex) {
                // The hatch is diagonal bands of width max(2, size / 90). For example, a size of
                // 900 gives 10 px bands.
                int band = Math.max(2, size / 90);
                base = ((p % size + p / size) / band) % 2 == 0 ? 0xFFC8C8C8 : Color.WHITE;
            }
        }
        int line = linePixels[p];
        int a = line >>> 24;
        if (a == 0) {
            // Where the line layer is transparent, the base shows through fully opaque.
            return base | 0xFF000000;
        }
        // The line colour is blended over the base by line alpha. A half-opaque black line (a =
        // 128) over white gives 255 * 127 / 255 = 127 per channel.
        int rr = (Color.red(line) * a + Color.red(base) * (255 - a)) / 255;
        int gg = (Color.green(line) * a + Color.green(base) * (255 - a)) / 255;
        int bb = (Color.blue(line) * a + Color.blue(base) * (255 - a)) / 255;
        return Color.rgb(rr, gg, bb);
    }

    private void repaintAll() {
        for (int p = 0; p < pixels.length; p++) {
            pixels[p] = pixelColor(p);
        }
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
    }

    private void paintRegion(int i) {
        if (pixels == null || bitmap == null || regionStart[i] == regionStart[i + 1]) {
            return;
        }
        for (int k = regionStart[i]; k < regionStart[i + 1]; k++) {
            int p = regionPixels[k];
            pixels[p] = pixelColor(p);
        }
        int x0 = regionBox[i * 4], y0 = regionBox[i * 4 + 1];
        // Only the region's bounding box is written. The other pixels in the box come from
        // pixels[], which already holds their current colour.
        bitmap.setPixels(pixels, y0 * size + x0, size, x0, y0, regionBox[i * 4 + 2] - x0 + 1, regionBox[i * 4 + 3] - y0 + 1);
    }

    /**
     * Writes the fill history (one region index a line) to fig/svg/&lt;name&gt;.txt under the storage path (inside the backed-up fig/)
     * and records the figure as worked on.
     */
    public void saveHistory(String txtName) {
        File dir = new File(AppUtils.getStoragePath() + "fig/svg/");
        dir.mkdirs();
        try {
            FileWriter w = new FileWriter(new File(dir, txtName));
            try {
                for (Integer r : history) {
                    w.write(r + "\n");
                }
            } finally {
                w.close();
            }
        } catch (Exception e) {
            // 保存失敗は無視する
        }
        // This records the figure as worked on.
        ColorByNumberData.saveRecord(0, baseName(txtName), null, (Activity) context, true, false);
    }

    /** The grid thumbnail: the current progress at size px, in fig_svg/&lt;name&gt;.png. */
    public void saveThumbnail(String name, Activity activity, int size) {
        writePng(bitmap, size, thumbnailFile(baseName(name)));
    }

    /** The completed picture at full size (comp/svg/&lt;name&gt;.png), and the thumbnail. */
    public void saveCompletedImage(String name, Activity activity) {
        String base = baseName(name);
        writePng(bitmap, size, new File(AppUtils.getStoragePath() + "comp/svg/" + base + ".png"));
        writePng(bitmap, 240, thumbnailFile(base));
    }

    /** share/&lt;name&gt;_&lt;size&gt;.png of the current picture; a download also goes to the media store. */
    public void exportPng(String name, int outSize, boolean download) {
        String file = baseName(name) + "_" + outSize + ".png";
        writePng(bitmap, outSize, new File(AppUtils.getStoragePath() + "share/" + file));
        // The media store copy is made only on API 30 and above.
        if (download && android.os.Build.VERSION.SDK_INT >= 30 && bitmap != null) {
            Bitmap out = Bitmap.createScaledBitmap(bitmap, outSize, outSize, true);
            MediaStoreSaver.saveBitmap(out, file, context);
        }
    }

    /** Clears the fills and the saved progress of this figure. */
    public void reset() {
        if (regionMap == null) {
            // This builds the map without restoring, since the saved fills are about to be
            // cleared.
            buildRegionMap(false);
        }
        if (filled == null) {
            return;
        }
        for (int i = 0; i < filled.length; i++) {
            // Shapes that cover no pixel stay done, as buildRegionMap set them. Small linked
            // regions become open again.
            filled[i] = skipped[i] && regionStart[i] == regionStart[i + 1];
        }
        for (int i = 0; i < filledCounts.size(); i++) {
            filledCounts.set(i, 0);
        }
        history.clear();
        String base = baseName(svgName);
        // The saved history, the thumbnail and the completed image are all removed, so no screen
        // shows the old progress.
        new File(AppUtils.getStoragePath() + "fig/svg/" + base + ".txt").delete();
        thumbnailFile(base).delete();
        new File(AppUtils.getStoragePath() + "comp/svg/" + base + ".png").delete();
        repaintAll();
    }

    /** Makes the values the video popup takes from the fill history, at size px. */
    public void prepareVideo(String name, int videoPx) {
        // The fills of this session are used when there are any; otherwise the saved history is
        // used.
        List<Integer> order = history.isEmpty() ? readHistory(baseName(name)) : new ArrayList<Integer>(history);
        ColorByNumberFeatures v = new ColorByNumberFeatures(context, videoPx, 1);
        v.loadSvg(name);
        // Built without restoring, so the video's bitmap shows every region unfilled under the
        // lines. That bitmap becomes the starting picture.
        v.buildRegionMap(false);
        if (v.bitmap == null || v.regionMap == null) {
            return;
        }
        int n = v.regionColors.length;
        int[] base = new int[videoPx * videoPx];
        v.bitmap.getPixels(base, 0, videoPx, 0, 0, videoPx, videoPx);
        videoBase = Bitmap.createBitmap(base, videoPx, videoPx, Bitmap.Config.ARGB_8888);
        // With every region marked filled, pixelColor gives the finished colours. The new instance
        // has no hatch pattern set.
        for (int i = 0; i < n; i++) {
            v.filled[i] = true;
        }
        int[] col = new int[videoPx * videoPx];
        videoColors = new int[videoPx][videoPx];
        for (int p = 0; p < col.length; p++) {
            col[p] = v.pixelColor(p);
            videoColors[p % videoPx][p / videoPx] = col[p];
        }
        videoColored = Bitmap.createBitmap(col, videoPx, videoPx, Bitmap.Config.ARGB_8888);
        ArrayList<Integer> points = new ArrayList<Integer>();
        for (Integer r : order) {
            if (r == null || r < 0 || r >= n) continue;
            for (int k = v.regionStart[r]; k < v.regionStart[r + 1]; k++) {
                int p = v.regionPixels[k];
                // The encoding is x * 10000 + y, which holds only while videoPx is below 10000.
                // For example, x 12 and y 345 give 120345.
                points.add((p % videoPx) * 10000 + p / videoPx);
            }
        }
        videoPoints = new int[points.size()];
        for (int i = 0; i < points.size(); i++) {
            videoPoints[i] = points.get(i);
        }
        videoSpeeds = new ArrayList<Integer>();
        v.release();
    }

    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        regionMap = null;
        pixels = null;
        linePixels = null;
        regionPixels = null;
    }

    // ---------------------------------------------------------------- SVG text

    private int countRegions() {
        Document doc = parse(svgText);
        if (doc == null) {
            regionColors = new int[0];
            return 0;
        }
        List<Element> shapes = shapes(doc);
        ArrayList<Integer> colors = new ArrayList<Integer>();
        for (Element e : shapes) {
            String fill = inherited(e, "fill");
            if (!"none".equals(fill)) {
                colors.add(parseColor(fill));
            }
        }
        regionColors = new int[colors.size()];
        for (int i = 0; i < regionColors.length; i++) {
            regionColors[i] = colors.get(i);
        }
        return regionColors.length;
    }

    /** The figure text rewritten: index colours without strokes, line art only, or white fills with lines. */
    private String variant(int mode) {
        Document doc = parse(svgText);
        if (doc == null) {
            return svgText;
        }
        int i = 0;
        for (Element e : shapes(doc)) {
            boolean region = !"none".equals(inherited(e, "fill"));
            if (mode == MODE_INDEX) {
                // Only shapes whose fill is not "none" take an index, in document order. That is
                // the same order countRegions uses, so the index i here is the position of the
                // region in regionColors.
                setProp(e, "fill", region ? indexColor(i) : "none");
                setProp(e, "stroke", "none");
                setProp(e, "opacity", "1");
                setProp(e, "fill-opacity", "1");
            } else {
                setProp(e, "fill", mode == MODE_WHITE && region ? "#FFFFFF" : "none");
            }
            if (region) {
                i++;
            }
        }
        if (mode == MODE_INDEX) {
            NodeList all = doc.getElementsByTagName("*");
            for (int k = 0; k < all.getLength(); k++) {
                Element e = (Element) all.item(k);
                // Opacity anywhere in the tree would blend the index colours and break the check
                // byte. Both the attribute and any style entry are removed from every element.
                e.removeAttribute("opacity");
                setProp(e, "opacity", null);
            }
        }
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(w));
            return w.toString();
        } catch (Exception ex) {
            return svgText;
        }
    }

    private static Document parse(String text) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(false);
            f.setValidating(false);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
        } catch (Exception e) {
            return null;
        }
    }

    /** Drawn shapes in document order (nothing inside defs, clipPath, mask...). */
    private static List<Element> shapes(Document doc) {
        ArrayList<Element> list = new ArrayList<Element>();
        collect(doc.getDocumentElement(), list);
        return list;
    }

    private static void collect(Element e, List<Element> list) {
        // The parse is not namespace aware, so a prefix such as svg: is stripped before the tag is
        // matched.
        String tag = localName(e);
        for (String h : HIDDEN) {
            // Defs, clip paths, masks, symbols, patterns and markers are not drawn where they
            // stand, so their shapes are not regions.
            if (h.equals(tag)) return;
        }
        for (String s : SHAPES) {
            if (s.equals(tag)) {
                list.add(e);
                // The children of a shape are not searched.
                return;
            }
        }
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) collect((Element) c, list);
        }
    }

    private static String localName(Element e) {
        String t = e.getTagName();
        int k = t.indexOf(':');
        return k < 0 ? t : t.substring(k + 1);
    }

    /** A presentation property as SVG resolves it: style first, then the attribute, then the parents. */
    private static String inherited(Element e, String prop) {
        for (Node n = e; n instanceof Element; n = n.getParentNode()) {
            String v = styleValue((Element) n, prop);
            // A style entry wins over the attribute on the same element. An empty value or
            // "inherit" defers to the parent.
            if (v == null && ((Element) n).hasAttribute(prop)) {
                v = ((Element) n).getAttribute(prop).trim();
            }
            if (v != null && !v.isEmpty() && !"inherit".equals(v)) {
                return v;
            }
        }
        // When no element up the tree sets the property, the result is black. This means a shape
        // with no fill counts as a black region.
        return "#000000";
    }

    private static String styleValue(Element e, String prop) {
        for (String part : e.getAttribute("style").split(";")) {
            int k = part.indexOf(':');
            if (k > 0 && part.substring(0, k).trim().equals(prop)) {
                return part.substring(k + 1).trim();
            }
        }
        return null;
    }

    /** Sets a property as attribute and drops it from the style, which would win over the attribute. */
    private static void setProp(Element e, String prop, String value) {
        // An empty part is dropped, and the rebuilt style ends with ';'. Passing null only strips
        // the style entry.
        if (e.hasAttribute("style")) {
            StringBuilder sb = new StringBuilder();
            for (String part : e.getAttribute("style").split(";")) {
                int k = part.indexOf(':');
                if (k > 0 && part.substring(0, k).trim().equals(prop)) continue;
                if (part.trim().isEmpty()) continue;
                sb.append(part).append(';');
            }
            e.setAttribute("style", sb.toString());
        }
        if (value != null) {
            e.setAttribute(prop, value);
        }
    }

    static int parseColor(String s) {
        s = s.trim().toLowerCase();
        try {
            // A three-digit colour is expanded, so #f80 becomes #ff8800.
            if (s.startsWith("#") && s.length() == 4) {
                s = "#" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3);
            }
            if (s.startsWith("rgb(")) {
                String[] v = s.substring(4, s.indexOf(')')).split(",");
                return Color.rgb(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()), Integer.parseInt(v[2].trim()));
            }
            // The alpha is forced to opaque. A colour that cannot be parsed becomes black.
            return Color.parseColor(s) | 0xFF000000;
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    /** Renders SVG text into a square bitmap; without anti-aliasing when smooth is false. */
    private static void renderText(String text, Bitmap target, boolean smooth) {
        try {
            SVG svg = SVG.getFromString(text);
            // Without a viewBox, setting the document size would crop the figure instead of
            // scaling it. The viewBox is taken from the width and height when both are set.
            if (svg.getDocumentViewBox() == null && svg.getDocumentWidth() > 0 && svg.getDocumentHeight() > 0) {
                svg.setDocumentViewBox(0, 0, svg.getDocumentWidth(), svg.getDocumentHeight());
            }
            svg.setDocumentWidth(target.getWidth());
            svg.setDocumentHeight(target.getHeight());
            Canvas canvas = new Canvas(target);
            if (!smooth) {
                // Removing anti-aliasing, filtering and dithering keeps the index colours exact on
                // most pixels.
                canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG, 0));
            }
            svg.renderToCanvas(canvas, new RectF(0, 0, target.getWidth(), target.getHeight()));
        } catch (Exception e) {
            // 描画できない図は白のまま
        }
    }

    private static String baseName(String name) {
        if (name == null) return "";
        int k = name.lastIndexOf('.');
        return k < 0 ? name : name.substring(0, k);
    }

    private static File thumbnailFile(String base) {
        return new File(AppUtils.getStoragePath() + "fig_svg/" + base + ".png");
    }

    private static void writePng(Bitmap src, int outSize, File file) {
        if (src == null || src.isRecycled()) {
            return;
        }
        file.getParentFile().mkdirs();
        // At the source size the bitmap is written as it is; any other size is scaled with
        // filtering.
        Bitmap out = outSize == src.getWidth() ? src : Bitmap.createScaledBitmap(src, outSize, outSize, true);
        try {
            FileOutputStream os = new FileOutputStream(file);
            try {
                out.compress(Bitmap.CompressFormat.PNG, 100, os);
            } finally {
                os.close();
            }
        } catch (Exception e) {
            // 保存失敗は無視する
        }
    }

    private static List<Integer> readHistory(String base) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        File f = new File(AppUtils.getStoragePath() + "fig/svg/" + base + ".txt");
        if (!f.exists()) {
            return list;
        }
        try {
            BufferedReader r = new BufferedReader(new FileReader(f));
            try {
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty()) {
                        // A line that is not a number ends the read, and the indices read before
                        // it are kept.
                        list.add(Integer.parseInt(line));
                    }
                }
            } finally {
                r.close();
            }
        } catch (Exception e) {
            // 読めた分だけ使う
        }
        return list;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int k;
            // Reading stops at the end of the stream.
            while ((k = in.read(buf)) > 0) {
                out.write(buf, 0, k);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** A bundled file from assets (folder candidates in order), else from the on-demand pack, else from the storage folder. */
    private static byte[] readFigure(String name, Context context, String[] folders, String pack, String packPrefix) {
        // Assets are tried first, in the order of the folders, then the on-demand pack, then the
        // storage folder. The first one that reads wins.
        for (String folder : folders) {
            try {
                return readAll(context.getAssets().open(folder + name));
            } catch (Exception e) {
                // next place
            }
        }
        String packed = PixelPackLoader.openAsset(packPrefix + name, pack, context);
        if (packed != null) {
            try {
                return readAll(new FileInputStream(packed));
            } catch (Exception e) {
                // next place
            }
        }
        for (String folder : folders) {
            File f = new File(AppUtils.getStoragePath() + folder + name);
            // An empty folder name is never looked up in storage.
            if (!folder.isEmpty() && f.exists()) {
                try {
                    return readAll(new FileInputStream(f));
                } catch (Exception e) {
                    // next place
                }
            }
        }
        return null;
    }

    private static String readSvgText(String name, Context context) {
        if (context == null || name == null) return null;
        byte[] b = readFigure(name, context, new String[]{"figure/", "svg/"}, PixelPackLoader.PACK_SVG, "svg/");
        try {
            return b == null ? null : new String(b, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- static side

    /** A bundled pixel figure (PNG) by file name, or null. */
    public static Bitmap loadFigurePng(String name, Context context) {
        if (context == null) return null;
        byte[] b = readFigure(name, context, new String[]{"figure/", "pixel/"}, PixelPackLoader.PACK_PIXEL, "pixel/z_fig_");
        if (b == null) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inScaled = false;
        return BitmapFactory.decodeByteArray(b, 0, b.length, o);
    }

    /**
     * Renders a figure to a size x size bitmap: uncoloured draws white fills under the lines;
     * progress draws the user's colouring (the completed picture, or the saved fills); otherwise the
     * full-colour original. A transparent result keeps what no shape covers clear, else white.
     * Null when the figure is missing.
     */
    public static Bitmap renderSvg(String name, Context context, boolean uncoloured, int size, boolean progress, boolean transparent) {
        String text = readSvgText(name, context);
        if (text == null) return null;
        String base = baseName(name);
        // The coloured path is used only for a figure that is not completed and has saved fills.
        // It renders the fills as they are restored.
        if (progress && !uncoloured && !CompletedPuzzles.getCompletedList().contains(base) && !readHistory(base).isEmpty()) {
            ColorByNumberFeatures f = new ColorByNumberFeatures(context, size, 1);
            f.loadSvg(name);
            f.buildRegionMap(true);
            if (f.bitmap != null) {
                // fig_svg/ is a cache of the history (a restored backup holds only fig/svg/).
                if (!thumbnailFile(base).exists()) writePng(f.bitmap, 240, thumbnailFile(base));
                return f.bitmap;
            }
        }
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Without the white fill, pixels that no shape covers stay transparent.
        if (!transparent) b.eraseColor(Color.WHITE);
        ColorByNumberFeatures f = new ColorByNumberFeatures(context, size, 1);
        f.svgText = text;
        // A progress render of a figure with no saved fills that is not completed falls through to
        // white fills with lines.
        boolean colour = !uncoloured && (!progress || CompletedPuzzles.getCompletedList().contains(base));
        renderText(colour ? text : f.variant(MODE_WHITE), b, true);
        return b;
    }

    public static long getMaxMemory(Context context) {
        return Runtime.getRuntime().maxMemory();
    }

    /** Entries in the saved fill history of a figure (name without extension). */
    public static int getSavedHistoryCount(String name) {
        return readHistory(name).size();
    }

    /** Video needs more than one page, i.e. saved fills. */
    public static int countPages(String name) {
        return getSavedHistoryCount(name);
    }

    /** Whether any bundled SVG figure exists. */
    public static boolean isSvgAvailable(Context context) {
        if (!ColorByNumberRegistry.getSvgFigures().isEmpty()) {
            return true;
        }
        try {
            for (String f : context.getAssets().list("figure")) {
                if (f.endsWith(".svg")) return true;
            }
        } catch (Exception e) {
            // no bundled folder
        }
        return false;
    }

    /** Panel (SVG) mode on or off, in pref "panelMode". */
    public static void setPanelMode(Context context, boolean panelMode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("panelMode", panelMode).commit();
    }

    /** The stored choice; without one, panel mode when no ads are shown, pixel mode otherwise. */
    public static boolean useSvgLayout(Context context) {
        // Without a stored choice, the default follows isAdFree.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("panelMode", isAdFree(context));
    }

    /** A figure whose background stays clear (its export keeps transparency): a user picture. */
    public static boolean isRecolorable(String name) {
        return name != null && name.startsWith("user");
    }

    /** No ads: the build's policy, or the no-ads item bought (unless ads are forced). */
    public static boolean isAdFree(Context context) {
        // Forced ads win over both the build policy and a purchase.
        if (AdPolicy.isAdsForced()) return false;
        return AdPolicy.isAdFree() || isItemPurchased(context);
    }

    /** The no-ads item is offered unless the build shows no ads at all. */
    public static boolean isBillingItemAvailable(Context context) {
        return !AdPolicy.isAdsDisabled();
    }

    /** Pref "isNoAds", which BillingHelper writes. */
    public static boolean isItemPurchased(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getBoolean("isNoAds", false);
    }

    public static boolean hasPurchasedItem(String sku, Context context) {
        return isItemPurchased(context);
    }
}
