/*
 * Shows the getting-started help screen: the text resource is read as HTML and rendered as styled
 * text in a TextView, and the app toolbar is installed as the action bar with an up button.
 */
package io.dordedor.dordedor;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class GettingStartedActivity extends AppCompatActivity {
    TextView gettingStartedText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getting_started);
        gettingStartedText = findViewById(R.id.getting_started);
        // getText returns a CharSequence, and the cast to String holds only while the resource
        // carries no styling spans of its own, so its HTML tags must stay escaped in the resource.
        gettingStartedText.setText(Html.fromHtml((String) getText(R.string.getting_started_content)));

        Toolbar toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        // Add the back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
