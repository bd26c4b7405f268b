/*
 * Checks, for each section screen, that a tapped track plays through AudioService and that the
 * pause and play buttons, the time labels and the seek bar follow it. Every action goes through
 * the ScreenTest helpers, which act on the screen and then call settle() so that started service
 * intents reach the real services. Further tests cover the service bindings across stop and
 * restart, the blinking of the paused time, recreation after a launch that carries an
 * AutoPlayTrack extra, and a launch while another section is already playing.
 */
package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Job: a tapped track plays through AudioService; the controls, time labels and seek bar follow it.
 * Each start binds AudioService and AudioCacheService, each stop releases them.
 */
public class ScreenPlaybackTest extends ScreenTest
{
    public ScreenPlaybackTest(String section)
    {
        super(section);
    }

    /**
     * Advances the main looper clock so delayed runnables such as the time label updates and the
     * blink fire, then delivers any service intents they started.
     */
    private void wait(int millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    @Test
    public void playsPausesResumesSkipsSeeksAndStops()
    {
        open();
        // Row 1 is "Tone B", which ScreenTest registers as 3000 ms long; that length is why the
        // total label reads 0:03.
        tap(1);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals("Tone B", audio.getCurrentItem().title);
        // After 1200 ms of looper time the current label must read 0:01, with the seconds shown as
        // a whole number.
        wait(1200);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        // The visibility is read before the wait and again after 600 ms; a different value proves
        // that the label toggled while paused.
        int shown = screen.findViewById(R.id.time_current).getVisibility();
        wait(600);
        assertNotEquals("the paused time blinks", shown, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; the assertion expects
        // progress 2500 to land at 2500 ms, allowing up to 100 ms above it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        settle();
        assertTrue("seeks to 2.5 s", audio.getPosition() >= 2500 && audio.getPosition() < 2600);

        // Previous from Tone B goes back to Tone A, and next then returns to Tone B.
        click(R.id.prev);
        assertEquals("Tone A", audio.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Tone B", audio.getCurrentItem().title);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
    }

    /** Opens the screen as a launch that asks for a track to be played. */
    private void launchAskingFor(int track) throws ClassNotFoundException
    {
        // Builds the section's activity class directly, skipping the launcher, so the intent can
        // carry the AutoPlayTrack extra.
        Class<? extends Activity> type = Class.forName("com.velvino.lguklaprojectoffln.Audio" + section).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(type, new Intent(app, type).putExtra("AutoPlayTrack", track));
        screen = controller.setup().get();
        settle();
    }

    @Test
    public void releasesItsBindingsWhenStoppedBeforeTheServicesConnectOrAfterTheyDisconnect()
    {
        open();
        // Robolectric otherwise calls onServiceDisconnected on unbind; turning that off lets the
        // test see the screen's own unbinding.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a phone
        // A copy, because the shadow's list changes as the screen unbinds and binds again; it is
        // compared as a set later.
        List<ServiceConnection> connections = new ArrayList<ServiceConnection>(shadowOf(app).getBoundServiceConnections());
        // The stop inside stopAndStartAgain then happens after bindService but before any
        // onServiceConnected, which is the first case under test.
        controller.pause().stop().restart(); // binds; the connections arrive only when the looper runs
        stopAndStartAgain(connections);
        for(ServiceConnection connection : connections)
            connection.onServiceDisconnected(null); // the services went away; the bindings stay
        stopAndStartAgain(connections);
    }

    private void stopAndStartAgain(List<ServiceConnection> connections)
    {
        // Counts the unbinds made so far so that only this stop's unbinds are compared.
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        controller.stop();
        assertEquals("each binding released once", connections.size(), shadowOf(app).getUnboundServiceConnections().size() - unbound);
        assertTrue("nothing stays bound", shadowOf(app).getBoundServiceConnections().isEmpty());
        controller.restart();
        settle();
        assertEquals("bound again", connections.size(), shadowOf(app).getBoundServiceConnections().size());
        // Beyond equal counts, the very same ServiceConnection objects must be bound again.
        assertEquals(new HashSet<ServiceConnection>(connections), new HashSet<ServiceConnection>(shadowOf(app).getBoundServiceConnections()));
    }

    @Test
    public void thePausedTimeRestsWhileStoppedAndBlinksAgainAfter()
    {
        open();
        tap(1);
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // Stopping while paused must halt the blink and leave the label as it is.
        controller.pause().stop();
        int shown = time.getVisibility();
        // Four 250 ms steps cover one second without any change.
        for(int i = 0; i < 4; i++)
        {
            wait(250);
            assertEquals("no blink while stopped", shown, time.getVisibility());
        }
        controller.restart().resume();
        settle();
        shown = time.getVisibility();
        wait(600);
        assertNotEquals("the paused time blinks again", shown, time.getVisibility());
    }

    @Test
    public void rotationDoesNotRestartTheTrackTheLaunchAskedFor() throws ClassNotFoundException
    {
        // The launch asks for track 1 and the row is tapped as well, so Tone B is already playing
        // when the screen is recreated.
        launchAskingFor(1);
        tap(1);
        wait(1200);
        screen = controller.recreate().get();
        settle();
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        // A position of at least 1200 ms shows that recreation did not start the requested track
        // again from zero.
        assertTrue("kept playing from " + audio.getPosition(), audio.getPosition() >= 1200);
        menu(R.id.stop);
        // After a stop, recreating must not use the launch extra to start playback again.
        screen = controller.recreate().get();
        settle();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
    }

    @Test
    public void theTrackTheLaunchAskedForDoesNotReplaceAnotherSectionPlaying() throws ClassNotFoundException
    {
        // Picks a section other than the one under test, so that the service holds a foreign
        // playlist.
        open(section.equals("540245") ? "540246" : "540245");
        tap(1);
        // The other screen is destroyed while its track keeps playing in the service.
        controller.pause().stop().destroy();
        launchAskingFor(0);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals("Tone B", audio.getCurrentItem().title);
        // Playlist ids of a section start with "Audio" + section + "/", so this checks that the
        // foreign playlist was kept.
        assertFalse(audio.getPlaylist().id.startsWith("Audio" + section + "/"));
    }
}
