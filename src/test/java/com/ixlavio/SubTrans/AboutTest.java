/*
 * Robolectric test of the About screen. It opens the screen from the main toolbar menu and checks
 * that the intent targets AboutActivity. It then counts animation starts and ends through a
 * listener to check that the animation starts by itself after a delay and that a click replays it.
 * Finally it checks the intro button's app intent, its web fallback when activities are not
 * resolved, and that the toolbar's navigation button finishes the screen.
 */
package com.ixlavio.SubTrans;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.airbnb.lottie.LottieAnimationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.AppStart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutPlaysTheAnimationOpensTheIntroAndGoesUp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.idleUntil(() -> false, 2);
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.about, 0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        // Taken before the activity is built, so the start delay is measured from creation.
        long created = SystemClock.uptimeMillis();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        LottieAnimationView animation = (LottieAnimationView) about.findViewById(R.id.animation_view);
        List<Long> starts = new ArrayList<>();
        // An array lets the anonymous listener update the count from inside the effectively final
        // variable.
        int[] ends = {0};
        animation.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator a) {
                starts.add(SystemClock.uptimeMillis());
            }

            @Override
            public void onAnimationEnd(Animator a) {
                ends[0]++;
            }
        });
        AppStart.idleUntil(() -> ends[0] == 1, 40);
        assertEquals(1, starts.size());
        // The first start comes at least 200 ms after creation.
        assertTrue(starts.get(0) >= created + 200);
        animation.performClick();
        AppStart.idleUntil(() -> ends[0] == 2, 40);
        assertEquals(2, starts.size());

        about.findViewById(R.id.intro_bt).performClick();
        Intent app = shadowOf(about).getNextStartedActivity();
        assertEquals("com.google.android.youtube", app.getPackage());
        assertEquals("vnd.youtube:bjFdxwe9sLo", app.getDataString());
        // One click starts exactly one activity.
        assertNull(shadowOf(about).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // the YouTube app is missing
        about.findViewById(R.id.intro_bt).performClick();
        // With activity checks on, the app intent is not resolved, and the second click starts the
        // web address.
        assertEquals("http://www.youtube.com/watch?v=bjFdxwe9sLo", shadowOf(about).getNextStartedActivity().getDataString());

        ViewGroup toolbar = (ViewGroup) about.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The toolbar's navigation button is an ImageButton child, not a menu item, so it is
            // found by its type.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(about.isFinishing());
    }
}
