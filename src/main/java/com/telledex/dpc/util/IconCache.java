/*
 * Caches app icons as raw byte files, one per bundle identifier, in an "icons" folder under the
 * app's private files directory. putIcon creates that folder when needed and writes or overwrites
 * the file, getIcon reads the whole file back, and getLastModified reports the file's modification
 * time. All three methods build the same path from the context and identifier, so an icon is found
 * only under the exact identifier it was written with. Until putIcon has stored something, getIcon
 * and getLastModified return null.
 */
package com.telledex.dpc.util;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.tinylog.Logger;

public class IconCache {
    public static void putIcon(Context context, String bundleIdentifier, byte[] image) {

        // A null image leaves any icon already cached for this identifier untouched instead of
        // deleting it.
        if (image == null) {
            Logger.info("No icon to save for bundleIdentifier " + bundleIdentifier);
            return;
        }

        if (context == null) {
            Logger.warn("putIcon() - Context was null, returning");
            return;
        }

        // The path is built as filesDir/icons/<bundleIdentifier>, and getIcon and getLastModified
        // rebuild it the same way, so a change here must be made in all three methods.
        ContextWrapper imageContextCache = new ContextWrapper(context);
        File directory = new File(imageContextCache.getFilesDir().getPath() + File.separator + "icons" + File.separator);
        // Checks if directory exists, if not, creates new directory with specific path.
        if(!directory.exists()) {
            Logger.debug("created icon directory... beginning with image caching");
            directory.mkdirs();
        }
        File file = new File(directory.getPath() + File.separator + bundleIdentifier);

        if (file.exists()) {
            Logger.debug("Existing file: " + file.getName() + " will be overwritten.");
        } else {
            Logger.debug("New file: " + file.getName() + " will be written.");
        }

        // Opening the stream truncates an existing file, so the new bytes fully replace the old
        // icon. Write failures are only logged, and the caller gets no signal.
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(image, 0, image.length);
        } catch (FileNotFoundException e) {
            Logger.debug("An FileNotFoundException occurred while persisting app icon. Exception follows...");
            Logger.debug(e.getMessage());
        } catch (IOException e) {
            Logger.error("An IOException occurred while persisting app icon. Exception follows...");
            Logger.error(e.getMessage());
        } catch (Exception e) {
            Logger.error("An Exception occurred while persisting app icon. Exception follows...");
            Logger.error(e.getMessage());
        }
    }

    public static byte[] getIcon(Context context, String bundleIdentifier) {

        if (context == null) {
            Logger.warn("getIcon() - Context was null, returning null");
            return null;
        }

        ContextWrapper imageContextCache = new ContextWrapper(context);
        File directory = new File(imageContextCache.getFilesDir().getPath() + File.separator + "icons" + File.separator);
        File file = new File(directory.getPath() + File.separator + bundleIdentifier);
        // A missing file is not treated as an error: it falls through to the null return, the same
        // result as a read failure.
        if (file.exists()) {
            Logger.debug("icon found... reading from filesystem.");
            try (FileInputStream inputstream = new FileInputStream(file); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                int nRead;
                // Copies in 8196-byte chunks until read returns -1 at end of file, so an icon of
                // any size comes back whole, and an empty file yields an empty array rather than
                // null.
                byte[] data = new byte[8196];
                while ((nRead = inputstream.read(data, 0, data.length)) > 0) {
                    buffer.write(data, 0, nRead);
                }
                Logger.debug("Icon successfully read, proceeding...");
                return buffer.toByteArray();
            } catch (FileNotFoundException e) {
                Logger.debug("An FileNotFoundException occurred while persisting app icon. Exception follows...");
                Logger.debug(e.getMessage());
            } catch (IOException e) {
                Logger.error("An IOException occurred while persisting app icon. Exception follows...");
                Logger.error(e.getMessage());
            }
        }

        return null;
    }

    /**
     * Returns the file's modification time, which each successful putIcon write refreshes, or null
     * when nothing is cached for the identifier.
     */
    static Date getLastModified(Context context, String bundleIdentifier) {
        ContextWrapper imageContextCache = new ContextWrapper(context);
        File directory = new File(imageContextCache.getFilesDir().getPath() + File.separator + "icons" + File.separator);
        File file = new File(directory.getPath() + File.separator + bundleIdentifier);
        if (file.exists()) {
            Date lastDateModified = new Date(file.lastModified());
            Logger.debug("File last modified @ : " + lastDateModified.toString());
            return lastDateModified;
        }
        return null;
    }
}
