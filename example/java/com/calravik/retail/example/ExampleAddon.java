package com.calravik.retail.example;

import android.content.Context;

import com.calravik.retail.android.PlotAddon;
import com.calravik.retail.android.PlotConfiguration;

/**
 * The example app's add-on: it prints what the library tells it when it starts, enables and
 * disables.
 */
public class ExampleAddon extends PlotAddon {
    /**
     * Runs once the library has read its configuration, so the token printed is the one from that
     * configuration.
     */
    @Override
    public void onInit(Context context, PlotConfiguration configuration) {
        System.out.println("Add-on: library started with token " + configuration.getPublicToken());
    }

    @Override
    public void onEnabled(Context context) {
        System.out.println("Add-on: library enabled");
    }

    @Override
    public void onDisabled(Context context) {
        System.out.println("Add-on: library disabled");
    }
}
