// Small stand-in for PassCodeView of the passcodeview library (in.arjsna.passcodeview), written here
// because no registry here serves that library. Takes digits from number keys (hardware or soft
// keyboard) up to its digit count (XML attribute app:digits, default 4) and draws one box a digit.
package in.arjsna.passcodeview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.hpulsa.android.R;

/**
 * This stub takes digits from hardware number keys or the soft keyboard, while the library's
 * PassCodeView draws its own number keypad inside the view and reads taps on it.
 */
public class PassCodeView extends View {
    public interface TextChangeListener {
        void onTextChanged(String text);
    }

    private final int digits;
    private final float box;
    private final float gap;
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private boolean error;
    private TextChangeListener listener;

    public PassCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PassCodeView);
        digits = a.getInt(R.styleable.PassCodeView_digits, 4);
        a.recycle();
        float density = getResources().getDisplayMetrics().density;
        box = 40 * density;
        gap = 12 * density;
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(2 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(28 * density);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setOnTextChangeListener(TextChangeListener listener) {
        this.listener = listener;
    }

    public String getPassCodeText() {
        return text;
    }

    public void setTypeFace(Typeface typeface) {
        textPaint.setTypeface(typeface);
        invalidate();
    }

    // Marks the boxes red until the next key; with reset the entered digits are cleared too.
    public void setError(boolean reset) {
        if (reset) reset();
        error = true;
        invalidate();
    }

    public void reset() {
        setText("");
    }

    private void setText(String newText) {
        text = newText;
        error = false;
        invalidate();
        if (listener != null) listener.onTextChanged(text);
    }

    private void type(char c) {
        if (c >= '0' && c <= '9' && text.length() < digits) setText(text + c);
    }

    private void delete() {
        if (!text.isEmpty()) setText(text.substring(0, text.length() - 1));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            type((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            delete();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence chars, int newCursorPosition) {
                for (int i = 0; i < chars.length(); i++) type(chars.charAt(i));
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                for (int i = 0; i < beforeLength; i++) delete();
                return true;
            }
        };
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) performClick();
        return true;
    }

    @Override
    public boolean performClick() {
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(this, 0);
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (digits * box + (digits - 1) * gap) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize((int) box + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    // Empty boxes are grey outlines; an entered digit darkens its box and shows a dot; errors are red.
    @Override
    protected void onDraw(Canvas canvas) {
        float left = (getWidth() - digits * box - (digits - 1) * gap) / 2;
        float top = (getHeight() - box) / 2;
        float inset = boxPaint.getStrokeWidth() / 2;
        for (int i = 0; i < digits; i++, left += box + gap) {
            boolean filled = i < text.length();
            int color = error ? 0xFFD32F2F : filled ? 0xFF424242 : 0xFFBDBDBD;
            boxPaint.setColor(color);
            canvas.drawRoundRect(left + inset, top + inset, left + box - inset, top + box - inset, box / 8, box / 8, boxPaint);
            if (filled) {
                textPaint.setColor(color);
                canvas.drawText("\u2022", left + box / 2, top + box / 2 - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
            }
        }
    }
}
