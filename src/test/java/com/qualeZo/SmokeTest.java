package com.qualeZo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void smoke() throws Exception {
        AndroidHost host = new AndroidHost();
        List<Intent> errors = host.listen(Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.BROADCAST_ERROR);
        host.app.startService(Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.createLoadIntent(host.app, ""));
        host.run();
        assertEquals(1, errors.size());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.readStatus(host.app));
        String url = host.serve("/a.mp3", 200, "audio/mpeg", new byte[]{1, 2, 3});
        assertEquals(3, new java.net.URL(url).openStream().readAllBytes().length);
        host.destroy();
    }
}
