/*
 * Robolectric tests of the lamp: colour fades, the touch-shown button pane, the colour chooser and
 * picker, pause, the timing settings and the random colour pool. ClearColorRecorder shadows
 * GLES20.glClearColor, so the colour the renderer clears to can be read after frames are drawn by
 * hand. framesAfter sleeps for real between frames, and many tests shorten the transition and
 * pause times and call onSurfaceCreated before drawing. start, idleUntil and framesAfter are
 * static so other tests can reuse them; TimerSoundsRatingTest imports start.
 */
package com.belletro.apps.nightlampmulticolor;

import static com.belletro.apps.nightlampmulticolor.AdsTest.click;
import static com.belletro.apps.nightlampmulticolor.AdsTest.clickIn;
import static com.belletro.apps.nightlampmulticolor.AdsTest.press;
import static com.belletro.apps.nightlampmulticolor.AdsTest.renderer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belletro.apps.nightlampmulticolor.entity.ColorSet;
import com.belletro.apps.nightlampmulticolor.renderer.AmbientGLRenderer;
import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LampTest.ClearColorRecorder.class)
public class LampTest {

    /** Keeps the colour that the renderer last asked GL to clear to. */
    @Implements(GLES20.class)
    public static class ClearColorRecorder {
        /**
         * Static, so it keeps the last value across renderers and tests. A test reads it only
         * after drawing its own frames.
         */
        static float[] clearColor;

        @Implementation
        protected static void glClearColor(float red, float green, float blue, float alpha) {
            // A new array on each call, with alpha dropped. An array returned earlier is never
            // changed, so tests can compare it with later ones.
            clearColor = new float[]{red, green, blue};
        }
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets real time pass between two frames, then draws one more to show the result. */
    static float[] framesAfter(AmbientGLRenderer renderer, long millis) throws InterruptedException {
        renderer.onDrawFrame(null);
        Thread.sleep(millis);
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        return ClearColorRecorder.clearColor;
    }

    @Test
    public void lampFadesFromFirstColdColourTowardsTheNext() throws Exception {
        AmbientGLRenderer renderer = renderer(start());
        // Short times, so that the first transition and hold pass within the test.
        renderer.setColorTransitionTime(0.1f);
        renderer.setColorPauseSeconds(0.1f);
        renderer.onSurfaceCreated(null, null);

        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        // The cold set opens with DEEP_GREENY_SEA, so after two frames the clear colour must equal
        // it.
        float[] first = ColorSet.ColorSetCold.DEEP_GREENY_SEA.getRGB();
        assertArrayEquals(first, ClearColorRecorder.clearColor, 0.001f);

        float[] later = framesAfter(renderer, 250);
        // 250 ms spans the 0.1 s transition and the 0.1 s hold, so every channel must have risen
        // by more than 0.01.
        for (int channel = 0; channel < 3; channel++) {
            assertTrue(Arrays.toString(later), later[channel] > first[channel] + 0.01f);
        }
    }

    static void idleUntil(long uptimeMillis) {
        // Idles by the gap from the current uptime, so each call measures from a fixed point such
        // as the touch, instead of adding its time to the previous idles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptimeMillis - SystemClock.uptimeMillis()));
    }

    @Test
    public void touchShowsButtonPaneAndItHidesThreeSecondsLater() {
        MainActivity activity = start();
        View pane = activity.findViewById(R.id.button_pane);
        View root = (View) activity.findViewById(R.id.gl_view).getParent();

        long touched = SystemClock.uptimeMillis();
        // A down event at (10, 10) on the parent of the GL view, with both the down time and the
        // event time set to the touch.
        root.dispatchTouchEvent(MotionEvent.obtain(touched, touched, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, pane.getVisibility());

        // Robolectric's clock runs on through the 1 s fades; times are counted from the touch.
        idleUntil(touched + 2900);
        // 2.9 s after the touch the pane must still show. By 4.5 s (three seconds plus the 1 s
        // fade, with room to spare) it must be gone.
        assertEquals(View.VISIBLE, pane.getVisibility());
        idleUntil(touched + 4500);
        assertEquals(View.GONE, pane.getVisibility());
    }

    @Test
    public void chooserChecksRunningSetAndOkStartsChosenOne() {
        MainActivity activity = start();
        AmbientGLRenderer renderer = renderer(activity);
        renderer.onSurfaceCreated(null, null);
        // Unlocks colors_enabled_4 so that picking the soft set opens no unlock popup.
        activity.getSharedPreferences("com.belletro.apps.sos", Context.MODE_PRIVATE)
                .edit().putBoolean("colors_enabled_4", true).commit();

        AlertDialog chooser = click(activity, R.id.select_color);
        assertTrue(((RadioButton) chooser.findViewById(R.id.radio_colorset_cold)).isChecked());
        clickIn(chooser, R.id.radio_colorset_soft_pallete);
        press(chooser, AlertDialog.BUTTON_POSITIVE);
        assertEquals(AmbientGLRenderer.CurrentTimeline.SOFT, renderer.getCurrentTimeline());
        // A surface made again, as after a lost GL context, keeps the running set.
        renderer.onSurfaceCreated(null, null);
        assertEquals(AmbientGLRenderer.CurrentTimeline.SOFT, renderer.getCurrentTimeline());

        chooser = click(activity, R.id.select_color);
        assertTrue(((RadioButton) chooser.findViewById(R.id.radio_colorset_soft)).isChecked());
        clickIn(chooser, R.id.radio_colorset_cold);
        // Cancel discards the changed radio choice, and SOFT keeps running.
        press(chooser, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(AmbientGLRenderer.CurrentTimeline.SOFT, renderer.getCurrentTimeline());

        chooser = click(activity, R.id.select_color);
        clickIn(chooser, R.id.radio_colorset_cold);
        press(chooser, AlertDialog.BUTTON_POSITIVE);
        assertEquals(AmbientGLRenderer.CurrentTimeline.COLD, renderer.getCurrentTimeline());
    }

    @Test
    public void colourPickerOkFadesToPickedColour() throws Exception {
        MainActivity activity = start();
        AmbientGLRenderer renderer = renderer(activity);
        renderer.setColorTransitionTime(0.1f);
        renderer.onSurfaceCreated(null, null);

        AlertDialog chooser = click(activity, R.id.select_color);
        AlertDialog picker = clickIn(chooser, R.id.fix_color_btn);
        ColorPicker colorPicker = picker.findViewById(R.id.picker);
        // The picker may adjust the colour it is given, so the expected value is read back with
        // getColor.
        colorPicker.setColor(0xFFFF8040);
        int picked = colorPicker.getColor();
        press(picker, AlertDialog.BUTTON_POSITIVE);
        assertEquals(AmbientGLRenderer.CurrentTimeline.FIXED, renderer.getCurrentTimeline());
        // OK in the picker also closes the chooser.
        assertFalse(chooser.isShowing());

        float[] shown = framesAfter(renderer, 300);
        // Each channel is its byte divided by 255, the 0..1 range that glClearColor takes.
        assertArrayEquals(new float[]{Color.red(picked) / 255f, Color.green(picked) / 255f,
                Color.blue(picked) / 255f}, shown, 0.001f);
        // 300 ms later the colour is exactly the same, so a fixed colour holds instead of cycling.
        assertArrayEquals(shown, framesAfter(renderer, 300), 0f);
    }

    @Test
    public void pauseButtonPausesAndResumesWithItsIcon() throws Exception {
        MainActivity activity = start();
        AmbientGLRenderer renderer = renderer(activity);
        renderer.setColorTransitionTime(0.1f);
        renderer.setColorPauseSeconds(0.1f);
        renderer.onSurfaceCreated(null, null);
        ImageButton pause = activity.findViewById(R.id.pausa);

        pause.performClick();
        // getCreatedFromResId shows which drawable resource the button now uses: play while
        // paused, pause while running.
        assertEquals(R.drawable.play_select_btn, shadowOf(pause.getDrawable()).getCreatedFromResId());
        float[] held = framesAfter(renderer, 250);
        assertArrayEquals(held, framesAfter(renderer, 250), 0f);

        pause.performClick();
        assertEquals(R.drawable.pause_select_btn, shadowOf(pause.getDrawable()).getCreatedFromResId());
        // After resuming, the colour must move away from the held one.
        assertFalse(Arrays.equals(held, framesAfter(renderer, 250)));
    }

    @Test
    public void timingsDialogShowsTimesAndOkSetsThemAtLeastOneTenth() {
        MainActivity activity = start();
        AmbientGLRenderer renderer = renderer(activity);
        renderer.onSurfaceCreated(null, null);
        // Warm is started first so the test can check that OK keeps the running set.
        renderer.startWarmTimeline();

        AlertDialog settings = click(activity, R.id.settings);
        assertEquals("1.0 s", ((TextView) settings.findViewById(R.id.transition_text)).getText().toString());
        assertEquals("6.0 s", ((TextView) settings.findViewById(R.id.pause_text)).getText().toString());

        ((SeekBar) settings.findViewById(R.id.transition_seekbar)).setProgress(25);
        ((SeekBar) settings.findViewById(R.id.pause_seekbar)).setProgress(0);
        // Each seekbar step is 0.1 s, so progress 25 shows 2.5 s. Progress 0 is raised to 0.1 s on
        // OK.
        assertEquals("2.5 s", ((TextView) settings.findViewById(R.id.transition_text)).getText().toString());
        press(settings, AlertDialog.BUTTON_POSITIVE);

        assertEquals(2.5f, renderer.getColorTransitionTime(), 0.0001f);
        assertEquals(0.1f, renderer.getColorPauseSeconds(), 0.0001f);
        assertEquals(AmbientGLRenderer.CurrentTimeline.WARM, renderer.getCurrentTimeline());
    }

    @Test
    public void randomPoolHoldsColdThenHotThenNeonAndSeedRepeatsPicks() {
        // 45 colours: cold DEEP_GREENY_SEA at index 0, hot PALE_PINK at 15 and neon CRANKY_RED at
        // the last index, 44.
        assertEquals(45, ColorSet.ColorSetRandom.colorsNum);
        assertEquals(ColorSet.ColorSetCold.DEEP_GREENY_SEA.getValue(), ColorSet.ColorSetRandom.values[0]);
        assertEquals(ColorSet.ColorSetHot.PALE_PINK.getValue(), ColorSet.ColorSetRandom.values[15]);
        assertEquals(ColorSet.ColorSetNeon.CRANKY_RED.getValue(), ColorSet.ColorSetRandom.values[44]);
        // getRGB divides each channel byte by 255, so 0xFF becomes 1f.
        assertArrayEquals(new float[]{1f, 0x8A / 255f, 0x47 / 255f},
                ColorSet.ColorSetHot.PASTEL_ORANGE.getRGB(), 0.0001f);

        // Two pools with the same seed, 42, must give the same 20 colours in the same order.
        ColorSet.ColorSetRandom one = new ColorSet.ColorSetRandom(42);
        ColorSet.ColorSetRandom two = new ColorSet.ColorSetRandom(42);
        for (int i = 0; i < 20; i++) {
            assertArrayEquals(one.getRGB(), two.getRGB(), 0f);
        }
    }
}
