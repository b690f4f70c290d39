/*
 * Keeps one lazily created instance, reached through getInstance, that the annotation screens
 * share. Setters store the current mode, signer, file paths, labels and sizes, and the page view
 * reads the mode and marks fields as signed. colorFor hands out signer colours keyed by user id or
 * e-mail, and a signer keeps its colour for every later field. applyResources empties the colour
 * and signed-field tables, so it has to run before the new document's signers get colours; running
 * it afterwards would number them again from the start.
 */
package com.belrazo.binder.ui.annotation.model;

import com.belrazo.binder.model.entity.Contact;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide annotation state: the current mode (0 view, 1 text, 2 annotate, 3 sign setup,
 * 4 sign), the signer and the files and labels the sign fields are drawn with, and the colour
 * each signer is given from {@link #COLORS}, in the order signers are first seen.
 */
public class AnnotationColors {

    /**
     * colorFor never hands out index 0; signers cycle through indices 1 to 9.
     */
    public static final int[] COLORS = {
            0xFF000000, 0xFFE53935, 0xFFFB8C00, 0xFF1E88E5, 0xFF43A047,
            0xFF8E24AA, 0xFFFFEB3B, 0xFF00ACC1, 0xFF6D4C41, 0xFFFFFFFF};

    private static AnnotationColors instance;

    private int mode;
    private boolean privateSignMode;
    private Contact currentSigner;
    private final Map<String, Integer> signerColors = new HashMap<>();
    private final Map<String, Integer> elementColors = new HashMap<>();
    private final Set<String> signedElements = new HashSet<>();

    private String signaturePath;
    private String initialsPath;
    private String workingFolder;
    private String checkedCheckboxPath;
    private String emptyCheckboxPath;
    private String textLabel;
    private String dateLabel;
    private String initialsLabel;
    private String signatureLabel;
    private float fontSize;
    /**
     * Starts at 1 so getScale returns 1 until setDensity is called.
     */
    private float density = 1f;

    private AnnotationColors() {
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized AnnotationColors getInstance() {
        if (instance == null) {
            instance = new AnnotationColors();
        }
        return instance;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPrivateSignMode(boolean privateSignMode) {
        this.privateSignMode = privateSignMode;
    }

    /**
     * Prefers a non-empty user id and falls back to the e-mail, so a contact with user id "" is
     * keyed by its e-mail; a null contact, or a null e-mail when there is no user id, gives null,
     * and callers then skip the contact.
     */
    private static String keyOf(Contact contact) {
        if (contact == null) {
            return null;
        }
        return contact.getUserId() != null && !contact.getUserId().isEmpty() ? contact.getUserId() : contact.getEmail();
    }

    private int colorFor(String key) {
        Integer color = signerColors.get(key);
        if (color == null) {
            // The first colour (black) is kept for one's own strokes.
            color = COLORS[1 + signerColors.size() % (COLORS.length - 1)];
            signerColors.put(key, color);
        }
        return color;
    }

    /**
     * Gives the signer a colour unless it has one.
     */
    public void assignColor(Contact signer) {
        String key = keyOf(signer);
        if (key != null) {
            colorFor(key);
        }
    }

    public void assignColorForEmail(String email) {
        if (email != null) {
            colorFor(email);
        }
    }

    /**
     * Draws the sign field in its signer's colour.
     */
    public void setElementColor(String elementId, Contact signer) {
        String key = keyOf(signer);
        // Both the field id and a signer key are needed; the field takes the same colour as every
        // other field of that signer and gives the signer a colour if it has none yet.
        if (elementId != null && key != null) {
            elementColors.put(elementId, colorFor(key));
        }
    }

    /** The signee filled the field (sign mode 2). */
    public void setElementSigned(String elementId) {
        // A set, so marking a field twice has no further effect.
        signedElements.add(elementId);
    }

    public boolean isElementSigned(String elementId) {
        return signedElements.contains(elementId);
    }

    public Contact getCurrentSigner() {
        return currentSigner;
    }

    public void setCurrentSigner(Contact signer) {
        this.currentSigner = signer;
    }

    /**
     * The signer's e-mail address, for signers without a display name.
     */
    public String getCurrentSignerName() {
        // Returns the e-mail even when a display name may exist, and null when no signer is set.
        return currentSigner != null ? currentSigner.getEmail() : null;
    }

    public String getSignaturePath() {
        return signaturePath;
    }

    public void setSignaturePath(String signaturePath) {
        this.signaturePath = signaturePath;
    }

    public String getInitialsPath() {
        return initialsPath;
    }

    public void setInitialsPath(String initialsPath) {
        this.initialsPath = initialsPath;
    }

    public void setWorkingFolder(String workingFolder) {
        this.workingFolder = workingFolder;
    }

    public void setCheckedCheckboxPath(String path) {
        this.checkedCheckboxPath = path;
    }

    public void setEmptyCheckboxPath(String path) {
        this.emptyCheckboxPath = path;
    }

    public void setTextLabel(String label) {
        this.textLabel = label;
    }

    public void setDateLabel(String label) {
        this.dateLabel = label;
    }

    public void setInitialsLabel(String label) {
        this.initialsLabel = label;
    }

    public void setSignatureLabel(String label) {
        this.signatureLabel = label;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    /**
     * Screen pixels per annotation unit (the display density).
     */
    public float getScale() {
        return density;
    }

    /**
     * Called once the labels, paths and sizes are set: starts a new document, so the colours
     * given to the signers and fields of the previous one are dropped.
     */
    public void applyResources() {
        // Mode, signer, paths and labels are left as they are; only the per-document tables are
        // emptied.
        signerColors.clear();
        elementColors.clear();
        signedElements.clear();
    }
}
