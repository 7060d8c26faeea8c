/*
 * Logs in as the stub member and opens the barcode from the Main screen header. It checks that ID
 * 10000000000001 appears as text and that an image was drawn, then that close brings Main back to
 * the top.
 */
package jp.co.melvolor.myvot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import jp.co.melvolor.myvot.activity.MainActivity;
import jp.co.melvolor.myvot.fragment.barcode.BarcodeFragment;
import jp.co.melvolor.myvot.fragment.main.MainFragment;

public class BarcodeTest extends AppTestBase {

    @Test
    public void headerButtonShowsTheMemberBarcodeAndCloseReturns() {
        MainActivity main = loginAsMember();
        MainFragment home = waitForTop(main, MainFragment.class);
        click(home, R.id.bt_barcode);
        BarcodeFragment barcode = waitForTop(main, BarcodeFragment.class);
        assertEquals("10000000000001", ((TextView) barcode.getView().findViewById(R.id.tv_barcode)).getText().toString());
        assertNotNull(((ImageView) barcode.getView().findViewById(R.id.barcode)).getDrawable());
        // Close pops the back stack, so MainFragment must be the top again.
        click(barcode, R.id.bt_close);
        waitForTop(main, MainFragment.class);
    }
}
