/*
 * The start: stands for the phone's launcher. Under Robolectric (the app's host here) it starts
 * the backend stand-in on this machine, points the app at it through the connection setting, as a
 * user's Live results connection would, launches MainActivity as a phone does (created, started,
 * resumed, the main looper run), prints the texts on the screen and writes a PNG of it to
 * target/folafoll-start.png. Run by `mvn -q test -Dtest=StartApp`; its name keeps the plain test
 * command from running it.
 */
package bd.folafolkhujun.live.stubs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bd.folafolkhujun.live.MainActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.start(0);
        try {
            connect(backend);
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> texts(activity).contains("লাইভ ক্যাটালগ"));
            for (String text : texts(activity)) System.out.println(text);
            screenshot(activity, "target/folafoll-start.png");
            System.out.println("Screen written to target/folafoll-start.png");
        } finally {
            backend.stop();
        }
    }

    /** Stores the backend's URL where the Live results connection dialog stores it. */
    public static void connect(BackendServer backend) {
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("catalog_connection", Context.MODE_PRIVATE)
                .edit().putString("url", backend.apiUrl()).commit();
    }

    /** Runs the main looper, as the phone would, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out waiting for the screen");
    }

    /** The shown texts of the activity's screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collect(((ViewGroup) view).getChildAt(index), texts);
            }
        }
    }

    public static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream output = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
