/*
 * Looks up ranking data for a website domain that the user types or speaks into a search view, and
 * fills rank labels, a country flag and two traffic graphs on the main screen. onSearch and
 * onVoiceSearch check the query against a web URL pattern and call parseAlexa, which starts
 * JsonTask for the rank XML and DownloadImageTask twice for the graphs. JsonTask's onPostExecute
 * converts the XML to JSON, reads values through the six lookup helpers and may start a third
 * image task for the flag. onCreate also sets up analytics events, a rating prompt, banner and
 * interstitial ads, push notifications and a version check through GetUpdate. Each AsyncTask
 * callback touches views, so onCreate must have bound them before any task finishes.
 */
package com.garmenex.alexarank;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.michaelgarnerdev.materialsearchview.MaterialSearchView;
import com.onesignal.OneSignal;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements MaterialSearchView.SearchViewSearchListener, MaterialSearchView.SearchViewVoiceListener
{
    /**
     * Installed version code, compared with the server's code in GetUpdate.onPostExecute; it stays
     * 0 when onCreate skips the package lookup because the device is offline, or when the lookup
     * fails.
     */
    private int currentVersion;
    /**
     * grank holds the last global-rank line built by JsonTask, with its arrow and bracketed
     * change.
     */
    private String currentVersionName,grank;
    /**
     * Fetches a JSON version document from the URL given to execute and offers a store update when
     * the server's version code is higher than the installed one.
     */
    public class GetUpdate extends AsyncTask<String, String, String>
    {
        protected void onPreExecute()
        {
            super.onPreExecute();
            FlurryAgent.logEvent("VERSION REQUESTED !");
        }

        @Override
        protected String doInBackground(String... strings)
        {
            // Both are declared outside the try so the finally block can close whichever of them
            // was opened before a failure.
            HttpURLConnection c = null;
            BufferedReader r = null;
            try
            {
                URL url = new URL(strings[0]);
                c = (HttpURLConnection) url.openConnection();
                c.connect();
                InputStream inputStream = c.getInputStream();
                r = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer buf= new StringBuffer();
                String line;

                // Each line gets a newline put back, because readLine strips it; the body is
                // returned as one string.
                while ((line = r.readLine()) != null)
                {
                    buf.append(line + "\n");
                    Log.d("Response: ", " > " + line);
                }
                return buf.toString();

            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            } finally
            {
                // The connection is released on every path, including after the return in the try
                // block.
                if(c!= null)
                {
                    c.disconnect();
                }

                if(r!= null)
                {
                    try {
                        r.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only after an exception, so onPostExecute then gets null.
            return null;
        }
        /**
         * Runs on the main thread with the body text or null. A null or non-JSON body makes the
         * JSONObject constructor throw, and a missing key makes getString throw; both end in the
         * catch and show the parsing Snackbar instead of a dialog. For example, installed code 5
         * and a server cversioncode of "6" gives 5 < 6, so the update dialog appears; "5" or "4"
         * only logs.
         */
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            FlurryAgent.logEvent("VERSION FORMATTING !");
            try
            {
                JSONObject json = new JSONObject(result);
                if(json.getString("cversioncode")!=null)
                {
                    // Integer.parseInt throws NumberFormatException when cversioncode is not a
                    // whole number; that is handled by the catch Exception below.
                    if (currentVersion < Integer.parseInt(json.getString("cversioncode")))
                    {
                        final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                        alertDialog.setTitle("Alexa Rank - Update App");
                        alertDialog.setMessage("New Version Of Alexa Rank App is Available On Play Store..!!!" + "\n\n" + " Click UPDATE To Update To New Version.." + "\n\n" + "Your Version :" + currentVersionName + "(" + currentVersion + ")" + "\n\n" + "New Version :" + json.getString("cversionname") + "(" + json.getString("cversioncode") + ")");
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "UPDATE", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The market scheme needs a store app to handle it; without one
                                // ActivityNotFoundException is thrown and the web store page is
                                // opened instead.
                                try
                                {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                }
                                catch (android.content.ActivityNotFoundException anfe)
                                {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                                }
                                FlurryAgent.logEvent("UPDATE APP EVENT !");
                            }
                        });
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NOT NOW", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // alertDialog is final so this anonymous listener can dismiss the
                                // dialog it belongs to.
                                alertDialog.dismiss();
                                FlurryAgent.logEvent("UPDATE NOT NOW APP EVENT !");
                            }
                        });
                        alertDialog.setIcon(R.drawable.logo);
                        alertDialog.show();
                        FlurryAgent.logEvent("UPDATE ALERT EVENT !");
                    }
                }
                // Logged whether or not the dialog was shown, and it reads cversioncode again, so
                // a missing key here also lands in the catch.
                Log.d("update","Current version "+currentVersion+"playstore version "+ json.getString("cversioncode"));
            }
            catch (Exception e)
            {
                // main_view is the ScrollView bound in onCreate, used as the Snackbar anchor; it
                // is bound before GetUpdate is started, so it is set by the time this runs.
                Snackbar.make(main_view, "Version Parsing Error !!!", Snackbar.LENGTH_LONG).show();
                FlurryAgent.logEvent("Version Parsing Error !!");
                Log.v("ERROR",e.toString());
            }
        }
    }

    /** ALEXA RANK CLASS */
    class JsonTask extends AsyncTask<String, String, String>
    {

        /**
         * Requests the rank data for one domain, given as a full URL to execute, and fills the
         * rank, country and flag views from it.
         */
        protected void onPreExecute()
        {
            super.onPreExecute();
            FlurryAgent.logEvent("JSON REQUESTED !");
        }

        /**
         * Same download loop as GetUpdate: the whole body as text, or null after any I/O or URL
         * error.
         */
        protected String doInBackground(String... params)
        {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try
            {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null)
                {
                    buffer.append(line+"\n");
                    Log.d("Response: ", " > " + line);
                }
                return buffer.toString();
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (connection != null)
                {
                    connection.disconnect();
                }
                try
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            return null;
        }
        /**
         * Runs on the main thread. A null body makes replaceAll throw, and the catch shows the
         * system parsing Snackbar, so a failed download never reaches the views.
         */
        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            FlurryAgent.logEvent("JSON FORMATTING !");
            try
            {
                // The (?s) flag lets . match line breaks, and the lazy .*? stops at the first -->,
                // so each XML comment is removed on its own even when it spans lines and several
                // appear.
                String xml = s.replaceAll("(?s)<!--.*?-->", "");
                // The helpers below walk this converted object by element name: root ALEXA, then
                // the SD list, then one child element.
                JSONObject json = new XmlToJson.Builder(xml).build().toJson();
                Log.v("K - COUNTRY RANK", countryRank(json));
                Log.v("K - REACH RANK", reachRank(json));
                Log.v("K - GLOBAL RANK", globalRank(json));
                Log.v("K - RANK CHANGE", rankChange(json));
                Log.v("K - COUNTRY", countryName(json));
                Log.v("K - COUNTRY CODE", countryCode(json));
                // globalRank returns "-1" when the path is missing, so parseInt gives -1 and the
                // else branch clears every field and reports that no data is available. A text
                // that is not a number throws here and goes to the catch.
                if (Integer.parseInt(globalRank(json)) > 0)
                {
                    // A missing country code comes back as "-1", so the flag download runs only
                    // when a code exists. For a code "US" the file name is built from "us" plus
                    // "_64.png".
                    if(!countryCode(json).equals("-1"))
                    {
                        // This third image task shows its own loading dialog, like the two graph
                        // tasks started in parseAlexa.
                        new DownloadImageTask(flag,MainActivity.this).execute("https://raw.githubusercontent.com/exampleuser/Flags-Of-Countries/master/64/" + countryCode(json).toLowerCase() + "_64.png");
                        c.setText(countryName(json) + " ("+countryCode(json)+")");
                        FlurryAgent.logEvent("COUNTRY NAME SET !");
                    }
                    else
                    {
                        flag.setImageDrawable(getResources().getDrawable(R.drawable.h));
                        c.setText("-");
                        FlurryAgent.logEvent("COUNTRY NAME NOT SET !");
                    }

                    // The sign of the change chooses arrow and colour. A global rank "1500" with
                    // change "25" gives "1500 ↓ (25)" in red; a change "-25" gives "1500 ↑ (-25)"
                    // in green; "0" gives the black ⇄ line.
                    if (Integer.parseInt(rankChange(json)) > 0)
                    {
                        FlurryAgent.logEvent("DECREASED RANK SET");
                        grank = globalRank(json) + " ↓"+" ("+rankChange(json)+")";
                        gr.setText(grank);
                        gr.setTextColor(Color.parseColor("#bc261e"));
                    }
                    else if (Integer.parseInt(rankChange(json)) < 0)
                    {
                        FlurryAgent.logEvent("INCREASED RANK SET");
                        grank = globalRank(json) + " ↑"+" ("+rankChange(json)+")";
                        gr.setText(grank);
                        gr.setTextColor(Color.parseColor("#0c871e"));
                    }
                    else
                    {
                        FlurryAgent.logEvent("NO CHANGE RANK SET");
                        grank = globalRank(json) + " ⇄"+" ("+rankChange(json)+")";
                        gr.setText(grank);
                        gr.setTextColor(Color.parseColor("#000000"));
                    }

                    // A value above 0 is shown as is and a negative value as "-"; the text colour
                    // is reset to black in every case.
                    if (Integer.parseInt(countryRank(json)) > 0)
                    {
                        cr.setText(countryRank(json));
                        FlurryAgent.logEvent("COUNTRY RANK SET");
                    }
                    else if(Integer.parseInt(countryRank(json)) < 0)
                    {
                        cr.setText("-");
                        FlurryAgent.logEvent("COUNTRY RANK NOT SET");
                    }
                    cr.setTextColor(Color.parseColor("#000000"));

                    // Same rule as the country rank: reachRank returns "-1" when REACH or RANK is
                    // absent, which shows "-".
                    if (Integer.parseInt(reachRank(json)) > 0)
                    {
                        rr.setText(reachRank(json));
                        FlurryAgent.logEvent("REACH RANK SET");
                    }
                    else if(Integer.parseInt(reachRank(json)) < 0)
                    {
                        rr.setText("-");
                        FlurryAgent.logEvent("REACH RANK NOT SET");
                    }
                    rr.setTextColor(Color.parseColor("#000000"));
                }
                else
                {
                    // Every result field is reset so values from an earlier search do not stay
                    // beside the message.
                    c.setText("-");
                    gr.setText("-");
                    flag.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.h));
                    cr.setText("-");
                    rr.setText("-");
                    Snackbar.make(main_view, "Data Not Available !!!", Snackbar.LENGTH_LONG).show();
                    FlurryAgent.logEvent("DATA NOT AVAILABLE");
                }
            }
            catch (Exception e) {
                // Covers a null body, invalid XML and any rank that parseInt cannot read.
                Snackbar.make(main_view, "System Parsing Error !!!", Snackbar.LENGTH_LONG).show();
                FlurryAgent.logEvent("System Parsing Error !!");
            }
        }
    }

    /** GRAPH AND FLAG IMAGE DOWNLOADING CLASS */
    class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Each task owns its own ProgressDialog, built in the constructor from the given context
         * and shown in onPreExecute, so tasks running together each show a dialog.
         */
        ProgressDialog progress;
        Context ctx;
        private ImageView bmImage;

        /**
         * bmImage is the view that receives the scaled image; ctx must be an Activity for the
         * ProgressDialog to be shown.
         */
        public DownloadImageTask(ImageView bmImage,Context ctx) {
            this.bmImage = bmImage;
            this.ctx = ctx;
            progress = new ProgressDialog(ctx);
        }

        /**
         * Returns null when the URL cannot be opened or read. BitmapFactory.decodeStream also
         * returns null when the bytes are not an image, which onPostExecute then meets as a
         * NullPointerException.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                // The stream is closed only on success; if decoding throws, the catch skips the
                // close.
                InputStream in = new java.net.URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Called on the main thread by execute before doInBackground starts; the dialog cannot be
         * cancelled, so only onPostExecute takes it down.
         */
        protected void onPreExecute() {
            progress.setMessage("Loading Rank Data...");
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.show();
            FlurryAgent.logEvent("SHOW LOADING DIALOG !");
        }

        /**
         * Scales the bitmap to the view's width and keeps its aspect ratio, then dismisses the
         * dialog. A null bitmap throws NullPointerException; a view that has not been laid out yet
         * has width 0, so scaledHeight is 0 and createScaledBitmap throws
         * IllegalArgumentException. Both paths dismiss the dialog and show the same Snackbar.
         */
        protected void onPostExecute(Bitmap result) {
            try{
                double bmWidth = result.getWidth();
                double bmHeight = result.getHeight();

                int viewWidth = bmImage.getWidth();
                int viewHeight = bmImage.getHeight();

                // Doubles are used so the ratio keeps its fraction; integer division would round
                // it down, often to 0.
                double scaleWidth = viewWidth / bmWidth;

                // Example: a 340 x 150 bitmap in a view 680 pixels wide gives scaleWidth 2.0 and
                // scaledHeight floor(150 * 2.0) = 300.
                int scaledHeight = (int)Math.floor((bmHeight * scaleWidth));

                Bitmap finalBitmap = Bitmap.createScaledBitmap(result, viewWidth, scaledHeight, true);
                bmImage.setImageBitmap(finalBitmap);
                // Once the activity is finishing the dialog and the analytics event are skipped;
                // the image is already set by then.
                if (isFinishing()){
                    return;
                }
                if (progress.isShowing()){
                    progress.dismiss();
                }
                FlurryAgent.logEvent("DISMISS LOADING DIALOG !");
            }
            catch (IllegalArgumentException e){
                // the non-cancelable loading dialog must not stay up after a failed load
                if (!isFinishing() && progress.isShowing()){
                    progress.dismiss();
                }
                Snackbar.make(main_view, "Error Loading Graphs & Flag !!!", Snackbar.LENGTH_LONG).show();
                FlurryAgent.logEvent("ERROR OCCURED ! :- "+e);
            }
            catch (NullPointerException e){
                // Same clean-up as for the IllegalArgumentException case, here for a null bitmap.
                if (!isFinishing() && progress.isShowing()){
                    progress.dismiss();
                }
                Snackbar.make(main_view, "Error Loading Graphs & Flag !!!", Snackbar.LENGTH_LONG).show();
                FlurryAgent.logEvent("ERROR OCCURED ! :- "+e);
            }
        }
    }

    //VARIABLES
    private AdView mAdView,mAdView1;
    /**
     * Loaded in onCreate and shown only from onBackPressed; its listener finishes the activity
     * when it closes or the user leaves the app through it.
     */
    private InterstitialAd mInterstitialAd;
    private MaterialSearchView mMaterialSearchView;
    /**
     * These labels are bound in onCreate and written by JsonTask; gr also shows grank.
     */
    private TextView l,cr,rr,gr,c;
    private ImageView rankgraph,searchgraph,flag;
    private CardView adcard,adcard1;
    /**
     * Root ScrollView of the layout, used by every Snackbar in this class as its anchor view.
     */
    private ScrollView main_view;





    /**
     * Order matters here: the action bar is styled and analytics is built before setContentView,
     * and every findViewById runs after it. The result views are bound before GetUpdate starts,
     * and searches only begin after the listeners are added in onStart or onResume, so the views
     * are set by the time any task finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // DISPLAY_SHOW_CUSTOM alone replaces the title with the custom layout set next.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.abs_layout);

        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(MainActivity.this, "FLURRY_API_KEY");

        setContentView(R.layout.activity_main);
        FlurryAgent.logEvent("MAIN ACTIVITY LOADED !");

        // When the rating form is submitted, the feedback text is put into an email intent;
        // without an email app a Snackbar reports it instead of crashing.
        new RatingDialog.Builder(this)
                .threshold(3)
                .session(5)
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback)
                    {
                        try
                        {
                            Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:feedback@developer.example"));
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Rating Less Than 3 Stars For Alexa Rank App");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, feedback);
                            startActivity(emailIntent);
                        }
                        catch(android.content.ActivityNotFoundException ex)
                        {
                            Snackbar.make(main_view, "No Email App Found !!!", Snackbar.LENGTH_LONG).show();
                        }
                    }
                })
                .build()
                .show();

        adcard= findViewById(R.id.ads);
        adcard1= findViewById(R.id.ads1);
        main_view= findViewById(R.id.main_view);
        mMaterialSearchView = findViewById(R.id.material_search_view);

        // This replaces the default handler for every thread. It logs a single event and then
        // passes the error on to the handler it replaces.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e)
            {
                FlurryAgent.logEvent("UNCAUGHT RUNTIME ERROR ");
                if (defaultHandler != null)
                {
                    defaultHandler.uncaughtException(t, e);
                }
            }
        });


        // Setting up the search view can throw; the error is logged, and onCreate carries on so
        // ads and the version check still start.
        try {
            mMaterialSearchView.setHintText("Enter Website Domain...");
            mMaterialSearchView.setDatabaseAndSuggestionsEnabled(true);
        }
        catch (RuntimeException e){
            FlurryAgent.logEvent("RUNTIME ERROR "+e);
        }



        //ADBANNERS
        MobileAds.initialize(this, "ADMOB_APP_ID");

        // Each banner sits in its own card; the card is shown only after a load succeeds and
        // removed from the layout after a failure.
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        mAdView1 = findViewById(R.id.adView1);
        AdRequest adRequest1 = new AdRequest.Builder()
                .build();
        mAdView1.loadAd(adRequest1);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adcard.setVisibility(View.VISIBLE);
                FlurryAgent.logEvent("AD SLOT 1 LOADED !");
            }
            @Override
            public void onAdFailedToLoad(int i) {
                adcard.setVisibility(View.GONE);
                FlurryAgent.logEvent("AD SLOT 1 NOT LOADED !");
            }
            @Override
            public void onAdClosed() {
            }
            @Override
            public void onAdLeftApplication() {
            }
            @Override
            public void onAdOpened() {
            }
        });

        mAdView1.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adcard1.setVisibility(View.VISIBLE);
                FlurryAgent.logEvent("AD SLOT 2 LOADED !");
            }
            @Override
            public void onAdFailedToLoad(int i) {
                adcard1.setVisibility(View.GONE);
                FlurryAgent.logEvent("AD SLOT 2 NOT LOADED !");
            }
            @Override
            public void onAdClosed() {
            }
            @Override
            public void onAdLeftApplication() {
            }
            @Override
            public void onAdOpened() {
            }
        });

        //ADINTERSTITIAL
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ADMOB_INTERSTITIAL_AD_UNIT_ID");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // The listener is attached right after loadAd; both calls run on the main thread during
        // onCreate, so no callback can be delivered before it is set.
        mInterstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded(){
                FlurryAgent.logEvent("INTERSTITIAL AD SLOT 1 LOADED !");
            }
            // Leaving the app through the ad finishes this activity as well.
            @Override
            public void onAdLeftApplication()
            {
                finish();
            }
            @Override
            public void onAdFailedToLoad(int errorCode)
            {
            }
            @Override
            public void onAdClosed()
            {
                FlurryAgent.logEvent("INTERSTITIAL AD CLOSED !");
                finish();
            }

            @Override
            public void onAdOpened()
            {
            }
        });
        //ONE SIGNAL
        OneSignal.startInit(this).inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification).unsubscribeWhenNotificationsAreDisabled(true).init();
        gr = findViewById(R.id.t2);
        cr= findViewById(R.id.t4);
        rr= findViewById(R.id.t6);
        c= findViewById(R.id.t8);
        rankgraph= findViewById(R.id.rankgraph);
        searchgraph= findViewById(R.id.searchgraph);
        flag= findViewById(R.id.flag);

        // The version check needs both the package info and a network, so both happen only when
        // isOnline reports a connected Wi-Fi or mobile network.
        if(isOnline())
        {
            try
            {
                // A NameNotFoundException leaves currentVersion at 0 and currentVersionName null,
                // yet GetUpdate still runs and any server code above 0 then offers an update.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                currentVersionName = pInfo.versionName;
                currentVersion= pInfo.versionCode;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
            new GetUpdate().execute("https://developer.example/cdn/alexaapp/update.php");
        }
    }

    /**
     * Returning true makes the inflated menu visible; its items are handled in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }



    /**
     * Registers this activity for text and voice searches; together with the other three lifecycle
     * methods it keeps each listener added once while the activity is visible.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // From N onward the listeners are added here, and on older versions in onResume
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            try{
                mMaterialSearchView.addListener((MaterialSearchView.SearchViewSearchListener) this);
                mMaterialSearchView.addListener((MaterialSearchView.SearchViewVoiceListener) this);
            }
            catch (RuntimeException e)
            {
                FlurryAgent.logEvent("RUNTIME ERROR" + e);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Below N the listeners are added on resume, as they are removed on pause
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            try{
                mMaterialSearchView.addListener((MaterialSearchView.SearchViewSearchListener) this);
                mMaterialSearchView.addListener((MaterialSearchView.SearchViewVoiceListener) this);
            }
            catch (RuntimeException e)
            {
                FlurryAgent.logEvent("RUNTIME ERROR" + e);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // From N onward the listeners are added in onStart and removed here. On older versions
        // they are added in onResume and removed in onPause. Exactly one of the two pairs runs on
        // any device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            try{
                mMaterialSearchView.removeListener((MaterialSearchView.SearchViewSearchListener) this);
                mMaterialSearchView.removeListener((MaterialSearchView.SearchViewVoiceListener) this);
            }
            catch (RuntimeException e)
            {
                FlurryAgent.logEvent("RUNTIME ERROR" + e);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Below N the listeners are removed on pause instead of on stop
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            try{
                mMaterialSearchView.removeListener((MaterialSearchView.SearchViewSearchListener) this);
                mMaterialSearchView.removeListener((MaterialSearchView.SearchViewVoiceListener) this);
            }
            catch (RuntimeException e)
            {
                FlurryAgent.logEvent("RUNTIME ERROR" + e);
            }
        }
    }

    /**
     * The search view gets the back press first and returns true when it used it, for example to
     * close itself; only otherwise does the activity handle it.
     */
    @Override
    public void onBackPressed()
    {
        if(!mMaterialSearchView.onBackPressed())
        {
            super.onBackPressed();
            // The interstitial is shown only here, when the back press leaves the activity.
            // Closing it, or leaving the app through it, calls finish() in its listener.
            if (mInterstitialAd.isLoaded())
            {
                mInterstitialAd.show();
            }
        }
    }

    /**
     * Every permission result, whatever its request code, is passed to the search view, which owns
     * the voice search that asked for the permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //Voice Search Permissions
        mMaterialSearchView.handlePermissionResult(requestCode, permissions, grantResults);
        FlurryAgent.logEvent("VOICE SEARCH PERMISSIONS ASKED !");
    }

    /**
     * Patterns.WEB_URL accepts a bare domain without a scheme, so "example.com" goes on to
     * parseAlexa, while text with spaces such as "my site" shows the invalid URL Snackbar.
     */
    @Override
    public void onSearch(@NonNull String query) {
        Log.d("TAG", "SEARCH TERM: " + query);
        if (Patterns.WEB_URL.matcher(query).matches())
        {
            parseAlexa(query);
            FlurryAgent.logEvent("SEARCH FOR : "+query);
        }
        else
        {
            Snackbar.make(main_view, "Invalid URL.. !!!", Snackbar.LENGTH_LONG).show();
            FlurryAgent.logEvent("INVALID SEARCH FOR : "+query);
        }
    }

    /**
     * Same validation as onSearch, applied to the recognised speech text.
     */
    @Override
    public void onVoiceSearch(@NonNull String query)
    {
        Log.d("TAG", "VOICE SEARCH TERM: " + query);
        if (Patterns.WEB_URL.matcher(query).matches())
        {
            parseAlexa(query);
            FlurryAgent.logEvent("VOICE SEARCH FOR : "+query);
        }
        else
        {
            Snackbar.make(main_view, "Invalid URL.. !!!", Snackbar.LENGTH_LONG).show();
            FlurryAgent.logEvent("INVALID VOICE SEARCH FOR : "+query);
        }
    }

    @Override
    public void onVoiceSearchError(int error)
    {
        Log.d("TAG", "VOICE_SEARCH_ERROR: " + error);
        FlurryAgent.logEvent("VOICE_SEARCH_ERROR : "+error);
        // Codes other than the three handled below are only logged.
        switch (error)
        {
            // voice search unavailable
            case 100:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.voice_search_unavailable_title);
                builder.setMessage(R.string.voice_search_unavailable_message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                break;
            }
            // missing context
            case 110:
            {
                Log.d("TAG", "VOICE_SEARCH_ERROR: Missing Context");
                FlurryAgent.logEvent("VOICE_SEARCH_ERROR: Missing Context");
                break;
            }
            // missing record audio permission
            case 120:
            {
                // Runtime permission requests exist from Android M onward; on older versions the
                // permission is granted at install time, so nothing is asked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    // The result comes back through onRequestPermissionsResult, which hands it to
                    // the search view.
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},777);
                }
                break;
            }
        }
    }

    /**
     * Each handled item returns true to mark the event as consumed; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.about:
                final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle("Alexa Rank - About");
                alertDialog.setMessage ("- Alexa Rank App is an Unofficial App for checking Alexa Rank." + "\n\n" + "- Data is provided by Amazon." + "\n\n" + "- All Logos & Color Codes Are Properties of Their Respective Owners." + "\n\n" + "- App Developed By Example Developer-(developer.example)." + "\n\n" + "- App Version : v1.1.0.0 [AdsFree By mods.example]");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setIcon(R.drawable.logo);
                alertDialog.show();
                FlurryAgent.logEvent("ABOUT APP EVENT !");
                return true;

            case R.id.dev:
                // As in the update dialog, the store app is tried first and the browser is used
                // when no activity handles the market scheme.
                try
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=DEVELOPER_ID")));
                }
                catch (android.content.ActivityNotFoundException anfe)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
                }
                FlurryAgent.logEvent("MORE APPS EVENT !");
                return true;

            case R.id.rate:
                try
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                }
                catch (android.content.ActivityNotFoundException anfe)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                FlurryAgent.logEvent("RATE APP EVENT !");
                return true;

            // An implicit ACTION_SEND with plain text lets the system offer every app that can
            // share text.
            case R.id.share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey Check Out New Alexa Rank App.. Download From Here :- https://play.google.com/store/apps/details?id=" + getPackageName());
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                FlurryAgent.logEvent("SHARE APP EVENT !");
                return true;

            // Clears the history the search view keeps for its suggestions, which onCreate turned
            // on.
            case R.id.delete_history:
                mMaterialSearchView.clearSearchHistory();
                Snackbar.make(main_view, "Search History Deleted !!!", Snackbar.LENGTH_LONG).show();
                FlurryAgent.logEvent("SEARCH HISTORY DELETED !");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts one lookup for a domain: it reloads both banners, then starts one rank task and two
     * graph tasks. The three AsyncTasks are started through execute, which on current Android
     * versions runs them one after another on one background thread, while their onPreExecute
     * calls show both graph dialogs at once.
     */
    public void parseAlexa(String url)
    {
        if(isOnline())
        {
            FlurryAgent.logEvent("SEARCH REQUEST INITIATED !");
            // The same views are looked up again and each banner gets a fresh request, so every
            // search refreshes the ads; the listeners set in onCreate stay attached.
            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);

            mAdView1 = findViewById(R.id.adView1);
            AdRequest adRequest1 = new AdRequest.Builder()
                    .build();
            mAdView1.loadAd(adRequest1);

            // The domain is appended to the query string as typed, and the response is XML that
            // JsonTask converts.
            new JsonTask().execute("https://data.garmenex.com/data?cli=10&dat=snbamz&url=" + url);
            // The two graph requests differ only in the y parameter and the z parameter; each
            // result is scaled to the width of its own ImageView.
            new DownloadImageTask(rankgraph,MainActivity.this).execute("https://traffic.alexa.com/graph?o=lt&y=t&b=ffffff&n=666666&f=999999&p=4e8cff&r=1y&t=2&z=30&c=1&h=150&w=340&u=" + url);
            new DownloadImageTask(searchgraph,MainActivity.this).execute("https://traffic.alexa.com/graph?o=lt&y=q&b=ffffff&n=666666&f=999999&p=4e8cff&r=1y&t=2&z=0&c=1&h=150&w=340&u="+ url);

        }
        else
        {
            Snackbar.make(main_view, "No Internet Connectivity !!!", Snackbar.LENGTH_LONG).show();
            FlurryAgent.logEvent("NO INTERNET EVENT !");
        }
    }

    //JSON OBJECTS
    public String reachRank(JSONObject jsonob)
    {
        // Each lookup helper walks ALEXA, then the SD array, then takes entry 1, the second one.
        // Any missing key, an SD that is not an array, or fewer than two entries throws
        // JSONException, and the helper returns the text "-1", which JsonTask treats as no data.
        try
        {
            JSONObject s1 = jsonob.getJSONObject("ALEXA");
            JSONArray s2 = s1.getJSONArray("SD");
            // Index 1 is fixed in all six helpers, so every value is read from the same second SD
            // element.
            JSONObject s3 = s2.getJSONObject(1);
            JSONObject s4 = s3.getJSONObject("REACH");
            return s4.getString("RANK");
        }
        catch(JSONException e)
        {
            // "-1" is a string so callers can pass it to parseInt or compare it with equals in the
            // same way as real values.
            return "-1";
        }
    }
    /**
     * Returns the country code text that JsonTask lowercases to build the flag file name; "-1"
     * skips the flag download.
     */
    public String countryCode(JSONObject jsonob)
    {
        try
        {
            JSONObject s1 = jsonob.getJSONObject("ALEXA");
            JSONArray s2 = s1.getJSONArray("SD");
            JSONObject s3 = s2.getJSONObject(1);
            JSONObject s4 = s3.getJSONObject("COUNTRY");
            return s4.getString("CODE");
        }
        catch(JSONException e)
        {
            return "-1";
        }
    }
    /**
     * Returns the country name that JsonTask shows next to the code, for example "Name (CODE)".
     */
    public String countryName(JSONObject jsonob)
    {
        try
        {
            JSONObject s1 = jsonob.getJSONObject("ALEXA");
            JSONArray s2 = s1.getJSONArray("SD");
            JSONObject s3 = s2.getJSONObject(1);
            JSONObject s4 = s3.getJSONObject("COUNTRY");
            return s4.getString("NAME");
        }
        catch(JSONException e)
        {
            return "-1";
        }
    }
    /**
     * Returns the RANK inside COUNTRY, unlike reachRank, which reads the RANK inside REACH.
     */
    public String countryRank(JSONObject jsonob)
    {
        try
        {
            JSONObject s1 = jsonob.getJSONObject("ALEXA");
            JSONArray s2 = s1.getJSONArray("SD");
            JSONObject s3 = s2.getJSONObject(1);
            JSONObject s4 = s3.getJSONObject("COUNTRY");
            return s4.getString("RANK");
        }
        catch(JSONException e)
        {
            return "-1";
        }
    }
    /**
     * Reads DELTA under the RANK element; its sign picks the arrow and colour in JsonTask.
     */
    public String rankChange(JSONObject jsonob)
    {
        try
        {
            JSONObject s1 = jsonob.getJSONObject("ALEXA");
            JSONArray s2 = s1.getJSONArray("SD");
            JSONObject s3 = s2.getJSONObject(1);
            JSONObject s4 = s3.getJSONObject("RANK");
            return s4.getString("DELTA");
        }
        catch(JSONException e)
        {
            return "-1";
        }
    }
    /**
     * Reads the POPULARITY text; a result of 0 or less makes JsonTask clear every field.
     */
    public String globalRank(JSONObject jsonob)
    {
        try
        {
            JSONObject s1 = jsonob.getJSONObject("ALEXA");
            JSONArray s2 = s1.getJSONArray("SD");
            JSONObject s3 = s2.getJSONObject(1);
            JSONObject s4 = s3.getJSONObject("POPULARITY");
            return s4.getString("TEXT");
        }
        catch(JSONException e)
        {
            return "-1";
        }
    }


    //INTERNET CONNECTIVITY
    private boolean isOnline()
    {
        // The device counts as online when at least one network of type WIFI or MOBILE reports
        // isConnected; other types such as Ethernet are ignored.
        boolean wifi = false,mobile=false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Type names are compared ignoring case, so "wifi" and "WIFI" both match; an empty array
        // leaves both flags false and the method returns false.
        NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();

        for (NetworkInfo ni : netInfo)
        {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    wifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))

                if (ni.isConnected())
                    mobile = true;
        }

        // Only the case where neither network type is connected gives false.
        if ((!wifi) && (!mobile))
        {
            return false;
        } else
        {
            return true;
        }
    }

}
