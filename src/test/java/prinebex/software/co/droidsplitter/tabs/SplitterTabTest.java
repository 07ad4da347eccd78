/*
 * Drives SplitterTab through TabDriver. Each test writes a source file of seeded random bytes,
 * picks it with request code 0, and sets the split either by chunk count, through buttons or a
 * dialog, or by size, through a unit or profile spinner. splitAndCheck then picks the output
 * folder, starts the split, and checks the sorted part names, that the parts concatenated equal
 * the source, and that the wake lock is held until OK is pressed. Other tests cover short reads, a
 * small buffer, a failing or unstartable split, reset, and input mistakes that only raise a toast.
 */
package prinebex.software.co.droidsplitter.tabs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prinebex.software.co.droidsplitter.tabs.TabDriver.answer;
import static prinebex.software.co.droidsplitter.tabs.TabDriver.dialog;
import static prinebex.software.co.droidsplitter.tabs.TabDriver.press;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Spinner;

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
import java.util.Arrays;

import prinebex.software.co.droidsplitter.R;

@RunWith(RobolectricTestRunner.class)
public class SplitterTabTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TabDriver splitter;
    /**
     * source is the file to split; parts is the folder that receives its pieces.
     */
    private File source, parts;

    @Before
    public void setUp() throws Exception {
        splitter = new TabDriver(SplitterTab.class);
        source = new File(tmp.newFolder("in"), "clip.bin");
        parts = tmp.newFolder("out");
    }

    private byte[] pickSource(int size) throws Exception {
        byte[] bytes = TabDriver.makeFile(source, size);
        splitter.click(R.id.btnFileBrowser);
        // The source pick is answered with request code 0 and a single data Uri.
        splitter.pick(0, new Intent().setData(TabDriver.document(source)));
        return bytes;
    }

    /** Starts the split, waits for it, checks the parts' names and that they hold the file. */
    private void splitAndCheck(byte[] bytes, String... names) throws Exception {
        splitter.pickFolder(R.id.btnBrowseFolder, parts);
        splitter.click(R.id.btn_start_split);
        AlertDialog done = TabDriver.awaitCompletion("Splitting process completed");
        String[] written = parts.list();
        // File listing order is not fixed, so the names are sorted; zero padding makes name order
        // equal part order.
        Arrays.sort(written);
        assertArrayEquals(names, written);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (String name : written) {
            joined.write(Files.readAllBytes(new File(parts, name).toPath()));
        }
        assertArrayEquals(bytes, joined.toByteArray());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        press(done, AlertDialog.BUTTON_POSITIVE);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private static String[] names(int count) {
        String[] names = new String[count];
        for (int i = 1; i <= count; i++) {
            // The part number is padded to the digit count of count: 12 gives %02d, so
            // clip.part01.bin to clip.part12.bin, while 3 gives clip.part1.bin.
            names[i - 1] = String.format("clip.part%0" + String.valueOf(count).length() + "d.bin", i);
        }
        return names;
    }

    @Test
    public void splitsIntoPartsThatDivideTheSize() throws Exception {
        byte[] bytes = pickSource(12);
        assertTrue(splitter.text(R.id.txt_file_path).endsWith("clip.bin"));
        assertEquals("12 Bytes 12bytes", splitter.text(R.id.tv_file_size));
        for (int i = 0; i < 3; i++) {
            // Starting from 1, three ups and one down leave 3 chunks, and 12 / 3 = 4 bytes per
            // part.
            splitter.click(R.id.btnChunkUp);
        }
        splitter.click(R.id.btnChunkDown);
        assertEquals("3", splitter.text(R.id.txt_number_chunk));
        assertEquals("4 Bytes 4bytes", splitter.text(R.id.tv_max_chunk_size));
        splitAndCheck(bytes, names(3));
    }

    @Test
    public void splitsIntoZeroPaddedPartsWithAShorterLast() throws Exception {
        byte[] bytes = pickSource(150);
        splitter.click(R.id.txt_number_chunk);
        assertEquals("Enter Number Of Chunks", shadowOf(dialog()).getTitle().toString());
        answer(dialog(), "12");
        // 150 / 12 = 12.5, rounded up to 13 bytes per part; eleven parts take 143 bytes, which
        // leaves 7 for the twelfth.
        assertEquals("13 Bytes 13bytes", splitter.text(R.id.tv_max_chunk_size));
        splitAndCheck(bytes, names(12));
        assertEquals(7, new File(parts, "clip.part12.bin").length());
    }

    @Test
    public void tooManyChunksForATinyFileGiveFewerFullParts() throws Exception {
        byte[] bytes = pickSource(10);
        splitter.click(R.id.txt_number_chunk);
        answer(dialog(), "7");
        // 10 bytes over 7 chunks gives parts of ceil(10 / 7) = 2 bytes, and 10 / 2 = 5 parts are
        // written, not 7.
        assertEquals("2 Bytes 2bytes", splitter.text(R.id.tv_max_chunk_size));
        splitAndCheck(bytes, names(5));
    }

    @Test
    public void partsHoldTheFileWhenTheProviderReadsShort() throws Exception {
        byte[] bytes = pickSource(12001);
        // The source stream now gives at most 1000 bytes per read, while each part is about 4001
        // bytes, so each part needs several reads.
        TabDriver.readsShort(source);
        splitter.click(R.id.txt_number_chunk);
        answer(dialog(), "3");
        splitAndCheck(bytes, names(3));
    }

    @Test
    public void aFailedSplitSaysSoAndBackLetsTheWakeLockGo() throws Exception {
        pickSource(12);
        splitter.click(R.id.btnChunkUp);
        splitter.pickFolder(R.id.btnBrowseFolder, parts);
        // The source is rewritten to 6 bytes after the tab recorded 12, so reading runs out early
        // with an EOFException.
        TabDriver.makeFile(source, 6);
        splitter.click(R.id.btn_start_split);
        AlertDialog failed =
                TabDriver.awaitCompletion("Splitting process failed: java.io.EOFException");
        failed.onBackPressed();
        TabDriver.idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aSourceThatCantBeOpenedStartsNoSplit() throws Exception {
        pickSource(12);
        splitter.pickFolder(R.id.btnBrowseFolder, parts);
        // With the source deleted, the start only raises a toast naming its path: no wake lock is
        // ever created and no part is written.
        assertTrue(source.delete());
        splitter.click(R.id.btn_start_split);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(source.getPath()));
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertEquals(0, parts.list().length);
    }

    @Test
    public void copiesPartsBiggerThanTheSavedBufferInBlocks() throws Exception {
        TabDriver.saveBuffer(1);
        // 3145733 bytes in two chunks gives parts of ceil(3145733 / 2) = 1572867 bytes, which is 3
        // × 512 × 1024 + 3 and larger than the 1 MB buffer.
        byte[] bytes = pickSource(3 * 1024 * 1024 + 5);
        splitter.click(R.id.btnChunkUp);
        splitAndCheck(bytes, names(2));
        assertEquals(3 * 512 * 1024 + 3, new File(parts, "clip.part1.bin").length());
    }

    @Test
    public void splitsByCustomSizeAndUnit() throws Exception {
        byte[] bytes = pickSource(5000);
        splitter.click(R.id.split_by_size);
        ((Spinner) splitter.tab.getView().findViewById(R.id.spinner_size_type)).setSelection(1);
        // The spinner's selection callback is delivered through the main looper, so it is idled
        // before the next click.
        TabDriver.idle();
        splitter.click(R.id.txt_chunk_size);
        assertEquals("Enter Chunk Size", shadowOf(dialog()).getTitle().toString());
        answer(dialog(), "2");
        assertEquals("3", splitter.text(R.id.tv_total_chunks));
        splitAndCheck(bytes, names(3));
        assertEquals(2048, new File(parts, "clip.part1.bin").length());
    }

    @Test
    public void fixedProfileBiggerThanTheFileGivesOnePart() throws Exception {
        byte[] bytes = pickSource(5000);
        splitter.click(R.id.split_by_size);
        ((Spinner) splitter.tab.getView().findViewById(R.id.spinner_size_profile)).setSelection(1);
        TabDriver.idle();
        assertEquals("1", splitter.text(R.id.tv_total_chunks));
        splitAndCheck(bytes, names(1));
    }

    @Test
    public void resetClearsOnYesAndKeepsOnNo() throws Exception {
        pickSource(12);
        splitter.pickFolder(R.id.btnBrowseFolder, parts);
        splitter.click(R.id.btnChunkUp);

        splitter.click(R.id.btn_refresh_split);
        assertEquals("Warning!", shadowOf(dialog()).getTitle().toString());
        // No keeps everything, including the chunk count of 2.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(splitter.text(R.id.txt_file_path).endsWith("clip.bin"));
        assertTrue(splitter.text(R.id.txt_folder_path).endsWith("out"));
        assertEquals("2", splitter.text(R.id.txt_number_chunk));

        splitter.click(R.id.btn_refresh_split);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("", splitter.text(R.id.txt_file_path));
        assertEquals("", splitter.text(R.id.txt_folder_path));
        // Yes restores the defaults: chunk count and size return to 1, and the paths and size
        // labels are emptied.
        assertEquals("1", splitter.text(R.id.txt_number_chunk));
        assertEquals("1", splitter.text(R.id.txt_chunk_size));
        assertEquals("", splitter.text(R.id.tv_file_size));
        assertEquals("", splitter.text(R.id.tv_max_chunk_size));
    }

    @Test
    public void harmlessMistakesOnlyShowAToast() throws Exception {
        // Without a source, the chunk button is refused and the count stays at 1.
        splitter.click(R.id.btnChunkUp);
        assertEquals("Please select a file to split", ShadowToast.getTextOfLatestToast());
        assertEquals("1", splitter.text(R.id.txt_number_chunk));
        splitter.click(R.id.btn_start_split);
        assertEquals("Please select the source file to split", ShadowToast.getTextOfLatestToast());

        pickSource(12);
        splitter.click(R.id.btn_start_split);
        assertEquals("Please select the target folder to save data",
                ShadowToast.getTextOfLatestToast());
        splitter.click(R.id.txt_number_chunk);
        // Zero is refused with a toast, the count is unchanged, and no part is written.
        answer(dialog(), "0");
        assertEquals("Please enter a positive number", ShadowToast.getTextOfLatestToast());
        assertEquals("1", splitter.text(R.id.txt_number_chunk));
        assertEquals(0, parts.list().length);
    }
}
