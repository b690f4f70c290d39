package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.widget.uitableview.listener.AccessoryListener;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;

/**
 * Base for table cells. The constructor inflates getLayoutId() into this layout and then calls
 * initViews(). Both run before any subclass field initializers, so neither may rely on subclass
 * fields.
 */
public abstract class TableCellView2 extends LinearLayout {

    /**
     * Integer.MIN_VALUE marks that the shared colors are not resolved yet. The first cell
     * constructed fills borderColor, defaultColors and pressedColors once for all later cells.
     */
    protected static int borderColor = Integer.MIN_VALUE;
    protected IndexPath indexPath;
    protected AccessoryListener accessoryListener;

    public static int[] defaultColors;
    public static int[] pressedColors;


    protected abstract void initViews();

    protected abstract int getLayoutId();


    public void refreshBackground(){
        // Passes the color arrays held by TableCellView, not the ones this class's constructor
        // fills.
        applyBackground(TableCellView.defaultColors, TableCellView.pressedColors);
    }
    /**
     * Apply background to cell.
     *
     */
    public void applyBackground(int[] colorDefault, int[] colorPressed) {
        Drawable drawable;
        // A single-row section gets the full cell drawable, and the first of several rows gets
        // cell_top. Every other row, middle rows included, gets cell_bottom. indexPath must be set
        // before this runs.
        if(indexPath.getRowCount() == 1){
            drawable = super.getResources().getDrawable(R.drawable.cell);
        }else if (indexPath.isFirstRow()) {
            if (colorPressed != null && colorPressed.length != 0) {
                drawable = super.getResources().getDrawable(R.drawable.cell_top);
            } else {
                drawable = super.getResources().getDrawable(R.drawable.cell_top);
            }
        } else {
            drawable = super.getResources().getDrawable(R.drawable.cell_bottom);
        }
        // Sets separator frame
        int inset = 0;
        if (indexPath.isLastRow()) {
            inset = 0;
        }
        InsetDrawable insetDrawable = new InsetDrawable(drawable, 0, 0, 0, inset);
        setBackgroundDrawable(insetDrawable);
    }

    /**
     * Get internal accessory view listener.
     * @return listener
     */
    public AccessoryListener getInternalAccessoryListener() {
        return this.accessoryListener;
    }

    /**
     * @param id the id of resource
     * @return the color resolved
     */
    protected int resolveColor(int id) {
        return getResources().getColor(id);
    }

    /**
     * Set internal accessory view listener
     *
     * @param listener the listener
     */
    public void setInternalAccessoryListener(AccessoryListener listener) {
        this.accessoryListener = listener;
    }

    /**
     * Set the position of cell.
     *
     * @param indexPath the index path
     */
    public void setIndexPath(final IndexPath indexPath) {
        this.indexPath = indexPath;
    }

    /**
     * The position of cell
     *
     * @return the position of cell
     * @see com.belrazo.binder.ui.widget.uitableview.model.IndexPath
     */
    public IndexPath getIndexPath() {
        return this.indexPath;
    }

    /**
     * Create a simple cell view with the given index path.
     *
     * @param context   the context
     * @param indexPath the position of cell
     */
    public TableCellView2(Context context, IndexPath indexPath) {
        // indexPath is assigned before inflation so that initViews() can read it.
        super(context);
        this.indexPath = indexPath;
        if (TableCellView2.borderColor == Integer.MIN_VALUE) {
            TableCellView2.borderColor = resolveColor(R.color.cell_border);

            TableCellView2.defaultColors = new int[]{
                    getResources().getColor(R.color.base_start_color_line_default),
                    getResources().getColor(R.color.base_end_color_line_default)
            };
            TableCellView2.pressedColors = new int[]{
                    getResources().getColor(R.color.base_start_color_line_pressed),
                    getResources().getColor(R.color.base_end_color_line_pressed)
            };
        }
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If the inflater is unavailable, no layout is inflated but initViews() still runs, so it
        // must cope with absent child views.
        if (inflater != null) {
            inflater.inflate(getLayoutId(), this);
        }
        initViews();
    }

}
