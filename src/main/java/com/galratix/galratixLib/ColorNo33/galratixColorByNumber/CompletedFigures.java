package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

import com.galratix.galratixLib.ColorNo33.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Names of the completed pixel figures, one a line in <storage>/comp/comp.txt.
 */
public class CompletedFigures {

    /** <storage>/comp/fileName, the folder made if missing. */
    static File compFile(String fileName) {
        // The storage path is joined to "comp" without a separator, so it has to end with one.
        File dir = new File(AppUtils.getStoragePath() + "comp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName);
    }

    /** The completed names in file order. */
    public static List<String> getCompleted() {
        return readNames(compFile("comp.txt"));
    }

    public static void addCompleted(String name) {
        addName(compFile("comp.txt"), name);
    }

    public static void removeCompleted(String name) {
        removeName(compFile("comp.txt"), name);
    }

    /** Adds the name to the list in file once; a name already listed is not repeated. */
    static synchronized void addName(File file, String name) {
        // Read, change and write run under the class lock, and the SVG list uses these same
        // methods, so no two changes to either file interleave.
        List<String> names = readNames(file);
        // A null name is ignored.
        if (name == null || names.contains(name)) {
            return;
        }
        names.add(name);
        writeNames(file, names);
    }

    static synchronized void removeName(File file, String name) {
        List<String> names = readNames(file);
        // The file is rewritten only when the name was listed; readNames returns each name once,
        // so one remove clears it.
        if (names.remove(name)) {
            writeNames(file, names);
        }
    }

    /** The names listed one a line in file, each once; a missing or unreadable file gives what was read. */
    static List<String> readNames(File file) {
        List<String> names = new ArrayList<String>();
        if (!file.exists()) {
            return names;
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are trimmed, blank ones skipped and repeats dropped. The contains
                    // check is linear, so n lines cost about n² comparisons.
                    if (!line.trim().isEmpty() && !names.contains(line.trim())) {
                        names.add(line.trim());
                    }
                }
            } finally {
                // Closed even when reading fails part way; the names read before the failure are
                // still returned.
                reader.close();
            }
        } catch (Exception e) {
        }
        return names;
    }

    static void writeNames(File file, List<String> names) {
        try {
            // false truncates, so the file always holds exactly the given list, one name per line.
            FileWriter writer = new FileWriter(file, false);
            try {
                for (String n : names) {
                    writer.write(n + "\n");
                }
            } finally {
                writer.close();
            }
        } catch (Exception e) {
        }
    }
}
