package io.valralor.android.dev.reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.valralor.android.backend.Backend;
import io.valralor.android.dev.Wait;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TmpRecreateTest {
    @Test
    public void recreate() {
        Backend.start();
        ActivityController<ActReader> c = ReaderTest.open(ReaderTest.intent(101, false));
        ReaderTest.pager(c.get()).setCurrentItem(2);
        c.recreate();
        Wait.until(() -> c.get().issue != null);
        ActReader a = c.get();
        System.out.println("DEBUG item=" + ReaderTest.pager(a).getCurrentItem() + " children=" + ReaderTest.pager(a).getChildCount() + " frags=" + a.getSupportFragmentManager().getFragments().size() + " sub=" + a.getSupportActionBar().getSubtitle());
        assertEquals(2, ReaderTest.pager(a).getCurrentItem());
    }
}
