/*
 * Supplies the fixed English text for the music application's screens: command labels, titles,
 * error messages, hints and confirmation questions. Every instance getter except
 * getUserPackCommand is final and returns a literal or a string built from literals, so a concrete
 * subclass of this abstract class inherits the text unchanged. Composite messages are assembled
 * with StringBuffer from literals, caller arguments, other getters here and the static
 * Strings.getAppName, so shared product names are written in one place. Sequences such as \\B,
 * \\b, \\n, \\* and \\F are escaped backslashes in the source, so callers receive a literal
 * backslash plus a letter rather than a Java control character.
 */
package unnamed;

/**
 * Abstract class that defines all the Strings used in this MIDlet.
 */
public abstract class AppStrings extends Strings {

  public final String getBackKeyLabel() {
    return "";
  }

  /**
   * Returns null rather than a path, so any caller must handle the absent value before loading an
   * image.
   */
  public final String getBackgroundImagePath() {
    return null;
  }
  
  /**
   * Static, unlike the other getters, so it can be read without an instance; getOfflineChoicesHint
   * calls it to embed the title.
   */
  public static String getAppTitle() {
    return "All My Music";
  }

  /**
   * Final and constant, so every message built from it (getGoToAllMyMusicLabel,
   * getProcessingPurchaseText, getPlaylistHint, getDeleteHint, getReturnToAllMyMusicLabel) shows
   * the same name.
   */
  public final String getAllMyMusicName() {
    return "All My Music";
  }
  
  public final String getStoreErrorText() {
		return "Error M501: Unable to Connect to Store.";
	}

  public final String getCardErrorText() {
		return "Error M505: Unable to Read Memory Card.";
	}
  
  public final String getPlayErrorText() {
		return "Error M506: Unable to Play Song.";
	}	
  
  public final String getLicenseText() {
    return "Error M507: Unable to Play Song.";
  }

  public final String getErrorText() {
    return "Error M508: Application Error.";
  }

  /**
   * A new array is built on each call, so a caller that reorders or overwrites entries does not
   * affect later callers; it holds two entries, store first.
   */
  public final String[] getTabNames() {
    return new String[] 
    {"Store",
    "Player"
    };
  }

  public final String getCancelLabel() {
    return "Cancel";
  }

  public final String getPlayLabel() {
    return "Play";
  }
  
  public final String getHomeCommand() {
    return "Go to Store";
  }
  
  public final String getMmCommand() {
    return "Go to Player";
  }
  
   public final String getLicenseInfoLabel() {
	return "License Info";
   }

  public final String getErrorTitle() {
    return "Error";
    }

  public final String getOkLabel() {
    return "OK";
    }

  public final String getYesLabel() {
    return "Yes";
    }
    
  public final String getNoLabel() {
    return "No";
  }
  
  public final String getSoftkeyBack() {
	    return "Done";
	  }

  public final String getUnknownLabel() {
    return "Unknown";
  }

  public final String getExitLabel() {
    return " by ";
  }

  public final String getDownloadErrorTitle(){
	return "Download Error";
  }


  public final String getInsufficientSpaceHint() {
    return "Your phone does not have enough space for this track. Please delete some content off the phone.";
  }

  public final String getContinueShoppingLabel() {
	  
    return "Continue Shopping";
  }

  /**
   * Because getAllMyMusicName is final, this always yields "Go to All My Music".
   */
  public final String getGoToAllMyMusicLabel() {
    return new StringBuffer().append("Go to ").append(getAllMyMusicName()).toString();	  
  }

  /**
   * Mixes two names: the static getAppTitle result and Strings.getAppName from the superclass,
   * whose value is not fixed here.
   */
  public final String getOfflineChoicesHint() {
    return new StringBuffer().append("You may go to ").append(getAppTitle())
    .append(" and play songs already downloaded, or exit ").append(Strings.getAppName())
    .append(".").toString();
}

  /**
   * A null or zero-length trackName falls back to "This song", capitalised because it starts the
   * visible sentence; e.g. null gives "\\BThis song\\b cannot be played." with the name between
   * the \\B and \\b markers.
   */
  public final String formatSongLine(String trackName) {
    return new StringBuffer()
    .append("\\B")
    .append((trackName == null || trackName.length() <=0) ? "This song" : trackName)
    .append("\\b").append(" cannot be played.").toString();

  }

  /**
   * Same null-or-empty fallback as formatSongLine, but lowercase "this song" because the name sits
   * mid-sentence; the \\b marker closes the string with no trailing period.
   */
  public final String formatLicenseLine(String trackName) {
    return new StringBuffer()
    .append("Your phone does not have the proper license to play \\B")
    .append((trackName == null || trackName.length() <=0) ? "this song" : trackName)
    .append("\\b").toString();

  }

  /**
   * Unlike the song-line formatters there is no fallback here; StringBuffer.append of a null
   * String inserts the text "null" into the question.
   */
  public final String formatDeleteSongQuestion(String fileName) {
    return new StringBuffer().append("Are you sure you want to delete ")
    .append(fileName).append(" from your phone?").toString();
  }

  /**
   * The single append makes the result identical to the literal sentence.
   */
  public final String getRedirectText() {
    return new StringBuffer().append( 
        "You are being redirected to the WAP browser.").toString(); 
  }

/**
 * The numbers are appended in decimal exactly as passed, with no unit conversion, so callers must
 * already supply megabytes; e.g. (12, 512) gives "Song Memory: 12 of 512 megabytes available".
 */
public final String formatSpaceUsage(long freeSpace, long totalSpace) {
  return new StringBuffer().append("Song Memory: ").append(freeSpace)
  .append(" of ").append(totalSpace)
  .append(" megabytes available").toString();
}

public final String getPleaseWaitTitle() {
  return "Please Wait...";
}

public final String getLoadingPageText() {
  return "Loading Page...";
}

/**
 * The \\n pieces are two-character backslash-n sequences, not newlines, so the message stays one
 * Java line unless the rendering code splits it; the app name and getAllMyMusicName are inserted
 * at call time.
 */
public final String getProcessingPurchaseText() {
  return new StringBuffer().append("\\BProcessing Purchase Request...\\b\\n")
  .append("Please do NOT exit the ").append(Strings.getAppName()).append(".")
  .append("\\n")
  .append("Upon approval, your song will be downloaded to \"")
  .append(getAllMyMusicName()).append("\".").toString();
}

public final String getLoadingSongInfoText() {
  return "\\BLoading Song Information...\\b";
}

public final String getLoadingLabel() {
  return new StringBuffer().append("\\BSearching ")
  .append(Strings.getAppName()).append("...").append("\\b").toString();
}

/**
 * Both counters are appended as given with no range check; e.g. (3, 10) gives "...Song 3 of 10 is
 * being loaded." after the \\B and \\b wrapped heading.
 */
public final String formatLoadingProgress(int curFile, int totalFiles) {
  return new StringBuffer().append("\\BLoading Music...\\b\\nSong ")
  .append(curFile).append(" of ").append(totalFiles)
  .append(" is being loaded.").toString();
}

public final String getVersionLabel() {
  return "Version";
}

public final String getConnectionHint() {
    return "\\BNo Network Coverage Available\\b";
}

public final String getExitCommand() {
  return new StringBuffer().append("Exit ").append(Strings.getAppName())
  .toString();
}

/**
 * Sentence pieces are concatenated as written, spaces included, around the app name from
 * Strings.getAppName.
 */
public final String getFirstStartHint() {
    return new StringBuffer().append("You need network coverage to start ")
           .append(Strings.getAppName()).append(" for the first time. ")
           .append(" Please try again later.").toString();
}

public final String getErrorLabel() {
    return "An error has occurred. Please try again later.";
}

public final String getMemoryHint() {
  return "Please make sure your memory card is properly inserted into your phone.";
}

public final String getHomeCommandAlt() {
  return new StringBuffer().append("Go to ").append(Strings.getAppName()).toString();	  
}

public final String getUpdateTitle() {
  return "Update Available";
}

public final String getUpdateHint() {
    return  new StringBuffer().append("There is a new update available for the ").append(Strings.getAppName())
    .append("! Would you like to download this free update?").toString();
}

/**
 * Built on each call so the current Strings.getAppName value is embedded after the \\B and \\b
 * wrapped "Warning".
 */
public final String getUpdateNote() {
  return new StringBuffer().append("\\BWarning\\b: You will need to download this update to continue using the ").append(Strings.getAppName()).append(".").toString();
}

public final String getExitKeyLabel() {
    return "Exit";
}

public final String getSearchBothLabel() {
    return "Search Both";
}

public final String getSearchArtistsLabel() {
    return "Search Artists";
}

public final String getSearchTitlesLabel() {
    return "Search Titles";
}

public final String getSearchTitle() {
    return "Search";
}

public final String getSearchForLabel() {
    return "Search for:";
}

public final String getInvalidSearchTitle() {
    return "Invalid Search";
}
public final String getInvalidSearchText() {
    return "Please enter the text you wish to search for.";
}

/**
 * Freshly allocated three-entry array per call, in the order Songs, Artists, Genres.
 */
public final String[] getLibraryTabNames() {
    return new String[] {
    "Songs",
    "Artists",
    "Genres"
    };
}

/**
 * The one overridable instance method here; this class returns null, so callers must treat null as
 * no command unless a subclass overrides it.
 */
public String getUserPackCommand() {
    return null;
}

public final String getFaqLabel() {
    return "Help";
}

public final String getAboutLabel() {
    return "Version";
}


///////////////////////////Playlists///////////////////////////////
public final String getNoMusicText() {
    return "No music found.";
}

public final String getEmptyPlaylistText() {
    return "No music in playlist.";
}

public final String getAddSongLabel() {
    return "Add to Playlist...";
}

public final String getRenamePlaylistTitle() {
    return "Rename Playlist";
}

public final String getRenameCommand() {
    return "Rename";
}

public final String getRenameButtonLabel() {
    return "Rename";
}

public final String getDeleteCommandAlt() {
    return "Delete";
}

public final String getBackCommandAlt() {
    return "Return to Player";
}

public final String getNewNamePrompt() {
    return "Enter a new name for this Playlist:";
}

public final String getCreatePlaylistLabel() {
    return "Create Playlist";
}

public final String getCreatePlaylistTitle() {
    return "Create Playlist";
}

public final String getDeletePlaylistTitle() {
    return "Delete Playlist";
}

public final String getCreatePlaylistEntry() {
    return "Create Playlist...";
}

public final String getNewPlaylistNamePrompt() {
    return "Name your new Playlist:";
}

public final String getPlaylistUpdatedTitle() {
    return "Playlist Updated";
}

 /**
  * The data argument is appended directly after "added to " with no trailing punctuation; a null
  * argument becomes the text "null".
  */
 public final String formatSongAddedText(String data) {
	 return new StringBuffer().append("This song has been added to ").append(data).toString();
 }
 
 public final String formatSongsAddedText(String data) {
	 return new StringBuffer().append("These songs have been added to ").append(data).toString();
 }

public final String getEmptyHint() {
  return new StringBuffer().append("You can buy music from the ")
  .append(Strings.getAppName()).append(", or you can load music from your PC.").toString();
}

/**
 * Embeds getAddSongLabel so the hint quotes the exact menu text, giving "...and select \"Add to
 * Playlist...\"." with the label in literal double quotes.
 */
public final String getPlaylistHint() {
    return new StringBuffer().append("To add music, go to ").append(getAllMyMusicName()).append(", highlight each song that you would like to add, and select \"").append(getAddSongLabel()).append("\".").toString();
}

/**
 * Ends with "by" and no trailing space; e.g. count 4 gives "All songs (4) by".
 */
public final String formatAllSongsBy(int count) {
    return new StringBuffer().append("All songs (").append(count).append(") by").toString();
}

/**
 * Same layout as formatAllSongsBy but ending in "of"; e.g. count 0 gives "All songs (0) of".
 */
public final String formatAllSongsOf(int count) {
    return new StringBuffer().append("All songs (").append(count).append(") of").toString();
}
///////////////////////////Playlists///////////////////////////////

public final String getMoveSongLabel() {
    return "Move Song";
}

public final String getRemoveCommand() {
    return "Remove";
}

public final String getMissingNameTitle() {
    return "Missing Name";
}

public final String getMissingNameText() {
    return "Please give your playlist a name.";
}

public final String getInvalidNameTitle() {
    return "Invalid Name";
}

public final String getInvalidNameText() {
    return "Invalid characters have been removed from your playlist name.";
}

public final String getDuplicateNameTitle() {
  return "Duplicate Name";
}

public final String getDuplicateNameText() {
    return "Another playlist already has that name.";
}

/**
 * The name is inserted between the comma-space and the question mark exactly as passed.
 */
public final String formatDeletePlaylistQuestion(String file) {
    return new StringBuffer().append("Are you sure you want to delete your playlist, ").append(file).append("?").toString();
}

///////////////////////////Delete////////////////////////

public final String getUnableDeleteHint() {
    return "You are unable to delete songs while playing";
}

/**
 * The artist string is inserted unchanged; an empty string leaves "all songs by  from your phone?"
 * with two adjacent spaces.
 */
public final String formatDeleteArtistQuestion(String artist) {
    return new StringBuffer().append("Are you sure you want to delete all songs by ").append(artist).append(" from your phone?").toString();
}

public final String formatDeleteGenreQuestion(String genre) {
    return new StringBuffer().append("Are you sure you want to delete all songs of genre ").append(genre).append(" from your phone?").toString();
}

public final String getDeleteHint() {
    // Wraps getAllMyMusicName in \\B and \\b and places the period after the closing marker.
    return new StringBuffer().append("The songs will still be in \\B").append(getAllMyMusicName()).append("\\b").append(".").toString();
}

public final String getConfirmDeleteSong() {
    return "Yes, delete the song";
}

public final String getConfirmDeleteSongs() {
    return "Yes, delete these songs";
}

public final String getDeleteErrorTitle() {
    return "Delete Error";
}

public final String getDeleteSongTitle() {
    return "Delete Song";
}

public final String getDeleteArtistTitle() {
    return "Delete Songs by Artist";
}

public final String getDeleteGenreTitle() {
    return "Delete Songs by Genre";
}

/**
 * Singular form; getRebuySongsWarning is the plural counterpart for multi-song deletes.
 */
public final String getRebuySongWarning() {
    return "\\BWarning\\b: To re-download this song, you may need to buy it again.";
}

public final String getRebuySongsWarning() {
    return "\\BWarning\\b: To re-download these songs, you may need to buy them again.";
}

public final String getNewPlaylistEntry() {
    return "New Playlist...";
}

public final String getAddSongTitle() {
    return "Add Song to Playlist";
}

public final String getAddSongsTitle() {
    return "Add Songs to Playlist";
}

public final String getChoosePlaylistForSong() {
    return "Select the Playlist to add the song to:";
}

public final String getChoosePlaylistForSongs() {
    return "Select the Playlist to add the songs to:";
}


public final String getSingleSongLabel() {
    return "Song not Downloaded";
}

public final String getMultiSongLabel() {
    return "Songs not Downloaded";
}

public final String getAndMoreInText() {
    return "...and more in ";
}

public final String getResumeCommand() {
 return "Download this song";  
}

public final String getResumeMultiCommand() {
    return "Download all songs";
}

public final String getNoPlayableTitle() {
    return "No Playable Songs";
}

public final String getNoPlayableText() {
    return "All songs in this playlist are either missing or unplayable.";
}

public final String getGettingPreviewText() {
    return "Getting Preview..."; 
}

public final String getDownloadingSongText() {
    return "Downloading Song...";
}

public final String getSongInfoTitle() {
    return "Song Information"; 
}

public final String getDownloadSongTitle() {
    return "Download Song"; 
}

public final String getReturnToAllMyMusicLabel() {
    return new StringBuffer().append("Return to ").append(getAllMyMusicName()).toString();
}

public final String getDownloadDoneTitle() {
    return "Song Downloaded";
}

public final String getDownloadCancelTitle() {
    return "Cancel Download";
}

public final String getDownloadCompleteText() {
    return "\\BDownload Complete\\b";
}

public final String getWhatNextText() {
    return "What would you like to do next?";
}

public final String getPlaybackCommand() {
    return "Play this Song"; 
}

public final String getOptionalCommand() {
    return "Learn about PC downloads"; 
}

public final String getCancelHint() {
    return "\\BDownload Cancelled\\b"; 
}

public final String getPurchaseRecordedText() {
    return "Your purchase has been recorded so you may download this later at your leisure."; 
}

public final String getDownloadLaterCommand() {
    return "Download later"; 
}

public final String getRetryDownloadCommand() {
    return "Re-try Download now"; 
}

public final String getLearnMoreCommand() {
    return "Tell me how to download later"; 
}

public final String getPlayMusicTitle() {
    return "Play Music";
}

public final String getLoadingSongText() {
    return "Loading Song...";
}

public final String getPauseLabel()  {
    return "Pause";
}

public final String getResumeLabel() {
    return "Resume";
}

public final String getShuffleOffLabel() {
    return "Turn off Shuffle";
}

public final String getShuffleLabel() {
    return "Shuffle Order";
}

public final String getRepeatOffLabel()  {
    return "Turn off Repeat";
}

public final String getRepeatLabel() {
    return "Repeat Song";
}

public final String getColorLabel() {
    return "Music Transmitter On";
}

public final String getLanguageLabel() {
    return "Music Transmitter Off";
}

public final String getNowPlayingCommand() {
    return "Now Playing";
}

/**
 * The leading empty append adds nothing; the result is \\* followed by "Pause".
 */
public final String getPausePreviewItem() {
    return new StringBuffer().append("").append("\\*").append("Pause").toString();
}

public final String getPreviewItem() {
    return new StringBuffer().append("").append("\\*").append("Preview").toString();
}

public final String getBuySongItem() {
    return new StringBuffer().append("").append("\\*").append("Buy Song").toString();
}

/**
 * Two parts: \\* then "Play", followed by an explanatory phrase enclosed between \\F and \\f.
 */
public final String getPlayOwnedItem() {
    return new StringBuffer().append("").append("\\*").append("Play").append("\\F").append("This song is already on your phone").append("\\f").toString();
}

/**
 * Same \\* and \\F...\\f layout as getPlayOwnedItem, with "Download" as the first part.
 */
public final String getDownloadPurchasedItem() {
    return new StringBuffer().append("").append("\\*").append("Download").append("\\F").append("You have purchased, but not downloaded, this song.").append("\\f").toString();
}

public final String getTellAFriendTitle(){
    return "Tell a Friend"; 
}

public final String getSendLabel() {
    return "Send"; 
}

public final String getSelectLabel() {
    return "Select"; 
}

public final String getInvalidPhoneText() {
    return "Invalid phone number"; 
}

public final String getDeliveryCancelledTitle() {
    return "Delivery Cancelled"; 
}

/**
 * Title and number are appended verbatim with no quoting or separator beyond the fixed words; null
 * arguments become "null".
 */
public final String formatNotSentText(String title, String number) {
return new StringBuffer().append("Your Recommendation ").append(title).append(" was not sent to ").append(number).toString(); 
}

public final String getDeliveryConfirmedTitle() {
    return "Delivery Confirmation"; 
}

/**
 * Mirrors formatNotSentText, swapping "was not sent" for "has been sent".
 */
public final String formatSentText(String title, String number) {
    return new StringBuffer().append("Your Recommendation ").append(title).append(" has been sent to ").append(number).toString(); 
}

public final String getAddMessageTitle() {
    return "Add Message"; 
}

/**
 * Returns a new ten-element array on each call; the first nine are ready-made messages and the
 * last entry, "Custom Message", is placed at index 9.
 */
public final String[] getMessageTexts(){
    return new String[]{
        "This song Rocks.",
	"Here's that song you asked me about.",
	"You have to hear this",
	"This song makes me think of you!",
	"I can't stop listening to this song.  Check it out.",
	"I know you are going to like this.",
	"I found a cool new band, check out their single.",
	"Here's the song we heard on the radio",
	"Remember when we used to listen to this song?",
	"Custom Message"
    };
}


}
