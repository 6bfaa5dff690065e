/*
 * Builds the text of the app's pages in a tagged, line-based format, and holds the fixed colours,
 * icon paths, delays and text markers the UI reads. Subclasses supply most labels and messages
 * through the abstract getters. The final build methods then splice those strings with caller data
 * into a page that opens with a [NAME] line and closes with [/NAME]. Header lines such as
 * PAGETITLE=, NOBACK=, SOFTKEYn= and TABS= come first, followed by tab-separated item lines whose
 * last field is a target such as back, MM, exit, HOME or an escaped path. Several builders read
 * shared state (JukeBox.m_this, Device.registrationCode, VariableCache, FileSystem,
 * AppState.instance), and those that call getAppProperty need JukeBox.m_this set first.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

/**
 * Subclasses differ only in the strings their abstract getters return, because every builder is
 * final and so the page layout is the same for all of them. The static getters cannot be
 * overridden either, which leaves getSplashImagePath and getBackgroundImagePath as the only
 * concrete instance methods a subclass can replace.
 */
public abstract class PageTemplates
{
    /**
     * Shared instance created when this class is initialised; since it is assigned to this
     * abstract type, DefaultPageTemplates is a concrete subclass.
     */
    public static final PageTemplates DEFAULT = new DefaultPageTemplates();

    // Prefix written before command labels in page items
    public static final String SEPARATOR   = "\\*";

    /**
     * Written into the Server line of the version page built by buildVersionInfo.
     */
    public abstract String getServerUrl();

    public abstract String getBackKeyLabel();

    public abstract String getAllMyMusicName();

    public abstract String getStoreErrorText();

    public abstract String getCardErrorText();

    public abstract String getPlayErrorText();

    public abstract String getLicenseText();

    public abstract String getErrorText();

    /**
     * buildBrowsePlaylists treats null as "no tabs" and otherwise reads entries 0 and 1, so a
     * non-null result needs at least two names.
     */
    public abstract String[] getTabNames();

    public abstract String getCancelLabel();

    public abstract String getPlayLabel();

    /**
     * Used both as a softkey label paired with 0:HOME and as an item label paired with the HOME
     * target, so one string serves both places.
     */
    public abstract String getHomeCommand();

    /**
     * Every builder pairs this label with the MM target, either as an item or as the 0:MM softkey.
     */
    public abstract String getMmCommand();

    public abstract String getLicenseInfoLabel();

    public abstract String getErrorTitle();

    public abstract String getOkLabel();

    public abstract String getYesLabel();

    public abstract String getNoLabel();

    public abstract String getSoftkeyBack();

    public abstract String getUnknownLabel();

    public abstract String getExitLabel();

    public abstract String getDownloadErrorTitle();

    public abstract String getInsufficientSpaceHint();

    public abstract String getContinueShoppingLabel();

    public abstract String getGoToAllMyMusicLabel();

    public abstract String getOfflineChoicesHint();

    public abstract String getRedirectText();

    /**
     * buildUnablePlaySong passes the song label here, so the argument is whatever text the caller
     * gave as the label.
     */
    public abstract String formatSongLine(String songNumber);

    /**
     * Receives the track name given to buildNoLicense.
     */
    public abstract String formatLicenseLine(String songCount);

    public abstract String formatDeleteSongQuestion(String songName);

    public abstract String getPleaseWaitTitle();

    public abstract String getLoadingPageText();

    /**
     * Receives whole units from buildVersionInfo, where each byte count has already been divided
     * by 1024000 with truncation.
     */
    public abstract String formatSpaceUsage(long availSpace, long totalSpace);

    public abstract String getProcessingPurchaseText();

    public abstract String getLoadingSongInfoText();

    public abstract String getLoadingLabel();

    public abstract String formatLoadingProgress(int currentIndex, int totalCount);

    public abstract String getVersionLabel();

    public abstract String getConnectionHint();

    public abstract String getExitCommand();

    public abstract String getFirstStartHint();

    public abstract String getErrorLabel();

    public abstract String getMemoryHint();

    /**
     * Label of the only item on the memory card error page, whose target is HOME.
     */
    public abstract String getHomeCommandAlt();

    public abstract String getUpdateTitle();

    public abstract String getUpdateHint();

    public abstract String getUpdateNote();

    public abstract String getExitKeyLabel();

    public abstract String getSearchBothLabel();

    public abstract String getSearchArtistsLabel();

    public abstract String getSearchTitlesLabel();

    public abstract String getSearchTitle();

    public abstract String getSearchForLabel();

    public abstract String getInvalidSearchTitle();

    public abstract String getInvalidSearchText();

    public abstract String[] getLibraryTabNames();

    /**
     * May return null, in which case buildBrowsePlaylists leaves out the SOFTKEY5 line.
     */
    public abstract String getUserPackCommand();

    public abstract String getFaqLabel();

    public abstract String getAboutLabel();

    public abstract String getNoMusicText();

    public abstract String getEmptyPlaylistText();

    public abstract String getAddSongLabel();

    public abstract String getRenamePlaylistTitle();

    public abstract String getRenameCommand();

    public abstract String getRenameButtonLabel();

    public abstract String getDeleteCommandAlt();

    public abstract String getBackCommandAlt();

    public abstract String getNewNamePrompt();

    public abstract String getCreatePlaylistLabel();

    public abstract String getCreatePlaylistTitle();

    public abstract String getDeletePlaylistTitle();

    /**
     * Passed to Playlist.appendDisplayName by buildBrowsePlaylists together with the playlist
     * paths.
     */
    public abstract String getCreatePlaylistEntry();

    public abstract String getNewPlaylistNamePrompt();

    public abstract String getPlaylistUpdatedTitle();

    public abstract String formatSongAddedText(String playlistName);

    public abstract String formatSongsAddedText(String playlistName);

    public abstract String getEmptyHint();

    public abstract String getPlaylistHint();

    public abstract String formatAllSongsBy(int count);

    public abstract String formatAllSongsOf(int count);

    public abstract String getMoveSongLabel();

    public abstract String getRemoveCommand();

    public abstract String getMissingNameTitle();

    public abstract String getMissingNameText();

    public abstract String getInvalidNameTitle();

    public abstract String getInvalidNameText();

    public abstract String getDuplicateNameTitle();

    public abstract String getDuplicateNameText();

    /**
     * Receives the playlist display name already wrapped in the \B and \b markers.
     */
    public abstract String formatDeletePlaylistQuestion(String playlistName);

    public abstract String getUnableDeleteHint();

    public abstract String formatDeleteArtistQuestion(String artist);

    public abstract String formatDeleteGenreQuestion(String genre);

    public abstract String getDeleteHint();

    public abstract String getConfirmDeleteSong();

    public abstract String getConfirmDeleteSongs();

    public abstract String getDeleteErrorTitle();

    public abstract String getDeleteSongTitle();

    public abstract String getDeleteArtistTitle();

    public abstract String getDeleteGenreTitle();

    public abstract String getRebuySongWarning();

    public abstract String getRebuySongsWarning();

    public abstract String getNewPlaylistEntry();

    public abstract String getAddSongTitle();

    public abstract String getAddSongsTitle();

    public abstract String getChoosePlaylistForSong();

    public abstract String getChoosePlaylistForSongs();

    public abstract String getSingleSongLabel();

    public abstract String getMultiSongLabel();

    /**
     * Written directly before the option text on the multi-song resume page, with no space added
     * between them.
     */
    public abstract String getAndMoreInText();

    public abstract String getResumeCommand();

    public abstract String getResumeMultiCommand();

    public abstract String getNoPlayableTitle();

    public abstract String getNoPlayableText();

    public abstract String getTellAFriendTitle();

    public abstract String getSendLabel();

    public abstract String getSelectLabel();

    public abstract String getInvalidPhoneText();

    public abstract String getDeliveryCancelledTitle();

    public abstract String formatNotSentText(String title, String number);

    public abstract String getDeliveryConfirmedTitle();

    public abstract String formatSentText(String title, String number);

    public abstract String getAddMessageTitle();

    public abstract String[] getMessageTexts();

    public abstract String getGettingPreviewText();

    public abstract String getDownloadingSongText();

    public abstract String getSongInfoTitle();

    public abstract String getDownloadSongTitle();

    public abstract String getReturnToAllMyMusicLabel();

    public abstract String getDownloadDoneTitle();

    public abstract String getDownloadCancelTitle();

    public abstract String getDownloadCompleteText();

    public abstract String getWhatNextText();

    public abstract String getPlaybackCommand();

    /**
     * May return null, which drops the JSPCDownloadInfo item from the download complete page.
     */
    public abstract String getOptionalCommand();

    public abstract String getCancelHint();

    public abstract String getPurchaseRecordedText();

    public abstract String getDownloadLaterCommand();

    public abstract String getRetryDownloadCommand();

    public abstract String getLearnMoreCommand();

    public abstract String getPlayMusicTitle();

    public abstract String getLoadingSongText();

    public abstract String getPauseLabel();

    public abstract String getResumeLabel();

    public abstract String getShuffleOffLabel();

    public abstract String getShuffleLabel();

    public abstract String getRepeatOffLabel();

    public abstract String getRepeatLabel();

    public abstract String getColorLabel();

    public abstract String getLanguageLabel();

    public abstract String getNowPlayingCommand();

    public abstract String getPausePreviewItem();

    public abstract String getPreviewItem();

    public abstract String getBuySongItem();

    public abstract String getPlayOwnedItem();

    public abstract String getDownloadPurchasedItem();

    public static int getShadowColor()                     { return    0x000000; }

    public static int getWhiteColor()                      { return    0xffffff; }

    public static int getBorderColor()                     { return    0x000000; }

    /**
     * Unlike the fixed values around it, this asks the MIDP Display of the running MIDlet for its
     * highlighted background colour. The result can therefore vary by device, and the call needs
     * JukeBox.m_this to be set.
     */
    public static int getDisplayBackground()               { return Display.getDisplay(JukeBox.m_this).getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND); }

    /**
     * Each array getter builds a new array on every call, so a caller can change the returned
     * array without affecting later calls.
     */
    public static int[] getGradientColorsA()               { return new int[]{ 0xffffff, 0x00af33 }; }

    public static int[] getGradientColorsB()               { return new int[]{ 0xffffff, 0x00af33 }; }

    public static int[] getGradientColorsC()               { return new int[]{ 0xffffff, 0x663399 }; }

    public static int[] getShadeColors()                   { return new int[]{ 0x322f4f, 0x565768, 0x565768,
                                                                               0x434561, 0x414263, 0x4e506e,
                                                                               0x575a71, 0x5a6172, 0x42434a }; }

    public static int[] getFadeColors()                    { return new int[]{ 0xc3c3c3, 0xcfcfcf, 0xdbdbdb,
                                                                               0xe7e7e7, 0xf3f3f3, 0xffffff,
                                                                               0xffffff, 0xffffff, 0xffffff,
                                                                               0xffffff, 0xffffff }; }

    public static int getHighlightColor()                  { return 0x00af33; }

    public static int[] getStripeColors()                  { return new int[]{ 0x663399, 0xffffff, 0x663399 }; }

    public static int getDarkTextColor()                   { return 0x000000; }

    public static int getLinkColor()                       { return 0x00af33; }

    public static int getFocusColor()                      { return 0x00af33; }

    public static int getMutedColor()                      { return 0x777777; }

    public static int getLightColor()                      { return 0xffffff; }

    public static int getDisabledColor()                   { return 0x777777; }

    public static int getPanelColor()                      { return 0xc0c0c0; }

    public static int getLightestColor()                   { return 0xffffff; }

    public static int getPanelColorAlt()                   { return 0xc0c0c0; }

    public static int getZeroColor()                       { return 0x000000; }

    /**
     * Instance shortcut to the static getZeroColor, so both return the same value.
     */
    public final  int getBaseColor()                       { return getZeroColor(); }

    public static int getDarkGrayColor()                   { return 0x313131; }

    /**
     * Holds 18 entries, the same values as getFadeUpColors in reverse order; editing one without
     * the other breaks that mirror.
     */
    public static int[] getFadeDownColors()                { return new int[]{ 0xffffff, 0xefefef, 0xe2e2e2,
                                                                               0xdedede, 0xd8d8d8, 0xd2d2d2,
                                                                               0xcccccc, 0xc6c6c6, 0xc0c0c0,
                                                                               0xbababa, 0xb4b4b4, 0xaeaeae,
                                                                               0xa8a8a8, 0xa2a2a2, 0x9c9c9c,
                                                                               0x969696, 0x909090, 0x8e8e8e }; }

    public static int[] getLightFadeColors()               { return new int[]{ 0xf3f3f3, 0xf1f1f1, 0xeeeeee,
                                                                               0xececec, 0xeaeaea, 0xe7e7e7,
                                                                               0xe5e5e5, 0xe2e2e2, 0xe0e0e0,
                                                                               0xdedede, 0xdbdbdb, 0xd9d9d9,
                                                                               0xd7d7d7, 0xd4d4d4, 0xd2d2d2 }; }

    /**
     * Mirror of getFadeDownColors, starting from its last value and ending at its first.
     */
    public static int[] getFadeUpColors()                  { return new int[]{ 0x8e8e8e, 0x909090, 0x969696,
                                                                               0x9c9c9c, 0xa2a2a2, 0xa8a8a8,
                                                                               0xaeaeae, 0xb4b4b4, 0xbababa,
                                                                               0xc0c0c0, 0xc6c6c6, 0xcccccc,
                                                                               0xd2d2d2, 0xd8d8d8, 0xdedede,
                                                                               0xe2e2e2, 0xefefef, 0xffffff }; }

    public static int getGrayColor()                       { return 0x7d7d7d; }

    public static int getDimGrayColor()                    { return 0x787878; }

    public static int getBlackColor()                      { return 0x000000; }

    public static int getSilverColor()                     { return 0xcccccc; }

    /**
     * Final instance wrapper over the static getDisplayBackground, so it carries the same need for
     * JukeBox.m_this.
     */
    public final  int getCurrentDisplayBackground()        { return getDisplayBackground(); }

    /**
     * Final instance wrapper over the static getShadowColor.
     */
    public final  int getCurrentShadowColor()              { return getShadowColor(); }

    /**
     * A subclass may override this, unlike the static icon path getters below.
     */
    public String getSplashImagePath()                     { return "/demo_splashScreen.PNG"; }

    /**
     * @return the background image path, or null
     */
    public String getBackgroundImagePath()                         { return null; }

    public static String getPlayIconPath()                 { return "/play.PNG"; }

    public static String getPauseIconPath()                { return "/pause.PNG"; }

    public static String getRepeatIconPath()               { return "/repeat.PNG"; }

    public static String getShuffleIconPath()              { return "/shuffle.PNG"; }

    public static String getVolumeIconPath()               { return "/volume.PNG"; }

    /**
     * Short and medium delays are both 2000 and the other three are all 3000, so callers that
     * choose between them get equal waits in those groups.
     */
    public static int getShortDelay()                      { return 2000; }

    public static int getMediumDelay()                     { return 2000; }

    public static int getLongDelay()                       { return 3000; }

    public static int getRetryDelay()                      { return 3000; }

    public static int getTimeoutDelay()                    { return 3000; }

    public static boolean isTrialMode()                   { return false; }

    /**
     * Fixed at 10 for every subclass, since it is static.
     */
    public static int getItemsPerPage()                    { return 10; }

    public static String getBlankSpacer()                  { return "   "; }

    /**
     * Concatenates to the text (*) followed by a backslash and capital I, the same two-character
     * tail that getItalicMarkerUpper returns.
     */
    public static String getDashedMarker()                 { return "(*)" + "\\" + "I"; }

    /**
     * getItalicMarkerI and getItalicMarkerLower return the identical backslash-plus-i string.
     */
    public static String getItalicMarkerI()                { return "\\" + "i"; }

    public static String getItalicMarkerUpper()            { return "\\" + "I"; }

    public static String getItalicMarkerLower()            { return "\\" + "i"; }

    /**
     * Always returns null, so any caller must cope with having no font from here.
     */
    public static Font getDefaultFont()                    { return null; }

    /**
     * Falls back to the literal JukeBox when the MIDlet-Name attribute is absent. This is the only
     * builder input here that guards against a missing attribute; buildVersionInfo writes a
     * missing attribute as null.
     */
    public static String getAppName() { String n = JukeBox.m_this.getAppProperty("MIDlet-Name");
                                        return n != null ? n : "JukeBox";
                                      }

    /**
     * [INSUFFICIENTSPACEFORRESUME] page
     */
    public final String buildInsufficientSpaceResume(String songName, String command) {
        // The song name is wrapped in \B and \b markers. The caller chooses the wording of the
        // first item, but its target is always back.
        String top = "[INSUFFICIENTSPACEFORRESUME]\n" +
            "PAGETITLE=\t" + getDownloadErrorTitle() + "\n" +
            "0\t" + "\\B" + songName + "\\b" + "\n" +
            "10\n" +
            "5\t" + getInsufficientSpaceHint() + "\n";
        String bottom = "[/INSUFFICIENTSPACEFORRESUME]\n";
        String items = "0\t" + SEPARATOR + command + "\t" + "back" + "\n";
        return top + items + "0\t" + SEPARATOR + getMmCommand() + "\t" + "MM" + "\n" + bottom;
    }

    /**
     * [UPDATEAVAILABLE] page
     */
    public final String buildUpdateAvailable(String updateUrl) {
        // NOBACK=\tt marks this page, and the item list that follows offers only Yes and exit.
        String top = "[UPDATEAVAILABLE]\n" +
            "PAGETITLE=\t" + getUpdateTitle() + "\n" +
            "NOBACK=\t" + "t" + "\n" +
            "5\t" + getUpdateHint() + "\n" +
            "5\t" + "\n" +
            "5\t" + getUpdateNote() + "\n";
        String bottom = "[/UPDATEAVAILABLE]\n";
        String items = "10\n";
        // The Yes item uses type 6 and carries the update URL itself as its target, whereas the
        // exit item uses type 0 with a symbolic target. buildUnableToConnectStoreRetry uses the
        // same pairing for its OK item.
        return top + items + "6\t" + SEPARATOR + getYesLabel() + "\t" + updateUrl + "\n" +
            "0\t" + SEPARATOR + getExitKeyLabel() + "\t" + "exit" + "\n" + bottom;
    }

    /**
     * [NONETWORKCOVERAGE] page
     */
    public final String buildNoNetworkCoverage() {
        // Offers both the MM and exit items, and reuses getOfflineChoicesHint as in
        // buildUnableToConnectStore.
        String top = "[NONETWORKCOVERAGE]\n" +
            "PAGETITLE=\t" + getErrorTitle() + "\n" +
            "5\t" + getConnectionHint() + "\n" +
            "5\t" + getOfflineChoicesHint() + "\n";
        String bottom = "[/NONETWORKCOVERAGE]\n";
        String items = "10\n";
        return top + items + "0\t" + SEPARATOR + getMmCommand() + "\t" + "MM" + "\n" +
            "0\t" + SEPARATOR + getExitCommand() + "\t" + "exit" + "\n" + bottom;
    }

    /**
     * [NONETWORKCOVERAGEFIRSTTIME] page, with device identifiers
     */
    public final String buildNoNetworkCoverageFirstTime() {
        // Unlike buildNoNetworkCoverage, this page has no MM item and adds five 333 lines of
        // device identifiers. Java concatenation writes a null identifier or a missing system
        // property as the text null rather than failing.
        String top = "[NONETWORKCOVERAGEFIRSTTIME]\n" +
            "PAGETITLE=\t" + getErrorTitle() + "\n" +
            "5\t" + getConnectionHint() + "\n" +
            "5\t" + getFirstStartHint() + "\n" +
            "333\t" + "reg:" + Device.registrationCode + "\n" +
            "333\t" + "MDN:" + VariableCache.getVariable("MDN") + "\n" +
            "333\t" + "NAI:" + VariableCache.getVariable("NAI") + "\n" +
            "333\t" + "ESN:" + VariableCache.getVariable("ESN") + "\n" +
            "333\t" + "sprint.device.model:" + System.getProperty("sprint.device.model") + "\n";
        String bottom = "[/NONETWORKCOVERAGEFIRSTTIME]\n";
        String items = "10\n";
        // exit is the only item on this page.
        return top + items + "0\t" + SEPARATOR + getExitCommand() + "\t" + "exit" + "\n" + bottom;
    }

    /**
     * [UNABLETOCONNECTTOSTORE] page
     */
    public final String buildUnableToConnectStore(String errorDetail) {
        // The caller's errorDetail is inserted verbatim on a 333 line. Three builders share the
        // UNABLETOCONNECTTOSTORE section name and differ only in their header lines and items.
        String top = "[UNABLETOCONNECTTOSTORE]\n" +
            "PAGETITLE=\t" + getErrorTitle() + "\n" +
            "5\t" + "\\B" + getStoreErrorText() + "\\b" + "\n" +
            "333\t" + errorDetail + "\n" +
            "5\t" + getOfflineChoicesHint() + "\n";
        String bottom = "[/UNABLETOCONNECTTOSTORE]\n";
        String items = "10\n";
        // This variant gives both MM and exit.
        return top + items + "0\t" + SEPARATOR + getMmCommand() + "\t" + "MM" + "\n" +
            "0\t" + SEPARATOR + getExitCommand() + "\t" + "exit" + "\n" + bottom;
    }

    /**
     * [UNABLETOCONNECTTOSTORE] NOBACK - Store error with no back command
     */
    public final String buildUnableToConnectStoreNoBack(String errorDetail) {
        // Adds NOBACK and drops the offline hint and the MM item, leaving exit as the only item.
        String top = "[UNABLETOCONNECTTOSTORE]\n" +
            "PAGETITLE=\t" + getErrorTitle() + "\n" +
            "NOBACK=\t" + "t" + "\n" +
            "5\t" + "\\B" + getStoreErrorText() + "\\b" + "\n" +
            "333\t" + errorDetail + "\n";
        String bottom = "[/UNABLETOCONNECTTOSTORE]\n";
        String items = "10\n";
        return top + items + "0\t" + SEPARATOR + getExitCommand() + "\t" + "exit" + "\n" + bottom;
    }

    /**
     * [UNABLETOCONNECTTOSTORE] RETRY - Store error with retry command
     */
    public final String buildUnableToConnectStoreRetry(String redirectUrl) {
        // Also sets NOBACK, but replaces the error detail with the redirect text and makes
        // redirectUrl the target of a type 6 OK item, which is placed ahead of exit.
        String top = "[UNABLETOCONNECTTOSTORE]\n" +
            "PAGETITLE=\t" + getErrorTitle() + "\n" +
            "NOBACK=\t" + "t" + "\n" +
            "5\t" + "\\B" + getStoreErrorText() + "\\b" + "\n" +
            "5\t" + getRedirectText() + "\n";
        String bottom = "[/UNABLETOCONNECTTOSTORE]\n";
        String items = "10\n";
        return top + items + "6\t" + SEPARATOR + getOkLabel() + "\t" + redirectUrl + "\n" +
            "0\t" + SEPARATOR + getExitCommand() + "\t" + "exit" + "\n" + bottom;
    }

    /**
     * [UNABLETOREADMEMORYCARD] page
     */
    public final String buildUnableToReadMemoryCard(String statusString) {
        // The status string goes last, on a 333 line.
        String top = "[UNABLETOREADMEMORYCARD]\n" +
            "PAGETITLE=\t" + getErrorTitle() + "\n" +
            "5\t" + "\\B" + getCardErrorText() + "\\b" + "\n" +
            "5\t" + getMemoryHint() + "\n" +
            "333\t" + statusString + "\n";
        String bottom = "[/UNABLETOREADMEMORYCARD]\n";
        String items = "10\n";
        // The single item uses getHomeCommandAlt rather than getHomeCommand, with target HOME.
        return top + items + "0\t" + SEPARATOR + getHomeCommandAlt() + "\t" + "HOME" + "\n" + bottom;
    }

    /**
     * [UNABLETOPLAYSONG] page
     */
    public final String buildUnablePlaySong(String songLabel, String exception) {
        // Declares no item lines and no 10 line; its only command is the SOFTKEY1 OK key with
        // target 0:back. The exception text is written verbatim on a 333 line.
        String top = "[UNABLETOPLAYSONG]\n" +
            "PAGETITLE=\t" + getErrorTitle() + "\n" +
            "SOFTKEY1=\t" + getOkLabel() + "\t" + "0:back" + "\n" +
            "5\t" + "\\B" + getPlayErrorText() + "\\b" + "\n" +
            "5\t" + formatSongLine(songLabel) + "\n" +
            "333\t" + exception + "\n";
        String bottom = "[/UNABLETOPLAYSONG]\n";
        return top + bottom;
    }

    /**
     * [YOURPHONEDOESNOTHAVETHEPROPERLICENSE] page
     */
    public final String buildNoLicense(String trackName) {
        // Has the same shape as buildUnablePlaySong: an OK softkey, a marker-wrapped heading, and
        // one formatted line.
        String top = "[YOURPHONEDOESNOTHAVETHEPROPERLICENSE]\n" +
            "PAGETITLE=\t" + getErrorTitle() + "\n" +
            "SOFTKEY1=\t" + getOkLabel() + "\t" + "0:back" + "\n" +
            "5\t" + "\\B" + getLicenseText() + "\\b" + "\n" +
            "5\t" + formatLicenseLine(trackName) + "\n";
        String bottom = "[/YOURPHONEDOESNOTHAVETHEPROPERLICENSE]\n";
        return top + bottom;
    }

    /**
     * [APPLICATIONERROR] page; line breaks in the message become literal \n markers
     */
    public final String buildApplicationError(String throwMessage) throws IOException {
        // throwMessage must be non-null because indexOf is called on it. A message without a line
        // break skips this block and is written unchanged.
        if (throwMessage.indexOf('\n') != -1) {
            // Line breaks are turned into ';' before UrlParams.splitTokens splits the text.
            String[] lines = UrlParams.splitTokens(throwMessage.replace('\n', ';'));
            String result = "";
            // Every token except the last gets a backslash-n suffix, and the last is appended bare
            // so no marker trails. For example, tokens a and b give a\nb.
            for (int idx = 0; idx < lines.length - 1; idx++) {
                result += lines[idx] + "\\n";
            }
            result += lines[lines.length - 1];
            throwMessage = result;
        }
        // The processed message follows the Exception: prefix on a 333 line.
        String top = "[APPLICATIONERROR]\n" +
            "PAGETITLE=\t" + getErrorTitle() + "\n" +
            "SOFTKEY1=\t" + getOkLabel() + "\t" + "0:back" + "\n" +
            "5\t" + "\\B" + getErrorText() + "\\b" + "\n" +
            "5\t" + getErrorLabel() + "\n" +
            "333\t" + "Exception: " + throwMessage + "\n";
        String bottom = "[/APPLICATIONERROR]\n";
        return top + bottom;
    }

    /**
     * [VERSION] page with application properties and device identifiers
     */
    public final String buildVersionInfo() {
        // An empty value means the space line is left out of the page.
        String spaceInfo = "";
        try {
            // Both byte counts are divided by 1024000 with integer truncation. For example,
            // 5,120,000 bytes gives 5, and 1,000,000 gives 0.
            long avail = FileSystem.getMusicAvailableSize() / 1024000L;
            long total = FileSystem.getTotalSize() / 1024000L;
            spaceInfo = "5\t" + formatSpaceUsage(avail, total) + "\n";
        } catch (Exception ex) {
            // Any exception while querying sizes removes only the space line; the rest of the page
            // still builds.
            spaceInfo = "";
        }
        // Name, version, vendor and the optional space line use type 5. The manifest attributes,
        // server URL and device identifiers use type 333. A missing attribute or property is
        // written as null.
        String top = "[VERSION]\n" +
            "PAGETITLE=\t" + getVersionLabel() + "\n" +
            "SOFTKEY0=\t" + getSoftkeyBack() + "\t" + "0:back" + "\n" +
            "5\t" + "Name: " + JukeBox.m_this.getAppProperty("MIDlet-Name") + "\n" +
            "5\t" + "Version: " + JukeBox.m_this.getAppProperty("MIDlet-Version") + "\n" +
            "5\t" + "Vendor: " + JukeBox.m_this.getAppProperty("MIDlet-Vendor") + "\n" +
            spaceInfo +
            "333\t" + "MIDlet-1: " + JukeBox.m_this.getAppProperty("MIDlet-1") + "\n" +
            "333\t" + "Jar-Size: " + JukeBox.m_this.getAppProperty("MIDlet-Jar-Size") + "\n" +
            "333\t" + "Jar-URL: " + JukeBox.m_this.getAppProperty("MIDlet-Jar-URL") + "\n" +
            "333\t" + "Server: " + getServerUrl() + "\n" +
            "333\t" + "reg:" + Device.registrationCode + "\n" +
            "333\t" + "MDN:" + VariableCache.getVariable("MDN") + "\n" +
            "333\t" + "NAI:" + VariableCache.getVariable("NAI") + "\n" +
            "333\t" + "ESN:" + VariableCache.getVariable("ESN") + "\n" +
            "333\t" + "sprint.device.model:" + System.getProperty("sprint.device.model") + "\n";
        String bottom = "[/VERSION]\n";
        return top + bottom;
    }

    /**
     * [BROWSEPLAYLISTS] page; the first playlist has no rename/delete keys, the last entry creates a new one
     */
    public final String buildBrowsePlaylists(String[] playlistPaths) throws IOException {
        // A null tab array selects a SOFTKEY9 home key; a non-null array selects tabs instead,
        // with tab 1 active and a LEFT home target.
        String[] playlistKeys = getTabNames();
        // The loop below reads display names and paths with the same index, so these two arrays
        // must stay aligned entry for entry.
        String[] displayNames = Playlist.appendDisplayName(playlistPaths, getCreatePlaylistEntry());
        String top = "[BROWSEPLAYLISTS]\n" +
            "PAGETITLE=\t" + getAppName() + "\n" +
            (playlistKeys != null ? "" : "SOFTKEY9=\t" + getHomeCommand() + "\t" + "0:HOME" + "\n");
        // getUserPackCommand is called twice, once for the test and once for the label, so both
        // calls need to return the same value.
        top += (getUserPackCommand() != null ? "SOFTKEY5=\t" + getUserPackCommand() + "\t" + "0:request_service.cgi?ACTION=usrpk" + "\n" : "");
        top += "SOFTKEY6=\t" + getAboutLabel() + "\t" + "0:JSABOUT" + "\n" +
            "SOFTKEY7=\t" + getFaqLabel() + "\t" + "0:JSFAQ" + "\n";
        // Reads entries 0 and 1 only; any further tab names are ignored.
        top += (playlistKeys != null ? "TABS=\t" + playlistKeys[0] + "\t" + playlistKeys[1] + "\n" : "");
        top += (playlistKeys != null ? "ACTIVETAB=\t1\n" : "");
        top += (playlistKeys != null ? "LEFT=\t0:HOME\n" : "");
        // The NowPlaying line appears only while AppState.instance is non-null.
        if (AppState.instance != null) {
            top += "NowPlaying\t" + SEPARATOR + getNowPlayingCommand() + "\tt\n";
        }
        // playlistPaths[0] is read unconditionally, so the array needs at least one entry. The
        // first playlist row gets only a Play softkey.
        String zero = UrlParams.escapeUrl(playlistPaths[0]);
        String bottom = "PlaylistEditor\t" + displayNames[0] + "\t" + zero + "\t" + "SOFTKEY2\t" + getPlayLabel() + "\t" + "PlayPlaylist" + ":" + zero + "\n";
        // The loop covers entries strictly between the first and the last display names, and reads
        // playlistPaths at the same index, so it needs at least displayNames.length - 1 paths. For
        // example, with 4 display names, index 0 gets Play only, indexes 1 and 2 get Play, Rename
        // and Delete, and index 3 becomes the PlaylistCreate line.
        for (int idx = 1; idx < displayNames.length - 1; idx++) {
            zero = UrlParams.escapeUrl(playlistPaths[idx]);
            bottom += "PlaylistEditor\t" + displayNames[idx] + "\t" + zero + "\t" + "SOFTKEY2\t" + getPlayLabel() + "\t" + "PlayPlaylist" + ":" + zero + "\t" + "SOFTKEY3\t" + getRenameCommand() + "\t" + "PlaylistRename" + ":" + zero + "\t" + "SOFTKEY4\t" + getDeleteCommandAlt() + "\t" + "PlaylistDelete" + ":" + zero + "\n";
        }
        // The PlaylistCreate line's last field is empty because it carries no path.
        bottom += "PlaylistCreate\t" + displayNames[displayNames.length - 1] + "\t" + "" + "\n";
        return top + bottom + "[/BROWSEPLAYLISTS]\n";
    }

    /**
     * [PLAYLISTDELETE] confirmation page
     */
    public final String buildPlaylistDelete(String playlistPath) throws IOException {
        // The display name is used only for the question text; the Yes item targets the full
        // escaped path.
        String displayName = Playlist.getDisplayName(playlistPath);
        String top = "[PLAYLISTDELETE]\n" +
            "PAGETITLE=\t" + getDeletePlaylistTitle() + "\n" +
            "5\t" + formatDeletePlaylistQuestion("\\B" + displayName + "\\b") + "\n" +
            "5\t" + "\n" +
            "5\t" + getDeleteHint() + "\n";
        String bottom = "[/PLAYLISTDELETE]\n";
        String items = "10\n";
        // No comes first and targets back. Yes uses the nopush:-prefixed DeletePlaylist type with
        // the escaped playlist path as its target.
        return top + items + "0\t" + SEPARATOR + getNoLabel() + "\t" + "back" + "\n" +
            "nopush:" + "DeletePlaylist" + "\t" + SEPARATOR + getYesLabel() + "\t" + UrlParams.escapeUrl(playlistPath) + "\n" + bottom;
    }

    /**
     * [SONGCOMPLETEDOWNLOAD] - Resume page for one song or a group
     */
    public final String buildSongCompleteDownload(String message, String label, String[] paths, String option) throws IOException {
        // When there is more than one path, the multi-song title is used and an extra line is
        // added with getAndMoreInText followed by the option wrapped in markers. paths must be
        // non-empty.
        String top = "[SONGCOMPLETEDOWNLOAD]\n" +
            "PAGETITLE=\t" + (paths.length > 1 ? getMultiSongLabel() : getSingleSongLabel()) + "\n" +
            "5\t" + "\\B" + label + "\\b" + "\n" +
            "5\t" + message + "\n" +
            (paths.length > 1 ? "5\t" + getAndMoreInText() + "\\B" + option + "\\b" + "\n" : "") +
            "10\n";
        String bottom = "[/SONGCOMPLETEDOWNLOAD]\n";
        // The first resume item always targets paths[0] alone; with several paths, a second item
        // targets all of them through joinEscaped. For example, 1 path gives one resume item plus
        // cancel, and 3 paths give two resume items plus cancel.
        return top + "nopush:" + "ResumeDownload" + "\t" + SEPARATOR + getResumeCommand() + "\t" + UrlParams.escapeUrl(paths[0]) + "\n" +
            (paths.length > 1 ? "nopush:ResumeDownload\t" + SEPARATOR + getResumeMultiCommand() + "\t" + UrlParams.joinEscaped(paths) + "\n" : "") +
            "0\t" + SEPARATOR + getCancelLabel() + "\t" + "back" + "\n" + bottom;
    }

    /**
     * [NOMUSICFOUND] - Empty library page
     */
    public final String buildNoMusicFound(String title) {
        // The home label appears both as SOFTKEY5 and as the first item, and the back item uses
        // getBackCommandAlt.
        String top = "[NOMUSICFOUND]\n" +
            "PAGETITLE=\t" + title + "\n" +
            "SOFTKEY5=\t" + getHomeCommand() + "\t" + "0:HOME" + "\n" +
            "SOFTKEY6=\t" + getMmCommand() + "\t" + "0:MM" + "\n" +
            "5\t" + "\\B" + getNoMusicText() + "\\b" + "\n" +
            "5\t" + getEmptyHint() + "\n";
        String bottom = "[/NOMUSICFOUND]\n";
        String items = "10\n";
        return top + items + "0\t" + SEPARATOR + getHomeCommand() + "\t" + "HOME" + "\n" +
            "0\t" + SEPARATOR + getBackCommandAlt() + "\t" + "back" + "\n" + bottom;
    }

    /**
     * [NOMUSICINPLAYLIST] - Empty playlist page
     */
    public final String buildNoMusicInPlaylist(String title) throws IOException {
        // The All My Music item uses the same PlaylistEditor type as the playlist rows in
        // buildBrowsePlaylists, targeting the escaped AllMyMusic.m3u path under
        // FileSystem.musicDirectory.
        String top = "[NOMUSICINPLAYLIST]\n" +
            "PAGETITLE=\t" + title + "\n" +
            "SOFTKEY5=\t" + getHomeCommand() + "\t" + "0:HOME" + "\n" +
            "SOFTKEY6=\t" + getMmCommand() + "\t" + "0:MM" + "\n" +
            "5\t" + "\\B" + getEmptyPlaylistText() + "\\b" + "\n" +
            "5\t" + getPlaylistHint() + "\n";
        String bottom = "[/NOMUSICINPLAYLIST]\n";
        String items = "10\n";
        return top + items + "nopush:" + "PlaylistEditor" + "\t" + SEPARATOR + getGoToAllMyMusicLabel() + "\t" + UrlParams.escapeUrl(FileSystem.musicDirectory + "AllMyMusic.m3u") + "\n" +
            "0\t" + SEPARATOR + getBackCommandAlt() + "\t" + "back" + "\n" + bottom;
    }

    /**
     * [UNABLETODELETESONGSWHILEPLAYING] - Song deletion blocked
     */
    public final String buildUnableToDeleteWhilePlaying() {
        // The page has no items; SOFTKEY0 back is its only command.
        return "[UNABLETODELETESONGSWHILEPLAYING]\n" +
            "PAGETITLE=\t" + getDeleteErrorTitle() + "\n" +
            "SOFTKEY0=\t" + getSoftkeyBack() + "\t" + "0:back" + "\n" +
            "5\t" + getUnableDeleteHint() + "\n" +
            "[/UNABLETODELETESONGSWHILEPLAYING]\n";
    }

    /**
     * [DOWNLOADCOMPLETE] - Download complete page with playback
     */
    public final String buildDownloadComplete(String songTitle, String path, String lastPage) throws IOException {
        // The Playback item targets the escaped song path. PlaylistAddSong targets the escaped
        // AllMyMusic.m3u path and the escaped song path, joined by ';'. lastPage is the label of
        // the back item, and getOptionalCommand is called twice, so both calls need to agree.
        return "[DOWNLOADCOMPLETE]\n" +
            "PAGETITLE=\t" + getDownloadDoneTitle() + "\n" +
            "SOFTKEY5=\t" + getHomeCommand() + "\t" + "0:HOME" + "\n" +
            "SOFTKEY6=\t" + getMmCommand() + "\t" + "0:MM" + "\n" +
            "0\t" + "\\B" + songTitle + "\\b" + "\n" +
            "10\n" +
            "5\t" + getDownloadCompleteText() + "\n" +
            "5\t" + getWhatNextText() + "\n" +
            "Playback" + "\t" + SEPARATOR + getPlaybackCommand() + "\t" + UrlParams.escapeUrl(path) + "\n" +
            "PlaylistAddSong" + "\t" + SEPARATOR + getAddSongLabel() + "\t" +
                UrlParams.escapeUrl(FileSystem.musicDirectory + "AllMyMusic.m3u") + ";" + UrlParams.escapeUrl(path) + "\n" +
            "0\t" + SEPARATOR + lastPage + "\t" + "back" + "\n" +
            (getOptionalCommand() != null ? "0\t" + SEPARATOR + getOptionalCommand() + "\t" + "JSPCDownloadInfo" + "\n" : "") +
            "[/DOWNLOADCOMPLETE]\n";
    }

    /**
     * [DOWNLOADCANCEL] - Download cancelled page
     */
    public final String buildDownloadCancel(String songTitle, String path) throws IOException {
        // The items appear in this order: download later, which targets back; a nopush:
        // ResumeDownload retry whose target is path exactly as given; and learn more, which
        // targets JSTellMeHowToDownloadLater.
        return "[DOWNLOADCANCEL]\n" +
            "PAGETITLE=\t" + getDownloadCancelTitle() + "\n" +
            "0\t" + "\\B" + songTitle + "\\b" + "\n" +
            "10\n" +
            "5\t" + getCancelHint() + "\n" +
            "5\t" + getPurchaseRecordedText() + "\n" +
            "5\t" + "\n" +
            "0\t" + SEPARATOR + getDownloadLaterCommand() + "\t" + "back" + "\n" +
            "nopush:" + "ResumeDownload" + "\t" + SEPARATOR + getRetryDownloadCommand() + "\t" + path + "\n" +
            "0\t" + SEPARATOR + getLearnMoreCommand() + "\t" + "JSTellMeHowToDownloadLater" + "\n" +
            "[/DOWNLOADCANCEL]\n";
    }
}
