/*
 * Drives two flows under Robolectric and checks what each one ends in. The first taps Take tour on
 * the initial screen, builds the tour from the intent that the tap produced, and pages through all
 * six slides. The second sends an SMS to a local server that refuses it. It then checks the status
 * code that reaches the listener and the error written to the log under the Crashlytics tag. The
 * SMS endpoint is passed through a system property, which the finally block clears so that it does
 * not carry over to other tests in the same JVM.
 */
package com.solrenex.valrt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.alert.SmsSender;
import app.dashboard.TourFirstSlideFragment;
import app.dashboard.TourSecondSlideFragment;
import app.dashboard.TourSlideFragment;
import app.dashboard.TourSlideSixthFragment;
import app.dashboard.TourThirdSlideFragment;
import app.dashboard.VideoSlideFragment;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.solrenex.valrt.activities.InitialActivity;
import com.solrenex.valrt.fragment.TourSlideFragmentActivity;
import com.solrenex.valrt.stubs.CloudStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Jobs that run through the library names mended from their shrunk forms: the tour pager
 * (FragmentActivity, FragmentStatePagerAdapter, Fragment.instantiate) and a failed SMS request
 * (Volley's error listener and the Crashlytics stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryNamesTest {

    @Test
    public void takeTourShowsTheSixSlidesInOrder() {
        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        initial.findViewById(R.id.initial_take_tour_button).performClick();
        // Robolectric records the intent without launching anything, so the test builds the next
        // activity itself from that intent.
        Intent next = shadowOf(initial).getNextStartedActivity();
        assertEquals(TourSlideFragmentActivity.class.getName(), next.getComponent().getClassName());

        TourSlideFragmentActivity tour = Robolectric.buildActivity(TourSlideFragmentActivity.class, next).setup().get();
        ViewPager pager = tour.findViewById(R.id.tourslide_fragment_viewpager);
        assertEquals(6, pager.getAdapter().getCount());
        // Only page 0 is read before paging starts, and its view is expected to exist right after
        // setup().
        TextView firstTitle = tour.tourAdapter.getItem(0).getView().findViewById(R.id.tour_title_textview);
        assertEquals(tour.getString(R.string.slide1_title), firstTitle.getText().toString());
        Class<?>[] slides = {TourFirstSlideFragment.class, TourSecondSlideFragment.class,
                TourThirdSlideFragment.class, TourSlideFragment.class, VideoSlideFragment.class,
                TourSlideSixthFragment.class};
        for (int i = 0; i < slides.length; i++) {
            pager.setCurrentItem(i);
            // setCurrentItem queues its work on the paused main looper, and idle() runs that work
            // so the page's view exists before the asserts.
            shadowOf(Looper.getMainLooper()).idle();
            // The array fixes the page order: page 3 is the plain TourSlideFragment and page 4 is
            // the video slide.
            assertEquals(slides[i], tour.tourAdapter.getItem(i).getClass());
            // A page counts as shown when its fragment has a view.
            assertNotNull("page " + i + " is shown", tour.tourAdapter.getItem(i).getView());
        }
    }

    @Test
    public void refusedSmsIsReportedWithItsStatusAndLogged() throws Exception {
        // The test reads the endpoint back through smsUrl() and does not hard-code one.
        CloudStubServer server = CloudStubServer.start(0, null);
        server.setRefusing(true);
        System.setProperty("valrt.sms.url", server.smsUrl());
        // The listener may run on another thread, so the result goes in an AtomicInteger. Zero
        // means that no answer has come yet, because both 200 and error statuses are nonzero.
        final AtomicInteger code = new AtomicInteger();
        try {
            // Volley does the network work on its own threads and posts the callbacks to the main
            // looper, which is why the wait loop below keeps idling that looper.
            new SmsSender(Volley.newRequestQueue(RuntimeEnvironment.getApplication()), new SmsSender.ResultListener() {
                @Override
                public void onError(int c) {
                    code.set(c);
                }

                @Override
                public void onSuccess() {
                    code.set(200);
                }
            }).sendMessage("5551234567", "Help", "SN1", "00:11:22:33:44:55");
            // The loop waits at most 100 × 50 ms = 5 s and stops as soon as a code arrives. If it
            // times out, the code stays 0 and the 503 assert fails.
            for (int i = 0; i < 100 && code.get() == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // These run even if the send throws, so the property never outlives this test and the
            // server always stops.
            System.clearProperty("valrt.sms.url");
            server.stop();
        }
        assertEquals(503, code.get());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            // The |= keeps the flag true once any entry matches, so one error-level entry carrying
            // a VolleyError is enough.
            logged |= item.type == Log.ERROR && item.throwable instanceof VolleyError;
        }
        assertTrue("the VolleyError is recorded in the log", logged);
    }
}
