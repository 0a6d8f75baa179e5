package com.galratix.galratixLib.ColorNo33.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The user's progress folders (comp/, fig/, order/, user/ under the storage path) as a zip
 * backup, and the import of those folders from an older app folder.
 */
public class BackupArchive {

    /** The folders a backup holds and an old-folder import copies. */
    private static final String[] FOLDERS = {"comp", "fig", "order", "user"};

    /**
     * Writes each folder, recursively, into a zip at dest. Entry names are relative to basePath
     * (e.g. "comp/comp.txt"); every folder gets a directory entry, even an empty or missing one,
     * so that a backup of a fresh install is still recognised on restore.
     */
    public static void writeBackup(Context context, String basePath, List<File> folders, Uri dest) throws IOException {
        OutputStream os = context.getContentResolver().openOutputStream(dest);
        if (os == null) throw new IOException("cannot open " + dest);
        ZipOutputStream zos = new ZipOutputStream(os);
        try {
            for (File folder : folders) {
                addToZip(zos, folder, folder.getName() + "/");
            }
        } finally {
            zos.close();
        }
    }

    private static void addToZip(ZipOutputStream zos, File dir, String entryDir) throws IOException {
        zos.putNextEntry(new ZipEntry(entryDir));
        zos.closeEntry();
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            if (f.isDirectory()) {
                addToZip(zos, f, entryDir + f.getName() + "/");
            } else {
                zos.putNextEntry(new ZipEntry(entryDir + f.getName()));
                InputStream in = new FileInputStream(f);
                try {
                    copy(in, zos);
                } finally {
                    in.close();
                }
                zos.closeEntry();
            }
        }
    }

    /**
     * Reads a zip written by writeBackup. The first path segment of each entry picks the target
     * folder from folderMap (e.g. "comp" to "<storage>/comp"); entries of other folders are
     * skipped; the colouring-data cache is refreshed afterwards. Throws when the file holds no
     * entry of a known folder (not a backup).
     */
    public static void extractBackup(Context context, Uri src, Map<String, String> folderMap) throws IOException {
        InputStream is = context.getContentResolver().openInputStream(src);
        if (is == null) throw new IOException("cannot open " + src);
        int known = 0;
        ZipInputStream zis = new ZipInputStream(is);
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName();
                int slash = name.indexOf('/');
                String top = slash < 0 ? name : name.substring(0, slash);
                String rest = slash < 0 ? "" : name.substring(slash + 1);
                String target = folderMap.get(top);
                if (target == null) continue;
                known++;
                File out = new File(target, rest);
                if (entry.isDirectory() || rest.isEmpty()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    copy(zis, os);
                } finally {
                    os.close();
                }
            }
        } finally {
            zis.close();
        }
        if (known == 0) throw new IOException("not a backup: " + src);
        // The home grid reads colouring data through this cache.
        ColorByNumberData.refreshCache(context, true);
    }

    /**
     * Copies comp/, fig/, order/ and user/ from the chosen folder (a document tree) into the
     * storage path, overwriting files of the same name.
     * Refreshes the colouring-data cache and returns how many files were copied.
     */
    public static int restore(Context context, Uri treeUri) throws IOException {
        String storage = AppUtils.getStoragePath();
        int count = 0;
        String rootId = DocumentsContract.getTreeDocumentId(treeUri);
        for (String[] child : listChildren(context, treeUri, rootId)) {
            for (String name : FOLDERS) {
                if (name.equals(child[1]) && DocumentsContract.Document.MIME_TYPE_DIR.equals(child[2])) {
                    count += copyTree(context, treeUri, child[0], new File(storage, name));
                }
            }
        }
        ColorByNumberData.refreshCache(context, true);
        return count;
    }

    private static int copyTree(Context context, Uri treeUri, String docId, File to) throws IOException {
        to.mkdirs();
        int count = 0;
        for (String[] child : listChildren(context, treeUri, docId)) {
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(child[2])) {
                count += copyTree(context, treeUri, child[0], new File(to, child[1]));
            } else {
                Uri doc = DocumentsContract.buildDocumentUriUsingTree(treeUri, child[0]);
                InputStream in = context.getContentResolver().openInputStream(doc);
                if (in == null) continue;
                try {
                    writeFile(in, new File(to, child[1]));
                } finally {
                    in.close();
                }
                count++;
            }
        }
        return count;
    }

    /** Each child as {document id, display name, mime type}. */
    private static java.util.ArrayList<String[]> listChildren(Context context, Uri treeUri, String docId) throws IOException {
        java.util.ArrayList<String[]> list = new java.util.ArrayList<>();
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId);
        Cursor c = context.getContentResolver().query(children, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);
        if (c == null) throw new IOException("cannot list " + treeUri);
        try {
            while (c.moveToNext()) {
                list.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
            }
        } finally {
            c.close();
        }
        return list;
    }

    private static void writeFile(InputStream in, File out) throws IOException {
        OutputStream os = new FileOutputStream(out);
        try {
            copy(in, os);
        } finally {
            os.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
