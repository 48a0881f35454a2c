/*
 * Scrapes a music search site and lets the user act on a chosen mp3 link. Fetch first loads the
 * site's home page to read a form key, then queries the search page with the user's text and that
 * key, and splits the results into parallel lists that feed a TestAdapter. Tapping a row starts
 * FetchLink with that row's path and id, which asks the site for the playable link and, on
 * success, opens a bottom sheet to play, share, copy, browse or send it. Both tasks write activity
 * fields in the background that are read on the main thread after they finish.
 */
package com.selberex.plus.Path_Finder;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.selberex.plus.Path_Finder.Adapter.TestAdapter;
import com.selberex.plus.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Shows search results for the "query" extra and refreshes them on each new submit. Each Fetch
 * fills its own lists, and a new submit cancels the Fetch before it.
 */
public class Searches extends AppCompatActivity{
    Fetch searchThread;
    TestAdapter adapter;
    ListView list;
    RelativeLayout spinner;
    /**
     * Shared with the tasks: Fetch reads search and sets key and linked, while FetchLink sets
     * html5_param and songURL.
     */
    String search,weight,linked,key,songURL,html5_param;
    SearchView searchView;
    ProgressDialog progressDialog;
    // The search site's address; the JVM property "site" points it elsewhere, such as a local stand-in.
    String site=System.getProperty("site","https://mp3skull.yoga");

@Override
protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.searches);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Mp3Plus");
        toolbar.setTitleTextColor(Color.parseColor("#E65100"));
        if(toolbar != null){setSupportActionBar(toolbar);}
        spinner=findViewById(R.id.spinner);
        Intent myIntent = getIntent();  //gets the previously created intent
        // Without a "query" extra search is null; encoding it throws inside Fetch's try, so the
        // lists stay empty and the no-results message shows.
        search=(myIntent.getStringExtra("query"));
        list=findViewById(R.id.listx);
        searchThread = new Fetch();
        searchThread.execute();
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu, menu);
        final MenuItem myActionMenuItem = menu.findItem(R.id.search);
        searchView = (SearchView) myActionMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
    @Override
    public boolean onQueryTextSubmit(String query) {
        // An empty submit only shows a red hint and leaves the current results and running task as
        // they are.
        if (query.isEmpty())
        {
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Enter song name and title", Snackbar.LENGTH_SHORT);
            View snackBarView = snackbar.getView();
            snackBarView.setBackgroundColor(Color.parseColor("#f00000"));
            snackbar.show();
            // Returning false lets the search view carry out its default handling of the submit.
            return false;
        } else
        {
            // Every non-empty submit cancels the running Fetch and starts a new one, which clears
            // the list view before it loads.
            search=query;
            searchThread.cancel(true);
            searchThread = new Fetch();
            searchThread.execute();
            return false;
        }
    }
    @Override
    public boolean onQueryTextChange(String s) {return false;}
        });
    return true;
}
    /**
     * The chosen menu item's id decides which action receives the URL; ids outside the switch do
     * nothing.
     */
    public void options(final String url)
    {

        new BottomSheet.Builder(this).title("Mp3 Options").sheet(R.menu.mumu).listener(new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case R.id.share:
                Share(url);
                break;
            case R.id.play:
                Play(url);
                break;
            case R.id.copy:
                Copy(url);
                break;
            case R.id.bot:
                DownloadBot(url);
                break;
            case R.id.browse:
                Browse(url);
                break;
        }
    }
        }).show();
    }
    public void Play(String url)
    {
        Uri mp3Uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(mp3Uri, "audio/*");
        startActivity(intent);
    }
    public void Browse(String url)
    {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            startActivity(browserIntent);
    }
    public  void Copy(String url)
    {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("link",url);
        clipboard.setPrimaryClip(clip);
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Mp3 link has been copied to clipboard", Snackbar.LENGTH_SHORT);
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(Color.parseColor("#558B2F"));
        snackbar.show();
    }
    public void Share(String url)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
            // Concatenating with an empty string turns a null url into the text "null".
            sendIntent.putExtra(Intent.EXTRA_TEXT,""+url);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }
    public void DownloadBot(String url)
    {
        final PackageManager pm = getPackageManager();

        try {
            Intent botIntent = new Intent(Intent.ACTION_SEND);
            botIntent.setType("text/plain");
            pm.getPackageInfo("com.selberex.downloadbot", PackageManager.GET_META_DATA);
            //Check if package exists or not. If not then code in catch block will be called
            botIntent.setPackage("com.selberex.downloadbot");

            botIntent.putExtra(Intent.EXTRA_TEXT, url);
            startActivity(Intent.createChooser(botIntent, "Share with"));

        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(this, "Download Bot not Installed",Toast.LENGTH_SHORT).show();
            // When the package is missing, the user is sent to its store page through a market:
            // URI.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.selberex.downloadbot"));
            startActivity(intent);
        }
    }




    private class FetchLink extends AsyncTask<String, Void, String>
{
@Override
protected void onPreExecute()
{
super.onPreExecute();
// Set before each link request so doInBackground appends it to the query string.
html5_param="&html5=true";
// Cleared first so a link from an earlier tap is not offered again if this request fails.
songURL=null;
progressDialog = new ProgressDialog(Searches.this);
progressDialog.setTitle("Fetching Link");
progressDialog.setMessage("please wait");
// Not cancelable, so the user waits until onPostExecute dismisses it.
progressDialog.setCancelable(false);
progressDialog.show();
}
    @Override
    protected String  doInBackground(String... params)
{

try{
    // params[0] is the row's path and params[1] its id, as passed by the item click listener; both
    // are URL-encoded before joining the query.
    String mp3id=URLEncoder.encode(params[1],"UTF-8");
    String ref=URLEncoder.encode(params[0],"UTF-8");
    Document newDoc=Jsoup.connect(site+"/sp_new_html5_2.php?mp3id=" + mp3id + "&ref=" + ref + html5_param).get();
    // The link is read from the value attribute of the first input element in the response page.
    Element link = newDoc.select("input").first();
    // If the request or lookup fails, songURL stays null.
    songURL=link.attr("value");

}catch(Exception ex){}
// The return value is not used; the outcome reaches onPostExecute through songURL.
return "hello";
}
@Override
protected void onPostExecute(String result)
{
super.onPostExecute(result);
progressDialog.dismiss();
if(songURL!=null){options(songURL);}
else{Toast.makeText(Searches.this, "Sorry, the mp3 link could not be fetched. Try again later",Toast.LENGTH_SHORT).show();}
}
}
    private class  Fetch extends AsyncTask<Void, Void, String>
{
   ArrayList<String> paths,titles,desc,ids;
@Override
protected void onPreExecute()
{
super.onPreExecute();
paths = new ArrayList<String>();
titles = new ArrayList<String>();
desc = new ArrayList<String>();
ids = new ArrayList<String>();
list.setAdapter(null);
spinner.setVisibility(View.VISIBLE);
}
    @Override
    protected String  doInBackground(Void... params)
{

    try {
        // The home page is fetched first because the search URL needs the value of its fckh input
        // as a key.
        Document secDoc = Jsoup.connect(site).get();
        Element keyInput=secDoc.select("input[name=fckh]").first();
        key=keyInput.attr("value");
        // encodes spaces as '+' and escapes characters such as '&'
        String encodedQuery=URLEncoder.encode(search,"UTF-8");
        // For the query "a b" and key K this gives site + "/search_db.php?q=a+b&fckh=K".
        linked=site+"/search_db.php?q="+encodedQuery+"&fckh="+key;
        Document resultsDoc= Jsoup.connect(linked).get();
        Elements titleDivs=resultsDoc.select("div.mp3_title");
        Elements descs=resultsDoc.select("div.left");
        Elements playButtons=resultsDoc.select("div.play_button");

        // Titles, descriptions and play buttons are read in three separate passes and matched up
        // only by their index.
        for(int j= 0;j<titleDivs.size();j++)
        {
            String title=titleDivs.eq(j).text();
            titles.add(title);
        }

        for(int j= 0;j<descs.size();j++)
        {
            String desci=descs.eq(j).text();
            // Only the text before the first "<br />" is kept as the description.
            String[]  textArr = desci.split("<br />");
            desc.add(textArr[0]);
        }


        for(int j= 0;j<playButtons.size();j++)
        {
            String anchorId=playButtons.eq(j).select("a").first().attr("id");
            String onclick=playButtons.eq(j).select("a").first().attr("onclick");
            // first single-quoted argument of the onclick handler
            Pattern pattern = Pattern.compile("'(.*?)'");
            Matcher matcher = pattern.matcher(onclick);
            // For an onclick like x('abc','d'), group(0) is 'abc' with its quotes, and they are
            // stripped to give "abc". With no match, an empty path keeps the lists aligned.
            if (matcher.find())

                paths.add(matcher.group(0).replace("'", ""));
            else paths.add("");

            // Every "lk" is removed from the anchor id, so "lk123" becomes "123", the id FetchLink
            // later sends as mp3id.
            ids.add(anchorId.replace("lk",""));

        }

    }catch (Exception ex){}

    // Rows added before a failure are kept, since the catch only stops the scan; the string result
    // is not used.
    return "hello";
}
@Override
protected void onPostExecute(String result)
{
super.onPostExecute(result);

                  // The adapter is built even for empty lists so isEmpty, true when getCount is
                  // zero, can choose the branch.
                  adapter = new TestAdapter(getApplicationContext(),titles, paths,desc,ids);

    if(adapter.isEmpty())
    {
        // With no rows the list stays without an adapter and only the spinner is hidden.
        spinner.setVisibility(View.GONE);
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Sorry, no results found. Try different search query or check back again later", Snackbar.LENGTH_SHORT);
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(Color.parseColor("#f00000"));
        snackbar.show();
    }
    else {
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                // The path and id are read back from the tapped row's text views rather than from
                // the lists.
                TextView linkView = view.findViewById(R.id.link);
                TextView idView = view.findViewById(R.id.ids);
                FetchLink fetchLink = new FetchLink();
                fetchLink.execute(linkView.getText().toString(),idView.getText().toString());

            }
        });
        spinner.setVisibility(View.GONE);
    }
}
}

}
