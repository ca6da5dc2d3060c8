package unnamed;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The service's view of the default shared preferences. Every change written by any screen
 * reaches the registered listeners through onPreferenceChanged(key).
 */
public class SettingsPreferences {

	public interface OnPreferenceChangeListener {
		void onPreferenceChanged(String key);
	}

	private final SharedPreferences preferences;
	private final List<OnPreferenceChangeListener> listeners = new ArrayList<>();

	/**
	 * Held in a field: SharedPreferences keeps its listeners only weakly, so a listener with no
	 * other reference would be collected and stop firing.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener changeListener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {
				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
					for (OnPreferenceChangeListener listener : new ArrayList<>(listeners)) {
						listener.onPreferenceChanged(key);
					}
				}
			};

	SettingsPreferences(SharedPreferences preferences) {
		this.preferences = preferences;
		preferences.registerOnSharedPreferenceChangeListener(changeListener);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public SharedPreferences.Editor edit() {
		return preferences.edit();
	}

	public void registerListener(OnPreferenceChangeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregisterListener(OnPreferenceChangeListener listener) {
		listeners.remove(listener);
	}
}
