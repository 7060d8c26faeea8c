/*
 * Declares the base type of this app's fragments, which the host calls on back presses.
 */
package jp.co.melvolor.myvot.fragment;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    public abstract void onBackPressed(int fragments); //backが押された際の処理
}
