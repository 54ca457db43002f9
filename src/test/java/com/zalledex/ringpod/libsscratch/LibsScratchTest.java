package com.zalledex.ringpod.libsscratch;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import com.zalledex.ringpod.MusicPicker;
import com.zalledex.ringpod.R;
import com.zalledex.ringpod.host.Device;
import com.zalledex.ringpod.download.RingtoneDetailActivity;
import com.zalledex.ringpod.download.RingtoneListActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import java.lang.reflect.Field;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibsScratchTest {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Device.prepare();
        MusicPicker p = Robolectric.buildActivity(MusicPicker.class).setup().get();
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); Thread.sleep(50); }
        Field f = MusicPicker.class.getDeclaredField("reviewInfo"); f.setAccessible(true);
        System.out.println("LIBS reviewInfo=" + f.get(p) + " manager=" + MusicPicker.class.getDeclaredField("reviewManager").get(p));
        FrameLayout c = p.findViewById(R.id.ad_view_container);
        System.out.println("LIBS ad container children=" + (c == null ? "none" : c.getChildCount()));
        p.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_music));
        System.out.println("LIBS next=" + shadowOf(p).getNextStartedActivity());
        p.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_rate));
        Intent d = new Intent(RuntimeEnvironment.getApplication(), RingtoneDetailActivity.class).putExtra("ringtoneUrl", "a/b.mp3");
        try { Robolectric.buildActivity(RingtoneDetailActivity.class, d).setup().pause().resume().destroy(); System.out.println("LIBS detail ok"); } catch (Throwable t) { t.printStackTrace(System.out); }
        try { Robolectric.buildActivity(RingtoneListActivity.class).setup().pause().resume().destroy(); System.out.println("LIBS list ok"); } catch (Throwable t) { t.printStackTrace(System.out); }
    }
}
