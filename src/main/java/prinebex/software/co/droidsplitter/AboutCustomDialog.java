/*
 * Shows an about dialog built from the about_dialog layout, whose OK button closes it and whose
 * change-log button opens a separate alert dialog. The constructor registers this class as the
 * listener for both buttons, so onClick tells them apart by comparing the clicked view with the
 * stored button fields.
 */
package prinebex.software.co.droidsplitter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class AboutCustomDialog extends Dialog implements View.OnClickListener {

	Button okButton;
	Button viewChangeLogButton;
	Context context;
	
	public AboutCustomDialog(Context context) {
		super(context);
		this.context = context;
		setContentView(R.layout.about_dialog);
		setTitle(R.string.app_name);
		setCanceledOnTouchOutside(true);
	
		okButton = (Button)findViewById(R.id.btnOk);
		okButton.setOnClickListener(this);
		
		viewChangeLogButton = (Button)findViewById(R.id.btn_view_changelog);
		viewChangeLogButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v == okButton) {
			dismiss();
		}
		
		if(v == viewChangeLogButton) {
			 // The builder uses the stored context, so the change log opens as its own window
			 // above this dialog. The empty OK handler works because AlertDialog buttons dismiss
			 // their dialog by default.
			 AlertDialog.Builder builder = new AlertDialog.Builder(context);
			 builder.setTitle("Change Log");
			 View view = LayoutInflater.from(context).inflate(R.layout.changelog_layout, null);
			 builder.setView(view);
			 builder.setPositiveButton("OK",
		              new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int which) {
		                   
		                 }
		               });
			 builder.show();
		}
	}
}
