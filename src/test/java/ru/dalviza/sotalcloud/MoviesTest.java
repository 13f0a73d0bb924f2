/*
 * Logs in through Host and walks the movies catalogue, the category and genre screens, the info
 * screens, purchase, favourites and sharing, asserting on visible texts, icon drawables and the
 * intents the activity starts. The home activity is kept in the field home, and every private
 * helper searches it or presses back on it, so each test must log in first. current reads the home
 * activity's private stack field by reflection to see which module is on top, and banners counts
 * the shown BannerViews inside a module's view. All data comes from the server that
 * Host.startServer starts once for the class.
 */
package ru.dalviza.sotalcloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.dalviza.sotalcloud.Menu.Base.VisualElement;
import ru.dalviza.sotalcloud.Menu.Controller.ModuleController;
import ru.dalviza.sotalcloud.Menu.Controller.ModuleDelegate;
import ru.dalviza.sotalcloud.Menu.Fabric.ModuleType;
import ru.dalviza.sotalcloud.Menu.Panel.Banner.BannerView;

/** Movies catalogue, category/genre screens, info screens, purchase, favourites, share. */
@RunWith(RobolectricTestRunner.class)
public class MoviesTest {
    /**
     * The screen the helpers search, tap and press back on; each test reassigns it when it logs
     * in.
     */
    private Activity home;

    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    /** Logs in as solo (one tenant, Alpha TV, whose portal link carries the token) and waits for Home. */
    private void solo() {
        home = Host.login("solo", "solo");
        Host.text(home, "Featured");
    }

    /** Taps the nearest clickable view holding v, as a finger on it would. */
    private static void tap(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        Host.click(v);
    }

    private void tap(String text) {
        tap(Host.text(home, text));
    }

    private void tapId(String id) {
        tap(Host.view(home, id));
    }

    /** The "See all" button of the home row titled title. */
    private void seeAll(String title) {
        // Starts from the row's title label and widens one parent at a time until that ancestor
        // holds a shown See all label, so the first match found belongs to this row and not to a
        // later one.
        View v = Host.text(home, title);
        List<View> b;
        do {
            v = (View) v.getParent();
            b = Host.views(v, x -> x instanceof TextView && Host.shown(x) && "See all".equals(((TextView) x).getText().toString()));
        } while (b.isEmpty());
        tap(b.get(0));
    }

    private void back() {
        // Calls onBackPressed directly, then idles 800 ms so the popped module's views are gone
        // before the next lookup.
        home.onBackPressed();
        Host.idle(800);
    }

    private static Object field(Object o, String name) throws Exception {
        // Walks up from the runtime class through its superclasses, because getDeclaredField sees
        // only a class's own fields and the field may be declared on a parent; once even Object
        // lacks it, the NoSuchFieldException is rethrown, which ends the otherwise endless loop.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) { if (c == Object.class) throw e; }
    }

    /** The module on top of the screen stack once it is one of class name. */
    private VisualElement<?> current(String name) throws Exception {
        // A one-element array lets the lambda hand back the module it last saw, since a lambda can
        // only capture effectively final locals.
        Object[] m = new Object[1];
        Host.waitFor(() -> {
            try { m[0] = ((ru.dalviza.sotalcloud.Menu.Controller.ModuleStack) field(home, "stack")).getCurrentModule(); }
            catch (Exception e) { throw new RuntimeException(e); }
            return m[0].getClass().getSimpleName().equals(name);
        }, 10000);
        // Asserts again after the wait because the result of waitFor is ignored here; on a timeout
        // the failure message then names the class actually on top.
        assertEquals(name, m[0].getClass().getSimpleName());
        return (VisualElement<?>) m[0];
    }

    private static int banners(VisualElement<?> module) {
        // Counts only the banners that are shown, so BannerViews that stay in the layout but are
        // hidden do not count.
        return Host.views(module.view, v -> v instanceof BannerView && Host.shown(v)).size();
    }

    private boolean seen(String text) {
        return Host.texts(home).contains(text);
    }

    private static int drawable(View icon) {
        // Reads, through Robolectric's shadow, the resource id the drawable was created from, so
        // icon states can be compared with R.drawable constants.
        return shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId();
    }

    private Intent started() {
        Intent[] i = new Intent[1];
        // Polls for up to 5 s; getNextStartedActivity also removes the intent it returns, so each
        // call to started yields the next launch.
        assertTrue(Host.waitFor(() -> (i[0] = shadowOf(home).getNextStartedActivity()) != null, 5000));
        return i[0];
    }

    @Test
    public void moviesMenuOpensACategoryWithItsGenresAndGrid() throws Exception {
        solo();
        tapId("left_button");
        tap("Movies");
        // Waits until the categories screen shows, then checks that each expected category title
        // is present.
        Host.text(home, "TV shows");
        for (String c : new String[] {"Movies", "Featured", "Cartoons", "TV series"}) Host.text(home, c);
        tap("Movies");
        Host.text(home, "Movies / Comedy");
        Host.text(home, "Laugh Track");
        Host.text(home, "Northern Lights");
        // The grid under a category is a GenreCategoryModule; Comedy brings banners, and after
        // Drama the wait expects none, so the banners follow the selected genre.
        VisualElement<?> module = current("GenreCategoryModule");
        assertTrue(Host.waitFor(() -> banners(module) > 0, 5000));
        tap("Drama");
        Host.text(home, "Movies / Drama");
        Host.text(home, "The Long Road");
        Host.text(home, "Quiet Harbour");
        // Switching genre must replace the grid's items, not add to them.
        assertFalse(seen("Laugh Track"));
        assertTrue(Host.waitFor(() -> banners(module) == 0, 5000));
        back();
        tap("TV shows");
        Host.text(home, "TV shows / Family");
        tap("Documentary");
        Host.text(home, "Kitchen Stories");
        RecyclerView grid = (RecyclerView) Host.views(current("GenreCategoryModule").view, v -> v instanceof RecyclerView).get(0);
        // The first page holds 50 items, and a total of 56 after scrolling means the second page
        // added 6 more.
        assertEquals(50, grid.getAdapter().getItemCount());
        // Swipes down the grid: the next page loads when fewer than 25 items are left below.
        assertTrue(Host.waitFor(() -> { grid.scrollBy(0, 600); return grid.getAdapter().getItemCount() == 56; }, 10000));
        // Scrolls far enough that Travel Notes 55, an item from the second page, can be found and
        // tapped; its synopsis then shows on the info screen.
        grid.scrollBy(0, 5000);
        Host.text(home, "Travel Notes 55");
        tap("Travel Notes 55");
        Host.text(home, "One town, one day.");
    }

    @Test
    public void categoryAndGenreScreensShowTheirAssetsAndBanners() throws Exception {
        solo();
        // See all on the Cartoons row opens a CategoryModule, while on the Comedy row it opens a
        // GenreModule, as the current calls assert.
        seeAll("Cartoons");
        VisualElement<?> category = current("CategoryModule");
        Host.text(home, "Little Fox");
        Host.text(home, "Family");
        assertTrue(Host.waitFor(() -> banners(category) > 0, 5000));
        back();
        seeAll("Comedy");
        VisualElement<?> genre = current("GenreModule");
        Host.text(home, "Laugh Track");
        Host.text(home, "Northern Lights");
        Host.text(home, "Drama");
        assertTrue(Host.waitFor(() -> banners(genre) > 0, 5000));
        back();
        // A category the server doesn't know offers every genre, and the first, Comedy, lists its assets from all categories.
        ((ModuleController) home).addModule(ModuleType.custom("GenreModule:nosuch:comedy"), ModuleDelegate.StackType.Stack);
        VisualElement<?> anyCategory = current("GenreModule");
        // Searches only inside this module's view, so texts on screens lower in the stack cannot
        // satisfy the wait.
        assertTrue(Host.waitFor(() -> Host.textsIn(anyCategory.view).contains("Laugh Track"), 10000));
    }

    @Test
    public void movieInfoShowsDetails() throws Exception {
        solo();
        tap("The Long Road");
        // Each string must appear exactly as the info screen formats it, including the two spaces
        // between the rating parts.
        for (String t : new String[] {"IMDB: 7.4  KINOPOISK: 7.1  Age: 12+", "2019", "Drama", "Two brothers drive across the country.",
                "Cast: Anna Petrova, Oleg Sokolov", "Director: Ivan Orlov"}) Host.text(home, t);
        ViewGroup trailers = (ViewGroup) Host.view(home, "trailer_container");
        assertTrue(Host.shown(trailers));
        // The Long Road has one trailer and can be played, so Play is shown and Purchase is
        // hidden; Night Chase in the later tests is the opposite case.
        assertEquals(1, trailers.getChildCount());
        assertFalse(Host.shown(Host.view(home, "purchase_icon")));
        assertTrue(Host.shown(Host.view(home, "play_icon")));
    }

    @Test
    public void seriesInfoShowsItsSeasonsAndTheirEpisodes() throws Exception {
        solo();
        tap("Harbour Town");
        // The header counts the episodes of the selected season, and Season 1 is the one selected
        // when the screen opens.
        Host.text(home, "3 Episodes");
        Host.text(home, "Season 1 / 2020 / 3 episodes");
        Host.text(home, "Episode 3");
        tap("Season 2");
        Host.text(home, "Season 2 / 2020 / 2 episodes");
        // Season 2 has two episodes, so Season 1's Episode 3 must be gone after the switch.
        assertFalse(seen("Episode 3"));
        Host.text(home, "Episode 2");
    }

    @Test
    public void channelInfoShowsDetails() throws Exception {
        solo();
        tapId("left_button");
        tap("TV channels");
        List<View> covers = new java.util.ArrayList<>();
        // addAll returns true only when it added something, so the wait ends once at least one
        // shown ChannelCoverView exists; the class is matched by its simple name.
        assertTrue(Host.waitFor(() -> covers.addAll(Host.views(home.getWindow().getDecorView(), v -> v.getClass().getSimpleName().equals("ChannelCoverView") && Host.shown(v))), 10000));
        tap(covers.get(0));
        for (String t : new String[] {"First Channel", "TV channels", "News", "News and talk around the clock."}) Host.text(home, t);
        assertTrue(Host.shown(Host.view(home, "play_icon")));
    }

    @Test
    public void moviesWithoutEntitlementOfferThePortalWithTheToken() throws Exception {
        solo();
        tap("Night Chase");
        // Without entitlement, Play is hidden and purchase_icon leads to the PurchaseModule
        // instead.
        assertFalse(Host.shown(Host.view(home, "play_icon")));
        tapId("purchase_icon");
        current("PurchaseModule");
        Host.text(home, "To buy this content, go to http://localhost/portal");
        tapId("purchase_label");
        Intent portal = started();
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        String token = SotalcloudApplication.Companion.getInstance().getApi().getAccessToken();
        // The intent opens the tenant's portal URL with the app's current access token appended as
        // the token parameter.
        assertEquals("http://localhost/portal?token=" + token, portal.getDataString());
    }

    @Test
    public void favouriteButtonAddsAndRemovesOnTheServer() throws Exception {
        solo();
        tap("Night Chase");
        View icon = Host.view(home, "favorite_icon");
        // Before the tap the icon is favorite, and after it the icon is unfavorite, so unfavorite
        // marks an item that is already a favourite.
        assertEquals(R.drawable.favorite, drawable(icon));
        tapId("favorite_button");
        assertEquals(R.drawable.unfavorite, drawable(icon));
        back();
        tapId("left_button");
        tap("Favorites");
        tap("Night Chase");
        View again = Host.view(home, "favorite_icon");
        // Reopened from Favorites, the info screen gets the favourite state after a delay, hence
        // the wait for the unfavorite icon.
        assertTrue(Host.waitFor(() -> drawable(again) == R.drawable.unfavorite, 5000));
        tapId("favorite_button");
        assertEquals(R.drawable.favorite, drawable(again));
        back();
        tapId("left_button");
        tap("Favorites");
        Host.text(home, "Favorite channels");
        // Waits a second after the list header shows, so a Night Chase entry that loaded late
        // would already be there before the test asserts it is absent.
        Host.idle(1000);
        assertFalse(seen("Night Chase"));
    }

    @Test
    public void shareButtonsOpenTheAssetLink() throws Exception {
        solo();
        tap("The Long Road");
        tapId("twitter_button");
        // The asset link is URL-encoded into the text parameter of the share URL.
        assertEquals("https://twitter.com/intent/tweet?text=http%3A%2F%2Falpha.media-portal.example%2Fasset%2F201", started().getDataString());
        tapId("facebook_button");
        // The second share button starts a chooser, so the ACTION_SEND intent it shares is wrapped
        // inside the chooser's EXTRA_INTENT.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("The Long Road", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://alpha.media-portal.example/asset/201", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutAPortalPurchaseNamesTheAccountAndOpensNothing() throws Exception {
        // The third argument picks the tenant at that index in the list; index 1 is Beta Cable,
        // which has no portal link.
        home = Host.login("demo", "demo", 1); // Beta Cable
        tap("Night Chase");
        tapId("purchase_icon");
        tapId("purchase_label");
        // Without a portal, the message names Account instead of a URL, and the double space is
        // expected exactly as shown.
        Host.text(home, "To buy this content, go to  Account");
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
