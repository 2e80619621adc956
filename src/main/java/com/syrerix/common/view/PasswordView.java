/*
 * Shows a six-digit PIN pad made of a twelve-key GridView fed from listNumber through the
 * anonymous adapter, six TextViews that each show a star per entered digit, and close, submit and
 * help controls. Digit clicks append to strPass and call onPassFinish on the sixth digit, and the
 * delete key removes the last digit and clears its star. Submit calls onSubmit only when
 * passwordOld has been set and strPass holds six digits; otherwise it clears the input and shows a
 * toast. Only the constructor that takes an AttributeSet inflates the layout and builds the
 * keypad, and the public setters act on the views it finds.
 */
package com.syrerix.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.syrerix.activity.HelpDetailsActivity;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PasswordView extends RelativeLayout {

    private Activity mContext;              // 上下文，传入的是Activity
    private LayoutInflater mItemInflater;   // 布局加载器
    private View mPassLayout;               // 主布局，整个PasswordView的布局
    private TextView submit;               // 提交按钮
    private OnPayClickListener mPayClickListener;
    private String passwordOld;
    private TextView mTvHint;
    private TextView  mImageViewClose;      // 关闭按钮
    private TextView[] mTvPass;             // 密码输入位的显示TextView
    private GridView mGridView;             // 软键盘
    /**
     * Holds 0 to 6 digits, and its length is the index of the next star slot in mTvPass.
     */
    private String strPass = "";            // 输入密码的字符串
    private boolean isRandom = false;       // 是否随机排列键盘数字的顺序
    private TextView tv_pass_miss;
    /**
     * Has twelve entries. Indexes 0-10 are key values, with 10 always at index 9 and drawn blank.
     * Index 11 is the delete icon's drawable resource id, not a digit.
     */
    private List<Integer> listNumber;       // 软键盘文字List

    /**
     * The submit handler only checks this for null and never compares its contents.
     */
    public void setPasswordOld(String passwordOld) {
        this.passwordOld = passwordOld;
    }

    /**
     * The listener must be set before the pad is used, because close, a valid submit and a sixth
     * digit all call it directly.
     */
    public void setPayClickListener(OnPayClickListener mPayClickListener) {
        this.mPayClickListener = mPayClickListener;
    }

    public interface OnPayClickListener {

        /**
         * 当密码输入完毕后会回调此方法
         *
         * @param password
         */
        void onPassFinish(String password);

        /**
         * 关闭
         */
        void onClose();

        /**
         * 点击提交按钮时回调
         *
         * @param password
         */
        void onSubmit(String password);

    }

    // Adapter 适配器
    BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return listNumber.size();
        }

        @Override
        public Object getItem(int position) {

            return listNumber.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        // Binds one key. A recycled cell is first reset by clearing its touch listener and
        // restoring the default selector, because a cell reused from position 9 or 11 would
        // otherwise keep the grey fill, the icon or the press handler.
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                convertView = (mItemInflater != null ? mItemInflater : LayoutInflater
                        .from(parent.getContext())).inflate(R.layout.view_password_gridview_item,
                        parent, false);
                holder = new ViewHolder();
                holder.btnNumber = (TextView) convertView.findViewById(R.id.btNumber);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.btnNumber.setOnTouchListener(null);
            holder.btnNumber.setBackgroundResource(R.drawable.payview_btn_selector);
            holder.btnNumber.setText("" + listNumber.get(position));
            // Position 9 holds the value 10 in both layouts and is drawn as an empty grey filler
            // key.
            if (position == 9) {
                holder.btnNumber.setText("");
                holder.btnNumber.setBackgroundColor(mContext.getResources().getColor(R.color.gray3));
            }
            if (position == 11) {
                holder.btnNumber.setText("");
                // The stored value here is a drawable id, so it becomes the background instead of
                // text.
                holder.btnNumber.setBackgroundResource(listNumber.get(position));
            }
            if (position == 11) {
                // Swaps the delete icon between its pressed and released images. Returning false
                // lets the click listener below still fire.
                holder.btnNumber.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (position == 11) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    holder.btnNumber.setBackgroundResource(R.mipmap.ic_pay_del1);
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    holder.btnNumber.setBackgroundResource(R.mipmap.ic_pay_del1);
                                    break;
                                case MotionEvent.ACTION_UP:
                                    holder.btnNumber.setBackgroundResource(R.mipmap.ic_pay_del0);
                                    break;
                            }
                        }
                        return false;
                    }
                });
            }
            holder.btnNumber.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Positions 0-10 other than the filler at 9 are digits, and position 10 is 0
                    // in the fixed layout. Once six digits are entered, further digits are
                    // ignored.
                    if (position < 11 && position != 9) {   //点击0~9按钮
                                   if (strPass.length() == 6) {
                                       return;
                                   }
                        strPass = strPass + listNumber.get(position);   //密码赋值
                        //显示点点
                        mTvPass[strPass.length() - 1].setText("*");
                        // Example: entering 1,2,3,4,5,6 fills star slots 0-5, and after the sixth
                        // digit onPassFinish receives "123456". Nothing is submitted here.
                        if (strPass.length() == 6) {
                            mPayClickListener.onPassFinish(strPass);
                        }

                    } else if (position == 11 && strPass.length() > 0) {  //点击退格键
                        // The star is cleared before the string is shortened, because its slot is
                        // length-1 of the old string.
                        mTvPass[strPass.length() - 1].setText("");
                        strPass = strPass.substring(0, strPass.length() - 1);
                    }
                }
            });
            return convertView;
        }

    };

    public PasswordView(Context context) {
        super(context);
    }

    public PasswordView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The cast requires an Activity host, since mContext is used for resources, strings and
        // startActivity.
        mContext = (Activity) context;
        initView();
        addView(mPassLayout);
    }

    public PasswordView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 初始化布局View
     */
    private void initView() {
        // Inflated without a parent, then attached by the constructor through addView.
        mPassLayout = LayoutInflater.from(mContext).inflate(R.layout.view_password_layout, null);
        mItemInflater = LayoutInflater.from(mContext);

        mImageViewClose = mPassLayout.findViewById(R.id.iv_close);
        submit = mPassLayout.findViewById(R.id.submit);
        mTvHint = mPassLayout.findViewById(R.id.tv_passText);
        mTvPass = new TextView[6];
        mTvPass[0] = mPassLayout.findViewById(R.id.tv_pass1);
        mTvPass[1] = mPassLayout.findViewById(R.id.tv_pass2);
        mTvPass[2] = mPassLayout.findViewById(R.id.tv_pass3);
        mTvPass[3] = mPassLayout.findViewById(R.id.tv_pass4);
        mTvPass[4] = mPassLayout.findViewById(R.id.tv_pass5);
        mTvPass[5] = mPassLayout.findViewById(R.id.tv_pass6);

        mGridView = mPassLayout.findViewById(R.id.gv_pass);
        tv_pass_miss = mPassLayout.findViewById(R.id.tv_pass_miss);
        // 关闭点击事件
        mImageViewClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is cleared before the listener is notified, so the pad starts empty if it
                // is shown again.
                cleanAllTv();
                mPayClickListener.onClose();
            }
        });
        //提交
        submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any failure also wipes the partly typed input.
                if (passwordOld == null || strPass.length() != 6) {
                    cleanAllTv();
                    ToaskUtil.show(getContext(), mContext.getString(R.string.setTing_enterDevPwd));
                    return;
                }
                mPayClickListener.onSubmit(strPass);
            }
        });
        tv_pass_miss.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getContext(), HelpDetailsActivity.class);
                // Opens the help screen with a fixed id extra, which HelpDetailsActivity reads.
                intent.putExtra("id", "487b81f2f2a746a8c230bed8f7d55a24");
                mContext.startActivity(intent);
            }
        });
        // 表格初始化填充
        initData();
    }

    /**
     * 填充表格数据
     */
    private void initData() {

        //随机
        if (isRandom) {
            listNumber = new ArrayList<Integer>();
            listNumber.clear();
            for (int i = 0; i <= 10; i++) {
                listNumber.add(i);
            }
            // After 0-10 are shuffled, the 10 is moved to index 9 so the blank filler keeps its
            // place. For example, if 10 lands at index 3, it is removed, indexes 4-9 shift down,
            // and it is reinserted at 9. The other digits keep their shuffled order.
            Collections.shuffle(listNumber);
            for (int i = 0; i <= 10; i++) {
                if (listNumber.get(i) == 10) {
                    listNumber.remove(i);
                    listNumber.add(9, 10);
                }
            }
            // Index 11 is the delete icon id in both branches.
            listNumber.add(R.mipmap.ic_pay_del0);
        } else {
            listNumber = new ArrayList<Integer>();
            listNumber.clear();
            for (int i = 1; i <= 9; i++) {
                listNumber.add(i);
            }
            // In the fixed order, positions 0-8 hold 1-9, position 9 holds the blank 10, and
            // position 10 holds 0.
            listNumber.add(10);
            listNumber.add(0);
            listNumber.add(R.mipmap.ic_pay_del0);
        }
        // Setting the adapter again rebinds the grid after listNumber has been replaced.
        mGridView.setAdapter(adapter);
    }

    static class ViewHolder {
        public TextView btnNumber;
    }

    /******** 公共方法 ********/

    /**
     * 设置提示信息字体的颜色
     *
     * @param color 颜色int值
     * @return PasswordView
     */
    public PasswordView setTvHintColor(int color) {
        mTvHint.setTextColor(color);
        return this;
    }

    /**
     * 设置抬头的提示信息
     *
     * @param str 信息
     * @return PassWordView
     */
    public PasswordView setHintText(String str) {
        mTvHint.setText(str);
        return this;
    }

    /**
     * 设置提示信息字体的大小
     *
     * @param size 字体大小float值
     * @return PasswordView
     */
    public PasswordView setTvHintSize(float size) {
        mTvHint.setTextSize(size);
        return this;
    }

    /**
     * 设置软键盘数字是否随机排序,默认不随机
     *
     * @param isRandom true 随机，false 不随机
     * @return PasswordView
     */
    public PasswordView setRandomNumber(boolean isRandom) {
        this.isRandom = isRandom;
        // Rebuilds the key order, but strPass and the stars already shown are left as they are.
        initData();
        adapter.notifyDataSetChanged();
        return this;
    }

    /**
     * 清空输入密码
     *
     * @return PasswordView
     */
    public PasswordView cleanAllTv() {
        // Resets both the digit string and all six star slots so they stay in step.
        strPass = "";
        for (int i = 0; i < 6; i++) {
            mTvPass[i].setText("");
        }
        return this;
    }

    /**
     * Only makes the help link visible; nothing in this class hides it again.
     */
    public void setType() {
        if (tv_pass_miss != null) tv_pass_miss.setVisibility(View.VISIBLE);
    }
}
