package ru.dalviza.sotalcloud.GoogleCast;

import android.view.View;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;

/**
 * Enables the view only while remote media is playing or paused.
 */
public class CustomUIController extends UIController {

    private View mView;

    /**
     * Constructs an instance of this class
     *
     * @param view the view to customize
     */
    public CustomUIController(View view) {
        mView = view;
    }

    @Override
    public void onMediaStatusUpdated() {
        int playerState = getRemoteMediaClient().getPlayerState();
        // Only playing and paused count as active. Buffering, idle and unknown states disable the
        // view.
        boolean isActive = (playerState == MediaStatus.PLAYER_STATE_PLAYING) ||
                (playerState == MediaStatus.PLAYER_STATE_PAUSED);
        mView.setEnabled(isActive);
        // Always visible, even when disabled, so only the enabled state follows playback.
        mView.setVisibility(View.VISIBLE);
    }
}
