/*
 * One Robolectric test of a first and a second launch of MainActivity. The first launch shows the
 * GL view, keeps the button pane hidden, keeps the screen on, hides the system bars and shows a
 * welcome dialog. After the welcome is closed with its neutral button, a second launch shows no
 * dialog. The "sos.finish" broadcast, which MessageReceiver sends, then finishes that second
 * activity.
 */
package com.belletro.apps.nightlampmulticolor;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;


import com.belletro.apps.nightlampmulticolor.view.AmbientGLView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsLampPaneWelcomeOnceAndKeepsScreenOn() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.findViewById(R.id.gl_view) instanceof AmbientGLView);
        assertEquals(View.GONE, activity.findViewById(R.id.button_pane).getVisibility());
        assertNotNull(activity.findViewById(R.id.pausa));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Masks to the three flags, so any other system UI bits the activity sets do not affect
        // the check.
        assertEquals(hidden, activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);

        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(welcome.isShowing());
        welcome.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();

        // Clears the dialog record, so a null latest dialog proves that the second start showed
        // none.
        ShadowAlertDialog.reset();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("sos.finish"));
        ShadowLooper.idleMainLooper();
        assertTrue(second.get().isFinishing());
    }
}
