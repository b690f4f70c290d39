/*
 * Splits its padded height into equal cells, one for each section returned by the SectionIndexer,
 * and draws each label centred in its cell. A touch maps its y coordinate to a cell through
 * sectionAt, using the same division as the drawing. It then asks the indexer for that section's
 * first position and calls setSelection on the list. Both setListview and setAdapter must be
 * called before touches scroll anything; setAdapter also redraws.
 */
package com.belrazo.binder.ui.widget.indexFastScrollView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * Vertical index bar beside a list: draws the adapter's section letters top to bottom, and a
 * touch or drag on a letter scrolls the list to the first row of that section.
 */
public class IndexFastScrollSectionView extends View {

    private ListView listView;
    private SectionIndexer indexer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IndexFastScrollSectionView(Context context) {
        this(context, null);
    }

    public IndexFastScrollSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setListview(ListView listView) {
        this.listView = listView;
    }

    public void setAdapter(SectionIndexer indexer) {
        this.indexer = indexer;
        invalidate();
    }

    /**
     * A null indexer and null sections both become an empty array, so callers check only the
     * length.
     */
    private Object[] sections() {
        Object[] s = indexer != null ? indexer.getSections() : null;
        return s != null ? s : new Object[0];
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width asks for 1.5 times the text size plus horizontal padding. For example, 12sp at
        // density 2 is 24px, so the request is 36px plus padding.
        int minWidth = (int) (paint.getTextSize() * 1.5f) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(minWidth, widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Object[] s = sections();
        if (s.length == 0) {
            return;
        }
        // Cell height for n labels. For example, a 260px inner height with 26 sections gives 10px
        // cells.
        float cell = (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / s.length;
        float x = getWidth() / 2f;
        for (int i = 0; i < s.length; i++) {
            // This is the cell centre moved down by half the glyph height, since ascent is
            // negative. Each label shows its section object's String.valueOf.
            float y = getPaddingTop() + cell * i + cell / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(String.valueOf(s[i]), x, y, paint);
        }
    }

    /**
     * The section under a y coordinate, clamped to the first and last.
     */
    int sectionAt(float y) {
        int count = sections().length;
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (count == 0 || height <= 0) {
            return -1;
        }
        // This inverts the drawing layout. With 26 sections and 260px, y 95 past the top padding
        // gives 95 * 26 / 260 = 9. Touches above or below the bar fall outside the range and are
        // clamped to the first or last section, so a drag past an end stays on that letter.
        int section = (int) ((y - getPaddingTop()) * count / height);
        return Math.max(0, Math.min(count - 1, section));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Down and move are always consumed, even with no list set, so the rest of the drag keeps
        // coming to this view.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int section = sectionAt(event.getY());
            if (section >= 0 && listView != null) {
                listView.setSelection(indexer.getPositionForSection(section));
            }
            return true;
        }
        // Up is consumed too; cancel and other actions go to View's default handling.
        return action == MotionEvent.ACTION_UP || super.onTouchEvent(event);
    }
}
