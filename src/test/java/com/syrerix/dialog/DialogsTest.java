package com.syrerix.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrerix.bean.CloudPackageBean;

import com.syrerix.v720.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each dialog as its screen opens it: it shows its layout and hands the choice back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DialogsTest {
    private AppCompatActivity activity;
    private final List<Object> got = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    @Test
    public void downloadPictureDialogReportsTheTickedPicturesAndNeedsOne() {
        DownloadPictureDialog dialog = new DownloadPictureDialog(activity, "t", "1", "up", "low", "2", 2, true);
        dialog.setListener((download, downloadLow) -> got.add(download + "/" + downloadLow));
        dialog.show();
        TextView start = (TextView) dialog.findViewById(R.id.tv_download_picture_start);
        assertTrue(start.getText().toString().endsWith("(2)"));
        click(dialog, R.id.ll_picture_upper);
        click(dialog, R.id.ll_picture_lower);
        click(dialog, R.id.tv_download_picture_start);
        assertTrue(got.isEmpty());
        assertTrue(dialog.isShowing());
        click(dialog, R.id.ll_picture_lower);
        click(dialog, R.id.tv_download_picture_start);
        assertEquals(Arrays.asList("false/true"), got);
        assertFalse(dialog.isShowing());
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_text)).getText().toString();
    }

    @Test
    public void apPasswordMustBe8To16CharactersAndMatch() {
        TipApPasswordDialog dialog = new TipApPasswordDialog(activity);
        dialog.setOnConfirmListener(got::add);
        dialog.show();
        EditText first = (EditText) dialog.findViewById(R.id.tv_wifi_pwd);
        EditText second = (EditText) dialog.findViewById(R.id.tv_wifi_name);
        first.setText("short");
        second.setText("short");
        click(dialog, R.id.btn_confirm);
        assertEquals(activity.getString(R.string.NAX_text_214), toastText());
        first.setText("password1");
        second.setText("password2");
        click(dialog, R.id.btn_confirm);
        assertEquals(activity.getString(R.string.NAX_text_217), toastText());
        assertTrue(dialog.isShowing());
        second.setText("password1");
        click(dialog, R.id.btn_confirm);
        assertEquals(Arrays.asList("password1"), got);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void productPaymentShowsTheDeviceAndReportsThePayment() {
        CloudPackageBean.DataBean.PackageBean product = new CloudPackageBean.DataBean.PackageBean();
        product.setApp("dev1");
        CloudProductPaymentDialog confirm = new CloudProductPaymentDialog(activity, product, (view, value) -> got.add(value));
        confirm.show();
        assertEquals("dev1", ((TextView) confirm.findViewById(R.id.tvDeviceId)).getText().toString());
        click(confirm, R.id.tvPayment);
        assertEquals(Arrays.asList("payment"), got);
    }

    @Test
    public void aiSuperResolutionDialogReportsItsButton() {
        AISuperResolutionDialog ai = new AISuperResolutionDialog(activity, (view, value) -> got.add(value));
        ai.show();
        click(ai, R.id.btnLearnMore);
        assertEquals(Arrays.asList("ok"), got);
    }

}
