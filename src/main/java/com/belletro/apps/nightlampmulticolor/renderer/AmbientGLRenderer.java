/*
 * Paints the whole GL surface in one clear color that moves through a palette over time. Each
 * palette start method builds a Universal Tween Engine sequence of eased tweens on the shared
 * ColorSet, with one tween per palette color and a hold after each. It stores the sequence in
 * timeline and starts it on tweenManager. Every onDrawFrame measures the seconds since the last
 * frame, clears with the current channels, then advances the manager by that time, which moves the
 * channels for the next frame. onSurfaceCreated must run first, because the pause, reset and kill
 * methods act on whatever timeline was built last.
 */
package com.belletro.apps.nightlampmulticolor.renderer;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenEquations;
import aurelienribon.tweenengine.TweenManager;

import com.belletro.apps.nightlampmulticolor.entity.ColorSet;
import com.belletro.apps.nightlampmulticolor.tween.ColorSetAccessor;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class AmbientGLRenderer implements GLSurfaceView.Renderer {
    /**
     * Holds every running tween; nothing moves unless onDrawFrame calls update on it.
     */
    private TweenManager tweenManager = new TweenManager();
    /**
     * The sequence last built by a start method; it is null until onSurfaceCreated runs.
     */
    private Timeline timeline;
    private ColorSet colorSet = new ColorSet();
    /**
     * Records which start method built timeline, so resetTimeline can rebuild the same kind of
     * sequence.
     */
    private CurrentTimeline currentTimeline = CurrentTimeline.COLD;

    /**
     * Timestamp in seconds of the previous frame, used to compute the step for each frame.
     */
    private double mCurrentTime = 0;
    /**
     * Durations in seconds, read only while a sequence is being built; changing them affects the
     * next build, not the running sequence.
     */
    private float colorPauseSeconds = 6f;
    private float colorTransitionTime = 1f;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Set the background frame color
        GLES20.glClearColor(0f, 0f, 0f, 1.0f);

        // A surface made again after a lost GL context keeps the running timeline and its color.
        if (timeline != null) {
            // Resetting the clock here stops the first frame after recreation from passing the
            // whole gap since the last frame to the tweens, which would jump the color ahead.
            mCurrentTime = getSystemSeconds();
            return;
        }

        //Start color
        colorSet.setColorSetColor(ColorSet.ColorSetCold.DEEP_GREENY_SEA);

        //Tweenmanager
        Tween.registerAccessor(ColorSet.class, new ColorSetAccessor());
        Tween.set(colorSet, ColorSetAccessor.COLOR).target(
                colorSet.getCurrentRed(),
                colorSet.getCurrentGreen(),
                colorSet.getCurrentBlue());

        // The start color equals the cold palette's first entry, so the first one-second tween
        // ends where it began, and the first visible change comes with the second color.
        startColdTimeline();

        //Set the time for the renderer
        mCurrentTime = getSystemSeconds();
    }

    /**
     * Kills the running sequence and builds a fresh one for the same palette, which is how new
     * pause or transition times take effect; a random sequence also gets a new seed. FIXED has no
     * case, so a fixed color is left as it is.
     */
    public void resetTimeline(){
        switch (currentTimeline){
            case COLD:
                timeline.kill();
                startColdTimeline();
                break;
            case WARM:
                timeline.kill();
                startWarmTimeline();
                break;
            case NEON:
                timeline.kill();
                startNeonTimeline();
                break;
            case SOFT:
                timeline.kill();
                startSoftTimeline();
                break;
            case RANDOM:
                timeline.kill();
                startRandomTimeline();
                break;
        }
    }

    public float getColorPauseSeconds() {
        return colorPauseSeconds;
    }

    public void setColorPauseSeconds(float colorPauseSeconds) {
        this.colorPauseSeconds = colorPauseSeconds;
        // Clamps to a floor of 0.1 s: 0 or −3 become 0.1, while 0.5 stays 0.5.
        if (colorPauseSeconds <= 0.1f){
            this.colorPauseSeconds = 0.1f;
        }
    }

    public float getColorTransitionTime() {
        return colorTransitionTime;
    }

    public void setColorTransitionTime(float colorTransitionTime) {
        this.colorTransitionTime = colorTransitionTime;
        // Same 0.1 s floor as the pause, so each transition tween keeps a positive duration.
        if (colorTransitionTime <= 0.1f){
            this.colorTransitionTime = 0.1f;
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        //Time increments
        double currentTime = getSystemSeconds();
        // Real time between frames in seconds, about 0.0167 at 60 frames per second; the tweens
        // advance by this amount, so the speed of the color change does not depend on frame rate.
        float elapsedTime = (float) (currentTime - mCurrentTime);
        mCurrentTime = currentTime;

        // Redraw background color
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // The new clear color is set after glClear, so the next frame's clear paints it; each
        // frame shows the channels as they stood after the previous update.
        GLES20.glClearColor(colorSet.getCurrentRed(),
                colorSet.getCurrentGreen(),
                colorSet.getCurrentBlue(),
                1f);

        //Update Tweens
        tweenManager.update(elapsedTime);
    }

    /**
     * Toggles the pause; returns true when the sequence is now paused and false when it has just
     * resumed.
     */
    public boolean pauseTimeline(){
        if (timeline.isPaused()){
            timeline.resume();
            return false;
        }else{
            timeline.pause();
            return true;
        }
    }

    public void killTimeline(){
        timeline.kill();
    }

    /**
     * Each color is a transition followed by a hold. With 15 colors, 1 s transitions and 6 s
     * pauses, one pass lasts 15 × 7 = 105 s. repeat(Tween.INFINITY, 1f) then loops it forever with
     * a 1 s delay between passes. The previous timeline is not killed here; resetTimeline does
     * that first.
     */
    public void startColdTimeline() {
        timeline = Timeline.createSequence();

        for (int i = 0; i < ColorSet.ColorSetCold.values().length; i++){
            timeline.push(Tween.to(colorSet, ColorSetAccessor.COLOR, colorTransitionTime)
                    .target(ColorSet.ColorSetCold.values()[i].getRGB())
                    .ease(TweenEquations.easeInOutSine))
                    .pushPause(colorPauseSeconds);
        }
        timeline.repeat(Tween.INFINITY,1f);
        //Start timeline
        timeline.start(tweenManager);
        currentTimeline = CurrentTimeline.COLD;
    }

    /**
     * Same layout, timing and infinite repeat as the cold sequence, using the hot palette.
     */
    public void startWarmTimeline(){
        timeline = Timeline.createSequence();
        for (int i = 0; i < ColorSet.ColorSetHot.values().length; i++){
            timeline.push(Tween.to(colorSet, ColorSetAccessor.COLOR, colorTransitionTime)
                    .target(ColorSet.ColorSetHot.values()[i].getRGB())
                    .ease(TweenEquations.easeInOutSine))
                    .pushPause(colorPauseSeconds);
        }
        timeline.repeat(Tween.INFINITY,1f);
        //Start timeline
        timeline.start(tweenManager);
        currentTimeline = CurrentTimeline.WARM;
    }

    public void startNeonTimeline(){
        timeline = Timeline.createSequence();
        for (int i = 0; i < ColorSet.ColorSetNeon.values().length; i++){
            timeline.push(Tween.to(colorSet, ColorSetAccessor.COLOR, colorTransitionTime)
                    .target(ColorSet.ColorSetNeon.values()[i].getRGB())
                    .ease(TweenEquations.easeInOutSine))
                    .pushPause(colorPauseSeconds);
        }
        timeline.repeat(Tween.INFINITY,1f);
        //Start timeline
        timeline.start(tweenManager);
        currentTimeline = CurrentTimeline.NEON;
    }

    public void startSoftTimeline(){
        timeline = Timeline.createSequence();
        for (int i = 0; i < ColorSet.ColorSetSoft.values().length; i++){
            timeline.push(Tween.to(colorSet, ColorSetAccessor.COLOR, colorTransitionTime)
                    .target(ColorSet.ColorSetSoft.values()[i].getRGB())
                    .ease(TweenEquations.easeInOutSine))
                    .pushPause(colorPauseSeconds);
        }
        timeline.repeat(Tween.INFINITY,1f);
        //Start timeline
        timeline.start(tweenManager);
        currentTimeline = CurrentTimeline.SOFT;
    }

    public void startRandomTimeline(){
        timeline = Timeline.createSequence();
        // Seeded with the current millisecond, so each rebuild draws a different order of colors.
        ColorSet.ColorSetRandom colorSetRandom = new ColorSet.ColorSetRandom(System.currentTimeMillis());
        // Loops values.length times, 45 with the current palettes, but each step draws a random
        // color rather than values[i]. Colors are fixed when the tweens are built, so every repeat
        // replays the same random order.
        for (int i = 0; i < ColorSet.ColorSetRandom.values.length; i++){
            timeline.push(Tween.to(colorSet, ColorSetAccessor.COLOR, colorTransitionTime)
                    .target(colorSetRandom.getRGB())
                    .ease(TweenEquations.easeInOutSine))
                    .pushPause(colorPauseSeconds);
        }
        timeline.repeat(Tween.INFINITY,1f);
        //Start timeline
        timeline.start(tweenManager);
        currentTimeline = CurrentTimeline.RANDOM;
    }

    /**
     * A sequence with one tween and no hold or repeat: after colorTransitionTime the channels rest
     * at rgb, which must hold three values in 0–1.
     */
    public void startFixedColor(float[] rgb){
        timeline = Timeline.createSequence();
        timeline.push(Tween.to(colorSet, ColorSetAccessor.COLOR, colorTransitionTime)
                .target(rgb)
                .ease(TweenEquations.easeInOutSine));
        //Start timeline
        timeline.start(tweenManager);
        currentTimeline = CurrentTimeline.FIXED;
    }


    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The clear fills the whole surface, so a resize only needs the viewport to follow the new
        // size.
        GLES20.glViewport(0, 0, width, height);
    }

    public CurrentTimeline getCurrentTimeline() {
        return currentTimeline;
    }

    // A double keeps frame steps exact after days of uptime, where a float's would round.
    private double getSystemSeconds() {
        return System.nanoTime() / 1000000000d;
    }

    /**
     * FIXED marks a sequence built by startFixedColor, which resetTimeline does not rebuild.
     */
    public enum CurrentTimeline{
        COLD, WARM, NEON, SOFT, RANDOM, FIXED
    }
}
