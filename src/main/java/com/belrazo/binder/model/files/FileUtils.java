package com.belrazo.binder.model.files;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains static helper methods to deal with Files. Common usages such as getting
 * file's extension and icon resource ID are implemented in this class. Note that all of those
 * methods are static, therefore there is no need to initialize an instance of this class to use
 * its functionalities.
 */
public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    private FileUtils() {
        // private constructor
    }

    /**
     * Copies the file denoted by srcPath to dstDirectoryPath.
     */
    public static File copyFileToDirectory(String srcPath, String dstDirectoryPath) {
        File srcFile = new File(srcPath);
        File dstFile = new File(dstDirectoryPath, srcFile.getName());

        // Nothing is copied when source and target resolve to the same absolute path. A failed
        // copy is only logged and dstFile is returned anyway, so the return value does not show
        // whether the copy worked.
        if (!srcFile.getAbsolutePath().equals(dstFile.getAbsolutePath())) {
            try {
                org.apache.commons.io.FileUtils.copyFile(srcFile, dstFile);
            } catch (IOException e) {
                Log.e(TAG, "copyFileToDirectory: ", e);
            }
        }

        return dstFile;
    }

    /**
     * Copies the file denoted by content provider to a randomly named ".mp4" file in the
     * given directory
     *
     * @param context          the app's context
     * @param inputUri         content provider to uri of the file
     * @param dstDirectoryPath the path string
     * @return file
     */
    public static File copyUriToDirectory(Context context, Uri inputUri, String dstDirectoryPath) {
        File fileOutput;
        ContentResolver resolver = context.getContentResolver();
        // The name is always a random UUID plus ".mp4", whatever the source content is. Errors are
        // logged, not thrown, and the File is returned even if nothing was written.
        fileOutput = new File(dstDirectoryPath, UUID.randomUUID().toString() + ".mp4");

        try {
            InputStream inputStream = resolver.openInputStream(inputUri);
            org.apache.commons.io.FileUtils.copyInputStreamToFile(inputStream, fileOutput);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "copyFileToDirectory: ", e);
        } catch (IOException e) {
            Log.e(TAG, "copyFileToDirectory: ", e);
        }

        return fileOutput;
    }

    /**
     * Copies the file denoted by content provider to a specified path
     *
     * @param context   the app's context
     * @param inputUri  content provider to uri of the file
     * @param  filePath the path
     */
    public static void copyUriToFile(Context context, Uri inputUri, File filePath) {
        ContentResolver resolver = context.getContentResolver();

        // Errors are logged, not thrown, so the caller gets no sign that the copy failed.
        try {
            InputStream inputStream = resolver.openInputStream(inputUri);
            org.apache.commons.io.FileUtils.copyInputStreamToFile(inputStream, filePath);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "copyFileToDirectory: ", e);
        } catch (IOException e) {
            Log.e(TAG, "copyFileToDirectory: ", e);
        }
    }

    /**
     * Retrieves the specific file's extension name without having the "dot" sign at the beginning.
     * For example, if the file's name is "Demo.jpg", the returned value of this method will be
     * "jpg" (no quote). If the name has no extension, the subtype of the content type is used.
     *
     * @param binderFile The file to navigate through
     * @return file's extension name String. null will be returned if binderFile is null or has
     * no original resource
     */
    public static String getFileExtension(BinderFile binderFile) {
        String fileExtension = null;
        if (binderFile != null) {
            Resource resource = binderFile.getOriginalResource();
            if (resource != null) {
                fileExtension = org.apache.commons.io.FilenameUtils.getExtension(resource.getName());
                // When the name yields no extension, the content type's subtype is used, e.g.
                // "image/png" gives "png". A content type without '/' leaves the value from the
                // name as it was.
                if (TextUtils.isEmpty(fileExtension)) {
                    String contetType = resource.getContentType();
                    if (!TextUtils.isEmpty(contetType) && contetType.indexOf('/') != -1) {
                        fileExtension = contetType.substring(contetType.indexOf('/') + 1);
                    }

                }
            }
        }
        return fileExtension;
    }

    /**
     * Retrieves the signature file's extension name.
     *
     * @param signatureFile The file to navigate through
     * @return the extension String. null will be returned if signatureFile is null
     */
    public static String getSignatureExtension(SignatureFile signatureFile) {
        String extension = null;
        if (signatureFile != null) {
            extension = signatureFile.getExtension();
        }
        return extension;
    }

    /**
     * Retrieves the resource ID of the icon that represents this file.
     *
     * @param binderFile The file to navigate through
     * @return The resource ID
     */
    public static int getFileIconResource(BinderFile binderFile, boolean large) {
        // Order matters: null gives the default icon, and the protected-PDF check runs before any
        // extension check so it wins over the plain "pdf" icon.
        if (binderFile == null) {
            return large ? R.drawable.file_type_default_large : R.drawable.file_type_default;
        }

        // password-protected PDFs get their own icon
        if (isProtectedPdf(binderFile)) {
            return large ? R.drawable.file_type_protected_pdf_large : R.drawable
                    .file_type_protected_pdf;
        }

        String extension;
        // Signature files take their extension from getExtension, not from the original resource
        // name.
        if (binderFile instanceof SignatureFile) {
            extension = getSignatureExtension((SignatureFile) binderFile);
        } else {
            extension = getFileExtension(binderFile);
        }
        Page page = binderFile.getFirstPage();
        return getPageIconResource(page, extension, large);
    }

    /**
     * Extensions are compared ignoring case, so "JPG" and "jpg" give the same icon. The page type
     * is only consulted when no extension matches, including a null extension. With no page as
     * well, the default icon is returned.
     */
    public static int getPageIconResource(Page page, String extension, boolean large) {
        int iconResource;

        if ("docx".equalsIgnoreCase(extension)
                || "doc".equalsIgnoreCase(extension)
                || "pages".equalsIgnoreCase(extension)
                || "txt".equalsIgnoreCase(extension)) {

            iconResource = large ? R.drawable.file_type_text_large : R.drawable.file_type_text;

        } else if ("jpg".equalsIgnoreCase(extension)
                || "jpeg".equalsIgnoreCase(extension)) {

            iconResource = large ? R.drawable.file_type_image_large : R.drawable.file_type_image;

        } else if ("wav".equalsIgnoreCase(extension)
                || "mp3".equalsIgnoreCase(extension)
                || "wma".equalsIgnoreCase(extension)
                || "ra".equalsIgnoreCase(extension)
                || "midi".equalsIgnoreCase(extension)
                || "ogg".equalsIgnoreCase(extension)
                || "ape".equalsIgnoreCase(extension)
                || "flac".equalsIgnoreCase(extension)) {

            iconResource = large ? R.drawable.file_type_mp3_large : R.drawable.file_type_mp3;

        } else if ("mpg".equalsIgnoreCase(extension)
                || "mpeg".equalsIgnoreCase(extension)
                || "avi".equalsIgnoreCase(extension)
                || "mov".equalsIgnoreCase(extension)
                || "asf".equalsIgnoreCase(extension)
                || "wmv".equalsIgnoreCase(extension)
                || "navi".equalsIgnoreCase(extension)
                || "3gp".equalsIgnoreCase(extension)
                || "ram".equalsIgnoreCase(extension)
                || "mkv".equalsIgnoreCase(extension)
                || "flv".equalsIgnoreCase(extension)
                || "f4v".equalsIgnoreCase(extension)
                || "rmvb".equalsIgnoreCase(extension)
                || "mp4".equalsIgnoreCase(extension)
                || "m4v".equalsIgnoreCase(extension)) {

            iconResource = large ? R.drawable.file_type_mp4_large : R.drawable.file_type_mp4;

        } else if ("pdf".equalsIgnoreCase(extension)) {
            iconResource = large ? R.drawable.file_type_pdf_large : R.drawable.file_type_pdf;
        } else if ("png".equalsIgnoreCase(extension)) {
            iconResource = large ? R.drawable.file_type_image_large : R.drawable.file_type_image;
        } else if ("pptx".equalsIgnoreCase(extension)
                || "ppt".equalsIgnoreCase(extension)
                || "key".equalsIgnoreCase(extension)) {
            iconResource = large ? R.drawable.file_type_ppt_large : R.drawable.file_type_ppt;
        } else if ("xlsx".equalsIgnoreCase(extension)
                || "xls".equalsIgnoreCase(extension)
                || "numbers".equalsIgnoreCase(extension)) {
            iconResource = large ? R.drawable.file_type_xls_large : R.drawable.file_type_xls;
        } else if ("rar".equalsIgnoreCase(extension)
                || "zip".equalsIgnoreCase(extension)
                || "7z".equalsIgnoreCase(extension)
                || "gz".equalsIgnoreCase(extension)) {
            iconResource = large ? R.drawable.file_type_zip_large : R.drawable.file_type_zip;
        } else if ("vcf".equalsIgnoreCase(extension)) {
            iconResource =
                    large ? R.drawable.file_type_contact_large : R.drawable.file_type_contact;
        } else if ("eml".equalsIgnoreCase(extension)) {
            iconResource = large ? R.drawable.file_type_eml : R.drawable.file_type_eml;
        } else if ("html".equalsIgnoreCase(extension)) {
            iconResource = large ? R.drawable.file_type_html : R.drawable.file_type_html;
        } else if (page != null) {
            // Types 30 and 70 share the video icon; any type not listed gets the default icon.
            switch (page.getPageType()) {
                case 20:
                    iconResource = large ? R.drawable.file_type_note_large : R.drawable
                            .file_type_note;
                    break;

                case 0:
                    iconResource = large ? R.drawable.file_type_whiteboard_large : R.drawable
                            .file_type_whiteboard;
                    break;

                case 10:
                    iconResource = large ? R.drawable.file_type_image_large : R.drawable
                            .file_type_image;
                    break;

                case 40:
                    iconResource = large ? R.drawable.file_type_mp3_large : R.drawable.file_type_mp3;
                    break;

                case 30:
                case 70: {
                    iconResource =
                            large ? R.drawable.file_type_mp4_large : R.drawable.file_type_mp4;
                    break;
                }

                case 60: {
                    iconResource = large ? R.drawable.file_type_url_large : R.drawable.file_type_url;
                    break;
                }

                default:
                    iconResource = large ? R.drawable.file_type_default_large : R.drawable
                            .file_type_default;
            }
        } else {
            iconResource = large ? R.drawable.file_type_default_large : R.drawable
                    .file_type_default;
        }

        return iconResource;
    }

    /**
     * A name ending in a digit is returned unchanged, e.g. "scan.v2" stays as is. Otherwise
     * everything from the last '.' on is cut: "Demo.jpg" gives "Demo", "a.tar.gz" gives "a.tar",
     * ".profile" gives "". A name with no '.' is returned unchanged.
     */
    public static String stripFileExtension(String filename) {
        // Numbers at end is ignored
        Pattern pt = Pattern.compile("\\d+$");
        Matcher mt = pt.matcher(filename);
        if (!mt.find()) {
            if (filename != null && filename.length() > 0) {
                int i = filename.lastIndexOf('.');
                if (i > -1 && i < filename.length()) {
                    filename = filename.substring(0, i);
                }
            }
        }
        return filename;
    }

    public static boolean isProtectedPdf(BinderFile binderFile) {
        // Only a convert status of exactly 80 counts here; a null file is never protected.
        return binderFile != null && binderFile.getFileCovertStatus() == 80;
    }
}
