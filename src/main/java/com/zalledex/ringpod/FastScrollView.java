/*
 * Wraps the child with id android.R.id.list, found after inflation, and draws a draggable thumb
 * over its right edge when the adapter implements this class's SectionIndexer. While idle, the
 * thumb's height follows the first visible row. A press that lands on the thumb is intercepted;
 * from then on the finger's height picks a section, jumps the list to it and shows its label in a
 * box at the centre. Lifting the finger ends the drag, and the thumb follows the list again.
 */
package com.zalledex.ringpod;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Holds a list and draws a thumb along its right edge. Dragging the thumb jumps the list to the
 * section under the finger, when the list's adapter is a SectionIndexer, and shows that section's
 * letter in the middle of the list.
 */
public class FastScrollView extends FrameLayout {

    /**
     * Sections of a list and the position each one starts at.
     */
    public interface SectionIndexer {
        Object[] getSections();

        int getPositionForSection(int section);
    }

    private final Paint thumbPaint = new Paint();
    private final Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boxPaint = new Paint();
    private final int thumbWidth;
    private final int thumbHeight;
    private ListView list;
    private boolean dragging;
    private float thumbTop;
    private String letter;

    public FastScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in dp: on a density-2 screen the thumb is 48 by 96 pixels and the letter text
        // is 96 pixels.
        thumbWidth = (int) (24 * density);
        thumbHeight = (int) (48 * density);
        thumbPaint.setColor(0xFF9E9E9E);
        boxPaint.setColor(0xCC000000);
        letterPaint.setColor(Color.WHITE);
        letterPaint.setTextSize(48 * density);
        letterPaint.setTextAlign(Paint.Align.CENTER);
        setWillNotDraw(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        list = findViewById(android.R.id.list);
    }

    private SectionIndexer indexer() {
        ListAdapter adapter = list.getAdapter();
        // Any other adapter gives null, which through canScroll() hides the thumb and disables
        // dragging.
        return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
    }

    /**
     * The thumb shows only when the list holds more rows than fit on the screen.
     */
    private boolean canScroll() {
        // getChildCount() is the number of rows currently laid out, so a list that fits on screen
        // has no thumb; the height check keeps the thumb's track longer than zero.
        return indexer() != null && list.getCount() > list.getChildCount() && getHeight() > thumbHeight;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!canScroll()) {
            return;
        }
        if (!dragging) {
            // rows is how far the first visible position can go, and it is positive because
            // canScroll() passed: 100 rows with 10 on screen gives 90, and a first position of 45
            // puts the thumb halfway down its track.
            int rows = list.getCount() - list.getChildCount();
            thumbTop = (getHeight() - thumbHeight) * Math.min(1f, list.getFirstVisiblePosition() / (float) rows);
        }
        canvas.drawRect(getWidth() - thumbWidth, thumbTop, getWidth(), thumbTop + thumbHeight, thumbPaint);
        // The letter shows only during a drag; it is cleared when the finger lifts.
        if (dragging && letter != null) {
            // The box is twice the text size on each side and centred in the view.
            float size = letterPaint.getTextSize() * 2;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            canvas.drawRect(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2, boxPaint);
            // Moving the baseline by half of ascent plus descent centres the glyphs on cy instead
            // of sitting them on it.
            canvas.drawText(letter, cx, cy - (letterPaint.ascent() + letterPaint.descent()) / 2, letterPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a press inside the thumb's current rectangle starts a drag; any other touch goes to
        // the list as usual.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() > getWidth() - thumbWidth
                && ev.getY() >= thumbTop && ev.getY() <= thumbTop + thumbHeight && canScroll()) {
            dragging = true;
            // Returning true takes the gesture from the list, so the rest of its events arrive at
            // onTouchEvent here.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                scrollTo(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                letter = null;
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Moves the thumb under the finger and the list to the section at that height.
     */
    private void scrollTo(float y) {
        SectionIndexer indexer = indexer();
        // The thumb centres on the finger and is clamped to its track, so its top stays between 0
        // and the height less the thumb height.
        thumbTop = Math.max(0, Math.min(getHeight() - thumbHeight, y - thumbHeight / 2f));
        Object[] sections = indexer.getSections();
        // Thumb top over the track length gives 0 to 1, scaled to a section index; with 26
        // sections a thumb at the very bottom gives 26, which is clamped to 25.
        int section = Math.min(sections.length - 1, (int) (thumbTop / (getHeight() - thumbHeight) * sections.length));
        letter = String.valueOf(sections[section]);
        // The section's first row is placed at the top of the list.
        list.setSelectionFromTop(indexer.getPositionForSection(section), 0);
    }
}
