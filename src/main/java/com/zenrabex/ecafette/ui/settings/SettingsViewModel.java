package com.zenrabex.ecafette.ui.settings;

import androidx.lifecycle.ViewModel;

/**
 * ViewModel pour le SettingsFragment
 */
public class SettingsViewModel extends ViewModel {
}
