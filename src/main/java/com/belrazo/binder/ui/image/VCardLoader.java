/*
 * Loads a vCard file on a background thread and hands the first card to a Callback on the main
 * thread. doInBackground runs parse, and its result passes through onPostExecute to deliver. In
 * large-size mode, parse reads the file itself through readUnfoldedLine, which shares the reader
 * and pendingLine fields with it. It keeps the first PHOTO; line out of the text given to Ezvcard
 * and decodes that photo separately; otherwise the whole file is parsed at once. The kept photo is
 * scaled down and re-encoded when either side exceeds 360 pixels.
 */
package com.belrazo.binder.ui.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.belrazo.binder.ui.util.FileUtils;
import com.belrazo.binder.ui.util.ImageUtils;
import com.belrazo.util.Log;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Photo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * representation of an loader for VCard file
 */
public class VCardLoader extends AsyncTask<String, Object, VCard> {
    private static String TAG = VCardLoader.class.getName();

    private VCardLoader.Callback callback;
    /**
     * When true, parse reads the file line by line and handles the photo line separately instead
     * of reading the whole file at once.
     */
    private boolean largeSize = false;

    /**
     * Opened by parse in large-size mode and read by readUnfoldedLine, so it must be set before
     * readUnfoldedLine is called.
     */
    private BufferedReader reader = null;
    /**
     * Last physical line read that may still receive continuation lines; readUnfoldedLine returns
     * it only after seeing the next line, so it carries over between calls.
     */
    private String pendingLine;

    @Override
    protected VCard doInBackground(String... params) {
        // Runs on the worker thread; only the first path in params is used.
        return parse(params);
    }

    @Override
    protected void onPostExecute(VCard loaded) {
        // Runs on the main thread with parse's result, which is null whenever the path, the read
        // or the parse fails.
        deliver(loaded);
    }

    /**
     * Callback for the vCard Loader
     */
    public interface Callback {
        /**
         * Callback after loading contact
         */
        void onLoaded(VCard vcard);
    }

    public VCardLoader(boolean isLargeSize, VCardLoader.Callback callBack) {
        this.callback = callBack;
        this.largeSize = isLargeSize;
    }

    /**
     * Parse the contact file.
     *
     * @return vcard
     */
    protected VCard parse(String... paths) {
        VCard vCard = null;
        // Only the first argument is read; an empty array would throw here.
        String path = paths[0];

        if (path == null || path.isEmpty()) {
            Log.e(TAG, "Contact file path is empty.");
        } else {
            String content = null;
            StringBuilder photoContentBuilder = null;

            if (largeSize) {
                try {
                    reader = new BufferedReader(new FileReader(path));
                    String line;
                    StringBuilder contentBuilder = new StringBuilder();
                    // Each iteration gets one logical line with folded continuations already
                    // joined, so a multi-line base64 photo arrives as a single string.
                    while ((line = readUnfoldedLine()) != null) {
                        // Only the first photo line is kept aside; later photo lines are dropped
                        // from both the photo and the content, and none of them reach Ezvcard,
                        // which keeps the large base64 text out of its parse.
                        if (line.contains("PHOTO;")) {
                            if (photoContentBuilder == null) {
                                photoContentBuilder = new StringBuilder();
                                photoContentBuilder.append(line);
                            }
                        } else {
                            contentBuilder.append(line + "\n");
                        }
                        // Stops at the end of the first card, so lines of any later cards are
                        // never read.
                        if (line.contains("END:VCARD")) {
                            break;
                        }
                    }
                    reader.close();
                    content = contentBuilder.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                    // An I/O failure ends up delivering null to the callback.
                    return null;
                }

            } else {
                content = FileUtils.readFileAsString(path);
            }

            if (content == null) {
                Log.e(TAG, "Can not get VCF file content.");
            } else {
                // Only the first card of the parsed text is used.
                vCard = Ezvcard.parse(content).first();
                if (vCard == null) {
                    Log.e(TAG, "VCard is null, can not parse VCF file content.");
                } else {
                    if (largeSize && photoContentBuilder != null) {
                        // A set-aside photo line without one of these encoding markers is ignored,
                        // so the card gets no photo at all.
                        if (photoContentBuilder.toString().contains("ENCODING=BASE64")
                                || photoContentBuilder.toString().contains("ENCODING=B")
                                || photoContentBuilder.toString().contains("ENCODING=base64")
                                || photoContentBuilder.toString().contains("ENCODING=b")) {
                            // The substring starts at the first colon, which separates the
                            // property's parameters from its value, and includes that colon in the
                            // text passed to the decoder.
                            byte[] binaryData = Base64.decodeBase64(photoContentBuilder.substring(photoContentBuilder.indexOf(":"), photoContentBuilder.length()).getBytes());
                            Bitmap b = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                            // limit the bitmap max size
                            if(b != null && (b.getWidth() > 360 || b.getHeight() > 360)) {
                                // For example, a 720x480 image exceeds 360 in width and is scaled,
                                // while a 360x360 image is kept as decoded because both checks are
                                // strict.
                                Bitmap newB = ImageUtils.scaleBitmap(b, 360,360);
                                binaryData = ImageUtils.toByteArray(newB);
                                if(newB != null) {
                                    newB.recycle();
                                }
                            }

                            if(b != null) {
                                b.recycle();
                            }

                            // The bytes are tagged as JPEG whether or not they were re-encoded.
                            Photo photo = new Photo(binaryData, ezvcard.parameter.ImageType.JPEG);
                            vCard.addPhoto(photo);
                        }
                    } else {
                        // Reached in normal mode, or in large-size mode when no PHOTO; line was
                        // set aside; only the first photo of the card is examined.
                        List<Photo> photos = vCard.getPhotos();
                        if (photos != null && !photos.isEmpty()) {
                            Photo photo = photos.get(0);
                            ezvcard.parameter.ImageType type = photo.getContentType();
                            byte[] data = photo.getData();
                            Bitmap b = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                            // limit the bitmap max size
                            if(b != null && (b.getWidth() > 360 || b.getHeight() > 360)) {
                                Bitmap newB = ImageUtils.scaleBitmap(b, 360,360);
                                data = ImageUtils.toByteArray(newB);
                                // The scaled bytes replace the photo's data while keeping its
                                // original content type.
                                photo.setData(data, type);
                                if(newB != null) {
                                    newB.recycle();
                                }
                            }

                            if(b != null) {
                                b.recycle();
                            }
                        }
                    }

                }
            }
        }
        return vCard;
    }

    /**
     * Callback after loading contact
     */
    protected void deliver(VCard vcard) {
        // Runs the AsyncTask default before notifying; without a callback the result is simply
        // discarded.
        super.onPostExecute(vcard);
        if (callback != null) {
            callback.onLoaded(vcard);
        }
    }

    /**
     * Implements vCard line unfolding: a physical line starting with a space or tab continues the
     * previous one, with that first character removed. Example: the lines 'PHOTO;ENCODING=b:AAA',
     * ' BBB', 'END:VCARD' give 'PHOTO;ENCODING=b:AAABBB' on the first call, returned when
     * END:VCARD is read and kept as pendingLine. The second call returns 'END:VCARD' at end of
     * file, and the third returns null.
     */
    protected String readUnfoldedLine() throws IOException {
        StringBuilder sb = null;
        String line;
        while (true) {
            line = reader.readLine();
            if (line == null) {
                //finished reading
                if (sb != null) {
                    //return final line
                    return sb.toString();
                } else if (pendingLine != null) {
                    //return final line
                    line = pendingLine;
                    pendingLine = null;
                    return line;
                } else {
                    //already returned every line
                    return null;
                }
            } else if (line.length() == 0) {
                if (sb != null) {
                    //return final line
                    return sb.toString();
                }
                if (pendingLine != null) {
                    //return final line
                    line = pendingLine;
                    pendingLine = null;
                    return line;
                }
            } else if (line.charAt(0) == ' ' || line.charAt(0) == '\t') {
                //this line is a continuation
                if (sb != null) {
                    sb.append(line.substring(1));
                } else {
                    // Starts a joined line from the pending line, which is cleared so that it is
                    // not returned twice.
                    sb = new StringBuilder();
                    sb.append(pendingLine);
                    pendingLine = null;
                    sb.append(line.substring(1));
                }
            } else {
                // A new non-continuation line means the pending line is complete, and the new line
                // takes its place.
                if (pendingLine != null) {
                    //return pending line
                    String returnMe = pendingLine;
                    //track current line to be continued
                    pendingLine = line;
                    return returnMe;
                } else {
                    //track current line to be continued
                    pendingLine = line;
                    if (sb != null) {
                        //return final line
                        return sb.toString();
                    }
                }
            }
        }
    }
}
