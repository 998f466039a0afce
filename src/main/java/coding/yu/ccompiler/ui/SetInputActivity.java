/*
 * Lets the user edit a saved input text and keeps a three-entry history of past inputs in the
 * "preferences" shared-preferences file. onCreate builds the views, then loads the stored input
 * into the editor and adds one tappable row per non-empty history entry. Choosing the menu_ok item
 * writes the editor text back, shifting the history by one, and closes the screen. saveInput reads
 * the history fields that loadRecentInputs filled, so the load must run first.
 */
package coding.yu.ccompiler.ui;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import coding.yu.ccompiler.R;
import coding.yu.ccompiler.helper.AdHelper;

public class SetInputActivity extends AppCompatActivity {

    private LinearLayout recentLayout;
    private FrameLayout adLayout;
    private TextView recentInputText;
    private EditText editInput;

    /**
     * Filled by loadRecentInputs with the raw stored text, real newlines included; saveInput
     * shifts these values down one slot.
     */
    private String lastInput1, lastInput2, lastInput3; // 最近三次输入

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views must exist before loading, because loadRecentInputs writes into editInput and adds
        // rows to recentLayout.
        initViews();

        loadRecentInputs();
    }

    private void initViews() {
        setContentView(R.layout.activity_set_input);
        editInput = findViewById(R.id.edit_input);
        recentInputText = findViewById(R.id.text_recent_input);
        recentLayout = findViewById(R.id.layout_recent);
        adLayout = findViewById(R.id.layout_ad);
        AdHelper.getInstance().showBanner(this, adLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void loadRecentInputs() {
        // Uses a named file, not the default shared preferences that the settings and splash
        // screens read.
        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        String input = preferences.getString("last_input", "");
        editInput.setText(input);

        lastInput1 = preferences.getString("key_last_input_1", "");
        lastInput2 = preferences.getString("key_last_input_2", "");
        lastInput3 = preferences.getString("key_last_input_3", "");

        // Newlines become the two characters backslash and n, so a two-line entry shows as a
        // single row; a tap still restores the unescaped field value with its real line breaks.
        String input1 = lastInput1.replace("\n", "\\n");
        String input2 = lastInput2.replace("\n", "\\n");
        String input3 = lastInput3.replace("\n", "\\n");

        // 最近
        if (!TextUtils.isEmpty(lastInput1)) {
            // Empty slots get no row, so a fresh install shows no history and a history holding
            // one input shows one row.
            TextView t = new TextView(this);
            t.setTextSize(16);
            t.setTypeface(Typeface.MONOSPACE);
            t.setText(input1);
            t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editInput.setText(lastInput1);
                }
            });
            recentLayout.addView(t);
        }

        if (!TextUtils.isEmpty(lastInput2)) {
            TextView t = new TextView(this);
            t.setText(input2);
            t.setTextSize(16);
            t.setTypeface(Typeface.MONOSPACE);
            t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editInput.setText(lastInput2);
                }
            });
            recentLayout.addView(t);
        }

        if (!TextUtils.isEmpty(lastInput3)) {
            TextView t = new TextView(this);
            t.setText(input3);
            t.setTextSize(16);
            t.setTypeface(Typeface.MONOSPACE);
            t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editInput.setText(lastInput3);
                }
            });
            recentLayout.addView(t);
        }
    }

    /**
     * @param input 要保存的input.
     */
    private void saveInput(String input) {
        // 保存输入
        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // Shifts the history down: the new text takes slot 1, old slot 1 moves to 2, old slot 2
        // moves to 3 and old slot 3 is dropped. With history A, B, C, saving D leaves D, A, B. The
        // same text saved twice fills two slots, and an empty text is stored too, though
        // loadRecentInputs hides it.
        SharedPreferences.Editor editor = preferences.edit();
        // 第一条保存输入的内容
        editor.putString("last_input", input);
        // 后面的条目保存为倒数第二、第三的内容
        editor.putString("key_last_input_1", input);
        editor.putString("key_last_input_2", lastInput1);
        editor.putString("key_last_input_3", lastInput2);
        editor.apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.options_menu_input, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_ok) {
            // 获取用户输入, 保存
            saveInput(editInput.getText().toString());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
