/*
 * Opens MainActivity under Robolectric, prints and checks its list of twelve screen names in
 * order, with Audio297296 absent, then clicks each row and checks which activity it starts. The
 * output shows what the app presents at start.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: `mvn -q test -Dtest=StartAppTest` opens it and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Test
    public void startListsTheTwelveScreensAndOpensTheChosenOne() {
        MainActivity start = Robolectric.setupActivity(MainActivity.class);
        ListView list = start.getListView();
        List<String> shown = new ArrayList<>();
        System.out.println("\n" + start.getTitle() + " starts with a list of " + list.getCount() + " audio screens:");
        for (int i = 0; i < list.getCount(); i++) {
            // Passing null as convertView makes the adapter build a new row; the cast holds only
            // while each row is a TextView.
            shown.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
            System.out.println(String.format("  %2d. %s", i + 1, shown.get(i)));
        }
        assertEquals(Arrays.asList("Audio297298", "Audio297299", "Audio297300", "Audio297302", "Audio297303",
                "Audio297304", "Audio297305", "Audio297307", "Audio299884", "Audio333230", "Audio348443",
                "Audio351051"), shown);

        System.out.println("Choosing each one opens:");
        for (int i = 0; i < shown.size(); i++) {
            // The position and the id are both i, and no row view is passed.
            list.performItemClick(null, i, i);
            // Robolectric records the started intent instead of launching it;
            // getNextStartedActivity takes the oldest one recorded.
            Intent opened = shadowOf(start).getNextStartedActivity();
            System.out.println(String.format("  %2d. %s", i + 1, opened.getComponent().getClassName()));
            // For example, the row "Audio297303" must open
            // com.zalmerex.mcbruninho.jagodoamor.Audio297303.
            assertEquals(MainActivity.class.getPackage().getName() + "." + shown.get(i),
                    opened.getComponent().getClassName());
        }
        System.out.println();
    }
}
