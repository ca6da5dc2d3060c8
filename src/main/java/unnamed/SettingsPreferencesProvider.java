package unnamed;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Hands out a SettingsPreferences over the default shared preferences. Each caller gets its
 * own, which lives as long as the caller keeps it.
 */
public final class SettingsPreferencesProvider {

	private SettingsPreferencesProvider() {
	}

	public static SettingsPreferences getInstance(Context context) {
		return new SettingsPreferences(PreferenceManager.getDefaultSharedPreferences(context));
	}
}
