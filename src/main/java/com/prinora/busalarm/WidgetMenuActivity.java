/*
 * Builds one rounded, coloured button per entry of CommuterWidget's label, colour and URL arrays,
 * stacked vertically in an alert dialog centred on screen. Tapping a button opens MainActivity
 * with that button's URL as openUrl and finishes this activity. The close button and cancelling
 * the dialog also finish it, so leaving the dialog ends the activity as well.
 */
package com.prinora.busalarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 위젯 모서리 메뉴 — CommuterWidget 의 CTA 버튼(CTA_LABEL / CTA_COLOR / CTA_URL)을
 * 화면 가운데 다이얼로그로 띄운다. 버튼을 누르면 그 페이지를 앱(MainActivity)에서 연다.
 */
public class WidgetMenuActivity extends Activity {

    /**
     * Converts dp to whole pixels with rounding, e.g. 10 dp at density 2.0 gives 20 px.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(18), dp(10), dp(18), 0);
        // The three CTA arrays are read at the same index, so CTA_URL and CTA_COLOR must be at
        // least as long as CTA_LABEL.
        for (int i = 0; i < CommuterWidget.CTA_LABEL.length; i++) {
            // Captured as a final local so each click listener keeps its own URL.
            final String url = CommuterWidget.CTA_URL[i];
            TextView btn = new TextView(this);
            btn.setText(CommuterWidget.CTA_LABEL[i]);
            btn.setTextColor(0xFF141414);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            btn.setTypeface(btn.getTypeface(), Typeface.BOLD);
            btn.setGravity(Gravity.CENTER);
            btn.setPadding(dp(12), dp(14), dp(12), dp(14));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(CommuterWidget.CTA_COLOR[i]);
            bg.setCornerRadius(dp(12));
            btn.setBackground(bg);
            btn.setOnClickListener(v -> {
                Intent home = new Intent(getApplicationContext(), MainActivity.class);
                // NEW_TASK is required when starting from the application context. SINGLE_TOP
                // routes the intent to an existing top MainActivity through onNewIntent, which
                // loads openUrl.
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                home.putExtra("openUrl", url);
                try { startActivity(home); } catch (Exception ignored) {}
                finish();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Bottom margin separates the stacked buttons; the box has no bottom padding of its
            // own.
            lp.bottomMargin = dp(10);
            box.addView(btn, lp);
        }
        AlertDialog dlg = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle("투어벨")
                .setView(box)
                .setNegativeButton("닫기", (d, w) -> finish())
                .setOnCancelListener(d -> finish())
                .create();
        if (dlg.getWindow() != null) dlg.getWindow().setGravity(Gravity.CENTER);
        dlg.show();
    }
}
