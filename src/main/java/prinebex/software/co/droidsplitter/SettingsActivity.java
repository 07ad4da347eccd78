/*
 * Lets the user pick a memory buffer size in megabytes with a seek bar and saves it in bytes to
 * the private file ifsj. onCreate wires up the listener, then getSavedData restores the saved
 * value. Moving the bar updates both size and the label. onSaveClicked converts the saved bar
 * position back into bytes.
 */
package prinebex.software.co.droidsplitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SettingsActivity extends Activity {
	TextView tv;
	SeekBar seek_bar;
	int size;

	SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// size holds the raw bar position, while the label shows one more, so position 0 means
			// 1 MB.
			size = progress;
			tv.setText(String.valueOf(progress + 1));

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		tv = (TextView) findViewById(R.id.tv_buffer_size);
		seek_bar = (SeekBar) findViewById(R.id.seekBar1);
		seek_bar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		getSavedData();
	}

	public void onSaveClicked(View view) {
		FileOutputStream fos = null;
		try {
			fos = openFileOutput("ifsj", Context.MODE_PRIVATE);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		// Example: position 4 gives (4 + 1) * 1024 * 1024 = 5242880 bytes, written as decimal
		// text.
		long buf_size = (size + 1) * 1024 * 1024;
		try {
			String save = String.valueOf(buf_size);
			fos.write(save.getBytes());
			fos.close();
			Toast.makeText(this, "Successfully saved configurations",
					Toast.LENGTH_LONG).show();
			finish();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void getSavedData() {
		FileInputStream fis = null;
		try {
			fis = openFileInput("ifsj");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		StringBuffer sb = new StringBuffer();
		if (fis != null) {
			try {
				int ch;
				while ((ch = fis.read()) != -1) {
					sb.append((char) ch);
				}
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// An empty result, from a missing or blank file, selects the default position 4, shown as
		// 5 MB.
		if (sb.toString().equals("")) {
			size = 4;
			seek_bar.setProgress(size);
		} else {
			// Reverses the save: 5242880 / 1048576 - 1 = 4. Setting the progress fires the
			// listener, which refreshes the label.
			size = (int) (Long.parseLong(sb.toString()) / (1024 * 1024)) - 1;
			seek_bar.setProgress(size);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

	}
}
