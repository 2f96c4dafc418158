/*
 * Builds a plain ListView in code, with no layout, over the names of AppDefinition's translations,
 * and the click handler looks up the picked row in that same list by position. Both config writes
 * go through DaoConfig on AppDefinition's shared database before the fragment switches.
 */
package uk.co.syrodex.myschoolapp.app.settings;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import uk.co.syrodex.myschoolapp.app.AppDefinition;
import uk.co.syrodex.myschoolapp.app.FragmentExt3;
import uk.co.syrodex.myschoolapp.app.MainActivity;
import uk.co.syrodex.myschoolapp.app.db.DaoConfig;
import uk.co.syrodex.myschoolapp.app.localization.Translation;

/**
 * Fragment 35: lists the loaded translations. Picking one stores "lang" and "lang_name", which
 * makes it AppDefinition's current translation, and goes back to settings.
 */
public class ChangeLanguageFragment extends FragmentExt3 {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // names is filled in this list's order, so position p in the ListView is
        // translations.get(p).
        List<Translation> translations = AppDefinition.getInstance().getTranslations();
        List<String> names = new ArrayList<>();
        for (Translation t : translations) {
            names.add(t.getLanguageName());
        }
        ListView listView = new ListView(getContext());
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Translation picked = translations.get(position);
            // The code and the name are written together, so the stored label matches the stored
            // language.
            SQLiteDatabase db = AppDefinition.getInstance().getDb();
            DaoConfig daoConfig = new DaoConfig();
            daoConfig.putValS("lang", picked.getCode(), db);
            daoConfig.putValS("lang_name", picked.getLanguageName(), db);
            showFragment(14, false, null, false);
        });
        return listView;
    }

    @Override
    public void onResume() {
        // On every resume, not only the first showing, this fragment passes its number, 35, to
        // MainActivity.updateUI.
        super.onResume();
        ((MainActivity) getActivity()).updateUI(35);
    }
}
