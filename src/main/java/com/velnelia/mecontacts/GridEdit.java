/*
 * Shows a form for a grid's name, size and style, filled in from the intent extras when an
 * existing grid is being edited, and on confirm returns the chosen values as extras of a RESULT_OK
 * intent and finishes. The size spinner's position stands for a fixed column and row pair:
 * incoming columns 3 to 5 select positions 0 to 2, and on the way out those positions become 3x3,
 * 4x5 or 5x6. The caller tells create from edit by whether "_id" comes back.
 */
package com.velnelia.mecontacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

public class GridEdit extends Activity {

    // fields for the widget layout
    private EditText mNameText;
    private Spinner mGridSizeSpinner;
    private Spinner mGridStyleSpinner;
    /**
     * Null while creating a grid; once extras are present it holds their "_id" (0 if that key is
     * absent), and it is echoed back so the caller can update that row.
     */
    private Long mRowId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid_edit);

        mNameText = (EditText) findViewById(R.id.name);

        // create a spinner adapter and populate the spinners
        mGridSizeSpinner = (Spinner) findViewById(R.id.SpinnerGridSize);
        ArrayAdapter<CharSequence> adapterGridSizeSpinner =
                ArrayAdapter.createFromResource(this,
                        R.array.column_sizes, android.R.layout.simple_spinner_item);

        adapterGridSizeSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mGridSizeSpinner.setAdapter(adapterGridSizeSpinner);

        // show the grid style spinner
        mGridStyleSpinner = (Spinner) findViewById(R.id.SpinnerGridStyle);
        ArrayAdapter<CharSequence> adapterGridStyleSpinner =
                ArrayAdapter.createFromResource(this,
                        R.array.grid_styles,
                        android.R.layout.simple_spinner_item);

        adapterGridStyleSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mGridStyleSpinner.setAdapter(adapterGridStyleSpinner);

        Button confirmButton = (Button) findViewById(R.id.confirm);

        mRowId = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mRowId = extras.getLong("_id");
            String name = extras.getString("name");
            int cols = extras.getInt("cols");
            int style = extras.getInt("style");
            if (name != null) {
                mNameText.setText(name);
            }

            // Columns 3, 4 and 5 map to positions 0, 1 and 2, so a 4-column grid selects position
            // 1; any other count falls back to the first entry.
            if (cols >= 3 && cols <= 5) {
                mGridSizeSpinner.setSelection(cols - 3);
            } else {
                mGridSizeSpinner.setSelection(0);
            }

            // The stored style number is used directly as the spinner position, and is returned
            // the same way in onClick.
            mGridStyleSpinner.setSelection(style);
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                Bundle bundle = new Bundle();

                if (mRowId != null) {
                    bundle.putLong("_id", mRowId);
                }
                bundle.putString("name", mNameText.getText().toString());
                int cols, rows;
                // For an ArrayAdapter the item id is the position, so position 1 gives 4 columns
                // and 5 rows, and any position above 1 gives 5 columns and 6 rows; rows are never
                // read from the extras, only derived here.
                switch ((int) mGridSizeSpinner.getSelectedItemId()) {
                    case 0:
                        cols = 3;
                        rows = 3;
                        break;
                    case 1:
                        cols = 4;
                        rows = 5;
                        break;
                    default:
                        cols = 5;
                        rows = 6;
                }

                bundle.putInt("cols", cols);
                bundle.putInt("rows", rows);
                bundle.putInt("style", (int) mGridStyleSpinner.getSelectedItemId());

                Intent mIntent = new Intent();
                mIntent.putExtras(bundle);
                setResult(RESULT_OK, mIntent);
                finish();
            }

        });
    }

}
