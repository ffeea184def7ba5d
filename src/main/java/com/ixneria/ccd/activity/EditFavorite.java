/*
 * onCreate fills the form from a blank favorite or from the stored one named in the extra, and
 * keeps that name in oldName. Save checks the name, writes through DatabaseHelper and sets
 * MainActivity's favorites refresh flag; Cancel touches the database only when the delete extra is
 * set. Both paths finish the screen.
 */
package com.ixneria.ccd.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brileno.confcalldialerstd.MainActivity;
import com.brileno.confcalldialerstd.R;
import com.ixneria.ccd.DatabaseHelper;
import com.ixneria.ccd.bean.FavoriteBean;

/**
 * Adds a favorite, or edits the one named by the "favoriteNameToEdit" extra. With the
 * "deleteOnCancel" extra set to "true", Cancel deletes that favorite, which the event popup
 * created just before opening this screen.
 */
public class EditFavorite extends AppCompatActivity implements View.OnClickListener {

    public static final String EXTRA_FAVORITE_NAME_TO_EDIT = "favoriteNameToEdit";
    public static final String EXTRA_DELETE_ON_CANCEL = "deleteOnCancel";

    /**
     * Null when adding a new favorite.
     */
    private String oldName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_favorite);

        findViewById(R.id.btnSave).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);

        oldName = getIntent().getStringExtra(EXTRA_FAVORITE_NAME_TO_EDIT);
        // A blank favorite uses the basic calling method, so a new favorite starts with the basic
        // radio button checked.
        FavoriteBean favorite = oldName == null ? new FavoriteBean("", "", "", "", "", FavoriteBean.CALLING_METHOD_BASIC)
                : DatabaseHelper.getInstance(this, getResources()).getFavorite(oldName);

        setFieldText(R.id.favoriteName, favorite.name);
        setFieldText(R.id.basicPhoneNumber, favorite.basicPhoneNumber);
        setFieldText(R.id.basicConferenceCode, favorite.basicConferenceCode);
        setFieldText(R.id.basicLeaderPin, favorite.basicLeaderPin);
        setFieldText(R.id.complexPhoneNumber, favorite.complexPhoneNumber);
        // Any calling method other than complex checks the basic button.
        boolean complex = FavoriteBean.CALLING_METHOD_COMPLEX.equals(favorite.callingMethod);
        ((RadioButton) findViewById(complex ? R.id.callingMethodComplex : R.id.callingMethodBasic)).setChecked(true);
    }

    private void setFieldText(int id, String text) {
        ((EditText) findViewById(id)).setText(text);
    }

    private String fieldText(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    private void onSaveClicked() {
        String name = fieldText(R.id.favoriteName);
        // Only the name is required; the phone numbers, code and pin may all be empty.
        if (name.length() == 0) {
            Toast.makeText(this, R.string.favorite_name_empty, Toast.LENGTH_LONG).show();
            return;
        }
        String callingMethod = ((RadioButton) findViewById(R.id.callingMethodComplex)).isChecked()
                ? FavoriteBean.CALLING_METHOD_COMPLEX : FavoriteBean.CALLING_METHOD_BASIC;
        // The constructor takes the complex phone number second, ahead of the basic fields, which
        // is not the order in which onCreate fills the form.
        FavoriteBean favorite = new FavoriteBean(name, fieldText(R.id.complexPhoneNumber), fieldText(R.id.basicPhoneNumber),
                fieldText(R.id.basicConferenceCode), fieldText(R.id.basicLeaderPin), callingMethod);

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this, getResources());
        if (oldName == null) {
            databaseHelper.addFavorite(favorite);
        } else {
            // Updating by the old name lets the user rename a favorite in the same save.
            databaseHelper.updateFavorite(favorite, oldName);
        }
        // This static flag tells MainActivity that the favorites changed.
        MainActivity.favoritesNeedRefreshing = true;
        finish();
    }

    private void onCancelClicked() {
        // The extra is compared as the string true, so a boolean extra does not trigger deletion;
        // the favorite deleted is the one named by oldName.
        if ("true".equals(getIntent().getStringExtra(EXTRA_DELETE_ON_CANCEL))) {
            DatabaseHelper.getInstance(this, getResources()).deleteFavorite(oldName);
            MainActivity.favoritesNeedRefreshing = true;
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        // Any view other than Save is treated as Cancel.
        if (view.getId() == R.id.btnSave) {
            onSaveClicked();
        } else {
            onCancelClicked();
        }
    }
}
