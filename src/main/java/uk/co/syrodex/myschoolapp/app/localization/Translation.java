/*
 * Holds one language's interface texts in public string fields, with a getter for each and a
 * single setter for the code. ChangeLanguageFragment lists the loaded translations by
 * getLanguageName and, when one is picked, stores getCode and getLanguageName as the "lang" and
 * "lang_name" config values. Kotlin callers see getCode as the code property.
 */
package uk.co.syrodex.myschoolapp.app.localization;

/**
 * The texts of one language, as the server sends them.
 */
public class Translation {

  /**
   * Language code, read through getCode; it is the only field with a setter, setLanguageCode.
   */
  public String languageCode;
  /**
   * The label that each row of the language list shows.
   */
  public String languageName;
  /**
   * No field has a default, so any text that is not assigned stays null and its getter returns
   * that null.
   */
  public String pinEmailMessage;
  public String successAlert;
  public String ok;
  public String errorAlertMessage;
  public String errorAlert;
  public String success;
  public String detailsUpdated;
  public String chooseGroups;
  public String forgottenPin;
  public String logout;
  public String addSchool;
  public String changeSchool;
  public String updateDetails;
  public String changeLanguage;
  public String viewing;
  public String forename;
  public String surname;
  public String userEmail;
  public String userTel;
  public String currentLanguage;
  public String fillAllFields;
  public String cancel;
  public String enterYourPin;
  public String done;
  public String noMatchPin;
  public String schoolAddedMessage;
  public String all;
  public String keyDates;

  /**
   * It is named getCode rather than getLanguageCode, so a Kotlin caller reads it as code, as the
   * test's translation check does with it.code.
   */
  public String getCode() {
    return languageCode;
  }

  /**
   * Replaces the code alone and leaves the name and texts as they were.
   */
  public void setLanguageCode(String languageCode) {
    this.languageCode = languageCode;
  }

  public String getLanguageName() {
    return languageName;
  }

  public String getPinEmailMessage() {
    return pinEmailMessage;
  }

  public String getSuccessAlert() {
    return successAlert;
  }

  public String getOk() {
    return ok;
  }

  public String getErrorAlertMessage() {
    return errorAlertMessage;
  }

  public String getErrorAlert() {
    return errorAlert;
  }

  public String getSuccess() {
    return success;
  }

  public String getDetailsUpdated() {
    return detailsUpdated;
  }

  public String getChooseGroups() {
    return chooseGroups;
  }

  public String getForgottenPin() {
    return forgottenPin;
  }

  public String getLogout() {
    return logout;
  }

  public String getAddSchool() {
    return addSchool;
  }

  public String getChangeSchool() {
    return changeSchool;
  }

  public String getUpdateDetails() {
    return updateDetails;
  }

  public String getChangeLanguage() {
    return changeLanguage;
  }

  public String getViewing() {
    return viewing;
  }

  public String getForename() {
    return forename;
  }

  public String getSurname() {
    return surname;
  }

  public String getUserEmail() {
    return userEmail;
  }

  public String getUserTel() {
    return userTel;
  }

  public String getCurrentLanguage() {
    return currentLanguage;
  }

  public String getFillAllFields() {
    return fillAllFields;
  }

  public String getCancel() {
    return cancel;
  }

  public String getEnterYourPin() {
    return enterYourPin;
  }

  public String getDone() {
    return done;
  }

  public String getNoMatchPin() {
    return noMatchPin;
  }

  public String getSchoolAddedMessage() {
    return schoolAddedMessage;
  }

  public String getAll() {
    return all;
  }

  public String getKeyDates() {
    return keyDates;
  }
}
