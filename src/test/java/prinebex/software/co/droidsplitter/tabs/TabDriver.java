/*
 * Stands in for the user and the system document picker in the tab tests. The constructor
 * registers the external storage provider, builds a visible MainActivity and finds the requested
 * tab fragment. click, text, pick and pickFolder then act on that tab's views and answer its
 * picker requests with document Uris built from real files. Static helpers write seeded random
 * files, cap stream reads, save the buffer through SettingsActivity, work dialogs, and wait for
 * the worker's completion dialog; most actions idle the main looper afterwards so that posted work
 * runs before the next check.
 */
package prinebex.software.co.droidsplitter.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Random;

import prinebex.software.co.droidsplitter.MainActivity;
import prinebex.software.co.droidsplitter.R;
import prinebex.software.co.droidsplitter.SettingsActivity;

/** Drives a tab of MainActivity as a user and the document picker do. */
class TabDriver {

    final MainActivity activity;
    final Fragment tab;

    TabDriver(Class<? extends Fragment> tabClass) {
        // Registered first, so the content Uris built from file paths below have a provider behind
        // them.
        ExternalStorageProvider.register();
        // visible() attaches the views, so performClick and the fragment views work as on screen.
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        Fragment found = null;
        // Each fragment is checked and the last match is kept; if none matches, tab stays null and
        // the assert fails.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tabClass.isInstance(fragment)) {
                found = fragment;
            }
        }
        tab = found;
        assertNotNull(tab);
    }

    static byte[] makeFile(File file, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable, so two files of the same size hold
        // the same bytes.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    static Uri document(File file) {
        // The document id is the file's path under the provider's authority.
        return DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, file.getPath());
    }

    /** Has the file's stream give at most 1000 bytes a read, as a provider's pipe does. */
    static void readsShort(File file) {
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(document(file), () -> {
                    try {
                        return new FilterInputStream(new FileInputStream(file)) {
                            @Override
                            public int read(byte[] b, int off, int len) throws IOException {
                                // Caps each read at 1000 bytes, so the code under test must loop
                                // until it has the full count.
                                return super.read(b, off, Math.min(len, 1000));
                            }
                        };
                    } catch (IOException e) {
                        // The supplier cannot throw a checked exception, so the IOException is
                        // wrapped.
                        throw new UncheckedIOException(e);
                    }
                });
    }

    /** Saves a memory buffer of the given megabytes through SettingsActivity. */
    static void saveBuffer(int megabytes) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((SeekBar) settings.findViewById(R.id.seekBar1)).setProgress(megabytes - 1);
        // Calls the save handler directly; it writes ifsj just as the button does.
        settings.onSaveClicked(null);
    }

    void click(int id) {
        tab.getView().findViewById(id).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) tab.getView().findViewById(id)).getText().toString();
    }

    /** Answers the picker that the last click opened, checking its request code. */
    void pick(int requestCode, Intent answer) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // The fragment's own request code sits in the low 16 bits once the activity adds its
        // fragment index above them, so only those bits are compared.
        assertEquals(requestCode, asked.requestCode & 0xffff);
        // The result goes back to the activity as RESULT_OK, and the activity forwards it to the
        // fragment that asked.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        idle();
    }

    void pickFolder(int browseButton, File folder) {
        click(browseButton);
        // Folders are answered as a tree Uri with request code 1.
        pick(1, new Intent().setData(DocumentsContract.buildTreeDocumentUri(
                ExternalStorageProvider.AUTHORITY, folder.getPath())));
    }

    /** Types into the dialog's field and presses its positive button. */
    static void answer(AlertDialog dialog, String typed) {
        ((EditText) shadowOf(dialog).getView()).setText(typed);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits, bounded, for the worker thread's completion dialog. */
    static AlertDialog awaitCompletion(String message) throws InterruptedException {
        // Tries up to 500 rounds, 20 ms apart, about 10 seconds in all; each round idles the main
        // looper so the dialog posted by the worker can show, and requires an exact message match
        // before returning.
        for (int i = 0; i < 500; i++) {
            idle();
            AlertDialog latest = dialog();
            if (latest != null && latest.isShowing()
                    && message.equals(String.valueOf(shadowOf(latest).getMessage()))) {
                return latest;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog \"" + message + "\"");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
