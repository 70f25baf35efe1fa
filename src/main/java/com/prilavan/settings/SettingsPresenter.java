/*
 * Presenter calls the settings view makes for setup, applying changes and opening advanced
 * settings.
 */
package com.prilavan.settings;

import com.prilavan.globals.Countable;

public interface SettingsPresenter  extends Countable
{
    boolean hasHost();
    void applyAndClose();
    void loadState();
    void openAdvanced();
}
