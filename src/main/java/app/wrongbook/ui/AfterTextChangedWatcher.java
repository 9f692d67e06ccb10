package app.wrongbook.ui;

import android.text.Editable;
import android.text.TextWatcher;

/** A TextWatcher that only cares about the text after a change (usable as a lambda). */
public interface AfterTextChangedWatcher extends TextWatcher {

    void afterChanged(Editable s);

    @Override
    default void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    default void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    default void afterTextChanged(Editable s) {
        afterChanged(s);
    }
}
