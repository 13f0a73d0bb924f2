/*
 * Builds the item detail panel from the panel_item_info layout: cover, title, type, rating, tags,
 * trailers, cast, description and a control bar. Content arrives through the add and show methods,
 * while updateStyle re-applies sizes, margins and text styles from the current style in a fixed
 * order. The optional info_horizontal_space view decides which view holds the gap between cover
 * and info. When it is present it is sized to infoLeftMargin and the block margins on that side
 * drop to zero. When it is absent, the cover takes the right block margin and the info column the
 * left one.
 */
package ru.dalviza.sotalcloud.Menu.Module.Info;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.dalviza.sotalcloud.AppDecisionConfig;
import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView;
import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.Data.Inset;
import ru.dalviza.sotalcloud.Utility.Style.ViewService;
import ru.dalviza.sotalcloud.Utility.View.Collection.LineCollection;
import ru.dalviza.sotalcloud.Utility.View.ColorImageView;

public class ItemInfoView extends BaseLayoutView {
    @NonNull
    private final View coverPanel;
    @NonNull
    private final ViewGroup coverContainer;
    @NonNull
    public final TextView titleLabel;
    @NonNull
    public final TextView descriptionLabel;

    @NonNull
    private final LineCollection tagContainer;
    @NonNull
    private final ViewGroup trailerContainer;
    @NonNull
    private final ViewGroup castContainer;
    @NonNull
    private final TextView ratingLabel;
    @NonNull
    public final ViewGroup controlPanel;
    /**
     * Nullable because findViewById returns null when the inflated layout has no
     * info_horizontal_space view; the margin code checks for this.
     */
    @Nullable
    private final View horizontalSpace;

    public ItemInfoView(@NonNull Context context) {
        super(context, R.layout.panel_item_info);
        this.coverPanel = this.findViewById(R.id.cover_panel);
        this.coverContainer = (ViewGroup)this.findViewById(R.id.cover_container);
        this.titleLabel = (TextView)this.findViewById(R.id.title_label);
        this.descriptionLabel = (TextView)this.findViewById(R.id.description_label);
        this.tagContainer = (LineCollection)this.findViewById(R.id.tag_container);
        this.trailerContainer = (ViewGroup)this.findViewById(R.id.trailer_container);
        // Stays hidden until addTrailer adds the first trailer; the cast container below works the
        // same way through addCast.
        this.trailerContainer.setVisibility(GONE);
        this.castContainer = (ViewGroup)this.findViewById(R.id.cast_container);
        this.castContainer.setVisibility(GONE);
        this.ratingLabel = (TextView)this.findViewById(R.id.rating_label);
        this.horizontalSpace = this.findViewById(R.id.info_horizontal_space);
        this.controlPanel = (ViewGroup)this.findViewById(R.id.сontrol_panel);
        // Shown only when AppDecisionConfig.showFavoritesControls is set.
        this.controlPanel.setVisibility(AppDecisionConfig.showFavoritesControls ? VISIBLE : GONE);
    }

    @NonNull
    public ViewGroup episodeBrowserContainer() {
        // Looked up on every call rather than cached in a field.
        return (ViewGroup)this.findViewById(R.id.episode_browser_container);
    }

    public void addCover(View view) {
        // Index 0 puts the new cover ahead of any covers already in the container.
        this.coverContainer.addView(view, 0);
    }

    /**
     * Finds type_label anew on each call; the same label is restyled in updateInfoContainer.
     */
    public void setType(String type) {
        ((TextView)this.findViewById(R.id.type_label)).setText(type);
    }

    public void addTag(@NonNull View view) {
        this.tagContainer.addView(view);
    }

    public void addTrailer(@NonNull View view) {
        // Made visible before the view is added; nothing in this class sets it back to GONE.
        this.trailerContainer.setVisibility(VISIBLE);
        this.trailerContainer.addView(view);
    }

    public void addCast(@NonNull View view) {
        this.castContainer.setVisibility(VISIBLE);
        this.castContainer.addView(view);
    }

    @Override
    @NonNull
    public Inset getMarginInset() {
        return new Inset(0, this.style.getItemInfo().topMargin(), 0, this.style.getItemInfo().bottomMargin());
    }

    @Override
    protected void updateStyle() {
        super.updateStyle();
        this.updateCoverContainer();
        this.updateControlPanel();
        this.updateInfoContainer();
        ViewService.changeViewSize(this.horizontalSpace, this.style.getItemInfo().infoLeftMargin(), null);
        ViewService.changeViewSize(this.findViewById(R.id.info_vertical_space), null, this.style.getItemInfo().infoTopMargin());
    }

    private void updateCoverContainer() {
        // Order is left, top, right, bottom. The right margin applies only when there is no
        // spacer; with a spacer the cover's right margin is 0 and the spacer alone makes the gap.
        Rect viewMargins = new Rect(this.style.getBlock().leftMargin(), 0, this.horizontalSpace == null ? this.style.getBlock().rightMargin() : 0, 0);
        ViewService.changeViewMargins(this.coverPanel, viewMargins);
        ViewService.changeViewSize(this.coverContainer, this.style.getItemInfo().itemBannerSize());
    }

    private void updateControlPanel() {
        ViewService.changeViewMargins(this.controlPanel, new Rect(0, this.style.getItemInfo().controlsBarTopMargin(), 0, 0));
        for(int i = 0; i < this.controlPanel.getChildCount(); ++i) {
            // Every child of the control panel must be a ViewGroup, or this cast throws
            // ClassCastException.
            ViewGroup button = (ViewGroup)this.controlPanel.getChildAt(i);

            for(int j = 0; j < button.getChildCount(); ++j) {
                View view = button.getChildAt(j);
                // Icons are tinted with the active colour and resized, text children get a top
                // margin and the title style, and any other child is left as it is.
                if (view instanceof ColorImageView) {
                    ColorImageView image = (ColorImageView)view;
                    image.setColor(this.style.getGeneral().activeColor());
                    ViewService.changeViewSize(image, this.style.getItemInfo().controlButtonImageSize());
                } else if (view instanceof TextView) {
                    ViewService.changeViewMargins(view, new Rect(0, this.style.getItemInfo().controlTitleTopMargin(), 0, 0));
                    this.style.getItemInfo().updateControlTitleLabel(this.context, (TextView)view);
                }
            }
        }
    }

    private void updateInfoContainer() {
        // Mirrors updateCoverContainer: the left block margin goes on the info container only when
        // there is no spacer.
        Rect margins = new Rect(this.horizontalSpace == null ? this.style.getBlock().leftMargin() : 0, 0, this.style.getBlock().rightMargin(), 0);
        ViewService.changeViewMargins(this.findViewById(R.id.info_container), margins);
        this.style.getItemInfo().updateTitleLabel(this.context, this.titleLabel);
        TextView typeLabel = (TextView)this.findViewById(R.id.type_label);
        this.style.getItemInfo().updateTypeLabel(this.context, typeLabel);
        Rect typeViewMargins = new Rect(0, this.style.getItemInfo().typeTopMargin(), 0, 0);
        ViewService.changeViewMargins(this.findViewById(R.id.type_view), typeViewMargins);
        this.updateRatingView();
        this.updateTagView();
        this.updateTrailerView();
        this.updateCastView();
        this.style.getItemInfo().updateDescriptionLabel(this.context, this.descriptionLabel);
        ViewService.changeViewMargins(this.descriptionLabel, new Rect(0, this.style.getItemInfo().descriptionTopMargin(), 0, 0));
    }

    private void updateRatingView() {
        this.style.getItemInfo().updateRatingLabel(this.context, this.ratingLabel);
    }

    public void showRating(@Nullable String rating) {
        if (rating != null && rating.length() != 0) {
            this.ratingLabel.setVisibility(VISIBLE);
            this.ratingLabel.setText(rating);
        } else {
            // INVISIBLE rather than GONE keeps the label's space, so the layout does not shift
            // when the rating is null or empty.
            this.ratingLabel.setVisibility(INVISIBLE);
        }

    }

    private void updateTagView() {
        // The right margin equals the block right margin, keeping tags clear of the panel's right
        // edge.
        ViewService.changeViewMargins(this.tagContainer, new Rect(0, this.style.getItemInfo().tagBarTopMargin(), this.style.getBlock().rightMargin(), 0));
    }

    private void updateTrailerView() {
        ViewService.changeViewMargins(this.trailerContainer, new Rect(0, this.style.getItemInfo().trailerBarTopMargin(), 0, 0));

        // These margins are applied only when updateStyle runs, so trailers added afterwards keep
        // their own margins until the next style update.
        for(int i = 0; i < this.trailerContainer.getChildCount(); ++i) {
            View view = this.trailerContainer.getChildAt(i);
            Rect margins = ViewService.getViewMargins(view);
            // Only the first trailer gets the left block margin, and only when there is no spacer.
            margins.left = i == 0 && this.horizontalSpace == null ? this.style.getBlock().leftMargin() : 0;
            // The last trailer takes the block right margin and the rest take trailerRightMargin;
            // e.g. with three trailers, indexes 0 and 1 get trailerRightMargin and index 2 the
            // block margin. A single trailer counts as both first and last.
            margins.right = i == this.trailerContainer.getChildCount() - 1 ? this.style.getBlock().rightMargin() : this.style.getItemInfo().trailerRightMargin();
            ViewService.changeViewMargins(view, margins);
        }

    }

    private void updateCastView() {
        ViewService.changeViewMargins(this.castContainer, new Rect(0, this.style.getItemInfo().castTopMargin(), 0, 0));

        for(int i = 0; i < this.castContainer.getChildCount(); ++i) {
            View view = this.castContainer.getChildAt(i);
            Rect margin = ViewService.getViewMargins(view);
            // Every cast child, not only the last, gets the block right margin; its other margins
            // are kept from getViewMargins.
            margin.right = this.style.getBlock().rightMargin();
            ViewService.changeViewMargins(view, margin);
        }

    }
}
