/*
 * Runs a full-screen night-lamp screen: the activity keeps the display on, hides the system bars,
 * shows a first-run welcome dialog and owns an ads helper, a broadcast receiver and a shared
 * preferences file. Its nested fragment holds the GL lamp view and a button pane that fades in on
 * touch and fades out three seconds later. Buttons open dialog fragments that change the
 * renderer's colour timeline, its transition and pause times, or a fixed colour, or that pick a
 * sleep time. A picked time reaches the activity through the time-picker listener and becomes a
 * wake-up alarm. Colour sets 2 to 5 stay locked until a per-set preference flag is set, which
 * happens in notifyRewarded for the set stored by the last reward request.
 */
package com.belletro.apps.nightlampmulticolor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belletro.apps.nightlampmulticolor.ads.AdsAdapter;
import com.belletro.apps.nightlampmulticolor.renderer.AmbientGLRenderer;
import com.belletro.apps.nightlampmulticolor.view.AmbientGLView;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

import java.util.Date;

/**
 * Implements the time-picker callback so that a time chosen in the timer dialog comes back here
 * and is turned into a scheduled alarm.
 */
public class MainActivity extends FragmentActivity implements TimePickerFragment.TimePickerFutureMessageDialogListener {

    private static final String TAG = "MAIN_LAMP";
    private static final String FULL_CHROMOTHERAPY_APP_ID = "com.belletro.apps.chromotherapyambientlight";

    /**
     * Loaded in onCreate and read later by the colour-set unlock checks, so it must not be used
     * before onCreate has run.
     */
    private SharedPreferences prefs = null;
    /**
     * Created and registered in onCreate, unregistered in onDestroy; the two calls must stay
     * paired or the registration outlives the activity.
     */
    private BroadcastReceiver receiver;
    private AdsAdapter adsAdapter;

    /**
     * Colour set whose unlock is waiting on a reward; 0 means none is pending, and notifyRewarded
     * only unlocks when the value is above 0.
     */
    private int colorSetAwaitingReward = 0;


    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, so adding again would stack a second lamp fragment in the
        // container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

        // All unlock flags and the first-run flag live in this one private preferences file.
        prefs = getSharedPreferences("com.belletro.apps.sos", MODE_PRIVATE);
        // The flag defaults to true and is cleared only by the dialog's OK button, so if the
        // dialog is closed any other way, such as with the back key, it appears again on the next
        // launch.
        if (prefs.getBoolean("first_run", true)) {
            LayoutInflater inflater = getLayoutInflater();
            // Inflated with a null parent because an AlertDialog supplies its own container when
            // the view is set on it.
            View layout = inflater.inflate(R.layout.first_run, null);

            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(getResources().getString(R.string.welcome));
            dialog.setView(layout);
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.ok),
                    (dialog1, which) -> {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("first_run", false);
                        editor.apply();
                        dialog1.dismiss();
                    });
            //set icon
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            //show alert
            dialog.show();
        }

        // Both load callbacks are left empty, so ad readiness causes no action here; ads are shown
        // only when the dialogs ask for them.
        adsAdapter = new AdsAdapter(this, new AdsAdapter.LoadListener() {
            @Override
            public void interstitialReady() {
            }
            @Override
            public void rewardedReady() {
            }
        });

        // On an "sos.finish" broadcast the wake lock is released before the activity finishes, so
        // a lock taken in scheduleAlarm does not outlive the screen.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WakeLocker.release();
                finish();
            }
        };
        // The filter holds only the action string, so any broadcast with that action closes the
        // lamp.
        registerReceiver(receiver, new IntentFilter("sos.finish"));

        AppRater.appLaunched(this);
    }

    @Override
    public void onFinishTimePickerDialog(Date endTime, String message, boolean invalid, Long futureMessageId) {
        // getTime gives epoch milliseconds, the wall-clock base that RTC_WAKEUP in scheduleAlarm
        // expects.
        long waitTime = endTime.getTime();

        // An invalid pick throws instead of scheduling, so the caller must reject bad times before
        // it reports one; futureMessageId is not used.
        if (invalid) {
            throw new IllegalArgumentException("Invalid time");
        } else {
            scheduleAlarm(waitTime, message);
        }
    }

    /**
     * time is an absolute wall-clock instant in milliseconds, not a delay; action ends up as a
     * parameter that is not read here, since the intent's action is always "sos.timer".
     */
    public void scheduleAlarm(Long time, String action) {
        Intent intentAlarm = new Intent(this, MessageReceiver.class);
        //Set the alarm to start at X time
        WakeLocker.acquirePartial(this, getClass().getSimpleName());
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The same code, 3874, is used as the extra and as the PendingIntent request code. With
        // FLAG_UPDATE_CURRENT a second call reuses the same PendingIntent, so the new time
        // replaces the earlier alarm and does not add another.
        intentAlarm.putExtra("requestCode", 3874);
        intentAlarm.setAction("sos.timer");

        // From KitKat on, plain set() may be batched by the system and fire late, so setExact is
        // used to keep the chosen time; older versions fire set() alarms exactly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, PendingIntent.getBroadcast(
                    getApplicationContext(), 3874, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT
            ));
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, PendingIntent.getBroadcast(
                    getApplicationContext(), 3874, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Toast.makeText(this, getResources().getString(R.string.timer_scheduled), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set in onStart, not only onCreate, so the keep-screen-on flag is in place each time the
        // activity becomes visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Bars are hidden again on every resume because returning from another screen or dialog
        // can bring the system bars back.
        hideBars(false);
        // Both ad types are requested on each resume, so an ad is ready by the time a dialog asks
        // to show one.
        adsAdapter.loadInterstitialAd();
        adsAdapter.loadRewardedInterstitialAd();
    }

    /**
     * With animated true the call only schedules hideBars(false) to run one second later on the
     * main looper; with false the flags are applied at once.
     */
    public void hideBars(boolean animated) {
        if (animated) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> hideBars(false), 1000);
        } else {
            // KitKat and later get immersive sticky mode, so bars swiped into view hide again by
            // themselves; the Jelly Bean branch drops that flag, and older versions can only hide
            // the navigation bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }
    }

    /**
     * Set numbers 2 to 5 map to keys such as "colors_enabled_2"; a missing key reads as false, so
     * every set starts locked.
     */
    private boolean getColorsEnabled(int setNum) {
        return prefs.getBoolean("colors_enabled_"+setNum, false);
    }

    /**
     * apply writes in the background, but the in-memory value changes at once, so the next
     * getColorsEnabled call sees the unlock.
     */
    private void unlockColors(int setNum) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("colors_enabled_"+setNum, true);
        editor.apply();
    }

    /**
     * Stores the set first so a later notifyRewarded knows which one to unlock. If the rewarded
     * popup is shown, the result is false. If it is not shown, the result is true only when
     * appInstalledOrNot reports false and showOwnAd succeeds. A true result makes the caller fall
     * back to the cold set.
     */
    private boolean showRewardedInterstitialForColour(int setNum) {
        colorSetAwaitingReward = setNum;
        if (!adsAdapter.showRewardedInterstitialPopup()) {
            return !adsAdapter.appInstalledOrNot(this) && adsAdapter.showOwnAd();
        }
        return false;
    }

    public void notifyRewarded() {
        // For example, after a request for set 3 this writes "colors_enabled_3" as true; when
        // nothing is pending the value is 0 and nothing is unlocked.
        if (colorSetAwaitingReward > 0) {
            unlockColors(colorSetAwaitingReward);
        }
        // Cleared even when nothing was unlocked, so a second call cannot unlock the same set
        // again.
        colorSetAwaitingReward = 0;

        // Requests the next rewarded ad at once, since the one just used cannot be shown again.
        adsAdapter.loadRewardedInterstitialAd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(receiver);
    }

    /**
     * Main fragment holding the GL lamp view and its control buttons.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * True from the moment the show animation starts until the hide animation ends; while it
         * is true, touches on the root view are ignored.
         */
        private boolean showing = false;
        /**
         * Created with the fragment on the main thread, so the show and hide runnables run on the
         * UI thread.
         */
        private final Handler mHandler = new Handler();
        /**
         * Assigned at construction, before the fragment is attached, so it holds null until one of
         * the runnables refreshes it.
         */
        private Activity activity = getActivity();

        private AmbientGLView glView;

        private ImageButton pauseButton;

        private View buttonPane;
        private View mockPane;

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            buttonPane = rootView.findViewById(R.id.button_pane);
            mockPane = rootView.findViewById(R.id.mock_pane);

            glView = rootView.findViewById(R.id.gl_view);

            ImageButton selectColor = rootView.findViewById(R.id.select_color);
            ImageButton selectMusic = rootView.findViewById(R.id.select_music);
            ImageButton muteButton = rootView.findViewById(R.id.mute_button);
            pauseButton = rootView.findViewById(R.id.pausa);
            ImageButton settingsButton = rootView.findViewById(R.id.settings);
            ImageButton timerButton = rootView.findViewById(R.id.timer);

            //Show navbar animation
            rootView.setOnTouchListener((v, event) -> {
                // performClick is called for accessibility; the listener returns false so the
                // touch still reaches child views.
                v.performClick();
                if (!showing) {
                    // Any pending hide is removed first, so an earlier timer cannot fade the pane
                    // out before the new three-second window ends.
                    mHandler.removeCallbacks(hideNav);
                    mHandler.post(showNav);
                    // Touches while the pane is visible do not reach this code, so the pane hides
                    // three seconds after it was shown, whatever happens in between.
                    mHandler.postDelayed(hideNav, 3000);
                }
                return false;
            });


            muteButton.setOnClickListener(v ->
                    Toast.makeText(getActivity(), getString(R.string.mute_not_available), Toast.LENGTH_LONG).show());

            selectColor.setOnClickListener(v -> {
                ColorSetChooserDialogFragment dialog = new ColorSetChooserDialogFragment();
                dialog.setGLView(glView);
                dialog.show(getParentFragmentManager(), getTag());
                // executePendingTransactions makes the show commit at once, so getDialog below
                // returns the created dialog instead of null.
                getParentFragmentManager().executePendingTransactions();
                // The dialog window takes the activity's current system UI flags so the bars stay
                // hidden while it is open. The window was created unfocusable, which keeps it from
                // taking focus before these flags apply; focus is allowed again just after.
                dialog.getDialog().getWindow().getDecorView()
                        .setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
                dialog.getDialog().getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            });

            selectMusic.setOnClickListener(v -> {
                AmbientSoundChooserDialogFragment dialog = new AmbientSoundChooserDialogFragment();
                dialog.show(getParentFragmentManager(), getTag());
                getParentFragmentManager().executePendingTransactions();
                dialog.getDialog().getWindow().getDecorView()
                        .setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
                dialog.getDialog().getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            });

            pauseButton.setOnClickListener(v -> {
                // pauseTimeline returns a boolean; when it is true the button shows the play icon,
                // otherwise the pause icon.
                if (glView.getGLRenderer().pauseTimeline()) {
                    pauseButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.play_select_btn));
                } else {
                    pauseButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.pause_select_btn));
                }
            });
            // The timer dialog starts with an empty message.
            timerButton.setOnClickListener(v -> showTimePickerDialog(""));

            settingsButton.setOnClickListener(v -> {
                AdjustTimesDialogFragment dialog = new AdjustTimesDialogFragment();
                // The dialog needs the GL view before show, because onCreateDialog reads the
                // renderer's current times at once.
                dialog.setGLView(glView);
                dialog.show(getParentFragmentManager(), getTag());
            });

            return rootView;
        }

        /**
         * Shown on the activity's fragment manager, unlike the other dialogs, and only when the
         * fragment is attached; the same focus and system UI steps as the other dialogs follow.
         */
        public void showTimePickerDialog(String message) {
            TimePickerFragment dialog = new TimePickerFragment();
            dialog.setMessage(message);
            if (getActivity() != null) {
                dialog.show(getActivity().getSupportFragmentManager(), getString(R.string.screen_timeout));
                getParentFragmentManager().executePendingTransactions();
                dialog.getDialog().getWindow().getDecorView()
                        .setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
                dialog.getDialog().getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        }

        /**
         * Both runnables refresh the activity field first and skip the animation when the fragment
         * is detached, since a delayed post can fire after the view is gone.
         */
        private final Runnable hideNav = () -> {
            activity = getActivity();
            if (activity != null) {
                animateButtons(false);
            }
        };

        private final Runnable showNav = () -> {
            activity = getActivity();
            if (activity != null) {
                animateButtons(true);
            }
        };

        /**
         * The two panes cross-fade over one second: the one coming in starts at alpha 0 and rises
         * to 0.8, while the one going out fades to 0 and is set to GONE when its animation ends.
         */
        private void animateButtons(boolean show) {
            if (show) {
                buttonPane.setAlpha(0f);
                buttonPane.setVisibility(View.VISIBLE);
                buttonPane.animate()
                        .alpha(0.8f)
                        .setDuration(1000)
                        .setListener(null);
                mockPane.animate()
                        .alpha(0f)
                        .setDuration(1000)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mockPane.setVisibility(View.GONE);
                            }
                        });
                // Set at the start of the fade-in, but cleared only in the end callback of the
                // fade-out, so a hide that is still running blocks new show requests.
                showing = true;
            } else {
                mockPane.setAlpha(0f);
                mockPane.setVisibility(View.VISIBLE);
                mockPane.animate()
                        .alpha(0.8f)
                        .setDuration(1000)
                        .setListener(null);
                buttonPane.animate()
                        .alpha(0f)
                        .setDuration(1000)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                buttonPane.setVisibility(View.GONE);
                                showing = false;
                            }
                        });
            }
        }

        /**
         * Plays no sounds itself: it shows a banner and a button that opens a store page for the
         * package id in FULL_CHROMOTHERAPY_APP_ID.
         */
        public static class AmbientSoundChooserDialogFragment extends DialogFragment {

            @NonNull
            @Override
            public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
                Activity activity = getActivity();
                // Returns no dialog when the fragment is detached, so the views below are never
                // built without an activity.
                if (activity == null)
                    return null;
                LayoutInflater inflater = activity.getLayoutInflater();

                @SuppressLint("InflateParams")
                View view = inflater.inflate(R.layout.music_chooser_dialog, null);

                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    // The banner is loaded into the dialog's own view, into the ad container with
                    // id adView_sound.
                    mainActivity.adsAdapter.loadAndShowBanner(view, R.id.adView_sound);
                }

                Button button = view.findViewById(R.id.sounds_goto_market);
                button.setOnClickListener(v -> {
                    // The market: scheme opens an installed store app; when no activity handles
                    // it, the web URL for the same id is opened instead.
                    try {
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id="+FULL_CHROMOTHERAPY_APP_ID)));
                    } catch (ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id="+FULL_CHROMOTHERAPY_APP_ID)));
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setNeutralButton(android.R.string.ok,
                        (dialog, id) -> {
                            MainActivity mainActivity12 = (MainActivity) getActivity();
                            if (mainActivity12 != null) {
                                // The interstitial is requested with a 1000 ms delay, so the
                                // dialog is dismissed first.
                                mainActivity12.adsAdapter.delayedShowInterstitialAd(1000);
                            }
                            dismiss();
                        });

                builder.setView(view);

                Dialog dialog = builder.create();
                // The title feature is removed before the window is decorated, and the window is
                // stretched to fill the screen.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow()
                        .setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.background_dark)));
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                // Added while the dialog is still hidden; the fragment that shows it clears the
                // flag after copying the system UI flags.
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                return dialog;
            }
        }

        /**
         * Edits the renderer's colour transition and pause times with two seekbars whose progress
         * is in tenths of a second.
         */
        public static class AdjustTimesDialogFragment extends DialogFragment {

            private TextView transitionTV;

            private TextView pauseTV;

            private AmbientGLView glView;

            /**
             * Working values in tenths of a second; they are applied to the renderer only when OK
             * is pressed.
             */
            private int transition = 0;
            private int pause = 0;

            @NonNull
            @Override
            public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
                Activity activity = getActivity();
                if (activity == null)
                    return null;
                LayoutInflater inflater = activity.getLayoutInflater();

                @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.adjust_times, null);

                final SeekBar seekbarTransition = view.findViewById(R.id.transition_seekbar);
                final SeekBar seekbarPause = view.findViewById(R.id.pause_seekbar);
                transitionTV = view.findViewById(R.id.transition_text);
                pauseTV = view.findViewById(R.id.pause_text);

                // One listener serves both seekbars; any bar that is not the transition bar is
                // treated as the pause bar.
                OnSeekBarChangeListener sbcl = new OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progresValue, boolean fromUser) {
                        if (seekbarTransition == seekBar) {
                            transition = progresValue;
                            // For example, progress 25 shows "2.5 s".
                            transitionTV.setText(transition / 10.0f + " s");
                        } else {
                            pause = progresValue;
                            pauseTV.setText(pause / 10.0f + " s");
                        }
                    }
                };

                seekbarTransition.setOnSeekBarChangeListener(sbcl);
                seekbarPause.setOnSeekBarChangeListener(sbcl);

                // Seekbar progress is in tenths of a second
                int newTransition = (int) (glView.getGLRenderer().getColorTransitionTime() * 10);
                int newPause = (int) (glView.getGLRenderer().getColorPauseSeconds() * 10);

                // Fields and labels are set by hand because setProgress does not call the listener
                // when the progress already equals the value; a 0-second time would otherwise
                // leave the labels unset.
                transition = newTransition;
                pause = newPause;

                seekbarTransition.setProgress(newTransition);
                seekbarPause.setProgress(newPause);
                transitionTV.setText(newTransition / 10.0f + " s");
                pauseTV.setText(newPause / 10.0f + " s");

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setPositiveButton(android.R.string.ok,
                        (dialog, id) -> {
                            // Both times are converted back to seconds and the timeline is reset
                            // so the new timing takes effect at once.
                            glView.getGLRenderer().setColorTransitionTime(transition / 10.0f);
                            glView.getGLRenderer().setColorPauseSeconds(pause / 10.0f);
                            glView.getGLRenderer().resetTimeline();
                        })
                        .setNegativeButton(android.R.string.cancel,
                                (dialog, id) -> {
                                    // Only cancel requests an interstitial here; OK changes the
                                    // timing without one.
                                    MainActivity mainActivity = (MainActivity) getActivity();
                                    if (mainActivity != null) {
                                        mainActivity.adsAdapter.delayedShowInterstitialAd(1000);
                                    }
                                });

                builder.setView(view);

                Dialog dialog = builder.create();
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black)));
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                return dialog;
            }

            /**
             * Must be called before show, because onCreateDialog reads glView without a null
             * check.
             */
            public void setGLView(AmbientGLView glView) {
                this.glView = glView;
            }

            @SuppressWarnings("unused")
            public void setTranstionTime(int time) {
                transition = time;
            }

            @SuppressWarnings("unused")
            public void setPauseTime(int time) {
                pause = time;
            }
        }

        /**
         * Chooses one of five colour sets, or a fixed colour from a picker; the choice takes
         * effect only when OK is pressed.
         */
        public static class ColorSetChooserDialogFragment extends DialogFragment {

            private RadioButton cold;
            private RadioButton warm;
            private RadioButton neon;
            private RadioButton soft;
            private RadioButton random;

            private AmbientGLView glView;

            /**
             * Kept as fields so the fix-colour click handler can inflate the picker layout and
             * build its sub-dialog after onCreateDialog has returned.
             */
            private LayoutInflater inflater;
            private Activity activity;

            @NonNull
            @Override
            public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
                activity = getActivity();
                if (activity == null)
                    return null;
                inflater = activity.getLayoutInflater();

                @SuppressLint("InflateParams")
                View view = inflater.inflate(R.layout.colorset_chooser_dialog, null);

                cold = view.findViewById(R.id.radio_colorset_cold);
                warm = view.findViewById(R.id.radio_colorset_warm);
                neon = view.findViewById(R.id.radio_colorset_neon);
                soft = view.findViewById(R.id.radio_colorset_soft);
                random = view.findViewById(R.id.radio_colorset_random);

                View coldPallete = view.findViewById(R.id.radio_colorset_cold_pallete);
                View warmPallete = view.findViewById(R.id.radio_colorset_warm_pallete);
                View neonPallete = view.findViewById(R.id.radio_colorset_neon_pallete);
                View softPallete = view.findViewById(R.id.radio_colorset_soft_pallete);
                View randomPallete = view.findViewById(R.id.radio_colorset_random_pallete);

                Button fixColorButton = view.findViewById(R.id.fix_color_btn);

                // The check matching the renderer's current timeline is preselected; a null
                // glView, a null timeline or any other value falls back to cold.
                if (glView != null && glView.getGLRenderer().getCurrentTimeline() != null
                        && glView.getGLRenderer().getCurrentTimeline()
                        .equals(AmbientGLRenderer.CurrentTimeline.COLD)) {
                    //Select COLD
                    cold.setChecked(true);
                    // Only one of the five buttons is checked at a time, and that is kept by hand:
                    // every branch and handler checks one button and clears the other four.
                    warm.setChecked(false);
                    neon.setChecked(false);
                    soft.setChecked(false);
                    random.setChecked(false);

                } else if (glView != null && glView.getGLRenderer().getCurrentTimeline() != null
                        && glView.getGLRenderer().getCurrentTimeline()
                        .equals(AmbientGLRenderer.CurrentTimeline.WARM)) {
                    //Select WARM
                    cold.setChecked(false);
                    warm.setChecked(true);
                    neon.setChecked(false);
                    soft.setChecked(false);
                    random.setChecked(false);

                } else if (glView != null && glView.getGLRenderer().getCurrentTimeline() != null
                        && glView.getGLRenderer().getCurrentTimeline()
                        .equals(AmbientGLRenderer.CurrentTimeline.NEON)) {
                    //Select NEON
                    cold.setChecked(false);
                    warm.setChecked(false);
                    neon.setChecked(true);
                    soft.setChecked(false);
                    random.setChecked(false);

                } else if (glView != null && glView.getGLRenderer().getCurrentTimeline() != null
                        && glView.getGLRenderer().getCurrentTimeline()
                        .equals(AmbientGLRenderer.CurrentTimeline.SOFT)) {
                    //Select SOFT
                    cold.setChecked(false);
                    warm.setChecked(false);
                    neon.setChecked(false);
                    soft.setChecked(true);
                    random.setChecked(false);

                } else if (glView != null && glView.getGLRenderer().getCurrentTimeline() != null
                        && glView.getGLRenderer().getCurrentTimeline()
                        .equals(AmbientGLRenderer.CurrentTimeline.RANDOM)) {
                    //Select RANDOM
                    cold.setChecked(false);
                    warm.setChecked(false);
                    neon.setChecked(false);
                    soft.setChecked(false);
                    random.setChecked(true);
                } else {
                    //Select COLD by default
                    cold.setChecked(true);
                    warm.setChecked(false);
                    neon.setChecked(false);
                    soft.setChecked(false);
                    random.setChecked(false);
                }

                MainActivity mainActivity1 = (MainActivity) getActivity();
                if (mainActivity1 != null) {
                    // The banner goes into the container with id adView_color inside this dialog's
                    // view.
                    mainActivity1.adsAdapter.loadAndShowBanner(view, R.id.adView_color);
                }

                // The cold set is never gated, so its button and palette select it directly.
                cold.setOnClickListener(v -> {
                    //Select COLD
                    cold.setChecked(true);
                    warm.setChecked(false);
                    neon.setChecked(false);
                    soft.setChecked(false);
                    random.setChecked(false);
                });
                coldPallete.setOnClickListener(v -> {
                    //Select COLD
                    cold.setChecked(true);
                    warm.setChecked(false);
                    neon.setChecked(false);
                    soft.setChecked(false);
                    random.setChecked(false);
                });
                warm.setOnClickListener(v -> {
                    // Each gated set is keyed by its number: warm 2, neon 3, soft 4, random 5.
                    // When a set is locked, showRewardedInterstitialForColour decides the result:
                    // true falls back to cold, false selects the set asked for.
                    if (((MainActivity) activity).getColorsEnabled(2)) {
                        //Select WARM
                        warm.setChecked(true);
                        cold.setChecked(false);
                        neon.setChecked(false);
                        soft.setChecked(false);
                        random.setChecked(false);
                    } else {
                        // For example, if the rewarded popup is shown the call returns false and
                        // warm is checked right away, while the unlock itself waits for
                        // notifyRewarded.
                        if (((MainActivity) activity).showRewardedInterstitialForColour(2)) {
                            cold.setChecked(true); //Fall back to COLD
                            warm.setChecked(false);
                            neon.setChecked(false);
                            soft.setChecked(false);
                            random.setChecked(false);
                        } else {
                            warm.setChecked(true);
                            cold.setChecked(false);
                            neon.setChecked(false);
                            soft.setChecked(false);
                            random.setChecked(false);
                        }
                    }
                });
                // Tapping a palette preview behaves the same as tapping its radio button,
                // including the unlock check.
                warmPallete.setOnClickListener(v -> {
                    if (((MainActivity) activity).getColorsEnabled(2)) {
                        //Select WARM
                        warm.setChecked(true);
                        cold.setChecked(false);
                        neon.setChecked(false);
                        soft.setChecked(false);
                        random.setChecked(false);
                    } else {
                        if (((MainActivity) activity).showRewardedInterstitialForColour(2)) {
                            cold.setChecked(true); //Fall back to COLD
                            warm.setChecked(false);
                            neon.setChecked(false);
                            soft.setChecked(false);
                            random.setChecked(false);
                        } else {
                            warm.setChecked(true);
                            cold.setChecked(false);
                            neon.setChecked(false);
                            soft.setChecked(false);
                            random.setChecked(false);
                        }
                    }
                });
                neon.setOnClickListener(v -> {
                    if (((MainActivity) activity).getColorsEnabled(3)) {
                        //Select NEON
                        neon.setChecked(true);
                        warm.setChecked(false);
                        cold.setChecked(false);
                        soft.setChecked(false);
                        random.setChecked(false);
                    } else {
                        if (((MainActivity) activity).showRewardedInterstitialForColour(3)) {
                            cold.setChecked(true); //Fall back to COLD
                            warm.setChecked(false);
                            neon.setChecked(false);
                            soft.setChecked(false);
                            random.setChecked(false);
                        } else {
                            neon.setChecked(true);
                            warm.setChecked(false);
                            cold.setChecked(false);
                            soft.setChecked(false);
                            random.setChecked(false);
                        }
                    }
                });
                neonPallete.setOnClickListener(v -> {
                    if (((MainActivity) activity).getColorsEnabled(3)) {
                        //Select NEON
                        neon.setChecked(true);
                        warm.setChecked(false);
                        cold.setChecked(false);
                        soft.setChecked(false);
                        random.setChecked(false);
                    } else {
                        if (((MainActivity) activity).showRewardedInterstitialForColour(3)) {
                            cold.setChecked(true); //Fall back to COLD
                            warm.setChecked(false);
                            neon.setChecked(false);
                            soft.setChecked(false);
                            random.setChecked(false);
                        } else {
                            neon.setChecked(true);
                            warm.setChecked(false);
                            cold.setChecked(false);
                            soft.setChecked(false);
                            random.setChecked(false);
                        }
                    }
                });
                soft.setOnClickListener(v -> {
                    if (((MainActivity) activity).getColorsEnabled(4)) {
                        //Select SOFT
                        neon.setChecked(false);
                        warm.setChecked(false);
                        cold.setChecked(false);
                        soft.setChecked(true);
                        random.setChecked(false);
                    } else {
                        if (((MainActivity) activity).showRewardedInterstitialForColour(4)) {
                            cold.setChecked(true); //Fall back to COLD
                            warm.setChecked(false);
                            neon.setChecked(false);
                            soft.setChecked(false);
                            random.setChecked(false);
                        } else {
                            neon.setChecked(false);
                            warm.setChecked(false);
                            cold.setChecked(false);
                            soft.setChecked(true);
                            random.setChecked(false);
                        }
                    }
                });
                softPallete.setOnClickListener(v -> {
                    if (((MainActivity) activity).getColorsEnabled(4)) {
                        //Select SOFT
                        neon.setChecked(false);
                        warm.setChecked(false);
                        cold.setChecked(false);
                        soft.setChecked(true);
                        random.setChecked(false);
                    } else {
                        if (((MainActivity) activity).showRewardedInterstitialForColour(4)) {
                            cold.setChecked(true); //Fall back to COLD
                            warm.setChecked(false);
                            neon.setChecked(false);
                            soft.setChecked(false);
                            random.setChecked(false);
                        } else {
                            neon.setChecked(false);
                            warm.setChecked(false);
                            cold.setChecked(false);
                            soft.setChecked(true);
                            random.setChecked(false);
                        }
                    }
                });
                random.setOnClickListener(v -> {
                    if (((MainActivity) activity).getColorsEnabled(5)) {
                        //Select RANDOM
                        random.setChecked(true);
                        warm.setChecked(false);
                        neon.setChecked(false);
                        soft.setChecked(false);
                        cold.setChecked(false);
                    } else {
                        if (((MainActivity) activity).showRewardedInterstitialForColour(5)) {
                            cold.setChecked(true); //Fall back to COLD
                            warm.setChecked(false);
                            neon.setChecked(false);
                            soft.setChecked(false);
                            random.setChecked(false);
                        } else {
                            random.setChecked(true);
                            warm.setChecked(false);
                            neon.setChecked(false);
                            soft.setChecked(false);
                            cold.setChecked(false);
                        }
                    }
                });
                randomPallete.setOnClickListener(v -> {
                    if (((MainActivity) activity).getColorsEnabled(5)) {
                        //Select RANDOM
                        random.setChecked(true);
                        warm.setChecked(false);
                        neon.setChecked(false);
                        soft.setChecked(false);
                        cold.setChecked(false);
                    } else {
                        if (((MainActivity) activity).showRewardedInterstitialForColour(5)) {
                            cold.setChecked(true); //Fall back to COLD
                            warm.setChecked(false);
                            neon.setChecked(false);
                            soft.setChecked(false);
                            random.setChecked(false);
                        } else {
                            random.setChecked(true);
                            warm.setChecked(false);
                            neon.setChecked(false);
                            soft.setChecked(false);
                            cold.setChecked(false);
                        }
                    }
                });

                // Opens a colour-picker sub-dialog on top of this one; a colour confirmed there
                // replaces the timeline with a fixed colour.
                fixColorButton.setOnClickListener(v -> {

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    @SuppressLint("InflateParams") final View colorPickerView = inflater.inflate(R.layout.color_picker, null);

                    final ColorPicker colorPickerPicker = colorPickerView.findViewById(R.id.picker);
                    final SaturationBar colorPickerSaturation = colorPickerView.findViewById(R.id.saturationbar);
                    final ValueBar colorPickerValue = colorPickerView.findViewById(R.id.valuebar);

                    // The saturation and value bars are linked to the wheel, so getColor returns
                    // the colour after both bars have been applied.
                    colorPickerPicker.addSaturationBar(colorPickerSaturation);
                    colorPickerPicker.addValueBar(colorPickerValue);
                    colorPickerPicker.setShowOldCenterColor(false);

                    builder.setView(colorPickerView);
                    builder.setPositiveButton(android.R.string.ok,
                            (dialog, id) -> {
                                // Each channel is scaled from 0 to 255 down to 0 to 1; for example
                                // 0xFF8040 becomes about {1.0, 0.502, 0.251}.
                                float[] color = {
                                        Color.red(colorPickerPicker.getColor()) / 255f,
                                        Color.green(colorPickerPicker.getColor()) / 255f,
                                        Color.blue(colorPickerPicker.getColor()) / 255f
                                };
                                if (glView != null) {
                                    // The running timeline is stopped before the fixed colour
                                    // starts.
                                    glView.getGLRenderer().killTimeline();
                                    glView.getGLRenderer().startFixedColor(color);
                                }

                                MainActivity mainActivity = (MainActivity) getActivity();
                                if (mainActivity != null) {
                                    mainActivity.adsAdapter.delayedShowInterstitialAd(1000);
                                }
                            });
                    builder.setNegativeButton(android.R.string.cancel,
                            (dialog, id) -> {
                                MainActivity mainActivity = (MainActivity) getActivity();
                                if (mainActivity != null) {
                                    // Cancelling the picker uses a 100 ms delay, shorter than the
                                    // 1000 ms used after OK.
                                    mainActivity.adsAdapter.delayedShowInterstitialAd(100);
                                }
                            });

                    Dialog subDialog = builder.create();
                    // The sub-dialog gets the same steps as the fragment dialogs: shown
                    // unfocusable, given the activity's system UI flags, then made focusable
                    // again.
                    subDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    subDialog.show();

                    getParentFragmentManager().executePendingTransactions();
                    subDialog.getWindow().getDecorView()
                            .setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
                    subDialog.getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    // Closing the picker in any way also closes the chooser under it, so its OK
                    // handler does not run after a fixed colour was picked.
                    subDialog.setOnDismissListener(dialog -> dismiss());
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setPositiveButton(android.R.string.ok,
                        (dialog, id) -> {
                            // Without a GL view, OK closes the dialog with no effect and no
                            // interstitial request.
                            if (glView == null) {
                                return;
                            }

                            // The order follows the checked state; because only one button is
                            // checked, exactly one timeline starts after the old one is stopped.
                            if (cold.isChecked()) {
                                Log.i(getTag(), "Starting cold color set timeline...");
                                glView.getGLRenderer().killTimeline();
                                glView.getGLRenderer().startColdTimeline();
                            } else if (warm.isChecked()) {
                                Log.i(getTag(), "Starting warm color set timeline...");
                                glView.getGLRenderer().killTimeline();
                                glView.getGLRenderer().startWarmTimeline();
                            } else if (neon.isChecked()) {
                                Log.i(getTag(), "Starting neon color set timeline...");
                                glView.getGLRenderer().killTimeline();
                                glView.getGLRenderer().startNeonTimeline();
                            } else if (soft.isChecked()) {
                                Log.i(getTag(), "Starting soft color set timeline...");
                                glView.getGLRenderer().killTimeline();
                                glView.getGLRenderer().startSoftTimeline();
                            } else if (random.isChecked()) {
                                Log.i(getTag(), "Starting random color set timeline...");
                                glView.getGLRenderer().killTimeline();
                                glView.getGLRenderer().startRandomTimeline();
                            } else {
                                // Reached only if no button is checked; the old timeline keeps
                                // running and only the interstitial request below still happens.
                                Log.e(getTag(), "Unknown button source.");
                            }
                            MainActivity mainActivity = (MainActivity) getActivity();
                            if (mainActivity != null) {
                                mainActivity.adsAdapter.delayedShowInterstitialAd(1000);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel,
                                (dialog, id) -> {
                                    MainActivity mainActivity = (MainActivity) getActivity();
                                    if (mainActivity != null) {
                                        // Cancelling the chooser requests an interstitial after
                                        // 500 ms.
                                        mainActivity.adsAdapter.delayedShowInterstitialAd(500);
                                    }
                                });
                builder.setView(view);

                Dialog dialog = builder.create();

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The two-argument getColor with a theme exists from Marshmallow; older versions
                // use the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    dialog.getWindow().setBackgroundDrawable(
                            new ColorDrawable(getResources().getColor(R.color.black, null)));
                } else {
                    dialog.getWindow().setBackgroundDrawable(
                            new ColorDrawable(getResources().getColor(R.color.black)));
                }
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                // Added here and cleared by the fragment after the dialog is shown and given the
                // activity's system UI flags.
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                return dialog;
            }

            /**
             * Should be set before show; when it is null the chooser preselects cold and its OK
             * button does nothing.
             */
            public void setGLView(AmbientGLView glView) {
                this.glView = glView;
            }
        }
    }



}
