/*
 * Completion listener for a stop task on a CastRemoteDisplayLocalService: it logs the outcome,
 * reports a failure to the service's registered Callbacks when there is one, and then resets the
 * service's session.
 */
package com.google.android.gms.cast;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class RemoteDisplayStopListener implements OnCompleteListener<Void> {
    private final CastRemoteDisplayLocalService service;

    RemoteDisplayStopListener(CastRemoteDisplayLocalService castRemoteDisplayLocalService) {
        this.service = castRemoteDisplayLocalService;
    }

    @Override
    public final void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            CastRemoteDisplayLocalService.logMessage(this.service, "remote display stopped");
        } else {
            CastRemoteDisplayLocalService.logMessage(this.service, "Unable to stop the remote display, result unsuccessful");
            // The callbacks reference may hold nothing, so the error is delivered only when get()
            // returns a Callbacks instance.
            if (this.service.callbacks.get() != null) {
                ((CastRemoteDisplayLocalService.Callbacks) this.service.callbacks.get()).onRemoteDisplaySessionError(new Status(2202));
            }
        }
        // Runs after success and failure alike, passing null.
        CastRemoteDisplayLocalService.resetSession(this.service, null);
    }
}
