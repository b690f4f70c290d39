/*
 * Holds one add-file choice: an integer id, an active flag, a color-filter flag that starts true,
 * and an optional chat add-file entry, with NONE and UNSET as shared instances of ids -1 and 21.
 * Equality goes by id alone, except when this option's id is 22, where the add-file entry decides
 * it.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.sdk.chat.controller.ChatConfig;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AddFileOption {

    public static final AddFileOption NONE = new AddFileOption(-1, false);
    public static final AddFileOption UNSET = new AddFileOption(21, false);

    private int id;
    private boolean active;
    private boolean colorFilter = true;
    private ChatConfig.AddFileEntry addFileEntry;

    public AddFileOption(int id, boolean active) {
        this.id = id;
        this.active = active;
    }

    public int getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isColorFilter() {
        return colorFilter;
    }

    public void setColorFilter(boolean colorFilter) {
        this.colorFilter = colorFilter;
    }

    public ChatConfig.AddFileEntry getAddFileEntry() {
        return addFileEntry;
    }

    /**
     * For id 22 the result is true only when this option's entry is non-null and equals the other
     * option's entry; any other id compares the two ids only.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AddFileOption entry = (AddFileOption) o;

        if (getId() == 22) {
            return addFileEntry != null ? addFileEntry.equals(entry.getAddFileEntry()) : false;
        } else {
            return new EqualsBuilder().append(id, entry.id).isEquals();
        }
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(id).toHashCode();
    }
}
