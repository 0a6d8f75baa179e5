package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

import android.content.Context;

import java.util.List;

/**
 * Names of the completed SVG (panel) figures, one a line in <storage>/comp/comp_svg.txt.
 */
public class CompletedPuzzles {

    /** The completed names in file order. */
    public static List<String> getCompletedList() {
        // Same folder as the pixel list but its own file, so a name can be completed in one mode
        // and open in the other.
        return CompletedFigures.readNames(CompletedFigures.compFile("comp_svg.txt"));
    }

    public static void addCompleted(String name) {
        CompletedFigures.addName(CompletedFigures.compFile("comp_svg.txt"), name);
    }

    public static void removeCompleted(String name, Context context) {
        CompletedFigures.removeName(CompletedFigures.compFile("comp_svg.txt"), name);
    }
}
