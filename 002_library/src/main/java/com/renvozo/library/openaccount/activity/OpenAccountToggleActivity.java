package com.renvozo.library.openaccount.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.renvozo.library.openaccount.bean.OpenAccountHistoryBean;
import com.renvozo.library.openaccount.open.LoginListener;
import com.renvozo.library.openaccount.open.MTOpenAccount;
import com.renvozo.library.openaccount.open.AccountCallback;
import com.renvozo.library.openaccount.open.SessionListener;
import com.renvozo.library.openaccount.utils.AccountSession;
import com.renvozo.library.openaccount.utils.AccountPrefs;
import com.renvozo.library.openaccount.utils.AppInfo;
import com.renvozo.library.openaccount.utils.LoginCallbackHolder;
import com.renvozo.library.openaccount.utils.NetworkUtils;
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.utils.ResponseHandler;
import com.renvozo.library.openaccount.widget.OpenAccountListView;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.AlertDialogBuilder;
import com.renvozo.library.openaccount.widget.message.MessageBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored accounts, lets the user switch to one, remove or delete entries, add an
 * account, or log out. Leaving the screen always reports the session state to the registered
 * SessionListener.
 */
public class OpenAccountToggleActivity extends OpenAccountBaseActivity
    implements View.OnClickListener, OpenAccountListView.OnAccountRemoveCallBack {
  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    // Set before super.onCreate so the base class sees it while it is being created. The toggle
    // screen may be opened again on top of an existing instance.
    checkRepeatLaunch = false;
    super.onCreate(savedInstanceState);
  }

  private OpenAccountListView historyList;

  @Override void readIntentExtras() { }

  @Override void bindLayout() {
    setContentView(ResourceUtils.getLayoutId(this, "openaccount_toggle_activity"));
  }

  @Override void bindViews() {
    titleLayout = findViewById(ResourceUtils.getId(this, "account_toggle_back_layout"));
    titleLayout.setOnRightClickListener(this);

    // 历史列表相关
    historyList = findViewById(ResourceUtils.getId(this, "account_toggle_history_list"));
    historyList.setOnAccountRemoveCallBack(this);
    // When getAccounts returns null the list is left untouched; no empty list is set.
    List<MTOpenAccount.UserAccount> accounts = AccountPrefs.getAccounts(this);
    if (accounts != null) {
      List<OpenAccountHistoryBean> historyBeans = new ArrayList<>();
      for (MTOpenAccount.UserAccount account : accounts) {
        // Cached profile data is looked up by uid, then phone and uid from the stored account
        // override it. Each bean is assumed non-null here.
        OpenAccountHistoryBean bean = ResponseHandler.getHistoryBean(this, account.getUid());
        bean.setPhone(account.getPhone());
        bean.setUid(account.getUid());
        historyBeans.add(bean);
      }
      historyList.setHistoryList(historyBeans);
    }
  }

  private boolean editMode = false;

  @Override public void onClick(View view) {
    // 切换编辑模式
    if (view.getId() == ResourceUtils.getId(this, "account_bottom_bar_right_label")) {
      // The same label flips between "complete" and "edit", so the label text always shows the
      // next action.
      editMode = !editMode;
      if (editMode) {
        titleLayout.setRightLabelText(
            getResources().getString(ResourceUtils.getStringId(this, "account_common_complete")));
      } else {
        titleLayout.setRightLabelText(
            getResources().getString(ResourceUtils.getStringId(this, "account_toggle_edit")));
      }
      historyList.setEditMode(editMode);
    }
  }

  @Override public void showToast(final String toast) {
    if (TextUtils.isEmpty(toast)) return;
    // Posted to the UI thread because the login callbacks may call this from a worker thread.
    runOnUiThread(new Runnable() {
      @Override public void run() {
        MessageBar.show(OpenAccountToggleActivity.this, toast,
            ResourceUtils.getId(OpenAccountToggleActivity.this, "account_common_message_fl"));
      }
    });
  }

  private AlertDialogBuilder logoutDialog;
  private AlertDialogBuilder deleteDialog;
  private AlertDialogBuilder confirmDialog;

  private OpenAccountToggleActivity.WeakAccountCallback loginCallback;

  @Override public void onShowMessage(final String message) {
    showToast(message);
  }

  private boolean deleteMode = false;

  @Override public void onAccountRemove(final OpenAccountHistoryBean bean, boolean delete) {
    // Remembered so that onLoginClose knows whether the login screen was reached through a delete
    // flow.
    deleteMode = delete;
    String myUid = AppInfo.getUid(this);
    // Removing the signed-in account needs confirmation, because it also clears the current uid.
    // myUid is assumed non-null here.
    if (myUid.equals(bean.getUid())) {
      showRemoveConfirm(bean, delete);
    } else {
      if (delete) {
        showDeleteConfirm(bean);
      } else {
        // A plain removal of another account takes effect at once, with no dialog.
        AccountPrefs.removeAccount(this, bean.getUid());
        historyList.removeHistory(bean);
        showToast(
            getResources().getString(ResourceUtils.getStringId(this, "account_toggle_op_success")));
      }
    }
  }

  @Override public void onAddAccount() {
    OpenAccountLoginActivity.startLoginWithPhone(this, false, "", new LoginListener() {
      @Override public void onLoginSuccess() {
        // After a new login succeeds, the previous session is cleared and this screen closes.
        logoutAndFinish();
      }

      @Override public void onLoginClose() {
        // Only in the delete flow does closing the login screen discard the session and leave.
        // Otherwise the user simply returns to the list.
        if (deleteMode) {
          SessionListener sessionListener = LoginCallbackHolder.getSessionListener();
          if (sessionListener != null) {
            sessionListener.discardSession();
          }
          finish();
        }
      }
    });
  }

  /**
   * An empty toggleUid opens the phone login with no account preselected.
   */
  private void startToggleLogin(String toggleUid) {
    OpenAccountLoginActivity.startLoginWithPhone(this, false, toggleUid, new LoginListener() {
      @Override public void onLoginSuccess() {
        SessionListener sessionListener = LoginCallbackHolder.getSessionListener();
        if (sessionListener != null) {
          sessionListener.clearSession();
        }
        finish();
      }
    });
  }

  private void logoutAndFinish() {
    SessionListener sessionListener = LoginCallbackHolder.getSessionListener();
    if (sessionListener != null) {
      sessionListener.clearSession();
    }
    finish();
  }

  @Override public void onLogout() {
    String uid = AppInfo.getUid(this);
    if (TextUtils.isEmpty(uid)) {
      // With no signed-in uid there is nothing to confirm; the session is reported and the screen
      // closes.
      updateSessionState();
      finish();
      return;
    }
    // The dialog is built once and reused on every later logout tap.
    if (logoutDialog == null) {
      logoutDialog = new AlertDialogBuilder.Builder(this).setMessage(
          getResources().getString(ResourceUtils.getStringId(this, "account_toggle_logout_message")))
          .setPositiveButton(ResourceUtils.getStringId(this, "account_common_sure"),
              new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                  // The uid is cleared before updateSessionState, so the listener receives
                  // discardSession.
                  AppInfo.clearUid(OpenAccountToggleActivity.this);
                  updateSessionState();
                  finish();
                }
              })
          .setNegativeButton(ResourceUtils.getStringId(this, "account_common_cancel"),
              new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                }
              })
          .create();
    }
    logoutDialog.show();
  }

  @Override public void onAccountClick(OpenAccountHistoryBean bean) {
    if (!NetworkUtils.isNetworkAvailable(this)) {
      showToast(
          getResources().getString(ResourceUtils.getStringId(this, "account_common_network_no")));
      return;
    }
    // The network check comes first, so an offline tap shows a message even for a null bean.
    if (bean == null || bean.getUid() == null) {
      return;
    }

    String myUid = AppInfo.getUid(this);
    // Tapping the account already signed in does nothing.
    if (bean.getUid().equals(myUid)) {
      return;
    }

    // One callback instance is reused. uid and phone are overwritten on each tap, so its result
    // always applies to the most recently tapped account.
    if (loginCallback == null) {
      loginCallback = new OpenAccountToggleActivity.WeakAccountCallback(this, bean.getUid(),
          bean.getPhone());
    }

    loginCallback.setUid(bean.getUid());
    loginCallback.setPhone(bean.getPhone());

    MTOpenAccount.loginWithAppKey(this, bean.getUid(), bean.getPhone(), loginCallback);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    MessageBar.dismiss(this);
    if (logoutDialog != null) logoutDialog.dismiss();
    if (deleteDialog != null) deleteDialog.dismiss();
    if (confirmDialog != null) confirmDialog.dismiss();

    // Drops the global login callbacks and session when the screen goes away, so nothing keeps
    // referring to this activity.
    LoginCallbackHolder.clear();
    AccountSession.getInstance().release();
  }

  public void loadHistoryList() {
    List<MTOpenAccount.UserAccount> accounts = AccountPrefs.getAccounts(this);
    if (accounts != null) {
      List<OpenAccountHistoryBean> historyBeans = new ArrayList<>();
      for (MTOpenAccount.UserAccount account : accounts) {
        OpenAccountHistoryBean bean = ResponseHandler.getHistoryBean(this, account.getUid());
        bean.setPhone(account.getPhone());
        bean.setUid(account.getUid());
        historyBeans.add(bean);
      }
      historyList.setHistoryList(historyBeans);
    }
  }

  private void showRemoveConfirm(final OpenAccountHistoryBean bean, final boolean isDelete) {
    int messageId = ResourceUtils.getStringId(this, "account_toggle_logout_message");
    if (isDelete) {
      messageId = ResourceUtils.getStringId(this, "account_toggle_delete_message");
    }
    // Rebuilt on every call, unlike the other dialogs, because the message and the isDelete branch
    // change from call to call.
    confirmDialog = new AlertDialogBuilder.Builder(this).setMessage(getResources().getString(messageId))
        .setPositiveButton(ResourceUtils.getStringId(this, "account_common_sure"),
            new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                AppInfo.clearUid(OpenAccountToggleActivity.this);
                // just remove from list;
                historyList.removeHistory(bean);
                if (!isDelete) {
                  showToast(getResources().getString(
                      ResourceUtils.getStringId(OpenAccountToggleActivity.this,
                          "account_toggle_op_success")));
                } else {
                  // After the signed-in account is deleted, the user is sent straight to add
                  // another one.
                  onAddAccount();
                }
              }
            })
        .setNegativeButton(ResourceUtils.getStringId(this, "account_common_cancel"),
            new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
              }
            })
        .create();
    confirmDialog.show();
  }

  private void showDeleteConfirm(final OpenAccountHistoryBean bean) {
    // Cached after the first build. The click handler captures the first bean passed in, so later
    // calls still act on that bean.
    if (deleteDialog == null) {
      deleteDialog = new AlertDialogBuilder.Builder(this).setMessage(getResources().getString(
          ResourceUtils.getStringId(this, "account_toggle_delete_message")))
          .setPositiveButton(ResourceUtils.getStringId(this, "account_common_sure"),
              new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                  showToast(getResources().getString(
                      ResourceUtils.getStringId(OpenAccountToggleActivity.this,
                          "account_toggle_op_success")));
                  AccountPrefs.removeAccount(OpenAccountToggleActivity.this, bean.getUid());
                  historyList.removeHistory(bean);
                  onAddAccount();
                }
              })
          .setNegativeButton(ResourceUtils.getStringId(this, "account_common_cancel"),
              new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                }
              })
          .create();
    }
    deleteDialog.show();
  }

  @Override protected boolean handleBack() {
    // The session is reported before the base class handles back, which may finish the activity.
    updateSessionState();
    return super.handleBack();
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only the back key is handled here. It reports the session and finishes without going through
    // handleBack.
    if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
    updateSessionState();
    finish();
    return true;
  }

  private void updateSessionState() {
    SessionListener sessionListener = LoginCallbackHolder.getSessionListener();
    if (sessionListener != null) {
      String uid = AppInfo.getUid(this);
      // An empty uid means the user ended signed out, so the session is discarded; otherwise it is
      // kept.
      if (TextUtils.isEmpty(uid)) {
        sessionListener.discardSession();
      } else {
        sessionListener.keepSession();
      }
    }
  }

  /**
   * Holds the activity only weakly, so a slow login request does not keep a destroyed screen in
   * memory. Every callback does nothing once the activity is gone or finishing.
   */
  private static class WeakAccountCallback extends AccountCallback {

    private WeakReference<OpenAccountToggleActivity> activityRef;
    private String uid;
    private String phone;

    private WeakAccountCallback(OpenAccountToggleActivity activity, String uid, String phone) {
      activityRef = new WeakReference<>(activity);
      this.uid = uid;
      this.phone = phone;
    }

    public void setUid(String uid) {
      this.uid = uid;
    }

    public void setPhone(String phone) {
      this.phone = phone;
    }

    @Override public void onStart() {
      OpenAccountToggleActivity activity = activityRef.get();
      if (activity == null || activity.isFinishing()) return;
      activity.showLoading();
    }

    @Override public void onSuccess() {
      OpenAccountToggleActivity activity = activityRef.get();
      if (activity == null || activity.isFinishing()) return;
      // The toggled uid is saved as current before clearing the session and closing.
      AppInfo.saveUid(activity, uid);
      activity.logoutAndFinish();
    }

    @Override public void onRemove() {
      OpenAccountToggleActivity activity = activityRef.get();
      if (activity == null || activity.isFinishing()) return;
      // The account was rejected, so it is dropped from storage, the list is rebuilt, and a fresh
      // login opens without a preselected account.
      AccountPrefs.removeAccount(activity, uid);
      activity.loadHistoryList();
      activity.startToggleLogin("");
    }

    @Override public void onError() {
      OpenAccountToggleActivity activity = activityRef.get();
      if (activity == null || activity.isFinishing()) return;
      activity.hideLoading();
    }
  }
}
