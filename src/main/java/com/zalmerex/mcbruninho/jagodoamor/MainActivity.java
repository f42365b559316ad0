/*
 * Launcher list. onCreate shows the simple class names of SCREENS, and a click starts the class at
 * the same position, so the list order and the SCREENS order are one.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the twelve audio screens and opens the chosen one.
 */
public class MainActivity extends ListActivity {
    /**
     * An entry here is both listed and opened. startActivity succeeds only for classes the
     * manifest declares as activities.
     */
    static final Class<?>[] SCREENS = {Audio297298.class, Audio297299.class, Audio297300.class, Audio297302.class,
            Audio297303.class, Audio297304.class, Audio297305.class, Audio297307.class, Audio299884.class,
            Audio333230.class, Audio348443.class, Audio351051.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] names = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            // These simple names are also the playlist file names that AudioScreen uses.
            names[i] = SCREENS[i].getSimpleName();
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        startActivity(new Intent(this, SCREENS[position]));
    }
}
