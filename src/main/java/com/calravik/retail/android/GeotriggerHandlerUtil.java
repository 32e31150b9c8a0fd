package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the geotriggers handed to the app's geotrigger handler and tells the library which ones
 * it handled.
 */
public final class GeotriggerHandlerUtil {

    public static boolean isGeotriggerHandlerBroadcastReceiverIntent(Context context, Intent intent) {
        // A null action gives false, since equals(null) is false.
        return PlotHelpers.qualifyWithPackageName(context, "plot.HandleGeotriggers").equals(intent.getAction());
    }

    /**
     * Throws when the intent has no "geotriggers" extra.
     */
    public static Batch createBatch(Intent intent, Context context, Option<PlotContext> plotContext,
                                    Option<NotificationLookup> contextRegistry) {
        // Needed to read the geotriggers back from the extras.
        intent.setExtrasClassLoader(Geotrigger.class.getClassLoader());
        ArrayList<Geotrigger> geotriggers = intent.getParcelableArrayListExtra("geotriggers");
        // A missing extra makes the copy throw; this is the throw documented above. The copy keeps
        // the batch separate from the intent's list.
        return new Batch(context, new ArrayList<Geotrigger>(geotriggers), intent.getStringExtra("testId"),
                plotContext, contextRegistry);
    }

    public static final class Batch {
        public final Context context;
        public final ArrayList<Geotrigger> geotriggers;
        /**
         * Set only on intents made by createTestHandlerIntent.
         */
        public final String testId;
        public final Option<PlotContext> plotContext;
        public final Option<NotificationLookup> contextRegistry;
        /**
         * Set by the first markGeotriggersHandled call and never reset.
         */
        public boolean sent;

        public Batch(Context context, ArrayList<Geotrigger> geotriggers, String testId,
                     Option<PlotContext> plotContext, Option<NotificationLookup> contextRegistry) {
            this.context = context;
            this.geotriggers = geotriggers;
            this.testId = testId;
            this.plotContext = plotContext;
            this.contextRegistry = contextRegistry;
            this.sent = false;
        }

        /**
         * A copy, so the handler can change the list without touching the offered geotriggers.
         */
        public List<Geotrigger> getGeotriggers() {
            return new ArrayList<Geotrigger>(geotriggers);
        }

        /**
         * Can run only once per batch. A null list marks nothing handled. In a test the result is
         * stored for getTestedGeotriggersForIntent instead of being sent.
         */
        public void markGeotriggersHandled(List<Geotrigger> handled) {
            // A second call throws even if the first one passed null.
            if (sent) {
                throw new IllegalStateException("Geotriggers already handled");
            }
            // Set before anything is sent, so a call that fails partway still counts as the one
            // allowed call.
            sent = true;

            // Copied so that later changes to the handler's list do not alter what is sent.
            ArrayList<Geotrigger> selected = handled == null
                    ? new ArrayList<Geotrigger>(0) : new ArrayList<Geotrigger>(handled);

            // A test batch returns here and never reaches PlotBroadcastHandler.
            if (testId != null) {
                synchronized (GeotriggerHandlerBroadcastReceiverAsync.testLock) {
                    GeotriggerHandlerBroadcastReceiverAsync.testedGeotriggers.put(testId, selected);
                    // Wakes every thread waiting on testLock for a test result.
                    GeotriggerHandlerBroadcastReceiverAsync.testLock.notifyAll();
                }
                return;
            }

            Intent intent = new Intent("com.calravik.internal.markGeotriggersHandled", null, context, PlotBroadcastHandler.class);
            intent.putParcelableArrayListExtra("geotriggersHandled", selected);
            // The full offered list goes back alongside the handled one. getGeotriggers hands out
            // copies, so this list is never changed by the handler.
            intent.putParcelableArrayListExtra("geotriggersAll", geotriggers);
            // The match's context travels back so the library can release it.
            if (contextRegistry.isDefined()) {
                contextRegistry.get().putContextId(intent, plotContext);
            }
            // The tag names the caller.
            PlotHelpers.handleBroadcastIntent("GeotriggerHandlerUtil", context, intent);
        }
    }
}
