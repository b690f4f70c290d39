/*
 * Process-wide singleton that answers boolean feature switches stored as Android boolean
 * resources, reading each resource once and caching it as a Flag keyed by its resource id. init
 * must be called with a Context before the first isEnabled call, because getFlag reads resources
 * through that context.
 */
package com.belrazo.binder.ui.config;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.belrazo.binder.ui.flags.model.Flag;

public final class FeatureFlags {
    private static final String TAG = FeatureFlags.class.getSimpleName();

    private Context context;

    /**
     * Keyed by resource id, and entries are never removed, so a value read once stays fixed for
     * the life of the process.
     */
    private SparseArray<Flag> flagCache = new SparseArray<Flag>();

    private static FeatureFlags instance = null;

    private FeatureFlags() {
    }

    public void init(Context context) {
        this.context = context;
    }

    public static FeatureFlags getInstance(){
        if (instance == null){
            synchronized (FeatureFlags.class){
                if (instance == null){
                    instance = new FeatureFlags();
                }
            }
        }

        return instance;
    }

    private Flag getFlag(int flagResId) {
        Flag flag = flagCache.get(flagResId);
        if (flag != null) {
            return flag;
        }

        Resources res = context.getResources();
        flag = new Flag(res.getBoolean(flagResId), true);
        flagCache.put(flagResId, flag);
        return flag;
    }

    public boolean isEnabled(int flagResId){
        Flag flag = getFlag(flagResId);
        return flag.getValue();
    }
}
