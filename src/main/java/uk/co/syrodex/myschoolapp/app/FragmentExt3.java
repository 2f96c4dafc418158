/*
 * Base class for the fragments placed in MainActivity's container. It stores the current
 * translation when the fragment is created, forwards navigation to the host activity, and reads
 * values from the application's config database or from the Room store.
 */
package uk.co.syrodex.myschoolapp.app;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import uk.co.syrodex.myschoolapp.app.db.DaoConfig;
import uk.co.syrodex.myschoolapp.app.db.MSA2Database;
import uk.co.syrodex.myschoolapp.app.db.MSAStore;
import uk.co.syrodex.myschoolapp.app.localization.Translation;

/**
 * Base fragment hosted by MainActivity: the current translation, navigation by fragment number
 * and config reads.
 */
public class FragmentExt3 extends Fragment {

    protected Translation translation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translation is read once per fragment creation, so a language change only shows in
        // fragments created after it.
        translation = AppDefinition.getInstance().getCurrentTranslation();
    }

    /**
     * If the host activity is not MainActivity, the cast throws a ClassCastException; a detached
     * fragment has a null activity.
     */
    public void showFragment(int id, boolean addToBackStack, Bundle args, boolean animate) {
        ((MainActivity) getActivity()).showFragment(id, addToBackStack, args, animate);
    }

    public String getConfigValS(String key) {
        return new DaoConfig().getValS(key, AppDefinition.getInstance().getDb());
    }

    /**
     * Only the stored text "1" reads as true; a missing key reads as false.
     */
    public boolean getConfigValB(String key) {
        return new DaoConfig().getValB(key, AppDefinition.getInstance().getDb());
    }

    public MSAStore getDatabase() {
        // requireContext throws an IllegalStateException when the fragment is not attached.
        return MSA2Database.get(requireContext()).msa2Store();
    }
}
