/*
 * Builds four-track playlists with chosen shuffle and repeat modes and steps through them with
 * advance and previous, checking the returned flag and the current index after each move.
 */
package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The shuffle and repeat rules of advancing through a playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private static Playlist playlist(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat)
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name").addTracks(
                new String[]{"a", "b", "c", "d"}, new String[]{"A", "B", "C", "D"}, null, null);
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void sequentialRepeatRules()
    {
        // With repeat off, previous from index 0 fails, and completing the last track at index 3
        // fails and leaves the index at 3.
        Playlist off = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertEquals(0, off.getCurrentIndex());
        assertEquals(false, off.previous());
        off.setCurrentIndex(3);
        assertEquals(false, off.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, off.getCurrentIndex());

        // When one track repeats, a completed track plays again at the same index, while a manual
        // advance still moves on to the next track.
        Playlist one = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        assertEquals(true, one.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, one.getCurrentIndex());
        assertEquals(true, one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, one.getCurrentIndex());

        // When all tracks repeat, the index wraps both ways: previous from 0 goes to 3, and
        // completing 3 goes to 0.
        Playlist all = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(true, all.previous());
        assertEquals(3, all.getCurrentIndex());
        assertEquals(true, all.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceARound()
    {
        Playlist p = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(2);
        // After shuffling from index 2, each round makes three manual advances that must reach
        // three new tracks, so four different indices are seen per round.
        p.shuffle();
        for (int round = 0; round < 2; round++)
        {
            Set<Integer> played = new HashSet<Integer>();
            played.add(p.getCurrentIndex());
            for (int i = 0; i < 3; i++)
            {
                int before = p.getCurrentIndex();
                assertEquals(true, p.advance(Playlist.AdvanceReason.MANUAL));
                played.add(p.getCurrentIndex());
                int after = p.getCurrentIndex();
                // previous must undo the advance just made, and setting the index back to after
                // lets the round go on from there.
                p.previous();
                assertEquals(before, p.getCurrentIndex());
                p.setCurrentIndex(after);
            }
            assertEquals(4, played.size());
            assertEquals(true, p.advance(Playlist.AdvanceReason.COMPLETED));
        }
        // With repeat off, three more advances reach the last track in the order and the fourth
        // one fails; after switching to sequential, index 1 then advances to 2.
        p.repeatMode = Playlist.RepeatMode.OFF;
        for (int i = 0; i < 3; i++)
            p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(false, p.advance(Playlist.AdvanceReason.MANUAL));
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(1);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
    }
}
