/*
 * Lets the user pick numbered part files and a destination folder through the storage access
 * framework, then copies the parts one after another into a single new document. onActivityResult
 * fills sourceUriList, the file list text, the total size and a proposed name. onJoinStartClicked
 * checks the inputs and starts a JoinData thread, which copies each part in chunks and posts
 * progress text to the progress dialog through mHandler. The worker sets finishedMessage and then
 * dismisses the progress dialog, whose dismiss listener shows the finished dialog with that
 * message. The selected-files TextView also holds state: its text is split to build the remove
 * list, and compared with the placeholder before joining.
 */
package prinebex.software.co.droidsplitter.tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.support.v4.provider.DocumentFile;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import prinebex.software.co.droidsplitter.R;
import prinebex.software.co.droidsplitter.WakeLocker;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

public class JoinerTab extends Fragment implements View.OnClickListener {

    /**
     * Root of the inflated layout, set in onCreateView; every findViewById call on it depends on
     * onCreateView having run first.
     */
    private View mainView;
    /**
     * Parts to join, kept free of duplicates by addToSourceList and sorted with Collections.sort
     * on Uri before display and join, so the copy order follows Uri ordering.
     */
    private ArrayList<Uri> sourceUriList;
    /**
     * Name copied from the name field when a join starts; join reads it on the worker thread.
     */
    private String destination_file;
    /**
     * Tree Uri picked with request code 1; join creates the output document inside it.
     */
    private Uri destinationUri;
    /**
     * Chunk size in bytes for copying, 1024 * 1024 * 5 = 5,242,880 by default; getSavedData
     * reloads it before each join.
     */
    private long temp_buffer_size;
    private EditText output_path;
    private EditText target_filename;
    private LinearLayout mLinearLayout;
    /**
     * Name proposed from the first sorted part; the reload button puts it back into the name
     * field.
     */
    private String targetFileName;
    /**
     * Created in the constructor, so posted runnables run on the thread that built the fragment;
     * join posts all dialog text updates through it.
     */
    private Handler mHandler;
    private ProgressDialog dialog;
    private AlertDialog.Builder finishedDialog;
    /**
     * MIME type of the first sorted part, passed to createFile for the output document.
     */
    private String destinationFileType;
    /**
     * Written by JoinData.run just before it dismisses the progress dialog, and read by the
     * dismiss listener.
     */
    private String finishedMessage;
    /**
     * Sum of the lengths of all listed parts; shown in the UI and used as the denominator of the
     * progress text.
     */
    private long totalFileSize;
    private static final String TARGET_FILENAME_PREFIX = "Joined_";

    /**
     * Shown when no parts are listed; onJoinStartClicked compares the list text with it to detect
     * an empty selection.
     */
    private static final String PENDING_FILE_LIST_LABEL_TEXT = "Pending file list is empty. Please select file parts to join.";

    private ImageButton btnBrowseFile;
    private ImageButton btnRemoveFile;
    private ImageButton btnBrowseFolder;
    private ImageButton btnReloadName;
    private ImageButton btnStartJoin;
    private ImageButton btnRefreshJoin;

    private Context context;
    private Thread thr;

    /**
     * Sets the defaults before any view exists: an empty part list and a 5 MiB chunk size.
     */
    public JoinerTab() {
        sourceUriList = new ArrayList<Uri>();
        temp_buffer_size = 1024 * 1024 * 5;
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Every dialog, toast and content resolver call below uses this context.
        context = getContext();

        mainView = inflater.inflate(R.layout.tab_fragment_joiner, container, false);
        mLinearLayout = (LinearLayout)mainView.findViewById(R.id.ll_remove_button);

        output_path = (EditText) mainView.findViewById(R.id.txt_folder_path);
        target_filename = (EditText) mainView.findViewById(R.id.txt_target_file_name);

        // The listener returns true, so long presses on the folder path field are consumed.
        output_path.setOnLongClickListener(mOnLongClickListener);

        dialog = new ProgressDialog(context, 0);
        dialog.setTitle("Joining Data...");
        dialog.setIcon(R.drawable.paste);
        // The dialog can't be cancelled, so it closes only through the dismiss() at the end of
        // JoinData.run.
        dialog.setCancelable(false);
        dialog.setOnDismissListener(mOnDismissListener);
        dialog.setOnCancelListener(mOnCancelListener);

        // The builder is kept and reused; each dismissal of the progress dialog sets a new message
        // on it and shows a new dialog.
        finishedDialog = new AlertDialog.Builder(context);
        finishedDialog.setTitle("Attention!");
        finishedDialog.setPositiveButton("OK", mInfoDialogOnClickListener);
        finishedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Back closes the dialog without OK, so the wake lock is let go here too.
                WakeLocker.release();
            }
        });

        btnBrowseFile = (ImageButton) mainView.findViewById(R.id.btnBrowseFileJoin);
        btnRemoveFile = (ImageButton) mainView.findViewById(R.id.btnRemoveFileJoin);
        btnBrowseFolder = (ImageButton) mainView.findViewById(R.id.btnBrowseFolderJoin);
        btnReloadName = (ImageButton) mainView.findViewById(R.id.btnReloadName);
        btnStartJoin = (ImageButton) mainView.findViewById(R.id.btn_start_join);
        btnRefreshJoin = (ImageButton) mainView.findViewById(R.id.btn_refresh_join);

        btnBrowseFile.setOnClickListener(this);
        btnRemoveFile.setOnClickListener(this);
        btnBrowseFolder.setOnClickListener(this);
        btnReloadName.setOnClickListener(this);
        btnStartJoin.setOnClickListener(this);
        btnRefreshJoin.setOnClickListener(this);

        return mainView;
    }

    /**
     * Routes each click by comparing the view id with each button's id.
     */
    @Override
    public void onClick(View v){

        if (v.getId() == btnBrowseFile.getId()){
            onFileBrowserClicked(v);
        } else if (v.getId() == btnRemoveFile.getId()){
            removeFilesClick(v);
        } else if (v.getId() == btnBrowseFolder.getId()){
            onFolderBrowserClicked(v);
        } else if (v.getId() == btnReloadName.getId()){
            onReloadNameClicked(v);
        } else if (v.getId() == btnStartJoin.getId()){
            onJoinStartClicked(v);
        } else if (v.getId() == btnRefreshJoin.getId()){
            onRefreshClicked(v);
        }
    }

    /**
     * Reads the private file "ifsj" byte by byte, appends each byte as a char, and parses the text
     * as a long chunk size. If the file is missing or empty, the default of 5,242,880 bytes is
     * used. The content must be a plain decimal number for Long.parseLong. For example, "1048576"
     * gives 1 MiB chunks.
     */
    private void getSavedData() {

        FileInputStream fis;
        try {
            fis = context.openFileInput("ifsj");
        } catch (FileNotFoundException e) {
            fis = null;
        }

        StringBuffer sb = new StringBuffer();
        int i = 0;
        if (fis != null) {
            try {
                while ((i = fis.read()) != -1) {
                    sb.append((char) i);
                }
                fis.close();
            } catch (IOException e) {
                // keep whatever was read so far
            }
        }

        if (!sb.toString().equals("")) {
            temp_buffer_size = Long.parseLong(sb.toString());
        } else {
            temp_buffer_size = 1024 * 1024 * 5;
        }
    }

    /**
     * Opens the document picker for any MIME type with multiple selection allowed. Request code 2
     * sends the result to the part-list branch of onActivityResult.
     */
    public void onFileBrowserClicked(View view){

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("*/*");

        startActivityForResult(intent, 2);
    }

    /**
     * Opens the folder tree picker. Request code 1 sends the result to the destination branch of
     * onActivityResult.
     */
    public void onFolderBrowserClicked(View view){

        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(i, 1);

    }

    /**
     * After Yes, clears the list, the size, the path, the name fields and the list state, then
     * hides mLinearLayout. destinationUri and destinationFileType keep their values.
     */
    public void onRefreshClicked(View view){

        AlertDialog.Builder dialogBox = new AlertDialog.Builder(context);
        dialogBox.setTitle("Warning!");
        dialogBox.setMessage("You are about to reset all the selected data.\nContinue?");
        dialogBox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                TextView selected_files = (TextView)mainView.findViewById(R.id.txt_selected_files);
                TextView total_file_size = (TextView)mainView.findViewById(R.id.tv_file_size);

                selected_files.setText(PENDING_FILE_LIST_LABEL_TEXT);
                total_file_size.setText("");
                output_path.setText("");
                target_filename.setText("");

                targetFileName = "";
                totalFileSize = 0;
                sourceUriList.clear();

                mLinearLayout.setVisibility(View.GONE);
            }
        });
        dialogBox.setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBox.show();

    }

    /**
     * Picks a unit by range: below 1024 in bytes, below 1 MiB in KB, otherwise MB, with up to two
     * decimals and no trailing zeros. For example, 1023 gives "1023 Bytes", 1536 gives "1.5 KB",
     * and 1,500,000 gives "1.43 MB".
     */
    private String getFileSize(long bytes) {

        DecimalFormat decimal_format = new DecimalFormat("#.##");

        String unit = "";
        if (bytes < 1024) {
            unit = bytes + " Bytes";
        }
        if (bytes >= 1024 && bytes < 1024 * 1024) {
            unit = decimal_format.format(bytes / 1024.0)
                    + " KB";
        }
        if (bytes >= 1024 * 1024) {
            unit = decimal_format.format(bytes / 1024.0 / 1024.0)
                    + " MB";
        }
        return unit;
    }

    /**
     * Builds the choices by splitting the displayed list on blank lines, so each entry is a Uri
     * path as written by onActivityResult. On Done, checked entries are matched against
     * Uri.getPath() to remove parts, and the list, size, type and proposed name are rebuilt from
     * what remains.
     */
    public void removeFilesClick(View view){

        AlertDialog.Builder dialogBox = new AlertDialog.Builder(context);

        final TextView selected_files = (TextView)mainView.findViewById(R.id.txt_selected_files);
        final TextView tv_file_size = (TextView)mainView.findViewById(R.id.tv_file_size);
        final String[] fileNames = selected_files.getText().toString().split("\n\n");
        final boolean[] checkedItems = new boolean[fileNames.length];
        dialogBox.setTitle("Remove Files");
        final ArrayList<String> selectedList = new ArrayList<String>();

        // checkedItems starts all false; selectedList gains a name when it is checked and loses it
        // when it is unchecked.
        dialogBox.setMultiChoiceItems(fileNames, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                if(isChecked) {
                    selectedList.add(fileNames[which]);
                } else {
                    selectedList.remove(fileNames[which]);
                }
            }
        });
        dialogBox.setPositiveButton("Done", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                for(int i = 0; i < selectedList.size(); ++i){
                    for(int j = 0; j < sourceUriList.size(); ++j){
                        if(sourceUriList.get(j).getPath().equals(selectedList.get(i))){
                            sourceUriList.remove(j);
                        }
                    }
                }

                if(sourceUriList.size() > 0) {

                    String newFileNames = "";
                    totalFileSize = 0;

                    // Sorting again keeps the first part, whose name and type drive the proposed
                    // name, consistent with the join order.
                    Collections.sort(sourceUriList);
                    for (Uri fileUri : sourceUriList) {
                        DocumentFile tempFile = DocumentFile.fromSingleUri(context, fileUri);
                        totalFileSize = totalFileSize + tempFile.length();
                        // list entries are matched against Uri paths on removal
                        newFileNames = newFileNames + fileUri.getPath() + "\n\n";
                    }
                    DocumentFile firstDocFile = DocumentFile.fromSingleUri(context, sourceUriList.get(0));
                    String firstFileName = firstDocFile.getName();
                    destinationFileType = firstDocFile.getType();
                    targetFileName = generateDestinationFileName(firstFileName);
                    target_filename.setText(targetFileName);
                    // Drops the trailing "\n\n", which is two characters, left after the last
                    // entry.
                    selected_files.setText(newFileNames.substring(0, newFileNames.length() - 2));
                    tv_file_size.setText(getFileSize(totalFileSize));
                } else {
                    // With no parts left, restores the placeholder and hides mLinearLayout, the
                    // same state a refresh produces.
                    selected_files.setText(PENDING_FILE_LIST_LABEL_TEXT);
                    tv_file_size.setText("");
                    targetFileName = "";
                    target_filename.setText(targetFileName);
                    mLinearLayout.setVisibility(View.GONE);
                }
            }
        });
        dialogBox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBox.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){

        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case 1:
                // The displayed folder is the path part of the tree Uri. getDestinationFile later
                // joins it with the typed name for the overwrite check.
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedUri = null;
                    if (intent != null)
                        selectedUri = intent.getData();
                    String dataDir = selectedUri.getPath();

                    TextView txtFolderPath = (TextView) mainView.findViewById(R.id.txt_folder_path);
                    txtFolderPath.setText(dataDir);

                    destinationUri = selectedUri;
                }

                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    String newFileNames;
                    // Kept so that a refused pick leaves the list as it was.
                    ArrayList<Uri> previousUriList = new ArrayList<Uri>(sourceUriList);
                    if (intent != null) {

                        // A multiple pick arrives as ClipData; a single pick arrives in getData.
                        if(intent.getClipData() != null) {
                            int count = intent.getClipData().getItemCount();
                            for (int i = 0; i < count; ++i) {
                                addToSourceList(intent.getClipData().getItemAt(i).getUri());
                            }
                        } else {
                            addToSourceList(intent.getData());
                        }
                    } else {
                        Toast.makeText(context, "Fail to get selected files!", Toast.LENGTH_LONG).show();
                    }

                    TextView selected_files = (TextView) mainView.findViewById(R.id.txt_selected_files);
                    TextView tv_file_size = (TextView) mainView.findViewById(R.id.tv_file_size);
                    newFileNames = "";
                    // Only the first Uri after sorting is checked for ".part". For example, a path
                    // ending in "movie.mp4.part1" passes, while a pick whose first path lacks it
                    // is reverted to previousUriList.
                    if((sourceUriList.size()) > 0) {
                        Collections.sort(sourceUriList);
                        String path = sourceUriList.get(0).getPath();
                        if (path.contains(".part")) {

                            mLinearLayout.setVisibility(View.VISIBLE);

                            totalFileSize = 0;
                            for (Uri fileUri : sourceUriList) {
                                DocumentFile tempFile = DocumentFile.fromSingleUri(context, fileUri);
                                totalFileSize = totalFileSize + tempFile.length();
                                newFileNames = newFileNames + fileUri.getPath() + "\n\n";
                            }

                            DocumentFile firstDocFile = DocumentFile.fromSingleUri(context, sourceUriList.get(0));
                            String firstFileName = firstDocFile.getName();
                            destinationFileType = firstDocFile.getType();
                            targetFileName = generateDestinationFileName(firstFileName);
                            target_filename.setText(targetFileName);
                            selected_files.setText(newFileNames.substring(0, newFileNames.length() - 2));
                            tv_file_size.setText(getFileSize(totalFileSize));
                        } else {
                            sourceUriList = previousUriList;
                            Toast.makeText(context, "Selected file is not splitted. Please select a splitted file or use 'Manual Select' mode", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            default:

                break;
        }
    }

    /**
     * split treats ".part" as a regular expression, where the dot matches any character. For
     * "movie.mp4.part1" the sections are "movie.mp4" and "1"; "1" has no dot, so the result is
     * "Joined_movie.mp4". For "movie.part1.mp4" the sections are "movie" and "1.mp4", so the last
     * extension is appended, giving "Joined_movie.mp4". The name must have text after the match,
     * or there is no second section.
     */
    private String generateDestinationFileName(String firstFileName) {

        String fileNameSections[] = firstFileName.split(".part");
        String newTargetFileName = null;

        if(fileNameSections[1].contains(".")){
            newTargetFileName = TARGET_FILENAME_PREFIX + firstFileName.split(".part")[0] + firstFileName.substring(firstFileName.lastIndexOf("."));
        } else {
            newTargetFileName = TARGET_FILENAME_PREFIX + fileNameSections[0];
        }

        return newTargetFileName;
    }

    /**
     * Restores the name proposed from the parts, discarding edits in the field.
     */
    public void onReloadNameClicked(View view){

        target_filename.setText(targetFileName);
    }

    /**
     * Reloads the chunk size, then checks in order: a selection exists, a folder is set, and a
     * name is typed. The overwrite check uses java.io.File on the displayed path plus the name.
     * Answering No clears the folder path, so a folder has to be picked again.
     */
    public void onJoinStartClicked(View view){

        getSavedData();
        TextView selected_files = (TextView) mainView.findViewById(R.id.txt_selected_files);
        if (selected_files.getText().toString().equals(PENDING_FILE_LIST_LABEL_TEXT)) {
            Toast.makeText(context, "Please select files to join", Toast.LENGTH_LONG).show();
        } else if (output_path.getText().toString().equals("")) {
            Toast.makeText(context, "Please select the target folder to save data", Toast.LENGTH_LONG).show();
        } else if (target_filename.getText().toString().equals("")) {
            Toast.makeText(context, "Please enter the target file name", Toast.LENGTH_LONG).show();
        } else if (new File(getDestinationFile()).exists()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle("Warning!");
            alertDialog.setMessage("Destination file already exist in the selected target folder.\nDo you want to overwrite it?");
            alertDialog.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startJoiningThread();
                        }
                    });
            alertDialog.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            output_path.setText("");
                        }
                    });
            alertDialog.show();
        } else {
            startJoiningThread();
        }
    }

    /**
     * Uri equality decides duplicates, so picking the same part twice keeps one entry.
     */
    private void addToSourceList(Uri docFileUri){
        if(!sourceUriList.contains(docFileUri)){
            sourceUriList.add(docFileUri);
        }
    }

    private void startJoiningThread() {

        // The wake lock stays held for the whole join. It is released when the user closes the
        // finished dialog, by OK or by back.
        WakeLocker.acquire(context);
        // The join writes the name as typed, which may differ from the proposed targetFileName.
        destination_file = target_filename.getText().toString();

        // The dialog is shown before the thread starts, so the worker's dismiss() at the end
        // closes a dialog that is already showing.
        dialog.show();
        JoinData data = new JoinData();
        thr = new Thread(data);
        thr.start();
    }

    /**
     * The OK button on the finished dialog ends the wake lock taken in startJoiningThread.
     */
    DialogInterface.OnClickListener mInfoDialogOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which){
            WakeLocker.release();
        }
    };

    DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Runs on every dismissal of the progress dialog, after JoinData.run has set the
            // outcome of join().
            finishedDialog.setMessage(finishedMessage);
            finishedDialog.show();
        }
    };

    DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {


        }
    };

    View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return true;
        }
    };

    /**
     * Runs join on the worker thread and reads the fragment's fields directly: sourceUriList,
     * temp_buffer_size, totalFileSize and the dialog.
     */
    public class JoinData implements Runnable {

        /**
         * Starts executing the active part of the class' code. This method is
         * called when a thread is started that has been created with a class which
         * implements {@code Runnable}.
         */
        @Override
        public void run() {

            // Success and IOException each set finishedMessage before dismiss(), so the dismiss
            // listener shows the matching text.
            try {
                join();
                finishedMessage = "Joining process completed";
            } catch (IOException e) {
                finishedMessage = "Joining process failed: " + e;
            }
            dialog.dismiss();
        }

        /**
         * Creates a new document in the picked tree, opens it in "rw" mode, and appends every part
         * in list order through one stream. The stream and the descriptor are closed after the
         * last part.
         */
        private void join() throws IOException {

            // destinationUri is the tree picked with request code 1. destinationFileType comes
            // from the first sorted part, destination_file from the name field at start.
            DocumentFile tree = DocumentFile.fromTreeUri(context, destinationUri);
            DocumentFile createdFile = tree.createFile(destinationFileType, destination_file);
            ParcelFileDescriptor fileDescriptor = context.getContentResolver().openFileDescriptor(createdFile.getUri(), "rw");
            FileDescriptor fd = fileDescriptor.getFileDescriptor();
            FileOutputStream fileOutputStream = new FileOutputStream(fd);

            // j is the 1-based part number shown in the progress text; completed is the running
            // total of bytes written.
            int j = 1;
            long completed = 0;

            for (Uri uri : sourceUriList) {
                int i;
                final DocumentFile docFile = DocumentFile.fromSingleUri(context, uri);

                // A part no larger than one chunk is read into a single buffer of its exact
                // length. With 5 MiB chunks, a 3 MiB part takes one read.
                if (docFile.length() <= temp_buffer_size) {
                    final long completedBeforeFile = completed;
                    final int partNumber = j;
                    // Progress values are copied into final locals because the runnable runs later
                    // on the handler's thread, after completed may have moved on.
                    mHandler.post(new Runnable() {
                        public void run() {
                            dialog.setMessage(docFile.getName() + " ("
                                    + partNumber + " / " + sourceUriList.size()
                                    + ")\nCompleted " + getFileSize(completedBeforeFile) + " / " + getFileSize(totalFileSize));
                        }
                    });

                    DataInputStream inputStream = new DataInputStream(context.getContentResolver().openInputStream(uri));
                    byte[] buffer = new byte[(int) (docFile.length())];
                    // readFully waits until the buffer is full. An early end of stream throws
                    // EOFException, an IOException, which run reports as a failed join.
                    inputStream.readFully(buffer);
                    fileOutputStream.write(buffer, 0, buffer.length);
                    inputStream.close();
                    completed += docFile.length();
                    final long completedAfterFile = completed;
                    mHandler.post(new Runnable() {
                        public void run() {
                            dialog.setMessage(docFile.getName() + " ("
                                    + partNumber + " / " + sourceUriList.size()
                                    + ")\nCompleted " + getFileSize(completedAfterFile) + " / " + getFileSize(totalFileSize));
                        }
                    });
                } else {
                    final long completedBeforeFile = completed;
                    final int partNumber = j;
                    mHandler.post(new Runnable() {
                        public void run() {
                            dialog.setMessage(docFile.getName()
                                    + " (" + partNumber + " / "
                                    + sourceUriList.size() + ")\nCompleted "
                                    + getFileSize(completedBeforeFile) + " / " + getFileSize(totalFileSize));
                        }
                    });

                    // Splits a large part into whole chunks plus a remainder. A 12,582,912-byte
                    // part with 5,242,880-byte chunks gives numReads 2 and numRemaining 2,097,152,
                    // so there are two full writes and one short write.
                    long numReads = docFile.length() / temp_buffer_size;
                    long numRemaining = docFile.length() % temp_buffer_size;

                    DataInputStream inputStream = new DataInputStream(context.getContentResolver().openInputStream(uri));
                    i = 0;
                    while (i < numReads) {
                        // A new chunk-sized buffer is allocated for each chunk, and the full chunk
                        // is written each time.
                        byte[] buffer = new byte[(int) temp_buffer_size];
                        inputStream.readFully(buffer);
                        fileOutputStream.write(buffer, 0, buffer.length);
                        completed += temp_buffer_size;
                        final long completedAfterChunk = completed;
                        mHandler.post(new Runnable() {
                            public void run() {
                                dialog.setMessage(docFile.getName()
                                        + " (" + partNumber + " / "
                                        + sourceUriList.size()
                                        + ")\nCompleted "
                                        + getFileSize(completedAfterChunk) + " / " + getFileSize(totalFileSize));
                            }
                        });
                        i++;
                    }

                    // The remainder write is skipped when the part length is an exact multiple of
                    // the chunk size.
                    if (numRemaining > 0) {
                        byte[] buffer = new byte[(int) numRemaining];
                        inputStream.readFully(buffer);
                        fileOutputStream.write(buffer, 0, buffer.length);
                        completed += numRemaining;
                        final long completedAfterRest = completed;
                        mHandler.post(new Runnable() {
                            public void run() {
                                dialog.setMessage(docFile.getName()
                                        + " (" + partNumber + " / "
                                        + sourceUriList.size()
                                        + ")\nCompleted "
                                        + getFileSize(completedAfterRest) + " / " + getFileSize(totalFileSize));
                            }
                        });
                    }

                    inputStream.close();
                }
                j++;
            }

            fileOutputStream.close();
            fileDescriptor.close();
        }
    }

    /**
     * Removes the ".part" marker and keeps the extension after it. For "movie.part1.mp4" the parts
     * are "movie" and "1.mp4", which trims to ".mp4", giving "movie.mp4". The text after the match
     * must contain a dot.
     */
    private String getDestinationFileName(String targetFileName){

        String firstPart = targetFileName.split(".part")[0];
        String secondPart = targetFileName.split(".part")[1];
        secondPart = secondPart.substring(secondPart.indexOf("."));

        return firstPart + secondPart;
    }

    /**
     * Joins the displayed folder path and the typed name with "/"; folder "A" and name "B" give
     * "A/B".
     */
    private String getDestinationFile(){
        return output_path.getText().toString() + "/" + target_filename.getText().toString();
    }

}
