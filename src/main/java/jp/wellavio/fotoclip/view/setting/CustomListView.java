/*
 * Builds a list row from the nas_detail_view layout with a name line, a detail line, an account
 * line, an icon and a check icon, and keeps the detail and account lines shown or hidden to match
 * the values set on it. Each setter stores its value, updates the matching TextView and then calls
 * resize() or resizeForAccount(). Those two methods show or hide the secondary line and switch the
 * name's layout params between the ones taken from the layout and a MATCH_PARENT pair that lets
 * the name fill the row. Both write the same layout params, so whichever runs last decides them.
 */
package jp.wellavio.fotoclip.view.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.wellavio.fotoclip.R;

/**
 * Nasの情報を表示するカスタムビュー。
 */
public class CustomListView extends LinearLayout {
    private TextView mainTextView, subTextView, accountTextView;
    /**
     * Layout params of the name line as inflated from XML, captured once in the constructor and
     * put back whenever a detail or account line is visible.
     */
    private LinearLayout.LayoutParams layoutParams;
    private ImageView iconImageView, imgCheckIcon;
    private String text, subText, txtAccountUser, txtAccountPassword;

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public CustomListView(Context context) {
        this(context, null);
    }

    /**
     * コンストラクタ
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public CustomListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * コンストラクタ
     *
     * @param context  Context
     * @param attrs    AttributeSet
     * @param defStyle int
     */
    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflating with this as root attaches the layout's children directly to this
        // LinearLayout, so the findViewById calls below find them, and a subclass constructor can
        // look up the same ids after super() returns.
        final View view = LayoutInflater.from(context).inflate(R.layout.nas_detail_view, this);
        // Reads android:text from the XML attributes so a row declared in a layout gets its name
        // there; only the TextView receives it, and the text field stays null until setText is
        // called.
        final TypedArray arr = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        mainTextView = (TextView) view.findViewById(R.id.nasName);
        mainTextView.setText(arr.getText(0));
        // Taken before resize() runs, because resize() may replace the name's params with
        // MATCH_PARENT ones.
        layoutParams = (LinearLayout.LayoutParams) mainTextView.getLayoutParams();
        subTextView = (TextView) view.findViewById(R.id.nasDetail);
        accountTextView = (TextView) view.findViewById(R.id.nasAccount);
        iconImageView = (ImageView) view.findViewById(R.id.list_select_dir_icon);
        imgCheckIcon = (ImageView) view.findViewById(R.id.imgCheck);
        arr.recycle();
        // subText is still null here, so this hides the detail line and lets the name fill the row
        // unless the inflated account line is visible.
        resize();
    }

    /**
     * NASの名前を取得する。
     *
     * @return NASの名前
     */
    public String getText() {
        return this.text;
    }

    /**
     * NASの名前をセットする。
     *
     * @param text NASの名前
     */
    public void setText(String text) {
        this.text = text;
        mainTextView.setText(text);
        resize();
    }

    /**
     * NAS名の文字サイズを設定する。
     *
     * @param size 文字サイズ
     */
    public void setMainTextViewSize(float size) {
        this.mainTextView.setTextSize(size);
    }

    /**
     * NASの詳細情報の文字サイズを設定する。
     *
     * @param size 文字サイズ
     */
    public void setSubTextViewSize(float size) {
        this.subTextView.setTextSize(size);
    }

    /**
     * NASの詳細情報を取得する。
     *
     * @return NASの詳細情報
     */
    public String getSubText() {
        return this.subText;
    }

    /**
     * NASの詳細情報をセットする。
     *
     * @param subText NASの詳細情報
     */
    public void setSubText(String subText) {
        this.subText = subText;
        subTextView.setText(subText);
        resize();
    }

    /**
     * NASアカウント情報をセットする。
     *
     * @param txtAccountUser     ユーザー名
     * @param txtAccountPassword パスワード
     */
    public void setAccountText(String txtAccountUser, String txtAccountPassword) {
        this.txtAccountUser = txtAccountUser;
        this.txtAccountPassword = txtAccountPassword;
        String txtAccountMessage ="";
        // txtAccountUser must be non-null, since equals is called on it; an empty user shows the
        // guest label instead of a user and password.
        if (this.txtAccountUser.equals("")){
            // ユーザ名が空の場合はguestと表示する
            txtAccountMessage = String.format("(%1$s：%2$s)", "アカウント", "guest");
        }else {
            StringBuilder txtDotPassword = new StringBuilder();
            txtDotPassword.append("");
            // The password never appears as text: one "• " is appended per character, so a
            // three-character password gives "• • • ", and a null or empty password gives an empty
            // mask.
            if (txtAccountPassword != null && txtAccountPassword.length() > 0) {
                for (int i = 0; i < txtAccountPassword.length(); i++) {
                    txtDotPassword.append("• ");
                }
            }
            txtAccountMessage = String.format("(%1$s：%2$s  %3$s：%4$s)", "アカウント", this.txtAccountUser, "パスワード", txtDotPassword);
        }
        this.accountTextView.setText(txtAccountMessage);
        // With a non-null user, the account line is hidden here only when the password is null.
        resizeForAccount();
    }

    /**
     * アカウント入力欄の表示切替、リサイズを行う。
     */
    private void resizeForAccount() {
        // This hides the account line if either value is null. Both this method and resize() set
        // the layout params of mainTextView; resize() leaves them alone while the account line
        // shows.
        if (this.txtAccountUser == null || this.txtAccountPassword == null) {
            this.accountTextView.setVisibility(GONE);
            this.mainTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            this.accountTextView.setVisibility(VISIBLE);
            this.mainTextView.setLayoutParams(layoutParams);
        }
    }

    /**
     * 詳細情報表示欄の表示切替、リサイズを行う。
     */
    private void resize() {
        // Only null hides the detail line; an empty string keeps it visible with blank text.
        if (subText == null) {
            subTextView.setVisibility(GONE);
            // The name fills the row only while the account line is hidden as well.
            if (accountTextView.getVisibility() != VISIBLE) {
                mainTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        } else {
            subTextView.setVisibility(VISIBLE);
            mainTextView.setLayoutParams(layoutParams);
        }
    }

    /**
     * 挿絵登録
     */
    public void setImage(int id) {
        iconImageView.setImageResource(id);
    }

    /**
     * 挿絵を表示状態にする
     */
    public void setImageVisible() {
        iconImageView.setVisibility(View.VISIBLE);
    }

    /**
     *　テキストを非表示状態にする
     */
    public void hideText() {
        // The account line and the check icon keep their current visibility.
        mainTextView.setVisibility(View.GONE);
        subTextView.setVisibility(View.GONE);
        iconImageView.setVisibility(View.GONE);
    }

    /**
     * imgCheckIconを返す
     */
    public ImageView getImgCheckIcon() { return  imgCheckIcon; }

    /**
     * 各テキストの色を切り替える
     */
    public void setEnableTextView(boolean isEnable) {
        // Only the name and detail colors change; the account line keeps its color.
        if (isEnable) {
            mainTextView.setTextColor(Color.BLACK);
            subTextView.setTextColor(Color.BLACK);
        } else {
            mainTextView.setTextColor(Color.GRAY);
            subTextView.setTextColor(Color.GRAY);
        }
    }
}
