/*
 * Runs the whole app once on StandInPhone with two StandInCylinder devices advertising, one
 * configured and one not, and reports the list screen rather than asserting on it. After 5 s of
 * looper time, covering the splash and some scanning, it prints each list's title and rows to
 * standard output. It then renders the window's decor view into a PNG. Native graphics mode makes
 * Robolectric draw real pixels, so the file holds the screen as laid out.
 */
package com.brirerex.cylinderble;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brirerex.stubs.StandInCylinder;
import com.brirerex.stubs.StandInPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the app on the stand-in phone, prints what the list screen shows and writes a
 * picture of it to target/cylinderble-start.png. Run it with mvn -q test -Dtest=CylinderBLEStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CylinderBLEStart {

    @Test
    public void start() throws Exception {
        StandInPhone.setUp();
        // two cylinders about: one configured, one not
        StandInCylinder configured = new StandInCylinder("C0:FF:EE:00:00:01", "Salon", true, 85, true);
        StandInCylinder notConfigured = new StandInCylinder("C0:FF:EE:00:03:E9", "Cylinder", false, 35, false);
        // Both cylinders are switched on before the activity is built, so they are advertising by
        // the time the first scan pass starts.
        configured.switchOn();
        notConfigured.switchOn();
        ActivityController<CylinderBLEActivity> controller = Robolectric.buildActivity(CylinderBLEActivity.class).setup();
        CylinderBLEActivity activity = controller.get();
        // the splash, then a few seconds of scanning
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        System.out.println("CylinderBLE list screen:");
        // The configured list is printed first, then the list of cylinders not configured.
        printList(activity, R.id.conf_listview_title, R.id.conf_listview);
        printList(activity, R.id.unconf_listview_title, R.id.unconf_listview);

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps full colour and
        // alpha.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/cylinderble-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png.getAbsolutePath());
        controller.pause().stop().destroy();
        // The cylinders go off after the activity is torn down, as in the other tests' clean-up.
        configured.switchOff();
        notConfigured.switchOff();
    }

    /**
     * Prints a list's title, then one line per row view currently laid out, with each row's name
     * and battery text.
     */
    private static void printList(CylinderBLEActivity activity, int titleId, int listId) {
        System.out.println("  " + ((TextView) activity.findViewById(titleId)).getText());
        ListView list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("    " + ((TextView) row.findViewById(R.id.bledevicename)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.bledevicebattery)).getText());
        }
        // This tests the adapter's count, not the laid-out children. An empty adapter prints
        // "(none)", while a list that holds items with no rows laid out prints nothing under its
        // title.
        if (list.getCount() == 0) {
            System.out.println("    (none)");
        }
    }
}
