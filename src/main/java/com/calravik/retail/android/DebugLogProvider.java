package com.calravik.retail.android;

import androidx.core.content.FileProvider;

/**
 * Serves the gzipped debug log that SettingsService.sendLog shares. A subclass of its own, so that
 * the app can still declare androidx's FileProvider.
 */
public final class DebugLogProvider extends FileProvider {
}
