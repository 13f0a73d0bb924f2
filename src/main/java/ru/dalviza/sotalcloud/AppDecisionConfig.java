/*
 * Holds app-wide feature switches and limits as public static fields that are not final, so any
 * code can read them and code running at run time can reassign them. Nothing here validates or
 * stores the values. Most fields are boolean on/off switches; the others are an Integer count, a
 * string URL, and a share-mode string that may be null.
 */
package ru.dalviza.sotalcloud;

public class AppDecisionConfig {
    public static boolean hideDescriptionBarInBanner = true;
    public static boolean hideEmptyBanners = true;
    public static boolean showFavoritesControls = true;
    public static boolean useApiV2InAssetRequest = true;
    public static boolean useApiV2InScheduleRequest = true;
    public static boolean useOnlyLocalHomePanel = true;
    /**
     * Boxed Integer, so it can be assigned null; unboxing a null value into an int would throw
     * NullPointerException.
     */
    public static Integer homeScreenMaxMiniEpgCount = 12;
    public static boolean useAdapterBasedScrollPanel = true;
    public static boolean cutSizeForAllImages = true;
    public static boolean showErrorIfSaveBookmarkFail = false;
    public static boolean useBannerImageCut = false;
    public static boolean useHackForMoveSelectionInHomeScreen = true;
    public static boolean useFortFromStyles = false;
    public static boolean forceAndroidResBackgroundColors = false;
    public static boolean useStyleFontColors = true;
    public static boolean useTVStyleForAllDeviceWithRemoteControls = true;
    public static boolean useAlertListDialogInsteadSpinners = true;
    public static boolean showChannelNumInCover = false;
    public static boolean showCatchupInMainMenu = false;
    public static boolean useGlideInImageLoading = true;
    public static boolean useServerColorsStyle = true;
    public static boolean showSwitchPanelInPlayer = false;
    public static boolean useNaturalPlayerControls = false;
    public static boolean useSeparatePlayer = false;
    public static boolean disableNarRegistrationFunc = false;
    /**
     * Kept as a full URL whose query string carries the provider and content parameters.
     */
    public static String drmLink = "https://cloud.noisypeak.com/wvproxy/proxy?provider=YOUR_PROVIDER_ID&content_id=303030";
    public static boolean showBannersOnCategoryScreen = true;
    public static boolean removeChannelOnMainMenuCategoryItemChecking = true;
    public static boolean useLanguageInRequestHeader = true;
    /**
     * What the Facebook button shares: "app", "content", or null to hide the button.
     */
    public static String facebookShareMode = "content";
}
