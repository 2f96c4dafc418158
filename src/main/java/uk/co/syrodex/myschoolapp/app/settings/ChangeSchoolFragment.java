/*
 * Reads the SchoolEntity rows from the database once, in onCreateView. A tap stores the chosen id
 * in config and hands it to MainActivity.reloadSchool. The rows and the names share one order, so
 * a row's position indexes the entities directly.
 */
package uk.co.syrodex.myschoolapp.app.settings;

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
import uk.co.syrodex.myschoolapp.app.models.SchoolEntity;

/**
 * Fragment 34: lists the stored schools. Picking one stores it as school_id and reloads it;
 * MainActivity then shows settings again.
 */
public class ChangeSchoolFragment extends FragmentExt3 {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<SchoolEntity> schools = getDatabase().selectSchoolEntityAll();
        List<String> names = new ArrayList<>();
        for (SchoolEntity school : schools) {
            names.add(school.school_name);
        }
        ListView listView = new ListView(getContext());
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // school_id is a non-null Integer that is unboxed to int here; for example, the second
            // row gives the id of schools.get(1).
            int schoolId = schools.get(position).school_id;
            // The id is written before reloadSchool is called, so the choice is already stored
            // when the reload runs.
            new DaoConfig().putValI("school_id", schoolId, AppDefinition.getInstance().getDb());
            ((MainActivity) getActivity()).reloadSchool(schoolId);
        });
        return listView;
    }

    @Override
    public void onResume() {
        // On each resume, this fragment reports its number, 34, to MainActivity.updateUI.
        super.onResume();
        ((MainActivity) getActivity()).updateUI(34);
    }
}
