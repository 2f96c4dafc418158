/*
 * Settings screen shown inside MainActivity. It labels its buttons from the inherited translation
 * object and fills the user-detail fields from config values. It observes AccountViewModel replies
 * for account deletion, forgotten PIN and detail updates, showing a dialog for each reply before
 * clearing it. Saving details runs in a fixed order: the fields are checked, the user confirms by
 * fingerprint or by typing the stored PIN, the fields are checked again, and
 * AccountViewModel.detailsUpdate sends them. Adding a school launches LoginActivity for a result
 * and stores the returned school as a SchoolEntity.
 */
package uk.co.syrodex.myschoolapp.app.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProvider;

import com.mmaso.uitoolkit2.Utils;

import uk.co.syrodex.myschoolapp.app.FragmentExt3;
import uk.co.syrodex.myschoolapp.app.LoginActivity;
import uk.co.syrodex.myschoolapp.app.MSAApplication;
import uk.co.syrodex.myschoolapp.app.MainActivity;
import uk.co.syrodex.myschoolapp.app.R;
import uk.co.syrodex.myschoolapp.app.auth.FingerprintAuthManager;
import uk.co.syrodex.myschoolapp.app.models.School;
import uk.co.syrodex.myschoolapp.app.models.SchoolEntity;
import uk.co.syrodex.myschoolapp.app.util.DialogUtils;
import uk.co.syrodex.myschoolapp.app.viewmodels.AccountViewModel;

/**
 * Uses inherited helpers: translation, getConfigValS, getConfigValB, showFragment and getDatabase.
 * The host must be a MainActivity, because onCreateView and onResume cast getActivity() to it.
 */
public class SettingsFragment extends FragmentExt3 {

    private final static String TAG = SettingsFragment.class.getSimpleName();

    public static final String BUNDLE_SCHOOL = "school";
    private final static int REQUEST_ADD_SCHOOL = 1001;

    /**
     * Kept after onCreateView so updateCurrentLanguage, updateDetails and
     * performDetailsUpdateApiCall can find the views later.
     */
    private ViewGroup rootView;

    public static SettingsFragment newInstance(Bundle args) {
        SettingsFragment f = new SettingsFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Scoped to this fragment through ViewModelProvider(this), so it outlives view recreation but
     * not the fragment itself.
     */
    private AccountViewModel mAccountModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_settings, container, false);


        mAccountModel = new ViewModelProvider(this).get(AccountViewModel.class);
        // Observers are tied to the view's lifecycle, so they stop when the view is destroyed and
        // are registered again on the next onCreateView.
        mAccountModel.getAccountDeleted().observe(getViewLifecycleOwner(), (b) -> {
            // Null is checked before the comparison unboxes the value, so a null value does
            // nothing.
            if (b != null && b == true)  {
                // Do a log out
                Intent intent = new Intent(getContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // FORGOTTEN PIN
        mAccountModel.getForgottenPinReply().observe(getViewLifecycleOwner(), (reply) -> {
            // Each reply is cleared once handled. Without this, LiveData would deliver the stored
            // reply again when the observer reattaches, and the dialog would show a second time.
            if (reply != null) {
                // Success needs both a true status and non-null mData. Anything else shows the
                // generic error.
                if (reply.getStatus() && reply.mData != null) {
                    Utils.showMessageDialog(getContext(), translation.getPinEmailMessage(), translation.getSuccessAlert(), translation.getOk(), null);
                } else {
                    Utils.showMessageDialog(getContext(), translation.getErrorAlertMessage(), translation.getErrorAlert(), translation.getOk(), null);
                }
                mAccountModel.clearForgottenPinReply();
            }
        });

        // DETAIL UPDATE
        mAccountModel.getUpdateInfoReply().observe(getViewLifecycleOwner(), reply -> {
            if(reply != null){
                if(reply.getStatus()){
                    DialogUtils.showDialog(getContext(), translation.getSuccess(), translation.getDetailsUpdated(), translation.getOk(), null);
                }else {
                    // The server's mErrorMessage is shown when present, with the translated
                    // generic message as the fallback.
                    DialogUtils.showDialog(getContext(), translation.getErrorAlert(), reply.mErrorMessage != null ? reply.mErrorMessage : translation.getErrorAlertMessage(), translation.getOk(), null);
                }
                mAccountModel.clearDetailUpdateReply();
            }
        });

        // NOTIFICATION GROUPS
        final Button chooseGroupsButton = rootView.findViewById(R.id.settings_change_notification_groups);
        chooseGroupsButton.setText(translation.getChooseGroups());
        chooseGroupsButton.setOnClickListener((v) -> {
            // Only a host that implements SettingsNotificationGroupsOnClickListener hears about
            // the click; for any other host the tap does nothing.
            if (getActivity() instanceof SettingsNotificationGroupsOnClickListener)
                ((SettingsNotificationGroupsOnClickListener)getActivity()).onNotificationGroupsClicked();
        });

        // FORGOTTEN PIN
        final Button forgottenPinButton = rootView.findViewById(R.id.settings_forgotten_pin);
        forgottenPinButton.setText(translation.getForgottenPin());
        forgottenPinButton.setOnClickListener((v) -> {
            onForgottenPinClicked();
        });

        // LOGOUT
        final Button logoutButton = rootView.findViewById(R.id.settings_logout);
        logoutButton.setText(translation.getLogout());
        logoutButton.setOnClickListener((v) -> {
            logout();
        });

        // The school is read once per view creation. It gives translation_flag and the "Viewing"
        // label below.
        School school = ((MainActivity)getActivity()).getSchool();

        // ADD SCHOOL
        final Button addSchoolButton = rootView.findViewById(R.id.settings_add_school);
        // Standalone builds hide both the add-school and change-school buttons.
        if (MSAApplication.isStandaloneApp())
            addSchoolButton.setVisibility(View.GONE);
        else {
            addSchoolButton.setText(translation.getAddSchool());
            addSchoolButton.setOnClickListener((v) -> {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("add_school_flag", true);
                // The result comes back through mAddSchool.
                mAddSchool.launch(intent);
            });
        }

        // CHANGE SCHOOL
        final Button changeSchoolButton = rootView.findViewById(R.id.settings_change_school);
        if (MSAApplication.isStandaloneApp())
            changeSchoolButton.setVisibility(View.GONE);
        else {
            changeSchoolButton.setText(translation.getChangeSchool());
            changeSchoolButton.setOnClickListener((v) -> {
                showFragment(34, false, null, false);
            });
        }

        // UPDATE DETAILS
        final Button updateDetailsButton = rootView.findViewById(R.id.settings_update_details);
        updateDetailsButton.setText(translation.getUpdateDetails());
        updateDetailsButton.setOnClickListener((v) -> {
            updateDetails();
        });

        // Language controls appear only when translation_flag is exactly true; a null flag counts
        // as false.
        Boolean translation_flag = school.translation_flag;
        Button changeLanguageButton = rootView.findViewById(R.id.settings_change_language);
        if(translation_flag != null && translation_flag){
            changeLanguageButton.setText(translation.getChangeLanguage());
            changeLanguageButton.setOnClickListener((v) -> {
                showFragment(35, false, null, false);
            });
            // Also called from onResume, so the label shows the current lang_name each time the
            // screen comes back.
            updateCurrentLanguage();
        }
        else{
            changeLanguageButton.setVisibility(View.GONE);
            rootView.findViewById(R.id.settings_current_language).setVisibility(View.GONE);
        }
        ((TextView)rootView.findViewById(R.id.settings_current_school)).setText(translation.getViewing() + " " + school.school_name);

        // set user details fields
        TextView user_name = rootView.findViewById(R.id.settings_user_name);
        user_name.setHint(translation.getForename());
        // Fields are prefilled from config keys forename, surname, email and number. The phone
        // uses "number", not "tel".
        user_name.setText(getConfigValS("forename"));

        TextView user_surname = rootView.findViewById(R.id.settings_user_surname);
        user_surname.setHint(translation.getSurname());
        user_surname.setText(getConfigValS("surname"));

        TextView user_email = rootView.findViewById(R.id.settings_user_email);
        user_email.setHint(translation.getUserEmail());
        user_email.setText(getConfigValS("email"));

        TextView user_tel = rootView.findViewById(R.id.settings_user_tel);
        user_tel.setHint(translation.getUserTel());
        user_tel.setText(getConfigValS("number"));

        // Removal runs only after the user confirms with the positive button.
        rootView.findViewById(R.id.settings_remove_account).setOnClickListener(view -> {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.settings_remove_account_dialog_title)
                    .setMessage(R.string.settings_remove_account_dialog_text)
                    .setPositiveButton(R.string.dialog_yes, (dialog, which) -> removeAccount())
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .show();
        });

        TextView ver = rootView.findViewById(R.id.ver);
        if (ver != null) {
            ver.setText("Version " + Utils.getVersion(getActivity()));
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).updateUI(14);
        // Runs even when the language row is hidden. Setting text on a view that is gone has no
        // visible effect.
        updateCurrentLanguage();
    }

    public void onForgottenPinClicked() {
        mAccountModel.forgottenPin();
    }

    private void updateCurrentLanguage(){
        ((TextView)rootView.findViewById(R.id.settings_current_language)).setText(translation.getCurrentLanguage() + ": " + getConfigValS("lang_name"));
    }

    /**
     * Each field is trimmed before the check. For example, a surname of "  " trims to "" and shows
     * the fill-all-fields message, and no authentication starts.
     */
    private void updateDetails(){
        String name = ((TextView)(rootView.findViewById(R.id.settings_user_name))).getText().toString().trim();
        String surname = ((TextView)(rootView.findViewById(R.id.settings_user_surname))).getText().toString().trim();
        String email = ((TextView)(rootView.findViewById(R.id.settings_user_email))).getText().toString().trim();
        String tel = ((TextView)(rootView.findViewById(R.id.settings_user_tel))).getText().toString().trim();
        if(TextUtils.isEmpty(name) || TextUtils.isEmpty(email) || TextUtils.isEmpty(surname) || TextUtils.isEmpty(tel)){
            Utils.showMessageDialog(getActivity(), translation.getFillAllFields(), translation.getErrorAlert(), translation.getOk(), null);
        }
        else {
            // Fingerprint is used only when config fingerprint_enabled is true and
            // checkAuthPossible returns 0. Every other case falls back to the PIN prompt.
            boolean isFingerEnabled = getConfigValB("fingerprint_enabled");
            if (isFingerEnabled) {
                FingerprintAuthManager authManager = new FingerprintAuthManager(getContext());
                // 0 means fingerprint auth is possible
                if (authManager.checkAuthPossible() == 0) {
                    performFingerprintAuth(authManager);
                } else {
                    this.performPinAuth();
                }
            } else {
                this.performPinAuth();
            }
        }
    }

    private void performFingerprintAuth(FingerprintAuthManager authManager) {
        // The dialog can't be dismissed by tapping outside it. It closes through its buttons or
        // through one of the callbacks below, and only success goes on to the update.
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setCancelable(false)
                .setView(getLayoutInflater().inflate(R.layout.dialog_user_details_fingerprint_auth, null, false))
                .setNegativeButton(translation.getCancel(), (dialogInterface, i) -> {
                    authManager.cancelFingerprintAuth();
                })
                .setPositiveButton("Use password", (dialogInterface, i) -> {
                    // The sensor is cancelled before switching to the PIN prompt, so the two ways
                    // of confirming are never active together.
                    authManager.cancelFingerprintAuth();
                    dialogInterface.dismiss();
                    this.performPinAuth();
                })
                .create();
        dialog.show();
        authManager.performFingerprintAuth(new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // An error only closes the dialog; nothing is updated and no message is shown.
                dialog.dismiss();
            }

            @Override
            public void onAuthenticationHelp(int helpCode,
                                             CharSequence helpString) {
                // A help event also ends the attempt: the dialog closes and the sensor is
                // cancelled.
                dialog.dismiss();
                authManager.cancelFingerprintAuth();
            }

            @Override
            public void onAuthenticationSucceeded(
                    FingerprintManager.AuthenticationResult result) {
                dialog.dismiss();
                performDetailsUpdateApiCall();
            }

            @Override
            public void onAuthenticationFailed() {
                dialog.dismiss();
                authManager.cancelFingerprintAuth();
                // show an error dialog after a failed authentication
                if (getContext() != null) {
                    DialogUtils.showDialog(getContext(), translation.getErrorAlert(), "Authentication failed", translation.getOk(), null);
                }
            }
        });
    }

    private void performPinAuth() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(translation.getEnterYourPin());
        EditText pinfield = new EditText(getContext());
        pinfield.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(pinfield);
        builder.setPositiveButton(translation.getDone(), (dialog, which) -> {
            String pin = getConfigValS("pin");
            // The typed text must equal the stored config "pin" exactly, with no trimming, so a
            // trailing space fails the match.
            if(pinfield.getText().toString().equals(pin)){
                performDetailsUpdateApiCall();
            }
            else{
                DialogUtils.showDialog(getContext(), translation.getErrorAlert(), translation.getNoMatchPin(), translation.getOk(),  null);
            }
        });
        builder.setNegativeButton(translation.getCancel(), null);
        builder.create().show();
        pinfield.requestFocus();
    }

    private void performDetailsUpdateApiCall(){
        // The fields are read and checked again when authentication succeeds, instead of reusing
        // the values checked in updateDetails. The server's answer arrives through the
        // getUpdateInfoReply observer.
        String name = ((TextView)(rootView.findViewById(R.id.settings_user_name))).getText().toString().trim();
        String surname = ((TextView)(rootView.findViewById(R.id.settings_user_surname))).getText().toString().trim();
        String email = ((TextView)(rootView.findViewById(R.id.settings_user_email))).getText().toString().trim();
        String tel = ((TextView)(rootView.findViewById(R.id.settings_user_tel))).getText().toString().trim();
        if(TextUtils.isEmpty(name) || TextUtils.isEmpty(email) || TextUtils.isEmpty(surname) || TextUtils.isEmpty(tel)){
            Utils.showMessageDialog(getActivity(), translation.getFillAllFields(), translation.getErrorAlert(), translation.getOk(), null);
        }
        else {
            mAccountModel.detailsUpdate(name,surname,email,tel);
        }
    }

    private void logout() {
        // Only delegates to the view model; any outcome comes back through its LiveData observers.
        mAccountModel.logout();
    }

    private void removeAccount() {
        mAccountModel.removeAccount();
    }

    /**
     * Registered as a field initializer, so registration happens before the fragment starts, as
     * registerForActivityResult requires. A returned "school" extra is saved with its id and name,
     * and a success dialog is shown; with no data, nothing happens.
     */
    ActivityResultLauncher<Intent> mAddSchool = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if(result != null && result.getData() != null){
            School school = result.getData().getParcelableExtra("school");
            if(school != null){
                getDatabase().insertSchoolEntity(new SchoolEntity(school.school_id, school.school_name));
                DialogUtils.showDialog(getContext(), translation.getSuccessAlert(), translation.getSchoolAddedMessage(), translation.getOk(), null);
            }
        }
    });
}
