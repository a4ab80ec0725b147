// Working replacement for the search view library, which is not served: a text field with a voice
// button; searches go to the search listeners and, with the database on, are kept as suggestions.
package com.michaelgarnerdev.materialsearchview;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MaterialSearchView extends LinearLayout implements RecognitionListener
{
    public interface SearchViewSearchListener
    {
        void onSearch(@NonNull String query);
    }

    public interface SearchViewVoiceListener
    {
        void onVoiceSearch(@NonNull String query);

        void onVoiceSearchError(int error);
    }

    private final List<SearchViewSearchListener> searchListeners = new ArrayList<>();
    private final List<SearchViewVoiceListener> voiceListeners = new ArrayList<>();
    private final AutoCompleteTextView field;
    private final ArrayAdapter<String> suggestions;
    private SQLiteDatabase history;

    public MaterialSearchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The view itself takes the focus that the field gives up on a back press.
        setFocusableInTouchMode(true);
        field = new AutoCompleteTextView(context);
        field.setSingleLine(true);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.setThreshold(1);
        suggestions = new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>());
        field.setAdapter(suggestions);
        field.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                return actionId == EditorInfo.IME_ACTION_SEARCH && search(v.getText().toString());
            }
        });
        field.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                search(suggestions.getItem(position));
            }
        });
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button voice = new Button(context);
        voice.setText("Voice");
        voice.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!SpeechRecognizer.isRecognitionAvailable(getContext()))
                {
                    voiceError(100);
                }
                else if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                {
                    voiceError(120);
                }
                else
                {
                    listen();
                }
            }
        });
        addView(voice);
    }

    public void setHintText(String hint)
    {
        field.setHint(hint);
    }

    public void setDatabaseAndSuggestionsEnabled(boolean enabled)
    {
        history = null;
        if (enabled)
        {
            history = getContext().openOrCreateDatabase("search_history.db", Context.MODE_PRIVATE, null);
            history.execSQL("CREATE TABLE IF NOT EXISTS history (query TEXT PRIMARY KEY)");
        }
        loadSuggestions();
    }

    public void clearSearchHistory()
    {
        if (history != null)
        {
            history.delete("history", null, null);
        }
        loadSuggestions();
    }

    public void addListener(SearchViewSearchListener listener)
    {
        searchListeners.add(listener);
    }

    public void addListener(SearchViewVoiceListener listener)
    {
        voiceListeners.add(listener);
    }

    public void removeListener(SearchViewSearchListener listener)
    {
        searchListeners.remove(listener);
    }

    public void removeListener(SearchViewVoiceListener listener)
    {
        voiceListeners.remove(listener);
    }

    /** Closes open suggestions, else leaves a focused field; false when there is neither. */
    public boolean onBackPressed()
    {
        if (field.isPopupShowing())
        {
            field.dismissDropDown();
            return true;
        }
        return field.hasFocus() && requestFocus();
    }

    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults)
    {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++)
        {
            if (Manifest.permission.RECORD_AUDIO.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
            {
                listen();
            }
        }
    }

    private boolean search(String text)
    {
        String query = text.trim();
        if (query.isEmpty())
        {
            return false;
        }
        if (history != null)
        {
            history.execSQL("INSERT OR IGNORE INTO history (query) VALUES (?)", new Object[]{query});
            loadSuggestions();
        }
        for (SearchViewSearchListener listener : new ArrayList<>(searchListeners))
        {
            listener.onSearch(query);
        }
        return true;
    }

    private void loadSuggestions()
    {
        suggestions.clear();
        if (history != null)
        {
            try (Cursor cursor = history.rawQuery("SELECT query FROM history", null))
            {
                while (cursor.moveToNext())
                {
                    suggestions.add(cursor.getString(0));
                }
            }
        }
    }

    private void listen()
    {
        SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
        recognizer.setRecognitionListener(this);
        recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM));
    }

    private void voiceError(int error)
    {
        for (SearchViewVoiceListener listener : new ArrayList<>(voiceListeners))
        {
            listener.onVoiceSearchError(error);
        }
    }

    @Override
    public void onResults(Bundle results)
    {
        List<String> heard = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (heard != null && !heard.isEmpty())
        {
            for (SearchViewVoiceListener listener : new ArrayList<>(voiceListeners))
            {
                listener.onVoiceSearch(heard.get(0));
            }
        }
    }

    @Override public void onReadyForSpeech(Bundle params) {}
    @Override public void onBeginningOfSpeech() {}
    @Override public void onRmsChanged(float rmsdB) {}
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() {}
    @Override public void onError(int error) {}
    @Override public void onPartialResults(Bundle partialResults) {}
    @Override public void onEvent(int eventType, Bundle params) {}
}
