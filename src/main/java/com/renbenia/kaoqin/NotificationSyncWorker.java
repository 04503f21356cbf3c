/*
 * Runs one NotificationSyncEngine pass as background work, returning retry only for RETRY and
 * success for SUCCESS, SKIPPED and SESSION_CLEARED, so those never reschedule.
 */
package com.renbenia.kaoqin;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class NotificationSyncWorker extends Worker {
    public NotificationSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        NotificationSyncEngine.SyncStatus status = NotificationSyncEngine.sync(getApplicationContext());
        return status == NotificationSyncEngine.SyncStatus.RETRY ? Result.retry() : Result.success();
    }
}
