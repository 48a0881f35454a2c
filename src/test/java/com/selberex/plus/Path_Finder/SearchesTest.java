/*
 * Robolectric tests drive the Searches screen against the local SearchSite HTTP server, whose
 * address reaches the app through the "site" system property. Each test opens the activity with a
 * "query" extra and drains the main looper so background results land. It then checks list rows,
 * the snackbar, dialogs, toasts and started intents. Background tasks run inline on the test
 * thread unless a test swaps the executor, and choose() chains a search, a row tap and a
 * bottom-sheet pick for the option tests.
 */
package com.selberex.plus.Path_Finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.selberex.plus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import site.SearchSite;

@RunWith(RobolectricTestRunner.class)
public class SearchesTest {

    /**
     * Static so the server started by the first setUp is reused by every later test in the same
     * JVM.
     */
    static String site;
    Searches searches;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port; the returned address carries the real one.
        if (site == null) site = SearchSite.start(0);
        // Set again before each test because some tests point the property at an unreachable
        // address.
        System.setProperty("site", site);
        // Background work runs at once on the test thread; its results wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    void open(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Searches.class).putExtra("query", query);
        // setup() runs the activity through create, start and resume, which starts the search for
        // the query extra.
        searches = Robolectric.buildActivity(Searches.class, intent).setup().get();
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper, including the posted results of background
        // work, so assertions see the finished screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    ListView list() {
        return searches.findViewById(R.id.listx);
    }

    /**
     * Asks the adapter for a fresh row with no recycled view, so the text is what the adapter
     * binds for that position.
     */
    String rowText(int position, int id) {
        return ((TextView) list().getAdapter().getView(position, null, list()).findViewById(id)).getText().toString();
    }

    String snackbar() {
        return ((TextView) searches.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    /** Searches for one song, taps its row and picks the option with the given title; returns the song's address. */
    String choose(String option) {
        // Only "Desert Wind" (id 104) holds both words in the site's catalogue, so row 0 is that
        // song.
        open("desert wind");
        shadowOf(list()).performItemClick(0);
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        shadowOf((AbsListView) sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview))
                .clickFirstItemContainingText(option);
        idle();
        // The site builds the mp3 address from the request's Host header, which matches this base
        // address.
        return site + "/songs/desert-wind.mp3";
    }

    @Test
    public void queryListsMatchingSongs() {
        // The site lowercases both query and titles, so "RAIN" matches "Morning Rain" and "Rain on
        // the Roof", in catalogue order.
        open("RAIN");
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Morning Rain", rowText(0, R.id.title));
        assertEquals("3.1 MB 3:24", rowText(0, R.id.desc));
        assertEquals("songs/morning-rain.mp3", rowText(0, R.id.link));
        assertEquals("101", rowText(0, R.id.ids));
        assertEquals("Rain on the Roof", rowText(1, R.id.title));
        assertEquals(View.GONE, searches.findViewById(R.id.spinner).getVisibility());
    }

    @Test
    public void noMatchAndFailedRequestShowSorry() {
        // No title holds both "rain" and "lights", so the search returns an empty page.
        open("rain lights");
        assertTrue(snackbar().startsWith("Sorry, no results found"));
        assertEquals(View.GONE, searches.findViewById(R.id.spinner).getVisibility());
        // Nothing listens on loopback port 1, so the request fails and should show the same
        // message as an empty result.
        System.setProperty("site", "http://127.0.0.1:1");
        open("rain");
        assertTrue(snackbar().startsWith("Sorry, no results found"));
    }

    @Test
    public void toolbarSearchReplacesResults() {
        open("rain");
        Toolbar toolbar = searches.findViewById(R.id.toolbar);
        assertEquals("Mp3Plus", toolbar.getTitle().toString());
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        // "desert" is still waiting in the background when "lights" is submitted.
        List<Runnable> background = new ArrayList<>();
        // Tasks are collected instead of run, so both submissions are pending at once.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        searchView.setQuery("desert", true);
        searchView.setQuery("lights", true);
        // Runs them in submission order, so the "desert" result is posted first and "lights" last;
        // the list must end with the later query's two songs.
        background.forEach(Runnable::run);
        idle();
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("City Lights", rowText(0, R.id.title));
        assertEquals("Northern Lights Waltz", rowText(1, R.id.title));
    }

    @Test
    public void tappingRowFetchesLinkAndOpensOptions() {
        open("city");
        shadowOf(list()).performItemClick(0);
        // The fetch result is still waiting on the looper, so the progress dialog is the latest
        // dialog here.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Fetching Link", shadowOf(progress).getTitle().toString());
        idle();
        assertFalse(progress.isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("Mp3 Options", ((TextView) sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_title)).getText().toString());
        AbsListView items = sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        assertEquals(5, items.getAdapter().getCount());
        for (String option : new String[] {"Share", "Play", "Copy link", "Download Bot", "Browse"}) {
            assertTrue(option, shadowOf(items).findIndexOfItemContainingText(option) >= 0);
        }
        // songURL holds the address fetched for the tapped row.
        assertEquals(site + "/songs/city-lights.mp3", searches.songURL);

        sheet.dismiss();
        // Changing the activity's own site field makes only the link fetch fail while the listed
        // rows stay.
        searches.site = "http://127.0.0.1:1";
        shadowOf(list()).performItemClick(0);
        idle();
        // The latest dialog is still the dismissed progress dialog, showing no options sheet
        // opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry, the mp3 link could not be fetched"));
    }

    @Test
    public void shareSendsAddress() {
        String address = choose("Share");
        Intent sent = shadowOf(searches).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(address, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playViewsAddressAsAudio() {
        String address = choose("Play");
        Intent play = shadowOf(searches).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(address, play.getDataString());
        assertEquals("audio/*", play.getType());
    }

    @Test
    public void copyPutsAddressOnClipboard() {
        String address = choose("Copy link");
        ClipboardManager clipboard = (ClipboardManager) searches.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(address, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Mp3 link has been copied to clipboard", snackbar());
    }

    @Test
    public void downloadBotOpensStoreUnlessInstalled() {
        // The bot package is absent, so the app shows a toast and opens its store page instead.
        choose("Download Bot");
        assertEquals("Download Bot not Installed", ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.selberex.downloadbot",
                shadowOf(searches).getNextStartedActivity().getDataString());

        PackageInfo bot = new PackageInfo();
        bot.packageName = "com.selberex.downloadbot";
        // With the package installed, the next choose() takes the path that sends the address
        // straight to the bot.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(bot);
        // choose() opens a new activity, so the next started intent is read from that new screen.
        String address = choose("Download Bot");
        Intent chooser = shadowOf(searches).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.selberex.downloadbot", send.getPackage());
        assertEquals(address, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void browseViewsAddress() {
        String address = choose("Browse");
        Intent browse = shadowOf(searches).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(address, browse.getDataString());
    }
}
