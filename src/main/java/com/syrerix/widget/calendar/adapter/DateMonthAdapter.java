/*
 * Fills a month calendar grid, showing each DateEntity's day text in its cell. One position can be
 * marked as selected and drawn with the selection drawable; all other cells get a white
 * background. Text is black when the cell's date, with its dashes removed, appears in the
 * enableData list given at construction, and gray otherwise. This means enableData is expected to
 * hold compact dates such as 20160713.
 */
package com.syrerix.widget.calendar.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrerix.sdk.R;
import com.syrerix.widget.calendar.bean.DateEntity;

import java.util.ArrayList;
import java.util.List;

public class DateMonthAdapter extends BaseAdapter<DateEntity> {

    /**
     * -1 means no cell is highlighted, since no position matches it.
     */
    private int selectedPosition = -1;

    private List<String> enableData;
    public DateMonthAdapter(Context context,List<String> enableData) {
        super(context);
        this.enableData=enableData;
    }

    @Override
    public void setData(ArrayList<DateEntity> beanList) {
        super.setData(beanList);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    /**
     * Reuses a recycled row through the ViewHolder stored in its tag, and sets the background in
     * both branches so a recycled row does not keep an old highlight.
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        DateEntity dateEntity = getData().get(position);
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = View.inflate(mContext, R.layout.aivinlib_calendaer_item_month_data, null);
            viewHolder.data =view.findViewById(R.id.data);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.data.setText(dateEntity.day);
        if(selectedPosition==position){
            viewHolder.data.setBackgroundResource(R.drawable.aivinlib_select_bg);
        }else {
            viewHolder.data.setBackgroundColor(Color.WHITE);
        }
        changeTextColor(enableData,dateEntity.date,viewHolder.data);
        return view;
    }

    /**
     * 对可选日期的文字做颜色变化
     * 可选时间为黑色 不可选时间为灰色。
     * @param currentData 当前数据，格式需要为xxxx-xx-xx
     */
    private void changeTextColor(List<String>datas, String currentData, TextView textView){
        if(textView==null){
            showMsg("textView==null");
            return;
        }
        // When any input is missing, the row keeps whatever text color it already had.
        if(enableData==null){
            showMsg("enableData==null");
            return;
        }
        if(currentData==null){
            showMsg("currentData==null");
            return;
        }
        // For example, 2016-07-13 becomes 20160713 before the lookup; an unpadded 2016-7-13 would
        // become 2016713 and match only that exact form.
        currentData=currentData.replace("-","");
        if(enableData.contains(currentData)){
            textView.setTextColor(Color.BLACK);
        }else{
            textView.setTextColor(Color.GRAY);
        }
    }
    private void showMsg(String msg){
        Log.i("aivin","msg--->"+msg);
    }


    public class ViewHolder{
        TextView data;
    }
}
