/*
 * Replaces the base dialog in the same way as the general list preference, here for choosing a
 * server, with one extra gate. The custom dialog only opens when no server probe or test is
 * running and the list offers more than two entries. As before, super.showDialog builds and shows
 * the base dialog first, and it is dismissed at once. A tapped row saves its entry value through
 * onDialogClosed and closes the dialog, while cancelling saves nothing.
 */
package net.bradetec.inea;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class CustomListServerPreference extends ListPreference implements AdapterView.OnItemClickListener {

    private CharSequence dialogTitle;
    private Dialog dialog;
    /**
     * Index into the entry arrays: the current value's index (-1 when absent) after preparation,
     * then the tapped row.
     */
    private int selectedIndex;

    public CustomListServerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListServerPreference(Context context) {
        super(context);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The base class would save its own clicked index, which this dialog never sets, so it
        // is told the dialog was cancelled and only the tapped value below is offered and saved.
        super.onDialogClosed(false);
        // Only onItemClick passes true, and an index of -1 is skipped.
        if (positiveResult && selectedIndex >= 0 && getEntryValues() != null) {
            String value = getEntryValues()[selectedIndex].toString();
            // A change listener can veto the value, leaving the stored one in place.
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position;
        // Saves the value before dismissing the dialog.
        this.onDialogClosed(true);
        dialog.dismiss();
    }
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if (getEntries() == null || getEntryValues() == null) {
            super.onPrepareDialogBuilder(builder);
        } else {
            // The base builder is left unset because its dialog is dismissed straight after
            // showing.
            selectedIndex = findIndexOfValue(getValue());
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        Dialog standardDialog = getDialog();
        // The base dialog has already been built and shown by super.showDialog.
        if (standardDialog != null) standardDialog.dismiss();

        // Avoids opening a second dialog on top of one that is still showing.
        if (dialog == null || !dialog.isShowing()) {

            Context context = getContext();

            dialog = new Dialog(getContext(), R.style.Theme_Dialog_Translucent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View listDialogView = LayoutInflater.from(context).inflate(R.layout.custom_list_dialog, null);

            dialogTitle = getDialogTitle();
            if (dialogTitle == null) dialogTitle = getTitle();
            TextView titleTextView = (TextView) listDialogView.findViewById(R.id.customListTitle);
            titleTextView.setText(dialogTitle);

            ListView listView = (ListView) listDialogView.findViewById(android.R.id.list);
            // Kept in a local variable so the gate below can count its entries.
            ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.radio_btn, getEntries());
            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Pre-checks the stored value's row, or no row when the index is -1.
            listView.setItemChecked(findIndexOfValue(getValue()), true);
            listView.setOnItemClickListener(this);

            dialog.setContentView(listDialogView);

            onBindDialogView(listDialogView);

            if (state != null) {
                dialog.onRestoreInstanceState(state);
            }
            // Dismissal passes through the preference's own dismiss handling.
            dialog.setOnDismissListener(this);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            getPositiveButtonText();

            listView.setAdapter(adapter);
            listView.setItemChecked(findIndexOfValue(getValue()), true);

            // When this check fails, no dialog appears at all, because the standard one was
            // already dismissed. Both flags are static fields of BradeTecApp and are read each
            // time the dialog opens.
            if (!dialog.isShowing() && !BradeTecApp.probingServers && !BradeTecApp.testRunning && adapter.getCount() > 2 ) {
                // With three entries and both flags false the dialog opens. With two entries, or
                // while a probe or test runs, tapping the preference shows nothing.
                dialog.show();
            }
        }
    }
}
