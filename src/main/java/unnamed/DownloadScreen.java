/*
 * Downloads purchased songs to the memory card while showing a progress screen, all on the thread
 * that constructs it. A "2:" request sends the purchase URL to the server, writes the returned tag
 * and header to a new file, then streams the media. A "ResumeDownload" request walks its list of
 * partial files and continues each one, either from its saved size or from scratch. Both paths end
 * in streamToFile, which makes this screen current, fills the file, renames it and reports
 * completion. The pause and back handlers read fileName, partIndex and progress, and stop the
 * worker through stopAndCleanup.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.ConnectionClosedException;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DownloadScreen extends WidgetCanvas {
    private static final Image emptyImage = null;
    /**
     * The only command this screen adds, and only once streamToFile starts; commandAction compares
     * against this instance by identity.
     */
    private static final Command backCommand = new Command(PageTemplates.DEFAULT.getCancelLabel(), Command.BACK, 0);
    private final int[] fillColors = PageTemplates.getFadeUpColors();
    private final int[] borderColors = PageTemplates.getGradientColorsA();
    /**
     * Set to the current thread at the start of each download method, so stopAndCleanup can
     * interrupt it when called from another thread.
     */
    private Thread workerThread = null;
    /**
     * Copied from the media stream's getProgress after each write; paint and the back handler
     * treat 100 as finished.
     */
    private int progress = 0;
    /**
     * Empty until streaming begins. It changes from the kzi name to the koz name once the body is
     * complete, which is how the pause handler tells a partial file from a finished one.
     */
    private String fileName = "";
    private Image coverCache = null;
    private String statusText;
    private String songTitle;
    private TagFormatter songInfo;
    private Image coverArt;
    private final String requestUrl;
    private final String[] urlParts;
    /**
     * Left at the current or failing part, so pause and cancel can rebuild the remaining list from
     * this index.
     */
    private int partIndex = 0;

    public DownloadScreen(String requestUrl) throws Exception {
        this.requestUrl = requestUrl;
        // A count of -1 keeps every token, so urlParts holds all the semicolon-separated,
        // unescaped parts after the scheme.
        urlParts = UrlParams.getParams(UrlParams.getScheme(this.requestUrl), this.requestUrl, -1);
        if (this.requestUrl.startsWith("2:") && urlParts.length > 0) {
            // A false result means the server answered with a page, which is already shown, so no
            // completion page follows.
            if (!hasMarqueeText(urlParts[0]))
                return;
            new ListCanvas(null, CatalogEntry.parse(PageTemplates.DEFAULT.buildDownloadComplete(songTitle,
                    FileSystem.musicDirectory + fileName, PageTemplates.DEFAULT.getContinueShoppingLabel())));
        } else if (this.requestUrl.startsWith("ResumeDownload") && urlParts.length > 0) {
            String lastLabel, linkLabel;
            lastLabel = JukeBox.m_this.topOfStack();
            // The completion page's link label depends on the previous screen: the music menu or
            // playlist browser, a playlist editor, or otherwise the shop.
            linkLabel = (lastLabel.startsWith("0:MM") || lastLabel.startsWith("BrowsePlaylists")) ? PageTemplates.DEFAULT.getBackCommandAlt()
                    : ((lastLabel.startsWith("PlaylistEditor") || lastLabel.startsWith("ArtistsPlaylistEditor") || lastLabel.startsWith("GenresPlaylistEditor")) ? PageTemplates.DEFAULT.getReturnToAllMyMusicLabel() : PageTemplates.DEFAULT.getContinueShoppingLabel());
            // The loop writes the field itself, so the pause and cancel handlers see the part in
            // progress. It stops at the first part whose reply was a page instead of media.
            for (partIndex = 0; partIndex < urlParts.length; ++partIndex)
                if (!downloadPart(urlParts[partIndex], linkLabel))
                    return;
            new ListCanvas(null, CatalogEntry.parse(
                    PageTemplates.DEFAULT.buildDownloadComplete(songTitle, FileSystem.musicDirectory + fileName, linkLabel)));
        } else
            throw new IOException("DownloadManager unknown InputStream type: " + this.requestUrl);
    }

    private boolean hasMarqueeText(String downloadUrl) throws Exception {
        Log.out.println("DownloadManager " + downloadUrl);
        workerThread = Thread.currentThread();
        String najaxParser;
        PListManager pListManager;
        // Keeps 100000 bytes of the card free. For example, 250000 available gives a limit of
        // 150000, while 80000 available gives 1, so the value stays positive.
        long limit = FileSystem.getMusicAvailableSize();
        if (limit > 100000)
            limit -= 100000;
        else
            limit = 1;
        JukeBox.WaitScreen waitScreen = JukeBox.m_this.m_waitScreen;
        if (waitScreen != null) {
            waitScreen.updateCommands(false);
            waitScreen.message = PageTemplates.DEFAULT.getProcessingPurchaseText();
        }
        najaxParser = downloadUrl;
        pListManager = new PListManager(ServiceUrls.getPurchaseUrlWithFileSpace(
                downloadUrl, limit));
        // Any entries mean the server returned a page instead of a media link. That page is shown
        // and no file is created.
        if (pListManager.entries.length > 0) {
            new ListCanvas(null, pListManager.entries[0]);
            return false;
        }
        RobustHttpInputStream mediaStream = null;
        FileConnection fileConnection = null;
        OutputStream fileWriter = null;

        try {
            // The tag and header come off the front of the stream at offset 0 and are written
            // unchanged to the new file before the body is copied.
            mediaStream = new RobustHttpInputStream(pListManager.getMediaUrl(), 0);

            Id3Tag id3Tag = new Id3Tag();
            id3Tag.read(mediaStream);
            songTitle = id3Tag.getTitle("");
            songInfo = new TagFormatter(songTitle, id3Tag.getArtist(""),
                    id3Tag.getAlbum(""), id3Tag.getLength());
            coverArt = id3Tag.getImage(emptyImage);

            KozHeader kozHeader = new KozHeader();
            kozHeader.read(mediaStream);
            InterruptibleThread.checkInterrupt();

            JukeBox.m_this.m_songCache.invalidate();

            // The file is created under the kzi name. streamToFile renames it to the koz name only
            // after the full body is written.
            String ktid = FileSystem.findFreeFileName(id3Tag);

            fileConnection = FileSystem.openConnection(FileSystem.musicDirectory + UrlHelper.toKziName(ktid));
            fileConnection.create();
            fileWriter = fileConnection.openOutputStream();

            id3Tag.write(fileWriter);
            kozHeader.write(fileWriter);

            // Set before streaming, so paint can scroll the text as soon as the screen appears.
            statusText = pListManager.getDownloadMarquee();
            streamToFile(ktid, najaxParser, Crypt.getDecryptedKtid(id3Tag, kozHeader), mediaStream, fileWriter, fileConnection);
        } catch (ConnectionClosedException any) {
            stopAndCleanup();
            throw new TaggedIOException(any, PageTemplates.DEFAULT.buildUnableToReadMemoryCard(any.toString()));
        } catch (Exception any) {
            stopAndCleanup();
            throw any;
        } finally {
            // Each close has its own try, so a failure closing one resource does not leave the
            // others open.
            try {
                if (fileWriter != null)
                    fileWriter.close();
            } catch (Exception allowed) {
            }
            try {
                if (fileConnection != null)
                    fileConnection.close();
            } catch (Exception allowed) {
            }
            try {
                if (mediaStream != null)
                    mediaStream.close();
            } catch (Exception allowed) {
            }
        }
        return true;
    }

    /**
     * Continues one partial file at path ktid. The saved header yields the key sent for the
     * download URL, and the body is then either rewritten from the start or appended.
     */
    private boolean downloadPart(String ktid, String buttonLabel) throws Exception {
        Log.out.println("DownloadManager " + ktid);
        workerThread = Thread.currentThread();
        long limit = FileSystem.getMusicAvailableSize();
        if (limit > 100000)
            limit -= 100000;
        else
            limit = 1;
        PListManager pListManager;
        RobustHttpInputStream mediaStream = null;
        FileConnection fileConnection = null;
        OutputStream fileWriter = null;

        try {
            // readHeader also refreshes songTitle, songInfo and coverArt from the saved file, so
            // the screen shows the right song.
            String tskp = readHeader(ktid, fileConnection, mediaStream);

            pListManager = new PListManager(ServiceUrls.getDownloadUrl(tskp));
            if (pListManager.entries.length > 0) {
                new ListCanvas(null, pListManager.entries[0]);
                return false;
            }
            InterruptibleThread.checkInterrupt();

            JukeBox.m_this.m_songCache.invalidate();

            // A non-null flush-cache value rebuilds the file: it is truncated to zero and the tag
            // and header are written again from the fresh stream.
            if (pListManager.getFlushCache() != null) {
                mediaStream = new RobustHttpInputStream(pListManager.getMediaUrl(), 0);

                Id3Tag id3Tag = new Id3Tag();
                id3Tag.read(mediaStream);

                KozHeader kozHeader = new KozHeader();
                kozHeader.read(mediaStream);
                InterruptibleThread.checkInterrupt();

                fileConnection = FileSystem.openConnection(ktid);
                fileConnection.truncate(0);
                fileWriter = fileConnection.openOutputStream();

                id3Tag.write(fileWriter);
                kozHeader.write(fileWriter);
            } else {
                fileConnection = FileSystem.openConnection(ktid);
                // When appending from the current size, a 40000-byte file gets its writer opened
                // at offset 40000 and the media requested from byte 40000, so the two stay
                // aligned.
                int kozOffset = (int) fileConnection.fileSize();
                fileWriter = fileConnection.openOutputStream(kozOffset);
                InterruptibleThread.checkInterrupt();
                mediaStream = new RobustHttpInputStream(pListManager.getMediaUrl(), kozOffset);
            }

            // Only the bytes still to come are checked. For example, a total of 500000 at offset
            // 40000 needs a limit of at least 460000; otherwise an insufficient-space page with
            // the chosen link label is raised.
            if (limit < mediaStream.totalLength - mediaStream.offset) {
                throw new TaggedIOException(null,
                        PageTemplates.DEFAULT.buildInsufficientSpaceResume(songTitle, buttonLabel));
            }
            InterruptibleThread.checkInterrupt();

            statusText = pListManager.getDownloadMarquee();
            streamToFile(FileSystem.getNameWithoutExtension(ktid), pListManager.getMediaId(), tskp, mediaStream, fileWriter, fileConnection);
        } catch (ConnectionClosedException any) {
            stopAndCleanup();
            throw new TaggedIOException(any, PageTemplates.DEFAULT.buildUnableToReadMemoryCard(any.toString()));
        } catch (Exception any) {
            stopAndCleanup();
            throw any;
        } finally {
            try {
                if (mediaStream != null)
                    mediaStream.close();
            } catch (Exception allowed) {
            }
            try {
                if (fileWriter != null)
                    fileWriter.close();
            } catch (Exception allowed) {
            }
            try {
                if (fileConnection != null)
                    fileConnection.close();
            } catch (Exception allowed) {
            }
        }
        return true;
    }

    /**
     * Stops the worker and pushes a URL that restarts from the current position: a partial file is
     * resumed, and a finished one leads to the completion page.
     */
    public final void pauseApplication() {
        Log.out.println("DownloadManager.pauseApplication");
        try {
            stopAndCleanup();
            if (requestUrl.startsWith("2:")) {
                if (UrlHelper.isKziFile(fileName))
                    JukeBox.m_this.pushUrl("ResumeDownload:"
                            + UrlParams.escapeUrl(FileSystem.musicDirectory + fileName));
                else
                    JukeBox.m_this.pushUrl(PageTemplates.DEFAULT.buildDownloadComplete(songTitle,
                            FileSystem.musicDirectory + fileName, PageTemplates.DEFAULT.getContinueShoppingLabel()));
            } else if (requestUrl.startsWith("ResumeDownload")) {
                // resume from the part not yet renamed to .koz, else from the next one
                if (UrlHelper.isKziFile(fileName) || (partIndex < urlParts.length
                        && !fileName.equals(UrlHelper.toKozName(FileSystem.getNameWithoutExtension(urlParts[partIndex])))))
                    JukeBox.m_this.pushUrl("ResumeDownload:"
                            + UrlParams.joinEscapedFrom(urlParts, partIndex));
                else if (partIndex + 1 < urlParts.length) {
                    // This branch runs when the current part is already finished. For parts [a, b]
                    // with partIndex 0 and fileName equal to a's koz name, it resumes with b
                    // alone. With partIndex 1 and b finished, 2 is not below 2, so the completion
                    // page is pushed instead.
                    JukeBox.m_this.pushUrl("ResumeDownload:"
                            + UrlParams.joinEscapedFrom(urlParts, partIndex + 1));
                } else
                    JukeBox.m_this.pushUrl(PageTemplates.DEFAULT.buildDownloadComplete(songTitle,
                            FileSystem.musicDirectory + fileName, PageTemplates.DEFAULT.getContinueShoppingLabel()));
            }
        } catch (Exception e) {
            JukeBox.m_this.handleException(e, "DownloadManager.pauseApplication");
        }
    }

    public final void commandAction(Command c, Displayable d) {
        Log.out.println("DownloadManager.commandAction " + c.getLabel());
        try {
            if (c == backCommand) {
                // The worker is interrupted before any navigation.
                stopAndCleanup();
                // A progress of 100 means every byte was copied, so this is a plain back.
                // Otherwise the cancel page receives the file path, or for a resume the parts from
                // partIndex onward.
                if (progress == 100)
                    JukeBox.m_this.backUrl();
                else if (requestUrl.startsWith("2:"))
                    JukeBox.m_this.gotoUrl(null, PageTemplates.DEFAULT.buildDownloadCancel(songTitle,
                            UrlParams.escapeUrl(FileSystem.musicDirectory + fileName)));
                else if (requestUrl.startsWith("ResumeDownload"))
                    JukeBox.m_this.gotoUrl(null,
                            PageTemplates.DEFAULT.buildDownloadCancel(songTitle, UrlParams.joinEscapedFrom(urlParts, partIndex)));
            }
        } catch (Exception e) {
            JukeBox.m_this.handleException(e, "DownloadManager.commandAction " + c.getLabel());
        }
    }

    /**
     * The screen is made current only inside streamToFile, after songInfo is set, so paint reads
     * it without a null check.
     */
    public final void paint(Graphics g) {
        g.setColor(textColor);

        int h = getHeight();
        int w = getWidth();
        drawBackground(g, w, h);

        int lineH = baseFont.getHeight();
        // The footer reserves two text lines plus 13 pixels for the progress bar and the status
        // text; barTop is its upper edge.
        int barTop = drawFooterBar(g, w, h, 2 * lineH + 13, fillColor);
        g.setFont(baseFont);
        int y = drawTitle(g, PageTemplates.DEFAULT.getDownloadSongTitle(), 0, 0, w, 0);

        // Text area of download screen. While downloading it shows the
        // song lines, the cover art and a progress bar; afterwards only
        // the title and a separator line.
        // Set aside 5 pixels on the left edge.
        if (progress < 100) {
            int bottomY = drawFormattedText(g, songInfo.prefix, 5, y, w - 5, 2);
            bottomY = drawFormattedText(g, songInfo.formatted, 5, bottomY, w, 1);
            if (coverArt != null) {
                int imageX = 5;
                int imageY = bottomY + 5;
                // The scaled cover is kept in coverCache and fitted to the width less 25 and the
                // height between the text and the bar, less a 5-pixel margin.
                coverCache = getScaledImage(coverCache, coverArt, w - 25, barTop - imageY - 5);
                drawImageFrame(g, imageX, imageY, coverCache);
            }
            // The bar is inset 5 pixels on each side, so its width is w - 10.
            drawDualProgressBar(g, 5, barTop + 2, w - 5 - 5,
                    lineH, progress,
                    PageTemplates.DEFAULT.getDownloadingSongText(), fillColors, borderColors);
        } else {
            y = drawFormattedText(g, songInfo.prefix, 5, y, w - 5, 1);
            y += lineH / 2;
            g.drawLine(2, y, w - 4, y);
        }

        // Scrolling status text below the progress bar
        if (statusText != null && statusText.length() > 0) {
            // Placed one line plus 8 pixels below barTop, under the progress bar.
            drawScrollingText(g, statusText, 5, barTop + lineH + 8, w, true);
        }
    }

    public final void keyRepeated(int keyCode) {
        switch (getGameAction(keyCode)) {
            // Repeat only the up and down keys
            case Canvas.UP:
            case Canvas.DOWN:
                keyPressed(keyCode);
                break;
            // Eat all other game action keys
            default:
                break;
        }
    }

    /**
     * This only logs; repeated up and down keys also end here.
     */
    public final void keyPressed(int keyCode) {
        Log.out.println("DownloadManager.keyPressed " + keyCode);
    }

    /**
     * Reads the tag and header from the start of the saved file, fills the song display fields,
     * and returns the key that Crypt derives from both. The file is closed before any network
     * request.
     */
    private String readHeader(String ktid, FileConnection fileConnection,
                              InputStream mediaStream) throws Exception {
        fileConnection = FileSystem.openConnection(ktid);
        Id3Tag id3Tag = new Id3Tag();
        KozHeader kozHeader = new KozHeader();
        try {
            mediaStream = fileConnection.openInputStream();

            id3Tag.read(mediaStream);
            songTitle = id3Tag.getTitle("");
            songInfo = new TagFormatter(songTitle, id3Tag.getArtist(""),
                    id3Tag.getAlbum(""), id3Tag.getLength());
            coverArt = id3Tag.getImage(emptyImage);

            kozHeader.read(mediaStream);
        } finally {
            if (mediaStream != null)
                mediaStream.close();
            fileConnection.close();
        }
        InterruptibleThread.checkInterrupt();

        String tskp = Crypt.getDecryptedKtid(id3Tag, kozHeader);
        Log.out.println("cuid=" + VariableCache.getVariable("CUID") +
                " ktid=" + id3Tag.getText("KTID", null) + " tskp=" + tskp);
        return tskp;
    }

    /**
     * Shows this screen with its back command, copies the rest of mediaStream into fileWriter,
     * renames the file, and reports completion to the server.
     */
    private void streamToFile(String ktid, String najaxParser, String tskp,
                              RobustHttpInputStream mediaStream, OutputStream fileWriter,
                              FileConnection fileConnection) throws Exception {
        // Set before the screen appears, so pause and cancel refer to this partial file.
        fileName = UrlHelper.toKziName(ktid);

        inputHandler.addEntry(backCommand, null);
        inputHandler.apply();
        setCommandListener(this);
        resetScrollTimer();
        JukeBox.m_this.setCurrentDisplayable(this);

        byte[] byteBuf = new byte[32 * 1024];
        int bytesRead;
        int bytesTotal;
        boolean endOfStream = false;

        // Each pass fills the 32 KB buffer as far as the stream allows, then writes once. A short
        // last chunk, such as 10000 bytes before -1, is written and ends the loop. A pass that
        // reads nothing ends it at once.
        while (!endOfStream) {
            for (bytesTotal = 0; bytesTotal < byteBuf.length; bytesTotal += bytesRead)
                if ((bytesRead = mediaStream.read(byteBuf, bytesTotal,
                        byteBuf.length - bytesTotal)) == -1) {
                    endOfStream = true;
                    break;
                }
            if (bytesTotal == 0)
                break;
            fileWriter.write(byteBuf, 0, bytesTotal);
            progress = mediaStream.getProgress();
        }

        // The rename marks the file complete; a file still under the kzi name is what the pause
        // handler resumes.
        fileConnection.rename(UrlHelper.toKozName(ktid));
        fileName = UrlHelper.toKozName(ktid);

        // The object is built only for the completion request and is not kept.
        new PListManager(ServiceUrls.getPurchaseDoneUrl(najaxParser, tskp));
    }

    /**
     * Removes the screen's commands. The worker is interrupted only when this is called from
     * another thread, such as during back or pause handling. From the worker's own catch blocks,
     * the exception does the stopping.
     */
    private void stopAndCleanup() throws Exception {
        Log.out.println("DownloadManager.stop_and_cleanup");
        inputHandler.clear();
        if (workerThread != null && workerThread != Thread.currentThread()) {
            workerThread.interrupt();
            workerThread = null;
        }
    }
}
