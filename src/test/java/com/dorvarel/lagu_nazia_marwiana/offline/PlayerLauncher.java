/*
 * Builds the player activity once under native graphics, prints each title in the track list and
 * draws the whole window into a PNG. main runs that single test through JUnitCore, prints every
 * failure's trace and exits 0 on success or 1 otherwise.
 */
package com.dorvarel.lagu_nazia_marwiana.offline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvarel.lagu_nazia_marwiana.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: opens the player screen, prints the titles it
 * shows and saves a screenshot (target/screenshots/player.png, or -Dscreenshot.out=...). Not part
 * of `mvn test`. Run: mvn -B test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerLauncher {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Audioplayer_1597123813_940a95cce2 activity = Robolectric.buildActivity(Audioplayer_1597123813_940a95cce2.class).setup().get();
        host.run();
        RecyclerView list = activity.findViewById(R.id.track_list);
        System.out.println("Tracks shown:");
        // Only children the RecyclerView has laid out are counted, which can be fewer than the
        // adapter's items.
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());

        View root = activity.getWindow().getDecorView();
        // The window size comes from the qualifiers: 360x640dp at xhdpi (2x) gives a 720x1280
        // bitmap, and native mode makes draw() paint real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screenshot.out", "target/screenshots/player.png"));
        // getAbsoluteFile() gives even a bare file name a parent; mkdirs creates the missing
        // folders, target/screenshots by default.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screenshot written: " + out.getAbsolutePath());
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PlayerLauncher.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // The exit code lets the calling build step fail when the test fails.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
