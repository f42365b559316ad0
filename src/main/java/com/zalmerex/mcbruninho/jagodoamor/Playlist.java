/*
 * Playlists cross threads and files as JSON. toJson and fromJson form one pair, used both by
 * PlaylistLoader, which reads or writes the app-private file, and by PlaylistExpander, which
 * builds a fresh playlist through the same round trip. Null fields are left out on write and come
 * back null on read. The nested classes each keep volatile state, so a manager can cancel from the
 * main thread while its worker thread runs.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A playlist: its id, the title it is expanded under, its tracks as four parallel lists, and the
 * metadata the playlist managers carry from one playlist to the next. Any field may be null; a
 * shell playlist has only its id.
 */
class Playlist {
    String id;
    String title;
    String[] files;
    String[] titles;
    String[] descriptions;
    String[] trackTypes;
    String description, author, creator, artist, genre, category, coverArt, imageUrl, image, artwork,
            coverImage, version, language, location, subtitle, date, status;
    long timeOfSaving;

    private JSONObject toJson() {
        try {
            // JSONObject.put with a null value removes the name, so every null string or array is
            // simply absent from the JSON.
            return new JSONObject().put("id", id).put("title", title)
                    .put("files", toJson(files)).put("titles", toJson(titles))
                    .put("descriptions", toJson(descriptions)).put("trackTypes", toJson(trackTypes))
                    .put("description", description).put("author", author).put("creator", creator)
                    .put("artist", artist).put("genre", genre).put("category", category)
                    .put("coverArt", coverArt).put("imageUrl", imageUrl).put("image", image)
                    .put("artwork", artwork).put("coverImage", coverImage).put("version", version)
                    .put("language", language).put("location", location).put("subtitle", subtitle)
                    .put("date", date).put("status", status).put("timeOfSaving", timeOfSaving);
        } catch (JSONException e) {
            // put fails only on a null name or a number that is not finite; there are none.
            throw new IllegalStateException(e);
        }
    }

    /** Reads back whatever toJson wrote; a key it left out, because its value was null, stays null. */
    private static Playlist fromJson(JSONObject json) {
        Playlist playlist = new Playlist();
        // optString with a null fallback turns an absent key into null rather than an empty
        // string.
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.files = fromJson(json.optJSONArray("files"));
        playlist.titles = fromJson(json.optJSONArray("titles"));
        playlist.descriptions = fromJson(json.optJSONArray("descriptions"));
        playlist.trackTypes = fromJson(json.optJSONArray("trackTypes"));
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.creator = json.optString("creator", null);
        playlist.artist = json.optString("artist", null);
        playlist.genre = json.optString("genre", null);
        playlist.category = json.optString("category", null);
        playlist.coverArt = json.optString("coverArt", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.image = json.optString("image", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.coverImage = json.optString("coverImage", null);
        playlist.version = json.optString("version", null);
        playlist.language = json.optString("language", null);
        playlist.location = json.optString("location", null);
        playlist.subtitle = json.optString("subtitle", null);
        playlist.date = json.optString("date", null);
        playlist.status = json.optString("status", null);
        // optLong gives 0 when timeOfSaving is absent.
        playlist.timeOfSaving = json.optLong("timeOfSaving");
        return playlist;
    }

    private static JSONArray toJson(String[] strings) {
        if (strings == null) {
            // A null list stays null, so the caller's put drops the key.
            return null;
        }
        JSONArray array = new JSONArray();
        for (String string : strings) {
            array.put(string);
        }
        return array;
    }

    private static String[] fromJson(JSONArray array) {
        if (array == null) {
            // An absent array gives a null list, matching what toJson wrote for one.
            return null;
        }
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.optString(i, null);
        }
        return strings;
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's private storage. The
     * managers set state to CANCELLED from the main thread while load runs on their worker thread.
     */
    static class PlaylistLoader {
        /**
         * PENDING until load or save begins, then LOADING or SAVING, ending as DONE or FAILED.
         * CANCELLED can be set from outside at any point, and finish never overwrites it.
         */
        enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * volatile because it is written on the main thread and read on the worker thread.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** The loaded file's last-modified time, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its last-modified time, unless the loader was cancelled before it
         * started. Throws FileNotFoundException when the file is absent, and an IOException when
         * it cannot be read or is not a playlist.
         */
        void load(Context context, String filename) throws IOException {
            // A cancel made before load starts skips the read entirely, so json and timestamp stay
            // unset.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.LOADING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Newlines are put back; the JSON parser ignores them between tokens.
                    text.append(line).append('\n');
                }
                // Taken only after the file opened, so a missing file never sets it.
                timestamp = context.getFileStreamPath(filename).lastModified();
                json = new JSONObject(text.toString());
            } catch (IOException e) {
                // The state is FAILED before the exception leaves, so hasFailed is already true
                // for a caller that catches it.
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // A parse failure is rethrown as an IOException, so callers handle one exception
                // type.
                throw new IOException(e);
            }
            // A cancel that arrived during the read leaves the state CANCELLED, even though json
            // was read.
            finish();
        }

        /** Makes the playlist that load read. */
        Playlist createPlaylist(Context context) {
            return fromJson(json);
        }

        /** Writes the playlist given to the constructor, replacing the file. */
        void save(Context context, String filename) throws IOException {
            // Unlike load, save starts whatever the state, and replaces PENDING or CANCELLED with
            // SAVING.
            state = LoaderState.SAVING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // MODE_PRIVATE replaces the whole file.
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            finish();
        }

        /** A cancel that came in while the work ran is kept. */
        private void finish() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.DONE;
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isRunning() {
            // True only while work is in progress; DONE, FAILED and CANCELLED all count as not
            // running.
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }

    /**
     * Builds a new playlist from an id and a title: the managers first set on it the previous
     * playlist's metadata, and some also its track lists, which addTracks then extends.
     */
    static class PlaylistExpander extends Playlist {
        /**
         * The three flags are volatile, so a flag set on one thread is seen by the others.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Appends the given tracks after any already set, unless the expander was cancelled. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Any call marks the expander as started, even a cancelled one, so isPending turns
            // false.
            started = true;
            if (!cancelled) {
                // The four lists are appended separately, so they stay parallel only when the four
                // arrays given have equal lengths.
                this.files = append(this.files, files);
                this.titles = append(this.titles, titles);
                this.descriptions = append(this.descriptions, descriptions);
                this.trackTypes = append(this.trackTypes, trackTypes);
            }
            return this;
        }

        private static String[] append(String[] list, String[] added) {
            int count = (list == null) ? 0 : list.length;
            // Example: a list of 2 plus 3 added gives 5, with the added items at indexes 2 to 4. A
            // null list counts as empty, but added must not be null.
            String[] all = new String[count + added.length];
            if (list != null) {
                System.arraycopy(list, 0, all, 0, count);
            }
            System.arraycopy(added, 0, all, count, added.length);
            return all;
        }

        /** Returns the new playlist, or null once cancelled. */
        Playlist build() {
            started = true;
            Playlist playlist = null;
            if (!cancelled) {
                // Through the same JSON as save, so the new playlist has every field.
                playlist = fromJson(((Playlist) this).toJson());
            }
            // finished is set even when cancelled, so isRunning turns false either way.
            finished = true;
            return playlist;
        }

        void cancel() {
            // Takes effect only on later addTracks or build calls; tracks already appended remain.
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return started && !finished;
        }

        boolean isFinished() {
            return finished;
        }
    }
}
