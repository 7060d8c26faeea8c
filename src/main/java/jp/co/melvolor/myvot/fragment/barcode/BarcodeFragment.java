/*
 * Shows the stored member ID as text and as a CODE_128 barcode image. The close button and the
 * back key both pop the top back stack entry to leave the screen.
 */
package jp.co.melvolor.myvot.fragment.barcode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.orhanobut.logger.Logger;

import jp.co.melvolor.myvot.R;
import jp.co.melvolor.myvot.common.CryptUtil;
import jp.co.melvolor.myvot.common.FragmentUtil;
import jp.co.melvolor.myvot.fragment.BaseFragment;

/**会員バーコード画面*/
public class BarcodeFragment extends BaseFragment {

    public static final String TAG = "BarcodeFragment";

    ImageView barcode;  //バーコード画像
    TextView tvBarcode; //会員ID

    /**フラグメントインタラクションコールバック*/
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int type);
    }

    public BarcodeFragment() { }

    /**
     * Sets an empty arguments bundle, since the screen takes no parameters.
     */
    public static BarcodeFragment newInstance() {
        BarcodeFragment fragment = new BarcodeFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_barcode, container, false);
        barcode = v.findViewById(R.id.barcode);
        tvBarcode = v.findViewById(R.id.tv_barcode);
        v.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        // The same format as the card that PrepareFragment scans.
        String memberId = CryptUtil.get("KEY_MEMBER_ID");
        // CryptUtil.get returns null when the ID was never saved or cannot be decrypted.
        tvBarcode.setText(memberId);
        try {
            // Renders the same ID string as a 600 by 200 pixel bitmap.
            barcode.setImageBitmap(new BarcodeEncoder().encodeBitmap(memberId, BarcodeFormat.CODE_128, 600, 200));
        } catch (WriterException e) {
            // An encoding failure is only logged, so the image stays empty while the text still
            // shows the ID.
            Logger.v(e.toString());
        }
        return v;
    }

    private void closeFragment() {
        // Pops only the top entry, which is this screen when it was added on top through
        // FragmentUtil.addFragment.
        FragmentUtil.closeFragment(getActivity().getSupportFragmentManager());
    }

    @Override
    public void onBackPressed(int fragments) {
        closeFragment();
    }
}
