/*
 * Builds a bottom-sheet list of text options at runtime. Each option becomes a tappable row with a
 * small grey hint row under it, and a one-pixel divider separates entries; the row equal to
 * selectedOption is coloured differently. A few known option texts, matched against string
 * resources, get a fixed hint, one of them a wrapping multi-line hint, and all others an empty
 * one. Tapping a row passes that row's text to the listener and closes the dialog, while the
 * optional cancel control only closes it.
 */
package com.syrerix.webrtc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.syrerix.v720.R;

import java.util.List;

public class DynamicSelectionWebRtcDialog extends Dialog {

    private String title;
    /**
     * Read in onCreate, so it must be non-null with non-null entries by then; an empty list shows
     * only the title and the cancel control.
     */
    private List<String> options;
    private OnSelectedListener listener;
    private String selectedOption;
    private TextView tv_title, tvCancel;
    /**
     * Picks whether the cancel control is VISIBLE or GONE, which removes it from the layout.
     */
    private boolean needCancel;

    public DynamicSelectionWebRtcDialog(Context context, boolean needCancel,String title, List<String> options, String selectedOption, OnSelectedListener listener) {
        super(context);
        this.title = title;
        this.options = options;
        this.listener = listener;
        this.selectedOption = selectedOption;
        this.needCancel = needCancel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_dynamic_selection);
        tv_title = findViewById(R.id.tvTitle);
        tvCancel = findViewById(R.id.tvCancel);
        // Gravity BOTTOM pins the sheet to the lower screen edge; setLayout runs after
        // setAttributes so that width ends as full screen and height as content.
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setAttributes(params);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        ViewGroup container = findViewById(R.id.option_container);
        for (int i = 0; i < options.size(); i++) {
            String option = options.get(i);
            TextView textView = new TextView(getContext());
            textView.setText(option);
            textView.setTextSize(16);
            // A null selectedOption highlights nothing, and duplicate texts are all highlighted.
            if (option.equals(selectedOption)) {
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.SkyBlue) );
            } else {
                textView.setTextColor(ContextCompat.getColor(getContext(), com.welnolor.sdk.R.color.black));
            }
            textView.setGravity(Gravity.CENTER);
            // These sizes are raw pixels: rows are 100 px tall with an 80 px minimum, and hints
            // are 50 px with a 30 px minimum.
            textView.setMinHeight(80);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100);
            textView.setLayoutParams(layoutParams);

            TextView hintView = new TextView(getContext());
            hintView.setTextSize(10);
            hintView.setTextColor(ContextCompat.getColor(getContext(), R.color.darker_gray));
            hintView.setGravity(Gravity.CENTER);
            hintView.setMinHeight(30);
            // Hints default to a single line cut with an ellipsis; only one branch below undoes
            // this.
            hintView.setSingleLine();
            hintView.setEllipsize(TextUtils.TruncateAt.END);
            ViewGroup.LayoutParams hintLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50);
            hintView.setLayoutParams(hintLayoutParams);
            // Matching compares exact displayed text with the current locale's resources, so
            // options must be built from the same strings for a hint to appear.
            if(option.equals(getContext().getResources().
                    getString(R.string.NAX_text_400))){
                hintView.setText(R.string.NAX_text_408);
            }else if(option.equals(getContext().getResources().
                    getString(R.string.native_irled))){
                hintView.setText(R.string.NAX_text_405);
            }else if(option.equals(getContext().getResources().
                    getString(R.string.NAX_text_401))){
                hintView.setText(R.string.NAX_text_406);
            }else if(option.equals(getContext().getResources().
                    getString(R.string.NAX_text_402))){
                hintView.setText(R.string.NAX_text_407);
            }else if(option.equals(getContext().getResources().
                    getString(R.string.NAX_text_507))){
                // Only this hint may wrap: single-line and ellipsis are cleared, height becomes
                // wrap_content, and 12 px of top and bottom padding is added.
                hintView.setText(R.string.NAX_text_506);
                hintView.setSingleLine(false);
                hintView.setEllipsize(null);
                ViewGroup.LayoutParams wrapLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                hintView.setLayoutParams(wrapLayoutParams);
                hintView.setPadding(0, 12, 0, 12);
            }else{
                // Unmatched options still get an empty hint row, which keeps a 50 px gap under
                // each row.
                hintView.setText("");
            }

            // Reports the row's own text, which equals option. The listener is called without a
            // null check, so one must be supplied.
            textView.setOnClickListener(v -> {
                listener.onSelected(textView.getText().toString());
                dismiss();
            });
            container.addView(textView);
            container.addView(hintView);

            // Dividers go only between entries: with 3 options, indexes 0 and 1 add one each and
            // index 2 adds none, giving 2.
            if (i < options.size() - 1) {
                View divider = new View(getContext());
                divider.setBackgroundColor(Color.parseColor("#D3D3D3"));
                ViewGroup.LayoutParams dividerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                divider.setLayoutParams(dividerParams);
                container.addView(divider);
            }
        }

        tv_title.setText(title);

        // Cancel only closes the dialog; the listener is not told.
        tvCancel.setOnClickListener(v -> {
            dismiss();
        });
        
        if(needCancel){
            tvCancel.setVisibility(View.VISIBLE);
        } else {
            tvCancel.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the text of the tapped option.
     */
    public interface OnSelectedListener {
        void onSelected(String selectedOption);
    }
}
