/*
 * Displays the app's help page in a WebView, using HTML assembled in code rather than loaded from
 * a file. onCreate sets the layout, then passes the markup from getHTMLData to the view. The page
 * covers three topics: splitting a file, joining split files, and setting the memory buffer. Each
 * step's icons are loaded as images from the app's assets.
 */
package prinebex.software.co.droidsplitter;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		WebView wv = (WebView) findViewById(R.id.webviewHelp);
		wv.loadDataWithBaseURL("fake://not/needed", getHTMLData(),
				"text/html", "utf-8", "");
	}

	/**
	 * Builds the whole help page as one string, in order: a head with a style block, then a body
	 * with one section per topic. Each section begins with a paragraph marked with the style1
	 * class.
	 */
	private String getHTMLData() {
		StringBuffer sb = new StringBuffer();
		sb.append("<head>");
		sb.append("<title>Untitled Page</title>");
		// Defines style1 as large, bold blue text. The topic headings use it so they stand out
		// from the numbered steps.
		sb.append("<style type=\"text/css\">");
		sb.append("    .style1");
		sb.append("{");
		sb.append(" color: #0000FF;");
		sb.append(" font-weight: bold;");
		sb.append(" font-size: large;");
		sb.append("}");
		sb.append("</style>");
		sb.append("</head>");
		sb.append("<body>");

		sb.append("   <h1>Droid Splitter Help</h1>");
		sb.append("  <p class=\"style1\">How to split a file?</p>");
		sb.append("  <p><b>1)</b> Click on the <img src=\"file:///android_asset/cut.png\" /> tab icon</p>");
		sb.append("  <p><b>2)</b> Click on the <img src=\"file:///android_asset/fileadd.png\" /> button to select the source file</p>");
		// Sub-steps are indented 40px with an inline margin and lettered a), b) under their
		// numbered step.
		sb.append("<p style=\"margin-left: 40px\"><b>a)</b> File browser will be opened and then click on the file you want to split</p>");
		sb.append("<p><b>3)</b> Click on the <img src=\"file:///android_asset/foldericon.png\" /> button to select the target folder to save your split data</p>");
		sb.append("<p style=\"margin-left: 40px\"><b>a)</b> Folder browser will be opened and then go inside to the target folder you want</p>");
		sb.append("<p style=\"margin-left: 40px\"><b>b)</b> Click on the 'Select' button to select the folder</p>");
		sb.append("<p><b>4)</b> Select the split mode by 'Chunks' or 'Size'</p>");
		sb.append("<p><b>5)</b> Tap on the Textbox to enter size/chunks or use <img src=\"file:///android_asset/plusicon.png\" /> button or <img src=\"file:///android_asset/minusicon.png\" /> button to increase or decrease the selected number</p>");
		sb.append("<p><b>6)</b> Click on the <img src=\"file:///android_asset/start.png\" /> button to start splitting your selected source file</p>");
		sb.append("<p><b>7)</b> Click on the <img src=\"file:///android_asset/refresh.png\" /> button to reset all the selected data</p>");
		// A paragraph holding only a non-breaking space gives a blank gap between sections.
		sb.append("<p>&nbsp;</p>");

		// The join section repeats the split section's layout: numbered steps, with indented
		// lettered sub-steps.
		sb.append("<p class=\"style1\">How to join a file?</p>");
		sb.append("<p><b>1)</b> Click on the <img src=\"file:///android_asset/paste.png\" /> tab icon</p>");
		sb.append("<p><b>2)</b> Clicking on the <img src=\"file:///android_asset/fileadd.png\" /> button to select the split files.</p>");
		sb.append("<p><b>3)</b> File browser will be opened</p>");
		sb.append("<p style=\"margin-left: 40px\"><b>a)</b> Single touch to add one by one or press long touch on  file to switch multiple select.</p>");
		sb.append("<p><b>4)</b> Once you finished selecting file(s) target file name will be displayed. You can change the target file name as you want.</p>");
		sb.append("<p style=\"margin-left: 40px\"><b>a)</b> Click on the <img src=\"file:///android_asset/reload.png\" /> button to reset the changed done to the target file name.</p>");
		sb.append("<p><b>5)</b> Clicking on the <img src=\"file:///android_asset/foldericon.png\" /> button to select the target folder to save your joined file</p>");
		sb.append("<p style=\"margin-left: 40px\"><b>a)</b> Folder browser will be opened and then go inside to the target folder you want</p>");
		sb.append("<p style=\"margin-left: 40px\"><b>b)</b> Click on the 'Select' button to select the folder</p>");
		sb.append("<p><b>6)</b> Click on the <img src=\"file:///android_asset/start.png\" /> button to start joining your selected split files</p>");
		sb.append("<p><b>7)</b> Click on the <img src=\"file:///android_asset/refresh.png\" /> button to reset all the selected data</p>");
		sb.append("<p>&nbsp;</p>");

		sb.append("<p class=\"style1\">How to configure the memory buffer?</p>");
		// &#39; is an escaped apostrophe.
		sb.append("<p><b>1)</b> Press the &#39;Option&#39; key of your android phone</p>");
		sb.append("<p><b>2)</b> Click on the <img src=\"file:///android_asset/settings.png\" /> button</p>");
		sb.append("<p><b>3)</b> Adjust the memory size by dragging the seek bar</p>");
		sb.append("<p><b>4)</b> Click on the <img src=\"file:///android_asset/save.png\" /> button to save your configurations</p>");

		sb.append("</body>");
		// The returned markup has no html element or doctype, only head and body.
		return sb.toString();
	}
}
