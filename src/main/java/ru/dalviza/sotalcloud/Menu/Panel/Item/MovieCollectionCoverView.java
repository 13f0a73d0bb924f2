/*
 * Cover tile for a movie collection that inflates its layout and binds the collection's image link
 * and title. It then sizes and spaces itself from the current style's movie-collection settings.
 * updateStyle applies the image size, the vertical image margins and the title styling.
 * getMarginInset reports only right and bottom spacing, so neighbouring tiles are separated
 * without a leading gap on the left or top.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Item;

import android.content.Context;
import android.graphics.Rect;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ru.dalviza.sotalcloud.Menu.Assets.MovieCollection;
import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView;
import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.Data.Inset;
import ru.dalviza.sotalcloud.Utility.Style.ViewService;
import ru.dalviza.sotalcloud.Utility.View.NetImageView;

public class MovieCollectionCoverView extends BaseLayoutView {
    @NonNull
    private final NetImageView imageView;
    @NonNull
    private final TextView titleLabel;

    public MovieCollectionCoverView(@NonNull Context context) {
        super(context, R.layout.panel_movie_collection_item);
        // The casts assume the inflated layout holds these ids with these view types; a view of
        // another type throws ClassCastException.
        this.imageView = (NetImageView) findViewById(R.id.image_view);
        this.titleLabel = (TextView) findViewById(R.id.title_label);
    }

    public void setInfo(@NonNull MovieCollection info) {
        this.imageView.setLink(info.imageLink);
        this.titleLabel.setText(info.title);
    }

    //region Override

    @Override
    protected void updateStyle() {
        super.updateStyle();

        ViewService.changeViewSize(imageView, style.getMovieCollection().imageSize());
        // Only the top and bottom margins come from the style; the horizontal margins are zeroed.
        ViewService.changeViewMargins(imageView,
            new Rect(
                    0,
                    style.getMovieCollection().topPadding(),
                    0,
                    style.getMovieCollection().bottomPadding()
            ));

        style.getMovieCollection().updateTitleLabel(context, titleLabel);
    }

    @NonNull
    @Override
    public Inset getMarginInset() {
        return new Inset(
                0,
                0,
                style.getMovieCollection().rightMargin(),
                style.getMovieCollection().bottomMargin()
        );
    }

    //endregion
}
