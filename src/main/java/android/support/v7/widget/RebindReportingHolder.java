/*
 * Turns RecyclerView's flag and position hooks into one onRebind call, made after the base class
 * has acted.
 */
package android.support.v7.widget;

import android.view.View;

/**
 * A RecyclerView holder told (onRebind) whenever it is bound again or its position moves, so
 * it can refresh state that depends on the position. It sits in RecyclerView's package to see
 * the holder's package-private hooks.
 */
public abstract class RebindReportingHolder extends RecyclerView.ViewHolder {

    public RebindReportingHolder(View itemView) {
        super(itemView);
    }

    /**
     * The holder was bound (again) or now shows another position.
     */
    protected abstract void onRebind();

    @Override
    void setFlags(int flags, int mask) {
        // Bound state is read before and after, so onRebind fires only on a change from unbound to
        // bound, not when flags change on a holder already bound.
        boolean wasBound = isBound();
        super.setFlags(flags, mask);
        if (isBound() && !wasBound) {
            onRebind();
        }
    }

    @Override
    void addFlags(int flags) {
        boolean wasBound = isBound();
        super.addFlags(flags);
        if (isBound() && !wasBound) {
            onRebind();
        }
    }

    @Override
    void offsetPosition(int offset, boolean applyToPreLayout) {
        super.offsetPosition(offset, applyToPreLayout);
        // Fires after every offset, even when the holder was not bound again.
        onRebind();
    }
}
