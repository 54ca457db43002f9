/*
 * Shows the app on given audio in a single Robolectric test after Device.prepare. Either every
 * file of a folder is added and the MusicPicker list launched, or one file is added and
 * RingdroidEditActivity opened on its copy in the Music folder. waitFor drives the main looper
 * until the screen has loaded, writePng draws the activity's decor view to a file under native
 * graphics, and the screen's text is printed.
 */
package com.zalledex.ringpod.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalledex.ringpod.MusicPicker;
import com.zalledex.ringpod.R;
import com.zalledex.ringpod.RingdroidEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric on the audio given by -Dstart=PATH. A folder is put on
 * the device's storage and media store and MusicPicker is launched; a file opens the editor on it
 * as the list does. Writes a PNG of the screen (-Dstart.png, default target/start.png) and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws IOException {
        // Without -Dstart the current directory is used, which takes the folder branch.
        File path = new File(System.getProperty("start", "."));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        Device.prepare();
        Activity shown;
        List<String> lines = new ArrayList<>();
        if (path.isDirectory()) {
            File[] files = path.listFiles(File::isFile);
            // Sorted by name so files are added, and rows made, in the same order on every run.
            Arrays.sort(files);
            for (File file : files) {
                Device.addAudio(file);
            }
            MusicPicker picker = launchList();
            lines.addAll(listRows(picker));
            shown = picker;
        } else {
            // Names the copy addAudio is about to make in Music; the editor opens that copy, not
            // the original.
            File file = new File(Device.musicDir(), path.getName());
            Device.addAudio(path);
            RingdroidEditActivity editor = launchEditor(file);
            lines.add(((TextView) editor.findViewById(R.id.info)).getText().toString());
            shown = editor;
        }
        writePng(shown, png);
        System.out.println("Screen: " + shown.getClass().getSimpleName() + " (" + png.getAbsolutePath() + ")");
        for (String line : lines) {
            System.out.println(line);
        }
    }

    /** Launches the list as the launcher does and waits for its loads. */
    public static MusicPicker launchList() {
        MusicPicker picker = Robolectric.buildActivity(MusicPicker.class).setup().get();
        ListView list = picker.getListView();
        // Waits for rows both in the adapter and laid out as child views, since listRows reads
        // only children; on timeout the picker is returned anyway.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
        return picker;
    }

    /** Opens the editor on a file as the list's edit action does, and waits for the load. */
    public static RingdroidEditActivity launchEditor(File file) {
        // The data is the bare absolute path parsed as a uri, with no scheme.
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(file.getAbsolutePath()));
        intent.putExtra("was_get_content_intent", false);
        intent.setClassName("com.zalledex.ringpod", "com.zalledex.ringpod.RingdroidEditActivity");
        RingdroidEditActivity editor = Robolectric.buildActivity(RingdroidEditActivity.class, intent).setup().get();
        waitFor(() -> {
            TextView info = editor.findViewById(R.id.info);
            TextView start = editor.findViewById(R.id.starttext);
            // Ready once the info line shows a rate in Hz and the start field has text.
            return info != null && info.getText().toString().contains("Hz") && start.getText().length() > 0;
        });
        return editor;
    }

    /** The text of each row the list shows, its text views joined. */
    public static List<String> listRows(MusicPicker picker) {
        ListView list = picker.getListView();
        List<String> rows = new ArrayList<>();
        // Only rows currently laid out are read, so a long list yields just the visible ones.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    private static void collectTexts(View view, List<String> texts) {
        // An invisible or gone view is skipped with everything inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text adds nothing; line breaks become ", " so each row prints on
        // one line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace("\n", ", "));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Runs the main looper, its clock moving on as the device's does, until the condition holds,
     * letting background loads finish.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The 10-second limit is wall-clock time, and at least one pass always runs. When the
        // limit passes, waitFor returns without error, so callers must check the state themselves.
        long end = System.currentTimeMillis() + 10000;
        do {
            // Advances the looper clock 20 ms and runs what falls due, so delayed posts fire; the
            // real sleep below gives background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    public static void writePng(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        // At least 1x1, since createBitmap rejects a zero size, which a decor view not yet laid
        // out has; at the configured 360x640 dp and xhdpi a laid-out screen is 720x1280.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
