/*
 * Checks BaseLvAdapter's data methods through a minimal string subclass bound to a ListView.
 * list.getCount returns the count the ListView takes from the adapter's change notifications, so
 * each assert also shows that setData, addData and clearData notify the list.
 */
package com.dallefen.ui.adapter.base;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BaseLvAdapterTest {

    /** A list adapter of names, as a screen would write one. */
    private static class NameAdapter extends BaseLvAdapter<String> {
        NameAdapter(Context context) {
            super(context);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public String getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = new TextView(mContext);
            view.setText(getItem(position));
            return view;
        }
    }

    @Test
    public void setAddAndClearDataUpdateTheList() {
        Context context = RuntimeEnvironment.getApplication();
        NameAdapter adapter = new NameAdapter(context);
        ListView list = new ListView(context);
        list.setAdapter(adapter);

        adapter.setData(Arrays.asList("a", "b"));
        assertEquals(2, list.getCount());
        // Adding appends to the current items, and adding null changes nothing, which leaves three
        // items with c last.
        adapter.addData(Arrays.asList("c"));
        adapter.addData(null);
        assertEquals(3, list.getCount());
        assertEquals("c", list.getItemAtPosition(2));

        // setData replaces all items, and setData(null) leaves an empty list instead of failing.
        adapter.setData(Arrays.asList("d"));
        assertEquals(1, list.getCount());
        assertEquals("d", list.getItemAtPosition(0));
        adapter.setData(null);
        assertEquals(0, list.getCount());
        adapter.addData(Arrays.asList("e"));
        adapter.clearData();
        assertEquals(0, list.getCount());
    }
}
