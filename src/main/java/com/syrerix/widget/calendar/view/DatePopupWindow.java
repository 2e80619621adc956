/*
 * Shows a full-screen, dimmed month calendar popup for picking a date from an allowed set. The
 * constructor starts from the given date, or from today when that is empty. It fills a
 * DateMonthAdapter with DataUtils.getMonth for that date and highlights
 * DataUtils.getSelectPosition. Horizontal flings on the grid step the shown month back or forward
 * through doResult, which rebuilds the adapter from the date field. A tapped cell whose date is in
 * enableData becomes selected and is reported through OnItemClick, and any touch on the root view
 * dismisses the popup. The click handler and doResult share the date field, so a tap also sets the
 * month a later fling starts from.
 */
package com.syrerix.widget.calendar.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrerix.sdk.R;
import com.syrerix.widget.calendar.adapter.DateMonthAdapter;
import com.syrerix.widget.calendar.bean.DateEntity;
import com.syrerix.widget.calendar.utils.DataUtils;

import java.util.List;

/**
 * 日期选择
 */
public class DatePopupWindow extends PopupWindow {
    private DateMonthAdapter adapter;
    private Context context;
    private TextView currentDateTv,nowYear;
    private GestureDetector gestureDetector;
    /**
     * RIGHT and LEFT name the fling direction, not the month change: a rightward fling shows the
     * previous month.
     */
    private final int RIGHT = 0;
    private final int LEFT = 1;
    private String date;
    private OnItemClick onItemClick;

    private List<String>enableData;
    public DatePopupWindow(Context context,String dateString, List<String> list) {
        this.context=context;
        LayoutInflater myInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (myInflater == null) {
            throw new RuntimeException("inflater==null");
        }
        enableData=list;
        View view = myInflater.inflate(R.layout.aivinlib_calendar_view_poup, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // #80000000 is half-transparent black, which dims the screen behind the calendar.
        ColorDrawable dw = new ColorDrawable(Color.parseColor("#80000000"));
        setBackgroundDrawable(dw);

        GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float x = e2.getX() - e1.getX();
                float y = e2.getY() - e1.getY();
                // A fling counts only when the finger moves more than 100 pixels horizontally; for
                // example, +150 shows the previous month, -150 the next, and 80 does nothing,
                // while every fling is reported as consumed.
                if (x > 100) {
                    doResult(RIGHT);
                } else if (x < -100) {
                    doResult(LEFT);
                }
                return true;
            }
        };
        gestureDetector = new GestureDetector(this.context, listener);


        this.date=dateString;
        // An empty or null start date falls back to today, formatted yyyy-MM-dd, which matches the
        // dash format the other calls here split on.
        if(TextUtils.isEmpty(dateString)){
            this.date = DataUtils.getCurrDate("yyyy-MM-dd");
        }
        final View rootView = view.findViewById(R.id.popuwindowRootView);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch that reaches the root view dismisses the popup; returning false does
                // not consume the event.
                hide();
                return false;
            }
        });

        currentDateTv = (TextView) view.findViewById(R.id.now_month);
        nowYear= (TextView)view.findViewById(R.id.now_year);
        showCurrentData(DataUtils.formatDate(this.date,"yyyy-MM"));
        adapter = new DateMonthAdapter(context,this.enableData);
        adapter.setData(DataUtils.getMonth(this.date));

        GridView gridView = (GridView) view.findViewById(R.id.list);
        gridView.setAdapter(adapter);

        // The highlight is read from DataUtils after getMonth has been called, the same order
        // doResult uses.
        adapter.setSelectedPosition(DataUtils.getSelectPosition());

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Taps do nothing until a listener has been given through setOnItemClick.
                if(onItemClick==null){
                    return;
                }
                // The shared date field is overwritten before the checks below, so a tapped cell
                // that is then rejected still changes the month the next fling starts from.
                date=adapter.getItem(i).date;
                if(TextUtils.isEmpty(date)){
                    return;
                }
                if(enableData==null){
                    return;
                }
                // Dashes are stripped to match enableData, so 2016-07-13 becomes 20160713; this is
                // the same rule the adapter uses for coloring, so only black cells can be
                // selected.
                String dateStr= date.replace("-","");
                if(enableData.contains(dateStr)){
                    adapter.setSelectedPosition(i);
                    showCurrentData(DataUtils.formatDate(date,"yyyy-MM"));
                    if(onItemClick!=null){
                        onItemClick.onItemClick(date);
                    }
                }else{
                    Log.i("aivin","忽略点击 ==="+date);
                }
            }
        });
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every grid touch goes to the gesture detector first, and returning its result
                // means any touch it consumes is not handled further by the grid.
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });
    }

    private void doResult(int action) {
        // RIGHT steps the month by -1 and LEFT by +1 through DataUtils.getSomeMonthDay; any other
        // value leaves the date unchanged but still reloads the grid.
        switch (action) {
            case RIGHT://上个月
                date = DataUtils.getSomeMonthDay(this.date, -1);
                break;
            case LEFT://下个月
                date = DataUtils.getSomeMonthDay(this.date, 1);
                break;
        }
        adapter.setData(DataUtils.getMonth(this.date));
        adapter.setSelectedPosition(DataUtils.getSelectPosition());
        // Here the full date is passed, but showCurrentData reads only the first two
        // dash-separated parts, so both yyyy-MM and yyyy-MM-dd work.
        showCurrentData(date);
    }

    /**
     * For example, 2016-07 gives year 2016 and month 07, which parses to 7 and picks index 6 of
     * locale_month; input with fewer than two parts or a month outside 1 to 12 throws.
     */
    private void showCurrentData(String currentDate){
        String[] arrayDate=currentDate.split("-");
        String month = context.getResources().getStringArray(R.array.locale_month)[Integer.parseInt(arrayDate[1])-1];
        currentDateTv.setText(month);
        nowYear.setText(arrayDate[0]);
    }

    private void hide() {
        dismiss();
    }

    public void setOnItemClick(OnItemClick onItemClick){
        this.onItemClick=onItemClick;
    }
    public interface OnItemClick{
        void onItemClick(String date);
    }

}
