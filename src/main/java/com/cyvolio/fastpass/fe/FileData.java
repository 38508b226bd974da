/*
 * Holds one file entry (name, path, size, icon resource and a directory flag) and offers
 * CASE_INSENSITIVE_ORDER to sort entries by name.
 */
package com.cyvolio.fastpass.fe;

import java.util.Comparator;

public class FileData {
    public String mFileName;
    public String mFilePath;
    public long mFileSize;
    public int mFileIconId;
    public boolean isDirectory;
    public static final Comparator<FileData> CASE_INSENSITIVE_ORDER = new CaseInsensitiveComparator();

    private static final class CaseInsensitiveComparator implements
            Comparator<FileData> {
        public int compare(FileData i1, FileData i2) {
            // Both names must be non-null; e.g. "apple" sorts before "Banana" because case is
            // ignored.
            return (i1.mFileName.compareToIgnoreCase(i2.mFileName));
        }
    }
}
