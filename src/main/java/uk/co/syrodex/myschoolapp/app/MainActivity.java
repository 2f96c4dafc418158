/*
 * Activity that shows one fragment at a time in main_container. It starts the school load through
 * ApiViewModel and shows settings whenever a school arrives; the fragments call back through
 * showFragment, reloadSchool and getSchool. AccountViewModel supplies the notification group data
 * for the chooser dialog, and its errors are shown in a dialog using the current translation.
 */
package uk.co.syrodex.myschoolapp.app;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

import uk.co.syrodex.myschoolapp.app.localization.Translation;
import uk.co.syrodex.myschoolapp.app.models.School;
import uk.co.syrodex.myschoolapp.app.settings.ChangeLanguageFragment;
import uk.co.syrodex.myschoolapp.app.settings.ChangeSchoolFragment;
import uk.co.syrodex.myschoolapp.app.settings.SettingsFragment;
import uk.co.syrodex.myschoolapp.app.settings.SettingsNotificationGroupsOnClickListener;
import uk.co.syrodex.myschoolapp.app.util.DialogUtils;
import uk.co.syrodex.myschoolapp.app.viewmodels.AccountViewModel;
import uk.co.syrodex.myschoolapp.app.viewmodels.ApiViewModel;

/**
 * Hosts the fragments by number: 14 settings, 34 change school, 35 change language. Settings is
 * shown each time the current school arrives. It also opens the notification groups chooser.
 */
public class MainActivity extends AppCompatActivityExt2 implements SettingsNotificationGroupsOnClickListener
{
  private ApiViewModel mApiModel;
  private AccountViewModel mAccountModel;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    mApiModel = new ViewModelProvider(this).get(ApiViewModel.class);
    // The observer is registered before the load starts, so the first result is not missed. Each
    // non-null school, including one produced by reloadSchool, replaces the container with a new
    // settings fragment that is not added to the back stack.
    mApiModel.getSchoolInfo().observe(this, school -> {
      if (school != null) {
        showFragment(14, false, null, false);
      }
    });
    mApiModel.loadSchoolInfoWithCache();
    mAccountModel = new ViewModelProvider(this).get(AccountViewModel.class);
    mAccountModel.getErrorReply().observe(this, reply -> {
      if (reply != null) {
        Translation translation = AppDefinition.getInstance().getCurrentTranslation();
        DialogUtils.showDialog(this, translation.getErrorAlert(), reply.mErrorMessage, translation.getOk(), null);
      }
    });
  }

  /**
   * A chooser of the school's notification groups with the user's choice ticked; Done sends the
   * ticked ones.
   */
  @Override
  public void onNotificationGroupsClicked() {
    // The callback receives the groups and the ids chosen so far, and builds the dialog from them.
    mAccountModel.loadNotificationGroups((groups, chosen) -> {
      Translation translation = AppDefinition.getInstance().getCurrentTranslation();
      String[] names = new String[groups.size()];
      boolean[] checked = new boolean[groups.size()];
      for (int i = 0; i < groups.size(); i++) {
        names[i] = groups.get(i).category_name;
        // The int id is boxed to an Integer for this lookup, so the comparison is by value.
        checked[i] = chosen.contains(groups.get(i).id);
      }
      new AlertDialog.Builder(this)
          .setTitle(translation.getChooseGroups())
          .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
          .setPositiveButton(translation.getDone(), (dialog, which) -> {
            // For example, groups with ids 4, 7 and 9 ticked true, false, true send the list [4,
            // 9].
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < groups.size(); i++) {
              if (checked[i]) {
                ids.add(groups.get(i).id);
              }
            }
            mAccountModel.updateNotificationGroups(ids);
          })
          .setNegativeButton(translation.getCancel(), null)
          .show();
      return true;
    });
  }

  public School getSchool() {
    // This is null until the first school load has delivered a value.
    return mApiModel.getSchoolInfo().getValue();
  }

  public void reloadSchool(int schoolId) {
    mApiModel.loadSchoolInfo(schoolId);
  }

  /**
   * Any id other than 34 or 35 gives the settings fragment; args reach only that fragment.
   */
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
    // replace removes whatever fragment is in the container before adding the new one.
    transaction.replace(R.id.main_container, fragment);
    if (addToBackStack) {
      transaction.addToBackStack(null);
    }
    // commit runs later, not at once, and throws an IllegalStateException if it is called after
    // the activity state has been saved.
    transaction.commit();
  }

  /**
   * The settings title comes from a string resource; the other two titles come from the current
   * translation.
   */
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
