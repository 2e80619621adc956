/*
 * Shows a checklist of four conditions: two Config checks, whether the Bluetooth adapter is
 * enabled, and whether the GPS or network location provider is on. Each row's text and colour
 * reflect the current state, and the dialog closes itself once all four hold. onCreate wires the
 * views, fetches the default Bluetooth adapter and calls upData; the host can call upData again
 * later to refresh the rows. Row taps report a code through clickRight without dismissing, while
 * the cancel icon and left view dismiss and call clickCancel.
 */
package com.syrerix.dialog;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrerix.common.config.Config;
import com.syrerix.v720.R;

/**
 * @describe：首页权限弹窗
 */
public class TipHomePermissionDialog extends AlertDialog implements View.OnClickListener {

    String name = "";
    Context context;


    /**
     * Callback for taps; a null value makes the row taps do nothing.
     */
    private ITipDialogListener mListener;

    /**
     * clickRight carries which control was tapped: 1–4 for the found rows, 0 for the right view.
     */
    public interface ITipDialogListener {
        void clickCancel();

        void clickRight(int code);
    }

    public TipHomePermissionDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    protected TipHomePermissionDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public TipHomePermissionDialog(@NonNull Context context, String name) {
        super(context);
        this.name = name;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // Only the cancel icon and the left view dismiss. The found rows and the right view leave
        // the dialog open, so a later upData can refresh it or close it.
        int id = v.getId();
        if (id == R.id.iv_home_cancel||id == R.id.tv_home_device_show_left) {
            dismiss();
            if (mListener != null) {
                mListener.clickCancel();
            }
        }else if (id == R.id.tv_home_device_found_1) {
            if (mListener != null) {
                mListener.clickRight(1);
            }
        } else if (id == R.id.tv_home_device_found_2) {
            if (mListener != null) {
                mListener.clickRight(2);
            }
        } else if (id == R.id.tv_home_device_found_3) {
            if (mListener != null) {
                mListener.clickRight(3);
            }
        }else if (id == R.id.tv_home_device_found_4) {
            if (mListener != null) {
                mListener.clickRight(4);
            }
        } else if( id ==R.id.tv_home_device_show_right){
            if (mListener != null) {
                mListener.clickRight(0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_home_permission);


        ImageView iv_home_cancel = (ImageView) findViewById(R.id.iv_home_cancel);

         // Stored in fields rather than locals because upData reads them after onCreate has
         // returned.
         tv_home_found_1 = (TextView) findViewById(R.id.tv_home_device_found_1);
         tv_home_found_2 = (TextView) findViewById(R.id.tv_home_device_found_2);
         tv_home_found_3 = (TextView) findViewById(R.id.tv_home_device_found_3);
         tv_home_found_4 = (TextView) findViewById(R.id.tv_home_device_found_4);
        TextView tv_home_device_show_left = (TextView) findViewById(R.id.tv_home_device_show_left);
        TextView tv_home_device_show_right = (TextView) findViewById(R.id.tv_home_device_show_right);

        iv_home_cancel.setOnClickListener(this);
        tv_home_found_1.setOnClickListener(this);
        tv_home_found_2.setOnClickListener(this);
        tv_home_found_3.setOnClickListener(this);
        tv_home_found_4.setOnClickListener(this);
        tv_home_device_show_left.setOnClickListener(this);
        tv_home_device_show_right.setOnClickListener(this);

        // Returns null on a device without Bluetooth; upData checks for null before calling
        // isEnabled.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        upData();
    }

    private BluetoothAdapter bluetoothAdapter;
    private TextView tv_home_found_1;
    private TextView tv_home_found_2;
    private TextView tv_home_found_3;
    private TextView tv_home_found_4;


    public void setListener(ITipDialogListener iTipDialogListener) {
        this.mListener = iTipDialogListener;
    }

    /**
     * onCreate must have run first, because the row fields are null before then. Each row turns
     * darker_gray when its condition already holds and blue when it does not.
     */
    public void upData() {
        if(Config.checkBluetooth(context)){
            tv_home_found_1.setText(R.string.indexDiscoverBlueAuthority);
            tv_home_found_1.setTextColor(getContext().getResources().getColor(R.color.darker_gray));
        }else {
            tv_home_found_1.setText(R.string.indexDiscoverBlueGoAuthority);
            tv_home_found_1.setTextColor(getContext().getResources().getColor(R.color.blue));
        }
        if(bluetoothAdapter!=null&&bluetoothAdapter.isEnabled()){
            tv_home_found_2.setText(R.string.indexDiscoverBlueOpen);
            tv_home_found_2.setTextColor(getContext().getResources().getColor(R.color.darker_gray));
        }else {
            tv_home_found_2.setText(R.string.index_open);
            tv_home_found_2.setTextColor(getContext().getResources().getColor(R.color.blue));
        }
        if(Config.checkLocation(context)){
            tv_home_found_3.setText(R.string.indexDiscoverBlueAuthority);
            tv_home_found_3.setTextColor(getContext().getResources().getColor(R.color.darker_gray));
        }else {
            tv_home_found_3.setText(R.string.indexDiscoverBlueGoAuthority);
            tv_home_found_3.setTextColor(getContext().getResources().getColor(R.color.blue));
        }
        // Location counts as on when either the GPS provider or the network provider is enabled.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            tv_home_found_4.setText(R.string.indexDiscoverBlueOpen);
            tv_home_found_4.setTextColor(getContext().getResources().getColor(R.color.darker_gray));
        }else {
            tv_home_found_4.setText(R.string.index_open);
            tv_home_found_4.setTextColor(getContext().getResources().getColor(R.color.blue));
        }

        // Checks all four conditions again. If every one holds, the dialog closes itself, for
        // example when the host calls upData after the last condition is met.
        if(Config.checkBluetooth(context)&&bluetoothAdapter!=null&&bluetoothAdapter.isEnabled()&&Config.checkLocation(context)&&(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))){
            dismiss();
        }
    }
}
