/*
 * Stores MAC addresses as one comma-separated line in a file under the app's private "NCMB"
 * directory. writeFile appends, adding a leading comma when the file already exists. readFile
 * splits the first line back apart. For example, writing "a" and then "b" gives "a,b", which reads
 * back as ["a", "b"].
 */
package jp.wellavio.licenseregister;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

public class NCMBLocalFile {

    static final String FOLDER_NAME = "NCMB";

    static File create(Context context, String fileName) {
        // getDir creates the private directory if needed. The file itself is only created by the
        // first write.
        return new File(context.getDir(FOLDER_NAME, Context.MODE_PRIVATE), fileName);
    }

    static void writeFile(File file, String contents) {
        if (file.exists()) {
            contents = "," + contents;
        }
        try {
            FileWriter fw = new FileWriter(file, true);
            fw.write(contents);
            fw.close();
        } catch (IOException e) {
            // IO failures are rethrown unchecked, so they reach the caller's thread as a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    static String[] readFile(File file) {
        String line = null;
        JSONObject object = new JSONObject();
        try {
            BufferedReader br = null;
            br = new BufferedReader(new FileReader(file));

            // Only the first line is read. Every write appends to that same line, because
            // writeFile adds no line breaks.
            line = br.readLine();
            br.close();

            String[] macAddress = line.split(",");
            return macAddress;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static void deleteFile(File file) {
        file.delete();
    }

}
