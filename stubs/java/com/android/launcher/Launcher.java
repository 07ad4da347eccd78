/*
 * Stand-in for the device's home screen launcher, run by the README's start command (kept out of
 * the normal test run). It registers the storage provider stand-in, finds the activity that the
 * manifest offers to the launcher, starts it under Robolectric as a tap on the app's icon does,
 * and prints what the main screen shows: the action bar's tabs and the fields of the shown page.
 */
package com.android.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        ExternalStorageProvider.register();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Only the first activity the query returns is started, whereas a device launcher shows an
        // icon for each activity that offers the launcher category.
        ActivityInfo info = context.getPackageManager().queryIntentActivities(intent, 0)
                .get(0).activityInfo;
        intent.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.name).asSubclass(Activity.class), intent).setup().visible().get();

        System.out.println("=== " + activity.getTitle() + " (" + info.name + ") ===");
        ActionBar bar = activity.getActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            int icon = shadowOf(bar.getTabAt(i).getIcon()).getCreatedFromResId();
            System.out.println("tab " + (i + 1) + ": icon " + name(activity, icon)
                    + (bar.getSelectedNavigationIndex() == i ? "  [selected]" : ""));
        }
        ViewPager pager = activity.findViewById(activity.getResources()
                .getIdentifier("pager", "id", activity.getPackageName()));
        View page = pager.getChildAt(pager.getCurrentItem());
        System.out.println("page " + (pager.getCurrentItem() + 1) + " of "
                + pager.getAdapter().getCount() + ":");
        print(page, "  ");
    }

    private static String name(Activity activity, int id) {
        return activity.getResources().getResourceEntryName(id);
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID) {
            String line = indent + view.getClass().getSimpleName() + " "
                    + name((Activity) view.getContext(), view.getId());
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                line += ": \"" + text.getText() + "\""
                        + (text.getText().length() == 0 && text.getHint() != null
                        ? " (hint \"" + text.getHint() + "\")" : "");
            }
            if (view instanceof Checkable && ((Checkable) view).isChecked()) {
                line += " [checked]";
            }
            if (view instanceof AdapterView) {
                line += ": " + ((AdapterView<?>) view).getSelectedItem();
            }
            if (view instanceof ImageView) {
                line += ": image " + name((Activity) view.getContext(),
                        shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
            }
            System.out.println(line);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
