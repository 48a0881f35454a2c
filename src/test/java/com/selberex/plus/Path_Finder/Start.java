package com.selberex.plus.Path_Finder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selberex.plus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.SearchSite;

/**
 * The app's start with Robolectric as its host: opens Searches with the "query" property as another
 * screen would, against the stand-in site, and prints what the screen shows once the search is done.
 * mvn -q test -Dtest=Start -Dquery="rain"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        System.setProperty("site", SearchSite.start(0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Searches.class)
                .putExtra("query", System.getProperty("query"));
        Searches searches = Robolectric.buildActivity(Searches.class, intent).setup().get();
        View spinner = searches.findViewById(R.id.spinner);
        while (spinner.getVisibility() == View.VISIBLE) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(((Toolbar) searches.findViewById(R.id.toolbar)).getTitle());
        ListView list = searches.findViewById(R.id.listx);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.desc)).getText());
        }
        TextView snackbar = searches.findViewById(android.support.design.R.id.snackbar_text);
        if (snackbar != null) System.out.println(snackbar.getText());
    }
}
