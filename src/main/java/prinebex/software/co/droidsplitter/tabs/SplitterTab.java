/*
 * Splits one user-picked document into numbered part files inside a user-picked folder, using the
 * Storage Access Framework. The fragment's controls let the user choose either a part count or a
 * part size, given as a custom value with a unit or as a fixed disc profile. Each change
 * recomputes the shared fields chunk_size, number_of_chunks and is_remaining from the source
 * length. Pressing start reloads the buffer size, opens the source stream, takes a wake lock,
 * shows the progress dialog and starts one of four runners on a new thread. The runner is chosen
 * by whether a part fits in the buffer and whether the last part is shorter. The runners read the
 * shared fields, post progress text through mHandler and dismiss the progress dialog, which shows
 * the result dialog; closing that dialog releases the wake lock.
 */
package prinebex.software.co.droidsplitter.tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.support.v4.provider.DocumentFile;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import prinebex.software.co.droidsplitter.R;
import prinebex.software.co.droidsplitter.WakeLocker;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Acts as its own click listener for the eight image buttons; onClick routes each click by view id
 * to the matching handler.
 */
public class SplitterTab extends Fragment implements View.OnClickListener {

    /**
     * Set once in onCreateView and used by every dialog, toast, content resolver call and
     * DocumentFile lookup, including those made on the worker threads.
     */
    private Context context;
    /**
     * Shown on the UI thread before a runner starts; the runner changes its message through
     * mHandler and dismisses it at the end, whether split returned or threw an IOException.
     */
    ProgressDialog dialog;
    /**
     * Builder for the result dialog; the dismiss listener sets its message from finishedMessage
     * just before each show.
     */
    AlertDialog.Builder finishedDialog;

    private static final String SPLIT_BY_SIZE = "size";
    private static final String SPLIT_BY_CHUNK = "chunk";
    /**
     * Starts in chunk mode. updateChunkSize acts only in this mode, while size mode goes through
     * updateChunkNumbersOnProfile.
     */
    private String splitMode = SPLIT_BY_CHUNK;
    private View mainView;
    private NumberFormat formatter;
    /**
     * sourceFileUri is a single document from request code 0 and destinationUri is a document tree
     * from request code 1; both are null until picked or after a reset.
     */
    private Uri sourceFileUri = null, destinationUri;
    /**
     * Opened anew in onSplitStartClicked and read front to back by the runner it starts, so each
     * part takes the next bytes of the source.
     */
    private DataInputStream sourceStream;
    /**
     * Created with the fragment, so it posts to the looper of the thread that built this fragment;
     * the runners use it to change the dialog message from their own thread.
     */
    private Handler mHandler = new Handler();
    /**
     * actual_file_size is the source length in bytes. chunk_size and number_of_chunks are
     * recomputed by updateChunkSize or updateChunkNumbers and read by the runners, so they must
     * match the current settings when start is pressed.
     */
    private long actual_file_size, number_of_chunks, chunk_size;
    /**
     * True when the parts do not divide the file evenly; onSplitStartClicked then picks an Odd
     * runner, which writes the last part from the leftover bytes.
     */
    private boolean is_remaining;
    /**
     * Set to the success text before a runner starts and replaced by the failure text if split
     * throws an IOException; read by the progress dialog's dismiss listener.
     */
    private String finishedMessage;
    /**
     * Largest block held in memory per read: parts up to this size are read whole, bigger ones are
     * copied in blocks of this size. 5 * 1024 * 1024 is 5,242,880 bytes, and getSavedData sets it
     * again on every start.
     */
    private long temp_buffer_size = 5 * 1024 * 1024;
    private ImageButton btnChunkDown, btnChunkUp, btnSizeUp, btnSizeDown, btnStartSplit,
            btnRefreshSplit, btnBrowseFile, btnBrowseFolder;

    private LinearLayout ll_chunk_settings, ll_size_settings, ll_custom_size_pannel;
    /**
     * The selected item's text is matched as a unit name by calculateSplitFileSizeInBytes for
     * sizeType, and as a profile label by updateChunkNumbersOnProfile for size_profile.
     */
    private Spinner sizeType, size_profile;
    private RadioGroup mRadioGroup;
    private EditText input_file_path, output_path, et_chunks, txt_chunk_size;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The dialogs and listeners below need this Context, so it is read before anything else is
        // built.
        context = getContext();

        mainView = inflater.inflate(R.layout.tab_fragment_splitter, container, false);

        input_file_path = (EditText) mainView.findViewById(R.id.txt_file_path);
        input_file_path.setOnLongClickListener(mOnLongClickListener);

        output_path = (EditText) mainView.findViewById(R.id.txt_folder_path);
        output_path.setOnLongClickListener(mOnLongClickListener);

        et_chunks = (EditText) mainView.findViewById(R.id.txt_number_chunk);
        et_chunks.setOnLongClickListener(mOnLongClickListener);
        et_chunks.setOnClickListener(mChunkSizeOnClickListener);

        // setCancelable(false) stops the user from closing the progress dialog, so the runner's
        // dismiss call is what closes it and triggers the result dialog.
        dialog = new ProgressDialog(context, 0);
        dialog.setTitle("Splitting Data...");
        dialog.setIcon(R.drawable.cut);
        dialog.setCancelable(false);
        dialog.setOnCancelListener(mOnCancelListener);
        dialog.setOnDismissListener(mOnDismissListener);

        // The OK button releases the wake lock through mInfoDialogOnClickListener; the cancel
        // listener set next covers the other way of closing.
        finishedDialog = new AlertDialog.Builder(context);
        finishedDialog.setTitle("Attention!");
        finishedDialog.setPositiveButton("OK", mInfoDialogOnClickListener);
        finishedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Back or a tap outside closes the dialog without OK, so the lock is let go here.
                WakeLocker.release();
            }
        });

        // Switching the radio button changes splitMode and which settings panel is visible.
        mRadioGroup = (RadioGroup) mainView.findViewById(R.id.radio_group_split_by);
        mRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);

        ll_chunk_settings = (LinearLayout) mainView.findViewById(R.id.ll_chunk_settings);
        ll_size_settings = (LinearLayout) mainView.findViewById(R.id.ll_size_settings);
        ll_custom_size_pannel = (LinearLayout) mainView.findViewById(R.id.ll_custom_size_pannel);

        txt_chunk_size = (EditText) mainView.findViewById(R.id.txt_chunk_size);
        txt_chunk_size.setOnLongClickListener(mOnLongClickListener);
        txt_chunk_size.setOnClickListener(mChunkSizeOnClickListener);

        sizeType = (Spinner) mainView.findViewById(R.id.spinner_size_type);
        sizeType.setOnItemSelectedListener(mOnItemSelectedListenerSizeType);

        size_profile = (Spinner) mainView.findViewById(R.id.spinner_size_profile);
        size_profile.setOnItemSelectedListener(mOnItemSelectedListenerSizeProfile);

        btnBrowseFolder = (ImageButton) mainView.findViewById(R.id.btnBrowseFolder);
        btnBrowseFile = (ImageButton) mainView.findViewById(R.id.btnFileBrowser);
        btnChunkUp = (ImageButton) mainView.findViewById(R.id.btnChunkUp);
        btnChunkDown = (ImageButton) mainView.findViewById(R.id.btnChunkDown);
        btnSizeDown = (ImageButton) mainView.findViewById(R.id.btnSizeDown);
        btnSizeUp = (ImageButton) mainView.findViewById(R.id.btnSizeUp);
        btnStartSplit = (ImageButton) mainView.findViewById(R.id.btn_start_split);
        btnRefreshSplit = (ImageButton) mainView.findViewById(R.id.btn_refresh_split);

        // All eight buttons share this fragment's onClick, which tells them apart by id.
        btnBrowseFolder.setOnClickListener(this);
        btnBrowseFile.setOnClickListener(this);
        btnChunkDown.setOnClickListener(this);
        btnChunkUp.setOnClickListener(this);
        btnSizeDown.setOnClickListener(this);
        btnSizeUp.setOnClickListener(this);
        btnStartSplit.setOnClickListener(this);
        btnRefreshSplit.setOnClickListener(this);

        return mainView;
    }

    /**
     * Changing the unit recalculates chunk_size and number_of_chunks from the selected profile, so
     * a custom size of 2 changes its part count at once when the unit moves from KB to MB.
     */
    android.widget.AdapterView.OnItemSelectedListener mOnItemSelectedListenerSizeType =
            new android.widget.AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    updateChunkNumbersOnProfile();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            };


    /**
     * Choosing a disc profile or Custom Size runs the same recalculation, which also shows or
     * hides the custom size panel.
     */
    android.widget.AdapterView.OnItemSelectedListener mOnItemSelectedListenerSizeProfile =
            new android.widget.AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    updateChunkNumbersOnProfile();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            };

    /**
     * Tapping the count field or the size field opens a numeric input dialog prefilled with the
     * current value, but only once a source path is shown.
     */
    View.OnClickListener mChunkSizeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both recalculations divide by or into actual_file_size, so an empty source path
            // stops the dialog and shows a toast instead.
            if (input_file_path.getText().toString().equals("")) {
                Toast.makeText(context, "Please select a file to split", Toast.LENGTH_LONG).show();
            } else {
                if (view.equals(txt_chunk_size)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    final EditText size = new EditText(context);
                    // The OK handler below rejects empty text and values that are not above zero;
                    // a value passing both checks replaces the field and reruns the profile
                    // recalculation.
                    size.setInputType(InputType.TYPE_CLASS_NUMBER);
                    size.setText(txt_chunk_size.getText().toString());
                    builder.setView(size);
                    builder.setTitle("Enter Chunk Size");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (!size.getText().toString().equals("")) {
                                // Example: entering 0 shows the toast and leaves txt_chunk_size
                                // unchanged; entering 25 sets it and recomputes the part count
                                // from 25 in the selected unit.
                                if (Integer.valueOf(size.getText().toString().trim()) > 0) {
                                    txt_chunk_size.setText(size.getText().toString().trim());
                                    updateChunkNumbersOnProfile();
                                } else {
                                    Toast.makeText(context, "Please enter a positive size", Toast
                                            .LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(context, "Please enter a positive size", Toast
                                        .LENGTH_LONG).show();
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancel closes the input dialog without touching the field.
                            dialogInterface.cancel();
                        }
                    });
                    builder.show();
                } else if (view.equals(et_chunks)) {
                    // The count dialog follows the same checks as the size dialog but passes the
                    // value to updateChunkSize instead of the profile recalculation.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    final EditText size = new EditText(context);
                    size.setInputType(InputType.TYPE_CLASS_NUMBER);
                    size.setText(et_chunks.getText().toString());
                    builder.setView(size);
                    builder.setTitle("Enter Number Of Chunks");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (!size.getText().toString().equals("")) {
                                // A valid count is written back and passed to updateChunkSize,
                                // which may store a smaller number_of_chunks when the rounded part
                                // size needs fewer parts; the field keeps the typed value.
                                if (Integer.valueOf(size.getText().toString().trim()) > 0) {
                                    et_chunks.setText(size.getText().toString().trim());
                                    updateChunkSize(Long.valueOf(et_chunks.getText().toString()
                                            .trim()));
                                } else {
                                    Toast.makeText(context, "Please enter a positive number", Toast
                                            .LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(context, "Please enter a positive number", Toast
                                        .LENGTH_LONG).show();
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
                    builder.show();
                }
            }
        }
    };


    RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup
            .OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            switch (i) {
                case R.id.split_by_chunk:
                    // The mode must be set before updateChunkSize runs, because that method does
                    // nothing unless splitMode is SPLIT_BY_CHUNK.
                    splitMode = SPLIT_BY_CHUNK;
                    // The count already in et_chunks is reused, so switching back to chunk mode
                    // restores the part size for that count.
                    updateChunkSize(Long.valueOf(et_chunks.getText().toString()));
                    ll_chunk_settings.setVisibility(View.VISIBLE);
                    ll_size_settings.setVisibility(View.GONE);
                    break;
                case R.id.split_by_size:
                    splitMode = SPLIT_BY_SIZE;
                    // Size mode recomputes from the profile spinner, replacing the chunk_size and
                    // number_of_chunks left by chunk mode.
                    updateChunkNumbersOnProfile();
                    ll_chunk_settings.setVisibility(View.GONE);
                    ll_size_settings.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    DialogInterface.OnClickListener mProgressDialogOnClickListener = new DialogInterface
            .OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
        }
    };

    DialogInterface.OnClickListener mInfoDialogOnClickListener = new DialogInterface
            .OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Pressing OK on the result dialog frees the wake lock taken in onSplitStartClicked.
            WakeLocker.release();
        }
    };

    DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener
            () {

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            // Runs on every dismissal of the progress dialog, and in this class only the runners
            // dismiss it, after they have set finishedMessage.
            finishedDialog.setMessage(finishedMessage);
            finishedDialog.show();
        }
    };

    // Reads the stored buffer size from the "ifsj" file, falling back to 5 MB.
    private void getSavedData() {
        FileInputStream freader = null;
        try {
            // openFileInput reads from this app's private storage; a missing file leaves freader
            // null, and the default applies below.
            freader = context.openFileInput("ifsj");
        } catch (FileNotFoundException e) {
        }
        StringBuffer data = new StringBuffer();
        int c;
        if (freader != null) {
            try {
                // Each byte read becomes one char, and Long.parseLong below needs the whole
                // content to be a plain decimal number, such as 1048576 for 1 MB blocks.
                while ((c = freader.read()) != -1) {
                    data.append((char) c);
                }
                freader.close();
            } catch (IOException e) {
            }
        }
        // An empty or missing file leaves the buffer empty, and the size goes back to 5 MB, so a
        // value from an earlier call does not carry over.
        if (!data.toString().equals("")) {
            this.temp_buffer_size = Long.parseLong(data.toString());
        } else {
            this.temp_buffer_size = 5 * 1024 * 1024;
        }
    }

    /**
     * Asks the system picker for any openable document; the chosen URI comes back in
     * onActivityResult under request code 0.
     */
    public void onFileBrowserClicked(View view) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 0);
    }

    /**
     * Asks the system picker for a folder tree under request code 1; the runners create every part
     * file inside this tree.
     */
    public void onFolderBrowserClicked(View view) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, 1);
    }

    /**
     * Asks for confirmation, then clears both URIs, the computed sizes and the labels, and puts
     * the count and size fields back to 1 and both spinners to their first entries.
     */
    public void onRefreshClicked(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Warning!");
        builder.setMessage("You are about to reset all the selected data.\nContinue?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sourceFileUri = null;
                destinationUri = null;
                // With the path fields cleared, a split cannot start again until both a file and a
                // folder are picked, because onSplitStartClicked checks those fields first.
                actual_file_size = 0;
                number_of_chunks = 0;
                chunk_size = 0;
                input_file_path.setText("");
                output_path.setText("");
                et_chunks.setText("1");
                txt_chunk_size.setText("1");
                sizeType.setSelection(0);
                size_profile.setSelection(0);
                ((TextView) mainView.findViewById(R.id.tv_file_size)).setText("");
                ((TextView) mainView.findViewById(R.id.tv_max_chunk_size)).setText("");
                ((TextView) mainView.findViewById(R.id.tv_total_chunks)).setText("");
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.show();
    }

    /**
     * Adds one to the typed count and recomputes the part size; this button sets no upper bound,
     * and updateChunkSize settles the real part count. Example: 3 becomes 4 for a 10-byte file,
     * giving 3-byte parts and 4 parts.
     */
    public void onUpClickedByChunk(View view) {
        if (input_file_path.getText().toString().equals("")) {
            Toast.makeText(context, "Please select a file to split", Toast.LENGTH_LONG).show();
        } else {
            long number = Integer.parseInt(et_chunks.getText().toString()) + 1;
            et_chunks.setText(String.valueOf(number));
            updateChunkSize(number);
        }
    }

    /**
     * Subtracts one but ignores the click when the result would be 0, so this button never takes
     * the count below 1.
     */
    public void onDownClickedByChunk(View view) {
        if (input_file_path.getText().toString().equals("")) {
            Toast.makeText(context, "Please select a file to split", Toast.LENGTH_LONG).show();
        } else {
            long number = Integer.parseInt(et_chunks.getText().toString()) - 1;
            if (number > 0) {
                et_chunks.setText(String.valueOf(number));
                updateChunkSize(number);
            }
        }
    }

    /**
     * Raises the custom size by one unit of the selected type and recomputes the part count; the
     * custom value takes effect only while the profile spinner shows Custom Size.
     */
    public void onUpClickedBySize(View view) {
        if (input_file_path.getText().toString().equals("")) {
            Toast.makeText(context, "Please select a file to split", Toast.LENGTH_LONG).show();
        } else {
            long number = Integer.parseInt(txt_chunk_size.getText().toString()) + 1;
            txt_chunk_size.setText(String.valueOf(number));
            updateChunkNumbersOnProfile();
        }
    }

    /**
     * Applies the same lower bound of 1 as the count buttons: a size of 1 stays at 1.
     */
    public void onDownClickedBySize(View view) {
        if (input_file_path.getText().toString().equals("")) {
            Toast.makeText(context, "Please select a file to split", Toast.LENGTH_LONG).show();
        } else {
            long number = Integer.parseInt(txt_chunk_size.getText().toString()) - 1;
            if (number > 0) {
                txt_chunk_size.setText(String.valueOf(number));
                updateChunkNumbersOnProfile();
            }
        }
    }

    /**
     * Converts a size in a named unit to bytes by powers of 1024. The unit text must be exactly
     * Byte, KB, MB or GB, and any other text gives 0. Example: 690 and MB give 690 * 1,048,576 =
     * 723,517,440 bytes.
     */
    private long calculateSplitFileSizeInBytes(long size, String unit) {
        long value = 0;
        if (unit.equals("Byte")) {
            value = size;
        } else {
            if (unit.equals("KB")) {
                value = size * 1024;
            } else {
                if (unit.equals("MB")) {
                    value = size * 1024 * 1024;
                } else {
                    if (unit.equals("GB")) {
                        // size is a long, so the product is computed in long arithmetic; 2 GB
                        // gives 2,147,483,648 bytes, just past the int range.
                        value = size * 1024 * 1024 * 1024;
                    } else {
                        value = 0;
                    }
                }
            }
        }

        return value;
    }

    /**
     * Computes the part size for a requested count by ceiling division and stores chunk_size, the
     * effective count and is_remaining; it does nothing in size mode. Example: 10 bytes in 3 parts
     * gives 10 / 3 = 3 with remainder 1, so the size becomes 4, the count stays (10 + 3) / 4 = 3,
     * and the parts are 4, 4 and 2 bytes.
     */
    private void updateChunkSize(long number_of_chunks) {
        if (splitMode.equals(SPLIT_BY_CHUNK)) {
            this.number_of_chunks = number_of_chunks;
            is_remaining = false;
            TextView tv = (TextView) mainView.findViewById(R.id.tv_max_chunk_size);
            // With no file chosen, actual_file_size is 0, the size comes out 0, and the label
            // below is cleared.
            long size = actual_file_size / number_of_chunks;
            if (actual_file_size % number_of_chunks > 0) {
                is_remaining = true;
                size++;
                // A rounded-up size can fill the file in fewer parts than asked (10 bytes in 7
                // gives 2-byte parts), so the count is what that size needs and no part is empty.
                this.number_of_chunks = (actual_file_size + size - 1) / size;
            }
            chunk_size = size;
            if (size > 0) {
                tv.setText(getFileSize(size) + " " + String.valueOf(size) + "bytes");
            } else {
                tv.setText("");
            }

        }
    }

    /**
     * Turns a part size in a unit into a part count: the byte size is capped at the file length,
     * then the count is the ceiling of the file length over that size. Example: a 1,500 MB file
     * with a 690 MB size gives 1500 / 690 = 2 with a remainder, so 3 parts, the last one 120 MB
     * long.
     */
    private void updateChunkNumbers(long size, String sizeType) {
        long temp_chunk_size = calculateSplitFileSizeInBytes(size, sizeType);
        if (actual_file_size > 0) {
            // A part larger than the file is cut down to the file length, so a small file yields
            // one part of its own size and is_remaining stays false.
            if (actual_file_size <= temp_chunk_size) {
                chunk_size = actual_file_size;
            } else {
                chunk_size = temp_chunk_size;
            }
        } else {
            chunk_size = temp_chunk_size;
        }

        TextView tv = (TextView) mainView.findViewById(R.id.tv_total_chunks);
        is_remaining = false;
        long number = actual_file_size / chunk_size;
        if (actual_file_size % chunk_size > 0) {
            is_remaining = true;
            number++;
        }
        number_of_chunks = number;
        // A count of 0 clears the label instead of showing 0.
        if (number > 0) {
            tv.setText(String.valueOf(number));
        } else {
            tv.setText("");
        }
    }

    /**
     * Picks a byte size from the profile spinner and passes it to updateChunkNumbers. Labels are
     * matched as exact strings, so a label that matches none changes nothing. Each disc profile
     * uses a fixed size below its label, for example 4400 MB for the 4.7 GB DVD, and hides the
     * custom panel.
     */
    private void updateChunkNumbersOnProfile() {
        if (size_profile.getSelectedItem().toString().equals("Custom Size")) {
            updateChunkNumbers(Long.valueOf(txt_chunk_size.getText()
                    .toString()), sizeType.getSelectedItem().toString());
            ll_custom_size_pannel.setVisibility(View.VISIBLE);
        } else {
            if (size_profile.getSelectedItem().toString().equals("CD (700MB)")) {
                updateChunkNumbers(690, "MB");
                ll_custom_size_pannel.setVisibility(View.GONE);
            } else {
                if (size_profile.getSelectedItem().toString().equals("CD (180MB)")) {
                    updateChunkNumbers(170, "MB");
                    ll_custom_size_pannel.setVisibility(View.GONE);
                } else {
                    if (size_profile.getSelectedItem().toString().equals("DVD (1.4GB)")) {
                        updateChunkNumbers(1330, "MB");
                        ll_custom_size_pannel.setVisibility(View.GONE);
                    } else {
                        if (size_profile.getSelectedItem().toString().equals("DVD (4.7GB)")) {
                            updateChunkNumbers(4400, "MB");
                            ll_custom_size_pannel.setVisibility(View.GONE);
                        } else {
                            if (size_profile.getSelectedItem().toString().equals("DVD (8.5GB)")) {
                                updateChunkNumbers(8100, "MB");
                                ll_custom_size_pannel.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Formats a byte count with up to two decimals as Bytes, KB or MB; the three ranges do not
     * overlap, so exactly one suffix is appended. Example: 1536 gives 1.5 KB and 5,242,880 gives 5
     * MB. Counts of a gigabyte or more stay in MB, so 2 GB shows as 2048 MB.
     */
    private String getFileSize(long size) {
        NumberFormat format = new DecimalFormat("#.##");
        String fileSize = "";
        if (size < 1024) {
            fileSize += String.valueOf(size) + " Bytes";
        }
        if (size >= 1024 && size < (1024 * 1024)) {
            double kb = size / (double) 1024;
            fileSize += format.format(kb) + " KB";
        }
        if (size >= (1024 * 1024)) {
            double mb = size / (double) (1024 * 1024);
            fileSize += format.format(mb) + " MB";
        }
        return fileSize;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The request codes match onFileBrowserClicked (0, a single document) and
        // onFolderBrowserClicked (1, a document tree).
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    // The previous source is dropped before the new URI is read from the result.
                    sourceFileUri = null;
                    input_file_path.setText("");
                    if (intent != null) {
                        sourceFileUri = intent.getData();
                    }
                    TextView tv = (TextView) mainView.findViewById(R.id.tv_file_size);
                    input_file_path.setText(sourceFileUri.getPath());
                    // The length comes from the content resolver, and the split settings are then
                    // recomputed in the current mode, so chunk_size and number_of_chunks match the
                    // new file.
                    actual_file_size = getFileSize(sourceFileUri);
                    tv.setText(getFileSize(actual_file_size) + " " + String.valueOf(actual_file_size)
                            + "bytes");
                    if (splitMode.equals(SPLIT_BY_CHUNK)) {
                        updateChunkSize(Long.valueOf(et_chunks.getText().toString()));
                    } else {
                        if (splitMode.equals(SPLIT_BY_SIZE)) {
                            updateChunkNumbersOnProfile();
                        }
                    }
                }
                break;
            // A tree URI is kept as the destination; the runners resolve it with
            // DocumentFile.fromTreeUri for each part they create.
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = null;
                    if (intent != null) {
                        uri = intent.getData();
                    }
                    String path = uri.getPath();
                    output_path.setText(path);
                    destinationUri = uri;
                }
                break;
        }
    }

    /**
     * Opens the document read-only just to ask its length, then closes it again. An IOException,
     * which includes FileNotFoundException, is printed and reported as 0 bytes.
     */
    private long getFileSize(Uri uri) {
        AssetFileDescriptor afd = null;
        try {
            afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            long length = afd.getLength();
            afd.close();
            return length;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Name and MIME type for one part file, built by the runners' getFileInfo and passed to
     * DocumentFile.createFile.
     */
    public class FileInfo {
        private String fileName;
        private String fileType;

        public FileInfo(String name, String type) {
            this.fileName = name;
            this.fileType = type;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFileType() {
            return fileType;
        }
    }

    // Zero-padded pattern wide enough for the digits of n, used for part numbers.
    private String getNumberFormat(long n) {
        // Example: 12 parts gives #00, so part 3 is written 03 and part 12 stays 12; part names
        // keep the same width for up to 99 parts.
        String format = "#";
        for (int i = 0; i < String.valueOf(n).length(); i++) {
            format += "0";
        }
        return format;
    }

    /**
     * Entry point for the start button. The buffer size is reloaded first, because the runner
     * choice below compares chunk_size with it. The two path checks look only at the text fields,
     * which onActivityResult and the reset set together with the URIs.
     */
    public void onSplitStartClicked(View view) {
        getSavedData();
        if (input_file_path.getText().toString().equals("")) {
            Toast.makeText(context, "Please select the source file to split", Toast.LENGTH_LONG)
                    .show();
        } else if (output_path.getText().toString().equals("")) {
            Toast.makeText(context, "Please select the target folder to save data", Toast
                    .LENGTH_LONG).show();
        } else {
            // The part-number width is fixed here from number_of_chunks, so every name the runner
            // creates uses it.
            formatter = new DecimalFormat(getNumberFormat(number_of_chunks));
            try {
                // The source is opened once for the whole split; each runner reads it front to
                // back and closes it after writing its last part.
                sourceStream = new DataInputStream(context.getContentResolver()
                        .openInputStream(sourceFileUri));
            } catch (FileNotFoundException e) {
                // If the document cannot be opened, the error text is shown and the method returns
                // before the wake lock, the dialog or any thread.
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            finishedMessage = "Splitting process completed";
            // The wake lock is held for the whole worker thread. It is released when the completion
            // dialog is closed, by OK or by back.
            WakeLocker.acquire(context);
            // Chunks that fit in the buffer are written in one block; larger ones are streamed.
            // "Odd" variants handle a shorter last chunk.
            if (chunk_size <= temp_buffer_size) {
                // Example with the 5 MB default: 10 MB in 3 parts gives parts of 3,495,254 bytes
                // and a last part of 3,495,252, so SplitSmallChunksOdd runs; 20 MB in 2 parts
                // gives two even 10 MB parts, so SplitLargeChunksEven runs.
                if (is_remaining) {
                    // The dialog is shown on the UI thread before the worker starts, so the
                    // worker's dismiss finds it already showing.
                    dialog.show();
                    SplitSmallChunksOdd split_runner = new SplitSmallChunksOdd();
                    Thread split_thread = new Thread(split_runner);
                    split_thread.start();
                } else {
                    dialog.show();
                    SplitSmallChunksEven split_runner = new SplitSmallChunksEven();
                    Thread split_thread = new Thread(split_runner);
                    split_thread.start();
                }
            } else {
                if (is_remaining) {
                    dialog.show();
                    SplitLargeChunksOdd split_runner = new SplitLargeChunksOdd();
                    Thread split_thread = new Thread(split_runner);
                    split_thread.start();
                } else {
                    dialog.show();
                    SplitLargeChunksEven split_runner = new SplitLargeChunksEven();
                    Thread split_thread = new Thread(split_runner);
                    split_thread.start();
                }
            }
        }
    }

    /**
     * Returning true marks each long press as handled, so the fields' own long-press handling does
     * not run.
     */
    View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            return true;
        }
    };

    DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
        }
    };

    /**
     * Routes a click by comparing its view id with the cached buttons; an id that matches none is
     * ignored.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == btnBrowseFolder.getId()) {
            onFolderBrowserClicked(view);
        } else {
            if (view.getId() == btnBrowseFile.getId()) {
                onFileBrowserClicked(view);
            } else {
                if (view.getId() == btnChunkUp.getId()) {
                    onUpClickedByChunk(view);
                } else {
                    if (view.getId() == btnChunkDown.getId()) {
                        onDownClickedByChunk(view);
                    } else {
                        if (view.getId() == btnSizeUp.getId()) {
                            onUpClickedBySize(view);
                        } else {
                            if (view.getId() == btnSizeDown.getId()) {
                                onDownClickedBySize(view);
                            } else {
                                if (view.getId() == btnStartSplit.getId()) {
                                    onSplitStartClicked(view);
                                } else {
                                    if (view.getId() == btnRefreshSplit.getId()) {
                                        onRefreshClicked(view);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runner for parts that fit in the buffer when the parts do not divide the file evenly: all
     * but the last part are read whole at chunk_size, then the bytes that remain go into the last
     * part.
     */
    public class SplitSmallChunksOdd implements Runnable {

        public SplitSmallChunksOdd() {
        }

        @Override
        public void run() {
            // Only IOException is caught; its text replaces the success message set before the
            // thread started.
            try {
                split();
            } catch (IOException e) {
                finishedMessage = "Splitting process failed: " + e;
            }
            // dismiss runs after split returns or throws IOException. The dismiss listener then
            // shows the completion dialog with the outcome, and closing it releases the wake lock
            // taken in onSplitStartClicked.
            dialog.dismiss();
        }

        /**
         * Builds the part name by putting .part and the padded number before the source's last
         * extension. Example: video.mp4 with formatter #00 and part 3 gives video.part03.mp4; a
         * name without a dot, such as data, gives data.part03. The MIME type is the source
         * document's.
         */
        private FileInfo getFileInfo(int f_number) {
            DocumentFile sourceFile = DocumentFile.fromSingleUri(context, sourceFileUri);
            String target_file_name = sourceFile.getName();
            String file_name, file_ext;
            if (target_file_name.lastIndexOf(".") < 0) {
                file_name = target_file_name + ".part" + formatter.format(f_number);
                return new FileInfo(file_name, sourceFile.getType());
            } else {
                file_name = target_file_name.substring(0, target_file_name.lastIndexOf("."));
                file_ext = target_file_name.substring(target_file_name.lastIndexOf(".") + 1);
                file_name += ".part" + formatter.format(f_number) + "." + file_ext;
                return new FileInfo(file_name, sourceFile.getType());
            }
        }

        private void split() throws IOException {
            // Bytes left for the last part after the full ones. Example: 10 bytes in parts of 4
            // with 3 parts gives 10 - 4 * 2 = 2.
            long last_bytes = actual_file_size - (chunk_size * (number_of_chunks - 1));
            int file_number = 1;
            // Each pass creates a new file in the destination tree, then reads and writes exactly
            // chunk_size bytes. readFully throws EOFException if the source ends early, and run
            // reports that as a failure.
            for (int i = 0; i < number_of_chunks - 1; i++) {
                FileInfo fileInfo = getFileInfo(file_number);
                DocumentFile documentFile = DocumentFile.fromTreeUri(context, destinationUri);
                DocumentFile targetFile = documentFile.createFile(fileInfo.getFileType(), fileInfo
                        .getFileName());
                // f_number is a final copy because file_number keeps changing while the posted
                // Runnable waits for the handler's thread.
                final int f_number = file_number;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setMessage(fileInfo.getFileName() + " (" +
                                f_number + " / " +
                                number_of_chunks + ")");
                    }
                });
                // This runner is chosen only when chunk_size is at most temp_buffer_size, so a
                // whole part is held in one array.
                byte[] block = new byte[(int) chunk_size];
                sourceStream.readFully(block, 0, (int) chunk_size);
                // The new document is opened for read and write through a ParcelFileDescriptor,
                // and the bytes go through a FileOutputStream on its descriptor; both are closed
                // before the next part.
                ParcelFileDescriptor fileDescriptor = context.getContentResolver()
                        .openFileDescriptor(targetFile.getUri(), "rw");
                FileDescriptor descriptor = fileDescriptor.getFileDescriptor();
                FileOutputStream destinationStream = new FileOutputStream(descriptor);
                destinationStream.write(block);
                destinationStream.close();
                fileDescriptor.close();
                file_number++;
            }
            // The last part is written outside the loop with last_bytes instead of chunk_size, and
            // it can be shorter than the others.
            FileInfo fileInfo = getFileInfo(file_number);
            DocumentFile documentFile = DocumentFile.fromTreeUri(context, destinationUri);
            DocumentFile targetFile = documentFile.createFile(fileInfo.getFileType(), fileInfo
                    .getFileName());
            final int f_number = file_number;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialog.setMessage(fileInfo.getFileName() + " (" +
                            f_number + " / " +
                            number_of_chunks + ")");
                }
            });
            int last_chunk_bytes = (int) last_bytes;
            byte[] last_block = new byte[last_chunk_bytes];
            sourceStream.readFully(last_block, 0, last_chunk_bytes);
            ParcelFileDescriptor fileDescriptor = context.getContentResolver()
                    .openFileDescriptor(targetFile.getUri(), "rw");
            FileDescriptor descriptor = fileDescriptor.getFileDescriptor();
            FileOutputStream destinationStream = new FileOutputStream(descriptor);
            destinationStream.write(last_block);
            destinationStream.close();
            fileDescriptor.close();
            // Closing the source here ends the read started in onSplitStartClicked.
            sourceStream.close();
        }
    }

    /**
     * Runner for parts that fit in the buffer and divide the file evenly: number_of_chunks parts
     * of exactly chunk_size bytes, each read whole and written to a new document.
     */
    public class SplitSmallChunksEven implements Runnable {

        public SplitSmallChunksEven() {
        }

        @Override
        public void run() {
            try {
                split();
            } catch (IOException e) {
                finishedMessage = "Splitting process failed: " + e;
            }
            // As in the other runners, the dismiss listener shows the result dialog with
            // finishedMessage.
            dialog.dismiss();
        }

        /**
         * Uses the same naming rule as the other runners: .part and the padded number go before
         * the last extension.
         */
        private FileInfo getFileInfo(int f_number) {
            DocumentFile sourceFile = DocumentFile.fromSingleUri(context, sourceFileUri);
            String target_file_name = sourceFile.getName();
            String file_name, file_ext;
            if (target_file_name.lastIndexOf(".") < 0) {
                file_name = target_file_name + ".part" + formatter.format(f_number);
                return new FileInfo(file_name, sourceFile.getType());
            } else {
                file_name = target_file_name.substring(0, target_file_name.lastIndexOf("."));
                file_ext = target_file_name.substring(target_file_name.lastIndexOf(".") + 1);
                file_name += ".part" + formatter.format(f_number) + "." + file_ext;
                return new FileInfo(file_name, sourceFile.getType());
            }
        }

        private void split() throws IOException {
            // file_number is raised before use, so parts are numbered from 1 to number_of_chunks.
            // Example: 12 bytes in 3 parts writes parts 1, 2 and 3 of 4 bytes each.
            int file_number = 0;
            while (file_number < number_of_chunks) {
                file_number++;
                FileInfo fileInfo = getFileInfo(file_number);
                DocumentFile documentFile = DocumentFile.fromTreeUri(context, destinationUri);
                DocumentFile targetFile = documentFile.createFile(fileInfo.getFileType(), fileInfo
                        .getFileName());
                final int f_number = file_number;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setMessage(fileInfo.getFileName() + " (" +
                                f_number + " / " +
                                number_of_chunks + ")");
                    }
                });
                // One array of chunk_size bytes per part; the total read is chunk_size *
                // number_of_chunks, which equals the file length when is_remaining is false.
                byte[] block = new byte[(int) chunk_size];
                sourceStream.readFully(block, 0, (int) chunk_size);

                ParcelFileDescriptor fileDescriptor = context.getContentResolver()
                        .openFileDescriptor(targetFile.getUri(), "rw");
                FileDescriptor descriptor = fileDescriptor.getFileDescriptor();
                FileOutputStream destinationStream = new FileOutputStream(descriptor);
                destinationStream.write(block);
                destinationStream.close();
                fileDescriptor.close();
            }
            sourceStream.close();
        }
    }

    /**
     * Runner for parts larger than the buffer when the parts do not divide the file evenly. Each
     * full part, and then the last one, is copied in temp_buffer_size blocks plus one smaller
     * block, so each read is at most the buffer size.
     */
    public class SplitLargeChunksOdd implements Runnable {

        public SplitLargeChunksOdd() {
        }

        @Override
        public void run() {
            try {
                split();
            } catch (IOException e) {
                finishedMessage = "Splitting process failed: " + e;
            }
            dialog.dismiss();
        }

        private FileInfo getFileInfo(int f_number) {
            DocumentFile sourceFile = DocumentFile.fromSingleUri(context, sourceFileUri);
            String target_file_name = sourceFile.getName();
            String file_name, file_ext;
            if (target_file_name.lastIndexOf(".") < 0) {
                file_name = target_file_name + ".part" + formatter.format(f_number);
                return new FileInfo(file_name, sourceFile.getType());
            } else {
                file_name = target_file_name.substring(0, target_file_name.lastIndexOf("."));
                file_ext = target_file_name.substring(target_file_name.lastIndexOf(".") + 1);
                file_name += ".part" + formatter.format(f_number) + "." + file_ext;
                return new FileInfo(file_name, sourceFile.getType());
            }
        }


        private void split() throws IOException {
            // The 1L keeps the count arithmetic in long; the result is the length of the last
            // part.
            long last_bytes = actual_file_size - (chunk_size * (number_of_chunks - 1L));
            int file_number = 1;
            for (int i = 0; i < number_of_chunks - 1L; i++) {
                FileInfo fileInfo = getFileInfo(file_number);
                DocumentFile documentFile = DocumentFile.fromTreeUri(context, destinationUri);
                DocumentFile targetFile = documentFile.createFile(fileInfo.getFileType(), fileInfo
                        .getFileName());
                final int f_number = file_number;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setMessage(fileInfo.getFileName() + " (" +
                                f_number + " / " +
                                number_of_chunks + ")");
                    }
                });
                // Splits one part into whole buffer blocks and a tail. Example: a 12 MB part with
                // a 5 MB buffer gives 2 blocks and a 2 MB tail.
                long n_of_blocks = chunk_size / temp_buffer_size;
                long remaining_bytes = chunk_size % temp_buffer_size;
                ParcelFileDescriptor fileDescriptor = context.getContentResolver()
                        .openFileDescriptor(targetFile.getUri(), "rw");
                FileDescriptor descriptor = fileDescriptor.getFileDescriptor();
                FileOutputStream destinationStream = new FileOutputStream(descriptor);
                long completed = 0;
                for (long j = 0; j < n_of_blocks; j++) {
                    // A new array of temp_buffer_size bytes is allocated for each block and filled
                    // completely before it is written.
                    byte[] block = new byte[(int) temp_buffer_size];
                    sourceStream.readFully(block, 0, (int) temp_buffer_size);
                    destinationStream.write(block);
                    // msg_size is the running total after this block, copied into a final local
                    // for the posted message, which shows it against the part size, such as
                    // Completed 10 MB / 12 MB.
                    final long msg_size = completed + temp_buffer_size;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.setMessage(fileInfo.getFileName() + " (" +
                                    f_number + " / " +
                                    number_of_chunks + ")\n" +
                                    "Completed " + getFileSize(msg_size) + " / " +
                                    getFileSize(chunk_size)
                            );
                        }
                    });
                    completed = msg_size;
                }
                // The tail is read and written only when the part is not a multiple of the buffer
                // size; a part of exactly 10 MB with a 5 MB buffer ends after its two blocks.
                if (remaining_bytes > 0) {
                    int r_bytes = (int) remaining_bytes;
                    byte[] block = new byte[r_bytes];
                    sourceStream.readFully(block, 0, r_bytes);
                    destinationStream.write(block);
                    final long msg_size = completed + remaining_bytes;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.setMessage(fileInfo.getFileName() + " (" +
                                    f_number + " / " +
                                    number_of_chunks + ")\n" +
                                    "Completed " + getFileSize(msg_size) + " / " +
                                    getFileSize(chunk_size)
                            );
                        }
                    });

                }
                // Closing the stream and then the descriptor finishes this part before the next
                // file is created.
                destinationStream.close();

                fileDescriptor.close();
                file_number++;
            }
            FileInfo fileInfo = getFileInfo(file_number);
            DocumentFile documentFile = DocumentFile.fromTreeUri(context, destinationUri);
            DocumentFile targetFile = documentFile.createFile(fileInfo.getFileType(), fileInfo
                    .getFileName());
            final int f_number = file_number;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialog.setMessage(fileInfo.getFileName() + " (" +
                            f_number + " / " +
                            number_of_chunks + ")");
                }
            });
            // The last part is split the same way but from last_bytes, and its progress is shown
            // against last_bytes instead of chunk_size. Example: a 3 MB last part with a 5 MB
            // buffer gives no full block and one 3 MB tail.
            long n_of_blocks = last_bytes / temp_buffer_size;
            long remaining_bytes = last_bytes % temp_buffer_size;
            ParcelFileDescriptor fileDescriptor = context.getContentResolver()
                    .openFileDescriptor(targetFile.getUri(), "rw");
            FileDescriptor descriptor = fileDescriptor.getFileDescriptor();
            FileOutputStream destinationStream = new FileOutputStream(descriptor);
            long completed = 0;
            for (long j = 0; j < n_of_blocks; j++) {
                byte[] block = new byte[(int) temp_buffer_size];
                sourceStream.readFully(block, 0, (int) temp_buffer_size);
                destinationStream.write(block);
                final long msg_size = completed + temp_buffer_size;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setMessage(fileInfo.getFileName() + " (" +
                                f_number + " / " +
                                number_of_chunks + ")\n" +
                                "Completed " + getFileSize(msg_size) + " / " +
                                getFileSize(last_bytes)
                        );
                    }
                });
                completed = msg_size;
            }
            if (remaining_bytes > 0) {
                int r_bytes = (int) remaining_bytes;
                byte[] block = new byte[r_bytes];
                sourceStream.readFully(block, 0, r_bytes);
                destinationStream.write(block);
                final long msg_size = completed + remaining_bytes;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setMessage(fileInfo.getFileName() + " (" +
                                f_number + " / " +
                                number_of_chunks + ")\n" +
                                "Completed " + getFileSize(msg_size) + " / " +
                                getFileSize(last_bytes)
                        );
                    }
                });

            }
            destinationStream.close();
            fileDescriptor.close();
            sourceStream.close();
        }
    }

    /**
     * Runner for parts larger than the buffer that divide the file evenly: number_of_chunks parts,
     * each copied in temp_buffer_size blocks plus a tail when the part is not a multiple of the
     * buffer.
     */
    public class SplitLargeChunksEven implements Runnable {

        public SplitLargeChunksEven() {
        }

        @Override
        public void run() {
            try {
                split();
            } catch (IOException e) {
                finishedMessage = "Splitting process failed: " + e;
            }
            dialog.dismiss();
        }

        private FileInfo getFileInfo(int f_number) {
            DocumentFile sourceFile = DocumentFile.fromSingleUri(context, sourceFileUri);
            String target_file_name = sourceFile.getName();
            String file_name, file_ext;
            if (target_file_name.lastIndexOf(".") < 0) {
                file_name = target_file_name + ".part" + formatter.format(f_number);
                return new FileInfo(file_name, sourceFile.getType());
            } else {
                file_name = target_file_name.substring(0, target_file_name.lastIndexOf("."));
                file_ext = target_file_name.substring(target_file_name.lastIndexOf(".") + 1);
                file_name += ".part" + formatter.format(f_number) + "." + file_ext;
                return new FileInfo(file_name, sourceFile.getType());
            }
        }

        private void split() throws IOException {
            // Numbering starts at 1 because file_number is raised at the top of each pass.
            int file_number = 0;
            while (file_number < number_of_chunks) {
                file_number++;
                FileInfo fileInfo = getFileInfo(file_number);
                DocumentFile documentFile = DocumentFile.fromTreeUri(context, destinationUri);
                final DocumentFile targetFile = documentFile.createFile(fileInfo.getFileType(),
                        fileInfo.getFileName());
                final int f_number = file_number;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setMessage(fileInfo.getFileName() + " (" +
                                f_number + " / " +
                                number_of_chunks + ")");
                    }
                });
                // Example: 20 MB in 2 parts with a 5 MB buffer gives 10 MB parts with 2 blocks
                // each and no tail, so four reads of 5 MB in all.
                long n_of_blocks = chunk_size / temp_buffer_size;
                long remaining_bytes = chunk_size % temp_buffer_size;
                ParcelFileDescriptor fileDescriptor = context.getContentResolver()
                        .openFileDescriptor(targetFile.getUri(), "rw");
                FileDescriptor descriptor = fileDescriptor.getFileDescriptor();
                FileOutputStream destinationStream = new FileOutputStream(descriptor);
                long completed = 0;
                for (long j = 0; j < n_of_blocks; j++) {
                    byte[] block = new byte[(int) temp_buffer_size];
                    sourceStream.readFully(block, 0, (int) temp_buffer_size);
                    destinationStream.write(block);
                    // Progress for each block is posted as a running total against chunk_size.
                    final long msg_size = completed + temp_buffer_size;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.setMessage(fileInfo.getFileName() + " (" +
                                    f_number + " / " +
                                    number_of_chunks + ")\n" +
                                    "Completed " + getFileSize(msg_size) + " / " +
                                    getFileSize(chunk_size)
                            );
                        }
                    });
                    completed = msg_size;
                }
                if (remaining_bytes > 0) {
                    int r_bytes = (int) remaining_bytes;
                    byte[] block = new byte[r_bytes];
                    sourceStream.readFully(block, 0, r_bytes);
                    destinationStream.write(block);
                    final long msg_size = completed + remaining_bytes;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.setMessage(fileInfo.getFileName() + " (" +
                                    f_number + " / " +
                                    number_of_chunks + ")\n" +
                                    "Completed " + getFileSize(msg_size) + " / " +
                                    getFileSize(chunk_size)
                            );
                        }
                    });

                }
                destinationStream.close();
                fileDescriptor.close();
            }
            // The source is closed once all parts are written; run dismisses the dialog
            // afterwards.
            sourceStream.close();
        }
    }
}
