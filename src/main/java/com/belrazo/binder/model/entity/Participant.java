/*
 * Participant built on Contact that adds a sequence, an order number, a status-based finished
 * flag, and a checked flag held only on this object.
 */
package com.belrazo.binder.model.entity;

public class Participant extends Contact{

    public long getSequence() {
        return super.getLong("sequence");
    }

    /**
     * True only for status 30; every other value, including the 0 returned when no client is set,
     * counts as pending.
     */
    public boolean isFinished() {
        int status = super.getInt("status");
        return status == 30;
    }

    private boolean checked;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public float getOrderNumber() {
        return super.getFloat("order_number", Float.MAX_VALUE);
    }

    public boolean isPending() {
        return !isFinished();
    }
}
