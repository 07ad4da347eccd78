/*
 * Drives JoinerTab through TabDriver. Each test writes three part files of seeded random bytes,
 * hands them to the tab as a multiple-choice picker answer, picks an output folder, and starts the
 * join. The test then compares the joined file with the parts' bytes concatenated in part order,
 * and checks that the wake lock stays held while the completion dialog shows and is released after
 * OK. Other tests cover a small saved buffer, streams that read short, a failing join, removing
 * parts, reset, and input mistakes that only raise a toast.
 */
package prinebex.software.co.droidsplitter.tabs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prinebex.software.co.droidsplitter.tabs.TabDriver.dialog;
import static prinebex.software.co.droidsplitter.tabs.TabDriver.press;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import prinebex.software.co.droidsplitter.R;

@RunWith(RobolectricTestRunner.class)
public class JoinerTabTest {

    /**
     * The selected-files field shows this text whenever the pending list is empty.
     */
    private static final String PENDING =
            "Pending file list is empty. Please select file parts to join.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TabDriver joiner;
    private File in, out;
    private final File[] parts = new File[3];
    /**
     * Collects the bytes of every part in part order; this is the output each join is expected to
     * write.
     */
    private final ByteArrayOutputStream whole = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        joiner = new TabDriver(JoinerTab.class);
        in = tmp.newFolder("in");
        out = tmp.newFolder("out");
    }

    /**
     * Part i+1 gets partSize + i bytes, so with 10 the parts hold 10, 11 and 12 bytes, 33 in
     * total, and are named clip.part1.bin to clip.part3.bin.
     */
    private void makeParts(int partSize) throws Exception {
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new File(in, "clip.part" + (i + 1) + ".bin");
            whole.write(TabDriver.makeFile(parts[i], partSize + i));
        }
    }

    /** Picks files with multiple choice, answered as ClipData in the given order. */
    private void pickFiles(File... files) {
        joiner.click(R.id.btnBrowseFileJoin);
        // The first file creates the ClipData and the rest are added as items, so the tab receives
        // the files in the caller's order.
        ClipData clip = ClipData.newRawUri("parts", TabDriver.document(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(TabDriver.document(files[i])));
        }
        Intent answer = new Intent();
        answer.setClipData(clip);
        // The join tab asks for files with request code 2, while folders come through pickFolder
        // with code 1.
        joiner.pick(2, answer);
    }

    private String listed(File... files) {
        StringBuilder list = new StringBuilder();
        for (File file : files) {
            // Document Uri paths are separated by a blank line, as the tab lists them.
            list.append(list.length() > 0 ? "\n\n" : "").append(TabDriver.document(file).getPath());
        }
        return list.toString();
    }

    private void joinAndCheck(String name) throws Exception {
        joiner.click(R.id.btn_start_join);
        AlertDialog done = TabDriver.awaitCompletion("Joining process completed");
        assertArrayEquals(new String[]{name}, out.list());
        assertArrayEquals(whole.toByteArray(), Files.readAllBytes(new File(out, name).toPath()));
        // The wake lock is still held while the completion dialog is up, and pressing OK releases
        // it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        press(done, AlertDialog.BUTTON_POSITIVE);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void joinsPartsPickedOutOfOrderUnderTheTypedName() throws Exception {
        makeParts(10);
        // The parts are picked as 3, 1, 2 but listed as 1, 2, 3; the default target name drops the
        // part number and gets the Joined_ prefix.
        pickFiles(parts[2], parts[0], parts[1]);
        assertEquals(listed(parts), joiner.text(R.id.txt_selected_files));
        assertEquals("33 Bytes", joiner.text(R.id.tv_file_size));
        assertEquals("Joined_clip.bin", joiner.text(R.id.txt_target_file_name));

        EditText name = joiner.tab.getView().findViewById(R.id.txt_target_file_name);
        name.setText("other.bin");
        // Reload discards the typed name and restores the default.
        joiner.click(R.id.btnReloadName);
        assertEquals("Joined_clip.bin", joiner.text(R.id.txt_target_file_name));

        name.setText("movie.bin");
        joiner.pickFolder(R.id.btnBrowseFolderJoin, out);
        joinAndCheck("movie.bin");
    }

    @Test
    public void copiesPartsBiggerThanTheSavedBufferInBlocks() throws Exception {
        TabDriver.saveBuffer(1);
        // With a 1 MB buffer of 1048576 bytes, the parts of 1048876, 1048877 and 1048878 bytes
        // each exceed it and must be copied in more than one block.
        makeParts(1024 * 1024 + 300);
        pickFiles(parts);
        joiner.pickFolder(R.id.btnBrowseFolderJoin, out);
        joinAndCheck("Joined_clip.bin");
    }

    @Test
    public void joinsWhenTheProviderReadsShort() throws Exception {
        TabDriver.saveBuffer(1);
        // Parts of 1 MB - 1 and 1 MB go in one buffer, the 1 MB + 1 part in blocks.
        makeParts(1024 * 1024 - 1);
        // Every part's stream gives at most 1000 bytes per read.
        for (File part : parts) {
            TabDriver.readsShort(part);
        }
        pickFiles(parts);
        joiner.pickFolder(R.id.btnBrowseFolderJoin, out);
        joinAndCheck("Joined_clip.bin");
    }

    @Test
    public void aFailedJoinSaysSoAndBackLetsTheWakeLockGo() throws Exception {
        makeParts(10);
        pickFiles(parts);
        joiner.pickFolder(R.id.btnBrowseFolderJoin, out);
        // The middle part is deleted after it was picked, so the join fails when it opens that
        // part, and the dialog carries the FileNotFoundException text.
        assertTrue(parts[1].delete());
        joiner.click(R.id.btn_start_join);
        AlertDialog failed = TabDriver.awaitCompletion("Joining process failed: "
                + "java.io.FileNotFoundException: " + parts[1] + " (No such file or directory)");
        // Leaving the failure dialog with Back instead of its button still releases the wake lock
        // once the looper runs.
        failed.onBackPressed();
        TabDriver.idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private void remove(int... positions) {
        joiner.click(R.id.btnRemoveFileJoin);
        AlertDialog remove = dialog();
        assertEquals("Remove Files", shadowOf(remove).getTitle().toString());
        ListView list = remove.getListView();
        for (int position : positions) {
            // Clicking the row view checks that item in the multi-choice list; positions refer to
            // the list as it is shown at that moment.
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        }
        press(remove, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void removesCheckedPartsAndRecomputes() throws Exception {
        makeParts(10);
        pickFiles(parts);
        View removeButton = joiner.tab.getView().findViewById(R.id.ll_remove_button);
        assertEquals(View.VISIBLE, removeButton.getVisibility());

        remove(0);
        assertEquals(listed(parts[1], parts[2]), joiner.text(R.id.txt_selected_files));
        // After removing position 0, parts 2 and 3 remain: 11 + 12 = 23 bytes.
        assertEquals("23 Bytes", joiner.text(R.id.tv_file_size));
        assertEquals("Joined_clip.bin", joiner.text(R.id.txt_target_file_name));

        // The two remaining rows are now at positions 0 and 1, and removing both empties the list,
        // the size and the name, and hides the remove button.
        remove(0, 1);
        assertEquals(PENDING, joiner.text(R.id.txt_selected_files));
        assertEquals("", joiner.text(R.id.tv_file_size));
        assertEquals("", joiner.text(R.id.txt_target_file_name));
        assertEquals(View.GONE, removeButton.getVisibility());
    }

    @Test
    public void resetEmptiesListSizeFolderAndName() throws Exception {
        makeParts(10);
        pickFiles(parts);
        joiner.pickFolder(R.id.btnBrowseFolderJoin, out);
        // Reset asks for confirmation with a Warning! dialog, and its positive button clears the
        // list, size, folder and name.
        joiner.click(R.id.btn_refresh_join);
        assertEquals("Warning!", shadowOf(dialog()).getTitle().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(PENDING, joiner.text(R.id.txt_selected_files));
        assertEquals("", joiner.text(R.id.tv_file_size));
        assertEquals("", joiner.text(R.id.txt_folder_path));
        assertEquals("", joiner.text(R.id.txt_target_file_name));
    }

    @Test
    public void harmlessMistakesOnlyShowAToast() throws Exception {
        joiner.click(R.id.btn_start_join);
        assertEquals("Please select files to join", ShadowToast.getTextOfLatestToast());

        File whole = new File(in, "clip.bin");
        TabDriver.makeFile(whole, 10);
        // A single file that is not split is refused with a toast, and the pending list stays
        // empty.
        pickFiles(whole);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Selected file is not splitted."));
        assertEquals(PENDING, joiner.text(R.id.txt_selected_files));

        makeParts(10);
        pickFiles(parts);
        assertEquals(listed(parts), joiner.text(R.id.txt_selected_files));
        joiner.click(R.id.btn_start_join);
        assertEquals("Please select the target folder to save data",
                ShadowToast.getTextOfLatestToast());

        joiner.pickFolder(R.id.btnBrowseFolderJoin, out);
        ((EditText) joiner.tab.getView().findViewById(R.id.txt_target_file_name)).setText("");
        joiner.click(R.id.btn_start_join);
        assertEquals("Please enter the target file name", ShadowToast.getTextOfLatestToast());
        assertEquals(0, out.list().length);
    }
}
