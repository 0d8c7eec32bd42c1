/*
 * Walks the app under Robolectric from its splash through each screen it opens, saving each one as
 * a PNG and printing its texts. start() keeps its own stack of built activities plus a map from
 * each activity to the intent that opened it. After every step it asks the top activity for its
 * next recorded start, builds that activity and pushes it, and drops the top first if it is
 * finishing. When nothing new was started and the top shows the consent Save button, it clicks
 * Save, pops that screen and delivers its result to the screen beneath. show() renders the decor
 * view and hands it to printTexts().
 */
package com.bririlin.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririlin.rivajewellery.R;
import com.bririlin.stubs.ContentServer;
import com.bririlin.stubs.ShadowHttpDownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import static com.bririlin.stubs.AppTestRule.finishBackgroundWork;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README: mvn -B test -Dtest=StartApp). Robolectric is the host: with the
 * content stand-in server serving, this opens the launcher activity, lets the splash pass, and
 * follows each screen the app opens, handing a finished screen's result to the screen that asked
 * for it as the system does. Each screen reached is saved as target/screens/NN-Name.png and its
 * visible texts are printed. On the consent screen it taps Save, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowHttpDownloadManager.class)
public class StartApp {

    /**
     * Relative to the working directory; start() creates it before the first capture.
     */
    private static final File SCREENS = new File("target/screens");
    /**
     * Caps the screen number: the splash is 1 and the loop hands out 2 to 10, so at most nine
     * screens follow the splash.
     */
    private static final int MAX_SCREENS = 10;

    @Test
    public void start() throws Exception {
        // The server has to be serving before the splash starts; the finally block stops it even
        // when a step throws.
        ContentServer.start();
        try {
            SCREENS.mkdirs();
            // setup() takes the splash through create, start and resume, so its window is laid out
            // and can be drawn.
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            finishBackgroundWork();
            show(splash, 1);
            // Advances the main looper's clock by the splash's own timeout, so its delayed work
            // runs at once instead of after real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(splash.getSplashTimeOut()));

            // startedBy keeps the opening intent so a result can later be delivered against the
            // same request, as onActivityResult expects.
            Deque<Activity> stack = new ArrayDeque<Activity>();
            Map<Activity, Intent> startedBy = new HashMap<Activity, Intent>();
            stack.push(splash);
            // n grows only when a screen is shown, so a consent Save round trip uses no number.
            for (int n = 2; n <= MAX_SCREENS; ) {
                finishBackgroundWork();
                Activity top = stack.peek();
                // A null value means the top activity has started nothing since it was last
                // checked.
                IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
                if (next != null) {
                    // asSubclass throws ClassCastException if the named class is not an Activity.
                    Class<? extends Activity> type = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
                    Activity screen = Robolectric.buildActivity(type, next.intent).setup().get();
                    // A screen that finished while starting the next one, such as the splash,
                    // leaves the stack, so later results reach a screen that is still open.
                    if (top.isFinishing()) {
                        stack.pop();
                    }
                    stack.push(screen);
                    startedBy.put(screen, next.intent);
                    finishBackgroundWork();
                    show(screen, n++);
                    continue;
                }
                // With nothing new started, only a consent screen is acted on; any other screen,
                // or a consent screen with no screen below it to take its result, ends the walk.
                View save = top.findViewById(R.id.consent_save);
                if (save == null || stack.size() < 2) {
                    break;
                }
                save.performClick();
                // The consent screen is popped first, so peek() returns the screen that opened it.
                stack.pop();
                shadowOf(stack.peek()).receiveResult(startedBy.get(top), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            }
        } finally {
            ContentServer.stop();
        }
    }

    private static void show(Activity screen, int number) throws Exception {
        View root = screen.getWindow().getDecorView();
        // The size comes from the laid-out decor view; createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, number 3 and an activity class named UserConsentActivity give
        // 03-UserConsentActivity.png.
        File file = new File(SCREENS, String.format("%02d-%s.png", number, screen.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 does not change the image.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screen " + number + ": " + screen.getClass().getName() + " (" + file + ")");
        printTexts(root);
    }

    /**
     * Depth first in child order; prints only text views that are shown (they and every ancestor
     * visible) and whose text is not empty. Buttons count too, since Button extends TextView.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
