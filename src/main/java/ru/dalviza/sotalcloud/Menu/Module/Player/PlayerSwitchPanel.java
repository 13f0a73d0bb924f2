/*
 * A panel for the player with a previous button and a next button. Each button shows either a text
 * title or a network image, never both. init binds the child views and click listeners and starts
 * with both buttons hidden. It must run before any show or hide method, because those dereference
 * the fields it sets, and the constructors do not call it. A click is forwarded to the delegate
 * only when one is assigned.
 */
package ru.dalviza.sotalcloud.Menu.Module.Player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ru.dalviza.sotalcloud.Menu.Base.BaseView;
import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.View.NetImageView;
import ru.dalviza.sotalcloud.api.Resource;

public class PlayerSwitchPanel extends BaseView {

    private View previousAssetButton;
    private TextView previousAssetLabel;
    private NetImageView previousAssetIcon;

    private View nextAssetButton;
    private TextView nextAssetLabel;
    private NetImageView nextAssetIcon;

    /**
     * While this is null, taps on either button do nothing.
     */
    @Nullable
    public Delegate delegate;

    public PlayerSwitchPanel(Context context) {
        this(context, null);
    }

    public PlayerSwitchPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerSwitchPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public void init() {
        previousAssetButton = findViewById(R.id.previous_asset_button);
        previousAssetLabel = findViewById(R.id.previous_asset_title);
        previousAssetIcon = findViewById(R.id.previous_asset_icon);
        nextAssetButton = findViewById(R.id.next_asset_button);
        nextAssetLabel = findViewById(R.id.next_asset_title);
        nextAssetIcon = findViewById(R.id.next_asset_icon);

        previousAssetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.moveToPreviousAsset();
                }
            }
        });
        nextAssetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.moveToNextAsset();
                }
            }
        });
        // Both buttons stay hidden until the caller supplies a title or a resource for them.
        hidePreviousAssetButton();
        hideNextAssetButton();
    }

    public void hidePreviousAssetButton() {
        previousAssetButton.setVisibility(GONE);
    }

    /**
     * Showing a title hides the icon, so a previous resource image is not left visible behind the
     * text.
     */
    public void showPreviousAssetTitle(String title) {
        previousAssetButton.setVisibility(VISIBLE);
        previousAssetLabel.setVisibility(VISIBLE);
        previousAssetLabel.setText(title);
        previousAssetIcon.setVisibility(GONE);
    }

    /**
     * This mirrors showPreviousAssetTitle: the label is hidden and the icon is shown, with its
     * content loaded from the resource.
     */
    public void showPreviousAssetResource(Resource resource) {
        previousAssetButton.setVisibility(VISIBLE);
        previousAssetLabel.setVisibility(GONE);
        previousAssetIcon.setVisibility(VISIBLE);
        previousAssetIcon.setResource(resource);
    }

    public void hideNextAssetButton() {
        nextAssetButton.setVisibility(GONE);
    }

    public void showNextAssetTitle(String title) {
        nextAssetButton.setVisibility(VISIBLE);
        nextAssetLabel.setVisibility(VISIBLE);
        nextAssetLabel.setText(title);
        nextAssetIcon.setVisibility(GONE);
    }

    public void showNextAssetResource(Resource resource) {
        nextAssetButton.setVisibility(VISIBLE);
        nextAssetLabel.setVisibility(GONE);
        nextAssetIcon.setVisibility(VISIBLE);
        nextAssetIcon.setResource(resource);
    }

    /**
     * Implemented by the player to step between assets when a button is tapped.
     */
    public interface Delegate {
        void moveToPreviousAsset();

        void moveToNextAsset();
    }
}
