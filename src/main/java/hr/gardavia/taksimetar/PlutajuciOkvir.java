/*
 * Manages a draggable overlay window, built once in the constructor as a vertical LinearLayout of
 * four TextViews. A single LayoutParams object is shared: the touch listener changes its x and y
 * and pushes them through WindowManager. pokazi and sakrij add and remove the layout, guarded by
 * the shown flag. cijena can be called whether or not the window is shown; it updates the label,
 * the amount colour and the units, and shrinks the amount font to fit the screen width.
 */
package hr.gardavia.taksimetar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Plutajući prozor s iznosom cijene preko drugih aplikacija.
 * Povlačenjem se pomiče, dodirom se vraća u aplikaciju.
 */
final class PlutajuciOkvir {
    private static final float VEL = 80.0F;
    private final Context context;
    private final WindowManager windowManager;
    private final LayoutParams params;
    private final TextView amount;
    private final TextView units;
    private final TextView label;
    private final LinearLayout layout;
    /**
     * True only after addView succeeded. It prevents a second addView and a removeView of a layout
     * that was never attached.
     */
    private boolean shown;

    /**
     * REORDER_TO_FRONT brings an existing MainActivity instance forward instead of creating
     * another. NEW_TASK allows the start from a non-activity context. Failures are ignored.
     */
    private void goBack() {
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        try {
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    PlutajuciOkvir(Context context) {
        this.context = context;
        windowManager = context.getSystemService(WindowManager.class);
        // Converts dp values to pixels. With density 2.0, the padding becomes 20 by 12 px and the
        // corner radius 32 px.
        float density = context.getResources().getDisplayMetrics().density;

        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(Math.round(10 * density), Math.round(6 * density), Math.round(10 * density), Math.round(6 * density));
        GradientDrawable background = new GradientDrawable();
        // Alpha 140 of 255 makes the background about 55% opaque.
        background.setColor(Color.argb(140, 10, 12, 14));
        background.setCornerRadius(16 * density);
        background.setStroke(Math.round(1.5f * density), Color.argb(150, 232, 213, 143));
        layout.setBackground(background);
        layout.setElevation(8 * density);

        label = new TextView(context);
        label.setText("TAKSIMETAR");
        label.setTextColor(Color.rgb(243, 230, 161));
        label.setTextSize(13);
        label.setLetterSpacing(0.18f);
        label.setTypeface(Typeface.DEFAULT_BOLD);

        amount = new TextView(context);
        amount.setTextColor(Color.WHITE);
        amount.setTextSize(VEL);
        amount.setIncludeFontPadding(false);
        amount.setShadowLayer(6 * density, 0, 2 * density, Color.BLACK);
        amount.setTypeface(Typeface.DEFAULT_BOLD);

        units = new TextView(context);
        units.setTextColor(Color.rgb(230, 232, 234));
        units.setTextSize(15);
        units.setShadowLayer(3 * density, 0, 1 * density, Color.BLACK);
        units.setTypeface(Typeface.DEFAULT_BOLD);

        TextView hint = new TextView(context);
        hint.setText("↩ Natrag u " + context.getString(R.string.app_name));
        hint.setTextColor(Color.rgb(243, 230, 161));
        hint.setTextSize(16);
        hint.setPadding(0, Math.round(4 * density), 0, 0);
        hint.setTypeface(Typeface.DEFAULT_BOLD);

        layout.addView(label);
        layout.addView(amount);
        layout.addView(units);
        layout.addView(hint);

        // APPLICATION_OVERLAY needs overlay permission. NOT_FOCUSABLE leaves key input to the app
        // underneath, KEEP_SCREEN_ON holds the screen on while the window is attached, and
        // NO_LIMITS lets it extend past the screen edges.
        params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_APPLICATION_OVERLAY,
                LayoutParams.FLAG_NOT_FOCUSABLE
                        | LayoutParams.FLAG_KEEP_SCREEN_ON
                        | LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // TOP|START makes x and y offsets from the top-left corner; at density 2.0 the window
        // starts at (24, 300) px.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = Math.round(12 * density);
        params.y = Math.round(150 * density);

        // Drag-to-reposition + tap => povratak u aplikaciju.
        layout.setOnTouchListener(new View.OnTouchListener() {
            private int startX, startY;
            private float downX, downY;
            private boolean moved;
            // Finger movement within 10 dp on both axes still counts as a tap.
            private final float slop = 10 * density;

            @Override
            public boolean onTouch(View view, android.view.MotionEvent event) {
                switch (event.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used because view-relative ones would shift
                        // as the window moves under the finger.
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = params.x;
                        startY = params.y;
                        moved = false;
                        return true;
                    case android.view.MotionEvent.ACTION_MOVE:
                        // Once the slop is crossed, moved stays true until the next DOWN, so the
                        // window keeps following even if the finger comes back near its start.
                        if (Math.abs(event.getRawX() - downX) > slop
                                || Math.abs(event.getRawY() - downY) > slop) {
                            moved = true;
                        }
                        if (moved) {
                            // The new position is the start position plus the finger offset,
                            // clamped only at the top and left. Example: start x 24 and finger
                            // moved -40 gives max(0, -16) = 0.
                            params.x = Math.max(0, startX + Math.round(event.getRawX() - downX));
                            params.y = Math.max(0, startY + Math.round(event.getRawY() - downY));
                            windowManager.updateViewLayout(layout, params);
                        }
                        return true;
                    case android.view.MotionEvent.ACTION_UP:
                        // An UP without crossing the slop is a tap and returns to the app.
                        if (!moved) {
                            goBack();
                        }
                        return true;
                }
                // CANCEL and other actions are not consumed.
                return false;
            }
        });
    }

    void pokazi() {
        if (shown) {
            return;
        }
        try {
            // addView throws without overlay permission; shown stays false, so a later pokazi
            // tries again.
            windowManager.addView(layout, params);
            shown = true;
        } catch (Exception ignored) {
            // Bez dozvole za preklapanje plutajući okvir jednostavno nema.
        }
    }

    void sakrij() {
        if (!shown) {
            return;
        }
        try {
            windowManager.removeView(layout);
        } catch (Exception ignored) {
        }
        // Reset even if removal threw, so a later pokazi adds the layout again.
        shown = false;
    }

    // Smanjuje font iznosa ako je tekst preširok za ekran.
    private void fitText(String text) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Available width is the screen width minus 24 dp, the horizontal padding and another 4
        // dp. Example: 1080 px at density 3 gives 1080 − 72 − 60 − 12 = 936 px.
        float dostupno = dm.widthPixels - 24 * dm.density
                - layout.getPaddingLeft() - layout.getPaddingRight()
                - 4 * dm.density;
        // Resetting to 80 sp before measuring lets a shorter text grow back after a long one
        // shrank it.
        amount.setTextSize(VEL);
        float sirina = amount.getPaint().measureText(text);
        if (sirina > dostupno) {
            // Scales proportionally in pixels. Example: at 240 px (80 sp at density 3, font scale
            // 1), a measured width of 1200 gives 240 × 936 / 1200 ≈ 187 px.
            amount.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    amount.getTextSize() * dostupno / sirina);
        }
    }

    void cijena(String text, boolean fixed, String unitsText) {
        // Fitting runs before setText because it measures the new string, not the one currently
        // shown.
        fitText(text);
        amount.setText(text);
        amount.setTextColor(fixed ? Color.rgb(61, 220, 110) : Color.rgb(255, 75, 75));
        label.setText(fixed ? "FIKSNA CIJENA" : "TAKSIMETAR");
        units.setText(unitsText);
    }
}
