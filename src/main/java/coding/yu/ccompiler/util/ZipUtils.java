/*
 * Extracts every entry of a zip archive under a destination directory, creating directories as
 * needed. Each entry name goes through entryFile, which resolves it against the destination and
 * refuses any name that would land outside it. Extraction therefore stops with an IOException at
 * the first such entry; files written before it remain.
 */
package coding.yu.ccompiler.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    public static void unzip(File zipFile, String destPath) throws IOException{
        File f=new File(destPath);
        if (!f.exists()){
            f.mkdirs();
        }
        try (ZipFile zipfile=new ZipFile(zipFile)) {
            Enumeration<?> entries=zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if(entry.isDirectory()){
                    // Directory entries carry no data, so only their folder is created.
                    entryFile(destPath, entry.getName()).mkdirs();
                    continue;
                }
                File file = entryFile(destPath, entry.getName());
                // Parents are created here because a file entry can arrive before its directory
                // entry, or without one.
                if(!file.exists()){
                    File parent = file.getParentFile();
                    if(!parent.exists()){
                        parent.mkdirs();
                    }
                }
                try (InputStream is=zipfile.getInputStream(entry);
                     OutputStream os=new FileOutputStream(file)) {
                    // Copies in 1 MiB chunks; both streams are closed for each entry even when a
                    // write fails.
                    byte[] buf=new byte[1024*1024];
                    for (int len=is.read(buf);len!=-1;len=is.read(buf)) {
                        os.write(buf, 0, len);
                    }
                }
            }
        }
    }

    private static File entryFile(String destPath, String name) throws IOException {
        File file = new File(destPath + "/" + name);
        // Canonical paths resolve "..", "." and symbolic links, so the check compares real
        // locations.
        String base = new File(destPath + "/").getCanonicalPath();
        // Ending the prefix with a separator stops a sibling such as "/out2" from passing as
        // inside "/out".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        String target = file.getCanonicalPath();
        // Example: destPath "/out" with name "../x" gives target "/x", which neither equals "/out"
        // nor starts with "/out/", so the entry is rejected.
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + name);
        }
        return file;
    }

}
