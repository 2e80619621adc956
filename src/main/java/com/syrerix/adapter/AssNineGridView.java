/*
 * Lays out its child image cells in a fixed three-column grid. setAdapter rebuilds every child
 * from the adapter's list, hooks a click on each cell, and asks the static loader to fill it.
 * onMeasure then sizes all cells as equal squares from the available width, and onLayout places
 * them row by row. gridSpace separates the cells both across and down. The loader is static and is
 * only consulted inside setAdapter, so setImageLoader must run first or the cells stay empty.
 */
package com.syrerix.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.syrerix.bean.DeviceMediaBean;
import com.syrerix.v720.R;

import java.util.List;

/**
 * Square cells in rows of three, one per media item of its adapter (at most anrv_maxSize, 0 for
 * no limit), drawn by the class-wide image loader. A tap on a cell that can't be selected goes to
 * the AssNiceGridViewListener.
 */
public class AssNineGridView extends ViewGroup {
    private static final int COLUMNS = 3;
    /**
     * Shared by every grid instance. While it is null, cells are still added but nothing is drawn
     * into them.
     */
    private static ImageLoader imageLoader;
    private final int gridSpace;
    private final int maxSize;
    private AssNineGridViewAdapter adapter;
    private AssNiceGridViewListener assNiceGridViewListener;

    public interface ImageLoader {
        void onDisplayImage(Context context, AssNineGridViewWrapper imageView, DeviceMediaBean bean);

        Bitmap getCacheImage(String url);
    }

    public AssNineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AssNineGridView);
        // The default spacing is 3dp in pixels, e.g. 9 px at density 3. The int cast truncates any
        // fraction.
        gridSpace = a.getDimensionPixelSize(R.styleable.AssNineGridView_anrv_gridSpace,
                (int) (3 * getResources().getDisplayMetrics().density));
        maxSize = a.getInt(R.styleable.AssNineGridView_anrv_maxSize, 0);
        a.recycle();
    }

    public static void setImageLoader(ImageLoader loader) {
        imageLoader = loader;
    }

    public void setAssNiceGridViewListener(AssNiceGridViewListener listener) {
        this.assNiceGridViewListener = listener;
    }

    public void setAdapter(AssNineGridViewAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        List<DeviceMediaBean> list = adapter.getMediaList();
        // Example: maxSize 9 with 12 items shows 9 cells, and maxSize 0 shows all 12.
        int count = maxSize > 0 ? Math.min(maxSize, list.size()) : list.size();
        for (int i = 0; i < count; i++) {
            DeviceMediaBean bean = list.get(i);
            AssNineGridViewWrapper cell = adapter.generateImageView(bean);
            cell.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            // The listener field is read at tap time, so a listener set after setAdapter still
            // receives the clicks.
            cell.setOnClickListener(v -> {
                if (assNiceGridViewListener != null) {
                    assNiceGridViewListener.clickItem(bean);
                }
            });
            addView(cell);
            if (imageLoader != null) {
                imageLoader.onDisplayImage(getContext(), cell, bean);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 300, no padding, gridSpace 9 gives (300 - 18) / 3 = 94 px per cell.
        // Integer division drops the remainder.
        int cell = (width - getPaddingLeft() - getPaddingRight() - gridSpace * (COLUMNS - 1)) / COLUMNS;
        // Ceiling division, so 7 children make 3 rows and 0 children make 0 rows.
        int rows = (getChildCount() + COLUMNS - 1) / COLUMNS;
        // Padding and spacing wider than the view would make cell negative, so it is clamped to 0.
        int spec = MeasureSpec.makeMeasureSpec(Math.max(cell, 0), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(spec, spec);
        }
        // With the numbers above and 7 cells, the height is 3 * 94 + 2 * 9 = 300 plus the vertical
        // padding. With no cells, only the padding remains.
        setMeasuredDimension(width, getPaddingTop() + getPaddingBottom() + rows * cell + Math.max(rows - 1, 0) * gridSpace);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            int size = getChildAt(i).getMeasuredWidth();
            // Child 4 sits in column 1, row 1, so left = paddingLeft + 1 * (94 + 9).
            int left = getPaddingLeft() + (i % COLUMNS) * (size + gridSpace);
            int top = getPaddingTop() + (i / COLUMNS) * (size + gridSpace);
            getChildAt(i).layout(left, top, left + size, top + size);
        }
    }
}
