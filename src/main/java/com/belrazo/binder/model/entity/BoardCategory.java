/*
 * Wraps one board category's properties and adds a count and an optional name. Both live only in
 * this object's fields and are never written back to the properties.
 */
package com.belrazo.binder.model.entity;

public class BoardCategory extends EntityBase {
    private int count;
    /**
     * A name set locally through setName replaces the stored one.
     */
    private String name;

    // getters
    public String getName() {
        return name != null ? name : super.getString("name");
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isBusinessLibrary() {
        return super.getBoolean("is_business_library");
    }

    /**
     * Whether meets the user has not accepted yet are listed too.
     */
    public boolean getMeetFilterOption() {
        return super.getBoolean("meet_filter_option");
    }

    public boolean isDefaultCategory() {
        // category_type 0 is default, 20 is meet and 30 is shared; any other type matches none of
        // the three checks.
        return super.getInt("category_type") == 0;
    }

    public boolean isSharedCategory() {
        return super.getInt("category_type") == 30;
    }

    public boolean isMeetCategory() {
        return super.getInt("category_type") == 20;
    }

    public String getId() {
        return super.getString("id");
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count){
        this.count = count;
    }

    public long getSequence(){
        return super.getLong("sequence");
    }

}
