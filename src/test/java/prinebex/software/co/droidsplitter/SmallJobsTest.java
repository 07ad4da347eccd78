/*
 * Covers the app's smaller pieces, one test each: the settings buffer seek bar and the file it
 * saves, the help page and its asset icons, and the about dialog with its change log. It also
 * covers the stored paid-message date, the file-name filter and WakeLocker's acquire and release.
 * Each test reads the effect back through Robolectric shadows or through files under the
 * application's files directory.
 */
package prinebex.software.co.droidsplitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Settings, Help, About, the paid-message date, the file-name filter and the wake lock. */
@RunWith(RobolectricTestRunner.class)
public class SmallJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsSavesBufferToIfsjAndShowsItOnReopen() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView label = settings.findViewById(R.id.tv_buffer_size);
        // The label shows progress plus one in megabytes: the default reads "5", and progress 9
        // reads "10".
        assertEquals("5", label.getText().toString());
        ((SeekBar) settings.findViewById(R.id.seekBar1)).setProgress(9);
        assertEquals("10", label.getText().toString());

        ViewGroup root = (ViewGroup) label.getParent();
        // The save button is taken as the last child of the label's parent layout.
        root.getChildAt(root.getChildCount() - 1).performClick();
        assertEquals("Successfully saved configurations", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
        File ifsj = new File(context.getFilesDir(), "ifsj");
        // The buffer is saved as decimal bytes: 10 × 1024 × 1024 = 10485760.
        assertEquals("10485760", new String(Files.readAllBytes(ifsj.toPath())));

        // A new activity reads ifsj back, so 10485760 bytes shows as "10" with progress 9.
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("10", ((TextView) reopened.findViewById(R.id.tv_buffer_size)).getText().toString());
        assertEquals(9, ((SeekBar) reopened.findViewById(R.id.seekBar1)).getProgress());

        ((SeekBar) reopened.findViewById(R.id.seekBar1)).setProgress(0);
        root = (ViewGroup) reopened.findViewById(R.id.tv_buffer_size).getParent();
        root.getChildAt(root.getChildCount() - 1).performClick();
        // Progress 0 is the lowest setting: 1 × 1024 × 1024 = 1048576 bytes.
        assertEquals("1048576", new String(Files.readAllBytes(ifsj.toPath())));
        SettingsActivity atStart = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("1", ((TextView) atStart.findViewById(R.id.tv_buffer_size)).getText().toString());
    }

    @Test
    public void helpPageIsLoadedAndItsIconsAreInTheAssets() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView web = help.findViewById(R.id.webviewHelp);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Droid Splitter Help"));
        Matcher icon = Pattern.compile("file:///android_asset/([^\"]+)").matcher(page);
        int icons = 0;
        while (icon.find()) {
            help.getAssets().open(icon.group(1)).close();
            icons++;
        }
        assertEquals(15, icons);
    }

    @Test
    public void aboutOpensChangeLogOverItselfAndOkClosesIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_about);
        AboutCustomDialog about = (AboutCustomDialog) ShadowDialog.getLatestDialog();
        assertEquals("Droid Splitter", shadowOf(about).getTitle().toString());

        // The change log opens over the about dialog, and both stay showing until the change log's
        // OK is pressed.
        about.findViewById(R.id.btn_view_changelog).performClick();
        AlertDialog changeLog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Change Log", shadowOf(changeLog).getTitle().toString());
        assertTrue(changeLog.isShowing());
        assertTrue(about.isShowing());
        changeLog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog is dismissed through the main looper, so the looper is idled before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(changeLog.isShowing());

        about.findViewById(R.id.btnOk).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void paidMessageDateRoundTripsAndDefaultsToEmpty() {
        // With nothing stored yet, the getter gives an empty string rather than null.
        assertEquals("", PreferenceEditor.getPaidMessageShownDate(context));
        PreferenceEditor.setPaidMessageShownDate(context, "2026-12-17");
        assertEquals("2026-12-17", PreferenceEditor.getPaidMessageShownDate(context));
    }

    @Test
    public void fileFilterMatchesContainedTextCaseSensitively() {
        CustomFileFilter filter = new CustomFileFilter(".part");
        // Only the name is given, with a null directory; ".part" must appear in it with the same
        // case, so the uppercase form is refused.
        assertTrue(filter.accept(null, "clip.part01.mp4"));
        assertFalse(filter.accept(null, "clip.PART01.mp4"));
    }

    @Test
    public void wakeLockIsHeldFromAcquireUntilRelease() {
        WakeLocker.acquire(context);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertTrue(first.isHeld());
        // A second acquire first releases the lock from the first one, then holds a new lock.
        WakeLocker.acquire(context);
        assertFalse(first.isHeld());
        PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
        assertTrue(second.isHeld());
        WakeLocker.release();
        assertFalse(second.isHeld());
        // Releasing with no lock held is allowed, because a null lock is skipped.
        WakeLocker.release();
    }
}
