package jp.co.melvolor.myvot.common;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Screens are added over the container and kept on the back stack under their tag.
 */
public class FragmentUtil {

    public static void addFragment(FragmentManager fm, Fragment fragment, int containerId, String tag) {
        // Added, not replaced, so the screen below stays; the tag is also the back-stack name that
        // closeFragment(fm, tag) pops to.
        fm.beginTransaction()
                .add(containerId, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    public static void closeFragment(FragmentManager fm) {
        // Pops only the newest entry; with an empty stack nothing happens.
        fm.popBackStack();
    }

    /**
     * Pops back through the entry named tag, so that entry is closed too.
     */
    public static void closeFragment(FragmentManager fm, String tag) {
        fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public static void closeAllFragments(FragmentManager fm) {
        if (fm.getBackStackEntryCount() > 0) {
            // Popping inclusively from the first entry empties the whole stack; with no entries
            // nothing is popped.
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
