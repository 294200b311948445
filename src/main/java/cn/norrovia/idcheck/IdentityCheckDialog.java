/*
 * Shows a form that collects a name and an identity number, configured once at construction from
 * the config held by the IdentityCheck singleton. When the view is built, the fields are prefilled
 * from a saved identity or else from the typed-input history. Each keystroke is filtered to
 * allowed characters and written back to that history. Submit hands the inputs to a
 * ResultListener, and close reports whether the app should quit, based on the retry count. The
 * built view is returned hidden, and hide() puts the content view back into that state.
 */
package cn.norrovia.idcheck;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.regex.Pattern;

import cn.norrovia.idcheck.util.PrefsStore;
import cn.norrovia.idcheck.util.ResourceUtil;
import cn.norrovia.idcheck.ui.BaseDialog;
import cn.norrovia.idcheck.ui.ToastUtil;

public class IdentityCheckDialog extends BaseDialog {
    /**
     * Null when the single-argument constructor is used, so both notify methods check it before
     * every call.
     */
    private ResultListener listener;
    /**
     * These three keep their defaults (0, false, 0) when no config is available: no age image is
     * shown, the reason view stays visible, and close never quits.
     */
    private int ageLevel;
    private boolean reasonHidden;
    private int retryCount;


    /**
     * onSubmit receives the inputs with no checks beyond the per-keystroke filtering; onClose gets
     * true only when the close button is about to exit the app.
     */
    public interface ResultListener {
        void onSubmit(String name, String id);
        void onClose(boolean quitApp);
    }

    public IdentityCheckDialog(Activity activity) {
        super(activity, "ul_identity_check_dialog_layout");

        DialogConfig config = IdentityCheck.getInstance().getConfig();
        if (config != null){
            ageLevel = config.getAgeLevel();
            reasonHidden = config.isReasonHidden();
            retryCount = config.getRetryCount();
        }
    }

    public IdentityCheckDialog(Activity activity, ResultListener listener) {
        this(activity);
        this.listener = listener;
    }

    private void notifyResult(String name, String id){
        if (listener != null){
            listener.onSubmit(name, id);
        }
    }

    private void notifyClose(boolean quitApp) {
        if (listener != null) {
            listener.onClose(quitApp);
        }
    }

    @Override
    public View onCreateView() {
        View view = super.onCreateView();
        // The reason view is looked up only when it has to be hidden.
        if (reasonHidden) {
            View reasonView = view.findViewById(ResourceUtil.getId(getActivity(), "ul_identity_check_id_collection_reason_id"));
            reasonView.setVisibility(View.GONE);
        }
        EditText etName = view.findViewById(ResourceUtil.getId(getActivity(), "ul_et_identity_name"));
        EditText etNumber = view.findViewById(ResourceUtil.getId(getActivity(), "ul_et_identity_number"));

        IdentityCheck.IdentityInfo identityInfo = IdentityCheckHelper.loadIdentity(getActivity());
        String nameLocal = PrefsStore.getInstance().getString(getActivity(), "identityInputHistory", "name", "");
        String idLocal = PrefsStore.getInstance().getString(getActivity(), "identityInputHistory", "identityNumber", "");
        // A saved identity wins if either its name or its number is non-empty; otherwise the last
        // typed values are restored, each defaulting to an empty string.
        if (identityInfo != null && (!TextUtils.isEmpty(identityInfo.getName()) || !TextUtils.isEmpty(identityInfo.getIdentityNumber()))){
            etName.setText(identityInfo.getName());
            etNumber.setText(identityInfo.getIdentityNumber());
        }else {
            etName.setText(nameLocal);
            etNumber.setText(idLocal);
        }
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!TextUtils.isEmpty(charSequence)) {
                    // Only characters in the two CJK ideograph ranges and the middle dot pass, so
                    // a name containing a Latin letter fails and that letter is stripped below.
                    String regex = "^[\u4e00-\u9fa5·\u3400-\u4db5]+$";
                    if (!Pattern.matches(regex, charSequence.toString())) {
                        ToastUtil.show(getActivity(), IdentityCheck.invalidCharMsg, Toast.LENGTH_SHORT);
                        String filtered = charSequence.toString().replaceAll("[^\u4e00-\u9fa5·\u3400-\u4db5]+", "");
                        // The watcher is detached around setText so the replacement does not
                        // re-enter this method, and the cursor is then placed after the filtered
                        // text.
                        etName.removeTextChangedListener(this);
                        etName.setText(filtered);
                        etName.setSelection(filtered.length());
                        etName.addTextChangedListener(this);
                        // Returning here skips the history write for the rejected text.
                        return;
                    }
                }
                // Clearing the field stores an empty string, so an emptied field is remembered as
                // empty.
                PrefsStore.getInstance().putString(getActivity(), "identityInputHistory", "name", charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        etNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!TextUtils.isEmpty(charSequence)) {
                    // Only digits and uppercase X pass; for example '12a3x' is reduced to '123',
                    // because a lowercase x is stripped along with the letter.
                    String regex = "^[0-9X]+$";
                    if (!Pattern.matches(regex, charSequence.toString())) {
                        ToastUtil.show(getActivity(), IdentityCheck.invalidIdCharMsg, Toast.LENGTH_SHORT);
                        String filtered = charSequence.toString().replaceAll("[^0-9X]+", "");
                        // Same detach, replace and reattach sequence as for the name field, for
                        // the same reason.
                        etNumber.removeTextChangedListener(this);
                        etNumber.setText(filtered);
                        etNumber.setSelection(filtered.length());
                        etNumber.addTextChangedListener(this);
                        return;
                    }
                }
                PrefsStore.getInstance().putString(getActivity(), "identityInputHistory", "identityNumber", charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // 确认按钮点击事件
        Button btnSubmit = view.findViewById(ResourceUtil.getId(getActivity(), "ul_btn_identity_check_submit"));
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {

                // The inputs are read through the helper from the root view, not from the local
                // EditText references above.
                String name = IdentityCheckHelper.getNameInput(getActivity(), view);

                String number=IdentityCheckHelper.getNumberInput(getActivity(),view);

                notifyResult(name,number);
            }
        });

        // 关闭按钮事件
        ImageButton btnClose = view.findViewById(ResourceUtil.getId(getActivity(), "ul_btn_identity_check_close"));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a retryCount of 2 or more, the listener is told to quit before exitApp is
                // called; with 0 or 1, only a plain close is reported.
                if (retryCount > 1) {
                    notifyClose(true);
                    IdentityCheckHelper.exitApp();
                } else {
                    notifyClose(false);
                }
            }
        });

        // Only levels 8, 12 and 16 make the notice image visible, each with its own drawable; any
        // other level leaves the image as the layout defines it.
        if (ageLevel == 8 || ageLevel == 12 || ageLevel == 16) {
            ImageView iv = view.findViewById(ResourceUtil.getId(getActivity(), "ul_iv_age_level_notice"));
            iv.setVisibility(View.VISIBLE);
            switch (ageLevel) {
                case 8:
                    iv.setBackgroundResource(ResourceUtil.getDrawableId(getActivity(), "ul_identity_check_game_age_level_8"));
                    break;
                case 12:
                    iv.setBackgroundResource(ResourceUtil.getDrawableId(getActivity(), "ul_identity_check_game_age_level_12"));
                    break;
                case 16:
                    iv.setBackgroundResource(ResourceUtil.getDrawableId(getActivity(), "ul_identity_check_game_age_level_16"));
                    break;
                default:
                    iv.setVisibility(View.INVISIBLE);
                    break;
            }
        }
        // The view is returned hidden, so it stays invisible until something makes it visible.
        view.setVisibility(View.GONE);
        return view;
    }

    public void hide() {
        // The null check covers calls made before the content view exists.
        if (getContentView() != null) {
            getContentView().setVisibility(View.GONE);
        }
    }

}
