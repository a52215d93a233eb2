package com.jalletec.indoona.core.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * Returns true only when every entry was read. Any exception returns false and leaves files
     * already written in place. Entries resolving outside the directory are skipped, not treated
     * as failure.
     */
    public static boolean unzip(InputStream inputStream, String outputDirectoryPath) {

        ensureDirectory(outputDirectoryPath);

        try {
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                Logger.d("ZipUtils", "Unzipping " + zipEntry.getName());
                String targetPath = outputDirectoryPath + "/" + zipEntry.getName();
                // Blocks names like "../x" from writing outside the output directory.
                if (!isInsideDirectory(outputDirectoryPath, targetPath)) {
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    ensureDirectory(targetPath);
                } else {
                    FileOutputStream fileOutputStream = new FileOutputStream(targetPath);
                    BufferedOutputStream out = new BufferedOutputStream(fileOutputStream);
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = zipInputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                    zipInputStream.closeEntry();
                    out.close();
                    fileOutputStream.close();
                }
            }
            zipInputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Rejects entries whose path resolves outside the output directory
    private static boolean isInsideDirectory(String dirName, String path) throws IOException {
        // The trailing separator keeps "/out" from matching "/output/x".
        String dir = new File(dirName).getCanonicalPath() + File.separator;
        return new File(path).getCanonicalPath().startsWith(dir);
    }

    private static void ensureDirectory(String dirName) {
        File dir = new File(dirName);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }
}
