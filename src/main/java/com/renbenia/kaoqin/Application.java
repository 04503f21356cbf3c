package com.renbenia.kaoqin;

/**
 * Initializes process-wide notification wiring when the process starts.
 */
public class Application extends android.app.Application {
    /**
     * Runs once per process, before any activity, service or receiver is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NotificationCoordinator.initialize(this);
    }
}
