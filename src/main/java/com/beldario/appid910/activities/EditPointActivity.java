package com.beldario.appid910.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.beldario.appid910.R;
import com.beldario.appid910.objects.Marker;

/**
 * Edits the name of the Marker passed in the extra "marker" and returns it with RESULT_OK under
 * the same extra. Back or home returns RESULT_CANCELED.
 */
public class EditPointActivity extends AppBaseActivity {

    private Marker marker;
    private EditText nameField;

    @Override
    public void setTag() {
        TAG = "EditPointActivity";
    }

    @Override
    public void setActionBarTitle() {
        setTitle(R.string.edit_point_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_point);

        marker = (Marker) getIntent().getSerializableExtra("marker");
        if (marker == null) {
            finish();
            return;
        }

        nameField = findViewById(R.id.edit_point_name);
        if (savedInstanceState == null && marker.getName() != null) {
            nameField.setText(marker.getName());
            nameField.setSelection(nameField.getText().length());
        }

        Button saveButton = findViewById(R.id.edit_point_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * An empty name is refused, since the user table's name column is NOT NULL and the info window
     * shows it as its title.
     */
    private void save() {
        String name = nameField.getText().toString().trim();
        if (name.isEmpty()) {
            nameField.setError(getString(R.string.field_is_required));
            return;
        }
        marker.setName(name);
        Intent data = new Intent();
        data.putExtra("marker", marker);
        setResult(RESULT_OK, data);
        finish();
    }
}
