/*
 * Runs external commands and collects their standard output, together with the exit code, in a
 * ProcessResult. execCommands starts a "su" or "sh" shell and types each command into its stdin.
 * execProcess launches one executable directly, with given arguments and a fully replaced
 * environment. Both methods report exit code -1 when nothing ran or an exception came before
 * waitFor, and both destroy the process before returning.
 */
package coding.yu.ccompiler.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

public class ProcessRunner {

    public static class ProcessResult {
        /**
         * The process exit status, or -1 when the command was empty or the run failed before
         * waitFor returned.
         */
        public int exitCode;
        /**
         * Captured stdout with a "\n" after each line; it can be null, depending on which method
         * produced it.
         */
        public String output;

        public String getOutput() {
            return output;
        }

        public ProcessResult(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    public static ProcessResult execCommand(String command, boolean requireRoot){
        // Asks for output and passes a null environment, so the shell inherits this process's
        // environment.
        return execCommands(new String[]{command}, requireRoot, true, null);
    }

    public static ProcessResult execCommands(String[] commands, boolean requireRoot, boolean needResponse, String[] env){
        int result = -1;
        // Empty input skips process creation and returns -1 with null output.
        if(commands==null || commands.length==0){
            return new ProcessResult(-1, null);
        }

        Process process = null;
        DataOutputStream os = null;
        BufferedReader successReader = null;
        StringBuilder builder = null;

        try {
            process = Runtime.getRuntime().exec(requireRoot? "su" : "sh", env);
            os = new DataOutputStream(process.getOutputStream());
            for (String aCommand : commands) {
                // Null entries are skipped. Each command is sent as platform-default bytes plus a
                // newline and flushed.
                if (aCommand != null) {
                    os.write(aCommand.getBytes());
                    os.writeBytes("\n");
                    os.flush();
                }
            }
            // The final "exit" makes the shell quit after the last command. That closes its
            // stdout, so the read loop below reaches end of stream.
            os.writeBytes("exit\n");
            os.flush();

            // Only stdout is collected. With needResponse false, the output is null. Both streams
            // are read before waitFor, so a full pipe never blocks the shell.
            BufferedReader failReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            // stderr is read and discarded on a background thread.
            drain(failReader);
            if (needResponse){
                builder = new StringBuilder();
                successReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                String sl;
                while ((sl=successReader.readLine())!=null){
                    builder.append(sl);
                    builder.append("\n");
                }
            } else {
                drain(new BufferedReader(new InputStreamReader(process.getInputStream())));
            }

            result = process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
            // When output was being collected, the exception text is appended to it, so callers
            // see it in output alongside exit code -1.
            if (builder!=null){
                builder.append(e.toString());
            }
        }finally {
            try {
                if (os!=null){
                    os.close();
                }
                if (successReader!=null){
                    successReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (process!=null){
                process.destroy();
            }
        }
        // Output is null when needResponse was false or the failure came before collection began.
        return new ProcessResult(result, builder!=null? builder.toString() : null );
    }

    public static ProcessResult execProcess(String command, List<String> extraArgs, Map<String,String> env){
        int result = -1;
        if(command==null || command.length()==0){
            return new ProcessResult(-1, null);
        }

        Process process = null;
        StringBuilder sb = null;
        BufferedReader success = null;

        try {
            ProcessBuilder pb=new ProcessBuilder(command);
            List<String> commands=pb.command();
            // extraArgs and env must be non-null. A null one throws inside the try while sb is
            // still null, so the result is (-1, "").
            for (String extraArg : extraArgs) {
                commands.add(extraArg);
            }
            // stderr is merged into stdout, so one reader captures both in order and no second
            // pipe is left unread.
            pb.redirectErrorStream(true);
            Map<String,String> environment=pb.environment();
            // The process only sees the given environment
            environment.clear();
            for (Map.Entry<String, String> entry : env.entrySet()) {
                environment.put(entry.getKey(), entry.getValue());
            }
            process = pb.start();

            sb = new StringBuilder();
            success = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String s;
            while ((s = success.readLine())!=null){
                sb.append(s);
                sb.append("\n");
            }
            result=process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
            if(sb!=null){
                sb.append(e.toString());
            }
        }finally {
            if (success!=null){
                try {
                    success.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(process!=null){
                process.destroy();
            }
        }
        // Unlike execCommands, a failure before reading yields an empty string rather than null.
        return new ProcessResult(result, sb==null? "" : sb.toString());
    }

    /**
     * Reads the stream to its end on its own thread and drops what it reads.
     */
    private static void drain(final BufferedReader reader) {
        // Each call starts one new thread, which ends when the stream reaches its end or fails.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (reader.readLine() != null) {
                    }
                } catch (IOException ignored) {
                    // closed when the finished process is destroyed
                }
            }
        }).start();
    }

    public static ProcessResult makeExecutable(File file){
        // Runs chmod through a plain shell, giving all users read, write and execute rights; the
        // result's exit code shows whether chmod succeeded.
        return ProcessRunner.execCommand("chmod 777 "+file.getAbsolutePath(), false);
    }

}
