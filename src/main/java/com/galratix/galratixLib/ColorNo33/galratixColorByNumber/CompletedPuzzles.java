package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

import android.content.Context;

import com.galratix.galratixLib.ColorNo33.util.AppUtils;

import java.io.File;
import java.util.List;

/**
 * Names of the completed SVG (panel) figures, one a line in <storage>/comp/comp_svg.txt.
 */
public class CompletedPuzzles {

    private static File compFile() {
        File dir = new File(AppUtils.getStoragePath() + "comp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "comp_svg.txt");
    }

    /** The completed names in file order. */
    public static List<String> getCompletedList() {
        return CompletedFigures.readNames(compFile());
    }

    /** Adds the name once; a name already listed is not repeated. */
    public static synchronized void addCompleted(String name) {
        List<String> names = getCompletedList();
        if (name == null || names.contains(name)) {
            return;
        }
        names.add(name);
        write(names);
    }

    public static synchronized void removeCompleted(String name, Context context) {
        List<String> names = getCompletedList();
        if (names.remove(name)) {
            write(names);
        }
    }

    private static void write(List<String> names) {
        CompletedFigures.writeNames(compFile(), names);
    }
}
