package dc.gpstracker.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends "yyyy-MM-dd HH:mm:ss message" as a line to debug_log.txt in the app's files folder.
 */
public class DebugLogger
{
    public DebugLogger(Context context, String message)
    {
        try
        {
            FileWriter writer = new FileWriter(new File(context.getFilesDir(), "debug_log.txt"), true);
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message + "\n");
            writer.close();
        }
        catch(IOException e)
        {
        }
    }
}
