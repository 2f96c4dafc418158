package uk.co.syrodex.myschoolapp.app;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import uk.co.syrodex.myschoolapp.app.localization.Translation;
import uk.co.syrodex.myschoolapp.app.models.School;
import uk.co.syrodex.myschoolapp.app.settings.ChangeLanguageFragment;
import uk.co.syrodex.myschoolapp.app.settings.ChangeSchoolFragment;
import uk.co.syrodex.myschoolapp.app.settings.SettingsFragment;
import uk.co.syrodex.myschoolapp.app.viewmodels.ApiViewModel;

/**
 * Hosts the fragments by number: 14 settings, 34 change school, 35 change language. Settings is
 * shown each time the current school arrives.
 */
public class MainActivity extends AppCompatActivityExt2
{
  private ApiViewModel mApiModel;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    mApiModel = new ViewModelProvider(this).get(ApiViewModel.class);
    mApiModel.getSchoolInfo().observe(this, school -> {
      if (school != null) {
        showFragment(14, false, null, false);
      }
    });
    mApiModel.loadSchoolInfoWithCache();
  }

  public School getSchool() {
    return mApiModel.getSchoolInfo().getValue();
  }

  public void reloadSchool(int schoolId) {
    mApiModel.loadSchoolInfo(schoolId);
  }

  public void showFragment(int id, boolean addToBackStack, Bundle args, boolean animate) {
    Fragment fragment;
    if (id == 34) {
      fragment = new ChangeSchoolFragment();
    } else if (id == 35) {
      fragment = new ChangeLanguageFragment();
    } else {
      fragment = SettingsFragment.newInstance(args);
    }
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    if (animate) {
      transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    transaction.replace(R.id.main_container, fragment);
    if (addToBackStack) {
      transaction.addToBackStack(null);
    }
    transaction.commit();
  }

  public void updateUI(int id) {
    Translation translation = AppDefinition.getInstance().getCurrentTranslation();
    if (id == 34) {
      setTitle(translation.getChangeSchool());
    } else if (id == 35) {
      setTitle(translation.getChangeLanguage());
    } else {
      setTitle(R.string.settings);
    }
  }

}
