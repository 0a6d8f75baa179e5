/*
 * The constructor builds a histogram of the distinct opaque RGB values and keeps it in two
 * parallel arrays. The palette is computed from those counts and never from the pixels, so
 * refinement costs depend on the number of distinct colours, not the picture size. Median cut only
 * ever splits boxes of two or more colours, so the palette can be smaller than max. Each k-means
 * pass can drop or merge palette entries. It never adds any.
 */
package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reduces a picture to at most max opaque colours. The first quantize() builds the palette by
 * median cut; each further call refines it by one k-means pass. mapPixels replaces every pixel by
 * its nearest palette colour; pixels with alpha below 128 become fully transparent.
 */
class ColorQuantizer {

    /**
     * At least 1; median cut stops splitting once it has this many boxes.
     */
    private final int max;
    /** Distinct opaque colours (RGB) and how often each occurs. */
    private final int[] colors;
    private final int[] counts;
    /**
     * null until the first quantize; afterwards holds opaque ARGB colours, possibly fewer than max
     * or none at all.
     */
    private int[] palette = null;

    ColorQuantizer(int[] argb, int max) {
        this.max = Math.max(1, max);
        HashMap<Integer, Integer> histogram = new HashMap<Integer, Integer>();
        for (int c : argb) {
            // Alpha below 128 counts as transparent and stays out of the histogram, the same
            // threshold mapPixels uses.
            if ((c >>> 24) < 128) {
                continue;
            }
            // Alpha is dropped, so one RGB value at different opacities is counted as one colour.
            int rgb = c & 0xFFFFFF;
            Integer n = histogram.get(rgb);
            histogram.put(rgb, n == null ? 1 : n + 1);
        }
        colors = new int[histogram.size()];
        counts = new int[histogram.size()];
        int i = 0;
        for (Map.Entry<Integer, Integer> e : histogram.entrySet()) {
            colors[i] = e.getKey();
            counts[i] = e.getValue();
            i++;
        }
    }

    void quantize() {
        if (palette == null) {
            palette = medianCut();
        } else {
            refine();
        }
    }

    void mapPixels(int[] argb) {
        // Without an earlier quantize the plain median-cut palette is used.
        if (palette == null) {
            quantize();
        }
        // Remembers each distinct RGB value's mapping for this call, so repeated colours skip the
        // palette search.
        HashMap<Integer, Integer> cache = new HashMap<Integer, Integer>();
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            // An empty palette (no opaque pixels in the histogram) turns every pixel transparent,
            // which also keeps nearest from returning index 0 of an empty array.
            if ((c >>> 24) < 128 || palette.length == 0) {
                argb[i] = 0;
                continue;
            }
            int rgb = c & 0xFFFFFF;
            Integer mapped = cache.get(rgb);
            if (mapped == null) {
                mapped = palette[nearest(rgb)];
                cache.put(rgb, mapped);
            }
            argb[i] = mapped;
        }
    }

    /**
     * Squared RGB distance; on equal distances the lower palette index wins.
     */
    private int nearest(int rgb) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        int best = 0;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int p = palette[i];
            int dr = ((p >> 16) & 0xFF) - r, dg = ((p >> 8) & 0xFF) - g, db = (p & 0xFF) - b;
            int d = dr * dr + dg * dg + db * db;
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    /** Splits the box with the widest channel range at its weighted median until max boxes. */
    private int[] medianCut() {
        List<Integer[]> boxes = new ArrayList<Integer[]>();
        Integer[] all = new Integer[colors.length];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        // With no opaque colours no box is added, so the loop below finds no pick and stops at
        // once, leaving an empty palette.
        if (all.length > 0) {
            boxes.add(all);
        }
        while (boxes.size() < max) {
            int pick = -1;
            int pickRange = 0;
            int pickShift = 0;
            for (int b = 0; b < boxes.size(); b++) {
                Integer[] box = boxes.get(b);
                if (box.length < 2) {
                    continue;
                }
                for (int shift = 16; shift >= 0; shift -= 8) {
                    int lo = 255, hi = 0;
                    for (Integer idx : box) {
                        int v = (colors[idx] >> shift) & 0xFF;
                        lo = Math.min(lo, v);
                        hi = Math.max(hi, v);
                    }
                    // Strictly greater, so a range of 0 is never picked; on a tie the earlier box
                    // wins, and within a box red beats green beats blue.
                    if (hi - lo > pickRange) {
                        pickRange = hi - lo;
                        pick = b;
                        pickShift = shift;
                    }
                }
            }
            // Every box holds a single colour, since distinct colours always differ on some
            // channel; no more splits are possible.
            if (pick < 0) {
                break;
            }
            final int shift = pickShift;
            Integer[] box = boxes.remove(pick);
            Arrays.sort(box, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    return ((colors[a] >> shift) & 0xFF) - ((colors[b] >> shift) & 0xFF);
                }
            });
            long total = 0;
            for (Integer idx : box) {
                total += counts[idx];
            }
            long acc = 0;
            // cut is the first index at which the running count reaches half the total, kept
            // between 1 and length-1 so both halves are non-empty; e.g. counts 5, 1, 1 (total 7)
            // stop at i = 0 with 5·2 ≥ 7, so the split is {5} and {1, 1}.
            int cut = 1;
            for (int i = 0; i < box.length - 1; i++) {
                acc += counts[box[i]];
                cut = i + 1;
                if (acc * 2 >= total) {
                    break;
                }
            }
            boxes.add(Arrays.copyOfRange(box, 0, cut));
            boxes.add(Arrays.copyOfRange(box, cut, box.length));
        }
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (Integer[] box : boxes) {
            long r = 0, g = 0, b = 0, n = 0;
            for (Integer idx : box) {
                int c = colors[idx];
                r += (long) ((c >> 16) & 0xFF) * counts[idx];
                g += (long) ((c >> 8) & 0xFF) * counts[idx];
                b += (long) (c & 0xFF) * counts[idx];
                n += counts[idx];
            }
            // Each box becomes its count-weighted mean colour.
            addDistinct(result, n, r, g, b);
        }
        return toArray(result);
    }

    /** One k-means pass: every palette colour moves to the mean of the colours nearest to it. */
    private void refine() {
        long[] r = new long[palette.length], g = new long[palette.length], b = new long[palette.length], n = new long[palette.length];
        for (int i = 0; i < colors.length; i++) {
            // Every histogram colour is assigned to its nearest colour in the old palette; the
            // whole palette is replaced only after all sums are taken.
            int k = nearest(colors[i]);
            r[k] += (long) ((colors[i] >> 16) & 0xFF) * counts[i];
            g[k] += (long) ((colors[i] >> 8) & 0xFF) * counts[i];
            b[k] += (long) (colors[i] & 0xFF) * counts[i];
            n[k] += counts[i];
        }
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (int k = 0; k < palette.length; k++) {
            // An entry with no colours nearest to it is dropped, and entries whose means come out
            // equal merge, so a pass can shrink the palette.
            addDistinct(result, n[k], r[k], g[k], b[k]);
        }
        palette = toArray(result);
    }

    private static void addDistinct(List<Integer> out, long n, long r, long g, long b) {
        if (n == 0) {
            return;
        }
        // Integer division truncates; e.g. red values 10 and 11 with one pixel each give 21/2 =
        // 10.
        int c = 0xFF000000 | ((int) (r / n) << 16) | ((int) (g / n) << 8) | (int) (b / n);
        if (!out.contains(c)) {
            out.add(c);
        }
    }

    private static int[] toArray(List<Integer> list) {
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = list.get(i);
        }
        return a;
    }
}
