/*
 * Starts an activity from the stored context, choosing how by platform level. On Jelly Bean and
 * later, a stored boolean setting decides whether the intent is stacked above the app's own launch
 * activity, so Back returns into the app. Otherwise, and on older platforms, the intent opens in a
 * new task. The inner launcher classes are non-static, so they share the outer instance's context.
 */
package com.calravik.retail.android.internal.launcher;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.database.SettingsRepository;

public class ActivityLauncher {
    public interface Launcher {
        void start(Intent intent, boolean injectParentActivity);
    }

    public class BackStackLauncher implements Launcher {
        @Override
        public void start(Intent intent, boolean injectParentActivity) {
            // A task stack builder starts its intents as one back stack with the last one on top;
            // if the package has no launch intent, only the target intent is added.
            if (injectParentActivity) {
                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launchIntent != null) {
                    taskStackBuilder.addNextIntent(launchIntent);
                }
                taskStackBuilder.addNextIntent(intent);
                taskStackBuilder.startActivities();
            } else {
                // The new-task flag lets the start work when context is not itself an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

        }
    }

    public class DirectLauncher implements Launcher {
        @Override
        public void start(Intent intent, boolean injectParentActivity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public final Context context;
    public final Formatter settings;

    public ActivityLauncher(Context context, Formatter settings) {
        this.context = context;
        this.settings = settings;
    }

    public void launch(Intent intent) {
        Launcher launcher =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? new BackStackLauncher() :
                new DirectLauncher();
        // settings must be a SettingsRepository or the cast fails; when the setting is unset, no
        // parent activity is added.
        launcher.start(intent, ((SettingsRepository) settings).getBoolean("PLOT_ADD_MAIN_ACTIVITY_TO_BACK_STACK").getOrElse(false));
    }
}
