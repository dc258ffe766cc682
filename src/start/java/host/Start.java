package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of starting the app under Robolectric, as Android would: resolves the launcher
 * activity from the manifest, starts it, runs the services the app asked to start, then prints
 * what the first screen shows and saves it as target/start.png. With -Dstart.testdata=true it first
 * selects the app's developer menu item that creates test entries; -Dstart.query lists content URIs
 * whose rows it prints afterwards, and -Dstart.seconds how long the services may work first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app, launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (Boolean.getBoolean("start.testdata")) {
            // the app's own developer menu item 5, which fills the diary with test entries
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            shadowOf(activity).clickMenuItem(5);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("service: " + started.getComponent().getClassName());
            Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
                    .create().startCommand(0, 1);
        }
        // time for the services' background work, as on a device
        Thread.sleep(1000L * Integer.getInteger("start.seconds", 3));
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("screen: " + activity.getClass().getSimpleName());
        System.out.println("title: " + activity.getActionBar().getTitle());
        System.out.println("subtitle: " + activity.getActionBar().getSubtitle());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        if (list != null) {
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                System.out.println("row " + i + ": " + texts(adapter.getView(i, null, list)));
            }
        }

        // like adb shell content query: rows of the content URIs given in -Dstart.query
        for (String uri : System.getProperty("start.query", "").split(",")) {
            if (uri.isEmpty()) {
                continue;
            }
            try (Cursor cursor = app.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
                while (cursor.moveToNext()) {
                    List<String> row = new ArrayList<String>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        row.add(cursor.getColumnName(i) + "=" + cursor.getString(i));
                    }
                    System.out.println(uri + ": " + String.join(", ", row));
                }
            }
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** The texts of the row's shown text views, joined by " | ". */
    private static String texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
