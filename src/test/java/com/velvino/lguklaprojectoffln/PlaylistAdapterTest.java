/*
 * Builds a two-track playlist and shows it through PlaylistAdapter in a RecyclerView inside a
 * small activity that acts as both listeners. The tests check the row titles and which row is
 * marked current, and that a tap and a long press report the row's position. Setup idles the main
 * looper so that rows are bound before the tests look them up.
 */
package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

	/**
	 * Keeps the last position each listener received; -1 means that listener has not been called.
	 */
	public static class Screen extends Activity
			implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
		int clicked = -1;
		int menuFor = -1;

		@Override
		public void onItemClick(int position) {
			clicked = position;
		}

		@Override
		public void onCreateItemContextMenu(ContextMenu menu, int position) {
			menuFor = position;
		}
	}

	private Screen screen;
	private RecyclerView recycler;

	@Before
	public void showTwoTracks() {
		Playlist playlist = new Playlist.PlaylistBuilder("Audio540152/playlist_1", "Tones")
				.addTracks(new String[] { "audio/tone_a.ogg", "audio/tone_b.ogg" }, new String[] { "Tone A", "Tone B" },
						new String[] { "", "" }, new String[] { "asset", "asset" })
				.build();
		// Index 1 is the track whose row the adapter should mark as activated.
		playlist.setCurrentIndex(1);
		screen = Robolectric.buildActivity(Screen.class).setup().get();
		recycler = new RecyclerView(screen);
		recycler.setLayoutManager(new LinearLayoutManager(screen));
		recycler.setAdapter(new PlaylistAdapter(screen, screen, screen, playlist, R.layout.audio_list_row_audio540152));
		screen.setContentView(recycler);
		// Without this idle the RecyclerView has not been laid out, so row would have no view
		// holder to return.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the bound row view for an adapter position, which works only for rows already laid
	 * out.
	 */
	private View row(int position) {
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void rowsShowTheTitlesAndMarkTheCurrentTrack() {
		assertEquals("Tone A", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
		assertEquals("Tone B", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
		assertFalse(row(0).isActivated());
		assertTrue(row(1).isActivated());
	}

	@Test
	public void tapAndLongPressReachTheListeners() {
		row(1).performClick();
		assertEquals(1, screen.clicked);
		row(0).performLongClick();
		assertEquals(0, screen.menuFor);
	}
}
