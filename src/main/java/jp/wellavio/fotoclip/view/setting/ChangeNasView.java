package jp.wellavio.fotoclip.view.setting;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import jp.wellavio.fotoclip.R;

/**
 * Nasの情報を表示するカスタムビュー。
 */
public class ChangeNasView extends CustomListView {

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public ChangeNasView(Context context) {
        this(context, null);
    }

    /**
     * コンストラクタ
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public ChangeNasView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * コンストラクタ
     *
     * @param context  Context
     * @param attrs    AttributeSet
     * @param defStyle int
     */
    public ChangeNasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The superclass constructor has already inflated nas_detail_view into this view.
        final TextView nasDetailTextView = (TextView) findViewById(R.id.nasDetail);

        // API Level 20 以降は、1行表示にして途中を省略して表示する。
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            nasDetailTextView.setLines(1);
            // A middle ellipsis keeps both ends of the text visible, so the IP at the start and
            // the MAC at the end both stay readable.
            nasDetailTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        }
    }
}
