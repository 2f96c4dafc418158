package uk.co.syrodex.myschoolapp.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.mmaso.uitoolkit2.Utils;

import java.util.ArrayList;
import java.util.List;

import uk.co.syrodex.myschoolapp.app.localization.Translation;
import uk.co.syrodex.myschoolapp.app.models.SchoolBrief;
import uk.co.syrodex.myschoolapp.app.viewmodels.ApiViewModel;

/**
 * Login screen: pick a school (a postcode narrows the list), enter email and PIN. With
 * "add_school_flag" the logged-in school goes back to the caller as the "school" extra. A stored
 * user opens MainActivity at once; this screen stays beneath it.
 */
public class LoginActivity extends AppCompatActivityExt2
{
  private ApiViewModel mApiModel;
  private final List<SchoolBrief> mSchools = new ArrayList<>();

  /**
   * Numbers the schools in list order from maxOrder + 1.
   */
  public static void AddSchoolBrief(List<SchoolBrief> schools, int maxOrder) {
    if (schools == null) return;
    int order = maxOrder + 1;
    for (SchoolBrief school : schools) {
      school.school_order = order++;
    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    boolean addSchool = getIntent().getBooleanExtra("add_school_flag", false);
    if (!addSchool && getConfigValI("user_id") != null) {
      // a stored user goes straight on
      startActivity(new Intent(this, MainActivity.class));
      return;
    }
    setContentView(R.layout.activity_login);
    Translation translation = AppDefinition.getInstance().getCurrentTranslation();
    Spinner schoolList = findViewById(R.id.login_school);
    EditText postcode = findViewById(R.id.login_postcode);
    EditText email = findViewById(R.id.login_email);
    EditText pin = findViewById(R.id.login_pin);

    mApiModel = new ViewModelProvider(this).get(ApiViewModel.class);
    mApiModel.getSchoolBriefLoad().observe(this, schools -> {
      mSchools.clear();
      List<String> names = new ArrayList<>();
      if (schools != null) {
        mSchools.addAll(schools);
        for (SchoolBrief school : schools) names.add(school.school_name);
      }
      schoolList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
    });
    mApiModel.getUser().observe(this, user -> {
      if (user == null) return;
      // settings shows the stored language name; loginUser may have changed the language
      setConfigValS("lang_name", AppDefinition.getInstance().getCurrentTranslation().getLanguageName());
      if (addSchool) {
        // loginUser stored the picked school as school_id
        mApiModel.loadSchoolInfo(getConfigValI("school_id"));
      } else {
        // stays beneath MainActivity, so that log out's CLEAR_TOP closes MainActivity
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
      }
    });
    mApiModel.getUserErrorReply().observe(this, reply -> {
      if (reply != null) {
        Utils.showMessageDialog(this, reply.mErrorMessage, translation.getErrorAlert(), translation.getOk(), null);
      }
    });
    mApiModel.getSchoolInfo().observe(this, school -> {
      if (school != null && addSchool) {
        setResult(RESULT_OK, new Intent().putExtra("school", school));
        finish();
      }
    });

    findViewById(R.id.login_search).setOnClickListener(v -> mApiModel.loadDataGroups(postcode.getText().toString().trim()));
    findViewById(R.id.login_button).setOnClickListener(v -> {
      int position = schoolList.getSelectedItemPosition();
      String emailText = email.getText().toString().trim();
      String pinText = pin.getText().toString();
      if (position < 0 || position >= mSchools.size() || TextUtils.isEmpty(emailText) || TextUtils.isEmpty(pinText)) {
        Utils.showMessageDialog(this, translation.getFillAllFields(), translation.getErrorAlert(), translation.getOk(), null);
        return;
      }
      mApiModel.loginUser(String.valueOf(mSchools.get(position).school_id), emailText, pinText);
    });
    mApiModel.loadDataGroups(null);
  }

}
