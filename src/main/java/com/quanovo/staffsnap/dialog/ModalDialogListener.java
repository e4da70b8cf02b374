/*
 * Contract a host activity implements for modal dialogs. Each dialog reports a button result as a
 * type code plus a Bundle, and keeps the host's showing flag up to date.
 */
package com.quanovo.staffsnap.dialog;

import android.os.Bundle;

public interface ModalDialogListener {
    public void onModalDialogClick(int dialogType, Bundle args);
    public void setShowingModalDialog(boolean showingModalDialog);
    public boolean getShowingModalDialog();

    public final static int DIALOG_SELECT_GENDER = 0;
    public final static int DIALOG_SELECT_VIEW_TYPE = 1;
    public final static int DIALOG_SELECT_WEATHER_TYPE = 2;
    public final static int DIALOG_SETTING_HIGHLIGHT = 3;
    public final static int DIALOG_FOLLOW_SUGGESTION = 4;
    public final static int DIALOG_SNAP_LIKED = 5;
    public final static int DIALOG_SIMPLE_MESSAGE = 6;
}
