package us.minefen.extrazoom;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class AWidget extends AppWidgetProvider {
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // One update per widget id. An empty array updates nothing.
        final int N = appWidgetIds.length;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            try {

                // Create an Intent to launch LaunchActivity
                Intent intent = new Intent(context, LaunchActivity.class);
                // NEW_TASK is needed because the activity is started from outside any activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 0 with the same intent gives every widget the same PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

                // Get the layout for the App Widget and attach an on-click listener
                // to the widget
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.awidget_layout);
                // Tapping the view with id widget opens LaunchActivity.
                views.setOnClickPendingIntent(R.id.widget, pendingIntent);

                // Tell the AppWidgetManager to perform an update on the current app widget
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch(ActivityNotFoundException e) {
                
            }
        }
    }
}
