/*
 * Reads and writes one string value, the date the paid message was shown, in the app's default
 * shared preferences. Both methods use a key taken from a string resource, so they always share
 * the same entry.
 */
package prinebex.software.co.droidsplitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceEditor {
	
	/**
	 * @return paid message shown date
	 */
	public static String getPaidMessageShownDate(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns an empty string when no date has been stored yet.
		String date = sp.getString(context.getString(R.string.paid_message_shown_date), "");
		return date;
	}
	
	public static void setPaidMessageShownDate(Context context, String date) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(context.getString(R.string.paid_message_shown_date), date);
		// commit writes synchronously and returns only after the value is saved.
		editor.commit();
	}
}
