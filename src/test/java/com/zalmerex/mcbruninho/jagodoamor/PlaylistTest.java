/*
 * Saves a Playlist with PlaylistLoader and loads it back, then compares every instance field by
 * reflection. Each field is first set to a value made from its name, so any field that save or
 * load skips fails the test under that field's name.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  /** Save writes, and load reads back, every field the managers carry: each is set to its name. */
  @Test
  public void loadReadsBackEveryFieldSaved() throws Exception {
    final Application app = RuntimeEnvironment.getApplication();
    final Playlist saved = new Playlist();
    // Static fields are skipped, because they are not part of any one playlist.
    for (Field field : Playlist.class.getDeclaredFields()) {
      if (Modifier.isStatic(field.getModifiers())) {
        continue;
      }
      if (field.getType() == String[].class) {
        // Two-element arrays check that every element is written and read back, not just the
        // first.
        field.set(saved, new String[] {field.getName(), "2"});
      } else if (field.getType() == long.class) {
        field.set(saved, 42L);
      } else {
        // Any other field type is given its name as a String, so this branch holds only while the
        // remaining fields are Strings.
        field.set(saved, field.getName());
      }
    }
    new Playlist.PlaylistLoader(saved).save(app, "all");
    final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(app, "all");
    final Playlist loaded = loader.createPlaylist(app);
    for (Field field : Playlist.class.getDeclaredFields()) {
      if (!Modifier.isStatic(field.getModifiers())) {
        // Wrapping each value in a one-element array lets deepEquals compare arrays by content and
        // other values with equals.
        assertTrue(field.getName(), Arrays.deepEquals(new Object[] {field.get(saved)}, new Object[] {field.get(loaded)}));
      }
    }
  }
}
