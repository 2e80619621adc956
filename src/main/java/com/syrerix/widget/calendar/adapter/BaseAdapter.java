/*
 * Base list adapter that keeps its rows in mBeanList. setData replaces the whole list, and getData
 * creates the list on first use; subclasses supply getView, and row ids are simply the positions.
 */
package com.syrerix.widget.calendar.adapter;

import android.content.Context;

import java.util.ArrayList;

public abstract  class BaseAdapter<T> extends android.widget.BaseAdapter {
    protected Context mContext;
    public ArrayList<T> mBeanList;


    public BaseAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Copies into the adapter's own list rather than keeping the caller's list, and a null
     * argument empties it; both paths refresh the view.
     */
    public void setData(ArrayList<T> beanList) {
        if (null == mBeanList) {
            mBeanList = new ArrayList<T>();
        } else {
            mBeanList.clear();
        }
        if (null == beanList) {
            mBeanList.clear();
            notifyDataSetChanged();
            return;
        }
        mBeanList.addAll(beanList);
        notifyDataSetChanged();
    }

    public ArrayList<T> getData() {
        if (null == mBeanList) {
            mBeanList = new ArrayList<T>();
        }
        return mBeanList;
    }

    /**
     * Needs setData or getData to have run first, because mBeanList starts out null.
     */
    @Override
    public int getCount() {
        return mBeanList.size();
    }

    @Override
    public T getItem(int position) {
        return mBeanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }



}
