/*
 * Copies the app's bundled native libraries whose names begin with "libapplet_" into the private
 * usr/bin directory, as executables named without that prefix and suffix. The whole install is
 * skipped once a "clear" entry exists there, and any failure while copying is only printed.
 */
package coding.yu.ccompiler.helper;

import android.content.Context;

import coding.yu.ccompiler.util.FileUtils;
import coding.yu.ccompiler.util.ProcessRunner;

import java.io.File;
import java.util.Arrays;

/**
 * @Description applet安装器，把libapplet_*.so复制到usr/bin
 */
public class AppletInstaller {
    public static void installApplets(Context context) {
        String appletPath = context.getFilesDir().getAbsolutePath() + "/usr/bin";
        File appletDir = new File(appletPath);
        appletDir.mkdirs();
        // The presence of "clear" serves as the marker of an earlier install, so copying runs only
        // when it is missing.
        if (Arrays.asList(appletDir.list())
                .contains("clear")) {
            return;
        }

        try {
            String libPath = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).applicationInfo.nativeLibraryDir;
            File libDir = new File(libPath);
            for (int i = 0; i < libDir.list().length; ++i) {
                String soName = libDir.listFiles()[i].getName();
                if (soName.startsWith("libapplet_")) {
                    // Drops the prefix and the last three characters, so "libapplet_clear.so"
                    // becomes "clear".
                    String appletName = soName.substring("libapplet_".length(),
                            soName.length() - 3);
                    String source = libDir.listFiles()[i].getAbsolutePath();
                    String target = appletPath + "/" + appletName;
                    FileUtils.copyFile(source, target);
                    // The copied file is marked executable so it can be launched as a command.
                    ProcessRunner.makeExecutable(new File(target));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
