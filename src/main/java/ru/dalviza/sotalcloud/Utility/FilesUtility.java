/*
 * Text file helpers on the app's private storage, plus a download that caches its result there.
 * prepareJsonFromUrl fetches a URL, saves the text with saveToFile and returns it. On any failure
 * it returns the last cached copy through tryToLoadFromFile instead. Errors are printed rather
 * than thrown.
 */
package ru.dalviza.sotalcloud.Utility;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class FilesUtility {
    /**
     * Returns null when the file is missing or cannot be read.
     */
    public static String tryToLoadFromFile(Context context, String fileName)
    {
        BufferedReader reader = null;
        try {

            InputStreamReader chapterFileStream = new InputStreamReader(context.openFileInput(fileName));
            reader = new BufferedReader(chapterFileStream);

            String text = "";
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so lines are joined with no separator: "a\nb"
                // is read back as "ab".
                text += line;
            }

            return text;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static void saveToFile(Context context, String text, String fileName)
    {
        try
        {
            // MODE_PRIVATE replaces any existing content rather than appending to it.
            FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                // getBytes uses the platform default charset, and the readers above use the same
                // default when decoding.
                outputStream.write(text.getBytes());
                outputStream.flush();
            }
            finally {
                outputStream.close();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static String prepareJsonFromUrl(Context context, String url, String fileName)
    {
        BufferedReader reader = null;
        try
        {
            URL internetUrl = new URL(url);
            URLConnection connection = internetUrl.openConnection();
            // Each timeout is 5000 ms, so a stalled server fails within about 5 s per phase and
            // the method falls through to the cached copy.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            InputStreamReader rawStreamReader = new InputStreamReader(connection.getInputStream());
            reader = new BufferedReader(rawStreamReader);

            String text = "";
            String line;
            while ((line = reader.readLine()) != null) {
                text += line;
            }

            // saveToFile swallows its own errors, so a failed cache write still returns the
            // downloaded text.
            saveToFile(context, text, fileName);

            return text;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Returns the previously cached text, or null when nothing was ever cached.
            return tryToLoadFromFile(context, fileName);
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
