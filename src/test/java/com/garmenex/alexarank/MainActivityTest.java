package com.garmenex.alexarank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.codemybrainsout.ratingdialog.RatingDialog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Kept beside the activity so a test can drive its lifecycle afterwards, as the voice test
     * does with pause and resume.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The activity from the latest launch(); every view helper reads from it, so launching again
     * inside a test points them all at the new instance.
     */
    private MainActivity activity;

    @BeforeClass
    public static void startServers() throws Exception
    {
        // Guarded inside StubServers, so the once-per-JVM server and URL routing are set up only
        // on the first call.
        StubServers.start();
    }

    @Before
    public void online()
    {
        // The map is static and shared, so a body one test fixed for a host would otherwise still
        // answer in the next test.
        StubServers.fixedAnswers.clear();
        setNetworks(true);
    }

    /** Robolectric's own network infos have no type name, which isOnline() reads. */
    private static void setNetworks(boolean connected)
    {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
        {
            // Arguments are the detailed state, the network type, subtype 0, available true, and
            // connected matching the flag, so both networks flip together.
            NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            // Replaces whatever info the shadow held for this type, so calling again with false
            // takes the device offline mid-test.
            shadowOf(manager).setNetworkInfo(type, info);
        }
    }

    private void launch()
    {
        // setup() takes the activity through create, start, post-create, resume and visible before
        // returning.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs what launch posted to the main looper, such as the AdView stub's failed-load
        // callbacks, before a test reads any view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with the clock going on, until the AsyncTasks' results are there. */
    private static void await(BooleanSupplier done) throws InterruptedException
    {
        // At most 300 rounds of 50 ms looper time each, about 15 s of simulated clock and 6 s of
        // real sleep, before giving up.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep gives background threads and the HTTP server time to finish; idling
            // the looper alone would not let them run.
            Thread.sleep(20);
        }
        // Fails the test when the condition never held within the rounds.
        assertTrue(done.getAsBoolean());
    }

    private void awaitSnackbar(String message) throws InterruptedException
    {
        await(() -> {
            // Looks through the whole window, because the design library's snackbar text view is
            // not a child of the activity's own content views.
            TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
            return text != null && message.contentEquals(text.getText());
        });
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Drawable image(int id)
    {
        return ((ImageView) activity.findViewById(id)).getDrawable();
    }

    private void search(String domain) throws InterruptedException
    {
        String before = text(R.id.t2);
        activity.onSearch(domain);
        // Waits for the rank text to change, so the new domain must yield a t2 text different from
        // the current one or this times out.
        await(() -> !text(R.id.t2).equals(before) && !progressShowing());
    }

    private static boolean progressShowing()
    {
        // Shown dialogs stay in this list after dismissal, so each is checked for still showing.
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing());
    }

    /** Lets an installed app handle the link, then checks that the menu item opens it. */
    private void assertMenuOpens(int item, String link)
    {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "handler";
        info.activityInfo.name = "Handler";
        // Matches only a VIEW intent for exactly this URI, so the other links stay unresolvable
        // until their own call.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
        shadowOf(activity).clickMenuItem(item);
        assertEquals(Intent.ACTION_VIEW + " " + link, nextStarted());
    }

    private String nextStarted()
    {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Joins action and data into one string so callers compare both in a single assertion;
        // null when nothing was started.
        return intent == null ? null : intent.getAction() + " " + intent.getData();
    }

    private AutoCompleteTextView field()
    {
        // The search view stub adds the text field first and the voice button second, so index 0
        // is the field.
        return (AutoCompleteTextView) ((ViewGroup) activity.findViewById(R.id.material_search_view)).getChildAt(0);
    }

    @Test
    public void launchShowsMainScreen()
    {
        // A one-element array, because the lambda below may only capture an effectively final
        // variable but must store the error.
        Throwable[] passedOn = new Throwable[1];
        // Installed before launch, so the check at the end shows that whatever handler launch
        // leaves in place still passes errors on to this one.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn[0] = error);
        launch();
        assertEquals("Alexa Rank", ((TextView) activity.getSupportActionBar().getCustomView()).getText().toString());
        assertEquals("Enter Website Domain...", field().getHint().toString());
        for (int id : new int[]{R.id.t2, R.id.t4, R.id.t6, R.id.t8, R.id.flag, R.id.rankgraph, R.id.searchgraph})
        {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.ads).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ads1).getVisibility());
        // Nothing at all, not even a progress or rating dialog, is shown on a first launch.
        assertNull(ShadowDialog.getLatestDialog());

        // An uncaught error still reaches the handler that was there before
        RuntimeException error = new RuntimeException();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
        assertSame(error, passedOn[0]);
    }

    @Test
    public void aboutShowsDialog()
    {
        launch();
        shadowOf(activity).clickMenuItem(R.id.about);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Alexa Rank - About", shadowOf(dialog).getTitle().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void moreAppsAndRateOpenStoreElseWeb()
    {
        launch();
        // With this on, starting an intent that no activity resolves throws instead of being
        // recorded, which is what makes the store links fail.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        // no app handles market: links until the last two
        assertMenuOpens(R.id.dev, "http://play.google.com/store/apps/dev?id=DEVELOPER_ID");
        assertMenuOpens(R.id.rate, "https://play.google.com/store/apps/details?id=com.garmenex.alexarank");
        assertMenuOpens(R.id.dev, "market://dev?id=DEVELOPER_ID");
        assertMenuOpens(R.id.rate, "market://details?id=com.garmenex.alexarank");
    }

    @Test
    public void shareSendsLink()
    {
        launch();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        // Only the end is checked, since the shared text carries wording before the link.
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.garmenex.alexarank"));
    }

    @Test
    public void searchShowsRanksFlagAndGraphs() throws Exception
    {
        launch();
        // Kept by identity so the wait below can tell when the downloaded flag has replaced the
        // launch-time drawable.
        Drawable placeholder = image(R.id.flag);
        activity.onSearch("example.com");
        // The progress dialog appears at once inside onSearch, before any looper idling or network
        // reply.
        assertEquals("Loading Rank Data...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        await(() -> image(R.id.searchgraph) != null && image(R.id.rankgraph) != null && image(R.id.flag) != placeholder && !progressShowing());
        // A delta of -35 means the rank number fell, shown as an up arrow in green; the other test
        // traces 210 to a red down arrow and 0 to a black ⇄.
        assertEquals("1200 ↑ (-35)", text(R.id.t2));
        assertEquals(Color.parseColor("#0c871e"), ((TextView) activity.findViewById(R.id.t2)).getCurrentTextColor());
        assertEquals("300", text(R.id.t4));
        assertEquals("900", text(R.id.t6));
        assertEquals("United States (US)", text(R.id.t8));
        int width = activity.findViewById(R.id.rankgraph).getWidth();
        assertEquals(width, image(R.id.rankgraph).getIntrinsicWidth());
        // The search graph keeps a 340-wide by 150-high ratio scaled to the view's width; a width
        // of 680 gives floor(150 * 2.0) = 300.
        assertEquals((int) Math.floor(150 * (width / 340.0)), image(R.id.searchgraph).getIntrinsicHeight());
        // The flag is served at 64 px but is scaled to the view's width.
        assertEquals(activity.findViewById(R.id.flag).getWidth(), image(R.id.flag).getIntrinsicWidth());
        assertEquals(View.GONE, activity.findViewById(R.id.ads).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ads1).getVisibility());
        // the update check ran before the search: the served version is the installed one
        assertTrue(ShadowDialog.getShownDialogs().stream().allMatch(dialog -> dialog instanceof ProgressDialog));
    }

    @Test
    public void rankDropAndNoChangeTakeTheirArrowAndColour() throws Exception
    {
        launch();
        search("example.org");
        assertEquals("5400 ↓ (210)", text(R.id.t2));
        assertEquals(Color.parseColor("#bc261e"), ((TextView) activity.findViewById(R.id.t2)).getCurrentTextColor());
        search("example.net");
        assertEquals("800 ⇄ (0)", text(R.id.t2));
        assertEquals(Color.BLACK, ((TextView) activity.findViewById(R.id.t2)).getCurrentTextColor());
    }

    @Test
    public void noCountryAndUnknownDomainShowPlaceholders() throws Exception
    {
        launch();
        search("example.com");
        search("example.edu");
        // The example.edu row has no country columns, so the served XML has no COUNTRY element and
        // t4 and t8 fall back to "-".
        assertEquals("25000 ↓ (12)", text(R.id.t2));
        assertEquals("-", text(R.id.t4));
        assertEquals("21000", text(R.id.t6));
        assertEquals("-", text(R.id.t8));
        // The flag view holds the drawable created from R.drawable.h, not a downloaded image.
        assertEquals(R.drawable.h, shadowOf(image(R.id.flag)).getCreatedFromResId());
        search("example.com");
        // unknown.example has no row, so the XML carries only the SD HOST element and all four
        // fields show "-".
        search("unknown.example");
        for (int id : new int[]{R.id.t2, R.id.t4, R.id.t6, R.id.t8})
        {
            assertEquals("-", text(id));
        }
        assertEquals(R.drawable.h, shadowOf(image(R.id.flag)).getCreatedFromResId());
        awaitSnackbar("Data Not Available !!!");
    }

    @Test
    public void badDomainAndOfflineSendNoRequest() throws Exception
    {
        launch();
        // Rejected before any request: no progress dialog is ever shown and t2 stays empty, as the
        // checks below confirm for both cases.
        activity.onSearch("not a domain");
        awaitSnackbar("Invalid URL.. !!!");
        setNetworks(false);
        activity.onSearch("example.com");
        awaitSnackbar("No Internet Connectivity !!!");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("", text(R.id.t2));
    }

    @Test
    public void unreadableBodiesShowErrors() throws Exception
    {
        launch();
        // A plain-text body where XML is expected makes the rank data unparsable.
        StubServers.fixedAnswers.put("data.garmenex.com", "Service Unavailable");
        activity.onSearch("example.com");
        awaitSnackbar("System Parsing Error !!!");
        // The dialog must be gone before the next search, or the second wait could pass on the
        // first search's dialog.
        await(() -> !progressShowing());
        // null makes the stub answer 404 for every graph request; the data host's fixed body set
        // above still applies.
        StubServers.fixedAnswers.put("traffic.alexa.com", null);
        activity.onSearch("example.com");
        awaitSnackbar("Error Loading Graphs & Flag !!!");
        await(() -> !progressShowing());
    }

    @Test
    public void updateCheckShowsDialogForHigherCodeOnly() throws Exception
    {
        // Set before launch, because the update check runs while the activity starts.
        StubServers.fixedAnswers.put("developer.example", "{\"cversioncode\": \"12\", \"cversionname\": \"1.2.0.0\"}");
        launch();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alexa Rank - Update App", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("New Version :1.2.0.0(12)"));
        assertEquals("NOT NOW", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs anything the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.garmenex.alexarank", nextStarted());

        // A second launch in the same test; a body that is not JSON makes the version unreadable.
        StubServers.fixedAnswers.put("developer.example", "<html>");
        launch();
        awaitSnackbar("Version Parsing Error !!!");
    }

    @Test
    public void typedSearchIsKeptInHistoryUntilDeleted() throws Exception
    {
        launch();
        field().setText(" example.com ");
        // Goes through the field's editor-action listener, which trims the text to "example.com"
        // before passing it to the search listeners.
        field().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> text(R.id.t2).equals("1200 ↑ (-35)") && !progressShowing());
        field().setText("exa");
        // The adapter filters on a background thread and posts its result, so the count is polled
        // rather than read at once; the threshold of 1 lets "exa" filter.
        await(() -> field().getAdapter().getCount() == 1);
        assertEquals("example.com", field().getAdapter().getItem(0));
        shadowOf(activity).clickMenuItem(R.id.delete_history);
        awaitSnackbar("Search History Deleted !!!");
        field().setText("exam");
        // The history table is emptied, so no stored query matches "exam".
        await(() -> field().getAdapter().getCount() == 0);
    }

    @Test
    public void voiceSearchAsksForRecognitionAndPermission() throws Exception
    {
        launch();
        View voice = ((ViewGroup) activity.findViewById(R.id.material_search_view)).getChildAt(1);
        // No recognition service is registered yet, so the search view reports error 100 and the
        // activity shows the unavailable dialog.
        voice.performClick();
        AlertDialog unavailable = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.voice_search_unavailable_title), shadowOf(unavailable).getTitle().toString());
        assertEquals(activity.getString(R.string.voice_search_unavailable_message), shadowOf(unavailable).getMessage().toString());

        ComponentName service = new ComponentName("speech", "Recognizer");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        // A service answering the RecognitionService interface makes recognition available; the
        // audio permission is still missing, so the next click reports error 120 and the activity
        // asks for it.
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        voice.performClick();
        assertEquals(777, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Below N the permission prompt pauses the activity without stopping it
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        // Mimics the permission prompt covering the activity before the result arrives.
        controller.pause().resume();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(777, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Feeds recognised text to the recognizer the search view created after the grant.
        speak("example.com");
        await(() -> text(R.id.t2).equals("1200 ↑ (-35)") && !progressShowing());
        // The permission is now granted, so this click starts listening at once with no new
        // request.
        voice.performClick();
        speak("no domain");
        awaitSnackbar("Invalid URL.. !!!");
    }

    private static void speak(String text)
    {
        Bundle results = new Bundle();
        // A one-entry list; the search view uses only the first result.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    @Test
    public void backLeavesSearchFieldThenFinishes()
    {
        launch();
        field().requestFocus();
        // The first back only moves focus off the field to the search view itself, so the activity
        // stays open.
        activity.onBackPressed();
        assertFalse(field().hasFocus());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingPromptOnFifthSessionMailsLowRating() throws Exception
    {
        // Four launches in one test show no rating prompt; the fifth does, so the session count
        // must carry over between launches.
        for (int session = 1; session < 5; session++)
        {
            launch();
            assertFalse(ShadowDialog.getLatestDialog() instanceof RatingDialog);
        }
        launch();
        RatingDialog dialog = (RatingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A rating below 3 reveals the feedback field, checked next.
        dialog.getRatingBarView().setRating(2);
        TextView feedback = dialog.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_feedback);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        feedback.setText("Slow to load");
        // Submitting a low rating opens a mail intent, carrying the typed feedback as the mail
        // text.
        dialog.getFormSumbitTextView().performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " mailto:feedback@developer.example", mail.getAction() + " " + mail.getData());
        assertEquals("Rating Less Than 3 Stars For Alexa Rank App", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Slow to load", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
