/*
 * Reads a text file as UTF-8 and returns its lines joined together; a missing file gives null, and
 * read errors are rethrown as RuntimeException.
 */
package app.util3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtils2 {

    /**
     * @return 失败（文件不存在）返回 null
     * throws RuntimeException
     */
    public static String readTextFile(String fileDir, String fileName) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            File file = new File(fileDir, fileName);
            if(!file.exists()) {
                return null;
            }
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line = null;
            while((line = reader.readLine()) != null) {
                // readLine strips line terminators, so a file holding "a\nb\n" comes back as "ab".
                sb.append(line);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if(reader != null) {
                try {
                    // Close failures are swallowed so they neither replace the result nor hide an
                    // earlier exception.
                    reader.close();
                } catch (Throwable th) {
                }
            }
        }
        return sb.toString();
    }

}
