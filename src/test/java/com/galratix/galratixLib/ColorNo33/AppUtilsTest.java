package com.galratix.galratixLib.ColorNo33;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galratix.galratixLib.ColorNo33.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void storagePathIsTheWritableAppFolderOnExternalStorage() {
        AppUtils.storageMode = 0;
        String path = AppUtils.getStoragePath();
        assertEquals(AppUtils.getSdcardAppDir(), path);
        assertEquals(1, AppUtils.storageMode);
        assertTrue(path.endsWith("/ColorNo33_poupelle/"));
        assertTrue(new File(path).canWrite());
    }

    @Test
    public void hashtagsComeFromTheAppName() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("#ColorNo33 #poupelle #Coloring", AppUtils.buildHashtags(context));
    }
}
