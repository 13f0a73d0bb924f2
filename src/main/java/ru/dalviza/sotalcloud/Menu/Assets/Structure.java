/*
 * Loads the app's menu and home-screen layout description and turns it into a menu list plus an
 * optional tree of home panel tags. load runs the standard structure request and the conversion on
 * an IO thread, then delivers the result on the Android main thread; any exception thrown while
 * requesting or parsing reaches the subscriber as an error. The constructor reads the structure
 * under data and structure.json. It takes the menu from the payload or from a built-in default. It
 * builds the home tree only when the payload has a home entry and the local-only home flag is off.
 * The home tree is a Home tag whose children are a banner followed by one tag per panel.
 * parsePanelInfo adds category-specific parameters.
 */
package ru.dalviza.sotalcloud.Menu.Assets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.AppDecisionConfig;
import ru.dalviza.sotalcloud.Net.RequestFunction;
import ru.dalviza.sotalcloud.Net.RequestLinkService;
import ru.dalviza.sotalcloud.Net.RequestSource;
import ru.dalviza.sotalcloud.Utility.AppLog;
import ru.dalviza.sotalcloud.Utility.Data.DataManager;
import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class Structure
{
    /**
     * Null when the payload has no home entry, or when AppDecisionConfig.useOnlyLocalHomePanel is
     * set even though the payload has one.
     */
    @Nullable
    public final DataManager.XMLTag homeInfo;
    @NonNull
    public final JSON menuInfoList;

    // MARK: -

    @NonNull
    public static Single<Structure> load()
    {
        final RequestFunction loader = RequestFunction.getStandard(RequestLinkService.Type.structure);
        // observeOn(io) comes before both maps, so the network request and the parsing both run
        // off the main thread; only the final emission is moved back to the main thread.
        return Single.just(RequestSource.empty())
                     .observeOn(Schedulers.io())
                     .map(loader)
                     .map(new Function<JSON, Structure>()
                     {
                         @Override
                         public Structure apply(@NonNull final JSON data) throws Exception
                         {
                             return new Structure(data);
                         }
                     })
                     .observeOn(AndroidSchedulers.mainThread());
    }

    // MARK: -

    private Structure(final JSON data) throws Exception
    {
        // The loader's result must contain the structure nested under data and then
        // structure.json.
        final JSON structureInfo = data.getJSON("data").getJSON("structure.json");
                                         
        // menu
                    
        if (structureInfo.has("menu"))
        {
            this.menuInfoList = structureInfo.getJSON("menu");
        }
        else
        {
            // Built-in menu used when the server sends no menu entry: nine items, of which the
            // last three (favorites, records, catchup) require sign-in.
            final String menuJSON = "[{\"key\":\"home\",\"title\":\"menu_home\",\"isSignInRequire\":false},{\"key\":\"channels\",\"title\":\"menu_channels\",\"isSignInRequire\":false},{\"key\":\"epg\",\"title\":\"menu_epg\",\"isSignInRequire\":false},{\"categoryKey\":\"movies\",\"key\":\"category\",\"title\":\"menu_movies\",\"isSignInRequire\":false},{\"categoryKey\":\"series\",\"key\":\"category\",\"title\":\"menu_series\",\"isSignInRequire\":false},{\"categoryKey\":\"cartoons\",\"key\":\"category\",\"title\":\"menu_cartoons\",\"isSignInRequire\":false},{\"key\":\"favorites\",\"title\":\"menu_favorites\",\"isSignInRequire\":true},{\"key\":\"records\",\"title\":\"menu_records\",\"isSignInRequire\":true},{\"key\":\"catchup\",\"title\":\"menu_catchup\",\"isSignInRequire\":true}]";
            this.menuInfoList = JSON.parse(menuJSON);
        }

        // home
                    
        if (structureInfo.has("home"))
        {
            // With the local-only flag set, a server-provided home description is ignored and
            // homeInfo stays null.
            if (AppDecisionConfig.useOnlyLocalHomePanel) this.homeInfo = null;
            else
            {
                homeInfo = DataManager.createTag("Home");
                homeInfo.children.addAll(parseModuleInfo(structureInfo.getJSON("home")));
            }
        }
        else
        {
            this.homeInfo = null;
        }
    }

    // MARK: -

    @NonNull
    private List<DataManager.XMLTag> parseModuleInfo(@NonNull final JSON info) throws Exception
    {
        // The capacity is a hint only: the list always ends up one longer than info because the
        // banner is added first, so for 3 panels it holds Banner plus 3 panel tags.
        final List<DataManager.XMLTag> moduleInfo = new ArrayList<>(info.length());
        moduleInfo.add(bannerTag());

        for (int i = 0; i < info.length(); i++)
        {
            moduleInfo.add(parsePanelInfo(info.getJSON(i)));
        }
                                    
        return moduleInfo;
    }

    // MARK: -

    @NonNull
    private DataManager.XMLTag bannerTag()
    {
        final DataManager.XMLTag banner = DataManager.createTag("Banner");
        banner.parameterList.put("bannerType", "Home");
        return banner;
    }

    // MARK: -

    @NonNull
    private DataManager.XMLTag parsePanelInfo(@NonNull final JSON panelInfo) throws Exception
    {
        AppLog.log("Panel info " + panelInfo);
        // The panel's key becomes the tag name, so any key the server sends produces a tag of that
        // name.
        final String tag = panelInfo.getString("key");
        final DataManager.XMLTag result = DataManager.createTag(tag);
        result.parameterList.put("title", panelInfo.getString("title"));
        
        // Matching ignores case, so a key of Category or CATEGORY also gets the category
        // parameters.
        if (tag.equalsIgnoreCase("category"))
        {
            String category = panelInfo.getString("categoryKey");
            // Only series is renamed. With categoryKey series the tag gets category tvseries and
            // actionSegue CategoryModule:tvseries, while movies passes through unchanged as
            // CategoryModule:movies.
            if ("series".equals(category)) category = "tvseries";
            result.parameterList.put("category", category);
            result.parameterList.put("request", "asset_request");
            
            result.parameterList.put("actionTitle", "home_see_all_button");
            result.parameterList.put("actionSegue", "CategoryModule:" + category);
            
            // Each category panel gets a single ManualScroll child tag.
            result.children.add(DataManager.createTag("ManualScroll"));
        }
        
        return result;
    }

    // MARK: -
}
