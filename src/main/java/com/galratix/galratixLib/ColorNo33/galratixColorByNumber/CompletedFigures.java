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

    private static File compFile() {
        File dir = new File(AppUtils.getStoragePath() + "comp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "comp.txt");
    }

    /** The completed names in file order. */
    public static List<String> getCompleted() {
        return readNames(compFile());
    }

    /** Adds the name once; a name already listed is not repeated. */
    public static synchronized void addCompleted(String name) {
        List<String> names = getCompleted();
        if (name == null || names.contains(name)) {
            return;
        }
        names.add(name);
        write(names);
    }

    public static synchronized void removeCompleted(String name) {
        List<String> names = getCompleted();
        if (names.remove(name)) {
            write(names);
        }
    }

    private static void write(List<String> names) {
        writeNames(compFile(), names);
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
                    if (!line.trim().isEmpty() && !names.contains(line.trim())) {
                        names.add(line.trim());
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
        }
        return names;
    }

    static void writeNames(File file, List<String> names) {
        try {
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
