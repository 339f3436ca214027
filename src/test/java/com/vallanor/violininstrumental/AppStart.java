/*
 * Launches Audio625674 through AndroidHost, which settles services, loopers and AsyncTasks, then
 * prints to standard output what the screen shows: the action bar title, each laid-out row of the
 * list with "> " before the row whose title is bold, the visible texts under the music controls,
 * and the visible options menu items. It asserts nothing; its output is the result.
 */
package com.vallanor.violininstrumental;

import android.graphics.Typeface;
import android.support.v7.view.menu.MenuBuilder;
import android.view.*;
import android.widget.TextView;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches Audio625674 as Android's launcher would and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // launch() has already run AndroidHost until quiet, so the services and tasks started at
        // launch have finished before the screen is read.
        Audio625674 activity = AndroidHost.launch().get();
        System.out.println("[" + activity.getSupportActionBar().getTitle() + "]");
        ViewGroup list = activity.findViewById(R.id.recycler);
        // A RecyclerView holds only the rows it has laid out, so this prints those rows, not the
        // whole playlist.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // the adapter marks the current track's row: its title in bold
            int style = ((TextView) row.findViewById(R.id.list_item_title)).getTypefaceStyle();
            System.out.println(((style & Typeface.BOLD) != 0 ? "> " : "  ") + texts(row));
        }
        System.out.println("track: " + texts(activity.findViewById(R.id.music_controls)));
        // The options menu is built by hand and passed through create and then prepare, so items
        // that prepare hides or checks print as the user would see them.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        print(menu, "menu: ");
    }

    /** The texts of the visible TextViews in that view. */
    private static String texts(View view) {
        // Returning here also skips every child of a hidden group, since the recursion below is
        // never reached.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Each text ends with a space, so a row prints as, for example, "Title Artist ".
            return ((TextView) view).getText() + " ";
        }
        StringBuilder texts = new StringBuilder();
        // The instanceof test sits in the loop condition, so a View that is neither a TextView nor
        // a group yields an empty string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    private static void print(Menu menu, String indent) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                System.out.println(indent + item.getTitle() + (item.isChecked() ? " (checked)" : ""));
                if (item.hasSubMenu()) {
                    // Every submenu level gets this same fixed indent; a nested submenu is not
                    // indented further.
                    print(item.getSubMenu(), "      - ");
                }
            }
        }
    }
}
