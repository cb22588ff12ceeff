/* The start: Android's part of a run of the app under Robolectric, from the launcher or, with -Dopen=PATH_OR_URL, from
   ACTION_VIEW for that file or link. Prints the toasts shown, the files handed to the native side and the app's files. */
package com.drarilia.softwarecreations;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Toast;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Not a check but a runner: it starts the app once and prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String open = System.getProperty("open");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Links starting with http or https are parsed as they are; anything else is a path, made
        // absolute before becoming a file Uri.
        if (open != null)
            intent = new Intent(Intent.ACTION_VIEW, open.matches("^https?:.*") ? Uri.parse(open) : Uri.fromFile(new File(open).getAbsoluteFile()));
        CPCemu app = Robolectric.buildActivity(CPCemu.class, intent).setup().get();
        // Thirty rounds of 100 ms, about three seconds, idling the main looper each round so
        // delayed hand-ons and finished downloads show up.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Toast toast : shadowOf(app.getApplication()).getShownToasts())
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) System.out.println("handed to the native side: " + item.msg);
        // Walks the files directory recursively, listing folders and files; try closes the stream.
        try (Stream<Path> files = Files.walk(app.getExternalFilesDirs("")[0].toPath())) {
            files.forEach(f -> System.out.println("file: " + f));
        }
    }
}
