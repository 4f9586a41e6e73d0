/*
 * Makes managed dialogs behave as on a device: a dialog that already exists is prepared again
 * through the activity's own onPrepareDialog before each show, and a removed dialog is dismissed
 * before the shadow drops it.
 */
package com.dranelix.LaguRadjaOffline;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** As on Android, a managed dialog is prepared at every show and dismissed when removed. */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        // Null means no earlier show made this dialog, so the shadow's own showDialog handles it.
        if (dialog == null) {
            return super.showDialog(id, args);
        }
        ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog));
        dialog.show();
        return true;
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        // Dismissing first keeps a removed dialog from staying open on screen once the shadow no
        // longer tracks it.
        if (getDialogById(id) != null) {
            getDialogById(id).dismiss();
        }
        super.removeDialog(id);
    }
}
