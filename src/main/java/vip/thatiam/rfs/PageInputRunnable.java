/*
 * A record that holds the page-input dialog's state and, when run, passes every field unchanged to
 * MainActivity.applyPageInput.
 */
package vip.thatiam.rfs;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.IntConsumer;

public record PageInputRunnable(
        MainActivity activity,
        AlertDialog dialog, ReaderBook book, EditText input,
        int minimum, int maximum, TextView status,
        IntConsumer changeFontSize) implements Runnable {

    @Override
    public void run() {
        MainActivity.applyPageInput(activity, dialog, book, input,
                minimum, maximum, status, changeFontSize);
    }
}
