/*
 * Displays a screen of tips by rendering an HTML-formatted string resource into a TextView under a
 * toolbar with an up button.
 */
package io.dordedor.dordedor;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class TipsActivity extends AppCompatActivity {
    TextView tipsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tips);

        tipsText = findViewById(R.id.tv_tips_and_tricks);
        // The resource text is parsed as HTML so its tags become styled text instead of showing
        // literally.
        tipsText.setText(Html.fromHtml((String) getText(R.string.tips_tricks_content)));

        Toolbar toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
