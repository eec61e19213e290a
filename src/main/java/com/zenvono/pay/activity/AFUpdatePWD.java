/*
 * Lets the signed-in user change their account password. createContentView builds the form and
 * wires the submit button to onOtherClick, which validates the three entries and, if they pass,
 * hands the old and new passwords to changePassRequest. That method posts them with the user's
 * uid, ucid and uuid to the changePwd endpoint. Its callback drives a progress dialog and the
 * button's clickable state around the request. The user object is read once from the SDK when the
 * activity is constructed and is shared by the request and its callback.
 */
package com.zenvono.pay.activity;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.ResponseKeys;
import com.zenvono.pay.database.UserDao;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.net.HttpClient;
import com.zenvono.pay.net.RequestCallback;
import com.zenvono.pay.net.UrlBuilder;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 */
public class AFUpdatePWD extends BaseActivity {

    Button updateButton;
    EditText oldPwdEdit, newPwdEdit, confirmPwdEdit;
    /**
     * Captured at construction, and changePassRequest dereferences it, so a signed-in user must
     * exist before the button is pressed.
     */
    UserInfo userInfo = ZenvoNoPaySDK.getUserInfo();
    /**
     * Relative path that UrlBuilder.build turns into the full request URL.
     */
    private final String changePwdUrl = "uc/changePwd";
    private ProgressDialog progressDialog;

    @Override
    public final String getTitleText() {
        return "修改密码";
    }

    @Override
    public final View createContentView() {
        View view = inflateLayoutByName("anfan_updatepass");
        // Built once here so that the same dialog is shown in onStart and dismissed in onSuccess
        // or onFailure; a touch outside it also dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("提交中...");
        progressDialog.setCanceledOnTouchOutside(true);
        updateButton = (Button) findViewByName(view, "anfan_uppass_updatebtn");
        oldPwdEdit = (EditText) findViewByName(view, "et_pwd");
        newPwdEdit = (EditText) findViewByName(view, "et_pwd2");
        confirmPwdEdit = (EditText) findViewByName(view, "et_pwd3");
        updateButton.setOnClickListener(this);
        return view;
    }

    @Override
    public final void onOtherClick(View v) {
        if (v == updateButton) {
            // flag stays true only if every check below passes, and the first failing check
            // decides the toast. The values are trimmed, so leading or trailing spaces count
            // toward neither length nor equality.
            boolean flag = true;
            String old = oldPwdEdit.getText().toString().trim();
            String newPwd = newPwdEdit.getText().toString().trim();
            String confirm = confirmPwdEdit.getText().toString().trim();
            // Any empty field blocks the request without showing a message.
            if (TextUtils.isEmpty(old) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(confirm)) {
                flag = false;
            } else if (newPwd.length() < 6 || confirm.length() < 6) {
                Toast.makeText(this, "密码不能少于6位", Toast.LENGTH_SHORT).show();
                flag = false;
            } else {
                // Reached only when both values have at least 6 chars, and a mismatch stops here
                // before the old password is compared.
                if (!newPwd.equals(confirm)) {
                    Toast.makeText(this, "两次新密码不一致，请重新输入", Toast.LENGTH_SHORT).show();
                    flag = false;
                } else if (newPwd.equals(old) && confirm.equals(old)) {
                    Toast.makeText(this, "新密码不能与原密码一致，请重新输入", Toast.LENGTH_SHORT).show();
                    flag = false;
                }
            }
            if (flag) {
                changePassRequest(old, newPwd);
            }
        }
    }

    private void changePassRequest(final String old, final String newPwd) {
        // A fresh client is made per submission, and the callback below closes over old, newPwd
        // and the activity's views.
        HttpClient httpClient = new HttpClient();
        String url = UrlBuilder.build(changePwdUrl);
        RequestCallback callback = new RequestCallback() {
            // The dialog and button are restored before parsing, so a body that fails to parse
            // (the JSONException is only printed) still leaves the form usable.
            @Override
            public void onSuccess(String extraData, String responseData) {
                progressDialog.dismiss();
                updateButton.setClickable(true);
                try {
                    JSONObject object = new JSONObject(responseData);
                    int code = object.getInt(ResponseKeys.CODE);
                    String msg = object.getString(ResponseKeys.MSG);
                    // Only code 13 takes this branch; any other code shows the server's msg and
                    // keeps the screen open for another try.
                    if (code == 13) {
                        showToast(msg);
                        AFUpdatePWD.this.finish();
                        // Passes a UserInfo built from the current uid and the new password to
                        // UserDao.saveUser. finish() only schedules the close, so this still runs.
                        UserDao.getInstance(getActivity()).saveUser(new UserInfo(AFUpdatePWD.this.userInfo.uid, newPwd));
                    } else {
                        showToast(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // On failure only the dialog and button are reset, and no message is shown.
            @Override
            public void onFailure(String extraData, String responseData) {
                progressDialog.dismiss();
                updateButton.setClickable(true);
            }

            // Disabling the button while a request is in flight stops repeated taps from sending
            // duplicate requests.
            @Override
            public void onStart() {
                progressDialog.show();
                updateButton.setClickable(false);
            }
        };
        String uid = userInfo.getUid();
        String ucid = userInfo.getUcid();
        String uuid = userInfo.getUuid();
        // These are the field names sent to the endpoint, and both passwords are the trimmed
        // values from onOtherClick.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("ucid", ucid);
        params.put("uuid", uuid);
        params.put("newpwd", newPwd);
        params.put("oldpwd", old);
        httpClient.send(this, url, callback,params);
    }
}
