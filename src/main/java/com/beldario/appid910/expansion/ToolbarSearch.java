/*
 * Adds a single-line search EditText to a Toolbar and opens or closes it. Opening shows the field,
 * focuses it with the cursor at the end and asks for the soft keyboard. Closing hides the
 * keyboard, drops focus and takes the field out of the layout. Every text change reaches the
 * TextWatcher registered in the constructor, including the clearing done on open and close unless
 * setKeepText(true) was called first. isSearchOpen reports only the last value passed to
 * setSearchOpen.
 */
package com.beldario.appid910.expansion;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The search field of the map toolbar: an EditText added to the Toolbar, hidden while the search
 * is closed. Each change of its text goes to the TextWatcher given to the constructor.
 * With keepText set, opening and closing leave the text as it is; otherwise both clear it.
 */
public class ToolbarSearch {

    private final EditText field;
    private boolean keepText = false;
    private boolean searchOpen = false;

    public ToolbarSearch(Toolbar toolbar, String hint, TextWatcher watcher) {
        Context context = toolbar.getContext();
        field = new EditText(context);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.setVisibility(View.GONE);
        toolbar.addView(field, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,
                Toolbar.LayoutParams.WRAP_CONTENT));
        field.addTextChangedListener(watcher);
    }

    public void setKeepText(boolean keepText) {
        this.keepText = keepText;
    }

    /**
     * Shows the field with the keyboard, or hides both.
     */
    public void setSearchOpen(boolean open) {
        searchOpen = open;
        // The clear runs before the visibility changes and also fires the watcher, so a listener
        // sees an empty query on both open and close.
        if (!keepText) {
            field.setText("");
        }
        if (open) {
            field.setVisibility(View.VISIBLE);
            field.requestFocus();
            // Puts the cursor after any kept text; with keepText false the length here is 0.
            field.setSelection(field.getText().length());
            InputMethodManager imm = (InputMethodManager) field.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the keyboard without forcing it, and it is requested only
            // after the field has taken focus.
            imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        } else {
            hideKeyboard();
            field.clearFocus();
            field.setVisibility(View.GONE);
        }
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    /**
     * Hides the keyboard; the field stays as it is.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) field.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }
}
