package com.dorvarel.lagu_nazia_marwiana.offline;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorvarel.lagu_nazia_marwiana.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Test
    public void firstStartShowsTheBundledTitles() {
        AppHost host = new AppHost();
        Audioplayer_1597123813_940a95cce2 activity = Robolectric.buildActivity(Audioplayer_1597123813_940a95cce2.class).setup().get();
        host.run();
        RecyclerView list = activity.findViewById(R.id.track_list);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Lagu Satu", ((TextView) list.getChildAt(0)).getText().toString());
    }
}
