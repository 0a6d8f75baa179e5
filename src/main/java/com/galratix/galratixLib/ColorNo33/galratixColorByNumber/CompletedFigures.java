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

    /** The completed names in file order; a missing or unreadable file gives what was read. */
    public static List<String> getCompleted() {
        List<String> names = new ArrayList<String>();
        File file = compFile();
        if (!file.exists()) {
            return names;
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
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
        try {
            FileWriter writer = new FileWriter(compFile(), false);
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
