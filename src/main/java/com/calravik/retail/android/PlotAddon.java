package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.util.None;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link BroadcastReceiver} which subscribes to Plot SDK broadcasts via  
 * intent actions.
 * 
 * Use {@link #register(Class, Context)} to register your addons with the SDK.
 * 
 * Plot SDK broadcast will be received through these intents:
 * 
 * <ul>
 *     <li> {@code com.package.name.plot.addon.init}: {@link #onInit} is called in this case,
 *     with the Plot SDK configuration used during initialization. 
 *     <li> {@code com.package.name.plot.addon.enable}: {@link #onEnabled} is called in this case.
 *     <li> {@code com.package.name.plot.addon.disable}: {@link #onDisabled} is called in this case.
 * </ul>
 *
 */
@SuppressWarnings("ALL")
public abstract class PlotAddon extends BroadcastReceiver {
    /**
     * Register an addon with the Plot SDK. The class is required to have an 
     * empty constructor.
     * 
     * This call is equivalent to amending the manifest with a {@code receiver}
     * tag.
     * 
     * <pre {@code
     * <receiver android:name="my.package.name.plot.addon.MyAddon" android:exported="false">
     *   <intent-filter>
     *     <action android:name="my.package.name.plot.addon.init" />
     *   </intent-filter>
     *   
     *   <intent-filter>
     *     <action android:name="my.package.name.plot.addon.enable" />
     *   </intent-filter>
     *   
     *   <intent-filter>
     *     <action android:name="my.package.name.plot.addon.disable" />
     *   </intent-filter>
     * </receiver>
     *}</pre>
     * 
     * @param receiverClass The class to register
     * @param context The current application context
     */
    public static final void register(Class<? extends PlotAddon> receiverClass, Context context) {
        // Read-modify-write with no locking, so concurrent register or unregister calls can lose
        // an update. commit writes synchronously.
        SharedPreferences preferences = context.getSharedPreferences("plot.addon.preferences", Context.MODE_PRIVATE);

        // Copied because the set returned by getStringSet must not be modified in place.
        HashSet<String> registry = new HashSet<String>(
                preferences.getStringSet("plot.addon.registry", new HashSet<String>())
        );

        // Stored by binary name, which Class.forName later resolves, nested classes included.
        registry.add(receiverClass.getName());

        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet("plot.addon.registry", registry);
        editor.commit();
    }
    
    /**
     * Unregister an addon with the Plot SDK.
     *
     * This call is equivalent to removing a {@code receiver} from the manifest.
     *
     *
     * @param receiverClass The class to unregister
     * @param context The current application context
     */
    public static final void unregister(Class<? extends PlotAddon> receiverClass, Context context) {
        // Logs its message with a separate argument and no format placeholder.
        Logger.log(context, None.getInstance(), "PlotAddon", "Unregistering addon: ", receiverClass.getCanonicalName());

        SharedPreferences preferences = context.getSharedPreferences("plot.addon.preferences", Context.MODE_PRIVATE);
        HashSet<String> registry = new HashSet<String>(
                preferences.getStringSet("plot.addon.registry", new HashSet<String>())
        );

        // Removing a class that was never registered leaves the set unchanged.
        registry.remove(receiverClass.getName());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet("plot.addon.registry", registry);
        editor.commit();        
    }

    /**
     * This is called during init of the Plot SDK if this addon is registered
     * with the context.
     */
    public void onInit(Context context, PlotConfiguration configuration) {}

    /**
     * This is called when the SDK is enabled.
     */
    public void onEnabled(Context context) {}
    
    /**
     * This is called when the SDK is disabled.
     */
    public void onDisabled(Context context) {}

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Actions are qualified with the app package, so only this app's addon broadcasts match.
        // Any other action is ignored.
        if (PlotHelpers.qualifyWithPackageName(context, "plot.addon.init").equals(intent.getAction())) {
            // An init intent without the "plot_addon_init" extra does not call onInit.
            if (intent.hasExtra("plot_addon_init")) {
                PlotConfiguration configuration = (PlotConfiguration) intent.getSerializableExtra("plot_addon_init");
                onInit(context, configuration);
            }
        } else if (PlotHelpers.qualifyWithPackageName(context, "plot.addon.enable").equals(intent.getAction())) {
            onEnabled(context);
        } else if (PlotHelpers.qualifyWithPackageName(context, "plot.addon.disable").equals(intent.getAction())) {
            onDisabled(context);
        }
    }

    public static final void registerAction(BroadcastReceiver receiver, String action, Context context) {
        // Registers at runtime with the given context. The registration lasts only as long as that
        // context does.
        context.registerReceiver(receiver, new IntentFilter(PlotHelpers.qualifyWithPackageName(context, action)));
    }
    
    /** The registered classes that initAddons has subscribed in this process. */
    static final Set<String> subscribed = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Creates one instance of each registered class not yet subscribed in this process and
     * subscribes it to all three addon actions. Empty registry: nothing happens.
     */
    public static final void initAddons(Context context) {            
        Set<String> registry = context
                .getSharedPreferences("plot.addon.preferences", Context.MODE_PRIVATE)
                .getStringSet("plot.addon.registry", new HashSet<String>());

        for (String className: registry) {
            if (!subscribed.add(className)) {
                continue;
            }
            Logger.log(context, None.getInstance(), "PlotAddon", "Registering addon: %s", className);

            try {
                // Needs an accessible no-argument constructor. Failures are logged per class and
                // the loop continues. Other exceptions, such as ones thrown by the constructor,
                // are not caught here.
                BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(className).newInstance();

                registerAction(receiver, "plot.addon.init", context);
                registerAction(receiver, "plot.addon.enable", context);
                registerAction(receiver, "plot.addon.disable", context);

            } catch (ClassNotFoundException exception) {
                Logger
                        .log(context,
                                None.getInstance(),
                                "PlotAddon",
                                "Error registering broadcast receiver",
                                exception.getLocalizedMessage()
                        );
            } catch (IllegalAccessException exception) {
                Logger
                        .log(context,
                                None.getInstance(),
                                "PlotAddon",
                                "Error registering broadcast receiver",
                                exception.getLocalizedMessage()
                        );
            } catch (InstantiationException exception) {
                Logger
                        .log(context,
                                None.getInstance(),
                                "PlotAddon",
                                "Error registering broadcast receiver",
                                exception.getLocalizedMessage()
                        );
            } catch (ClassCastException exception) {
                Logger
                        .log(context,
                                None.getInstance(),
                                "PlotAddon",
                                "Error registering broadcast receiver",
                                exception.getLocalizedMessage()
                        );
            }
        }
    }
}
