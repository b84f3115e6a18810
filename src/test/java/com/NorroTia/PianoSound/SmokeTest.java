package com.NorroTia.PianoSound;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        AppHost host = new AppHost();
        host.bindable(AudioService.class, "com.NorroTia.PianoSound.audio.action.START", "com.NorroTia.PianoSound.audio.action.PLAY");
        Audio614922 a = Robolectric.buildActivity(Audio614922.class).setup().get();
        host.deliverStartedServices();
        RecyclerView r = a.findViewById(R.id.recycler);
        assertEquals(4, r.getAdapter().getItemCount());
    }
}
