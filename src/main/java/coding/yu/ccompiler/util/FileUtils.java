/*
 * Small file helpers: read a whole stream into a String using a named charset, overwrite a file
 * with text, and copy one file's bytes to another.
 */
package coding.yu.ccompiler.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    public static String readStream(InputStream is,String encoding) throws IOException {
        DataInputStream in = new DataInputStream(is);
        try {
            // The buffer is sized from available(), and readFully fills exactly that many bytes;
            // the finally block also closes the caller's stream.
            int len = is.available();
            byte[] data = new byte[len];
            in.readFully(data);
            return new String(data, encoding);
        }finally{
            in.close();
        }
    }

    public static void writeText(String fileName, String text) throws IOException{
        File f=new File(fileName);
        // FileWriter truncates an existing file and writes with the platform default charset.
        FileWriter fw=new FileWriter(f);
        fw.write(text);
        fw.flush();
        fw.close();
    }

    public static void copyFile(String fileSrc,String fileDes)throws IOException{
        File f=new File(fileSrc);
        // A missing source makes the copy a silent no-op: the destination is neither created nor
        // touched.
        if(f.exists()){
            int byteCount;
            byte[] buffer = new byte[1444];
            try (InputStream in = new FileInputStream(fileSrc);
                 FileOutputStream fos = new FileOutputStream(fileDes)) {
                while ((byteCount=in.read(buffer))!=-1){
                    fos.write(buffer,0, byteCount);
                }
            }
        }
    }
}
