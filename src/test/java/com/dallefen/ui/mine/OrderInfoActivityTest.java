/*
 * Verifies that OrderInfoActivity loads main_webView with an address built from URL, a
 * source=android marker, the signed-in token and QUERY_ARGS, shows TITLE in a visible toolbar,
 * rebuilds and reloads the address when a new intent arrives, and finishes on ivBack.
 */
package com.dallefen.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.dallefen.App;
import com.dallefen.AppRun;
import com.dallefen.R;
import com.dallefen.TestUsers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OrderInfoActivityTest {

    @Test
    public void loadsTheUrlWithSourceTokenAndArgsAndReloadsOnANewIntent() {
        AppRun.server();
        TestUsers.signIn();
        // The token is read after sign-in so the expected address carries the same value the
        // activity appends.
        String token = App.getInstance().getUserToken();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderInfoActivity.class)
                .putExtra(OrderInfoActivity.URL, "https://www.shop.example/order.html")
                .putExtra(OrderInfoActivity.QUERY_ARGS, "order_state=10")
                .putExtra(OrderInfoActivity.TITLE, "我的订单");
        ActivityController<OrderInfoActivity> controller = Robolectric.buildActivity(OrderInfoActivity.class, intent).setup();
        OrderInfoActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.main_webView);
        // A URL with no query gets "?" before the added parameters, for example
        // order.html?source=android&token=T&order_state=10.
        assertEquals("https://www.shop.example/order.html?source=android&token=" + token + "&order_state=10",
                shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals("我的订单", ((android.widget.TextView) activity.findViewById(R.id.tvTitle)).getText().toString());

        // Pausing, delivering the intent and resuming follows how the platform hands a new intent
        // to a running activity; only URL changes, while TITLE and QUERY_ARGS are copied from the
        // first intent.
        controller.pause().newIntent(new Intent(intent).putExtra(OrderInfoActivity.URL, "https://www.shop.example/goods/101.html?id=1")).resume();
        // This URL already has ?id=1, so the added parameters are joined with "&" instead of
        // starting a query.
        assertEquals("https://www.shop.example/goods/101.html?id=1&source=android&token=" + token + "&order_state=10",
                shadowOf(webView).getLastLoadedUrl());
        activity.findViewById(R.id.ivBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
