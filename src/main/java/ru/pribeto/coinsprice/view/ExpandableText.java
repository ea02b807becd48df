/*
 * A compound view that inflates a layout holding a text inside a scroll view, plus an image
 * button, and sizes the scroll area only after the text has been measured. The minimum height,
 * maximum height and button-hiding flag come from XML attributes or setters. setText registers a
 * one-shot layout listener that reads those fields at layout time. That listener either fixes the
 * scroll height or collapses it to the minimum and lets the button toggle between collapsed and
 * expanded. The setters therefore take effect if they are called before the layout pass that
 * follows setText.
 */
package ru.pribeto.coinsprice.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.pribeto.coinsprice.R;

public class ExpandableText extends LinearLayout {

    private LinearLayout vLayout;
    private ImageButton vButton;
    private ScrollView vScroll;
    private TextView vText;

    Context mCtx;

    /**
     * Expanded height, set by the layout listener: the measured text height capped at mMaxHeight.
     * For example, with min 100 and max 300, a 500px text gives 300 and a 200px text gives 200.
     */
    int mHeight;
    /**
     * Defaults to 0 when the attribute is absent. In that case any text taller than the minimum
     * gets mHeight 0.
     */
    int mMaxHeight;
    int mMinHeight;
    boolean isHideButton;

    public ExpandableText(Context context) {
        this(context, null);
    }

    public ExpandableText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCtx = context;
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_expandable_text, this, true);
        setUpViews();
        // Must follow setUpViews, because setText touches vButton and vText.
        setAttrs(attrs);
    }

    private void setUpViews() {
        vLayout = (LinearLayout) findViewById(R.id.layout);
        vScroll = (ScrollView) findViewById(R.id.scroll);
        vButton = (ImageButton) findViewById(R.id.button);
        vText = (TextView) findViewById(R.id.text);
    }

    private void setAttrs(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.ExpandableText, 0, 0);
            // setText runs before the heights are read here. Its listener only fires at layout, by
            // which point the min and max fields are already set.
            setText(a.getString(R.styleable.ExpandableText_etText));
            hideButton(a.getBoolean(R.styleable.ExpandableText_hideButton, false));
            // getDimension returns pixels as a float, and the setters truncate them to int.
            setMinHeight(a.getDimension(R.styleable.ExpandableText_etMinHeight, 0));
            setMaxHeight(a.getDimension(R.styleable.ExpandableText_etMaxHeight, 0));
            a.recycle();
        }
    }

    public void setText(final CharSequence text) {
        // The button stays hidden unless the listener finds the text taller than the minimum and
        // the button is not suppressed.
        vButton.setVisibility(View.GONE);
        vText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LayoutParams lparams = (LayoutParams) vScroll
                        .getLayoutParams();
                // A text no taller than the minimum skips the button and clamping. For example, an
                // 80px text with min 100 sizes the scroll area to 80 in the else branch below.
                if (vText.getMeasuredHeight() > mMinHeight) {
                    if (vText.getMeasuredHeight() > mMaxHeight) {
                        mHeight = mMaxHeight;
                    } else {
                        mHeight = vText.getMeasuredHeight();
                    }
                    if (isHideButton) {
                        lparams.height = mHeight;
                        vScroll.setLayoutParams(lparams);
                    } else {
                        // Starts collapsed at the minimum height. The expanded height waits in
                        // mHeight for a button press.
                        lparams.height = mMinHeight;
                        vScroll.setLayoutParams(lparams);
                        vButton.setVisibility(View.VISIBLE);
                        vButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LayoutParams lparams = (LayoutParams) vScroll
                                        .getLayoutParams();
                                // The collapsed state is detected from the scroll view's measured
                                // height, so a measured height other than mMinHeight is treated as
                                // expanded.
                                if (vScroll.getMeasuredHeight() == mMinHeight) {
                                    lparams.height = mHeight;
                                    vScroll.setLayoutParams(lparams);
                                    vButton.setImageResource(R.drawable.ic_find_previous_holo_light);
                                } else {
                                    lparams.height = mMinHeight;
                                    vScroll.setLayoutParams(lparams);
                                    vButton.setImageResource(R.drawable.ic_find_next_holo_light);
                                }
                            }
                        });
                    }
                } else {
                    lparams.height = vText.getMeasuredHeight();
                    vScroll.setLayoutParams(lparams);
                }
                // Removing the listener makes the sizing run once per setText call. Each later
                // call registers a fresh listener.
                vText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        // The text is set after the listener is registered, so the next layout pass measures the
        // new text.
        vText.setText(text);
    }

    public void setMinHeight(float minh) {
        mMinHeight = (int) minh;
    }

    public void setMaxHeight(float maxh) {
        mMaxHeight = (int) maxh;
    }

    public void hideButton(boolean b) {
        isHideButton = b;
    }

    public void setMovementMethod(MovementMethod method) {
        vText.setAutoLinkMask(0);
        vText.setLinksClickable(false);
        vText.setMovementMethod(method);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // Accessibility events report this view's class name instead of LinearLayout's.
        event.setClassName(ExpandableText.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(ExpandableText.class.getName());
    }
}
