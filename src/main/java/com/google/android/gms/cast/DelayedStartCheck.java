/*
 * Runnable that checks, when run, whether the given CastRemoteDisplayLocalService has its
 * serviceStarted flag set; it logs the flag's value and, if the flag is still false, logs a
 * warning and calls stopSelf on that service.
 */
package com.google.android.gms.cast;

final class DelayedStartCheck implements Runnable {
    private final CastRemoteDisplayLocalService service;

    DelayedStartCheck(CastRemoteDisplayLocalService castRemoteDisplayLocalService) {
        this.service = castRemoteDisplayLocalService;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService castRemoteDisplayLocalService = this.service;
        boolean started = this.service.serviceStarted;
        CastRemoteDisplayLocalService.logMessage(castRemoteDisplayLocalService, new StringBuilder(59).append("onCreate after delay. The local service been started: ").append(started).toString());
        if (!this.service.serviceStarted) {
            CastRemoteDisplayLocalService.logWarning(this.service, "The local service has not been been started, stopping it");
            this.service.stopSelf();
        }
    }
}
