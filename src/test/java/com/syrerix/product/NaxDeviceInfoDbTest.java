/*
 * Checks that the device table shipped as an asset opens as a Room database. The asset is copied
 * into the app's database directory and Room opens that copy. The DAO then finds a model by its
 * identifier and returns null for an identifier the table lacks.
 */
package com.syrerix.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import androidx.room.Room;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NaxDeviceInfoDbTest {

    @Test
    public void opensTheShippedDeviceTableAndFindsAModelByItsPrefix() throws Exception {
        // as SyrerixDeviceManager.openDeviceInfoDb does: copy the asset, open the copy with Room
        Context context = RuntimeEnvironment.getApplication();
        File file = context.getDatabasePath("nax_device_info.db");
        // getDatabasePath only builds the path, so the directory is made before the copy.
        // REPLACE_EXISTING lets a rerun overwrite a copy left by an earlier run.
        file.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open("nax_device_info.db")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The DAO calls below run on the test thread, which Room rejects unless
        // allowMainThreadQueries is set.
        NaxDeviceInfoDb db = Room.databaseBuilder(context, NaxDeviceInfoDb.class, file.toString()).allowMainThreadQueries().build();
        NaxDeviceInfoDao dao = db.getNaxDeviceInfoDao();
        assertEquals("5b", dao.getByIdentifier("5b").identifier);
        assertEquals(Integer.valueOf(0), dao.getByIdentifier("5b").p2p);
        assertNull(dao.getByIdentifier("zz"));
        db.close();
    }
}
