/*
 * Renders a location status page in a WebView with pull-to-refresh. ConsoleFragment and
 * NativeFragment both build their view through NativeFragment.createView, which wires the refresh
 * listener and starts the first load. loadConsole queues a NotificationStatusLoader carrying a
 * Sink on the notifier's database thread. The Sink turns the SearchCriteria it receives into HTML,
 * then on the UI thread loads the page and stops the refresh spinner. Each refresh repeats this
 * path.
 */
package com.calravik.retail.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calravik.retail.android.internal.AppConfig;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.bootstrap.PlotSdk;
import com.calravik.retail.android.internal.dispatch.MatchRunNotifier;
import com.calravik.retail.android.internal.dispatch.NotificationStatusLoader;
import com.calravik.retail.android.internal.model.NotificationStatus;
import com.calravik.retail.android.internal.query.SearchCriteria;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Console provided as a fragment.
 */
public final class ConsoleFragment extends Fragment {

    /**
     * Creates an instance of the console fragment.
     */
    public static ConsoleFragment newInstance() {
        return new ConsoleFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the same view as NativeFragment; getActivity supplies the activity that later posts
        // the page load to the UI thread.
        return NativeFragment.createView(inflater, container, getActivity());
    }

    public static final class NativeFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return createView(inflater, container, getActivity());
        }

        public static View createView(LayoutInflater inflater, ViewGroup container, Activity activity) {
            // The layout must contain plot_console_web_view and swipe_refresh, since both views
            // are used without null checks.
            View view = inflater.inflate(R.layout.plot_console_fragment, container, false);
            final WebView webView = view.findViewById(R.id.plot_console_web_view);
            final SwipeRefreshLayout swipeContainer = view.findViewById(R.id.swipe_refresh);

            // The listener is registered before the first load, so a swipe during that load starts
            // another one.
            registerRefreshListener(webView, activity, swipeContainer);

            // refresh now
            swipeContainer.setRefreshing(true);
            // Loading is asynchronous: the spinner turned on above stays until the Sink's
            // UI-thread runnable turns it off.
            loadConsole(webView, activity, swipeContainer);

            webView.setWebChromeClient(new WebChromeClient());
            // A plain WebViewClient keeps navigations inside this WebView instead of handing them
            // to another app.
            webView.setWebViewClient(new WebViewClient());

            return view;
        }

        public static NativeFragment newInstance() {
            return new NativeFragment();
        }

        public static void registerRefreshListener(final WebView webView, final Activity activity, final SwipeRefreshLayout swipeContainer) {
            // A swipe shows the spinner by itself; each swipe queues another load, and that load
            // hides the spinner when its page is shown.
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    ConsoleFragment.NativeFragment.loadConsole(webView, activity, swipeContainer);
                }

            });
        }

        public static void loadConsole(final WebView webView, final Activity activity, final SwipeRefreshLayout swipeContainer) {
            // Throws NullPointerException when no SDK interface is available for this activity,
            // before PlotSdk.instance is used.
            Objects.requireNonNull(PlotSdk.getBasicInterface(activity));
            MatchRunNotifier notifier = PlotSdk.instance.getMatchRunNotifier();
            // One Sink is built per load and captures the WebView, activity and spinner it
            // updates.
            MatchRunNotifier.Sink sink = new MatchRunNotifier.Sink() {
                @Override
                public void handle(SearchCriteria locationStatus) {
                    // Assigned once in either branch below, so the runnable can capture it.
                    final String html;
                    // With no status list the page is only the text of message, without the status
                    // layout.
                    if (locationStatus.statuses.isEmpty()) {
                        html = locationStatus.message.get();
                    } else {
                        // Each absent time becomes an empty string, so its row shows no value.
                        String lastGeofenceCheck = formatOptionalTime(locationStatus.lastGeofenceCheck);
                        String lastBeaconCheck = formatOptionalTime(locationStatus.lastBeaconCheck);
                        String lastExternalRegionCheck = formatOptionalTime(locationStatus.lastExternalRegionCheck);
                        String lastFullUpdate = formatOptionalTime(locationStatus.lastFullUpdate);
                        String lastQuickUpdate = formatOptionalTime(locationStatus.lastQuickUpdate);
                        // Latitude and longitude are joined with a comma, and accuracy is rounded
                        // to whole meters, e.g. 12.6 becomes "13m"; both are empty when no
                        // location is known.
                        String lastLocation = locationStatus.lastLocation.isEmpty() ? "" : locationStatus.lastLocation.get().latitude + "," + locationStatus.lastLocation.get().longitude;
                        String lastLocationAccuracy = locationStatus.lastLocation.isEmpty() ? "" : Math.round(locationStatus.lastLocation.get().accuracy) + "m";
                        // Statuses are listed in the collection's iteration order.
                        Collection<NotificationStatus> notificationStatuses = locationStatus.statuses.get();

                        // Header row spanning both columns, filled with the geofence name; the
                        // detail rows from formatHtmlRow follow it.
                        final String rowTemplate =
                                "<tr>\n" +
                                        "    <th colspan=\"2\">%1$s</th>\n" +
                                        "    </tr>\n";

                        // Rows for every status are collected into one string, which fills %9$s
                        // inside the table.
                        StringBuilder statusRows = new StringBuilder();
                        for (NotificationStatus notificationStatus : notificationStatuses) {
                            String row = String.format(Locale.US, rowTemplate,
                                    notificationStatus.geofenceName);

                            statusRows.append(row);

                            // Distance to the edge of the match range: distance 120 with range 100
                            // gives 20, shown as the bare number, while distance 80 gives -20,
                            // shown as "20m (inside)". Without a match range the value is -1,
                            // which takes the inside branch and reads "1m (inside)".
                            int distance = notificationStatus.matchRange.isDefined() ? notificationStatus.distance - notificationStatus.matchRange.get() : -1;

                            // Values go to formatHtmlRow as objects, so the outside case passes an
                            // int and the inside case passes a string.
                            statusRows.append(PlotHelpers.formatHtmlRow("Distance to edge", distance < 0 ? -distance + "m (inside)" : distance));
                            statusRows.append(PlotHelpers.formatHtmlRow("Region type", notificationStatus.regionType));
                            statusRows.append(PlotHelpers.formatHtmlRow("Trigger type", notificationStatus.triggerType));
                            statusRows.append(PlotHelpers.formatHtmlRow("Notification message", notificationStatus.message));
                            statusRows.append(PlotHelpers.formatHtmlRow("Last received", notificationStatus.lastReceived));
                            statusRows.append(PlotHelpers.formatHtmlRow("Notification status", notificationStatus.reason));
                        }

                        // Placeholders are positional: %1$s is the CSS, %2$s to %4$s the three
                        // check times, %5$s and %6$s the location and accuracy, %7$s and %8$s the
                        // update times, and %9$s the status rows. The arguments at the format call
                        // must stay in this order.
                        String template = "" +
                                "<!doctype html>\n" +
                                "<html>\n" +
                                "<head>\n" +
                                "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" +
                                "  <title>Plot Projects Console</title>\n" +
                                "  <style>%1$s</style>\n" +
                                "</head>\n" +
                                "<body>\n" +
                                "<br>" +
                                "   <div class=\"row\">\n" +
                                "       <div class=\"column\">Last Geofence check:</div>\n" +
                                "       <div class=\"column\">%2$s</div>\n" +
                                "   </div>" +
                                "   <div class=\"row\">\n" +
                                "       <div class=\"column\">Last Beacon check:</div>\n" +
                                "       <div class=\"column\">%3$s</div>\n" +
                                "   </div>" +
                                "   <div class=\"row\">\n" +
                                "       <div class=\"column\">Last External region check:</div>\n" +
                                "       <div class=\"column\">%4$s</div>\n" +
                                "   </div>" +
                                "<br>" +
                                "   <div class=\"row\">\n" +
                                "       <div class=\"column\">Last location:</div>\n" +
                                "       <div class=\"column\">%5$s</div>\n" +
                                "   </div>" +
                                "   <div class=\"row\">\n" +
                                "       <div class=\"column\">Last location accuracy:</div>\n" +
                                "       <div class=\"column\">%6$s</div>\n" +
                                "   </div>" +
                                "<br>" +
                                "   <div class=\"row\">\n" +
                                "       <div class=\"column\">Last full update:</div>\n" +
                                "       <div class=\"column\">%7$s</div>\n" +
                                "   </div>" +
                                "   <div class=\"row\">\n" +
                                "       <div class=\"column\">Last quick update:</div>\n" +
                                "       <div class=\"column\">%8$s</div>\n" +
                                "   </div>" +
                                "<br>" +
                                "  <table class=\"location-status\">\n" +
                                "  %9$s\n" +
                                "  </table>\n" +
                                "</body>\n" +
                                "\n" +
                                "</html>";

                        // The CSS is passed in as an argument rather than written into the
                        // template, so its percent signs, as in width: 100% and flex: 50%, are not
                        // read as format conversions by String.format.
                        String css =
                                "body {\n" +
                                        "    font-family: Roboto, sans-serif;\n" +
                                        "    width: 100%; \n" +
                                        "    margin: 0px;" +
                                        " }\n" +
                                        "  table {\n" +
                                        "    border-collapse:separate;\n" +
                                        "    border-spacing: 0 1em;\n" +
                                        "  }\n" +
                                        ".row {\n" +
                                        "    display: flex;\n" +
                                        " }\n" +
                                        ".column {\n" +
                                        "    flex: 50%;\n" +
                                        "    margin-left: 5px;" +
                                        "}" +
                                        "  .location-status {\n" +
                                        "    width: 100%;\n" +
                                        "    overflow-wrap: break-word; \n" +
                                        "    background-color: #f8f9fa;\n" +
                                        "    border: 1px solid #eaecf0;\n" +
                                        "    margin-bottom: 5px;\n" +
                                        "    border-collapse: collapse; \n" +
                                        "  }\n" +
                                        "  .location-status th[colspan=\"2\"] {\n" +
                                        "    color: white;\n" +
                                        "    text-align: center;\n" +
                                        "    background: #FE6B0C;\n" +
                                        "  }\n" +
                                        "  .location-status td {\n" +
                                        "    padding: 7px 10px;\n" +
                                        "    overflow-wrap: break-word;\n" +
                                        "    border-bottom: 1px solid #eaecf0;\n" +
                                        "  }\n" +
                                        "  .location-status th {\n" +
                                        "    padding: 7px 10px;\n" +
                                        "    width: 100px;\n" +
                                        "    font-weight: bold;\n" +
                                        "    vertical-align: top;\n" +
                                        "    text-align: left;\n" +
                                        "    border-bottom: 1px solid #eaecf0;\n" +
                                        "  }\n" +
                                        "  .location-status tr:last-child th {\n" +
                                        "    border-bottom: 0px;\n" +
                                        "  }\n" +
                                        "  .location-status tr:last-child td {\n" +
                                        "    border-bottom: 0px;\n" +
                                        "  }";
                        // Every placeholder is a string conversion, so reordering these arguments
                        // moves values under the wrong labels without raising any error.
                        html = String.format(Locale.US, template, css,
                                lastGeofenceCheck,
                                lastBeaconCheck,
                                lastExternalRegionCheck,
                                lastLocation,
                                lastLocationAccuracy,
                                lastFullUpdate,
                                lastQuickUpdate,
                                statusRows.toString());
                    }

                    // The WebView and SwipeRefreshLayout are touched only here, on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Replaces the whole page on each load; the spinner is stopped only
                            // after the new page has been handed to the WebView.
                            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

                            swipeContainer.setRefreshing(false);
                        }
                    });

                }

            };
            // When the notifier is disabled, no loader is queued, the Sink never runs, and the
            // refresh spinner is not turned off.
            if (notifier.enabled) {
                AppConfig databaseThread = notifier.databaseThread;
                // The Sink is handed to the loader, and the loader is enqueued on the notifier's
                // databaseThread instead of being run in this call.
                NotificationStatusLoader loader = new NotificationStatusLoader(notifier, sink);
                databaseThread.enqueue(loader);
            }
        }

        public static String formatOptionalTime(Option<Date> date) {
            // Formats with a 24-hour clock, then the abbreviated month, day and four-digit year,
            // building a new formatter on each call; an empty Option gives an empty string.
            return date.isEmpty() ? "" : PlotHelpers.createDateFormat("HH:mm:ss MMM d yyyy").format(date.get());
        }
    }
}
