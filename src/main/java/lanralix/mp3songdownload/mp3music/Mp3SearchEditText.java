/*
 * Wraps one EditText, built in code, inside a horizontal LinearLayout. The only constructor takes
 * attributes, so the view is made from XML layouts. The listener may be absent. Without it,
 * submits return false and edits are ignored. open and close pair showing the field and keyboard
 * with hiding the keyboard and dropping focus. close leaves the view visible.
 */
package lanralix.mp3songdownload.mp3music;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A one-line search field. Submitting from the keyboard hands the text to
 * OnQueryTextListener.onQueryTextSubmit; every edit goes to onQueryTextChange.
 */
public class Mp3SearchEditText extends LinearLayout {

    private EditText editText;
    private OnQueryTextListener onQueryTextListener;

    public Mp3SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Covers the search and done actions and a hardware Enter. Only ACTION_DOWN
                // counts, so one Enter press submits once, not again on key up.
                final boolean submit = actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN);
                // The listener's result tells the editor whether the action was handled; false
                // lets the default handling run.
                if (submit && onQueryTextListener != null)
                    return onQueryTextListener.onQueryTextSubmit(editText.getText().toString());
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires for every change, including text set from code through getEditText.
                if (onQueryTextListener != null)
                    onQueryTextListener.onQueryTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Text set on this EditText also reaches onQueryTextChange through the watcher.
     */
    public EditText getEditText() {
        return editText;
    }

    /**
     * Shows the field, focuses it and brings up the keyboard.
     */
    public void open() {
        setVisibility(VISIBLE);
        // Focus is requested first, since showSoftInput works on the focused view.
        editText.requestFocus();
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hides the keyboard and takes the focus away from the field.
     */
    public void close() {
        // Uses the field's window token, so the keyboard is hidden for the window holding this
        // view.
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.clearFocus();
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        onQueryTextListener = listener;
    }

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        void onQueryTextChange(String newText);
    }
}
