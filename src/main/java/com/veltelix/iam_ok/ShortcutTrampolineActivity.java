/*
 * Starts one overlay service from a shortcut intent and then closes. The "target" extra picks the
 * overlay menu or the clipboard panel, and onCreate always ends with finish.
 */
package com.veltelix.iam_ok;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

public final class ShortcutTrampolineActivity extends Activity {

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero animations here and again after finish keep the pass through this activity
        // invisible.
        overridePendingTransition(0, 0);
        try {
            Intent intent = getIntent();
            String target = intent != null ? intent.getStringExtra("target") : null;
            // A missing extra, or any value other than the two handled below, starts nothing.
            if (target == null) { /* yoksay */ }
            else if ("menu".equals(target)) {
                Intent svc = new Intent(this, OverlayService.class);
                svc.setAction("com.iam_ok.OVERLAY_SHOW_MENU");
                startService(svc);
            } else if ("pano".equals(target)) {
                SharedPreferences prefs = getSharedPreferences("iam_ok_clipboard", MODE_PRIVATE);
                // The panel starts only if this flag is true; an unset key counts as false and
                // shows the toast instead.
                if (prefs.getBoolean("clipboard_service_enabled", false)) {
                    Intent svc = new Intent(this, ClipboardOverlayService.class);
                    svc.setAction("com.iam_ok.CLIPBOARD_SHOW");
                    startService(svc);
                } else {
                    Toast.makeText(this,
                        Str.INSTANCE.get(this, "ktStPanoOff", "Pano servisi kapalı — önce uygulamadan Ayarlar > Pano'yu açın"),
                        Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            // Any exception from the block lands here. A toast appears only when overlay
            // permission is missing, so other failures pass silently before finish.
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this,
                    Str.INSTANCE.get(this, "ktStNeedOverlay",
                        "Bunun için \"Diğer uygulamaların üstünde göster\" izni gerekiyor"),
                    Toast.LENGTH_LONG).show();
            }
        }
        finish();
        overridePendingTransition(0, 0);
    }
}
