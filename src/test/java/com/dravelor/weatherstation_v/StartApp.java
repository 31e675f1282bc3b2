package com.dravelor.weatherstation_v;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.StandInStation;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app (README, "Start"): the phone's part, the stand-in station in range, the launcher
 * activity, then each service and activity the app starts. Prints the top screen and saves it as
 * target/start-screen.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandInStation station = AppRun.phone(System.getProperty("station", StandInStation.DEFAULT_FILE));
        Activity top = AppRun.launch();
        AppRun.startServices();
        Intent next;
        while ((next = shadowOf(top).peekNextStartedActivity()) != null && next.getComponent() != null) {
            top = AppRun.next(top);
        }
        AppRun.idle(5);

        View root = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + top.getClass().getSimpleName() + ": " + top.getTitle());
        System.out.print(AppRun.texts(root));
        System.out.println("== " + station.describe());
        System.out.println("== saved target/start-screen.png");
    }
}
