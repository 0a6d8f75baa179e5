// Stand-in for the fabbutton library (mbanje.kurt:fabbutton), not served here: a small working
// round button that draws its progress (0-100) as a ring. Only what the app calls: the XML
// constructor and setProgress(float).
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class FabButton extends View {
    private float progress = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();

    public FabButton(Context context) {
        this(context, null);
    }

    public FabButton(Context context, AttributeSet attrs) {
        // The library's own styling attributes in attrs are ignored here; the library reads them.
        super(context, attrs);
        setClickable(true);
    }

    /** Progress in percent, clamped to 0-100; redraws the ring. */
    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        float stroke = Math.max(2, Math.min(w, h) / 10);
        float r = Math.min(w, h) / 2 - stroke;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(255, 152, 0));
        canvas.drawCircle(w / 2, h / 2, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        ring.set(w / 2 - r, h / 2 - r, w / 2 + r, h / 2 + r);
        canvas.drawArc(ring, 0, 360, false, paint);
        paint.setColor(Color.rgb(0, 150, 0));
        canvas.drawArc(ring, -90, 360 * progress / 100, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(r * 0.6f);
        canvas.drawText("AD", w / 2, h / 2 + r * 0.2f, paint);
    }
}
