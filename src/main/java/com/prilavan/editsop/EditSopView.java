/*
 * Contract the presenter uses to read and drive the edit screen: selection getters, visibility
 * toggles for the sight and change-position controls, field setters and the save prompt, on top of
 * PlaybackControl.
 */
package com.prilavan.editsop;

import app.options.OptionItem;

import com.prilavan.globals.PlaybackControl;
import com.prilavan.leak.infowindow.SopMarker;

public interface EditSopView extends PlaybackControl {

    OptionItem getSelectedSopType();

    boolean isChangePositionVisible();

    void setSopType(SopMarker.SopType type);

    void setSightVisible(boolean isChecked);

    boolean isSightVisible();

    void showSaveDialog(boolean hasChanges);

    void setSelectedState(int stateCode);

    void setComment(String tComment);

    void setChangePositionVisible(boolean vis);

    void setAddress(String streetAddress);

    void setTitle(int sopId);
}
