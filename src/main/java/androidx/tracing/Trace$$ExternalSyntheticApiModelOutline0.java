package androidx.tracing;

import android.app.Application;
import android.app.Notification;
import android.app.job.JobParameters;
import android.content.Context;
import android.view.WindowManager;

import androidx.work.impl.background.systemjob.SystemJobService;
import androidx.work.impl.foreground.SystemForegroundService;

import com.prilelix.sadventure.GameView;

// Outlined platform API calls kept apart from their callers.
public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static Application getApplication(SystemJobService systemJobService) {
        return systemJobService.getApplication();
    }

    public static Context getApplicationContext(SystemJobService systemJobService) {
        return systemJobService.getApplicationContext();
    }

    /**
     * Sets the field directly, so call this only on platform releases that define display cutout
     * modes; older ones fail with a missing-field error.
     */
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int mode) {
        layoutParams.layoutInDisplayCutoutMode = mode;
    }

    /**
     * Passing true for wantsReschedule asks the scheduler to run the job again later.
     */
    public static void jobFinished(SystemJobService systemJobService, JobParameters jobParameters, boolean wantsReschedule) {
        systemJobService.jobFinished(jobParameters, wantsReschedule);
    }

    /**
     * This overload, with the foreground service type, exists only on newer platform releases.
     */
    public static void startForeground(SystemForegroundService systemForegroundService, int id, Notification notification, int foregroundServiceType) {
        systemForegroundService.startForeground(id, notification, foregroundServiceType);
    }

    public static void setDefaultFocusHighlightEnabled(GameView gameView, boolean enabled) {
        gameView.setDefaultFocusHighlightEnabled(enabled);
    }
}
