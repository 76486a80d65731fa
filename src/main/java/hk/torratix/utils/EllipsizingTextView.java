package hk.torratix.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text, when it runs past its max lines, is drawn cut at the last of them with
 * "…" at its end. The text and its layout (getText, getLayout) stay whole, so callers can count
 * the lines of the full text.
 */
public class EllipsizingTextView extends TextView {

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        int maxLines = getMaxLines();
        if (layout == null || maxLines < 1 || layout.getLineCount() <= maxLines) {
            super.onDraw(canvas);
            return;
        }
        CharSequence text = getText();
        int lastLineStart = layout.getLineStart(maxLines - 1);
        CharSequence lastLine = TextUtils.ellipsize(text.subSequence(lastLineStart, text.length()).toString().replace('\n', ' '),
                getPaint(), layout.getWidth(), TextUtils.TruncateAt.END);
        StaticLayout shown = new StaticLayout(TextUtils.concat(text.subSequence(0, lastLineStart), lastLine), getPaint(),
                layout.getWidth(), layout.getAlignment(), getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        getPaint().setColor(getCurrentTextColor());
        getPaint().drawableState = getDrawableState();
        canvas.save();
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        shown.draw(canvas);
        canvas.restore();
    }
}
