/*
 * Stand-in for the AStyle JNI library (not served by any registry here): hands the text to
 * Debian's astyle program and returns what it prints.
 */
package net.sourceforge.astyle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AStyleInterface {
    private static AStyleInterface instance;

    public static AStyleInterface getInstance() {
        if (instance == null) {
            instance = new AStyleInterface();
        }
        return instance;
    }

    /**
     * Formats textIn with the astyle options (space separated, as on astyle's command line).
     */
    public String nativeAStyleMain(String textIn, String options) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add("astyle");
        if (!options.trim().isEmpty()) {
            command.addAll(Arrays.asList(options.trim().split("\\s+")));
        }
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (OutputStream os = process.getOutputStream()) {
            os.write(textIn.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream is = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int len = is.read(buffer); len != -1; len = is.read(buffer)) {
                out.write(buffer, 0, len);
            }
        }
        if (process.waitFor() != 0) {
            throw new IOException("astyle failed: " + out.toString("UTF-8"));
        }
        return out.toString("UTF-8");
    }
}
