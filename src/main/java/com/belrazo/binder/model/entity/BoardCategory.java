package com.belrazo.binder.model.entity;

public class BoardCategory extends EntityBase {
    /**
     * count is kept locally through setCount and is not read from properties.
     */
    private int count;

    // getters
    public String getName() {
        return super.getString("name");
    }

    public boolean isDefaultCategory() {
        // category_type 0 is default, 20 is meet and 30 is shared. Other values match none of
        // these.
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
