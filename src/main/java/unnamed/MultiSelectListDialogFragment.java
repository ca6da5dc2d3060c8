/*
 * Shows a multi-choice dialog for a MultiSelectListPreference hosted in a
 * PreferenceFragmentCompat. show creates the dialog with the preference key as its argument and
 * the settings fragment as its target, which is where the base class looks up the preference. When
 * the dialog is built, the current values seed a working set, and each tick or untick edits that
 * set. On OK the set goes to the change listener and is saved only if the listener accepts it.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.support.v7.preference.PreferenceFragmentCompat;

import java.util.HashSet;
import java.util.Set;

/**
 * The picker of a v14 MultiSelectListPreference shown from a PreferenceFragmentCompat, which in
 * support library 23.2.1 opens dialogs only for EditText and List preferences. OK stores the
 * checked entry values through setValues.
 */
public class MultiSelectListDialogFragment extends PreferenceDialogFragmentCompat {

	/**
	 * A working copy of the checked values, changed only by clicks, so Cancel leaves the
	 * preference as it was.
	 */
	private final Set<String> newValues = new HashSet<>();

	public static void show(PreferenceFragmentCompat fragment, String key) {
		MultiSelectListDialogFragment dialog = new MultiSelectListDialogFragment();
		Bundle args = new Bundle(1);
		args.putString(ARG_KEY, key);
		dialog.setArguments(args);
		dialog.setTargetFragment(fragment, 0);
		dialog.show(fragment.getFragmentManager(), "MultiSelectListDialogFragment");
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		MultiSelectListPreference preference = (MultiSelectListPreference) getPreference();
		final CharSequence[] entryValues = preference.getEntryValues();
		newValues.addAll(preference.getValues());
		boolean[] checked = new boolean[entryValues.length];
		for (int i = 0; i < entryValues.length; i++) {
			// Entry values not in the current set start unchecked, while stored values missing
			// from entryValues stay in the set without a row.
			checked[i] = newValues.contains(entryValues[i].toString());
		}
		builder.setMultiChoiceItems(preference.getEntries(), checked,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						if (isChecked) {
							newValues.add(entryValues[which].toString());
						} else {
							newValues.remove(entryValues[which].toString());
						}
					}
				});
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		MultiSelectListPreference preference = (MultiSelectListPreference) getPreference();
		if (positiveResult && preference.callChangeListener(newValues)) {
			preference.setValues(newValues);
		}
	}
}
