/*
 * Holds a playlist's own fields and its tracks in four parallel arrays, plus two workers that each
 * produce a Playlist. PlaylistLoader reads back the JSON that its save method writes to a file in
 * the app's files folder. PlaylistExpander appends tracks to arrays it holds and then builds a
 * Playlist from them. Both workers share Task's state, moving it through RUNNING to DONE or FAILED
 * with finish, and once a task is CANCELLED, finish leaves it that way.
 */
package com.ralsania;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A playlist: its own fields and its tracks, one entry of files, titles, descriptions and
 * trackTypes each.
 */
public final class Playlist {
	String id;
	String name;
	String description = "";
	String category = "";
	String artwork = "";
	String options = "";
	/**
	 * These start as empty arrays rather than null, so a playlist with no tracks still has
	 * length-zero arrays that can be saved or joined.
	 */
	String[] files = new String[0];
	String[] titles = new String[0];
	String[] descriptions = new String[0];
	String[] trackTypes = new String[0];

	/**
	 * What the loader and the expander share: a state that the playlist manager's main thread
	 * may set to CANCELLED while the worker thread runs.
	 */
	static class Task {
		enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Declared volatile so that a state written on one thread, such as CANCELLED from the main
		 * thread, is seen by the next read on the other thread.
		 */
		volatile State state = State.PENDING;

		boolean isPending() {
			return state == State.PENDING;
		}

		boolean isRunning() {
			return state == State.RUNNING;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		boolean hasFailed() {
			return state == State.FAILED;
		}

		/**
		 * A cancelled task stays cancelled.
		 */
		synchronized void finish(State end) {
			// This check lets a cancel that came in while the worker ran outlast any RUNNING, DONE
			// or FAILED that the worker sets afterwards.
			if (state != State.CANCELLED) {
				state = end;
			}
		}
	}

	/**
	 * Loads a playlist from a file in the app's files folder, or saves one there as JSON.
	 */
	static final class PlaylistLoader extends Task {
		// The file's time, set by open.
		long timestamp;
		private final Playlist playlist;
		private byte[] data;

		PlaylistLoader() {
			this(null);
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Must run before read, which parses the bytes kept here. A missing file throws before
		 * finish is reached, so the task stays PENDING.
		 */
		void open(Context context, String filename) throws IOException {
			File file = context.getFileStreamPath(filename);
			if (!file.exists()) {
				throw new FileNotFoundException(file.getPath());
			}
			finish(State.RUNNING);
			timestamp = file.lastModified();
			// The buffer is sized from the file's length at this moment. readFully either fills it
			// exactly or throws EOFException if the file ends sooner.
			data = new byte[(int) file.length()];
			try (FileInputStream in = new FileInputStream(file)) {
				new DataInputStream(in).readFully(data);
			}
		}

		Playlist read(Context context) throws IOException {
			try {
				// Decodes as UTF-8, the encoding that save writes. Every key is required: a
				// missing one throws JSONException, which marks the task FAILED and reaches the
				// caller as an IOException.
				JSONObject json = new JSONObject(new String(data, "UTF-8"));
				Playlist result = new Playlist();
				result.id = json.getString("id");
				result.name = json.getString("name");
				result.description = json.getString("description");
				result.category = json.getString("category");
				result.artwork = json.getString("artwork");
				result.options = json.getString("options");
				result.files = strings(json.getJSONArray("files"));
				result.titles = strings(json.getJSONArray("titles"));
				result.descriptions = strings(json.getJSONArray("descriptions"));
				result.trackTypes = strings(json.getJSONArray("trackTypes"));
				finish(State.DONE);
				return result;
			} catch (JSONException e) {
				finish(State.FAILED);
				throw new IOException(e);
			}
		}

		/**
		 * Writes the playlist given to the one-argument constructor, so it needs a loader built
		 * with a playlist.
		 */
		void save(Context context, String filename) throws IOException {
			finish(State.RUNNING);
			// Opening a FileOutputStream this way truncates any earlier file of the same name, so
			// a shorter save leaves no old bytes behind.
			try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
				JSONObject json = new JSONObject()
					.put("id", playlist.id)
					.put("name", playlist.name)
					.put("description", playlist.description)
					.put("category", playlist.category)
					.put("artwork", playlist.artwork)
					.put("options", playlist.options)
					.put("files", new JSONArray(playlist.files))
					.put("titles", new JSONArray(playlist.titles))
					.put("descriptions", new JSONArray(playlist.descriptions))
					.put("trackTypes", new JSONArray(playlist.trackTypes));
				out.write(json.toString().getBytes("UTF-8"));
				finish(State.DONE);
			} catch (JSONException | IOException e) {
				finish(State.FAILED);
				// Rethrows an IOException unchanged and wraps a JSONException, so callers only
				// handle IOException.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		/**
		 * Copies the elements in order. An empty JSON array gives a length-zero array.
		 */
		private static String[] strings(JSONArray array) throws JSONException {
			String[] result = new String[array.length()];
			for (int i = 0; i < result.length; i++) {
				result[i] = array.getString(i);
			}
			return result;
		}
	}

	/**
	 * Builds a playlist from the tracks it holds and the tracks that expand adds to them.
	 */
	static final class PlaylistExpander extends Task {
		final String id;
		final String name;
		String description = "";
		String category = "";
		String artwork = "";
		String options = "";
		String[] files = new String[0];
		String[] titles = new String[0];
		String[] descriptions = new String[0];
		String[] trackTypes = new String[0];

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Appends each given array to the one held, keeping order: holding 2 files and adding 3
		 * gives 5, with the new ones at indices 2 to 4. Entries stay aligned across the four
		 * arrays only when the four arguments have equal lengths. Returns this, so a call can
		 * chain straight into build.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			finish(State.RUNNING);
			this.files = join(this.files, files);
			this.titles = join(this.titles, titles);
			this.descriptions = join(this.descriptions, descriptions);
			this.trackTypes = join(this.trackTypes, trackTypes);
			return this;
		}

		/**
		 * The playlist receives the expander's array objects, not copies. Because a later expand
		 * replaces those arrays with new ones, it doesn't alter a playlist that was already built.
		 */
		Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.description = description;
			playlist.category = category;
			playlist.artwork = artwork;
			playlist.options = options;
			playlist.files = files;
			playlist.titles = titles;
			playlist.descriptions = descriptions;
			playlist.trackTypes = trackTypes;
			finish(State.DONE);
			return playlist;
		}

		void cancel() {
			// Sets the state directly rather than through finish, so it takes effect whatever the
			// current state is. Any later finish then leaves it CANCELLED.
			state = State.CANCELLED;
		}

		private static String[] join(String[] first, String[] second) {
			String[] result = new String[first.length + second.length];
			System.arraycopy(first, 0, result, 0, first.length);
			System.arraycopy(second, 0, result, first.length, second.length);
			return result;
		}
	}
}
