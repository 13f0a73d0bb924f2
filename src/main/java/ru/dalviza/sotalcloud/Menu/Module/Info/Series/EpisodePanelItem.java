/*
 * Shows one episode as a panel item inflated from panel_item_episode. The constructor fills the
 * title and duration text once from the Asset, and every style update reloads the poster at the
 * channel image size and resizes the cover view to match.
 */
package ru.dalviza.sotalcloud.Menu.Module.Info.Series;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView;
import ru.dalviza.sotalcloud.Menu.Panel.Item.PanelItem;
import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.Data.Date.DateService;
import ru.dalviza.sotalcloud.Utility.Data.ImageLoader;
import ru.dalviza.sotalcloud.api.Asset;

public class EpisodePanelItem extends PanelItem {

    @NonNull private final Asset episode;

    public EpisodePanelItem(Context context, @NonNull Asset episode) {
        super(context, new BaseLayoutView(context, R.layout.panel_item_episode));
        this.episode = episode;
        updateInfo();
    }

    private void updateInfo() {
        TextView episodeLabel = view.findViewById(R.id.title_label);
        // Combines the index and the name, e.g. 3 and "Pilot" give "3. Pilot".
        episodeLabel.setText(episode.getEpisodeIndex() + ". " + episode.getName());

        TextView durationLabel = view.findViewById(R.id.duration_label);
        Integer duration = episode.getDuration();
        // With no duration the label keeps its layout text.
        if (duration != null) {
            // The duration is multiplied by 1000 and then divided by DateService.Minute using
            // integer division, so partial minutes are dropped.
            durationLabel.setText(duration * 1000 / DateService.Minute + " min");
        }
    }

    @Override
    protected void updateViewStyle() {
        super.updateViewStyle();

        ImageView coverView = view.findViewById(R.id.episode_cover);
        ImageLoader.Task task = ImageLoader.createTask(coverView);
        task.resource = episode.getPoster();
        // The poster is loaded at the channel style's image size, and the cover view is then given
        // that same size.
        task.size = style.getChannel().imageSize();

        ImageLoader.load(context, task);

        changeViewSize(coverView, style.getChannel().imageSize());
    }
}
