/*
 * Bottom picker that shows the value of each Item on a non-cyclic wheel. On confirm, it passes the
 * id and value at the wheel's current position to OnItemSelectedListener and then dismisses. The
 * labels are built in the same order as the items, so the wheel index maps straight back to the
 * list. Both setHintText and onCreate apply the hint, so it can be set before or after the views
 * exist.
 */
package com.syrerix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.view.WheelView;
import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.List;

public class CustomPickerDialog extends Dialog {

    private List<Item> items;
    private OnItemSelectedListener listener;

    private TextView pickerHint;
    /**
     * Held so that a hint set before onCreate can be applied once the view has been found.
     */
    private String hintText;
    private TextView btnCancel;
    private WheelView wheelPicker;
    private TextView btnConfirm;

    public CustomPickerDialog(Context context, List<Item> items, OnItemSelectedListener listener) {
        super(context);
        this.items = items;
        this.listener = listener;
    }

    private void applyHintText() {
        // Before onCreate the view has not been found yet, and onCreate applies the stored text
        // later.
        if (pickerHint == null) return;
        // A null or empty hint hides the hint row.
        if (hintText == null || hintText.length() == 0) {
            pickerHint.setVisibility(View.GONE);
        } else {
            pickerHint.setText(hintText);
            pickerHint.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom_picker);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        lp.gravity = Gravity.BOTTOM;
        // A transparent window background means only the layout's own background shows.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setAttributes(lp);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        btnCancel = findViewById(R.id.btnCancel);
        wheelPicker = findViewById(R.id.wheelPicker);
        btnConfirm = findViewById(R.id.btn_confirm);
        pickerHint = findViewById(R.id.tv_picker_hint);

        applyHintText();

        wheelPicker.setCyclic(false);

        // The labels are copied once here, and the wheel reads from this copy rather than from
        // items.
        List<String> itemLabels = new ArrayList<>();
        for (Item item : items) {
            itemLabels.add(item.value);
        }

        WheelAdapter adapter = new WheelAdapter<String>() {
            @Override
            public int getItemsCount() {
                return itemLabels.size();
            }

            @Override
            public String getItem(int index) {
                return itemLabels.get(index);
            }

            @Override
            public int indexOf(String o) {
                return itemLabels.indexOf(o);
            }
        };

        wheelPicker.setAdapter(adapter);

        btnCancel.setOnClickListener(v -> dismiss());

        btnConfirm.setOnClickListener(v -> {
            int selectedIndex = wheelPicker.getCurrentItem();
            // Positions line up because the labels were added in the same order as items.
            Item selectedItem = items.get(selectedIndex);
            if (listener != null) {
                listener.onItemSelected(selectedItem.id, selectedItem.value);
            }
            dismiss();
        });
    }

    public void setHintText(String text) {
        hintText = text;
        applyHintText();
    }

    /**
     * wheelPicker is found in onCreate, so call this only after the dialog has been shown.
     */
    public void setWheelPickerCurrentItem(int index) {
        wheelPicker.setCurrentItem(index);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(String id, String value);
    }

    /**
     * id is returned to the listener, and value is the label shown on the wheel.
     */
    public static class Item {
        public String id;
        public String value;

        public Item(String id, String value) {
            this.id = id;
            this.value = value;
        }
    }
}
