package com.calravik.retail.android.internal.campaign;

/**
 * Settings holds primary and secondary toggles, each with its text, plus a count and an extra
 * flag. It is immutable once built, and text may be set even when its toggle is off.
 */
public final class Settings {
    public final boolean primaryEnabled;
    public final String primaryText;
    public final boolean secondaryEnabled;
    public final String secondaryText;
    public final int count;
    public final boolean extraEnabled;

    public Settings(boolean primaryEnabled, String primaryText, boolean secondaryEnabled, String secondaryText,
                    int count, boolean extraEnabled) {
        this.primaryEnabled = primaryEnabled;
        this.primaryText = primaryText;
        this.secondaryEnabled = secondaryEnabled;
        this.secondaryText = secondaryText;
        this.count = count;
        this.extraEnabled = extraEnabled;
    }
}
