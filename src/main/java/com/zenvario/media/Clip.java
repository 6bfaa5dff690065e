package com.zenvario.media;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;

/**
 * A media clip.
 */
public class Clip {

    public int startOffset;
    public int endOffset;
    private String resourceName = null;
    private String mimeType = null;
    private byte[] mediaData = null;
    public javax.microedition.media.Player preloadedPlayer = null;
    public javax.microedition.media.Player primaryPlayer = null;
    public javax.microedition.media.Player secondaryPlayer = null;

    private static boolean permissionChecksEnabled = false;
    private static boolean creatingPlayer = false;

    public static void registerPlayerCreation () {
        if (!creatingPlayer) { permissionChecksEnabled = true; }
    }
    public static boolean sprintPermissionChecksEnabled () { return permissionChecksEnabled; }


    /**
     * Constructor. Create from the data of a media file.
     *
     * The following MIME-Types are supported: "audio/midi", "audio/vnd.qcelp"
     *
     * @param mediaData      the media data
     * @param mimeType       MIME type of the file
     * @param startOffset    start of playback
     * @param endOffset      end of playback
     */
    public Clip(byte[] mediaData, String mimeType, int startOffset, int endOffset) throws IOException {
        if (mediaData == null || mimeType == null) { throw new IOException("Resource or MIME is null"); }
        if (!mimeType.toLowerCase().equals("audio/midi") && !mimeType.toLowerCase().equals("audio/vnd.qcelp")) { throw new IOException("Invalid MIME type"); }
        this.mediaData = mediaData;
        this.mimeType = mimeType;
        if (startOffset < 0) { startOffset = 0; }
        this.startOffset = startOffset;
        if (endOffset < 0) { endOffset = 0; }
        this.endOffset = endOffset;

        preloadedPlayer = createPlayer();
    }

    /**
     * Constructor. Create from resource name and MIME-Type.
     *
     * Resource names beginning with "resource:" are resources. These
     * resources are included inside the JAR archive.
     * All other resource names are URLs.
     *
     * The following MIME-Types are supported: "audio/midi", "audio/vnd.qcelp"
     *
     * @param name        resource name or URL
     * @param mimeType       MIME type of the file
     * @param startOffset    start of playback
     * @param endOffset      end of playback
     */
    public Clip(String name, String mimeType, int startOffset, int endOffset) throws IOException {
        if (name == null || mimeType == null) { throw new IOException("Resource is null"); }
        String lowerName = name.toLowerCase();
        String lowerMimeType = mimeType.toLowerCase();
        if (!lowerName.startsWith("resource:") && !lowerName.toLowerCase().startsWith("http:")) { throw new IOException("Resource is not supported: " + name); }
        if ((!lowerName.endsWith(".mid") || !lowerMimeType.equals("audio/midi")) && (!lowerName.endsWith(".qcp") || !lowerMimeType.equals("audio/vnd.qcelp"))) { throw new IOException("MIME type does not match with resource or is not supproted: " + mimeType); }
        this.resourceName = name;
        this.mimeType = mimeType;
        if (startOffset < 0) { startOffset = 0; }
        this.startOffset = startOffset;
        if (endOffset < 0) { endOffset = 0; }
        this.endOffset = endOffset;
        
        preloadedPlayer = createPlayer();
    }


    /**
     * Get the primary player assoziated with the clip.
     *
     * If the player was not created yet, a new player will be created.
     *
     * @return the primary player assoziated with the clip or
     *      <code>null</code> if the creation of the player failed
     */
    public final javax.microedition.media.Player getPrimaryPlayer() throws IOException {
        if (this.primaryPlayer == null) { this.primaryPlayer = createPlayer(); }
        return this.primaryPlayer;
    }



    /**
     * Get the secondary player assoziated with the clip.
     * 
     * If the player was not created yet, a new player will be created.
     * 
     * @return the secondary player assoziated with the clip or
     *      <code>null</code> if the creation of the player failed
     */
    public final javax.microedition.media.Player getSecondaryPlayer() throws IOException {
        if (this.secondaryPlayer == null) { this.secondaryPlayer = createPlayer(); }
        return this.secondaryPlayer;
    }



    /**
     * Create a player from the values of <code>resourceName</code>,
     * <code>mimeType</code> and <code>mediaData</code>.
     * 
     * @return the player that was created or <code>null</code> if the
     *      operation failed
     */
    private javax.microedition.media.Player createPlayer() throws IOException {
        javax.microedition.media.Player p = null;
        InputStream is = null;
        if (this.preloadedPlayer != null) {
            p = this.preloadedPlayer;
            this.preloadedPlayer = null;
            return p;
        }
        try {
            if (this.resourceName != null) {
                if (this.resourceName.toLowerCase().startsWith("resource:")) {
                    is = getClass().getResourceAsStream("/" + this.resourceName.substring(9));
                    creatingPlayer = true;
                    p = Manager.createPlayer(is, this.mimeType);
                    creatingPlayer = false;
                } else {
                    creatingPlayer = true;
                    p = Manager.createPlayer(this.resourceName);
                    creatingPlayer = false;
                }
            } else if (this.mediaData != null) {
                is = new ByteArrayInputStream(mediaData);
                creatingPlayer = true;
                p = Manager.createPlayer(is, this.mimeType);
                creatingPlayer = false;
            }
        } catch (SecurityException se) {
            System.out.println ("SecurityException " + se.getMessage());
            se.printStackTrace();
        } catch (Exception e) {
            if (is != null) { is.close(); }
            throw new IOException("Can not load resource.");
        }
        try {
            if (p != null) {
                p.prefetch();
                p.realize();
            }
            if (is != null) { is.close(); }
        } catch (Exception e) {
            System.out.println("Creation of player for clip failed");
            if (p != null) { p.close(); p = null; }
            try { if (is != null) { is.close(); } } catch (IOException ce) { }
        }

        return p;
    }


    /**
     * Close and delete the primary player
     */
    public final void closePrimaryPlayer() {
        if (this.primaryPlayer != null) {
            this.primaryPlayer.close();
            this.primaryPlayer = null;
        }
    }


    /**
     * Close and delete the secondary player
     */
    public final void closeSecondaryPlayer() {
        if (this.secondaryPlayer != null) {
            this.secondaryPlayer.close();
            this.secondaryPlayer = null;
        }
    }

}
